package it.uniroma3.ecgm;

import it.uniroma3.hlog.HypertextualLogger;
import it.uniroma3.token.dom.DOMToken;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;

/**
 * <code> Nester </code> manages of the positions of the tokens of each occurrence of an LFEQ
 * w.r.t. another LFEQ, previously set,
 * and the potential division of an LFEQ into several LFEQs given the positions of its tokens
 * w.r.t. <i>another</i> LFEQ. <br />
 * It also performs some check of "nestedness" of two LFEQs.<br/>
 * 
 */
class Nester {

	private static final HypertextualLogger log = HypertextualLogger.getLogger(Nester.class);

	private static final String ROLE = "role";

	/** This LFEQ. It's containing LFEQ */
	private LFEQ lfeq;
	/** Other LFEQ w.r.t. compute the relative position */
	private LFEQ that;
	/**
	 * Linked to <code> lfeq </code>'s <code> OccurrencesManager </code> used to effectively
	 * "divide" the LFEQ into more LFEQs, ie set new role's.
	 */
	private OccurrencesManager manager;
	/** Map (many-to-one) <that LFEQ, Positioner wrt that LFEQ> */
	private Map<LFEQ, Positioner> cache;
	/**
	 * Positioner wrt <code> that </code>. Is not <code> null </code> iif <code> that </code> isn't
	 * <code> null </code>.
	 */
	private Positioner positioner;

	/**
	 * Creates a new <code> Nester </code> to manage the positions of each occurrence of
	 * <code> lfeq </code>wrt another LFEQ.
	 * 
	 * @param lfeq
	 *            the LFEQ which occurrences' positions w.r.t. another LFEQ are handled by this
	 *            <code> Nester </code> as the computation model of the positions' relative
	 *            positions.
	 */
	public Nester(LFEQ lfeq) {
		this.lfeq = lfeq;
		manager = lfeq.getOccurrencesManager();
		positioner = null;
		// Keys are held weakly, so an entry goes away once its LFEQ is no longer reachable
		// elsewhere, and its positioner is then computed again on the next request.
		cache = new WeakHashMap<LFEQ, Positioner>();
		that = null;
	}

	/**
	 * Computes the relative positions of <code> that </code> LFEQ w.r.t. this LFEQ. <br/>
	 * Results are cached per LFEQ.<br/>
	 * 
	 * @param that
	 *            the LFEQ that is positioned w.r.t. this LFEQ.
	 */
	private void computeRelativePositions(LFEQ that) {
		// The same LFEQ as the last call keeps the current positioner and skips both computation
		// and cache lookup. The check is by identity, not by equals().
		if (this.that == that)
			return;
		this.that = that;
		if (!cache.containsKey(that)) {
			log.trace("Computing relative positions of LFEQ" + that.getId()
					+ " wrt LFEQ" + lfeq.getId());
			positioner = new Positioner(lfeq);
			positioner.computeRelativePositions(that);
			cache.put(that, positioner);
			logPosition2tokens();
		} else {
			// The key cannot be collected between containsKey() and get(), because the parameter
			// still references it.
			positioner = cache.get(that);
		}
	}

	/*
	 * Log method, available at FINEST level. Don't consider it.
	 */
	private void logPosition2tokens() {
		if (!log.isLoggable(Level.FINEST))
			return;
		if (positioner.getNumberOfDistinctRelativePositions() == 1) {
			List<Integer> position = positioner.getTokensByPositions().keySet()
					.iterator().next();
			log.trace("All tokens are well-nested." + " Nesting position: " + position);
		} else {
			for (int pos = 0; pos < getNumberOfPositions(); pos++)
				log.trace("Tokens in relative position " + pos + ":\n"
						+ positioner.getTokensByPositions());
		}
	}

