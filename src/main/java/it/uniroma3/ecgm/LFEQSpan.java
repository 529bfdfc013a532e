package it.uniroma3.ecgm;

import it.uniroma3.token.dom.DOMToken;

import java.util.Arrays;

/**
 * An occurrence is an array of {@link DOMToken}, not necessarily of the
 * same type, associated to an LFEQ, the LFEQ being ordered or not!
 * 
 *
 */
public class LFEQSpan {
	/** the LFEQ this span refers to */
	private LFEQ lfeq;
	/** the page's index in the page set */
	private int docIndex;
	/** the index of this span in the document */
	private int spanIndex;
	/** the indexes of the tokens in the span */
	private int[] tokenIndices;
	/** the tokens belonging to the span ordered according to the document */
	private DOMToken[] tokens;

	/**
	 * Constructor
	 * 
	 * @param lfeq
	 * @param occurrences
	 * @param docIndex
	 * @param spanIndex
	 */
	LFEQSpan(LFEQ lfeq, DOMToken[] occurrences, int docIndex, int spanIndex) {
		this.lfeq = lfeq;
		this.tokens = occurrences;
		this.docIndex = docIndex;
		this.spanIndex = spanIndex;

		// the indexes have to be sorted before returned as result
		tokenIndices = computeIndexes();
	}

	/**
	 * @return an ordered array of integers composed of the pre-order and the
	 *         post-order indexes of each token in the LFEQSpan
	 */
	public int[] getIndexes() {
		return tokenIndices;
	}

	/**
	 * Compute the pre-order and the post-order indexes of each token in the
	 * LFEQSpan
	 * 
	 * @return the pre-order and the post-order indexes of each token in the
	 *         LFEQSpan
	 */
	private int[] computeIndexes() {
		DOMToken[] tokens = getTokens();
		int[] indexes = new int[tokens.length * 2];
		int j = 0;
		for (int i = 0; i < indexes.length; i = i + 2) {
			indexes[i] = tokens[j].getPreOrderIndex();
			indexes[i + 1] = tokens[j].getPostOrderIndex();
			j++;
		}

		// After sorting, the pre/post pairing per token is lost. The array is just the index
		// values in ascending order.
		Arrays.sort(indexes);

		return indexes;
	}

	/**
	 * 
	 * @return the LFEQ to which this span belongs
	 */
	public LFEQ getLFEQ() {
		return lfeq;
	}

	public int getDocumentIndex() {
		return docIndex;
	}

	public int getTokenIndex(DOMToken token) {
		for (int index = 0; index < tokens.length; index++) {
			if (token == tokens[index])
				return index;
		}

		throw new IllegalStateException("token " + token + " not found in "
				+ "a span of document " + getDocumentIndex() + " for LFEQ "
				+ getLFEQ().getId());
	}

	public boolean isOrdered() {
		DOMToken[] ref_order = lfeq.getTokens();
		// Compares position by position with equals against the LFEQ's reference order. This span
		// needs at least as many tokens as the LFEQ.
		for (int t = 0; t < ref_order.length; t++)
			if (!ref_order[t].equals(tokens[t]))
				return false;

		return true;
	}

	public DOMToken[] getTokens() {
		return tokens;
	}

	public DOMToken getToken(int index) {
		return tokens[index];
	}

	public DOMToken getFirstToken() {
		return tokens[0];
	}

	public DOMToken getLastToken() {
		return tokens[size() - 1];
	}

	/**
	 * 
	 * @return the number of tags in the occurrence (not the full size!)
	 */
	public int size() {
		return tokens.length;
	}

	/**
	 * Available only in case of orderd spans
	 * 
	 * @return twice the number of tags (full size!)
	 */
	public int getNumberOfLinearIndices() {
		return 2 * size();
	}

	/**
	 * Available only in case of orderd spans
	 * 
	 * @return the first pre-order index
	 */
	public int firstLinearIndex() {
		return getThLinearIndex(0);
	}

	public int lastLinearIndex() {
		return getThLinearIndex(2 * size() - 1);
	}

	/**
	 * The i-th linear index of the occurrence, if 'i' is even then it is a
	 * pre-order index, else a post-order
	 * 
	 * @param th
	 * @return
	 */
	public int getThLinearIndex(int th) {
		DOMToken token = getThToken(th);
		int index = getLinearIndexOfThToken(th);
		// index lays tokens out as pre, post pairs. Even means the pre-order and odd the
		// post-order index of token index/2, so 5 is token 2's post-order index.
		return index % 2 == 0 ? token.getPreOrderIndex()
				: token.getPostOrderIndex();
	}

