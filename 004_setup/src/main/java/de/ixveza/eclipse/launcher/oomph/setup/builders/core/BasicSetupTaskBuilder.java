/*
 * Base class for setup task builders that keeps a label and description, fills in missing task IDs
 * through the subclass's generateTaskId, and finds the task that provides a resource. To find that
 * task, it asks a lazily built, ordered list of ResourceProviderAdapter instances and then
 * searches a container tree depth first. Static helpers edit the Oomph model: they sort and
 * deduplicate many-valued features, get or create compounds, annotations and description
 * categories, and delete subtrees along with incoming references. The adapt methods look up an
 * adapter by climbing from an EObject through its containers, their resources and resource sets,
 * unwrapping AdapterWrapper entries and invoking GenericFactory entries with the caller's
 * parameters. IdHelper turns locations and URIs into identifier-safe strings.
 */
package de.ixveza.eclipse.launcher.oomph.setup.builders.core;

import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexFactory;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.oomph.base.Annotation;
import org.eclipse.oomph.base.BaseFactory;
import org.eclipse.oomph.base.ModelElement;
import org.eclipse.oomph.setup.CompoundTask;
import org.eclipse.oomph.setup.SetupFactory;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContainer;
import org.eclipse.oomph.util.ObjectUtil;

@SuppressWarnings("restriction")
public abstract class BasicSetupTaskBuilder implements SetupTaskBuilder
{
  /**
   * Display label, and also what toString returns, so it is null until setLabel is called.
   */
  private String label;

  private String description;

  /**
   * Built once on first use by getResourceProviderAdapters and then held as an unmodifiable list;
   * null means not yet built.
   */
  private List<ResourceProviderAdapter> resourceProviderAdapters;

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public int getWork()
  {
    return 1;
  }

  public int getPriority()
  {
    return 500;
  }

  /**
   * Filters the list in place, keeping only builders this one accepts through isDependency; with
   * the default isDependency every entry is removed, leaving the list empty.
   */
  public void retainDependencies(List<SetupTaskBuilder> dependencies)
  {
    Iterator<SetupTaskBuilder> i = dependencies.iterator();
    while (i.hasNext())
    {
      SetupTaskBuilder builder = i.next();
      if (isDependency(builder))
      {
        continue;
      }

      i.remove();
    }
  }

  /**
   * The default accepts no builder; subclasses override it to declare which builders they depend
   * on.
   */
  protected boolean isDependency(SetupTaskBuilder builder)
  {
    return false;
  }

  /**
   * Assigns an ID only when the task has none (null or empty), so an existing ID is never
   * replaced. If generateTaskId throws, the exception is logged at debug level and the task keeps
   * its missing ID; a null or empty generated ID is likewise not set.
   */
  protected void initTask(SetupTask task)
  {
    String id = task.getID();
    if (id == null || id.isEmpty())
    {
      try
      {
        id = generateTaskId(task);
        if (id != null && !id.isEmpty())
        {
          task.setID(id);
        }
      }
      catch (Exception ex)
      {
        LogHelper.create(this).log().debug("Failed to initialize task {0}", task, ex);
      }
    }
  }

  /**
   * Called by initTask only for tasks without an ID; it may return null or empty to leave the ID
   * unset, and its exceptions are caught by the caller.
   */
  protected abstract String generateTaskId(SetupTask task);

  /**
   * Sorts a many-valued feature of object in place with the comparator. When unique is set, it
   * also drops each element that compares equal to the element kept before it. Example: values [b,
   * a, b] sort to [a, b, b] and with unique become [a, b]. Single-valued features and lists with
   * fewer than two entries are left untouched.
   */
  protected static <T> void normalize(EObject object, EStructuralFeature feature, Comparator<T> comparator, boolean unique)
  {
    if (!feature.isMany())
    {
      return;
    }

    // Unchecked cast: the comparator's element type must match what the feature actually holds, or
    // sorting fails with ClassCastException.
    @SuppressWarnings("unchecked")
    List<T> values = (List<T>)object.eGet(feature);
    if (values.isEmpty() || values.size() == 1)
    {
      return;
    }

    Collections.sort(values, comparator);

    if (unique)
    {
      boolean first = true;
      T previous = null;
      for (Iterator<T> i = values.iterator(); i.hasNext();)
      {
        T t = i.next();
        if (first)
        {
          first = false;
          previous = t;
          continue;
        }

        // Equality is judged by the comparator rather than equals, so distinct objects that sort
        // equal are removed too; comparing only neighbours works because the list was just sorted.
        if (comparator.compare(previous, t) == 0)
        {
          i.remove();
          continue;
        }

        previous = t;
      }
    }
  }

