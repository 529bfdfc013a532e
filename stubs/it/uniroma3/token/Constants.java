// Stand-in for the missing token library: only what this project calls.
package it.uniroma3.token;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;

/**
 * The token library's own settings. This replacement reads none, so its default configuration is
 * empty.
 */
public class Constants {

	public static Configuration defaultConfiguration() {
		return new BaseConfiguration();
	}
}
