/*
 * Validates a grammar given as symbol strings and rule texts, stores its rules in an ordered list
 * numbered from 1, and enumerates terminal strings derivable from the start symbol. The
 * constructor checks N, T, S and each "lhs -> rhs" text before storing anything. derive then grows
 * a TreeNode tree breadth first, rewriting one occurrence of a rule's lhs per step, either the
 * leftmost or the rightmost. A set of already produced strings stops a string from being expanded
 * twice, and nodes without nonterminals are collected as results. transform and getRuleNumbers
 * expose single steps with the same rule numbers.
 */
package mypkg.grammar;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * class FormalGrammar implements a formal grammar and it also 
 * has methods to generate all of the possible string which can be
 * derived from the formal grammar.
 *
 * Usage example:

  String nterms = "SB";
  String terms  = "abc";
  String[] rules = { 
    "S -> aBSc",
    "S -> abc",
    "Ba -> aB",
    "Bb -> bb" 
    };
  String start = "S";
  int count = 10;

  FormalGrammar fg = new FormalGrammar(nterms,terms,rules,start,true);

  TreeNode[] array = fg.derive(count, true, null, 0);

  for( int n=0; n<array.length; n++ ){
    System.out.println(array[n].getString());
  }

 */
public class FormalGrammar {

  private final char[] nonterminalSymbols;
  private final char[] terminalSymbols;
  /**
   * Rules in input order; list position plus one is the rule number used by transform,
   * getRuleNumbers, printRules and TreeNode.
   */
  private final Rule productionRules;
  private final String startSymbol;

  private final boolean verbose;

  /**
   * An rhs equal to this symbol is stored as the empty string, and an empty rhs is printed back as
   * this symbol.
   */
  private static final String EPSILON = "\u03b5";
  private static final String ARROW = "->";
  private static final String FARROW = "\u2192";

  private static final String INVAL_N = "invalid non-terminal symbol";
  private static final String INVAL_T = "invalid terminal symbol";
  private static final String INVAL_P = "invalid rule";
  private static final String INVAL_S = "invalid start symbol";
  private static final String INVAL_NT = "invalid terminal symbol or non-terminal symbol";
  private static final String INVAL_LHS = "invalid lhs";
  private static final String INVAL_RHS = "invalid rhs";

  /**
   * Values for the leftmost parameters: true rewrites the first occurrence of a rule's lhs, false
   * rewrites the last.
   */
  public static final boolean LEFTMOST = true;
  public static final boolean RIGHTMOST = false;

  /**
   * Holds production rules as {lhs, rhs} pairs in insertion order; rule number k addresses element
   * k-1, and duplicate rules keep separate numbers.
   */
  private class Rule {

    //--- lhs/rhs array list 
    //--- each contains String[] { lhs, rhs }
    private List list;

    Rule(){
      list = new ArrayList();
    }

    void add(String lhs, String rhs){
      if( lhs==null || lhs.length()<=0 || rhs==null ){
	throw new IllegalArgumentException();
      }
      if( rhs.equals(EPSILON) ){
	rhs = "";
      }
      list.add(new String[] {lhs,rhs});
    }

    /**
     * Applies rule ruleno once to s by replacing a single occurrence of its lhs with its rhs; an
     * out-of-range number or an lhs absent from s throws IllegalArgumentException.
     */
    String transform(String s, int ruleno, boolean leftmost){
      if( ruleno<1 || ruleno>list.size() ) {
	throw new IllegalArgumentException();
      }

      // ruleno is 1,2,...

      String[] pair = (String[])list.get(ruleno-1);
      String lhs = pair[0];
      String rhs = pair[1];

      // Example: s="aBSc", rule S -> abc, leftmost: pos=2, giving "aB" + "abc" + "c" = "aBabcc";
      // when there are several occurrences the flag picks the first or the last.
      int pos = leftmost ? s.indexOf(lhs) : s.lastIndexOf(lhs);
      if( pos<0 ){
	throw new IllegalArgumentException(lhs + " not found");
      }
      StringBuffer sb = new StringBuffer();
      sb.append(s.substring(0,pos));
      sb.append(rhs);
      sb.append(s.substring(pos+lhs.length()));
      return sb.toString();
    }

