/*
 * Sorts the linear indices of an LFEQ's first span by document position. Token k contributes index
 * 2k for its pre-order position and 2k+1 for its post-order position. The constructor sorts all of
 * them through compare and keeps the resulting permutation.
 */
package it.uniroma3.ecgm;

import java.util.Arrays;
import java.util.Comparator;

class LinearPositionComparator implements Comparator<Integer> {
	private int[] linearpos;
	private LFEQ lfeq;
	private LFEQSpan span;
	
	LinearPositionComparator(LFEQ lfeq) {
		this.lfeq = lfeq;
		span = lfeq.getFirstSpan();
		// span must be assigned first, because the sort calls compare, which reads it.
		linearpos = initLinearPositions();
	}
	
	private int[] initLinearPositions() {
		Integer[] linearpos = new Integer[lfeq.getNumberOfLinearIndices()];
		for(int index = 0; index < linearpos.length; index++) {
			linearpos[index] = index;
		}
		Arrays.sort(linearpos, this);
		int[] result = new int[linearpos.length];
		for(int j = 0; j < result.length; j++) {
			result[j] = linearpos[j];
		}
		return result;
	}



	public int compare(Integer i1, Integer i2) {
		return getLinearPosition(i1) - getLinearPosition(i2);
	}
	
	
	private int getLinearPosition(int index) {
		// E.g. index 5 maps to token 2 and, being odd, to that token's post-order index.
		int tokenIndex = index / 2;
		return index % 2 == 0 ?
				span.getTokens()[tokenIndex].getPreOrderIndex() :  
				span.getTokens()[tokenIndex].getPostOrderIndex();
	}


	int[] getOrderedLinearIndices() {
		return linearpos;
	}
	
}
