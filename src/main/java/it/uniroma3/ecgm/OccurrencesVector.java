/*
 * Holds one occurrence count per document, filled in document order by add through a write cursor.
 * It derives the total count (support), the number of documents with at least one occurrence, and
 * checks for equal or at-most-one counts, and orders vectors by their counts.
 */
package it.uniroma3.ecgm;

import java.util.Arrays;

/**
 * 
 * The numbers of occurrences of an object in each document.
 *
 */
public class OccurrencesVector implements Comparable<OccurrencesVector> {

	/**
	 * Next slot that add writes; adding more values than the vector's size throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int i;
	private int[] occs;

	public static OccurrencesVector rootVector(int n) {
		int[] allOne = new int[n];
		Arrays.fill(allOne,1);
		return new OccurrencesVector(allOne);
	}

	public static OccurrencesVector occurrencesVector(int ... occs) {
		return new OccurrencesVector(occs);
	}

	public OccurrencesVector(int size) {
		occs = new int[size];
		i = 0;
	}

	public OccurrencesVector(int ... occs) {
		this(occs.length);
		for(int o : occs)
			add(o);
	}

	public boolean isConstant() {
		// Reads slot 0 first, so a size-0 vector throws here.
		int c = occs[0];
		for (int j = 1; j < occs.length; j++)
			if (occs[j] != c)
				return false;
		return true;
	}
	
	public int support() {
		int result = 0;
		for (int j = 0; j < occs.length; j++)
			result += occs[j];
		return result;
	}
	
	public int pagesSupport() {
		int result = 0;
		for(int j = 0; j < occs.length; j++)
			if (occs[j] != 0)
				result++;
		return result;
	}
	
	public void add(int occurrences) {
		occs[i++] = occurrences;
	}

	public int get(int index) {
		return occs[index];
	}

	public int size() {
		return occs.length;
	}

	public int[] toArray() {
		// Hands out the internal array itself, so writes to it change this vector.
		return occs;
	}

	public boolean isBinary() {
		for(int i=0; i<size(); i++)
			if(get(i) > 1)
				return false;
		return true;	
	}

	@Override
	public int hashCode() {
		// Equal arrays have equal sums, so this hash agrees with equals.
		return support();
	}

	@Override
	public boolean equals(Object o) {
		OccurrencesVector that = (OccurrencesVector) o;
		return Arrays.equals(occs, that.occs);
	}

	public int compareTo(OccurrencesVector that) {
		if (equals(that))
			return 0;
			// The first document whose counts differ decides, with the larger count first: [2,0]
			// sorts before [1,5].
			for (int j = 0; j < occs.length; j++) {
				int cmp = occs[j]-that.occs[j];
					if (cmp != 0) 
						return -cmp; // descending
			}
			return hashCode()-that.hashCode();
	}

	public String toString() {
		StringBuilder result = new StringBuilder("\n\t\t[");
		if (occs.length > 0)
			result.append(occs[0]);
		for (int j = 1; j < occs.length; j++) 
			result.append(","+occs[j]);
		result.append("]");
		return result.toString();
	}

}
