/*
 * Reads a formal grammar from standard input and then runs commands that generate sentences from
 * it. The grammar can be typed inline, loaded from a file, or entered field by field. main parses
 * the -v and -n options and decides whether to show prompts, then hands control to doit, which
 * alternates between getFormalGrammar and getCommand/execute until quit or end of input. Every
 * read goes through input, which turns end of input into EOFException; callers catch it to finish
 * quietly. Results go to standard output, while prompts, help and errors go to standard error, and
 * the current grammar is kept between rounds so an empty grammar line reuses it.
 */
package mypkg.grammar;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
  指定された文法を満たす文字列を複数個生成する.<br>
  <ul>
  <li><pre><code>   使用法 : java mypkg.grammar.FormalGrammarMain [-v] [-n level]</code></pre></li>
  <li><pre><code>   -v: デバッグ情報の出力</code></pre></li>
  </ul>
*/
public class FormalGrammarMain {

  /**
   * Default number of sentences for derive when the command gives no number; main sets it from -n,
   * or 5 when -n is absent.
   */
  private final int defcount;  // 文を作る個数の目安
  /**
   * True when standard input had nothing ready at startup; it controls prompt text, the opening
   * description and the "continue" prompt.
   */
  private final boolean prompt;
  private final boolean verbose;
  /**
   * Taken from the treelevel system property; a value of 0 or less turns off collecting tree
   * output in derive.
   */
  private final int maxlevel;  // 文の木構造を表示する場合の深さ

  private static final String LISTSTART = "<";
  private static final String LISTEND = ">";
  private static final String LISTDELIM = ",";
  private static final String LISTEXAMPLE
    = LISTSTART + "1" + LISTDELIM + "1" + LISTDELIM + "2" + LISTEND;
  private static final String INDENT = "  ";
  /**
   * Joins continued grammar lines so the parser still sees the line breaks between them.
   */
  private static final String eol = System.getProperty("line.separator");
  private static final String GRPROMPT = "grammar";
  private static final String CMDPROMPT = "derive or interact";
  private static final String INTPROMPT = "number or quit";
  private static final String N_PROMPT = "非終端記号";
  private static final String T_PROMPT = "終端記号";
  private static final String P_PROMPT = "生成規則";
  private static final String S_PROMPT = "開始記号";

  /**
   * Each help array is printed by input when "?" is typed at the matching prompt; GrHelp and
   * CmdHelp are also printed by printDescription.
   */
  private static final String[] GrHelp = {
    "最初の入力が example または e の場合は文法の例を出力する."
    , "最初の入力が quit または q の場合は終了要求とみなす."
    , "最初の入力が空行入力の場合は前回と同じ文法を使用する."
    , "最初の入力が存在するファイル名の場合はそのファイルから文法を取得する."
    , "上記以外は文字列による文法とみなして入力(一般に複数行)を解釈する."
    , "  例"
    , "    N = { S, B }"
    , "    T = { a, b, c }"
    , "    P = { S -> aBSc, S -> abc, Ba -> aB, Bb -> bb }"
    , "    S = S"
    , "      ここで N: 非終端記号, T: 終端記号, P: 生成規則, S: 開始記号"
    , "文法入力時にエラーを検出したらガイダンスに従う入力へ移行する."
  };

  private static final String[] GrHelp_N = {
    "非終端記号は大文字１文字でありそれを連結して指定すること."
    , "  例 SABC"
    , "q または空行の場合はこの入力モードを終了する."
  };

  private static final String[] GrHelp_T = {
    "終端記号は小文字１文字でありそれを連結して指定すること."
    , "  例 abcd"
  };

  private static final String[] GrHelp_P = {
    "生成規則は 左辺 -> 右辺 の形式で与えること. 空行で終了となる."
    , "  例 S -> aBSc"
    , "q の場合はこの入力モードを終了する."
  };

  private static final String[] GrHelp_S = {
    "開始記号は非終端記号の中の１文字を指定すること."
    , "  例 S"
    , "q または空行の場合はこの入力モードを終了する."
  };

