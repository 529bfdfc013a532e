// Stand-in for the missing token library: the document class that the HTML parser is told to
// build, so that every element and text of a page is a DOMNode.
package it.uniroma3.token.dom.node;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class DOMDocument extends DocumentImpl {

	private static final long serialVersionUID = 1L;

	@Override
	public Element createElement(String tagName) {
		return new DOMTagNode(this, tagName);
	}

	@Override
	public Text createTextNode(String data) {
		return new DOMTextNode(this, data);
	}
}
