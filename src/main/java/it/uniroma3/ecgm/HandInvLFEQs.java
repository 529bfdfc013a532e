package it.uniroma3.ecgm;

import it.uniroma3.hlog.HypertextualLogger;
import it.uniroma3.token.dom.DOMToken;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.Configuration;

public class HandInvLFEQs {

	/**
	 * The logger.
	 */
	private final static HypertextualLogger log = HypertextualLogger
			.getLogger();

	/**
	 * The minimum support threshold;
	 */
	private static final int MIN_SUPP_THRESHOLD = 1;

	/**
	 * The LFEQs checked for hot and invalid.
	 */
	private final Set<LFEQ> lfeqs;

	/**
	 * The threshold on the minimum allowed LFEQ size. The size is computed
	 * taking into consideration also holes.
	 */
	private final int sizeThreshold;

	/**
	 * The threshold on the minimum allowed LFEQ support.
	 */
	private final int suppThreshold;

	/**
	 * The preferences.
	 */
	private final Configuration prefs;
	/**
	 * The ordered lfeqs to return when the proper method is called.
	 */
	private Set<LFEQ> ordered;
	/**
	 * The delimiter lfeqs to return when the proper method is called.
	 */
	private Set<LFEQ> delimiter;
	/**
	 * The greedy handinv flag.
	 */
	private boolean greedyHandInv;

	/**
	 * The constructor.
	 * 
	 * @param lfeqs
	 *            the LFEQs to check.
	 * @param prefs
	 *            the preferences.
	 * @param nDocs
	 *            the number of documents.
	 */
	public HandInvLFEQs(final Set<LFEQ> lfeqs, final Configuration prefs,
			int nDocs) {
		// The caller's set is stored as is, so removeInvalidLFEQs and getDelimiterLFEQs modify
		// that same set in place.
		this.lfeqs = lfeqs;
		this.prefs = prefs;
		this.sizeThreshold = prefs.getInt(Constants.LFEQ_SIZE_THRESHOLD.key());
		// Support threshold is a fraction of the document count, rounded and never below 1. For
		// example, 0.3 with 10 documents gives 3, and 0.01 with 10 documents rounds to 0 and is
		// raised to 1.
		this.suppThreshold = Math.max(MIN_SUPP_THRESHOLD, Math.round(prefs
				.getFloat(Constants.LFEQ_SUPP_THRESHOLD.key()) * nDocs));
		this.greedyHandInv = prefs.getBoolean(Constants.GREEDY_HANDINV.key());

		log.trace("LFEQ size threshold:    " + sizeThreshold);
		log.trace("LFEQ support threshold: " + suppThreshold);
	}

	/**
	 * Removes invalid LFEQs.
	 */
	public void removeInvalidLFEQs() {
		//first remove LFEQ with unacceptable support or size.
		if(greedyHandInv)
			removeTooLittle(lfeqs);
		if (removeTypeBLFEQenabled())
			removeTypeBLFEQs(lfeqs);
		if (splitTypeALFEQenabled())
			splitTypeALFEQs(lfeqs);
		// This pass also filters the LFEQs produced by the Type A split, which may be smaller than
		// the thresholds.
		removeTooLittle(lfeqs);
		
		// Snapshot taken after all removals; getOrderedLFEQs and getDelimiterLFEQs refuse to run
		// until it exists.
		ordered = new LinkedHashSet<>(lfeqs);
	}

