package it.uniroma3.ecgm;

import java.util.WeakHashMap;

/**
 * Answers containment and overlap questions between its own LFEQ and another one, with the
 * containment answers cached per other LFEQ.
 */
class Overlapper {
	private LFEQ lfeq;
	private WeakHashMap<LFEQ,Boolean> cache;
	/**
	 * Construct an object enabling to check whether a given lfeq set overlaps with the given one.
	 * @param lfeq 
	 */
	Overlapper(LFEQ lfeq) {
		this.lfeq = lfeq;
		cache = new WeakHashMap<LFEQ,Boolean>();
	}
	
	/**
	 * Returns true if, in some document, no span of this set is disjoint from any span of that set.
	 * @param that
	 * @return
	 */
	public boolean overlapWith(LFEQ that) {
		// Both span tables are indexed by the same document number, so that must have at least as
		// many documents as this.
		LFEQSpan[][] thisSpan = this.lfeq.getSpans();
		LFEQSpan[][] thatSpan = that.getSpans();
		// A document where this has no spans also counts, and makes the result true.
		for(int d = 0; d < thisSpan.length; d++)
			if(!someSpanIsDisjoint(thisSpan[d], thatSpan[d])) return true;
		return false;
	}
	
	/**
	 * Returns true when some span of this is disjoint from some span of that.
	 */
	private boolean someSpanIsDisjoint(LFEQSpan[] thisSpan, LFEQSpan[] thatSpans) {
		for(int s = 0; s < thisSpan.length; s++)
			if(isDisjointFromSome(thisSpan[s], thatSpans)) return true;
		return false;
	}
	
	/**
	 * Spans are closed intervals [first, last], so two spans sharing only an end index are not
	 * disjoint.
	 */
	private boolean isDisjointFromSome(LFEQSpan thisSpan, LFEQSpan[] thatSpans) {
		int left = thisSpan.firstLinearIndex();
		int right = thisSpan.lastLinearIndex();

		for(LFEQSpan thatSpan : thatSpans)
			if(right < thatSpan.firstLinearIndex() || left > thatSpan.lastLinearIndex()) 
				return true;

		return false;
	}
	
	/**
	 * Returns true if, in every document, the spans of this set cover all the spans of that set (occurrence by occurrence).
	 * @param that
	 * @return
	 */
	public boolean overlaps(LFEQ that) {
		// Both true and false results are cached. The cache is weak, so entries go when that LFEQ
		// is no longer referenced.
		Boolean result = cache.get(that);		
		if(result == null) result = computeOverlaps(that);
		return result;
	}

	private boolean computeOverlaps(LFEQ that) {
		// With no documents the loop never runs and the answer is true.
		boolean result = true; // vacuous
		LFEQSpan[][] spans = lfeq.getSpans();
		for(int d = 0; d < spans.length; d++)
			if(!overlaps(spans[d], that.getSpans(d))) {
				result = false;
				break;
			}
		cache.put(that, result);
		return result;
	}

	/**
	 * Greedy scan that assumes both arrays are in document order. One span of this may cover
	 * several consecutive spans of that. An empty array of that spans gives true.
	 */
	private boolean overlaps(LFEQSpan[] thisSpan, LFEQSpan[] thatSpan) {
		int i; int j;
		for(i = 0, j = 0; i < thisSpan.length && j < thatSpan.length; )
			if(thisSpan[i].covers(thatSpan[j])) j++;
			else i++;
		if(j == thatSpan.length) return true;
		return false;
	}
	

}
