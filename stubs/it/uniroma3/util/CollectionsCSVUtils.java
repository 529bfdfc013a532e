// Stand-in for the missing util library: only what this project calls.
package it.uniroma3.util;

import java.util.Collection;
import java.util.stream.Collectors;

public class CollectionsCSVUtils {

	/**
	 * The elements' strings, joined by the separator between the prefix and the suffix.
	 */
	public static String collection2csv(Collection<?> collection, String prefix, String separator,
			String suffix) {
		return collection.stream().map(String::valueOf).collect(Collectors.joining(separator, prefix, suffix));
	}
}