  private static final String[] CmdHelp = {
    "deriveまたはinteractを指定する. 空行はderiveとみなす."
    , "deriveは最終結果を５個出力する. 数値を指定すると個数を変更可能."
    , "deriveの出力は終端記号のみの文字列と適用された生成規則番号のリストである."
    , "  出力例"
    , "    aaabbb <1,1,2>"
    , "interactは置き換え可能な生成規則を対話的に選びながら１ステップずつ進める."
    , "置き換えは最も左側に対して行うが d または i を大文字にすると最も右側に"
    , "対して行う."
    , "生成規則番号を,で区切って後述の例4のように与えると導出過程を出力する."
    , "この文字列はderiveの結果をコピーすると簡単に入力できる."
    , "  例1  derive    (省略形 d)"
    , "  例2  derive 10 (省略形 d 10)"
    , "  例3  interact  (省略形 i)"
    , "  例4  <1,1,2>"
    , "  例5  Derive    (省略形 D)"
    , "  例6  Derive 10 (省略形 D 10)"
    , "  例7  Interact  (省略形 I)"
  };

  private static final String[] IntHelp = {
    "  生成規則番号か q(中止) を指定可能."
    , "  生成規則番号を指定すると一度だけその規則による置き換えを行って再び番号"
    , "  入力待ちとなる. 空行は最初の規則が選ばれたものと解釈する."
    , "  終端記号のみとなった場合は自動的にこの状態を終了する."
  };

  /**
   * Printed by printExamples whenever the grammar prompt gets an input starting with 'e'.
   */
  private static final String[] Examples = {
    "-- 正規文法 (regular grammar)"
    , "-- a**m・b**n (a**n は a の n 個連結を表す)"
    , "N = { S, A }"
    , "T = { a, b }"
    , "P = { S -> aS, S -> aA, A -> bA, A -> b }"
    , "S = S"
    , ""
    , "-- 文脈自由文法 (context free grammar) その１"
    , "-- a**n・b**n (a**n は a の n 個連結を表す)"
    , "N = { S }"
    , "T = { a, b }"
    , "P = { S -> aSb | ε }  -- 空文字列を生成可能"
    , "S = S"
    , ""
    , "-- 文脈自由文法 (context free grammar) その２"
    , "-- 四則演算の数式を生成 (変数は x, y, z のみ.)"
    , "N = { S }"
    , "T = { x, y, z, +, -, *, /, (, ) }"
    , "P = { S -> x | y | z | S + S | S - S | S * S | S / S | (S) }"
    , "S = S"
    , ""
    , "-- 文脈依存文法 (context sensitive grammar)"
    , "-- a**n・b**n・c**n (a**n は a の n 個連結を表す)"
    , "N = { S, B }"
    , "T = { a, b, c }"
    , "P = { S -> aBSc, S -> abc, Ba -> aB, Bb -> bb }"
    , "S = S"
    , ""
    , "-- 句構造文法 (phrase structure grammar)"
    , "-- a が 2 の巾乗個連結された言語"
    , "N = { S, A, B, C, D, E }"
    , "T = { a }"
    , "P = {"
    , "      S  -> ACaB,"
    , "      Ca -> aaC,"
    , "      CB -> DB,"
    , "      CB -> E,"
    , "      aD -> Da,"
    , "      AD -> AC,"
    , "      aE -> Ea,"
    , "      AE -> ε"
    , "    }"
    , "S = S"
  };

