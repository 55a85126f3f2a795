/*
 * Builds an Oomph setup model for the current profile and writes it to the profile's setup file.
 * exportProfile drives the flow: createProfile fills a Project with one "master" stream from the
 * SetupBuilder's tasks, createProduct adds a linked Product, and applyExistingProfileValues
 * carries over the name, label and description from a profile already on disk. It then puts both
 * into a fresh XML resource and passes it to save. save waits for a file lock, writes the
 * resource, and records in wasUpdated whether bytes were actually written. When the encrypt option
 * is on, it also switches the file to an encrypted copy. The instance keeps profileId, setupFile,
 * restoredCipher, wasUpdated and a lazily created resource set across these calls.
 */
package de.ixveza.eclipse.launcher.client.export;

import de.ixveza.eclipse.launcher.client.LauncherClient;
import de.ixveza.eclipse.launcher.client.LauncherClientPlugin;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.oomph.core.ProfilesURIHandlerImpl;
import de.ixveza.eclipse.launcher.oomph.core.ProfilesURIResourceFactory;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfileDescription;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexFactory;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SetupBuilder;
import de.ixveza.eclipse.launcher.oomph.util.DebugHelper;
import de.ixveza.eclipse.launcher.oomph.util.LockingURIConverter;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;
import de.ixveza.eclipse.launcher.oomph.util.ResourceUtil;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.FileLocker;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.URIConverter.Cipher;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.oomph.base.Annotation;
import org.eclipse.oomph.base.BaseFactory;
import org.eclipse.oomph.setup.CompoundTask;
import org.eclipse.oomph.setup.InstallationTask;
import org.eclipse.oomph.setup.Product;
import org.eclipse.oomph.setup.ProductCatalog;
import org.eclipse.oomph.setup.ProductVersion;
import org.eclipse.oomph.setup.Project;
import org.eclipse.oomph.setup.Scope;
import org.eclipse.oomph.setup.SetupFactory;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.Stream;
import org.eclipse.oomph.setup.WorkspaceTask;
import org.eclipse.oomph.setup.p2.P2Task;

public class ProfileExporter
{
  /**
   * True only when developer options are unlocked and the "encrypt" debug option parses as true;
   * it decides both the extension of a new setup file and whether a plaintext file gets converted
   * after an update.
   */
  private static final boolean ENCRYPT_BY_DEFAULT;

  /**
   * When true, each updated encrypted profile also gets a readable ".dev.setup" copy next to it.
   */
  private static final boolean DEBUG_PLAINTEXT_COPY;

  /**
   * Both flags are decided once, at class load; Boolean.parseBoolean gives false for anything but
   * "true" (any case), so a missing or misspelled option keeps the default false.
   */
  static
  {
    boolean encrypt = false;
    boolean plaintextCopy = false;

    if (DebugHelper.isDeveloperOptionsUnlocked())
    {
      DebugHelper debugHelper = DebugHelper.get("de.ixveza.eclipse.launcher.client");

      String encryptString = debugHelper.getDebugOption("profile/exporter", "encrypt");
      if (encryptString != null)
      {
        encrypt = Boolean.parseBoolean(encryptString);
      }

      String plaintextCopyString = debugHelper.getDebugOption("profile/exporter", "plaintextCopy");
      if (plaintextCopyString != null)
      {
        plaintextCopy = Boolean.parseBoolean(plaintextCopyString);
      }
    }

    ENCRYPT_BY_DEFAULT = encrypt;
    DEBUG_PLAINTEXT_COPY = plaintextCopy;
  }

  private SetupBuilder setupBuilder = new SetupBuilder();
  private ResourceSet resourceSet;
  private ProductCatalog profilesProductCatalog;
  private String profileId;
  /**
   * Cipher found on the profile at the setup file's own URI during the last loadExistingProfile
   * call, or null.
   */
  private Object restoredCipher;
  /**
   * Resolved lazily by getSetupFile; encrypt replaces it with the encrypted file, so later calls
   * see the new extension.
   */
  private File setupFile;
  /**
   * Result of the last save: true only if the save response reported a write within the last five
   * seconds.
   */
  private boolean wasUpdated;

