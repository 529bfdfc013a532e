package it.uniroma3.ecgm;

import it.uniroma3.preferences.Constant;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;

/**
 * Each enumerator is one configuration entry: the key is its lowercase name and the default is
 * stored as a string, parsed when read.
 */
public enum Constants implements Constant {
	// 0 - Threshold at which an LFEQ is considered big enough. Used in
	// invalidBySizeOf to mark LFEQS to discard.
	LFEQ_SIZE_THRESHOLD("2"),
	// 1 - Support threshold of an LFEQ.
	LFEQ_SUPP_THRESHOLD("0.25"),
	// 2 - If true selects a token iff not already selected in another LFEQ.
	// That is, there could be intersecting LFEQs.
	GREEDY_HANDINV("false"),
	// 3 - number below which a token not peculiar to any position isn't
	// selected for vector creation in HandInv
	VECTOR_SUPPORT_THRESHOLD("1"),
	// 4 - If true splits A Type LFEQs resulting from ECGM into different,
	// independent LFEQ.
	SPLIT_TYPE_A("true"),
	// 5 - If true removes B type LFEQ do inuse other LFEQ
	REMOVE_TYPE_B("true"),
	// 6 - If true sort according to overlap and then adds a LFEQ representing
	// the first token of the sequence.
	DELIMITER_LFEQ("true"),
	// 7 - Maximum number of iterations round of ECGM
	ECGM_MAX_ITERATIONS("0"),
	// 8 - If true, tries to disambiguate the role of instances of LFEQs and
	// labels them with a suffix
	USE_ROLES("false"),
	// Merge all tokens that act similarly. When false, each token is assigned a
	// unique signature to avoid aggregating tokens that only occur in a given
	// path.
	USE_XPATH_ROLES("true"),
	// Perform a further 'distillation' step on the set of LFEQs obtained from
	// the base ECGM, to detect tags with similar, but not identical, functions
	// within the template.
	// It is not the same as role-based LFEQ differentiation, but it feeds on it's output.
	// If false it always uses the a "don't-care" strategy to character differences.
	DISTILL_VARIANT_TAGS("false");

	/**
	 * Default value of the current property
	 * 
	 * @return
	 */

	public String defaultValue() {
		return defaultValue;
	}

	private final String defaultValue;

	private Constants(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Returns the name (key) of the current property
	 * 
	 * @return
	 */

	@Override
	public String key() {
		// Renaming an enumerator changes the key, so LFEQ_SIZE_THRESHOLD is looked up as
		// "lfeq_size_threshold".
		return name().toLowerCase();
	}

	/**
	 * Equivalent to key()
	 */

	@Override
	public String toString() {
		return key();
	}

	/**
	 * Returns the default configuration obtained by serializing all key-value pairs of the enumerators
	 * 
	 * @return
	 */

	public final static Configuration defaultConfiguration() {
		CompositeConfiguration defaultConfiguration = new CompositeConfiguration();
		// Token-level defaults are included so one configuration object carries the settings of
		// both packages.
		defaultConfiguration.addConfiguration(it.uniroma3.token.Constants.defaultConfiguration());

		// Values are set as strings, so prefs.getBoolean and prefs.getInt must be able to parse
		// every default.
		for (Constants c : Constants.values())
			defaultConfiguration.setProperty(c.key(), c.defaultValue());

		return defaultConfiguration;
	}

}
