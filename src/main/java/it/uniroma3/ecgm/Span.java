/*
 * Wraps an ordered array of DOM token occurrences, holding and returning the array itself.
 */
package it.uniroma3.ecgm;

import it.uniroma3.token.dom.DOMToken;

import java.util.Arrays;

public class Span {
	protected DOMToken[] tokens;
	
	public Span(DOMToken[] tokens) {
		this.tokens = tokens;
	}

	public int size() {
		return this.tokens.length;
	}
	
	public DOMToken[] getTokens() {
		return this.tokens;
	}
	
	public DOMToken getToken(int index) {
		return this.tokens[index];
	}
	
	/**
	 * On an empty token array, both end accessors throw ArrayIndexOutOfBoundsException.
	 */
	public DOMToken getFirstToken() {
		return this.tokens[0];
	}
	
	public DOMToken getLastToken() {
		return this.tokens[this.size()-1];
	}
	
	public String toString() {
		return "Span " + Arrays.asList(tokens).toString();
	}
}
