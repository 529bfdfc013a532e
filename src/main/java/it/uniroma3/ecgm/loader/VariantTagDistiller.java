/*
 * Rewrites a and img elements that carry href or src so that the varying attribute sits alone in
 * an inner tag. startElement only collects matching elements; the tree is changed only when a
 * fragment or document ends. Each element is replaced by a shallow clone without that attribute.
 * The original element goes inside the clone, keeping only that attribute, and its children follow
 * it. For example, <a href="x" class="c">t</a> becomes <a class="c"><a href="x"></a>t</a>.
 */
package it.uniroma3.ecgm.loader;

import it.uniroma3.dom.visitor.DOMVisitorListenerAdapter;
import it.uniroma3.token.dom.node.DOMUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class VariantTagDistiller extends DOMVisitorListenerAdapter {
	
	private List<Element> variantTags = new ArrayList<Element>();

	@Override
	public void startElement(Element element) {
		// The same test is applied again in distill(Element), which picks the attribute to
		// isolate.
		if (isVariantTag(element, "a", "href") ||
				isVariantTag(element, "img", "src")) {
			variantTags.add(element);
		}
	}
	
	@Override
	public void endFragment(DocumentFragment fragment) {
		// Both end callbacks distill the elements collected since the last end, then empty the
		// list, so a listener that loads many pages keeps none of an earlier page's elements.
		distillEverything();

	}

	@Override
	public void endDocument(Document doc) {
		distillEverything();
	}
	
	private void distillEverything() {
		for (Element element : variantTags) {
			distill(element);
		}
		variantTags.clear();
	}
	
	private void distill(Element element) {
		if (isVariantTag(element, "a", "href")) {
			distill(element, "href");
		} else if (isVariantTag(element, "img", "src")) {
			distill(element, "src");
		}
	}
	
	private void distill(Element element, String varAttName) {
		if (hasBeenAlreadyDistilled(element))
			return;
		
		Node parent = element.getParentNode();
		// A shallow clone copies the tag and all its attributes but no children.
		Element invTag = (Element)element.cloneNode(false);
		parent.replaceChild(invTag, element);
		
		invTag.appendChild(element);
		// Children are appended after the original element, which is left empty inside the clone.
		while (element.getFirstChild() != null) {
			invTag.appendChild(element.getFirstChild());
		}
		invTag.removeAttribute(varAttName);
		
		NamedNodeMap nnm = element.getAttributes();
		// The index advances only when an attribute is kept, because removing one shifts the later
		// items down.
		for (int i = 0; i < nnm.getLength(); ) {
			Attr attr = (Attr)nnm.item(i);
			if (!attr.getName().equalsIgnoreCase(varAttName))
				element.removeAttributeNode(attr);
			else i++;
		}
		
		// The tree was restructured, so the nesting depths must be reset.
		DOMUtils.resetDepths(parent);
	}
	
	/**
	 * A detached element, or one whose parent has the same name, counts as already distilled. This
	 * also skips an a placed directly inside another a.
	 */
	private boolean hasBeenAlreadyDistilled(Element varTag) {
		Node parent = varTag.getParentNode();
		if (parent == null) return true;
		else
			return varTag.getParentNode().getNodeName().equals(varTag.getNodeName());
	}
	
	private boolean isVariantTag(Element e, String tagname, String attname) {
		return (e.getNodeName().equalsIgnoreCase(tagname) && e.hasAttribute(attname));
	}

}
