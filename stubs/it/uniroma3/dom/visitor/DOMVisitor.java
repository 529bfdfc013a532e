// Stand-in for the missing dom visitor library: only what this project calls.
package it.uniroma3.dom.visitor;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Walks a subtree depth first in document order. Documents, fragments, elements and texts are
 * reported to the listener; other kinds of node (comments, for one) are passed over.
 */
public class DOMVisitor {

	private final DOMVisitorListener listener;

	public DOMVisitor(DOMVisitorListener listener) {
		this.listener = listener;
	}

	public void visit(Node node) {
		switch (node.getNodeType()) {
		case Node.DOCUMENT_NODE:
			listener.startDocument((Document) node);
			visitChildren(node);
			listener.endDocument((Document) node);
			break;
		case Node.DOCUMENT_FRAGMENT_NODE:
			listener.startFragment((DocumentFragment) node);
			visitChildren(node);
			listener.endFragment((DocumentFragment) node);
			break;
		case Node.ELEMENT_NODE:
			listener.startElement((Element) node);
			visitChildren(node);
			listener.endElement((Element) node);
			break;
		case Node.TEXT_NODE:
			listener.text((Text) node);
			break;
		default:
			break;
		}
	}

	private void visitChildren(Node node) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
			visit(child);
	}
}
