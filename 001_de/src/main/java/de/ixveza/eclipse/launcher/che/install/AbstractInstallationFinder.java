package de.ixveza.eclipse.launcher.che.install;

import de.ixveza.eclipse.launcher.che.exception.CheDependencyCommandException;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;
import de.ixveza.eclipse.launcher.che.install.impl.commands.CommandException;
import de.ixveza.eclipse.launcher.che.util.CheUtils;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.logging.Level;

public abstract class AbstractInstallationFinder implements InstallationFinder {

    private String applicationName;

    public AbstractInstallationFinder(String applicationName) {
        this.applicationName = applicationName;
    }

    @Override
    public final File findExecutable() throws CheDependencyInstallationException {
        File executable = doFindExecutable();

        return testResultAndPrintLog(executable);
    }

    /**
     * To be implemented by child classes. Finds and returns the executable of the dependency. Returns <code>null</code> if it does not exist.
     * 
     * @throws CheDependencyInstallationException Failed to perform operation
     */
    protected abstract File doFindExecutable() throws CheDependencyInstallationException;

    private String readProcessOutput(Process process) {
        String stdOut = IOUtils.get().readStringFromStream(process.getInputStream());
        String stdErr = IOUtils.get().readStringFromStream(process.getErrorStream());

        if (!StringUtils.isNullOrEmpty(stdOut)) {
            stdOut = stdOut.trim();
        }

        if (!StringUtils.isNullOrEmpty(stdErr)) {
            StringBuilder mergedOutput = new StringBuilder();
            if (!StringUtils.isNullOrEmpty(stdOut)) {
                mergedOutput.append(MessageFormat.format("Standard out of ''{0}''\n", applicationName));
                mergedOutput.append(stdOut);
                mergedOutput.append("\n");
            }
            mergedOutput.append(MessageFormat.format("Standard err of ''{0}''\n", applicationName));
            mergedOutput.append(stdErr);
            mergedOutput.append("\n");

            return mergedOutput.toString();
        }
        return stdOut;
    }

    /**
     * Runs the executable specified by the executable name with the version argument and returns its output.
     * 
     * @param executableName Name of the executable
     * @param versionArgument Argument passed to the executable to print its version
     * @return The output of the executable.
     * @throws CheDependencyInstallationException The executable could not be run or exited with a non-zero exit code
     */
    protected String dependencyVersion(String executableName, String versionArgument) throws CheDependencyInstallationException {
        try {
            de.ixveza.eclipse.launcher.utils.ProcessBuilder pb = new de.ixveza.eclipse.launcher.utils.ProcessBuilder();
            pb.command(executableName);
            pb.arg(versionArgument);
            Process process = pb.exec();

            // get output
            String processOutput = readProcessOutput(process);
            int exitCode = process.waitFor();

            if (exitCode > 0) {
                throw new CheDependencyCommandException(executableName + " " + versionArgument, exitCode, processOutput);
            }

            return processOutput;

        } catch (IOException | InterruptedException e) {
            throw new CheDependencyInstallationException(MessageFormat.format("Could not execute command to calculate version of Che dependency {0}.", executableName), e);
        }
    }

    /**
     * Tries to locate and return the executable of a binary by its command. If the executable cannot be located null is returned.
     * 
     * @param commandToLocate Command to locate and return.
     * @return The executable file or null if the executable could not be located.
     * @throws CheDependencyInstallationException Something went wrong locating the executable.
     */
    protected File locateExecutableInPath(String commandToLocate) throws CheDependencyInstallationException {
        String pathToUse = expandPath();

        try {
            String output = runCommand(getOSLocateExecutableCommand(), pathToUse, commandToLocate);

            if (StringUtils.isNullOrEmpty(output)) {
                // no executable found in path
                return null;
            }

            for (String line : output.split("\\r?\\n")) {
                File executable = new File(line.trim());
                if (!line.trim().isEmpty() && executable.exists()) {
                    return executable;
                }
            }

            return null;

        } catch (CommandException e) {
            LogManager.get().log(Level.FINE, "Command ''{0}'' could not be located", commandToLocate, e);
            return null;
        } catch (IOException | InterruptedException e) {
            throw new CheDependencyInstallationException("Something went wrong trying to locate the executable " + commandToLocate + "of a Che dependency in the path '" + pathToUse + "'.",
                    e);
        }
    }

    protected String runCommand(String command, String pathToUse, Object... args) throws CheDependencyCommandException, IOException, InterruptedException {
        de.ixveza.eclipse.launcher.utils.ProcessBuilder pb = new de.ixveza.eclipse.launcher.utils.ProcessBuilder();
        pb.command(command);
        pb.args(args);
        pb.inheritEnv(false);

        if (pathToUse != null) {
            pb.env(CheUtils.getOSPathVariable(), pathToUse);
        }

        Process process = pb.exec();
        process.waitFor();

        int exitCode = process.waitFor();
        String processOutput = readProcessOutput(process);

        if (exitCode > 0) {
            String arguments = args != null && args.length > 0 ? StringUtils.join(",", args) : "";
            throw new CommandException(MessageFormat.format("{0}[{1}]", command, arguments), exitCode, processOutput);
        }

        return processOutput;
    }

    /**
     * Expands the PATH environment variable with the additional locations returned by {@link #getLocationsToSearch()}.
     * 
     * @return The expanded PATH environment variable.
     */
    private String expandPath() {
        String pathDelimiter = getOSEnvPathDelimiter();

        String[] locationsToSearch = getLocationsToSearch();

        // take current/inherited path
        String path = System.getenv(CheUtils.getOSPathVariable());

        if (locationsToSearch != null && locationsToSearch.length > 0) {
            path += pathDelimiter + StringUtils.join(pathDelimiter, (Object[]) locationsToSearch);
        }

        return path;
    }

    private String getOSEnvPathDelimiter() {
        return OSUtils.get().IS_OS_WINDOWS ? ";" : ":";
    }

    /**
     * Returns locations to search for the executable. If null no other locations than the current PATH variable is searched.
     * 
     * @return Array of locations to search. Null if no additional locations apart from the PATH variable is searched.
     */
    protected abstract String[] getLocationsToSearch();

    private String getOSLocateExecutableCommand() {
        return OSUtils.get().IS_OS_WINDOWS ? "where" : "which";
    }

    protected File userHomeRelativeFile(String path) {
        File userHome = new File(System.getProperty("user.home"));
        return new File(userHome, path);
    }

    /**
     * Tests whether an executable exists and if it does prints a fine log message.
     * 
     * @param executable The executable of the dependency to consider installed.
     * @return The identical executable.
     */
    protected File testResultAndPrintLog(File executable) {
        if (executable != null) {
            LogManager.get().log(Level.FINE, "Found {0} executable at location {1}, assuming {0} to be already installed.", applicationName, executable.getAbsolutePath());
        }

        return executable;
    }
}
