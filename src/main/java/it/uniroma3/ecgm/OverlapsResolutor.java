package it.uniroma3.ecgm;

import it.uniroma3.token.dom.DOMToken;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class is able to resolve the overlaps between LFEQSpans of two given LFEQs.
 * 
 * Its tokens are all the ones of this LFEQ.
 * 
 *
 */
class OverlapsResolutor {
	private LFEQ lfeq;
	private LFEQ that;
	private MaximalSplitter<DOMToken> splitter;

	OverlapsResolutor(LFEQ lfeq) {
		this.lfeq = lfeq;
		this.that = null;
		// Forbidden pairs build up in this single splitter across calls, so each result also
		// reflects earlier calls.
		this.splitter = new MaximalSplitter<DOMToken>(lfeq.getTokens());
	}

	/**
	 * For each overlapping pair of spans in the same document, the indexes of both spans are
	 * merged in order. A switch from this to that forbids grouping the tokens before the switch
	 * with the later tokens of thisSpan.
	 */
	public Set<Set<DOMToken>> resolveOverlaps(LFEQ that) {
		this.that = that;
		LFEQSpan[][] spans = lfeq.getSpans();
		for(int d = 0; d < spans.length; d++)
			for(int s = 0; s < spans[d].length; s++) {
				LFEQSpan thisSpan = spans[d][s];
				for(LFEQSpan thatSpan : that.getSpans(d)) 
					if(thisSpan.overlaps(thatSpan)) { 
						// take all linear indexes of thisSpan, in order to span on them per block
						// catch the first thatfound token (i,j)
						int[] thisIndices = thisSpan.getIndexes();
						int[] thatIndices = thatSpan.getIndexes();

						// On equal first indexes the walk starts on that.
						LFEQ lfeqOfCurrentPosition = (thisIndices[0]<thatIndices[0])? this.lfeq : this.that;

						LFEQ oldLfeq = null;
						int i = 0;
						int j = 0;
						int left = 0;
						while(i < thisIndices.length && j < thatIndices.length) {
							oldLfeq  = lfeqOfCurrentPosition; // hold it

							if(thisIndices[i] < thatIndices[j]) {
								i++; 
								lfeqOfCurrentPosition = this.lfeq;
							}
							else {
								j++;
								lfeqOfCurrentPosition = this.that;
							}

							// Runs of indexes from the same LFEQ move the walk on without acting.
							if(oldLfeq == null || lfeqOfCurrentPosition == oldLfeq)
								continue;

							// The first switch back to this, or a switch on the last index of
							// that, ends the walk. At most one forbid happens per span pair, and
							// none when that starts first.
							if(lfeqOfCurrentPosition.equals(this.that) && j < thatIndices.length) {
								forbid(thisSpan, left,thatIndices[j-1]);
								left = thatIndices[j-1];										
							}
							else
								break;
						}
					}						
			}
		return this.splitter.split();		
	}

	/**
	 * Both bounds are exclusive, so a token exactly at right is in neither set. Indexes from
	 * getIndexes are compared with pre-order indexes, so both must be on the same scale.
	 */
	private void forbid(LFEQSpan thisSpan, int left, int right) {
		// forbid all tokens of thisSpan included in (left,right) with all tokens on thisSpan external to (left,right)
		// (i.e., on the right of right)
		Set<DOMToken> groupedTokens = 
			getAllTokensWithPreOrderIndexIncludedWithin(thisSpan, left, right);
		if(groupedTokens.isEmpty()) return;
		
		Set<DOMToken> forbidTokens = getAllTokensWithPreOrderIndexGreaterThan(thisSpan, right);
		for(DOMToken token : groupedTokens)
			for(DOMToken forbid : forbidTokens)
				this.splitter.forbid(token, forbid);

		
	}

	private Set<DOMToken> getAllTokensWithPreOrderIndexGreaterThan(LFEQSpan thisSpan, int right) {
		Set<DOMToken> result = new LinkedHashSet<DOMToken>();
		for(DOMToken token : thisSpan.getTokens())
			if(token.getPreOrderIndex() > right)
				result.add(token);

		return result;
	}

	private Set<DOMToken> getAllTokensWithPreOrderIndexIncludedWithin(LFEQSpan thisSpan, int left, int right) {
		Set<DOMToken> result = new LinkedHashSet<DOMToken>();
		for(DOMToken token : thisSpan.getTokens()) {
			int poi = token.getPreOrderIndex();
			if(left < poi && poi < right)
				result.add(token);
		}
		return result;
	}
}