    /**
     * Returns, in ascending order, the 1-based numbers of every rule whose lhs occurs in s; an
     * empty s yields an empty array and null throws. For "aBSc" with the demo rules this is {1,
     * 2}, since only S occurs. The leftmost flag cannot change the result, because indexOf and
     * lastIndexOf both find an lhs exactly when it occurs.
     */
    int[] getRuleNumbers(String s, boolean leftmost){
      if( s == null ) {
	throw new IllegalArgumentException();
      }
      if( s.length() <= 0 ){
	return new int[0];
      }
      // n is 0,1,...
      List nlist = new ArrayList();
      for( int n=0; n<list.size(); n++ ){
	String[] pair = (String[])list.get(n);

	int index = leftmost ? s.indexOf(pair[0]) : s.lastIndexOf(pair[0]);

	if( index >= 0 ){
	  nlist.add(new Integer(n));
	}
      }
      int[] array = new int[nlist.size()];
      for( int n=0; n<array.length; n++ ){
	array[n] = ((Integer)nlist.get(n)).intValue() + 1;
      }
      return array;
    }

    void print(PrintWriter out, int[] ruleno, String indent){
      for( int n=0; n<ruleno.length; n++ ){
	print(out,ruleno[n],indent);
      }
    }
    void print(PrintWriter out, String indent){
      out.println(indent + "P = {");
      for( int n=0; n<list.size(); n++ ){
	print(out,n+1,indent+"  ");
      }
      out.println(indent + "}");
    }
    /**
     * Prints one rule as "[n] lhs → rhs", showing an empty rhs as the epsilon symbol; ruleno must
     * lie in 1..size or list.get throws.
     */
    void print(PrintWriter out, int ruleno, String indent){
      // ruleno is 1,2,...
      String[] pair = (String[])list.get(ruleno-1);
      StringBuffer sb = new StringBuffer();
      sb.append(indent).append("[").append(ruleno).append("] ");
      sb.append(pair[0]).append(" ").append(FARROW).append(" ");
      sb.append(pair[1].length()<=0?EPSILON:pair[1]);
      out.println(sb.toString());
    }

    /**
     * Single-line form such as "P = { S -> aBSc, S -> abc }", using the ASCII arrow, whereas print
     * uses the arrow symbol.
     */
    public String toString(){
      StringBuffer sb = new StringBuffer("P = {");
      for( int n=0; n<list.size(); n++ ){
	if( n > 0 ) sb.append(",");
	String[] pair = (String[])list.get(n);
	sb.append(" ").append(pair[0]);
	sb.append(" ").append(ARROW).append(" ");
	sb.append(pair[1].length()<=0?EPSILON:pair[1]);
      }
      return sb.append(" }").toString();
    }
  }

