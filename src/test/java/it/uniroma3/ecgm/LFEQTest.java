/*
 * Tests single LFEQs and the tools that repair them. Small hand-written pages go through
 * ECGM.findEq or ECGMFixtures.makeTestSamples, and the resulting classes are checked for order,
 * delimiters, positions, nesting and comparison. They are then split or fixed with LFEQ's split
 * methods, HandInvLFEQs and LFEQFixer. Every case loads with xpath roles off, so equal tags at
 * different paths make equal tokens.
 */
package it.uniroma3.ecgm;

import static it.uniroma3.ecgm.fixture.ECGMFixtures.getLFEQbyOccurrencesVector;
import static it.uniroma3.ecgm.fixture.ECGMFixtures.makeSamples;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.uniroma3.ecgm.fixture.ECGMFixtures;
import it.uniroma3.ecgm.fixture.ECGMFixtures.TestSamples;
import it.uniroma3.token.Samples;
import it.uniroma3.token.dom.DOMToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.junit.Test;

public class LFEQTest {

	/**
	 * Shared by every case. Without xpath roles, a token is told apart only by its tag or text and
	 * by any roles added later.
	 */
	private static final Configuration NO_XPATH = TestPages.prefs(Constants.USE_XPATH_ROLES.key(), "false");

	/**
	 * The result is a HashSet, so tokens that are equal under DOMToken.equals count once.
	 */
	private static Set<DOMToken> tokensOf(Set<LFEQ> lfeqs) {
		Set<DOMToken> result = new HashSet<DOMToken>();
		for (LFEQ lfeq : lfeqs)
			result.addAll(Arrays.asList(lfeq.getTokens()));
		return result;
	}

	@Test
	public void orderedCheckAndSplit() {
		// i and u swap places in the second page
		String[] pages = { "<html><body><i>a</i><u>b</u></body></html>", "<html><body><u>b</u><i>a</i></body></html>" };
		// Every token here occurs once per page, so they share the class [1, 1]. The swap makes
		// its token order differ between the two pages.
		Set<LFEQ> lfeqs = new ECGM(makeSamples(NO_XPATH, pages)).findEq();
		LFEQ constant = getLFEQbyOccurrencesVector(lfeqs, 1, 1);
		assertFalse(constant.isOrdered());

		// Splitting must keep every token, and each part must be ordered and must list the class
		// it came from.
		Set<LFEQ> split = constant.splitIntoOrderedLFEQs();
		assertTrue(split.size() > 1);
		assertEquals(new HashSet<DOMToken>(Arrays.asList(constant.getTokens())), tokensOf(split));
		for (LFEQ part : split) {
			assertTrue(part.isOrdered());
			assertTrue(part.getGeneratedBy().contains(constant));
		}

		// splitUnordered changes the given set in place: afterwards the set has more than one
		// LFEQ, and all of them are ordered.
		new HandInvLFEQs(lfeqs, NO_XPATH, 2).splitUnordered(lfeqs);
		assertTrue(lfeqs.size() > 1);
		for (LFEQ lfeq : lfeqs)
			assertTrue(lfeq.isOrdered());
	}

