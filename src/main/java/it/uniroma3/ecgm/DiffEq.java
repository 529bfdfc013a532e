package it.uniroma3.ecgm;

import it.uniroma3.token.dom.DOMToken;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for labeling tokens according to roles.
 */
class DiffEq {

	/**
	 * Annotation key under which role labels accumulate on a token.
	 */
	private final static String ROLE = "role";

	private Set<LFEQ> knownlfeqs;
	private boolean hasDoneSomething;

	DiffEq(Set<LFEQ> lfeqs) {
		this.knownlfeqs = lfeqs;
		this.hasDoneSomething = false;
	}

	public void differentiateRoles() {
		// Reset so the flag reports only this run, which ECGM uses to decide whether to iterate
		// again.
		hasDoneSomething = false;

		// create collection of all valid LFEQs tokens from where to start
		// differentiating
		List<DOMToken> validLFEQsTokens = new LinkedList<DOMToken>();
		// Tokens already in some known LFEQ are removed from the candidates below and are never
		// labeled.
		for (LFEQ lfeq : knownlfeqs)
			validLFEQsTokens.addAll(lfeq.getAllTokenOccurrences());

		// differentiate
		for (LFEQ valid : knownlfeqs)
			differentiateTokens(valid, validLFEQsTokens);
	}

	/**
	 * Creates the map positions -> list of occurrences and if the distribution
	 * of occurrences is not trivial, adds a label class codifying the position
	 * (relative to the lfeq). getPositionMap. Avoids to differentiate updated
	 * tokens in the diffeq process.
	 * 
	 * @param lfeq
	 * @param validTokens
	 */
	private void differentiateTokens(LFEQ lfeq, List<DOMToken> validTokens) {
		List<DOMToken> alreadyComputed = new LinkedList<DOMToken>();
		OccurrencesManager manager = lfeq.getOccurrencesManager();
		List<DOMToken> allTokens = manager.getAllOccurringTokens();
		allTokens.removeAll(validTokens);

		for (DOMToken token : allTokens)
			if (!alreadyComputed.contains(token)) {
				// One list per document index, from 0 to getLength() - 1.
				List<List<DOMToken>> occurrences = getAllTokenOccurrences(token, manager);
				// A token occurring only once across all documents has nothing to tell apart.
				if (totalSizeOf(occurrences) > 1) {
					for (List<DOMToken> occs : occurrences)
						alreadyComputed.addAll(occs);
					differentiateOccurrencesByLFEQ(occurrences, lfeq, manager);
				}
			}

		// Applies the relistings prepared for labeled tokens, so the occurrence lists reflect
		// their new roles.
		manager.relisting(); // ensure updated occurrences
	}

	private int totalSizeOf(List<List<DOMToken>> occurrences) {
		int result = 0;
		for (List<DOMToken> list : occurrences)
			result += list.size();
		return result;
	}

	private List<List<DOMToken>> getAllTokenOccurrences(
			DOMToken token,
			OccurrencesManager manager) {
		List<List<DOMToken>> allOccs = new LinkedList<List<DOMToken>>();
		for (int i = 0; i < manager.getLength(); i++)
			allOccs.add(manager.getOccurrences(i, token));
		return allOccs;
	}

	private void differentiateOccurrencesByLFEQ(List<List<DOMToken>> occurrences,
			LFEQ lfeq, OccurrencesManager manager) {
		Set<Position> positions = lfeq.getNotEmptyPositions();
		Map<Integer, List<DOMToken>> pos2Occurrences =
				getPositionsMap(positions, occurrences);

		// if worth
		if (isToDifferentiate(pos2Occurrences)) {
			hasDoneSomething = true;

			for (Integer pos : pos2Occurrences.keySet())
				if (pos != 0) { // tokens not matching any lfeq position
					List<DOMToken> toDifferentiate = pos2Occurrences.get(pos);
					manager.prepareRelistingOf(toDifferentiate);
					differentiate(pos, toDifferentiate, lfeq);
				}
		}
	}

	/**
	 * differentiate occurrences at position pos (of lfeq).
	 * 
	 * @param pos
	 * @param toDifferentiate
	 * @param lfeq
	 */
	private void differentiate(Integer pos, List<DOMToken> toDifferentiate, LFEQ lfeq) {
		// For example, position 2 of the LFEQ with id 5 gives the role "pos2wrt5".
		setTokensRole(toDifferentiate, "pos" + pos + "wrt" + lfeq.getId());
	}