	/**
	 * Splits the Type A LFEQs.
	 * 
	 * @param lfeqs
	 *            the LFEQs to be checked for Tyep A LFEQ pairs.
	 */
	private void splitTypeALFEQs(final Set<LFEQ> lfeqs) {
		Set<LFEQ> toRemove = new LinkedHashSet<>();
		Set<LFEQ> newLFEQs = new LinkedHashSet<>();
		Set<LFEQ> alreadyComputed = new LinkedHashSet<>();

		for (LFEQ lfeq1 : lfeqs) {
			for (LFEQ lfeq2 : lfeqs) {
				if (lfeq1.equals(lfeq2) || alreadyComputed.contains(lfeq1)
						|| toRemove.contains(lfeq1) || toRemove.contains(lfeq2))
					continue;
				// Only pairs that are not well nested but are almost nested in both directions are
				// candidates for splitting.
				if (!lfeq1.isWellNestedWith(lfeq2)
						&& aPairIsAlmostNested(lfeq1, lfeq2)) {
					// Check the two types.
					if (eachSpanOfSecondOverlapsWithOneSpanOfFirst(lfeq1, lfeq2)
							&& !eachSpanOfSecondOverlapsWithOneSpanOfFirst(
									lfeq2, lfeq1)) {
						// split the "second".
						toRemove.add(lfeq2);
						newLFEQs.addAll(splitLFEQByPositionsOfSecond(lfeq2,
								lfeq1));
					} else if (eachSpanOfSecondOverlapsWithOneSpanOfFirst(lfeq2,
							lfeq1)
							&& !eachSpanOfSecondOverlapsWithOneSpanOfFirst(lfeq1,
									lfeq2)) {
						// split the "first".
						toRemove.add(lfeq1);
						newLFEQs.addAll(splitLFEQByPositionsOfSecond(lfeq1,
								lfeq2));
					} else if (someButNotAllOccurrencesOfFirstOverlapWith(
							lfeq1, lfeq2)
							&& someButNotAllOccurrencesOfFirstOverlapWith(
									lfeq2, lfeq1)) {
						// When both sides mix overlapping and non-overlapping spans, both are
						// replaced, each split by the other's positions.
						toRemove.add(lfeq1);
						toRemove.add(lfeq2);
						newLFEQs.addAll(splitLFEQByPositionsOfSecond(lfeq1,
								lfeq2));
						newLFEQs.addAll(splitLFEQByPositionsOfSecond(lfeq2,
								lfeq1));
					}
				}
			}
			alreadyComputed.add(lfeq1);
		}
		// Removals and additions are deferred until after both loops, because changing the set
		// while iterating it would fail.
		lfeqs.removeAll(toRemove);
		lfeqs.addAll(newLFEQs);
	}

	/**
	 * True only when first has at least one span that overlaps
	 * second in the same document and at least one that does not. It returns early once both kinds
	 * have been seen.
	 */
	private boolean someButNotAllOccurrencesOfFirstOverlapWith(
			LFEQ first, LFEQ second) {
		boolean existOneNotOverlapping = false;
		boolean existOneOverlapping = false;
		for (LFEQSpan firstSpans[] : first.getSpans()) {
			for (LFEQSpan firstSpan : firstSpans) {
				if (overlapsWithAnOccurrenceOf(firstSpan,
						second.getSpans(firstSpan.getDocumentIndex()))) {
					if (existOneNotOverlapping)
						return true;
					existOneOverlapping = true;
				} else {
					if (existOneOverlapping)
						return true;
					existOneNotOverlapping = true;
				}
			}
		}
		return false;
	}