  /**
   * Returns null for a null resource or when no registered adapter supports it. Otherwise it
   * searches the container tree with the first adapter whose isSupportedResource accepts the
   * resource.
   */
  public SetupTask getProvidingTask(SetupTaskContainer container, Object resource)
  {
    if (resource == null)
    {
      return null;
    }

    ResourceProviderAdapter resourceProviderAdapter = getResourceProviderAdapter(resource);
    if (resourceProviderAdapter == null)
    {
      return null;
    }

    return getProvidingTask(container, resourceProviderAdapter, resource);
  }

  /**
   * Asks each dependency in list order and returns the first non-null providing task;
   * getProvidingBuilderFromDependencies below runs the same search but returns the builder instead
   * of the task.
   */
  protected SetupTask getProvidingTaskFromDependencies(SetupTaskContainer container, Object resource, List<SetupTaskBuilder> dependencies)
  {
    for (SetupTaskBuilder dependency : dependencies)
    {
      SetupTask providingTask = dependency.getProvidingTask(container, resource);
      if (providingTask != null)
      {
        return providingTask;
      }
    }

    return null;
  }

  protected SetupTaskBuilder getProvidingBuilderFromDependencies(SetupTaskContainer container, Object resource, List<SetupTaskBuilder> dependencies)
  {
    for (SetupTaskBuilder dependency : dependencies)
    {
      SetupTask providingTask = dependency.getProvidingTask(container, resource);
      if (providingTask != null)
      {
        return dependency;
      }
    }

    return null;
  }

  /**
   * Searches depth first: the container itself is tested first when it is a task, then each child
   * in order. A nested container is searched before the next sibling, so the earliest match in
   * document order wins.
   */
  protected SetupTask getProvidingTask(SetupTaskContainer container, ResourceProviderAdapter resourceProviderAdapter, Object resource)
  {
    if (container instanceof SetupTask)
    {
      if (resourceProviderAdapter.isProviderTask((SetupTask)container, resource))
      {
        return (SetupTask)container;
      }
    }

    EList<SetupTask> setupTasks = container.getSetupTasks();
    for (SetupTask setupTask : setupTasks)
    {
      if (resourceProviderAdapter.isProviderTask(setupTask, resource))
      {
        return setupTask;
      }

      if (setupTask instanceof SetupTaskContainer)
      {
        SetupTaskContainer childContainer = (SetupTaskContainer)setupTask;
        SetupTask providingTask = getProvidingTask(childContainer, resourceProviderAdapter, resource);
        if (providingTask != null)
        {
          return providingTask;
        }
      }
    }

    return null;
  }

  /**
   * Returns the first adapter, in registration order, that supports the type, or null if none
   * does.
   */
  public ResourceProviderAdapter getResourceProviderAdapter(Class<?> resourceType)
  {
    List<ResourceProviderAdapter> resourceProviderAdapters = getResourceProviderAdapters();
    for (ResourceProviderAdapter resourceProviderAdapter : resourceProviderAdapters)
    {
      if (resourceProviderAdapter.isSupportedResourceType(resourceType))
      {
        return resourceProviderAdapter;
      }
    }

    return null;
  }

  public ResourceProviderAdapter getResourceProviderAdapter(Object resource)
  {
    List<ResourceProviderAdapter> resourceProviderAdapters = getResourceProviderAdapters();
    for (ResourceProviderAdapter resourceProviderAdapter : resourceProviderAdapters)
    {
      if (resourceProviderAdapter.isSupportedResource(resource))
      {
        return resourceProviderAdapter;
      }
    }

    return null;
  }

