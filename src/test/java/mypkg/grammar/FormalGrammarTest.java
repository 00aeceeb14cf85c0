/*
 * Tests FormalGrammar directly. main runs a built-in grammar and prints the strings a^n b^n c^n
 * for n from 1 to 10. The constructor takes the non-terminals, the terminals, the rules and the
 * start symbol, and refuses a bad one with an IllegalArgumentException. transform rewrites one
 * match of a rule, either the leftmost or the rightmost.
 */
package mypkg.grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FormalGrammarTest {

  private static final String[] RULES = { "S -> aBSc", "S -> abc", "Ba -> aB", "Bb -> bb" };

  @Test
  public void mainPrintsTenStringsOfExample() throws Exception {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    try {
      System.setOut(new PrintStream(bout, true, "UTF-8"));
      // stderr goes to a discarded buffer, so only stdout lines are counted.
      System.setErr(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
      FormalGrammar.main(new String[0]);
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    // split drops the trailing empty string left by the final newline, so ten printed lines give
    // exactly ten entries.
    String[] lines = bout.toString("UTF-8").split("\n");
    assertEquals(10, lines.length);
    for (int n = 0; n < 10; n++) {
      assertEquals("a".repeat(n + 1) + "b".repeat(n + 1) + "c".repeat(n + 1), lines[n]);
    }
  }

  @Test
  public void invalidGrammarsAreRefused() {
    // Each row holds the non-terminals, terminals, rules, start symbol and expected message; "SS"
    // repeats a symbol and "abcB" puts B in both sets.
    Object[][] cases = {
      { "SS", "abc", RULES, "S", "invalid terminal symbol or non-terminal symbol" },
      { "SB", "abcB", RULES, "S", "invalid terminal symbol or non-terminal symbol" },
      { "SB", "abc", RULES, "A", "invalid start symbol: A" },
      { "SB", "abc", new String[] { "ab -> S" }, "S", "invalid lhs: ab" },
      { "SB", "abc", new String[] { "S -> aXc" }, "S", "invalid rhs: aXc" },
      { "SB", "abc", new String[] { "Sabc" }, "S", "invalid rule: Sabc" },
    };
    for (Object[] c : cases) {
      try {
        new FormalGrammar((String)c[0], (String)c[1], (String[])c[2], (String)c[3], false);
        // fail throws an AssertionError, which the catch below does not catch, so a constructor
        // that accepts bad input fails the test with the expected message as its text.
        fail((String)c[4]);
      } catch (IllegalArgumentException e) {
        assertEquals(c[4], e.getMessage());
      }
    }
  }

  @Test
  public void transformRewritesLeftmostOrRightmost() {
    FormalGrammar fg = new FormalGrammar("SB", "abc", RULES, "S", false);
    // Index 3 selects Ba -> aB, which matches BaBa at positions 0 and 2; rewriting the leftmost
    // match gives aBBa and rewriting the rightmost gives BaaB.
    assertEquals("aBBa", fg.transform("BaBa", 3, FormalGrammar.LEFTMOST));
    assertEquals("BaaB", fg.transform("BaBa", 3, FormalGrammar.RIGHTMOST));
  }
}
