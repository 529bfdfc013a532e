package it.uniroma3.ecgm;

import it.uniroma3.hlog.HypertextualLogger;
import it.uniroma3.token.Samples;
import it.uniroma3.token.dom.DOMToken;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Keeps one {@code OccurrencesCounter} for each sample document.
 */
public class OccurrencesManager {
	
	private static final HypertextualLogger log = HypertextualLogger.getLogger(OccurrencesManager.class);

	private OccurrencesCounter[] counters;

	/**
	 * Creates an {@code OccurrencesManager} that counts occurrences in the samples.
	 * 
	 * @param samples the occurrences'source
	 */
	public OccurrencesManager(Samples samples) {
		// Counter k covers sample k, so document indexes follow the sample order.
		counters = new OccurrencesCounter[samples.getNumberOfSamples()];
		for(int k=0; k<counters.length; k++)
			counters[k] = new OccurrencesCounter(samples.getSample(k).getRoot());
	}

	/**
	 * Returns a new occurrences vector of <code>o</code>
	 * @param o the object of which you want
	 * to get the occurrences vector
	 * @return a new occurrences vector of <code>o</code>
	 */
	public OccurrencesVector getOccurrencesVector(DOMToken o) {
		// Entries follow the document order. A token found 2, 0 and 1 times in three documents
		// gives [2,0,1].
		OccurrencesVector vector = new OccurrencesVector(counters.length);
		for(int i=0; i<counters.length; i++) {
			int occs = counters[i].getNumberOfOccurrences(o);
			vector.add(occs);
		}
		return vector;
	}

	public Set<DOMToken> getAllOccurringObjectsNotRepeated() {
		// Objects keep their first-seen order, scanning the documents in order.
		Set<DOMToken> allObjects = new LinkedHashSet<DOMToken>();
		for(int i=0; i<counters.length; i++)
			allObjects.addAll(counters[i].getOccurringObjects());
		return allObjects;
	}


	public List<DOMToken> getAllOccurringTokens() {
		List<DOMToken> allOccurringTokens = new LinkedList<DOMToken>();
		Set<DOMToken> tokens = getAllOccurringObjectsNotRepeated();
		for (DOMToken token : tokens)
			for (int i=0; i < getLength(); i++)
				allOccurringTokens.addAll(getOccurrences(i, token));
		
		return allOccurringTokens;
	}
	
	/**
	 * Returns an iterator over the occurrences of <code>o</code> in all the documents.
	 * 
	 * @param o the object
	 * @return an iterator over all the occurrences of <code>o</code>
	 */
	public Iterator<DOMToken> getAllOccurrencesIterator(DOMToken o) {
		class AllOccurrencesIterator implements Iterator<DOMToken> {

			private DOMToken nextObject;
			private Iterator<DOMToken> it;
			private int currentDoc;
			
			AllOccurrencesIterator(DOMToken t) {
				nextObject = null;
				// Requires at least one document, since document 0 is read here. The parameter t
				// is the same token as o.
				it = getOccurrences(0, t).iterator();
				currentDoc = 1;
			}
			
			private DOMToken getNext() {
				// Documents whose list is empty are skipped. A null result marks the end of all
				// documents.
				while ((currentDoc < getLength())||(it.hasNext()))
					if (it.hasNext())
						return it.next();
					else 
						it = getOccurrences(currentDoc++, o).iterator();
				return null;
			}

			public boolean hasNext() {
				// One look-ahead element is kept, so hasNext() can be called repeatedly without
				// skipping occurrences.
				if (nextObject != null)
					return true;
				nextObject = getNext();
				return nextObject != null;
			}

			public DOMToken next() {
				if (hasNext()) {
					DOMToken result =  nextObject;
					nextObject = null;
					return result;
				} else
					throw new NoSuchElementException("Iterator has expired!");
			}

			public void remove() {
				throw new UnsupportedOperationException(
						"This iterator can only iterate over all occurrences!");
			}
		}
		return new AllOccurrencesIterator(o);
	}

	/**
	 * Returns the occurrences of <code>o</code> in document number <code>doc</code>.
	 * 
	 * @param doc the document
	 * @param o the object
	 * @return the occurrences of <code>o</code> in document number <code>doc</code>.
	 */
	public List<DOMToken> getOccurrences(int doc, DOMToken o) {
		return counters[doc].getOccurrences(o);
	}

	/**
	 * Returns the number of documents.
	 * 
	 * @return the number of documents
	 */
	public int getLength() {
		return counters.length;
	}
	
	/**
	 * Returns the list from the lowest-indexed document where t occurs, and throws if no document
	 * has it.
	 */
	public List<DOMToken> getFirstOccurrences(DOMToken t) {
		for (int d = 0; d < getLength(); d++) {
			List<DOMToken> occurrences = counters[d].getOccurrences(t);
			if (!occurrences.isEmpty())
				return occurrences;
		}
		throw new IllegalArgumentException("No occurrence!");
	}
	
	/*
	 * For each counter is set up a relisting procedure.
	 */
	public void prepareRelistingOf(List<DOMToken> tokens) {
		// Each counter gets the same list and ignores tokens it has no account for. It must be
		// followed by relisting().
		for (int d = 0; d < getLength(); d++) 
			counters[d].prepareRelistingOf(tokens);
	}
	
	/*
	 * For each counter is set up a relisting procedure.
	 */
	public void prepareRelistingOf(LFEQ lfeq) {
		for (int d = 0; d < getLength(); d++) {
			LFEQSpan[] spans = lfeq.getSpans(d);
			for (LFEQSpan span : spans)
				counters[d].prepareRelistingOf(Arrays.asList(span.getTokens()));
		}
		
	}

	public void relisting() {
		for (int d = 0; d < getLength(); d++) 
			counters[d].relisting();
		
	}

	public void trimToSize() {
		for (int d = 0; d < getLength(); d++) 
			counters[d].trimToSize();
	}
	

}