  /**
   * On the first call, fills a fresh list through initResourceProviderAdapters and caches it as
   * unmodifiable. Overrides are therefore consulted only once per builder, and later additions
   * fail.
   */
  protected List<ResourceProviderAdapter> getResourceProviderAdapters()
  {
    if (resourceProviderAdapters == null)
    {
      List<ResourceProviderAdapter> resourceProviderAdapters = new ArrayList<>();
      initResourceProviderAdapters(resourceProviderAdapters);
      this.resourceProviderAdapters = Collections.unmodifiableList(resourceProviderAdapters);
    }

    return resourceProviderAdapters;
  }

  /**
   * Override to add custom {@link ResourceProviderAdapter resource provider adapters}.
   */
  protected void initResourceProviderAdapters(List<ResourceProviderAdapter> resourceProviderAdapters)
  {
  }

  /**
   * Looks up an adapter of adapterType, starting at context and moving outward through its
   * containers. At each level it checks the object's own adapters; if the object is directly held
   * by a resource, it then checks that resource, its resource set and the set's adapter factories.
   * Only when the whole chain yields nothing is the registered adapter factory for context tried,
   * and after that defaultValue is returned.
   */
  protected <T> T adapt(EObject context, Class<T> adapterType, T defaultValue, Object... parameters)
  {
    for (InternalEObject o = (InternalEObject)context; o != null; o = (InternalEObject)o.eContainer())
    {
      T adapter = doAdapt(o, adapterType, parameters);
      if (adapter != null)
      {
        return adapter;
      }

      if (o.eDirectResource() != null)
      {
        // Passes null rather than defaultValue, so that a miss at the resource level lets the
        // climb continue to the next container.
        T resourceAdapter = adapt(o.eDirectResource(), adapterType, null, parameters);
        if (resourceAdapter != null)
        {
          return resourceAdapter;
        }
      }
    }

    Adapter newAdapter = EcoreUtil.getRegisteredAdapter(context, adapterType);
    T adapter = unwrapAdapter(newAdapter, adapterType, parameters);
    if (adapter != null)
    {
      return adapter;
    }

    return defaultValue;
  }

  /**
   * Takes the first adapter on o whose isAdapterForType accepts factoryType and unwraps it.
   */
  private static <T> T doAdapt(Notifier o, Class<T> factoryType, Object... parameters)
  {
    Adapter adapterObject = EcoreUtil.getAdapter(o.eAdapters(), factoryType);
    T adapter = unwrapAdapter(adapterObject, factoryType, parameters);
    return adapter;
  }

  /**
   * Unwraps nested AdapterWrappers recursively. A GenericFactory is replaced by the result of
   * create(parameters), so each lookup may produce a new object. The result is returned only if it
   * is an instance of adapterType; otherwise the method returns null.
   */
  @SuppressWarnings("unchecked")
  private static <T> T unwrapAdapter(Object adapter, Class<T> adapterType, Object... parameters)
  {
    if (adapter == null)
    {
      return null;
    }

    if (adapter instanceof AdapterWrapper)
    {
      Object unwrappedAdapter = ((AdapterWrapper<?>)adapter).getAdapter();
      return unwrapAdapter(unwrappedAdapter, adapterType, parameters);
    }

    if (adapter instanceof GenericFactory<?>)
    {
      GenericFactory<?> factory = (GenericFactory<?>)adapter;
      adapter = factory.create(parameters);
    }

    if (adapterType.isInstance(adapter))
    {
      return adapterType.cast(adapter);
    }

    return null;
  }

  /**
   * Checks the resource's own adapters, then delegates to its resource set when it has one. Only a
   * resource outside any set falls back to the registered adapter factory for the resource itself.
   */
  protected <T> T adapt(Resource context, Class<T> factoryType, T defaultValue, Object... parameters)
  {
    T adapter = doAdapt(context, factoryType, parameters);
    if (adapter != null)
    {
      return adapter;
    }

    ResourceSet resourceSet = context.getResourceSet();
    if (resourceSet != null)
    {
      return adapt(resourceSet, factoryType, defaultValue, parameters);
    }
    else
    {
      Adapter newAdapter = EcoreUtil.getRegisteredAdapter(context, factoryType);
      T adapter2 = unwrapAdapter(newAdapter, factoryType, parameters);
      if (adapter2 != null)
      {
        return adapter2;
      }

      return defaultValue;
    }
  }