  public ProfileExporter()
  {
  }

  /**
   * Progress is split 100 for building the tasks and 10 for saving. The order matters:
   * applyExistingProfileValues must run before restoredCipher is read, because loading the old
   * profile is what sets it.
   */
  public Project exportProfile(IProgressMonitor monitor) throws IOException, ExecutionException
  {
    SubMonitor subMonitor = SubMonitor.convert(monitor, Messages.ProfileExporter_JobName, 110);

    // profileId is re-read from the plugin on every export; getSetupFile depends on it while no
    // file has been set.
    profileId = LauncherClientPlugin.getProfileId(false);
    File setupFile = getSetupFile();

    URI fileURI = URI.createFileURI(setupFile.getAbsolutePath());

    Project project = createProfile(subMonitor.newChild(100));
    Product product = createProduct(project);

    applyExistingProfileValues(project, product, fileURI);

    ResourceSet resourceSet = getResourceSet();
    // A resource already held for this URI has its cipher and line delimiter taken over. It is
    // then unloaded and removed, so createResource below can create a fresh resource for the same
    // URI instead of a second one.
    XMLResource resource = (XMLResource)resourceSet.getResource(fileURI, false);

    Cipher cipher = (Cipher)restoredCipher;
    Object lineDelimiter = null;

    if (resource != null)
    {
      Object restoredCipher = resource.getDefaultLoadOptions().get(XMLResource.OPTION_CIPHER);
      if (restoredCipher instanceof Cipher)
      {
        cipher = (Cipher)restoredCipher;
      }

      lineDelimiter = resource.getDefaultSaveOptions().get(XMLResource.OPTION_LINE_DELIMITER);
      resource.unload();

      resourceSet.getResources().remove(resource);
    }

    // Keep the line delimiter of an existing file, otherwise use the default one
    if (ProfilesURIResourceFactory.isUnspecifiedLineDelimiter(lineDelimiter))
    {
      if (resourceSet.getURIConverter().exists(fileURI, resourceSet.getLoadOptions()))
      {
        lineDelimiter = "";
      }
      else
      {
        lineDelimiter = ProfilesURIResourceFactory.defaultLineDelimiter();
      }
    }

    resource = (XMLResource)resourceSet.createResource(fileURI);

    ProfilesURIResourceFactory.configureResource(resource);

    // The cipher goes into both option maps: loads through this resource can decrypt, and encrypt
    // later requires it in the save options.
    if (cipher != null)
    {
      resource.getDefaultLoadOptions().put(XMLResource.OPTION_CIPHER, cipher);
      resource.getDefaultSaveOptions().put(XMLResource.OPTION_CIPHER, cipher);
    }

    if (lineDelimiter != null)
    {
      resource.getDefaultSaveOptions().put(XMLResource.OPTION_LINE_DELIMITER, lineDelimiter);
    }

    // Project first, then Product, both at top level, so findElement finds them in its first pass
    // on the next export.
    resource.getContents().add(project);
    resource.getContents().add(product);

    save(resource, subMonitor.newChild(10));

    return project;
  }