	/**
	 * Splits the LFEQ managed by this <code> Nester </code> into two or more LFEQ's. The tokens of
	 * the base LFEQ that will be split are separately re-arranged taking into account the token's
	 * relative positions wrt <code> that </code>. <br />
	 * All the new LFEQ's are collected and returned as result.
	 * 
	 * @param that
	 *            the LFEQ with which this LFEQ's split is computed.
	 * @return the set of new LFEQs created.
	 */
	public Set<LFEQ> split(LFEQ that) {
		Set<LFEQ> result = new LinkedHashSet<LFEQ>();

		computeRelativePositions(that);
		Map<List<Integer>, List<DOMToken>> pos2occurrences = positioner.getTokensByPositions();
		// Every group is removed from the counters before any role is set, and counted again only
		// after all roles are set (relisting()). This way each occurrence is counted again with
		// its new role already in place.
		for (List<DOMToken> tokens : pos2occurrences.values())
			manager.prepareRelistingOf(tokens);
		for (Map.Entry<List<Integer>, List<DOMToken>> entry : pos2occurrences.entrySet()) {
			List<Integer> positions = entry.getKey();
			List<DOMToken> occurrences = entry.getValue();
			// Role names follow the positions. If getId() gives 7, positions [3] give "pos3wrt7"
			// and positions [1,2] give "pos1+2wrt7".
			if (positions.size() == 1) {
				int pos = positions.get(0);
				setTokensRole(occurrences, "pos" + pos + "wrt"
						+ lfeq.getId());
			} else if (positions.size() == 2) {
				int pos1 = positions.get(0);
				int pos2 = positions.get(1);
				setTokensRole(occurrences, "pos" + pos1 + "+" + pos2
						+ "wrt" + lfeq.getId());
			} else
				throw new RuntimeException("Something wrong: more than 2 positions!");
		}
		manager.relisting();
		// The factory takes the preferences of that LFEQ and the manager of this one.
		LFEQsFactory factory = new LFEQsFactory(that.getPrefs(), manager);
		for (Map.Entry<List<Integer>, List<DOMToken>> entry : pos2occurrences
				.entrySet()) {
			// Duplicate tokens of a group are collapsed before the new LFEQs are built.
			Set<DOMToken> tokens = new HashSet<DOMToken>(entry.getValue());
			result.addAll(factory.createLFEQsOf(tokens));
		}
		return result;
	}
	
	/*
	 * #########################################################################################
	 * Some check of "nestedness" between this and another LFEQs, ie if the second is contained 
	 * into a certain position of the other.
	 */

	public boolean isWellNestedWith(LFEQ that) {
		// True when the two LFEQs overlap, or when all spans of either one fall in a single
		// non-empty position of the other.
		if (lfeq.overlapWith(that))
			return true;
		if (allSpansOfThatInAFixedPositionOfThis(lfeq, that))
			return true;
		if (allSpansOfThatInAFixedPositionOfThis(that, lfeq))
			return true;
		return false;
	}

	/**
	 * The result is false if thisLfeq has no non-empty position, or if thatLfeq's spans are found
	 * in two or more positions. It is true only if every span of thatLfeq lies in the single
	 * position found. With no position holding spans, it is true only when thatLfeq has no spans.
	 */
	private boolean allSpansOfThatInAFixedPositionOfThis(LFEQ thisLfeq, LFEQ thatLfeq) {
		Set<Position> positions = thisLfeq.getNotEmptyPositions();
		// if there are no non-empty positions, exit
		if (positions.size() == 0)
			return false;
		Map<Integer, List<LFEQSpan>> pos2Span = new HashMap<Integer, List<LFEQSpan>>();
		LFEQSpan[][] thatSpans = thatLfeq.getSpans();
		for (Position pos : positions) {
			List<LFEQSpan> spansAtPos = findSpansAtPosition(thatSpans, pos);
			// The else binds to the inner if. The first position holding spans is recorded, and
			// any later one ends the check with false.
			if (spansAtPos.size() > 0)
				if (pos2Span.size() == 0)
					pos2Span.put(pos.getPosition(), spansAtPos);
				else
					return false; // If two or more elements, exit
		}
		List<LFEQSpan> spansOutOf = findSpansOutOf(thatSpans, pos2Span);
		return (spansOutOf.size() == 0);
	}

