// Stand-in for the missing id library: only what this project calls.
package it.uniroma3.id;

public interface Identifiable {

	String getId();
}