  /**
   * Polls the lock in 250 ms attempts. Each busy attempt reports 5 units and resets the remainder
   * to 100, so the bar moves without finishing. Cancelling returns without saving. A null lock
   * means locking is not in use, and the save goes ahead unlocked. An interruption ends the loop
   * without saving.
   */
  protected final void save(XMLResource resource, IProgressMonitor monitor) throws IOException
  {
    SubMonitor subMonitor = SubMonitor.convert(monitor, "Saving Profile", 100);
    Map<String, Object> saveOptions = createSaveOptions();
    File setupFile = getSetupFile();

    boolean deleteSetupFile = false;

    for (;;)
    {
      if (subMonitor.isCanceled())
      {
        return;
      }

      try (FileLocker.Lock lock = doLock(setupFile, 250, TimeUnit.MILLISECONDS, false))
      {
        // The lock is held elsewhere; retry until it is acquired or the save is cancelled
        if (lock != null && !lock.isAcquired())
        {
          subMonitor.worked(5);
          subMonitor.setWorkRemaining(100);
          continue;
        }

        subMonitor.setWorkRemaining(80);

        URI uri = resource.getURI();
        Map<Object, Object> loadOptions = resource.getDefaultLoadOptions();

        try
        {
          // The FileLock is handed to the LockingURIConverter through the options so the write
          // goes through the locked file. The finally block removes that entry from the resource's
          // load options so later loads do not reuse the released lock.
          try (FileLock fileLock = lock == null ? null : lock.getFileLocker().getLock())
          {
            Map<String, Object> effectiveSaveOptions = getEffectiveSaveOptions(saveOptions, loadOptions, uri, fileLock);

            resource.save(effectiveSaveOptions);

            wasUpdated = wasUpdated(saveOptions);

            // Encryption runs only after the plaintext was actually written. The plaintext file is
            // deleted after the loop, once its lock has been released.
            if (updateEncryption())
            {
              File newSetupFile = encrypt(resource, setupFile, effectiveSaveOptions);
              setSetupFile(newSetupFile);
              deleteSetupFile = true;
            }
            else if (wasUpdated)
            {
              Object lineDelimiter = resource.getDefaultSaveOptions().get(XMLResource.OPTION_LINE_DELIMITER);
              if (!ProfilesURIResourceFactory.defaultLineDelimiter().equals(lineDelimiter))
              {
                resource.getDefaultSaveOptions().put(XMLResource.OPTION_LINE_DELIMITER, ProfilesURIResourceFactory.defaultLineDelimiter());
                resource.save(effectiveSaveOptions);
              }
            }
          }
        }
        finally
        {
          LockingURIConverter.setFileLock(loadOptions, uri, null);
        }

        break;
      }
      catch (InterruptedException ex)
      {
        break;
      }
    }

    // The unencrypted file has been replaced by its encrypted copy
    if (deleteSetupFile && setupFile.isFile())
    {
      setupFile.delete();
    }

    // Uses the field, not the local, because encrypt may have switched it to the encrypted file.
    if (DEBUG_PLAINTEXT_COPY && wasUpdated && Commons.hasEncryptedSetupExtension(this.setupFile))
    {
      savePlainCopy(this.setupFile);
    }
  }

  /**
   * Assumes the name ends in the four-character ".esf" suffix, which the caller checks first; for
   * example, "work.esf" yields "work.dev.setup" in the same folder. Failures are only logged and
   * never reach the save.
   */
  private void savePlainCopy(File setupFile)
  {
    try
    {
      String profileName = setupFile.getName().substring(0, setupFile.getName().length() - ".esf".length());
      File plainFile = new File(setupFile.getParentFile(), profileName + ".dev.setup");

      try (InputStream in = Commons.unwrapProfileStream(new FileInputStream(setupFile));
          OutputStream out = new FileOutputStream(plainFile))
      {
        IOUtils.get().copy(in, out);
      }
    }
    catch (Exception ex)
    {
      LogHelper.create(this).log().warning("Failed to write plain debug profile", ex);
    }
  }

  /**
   * Callers treat a null result as "no locking" and an unacquired lock as a timeout; being
   * protected lets subclasses change how locks are obtained.
   */
  protected FileLocker.Lock doLock(File setupFile, int timeout, TimeUnit unit, boolean readOnly) throws IOException, InterruptedException
  {
    FileLocker fileLocker = FileLocker.get(setupFile);
    return fileLocker.await(timeout, unit, readOnly);
  }