	/**
	 * 
	 * @param th
	 * @return the th-LFEQ token of the LFEQSpan, that is the th-ordered token
	 *         of the LFEQ that is part of this LFEQSpan
	 */
	public DOMToken getThToken(int th) {
		int index = getLinearIndexOfThToken(th);

		int tokenIndex = index / 2;

		return tokens[tokenIndex];
	}

	/**
	 * NOt really conposite but effective.
	 * 
	 * @param th
	 * @return
	 */
	private int getLinearIndexOfThToken(int th) {
		LinearPositionComparator lpc = lfeq.getLinearPositionComparator();
		int[] orderedindices = lpc.getOrderedLinearIndices();

		// th is a rank among the 2*size linear indices, and the comparator maps it to a pre/post
		// slot.
		return orderedindices[th];
	}

	/**
	 * Must be overrideen in order to make ordered spans faster!
	 * 
	 * Binary Search on for the point 'poi' on the span as a (virtual) sorted
	 * list of occurrences
	 * 
	 * @param poi
	 * @return the position of the poi point inside the list of the span
	 *         indexes if present, otherwise the position where it has to be
	 *         inserted in order to keep the list sorted
	 */
	public int getRelativePosition(int poi) {
		// Works only for ordered LFEQs; otherwise throws IllegalArgumentException.
		if (!lfeq.isOrdered())
			throw new IllegalArgumentException(
					"Cannot compute relative positions"
							+ "for non-ordered LFEQ:\n" + this);

		int l = 0;
		int r = getNumberOfLinearIndices(); // one after the last!

		// A point before the first or after the last linear index returns 0 or 2*size at once.
		if (poi < getThLinearIndex(l))
			return l;

		if (poi > getThLinearIndex(r - 1))
			return r;

		int current = (l + r) / 2;
		int linearIndex = 0;

		while (l <= current && current <= r) {
			linearIndex = getThLinearIndex(current);
			if (linearIndex < poi)
				l = current + 1;
			else if (linearIndex > poi)
				r = current - 1;
			else
				break;

			current = (l + r) / 2;
		}

		// If poi equals a linear index, its rank is returned; otherwise the insertion point is.
		// With indices 2,5,9,12, poi 5 gives 1 and poi 7 gives 2.
		return l > current ? current + 1 : current;
	}

	/**
	 * Search into the ordered spans's list of occurrences from the 'start'
	 * position the position 'poi'
	 * 
	 * @param start
	 * @param poi
	 * @return
	 */
	public int getRelativePosition(int start, int poi) {
		// Returns the first rank from start whose index is at least poi while the preceding one is
		// below it. Returns -1 if poi exceeds every index from start onward.
		int result = -1;

		// MIN_VALUE lets a poi at or before the index at start match at start.
		int precIndex = Integer.MIN_VALUE;
		int linearIndex = Integer.MAX_VALUE;
		for (int rpos = start; rpos < getNumberOfLinearIndices(); rpos++) {
			// check the condition of determining the living gap;
			linearIndex = getThLinearIndex(rpos);
			if (precIndex < poi && poi <= linearIndex) {
				result = rpos;
				break;
			}

			precIndex = linearIndex;
		}

		return result;
	}

	/**
	 * Requires the right order of the span tokens
	 * 
	 * @param that
	 * @return {@code true} if it properly covers the argument: i.e. if that's
	 *         start and end indexes are within the start and end indexes of
	 *         this occurrence
	 */
	public boolean covers(LFEQSpan that) {
		// Closed containment within the same document, so equal bounds count as covered.
		return getDocumentIndex() == that.getDocumentIndex()
				&& firstLinearIndex() <= that.firstLinearIndex()
				&& that.lastLinearIndex() <= this.lastLinearIndex();
	}

	/**
	 * Checks for intersection of closed intervals
	 * 
	 * @param that
	 * @return true if
	 *         (that[0]<this[0]<that[1])||(this[0]<that[0]<this[1])
	 */
	public boolean overlaps(LFEQSpan that) {
		int thisL = this.firstLinearIndex();
		int thisR = this.lastLinearIndex();

		int thatL = that.firstLinearIndex();
		int thatR = that.lastLinearIndex();

		// The comparisons are strict. Spans with the same left bound never overlap, and
		// containment also counts as overlap.
		return (thatL < thisL && thisL < thatR) || (thisL < thatL && thatL < thisR);
	}

	@Override
	public String toString() {
		return "LFEQSpan " + spanIndex + " doc " + docIndex
				+ Arrays.asList(tokens).toString();
	}
}