  //-----------------------------------------
  /**
    エントリポイント.<br>
  */
  public static void main(String[] argv) throws IOException {
    boolean verbose = false;
    int count = 5;
    int n;

    // Scanning stops at the first argument that is not an option. "-n10" takes "10" from the same
    // argument and "-n 10" takes the next one; a trailing "-n" breaks with n still pointing at it,
    // so usage is printed.
    for (n = 0; n < argv.length; n++) {
      String s = argv[n];
      if (s.equals("-v")) {
        verbose = true;
      } else if (s.startsWith("-n")) {
        String val = s.substring(2);
        if (val.length() <= 0) {
          if (n + 1 < argv.length) {
            n++;
            val = argv[n];
          } else {
            break;
          }
        }
        // A non-numeric value makes parseInt throw NumberFormatException.
        count = Integer.parseInt(val);
      } else {
        break;
      }
    }
    // Reaching here with n below the argument count means an argument was not understood.
    if (n < argv.length) {
      String name = FormalGrammarMain.class.getName();
      System.err.println("[Usage] java " + name + " [-v] [-n level]");
      System.err.println("  -v: デバッグ情報出力");
      System.err.println("  -n: 変換結果の個数の目安 (省略時5)");
      return;
    }
    PrintWriter out = new PrintWriter(System.out);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    // Prompting is on only when no input is ready at start, so input already waiting runs without
    // prompt text.
    boolean prompt = !in.ready();
    try {
      // End of input anywhere in the session ends it without a message.
      new FormalGrammarMain(count, prompt, verbose).doit(in, out);
    } catch(EOFException e) {
    }
    // Ends the last prompt line so the next output starts on a fresh line.
    if (prompt) {
      System.err.println();
    }
  }

  //-----------------------------------------
  /**
    コンストラクタ.<br>
  */
  private FormalGrammarMain(int defcount, boolean prompt, boolean verbose) {
    this.defcount = defcount;
    this.prompt = prompt;
    this.verbose = verbose;
    // A non-numeric treelevel makes parseInt throw here, in the constructor.
    String s = System.getProperty("treelevel", "0");
    maxlevel = Integer.parseInt(s);
  }

  //-----------------------------------------
  /**
    実行メソッド.<br>
  */
  private void doit(BufferedReader in, PrintWriter out) throws IOException {
    if (prompt) {
      printDescription();
    }
    // Declared outside both loops, so the replacement direction carries over between commands and
    // grammars.
    boolean leftmost = true;
    // Kept across rounds because getFormalGrammar returns it again when the grammar line is empty.
    FormalGrammar fg = null;
    for (;;) {
      try {
        fg = getFormalGrammar(in, fg);
      } catch (EOFException e) {
        return;
      } catch (Exception e) {
        String msg = e.getMessage();
        if (msg != null && msg.length() > 0) {
          System.err.println("Error: " + msg);
        }
        continue;
      }
      // null is getFormalGrammar's quit result.
      if (fg == null) {
        return;
      }

      //--------------------------------------
      // コマンド入力
      //
      boolean success = false;  // コマンド実行は成功したか
      // execute either returns true or throws. A failure asks for another command; a success goes
      // back to the grammar prompt.
      while (!success) {
        String[] cmd = getCommand(in);
        if (cmd == null || cmd.length <= 0) {
          return;
        }
        int c = cmd[0].charAt(0);
        if (c == 'D' || c == 'I') {
          leftmost = false;
        } else if (c == 'd' || c == 'i') {
          leftmost = true;
        }
        try {
          success = execute(fg, cmd, in, out, leftmost);
        } catch (EOFException e) {
          return;
        } catch (Exception e) {  // エラー発生時には再指定
          out.flush();
          String msg = e.getMessage();
          if (msg != null && msg.length() > 0) {
            System.err.println("Error: " + msg);
          }
        }
      }
    }
  }

  //-----------------------------------------
  /**
    コマンドを実行する.<br>
    @return コマンドの実行に成功した場合 true.
  */
  private boolean execute(
    FormalGrammar fg, String[] cmd, BufferedReader in, PrintWriter out
    , boolean leftmost)
    throws IOException
  {
    // The list form is tested first because '<' is not one of the command letters.
    if (cmd[0].startsWith(LISTSTART)) {
      printDerivedString(fg, out, cmd[0], leftmost);
      return true;
    }
    switch (cmd[0].charAt(0)) {
    case 'd':
    case 'D':
      // For example "d 10" gives 10 sentences, while "d x" becomes
      // IllegalArgumentException("invalid count").
      int count = defcount;
      if (cmd.length >= 2) {
        try {
          count = Integer.parseInt(cmd[1]);
        } catch(NumberFormatException ex) {
          throw new IllegalArgumentException("invalid count");
        }
      }
      derive(fg, out, count, leftmost);
      break;
    case 'i':
    case 'I':
      interact(fg, in, out, leftmost);
      break;
    default:
      throw new IllegalArgumentException("invalid request");
    }
    return true;
  }