	/**
	 * Only the first span of lfeq that overlaps a span of second is used. The new LFEQs are the
	 * tokens left of that span of second, the tokens right of it, and the tokens under each
	 * non-empty position of second.
	 */
	private Set<LFEQ> splitLFEQByPositionsOfSecond(
			LFEQ lfeq, LFEQ second) {
		Set<Position> positions = second.getNotEmptyPositions();
		Set<LFEQ> result = new LinkedHashSet<>();
		LFEQSpan[][] lfeqSpansList = lfeq.getSpans();
		LFEQSpan[][] secondSpansList = second.getSpans();
		for (LFEQSpan[] lfeqSpans : lfeqSpansList)
			for (LFEQSpan lfeqSpan : lfeqSpans) {
				int docIndex = lfeqSpan.getDocumentIndex();
				int i = 0;
				// i is kept because the left and right index arrays of each position are read at
				// the same index as second's span in that document.
				for (; i < secondSpansList[docIndex].length; i++)
					if (lfeqSpan.overlaps(secondSpansList[docIndex][i])) {
						if(lfeqSpan.firstLinearIndex() < secondSpansList[docIndex][i].firstLinearIndex()){
						    //if there are other tokens at the left of second
							Set<DOMToken> tokenAtPos = findTokensAtPosition(
									lfeqSpan, 0,
									secondSpansList[docIndex][i].firstLinearIndex());
							if (!tokenAtPos.isEmpty()) {
								result.add(new LFEQ(lfeq.getPrefs(), lfeq
										.getOccurrencesManager(), tokenAtPos));
							}
						}
						if(lfeqSpan.lastLinearIndex() > secondSpansList[docIndex][i].lastLinearIndex()){
							 //if there are other tokens at the right of second
							Set<DOMToken> tokenAtPos = findTokensAtPosition(
									lfeqSpan, secondSpansList[docIndex][i].lastLinearIndex(),
									lfeqSpan.lastLinearIndex());
							if (!tokenAtPos.isEmpty()) {
								result.add(new LFEQ(lfeq.getPrefs(), lfeq
										.getOccurrencesManager(), tokenAtPos));
							}
						}
						for (Position pos : positions) {
							int leftIndex = pos.getLeftIndex(docIndex)[i];
							int rightIndex = pos.getRightIndex(docIndex)[i];
							Set<DOMToken> tokenAtPos = findTokensAtPosition(
									lfeqSpan, leftIndex, rightIndex);
							if (!tokenAtPos.isEmpty()) {
								result.add(new LFEQ(lfeq.getPrefs(), lfeq
										.getOccurrencesManager(), tokenAtPos));
							}
						}
						return result;
					}
			}
		return result;
	}

	/**
	 * Both bounds are inclusive. The result keeps the span's token order and is empty when no
	 * pre-order index falls in the range.
	 */
	private Set<DOMToken> findTokensAtPosition(LFEQSpan span,
			int firstIndex, int lastIndex) {
		DOMToken[] tokens = span.getTokens();
		Set<DOMToken> result = new LinkedHashSet<>();
		for (DOMToken token : tokens){
			if (token.getPreOrderIndex() >= firstIndex
					&& token.getPreOrderIndex() <= lastIndex)
				result.add(token);
		}
		return result;
	}

	/**
	 * Spans are only compared within the same document. The result is true when second has no
	 * spans.
	 */
	private boolean eachSpanOfSecondOverlapsWithOneSpanOfFirst(LFEQ first, LFEQ second) {
		for (LFEQSpan secondSpans[] : second.getSpans()) {
			for (LFEQSpan secondSpan : secondSpans) {
				if (!overlapsWithAnOccurrenceOf(secondSpan, first.getSpans(secondSpan.getDocumentIndex())))
					return false;
			}
		}
		return true;
	}

	private boolean overlapsWithAnOccurrenceOf(LFEQSpan span2, LFEQSpan[] spans) {
		for (LFEQSpan span1 : spans)
			if (span2.overlaps(span1))
				return true;
		return false;
	}

	/**
	 * Removes LFEQs with support or size below the specified thresholds.
	 * 
	 * @param lfeqs
	 *            the LFEQs to check.
	 */
	public void removeTooLittle(final Iterable<LFEQ> lfeqs) {
		// Removal goes through the iterator, so the iterable must support remove. Support is
		// checked before size, and only the first failing reason is logged.
		for (Iterator<LFEQ> iterator = lfeqs.iterator(); iterator.hasNext();) {
			LFEQ lfeq = iterator.next();
			if (lfeq.support() < suppThreshold) {
				log.trace("@Discarding too little supported:", lfeq);
				iterator.remove();
			} else if (lfeq.fullSize() < sizeThreshold) {
				log.trace("@Discarding too little sized:", lfeq);
				iterator.remove();
			}
		}
	}