  /**
   * Checks the set's own adapters, then the first of the set's adapter factories that supports
   * adapterType, whose adaptNew result is unwrapped before being returned. defaultValue is used
   * only when no factory matches; if a factory's adapter unwraps to null, null is returned
   * instead.
   */
  protected <T> T adapt(ResourceSet context, Class<T> adapterType, T defaultValue, Object... parameters)
  {
    T adapter = doAdapt(context, adapterType, parameters);
    if (adapter != null)
    {
      return adapter;
    }

    AdapterFactory factory = EcoreUtil.getAdapterFactory(context.getAdapterFactories(), adapterType);
    if (factory != null)
    {
      Adapter newAdapter = factory.adaptNew(context, adapterType);
      return unwrapAdapter(newAdapter, adapterType, parameters);
    }

    return defaultValue;
  }

  /**
   * Returns the label, which is null until one is set.
   */
  @Override
  public String toString()
  {
    return label;
  }

  /**
   * Gets or creates the element's annotation with the description-category source, then returns
   * the DescriptionCategory inside it whose id equals categoryId. If none exists, it creates one
   * with the given name and adds it. An existing category keeps its original name. categoryId must
   * not be null, because equals is called on it.
   */
  protected static DescriptionCategory getDescriptionCategory(ModelElement element, String categoryId, String name)
  {
    Annotation descriptionCategoryAnnotation = element.getAnnotation("http://profiles.ixveza.de/DescriptionCategory");
    if (descriptionCategoryAnnotation == null)
    {
      descriptionCategoryAnnotation = BaseFactory.eINSTANCE.createAnnotation();
      descriptionCategoryAnnotation.setSource("http://profiles.ixveza.de/DescriptionCategory");
      element.getAnnotations().add(descriptionCategoryAnnotation);
    }

    for (EObject content : descriptionCategoryAnnotation.getContents())
    {
      if (content instanceof DescriptionCategory)
      {
        DescriptionCategory descriptionCategory = (DescriptionCategory)content;
        if (categoryId.equals(descriptionCategory.getId()))
        {
          return descriptionCategory;
        }
      }
    }

    DescriptionCategory descriptionCategory = ProfilesIndexFactory.eINSTANCE.createDescriptionCategory();
    descriptionCategory.setId(categoryId);
    descriptionCategory.setName(name);
    descriptionCategoryAnnotation.getContents().add(descriptionCategory);

    return descriptionCategory;
  }

  /**
   * Removes in place every element that is not an instance of type; null elements are removed too,
   * since isInstance(null) is false.
   */
  public static void retainType(Collection<?> c, Class<?> type)
  {
    for (Iterator<?> it = c.iterator(); it.hasNext();)
    {
      Object element = it.next();
      if (!type.isInstance(element))
      {
        it.remove();
      }
    }
  }

  /**
   * Returns the first direct child compound with the given name, or appends a new one to the end
   * of the container's tasks. Nested compounds are not searched.
   */
  public static CompoundTask getCompound(SetupTaskContainer container, String name)
  {
    CompoundTask compound = findCompound(container, name);
    if (compound != null)
    {
      return compound;
    }

    compound = SetupFactory.eINSTANCE.createCompoundTask(name);
    container.getSetupTasks().add(compound);

    return compound;
  }

  public static CompoundTask findCompound(SetupTaskContainer container, String name)
  {
    EList<SetupTask> children = container.getSetupTasks();
    for (SetupTask setupTask : children)
    {
      if (setupTask instanceof CompoundTask)
      {
        CompoundTask compound = (CompoundTask)setupTask;
        if (ObjectUtil.equals(compound.getName(), name))
        {
          return compound;
        }
      }
    }

    return null;
  }

  /**
   * Gets or creates: a new annotation with the namespace as its source is attached to the task, so
   * repeated calls return the same annotation.
   */
  public static Annotation getAnnotation(SetupTask task, String namespace)
  {
    Annotation annotation = task.getAnnotation(namespace);
    if (annotation == null)
    {
      annotation = BaseFactory.eINSTANCE.createAnnotation(namespace);
      task.getAnnotations().add(annotation);
    }

    return annotation;
  }

