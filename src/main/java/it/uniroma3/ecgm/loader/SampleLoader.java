/*
 * Extends the token sample loader so that its tokenizer also gets DOM listeners, each switched on
 * by a boolean preference: one rewrites variant links and images, the other annotates nodes with
 * XPath strings.
 */
package it.uniroma3.ecgm.loader;

import it.uniroma3.ecgm.Constants;

import org.apache.commons.configuration.Configuration;

public class SampleLoader extends it.uniroma3.token.loader.SampleLoader {
	
	public SampleLoader() {
		this(Constants.defaultConfiguration());
	}
	
	public SampleLoader(Configuration config) {
		super(config);
		
		// This runs after super(config), which must already have set up tokenizer and prefs.
		addListeners(config);
	}
	
	private void addListeners(Configuration options) {
		if (distillVariantTagEnabled()) {
			tokenizer.addListener(new VariantTagDistiller());
		}
		
		if (xpathRolesEnabled()) {
			tokenizer.addListener(new XPathAnnotator());
		}
	}

	private boolean distillVariantTagEnabled() {
		return prefs.getBoolean(Constants.DISTILL_VARIANT_TAGS.key());
	}
	
	private boolean xpathRolesEnabled() {
		return prefs.getBoolean(Constants.USE_XPATH_ROLES.key());
	}
}
