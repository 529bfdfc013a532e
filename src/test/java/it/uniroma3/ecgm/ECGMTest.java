/*
 * Tests the whole inference. Each case builds pages from one template with TestPages, loads them
 * with makeSamples under a configuration, runs ECGM.inferLFEQs, and checks the resulting LFEQs,
 * mostly by their occurrence vectors: how many times a class occurs on each page. TestPages.prefs
 * overrides the defaults key by key, so each case flips one or two settings and compares the
 * result with the default run. The helpers turn results into vector strings or search tokens for a
 * text, so no check depends on the iteration order of a set.
 */
package it.uniroma3.ecgm;

import static it.uniroma3.ecgm.fixture.ECGMFixtures.getDOMToken;
import static it.uniroma3.ecgm.fixture.ECGMFixtures.makeSamples;
import static it.uniroma3.ecgm.fixture.ECGMFixtures.getLFEQbyOccurrencesVector;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import it.uniroma3.token.Samples;
import it.uniroma3.token.dom.DOMToken;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.junit.Test;

public class ECGMTest {

	/**
	 * The pages have 2, 3 and 1 rows, so the rows' class has the vector [2, 3, 1] and tags that
	 * occur once per page have [1, 1, 1]. Every row holds a different name, so no name text
	 * repeats across pages.
	 */
	private static final String[] RECORDS = TestPages.records("<h1>Staff</h1>", "<tr><td>%s</td></tr>");

	/** A bold name in the header and in every record: b occurs [3,4,2] times, in two parts. */
	private static final String[] BOLD = TestPages.records("<b>Staff</b>", "<tr><td><b>%s</b></td><td>x</td></tr>");

	/**
	 * The same configuration drives both loading and inference, so a setting such as
	 * USE_XPATH_ROLES affects the tokens as well as ECGM.
	 */
	private static Set<LFEQ> infer(Configuration prefs, String... pages) {
		return new ECGM(prefs, makeSamples(prefs, pages)).inferLFEQs();
	}

	/**
	 * Each vector becomes text such as "[2, 3, 1]", so a test can check membership with contains.
	 * LFEQs with equal vectors collapse into one entry.
	 */
	private static Set<String> vectors(Set<LFEQ> lfeqs) {
		Set<String> result = new HashSet<String>();
		for (LFEQ lfeq : lfeqs)
			result.add(Arrays.toString(lfeq.getOccurrencesVector().toArray()));
		return result;
	}

	/**
	 * Only text tokens are compared, so a tag never matches even when its name equals the value.
	 */
	private static boolean holdsText(LFEQ lfeq, String value) {
		for (DOMToken token : lfeq.getTokens())
			if (token.isText() && token.getValue().equals(value))
				return true;
		return false;
	}

	@Test
	public void theDefaultInferenceFindsTheRootAndTheRecords() {
		Samples samples = makeSamples(Constants.defaultConfiguration(), RECORDS);
		// The one-argument constructor runs with the default settings, the same ones the samples
		// were loaded with.
		Set<LFEQ> lfeqs = new ECGM(samples).inferLFEQs();

		// getLFEQbyOccurrencesVector picks the class with this vector. Here it is the class that
		// includes html, which appears once on each page.
		LFEQ root = getLFEQbyOccurrencesVector(lfeqs, 1, 1, 1);
		assertTrue(root.isRoot());
		assertEquals("html", root.getTokens()[0].getTag());

		LFEQ rows = getLFEQbyOccurrencesVector(lfeqs, 2, 3, 1);
		assertFalse(rows.isRoot());
		assertEquals(3, rows.getNumberOfSpans(1));
		// getSpans(1) gives the spans of the second page in document order: span i starts at that
		// page's i-th tr.
		for (int row = 0; row < 3; row++)
			assertSame(getDOMToken(samples, "tr", 1, row), rows.getSpans(1)[row].getFirstToken());

		// The names differ on every row of every page, so none of them may join a class.
		for (LFEQ lfeq : lfeqs)
			assertFalse(holdsText(lfeq, "Bob") || holdsText(lfeq, "Frank"));
	}

	@Test
	public void rolesTellApartATextInTheHeaderFromTheSameTextInTheRecords() {
		// Age is both the header and a cell of each row, so it occurs [3, 4, 2] times: one header
		// plus 2, 3 and 1 rows. Without roles it joins no class.
		String[] pages = TestPages.records("<h1>Age</h1>", "<tr><td>%s</td><td>Age</td></tr>");
		Configuration noXPath = TestPages.prefs(Constants.USE_XPATH_ROLES.key(), "false");
		for (LFEQ lfeq : infer(noXPath, pages))
			assertFalse(holdsText(lfeq, "Age"));

		// Xpath roles stay off, so only the roles that inference computes can tell the header's
		// Age from the rows' Age.
		Configuration prefs = TestPages.prefs(Constants.USE_XPATH_ROLES.key(), "false",
				Constants.USE_ROLES.key(), "true", Constants.ECGM_MAX_ITERATIONS.key(), "5");
		Samples samples = makeSamples(prefs, pages);
		Set<LFEQ> lfeqs = new ECGM(prefs, samples).inferLFEQs();
		assertTrue(holdsText(getLFEQbyOccurrencesVector(lfeqs, 1, 1, 1), "Age"));
		assertTrue(holdsText(getLFEQbyOccurrencesVector(lfeqs, 2, 3, 1), "Age"));

		// On page 0, Age at index 0 is the header and at index 1 is the first row. On page 1,
		// index 3 is the third row, and its role must equal the first row's.
		Object headerRole = getDOMToken(samples, "Age", 0, 0).getAnnotation("role");
		Object recordRole = getDOMToken(samples, "Age", 0, 1).getAnnotation("role");
		assertTrue(String.valueOf(headerRole).matches("pos\\d+wrt\\d+"));
		assertNotEquals(headerRole, recordRole);
		assertEquals(recordRole, getDOMToken(samples, "Age", 1, 3).getAnnotation("role"));
	}