  /**
   * Every check runs before any field is assigned, so a failing input throws
   * IllegalArgumentException and no partly built grammar exists. N and T must be non-empty, free
   * of duplicates and disjoint, and S must be one character of N.
   */
  public FormalGrammar(String nterms, String terms, 
		       String[] rules, String start, boolean verbose){

    this.verbose = verbose;

    if( nterms==null || nterms.length()<=0 ){
      throw new IllegalArgumentException(INVAL_N + ": " + nterms);
    }
    if( terms==null || terms.length()<=0 ){
      throw new IllegalArgumentException(INVAL_T + ": " + terms);
    }

    if( !checkSymbols(nterms,terms) ){
      throw new IllegalArgumentException(INVAL_NT);
    }
    if( start==null || start.length()!=1 || nterms.indexOf(start)<0 ){
      throw new IllegalArgumentException(INVAL_S + ": " + start);
    }

    //--- rules[] = { "S -> aSc", "S -> abc", "aB -> Ba", "bB -> Bb" };

    Rule newrule = new Rule();

    // Each rule text is split at the first "->", or failing that at the first space, then at the
    // first tab; "S  -> aBSc" splits at index 3 into lhs "S" and rhs "aBSc". A text with no
    // separator throws.
    for( int n=0; n<rules.length; n++ ){
      String s = rules[n].trim();
      String sep = ARROW;
      int pos = s.indexOf(sep);
      if( pos<0 ){
	sep = " ";
	pos = s.indexOf(" ");
	if( pos < 0 ){
	  sep = "\t";
	  pos = s.indexOf("\t");
	}
      }
      if( pos < 0 ){
	throw new IllegalArgumentException(INVAL_P + ": " + s);
      }
      String lhs = s.substring(0,pos).trim();
      if( !checkLhs(lhs,nterms,terms) ){
	throw new IllegalArgumentException(INVAL_LHS + ": " + lhs);
      }
      // checkRhs rejects an empty rhs, so an empty production has to be written as the epsilon
      // symbol.
      String rhs = s.substring(pos+sep.length()).trim();
      if( !checkRhs(rhs,nterms,terms) ){
	throw new IllegalArgumentException(INVAL_RHS + ": " + rhs);
      }
      newrule.add(lhs,rhs);
    }

    //--- all grammar checks OK

    this.nonterminalSymbols = nterms.toCharArray();
    this.terminalSymbols = terms.toCharArray();
    this.productionRules = newrule;
    this.startSymbol = start;
  }
  /**
   * Index 0 of both symbol arrays is read without a guard; the constructor's non-empty checks keep
   * that index in range.
   */
  public String toString(){
    String eol = System.getProperty("line.separator");
    StringBuffer sb = new StringBuffer();
    sb.append("N = { ").append(nonterminalSymbols[0]);
    for( int n=1; n<nonterminalSymbols.length; n++ ){
      sb.append(", ").append(nonterminalSymbols[n]);
    }
    sb.append(" }").append(eol);

    sb.append("T = { ").append(terminalSymbols[0]);
    for( int n=1; n<terminalSymbols.length; n++ ){
      sb.append(", ").append(terminalSymbols[n]);
    }
    sb.append(" }").append(eol);

    sb.append(productionRules.toString()).append(eol);

    sb.append("S = ").append(startSymbol);

    return sb.toString();
  }
  public void printFormalGrammar(PrintWriter out, String indent){
    out.print(indent + "N = { " + nonterminalSymbols[0]);
    for( int n=1; n<nonterminalSymbols.length; n++ ){
      out.print(", " + nonterminalSymbols[n]);
    }
    out.println(" }");

    out.print(indent + "T = { " + terminalSymbols[0]);
    for( int n=1; n<terminalSymbols.length; n++ ){
      out.print(", " + terminalSymbols[n]);
    }
    out.println(" }");

    productionRules.print(out,indent);

    out.println(indent + "S = " + startSymbol);
  }

  public String getStartSymbol(){
    return startSymbol;
  }

  public int[] getRuleNumbers(String s, boolean leftmost){
    return productionRules.getRuleNumbers(s, leftmost);
  }
  public void printRules(PrintWriter out, int[] ruleno, String indent){
    productionRules.print(out,ruleno,indent);
  }

  public String transform(String s, int ruleno, boolean leftmost){
    return productionRules.transform(s, ruleno, leftmost);
  }
  /**
   * Collects distinct terminal strings breadth first, so strings from shorter derivations come
   * first. The result can hold more than count entries, because every new child of the last
   * expanded node is added before the limit is checked again. When out is non-null the tree is
   * printed down to maxlevel.
   */
  public TreeNode[] derive(int count, boolean leftmost, PrintWriter out, int maxlevel){

    //--- create a set of strings that are derived from FormalGrammar

    List list = new ArrayList();

    TreeNode root = createTree(startSymbol, list, count, leftmost);

    if( out != null ){
      root.print(out,maxlevel);
    }

    return (TreeNode[])list.toArray(new TreeNode[list.size()]);
  }