  /**
   * Once encrypt has switched setupFile to the encrypted extension, this returns false, so a
   * profile is converted at most once.
   */
  protected boolean updateEncryption()
  {
    return ENCRYPT_BY_DEFAULT && wasUpdated && !Commons.hasEncryptedSetupExtension(setupFile);
  }

  /**
   * A save skipped because nothing changed leaves no "TIME_STAMP" entry, so the result is false.
   * Example: at 100000 ms the cutoff is 95000; a Long time stamp of 99000 gives true, and a time
   * stamp of 94000 or a non-Long value gives false.
   */
  protected boolean wasUpdated(Map<String, Object> saveOptions)
  {
    long before = System.currentTimeMillis() - 5 * 1000L;

    @SuppressWarnings("unchecked")
    Map<Object, Object> response = (Map<Object, Object>)saveOptions.get(URIConverter.OPTION_RESPONSE);
    Object timeStamp = response == null ? null : response.get("TIME_STAMP");
    return timeStamp instanceof Long && (Long)timeStamp > before;
  }

  /**
   * Each call builds a new response map, so a stale time stamp from an earlier save cannot make
   * wasUpdated true. The memory-buffer option compares the output with the file in memory and
   * skips the write if they are equal.
   */
  protected Map<String, Object> createSaveOptions()
  {
    Map<String, Object> saveOptions = new LinkedHashMap<String, Object>();

    // Give the resource a chance to gather the actual save result information.
    Map<Object, Object> response = new LinkedHashMap<Object, Object>();
    saveOptions.put(Resource.OPTION_SAVE_ONLY_IF_CHANGED, Resource.OPTION_SAVE_ONLY_IF_CHANGED_MEMORY_BUFFER);
    saveOptions.put(URIConverter.OPTION_RESPONSE, response);
    saveOptions.put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
    saveOptions.put(XMLResource.OPTION_SCHEMA_LOCATION, Boolean.TRUE);
    return saveOptions;
  }

  /**
   * Waits up to ten seconds for the encrypted target's lock and reports a timeout as an
   * IOException wrapping a TimeoutException. Without a cipher in the save options it fails before
   * touching the resource. Otherwise the resource is pointed at the new URI for good and saved
   * with the default line delimiter.
   */
  private File encrypt(XMLResource resource, File setupFile, Map<String, Object> saveOptions) throws IOException
  {
    File encryptedSetupFile = Commons.setSetupFileExtension(setupFile, true);

    try (FileLocker.Lock encryptedLock = doLock(encryptedSetupFile, 10, TimeUnit.SECONDS, false))
    {
      if (encryptedLock != null && !encryptedLock.isAcquired())
      {
        throw new IOException(new TimeoutException());
      }

      URI newURI = URI.createFileURI(encryptedSetupFile.getAbsolutePath());
      Map<Object, Object> loadOptions = resource.getDefaultLoadOptions();

      try
      {
        try (FileLock fileLock = encryptedLock == null ? null : encryptedLock.getFileLocker().getLock())
        {
          Map<String, Object> effectiveSaveOptions = getEffectiveSaveOptions(saveOptions, loadOptions, newURI, fileLock);

          Object cipher = resource.getDefaultSaveOptions().get(XMLResource.OPTION_CIPHER);
          if (cipher == null)
          {
            throw new IOException("Missing cipher");
          }

          resource.setURI(newURI);

          resource.getDefaultSaveOptions().put(XMLResource.OPTION_LINE_DELIMITER, ProfilesURIResourceFactory.defaultLineDelimiter());
          resource.save(effectiveSaveOptions);
        }
      }
      finally
      {
        LockingURIConverter.setFileLock(loadOptions, newURI, null);
      }
    }
    catch (InterruptedException ex)
    {
      throw new IOException(ex);
    }

    return encryptedSetupFile;
  }

