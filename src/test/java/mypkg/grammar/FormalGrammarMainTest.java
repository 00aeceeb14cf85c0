/*
 * Drives FormalGrammarMain.main end to end by swapping System.in, System.out and System.err for
 * in-memory streams and feeding it a scripted session: grammar text or a file path, then commands
 * such as d, D, i, a rule list, ?, e and q. The run helper restores the real streams in a finally
 * block and leaves stderr in the err field, so each assertion on err refers to the latest run
 * call. The options test also sets the treelevel system property and clears it afterwards, so the
 * other tests run without it.
 */
package mypkg.grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormalGrammarMainTest {

  /**
   * Also used by GrammarParserTest; its four productions are numbered [1] to [4] in the order
   * written, and traces such as <1,2,3,4> refer to those numbers.
   */
  static final String GRAMMAR
    = "N = { S, B }\nT = { a, b, c }\nP = { S -> aBSc | abc, Ba -> aB, Bb -> bb }\nS = S\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Overwritten by every run call; it is not updated if main throws, because the assignment comes
   * after the try block.
   */
  private String err;

  // Runs the program on piped input, so it shows no prompts; returns stdout and keeps stderr.
  private String run(String input, String... argv) throws Exception {
    // The originals are saved so the finally block can restore them even when main throws;
    // otherwise later tests would write into a dead buffer.
    InputStream in = System.in;
    PrintStream out = System.out;
    PrintStream errStream = System.err;
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ByteArrayOutputStream berr = new ByteArrayOutputStream();
    try {
      System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
      // Autoflush and UTF-8 are set so the non-ASCII output is complete and decodes correctly when
      // the buffers are read back below.
      System.setOut(new PrintStream(bout, true, "UTF-8"));
      System.setErr(new PrintStream(berr, true, "UTF-8"));
      FormalGrammarMain.main(argv);
    } finally {
      System.setIn(in);
      System.setOut(out);
      System.setErr(errStream);
    }
    err = berr.toString("UTF-8");
    return bout.toString("UTF-8");
  }

  private static int count(String s, String part) {
    // A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
    // occurrences; for example "x>\ny>\n" split on ">\n" gives three pieces, which counts 2.
    // Pattern.quote keeps any regex characters in part literal.
    return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void multiLineGrammarWithCommentDerives() throws Exception {
    // The grammar spans several lines and carries a trailing -- comment; "d 3" with a space asks
    // for three derived strings, each followed by the rules used.
    String out = run("N = { S, B }  -- non-terminals\nT = { a, b, c }\n"
      + "P = { S -> aBSc | abc,\n  Ba -> aB, Bb -> bb }\nS = S\nd 3\n");
    assertTrue(out.contains("    [4] Bb → bb\n"));
    assertTrue(out.contains("左側から置き換え"));
    assertTrue(out.endsWith(
      "abc <2>\naabbcc <1,2,3,4>\naaabbbccc <1,1,2,3,3,3,4,4>\n"));
  }

  @Test
  public void fileNameLoadsGrammar() throws Exception {
    File f = tmp.newFile("g.txt");
    Files.write(f.toPath(), GRAMMAR.getBytes(StandardCharsets.UTF_8));
    assertTrue(run(f.getPath() + "\nd1\n").endsWith("-\nabc <2>\n"));
  }

  @Test
  public void emptyLineReusesGrammarAndQuitEnds() throws Exception {
    // The empty line between the two d1 commands reuses the loaded grammar; after q, "foo" is
    // never read, so no error about it can appear.
    String out = run(GRAMMAR + "d1\n\nd1\nq\nfoo\n");
    assertEquals(2, count(out, "abc <2>"));
    assertFalse(err.contains("foo"));
  }

  @Test
  public void capitalDDerivesFromTheRight() throws Exception {
    String out = run(GRAMMAR + "D2\n");
    assertTrue(out.contains("右側から置き換え"));
    assertTrue(out.endsWith("abc <2>\naabbcc <1,2,3,4>\n"));
  }

  @Test
  public void ruleListReplaysDerivation() throws Exception {
    // Traced: rule 1 turns S into aBSc, rule 2 rewrites its S to give aBabcc, rule 3 turns Ba into
    // aB giving aaBbcc, and rule 4 turns Bb into bb giving aabbcc.
    String out = run(GRAMMAR + "<1,2,3,4>\n");
    assertTrue(out.endsWith("aBSc    [1] S → aBSc\naBabcc    [2] S → abc\n"
      + "aaBbcc    [3] Ba → aB\naabbcc    [4] Bb → bb\n"));
  }

  @Test
  public void interactAppliesChosenRules() throws Exception {
    // The "x" answer produces an invalid number error without ending the session; the later
    // numbers then select rules.
    String out = run(GRAMMAR + "i\nx\n\n2\n3\n4\n\ni\nq\n");
    assertTrue(err.contains("Error: invalid number"));
    assertTrue(out.contains("  [2] S → abc\n  [1] S → aBSc\n"));
    assertTrue(out.contains("  aBSc\n"));
    // the second interact stops at q before any step
    assertTrue(out.endsWith("  aabbcc\n  [1] S → aBSc\n  [2] S → abc\n"));
  }

  @Test
  public void guidedModeAfterGrammarError() throws Exception {
    // "x" is rejected as a grammar keyword, which switches to guided input; the script then
    // supplies the non-terminals, the terminals, rules split by an arrow, a space or a tab, an
    // empty line, the start symbol and d2.
    String out = run("x\nSB\nabc\nS -> aBSc\nS abc\nBa\taB\nBb bb\n\nS\nd2\n");
    assertTrue(err.contains("Error: undefined keyword: \"x\""));
    assertTrue(err.contains("■ガイダンスに従う入力モード"));
    assertTrue(out.endsWith("abc <2>\naabbcc <1,2,3,4>\n"));
  }

  @Test
  public void printedExamplesDerive() throws Exception {
    run("e\nq\n");
    // "e" prints the example grammars to stderr; everything from the first "--" is replayed as
    // input, and an empty stderr on the second run means every example was accepted.
    String examples = err.substring(err.indexOf("--"));
    String out = run(examples + "q\n");
    assertTrue(err, err.isEmpty());
    assertEquals(5, count(out, "文法\n"));
    assertTrue(out.contains("\n <2>\n"));
    assertTrue(out.contains("\naa <1,2,4,7,7,8>\n"));
  }

  @Test
  public void options() throws Exception {
    // -n 3 makes a bare d print three derived lines.
    assertEquals(3, count(run(GRAMMAR + "d\n", "-n", "3"), ">\n"));
    run(GRAMMAR + "d1\n", "-v");
    assertTrue(err.startsWith("# node count="));
    // With treelevel set to 2, the derivation tree is printed, and branches deeper than level 2
    // end in a #BREAK marker.
    System.setProperty("treelevel", "2");
    try {
      String out = run(GRAMMAR + "d2\n");
      assertTrue(out.contains("# tree\nS\n  aBSc [1]\n"));
      assertTrue(out.contains("      #BREAK(level>2)\n"));
    } finally {
      System.clearProperty("treelevel");
    }
    // An unknown option prints the usage text to stderr.
    run("", "-x");
    assertTrue(err.startsWith("[Usage] java mypkg.grammar.FormalGrammarMain"));
  }

  @Test
  public void questionMarkPrintsHelpAndReadsAgain() throws Exception {
    String out = run("?\n" + GRAMMAR + "?\nd1\n");
    assertTrue(err.contains("最初の入力が example または e の場合は文法の例を出力する."));
    assertTrue(err.contains("deriveまたはinteractを指定する. 空行はderiveとみなす."));
    assertTrue(out.endsWith("abc <2>\n"));
  }

  @Test
  public void commandErrorsAskAgain() throws Exception {
    // An unknown command and a non-numeric count each print an error and prompt again, so the
    // final d1 still derives.
    String out = run(GRAMMAR + "foo\nd x\nd1\n");
    assertTrue(err.contains("Error: undefined command: \"foo\""));
    assertTrue(err.contains("Error: invalid count"));
    assertTrue(out.endsWith("abc <2>\n"));
  }
}
