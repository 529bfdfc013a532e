/*
 * Partitions elements into groups so that no group holds two elements that were paired through
 * forbid. split works greedily. It sorts elements by how many incompatibilities they have, fewest
 * first. It then repeatedly takes the first remaining element and sweeps the rest, adding each
 * candidate that none of the current members forbids. Duplicate input elements collapse into one
 * because they are held in a HashSet.
 */
package it.uniroma3.ecgm;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MaximalSplitter<T> {

	private Set<T> toSplit;
	private Map<T, Set<T>> forbidden;
	
	
	MaximalSplitter(T[] toSplit) {
		this.toSplit = new HashSet<T>(Arrays.asList(toSplit));
		forbidden = new HashMap<T, Set<T>>();
	}

	
	/**
	 * Incompatibility is recorded in both directions, so the order of the arguments does not
	 * matter.
	 */
	void forbid(T o1, T o2) {
		addToForbidden(o1, o2);
		addToForbidden(o2, o1);
	}


	private void addToForbidden(T o1, T o2) {
		Set<T> incompatibleWithO1 = forbidden.get(o1);
		if (incompatibleWithO1 == null) {
			incompatibleWithO1 = new HashSet<T>();
			forbidden.put(o1, incompatibleWithO1);			
		}
		incompatibleWithO1.add(o2);
	}
	
	private Set<T> getIncompatibleWith(T o) {
		Set<T> result = forbidden.get(o);
		return result == null ? Collections.<T>emptySet() : result;
	}

	public Set<Set<T>> split() {
		LinkedList<T> stillToAssign = new LinkedList<T>(toSplit);
		// Ties keep HashSet iteration order, so the grouping among equally constrained elements
		// depends on hashing.
		Collections.sort(stillToAssign, new IncCounterComparator(forbidden));
		Set<Set<T>> result = new LinkedHashSet<Set<T>>();
		while (!stillToAssign.isEmpty()) {
			T obj = stillToAssign.removeFirst();
			Set<T> objClass = extractMaximalClassOf(obj, stillToAssign);
			result.add(objClass);
		}
		return result;
	}
	
	
	
	private Set<T> extractMaximalClassOf(T obj, List<T> stillToAssign) {
		Set<T> objectClass = new LinkedHashSet<T>();
		objectClass.add(obj);
		// The forbidden set is copied so that accumulating conflicts for this class does not alter
		// the stored sets.
		Set<T> forbiddenForThisClass = new HashSet<T>(getIncompatibleWith(obj));
		for(Iterator<T> it = stillToAssign.iterator(); it.hasNext(); ) {
			T candidate = it.next();
			// E.g. with forbid(a,b) and forbid(b,c), b sorts last; taking a forbids {b}, c joins,
			// b is skipped, giving {a,c} then {b}.
			if (!forbiddenForThisClass.contains(candidate)) {
				objectClass.add(candidate);
				if (forbidden.containsKey(candidate)) {
					forbiddenForThisClass.addAll(getIncompatibleWith(candidate));	
				}
				it.remove(); // removes the element from 'stillToAssign'
			}
		}
		return objectClass;
	}



	private class IncCounterComparator implements Comparator<T> {
		private Map<T, Set<T>> _forbidden;
		IncCounterComparator(Map<T, Set<T>> forbidden) {
			_forbidden = forbidden;
		}
		public int compare(T o1, T o2) {
			return incompatibilitiesCount(o1) - incompatibilitiesCount(o2);
		}

		private int incompatibilitiesCount(T o) {
			Set<T> set = _forbidden.get(o);
			return set == null ? 0 : set.size();
		}
		
	}

}