  /**
   * Deletes the container when isEmpty holds for it. With recursive set, a container whose
   * children are all empty containers counts as empty and is deleted along with them.
   */
  public static boolean deleteIfEmpty(SetupTaskContainer container, boolean recursive)
  {
    if (isEmpty(container, recursive))
    {
      delete(container);
      return true;
    }

    return false;
  }

  /**
   * Prunes bottom up. Each child container is pruned first, iterating over a copy of the task list
   * because deletion removes children from the live list. This container is then deleted if
   * nothing is left. Example: a compound holding only an empty compound loses the inner one and is
   * then deleted itself. Returns true when this container was deleted.
   */
  public static boolean deleteEmpty(SetupTaskContainer container)
  {
    for (SetupTask setupTask : new ArrayList<>(container.getSetupTasks()))
    {
      if (setupTask instanceof SetupTaskContainer)
      {
        SetupTaskContainer childContainer = (SetupTaskContainer)setupTask;
        deleteEmpty(childContainer);
      }
    }

    if (container.getSetupTasks().isEmpty())
    {
      delete(container);
      return true;
    }

    return false;
  }

  /**
   * First removes every changeable reference to eObject or any of its descendants that is held by
   * an object outside that subtree, searching within the tree of eObject's root container, then
   * detaches eObject. References held inside the subtree are kept, since they leave with it.
   */
  public static void delete(EObject eObject)
  {
    EObject rootEObject = EcoreUtil.getRootContainer(eObject);

    Set<EObject> allContents = new HashSet<>();
    allContents.add(eObject);
    for (TreeIterator<EObject> i = eObject.eAllContents(); i.hasNext();)
    {
      EObject child = i.next();
      allContents.add(child);
    }

    Map<EObject, Collection<EStructuralFeature.Setting>> usages = EcoreUtil.UsageCrossReferencer.findAll(allContents, rootEObject);
    for (Map.Entry<EObject, Collection<EStructuralFeature.Setting>> entry : usages.entrySet())
    {
      EObject deletedEObject = entry.getKey();
      Collection<EStructuralFeature.Setting> settings = entry.getValue();
      for (EStructuralFeature.Setting setting : settings)
      {
        if (setting.getEStructuralFeature().isChangeable())
        {
          if (!allContents.contains(setting.getEObject()))
          {
            EcoreUtil.remove(setting, deletedEObject);
          }
        }
      }
    }

    EcoreUtil.remove(eObject);
  }

  /**
   * Non-recursive: empty only when there are no children. Recursive: empty when every child is a
   * container that is itself recursively empty, and any plain task makes the result false.
   * Example: a container whose only child is a compound holding no tasks is empty.
   */
  private static boolean isEmpty(SetupTaskContainer container, boolean recursive)
  {
    if (container.getSetupTasks().isEmpty())
    {
      return true;
    }

    if (recursive)
    {
      for (SetupTask setupTask : container.getSetupTasks())
      {
        if (setupTask instanceof SetupTaskContainer)
        {
          SetupTaskContainer childContainer = (SetupTaskContainer)setupTask;
          if (isEmpty(childContainer, recursive))
          {
            continue;
          }
        }

        return false;
      }

      return true;
    }

    return false;
  }

  /**
   * A basic implementation of {@link SetupTaskBuilderFactory}.
   */
  public static abstract class BasicFactory implements SetupTaskBuilderFactory
  {
    /**
     * Defaults: the factory is enabled and overrides no other factory, so subclasses need to
     * supply only collectBuilders.
     */
    public boolean isEnabled()
    {
      return true;
    }

    public boolean overrides(SetupTaskBuilderFactory factory)
    {
      return false;
    }

    public abstract void collectBuilders(List<SetupTaskBuilder> builders);
  }

  /**
   * A factory interface that is used in {@link BasicSetupTaskBuilder#adapt(EObject, Class, Object, Object...)} and similar adaptation methods.
   *
   * @param <T>
   *          the adapted type.
   */
  public static interface GenericFactory<T>
  {
    /**
     * Invoked by unwrapAdapter with the parameters given to adapt, so a stored factory produces
     * the adapter on each lookup instead of being returned itself.
     */
    public T create(Object... parameters);
  }

