// Stand-in for the missing token library: only what this project calls.
package it.uniroma3.token.dom;

import it.uniroma3.token.dom.node.DOMNode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The token of one node of a page: a tag or a text. Two tokens are equal when both are tags with
 * the same name (case aside) or both texts with the same value, and their annotations are equal.
 * Annotations change (roles, xpaths), so equals and hashCode read them when called: take a token
 * out of hashed collections before changing them.
 */
public class DOMToken {

	/** null for the token that stands for every occurrence (see {@link TokenFactory}) */
	private final DOMNode node;
	/** null for a text */
	private final String tag;
	/** null for a tag */
	private final String value;
	private final Map<String, Object> annotations;
	private int preOrderIndex;
	private int postOrderIndex;
	private int depth;

	public DOMToken(DOMNode node) {
		this(node, node instanceof Element ? ((Node) node).getNodeName() : null,
				node instanceof Element ? null : ((Node) node).getNodeValue(), new HashMap<String, Object>());
	}

	DOMToken(DOMNode node, String tag, String value, Map<String, Object> annotations) {
		this.node = node;
		this.tag = tag;
		this.value = value;
		this.annotations = annotations;
	}

	/**
	 * A token equal to this one, with annotations of its own and no node.
	 */
	DOMToken intensionalCopy() {
		return new DOMToken(null, tag, value, new HashMap<String, Object>(annotations));
	}

	public boolean isTag() {
		return tag != null;
	}

	public boolean isText() {
		return tag == null;
	}

	public String getTag() {
		return tag;
	}

	public String getValue() {
		return value;
	}

	public int getPreOrderIndex() {
		return preOrderIndex;
	}

	public void setPreOrderIndex(int preOrderIndex) {
		this.preOrderIndex = preOrderIndex;
	}

	public int getPostOrderIndex() {
		return postOrderIndex;
	}

	public void setPostOrderIndex(int postOrderIndex) {
		this.postOrderIndex = postOrderIndex;
	}

	public Object getAnnotation(String key) {
		return annotations.get(key);
	}

	public void putAnnotation(String key, Object annotation) {
		annotations.put(key, annotation);
	}

	public DOMNode getDOMNode() {
		return node;
	}

	public DOMToken getParentNode() {
		return node == null ? null : firstToken(((Node) node).getParentNode(), false);
	}

	public DOMToken getFirstChild() {
		return node == null ? null : firstToken(((Node) node).getFirstChild(), true);
	}

	public DOMToken getNextSibling() {
		return node == null ? null : firstToken(((Node) node).getNextSibling(), true);
	}

	/**
	 * The token of the given node, or with onwards of the first DOMNode among it and its following
	 * siblings; null where there is none.
	 */
	private static DOMToken firstToken(Node from, boolean onwards) {
		for (Node n = from; n != null; n = onwards ? n.getNextSibling() : null)
			if (n instanceof DOMNode)
				return ((DOMNode) n).asDOMToken();
		return null;
	}

	public int depth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	/**
	 * @return the ancestor k levels up, 0 being this token itself
	 */
	public DOMToken getTokenAtDeltaDepth(int k) {
		DOMToken result = this;
		for (int i = 0; i < k && result != null; i++)
			result = result.getParentNode();
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof DOMToken))
			return false;
		DOMToken that = (DOMToken) o;
		boolean sameName = isTag() ? that.isTag() && tag.equalsIgnoreCase(that.tag)
				: that.isText() && value.equals(that.value);
		return sameName && annotations.equals(that.annotations);
	}

	@Override
	public int hashCode() {
		return Objects.hash(isTag() ? tag.toLowerCase(Locale.ROOT) : value, annotations);
	}

	@Override
	public String toString() {
		String name = isTag() ? "<" + tag + ">" : "\"" + value + "\"";
		return annotations.isEmpty() ? name : name + annotations;
	}
}