	/**
	 * Sets role of all tokens in the role. Appends it if there is already an
	 * role.
	 * 
	 * @param tokens
	 * @param role
	 */
	private void setTokensRole(List<DOMToken> tokens, String role) {
		for (DOMToken token : tokens)
			setTokenRole(token, role);
	}

	/**
	 * sets the role of the token (as annotation). If the token already has a
	 * role, appends the new value to it.
	 * 
	 * @param token
	 * @param role
	 */
	private void setTokenRole(DOMToken token, String role) {
		String oldRole = (String) token.getAnnotation(ROLE);
		// Roles are concatenated with no separator, so "pos2wrt5" followed by "pos1wrt7" becomes
		// "pos2wrt5pos1wrt7".
		if (oldRole != null)
			role = oldRole + role;
		token.putAnnotation(ROLE, role);
	}

	/**
	 * true iff differentiable occurrences are actually there
	 * 
	 * @param pos2Occurrences
	 * @return
	 */
	private boolean isToDifferentiate(Map<Integer, List<DOMToken>> pos2Occurrences) {
		// Keys {0, 3} give false because only one real position is hit. Keys {2, 3} or {0, 2, 3}
		// give true.
		int numberOfNotEmptyPositions = pos2Occurrences.keySet().size();
		if (numberOfNotEmptyPositions > 1)
			if (numberOfNotEmptyPositions == 2 && pos2Occurrences.containsKey(0))
				return false;
			else
				return true;
		return false;
	}

	/**
	 * @param positions
	 * @param occurrences
	 * @return an association between position index and corresponding
	 *         occurrences, for positions having some occurrence.
	 *         Position 0 is associated with tokens outside every position.
	 */
	private Map<Integer, List<DOMToken>> getPositionsMap(Set<Position> positions,
			List<List<DOMToken>> occurrences) {
		Map<Integer, List<DOMToken>> pos2Occurrences = new HashMap<Integer, List<DOMToken>>();
		List<DOMToken> occurrencesOutOfSpans = new LinkedList<DOMToken>();

		for (Position pos : positions) {
			List<DOMToken> occurrencesAtPosition = new LinkedList<DOMToken>();
			// for any document
			for (int i = 0; i < occurrences.size(); i++) {
				List<DOMToken> atPosition = getOccurrencesAtPosition(occurrences.get(i), pos, i);
				if (atPosition.size() != 0) {
					occurrencesOutOfSpans.addAll(occurrences.get(i));
					occurrencesAtPosition.addAll(atPosition);
					occurrencesOutOfSpans.removeAll(occurrencesAtPosition);
				}
			}
			if (occurrencesAtPosition.size() != 0)
				pos2Occurrences.put(pos.getPosition(), occurrencesAtPosition);
		}

		if (occurrencesOutOfSpans.size() != 0)
			pos2Occurrences.put(0, occurrencesOutOfSpans);

		return pos2Occurrences;
	}

	/**
	 * @param occurrences
	 *            of a token
	 * @param pos
	 * @param docIndex
	 * @return list of occurrences for pos in docIndex.
	 */
	private List<DOMToken> getOccurrencesAtPosition(List<DOMToken> occurrences,
			Position pos, int docIndex) {
		List<DOMToken> tokens = new LinkedList<DOMToken>();
		// The left and right arrays are paired by index, and each pair bounds one span.
		int[] leftIndexes = pos.getLeftIndex(docIndex);
		int[] rightIndexes = pos.getRightIndex(docIndex);
		for (DOMToken token : occurrences)
			// only one pair is valid
			for (int i = 0; i < leftIndexes.length; i++) {
				// Bounds are strict, so a token sitting on a span's delimiter index is not inside
				// it. Break means each token is added once per position.
				if (token.getPreOrderIndex() > leftIndexes[i] &&
						token.getPreOrderIndex() < rightIndexes[i]) {
					tokens.add(token);
					break;
				}
			}
		return tokens;
	}

	/**
	 * @return true iff the last differentiation run labeled some tokens
	 */
	public boolean hasDoneSomething() {
		return hasDoneSomething;
	}

}
