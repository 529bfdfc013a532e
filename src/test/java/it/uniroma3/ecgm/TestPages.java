package it.uniroma3.ecgm;

import org.apache.commons.configuration.Configuration;

/**
 * Pages of one template: a header, then a table with one row a value.
 */
public class TestPages {

	public static String page(String header, String rowFormat, String... values) {
		StringBuilder result = new StringBuilder("<html><body>" + header + "<table>");
		for (String value : values)
			result.append(String.format(rowFormat, value));
		return result.append("</table><p>end</p></body></html>").toString();
	}

	/**
	 * Three pages with 2, 3 and 1 rows.
	 */
	public static String[] records(String header, String rowFormat) {
		return new String[] { page(header, rowFormat, "Alice", "Bob"),
				page(header, rowFormat, "Carol", "Dave", "Erin"), page(header, rowFormat, "Frank") };
	}

	public static Configuration prefs(String... keyValues) {
		Configuration result = Constants.defaultConfiguration();
		for (int i = 0; i < keyValues.length; i += 2)
			result.setProperty(keyValues[i], keyValues[i + 1]);
		return result;
	}
}
