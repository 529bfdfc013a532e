/*
 * Works out where each token occurrence of another LFEQ falls relative to the spans of this one,
 * document by document. Tags are placed by both pre-order and post-order index.
 * computeRelativePositions must run first: it fills relatives with the distinct occurrences at
 * each relative position, then builds the inverse maps that the getters read. If every occurrence
 * lands on one position the result is well nested, and that single position maps to all
 * occurrences. Otherwise occurrences are split into those seen at one position and those seen at
 * more, the latter keyed by a pair of positions.
 */
package it.uniroma3.ecgm;

import it.uniroma3.token.dom.DOMToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Positioner {
	private LFEQ thisLFEQ;
	private LFEQ thatLFEQ;
	private boolean wellNested;
	/**
	 * Indexed by relative position, from 0 to this LFEQ's number of linear indices. A slot stays
	 * null until an occurrence lands there. The array itself stays null until
	 * computeRelativePositions runs, which checkAlreadyComputed relies on.
	 */
	private List<DOMToken>[] relatives;
	/**
	 * Despite the name, this holds the first position recorded in the current computation, or -1
	 * before any.
	 */
	private int lastNonEmptyPosition;
	private Map<DOMToken, List<Integer>> tokensDoublePositioned;
	private Map<DOMToken, Integer> tokensUniquePositioned;
	private Map<List<Integer>, List<DOMToken>> positions2occurrences;

	public Positioner(LFEQ lfeq) {
		this.thisLFEQ = lfeq;
		this.relatives = null;
		this.positions2occurrences = new HashMap<List<Integer>, List<DOMToken>>();
		// Identity maps tell occurrences apart by reference, matching the == test in putIfAbsent.
		this.tokensUniquePositioned = new IdentityHashMap<DOMToken, Integer>();
		this.tokensDoublePositioned = new IdentityHashMap<DOMToken, List<Integer>>();
	}

	public void computeRelativePositions(LFEQ that) {
		thatLFEQ = that;
		relatives = new List[thisLFEQ.getNumberOfLinearIndices()+1]; // one more slot for zero
		lastNonEmptyPosition = -1;
		wellNested = true;

		for(int t = 0; t < that.size(); t++)
			computeTokenRelativePositions(t);
		// Runs only after every token is placed, because wellNested is settled only then.
		computeInverseIndices();
	}

	private void computeInverseIndices() {
		if(wellNested) {
			int relativePosition = getRelativePosition();
			List<DOMToken> allTokenOccurrences = thatLFEQ.getAllTokenOccurrences();
			positions2occurrences.put(Collections.singletonList(relativePosition), allTokenOccurrences);
			tokensDoublePositioned.clear(); 
			for(DOMToken occ : allTokenOccurrences) this.tokensUniquePositioned.put(occ, relativePosition);
		}	else {
			// Order matters: the position-to-occurrence map filters on tokensDoublePositioned,
			// which this first call fills.
			computeDOMToken2position();
			computePosition2DOMToken();
		}
	}

	private void computeTokenRelativePositions(int t) {
		int ndoc = thatLFEQ.getOccurrencesManager().getLength();
		for(int d = 0; d < ndoc; d++) {
			// A tag is placed twice in each span, so it can land at two positions, which clears
			// wellNested and makes it double-positioned.
			if(thatLFEQ.getTokens()[t].isTag()) {
				computeRelativePositionsOfTokenInDocument(d,t,true); // pre order
				computeRelativePositionsOfTokenInDocument(d,t,false);// post order
			} else
				computeRelativePositionsOfTokenInDocument(d,t,true); // pre order		
		}
	}

	private void computeRelativePositionsOfTokenInDocument(int docIndex, int t, boolean preORpost) {
		LFEQSpan[] this_spans = thisLFEQ.getSpans(docIndex);
		LFEQSpan[] that_spans = thatLFEQ.getSpans(docIndex);

		int this_sindex = 0;
		int that_sindex = 0;

		DOMToken thatTokenOccurrence = null;
		int that_poi = -1;

		// Two cursors walk both span arrays. A span of this that neither covers nor is covered by
		// the current span of that is skipped. Otherwise the that span is placed against it and
		// only the that cursor moves, so several that spans can fall inside one this span. The
		// loop stops when either array runs out.
		while( that_sindex < that_spans.length && this_sindex < this_spans.length) {
			LFEQSpan thisSpan = this_spans[this_sindex];
			LFEQSpan thatSpan = that_spans[that_sindex];

			if(!thisSpan.covers(thatSpan) && !thatSpan.covers(thisSpan)) {
				this_sindex++;
				continue;
			}

			// so that's the span in this that has to be positioned: thatSpan
			// that is, which is the relative position of token thatSpan.getToken(t) with respect to thisSpan

			thatTokenOccurrence = thatSpan.getToken(t);
			that_poi = preORpost? thatTokenOccurrence.getPreOrderIndex():thatTokenOccurrence.getPostOrderIndex();

			// The result indexes relatives, so it must lie between 0 and the number of linear
			// indices.
			int relpos = thisSpan.getRelativePosition(that_poi);

			addTokenToPosition(thatTokenOccurrence, relpos, docIndex, that_sindex, t);
			that_sindex++;
		}
	}

	private void addTokenToPosition(DOMToken token, int position, int docIndex,	int spanIndex, int tokenIndex) {
		// Example: positions 2, 2, 3 keep this at 2 and turn wellNested false on the 3.
		if(lastNonEmptyPosition == -1) lastNonEmptyPosition = position;

		if(relatives[position] == null) relatives[position] = new ArrayList<DOMToken>();

		// Duplicates are dropped by identity, so an occurrence placed at the same position in both
		// orders appears once.
		putIfAbsent(relatives[position], token);

		if(wellNested && lastNonEmptyPosition != position)
			wellNested = false;
	}

	private void putIfAbsent(List<DOMToken> list, DOMToken toBeAdded) {
		for(DOMToken token : list)
			if(token == toBeAdded) return;
		list.add(toBeAdded);
	}

	private void computeDOMToken2position() {
		this.tokensDoublePositioned.clear();
		this.tokensUniquePositioned.clear();

		// Positions are scanned in ascending order, so a pair lists the lower position first; a
		// token at 1 and 4 maps to [1, 4].
		for(int pos = 0; pos < relatives.length; pos++) {
			if(relatives[pos] == null) continue;

			for(DOMToken occurrence : relatives[pos]) {
				Integer oldPos = this.tokensUniquePositioned.get(occurrence);

				if(oldPos != null) {
					this.tokensUniquePositioned.remove(occurrence);
					this.tokensDoublePositioned.put(occurrence, pair(oldPos,pos));
				} 
				else
					this.tokensUniquePositioned.put(occurrence,pos);
			}
		}
	}

	/**
	 * List equality is by content, so these pairs and singleton lists can share one map as keys.
	 */
	private static final List<Integer> pair(int i1, int i2) {
		List<Integer> result = new ArrayList<Integer>(2);
		result.add(i1);
		result.add(i2);
		return result;
	}

	public Map<DOMToken, List<Integer>> getTokensWithDoublePosition() {
		this.checkAlreadyComputed();
		return this.tokensDoublePositioned;
	}

	private void computePosition2DOMToken() {
		this.positions2occurrences.clear();
		addTokensWithUniquePosition(positions2occurrences);
		addTokensWithDoublePosition(positions2occurrences);
	}

	private void addTokensWithDoublePosition(Map<List<Integer>, List<DOMToken>> pos2occurrences) {
		for(Map.Entry<DOMToken, List<Integer>> entry : this.getTokensWithDoublePosition().entrySet()) {
			DOMToken occurrence = entry.getKey();
			List<Integer> positions = entry.getValue();

			// Occurrences that share the same pair of positions are grouped under one key.
			List<DOMToken> occurrences = pos2occurrences.get(positions);
			if(occurrences == null) occurrences = new ArrayList<DOMToken>();
			occurrences.add(occurrence);	
			pos2occurrences.put(positions,occurrences);
		}
	}

	private void addTokensWithUniquePosition(Map<List<Integer>, List<DOMToken>> pos2occurrences) {
		for(int pos = 0; pos < this.relatives.length; pos++) {
			if(this.relatives[pos] == null) continue;

			List<DOMToken> occurrences = findTokensWithUniquePosition(this.relatives[pos]);

			if(!occurrences.isEmpty())
				pos2occurrences.put(Collections.singletonList(pos),occurrences);
		}
	}

	private List<DOMToken> findTokensWithUniquePosition(List<DOMToken> tokens) {
		// where there are also double positioned
		List<DOMToken> result = new LinkedList<DOMToken>(tokens);
		for(Iterator<DOMToken> it1 = result.iterator(); it1.hasNext(); ) {
			DOMToken token = it1.next();
			if(this.tokensDoublePositioned.containsKey(token))
				it1.remove();
		}
		return result;
	}

	/**
	 * Return all tokensByPosition with unique relative positions.
	 * @return 
	 */
	public List<DOMToken> getTokensWithUniqueInnerPosition() {
		List<DOMToken> result = new ArrayList<DOMToken>();
		// Skips position 0 and the last slot of relatives, keeping only inner positions.
		for(int pos = 1; pos < thisLFEQ.getNumberOfLinearIndices(); pos++)
			result.addAll(this.getTokensWithUniquePosition(pos));
		return result;
	}

	/**
	 * Return all tokensByPosition with unique relative position pos.
	 * @param pos : position
	 * @return 
	 */
	public List<DOMToken> getTokensWithUniquePosition(int pos) {
		// Unique positions are keyed by singleton lists, which is why the lookup wraps pos.
		List<DOMToken> result = this.getTokensByPositions().get(Collections.singletonList(pos));
		if(result == null) result = Collections.emptyList();
		return result;
	}

	public List<DOMToken> getTokensAtPosition(int pos) {
		this.checkAlreadyComputed();
		if(this.relatives[pos] == null) return Collections.emptyList();
		return this.relatives[pos];
	}

	public Map<List<Integer>, List<DOMToken>> getTokensByPositions() {
		this.checkAlreadyComputed();
		return this.positions2occurrences;
	}

	public int getNumberOfDistinctRelativePositions() {
		this.checkAlreadyComputed();
		return this.positions2occurrences.size();
	}

	public int getRelativePosition() {
		this.checkAlreadyComputed();
		// -1 signals that occurrences fell at more than one position.
		if(wellNested)
			return this.lastNonEmptyPosition;	
		else
			return -1;

	}

	private void checkAlreadyComputed() {
		if(this.relatives == null)
			throw new IllegalStateException("Relative positions not computed yet!");
	}

	public String toString() {
		return this.getClass().getCanonicalName() + " on " + this.thisLFEQ;
	}
}
