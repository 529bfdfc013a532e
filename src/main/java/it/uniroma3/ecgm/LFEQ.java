package it.uniroma3.ecgm;

import it.uniroma3.hlog.HypertextualLogger;
import it.uniroma3.id.AbstractIdentifiable;
import it.uniroma3.id.Identifiable;
import it.uniroma3.token.dom.DOMToken;
import it.uniroma3.token.dom.TokenFactory;
import it.uniroma3.util.CollectionsCSVUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.configuration.Configuration;

/**
 * Un LFEQ è l'insieme dei token TagTokens -- cioè i tag a loro volta---che definiscono le classi d'equivalenza
 * relative a un vettore d'occorrenze (L)faster per la (F)requency di k tag nei (E)lementi di k documenti --ovvero
 * </b>(N,N,..,N)</b> occorrenze-- (EQ)uivalence e che soddisfa le seguenti proprietà:
 * 
 * <ul>
 *  <li>hanno lo stesso vettore di occorrenze</li>
 *  <li> ha supporto positivo, ovvero ogni tag occorre almeno una volta in ogni documento</li>
 *  <li> le campate che lo definiscono sono ordinate  </li>
 *  <li> le campate che lo definiscono sono non sovrapposte </li>
 *  <li> le campate sono contigue</li>
 * </ul>
 * 
 * <div class="important">
 * I token di un LFEQ sono ordinati secondo la prima occorrenza nel primo documento!
 * </div>
 * 
 *
 */
public class    LFEQ 
extends AbstractIdentifiable
implements    
       Identifiable