  //-----------------------------------------
  /**
    文を生成して表示する.<br>
  */
  private void derive(
    FormalGrammar fg, PrintWriter out, int count, boolean leftmost)
  {
    printCondition(fg, leftmost, out);
    StringWriter swriter = null;
    PrintWriter treeout = null;
    // Tree text is gathered in a StringWriter only when maxlevel is positive; otherwise fg.derive
    // receives null.
    if (maxlevel > 0) {
      swriter = new StringWriter();
      treeout = new PrintWriter(swriter);
    }
    TreeNode[] array = fg.derive(count, leftmost, treeout, maxlevel);
    for (int n = 0; n < array.length; n++) {
      out.print(array[n].getString());
      int[] rnarray = array[n].getRuleNumberArray();
      // Each line is the sentence followed by its rule numbers, for example aaabbb <1,1,2>, which
      // can be pasted back at the command prompt to replay it.
      out.print(" " + LISTSTART + rnarray[0]);
      for (int i = 1; i < rnarray.length; i++) {
        out.print(LISTDELIM + rnarray[i]);
      }
      out.println(LISTEND);
    }
    // The collected tree text is printed after all sentences, under a "# tree" heading.
    if (swriter != null) {
      out.println("# tree");
      out.print(swriter.toString());
    }
    out.flush();
  }

  //-----------------------------------------
  private void printDerivedString(
    FormalGrammar fg, PrintWriter out, String slist, boolean leftmost)
  {
    if (slist.startsWith(LISTSTART) && slist.endsWith(LISTEND)) {
      //  ok
    } else {
      System.err.println("Error: invalid list");
      return;
    }
    printCondition(fg, leftmost, out);
    // Strips the brackets, so "<1,1,2>" becomes "1,1,2".
    slist = slist.substring(LISTSTART.length(), slist.length() - LISTEND.length());
    String s = fg.getStartSymbol();
    StringTokenizer t = new StringTokenizer(slist, LISTDELIM);
    // A one-element array reused so that printRules shows only the rule just applied.
    int[] array = new int[1];
    while (t.hasMoreTokens()) {
      // Rules are applied in list order starting from the start symbol. A non-numeric token throws
      // NumberFormatException, which doit reports.
      int ruleno = Integer.parseInt(t.nextToken());
      s = fg.transform(s, ruleno, leftmost);
      // Prints each intermediate string, followed on the same line by the rule that produced it.
      out.print(s + INDENT);
      array[0] = ruleno;

      fg.printRules(out, array, INDENT);
    }
    out.flush();
  }

  //-----------------------------------------
  private void printCondition(FormalGrammar fg, boolean leftmost, PrintWriter out) {
    // Header showing the grammar and the replacement direction, printed before both derive and
    // list replay.
    out.println("-------------------------------------------------");
    out.println("文法");
    fg.printFormalGrammar(out, INDENT);
    out.println("-------------------------------------------------");
    out.println(leftmost ? "左側から置き換え" : "右側から置き換え");
    out.println("-------------------------------------------------");
  }

  //-----------------------------------------
  /**
    テキストファイルを内部データに変換する.<br>
  */
  private FormalGrammar toFormalGrammar(String file) throws IOException {
    // The reader is closed by try-with-resources even when parsing throws.
    try (FileReader r = new FileReader(file)) {
      GrammarParser parser = new GrammarParser(r);
      // false means the file ended before the grammar was complete.
      if (!parser.parse()) {
        throw new IllegalArgumentException("unexpected EOF");
      }
      return createFormalGrammar(parser);
    }
  }

  //-----------------------------------------
  private FormalGrammar createFormalGrammar(GrammarParser parser) {
    String nterms = parser.getNonterminalSymbols();
    String terms = parser.getTerminalSymbols();
    String[] rules = parser.getProductionRules();
    String start = parser.getStartSymbol();
    return new FormalGrammar(nterms, terms, rules, start, verbose);
  }

