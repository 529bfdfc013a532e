// Stand-in for the missing token library: only what this project calls.
package it.uniroma3.token.dom.node;

import it.uniroma3.token.dom.DOMToken;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.TextImpl;

/**
 * A text of a loaded page.
 */
public class DOMTextNode extends TextImpl implements DOMNode {

	private static final long serialVersionUID = 1L;

	private transient DOMToken token;

	public DOMTextNode(CoreDocumentImpl ownerDocument, String data) {
		super(ownerDocument, data);
	}

	@Override
	public DOMToken asDOMToken() {
		if (token == null)
			token = new DOMToken(this);
		return token;
	}
}
