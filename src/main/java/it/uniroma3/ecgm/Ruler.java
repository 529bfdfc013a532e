/*
 * Measures a tree distance between every pair of token indices of an LFEQ, in each span of each
 * document. A pair whose distance differs between spans is forbidden together in a MaximalSplitter
 * and makes the LFEQ not a delimiter. split then returns the groups those prohibitions allow. All
 * work happens in the constructor, which also gathers, per token, the minimum and averaged
 * distance to later tokens.
 */
package it.uniroma3.ecgm;

import it.uniroma3.token.dom.DOMToken;

import java.util.Arrays;
import java.util.Set;

/**
 * This class is able to determine whether the lfeq of the associated lfeq is a 
 * delimiter, using the DOM distance between tokens.
 *
 * For each token it also records the minimum DOM distance to the following tokens
 * of a span, and the average of such minimum over the support.
 * 
 */
public class Ruler {

	/**
	 * Starts at Integer.MAX_VALUE. The last token has no later token, so its entry never drops
	 * below that.
	 */
	private int[] mindomdist;
	private float[] avgdomdist;
	private LFEQ lfeq;
	private MaximalSplitter<DOMToken> splitter;
	private int[] distances;
	private boolean isAdelimiter;

	public Ruler(LFEQ lfeq) {
		this.lfeq = lfeq;
		this.splitter = new MaximalSplitter<DOMToken>(lfeq.getTokens());
		this.mindomdist = new int[lfeq.size()];
		this.avgdomdist = new float[lfeq.size()];
		// Square table addressed by indexFor, where -1 means no distance seen yet. Only cells with
		// from < to are filled.
		this.distances = new int[lfeq.size() * lfeq.size()];
		this.isAdelimiter = true;
		Arrays.fill(this.mindomdist, Integer.MAX_VALUE);
		Arrays.fill(this.avgdomdist, 0);
		Arrays.fill(this.distances, -1);
		init();
	}

	private void init() {
		LFEQSpan[][] spans = this.lfeq.getSpans();
		for(int d = 0; d < spans.length; d++)
			for(int s = 0; s < spans[d].length; s++)
				checkDistances(spans[d][s]);
		
		for(int i = 0; i < this.lfeq.size(); i++)
			this.avgdomdist[i] /= this.lfeq.support();
	}

	private void checkDistances(LFEQSpan span) {
		int minimum;
		int distance;

		for(int from = 0; from < lfeq.size(); from++) {
			minimum = Integer.MAX_VALUE;
			for(int to = from+1; to < lfeq.size(); to++) {
				distance = getDOMdistance(span.getToken(from),span.getToken(to));
				updateDistance(from,to,distance);
				minimum = Math.min(minimum,distance);
			}
			this.mindomdist[from] = Math.min(minimum,this.mindomdist[from]);
			// A token with no later token adds -1 instead of the sentinel, so the last token's sum
			// is minus the number of spans.
			this.avgdomdist[from] += (minimum != Integer.MAX_VALUE)? minimum : -1;
		}		
	}

	private void updateDistance(int from, int to, int distance) {
		int index = indexFor(from,to);
		// The first span fixes a pair's distance. Any later span that disagrees forbids the pair
		// and clears isAdelimiter.
		if(this.distances[index] == -1)
			this.distances[index] = distance;
		else if(this.distances[index] != distance) {
			DOMToken[] tokens = this.lfeq.getTokens();
			this.splitter.forbid(tokens[from], tokens[to]);
			this.isAdelimiter=  false;
		}
	}

	public int getDOMdistance(DOMToken t1, DOMToken t2) {
		int depth1 = t1.depth();
		int depth2 = t2.depth();
		int targetDepth = Math.min(depth1,depth2);
		DOMToken p1 = null;
		DOMToken p2 = null;
		DOMToken n1 = t1.getTokenAtDeltaDepth(depth1-targetDepth);
		DOMToken n2 = t2.getTokenAtDeltaDepth(depth2-targetDepth);

		// Both walks start at targetDepth and climb in step. targetDepth ends as the depth where
		// they meet, and p1, p2 end as the last nodes below that meeting point.
		while(n1 != n2) {
			p1 = n1; n1 = n1.getParentNode();
			p2 = n2; n2 = n2.getParentNode();
			targetDepth--;
		}
		// If no climb happened, the nodes met at once, and only the depth gap counts.
		if(p1==null || p2 == null) return Math.abs(depth1-depth2);
		
		int b1 = getNodeIndex(t1);
		int b2 = getNodeIndex(t2);
		int i1 = getNodeIndex(p1);
		int i2 = getNodeIndex(p2);
		
		// Example: siblings at depth 3 with sibling indices 0 and 2 give p1 = t1, p2 = t2 and
		// targetDepth 2, so the result is 2 + 0 + 2 = 4.
		return Math.abs(i2-i1) +  (depth2 + depth1 - 2*targetDepth - 2) + Math.abs(b2-b1);
	}

	private int getNodeIndex(DOMToken node) {
		int index = 0;
		DOMToken parent = node.getParentNode();
		// A node without a parent counts as index 0.
		if(parent != null) { // walk the siblings from the first child until the node
			DOMToken current = parent.getFirstChild();
			while(current != node) {
				current = current.getNextSibling();
				index++;
			}
		}
		return index;
	}

	private int indexFor(int from, int to) {
		return from * this.lfeq.size() +  to;
	}

	public int[] getMinDOMdist() {return this.mindomdist;}
	public float[] getAvgDOMdist() {return this.avgdomdist;}

	public boolean isAdelimiter() {
		return this.isAdelimiter;
	}

	public Set<Set<DOMToken>> split() {
		return this.splitter.split();
	}

}
