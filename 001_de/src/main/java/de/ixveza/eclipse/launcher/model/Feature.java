package de.ixveza.eclipse.launcher.model;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.core.utils.JsonUtil;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides a complete representation of the feature of a profile.
 */
public class Feature extends Node implements Serializable {

  private static final long serialVersionUID = 1L;

  /** The model. */
  private Model model;

  /** The profile. */
  private Profile profile = null;

  /** The key. */
  private String key;

  /** The category. */
  private String category;

  /** The title. */
  private String title;

  /** The img location. */
  private String imgLocation;

  /** The is active. */
  private boolean isActive;

  /** The required features. */
  private Set<Feature> requiredFeatures;

  /** The conflicting features. */
  private Set<Feature> conflictingFeatures;

  /**
   * Gets the key.
   *
   * @return the key
   */
  public String getKey() {

    return key;
  }

  /**
   * Sets the key.
   *
   * @param key the new key
   */
  public void setKey(String key) {

    this.key = key;
  }

  /**
   * Gets the profile.
   *
   * @return the profile
   */
  public Profile getProfile() {

    return profile;
  }

  /**
   * Sets the profile.
   *
   * @param profile the new profile
   */
  public void setProfile(Profile profile) {

    this.profile = profile;
  }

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

    this.model = model;
  }

  /**
   * Gets the category.
   *
   * @return the category
   */
  public String getCategory() {

    return category;
  }

  /**
   * Sets the category.
   *
   * @param category the new category
   */
  public void setCategory(String category) {

    this.category = category;
  }

  /**
   * Gets the required features.
   *
   * @return the required features
   */
  public Set<Feature> getRequiredFeatures() {

    // Created lazily, so this never returns null. Setting null resets it to a fresh empty set on
    // the next read.
    if (requiredFeatures == null) {
      requiredFeatures = new LinkedHashSet<>();
    }
    return requiredFeatures;
  }

  /**
   * Sets the required features.
   *
   * @param requiredFeatures the new required features
   */
  public void setRequiredFeatures(Set<Feature> requiredFeatures) {

    // Stores the given set itself, so later changes made through the getter affect the caller's
    // set.
    this.requiredFeatures = requiredFeatures;
  }

  /**
   * Gets the conflicting features.
   *
   * @return the conflicting features
   */
  public Set<Feature> getConflictingFeatures() {

    // Same lazy creation as for the required features.
    if (conflictingFeatures == null) {
      conflictingFeatures = new LinkedHashSet<>();
    }
    return conflictingFeatures;
  }

  /**
   * Sets the conflicting features.
   *
   * @param excludedFeatures the new conflicting features
   */
  public void setConflictingFeatures(Set<Feature> excludedFeatures) {

    this.conflictingFeatures = excludedFeatures;
  }

  /**
   * To properties.
   *
   * @return the map
   */
  public Map<String, String> toProperties() {

    // LinkedHashMap keeps the keys in this fixed order. Unset fields map to null, and active
    // becomes "true" or "false".
    Map<String, String> properties = new LinkedHashMap<>();
    properties.put("key", getKey());
    properties.put("category", getCategory());
    properties.put("title", getTitle());
    properties.put("imgLocation", getImgLocation());
    properties.put("active", String.valueOf(isActive()));
    properties.put("requiredFeatures", addFeatures(getRequiredFeatures()));
    properties.put("conflictingFeatures", addFeatures(getConflictingFeatures()));
    return properties;
  }

  /**
   * From properties.
   *
   * @param application the application
   * @param featureProperties the feature properties
   * @return the feature
   */
  public static Feature fromProperties(ApplicationInterface application, Map<String, String> featureProperties) {

    // A missing or empty key yields null instead of a feature.
    String id = featureProperties.get("key");
    if (id != null && id.length() > 0) {
      // The feature is looked up through the application, then overwritten from the map.
      Feature feature = application.getFeature(id, true);
      feature.setProperties(featureProperties, application);
      return feature;
    }
    return null;
  }

  /**
   * Sets the properties.
   *
   * @param featureProperties the feature properties
   * @param application the application
   */
  private void setProperties(Map<String, String> featureProperties, ApplicationInterface application) {

    setKey(featureProperties.get("key"));
    setCategory(featureProperties.get("category"));
    setTitle(featureProperties.get("title"));
    setImgLocation(featureProperties.get("imgLocation"));
    // Anything but "true" (ignoring case), including a missing value, gives false.
    setActive(Boolean.parseBoolean(featureProperties.get("active")));
    String requiredFeaturesProperty = featureProperties.get("requiredFeatures");
    String conflictingFeaturesProperty = featureProperties.get("conflictingFeatures");
    List<String> requiredFeatures = parseString(requiredFeaturesProperty);
    List<String> conflictingFeatures = parseString(conflictingFeaturesProperty);

    // Features are added to the existing sets rather than replacing them. The sets drop duplicates
    // by equality, and null lookups are skipped.
    for (String requiredFeatureKey : requiredFeatures) {
      Feature feature = application.getFeature(requiredFeatureKey, true);
      if (feature != null) {
        getRequiredFeatures().add(feature);
      }
    }
    for (String conflictingFeatureKey : conflictingFeatures) {
      Feature feature = application.getFeature(conflictingFeatureKey, true);
      if (feature != null) {
        getConflictingFeatures().add(feature);
      }
    }
  }

  /**
   * Parses the string.
   *
   * @param features the features
   * @return the list
   */
  private List<String> parseString(String features) {

    // Unchecked: the elements are assumed to be strings.
    return JsonUtil.get().fromJson(features, List.class);
  }

  /**
   * Adds the features.
   *
   * @param features the features
   * @return the string
   */
  private String addFeatures(Set<Feature> features) {

    // Joins keys without quotes, e.g. keys a and b give "[a,b]". An empty set gives "[]".
    StringBuilder builder = null;
    for (Feature feature : features) {
      if (builder == null) {
        builder = new StringBuilder();
        builder.append("[");
      } else {
        builder.append(",");
      }
      builder.append(feature.getKey());
    }
    return builder == null ? "[]" : builder.append("]").toString();
  }

  /**
   * Gets the img location.
   *
   * @return the img location
   */
  public String getImgLocation() {

    return imgLocation;
  }

  /**
   * Sets the img location.
   *
   * @param imgLocation the new img location
   */
  public void setImgLocation(String imgLocation) {

    this.imgLocation = imgLocation;
  }

  /**
   * Gets the title.
   *
   * @return the title
   */
  public String getTitle() {

    return title;
  }

  /**
   * Sets the title.
   *
   * @param title the new title
   */
  public void setTitle(String title) {

    this.title = title;
  }

  /**
   * Checks if is active.
   *
   * @return true, if is active
   */
  public boolean isActive() {

    return isActive;
  }

  /**
   * Sets the active.
   *
   * @param isActive the new active
   */
  public void setActive(boolean isActive) {

    this.isActive = isActive;
  }

}