  /**
   * With a lock, the stream wraps the locker's own channel and is made uncloseable, so closing the
   * stream does not close the channel and drop the lock.
   */
  private OutputStream getOutputStream(File file, FileLocker.Lock lock) throws FileNotFoundException
  {
    if (lock != null)
    {
      FileChannel channel = lock.getFileLocker().getChannel();
      return IOUtils.get().uncloseable(Channels.newOutputStream(channel));
    }

    return new FileOutputStream(file);
  }

  private InputStream getInputStream(File file, FileLocker.Lock lock) throws FileNotFoundException
  {
    if (lock != null)
    {
      FileChannel channel = lock.getFileLocker().getChannel();
      return IOUtils.get().uncloseable(Channels.newInputStream(channel));
    }

    return new FileInputStream(file);
  }

  /**
   * Without a lock, the caller's map is returned as is. With a lock, the copy is shallow, so it
   * still holds the same response map and wasUpdated(saveOptions) sees the save's time stamp. The
   * load options are changed in place so loads during the save use the same lock.
   */
  private Map<String, Object> getEffectiveSaveOptions(
      Map<String, Object> saveOptions,
      Map<Object, Object> loadOptions,
      URI fileLockURI,
      FileLock fileLock)
  {
    Map<String, Object> effectiveSaveOptions;
    if (fileLock == null)
    {
      effectiveSaveOptions = saveOptions;
    }
    else
    {
      effectiveSaveOptions = new LinkedHashMap<String, Object>(saveOptions);
      setEffectiveOptions(effectiveSaveOptions, fileLockURI, fileLock);
      setEffectiveOptions(loadOptions, fileLockURI, fileLock);
    }
    return effectiveSaveOptions;
  }

  /**
   * The converter is told not to close registered locks; the surrounding try-with-resources closes
   * them instead.
   */
  protected void setEffectiveOptions(Map<? super String, Object> effectiveSaveOptions, URI fileLockURI, FileLock fileLock)
  {
    LockingURIConverter.setFileLocksClosePolicy(effectiveSaveOptions, false);
    LockingURIConverter.setFileLock(effectiveSaveOptions, fileLockURI, fileLock);
  }

  /**
   * Nothing is copied when no old profile can be loaded; a null project or product, or one missing
   * from the old file, is skipped.
   */
  private void applyExistingProfileValues(Project project, Product product, URI uri)
  {
    Resource existingProfile = loadExistingProfile(uri);
    if (existingProfile == null)
    {
      return;
    }

    if (project != null)
    {
      Project existingProject = findElement(Project.class, existingProfile);
      if (existingProject != null)
      {
        applyExistingProfileValues(existingProject, project);
      }
    }

    if (product != null)
    {
      Product existingProduct = findElement(Product.class, existingProfile);
      if (existingProduct != null)
      {
        applyExistingProfileValues(existingProduct, product);
      }
    }
  }

  /**
   * restoredCipher is cleared first so a cipher from an earlier export cannot carry over. Only the
   * resource at the given URI contributes a cipher; the fallback lookups below do not.
   */
  private Resource loadExistingProfile(URI uri)
  {
    restoredCipher = null;

    Resource resource = ResourceUtil.loadSafely(uri);
    if (resource instanceof XMLResource)
    {
      Object restoredCipher = ((XMLResource)resource).getDefaultLoadOptions().get(XMLResource.OPTION_CIPHER);
      if (restoredCipher instanceof Cipher)
      {
        this.restoredCipher = restoredCipher;
      }
    }

    if (resource == null && uri.lastSegment().startsWith("exported-"))
    {
      // Convert "exported-FOO.setup" to "FOO.setup"
      String profileName = uri.lastSegment().substring("exported-".length());
      uri = uri.trimSegments(1).appendSegment(profileName);
      resource = ResourceUtil.loadSafely(uri);
    }

    // Example: "local-copy-of-FOO-01.setup" loses its extension, then its prefix, giving "FOO-01".
    // Cutting at the last dash gives "FOO", and the lookup is for "FOO.setup". Any last dash is
    // cut, so "local-copy-of-a-b.setup" looks for "a.setup".
    if (resource == null && uri.lastSegment().startsWith("local-copy-of-"))
    {
      // Convert "local-copy-of-FOO-01.setup" or "local-copy-of-FOO.setup" to "FOO.setup"
      String fileExtension = uri.fileExtension();
      uri = uri.trimFileExtension();
      String profileName = uri.lastSegment().substring("local-copy-of-".length());

      int dash = profileName.lastIndexOf('-');
      if (dash != -1)
      {
        profileName = profileName.substring(0, dash);
      }

      uri = uri.trimSegments(1).appendSegment(profileName).appendFileExtension(fileExtension);
      resource = ResourceUtil.loadSafely(uri);
    }

    return resource;
  }