	private List<LFEQSpan> findSpansOutOf(LFEQSpan[][] thatSpans,
			Map<Integer, List<LFEQSpan>> pos2Span) {
		List<LFEQSpan> thatsToVerify = getAllSpans(thatSpans);
		List<LFEQSpan> spansAtPositions = getAllSpans(pos2Span.values());
		// removeAll() matches by equals(). What is left are the spans outside the chosen position.
		thatsToVerify.removeAll(spansAtPositions);
		return thatsToVerify;
	}

	private List<LFEQSpan> getAllSpans(Collection<List<LFEQSpan>> values) {
		List<LFEQSpan> result = new LinkedList<LFEQSpan>();
		for (List<LFEQSpan> value : values)
			result.addAll(value);
		return result;
	}

	private List<LFEQSpan> getAllSpans(LFEQSpan[][] thatSpans) {
		List<LFEQSpan> result = new LinkedList<LFEQSpan>();
		for (int d = 0; d < thatSpans.length; d++)
			for (LFEQSpan span : thatSpans[d])
				result.add(span);
		return result;
	}

	/**
	 * The index d is both the span's document and the document passed to the position's index
	 * arrays. A span is added at most once, whatever the number of index pairs it fits.
	 */
	private List<LFEQSpan> findSpansAtPosition(LFEQSpan[][] thatSpans, Position pos) {
		List<LFEQSpan> result = new LinkedList<LFEQSpan>();
		for (int d = 0; d < thatSpans.length; d++)
			for (LFEQSpan span : thatSpans[d]) {
				int[] leftPosIndexes = pos.getLeftIndex(d);
				int[] rightPosIndexes = pos.getRightIndex(d);
				for (int i = 0; i < leftPosIndexes.length; i++)
					if ((span.firstLinearIndex() > leftPosIndexes[i])
							&& (span.lastLinearIndex() < rightPosIndexes[i])) {
						result.add(span);
						break;
					}
			}
		return result;
	}

	private boolean respectNesting(Map<Integer, List<LFEQSpan>> pos2Occurrences) {
		int numberOfNotEmptyPositions = pos2Occurrences.keySet().size();
		if (numberOfNotEmptyPositions > 1)
			return false;
		return true;
	}

	/**
	 * Returns <code> true </code> iif the occurrences of every token of <code> that </code> LFEQ
	 * fall into at most one position of this LFEQ, possibly together with occurrences out of
	 * this LFEQ's positions.
	 * 
	 * @param that
	 *            the LFEQ that is compared with this LFEQ, to have information about its
	 *            nestedness.
	 * @return <code> true </code> iif this LFEQ almost contains <code> that </code> LFEQ.
	 */
	public boolean isAlmostNestedWith(LFEQ that) {
		// Each token's occurrences are gathered from every document at once, so later occurrences
		// of the same token are skipped. The lookup is linear in the list size.
		List<DOMToken> alreadyComputed = new LinkedList<DOMToken>();
		Set<Position> positions = lfeq.getNotEmptyPositions();
		List<DOMToken> thatTokens = that.getAllTokenOccurrences();
		for (DOMToken token : thatTokens) {
			if (alreadyComputed.contains(token))
				continue;
			// Occurrences come from this LFEQ's manager, whatever LFEQ the token comes from.
			List<List<DOMToken>> occurrences = getAllTokenOccurrences(token, manager);
			for (List<DOMToken> occs : occurrences)
				alreadyComputed.addAll(occs);

			Map<Integer, List<DOMToken>> pos2Occurrences = getPositionsMap(positions, occurrences);
			if (notRespectAlmostNesting(pos2Occurrences))
				return false;
		}
		return true;
	}

