// Stand-in for the missing token library: only what this project calls.
package it.uniroma3.token.dom.node;

import it.uniroma3.token.dom.DOMToken;

/**
 * A node of a loaded page that has a token.
 */
public interface DOMNode {

	/**
	 * @return the token of this node, the same object every time
	 */
	DOMToken asDOMToken();
}
