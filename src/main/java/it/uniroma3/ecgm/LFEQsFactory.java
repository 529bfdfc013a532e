/*
 * Groups tokens by their occurrence vector, as reported by an OccurrencesManager, and builds one
 * LFEQ per group. Both public entry points go through groupByOccurrencesVector, which drops tokens
 * whose vector support is at or below minSupport and text tokens made only of whitespace.
 * makeLFEQs then wraps each remaining group, together with the shared prefs and manager.
 * Insertion-ordered maps and sets keep both the groups and their tokens in the order the tokens
 * were first seen.
 */
package it.uniroma3.ecgm;

import it.uniroma3.hlog.HypertextualLogger;
import it.uniroma3.token.dom.DOMToken;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.Configuration;

public class LFEQsFactory {

	private final HypertextualLogger log =  
		HypertextualLogger.getLogger(LFEQsFactory.class);
	
	
	private OccurrencesManager counters;

	private Configuration prefs;

	private int minSupport;
	
	public LFEQsFactory(Configuration prefs, OccurrencesManager occurrences) {
		this.prefs = prefs;
		this.counters = occurrences;
		// The configured threshold is capped at getLength() - 1, so a vector whose support equals
		// getLength() still passes; e.g. threshold 10 with length 4 gives minSupport 3.
		minSupport = Math.min(prefs.getInt(Constants.VECTOR_SUPPORT_THRESHOLD.key()), occurrences.getLength() - 1);
	}
	
	public Set<LFEQ> createAllLFEQs() {
		Map<OccurrencesVector, Set<DOMToken>> occurrencesVector2tokens = 
			groupByOccurrencesVector(counters);
		return makeLFEQs(occurrencesVector2tokens);		
	}
	
	public Set<LFEQ> createLFEQsOf(Set<DOMToken> tokens) {
		Map<OccurrencesVector, Set<DOMToken>> occurrencesVector2tokens = 
			groupByOccurrencesVector(counters, tokens);
		return makeLFEQs(occurrencesVector2tokens);		
	}


	private Set<LFEQ> makeLFEQs(
			Map<OccurrencesVector, Set<DOMToken>> vector2tokens) {
		Set<LFEQ> result = new LinkedHashSet<LFEQ>();
		for(Set<DOMToken> tokens : vector2tokens.values()) {
			LFEQ lfeq = new LFEQ(prefs, counters, tokens);
			log.trace("\nCreated LFEQ ", lfeq);
			result.add(lfeq);
		}
		return result;
	}



	private Map<OccurrencesVector, Set<DOMToken>> groupByOccurrencesVector(OccurrencesManager counters) {
		return groupByOccurrencesVector(counters, counters.getAllOccurringObjectsNotRepeated());
	}
	
	private Map<OccurrencesVector, Set<DOMToken>> groupByOccurrencesVector(OccurrencesManager counters, Set<DOMToken> tokens) {
		Map<OccurrencesVector, Set<DOMToken>> vector2tokens = 
			new LinkedHashMap<OccurrencesVector, Set<DOMToken>>();
		for(DOMToken o : tokens) {
			OccurrencesVector vector = counters.getOccurrencesVector(o);
			// The comparison is strict, so a vector whose support equals minSupport is skipped as
			// well.
			if (vector.support() <= minSupport) {
				continue;
			}
			groupByOccurrencesVector(vector2tokens, o, vector);
		} 	
		return vector2tokens;
	}
	
	private void groupByOccurrencesVector(
			Map<OccurrencesVector, Set<DOMToken>> vector2tokens,
			DOMToken token, 
			OccurrencesVector vector) {

		// The whitespace check runs only after the support filter has passed, and only for text
		// tokens.
		if (token.isText() && isWhitespace(token.getValue())) {
			return;
		}
		Set<DOMToken> tokens = vector2tokens.get(vector);
		if (tokens == null) {
			tokens = new LinkedHashSet<DOMToken>();
		}
		tokens.add(token);
		// The put matters only for a newly created set; grouping relies on OccurrencesVector
		// equality as the map key.
		vector2tokens.put(vector, tokens);
	}



	private boolean isWhitespace(String value) {
		// matches() tests the whole string, so an empty value does not match and its token is
		// kept.
		return value.matches("\\s+");
	}

	
}
