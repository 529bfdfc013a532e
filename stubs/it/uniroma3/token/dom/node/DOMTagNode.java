// Stand-in for the missing token library: only what this project calls.
package it.uniroma3.token.dom.node;

import it.uniroma3.token.dom.DOMToken;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.Node;

/**
 * An element of a loaded page.
 */
public class DOMTagNode extends ElementImpl implements DOMNode {

	private static final long serialVersionUID = 1L;

	private transient DOMToken token;

	public DOMTagNode(CoreDocumentImpl ownerDocument, String name) {
		super(ownerDocument, name);
	}

	@Override
	public DOMToken asDOMToken() {
		if (token == null)
			token = new DOMToken(this);
		return token;
	}

	/**
	 * A clone gets a token of its own.
	 */
	@Override
	public Node cloneNode(boolean deep) {
		DOMTagNode clone = (DOMTagNode) super.cloneNode(deep);
		clone.token = null;
		return clone;
	}
}