  private void applyExistingProfileValues(Product existingProduct, Product product)
  {
    copyValues(existingProduct, product);
  }

  private void applyExistingProfileValues(Project existingProject, Project project)
  {
    copyValues(existingProject, project);
  }

  /**
   * Values are copied even when null, so a label taken from the workspace name is replaced by a
   * missing label in the old profile.
   */
  private void copyValues(Scope from, Scope to)
  {
    to.setName(from.getName());
    to.setLabel(from.getLabel());
    to.setDescription(from.getDescription());
  }

  /**
   * Searches in three widening passes: top-level contents, their direct children, then the whole
   * tree. The first match wins, so a shallower element is preferred over a deeper one.
   */
  @SuppressWarnings("unchecked")
  private <T> T findElement(Class<T> clazz, Resource resource)
  {
    for (EObject contents : resource.getContents())
    {
      if (clazz.isInstance(contents))
      {
        return (T)contents;
      }
    }

    for (Iterator<EObject> it = resource.getContents().iterator(); it.hasNext();)
    {
      EObject contents = it.next();
      for (EObject child : contents.eContents())
      {
        if (clazz.isInstance(child))
        {
          return (T)child;
        }
      }
    }

    for (Iterator<EObject> it = EcoreUtil.getAllContents(resource.getContents()); it.hasNext();)
    {
      EObject content = it.next();
      if (clazz.isInstance(content))
      {
        return (T)content;
      }
    }

    return null;
  }

  /**
   * Wrapping the URI converter is what makes the file-lock entries put into the options take
   * effect for loads and saves in this set.
   */
  private synchronized ResourceSet getResourceSet()
  {
    if (resourceSet == null)
    {
      resourceSet = ResourceUtil.createResourceSet();
      resourceSet.setURIConverter(new LockingURIConverter(resourceSet.getURIConverter()));
    }

    return resourceSet;
  }

  /**
   * Looks the catalog up by name in the profiles index. If it is not found, the field stays null
   * and the lookup is repeated on the next call.
   */
  private synchronized ProductCatalog getProfilesProductCatalog()
  {
    if (profilesProductCatalog == null)
    {
      EObject productCatalog = getResourceSet().getEObject(ProfilesURIHandlerImpl.PROFILES_INDEX_URI.appendFragment("//@productCatalogs[name='de.ixveza.profiles']"), true);
      if (productCatalog instanceof ProductCatalog)
      {
        profilesProductCatalog = (ProductCatalog)productCatalog;
      }
    }

    return profilesProductCatalog;
  }

  /**
   * Example: a project named "abc" with label "ws" gives product "abc.product" labelled "ws -
   * Product". Without a label, the product gets none. The annotation references the "latest"
   * version from the project, tying the two together.
   */
  public Product createProduct(Project project)
  {
    Product product = SetupFactory.eINSTANCE.createProduct();
    product.setName(project.getName() + ".product");
    if (project.getLabel() != null)
    {
      product.setLabel(project.getLabel() + " - " + "Product");
    }

    ProductVersion productVersion = SetupFactory.eINSTANCE.createProductVersion();
    productVersion.setName("latest");
    product.getVersions().add(productVersion);

    ProductCatalog productCatalog = getProfilesProductCatalog();
    if (productCatalog != null)
    {
      product.setProductCatalog(productCatalog);
    }

    // Link the profile to the version of its product
    Annotation annotation = BaseFactory.eINSTANCE.createAnnotation("http://profiles.ixveza.de/product");
    annotation.getReferences().add(productVersion);
    project.getAnnotations().add(annotation);

    return product;
  }