	/**
	 * Removes invalid LFEQs to avoid violations of type B.
	 * 
	 * @param allLFEQs
	 *            the LFEQs to check for invalid LFEQs.
	 */
	public void removeTypeBLFEQs(Set<LFEQ> allLFEQs) {
		Set<LFEQ> toRemove = new LinkedHashSet<>();
		Set<LFEQ> alreadyComputed = new LinkedHashSet<>();
		for (LFEQ lfeq1 : allLFEQs) {
			if (toRemove.contains(lfeq1))
				continue;
			for (LFEQ lfeq2 : allLFEQs) {
				// Once lfeq1 has been marked for removal, it is not compared any further.
				if (toRemove.contains(lfeq1))
					break;
				if (toRemove.contains(lfeq2)
						|| alreadyComputed.contains(lfeq2))
					continue;
				if (!lfeq1.equals(lfeq2)
						&& areNeitherNestedNorAlmostNested(lfeq1, lfeq2)) {
					toRemove.add(removeOneOfThose(allLFEQs, lfeq1, lfeq2));
				}
			}
			alreadyComputed.add(lfeq1);
		}
		allLFEQs.removeAll(toRemove);
	}

	/**
	 * Checks if two LFEQs are neither nested, nor almost nested.
	 * 
	 * @param lfeq1
	 *            the first LFEQ.
	 * @param lfeq2
	 *            the second LFEQ.
	 * @return true if none of the two LFEQs is nested in the other.
	 */
	private boolean areNeitherNestedNorAlmostNested(LFEQ lfeq1, LFEQ lfeq2) {
		return !lfeq1.isWellNestedWith(lfeq2)
				&& !aPairIsAlmostNested(lfeq1, lfeq2);
	}

	/**
	 * On equal violation counts, lfeq2 is the one removed.
	 */
	private LFEQ removeOneOfThose(Set<LFEQ> allLFEQs, LFEQ lfeq1, LFEQ lfeq2) {
		int numberOfViolationsOfFirst = getNumberOfViolations(allLFEQs, lfeq1);
		int numberOfViolationsOfSecond = getNumberOfViolations(allLFEQs, lfeq2);
		if (numberOfViolationsOfFirst > numberOfViolationsOfSecond) {
			return lfeq1;
		} else
			return lfeq2;
	}

	/**
	 * Counts the other LFEQs in the whole set, including ones already marked for removal, that are
	 * neither well nested nor almost nested with toEvaluate. Only one direction of almost-nesting
	 * is checked here.
	 */
	private int getNumberOfViolations(Set<LFEQ> allLFEQs, LFEQ toEvaluate) {
		int result = 0;
		for (LFEQ lfeq : allLFEQs) {
			if (toEvaluate.equals(lfeq)
					|| lfeq.isWellNestedWith(toEvaluate)
					|| lfeq.isAlmostNestedWith(toEvaluate))
				continue;
			result++;
		}
		return result;
	}

	/**
	 * Splits the unordered LFEQs into sets of ordered LFEQs. Then LFEQs are
	 * sorted according to the overlap between them.
	 * 
	 * @param lfeqs
	 *            the LFEQs to split.
	 */
	public void splitUnordered(final Set<LFEQ> lfeqs) {
		Iterator<LFEQ> iterator = lfeqs.iterator();
		Set<LFEQ> newLFEQs = new LinkedHashSet<>();
		while (iterator.hasNext()) {
			LFEQ lfeq = iterator.next();
			if (!lfeq.isOrdered()) {

				log.trace("@Trying to split not ordered: ", lfeq);

				iterator.remove();
				Set<LFEQ> splitLFEQs = lfeq.splitIntoOrderedLFEQs();
				boolean hasDoSomething = false;
				// Repeats until a pass replaces nothing. Each pass stops at the first replacement
				// because the set has just been modified.
				do{
					hasDoSomething = resolveOverlaps(splitLFEQs);
				}while(hasDoSomething);
				newLFEQs.addAll(splitLFEQs);
			}
		}
		lfeqs.addAll(newLFEQs);
		//now sort.
		List<LFEQ> result = new LinkedList<LFEQ>(lfeqs);
		Collections.sort(result, new OverlapComparator());
		// The sorted order survives only if the set keeps insertion order.
		lfeqs.clear();
		lfeqs.addAll(result);
	}

