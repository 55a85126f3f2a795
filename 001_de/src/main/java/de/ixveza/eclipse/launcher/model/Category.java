/*
 * A named category that sits below a Model in the Node tree; getParent returns the model, which
 * only code in this package can set.
 */
package de.ixveza.eclipse.launcher.model;

import java.io.Serializable;

public class Category extends Node implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final String CATEGORY_PACKAGE_NAME = "package";
  public static final String CATEGORY_PROFILE_NAME = "profile";
  public static final String CATEGORY_NOEXPORT_NAME = "noexport";

  private Model model;

  private String name;

  @Override
  protected Node getParent() {
    return getModel();
  }

  public Model getModel() {
    return model;
  }

  void setModel(Model model) {
    this.model = model;
  }

  public Category() {
  }

  /**
   * Accepts one or more letters, digits, hyphens or underscores: "my-pkg_1" passes, while "my
   * pkg", "" and null throw.
   */
  Category(String name) {
    final String pattern = "[-_A-Za-z0-9]+";
    if (name == null || !name.matches(pattern)) {
      throw new IllegalArgumentException("Category name must match regex " + pattern);
    }
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return getName();
  }

}
