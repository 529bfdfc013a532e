// Stand-in for the missing token library: parses a page with the served HTML parser into
// DOMTagNode and DOMTextNode trees, then runs the registered listeners over it.
package it.uniroma3.token.loader;

import it.uniroma3.dom.visitor.DOMVisitor;
import it.uniroma3.dom.visitor.DOMVisitorListener;
import it.uniroma3.token.dom.node.DOMDocument;
import it.uniroma3.token.dom.node.DOMUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HTMLTokenizer {

	private final List<DOMVisitorListener> listeners = new ArrayList<DOMVisitorListener>();

	/**
	 * Listeners run over each page one after the other, in the order registered.
	 */
	public void addListener(DOMVisitorListener listener) {
		listeners.add(listener);
	}

	Document tokenize(Reader reader) {
		Document document = parse(reader);
		DOMUtils.resetDepths(document);
		for (DOMVisitorListener listener : listeners)
			new DOMVisitor(listener).visit(document);
		return document;
	}

	private static Document parse(Reader reader) {
		DOMParser parser = new DOMParser();
		try {
			parser.setFeature("http://xml.org/sax/features/namespaces", false);
			parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
			parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
					DOMDocument.class.getName());
			parser.setProperty("http://cyberneko.org/html/properties/names/elems", "lower");
			parser.parse(new InputSource(reader));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (SAXException e) {
			throw new IllegalArgumentException("Cannot parse the page", e);
		}
		return parser.getDocument();
	}
}