	@Test
	public void supportAndSizeThresholdsDropLFEQs() {
		assertTrue(vectors(infer(Constants.defaultConfiguration(), RECORDS)).contains("[2, 3, 1]"));
		// the rows' LFEQ holds two tags, tr and td: full size 4
		assertFalse(vectors(infer(TestPages.prefs(Constants.LFEQ_SIZE_THRESHOLD.key(), "5"), RECORDS))
				.contains("[2, 3, 1]"));
		// 2 x 3 pages: the root's support, 3, is too little; the rows' support, 6, is not
		Set<String> supported = vectors(infer(TestPages.prefs(Constants.LFEQ_SUPP_THRESHOLD.key(), "2"), RECORDS));
		assertFalse(supported.contains("[1, 1, 1]"));
		assertTrue(supported.contains("[2, 3, 1]"));

		// Only the first two pages have the hr header, so hr's vector is [1, 1, 0].
		String[] pages = { TestPages.page("<hr>", "<tr><td>%s</td></tr>", "Alice"),
				TestPages.page("<hr>", "<tr><td>%s</td></tr>", "Bob"),
				TestPages.page("", "<tr><td>%s</td></tr>", "Carol") };
		assertTrue(vectors(infer(Constants.defaultConfiguration(), pages)).contains("[1, 1, 0]"));
		// With the vector support threshold raised to 2, the class seen with the default threshold
		// is no longer returned.
		assertFalse(vectors(infer(TestPages.prefs(Constants.VECTOR_SUPPORT_THRESHOLD.key(), "2"), pages))
				.contains("[1, 1, 0]"));
	}

	@Test
	public void typeASplitAndGreedyHandInv() {
		Configuration noXPath = TestPages.prefs(Constants.USE_XPATH_ROLES.key(), "false");
		// With type A splitting on, the rows' LFEQ ends up holding a single token.
		assertEquals(1, getLFEQbyOccurrencesVector(infer(noXPath, BOLD), 2, 3, 1).size());

		Configuration noSplit = TestPages.prefs(Constants.USE_XPATH_ROLES.key(), "false",
				Constants.SPLIT_TYPE_A.key(), "false");
		// With type A splitting off, the rows' LFEQ keeps the x text of each row.
		assertTrue(holdsText(getLFEQbyOccurrencesVector(infer(noSplit, BOLD), 2, 3, 1), "x"));

		// the too little b LFEQ goes before it can split the records
		Configuration bigger = TestPages.prefs(Constants.USE_XPATH_ROLES.key(), "false",
				Constants.LFEQ_SIZE_THRESHOLD.key(), "3");
		assertFalse(vectors(infer(bigger, BOLD)).contains("[2, 3, 1]"));
		// Greedy hand-inv brings the rows' LFEQ back, x included, under the same size threshold of
		// 3.
		bigger.setProperty(Constants.GREEDY_HANDINV.key(), "true");
		assertTrue(holdsText(getLFEQbyOccurrencesVector(infer(bigger, BOLD), 2, 3, 1), "x"));
	}

	@Test
	public void typeBRemovalDropsLFEQsThatCrossTheRecords() {
		// i and td occur on both sides of x in every record, so they cross the records' LFEQ
		String row = "<tr><td><i>k</i></td><td>x</td><td><i>k</i></td><td>%s</td></tr>";
		// The pages have 2 and 3 records, so the records' vector is [2, 3].
		String[] pages = { TestPages.page("", row, "A", "B"), TestPages.page("", row, "C", "D", "E") };
		Configuration prefs = TestPages.prefs(Constants.SPLIT_TYPE_A.key(), "false");
		assertEquals(new HashSet<String>(Arrays.asList("[1, 1]", "[2, 3]")), vectors(infer(prefs, pages)));

		prefs.setProperty(Constants.REMOVE_TYPE_B.key(), "false");
		// In each record, i and k occur twice, giving [4, 6], and td occurs four times, giving [8,
		// 12]. Type B removal is what drops both of these classes.
		assertEquals(new HashSet<String>(Arrays.asList("[1, 1]", "[2, 3]", "[4, 6]", "[8, 12]")),
				vectors(infer(prefs, pages)));
	}
}