  //-----------------------------------------
  /**
    入力文法形式が終了要求ならば null を返す.<br>
    最初の入力が空行の場合は fg を返す.<br>
  */
  private FormalGrammar getFormalGrammar(BufferedReader in, FormalGrammar fg)
    throws IOException
  {
    String s1 = null;
    for (;;) {
      s1 = input(in, GRPROMPT, GrHelp);
      // Any input starting with 'e' shows the examples and prompts again; this test comes before
      // the file-name test.
      if (s1.length() > 0 && s1.charAt(0) == 'e') {
        printExamples();
      } else {
        break;
      }
    }
    if (s1.length() <= 0 && fg != null) {
      return fg;
    } else if (s1.equals("quit") || s1.equals("q")) {
      return null;
    }
    // An existing path is read as a grammar file.
    if (new File(s1).exists()) {
      return toFormalGrammar(s1);
    }
    // 文法を文字列として入力したい場合
    StringBuffer sb = new StringBuffer(s1);
    FormalGrammar newfg = null;
    // The whole buffer is parsed again after each added line. For example "P = {" returns false,
    // and the following lines are appended with eol until parse succeeds.
    for (;;) {
      GrammarParser parser = new GrammarParser(sb.toString());
      try {
        if (parser.parse()) {
          newfg = createFormalGrammar(parser);
          break;
        }
      } catch (IllegalArgumentException e) {
        System.err.println("Error: " + e.getMessage());
        break;
      }
      // 解析が完了しない場合は続きを入力する
      String msg = (in.ready()) ? null : "continue";
      String s = input(in, msg, GrHelp);
      sb.append(eol).append(s);
    }
    if (newfg != null) {
      return newfg;
    }
    // Reached only after an inline parse error.
    return inputFormalGrammar(in);
  }

  //-----------------------------------------
  /**
    文法をガイダンスに従って入力する.<br>
  */
  private FormalGrammar inputFormalGrammar(BufferedReader in)
    throws IOException
  {
    String s;
    System.err.println("■ガイダンスに従う入力モード");
    String nterms = input(in, N_PROMPT, GrHelp_N);
    // An empty line or q aborts with an IllegalArgumentException that has no message, so doit
    // prints nothing and asks for a grammar again.
    if (nterms.length() <= 0 || nterms.equals("q")) {
      throw new IllegalArgumentException();
    }
    String terms = input(in, T_PROMPT, GrHelp_T);
    List<String> list = new ArrayList<String>();
    int n = 1;
    for (;;) {
      // Rules are numbered from 1 in the prompt. An empty line ends the list and q aborts guided
      // entry.
      s = input(in, P_PROMPT + "[" + n + "]", GrHelp_P);
      if (s.length() <= 0) {  // 終了
        break;
      } else if (s.equals("q")) {
        throw new IllegalArgumentException();
      }
      list.add(s);
      n++;
    }
    String[] rules = list.toArray(new String[list.size()]);
    String start = input(in, S_PROMPT, GrHelp_S);
    if (start.length() <= 0 || start.equals("q")) {
      throw new IllegalArgumentException();
    }
    return new FormalGrammar(nterms, terms, rules, start, verbose);
  }

