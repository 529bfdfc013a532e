// Stand-in for the missing dom visitor library: only what this project calls.
package it.uniroma3.dom.visitor;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * A listener that does nothing, to extend with the callbacks that one needs.
 */
public class DOMVisitorListenerAdapter implements DOMVisitorListener {

	protected DOMVisitor visitor;

	@Override
	public void startDocument(Document document) {
	}

	@Override
	public void endDocument(Document document) {
	}

	@Override
	public void startFragment(DocumentFragment fragment) {
	}

	@Override
	public void endFragment(DocumentFragment fragment) {
	}

	@Override
	public void startElement(Element element) {
	}

	@Override
	public void endElement(Element element) {
	}

	@Override
	public void text(Text text) {
	}
}
