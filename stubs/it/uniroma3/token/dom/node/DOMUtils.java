// Stand-in for the missing token library: only what this project calls.
package it.uniroma3.token.dom.node;

import org.w3c.dom.Node;

public class DOMUtils {

	/**
	 * Sets again the depth of every DOMNode under the given node, itself included: the number of
	 * its ancestors that are DOMNodes, so the top element of a page is at depth 0.
	 */
	public static void resetDepths(Node node) {
		int depth = 0;
		for (Node parent = node.getParentNode(); parent instanceof DOMNode; parent = parent.getParentNode())
			depth++;
		resetDepths(node, depth);
	}

	private static void resetDepths(Node node, int depth) {
		int childrenDepth = depth;
		if (node instanceof DOMNode) {
			((DOMNode) node).asDOMToken().setDepth(depth);
			childrenDepth++;
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
			resetDepths(child, childrenDepth);
	}
}
