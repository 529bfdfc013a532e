/*
 * Tests how pages become Samples. The default SampleLoader gives every token an xpath role.
 * Distilling moves link and image attributes into child elements. Turning xpath roles off makes
 * equal tags at different places equal tokens. getDOMToken(samples, wanted, page, index) finds a
 * token by tag or text.
 */
package it.uniroma3.ecgm.loader;

import static it.uniroma3.ecgm.fixture.ECGMFixtures.getDOMToken;
import static it.uniroma3.ecgm.fixture.ECGMFixtures.makeSamples;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import it.uniroma3.ecgm.Constants;
import it.uniroma3.ecgm.TestPages;
import it.uniroma3.token.Samples;
import it.uniroma3.token.dom.DOMToken;
import it.uniroma3.token.dom.node.DOMNode;

import java.io.StringReader;

import org.junit.Test;
import org.w3c.dom.Element;

public class SampleLoaderTest {

	/**
	 * The div carries an id value, while the a, img and p elements have attributes whose names,
	 * not values, appear in the expected xpaths.
	 */
	private static final String PAGE = "<html><body><div id='main'><a href='x.html' title='t'>Go</a>"
			+ "<img src='i.png' alt='pic'><p class='c'>hi</p></div></body></html>";

	private static Object xpath(Samples samples, String wanted) {
		// Reads the xpath role of the first occurrence on the first page.
		return getDOMToken(samples, wanted, 0, 0).getAnnotation(XPathAnnotator.XPATH_ROLE);
	}

	@Test
	public void theDefaultLoadAnnotatesXPaths() {
		// Each page needs its own reader, because a reader is used up once read.
		Samples samples = new SampleLoader().load(new StringReader(PAGE), new StringReader(PAGE));
		assertEquals(2, samples.getNumberOfSamples());
		assertEquals("/html/body", xpath(samples, "body"));
		// An element with an id is anchored with // and its id value. Its descendants add their
		// tag with the names of their attributes.
		assertEquals("//div[@id='main']", xpath(samples, "div"));
		assertEquals("//div[@id='main']/a[@href][@title]", xpath(samples, "a"));
		assertEquals("//div[@id='main']/p[@class]/text()", xpath(samples, "hi"));
	}

	@Test
	public void distillingSplitsLinksAndImages() {
		Samples samples = makeSamples(TestPages.prefs(Constants.DISTILL_VARIANT_TAGS.key(), "true"), new String[] { PAGE });
		DOMToken link = getDOMToken(samples, "a", 0, 0);
		DOMToken href = getDOMToken(samples, "a", 0, 1);
		Element linkElement = (Element) link.getDOMNode();
		Element hrefElement = (Element) href.getDOMNode();
		// The href moves into a new child a element that comes before the Go text. That child
		// holds only the href and has no children.
		assertSame(hrefElement, linkElement.getFirstChild());
		assertEquals("Go", hrefElement.getNextSibling().getNodeValue());
		assertFalse(linkElement.hasAttribute("href"));
		assertEquals("t", linkElement.getAttribute("title"));
		assertEquals(1, hrefElement.getAttributes().getLength());
		assertEquals("x.html", hrefElement.getAttribute("href"));
		assertFalse(hrefElement.hasChildNodes());
		assertEquals(link.depth() + 1, href.depth());
		assertEquals("//div[@id='main']/a[@title]/a[@href]", href.getAnnotation(XPathAnnotator.XPATH_ROLE));
		// Both tokens are an a tag, so under DOMToken.equals they differ only by their
		// annotations, here their xpaths.
		assertNotEquals(link, href);

		DOMToken image = getDOMToken(samples, "img", 0, 0);
		// The image gets the same treatment: src goes into a child img.
		Element src = (Element) ((Element) image.getDOMNode()).getFirstChild();
		assertEquals("i.png", src.getAttribute("src"));
		assertEquals("//div[@id='main']/img[@alt]/img[@src]",
				((DOMNode) src).asDOMToken().getAnnotation(XPathAnnotator.XPATH_ROLE));
	}

	@Test
	public void equalTagsAtDifferentXPathsAreToldApartOnlyWithXPathRoles() {
		String page = "<html><body><p>a</p><div><p>b</p></div></body></html>";
		Samples withRoles = makeSamples(Constants.defaultConfiguration(), new String[] { page });
		// The two p tags get different xpath annotations, so they are different tokens.
		assertNotEquals(getDOMToken(withRoles, "p", 0, 0), getDOMToken(withRoles, "p", 0, 1));

		Samples withoutRoles = makeSamples(TestPages.prefs(Constants.USE_XPATH_ROLES.key(), "false"), new String[] { page });
		// With no annotation, the two p tags are equal.
		assertEquals(getDOMToken(withoutRoles, "p", 0, 0), getDOMToken(withoutRoles, "p", 0, 1));
		assertNull(xpath(withoutRoles, "p"));
	}
}
