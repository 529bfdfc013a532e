// Stand-in for the missing dom visitor library: only what this project calls.
package it.uniroma3.dom.visitor;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Called back by a {@link DOMVisitor}: a start before the children, an end after them.
 */
public interface DOMVisitorListener {

	void startDocument(Document document);

	void endDocument(Document document);

	void startFragment(DocumentFragment fragment);

	void endFragment(DocumentFragment fragment);

	void startElement(Element element);

	void endElement(Element element);

	void text(Text text);
}
