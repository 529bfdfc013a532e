/*
 * Checks whether, in each document, the linear indices of an LFEQ's spans never decrease when read
 * span after span. At each drop it clears isOrdered. It then forbids, in a MaximalSplitter, every
 * inverted token pair inside that span and between that span and the previous one. split returns
 * the groups those prohibitions allow.
 */
package it.uniroma3.ecgm;

import it.uniroma3.token.dom.DOMToken;

import java.util.Set;

class Sorter {
	private MaximalSplitter<DOMToken> splitter;
	private LFEQ lfeq;
	private boolean isOrdered;

	Sorter(LFEQ lfeq) {
		this.lfeq = lfeq;
		this.splitter = new MaximalSplitter<DOMToken>(lfeq.getTokens());
		this.isOrdered = true;
		
		// A single token cannot be out of order, so isOrdered stays true and nothing is forbidden.
		if(lfeq.size() > 1)
			init();
	}

	private void init() {
		LFEQSpan[][] spans = this.lfeq.getSpans();

		for(int d = 0; d < spans.length; d++) {
			// Reset for each document, so order is compared only within one document.
			int lastLinearIndex = Integer.MIN_VALUE;
			int currentLinearIndex;

			for(int s = 0; s < spans[d].length; s++)
				for(int i = 0; i < spans[d][s].getNumberOfLinearIndices(); i++) {
					currentLinearIndex = spans[d][s].getThLinearIndex(i);
					
					if(currentLinearIndex < lastLinearIndex) {
						
						this.isOrdered = false;
						countDisorderInvolvingSpan(d,s);
						// Leaves only the current span. Scanning resumes with the next span,
						// keeping lastLinearIndex from before the drop.
						break;
					}
					else
						lastLinearIndex = currentLinearIndex;
				}
		}	
	}

	private void countDisorderInvolvingSpan(int d, int s) {
		LFEQSpan current = this.lfeq.getSpans()[d][s];
		this.countDisorderBetweenSpans(current, current);

		if(s > 0) { // there's a previous span
			LFEQSpan prev = this.lfeq.getSpans()[d][s-1];
			this.countDisorderBetweenSpans(prev, current);
		}				

	}
	
	/**
	 * prev can be equal to next. In the case, let k > i. 
	 * @param prev
	 * @param next
	 */
	private void countDisorderBetweenSpans(LFEQSpan prev, LFEQSpan next) {
		int n = next.getNumberOfLinearIndices();

		// Indices of both spans are read up to next's count. Example: span [5, 3] compared with
		// itself forbids its tokens 0 and 1, since 5 > 3.
		for(int i = 0; i < n; i++)
			for(int k = 0; k < n; k++) {
				if(prev == next)
					if(k <= i) continue;

				int index_i = prev.getThLinearIndex(i);
				int index_k = next.getThLinearIndex(k);
				if (index_i > index_k) {
					DOMToken token_i = prev.getThToken(i);
					DOMToken token_k = next.getThToken(k); 
					this.splitter.forbid(token_i,token_k);
				}
			}
	}
	
	public boolean isOrdered() {
		return this.isOrdered;
	}

	public Set<Set<DOMToken>> split() {
		return this.splitter.split();
	}

}
