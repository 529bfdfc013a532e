// Stand-in for the missing token library: only what this project calls.
package it.uniroma3.token;

import org.apache.commons.configuration.Configuration;

/**
 * The pages loaded with one configuration, in the order given.
 */
public class Samples {

	private final Sample[] samples;

	public Samples(Configuration prefs, Sample[] samples) {
		this.samples = samples;
	}

	public int getNumberOfSamples() {
		return samples.length;
	}

	public Sample getSample(int index) {
		return samples[index];
	}
}
