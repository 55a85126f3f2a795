package de.ixveza.eclipse.launcher.model.management.impl;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.demo.DemoHandler;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.updater.SoftwareUpdateRequiredException;
import de.ixveza.eclipse.launcher.updater.Updater;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responsible for writing the local model file.
 * 
 */
public class ModelFileManager {

    /** Default backup interval of the model, specified in milliseconds. */
    public static final long BACKUP_INTERVAL_DEFAULT = 60L * 60L * 1000L;

    /**
     * Default maximum for the file rotation mechanism of model backups. If this number is reached by backups of the model file, the oldest one is
     * removed when a new backup is performed.
     */
    public static final int FILE_ROTATION_MAXIMUM_DEFAULT = 6;

    /**
     * The same name is used in the regex and in matcher.group(), so both must stay in step.
     */
    private static final String BACKUP_TIME_GROUP_ID = "backupTime";

    /** Interval between model backups. Specified in milliseconds. */
    private long backupInterval = BACKUP_INTERVAL_DEFAULT;

    /** Reference of the {@link BackupThread}. */
    private BackupThread currentModelBackup;

    /** Max value for the number of backups to keep. */
    private int fileRotationMaximum = FILE_ROTATION_MAXIMUM_DEFAULT;

    /** Reference to the {@link Launcher} instance. */
    private Launcher launcher;

    /** The model backup listeners. */
    private List<ModelBackupListener> backupListeners = new CopyOnWriteArrayList<ModelBackupListener>();

    /**
     * Adds a backup listener.
     *
     * @param modelBackupListener the model backup listener
     */
    public void addModelBackupListener(ModelBackupListener modelBackupListener) {
        // A listener already present is not added twice. The copy-on-write list lets doBackup
        // iterate while listeners are added or removed.
        if (!backupListeners.contains(modelBackupListener)) {
            backupListeners.add(modelBackupListener);
        }
    }

    /**
     * Removes the backup listener.
     *
     * @param modelBackupListener the model backup listener
     */
    public void removeModelBackupListener(ModelBackupListener modelBackupListener) {
        backupListeners.remove(modelBackupListener);
    }

    /** Runnable used as a queue for the upcoming backups. */
    private Runnable performSubsequentBackup = null;

    /** The compiled file rotation pattern if it has already been commputed. */
    private Pattern fileRotationPattern;

    /**
     * Inner class. Background thread for the periodical model backups. Creates backup files in the same directory as the model.
     * 
     *
     */
    private class BackupThread extends Thread {

        /** Boolean denoting if the thread is currently running. */
        private boolean running = false;

        /** Boolean denoting if the thread should keep running. */
        private volatile boolean reschedule = false;

        /** Boolean denoting if the waiting period between the backups should be skipped. */
        private boolean skipNextWait = false;

        /** Wrapper for synchronization object. */
        private Object backupNotifier = new Object();

        /** Constructor. */
        public BackupThread() {
            // The backup interval defaults to 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
            setName("Automatic model backup");
        }

        @Override
        public void run() {
            try {
                running = true;

                launcher.log(Level.INFO, "Model backup starts.");

                // loops as long as running == true.
                while (running) {

                    // performs the backup
                    doBackup();

                    // if thread is not configured to reschedule itself then we can exit the running loop
                    if (!reschedule) {
                        running = false;
                    }
                    else {
                        // sleep until next backup is scheduled for a periodical backup
                        try {
                            launcher.log(Level.INFO, "Model backup was configured to run periodically, waiting for {0} seconds before the next run executes.",
                                    (backupInterval / 1000));
                            // skipNextWait is read and written under backupNotifier. A request
                            // that arrives during doBackup, when nobody is waiting, is therefore
                            // remembered and skips the next wait.
                            synchronized (backupNotifier) {
                                if (!skipNextWait) {
                                    backupNotifier.wait(backupInterval);
                                }
                                skipNextWait = false;
                            }
                        }
                        catch (InterruptedException e) {
                            launcher.log(Level.INFO,
                                    "Model backup was interrupted while waiting for it's next run. Will perform next backup now.", e);
                        }

                    }
                }

                launcher.log(Level.INFO, "Model backup finished.");
            }
            finally {
                // This uses the same lock as performBackup. The thread is cleared before the
                // queued runnable starts a new one, and the queue is emptied afterwards.
                synchronized (ModelFileManager.this) {
                    currentModelBackup = null;
                    if (performSubsequentBackup != null) {
                        performSubsequentBackup.run();
                        performSubsequentBackup = null;
                    }
                }
            }
        }
    }