  /**
   * The name comes from profileId, so exportProfile sets that first. Any failure, including one in
   * buildTasks, is rethrown as an ExecutionException carrying the cause.
   */
  public Project createProfile(IProgressMonitor monitor) throws ExecutionException
  {
    try
    {
      Project project = SetupFactory.eINSTANCE.createProject();

      project.setName(profileId);

      // Capture the Eclipse workspace name (if available) as the profile label
      String workspaceName = LauncherClient.EclipseInfo.getWorkspaceName();
      if (workspaceName != null)
      {
        project.setLabel(workspaceName);
      }

      Stream stream = SetupFactory.eINSTANCE.createStream();
      stream.setName("master");
      stream.setDescription("master");
      stream.setLabel("master");
      stream.setProject(project);
      project.getStreams().add(stream);

      List<SetupTask> setupTasks = setupBuilder.buildTasks(monitor);

      configureExecutableName(project, stream);

      for (SetupTask setupTask : setupTasks)
      {
        addTask(setupTask, project, stream);
      }

      return project;
    }
    catch (Exception ex)
    {
      throw new ExecutionException("Error creating profile: " + ex, ex);
    }
  }

  /**
   * No annotation is added for the default name; for example, "myide" yields details
   * eclipse.executable=myide and eclipse.ini=myide.ini, while "Eclipse" adds nothing.
   */
  private void configureExecutableName(Project project, Stream stream)
  {
    String installedExecutableName = getExecutableName();
    if (installedExecutableName != null)
    {
      if (!"eclipse".equalsIgnoreCase(installedExecutableName))
      {
        Annotation annotation = BaseFactory.eINSTANCE.createAnnotation();
        annotation.setSource("EclipseLauncher");
        annotation.getDetails().put("eclipse.executable", installedExecutableName);
        annotation.getDetails().put("eclipse.ini", installedExecutableName + ".ini");
        project.getAnnotations().add(annotation);
      }
    }
  }

  /**
   * The installed executable's name is preferred; the running launcher is only asked when that is
   * null.
   */
  private String getExecutableName()
  {
    String installedExecutableName = getInstalledExecutableName();
    if (installedExecutableName != null)
    {
      return installedExecutableName;
    }

    return getRunningExecutableName();
  }

  public static String getInstalledExecutableName()
  {
    return LauncherClient.EclipseInfo.getInstalledExecutableName();
  }

  /**
   * Gives null when the launcher path is unknown or is not a regular file; otherwise it gives the
   * file name without its OS-specific executable file type.
   */
  private String getRunningExecutableName()
  {
    String eclipseLauncherPath = LauncherClient.EclipseInfo.getEclipseLauncherPath();
    if (eclipseLauncherPath != null)
    {
      File eclipseLauncher = new File(eclipseLauncherPath);
      if (eclipseLauncher.isFile())
      {
        String executableName = eclipseLauncher.getName();
        executableName = OSUtils.get().removeFileTypeOfExecutable(executableName);
        return executableName;
      }
    }

    return null;
  }

  private void addTask(SetupTask task, Project project, Stream stream)
  {
    // P2Task, WorkspaceTask and InstallationTask go to the project, all other tasks to the stream
    if (task instanceof P2Task || task instanceof WorkspaceTask || task instanceof InstallationTask)
    {
      project.getSetupTasks().add(task);
    }
    else
    {
      stream.getSetupTasks().add(task);
    }

    // Runs after the task is placed, so it can strip the description annotation from the task it
    // holds.
    mergeProfileDescriptionAnnotations(project, task);
  }

