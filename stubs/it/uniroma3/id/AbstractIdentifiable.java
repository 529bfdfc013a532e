// Stand-in for the missing id library: only what this project calls.
package it.uniroma3.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Each instance gets its own id, unique in the run.
 */
public abstract class AbstractIdentifiable implements Identifiable {

	private static final AtomicLong counter = new AtomicLong();

	private final String id = Long.toString(counter.incrementAndGet());

	@Override
	public String getId() {
		return id;
	}
}
