package it.uniroma3.ecgm;

import it.uniroma3.hlog.HypertextualLogger;
import it.uniroma3.token.dom.DOMToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * This class tries to fix crossings among LFEQS.
 * If two LFEQS are found as "crossing", then:
 * 
 * - they are fixed one at a time
 * - in order to fix them one need to change tokens shared across them
 * - depending on how we decide to fix them we should change all the 
 *   lfeqs in which they can be found 
 * 
 *  
 *  N.B. Consider to export this logic into {@link OverlapsResolutor}!
 *  
 */
public class LFEQFixer {
	private static final HypertextualLogger log = HypertextualLogger.getLogger(LFEQFixer.class);
	private static final String ROLE = "role";

	private boolean hasDoneSomething = false;
	private Set<LFEQ> knownLfeqs;

	/**
	 * The set is kept by reference and changed in place by resolveNestingsBottomUp.
	 */
	LFEQFixer(final Set<LFEQ> lfeqs) {
		knownLfeqs = lfeqs;
	}

	public boolean hasDoneSomething() {
		return hasDoneSomething;
	}

	public void resolveNestingsBottomUp() {

		// A snapshot array, so removing from and adding to knownLfeqs does not disturb the
		// iteration.
		LFEQ[] lfeqs = new ArrayList<LFEQ>(knownLfeqs).toArray(new LFEQ[0]);

		// must be sure of using a DETERMINISTIC SORT!!! 
		LFEQSorter.ascendingOverlappingSort(lfeqs);

		hasDoneSomething = false;

		// Both loops end after the pair whose rewrite made a change, so one call rewrites at most
		// one pair.
		for (int i1 = 0; i1 < lfeqs.length && !hasDoneSomething; i1++) {
			LFEQ low = lfeqs[i1];

			// One positioner per low, recomputed against each higher LFEQ.
			Positioner positioner = new Positioner(low);

			for (int i2 = i1 + 1; i2 < lfeqs.length && !hasDoneSomething; i2++) {
				LFEQ high = lfeqs[i2];

				positioner.computeRelativePositions(high);

				// A pair is rewritten only if the two overlap and some token has a unique inner
				// position.
				if (high.overlaps(low)
						&& !positioner.getTokensWithUniqueInnerPosition().isEmpty()) {
					knownLfeqs.remove(low);
					knownLfeqs.remove(high);

					knownLfeqs.addAll(fix(positioner, low, high));

					hasDoneSomething = true;
				}
			}
		}

	}


	private Set<LFEQ> fix(Positioner positioner, LFEQ low, LFEQ high) {
		List<DOMToken> allOccurrences = new ArrayList<DOMToken>();
		
		final OccurrencesManager occurrencesManager = high.getOccurrencesManager();
		// Both LFEQs are prepared before any role is written. relisting() runs only after every
		// role annotation is set.
		occurrencesManager.prepareRelistingOf(low);
		occurrencesManager.prepareRelistingOf(high);
		
		allOccurrences.addAll(low.getAllTokenOccurrences());
		allOccurrences.addAll(high.getAllTokenOccurrences());

		// Positions run from 1 to 2*size-1. Tokens at the same unique position share a role such
		// as "pos3wrt" followed by low's id.
		for (int pos = 1; pos < low.getNumberOfLinearIndices(); pos++) {
			List<DOMToken> occurrences = positioner.getTokensWithUniquePosition(pos);
			setTokensRole(occurrences, "pos" + pos + "wrt" + low.getId());
		}

		
		occurrencesManager.relisting();
		
		LFEQsFactory factory = 
		    new LFEQsFactory(high.getPrefs(), occurrencesManager);
		Set<LFEQ> lfeqs =
		    factory.createLFEQsOf(new HashSet<DOMToken>(allOccurrences));

		return lfeqs;
	}

	private void setTokensRole(List<DOMToken> tokens, String role) {
		for (DOMToken token : tokens) {
			if (log.isLoggable(Level.FINE))
				log.logp(Level.FINE, "LFEQFixer", "setTokensRole",
						new Object[] { "Setting role of token " + token
								+ " to "
								+ role });
			setTokenRole(token, role);
		}
	}
	
	private void setTokenRole(DOMToken token, String role){
		token.putAnnotation(ROLE, role);
	}
}