  /**
   * A helper class to deal with identifiers.
   */
  public static class IdHelper
  {
    /**
     * Throws so that the utility class cannot be instantiated, even reflectively.
     */
    private IdHelper()
    {
      throw new UnsupportedOperationException();
    }

    /**
     * Applies {@link #cut(String, boolean, boolean, String...)} for each of the separators in turn.
     */
    public static String cutAll(String location, boolean firstMatch, boolean returnFirstPart, String... separators)
    {
      // Each separator is applied to the result of the previous cut, so later separators narrow
      // the string further. Example: cutAll("a.b:c", true, true, ":", ".") gives "a.b" and then
      // "a".
      if (location == null)
      {
        return null;
      }

      String part = location;
      for (String sep : separators)
      {
        part = cut(part, firstMatch, returnFirstPart, sep);
      }

      return part;
    }

    /**
     * Returns some part of the location from either the first or the last occurrence of one of the separators.
     */
    public static String cut(String location, boolean firstMatch, boolean returnFirstPart, String... separators)
    {
      // Only the first separator in list order that occurs is used, regardless of its position,
      // and the rest are ignored after the break. If none occurs, location is returned unchanged.
      // Example: cut("p#f?q", true, true, "?", "#") returns "p#f" because "?" is tried first.
      if (location == null)
      {
        return null;
      }

      String part = location;
      for (String separator : separators)
      {
        int sep;
        if (firstMatch)
        {
          sep = part.indexOf(separator);
        }
        else
        {
          sep = part.lastIndexOf(separator);
        }

        if (sep == -1)
        {
          continue;
        }

        if (returnFirstPart)
        {
          part = part.substring(0, sep);
        }
        else
        {
          part = part.substring(sep + separator.length());
        }

        break;
      }

      return part;
    }

    /**
     * Returns the last segment of the given <code>location</code>.
     * That is the part after last path separator (either '/' or '\') and before the first query ('?') or fragment ('#') separator, if any.
     */
    public static String lastSegment(String location)
    {
      // Example: "d/e/f.txt?q=1" is cut after the last "/" to "f.txt?q=1" and then before "?" to
      // "f.txt".
      String lastSegment = cut(location, false, false, "/", "\\");
      lastSegment = cut(lastSegment, true, true, "?", "#");
      return lastSegment;
    }

    /**
     * Returns the last segment of the given <code>location</code>.
     * That is the part after last path separator ('/') and before the first query ('?') or fragment ('#') separator, if any.
     */
    public static String lastSegment(URI location)
    {
      // Delegates to EMF's URI.lastSegment, which returns null when the URI has no path segments.
      return location.lastSegment();
    }

    /**
     * Returns the host part of the given <code>uri</code>.
     */
    public static String host(String uri)
    {
      String server = cut(uri, true, false, "://", ":", "@");
      server = cut(server, true, true, "/", ":");
      return server;
    }

    /**
     * Returns the host part of the given <code>uri</code>.
     */
    public static String host(URI uri)
    {
      // Returns EMF's URI host, which is null for URIs without an authority.
      return uri.host();
    }

    /**
     * Returns a safe id part for the given <code>URI</code> that can be used in bigger IDs.
     */
    public static String getUriIdPart(URI uri, boolean includeLastPathSegment, boolean includeFullHash)
    {
      // Unlike the String variant, this always computes the last segment, so it is still appended
      // when the host is null, even with includeLastPathSegment false.
      String server = host(uri);
      String lastSegment = lastSegment(uri);
      return getUriIdPart(uri.toString(), server, lastSegment, includeLastPathSegment, includeFullHash);
    }

    /**
     * Returns a safe id part for the given <code>URI</code> that can be used in bigger IDs.
     */
    public static String getUriIdPart(String uri, boolean includeLastPathSegment, boolean includeFullHash)
    {
      // host(String) returns null only for a null uri, so for other input the last segment is
      // computed just when includeLastPathSegment is set.
      String server = host(uri);
      String lastSegment = null;
      if (server == null || includeLastPathSegment)
      {
        lastSegment = lastSegment(uri);
      }

      return getUriIdPart(uri, server, lastSegment, includeLastPathSegment, includeFullHash);
    }

