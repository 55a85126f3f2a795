package de.ixveza.eclipse.launcher.model;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Class ProfilesTab.
 */
public class ProfilesTab extends Node implements Serializable {

  /** This property is changed when a profile is added or removed. */
  public final static String PROPERTY_PROFILE = "profile";

  /** The default tab name. */
  public final static String DEFAULT_TAB_NAME = "NEW LIST";

  /** The maximum tab index limit. */
  public final static int MAXIMUM_TAB_INDEX = 1000;

  private static final long serialVersionUID = 1L;

  /** The model. */
  private Model model;

  /** The name. */
  private String name;

  /** The hidden. */
  private boolean hidden;

  /** The deleteable. */
  private boolean deleteable;

  /** The active. */
  private boolean active;

  /** The id. */
  private Integer id;

  /**
   * The Enum StaticTabs.
   */
  public enum StaticTabs {

    /** The user's profiles. */
    MY_PROFILES("MY PROFILES", Integer.valueOf(2), Type.PROFILE),

    /** The eclipse packages. */
    PACKAGES("PACKAGES", Integer.valueOf(1), Type.PACKAGE);

    /** The name. */
    private String name;

    /** The id. */
    private Integer id;

    /** The type. */
    private Type type;

    /**
     * Instantiates a new static tabs.
     *
     * @param name the name
     * @param id the id
     * @param type the type
     */
    StaticTabs(String name, Integer id, Type type) {

      this.name = name;
      this.id = id;
      this.type = type;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {

      return name;
    }

    /**
     * Gets the id.
     *
     * @return the id
     */
    public Integer getId() {

      return id;
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public Type getType() {

      return type;
    }

    /**
     * Creates the.
     *
     * @return the profiles tab
     */
    public ProfilesTab create() {

      // Built-in tabs are not deletable, visible, inactive and have no model set.
      ProfilesTab profilesTab = new ProfilesTab();
      profilesTab.setName(this.name);
      profilesTab.setDeleteable(false);
      profilesTab.setId(this.id);
      profilesTab.setHidden(false);
      profilesTab.setActive(false);
      profilesTab.setType(this.type);
      return profilesTab;
    }
  }

  /**
   * The Enum Type.
   */
  public enum Type {

    /** The package. */
    PACKAGE("package"),

    /** The profile. */
    PROFILE("profile");

    /** The css name. */
    private String cssName;

    /**
     * Instantiates a new type.
     *
     * @param cssName the css name
     */
    Type(String cssName) {

      this.cssName = cssName;
    }

    /**
     * Gets the css name.
     *
     * @return the css name
     */
    public String getCssName() {

      return cssName;
    }
  };

  /** The type. */
  private Type type = Type.PROFILE;

  /** The profiles. */
  private List<Profile> profiles = new CopyOnWriteArrayList<Profile>();

  /**
   * @see de.ixveza.eclipse.launcher.model.Node#getParent()
   */
  @Override
  protected Node getParent() {

    return getModel();
  }

  /**
   * Gets the model.
   *
   * @return the model
   */
  public Model getModel() {

    return model;
  }

  /**
   * Sets the model.
   *
   * @param model the new model
   */
  void setModel(Model model) {

    // The field is set before the tab is added, so the tab already refers to this model when
    // registered. The contains check keeps it from being added twice.
    if (!Objects.equals(model, this.model)) {
      this.model = model;
    }
    if (model != null && !model.getTabs().contains(this)) {
      model.addTab(this);
    }
  }

  /**
   * Gets the name.
   *
   * @return the name
   */
  public String getName() {

    return name;
  }

  /**
   * Sets the name.
   *
   * @param name the new name
   */
  public void setName(String name) {

    // Compares against the old value, so this must run before the field is assigned; the same
    // holds for the other setters.
    touchIfDifferent(this.name, name);
    this.name = name;
  }

  /**
   * Checks if is hidden.
   *
   * @return true, if is hidden
   */
  public boolean isHidden() {

    return hidden;
  }

  /**
   * Sets the hidden.
   *
   * @param hidden the new hidden
   */
  public void setHidden(boolean hidden) {

    touchIfDifferent(this.hidden, hidden);
    this.hidden = hidden;
  }

  /**
   * Gets the profiles.
   *
   * @return the profiles
   */
  public List<Profile> getProfiles() {

    // Read-only live view, not a copy. Changes go through addProfile, removeProfile and move.
    return Collections.unmodifiableList(this.profiles);
  }

  /**
   * Checks if is deleteable.
   *
   * @return true, if is deleteable
   */
  public boolean isDeleteable() {

    return deleteable;
  }

  /**
   * Sets the deleteable.
   *
   * @param deleteable the new deleteable
   */
  public void setDeleteable(boolean deleteable) {

    touchIfDifferent(this.deleteable, deleteable);
    this.deleteable = deleteable;
  }

  /**
   * Sorts a snapshot, then writes it back slot by slot, so the list size and membership stay the
   * same.
   */
  public synchronized void sortProfiles(Comparator<? super Profile> comparator) {

    Profile[] profilesArray = profiles.toArray(new Profile[profiles.size()]);
    Arrays.sort(profilesArray, comparator);
    for (int i = 0; i < profilesArray.length; i++) {
      this.profiles.set(i, profilesArray[i]);
    }
  }

  /**
   * Move.
   *
   * @param tab the tab
   * @param profile the profile
   * @param pos the pos
   */
  public synchronized void move(ProfilesTab tab, Profile profile, int pos) {

    // tab.move(profile, pos) throws unless the profile is already in tab's list, so the tab links
    // are changed before it.
    if (tab != this) {
      profile.removeTab(this);
      profile.addTab(tab);
      tab.move(profile, pos);
      touch();
    } else {
      move(profile, pos);
    }
  }

  /**
   * Move.
   *
   * @param profile the profile
   * @param pos the pos
   */
  public synchronized void move(Profile profile, int pos) {

    // Throws IllegalArgumentException if the profile is not in this tab.
    int oldPos = this.profiles.indexOf(profile);
    if (oldPos == -1) {
      throw new IllegalArgumentException("Unknown profile " + profile);
    }
    if (oldPos != pos) {
      profiles.remove(oldPos);
      // pos indexes the list after removal, except that the old size also means the end. E.g.
      // [A,B,C], moving A: pos 1 gives [B,A,C]; pos 2 or 3 gives [B,C,A].
      profiles.add(oldPos < pos && pos == profiles.size() + 1 ? pos - 1 : pos, profile);
      touch();
    }
  }

  /**
   * Gets the id.
   *
   * @return the id
   */
  public Integer getId() {

    return id;
  }

  /**
   * Sets the id.
   *
   * @param id the new id
   */
  public void setId(Integer id) {

    this.id = id;
  }

  /**
   * Adds the profile.
   *
   * @param profile the profile
   * @param index the index
   */
  public synchronized void addProfile(Profile profile, Integer index) {

    // Profiles that should not be in a tab are rejected before any change is made.
    if (!profile.shouldBeContainedInTab()) {
      throw new IllegalArgumentException(
          "Profile " + profile.getId() + " is not shown and as a result should not be contained in any Tab");
    }
    // Duplicates are ignored, and a null index appends. Both sides of the link are kept in step,
    // with a touch for each change.
    if (!profiles.contains(profile)) {
      if (index != null) {
        profiles.add(index, profile);
      } else {
        profiles.add(profile);
      }
      touch();
    }
    if (!profile.getTabs().contains(this)) {
      profile.addTab(this);
      touch();
    }
  }

  /**
   * Adds the profile.
   *
   * @param profile the profile
   */
  public void addProfile(Profile profile) {

    addProfile(profile, null);
  }

  /**
   * Removes the profile.
   *
   * @param profile the profile
   */
  public synchronized void removeProfile(Profile profile) {

    // Fires only when something was removed, with the profile as the old value and null as the new
    // one.
    boolean isRemoved = profiles.remove(profile);
    if (isRemoved) {
      this.getChangeSupport().firePropertyChange(PROPERTY_PROFILE, profile, null);
    }
  }

  /**
   * Gets the visible profiles.
   *
   * @return the visible profiles
   */
  public List<Profile> getVisibleProfiles() {

    // Returns a new list in tab order each call.
    List<Profile> visibles = new ArrayList<Profile>();
    for (Profile profile : getProfiles()) {
      if (profile.isShown()) {
        visibles.add(profile);
      }
    }
    return visibles;
  }

  /**
   * Count visible profiles.
   *
   * @return an integer with the number of visible profiles on the tab
   */
  public int countVisibleProfiles() {

    int visibles = 0;
    for (Profile profile : getProfiles()) {
      if (profile.isShown()) {
        visibles++;
      }
    }
    return visibles;
  }

  /**
   * Sets the active.
   *
   * @param active the new active
   */
  public void setActive(boolean active) {

    touchIfDifferent(this.active, active);
    this.active = active;
  }

  /**
   * Checks if is active.
   *
   * @return true, if is active
   */
  public boolean isActive() {

    return active;
  }

  /**
   * Get index of a profile
   *
   * @param profile
   * @return Index of profile
   */
  public int getPosition(Profile profile) {

    return getProfiles().indexOf(profile);
  }

  /**
   * Gets the type.
   *
   * @return the type
   */
  public Type getType() {

    return type;
  }

  /**
   * Sets the type.
   *
   * @param type the new type
   */
  public void setType(Type type) {

    touchIfDifferent(this.type, type);
    this.type = type;
  }

  /**
   * Activate a ProfilesTab (set as active).
   */
  public void activate() {

    // Requires a model. Leaves this the only active tab among the model's tabs.
    for (ProfilesTab profilesTab : getModel().getTabs()) {
      profilesTab.setActive(false);
    }
    this.setActive(true);
  }

  /**
   * Gets the visible index.
   *
   * @return the visible index
   */
  public int getVisibilityIndex() {

    // Hidden tabs before this one are not counted, but this tab counts even when hidden. E.g. tabs
    // [A hidden, B, C]: C gives 2 - 1 = 1. Returns -1 if this tab is not in the model.
    int invisibleCount = 0;
    for (int index = 0; index < getModel().getTabs().size(); index++) {
      ProfilesTab profilesTab = getModel().getTabs().get(index);
      if (profilesTab != this && profilesTab.isHidden()) {
        invisibleCount++;
      } else if (profilesTab == this) {
        return index - invisibleCount;
      }
    }
    return -1;
  }

  /** 
   * Writes the default serialized form.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {

    out.defaultWriteObject();
  }
}
