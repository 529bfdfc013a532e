// Stand-in for the missing preferences library: only what this project calls.
package it.uniroma3.preferences;

/**
 * A configuration entry, known by its key.
 */
public interface Constant {

	String key();
}