    private static String getUriIdPart(String uri, String server, String lastSegment, boolean includeLastPathSegment, boolean includeFullHash)
    {
      if (isMissingLastSegment(server, lastSegment, includeLastPathSegment))
      {
        server = (server == null ? "" : server) + "/" + lastSegment;
      }

      return buildId(uri, server, includeFullHash);
    }

    /**
     * True when a last segment exists and either there is no host, or it is requested and the host
     * does not already end with it, which avoids repeating a segment equal to the host's tail.
     */
    private static boolean isMissingLastSegment(String server, String lastSegment, boolean includeLastPathSegment)
    {
      if (lastSegment != null)
      {
        if (server == null || includeLastPathSegment && !server.endsWith(lastSegment))
        {
          return true;
        }
      }

      return false;
    }

    /**
     * Returns a safe id part for the given <code>location</code> that can be used in bigger IDs.
     */
    public static String getLastSegmentIdPart(String location, boolean includeFullHash)
    {
      // Example: "d/e/f.txt" gives last segment "f.txt" and id part "f_txt". When includeFullHash
      // is set, a dot and the hex hash code of the whole location are appended.
      String lastSegment = lastSegment(location);
      String lastSegmentIdPart = buildId(location, lastSegment, includeFullHash);
      return lastSegmentIdPart;
    }

    /**
     * Builds a new ID.
     *
     * @param fullLocation
     *          The location that the ID source <code>unsafeIdPart</code> is derived from.
     *          Needed to generate a full hash, if needed.
     * @param unsafeIdPart
     *          The partial ID source that potentially contains any kind of characters.
     * @param includeFullHash
     *          Whether to append a hashcode of the <code>fullLocation</code> to the ID.
     * @return The generated ID part.
     */
    private static String buildId(String fullLocation, String unsafeIdPart, boolean includeFullHash)
    {
      String idPart = replaceUnsafeIdChars(unsafeIdPart);
      if (includeFullHash)
      {
        // The hash covers fullLocation, not just the part, so different locations that sanitize to
        // the same part usually get different suffixes.
        idPart += "." + Integer.toHexString(fullLocation.hashCode());
      }

      return idPart;
    }

    /**
     * Replaces characters of the given location that are not allowed in IDs with underscores.
     */
    public static String replaceUnsafeIdChars(String id)
    {
      return replaceUnsafeIdChars(id, false);
    }

    /**
     * Replaces characters of the given location that are not allowed in IDs with underscores.
     */
    public static String replaceUnsafeIdChars(String id, boolean hashUnsafe)
    {
      // Works in place on a char array. Ignorable characters are deleted by shifting the tail
      // left, and other characters not valid in a Java identifier become '_'. With hashUnsafe,
      // every removed or replaced character is collected, and "_" plus the hex hash code of that
      // collection is appended. Example: "1a-b" becomes "_a_b", since '1' cannot start an
      // identifier and '-' cannot be part of one.
      if (id == null)
      {
        return null;
      }

      char[] idChars = id.toCharArray();

      StringBuilder unsafeChars = hashUnsafe ? new StringBuilder() : null;
      int length = idChars.length;
      boolean removed;
      // After a deletion the index stays put, because the next character has shifted into position
      // i, and the logical length shrinks by one; otherwise i advances. Slots beyond length hold
      // stale copies and are cut off by new String(idChars, 0, length).
      for (int i = 0; i < length; i += removed ? 0 : 1, length -= removed ? 1 : 0)
      {
        removed = handleIdChar(idChars, i, unsafeChars);
      }

      String safeId = new String(idChars, 0, length);
      if (hashUnsafe && unsafeChars.length() > 0)
      {
        String unsafeHash = Integer.toHexString(unsafeChars.toString().hashCode());
        safeId += "_" + unsafeHash;
      }

      return safeId;
    }

