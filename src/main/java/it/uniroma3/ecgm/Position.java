/*
 * Stores, for one position number, a left and a right index for every span of every document, read
 * from two adjacent columns of a flat index table. Hashing uses only the position number.
 */
package it.uniroma3.ecgm;

public class Position {
	private int position;
	private int[][] left;
	private int[][] right;

	public Position(int position, LFEQSpan[][] spans, int[][] indices, int i) {
		this.position = position;
		init(spans,indices,i);
	}

	/**
	 * Each row of indices stands for one span, counted document after document. Row k gives column
	 * ind as the left index and ind+1 as the right. For example, two documents with 2 and 3 spans
	 * read rows 0 to 4.
	 */
	private void init(LFEQSpan[][] spans, int[][] indices, int ind) {
		this.left = new int[spans.length][];
		this.right = new int[spans.length][];
		int k = 0;
		
		for(int i = 0; i < spans.length; i++) {
			left[i] = new int[spans[i].length];
			right[i] = new int[spans[i].length];

			for(int j = 0; j < spans[i].length; j++) {
				left[i][j] = indices[k][ind];
				right[i][j] = indices[k][ind+1];
				k++;
			}
		}
	}

	public int getPosition() {
		return this.position;
	}
	
	public int[] getLeftIndex(int doc) {
		return this.left[doc];
	}

	public int[] getRightIndex(int doc) {
		return this.right[doc];
	}

	public int hashCode() {
		return this.position;
	}
	
	/**
	 * Equal when the position numbers match and the first document has the same span count,
	 * whatever the stored indices are.
	 */
	public boolean equals(Object o) {
		if(o == null || !(o instanceof Position)) return false;
		Position that = (Position)o;
		return 
			this.position == that.getPosition() && 
			this.left[0].length == that.left[0].length;
	}

	public String toString() {
		return "Position " + this.position;
	}
	
}