	/**
	 * The rule is met by at most one key, or by exactly two keys where one is key 0 (outside any
	 * position). For example {3} and {0,3} pass, while {2,3} and {0,2,3} fail.
	 */
	private boolean notRespectAlmostNesting(Map<Integer, List<DOMToken>> pos2Occurrences) {
		int numberOfNotEmptyPositions = pos2Occurrences.keySet().size();
		if (numberOfNotEmptyPositions > 1) {
			if (numberOfNotEmptyPositions == 2)
				if (pos2Occurrences.containsKey(0))
					return false;
			return true;
		} else
			return false;
	}

	/**
	 * Key 0 collects occurrences outside every position. This happens only for documents where
	 * some occurrence does fall in a position, so documents with no positioned occurrence add
	 * nothing.
	 */
	private Map<Integer, List<DOMToken>> getPositionsMap(Set<Position> positions,
			List<List<DOMToken>> occurrences) {
		Map<Integer, List<DOMToken>> pos2Occurrences = new HashMap<Integer, List<DOMToken>>();
		List<DOMToken> occurrencesOutOfSpans = new LinkedList<DOMToken>();
		for (Position pos : positions) {
			List<DOMToken> occurrencesAtPosition = new LinkedList<DOMToken>();
			for (int i = 0; i < occurrences.size(); i++) {
				// The index i is the document number, because the outer list holds one entry per
				// document in order.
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

	private List<DOMToken> getOccurrencesAtPosition(List<DOMToken> list, Position pos,
			int docIndex) {
		List<DOMToken> tokens = new LinkedList<DOMToken>();
		int[] leftIndexes = pos.getLeftIndex(docIndex);
		int[] rightIndexes = pos.getRightIndex(docIndex);
		for (DOMToken token : list)
			for (int i = 0; i < leftIndexes.length; i++)
				if (token.getPreOrderIndex() > leftIndexes[i])
					if (token.getPreOrderIndex() < rightIndexes[i]) {
						tokens.add(token);
						break;
					}
		return tokens;
	}

	private List<List<DOMToken>> getAllTokenOccurrences(DOMToken token, OccurrencesManager manager) {
		List<List<DOMToken>> allOccs = new LinkedList<List<DOMToken>>();
		for (int i = 0; i < manager.getLength(); i++)
			allOccs.add(manager.getOccurrences(i, token));
		return allOccs;
	}

	/*
	 * #########################################################################################
	 * Methods to easily get some information about the containing LFEQ and the LFEQ wrt which this
	 * one is being positioned.
	 */

	/**
	 * Returns the number of different relative position found.
	 * 
	 * @return the number of different relative position found.
	 */
	public int getNumberOfPositions() {
		// Valid only after split() has set a positioner, which is null before that.
		return positioner.getNumberOfDistinctRelativePositions();
	}

	/**
	 * Returns the list of tokens that belongs to some occurrence in the position <code> pos </code>
	 * w.r.t. the <i>paired</i> LFEQ. Is not significant to invoke this method if there's no LFEQ
	 * wrt set.
	 * 
	 * @param pos
	 *            the relative position
	 * @return the tokens whose positions include <code> pos </code>
	 */
	public List<DOMToken> getTokensAtPosition(int pos) {
		Map<List<Integer>, List<DOMToken>> positions2occurrences = positioner
				.getTokensByPositions();
		List<DOMToken> result = new LinkedList<DOMToken>();

		// A token in two positions ("pos1+2") is returned for either position.
		for (List<Integer> positions : positions2occurrences.keySet())
			if (positions.contains(pos))
				result.addAll(positions2occurrences.get(positions));
		
		return result;
	}

	public List<DOMToken> getTokensWithUniquePosition(int pos) {
		return positioner.getTokensWithUniquePosition(pos);
	}



	private void setTokensRole(List<DOMToken> tokens, String role) {
		for (DOMToken token : tokens)
			setTokenRole(token, role);
	}

	private void setTokenRole(DOMToken token, String role) {
		if (log.isLoggable(Level.FINEST))
			log.trace("Role of token " + token + " set to " + role);
		// The role is stored as an annotation under the key "role".
		token.putAnnotation(ROLE, role);
	}

}