    private static boolean handleIdChar(char[] idChars, int pos, StringBuilder unsafeChars)
    {
      if (Character.isIdentifierIgnorable(idChars[pos]))
      {
        if (unsafeChars != null)
        {
          unsafeChars.append(idChars[pos]);
        }

        // The shift leaves the last array slot with its old value, which lies outside the
        // shrinking length.
        System.arraycopy(idChars, pos + 1, idChars, pos, idChars.length - pos - 1);
        return true;
      }

      if (isInvalidIdChar(idChars, pos))
      {
        if (unsafeChars != null)
        {
          unsafeChars.append(idChars[pos]);
        }

        idChars[pos] = '_';
      }

      return false;
    }

    private static boolean isInvalidIdChar(char[] idChars, int pos)
    {
      // A character is valid if it can be part of a Java identifier and, at position 0, can also
      // start one. A leading digit therefore becomes '_', while digits elsewhere are kept.
      return !(Character.isJavaIdentifierPart(idChars[pos]) && (pos != 0 || Character.isJavaIdentifierStart(idChars[pos])));
    }
  }

  /**
   * EMF adapter that carries an arbitrary object of type T in a notifier's adapter list, so values
   * that are not adapters can be found and unwrapped by the adapt methods above.
   */
  public static class AdapterWrapper<T> extends AdapterImpl
  {
    private final Class<T> adapterType;
    private T adapter;

    public AdapterWrapper(Class<T> factoryType)
    {
      adapterType = factoryType;
    }

    public AdapterWrapper(Class<T> factoryType, T adapter)
    {
      adapterType = factoryType;
      this.adapter = adapter;
    }

    /**
     * Registers under the object's runtime class, so lookups through get must use that exact
     * class, because get compares types by identity.
     */
    @SuppressWarnings("unchecked")
    public AdapterWrapper(T adapter)
    {
      this((Class<T>)adapter.getClass(), adapter);
    }

    public Class<T> getAdapterType()
    {
      return adapterType;
    }

    @Override
    public boolean isAdapterForType(Object type)
    {
      // Matches the registered class, the carried object itself, or AdapterWrapper.class.
      return type == adapter || type == adapterType || type == AdapterWrapper.class;
    }

    public T getAdapter()
    {
      return adapter;
    }

    /**
     * Class.cast throws ClassCastException for objects that are not of adapterType; null is
     * accepted and clears the carried object.
     */
    public void setAdapter(Object factory)
    {
      adapter = adapterType.cast(factory);
    }

    /**
     * Reuses or creates the wrapper for type on target and replaces the object it carries.
     */
    public static <T> AdapterWrapper<T> adapt(Notifier target, Class<T> type, T adapter)
    {
      AdapterWrapper<T> adapterWrapper = adapt(target, type);
      adapterWrapper.setAdapter(adapter);
      return adapterWrapper;
    }

    @SuppressWarnings("unchecked")
    public static <T> AdapterWrapper<T> adapt(Notifier target, T adapter)
    {
      return adapt(target, (Class<T>)adapter.getClass(), adapter);
    }

    /**
     * Returns the wrapper registered for exactly this type, or attaches a new empty one to target.
     */
    public static <T> AdapterWrapper<T> adapt(Notifier target, Class<T> type)
    {
      AdapterWrapper<T> adapterWrapper = get(target, type);
      if (adapterWrapper == null)
      {
        adapterWrapper = new AdapterWrapper<>(type);
        target.eAdapters().add(adapterWrapper);
      }

      return adapterWrapper;
    }

    /**
     * getExistingAdapter returns the first adapter accepting type. It is returned only if it is a
     * wrapper registered for this very class, so a wrapper that matched through its carried object
     * or AdapterWrapper.class yields null.
     */
    @SuppressWarnings("unchecked")
    public static <T> AdapterWrapper<T> get(Notifier target, Class<T> type)
    {
      Adapter existingAdapter = EcoreUtil.getExistingAdapter(target, type);
      if (existingAdapter != null && existingAdapter instanceof AdapterWrapper)
      {
        AdapterWrapper<?> existingWrapper = (AdapterWrapper<?>)existingAdapter;
        if (existingWrapper.getAdapterType() == type)
        {
          return (AdapterWrapper<T>)existingWrapper;
        }
      }

      return null;
    }
  }
}
