/*
 * Reads a textual grammar definition and extracts the four parts that FormalGrammar's constructor
 * takes: N and T as concatenated symbol strings, P as "lhs->rhs" rule texts, and S as one letter.
 * parse drives a hand-written tokenizer. nextChar skips blanks and line comments, getToken groups
 * letters into words and recognises metacharacters and the arrow, and a one-token pushback slot
 * lets getLhs and getRhs stop at a delimiter without consuming it. Sections may come in any order,
 * and reading stops as soon as all four are present.
 */
package mypkg.grammar;

import java.io.FileReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/*
 * Parses a grammar written as
 *   N = { S, B }
 *   T = { a, b, c }
 *   P = { S -> aBSc | abc, Ba -> aB, Bb -> bb }
 *   S = S
 * Text after "--" up to the end of the line is a comment.
 */
public class GrammarParser {

  /**
   * A one-character unread is enough here: each unread character is read again before any further
   * unread happens.
   */
  private PushbackReader in;

  private String nterms; 
  private String terms; 
  private String[] rules; 
  private String start;

  /**
   * Token that getToken returns before reading more input; it holds at most one token, set when
   * getLhs or getRhs stops at a delimiter.
   */
  private String pbtoken;

  private static final String LineComment = "--";

  private static final String ARROW = "->";
  private static final String FARROW = "\u2192";

  /**
   * Characters that always form a one-character token; the arrow symbol is one of them, while the
   * two-character "->" is matched separately.
   */
  private static final String METACHARS = "={,}|\u03b5" + FARROW;

  private static final String INVAL = "invalid syntax";
  private static final String INVALSYM = "invalid symbol";
  private static final String INVALCHAR = "invalid character";
  private static final String INVALKWD = "undefined keyword";

  private static final String DUP_N = "duplicated N";
  private static final String DUP_T = "duplicated T";
  private static final String DUP_P = "duplicated P";
  private static final String DUP_S = "duplicated S";

  private static final String UEXPEOF = "unexpected EOF";

  public GrammarParser(Reader r){
    in = r instanceof PushbackReader ? (PushbackReader)r : new PushbackReader(r);
  }
  public GrammarParser(String s){
    this(new StringReader(s));
  }

  /**
   * Returns true once N, T, P and S have each been read, leaving later input unread. Reaching end
   * of input first gives false, and so does an unexpected-EOF error. Other syntax errors, repeated
   * sections and unknown keywords throw IllegalArgumentException.
   */
  public boolean parse()throws IOException {

    init();

    try {

      while( !done() ){

	String token = getToken();

	if( token == null ) break;

	if( token.equals("N") ){
	  if( nterms != null ) error(DUP_N);
	  nterms = parseSymbols();
	} else if( token.equals("T") ){
	  if( terms != null ) error(DUP_T);
	  terms = parseSymbols();
	} else if( token.equals("S") ){
	  if( start != null ) error(DUP_S);
	  start = parseStartSymbol();
	} else if( token.equals("P") ){
	  if( rules != null ) error(DUP_P);
	  rules = parseRules();
	} else {
	  error(INVALKWD,token);
	}
      }

    } catch( IllegalArgumentException e ){

      // Only the bare UEXPEOF message from error(String) matches here; messages with an argument
      // appended are rethrown.
      if( UEXPEOF.equals(e.getMessage()) ){
	return false;
      }
      throw e;
    }

    return done();
  }

  public String getNonterminalSymbols(){
    return nterms;
  }
  public String getTerminalSymbols(){
    return terms;
  }
  public String[] getProductionRules(){
    return rules;
  }
  public String getStartSymbol(){
    return start;
  }

  private void init(){
    start = null;
    terms = null;
    nterms = null;
    rules = null;
  }
  private boolean done(){
    return nterms != null && terms != null && rules != null && start != null;
  }
  private String parseStartSymbol()throws IOException {
    if( !"=".equals(getToken()) ){
      error(INVAL);
    }
    //--- the next token is start symbol

    String token = getToken();

    if( token == null ){
      error(UEXPEOF);
    }
    if( token.length() != 1 || !isAlpha(token.charAt(0)) ){
      error(INVALSYM,token);
    }
    return token;
  }
  /**
   * Parses "= { x, y, ... }" and concatenates the tokens, so "N = { S, B }" yields "SB"; a
   * multi-letter word contributes all of its letters.
   */
  private String parseSymbols()throws IOException {

    if( !"=".equals(getToken()) || !"{".equals(getToken()) ){
      error(INVAL);
    }

    StringBuffer sb = new StringBuffer();
    while( true ) {
      String token = getToken();

      if( token == null ){
	error(UEXPEOF);
      }
      sb.append(token);

      String next = getToken();

      if( next == null ){
	error(UEXPEOF);
      }
      if( next.equals("}") ){
	break;
      }
      if( !next.equals(",") ){
	error(INVAL,next);
      }
    }
    return sb.toString();
  }

