// Stand-in for the missing token library: only what this project calls.
package it.uniroma3.token;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * One loaded page.
 */
public class Sample {

	private final Document document;

	public Sample(Document document) {
		this.document = document;
	}

	/**
	 * @return the page's document
	 */
	public Node getRoot() {
		return document;
	}

	/**
	 * @return the page's top element, which holds every element and text of the page
	 */
	public Node getFragment() {
		return document.getDocumentElement();
	}
}