    /**
     * Instantiates a new model file manager.
     * 
     * @param launcher
     */
    public ModelFileManager(Launcher launcher) {
        this.launcher = launcher;
    }

    /** Periodical backup: saving the current model. */
    private void doBackup() {
        // A missing model file is not an error here; the method just skips.
        File model = launcher.getConfiguration().getModelStorageFile();

        if (!model.exists()) {
            launcher.log(Level.FINE, "No local storage exists to backup " + model.getAbsolutePath());
            return;
        }

        // The name ends in epoch milliseconds, for example model.bak-1700000000000, which is what
        // modelFileBackupPattern matches.
        File backup = new File(model.getParentFile(), model.getName() + ".bak-" + Calendar.getInstance().getTimeInMillis());

        try {
            // The copy holds the manager lock, like save() and load(), so it never reads a file
            // that is half written.
            synchronized (this) {
                IOUtils.get().fileCopy(model, backup);
            }

            launcher.log(Level.FINE, "Backed up current model to " + backup.getName());

            performFileRotationCleanup(model.getParentFile(), model.getName());

            // Listeners are notified only after a successful copy and rotation. An IOException
            // shows an error and notifies no one.
            for (ModelBackupListener backupListener : backupListeners) {
                backupListener.backupPerfomed();
            }
        }
        catch (IOException e) {
            launcher.showInternalError(Messages.getString("Launcher.InternalErrorBackupLocalStorage"), e.getMessage(), e);
        }

    }

    /**
     * Returns the regex pattern for matching the model backup file names.
     *
     * @param modelFilename the model filename
     * @return see method name
     */
    private Pattern modelFileBackupPattern(String modelFilename) {
        // The pattern is compiled once, from the file name passed on the first call. Later calls
        // reuse it whatever name they pass.
        if (fileRotationPattern == null) {
            fileRotationPattern = Pattern.compile("^" + Pattern.quote(modelFilename) + ".bak-(?<" + BACKUP_TIME_GROUP_ID + ">\\d+)$");
        }
        return fileRotationPattern;
    }

    /**
     * Deletes older backups for the file rotation clean up, if the maximum for the rotation has been reached.
     */
    private void performFileRotationCleanup(File modelDirectory, final String modelFilename) {
        // A maximum below 1 disables cleanup, and every backup is kept.
        if (fileRotationMaximum < 1) {
            return;
        }

        File[] backupFiles = getSortedBackupFiles(modelDirectory, modelFilename);
        // At most one file is deleted per call, the oldest. For example, with a maximum of 6 and 7
        // backups, backupFiles[0] is removed.
        if (backupFiles.length > fileRotationMaximum) {
            backupFiles[0].delete();
            launcher.log(Level.FINE, "Removed file {0} since model backup rotation limit exceeded.", backupFiles[0]);
        }
    }