  /**
   * Each alternative after | becomes its own rule text with the same lhs, so "S -> aBSc | abc, Ba
   * -> aB" gives "S->aBSc", "S->abc" and "Ba->aB". Either arrow is accepted, and the stored text
   * always uses "->".
   */
  private String[] parseRules()throws IOException {

    if( !"=".equals(getToken()) || !"{".equals(getToken()) ){
      error(INVAL);
    }

    List list = new ArrayList();

    while( true ){

      String lhs = getLhs();
      String arrow = getToken();
      String rhs = getRhs();
      String sep = getToken();

      if( lhs == null || arrow == null || rhs == null || sep == null ){
	error(UEXPEOF);
      }
      if( !arrow.equals(ARROW) && !arrow.equals(FARROW) ){
	error(INVAL,arrow);
      }
      list.add(lhs+ARROW+rhs);
      while( sep.equals("|") ){
	rhs = getRhs();
	sep = getToken();
	if( rhs == null || sep == null ){
	  error(UEXPEOF);
	}
	list.add(lhs+ARROW+rhs);
      }

      // now the lhs=xxx is not evaluated
      // it is determined by ',' or '}' after '|'s

      if( sep.equals("}") ){
	break;
      }
      if( !sep.equals(",") ){
	error(INVAL,sep);
      }
    }

    return (String[])list.toArray(new String[list.size()]);
  }

  /**
   * Concatenates tokens up to the arrow and pushes the arrow back for parseRules; blanks never
   * reach here, so "B a ->" yields "Ba".
   */
  private String getLhs()throws IOException {
    //--- skip preceeding white space characters
    //--- and get lhs exp of production rule

    StringBuffer sb = new StringBuffer();
    while( true ){
      String token = getToken();

      if( token == null ){
	error(UEXPEOF);
      }
      if( token.equals(ARROW) || token.equals(FARROW) ){
	pushback(token);
	break;
      }
      sb.append(token);
		
    }
    return sb.toString();
  }

  /**
   * Concatenates tokens up to |, comma or }, which is pushed back; a delimiter right after the
   * arrow yields an empty rhs, which FormalGrammar's constructor then rejects.
   */
  private String getRhs()throws IOException {
    //--- skip preceeding white space characters
    //--- and get rhs exp of production rule

    StringBuffer sb = new StringBuffer();
    while( true ){
      String token = getToken();

      if( token == null ){
	error(UEXPEOF);
      }
      if( token.equals("|") || token.equals(",") || token.equals("}") ){
	pushback(token);
	break;
      }
      sb.append(token);
    }
    return sb.toString();
  }

  /**
   * Checks in this order: a pushed-back token, end of input (null), a metacharacter, the arrow,
   * any other non-letter as a single character, and otherwise the longest run of ASCII letters.
   */
  private String getToken()throws IOException {

    if( pbtoken != null ){
      String token = pbtoken;
      pbtoken = null;

      return token;
    }

    int c = nextChar();

    if( c < 0 ) {
      return null;
    }

    if( METACHARS.indexOf(c) >= 0 ){
      return String.valueOf((char)c);
    }

    // nextChar hands back '-' only when the following character is not another '-' and unreads
    // that character, so "->" becomes ARROW here and a lone '-' becomes its own token.
    if( c == ARROW.charAt(0) ){
      if( (c = in.read()) == ARROW.charAt(1) ){
	return ARROW;
      }

      in.unread(c);
      return String.valueOf(ARROW.charAt(0));
    }

    if( !isAlpha(c) ){
      return String.valueOf((char)c);
    }

    StringBuffer sb = new StringBuffer(String.valueOf((char)c));
    while( (c = in.read()) >= 0 ){
      if( !isAlpha(c) ){
	in.unread(c);
	break;
      }
      sb.append((char)c);
    }
    return sb.toString();
  }
  private void pushback(String token){
    pbtoken = token;
  }
  /**
   * Returns the next character that is neither a blank nor inside a "--" line comment, or -1 at
   * end of input. A comment ends at CR or LF; that line break is then skipped as a blank.
   */
  private int nextChar()throws IOException {
    // skip white space characters

    int lclen = LineComment.length();
    if( lclen < 1 || lclen > 2 ){
      throw new IllegalStateException("comment mark length > 2");
    }

    int c = -1;
    while( (c = in.read()) >= 0 ){
      if( isBlank(c) ) continue;
      if( c == LineComment.charAt(0) ){
	if( lclen == 2 ){
	  int c2 = in.read();
	  if( c2 < 0 ){
	    return c;
	  }
	  if( c2 != LineComment.charAt(1) ){
	    in.unread(c2);
	    return c;
	  }
	}
	// skip if it is comment line
	while( (c = in.read()) >= 0 ){
	  if( c == 0x0d || c == 0x0a ) break;
	}
	// now c = eol (or EOF)
      } else {
	return c;
      }
    }
    // if c = EOF = -1
    return -1;
  }
  private boolean isAlpha(int c){
    return ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z');
  }
  private boolean isBlank(int c){
    return c == ' ' || c == 0x09 || c == 0x0d || c == 0x0a;
  }
  private void error(String s){
    throw new IllegalArgumentException(s);
  }
  private void error(String s, String arg){
    throw new IllegalArgumentException(s + ": \"" +  arg + "\"");
  }

  /**
   * Parses the file named by the first argument, throws the unexpected-EOF error when parse
   * returns false, and prints N, T, each numbered rule and S.
   */
  public static void main(String[] argv) throws IOException {

    Reader r = new FileReader(argv[0]);

    GrammarParser parser = new GrammarParser(r);
    if( !parser.parse() ) parser.error(UEXPEOF);

    System.out.println("N=" + parser.getNonterminalSymbols());
    System.out.println("T=" + parser.getTerminalSymbols());

    String[] rules = parser.getProductionRules();
    for( int n=0; n<rules.length; n++ ){
      System.out.println("[" + (n+1) + "] " + rules[n]);
    }

    System.out.println("S=" + parser.getStartSymbol());
  }
}
