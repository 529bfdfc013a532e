// Stand-in for the missing token library: only what this project calls.
package it.uniroma3.token.dom;

public class TokenFactory {

	/**
	 * @return the token that stands for every occurrence equal to the given one: equal to it, but
	 *         not that occurrence itself
	 */
	public static DOMToken create(DOMToken occurrence) {
		return occurrence.intensionalCopy();
	}
}
