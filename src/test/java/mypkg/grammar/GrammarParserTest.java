/*
 * Tests GrammarParser on text with N, T, P and S sections. main, given a file path, prints the
 * parsed grammar in compact form with its rules numbered from 1. parse throws an
 * IllegalArgumentException on a syntax fault and returns false when the input ends before the
 * grammar is complete.
 */
package mypkg.grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GrammarParserTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void mainPrintsSectionsOfFile() throws Exception {
    File f = tmp.newFile("g.txt");
    Files.write(f.toPath(), FormalGrammarMainTest.GRAMMAR.getBytes(StandardCharsets.UTF_8));
    PrintStream out = System.out;
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    try {
      System.setOut(new PrintStream(bout, true, "UTF-8"));
      GrammarParser.main(new String[] { f.getPath() });
    } finally {
      System.setOut(out);
    }
    // Braces and spaces are dropped, each set becomes a string of its symbols, and each
    // alternative after | becomes its own numbered rule.
    assertEquals("N=SB\nT=abc\n[1] S->aBSc\n[2] S->abc\n[3] Ba->aB\n[4] Bb->bb\nS=S\n",
      bout.toString("UTF-8"));
  }

  @Test
  public void syntaxErrorsAreThrown() throws Exception {
    // Each pair holds the grammar text and the exact message expected from parse.
    String[][] cases = {
      { "N = { S }\nN = { A }", "duplicated N" },
      { "X = { S }", "undefined keyword: \"X\"" },
      { "N = { S; A }", "invalid syntax: \";\"" },
      { "S = SB", "invalid symbol: \"SB\"" },
    };
    for (String[] c : cases) {
      try {
        new GrammarParser(c[0]).parse();
        fail(c[0]);
      } catch (IllegalArgumentException e) {
        assertEquals(c[1], e.getMessage());
      }
    }
  }

  @Test
  public void incompleteInputGivesFalse() throws Exception {
    // An unclosed P section and a grammar with only N, followed by a -- comment, both return false
    // rather than throwing.
    assertFalse(new GrammarParser("N = { S }\nT = { a }\nP = { S -> a").parse());
    assertFalse(new GrammarParser("N = { S }  -- only N").parse());
  }
}
