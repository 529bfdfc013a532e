package it.uniroma3.ecgm.lfeqrepository;

import it.uniroma3.ecgm.Constants;
import it.uniroma3.ecgm.ECGM;
import it.uniroma3.ecgm.LFEQ;
import it.uniroma3.ecgm.LFEQSpan;
import it.uniroma3.ecgm.loader.SampleLoader;
import it.uniroma3.hlog.HypertextualLogger;
import it.uniroma3.token.Samples;
import it.uniroma3.token.dom.DOMToken;
import it.uniroma3.token.dom.node.DOMNode;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.configuration.Configuration;

/**
 * Indexes LFEQs three ways. By id, kept up to date on every add. By occurrence, compared by
 * identity. By intensional token, compared with equals. The last two are built on first lookup.
 */
public class LFEQRepository {

	private static final HypertextualLogger log = HypertextualLogger.getLogger();
	
	/**
	 * A {@link Map} of the LFEQ in this store, indexed by their IDs
	 */
	private Map<String, LFEQ> id2LFEQ = new HashMap<String, LFEQ>();
	
	/**
	 * A {@link Map} allowing for accessing LFEQ spans by tokens, giving an
	 * "extensional" view of the LFEQ structure: here each token is an actual
	 * occurrence, compared by identity.
	 */
	private Map<DOMToken, LFEQSpan> occurrence2span = null;
	
	/**
	 * A {@link Map} allowing for accessing LFEQs by tokens, giving an
	 * "intensional" view of the LFEQ structure: here each token stands for
	 * itself, and not for any of its occurrences in a given sample.
	 */
	private Map<DOMToken, LFEQ> token2lfeq;
	
	public static LFEQRepository create(Configuration prefs,Samples inputSamples){
		ECGM ecgm = new ECGM(prefs, inputSamples);
		Set<LFEQ> lfeqs = ecgm.inferLFEQs();
		return new LFEQRepository(lfeqs);
	}
	
	public static LFEQRepository create(Samples inputSamples){
		return create(Constants.defaultConfiguration(), inputSamples);
	}
	
	/**
	 * An LFEQ whose id is already present replaces the earlier one.
	 */
	public LFEQRepository(Set<LFEQ> lfeqs) {
		for (LFEQ lfeq : lfeqs) {
			addLFEQ(lfeq);
		}
	}

	/**
	 * Only the id index is updated here. The token indexes are built from the LFEQs present at
	 * their first lookup, and are not refreshed by later additions.
	 */
	public void addLFEQ(LFEQ lfeq) {
		log.trace("@adding LFEQ " + lfeq.getId() + " to the repository", lfeq);
		updateId2lfeq(lfeq);
	}

	/**
	 * Returns the first root in hash order, or null if there is none.
	 */
	public LFEQ getRootLFEQ() {
		for (LFEQ lfeq : id2LFEQ.values()) {
			if (lfeq.isRoot()) {
				return lfeq;
			}
		}
		return null;
	}

	private void updateOccurrence2span(Collection<LFEQ> lfeqs) {
		for (LFEQ lfeq : lfeqs) {
			updateOccurrence2span(lfeq);
		}
	}

	private void updateId2lfeq(LFEQ lfeq) {
		id2LFEQ.put(lfeq.getId(), lfeq);
	}

	public Collection<LFEQ> getLFEQs() {
		// Live view of the id index, so it reflects later additions.
		return id2LFEQ.values();
	}

	public LFEQ getLFEQById(String lfeqId) {
		return id2LFEQ.get(lfeqId);
	}

	public LFEQ getLFEQByToken(DOMToken token) {
		LFEQSpan span = getLFEQSpanByToken(token);
		return span == null ? null : span.getLFEQ();
	}

	/**
	 * Yields the {@code LFEQSpan} containing the given token
	 * 
	 * @param token
	 * @return the {@code LFEQSpan} containing the given token
	 */
	public LFEQSpan getLFEQSpanByToken(final DOMToken token) {
		// initialize lazily
		occurrence2span = lazyInitExtensionalMap();
		return occurrence2span.get(token);
	}

	private Map<DOMToken, LFEQSpan> lazyInitExtensionalMap() {
		if (occurrence2span == null) {
			// Identity keys keep equal tokens from different occurrences apart.
			occurrence2span = new IdentityHashMap<DOMToken, LFEQSpan>();
			updateOccurrence2span(getLFEQs());
		}
		return occurrence2span;
	}

	/**
	 * Yields the LFEQ defined over the given token of the input sample
	 * 
	 * @param token
	 * @return the LFEQ defined over the given token of the input sample
	 */
	public LFEQ getLFEQByIntensionalToken(DOMToken token) {
		// initialize lazily
		token2lfeq = lazyInitIntensionalMap();
		return token2lfeq.get(token);
	}

