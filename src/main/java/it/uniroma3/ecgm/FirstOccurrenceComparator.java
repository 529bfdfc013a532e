/*
 * Orders tokens by the pre-order index of their first occurrence, looked up through the
 * OccurrencesManager given at construction.
 */
package it.uniroma3.ecgm;

import it.uniroma3.token.dom.DOMToken;

import java.util.Comparator;

/**
 * Compares tokens by the pre-order index of their first occurrences.
 * 
 */
public class FirstOccurrenceComparator implements Comparator<DOMToken> {

	private OccurrencesManager counters;

	public FirstOccurrenceComparator(OccurrencesManager counters) {
		this.counters = counters;
	}

	@Override
	public int compare(DOMToken o1, DOMToken o2) {
		DOMToken t1 = counters.getFirstOccurrences(o1).iterator().next();
		DOMToken t2 = counters.getFirstOccurrences(o2).iterator().next();

		// A negative result puts o1 first: first occurrences at indexes 3 and 7 give 3 - 7 = -4.
		return t1.getPreOrderIndex() - t2.getPreOrderIndex();
	}
}