    /**
     * Returns the model file backups of the given model directory and model filename, sorted ascending by file name.
     *
     * @param modelDirectory the model directory
     * @param modelFilename the model filename
     * @return see method name
     */
    private File[] getSortedBackupFiles(File modelDirectory, final String modelFilename) {
        File[] backupFiles = modelDirectory.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return modelFileBackupPattern(modelFilename).matcher(name).find();
            }

        });

        // sort ascending
        Arrays.sort(backupFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1 == null || o1.getName() == null) {
                    if (o2 == null || o2.getName() == null) {
                        return 0;
                    }
                    return -1;
                }
                if (o2 == null || o2.getName() == null) {
                    return 1;
                }
                return o1.getName().compareTo(o2.getName());
            }
        });
        return backupFiles;
    }

    /**
     * Invoked by {@link Launcher} to start the periodical backup.
     * 
     * @param reschedule true, if the thread is to be configured to reschedule after the backup finished.
     */
    public synchronized void performBackup(final boolean reschedule) {
        // A periodic thread is woken early instead of starting a second thread, and the reschedule
        // argument is then ignored. For a one-shot thread, only the latest request is queued, and
        // it runs when that thread ends.
        if (currentModelBackup != null) {
            if (currentModelBackup.reschedule) {
                synchronized (currentModelBackup.backupNotifier) {
                    currentModelBackup.skipNextWait = true;
                    currentModelBackup.backupNotifier.notifyAll();
                }
            }
            else {
                performSubsequentBackup = new Runnable() {
                    public void run() {
                        startNewBackupThread(reschedule);
                    }
                };
            }
        }
        else {
            startNewBackupThread(reschedule);
        }
    }

    /**
     * Start new backup thread.
     *
     * @param rescheduleThread the reschedule thread
     */
    private void startNewBackupThread(final boolean rescheduleThread) {
        currentModelBackup = new BackupThread();
        currentModelBackup.reschedule = rescheduleThread;
        currentModelBackup.start();
    }

    /**
     * Sets the backup interval.
     * 
     * @param backupInterval the backup interval in milliseconds
     */
    public void setBackupInterval(long backupInterval) {
        this.backupInterval = backupInterval;
    }

    /**
     * Sets the file rotation maximum.
     * 
     * @param fileRotationMaximum the file rotation maximum
     */
    public void setFileRotationMaximum(int fileRotationMaximum) {
        this.fileRotationMaximum = fileRotationMaximum;
    }

    /**
     * Gets the file rotation maximum.
     * 
     * @return the file rotation maximum
     */
    public int getFileRotationMaximum() {
        return fileRotationMaximum;
    }

    /** Stops periodic model backup if running. */
    public synchronized void stopPeriodicBackupIfRunning() {
        if (currentModelBackup != null) {
            // running is cleared before the interrupt, so the loop exits instead of backing up
            // again after the wait.
            currentModelBackup.running = false;
            currentModelBackup.reschedule = false;
            currentModelBackup.interrupt();
        }
    }

    /** Saves the current model and writes it to the local model file. */
    public synchronized void save() {
        Model model = launcher.getModel();

        // With no model loaded, nothing is written and the existing file is left as it is.
        if (model == null) {
            return;
        }

        performSave(model);
    }

    /** Source code implementation for saving the model. */
    private void performSave(Model model) {
        File modelStorageFile = launcher.getConfiguration().getModelStorageFile();

        try (ObjectOutputStream outStream = new ObjectOutputStream(new FileOutputStream(modelStorageFile))) {
            // The version header comes before the model. A build timestamp of 0 falls back to the
            // current time.
            long version = Updater.getBuildTimeStamp();
            if (version == 0) {
                version = System.currentTimeMillis();
            }
            // With the editor flag set, only the model is written. load(ObjectInputStream) accepts
            // both layouts.
            if (!isModelEditorEnabled) {
                outStream.writeObject(version);
            }
            outStream.writeObject(model);
            launcher.log(Level.FINE, "Model has been saved successfully to model file {0}.", modelStorageFile.getName());
        }
        catch (IOException e) {
            launcher.showMessage(MessageType.ERROR, Messages.getString("Launcher.ErrorSave"), modelStorageFile.getAbsolutePath(), e);
        }
    }

    /**
     * Restores / loads the model.
     * 
     * @return the model
     * @throws SoftwareUpdateRequiredException the software update required exception
     */
    public synchronized Model load() throws SoftwareUpdateRequiredException {
        File modelStorageFile = launcher.getConfiguration().getModelStorageFile();

        String errorMessageKey = null;
        Throwable exception = null;
        Level logLevel = Level.SEVERE;

        boolean modelFileExists = modelStorageFile.isFile();

        if (modelFileExists) {
            try (ObjectInputStream inStream = new ObjectInputStream(new FileInputStream(modelStorageFile))) {
                return load(inStream);
            } catch (SoftwareUpdateRequiredException e) {
                throw e;
            } catch (IOException e) {
                errorMessageKey = "Launcher.InternalErrorLoadingLocalStorageIO";
                exception = e;
            } catch (ClassNotFoundException e) {
                errorMessageKey = "Launcher.InternalErrorLoadingLocalStorageClass";
                exception = e;
            } catch (ClassCastException e) {
                errorMessageKey = "Launcher.InternalErrorLoadingLocalStorageClass";
                exception = e;
            } catch (Exception e) {
                errorMessageKey = "Launcher.InternalErrorLoadingLocalStorageGeneral";
                exception = e;
            }
        }
        else {
            // A missing file is expected, for example on first start. It is logged at INFO,
            // creates no dump and shows no error dialog, but backups are still tried.
            logLevel = Level.INFO;
            errorMessageKey = "Launcher.InternalErrorLocalStorageNotExistsButBackupsExist";
            exception = new FileNotFoundException("Did not find local storage.");
        }

        // try to restore earlier backup on model load exception
        try {
            String errorMessage = null;
            // if opening the model did not work, try valid model backups.
            launcher.log(logLevel, "Could not load model.", exception);
            errorMessage = launcher.formatMessage(errorMessageKey, exception.getMessage());

            if (modelFileExists) {
                // create a file dump of broken model outside of regular backup pattern to avoid overwriting
                createdDumpOfBrokenModel(modelStorageFile);
            }

            ModelRestoration restoredModel = restoreLatestWorkingBackup();

            launcher.showWarning("Launcher.RestoreAfterModelLoadError", errorMessage, restoredModel.getRestoredBackupDate());

            return restoredModel.getRestoredModel();
        }
        catch (ModelFileManagerException e) {
            // will happen if no valid backup could be restored
            launcher.log(logLevel, "Could not restore latest backup, will clear model.", e);

            // In demo mode, a failed restore returns null instead of creating and saving an empty
            // model.
            if (!DemoHandler.get().enabled()) {
                if (modelFileExists) {
                    launcher.showInternalError(errorMessageKey, exception.getMessage());
                }
                return clearModel();
            }
            else {
                return null;
            }
        }
    }

    /** Creates a dump of the broken model file. */
    private void createdDumpOfBrokenModel(File model) {
        // The ".broken.dump-" name does not match the backup pattern, so dumps are neither rotated
        // away nor restored. A copy failure is only logged.
        File dump = new File(model.getParentFile(), model.getName() + ".broken.dump-" + Calendar.getInstance().getTimeInMillis());

        try {
            IOUtils.get().fileCopy(model, dump);
        }
        catch (IOException e) {
            launcher.log(Level.SEVERE, "Could not create a dump of the broken model file before trying to restore the backups.", e);
        }
    }

    /**
     * Clears the model by creating a new one from scratch and saving it.
     * 
     * @return the model
     */
    public Model clearModel() {
        launcher.log(Level.WARNING, "Clearing Model!", new RuntimeException("See who has done it."));
        // The new model is initialised the same way as a loaded one before it is saved.
        Model model = new Model();
        initModel(model);
        synchronized (this) {
            performSave(model);
        }
        return model;
    }

    /**
     * Initializes the model (after creation or loading).
     *
     * @param model the model
     */
    private void initModel(Model model) {
        model.setApplication(launcher);
        model.initStaticTabs();
        model.ensureActiveTabs();
        launcher.initLauncherUsageData(model);
    }

    /**
     * Loads the model.
     * 
     * @param inStream the in stream
     * @return the model
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws ClassNotFoundException the class not found exception
     * @throws SoftwareUpdateRequiredException the software update required exception
     */
    private Model load(ObjectInputStream inStream) throws IOException, ClassNotFoundException, SoftwareUpdateRequiredException {
        final Object marker = inStream.readObject();

        Model model;

        // A leading Long is the version header. Anything else is the model itself, written without
        // a header.
        if (marker instanceof Long) {
            long version = (Long) marker;
            // A model newer than this build requires an update. For example, a file version of
            // 2000 against build 1000 throws. A build timestamp of 0 disables the check.
            if ((version > Updater.getBuildTimeStamp()) && (Updater.getBuildTimeStamp() != 0)) {
                launcher.log(Level.WARNING, MessageFormat.format("The model was written by version {0} while this is version {1}. Update required.",
                        version, Updater.getBuildTimeStamp()));
                throw new SoftwareUpdateRequiredException();
            }
            model = (Model) inStream.readObject();
        }
        else {
            model = (Model) marker;
        }

        // Loaded models get the same initialisation as new ones in clearModel.
        initModel(model);
        modeleditor(model);
        return model;
    }

    /** Inner class. Wrapper for updated model and backup date. */
    private class ModelRestoration {

        /** The restored model. */
        private Model restoredModel;

        /** The restored backup date. */
        private Date restoredBackupDate;

        /**
         * Instantiates a new model restoration.
         *
         * @param restoredModel the restored model
         * @param restoredBackupDate the restored backup date
         */
        public ModelRestoration(Model restoredModel, Date restoredBackupDate) {
            this.restoredModel = restoredModel;
            this.restoredBackupDate = restoredBackupDate;
        }

        /**
         * Returns the restored backup date.
         *
         * @return the restored backup date
         */
        public Date getRestoredBackupDate() {
            return restoredBackupDate;
        }

        /**
         * Return the updated model.
         *
         * @return the restored model
         */
        public Model getRestoredModel() {
            return restoredModel;
        }
    }

    /**
     * Restores the model from the latest working backup.
     * 
     * @return the model restoration
     * @throws ModelFileManagerException will be thrown if the restore file has an issue.
     * @throws SoftwareUpdateRequiredException
     */
    public synchronized ModelRestoration restoreLatestWorkingBackup() throws ModelFileManagerException, SoftwareUpdateRequiredException {

        launcher.log(Level.INFO, "Restoring model from backup.");

        File modelStorageFile = launcher.getConfiguration().getModelStorageFile();

        // The parent directory is created so that listFiles gets a directory, and then an empty
        // one yields "no backups" rather than a null array.
        if (!modelStorageFile.getParentFile().isDirectory()) {
            launcher.log(Level.INFO, "Model file parent dir {0} did not exist. Creating it...", modelStorageFile.getParentFile().getAbsolutePath());
            modelStorageFile.getParentFile().mkdirs();
        }

        File[] currentBackups = getSortedBackupFiles(modelStorageFile.getParentFile(), modelStorageFile.getName());

        if ((currentBackups == null) || (currentBackups.length < 1)) {
            throw new ModelFileManagerException("No model backups for restoration available.");
        }

        // performing restore from latest backup
        for (int i = currentBackups.length - 1; i > -1; i--) {
            // iterates in descending order over available backups
            // tries to restore the backup file, will assume the first valid backup will be used and not continue trying restore any more backups if
            // loading of a valid backup succeeded.
            File currentBackup = currentBackups[i];
            try {
                ModelRestoration modelRestoration = restoreModelBackup(modelStorageFile, currentBackup);
                launcher.log(Level.INFO, "Restored model backup from file {0}.", currentBackup.getAbsolutePath());
                return modelRestoration;
            }
            catch (ModelFileManagerException e) {
                // When the oldest backup also fails, its exception is what the caller sees.
                if (i == 0) {
                    // the last backup also failed, we're done restoring the model
                    throw e;
                }
                else {
                    // the backup of the restore failed, let's try earlier backups
                    launcher.log(Level.FINE, "Will not restore backup file {0} because it was invalid.", currentBackup.getAbsolutePath(), e);
                }
            }
        }

        throw new ModelFileManagerException("This should never happen.");
    }

    /**
     * Restores a backup file and updates the model.
     *
     * @param modelStorageFile the model storage file
     * @param backupFileToRestore the backup file to restore
     * @return the model restoration
     * @throws ModelFileManagerException will be thrown if the restore file has an issue.
     * @throws SoftwareUpdateRequiredException
     */
    private synchronized ModelRestoration restoreModelBackup(File modelStorageFile, File backupFileToRestore) throws ModelFileManagerException, SoftwareUpdateRequiredException {
        // The model file is overwritten only after the backup has loaded. The backup file itself
        // is kept.
        try (ObjectInputStream inStream = new ObjectInputStream(new FileInputStream(backupFileToRestore))) {

            Model restoredModel = load(inStream);

            // copy backup to local storage
            IOUtils.get().fileCopy(backupFileToRestore, modelStorageFile);

            Date backupTimestamp = backupDateForBackupFile(modelFileBackupPattern(modelStorageFile.getName()), backupFileToRestore);

            return new ModelRestoration(restoredModel, backupTimestamp);
        }
        catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new ModelFileManagerException("Could restore model backup.", e);
        }
    }

    /**
     * Parses the backup date of the given backup file.
     *
     * @param backupPattern the backup pattern
     * @param backupFile the backup file
     * @return the backup date for backup file
     * @throws ModelFileManagerException will be thrown if the backup file does't match the pattern.
     */
    private Date backupDateForBackupFile(Pattern backupPattern, File backupFile) throws ModelFileManagerException {

        Matcher matcher = backupPattern.matcher(backupFile.getName());

        String errorMsgTimestampFormat = "Could not extract latest backup date. Invalid backup timestamp format.";

        // find() with the anchored pattern requires the whole name to match.
        if (!matcher.find()) {
            throw new ModelFileManagerException(errorMsgTimestampFormat);
        }

        try {
            // Digits that overflow a long, for example 20 of them, raise NumberFormatException,
            // which is reported as a format error.
            long backupTimestamp = Long.parseLong(matcher.group(BACKUP_TIME_GROUP_ID));
            return new Date(backupTimestamp);
        } catch (NumberFormatException e) {
            throw new ModelFileManagerException(errorMsgTimestampFormat);
        }
    }

    /**
     * Callback interface for the periodical model backup.
     */
    public interface ModelBackupListener {

        /**
         * Backup has been performed successfully.
         */
        public void backupPerfomed();
    }

    private boolean isModelEditorEnabled = false;

    private void modeleditor(Model model) {
    }

}
