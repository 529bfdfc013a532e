package it.uniroma3.ecgm;

import it.uniroma3.dom.visitor.DOMVisitor;
import it.uniroma3.dom.visitor.DOMVisitorListener;
import it.uniroma3.dom.visitor.DOMVisitorListenerAdapter;
import it.uniroma3.token.dom.DOMToken;
import it.uniroma3.token.dom.node.DOMTagNode;
import it.uniroma3.token.dom.node.DOMTextNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Visits a DOM tree, counting the occurrences of each token
 * and assigning pre-order and post-order indexes to the visited nodes.
 */
public class OccurrencesCounter extends DOMVisitorListenerAdapter implements DOMVisitorListener {


	/**
	 * Counts element and text nodes, once each.
	 */
	private int tot = 0;
	private Map<DOMToken, Account> object2counter;
	/**
	 * A single counter serves both pre-order and post-order. For <a>x</a> the indexes are: a pre
	 * 0, x pre 1, x post 2, a post 3.
	 */
	private int index = 0;
	private Set<Account> toBeRelisted;

	public OccurrencesCounter(Node root) {
		object2counter = new HashMap<DOMToken, Account>();
		// The whole tree is counted during construction. toBeRelisted is assigned afterwards and
		// is not used by the visit callbacks.
		new DOMVisitor(this).visit(root);
		toBeRelisted = new LinkedHashSet<Account>();
	}

	public void startElement(Element element) {
		DOMTagNode tagNode = (DOMTagNode)element;
		tot++;
		count(tagNode.asDOMToken());
		tagNode.asDOMToken().setPreOrderIndex(index++);
	}

	public void endElement(Element element) {
		DOMTagNode tagNode = (DOMTagNode)element;
		tagNode.asDOMToken().setPostOrderIndex(index++);
	}

	public void text(Text text) {
		DOMTextNode textNode = (DOMTextNode)text;
		tot++;
		textNode.asDOMToken().setPreOrderIndex(index++);
		count(textNode.asDOMToken());
		textNode.asDOMToken().setPostOrderIndex(index++);
	}

	/**
	 * Call this method every time an occurrence is established.
	 * 
	 * @param occurrence the occurrence
	 * @return the number of occurrences of its corresponding object
	 * actually set. 
	 */
	public int count(DOMToken occurrence) {
		Account counter = getAccount(occurrence);
		if (counter==null) {
			counter = new Account();
			// Tokens equal under equals() share one account.
			object2counter.put(occurrence, counter);
		}
		counter.count(occurrence);
		return counter.get();
	}

	/**
	 * Get the number of occurrences of the specified object.
	 * 
	 * @param o the object
	 * @return the number of occurrences of the object;
	 * 0 if no occurrence is set
	 */
	public int getNumberOfOccurrences(DOMToken o) {
		Account counter = getAccount(o);
		if (counter == null) return 0;
		return counter.get();
	}

	/**
	 * Get a collection of the occurrences set of the specified object.
	 * 
	 * @param o the object
	 * @return a collection of the occurrences set of the object
	 */
	public List<DOMToken> getOccurrences(DOMToken o) {
		Account counter = getAccount(o);
		if (counter == null) return Collections.emptyList();
		return counter.getOccurrences();
	}

	public int getTotalOccurrences() {
		return tot;
	}

	/**
	 * Get a collection of occurring objects not repeated. 
	 * Each object occurs once in this set,
	 * although different occurrences of the same object
	 * may have produced this set.
	 * 
	 * @return a collection of occurring objects not repeated
	 */
	public Set<DOMToken> getOccurringObjects() {
		// The returned set is the map's live key set, so it changes with prepareRelistingOf() and
		// relisting().
		return object2counter.keySet();
	}

	/*
	 * Removes the given tokens from this counter and remembers their
	 * accounts, so that their occurrences can be counted again.<br/>
	 * N.B.: The relisting must be done by the invoker.
	 */
	public void prepareRelistingOf(List<DOMToken> tokens) {
		for (DOMToken token : tokens) {
			// The account leaves the map, but its occurrence list is kept, so relisting() counts
			// each occurrence again under its current key. Tokens without an account, or given
			// twice, are ignored.
			Account a = object2counter.remove(token);
			if (a != null)
				toBeRelisted.add(a);
		}
	}

	public void relisting() {
		for (Account a : toBeRelisted)
			countAll(a.getOccurrences());
		// Clearing makes a second relisting() without a new preparation do nothing. tot is never
		// changed by relisting.
		toBeRelisted.clear();
	}

	private void countAll(List<DOMToken> occurrences) {
		for (DOMToken o : occurrences)
			count(o);
	}

	/*
	 * Returns the account of a token, or null if none
	 */
	private Account getAccount(DOMToken o) {
		return object2counter.get(o);
	}

	public void trimToSize() {
		for (Account a : object2counter.values())
			a.trimToSize();
	}

	/*
	 * The single counter of occurrences
	 */
	@SuppressWarnings("unused")
	private class Account {

		private ArrayList<DOMToken> occurrences;

		public Account() {
			occurrences = new ArrayList<DOMToken>();
		}

		public void count(DOMToken occurrence) {
			occurrences.add(occurrence);
		}

		public int get() {
			return occurrences.size();
		}

		public List<DOMToken> getOccurrences() {
			// Returns the internal list itself.
			return occurrences;
		}

		public void trimToSize() {
			occurrences.trimToSize();
		}

		public String toString() {
			return "Account n="+get();
		}
	}

}