  /**
   * Nodes are taken from the front of the queue and their children are appended to the back. The
   * loop ends only when the queue is empty or list holds at least count entries. The reported node
   * count excludes the root.
   */
  private TreeNode createTree(String startSymbol, List list, int count, boolean leftmost){

    LinkedList queue = new LinkedList();
    Set set = new HashSet();

    TreeNode root = new TreeNode(startSymbol);
    queue.addLast(root);

    int nnodes = 0;
    while( queue.size() > 0 && list.size() < count ){
      TreeNode node = (TreeNode)queue.removeFirst();
      //--- enqueue all of the children of node
      nnodes += addChildren(node,queue,set,list,leftmost);
    }
    if( verbose ){
      System.err.println("# node count=" + nnodes);
    }
    return root;
  }
  /**
   * Creates one child per applicable rule, in rule-number order, and returns how many it created.
   * A result already in set is dropped, so apart from the root's string, which set never receives,
   * no string gets a second node.
   */
  private int addChildren(TreeNode parent, LinkedList queue, 
			  Set set, List list, boolean leftmost){
    String s = parent.getString();

    int[] array = productionRules.getRuleNumbers(s,leftmost);

    int nchildren = 0;
    for( int n=0; n<array.length; n++ ){
      int ruleno = array[n];
      String result = productionRules.transform(s,ruleno,leftmost);

      if( !set.contains(result) ){
	set.add(result);
	// Leaf children are still queued, but every lhs contains a nonterminal (checkLhs), so no rule
	// matches a leaf's string and it never gets children.
	boolean leaf = !hasNonterminal(result);
	TreeNode child = new TreeNode(parent,result,ruleno,leaf);
	queue.addLast(child);
	if( leaf && !containsNode(list,child) ){
	  list.add(child);
	}
	nchildren++;
      }
    }

    return nchildren;
  }
  private boolean containsNode(List list, TreeNode node){
    String s = node.getString();
    for( int n=0; n<list.size(); n++ ){
      if( s.equals(((TreeNode)list.get(n)).getString()) ){
	return true;
      }
    }
    return false;
  }
  /**
   * True when any character of s belongs to N; this is what marks a derived string as a finished
   * result.
   */
  private boolean hasNonterminal(String s){
    for( int n=0; n<s.length(); n++ ){
      char c = s.charAt(n);
      for( int i=0; i<nonterminalSymbols.length; i++ ){
	if( c == nonterminalSymbols[i] ) return true;
      }
    }
    return false;
  }

  /**
   * Rejects a character repeated within N or within T, found by searching again after its own
   * position, and any character present in both. N="SB", T="abc" passes; T="aba" fails on the
   * second a.
   */
  private boolean checkSymbols(String nterms, String terms){

    //--- check duplicated symbol (including non-alphabet char)

    for( int n=0; n<nterms.length()-1; n++ ){
      if( nterms.indexOf(nterms.charAt(n),n+1) >= 0 ){
	return false;
      }
    }
    for( int n=0; n<terms.length()-1; n++ ){
      if( terms.indexOf(terms.charAt(n),n+1) >= 0 ){
	return false;
      }
    }
    //--- check whether non-terminal or terminal symbol

    for( int n=0; n<nterms.length(); n++ ){
      if( terms.indexOf(nterms.charAt(n)) >= 0 ){
	return false;
      }
    }
    return true;
  }
  /**
   * Accepts a non-empty lhs made only of N and T characters with at least one from N: "Ba" passes,
   * "ab" fails for lack of a nonterminal, "Bx" fails on x.
   */
  private boolean checkLhs(String lhs, String nterms, String terms){

    if( lhs.length() <= 0 ){
      return false;
    }

    int ntcount = 0;
    for( int n=0; n<lhs.length(); n++ ){
      int c = lhs.charAt(n);
      int ntpos = nterms.indexOf(c);
      if( ntpos < 0 ){
	if( terms.indexOf(c) < 0 ){
	  return false;
	}
      } else {
	ntcount++;
      }
    }
    return ntcount > 0 ? true : false;
  }
  /**
   * Requires every rhs character to be in N or T, except that the lone epsilon symbol is accepted;
   * an empty rhs is rejected.
   */
  private boolean checkRhs(String rhs, String nterms, String terms){
    if( rhs.length() <= 0 ){
      return false;
    }
    if( rhs.equals(EPSILON) ){
      return true;
    }
    for( int n=0; n<rhs.length(); n++ ){
      int c = rhs.charAt(n);
      if( nterms.indexOf(c) < 0 && terms.indexOf(c) < 0 ){
	return false;
      }
    }
    return true;
  }
  /**
   * Derives about ten strings from S with S -> aBSc | abc, Ba -> aB, Bb -> bb, rewriting leftmost,
   * and prints them; "abc" comes first as the child of the root made by rule 2.
   */
  public static void main(String[] argv)throws IOException {
    String nterms = "SB";
    String terms = "abc";
    String[] rules = {
      "S  -> aBSc",
      "S  -> abc",
      "Ba -> aB",
      "Bb -> bb" };
    String start = "S";
    int count = 10;
    FormalGrammar fg = new FormalGrammar(nterms,terms,rules,start,true);
    TreeNode[] array = fg.derive(count,true,null,0);
    for( int n=0; n<array.length; n++ ){
      System.out.println(array[n].getString());
    }
  }
}
