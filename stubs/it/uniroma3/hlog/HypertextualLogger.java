// Stand-in for the missing hlog library: only what this project calls, on java.util.logging.
package it.uniroma3.hlog;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Traces at a fine level, so that nothing is printed by default. The message of a trace is built
 * only when it is logged.
 */
public class HypertextualLogger {

	private final Logger logger;

	private HypertextualLogger(Logger logger) {
		this.logger = logger;
	}

	public static HypertextualLogger getLogger(Class<?> clazz) {
		return new HypertextualLogger(Logger.getLogger(clazz.getName()));
	}

	public static HypertextualLogger getLogger() {
		return new HypertextualLogger(Logger.getLogger(HypertextualLogger.class.getPackageName()));
	}

	public void trace(Object... params) {
		if (isLoggable(Level.FINEST))
			logger.finest(concat(params));
	}

	public boolean isLoggable(Level level) {
		return logger.isLoggable(level);
	}

	public void logp(Level level, String sourceClass, String sourceMethod, Object[] params) {
		if (isLoggable(level))
			logger.logp(level, sourceClass, sourceMethod, concat(params));
	}

	private static String concat(Object[] params) {
		StringBuilder result = new StringBuilder();
		for (Object param : params)
			result.append(param);
		return result.toString();
	}
}