  /**
   * Compound tasks contribute only through their children, recursively. Each leaf's categories are
   * gathered into the project's single ProfileDescription: a new category id moves the whole
   * category, and a known id appends its elements. Afterwards the annotation is removed from the
   * task, so the exported task carries none.
   */
  private void mergeProfileDescriptionAnnotations(Project project, SetupTask setupTask)
  {
    if (setupTask instanceof CompoundTask)
    {
      List<SetupTask> childTasks = ((CompoundTask)setupTask).getSetupTasks();

      for (SetupTask childTask : childTasks)
      {
        mergeProfileDescriptionAnnotations(project, childTask);
      }

      return;
    }

    Annotation taskDescriptionAnnotation = setupTask.getAnnotation("http://profiles.ixveza.de/DescriptionCategory");
    if (taskDescriptionAnnotation == null)
    {
      return;
    }

    Annotation projectDescriptionAnnotation = project.getAnnotation("http://profiles.ixveza.de/ProfileDescription");
    if (projectDescriptionAnnotation == null)
    {
      projectDescriptionAnnotation = BaseFactory.eINSTANCE.createAnnotation();
      projectDescriptionAnnotation.setSource("http://profiles.ixveza.de/ProfileDescription");
      projectDescriptionAnnotation.getContents().add(ProfilesIndexFactory.eINSTANCE.createProfileDescription());
      project.getAnnotations().add(projectDescriptionAnnotation);
    }

    // Index 0 is safe for an annotation created above; one that already existed on the project is
    // assumed to hold the ProfileDescription first.
    ProfileDescription projectDescription = (ProfileDescription)projectDescriptionAnnotation.getContents().get(0);

    for (Iterator<EObject> it = taskDescriptionAnnotation.getContents().iterator(); it.hasNext();)
    {
      EObject content = it.next();
      if (content instanceof DescriptionCategory)
      {
        DescriptionCategory taskDescriptionCategory = (DescriptionCategory)content;

        DescriptionCategory projectDescriptionCategory = projectDescription.getCategory(taskDescriptionCategory.getId());
        if (projectDescriptionCategory == null)
        {
          // The category is removed through the iterator before being added elsewhere; adding a
          // contained object to another containment list would otherwise take it out of this list
          // behind the iterator.
          it.remove();
          projectDescription.getCategories().add(taskDescriptionCategory);
        }
        else
        {
          projectDescriptionCategory.getDescriptionElements().addAll(taskDescriptionCategory.getDescriptionElements());
        }
      }
    }

    setupTask.getAnnotations().remove(taskDescriptionAnnotation);
  }

  public SetupBuilder getSetupBuilder()
  {
    return setupBuilder;
  }

  public void setSetupFile(File setupFile)
  {
    this.setupFile = setupFile;
  }

  /**
   * Prefers the exported setup file. If neither it nor the installed file exists, the extension is
   * set from ENCRYPT_BY_DEFAULT. If only the installed file exists, the exported path is kept
   * unchanged. The result is cached, and only setSetupFile or encrypt replace it.
   */
  public File getSetupFile()
  {
    if (setupFile == null)
    {
      setupFile = LauncherClientPlugin.getDefaultClient().getExportedSetupFile(profileId);

      if (!setupFile.exists())
      {
        File installedSetupFile = LauncherClientPlugin.getDefaultClient().getInstalledSetupFile(profileId);

        if (!installedSetupFile.exists())
        {
          setupFile = Commons.setSetupFileExtension(setupFile, ENCRYPT_BY_DEFAULT);
        }
      }
    }

    return setupFile;
  }

  public String getProfileId()
  {
    return profileId;
  }

  public void setProfileId(String profileId)
  {
    this.profileId = profileId;
  }

  public boolean wasUpdated()
  {
    return wasUpdated;
  }

}
