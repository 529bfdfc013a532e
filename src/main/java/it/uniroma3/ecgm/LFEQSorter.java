/*
 * Reorders an LFEQ array in place by swapping pairs linked by the LFEQ overlaps relation; the two
 * sorts differ only in which element of the pair receives the overlaps call.
 */
package it.uniroma3.ecgm;

public class LFEQSorter {

	public static void descendingOverlappingSort(LFEQ[] lfeqs) {

		for (int i = 0; i < lfeqs.length; i++) {
			boolean doneSomething = false;
			for (int j = i + 1; j < lfeqs.length; j++) {
				if (lfeqs[j].overlaps(lfeqs[i])) {
					swap(lfeqs, i, j);
					doneSomething = true;
				}
			}
			// Stops at the first position where no swap happened, leaving later positions as they
			// are.
			if (!doneSomething)
				break;
		}

	}

	public static void ascendingOverlappingSort(LFEQ[] lfeqs) {

		for (int i = 0; i < lfeqs.length; i++) {
			boolean doneSomething = false;
			for (int j = i + 1; j < lfeqs.length; j++) {
				// With [A, B] and A overlapping B, the swap gives [B, A]; the next position then
				// finds nothing and stops.
				if (lfeqs[i].overlaps(lfeqs[j])) {
					swap(lfeqs, i, j);
					doneSomething = true;
				}
			}
			if (!doneSomething)
				break;
		}

	}

	private static void swap(LFEQ[] lfeqs, int i, int j) {
		LFEQ temp = lfeqs[i];
		lfeqs[i] = lfeqs[j];
		lfeqs[j] = temp;
	}
}
