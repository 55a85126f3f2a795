/*
 * An Eclipse INI task that can edit an INI file whose name comes from context keys instead of the
 * launcher name. getIniFile resolves that name and stores it back in the context. When it equals
 * the launcher's INI name, ignoring case, the inherited behaviour runs unchanged. Otherwise the
 * inherited private field "file" is set by reflection to the resolved file. In that case isNeeded
 * is true only while the file is absent, and perform edits the file or logs and skips when it
 * doesn't exist.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesEclipseIniTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesPerformer;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksPackage;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.Trigger;
import org.eclipse.oomph.setup.impl.EclipseIniTaskImpl;
import org.eclipse.oomph.setup.internal.core.SetupTaskPerformer;
import org.eclipse.oomph.util.ReflectUtil;

/**
 * <p>
 * The implementation of the '<em><b>Eclipse Ini Task</b></em>' model object.
 * </p>
 */
@Deprecated
public class ProfilesEclipseIniTaskImpl extends EclipseIniTaskImpl implements ProfilesEclipseIniTask
{
    @Deprecated
    public static final String ECLIPSE_LAUNCHER_ANNOTATION = "EclipseLauncher";

    /**
     * Context key for the INI file name; getIniFile writes the derived name under it, so later
     * calls in the same context reuse the first result.
     */
    @Deprecated
    public static final String ECLIPSE_LAUNCHER_INI_KEY = "eclipse.ini";

    /**
     * Context key for the executable name, consulted only when no INI name is set.
     */
    @Deprecated
    public static final String ECLIPSE_LAUNCHER_EXECUTABLE_KEY = "eclipse.executable";

    protected ProfilesEclipseIniTaskImpl()
    {
        super();
    }

    @Override
    protected EClass eStaticClass()
    {
        return ProfilesTasksPackage.Literals.PROFILES_ECLIPSE_INI_TASK;
    }

    @Override
    public boolean isNeeded(final SetupTaskContext context) throws Exception
    {
        // A bootstrap trigger needs the task before any self-hosting or file check is made.
        if (context.getTrigger() == Trigger.BOOTSTRAP)
        {
            return true;
        }

        if (context.isSelfHosting())
        {
            return false;
        }

        final File iniFile = getIniFile(context);
        // Example: launcher name eclipse gives eclipse.ini, which matches the default, so the
        // inherited check decides; an INI key of myide.ini differs and takes the reflective path.
        if (getContextIniName(context).equalsIgnoreCase(iniFile.getName()))
        {
            return super.isNeeded(context);
        }

        // a differently named INI file: point the inherited "file" field at it
        final Field fileField = ReflectUtil.getField(EclipseIniTaskImpl.class, "file");
        ReflectUtil.setValue(fileField, this, iniFile, true);
        // With a differently named file, only its existence is checked; the file's content isn't
        // compared.
        final boolean result = !iniFile.exists();
        return result;
    }

    private String getContextIniName(final SetupTaskContext context)
    {
        return context.getLauncherName() + ".ini";
    }

    /**
     * <p>
     * Resolves the INI file in the product location from the context keys, defaulting to <tt>eclipse.ini</tt>.
     * </p>
     */
    public static File getIniFile(final SetupTaskContext context)
    {
        // The casts assume String values; any other type under these keys throws
        // ClassCastException.
        String eclipseIni = (String)context.get(ECLIPSE_LAUNCHER_INI_KEY);
        if (eclipseIni == null)
        {
            final String eclipseExecutableName = (String)context.get(ECLIPSE_LAUNCHER_EXECUTABLE_KEY);

            if (eclipseExecutableName != null)
            {
                // derive eclipseIni from eclipseExecutableName
                eclipseIni = eclipseExecutableName + ".ini";
            }
            else
            {
                eclipseIni = "eclipse.ini";
            }

            context.put(ECLIPSE_LAUNCHER_INI_KEY, eclipseIni);
        }

        // The name is resolved against the product location, so a name holding path separators
        // reaches into subfolders.
        final File iniFile = new File(context.getProductLocation(), eclipseIni);
        return iniFile;
    }

    /**
     * <p>
     * Provides access to ProfilesPerformer#initLauncherName
     * </p>
     */
    public static void initLauncherName(final SetupTaskPerformer performer, final SetupTask installationTask)
    {
        ((ProfilesPerformer)performer).initLauncherName(installationTask);
    }

    @Override
    public void perform(final SetupTaskContext context) throws Exception
    {
        final File iniFile = getIniFile(context);
        if (getContextIniName(context).equalsIgnoreCase(iniFile.getName()))
        {
            super.perform(context);
        }
        else
        {
            final Field fileField = ReflectUtil.getField(EclipseIniTaskImpl.class, "file");
            // Keeps a file the field already holds if it exists, for example one set by isNeeded;
            // a null or missing one is replaced by the resolved file.
            File file = (File)ReflectUtil.getValue(fileField, this);
            if (file == null || !file.exists())
            {
                file = iniFile;
                if (!file.exists())
                {
                    // Leaving early here means the inherited perform never runs for a missing
                    // file.
                    context.log("Skipping because " + file + " does not exist");
                    return;
                }

                ReflectUtil.setValue(fileField, this, file, true);
            }

            super.perform(context);
        }
    }
} //ProfilesEclipseIniTaskImpl
