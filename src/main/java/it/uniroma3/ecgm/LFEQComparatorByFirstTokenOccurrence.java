/*
 * Orders LFEQs by comparing, with a FirstOccurrenceComparator over the given occurrences manager,
 * the first token of each LFEQ's first span.
 */
package it.uniroma3.ecgm;

import it.uniroma3.token.dom.DOMToken;

import java.util.Comparator;

public class LFEQComparatorByFirstTokenOccurrence 
implements Comparator<LFEQ>
{
  private FirstOccurrenceComparator comparator;
  
  
  public LFEQComparatorByFirstTokenOccurrence(final OccurrencesManager occurrencesManager)
  {
    this.comparator = new FirstOccurrenceComparator(occurrencesManager);
  }
  
  @Override
  public int compare(LFEQ lfeq1, LFEQ lfeq2) 
  {
    // getFirstSpan throws IllegalStateException for an LFEQ that has no span in any document.
    DOMToken firstToken1 = lfeq1.getFirstSpan().getFirstToken();	
    DOMToken firstToken2 = lfeq2.getFirstSpan().getFirstToken();
    
    return comparator.compare(firstToken1, firstToken2);
  }

}
