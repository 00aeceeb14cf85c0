/*
 * One node of a derivation tree: the derived string, the 1-based number of the rule that produced
 * it from its parent, and a flag set when the string has no nonterminal. Creating a node with a
 * parent links it both ways, so a tree is built just by creating children. getRuleNumberArray
 * walks parent links up to the root, and printTree walks the children depth first.
 */
package mypkg.grammar;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TreeNode {

  private String string;
  private int ruleno;
  private boolean leaf;
  private List children;
  private TreeNode parent;

  public TreeNode(TreeNode parent, String string, int ruleno, boolean leaf){
    // ruleno is 1,2,...
    // for root node, specify ruleno=-1
    this.string = string;
    this.ruleno = ruleno;
    this.leaf = leaf;
    this.children = new ArrayList();

    if( parent != null ){
      parent.children.add(this);
    }
    this.parent = parent;
  }
  public TreeNode(String s){
    this(null,s,-1,false);
  }

  public String getString(){
    return this.string;
  }
  public Iterator getChildren(){
    return this.children.iterator();
  }
  public TreeNode getParent(){
    return this.parent;
  }
  public boolean isLeaf(){
    return this.leaf;
  }
  /**
   * Example: root, then a child via rule 1, then this node via rule 2, gives len 2, array[1]=2 and
   * array[0]=1; the root's -1 is never copied.
   */
  public int[] getRuleNumberArray(){
    //--- return int array of numbers of rules applied from root to this node.
    //--- if this node is root(with parent=null), the array length=0.
    //--- element 0,1,2,... holds the rule applied at depth 1,2,3,...

    int len = 0;
    TreeNode node = parent;
    while( node != null ){
      len++;
      node = node.parent;
    }

    int[] array = new int[len];
    int index = len;
    node = this;

    while( index > 0 ){
      index--;
      array[index] = node.ruleno;

      node = node.parent;
    }
    return array;
  }

  public void print(PrintWriter out, int maxlevel){
    printTree(out,maxlevel,0);
    out.flush();
  }

  /**
   * Indents two spaces per level; a node deeper than maxlevel prints a break marker instead, and
   * its subtree is skipped.
   */
  private void printTree(PrintWriter out, int maxlevel, int level){

    for( int n=0; n<level; n++ ){
      out.print("  ");
    }
    if( level > maxlevel ){
      out.println("#BREAK(level>" + maxlevel + ")");
      return;
    }
    out.print(this.string);
    if( this.ruleno >= 0 ){
      out.print(" [" + this.ruleno + "]");
    }
    if( this.leaf ){
      out.print(" LEAF");
    }
    out.println();

    for( int n=0; n<children.size(); n++ ){
      TreeNode child = (TreeNode)children.get(n);
      child.printTree(out,maxlevel,level+1);
    }
  }
  public String toString(){
    return this.string + " [" + this.ruleno + "]";
  }
}
