/*
 * Tree root: a directory with an empty name, printed starting at indent level 0.
 */
package com.jalvirel.fs.type;

public class DRoot extends DDir {

  private static final long serialVersionUID = 6936178807886017915L;
  
  public DRoot() {
    super("");
  }

  @Override
  public String toString() {
    return super.toString(0, "");
  }
}