	private Map<DOMToken, LFEQ> lazyInitIntensionalMap() {
		if (token2lfeq == null) {
			// Equal tokens share one key, so the LFEQ visited last wins.
			token2lfeq = new HashMap<DOMToken, LFEQ>();
			updateIntensionalToken2lfeq(getLFEQs());
		}
		return token2lfeq;
	}

	private void updateIntensionalToken2lfeq(Collection<LFEQ> lfeqs) {
		for (LFEQ lfeq : lfeqs) {
			updateIntensionalToken2lfeq(lfeq);
		}
	}

	private void updateIntensionalToken2lfeq(LFEQ lfeq) {
		for (DOMToken actualIntensionalToken : lfeq.getTokens()) {
			this.token2lfeq.put(actualIntensionalToken, lfeq);
		}
	}

	private void updateOccurrence2span(LFEQ lfeq) {
		for (LFEQSpan[] spans : lfeq.getSpans()) {
			updateOccurrence2span(spans);
		}
	}

	private void updateOccurrence2span(LFEQSpan[] spans) {
		for (LFEQSpan span : spans) {
			updateOccurrence2span(span);
		}
	}

	private void updateOccurrence2span(LFEQSpan span) {
		for (DOMToken token : span.getTokens()) {
			// If a token lies in several spans, the last span visited wins.
			occurrence2span.put(token, span);
		}
	}

	/**
	 * Returns, for each page over which the given LFEQ is defined, the
	 * occurrences found at the given token index in each of its spans
	 * 
	 * @param lfeq
	 * @param tokenIndex
	 * @return one list per page, holding one occurrence per span
	 */
	public List<List<DOMNode>> getOccurrences(LFEQ lfeq, int tokenIndex){
		/* iterate on the page entries (dimension NPAGES) */
		List<List<DOMNode>> result = new ArrayList<List<DOMNode>>();
		// d ranges over pages and s over the spans within a page. tokenIndex must be valid for
		// every span.
		for (int d = 0; d < lfeq.getSpans().length; d++) {
			List<DOMNode> occurrencesInApage = new ArrayList<DOMNode>();
			final LFEQSpan[] spans = lfeq.getSpans(d);
			for (int s = 0; s < spans.length; s++) {
				occurrencesInApage.add(spans[s].getToken(tokenIndex)
						.getDOMNode());
			}
			result.add(occurrencesInApage);
		}
		return result;
	}

	public List<List<DOMNode>> getAllOtherOccurrencesOf(DOMToken occurrence) {
		LFEQSpan lfeqSpan = getLFEQSpanByToken(occurrence);
		// Throws NullPointerException when the occurrence lies in no span. The result includes the
		// given occurrence itself.
		int tokenIndex = lfeqSpan.getTokenIndex(occurrence);
		return getOccurrences(lfeqSpan.getLFEQ(), tokenIndex);
	}
	
	/* used by main when testing the API */

	private static Set<URL> deduplicateURLs(String[] args)
			throws MalformedURLException {
		// Keeps command-line order and drops repeated URLs.
		Set<URL> result = new LinkedHashSet<URL>();
		for (String url : args) {
			result.add(new URL(url));
		}
		return result;
	}

	private static void printHelp() {
		System.out.println("Usage: java " + LFEQRepository.class.getCanonicalName()
				+ " <url0> <url1> ... <urln>");
	}

	private static boolean checkArgs(String[] args) {
		// Counts arguments before deduplication, so two identical URLs pass this check.
		return args.length >= 2;
	}

	public static Samples createSamples(Configuration prefs, Set<URL> urls)
			throws IOException {
		Objects.requireNonNull(urls);

		Reader[] readers = new Reader[urls.size()];
		int i = 0;
		try {
			for (URL url : urls) {
				// Readers follow the set's iteration order. They are closed here once loaded, or
				// when opening or loading fails.
				readers[i++] = url2reader(url);
			}
			return new SampleLoader(prefs).load(readers);
		} finally {
			for (Reader reader : readers)
				if (reader != null)
					reader.close();
		}
	}

	private static final Reader url2reader(URL url) throws IOException {
		// Decodes with the platform default charset.
		return new InputStreamReader(url.openStream());
	}

	public static void main(String[] args) throws IOException {
		if (!checkArgs(args)) {
			printHelp();
			return;
		}
		final Set<URL> urls = deduplicateURLs(args);
		Samples samples = createSamples(Constants.defaultConfiguration(), urls);
		LFEQRepository repository = LFEQRepository.create(samples);
		System.out.println("LFEQs: ");
		System.out.println(repository.getLFEQs());
	}

}