	/**
	 * Resolves overlaps between LFEQs in the given set.
	 * @param splitLFEQs the LFEQs to check for overlaps.
	 * @return true if at least one LFEQ has been replaced by others.
	 */
	
	private boolean resolveOverlaps(Set<LFEQ> splitLFEQs) {
		Set<LFEQ> newLFEQs = new LinkedHashSet<>();
		for(LFEQ lfeq1 : splitLFEQs)
			for(LFEQ lfeq2 : splitLFEQs){
				if(!lfeq1.equals(lfeq2) && lfeq1.overlapWith(lfeq2)){
					newLFEQs.clear();
					newLFEQs.addAll(lfeq1.resolveOverlaps(lfeq2));
					// A single resulting LFEQ counts as no change. Otherwise only lfeq1 is dropped
					// and lfeq2 stays.
					if(newLFEQs.size()!=1){
						splitLFEQs.remove(lfeq1);
						splitLFEQs.addAll(newLFEQs);
						return true;
					}
				}
			}
		return false;
	}

	/**
	 * Splits the non delimiter LFEQs into delimiter LFEQs.
	 * 
	 * @param lfeqs
	 *            the LFEQs to split.
	 */
	public void splitNonDelimiters(final Set<LFEQ> lfeqs) {
		Iterator<LFEQ> iterator = lfeqs.iterator();
		Set<LFEQ> newLFEQs = new LinkedHashSet<>();
		while (iterator.hasNext()) {
			LFEQ lfeq = iterator.next();
			if (!lfeq.isAdelimiter()) {

				log.trace("@Trying to split a non delimiter: ", lfeq);

				iterator.remove();
				Set<LFEQ> splitLFEQs = lfeq.splitIntoDelimiters();
				// Split parts are filtered by the thresholds, so all of them may be discarded.
				removeTooLittle(splitLFEQs);
				newLFEQs.addAll(splitLFEQs);
				if (splitLFEQs.isEmpty()) {
					log.trace("LFEQ" + lfeq.getId()
							+ " once split has been discarded");
				} else
					log.trace("LFEQ" + lfeq.getId()
							+ " saved as non-delimiter ordered LFEQ");
			} else
				log.trace("LFEQ" + lfeq.getId()
						+ " saved as delimiter ordered LFEQ");
		}
		lfeqs.addAll(newLFEQs);
	}

	/**
	 * @return the ordered
	 */
	public Set<LFEQ> getOrderedLFEQs() {
		if (ordered == null)
			throw new IllegalStateException(
					"call removeInvalidLFEQs() before this method.");
		// Returns a copy so callers cannot alter the snapshot.
		return new LinkedHashSet<>(ordered);
	}

	/**
	 * @return the delimiter LFEQs
	 */
	public Set<LFEQ> getDelimiterLFEQs() {
		if (ordered == null)
			throw new IllegalStateException(
					"call removeInvalidLFEQs() before this method.");

		//split non delimiters.
		splitNonDelimiters(lfeqs);
		this.delimiter = new LinkedHashSet<>(lfeqs);
		return new LinkedHashSet<>(delimiter);
	}

	/**
	 * Checks if each of the two LFEQs is almost nested with the other.
	 */
	private boolean aPairIsAlmostNested(final LFEQ lfeq1, final LFEQ lfeq2) {
		return lfeq1.isAlmostNestedWith(lfeq2)
				&& lfeq2.isAlmostNestedWith(lfeq1);
	}

	private boolean splitTypeALFEQenabled() {
		return prefs.getBoolean(Constants.SPLIT_TYPE_A.key());
	}

	private boolean removeTypeBLFEQenabled() {
		return prefs.getBoolean(Constants.REMOVE_TYPE_B.key());
	}
}
