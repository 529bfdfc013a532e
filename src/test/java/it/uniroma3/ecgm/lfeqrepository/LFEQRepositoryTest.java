/*
 * Tests LFEQRepository, a lookup built from one inference run. create infers the LFEQs of the
 * samples, and the repository then answers by token, id, equal token and occurrence. PAGES has 2,
 * 3 and 1 rows with the same age cell, so the rows' vector is [2, 3, 1] and the cells' vector is
 * [4, 6, 2]. A fresh repository is built before each test.
 */
package it.uniroma3.ecgm.lfeqrepository;

import static it.uniroma3.ecgm.fixture.ECGMFixtures.getDOMToken;
import static it.uniroma3.ecgm.fixture.ECGMFixtures.makeSamples;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import it.uniroma3.ecgm.Constants;
import it.uniroma3.ecgm.LFEQ;
import it.uniroma3.ecgm.LFEQSpan;
import it.uniroma3.ecgm.OccurrencesVector;
import it.uniroma3.ecgm.TestPages;
import it.uniroma3.token.Samples;
import it.uniroma3.token.dom.DOMToken;
import it.uniroma3.token.dom.node.DOMNode;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

public class LFEQRepositoryTest {

	/**
	 * The 31 cell is the same on every row, so it joins the rows' class, while the names do not.
	 */
	private static final String[] PAGES = TestPages.records("<h1>Staff</h1>", "<tr><td>%s</td><td>31</td></tr>");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Samples samples;
	private LFEQRepository repository;

	@Before
	public void setUp() {
		samples = makeSamples(Constants.defaultConfiguration(), PAGES);
		repository = LFEQRepository.create(samples);
	}

	@Test
	public void createInfersTheRootAndTheRows() {
		LFEQ root = repository.getRootLFEQ();
		assertEquals(OccurrencesVector.rootVector(3), root.getOccurrencesVector());
		// The root is found from any of its tokens, here the html of the third page.
		assertSame(root, repository.getLFEQByToken(getDOMToken(samples, "html", 2, 0)));

		DOMToken secondRow = getDOMToken(samples, "tr", 0, 1);
		LFEQ rows = repository.getLFEQByToken(secondRow);
		assertEquals(OccurrencesVector.occurrencesVector(2, 3, 1), rows.getOccurrencesVector());
		// The second row of page 0 starts span 1 of that page, so its span is the same object that
		// getSpans(0)[1] returns.
		LFEQSpan span = repository.getLFEQSpanByToken(secondRow);
		assertSame(rows, span.getLFEQ());
		assertSame(rows.getSpans(0)[1], span);
		assertSame(rows, repository.getLFEQById(rows.getId()));
		assertTrue(repository.getLFEQs().contains(rows));

		// Bob occurs only once, so he is in no class and both lookups return null.
		assertNull(repository.getLFEQByToken(getDOMToken(samples, "Bob", 0, 0)));
		assertNull(repository.getLFEQSpanByToken(getDOMToken(samples, "Bob", 0, 0)));
	}

	@Test
	public void anEqualTokenGivesItsLFEQ() {
		DOMToken cell = getDOMToken(samples, "td", 2, 1);
		// The lookup is by an equal token rather than by the occurrence itself. There are two td
		// per row, which gives [4, 6, 2].
		LFEQ cells = repository.getLFEQByIntensionalToken(cell);
		assertEquals(OccurrencesVector.occurrencesVector(4, 6, 2), cells.getOccurrencesVector());
		assertTrue(Arrays.asList(cells.getTokens()).contains(cell));
		assertNull(repository.getLFEQByIntensionalToken(getDOMToken(samples, "Bob", 0, 0)));
	}

	@Test
	public void allOtherOccurrencesOfARowAreTheRowsOfEveryPage() {
		// One list per page, in page order, holding the nodes of every occurrence of the class,
		// the queried row included.
		List<List<DOMNode>> occurrences = repository.getAllOtherOccurrencesOf(getDOMToken(samples, "tr", 0, 1));
		assertEquals(3, occurrences.size());
		int[] rowsPerPage = { 2, 3, 1 };
		for (int page = 0; page < 3; page++) {
			assertEquals(rowsPerPage[page], occurrences.get(page).size());
			for (int row = 0; row < rowsPerPage[page]; row++)
				assertSame(getDOMToken(samples, "tr", page, row).getDOMNode(), occurrences.get(page).get(row));
		}
		// The third row of page 1 holds Erin and 31, and its text content joins the texts of both
		// cells.
		assertEquals("Erin31", ((Node) occurrences.get(1).get(2)).getTextContent());
	}

	@Test
	public void createSamplesReadsPagesFromFileURLs() throws Exception {
		// A LinkedHashSet keeps insertion order. The tests rely on the loaded sample indexes
		// following PAGES, such as page 2 holding one row.
		Set<URL> urls = new LinkedHashSet<URL>();
		for (int i = 0; i < PAGES.length; i++) {
			File page = folder.newFile("page" + i + ".html");
			Files.writeString(page.toPath(), PAGES[i]);
			urls.add(page.toURI().toURL());
		}
		Samples loaded = LFEQRepository.createSamples(Constants.defaultConfiguration(), urls);
		assertEquals(3, loaded.getNumberOfSamples());
		LFEQRepository fromFiles = LFEQRepository.create(loaded);
		DOMToken onlyRow = getDOMToken(loaded, "tr", 2, 0);
		assertEquals(OccurrencesVector.occurrencesVector(2, 3, 1), fromFiles.getLFEQByToken(onlyRow).getOccurrencesVector());
	}
}