  //-----------------------------------------
  /**
    コマンドを得る.<br>
    @return  コマンド.
    配列の最初はコマンド名で, その後にコマンドに対するパラメータ名を持つ.
  */
  private String[] getCommand(BufferedReader in) throws IOException {
    String[] cmd = null;
    for(;;) {
      String s = input(in, CMDPROMPT, CmdHelp);
      // An empty line means derive with the default count.
      if (s.length() <= 0) {
        cmd = new String[] { "derive" };
        break;
      } else if (s.startsWith(LISTSTART)) {
        // A rule list is kept whole as a single element so execute can replay it.
        cmd = new String[] { s };
        break;
      } else {
        List<String> list = new ArrayList<String>();
        StringTokenizer t = new StringTokenizer(s, " \t");
        while (t.hasMoreTokens()) {
          list.add(t.nextToken());
        }
        cmd = list.toArray(new String[list.size()]);
      }
      // d10 のような指定は受け付ける.
      if (cmd.length == 1) {
        String cs = cmd[0];
        // Splits forms such as "d10" into {"d", "10"}; "derive" is left alone because its second
        // character is not a digit.
        if (cs.length() >= 2 && Character.isDigit(cs.charAt(1))) {
          cmd = new String[] { cs.substring(0, 1), cs.substring(1) };
        }
      }
      // Only the first character is checked, so "d", "derive" and "Derive" are all accepted.
      // Anything else is reported and the prompt repeats.
      if ("diDI".indexOf(cmd[0].charAt(0)) >= 0) { // ok
        break;
      }
      System.err.println("Error: undefined command: \"" + cmd[0] + "\"");
    }
    return cmd;
  }

  //-----------------------------------------
  /**
    置き換え可能な生成規則を対話的に選んで導出を進める.<br>
  */
  private void interact(
    FormalGrammar fg, BufferedReader in, PrintWriter out, boolean leftmost)
    throws IOException
  {
    String s = fg.getStartSymbol();
    for (;;) {
      // The rules that can replace part of the current string; an empty array ends the loop, for
      // example when only terminals remain.
      int[] array = fg.getRuleNumbers(s, leftmost);
      if (array.length <= 0) {
        break;
      }
      fg.printRules(out, array, INDENT);
      out.flush();
      String ns = input(in, INDENT + INTPROMPT, IntHelp);
      // An empty line uses the first listed rule.
      int ruleno = array[0];  // 空行は最初の規則
      try {
        ruleno = Integer.parseInt(ns);
      } catch (NumberFormatException e) {
        // Input starting with q stops the session, and other non-numeric text prompts again with
        // the string unchanged.
        if (ns.length() > 0) {
          if (ns.charAt(0) == 'q') {
            break;
          }
          System.err.println("  Error: invalid number");
          continue;
        }
      }
      s = fg.transform(s, ruleno, leftmost);
      out.println(INDENT + s);
      out.flush();
    }
  }

  //-----------------------------------------
  /**
    プロンプトを出力して入力された文字列を返す.<br>
    入力が"?"の場合はヘルプメッセージを出力する.<br>
  */
  private String input(BufferedReader in, String msg, String[] help)
    throws IOException
  {
    String s = null;
    for(;;) {
      if (prompt && msg != null && msg.length() > 0) {
        System.err.print(msg + "? ");
      }
      s = in.readLine();
      if (s == null) {
        throw new EOFException();
      }
      s = s.trim();
      // "?" is treated as a help request only when a help array is supplied; otherwise it is
      // returned as ordinary input.
      if (help != null && help.length > 0 && s.equals("?")) {
        System.err.println();
        for (int n = 0; n < help.length; n++) {
          System.err.println(help[n]);
        }
        System.err.println();
      } else {
        break;
      }
    }
    return s;
  }

  //-----------------------------------------
  private void printDescription() {
    // Shown once at startup when prompting, describing both the grammar prompt and the command
    // prompt.
    System.err.println();
    System.err.println("プロンプト " + GRPROMPT + "? に対して文法を指定できる.");
    for (int n = 0; n < GrHelp.length; n++) {
      System.err.println(INDENT + GrHelp[n]);
    }
    System.err.println();
    System.err.println("プロンプト " + CMDPROMPT + "? に対して次のコマンドを指定できる.");
    for (int n = 0; n < CmdHelp.length; n++) {
      System.err.println(INDENT + CmdHelp[n]);
    }
    System.err.println();
    System.err.println("それぞれの入力可能な局面で ? を入力するとヘルプメッセージが出力される.");
    System.err.println();
  }

  private void printExamples() {
    System.err.println();
    System.err.println("形式文法の例を示す. これらはそのまま入力可能である.");
    System.err.println();
    for (int n = 0; n < Examples.length; n++) {
      System.err.println(Examples[n]);
    }
    System.err.println();
  }
}
