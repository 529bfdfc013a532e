/*
 * Builds an LFEQ's per-document span table, taking each document's span count from its occurrences
 * vector and each span's tokens, in order, from a SpanIterator over the same LFEQ.
 */
package it.uniroma3.ecgm;

import it.uniroma3.token.dom.DOMToken;

class LFEQSpanFactory
{
	private LFEQ          lfeq;
	private SpanIterator iterator;
	
	
	LFEQSpanFactory(LFEQ lfeq)
	{
	  this.iterator =   new SpanIterator(lfeq);
	  this.lfeq     =                    lfeq;
	}
	
	/**
	 * The final occurrence table for the LFEQs, once that they have been
	 * set as ordered! 
	 * @return
	 */
	public LFEQSpan[][] createSpans()
	{
	  OccurrencesVector vector = lfeq.getOccurrencesVector();
	  
	  int ndocs = vector.size();
	  LFEQSpan[][] spans =  new LFEQSpan[ndocs][];
	  
	  for (int d=0; d<ndocs; d++)
	  {
	    // Vector (2,1) gives two spans for document 0, then one for document 1, so three nextSpan
	    // calls in document order.
	    int nspans = vector.get(d);
	    spans[d]   = new LFEQSpan[nspans];
	    
	    for (int s=0; s<nspans; s++)
	    {
	        DOMToken[] tokens = iterator.nextSpan();
	        spans[d][s] = new LFEQSpan(lfeq, tokens, d, s);
	    }
	  }
	  
	  // An unexhausted iterator means the counts and the iterated spans disagree.
	  if (!iterator.hasExpired())
	      throw new IllegalStateException("Something wrong!");
	  
	  return spans;  
	}



}
