package it.uniroma3.ecgm;

import it.uniroma3.token.dom.DOMToken;

import java.util.Iterator;
import java.util.List;

/**
 * Builds each span by taking the next occurrence of every token together. The per-token lists must
 * be aligned by occurrence order.
 */
public class SpanIterator {
	private Iterator<DOMToken>[] occsIt;

	/**
	 * Return an iterator of spans for the corresponding lfeq.
	 * Take tokens as a sequence of tokens for the span.
	 * 
	 * @param lfeq
	 */
	@SuppressWarnings("unchecked")
	SpanIterator(LFEQ lfeq) {
		DOMToken[] tokens = lfeq.getTokens();
		this.occsIt = new Iterator[tokens.length];
		OccurrencesManager hunter = lfeq.getOccurrencesManager();
		for(int i=0; i < tokens.length; i++)
			this.occsIt[i] = hunter.getAllOccurrencesIterator(tokens[i]);
	}
	
	/**
	 * Return an iterator of spans for the given tokens.
	 * Take tokens as a sequence of tokens for the span.
	 * 
	 * @param tokens
	 * @param counter
	 */
	@SuppressWarnings("unchecked")
	public SpanIterator(DOMToken[] tokens, OccurrencesCounter counter) {
		this.occsIt = new Iterator[tokens.length];
		for(int i=0; i < tokens.length; i++)
			this.occsIt[i] = counter.getOccurrences(tokens[i]).iterator();
	}

	/**
	 * Return an iterator of spans for the given occurrences.
	 * Take occurrences as an array of lists of occurrences. 
	 * Each list is associated with a token of the pattern, and must
	 * be ordered according to the token in the pattern.
	 * Hence occurrences[3] = {occurrences of the 3rd token}
	 * @param occurrences
	 */
	@SuppressWarnings("unchecked")
	public SpanIterator(List<DOMToken>[] occurrences) {
		this.occsIt = new Iterator[occurrences.length];
		for(int i=0; i < occurrences.length; i++)
			this.occsIt[i] = occurrences[i].iterator();
	}
	
	/**
	 * False as soon as any token runs out. With no tokens it is always true, and each span is
	 * empty.
	 */
	public boolean hasNextSpan() {
		for(int i = 0; i < this.occsIt.length; i++)
			if(!this.occsIt[i].hasNext())
				return false;
		return true;
	}
	
	/**
	 * Advances every iterator by one. Calling it when hasNextSpan is false throws
	 * NoSuchElementException.
	 */
	public DOMToken[] nextSpan() {
		DOMToken[] result = new DOMToken[this.occsIt.length];
		for(int i=0; i < this.occsIt.length; i++) {
			result[i] = this.occsIt[i].next();
		}
		return result;
	}

	/**
	 * True only when every iterator is exhausted. Unequal occurrence counts leave some occurrences
	 * unused after hasNextSpan turns false.
	 */
	public boolean hasExpired() {
		for(int i = 0; i < this.occsIt.length; i++)
			if(this.occsIt[i].hasNext())
				return false;
		return true;
	}
}
