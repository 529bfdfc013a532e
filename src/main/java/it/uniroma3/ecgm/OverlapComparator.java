package it.uniroma3.ecgm;

import java.util.Comparator;

/**
 * 
 * This class is used to order LFEQs. The order is
 * based on the overlap between LFEQs,
 * otherwise on their preOrderIndex and then on
 * the index of their document.
 * 
 */

public class OverlapComparator implements Comparator<LFEQ> {

	public OverlapComparator() {
	}

	public int compare(LFEQ lfeq1, LFEQ lfeq2) {
		return compareSpans(lfeq1, lfeq2);
	}

	private int compareSpans(LFEQ lfeq1, LFEQ lfeq2) {
		if (lfeq1.equals(lfeq2))
			return 0;
		// The overlapping LFEQ sorts first, tested in both directions. Two LFEQs that overlap
		// each other are ordered as below.
		if (lfeq1.overlaps(lfeq2) && !lfeq2.overlaps(lfeq1))
			return -1;
		if (lfeq2.overlaps(lfeq1) && !lfeq1.overlaps(lfeq2))
			return 1;
		LFEQSpan[][] span1 = lfeq1.getSpans();
		LFEQSpan[][] span2 = lfeq2.getSpans();

		// Only the first document where both have spans decides, by the difference of the
		// pre-order indexes of their first tokens.
		for(int d = 0; d < span1.length; d++) {
			if ((span1[d].length > 0) && (span2[d].length> 0)) {
				LFEQSpan firstSpan1 = getFirstNonEmptySpan(span1[d]);
				LFEQSpan firstSpan2 = getFirstNonEmptySpan(span2[d]);
				int poi1 = firstSpan1.getFirstToken().getPreOrderIndex();
				int poi2 = firstSpan2.getFirstToken().getPreOrderIndex();
				return poi1 - poi2;
			}
		}
		// Used only when no document holds spans of both LFEQs.
		return lfeq1.getFirstSpan().getDocumentIndex() - lfeq2.getFirstSpan().getDocumentIndex();
	}

	private LFEQSpan getFirstNonEmptySpan(LFEQSpan[] spans) {
		for (LFEQSpan span : spans)
			if (span.size() > 0)
				return span;
		return null;

	}

}