	@Test
	public void delimiterCheckAndSplit() {
		// Age lies deeper in the second record, so its distance from tr changes
		String[] pages = { "<html><body><table><tr><td>n</td><td>Age</td></tr>"
				+ "<tr><td>m</td><td><span>Age</span></td></tr></table></body></html>",
				"<html><body><table><tr><td>k</td><td>Age</td></tr></table></body></html>" };
		Set<LFEQ> lfeqs = new ECGM(makeSamples(NO_XPATH, pages)).findEq();
		// tr and the Age text both occur 2 times on the first page and once on the second, so [2,
		// 1] holds these two tokens.
		LFEQ records = getLFEQbyOccurrencesVector(lfeqs, 2, 1);
		assertEquals(2, records.size());
		assertFalse(records.isAdelimiter());
		// td occurs [4, 2] times and is expected to be a delimiter, unlike the records' class,
		// where Age's depth below tr varies.
		assertTrue(getLFEQbyOccurrencesVector(lfeqs, 4, 2).isAdelimiter());

		// Splitting the records' class gives two parts, and each part is a delimiter.
		Set<LFEQ> split = records.splitIntoDelimiters();
		assertEquals(2, split.size());
		for (LFEQ part : split)
			assertTrue(part.isAdelimiter());

		HandInvLFEQs handInv = new HandInvLFEQs(lfeqs, NO_XPATH, 2);
		// removeInvalidLFEQs must run before getDelimiterLFEQs. The test then expects every class
		// returned to be a delimiter.
		handInv.removeInvalidLFEQs();
		Set<LFEQ> delimiters = handInv.getDelimiterLFEQs();
		for (LFEQ lfeq : delimiters)
			assertTrue(lfeq.isAdelimiter());
		// the single Age text is too little and goes
		LFEQ rows = getLFEQbyOccurrencesVector(delimiters, 2, 1);
		// Of the records' class only tr is left.
		assertEquals(1, rows.size());
		assertEquals("tr", rows.getTokens()[0].getTag());
	}

	@Test
	public void positionsAreTheNonEmptyGapsOfTheSpans() {
		TestSamples samples = ECGMFixtures.makeTestSamples(NO_XPATH,
				TestPages.page("", "<tr><td>%s</td><td>x</td></tr>", "Alice", "Bob"),
				TestPages.page("", "<tr><td>%s</td><td>x</td></tr>", "Carol"));
		// The [2, 1] class holds tr and x, since the names differ on every row.
		LFEQ records = samples.getLFEQbyOccurrenceVector(2, 1);
		assertEquals(2, records.size());
		Iterator<Position> positions = records.getNotEmptyPositions().iterator();

		// between tr and x, then between x and the end of tr; none between the two ends of x
		Position beforeX = positions.next();
		Position afterX = positions.next();
		assertFalse(positions.hasNext());
		assertEquals(1, beforeX.getPosition());
		assertEquals(2, afterX.getPosition());
		// Indexes of the two rows on page 0, one entry per span. These are the expected bounds of
		// the positions.
		int[] rows = new int[2];
		int[] texts = new int[2];
		int[] rowEnds = new int[2];
		for (int r = 0; r < 2; r++) {
			rows[r] = samples.getTokenOccurrence("tr", 0, r).getPreOrderIndex();
			texts[r] = samples.getTokenOccurrence("x", 0, r).getPreOrderIndex();
			rowEnds[r] = samples.getTokenOccurrence("tr", 0, r).getPostOrderIndex();
		}
		// The left and right indexes of a position, taken for one page, have one entry per span.
		// beforeX runs from each tr's pre-order index to its x's pre-order index, and afterX ends
		// at each tr's post-order index.
		assertArrayEquals(rows, beforeX.getLeftIndex(0));
		assertArrayEquals(texts, beforeX.getRightIndex(0));
		assertArrayEquals(rowEnds, afterX.getRightIndex(0));
		// Page 1 has a single row, so its index array has one entry.
		assertEquals(1, afterX.getLeftIndex(1).length);
	}