{
  private static final HypertextualLogger log = HypertextualLogger.getLogger(LFEQ.class);

  
  /** 
   * i tag che formano l'LFEQ. I tag DevTree sono ordinati secondo la prima occorrenza nel prifo documento!
   * 
   * @see FirstOccurrenceComparator
   * 
   */
  private DOMToken[] tokens;
  
  /** 
   * le occorrenze dei tag nei docuenti*/
  private OccurrencesVector vector;
  
  /**
   * for  each docuemnt the spans of the LFEQ 
   */
  private LFEQSpan[][] spans;
  
  /**
   * LFEQ that have generated current LFEQ as a result of some splitting
   */
  private Set<LFEQ> generatedBy;
  
  //====================================================================================================
  private Configuration 	   prefs;
  private OccurrencesManager counters;
  
  private Sorter  	          sorter;
  private Ruler                  ruler;
  private Nester                nester;
  private Overlapper        overlapper;
  private LinearPositionComparator comparator;
  private OverlapsResolutor resolutor;
  

  
  /**
   * Builds an {@code LFEQ} from the provided occurrences vector.
   *  
   * @param prefs
   * @param occurrencesCounter
   * @param tokens set of {@link TagToken}, they must be the same for each 
   *                          document, must have the same repetitions 
   *                          per document and be spread through only one span
   *                          per document.
   */
  LFEQ(final Configuration prefs,
       final OccurrencesManager occurrencesCounter, 
             final Set<DOMToken> tokens)
  {
      // The order of these assignments matters. counters must be set before tokens are sorted and
      // the vector is built, since both read it. vector must be set before LFEQSpanFactory, which
      // reads it back through getOccurrencesVector() to size the span table.
      this.prefs        = prefs;
      this.counters     = occurrencesCounter;
      this.tokens       = orderAccordingToFirstOccurrence(tokens);  
      // Built from the original set, not the sorted array. Throws IllegalArgumentException when
      // the tokens do not share one occurrences vector.
      this.vector       = initOccurrencesVector(tokens);
      this.spans        = new LFEQSpanFactory(this).createSpans();
      // These helpers are given this, so they are created only once tokens, vector and spans are
      // assigned.
      this.comparator   = new LinearPositionComparator(this);
      this.sorter       = new Sorter(this);
      this.overlapper   = new Overlapper(this);
      this.nester       = new Nester(this);
      this.ruler        = new Ruler(this);
      this.resolutor     = new OverlapsResolutor(this);
      
      // Starts empty and is never reassigned, so later calls always find a set to add to.
      this.generatedBy   = new HashSet<LFEQ>();
  }

  /**
   * Before invoke this method be sure to populate the field counters 
   * with the occurrences contained in {@link #tokens}
   * 
   * @param ts
   * @return
   */
  private OccurrencesVector initOccurrencesVector(Set<DOMToken> ts)
  {
    // An empty set leaves result null, and that null becomes the vector.
    OccurrencesVector result = null;
    
	  for (final DOMToken t: ts)
	  {
		OccurrencesVector v = this.counters.getOccurrencesVector(t);
		
	    if (result==null)
		{
		  result = v;
		  continue;
		}
	    
		// Vectors are compared with equals, not by reference. The first token's vector is the
		// reference for all the others.
		if (!result.equals(v))
		  throw new IllegalArgumentException("Cannot build an LFEQ from tokens with " +
		    	                                "different occurrences vector!"       +
		    	                             "\n" + ts);
	  }
    
    return result;
  }
  
 
  
  /**
   * This must be the real number of occurrences in the source documents!
   * @return
   */
  public int support()
  {
	  return this.vector.support(); 
  }
      
  /**
   * 
   * @return # tokens in the lfeq
   */
  public int size()
  {
      return tokens.length;
  }
  
  /**
   * Manhattan Constant, i.e. the distance of the occurrencecs vector
   * components from an all-1 vector is zero.
   * 
   * This means that the occurrence vector associated with this LFEQ is
   * like [1,1,1,...] or [2,2,2,...] or [3,3,3,...] and so on,
   * where the constant vector component is the ubiquity and it is
   * the ratio between the data set size and the support transposed
   * in its hash length.
   *    
   * @return {@code true} if the distance of the occurrencecs vector components 
   *           of {@link #counters} from an all-1 vector is zero;
   *         {@code false} otherwise,
   */
  public boolean isConstant()
  {
      return vector.isConstant();
  }
  
  public boolean isBinary()
  {
      return vector.isBinary();
  }
  
  /**
   * 
   * @return the tokens in the lfeq, ordered according to its first occurrence of 
   * the very first document (see {@link FirstOccurrenceComparator})
   */
  public DOMToken[] getTokens()
  {
      return this.tokens;
  }
  
  public Configuration getPrefs()
  {
      return prefs;
  }
  
  public OccurrencesVector getOccurrencesVector()
  {
      return this.vector;
  }
  
  public OccurrencesManager getOccurrencesManager()
  {
      return counters;
  }
  
   
  
  /**
   * 
   * @return the summed size of all the tokens of the lfeq
   */
  public int fullSize()
  {
      int result=0;
      
      for (int i=0; i<tokens.length; i++)
      {
          // A tag token counts 2 and any other token counts 1, so two tags and one other token
          // give 5.
          result+= tokens[i].isTag() ? 2 : 1;
      }

      return result;
  }  
  
  
  
 
  
  private DOMToken[] orderAccordingToFirstOccurrence(Set<DOMToken> tokens)
  {
      List<DOMToken> orderedTokens = new ArrayList<DOMToken>(tokens);
      // Needs counters already assigned, because the comparator is built on it to order by first
      // occurrence.
      Collections.sort(orderedTokens, new FirstOccurrenceComparator(counters));
      
      DOMToken[] result = new DOMToken[tokens.size()];
      
      for (int i=0; i<orderedTokens.size(); i++)
      {
          DOMToken token = orderedTokens.get(i); 
          // The array holds what TokenFactory.create returns for each sorted token. getTokenIndex
          // compares by reference against these entries.
          result[i]     = TokenFactory.create(token);
      }
      
      return result;
  }


  
  
  /**
   * 
   * @param doc
   * @return the numebr of spans of this LFEQ in the {@code doc}-th document   
   */
  public int getNumberOfSpans(int doc)
  {
    return spans[doc].length;
  }
  
  public LFEQSpan[] getSpans(int doc)
  {
    return spans[doc];
  }
  
  public LFEQSpan[][] getSpans()
  {
    return spans;
  }
  
  
  /**
   * 
   * @return the first span of the first document
   */
  public LFEQSpan getFirstSpan()
  {
      // Skips documents with no spans, so the result is the first span of the first document that
      // has one. Throws IllegalStateException only when no document has any span.
      for (int d=0; d<spans.length; d++)
      {
        for (int s=0; s< spans[d].length; s++)
          return spans[d][s];
      }
      
      throw new IllegalStateException("What?! an LFEQ without spans!");
  }
 
  /**
   * Checks whether the tokens in the spans of the LFEQ are always ordered 
   */
  public boolean isOrdered()
  {
    return sorter.isOrdered();
  }
  
  /**
   * Checks whether the LFEQ is delimiter.
   * 
   * Consider the following example: 
   * <pre>   
   *           d0: a b c a b c
   *           d1: a b c 
   *           d2: a e b c
   *       ahead0: 1 2 3 4 2 3
   *       ahead1: 1 x x x
   *       ahead2: 1 x x 2 
   *     leftmost: a b c c c
   *      behind0: 0 1 2 3 1 2
   *      behind1: 0 x x x
   *      behind2: 0 x x 1
   *      rightm0: 1 1 2 4 3 4
   *      rightm1: 0 x x x
   *      rightm2: 0 x x 2  
   * </pre>
   * for delimiter behind0 == rightm0 always!
   * and behind1 == rightm1 always, or behind1 = 0
   */
  public boolean isAdelimiter()
  {
    return ruler.isAdelimiter();
  }
  
  /**
   * 
   * @param lfeq
   * @return {@code true} if     ahead0(this) == behind0(lfeq) &&
   *                             ahead0(lfeq) == behind0(this)
   *         {@code false} if exists some document {@code d} such that
   *                       exists some point {@code p} inside span i relative
   *                       to the s,t span in {@code d} but outside s,t   
   *                       for {@link #getRelativePosition(int, int) }
   */
  public boolean isWellNestedWith(LFEQ lfeq)
  {
    return nester.isWellNestedWith(lfeq);
  }
  
  public boolean isAlmostNestedWith(LFEQ lfeq)
  {
    return nester.isAlmostNestedWith(lfeq);
  }
  
  
  /**
   * 
   * @return the LFEQs partitioning this
   */
  public Set<LFEQ> splitIntoOrderedLFEQs()
  {
      return partition2lfeqs(sorter.split());
  }
  
  /**
   * 
   * @param that
   * @return the LFEQs to which 'this' has been splitted to remove overlaps with 'that'
   */
  public Set<LFEQ> resolveOverlaps(LFEQ that)
  {
      return partition2lfeqs(resolutor.resolveOverlaps(that));
  }
  
  
  public Set<LFEQ> splitIntoDelimiters()
  {
      return partition2lfeqs(ruler.split());
  }
  
  public Set<LFEQ> splitIntoWellNestedWith(LFEQ that)
  {
    // The split is done by the argument's nester with this as input. Every piece is then marked as
    // generated by this.
    Set<LFEQ> result = that.nester.split(this);
    addGeneratedBy(result);
    
    return result;
  }
  

  /**
   * Recall that {@link DOMToken} x {@link DOMToken} equivalence
   * has reference equivalence
   * 
   * @param partition of {@link DOMToken}
   */
  private Set<LFEQ> partition2lfeqs(Set<Set<DOMToken>> partition)
  {
      // Insertion order follows the partition's iteration order. Each part becomes a new LFEQ on
      // the same prefs and counters, so a part mixing occurrences vectors makes the constructor
      // throw.
      Set<LFEQ>        result = new LinkedHashSet<LFEQ>();
      
      for (Iterator<Set<DOMToken>> iterator= partition.iterator(); iterator.hasNext();)
      {
          Set<DOMToken>  _tokens = iterator.next();
          LFEQ                lfeq  = new LFEQ(prefs, counters, _tokens);
          result.add(lfeq);
      }
      
      addGeneratedBy(result);
      
      return result;
  }
  
   
  public int getNumberOfLinearIndices()
  {
      // Two linear indices per token, one pre-order and one post-order, so 3 tokens give 6.
      return 2*size();
  }
  
  public LinearPositionComparator getLinearPositionComparator()
  {
      return comparator;
  }
  

  
  //=================   
  /**
   * 
   * @param that
   * @return {@True} if this.overlaps(that) || that.overlaps(this)
   */
  public boolean overlaps(LFEQ that)
  {
      return overlapper.overlaps(that);
  }
  
  
  /**
   * 
   * @param that
   * @return {@True} if this properly overlaps that
   */
  public boolean overlapWith(LFEQ that)
  {
      return overlapper.overlapWith(that);
  }
//==================================================  

  
  
  /**
   * @return True if the LFEQ is a MC LFEQ and represent the page itself
   */
  public boolean isRoot()
  {
      // Root means one occurrence per document ([1,1,...,1]) plus a token with no parent node
      // inside the first span.
      return   vector.isConstant()       &&
              (vector.get(0) == 1)    && 
      			    containsARootDOMNode();
  }
  
  private boolean containsARootDOMNode()
  {
      // Only the first span is inspected.
      for (DOMToken token : getFirstSpan().getTokens())
      {
          if (token.getParentNode() == null)
        	  return true;
      }
      
      return false;
  }
  
    
  
  
  /**
   * @return a spans' iterator that iterates document by document
   */
  public SpanIterator getSpanIterator()
  {
      return new SpanIterator(this);
  }
  
  public int getTokenIndex(DOMToken token) 
  {
    for (int index=0; index<tokens.length; index++)
    {
      if (token == tokens[index])
        return index;
    }
      
    throw new IllegalStateException(
    	      "token "  + token + 
    	   " not found in lfeq (" + getId() + ")" );
  }
	  
  public Set<LFEQ> getGeneratedBy()
  {
	return generatedBy;
  }
  
  public void setGeneratedBy(Set<LFEQ> lfeqs)
  {
	// Adds rather than replaces. It also pulls in the generators of each given LFEQ, so the
	// relation stays transitive.
	generatedBy.addAll(lfeqs);
	
	for(LFEQ lfeq : lfeqs)
	  generatedBy.addAll(lfeq.getGeneratedBy());
  }
  
  /**
   * Add the current LFEQ and the ones generated by this one as "generatoBy" 
   * for the lfeqs passed, so trasnferring the relation current to the lfeqs
   * 
   * @param lfeqsToAddGeneratedBy
   */
  public void addGeneratedBy(Set<LFEQ> lfeqsToAddGeneratedBy)
  {  
	// A null argument does nothing.
	if (lfeqsToAddGeneratedBy == null)
	  return;
	  
    for (LFEQ lfeq : lfeqsToAddGeneratedBy)
    {
      // Each target receives this together with all of this's own generators.
      Set<LFEQ> parentLfeq = new HashSet<LFEQ>();
      parentLfeq.add(this);
      if (getGeneratedBy() != null)
    	parentLfeq.addAll(generatedBy);
      
      lfeq.setGeneratedBy(parentLfeq);
    }
  }
  
  
  public List<DOMToken> getAllTokenOccurrences()
  {
	// Occurrences come document by document, then span by span, each in span token order.
	List<DOMToken> result = new ArrayList<DOMToken>();
	
	for (LFEQSpan[] spans : getSpans())
	  for (LFEQSpan span : spans)
		result.addAll(Arrays.asList(span.getTokens()));
	
	return result;
  }
  
  
    
  @Override
  public String toString()
  {
      StringBuilder result= new StringBuilder("\n");
      result.append("LFEQ" + getId() + ": " + 
                            vector        + "");
      
      if (isAdelimiter())
        result.append(" DEL");
      result.append(CollectionsCSVUtils.collection2csv(Arrays.asList(tokens), " [\n\t\t", ",\n\t\t", "]"));
  
      return result.toString();
  }

  
  public String dump()
  {
      StringBuilder result= new StringBuilder("\n");
      if (isAdelimiter())
        result.append(" DEL");
      result.append("\tLFEQ" + getId() + ": " + 
                                vector        + "\n\t\t\t");

      // Reads tokens[0], so an LFEQ with no tokens throws here.
      result.append(       tokens[0]  + "\t" + dumpDistances(0));
      
      for(int i=1; i<tokens.length; i++)
        result.append(",\n\t\t\t" + tokens[i] + "\t" + dumpDistances(i));
      
      if (generatedBy !=null)
      {
    	for (LFEQ lfeq : generatedBy)
    	{
    	  result.append(",\n\t generated by lfeqs " + lfeq.getId());
    	}
      }
      
      return result.toString();
  }
  
  
  private static final DecimalFormat form = new DecimalFormat("#0.0#");  

  private String dumpDistances(int t)
  {
      StringBuilder result = new StringBuilder();
      
      if (ruler != null)
      {
          int[]   mindomdist = ruler.getMinDOMdist();
          float[] avgdomdist = ruler.getAvgDOMdist();
          // Integer.MAX_VALUE as minimum and -1 as average both print as "-".
          if (mindomdist[t] == Integer.MAX_VALUE)
              result.append("-");
          else
              result.append(Integer.toString(mindomdist[t]));
          
          result.append("/");
          
          if (avgdomdist[t] == -1)
              result.append("-");
          else
              result.append( form.format(avgdomdist[t]));
          
          result.append("  ");
          // The arrow marks tokens whose minimum and average distance differ. A missing minimum
          // never gets it.
          if (mindomdist[t] != avgdomdist[t] && mindomdist[t] != Integer.MAX_VALUE)
              result.append(" <---");
      }
      return result.toString();
  }
  
  /**
   * Walks each span's sorted pre/post indices and numbers the gaps between consecutive indices. A
   * pair that is the pre and post index of the same non-tag token is skipped and not numbered. A
   * gap whose indices are not adjacent is non-empty. Each gap number is kept once, with its
   * Position built from the first span where it is non-empty. For indices [3,4,7,9] with no
   * non-tag token, gap 1 (3,4) is empty, while gaps 2 and 3 are kept.
   */
  public Set<Position> getNotEmptyPositions(){
	  Set<Position> notEmptyPosList = new LinkedHashSet<Position>();
	  Set<Integer> tempPositions = new TreeSet<Integer>();
	  Set<DOMToken> temp = null;
	  int k = 0;
	  // Lists all spans document by document, in the same order as the rows of docsIndexes_copy,
	  // so k pairs each row with its span.
	  LFEQSpan[] spans = getSpans(this);
	  int[][] docsIndexes_copy = getSpansIndexLists(this);
	  for(int[] indexList: docsIndexes_copy){
		  temp = getNoTagTokens(spans[k]);
		  k++;
		  // Gap numbering restarts at 1 for every span.
		  int j = 1;
		  for(int i=0 ; i<indexList.length-1; i++){
			  if(!areIndexesOfSameToken(temp, indexList[i], indexList[i+1])){
				 if((indexList[i] + 1 != indexList[i+1]) && !tempPositions.contains(j)){
					tempPositions.add(j);
					Position pos = new Position(j, getSpans(), docsIndexes_copy, i);
					notEmptyPosList.add(pos);
				 }
				  j++;
			  }
		  }
	  }	  
	  
	  return orderPositionList(notEmptyPosList);

	}

  
  private LFEQSpan[] getSpans(LFEQ lfeq){
	  int i = 0;
	  LFEQSpan[] spans = new LFEQSpan[getNumberOfSpans(lfeq)];
	  for(LFEQSpan[] docSpans: lfeq.getSpans()){
		  for(LFEQSpan span: docSpans){
			  spans[i] = span;
			  i++;
		  }
	  }
	  
	  return spans;
  }

  
  private int getNumberOfSpans(LFEQ lfeq){
	  int result = 0;
	  for(LFEQSpan[] spans: lfeq.getSpans())
		  result += spans.length;
	  
	  return result;
  }
  
  private int[][] getSpansIndexLists(LFEQ lfeq){
	  int k=0;
	  int[][] indexesList = new int[getNumberOfSpans(lfeq)][lfeq.getTokens().length*2];
	  for(LFEQSpan[] spans: lfeq.getSpans()){
		  for(int i=0; i<spans.length; i++){
			  indexesList[k]= getSpanIndexes(spans[i]);
			  k++;
		  }
	  }
	  
	  // Each row is sorted, so the pre and post indices of different tokens interleave by value.
	  for(int j = 0; j<indexesList.length; j++)
		  Arrays.sort(indexesList[j]);
	  
	  return indexesList;
  }
  
  private int[] getSpanIndexes(LFEQSpan span){
	  // Laid out as a pre, post pair per token, unsorted. The caller sorts them.
	  int[] indexes = new int[span.getTokens().length*2];
	  DOMToken[] tokens = span.getTokens();
	  int j = 0;
	  for(int i = 0; i<indexes.length; i+=2){
		  indexes[i] = tokens[j].getPreOrderIndex();
		  indexes[i+1] = tokens[j].getPostOrderIndex();
		  j++;
	  }
	  
	  return indexes;
		  
  }

  private Set<DOMToken> getNoTagTokens(LFEQSpan span){
	  Set<DOMToken> noTagTokens = new LinkedHashSet<DOMToken>();
	  
	  for(DOMToken tk : span.getTokens()){
		  // A token with a null tag is treated as a non-tag token.
		  if(tk.getTag() == null)
			  noTagTokens.add(tk);
	  }
	  
	  return noTagTokens;
  }
  
  private boolean areIndexesOfSameToken(Set<DOMToken> noTagTokens, int ind1, int ind2){
	  for(DOMToken token: noTagTokens){
		  if(token.getPreOrderIndex() == ind1 && token.getPostOrderIndex() == ind2)
			  return true;
	  }
	  
	  return false;
  }
  
  
  private Set<Position> orderPositionList(Set<Position> list){
	  List<Position> posList = new LinkedList<Position>(list);
	  
	  Collections.sort(posList, new Comparator<Position>() {
		  public int compare(Position p1, Position p2)
		  {
			  // Sorts ascending by gap number.
			  return p1.getPosition() - p2.getPosition();
		  }
	  });
	  
	  // LinkedHashSet keeps the sorted order.
	  return new LinkedHashSet<Position>(posList);
	  
  }

}
