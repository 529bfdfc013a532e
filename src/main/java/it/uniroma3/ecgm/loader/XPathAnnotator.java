/*
 * Stores an XPath-like string under the "xpath" annotation of each element's and text node's DOM
 * token as the visitor reports them. An element's path is its parent's annotation plus a step made
 * of its name and attribute predicates. An element with an id starts over from "//" instead.
 * Parents must be annotated before their children, so events must come in document order. Example:
 * <div id="m"><p class="x">hi</p></div> gives "//div[@id='m']", then "//div[@id='m']/p[@class]",
 * then "//div[@id='m']/p[@class]/text()".
 */
package it.uniroma3.ecgm.loader;

import it.uniroma3.dom.visitor.DOMVisitor;
import it.uniroma3.dom.visitor.DOMVisitorListener;
import it.uniroma3.dom.visitor.DOMVisitorListenerAdapter;
import it.uniroma3.token.dom.DOMToken;
import it.uniroma3.token.dom.node.DOMNode;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XPathAnnotator extends DOMVisitorListenerAdapter
	implements DOMVisitorListener {
	
	public static final String XPATH_ROLE = "xpath";
	
	public XPathAnnotator(DOMVisitor visitor) {
		// The visitor goes into an inherited field; the no-argument constructor leaves it null.
		this.visitor = visitor;
	}
	
	public XPathAnnotator() {
		this(null);
	}

	@Override
	public void startElement(Element element) {
		String name = element.getNodeName();
		String predicates = getPredicates(element.getAttributes());
		String xpathStep = (name + predicates);
		
		String xpath = null;
		if (!element.hasAttribute("id")) {
			// If the parent has no annotation, the path becomes "/name...".
			String parentXPath = getXPathAnnotationOrElse(element.getParentNode(), "");
			xpath = parentXPath + "/" + xpathStep; 
			
		} else {
			xpath = ("//" + xpathStep);
		}
		
		putXPathAnnotation(element, xpath);
	}
	
	@Override
	public void text(Text text) {
		String parentXPath = getXPathAnnotation(text.getParentNode());
		putXPathAnnotation(text, parentXPath + "/" + "text()");
	}

	private String getPredicates(NamedNodeMap nodeAttrs) {
		if (nodeAttrs == null)
			return "";
		StringBuilder result = new StringBuilder();
		
		
		// Predicates follow the order of the attribute map. The id value is inserted between
		// quotes exactly as it is.
		for (int i = 0; i < nodeAttrs.getLength(); i++) {
			Attr attr = (Attr)nodeAttrs.item(i);
			String name = attr.getName();
			/*
			 * Only @id is matched by its value,
			 * the other attributes just by their presence.
			 */
			if (name.equals("id")) {
				String value = attr.getValue();
				result.append("[@id='" +  value + "']");
			} else {
				result.append("[@" + name +  "]");
			}
		}
		return result.toString();
	}
	
	private String getXPathAnnotation(Node node) {
		// A parent with no annotation contributes "", as for elements.
		return getXPathAnnotationOrElse(node, "");
	}
	
	private String getXPathAnnotationOrElse(Node node, String orElse) {
		// A null node, a node that is not a DOMNode, or a missing annotation each yield orElse.
		if (node != null && node instanceof DOMNode) {
			DOMToken t = ((DOMNode)node).asDOMToken();
			String anno = (String)t.getAnnotation(XPATH_ROLE);
			return (anno == null) ? orElse : anno;
		} else return orElse;
	}
	
	private void putXPathAnnotation(Node node, String xpath) {
		// Unlike the getter, this casts without a check, so every annotated node must be a
		// DOMNode.
		DOMToken t = ((DOMNode)node).asDOMToken();
		t.putAnnotation(XPATH_ROLE, xpath);
	}
	
}