	@Test
	public void nestingChecks() {
		// b is in the header and in every record; x lies in the second cell of each record
		TestSamples samples = ECGMFixtures.makeTestSamples(NO_XPATH,
				TestPages.page("<b>Staff</b>", "<tr><td><b>%s</b></td><td>x</td></tr>", "Alice", "Bob"),
				TestPages.page("<b>Staff</b>", "<tr><td><b>%s</b></td><td>x</td></tr>", "Carol", "Dave", "Erin"));
		// The b tag is in the header and in each row, giving [3, 4]. Rows hold tr and x, giving
		// [2, 3], and td gives [4, 6].
		LFEQ root = samples.getRootLFEQ();
		LFEQ records = samples.getLFEQbyOccurrenceVector(2, 3);
		LFEQ bold = samples.getLFEQbyOccurrenceVector(3, 4);
		LFEQ cells = samples.getLFEQbyOccurrenceVector(4, 6);

		// overlaps is not symmetric: the root overlaps the records, but the records do not overlap
		// the root.
		assertTrue(root.overlaps(records));
		assertFalse(records.overlaps(root));
		assertTrue(records.overlaps(cells));
		assertTrue(root.isWellNestedWith(cells));
		assertFalse(cells.isWellNestedWith(records));

		// The header's b lies outside every record, so neither class is well nested in the other.
		// The test still expects them to be almost nested both ways.
		assertFalse(records.isWellNestedWith(bold));
		assertFalse(bold.isWellNestedWith(records));
		assertTrue(records.isAlmostNestedWith(bold));
		assertTrue(bold.isAlmostNestedWith(records));
		// the header's b and the records' b lie in two positions of the root
		assertFalse(root.isAlmostNestedWith(bold));

		// split wrt the root, the cells get the role of their position in it
		Set<LFEQ> split = cells.splitIntoWellNestedWith(root);
		LFEQ labeled = split.iterator().next();
		assertEquals(cells.getOccurrencesVector(), labeled.getOccurrencesVector());
		String role = (String) labeled.getTokens()[0].getAnnotation("role");
		// The role has the form posNwrtM, where M is the id of the LFEQ the split was made
		// against.
		assertTrue(role, role.endsWith("wrt" + root.getId()));
	}

	@Test
	public void twoLFEQsOfTheSameTokensAreOrderedAlike() {
		LFEQ rows = getLFEQbyOccurrencesVector(new ECGM(makeSamples(NO_XPATH,
				TestPages.records("", "<tr><td>%s</td></tr>"))).findEq(), 2, 3, 1);
		// its spans and those of rows cover each other
		LFEQ twin = new LFEQ(NO_XPATH, rows.getOccurrencesManager(),
				new HashSet<DOMToken>(Arrays.asList(rows.getTokens())));
		// The signs of the two comparisons must be opposite, or both zero, so that sorting stays
		// consistent for two LFEQs with the same spans.
		OverlapComparator comparator = new OverlapComparator();
		assertEquals(-Integer.signum(comparator.compare(rows, twin)),
				Integer.signum(comparator.compare(twin, rows)));
	}

	@Test
	public void theFixerRewritesOneLowOnlyOnce() {
		String page = "<html><body><div><i>a</i><u>b</u></div></body></html>";
		// The same page twice, so every tag occurs once on each page.
		Samples samples = makeSamples(NO_XPATH, new String[] { page, page });
		OccurrencesManager counters = new OccurrencesManager(samples);
		// html and body cover div; i lies inside it for the first high, u for the second
		Set<LFEQ> lfeqs = new HashSet<LFEQ>();
		// The three classes are built by hand from the first page's occurrences: {div}, {body, i}
		// and {html, u}.
		for (String[] tags : new String[][] { { "div" }, { "body", "i" }, { "html", "u" } }) {
			Set<DOMToken> tokens = new HashSet<DOMToken>();
			for (String tag : tags)
				tokens.add(ECGMFixtures.getDOMToken(samples, tag, 0, 0));
			lfeqs.add(new LFEQ(NO_XPATH, counters, tokens));
		}

		LFEQFixer fixer = new LFEQFixer(lfeqs);
		fixer.resolveNestingsBottomUp();
		assertTrue(fixer.hasDoneSomething());
		// The set compares by identity, so the div tokens of the two pages count apart even though
		// DOMToken.equals makes them equal. After fixing, no occurrence may be found in two LFEQs.
		Set<DOMToken> occurrences = Collections.newSetFromMap(new IdentityHashMap<DOMToken, Boolean>());
		for (LFEQ lfeq : lfeqs)
			for (DOMToken occurrence : lfeq.getAllTokenOccurrences())
				assertTrue(occurrence + " in two LFEQs", occurrences.add(occurrence));
	}
}
