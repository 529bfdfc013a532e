// Stand-in for the missing token library: only what this project calls.
package it.uniroma3.token.loader;

import it.uniroma3.token.Sample;
import it.uniroma3.token.Samples;

import java.io.Reader;

import org.apache.commons.configuration.Configuration;

/**
 * Loads HTML pages as samples.
 */
public class SampleLoader {

	protected Configuration prefs;

	protected HTMLTokenizer tokenizer = new HTMLTokenizer();

	public SampleLoader(Configuration prefs) {
		this.prefs = prefs;
	}

	public Sample load(Reader reader) {
		return new Sample(tokenizer.tokenize(reader));
	}

	public Samples load(Reader... readers) {
		Sample[] samples = new Sample[readers.length];
		for (int i = 0; i < readers.length; i++)
			samples[i] = load(readers[i]);
		return new Samples(prefs, samples);
	}
}
