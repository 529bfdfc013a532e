/*
 * Performs at most one merge of LFEQs that share an occurrence vector per call to merge(). init
 * keeps only the ordered known LFEQs and sorts them with OverlapComparator. It marks as trusted
 * those that do not conflict with an earlier one, where a conflict is an overlap without
 * near-nesting. For the first trusted LFEQ that has later overlapping LFEQs with the same vector,
 * a combination not tried before, it rebuilds one LFEQ from all their tokens. If the result is
 * ordered and well nested, it replaces them in knownlfeqs. alreadyEvaluated persists across calls,
 * so a combination is not retried.
 */
package it.uniroma3.ecgm;

import it.uniroma3.hlog.HypertextualLogger;
import it.uniroma3.token.dom.DOMToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MergeEq {

	private static final HypertextualLogger log = 
		HypertextualLogger.getLogger(MergeEq.class);

	
	/**
	 * This is the caller's set, and a successful merge modifies it in place.
	 */
	private Set<LFEQ> knownlfeqs;

	private Set<LFEQ> trustedlfeqs;

	private LFEQ[] lfeqs;

	private boolean hasDoneSomething;

	private Set<Set<LFEQ>> alreadyEvaluated;
	
	MergeEq(Set<LFEQ> knownlfeqs) {
		this.knownlfeqs = knownlfeqs;
		alreadyEvaluated = new HashSet<Set<LFEQ>>();
	}
	
	private void init() {
		lfeqs = getOrderedKnownLFEQs();
		trustedlfeqs = getTrustedLFEQs(lfeqs);
		hasDoneSomething = false;
	}
	
	
	private LFEQ[] getOrderedKnownLFEQs() {
		List<LFEQ> result = new ArrayList<LFEQ>(knownlfeqs);
		for(Iterator<LFEQ> it = result.iterator(); it.hasNext(); ) {
			LFEQ lfeq = it.next();
			if (!lfeq.isOrdered()) {
				it.remove();
			}
		}
		Collections.sort(result, new OverlapComparator());
		return result.toArray(new LFEQ[0]);
	}
	
	
	private Set<LFEQ> getTrustedLFEQs(LFEQ[] lfeqs) {
		Set<LFEQ> trusted = new LinkedHashSet<LFEQ>(Arrays.asList(lfeqs));
		for(int i1 = 0; i1 < lfeqs.length; i1++) {
			for(int i2 = i1+1; i2 < lfeqs.length; i2++) {
				// Only the later LFEQ is dropped. The test does not check whether lfeqs[i1] is
				// itself still trusted, so an untrusted earlier LFEQ can still remove later ones.
				if (lfeqs[i1].overlaps(lfeqs[i2]) && !lfeqs[i1].isAlmostNestedWith(lfeqs[i2])) {
					trusted.remove(lfeqs[i2]);
				}
			}
		}
		return trusted;
	}


	public void merge() {
		init();
		// The loop stops after the first successful merge, because lfeqs no longer matches
		// knownlfeqs from then on.
		for(int i1 = 0; i1 < lfeqs.length && !hasDoneSomething; i1++) {
			if (isTrusted(lfeqs[i1])) {
				LFEQ trusted = lfeqs[i1];
				Set<LFEQ> toMerge = extractLFEQsToMerge(i1);
				// This check must precede merge(trusted, toMerge), which records the combination
				// even if the result is later rejected.
				if (!toMerge.isEmpty() && !alreadyEvaluated(trusted, toMerge)) {
					LFEQ merged = merge(trusted, toMerge);
					// At this point toMerge also contains trusted, because merge(trusted, toMerge)
					// added it.
					merged.setGeneratedBy(toMerge);
					if (isOrderedAndWellNested(i1, merged)) {
						hasDoneSomething = true;
						knownlfeqs.remove(trusted);
						knownlfeqs.removeAll(toMerge);
						knownlfeqs.add(merged);
						log.trace("Merging successful:\n" + merged);
					} else {
						log.trace("Merging failed");
					}
				}
			}
		}
	}
	


	private boolean alreadyEvaluated(LFEQ trusted, Set<LFEQ> toMerge) {
		return alreadyEvaluated.contains(evaluatingSet(trusted, toMerge));
	}

	private void saveAsAlreadyEvaluated(LFEQ trusted, Set<LFEQ> toMerge) {
		alreadyEvaluated.add(evaluatingSet(trusted, toMerge));
	}

	private Set<LFEQ> evaluatingSet(LFEQ trusted, Set<LFEQ> toMerge) {
		Set<LFEQ> evaluating = new HashSet<LFEQ>(toMerge);
		evaluating.add(trusted);
		return evaluating;
	}

	private Set<LFEQ> extractLFEQsToMerge(int startIndex) {
		Set<LFEQ> result = new LinkedHashSet<LFEQ>();
		LFEQ trusted = lfeqs[startIndex];
		for(int i2 = startIndex+1; i2 < lfeqs.length; i2++) {
			// Both conditions are required: equal vectors alone do not qualify an LFEQ that does
			// not overlap.
			if (trusted.getOccurrencesVector().equals(lfeqs[i2].getOccurrencesVector()) && 
					trusted.overlaps(lfeqs[i2])) {
				result.add(lfeqs[i2]);
			}
		}
		return result;
	}


	private LFEQ merge(LFEQ trusted, Set<LFEQ> toMerge) {
		saveAsAlreadyEvaluated(trusted, toMerge);
		log.trace("Merging " + toMerge + "\n...with " + trusted);
		OccurrencesManager manager = trusted.getOccurrencesManager();
		// This mutates the caller's toMerge set, after the combination has been recorded without
		// trusted.
		toMerge.add(trusted);
		Set<DOMToken> tokens = getAllTokensOfLFEQs(toMerge);
		// The fresh factory reapplies the support and whitespace filters to the pooled tokens.
		// Anything other than exactly one resulting group, including none, raises the exception.
		LFEQsFactory factory = new LFEQsFactory(trusted.getPrefs(), manager);
		Set<LFEQ> mergedLFEQs = factory.createLFEQsOf(tokens);
		if (mergedLFEQs.size() != 1) {
			throw new RuntimeException("Something wrong: more than one LFEQ from the merging!");
		}
		return mergedLFEQs.iterator().next();
	}


	private boolean isOrderedAndWellNested(int trustedIndex, LFEQ candidate) {
		if (!candidate.isOrdered()) {
			log.trace("LFEQ resulting from merging wouldn't be ordered");
			return false;
		}
		if (!isWellNestedWithOverlappingTrustedLFEQs(trustedIndex, candidate)) {
			log.trace("LFEQ resulting from merging wouldn't be nested with known trusted LFEQs");
			return false;
		}
		return true;
	}

	private boolean isWellNestedWithOverlappingTrustedLFEQs(int trustedIndex,
			LFEQ candidate) {
		// Only trusted LFEQs sorted before the trusted one being merged are checked.
		for(int i = 0; i < trustedIndex; i++) {
			if (isTrusted(lfeqs[i]) && lfeqs[i].overlaps(candidate) && !lfeqs[i].isAlmostNestedWith(candidate)) {
				log.trace("Merged LFEQ is not well-nested with LFEQ" + lfeqs[i].getId());
				return false;
			}
		}
		return true;
	}


	private Set<DOMToken> getAllTokensOfLFEQs(Set<LFEQ> _lfeqs) {
		// The LinkedHashSet drops tokens shared by several LFEQs while keeping first-seen order.
		Set<DOMToken> tokens = new LinkedHashSet<DOMToken>();
		for(LFEQ lfeq : _lfeqs) {
			List<DOMToken> lfeqTokens = Arrays.asList(lfeq.getTokens());
			tokens.addAll(lfeqTokens);
		}
		return tokens;
	}


	private boolean isTrusted(LFEQ lfeq) {
		return trustedlfeqs.contains(lfeq);
	}

	public boolean hasDoneSomething() {
		return hasDoneSomething;
	}
	

}
