package it.uniroma3.ecgm;

import it.uniroma3.token.Samples;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.Configuration;

/**
 * Extraction of Repeated Structures in Documents.
 * 
 */

public class ECGM {

	private OccurrencesManager counters;
	private Configuration prefs;
	private LFEQsFactory factory;
	private HandInvLFEQs handInv;
	private DiffEq diffeq;
	private Set<LFEQ> valid; // same order as in String order

	/**
	 * Creates an ECGM instance with the default configuration
	 * 
	 * @param samples
	 */
	public ECGM(Samples samples) {
		this(Constants.defaultConfiguration(), samples);
	}

	/**
	 * Creates an ECGM instance with the given configuration
	 * 
	 * @param prefs
	 *            configuration object
	 * @param samples
	 *            samples to process
	 */
	public ECGM(Configuration prefs, Samples samples) {
		this.prefs = prefs;
		counters = new OccurrencesManager(samples);
	}

	/**
	 * Main ECGM routine: calls ESOD, then HandInv and then optionally DiffEq on
	 * the valid ones.
	 * 
	 * @return set of valid LFEQ properly labeled (according to preferences). It
	 *         iterates the algorithm and DiffEq as long as DiffEq changes
	 *         something, up to the number of iterations set with the related
	 *         configuration parameter.
	 */
	public Set<LFEQ> inferLFEQs() {
		int iterations = 0;
		do {
			// Each round reruns ESOD and HandInv from scratch on the shared counters, which DiffEq
			// may have relabeled.
			valid = new LinkedHashSet<LFEQ>();

			// ESOD on data
			Set<LFEQ> findEqsResult = findEq();

			// HandInv
			Set<LFEQ> handInvResult = callHandInv(findEqsResult);

			valid.addAll(handInvResult);

			// Let's find ambiguity and propose roles for them.
			if (!roleDisambiguationEnabled())
				break;

			diffeq = new DiffEq(valid);
			diffeq.differentiateRoles();

		} while (diffeq.hasDoneSomething() && iterations++ != getMaxNumberOfIterations());

		List<LFEQ> result = new ArrayList<LFEQ>(valid);
		Collections.sort(result, new OverlapComparator());

		return new LinkedHashSet<LFEQ>(result);
	}

	/**
	 * ESOD implementation
	 * 
	 * @return LFEQ found by means of equivalence in frequency
	 */
	public Set<LFEQ> findEq() {
		factory = new LFEQsFactory(prefs, counters);
		Set<LFEQ> lfeqs = factory.createAllLFEQs();
		List<LFEQ> result = new LinkedList<LFEQ>(lfeqs);
		try {
			// If the comparator breaks the sort contract, the message is printed and the unsorted
			// order is kept.
			Collections.sort(result, new OverlapComparator());
		} catch (IllegalArgumentException iea) {
			System.err.println(iea.getMessage());
		}
		// The factory's own set is refilled in sorted order. That order survives only if the set
		// keeps insertion order.
		lfeqs.clear();
		lfeqs.addAll(result);
		return lfeqs;
	}

	/**
	 * Implementation of HandInv algorithm for invalidLFEQs over LFEQ retrieved
	 * by means of ESOD
	 * 
	 * @param lfeqs
	 * @return LFEQ valid according to HandInv
	 */
	private Set<LFEQ> callHandInv(Set<LFEQ> lfeqs) {
		// HandInv needs the number of documents.
		handInv = new HandInvLFEQs(lfeqs, prefs, counters.getLength());
		handInv.removeInvalidLFEQs();
		Set<LFEQ> ordered = handInv.getOrderedLFEQs();
		List<LFEQ> result = new LinkedList<LFEQ>(ordered);
		Collections.sort(result, new OverlapComparator());
		return new LinkedHashSet<LFEQ>(result);
	}

	/**
	 * @return valid LFEQs, i.e. all those LFEQs which refer to a valid position
	 *         at the conclusion of the ECGM inference algorithm
	 */
	public Set<LFEQ> getValidLFEQs() {
		return valid;
	}

	/**
	 * @return true iff role labeling enabled
	 */
	public boolean roleDisambiguationEnabled() {
		return prefs.getBoolean(Constants.USE_ROLES.key());
	}

	private int getMaxNumberOfIterations() {
		return prefs.getInt(Constants.ECGM_MAX_ITERATIONS.key());
	}
}
