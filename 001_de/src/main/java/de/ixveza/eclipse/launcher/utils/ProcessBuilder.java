/*
 * Builds and starts operating-system processes through a chain of setters that collect a command,
 * arguments, working directory, extra environment entries and stream redirects, then copies them
 * onto a java.lang.ProcessBuilder in toJavaBuilder() when exec() runs. The command must be set
 * before getFinalCommand(), toString() or exec() are called, or an IllegalStateException is
 * thrown. The nested Eclipse subclass keeps separate lists of launcher flags, VM arguments and -D
 * system properties, and merges them into one argument list behind a "-vmargs" marker each time
 * the final command is built. The exec overloads can also pump the child's output streams to the
 * logger or to an output processor.
 */
package de.ixveza.eclipse.launcher.utils;

import de.ixveza.eclipse.launcher.LogManager;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Setters return this so calls can be chained. clone() copies the args list and env map, so a
 * clone can be changed without touching the builder it came from.
 */
public class ProcessBuilder implements Cloneable {
	private static final Logger LOGGER = LogManager.get().getLogger(ProcessBuilder.class.getName());

	/**
	 * Only takes effect together with env: while env is null, isInheritEnv() reports true whatever
	 * this flag holds.
	 */
	private boolean inheritEnv;
	private java.lang.ProcessBuilder.Redirect redirectInput;
	private java.lang.ProcessBuilder.Redirect redirectOutput;
	private java.lang.ProcessBuilder.Redirect redirectError;
	private boolean redirectErrorStream;
	
	private File dir;
	private String command;
	private List<String> args = new ArrayList<String>();
	/**
	 * Stays null until the first env entry is added, and that null is what makes the child inherit
	 * the parent environment by default.
	 */
	private Map<String, String> env = null;

	private String name;

	public ProcessBuilder() {
	}

	public ProcessBuilder name(String name) {
		this.name = name;
		return this;
	}

	public ProcessBuilder dir(File dir) {
		this.dir = dir;
		return this;
	}

	public ProcessBuilder commandDir() {
		// Uses the parent of the command path, so command(...) has to be called first; a bare name
		// like "eclipse" has no parent and sets dir to null.
		return dir(new File(command).getParentFile());
	}

	public ProcessBuilder homeDir() {
		return dir(OSUtils.get().getUserHome());
	}

	public ProcessBuilder command(String command) {
		this.command = command;
		return this;
	}

	public ProcessBuilder command(File command) {
		return command(command.getAbsolutePath());
	}

	public ProcessBuilder arg(Object arg) {
		// String.valueOf turns a null argument into the text "null" rather than skipping it.
		this.args.add(String.valueOf(arg));
		return this;
	}

	public ProcessBuilder args(Object... args) {
		if (args == null || args.length == 0) {
			return this;
		}
		// Arrays.asList wraps the varargs array, and the collection overload converts and appends
		// each element in order.
		return args(Arrays.asList(args));
	}

	public ProcessBuilder args(Collection<?> args) {
		if (args != null) {
			for (Object object : args) {
				arg(object);
			}
		}
		return this;
	}

	/**
	 * Adds the argument only when it is not null.
	 */
	public ProcessBuilder optionalArg(Object arg) {
		return arg == null ? this : arg(arg);
	}

	/**
	 * Adds the argument only when condition is true.
	 */
	public ProcessBuilder optionalArg(boolean condition, Object arg) {
		return condition ? arg(arg) : this;
	}

	/**
	 * Adds all arguments only when condition is true, e.g. (true, "--provider", "virtualbox").
	 */
	public ProcessBuilder optionalArgs(boolean condition, Object... args) {
		return condition ? args(args) : this;
	}

	public ProcessBuilder env(String name, String value) {
		ensureEnv().put(name, value);
		return this;
	}

	private Map<String, String> ensureEnv() {
		Map<String, String> env = this.env;
		if (env == null) {
			// Insertion order is kept, so entries reach the child, and the arrays from
			// getFinalEnv(), in the order they were added.
			env = this.env = new LinkedHashMap<String, String>();
		}
		return env;
	}

	public ProcessBuilder env(String... env) {
		// Values are name/value pairs, so an odd count is rejected; ("A","1","B","2") puts A=1 and
		// B=2, reading each pair at i-1 and i.
		if (env.length % 2 != 0) {
			throw new IllegalArgumentException();
		}
		Map<String, String> myEnv = ensureEnv();
		for (int i = 1; i < env.length; i += 2) {
			myEnv.put(env[i - 1], env[i]);
		}
		return this;
	}

	public ProcessBuilder env(Map<String, String> env) {
		if (env != null) {
			ensureEnv().putAll(env);
		}
		return this;
	}

	public ProcessBuilder inheritEnv() {
		return inheritEnv(true);
	}

	/**
	 * With false the child gets only the env entries given here, once there is at least one
	 * (see isInheritEnv()).
	 */
	public ProcessBuilder inheritEnv(boolean inheritEnv) {
		this.inheritEnv = inheritEnv;
		return this;
	}

	public ProcessBuilder systemPropertiesEnv(String prefix) {
		Map<String, String> env = null;
		Properties properties = System.getProperties();
		// For prefix "env." a system property "env.PATH=/bin" becomes env entry PATH=/bin. The env
		// map is only created on the first match, so with no match env stays null and the child
		// keeps inheriting.
		for (Object key : properties.keySet()) {
			String keyStr = key == null ? null : key.toString();
			if (keyStr != null && keyStr.startsWith(prefix)) {
				if (env == null) {
					env = ensureEnv();
				}
				Object value = properties.get(keyStr);
				env.put(keyStr.substring(prefix.length()), value == null ? null : value.toString());
			}
		}
		return this;
	}

	/**
	 * Starts the process
	 */
	public Process exec() throws IOException {
		String name = getNameOrCommand();
		// getFinalCommand() is built once for the log line and again inside toJavaBuilder().
		LOGGER.fine("Launching '" + name + "': " + Arrays.toString(getFinalCommand()));

		return toJavaBuilder().start();
	}

	public java.lang.ProcessBuilder toJavaBuilder() {
		String[] cmd = getFinalCommand();
		java.lang.ProcessBuilder processBuilder = new java.lang.ProcessBuilder(cmd)
                                                    .directory(dir);
		// Per the JDK, environment() starts as a copy of this process's environment, so clearing
		// it leaves only the entries from env.
		Map<String, String> environment = processBuilder.environment();
		if (!isInheritEnv()) {
			environment.clear();
		}
		if (env != null) {
			environment.putAll(env);
		}
		// Redirects left null are not set, so the JDK default of piping each stream stays in
		// place.
		if(redirectOutput != null) {
			processBuilder.redirectOutput(redirectOutput);
		}
		if(redirectError != null) {
			processBuilder.redirectError(redirectError);
		}
		if(redirectInput != null) {
			processBuilder.redirectInput(redirectInput);
		}
		if(redirectErrorStream) {
			processBuilder.redirectErrorStream(true);
		}
		return processBuilder; 
	}

	/**
	 * Starts the process
	 * @param redirectOutput if true will pump the output (err and std out) to the logger
	 */
	public Process exec(boolean redirectOutput) throws IOException {
		// With true, stdout goes to an IOUtils logger processor named after the builder; with
		// false the processor is null and stdout is not read.
		return exec(redirectOutput ? IOUtils.get().outputLogger(getNameOrCommand(), LOGGER) : null);
	}

	/**
	 * Starts the process; the error output is always pumped to the logger
	 * @param outputProcessor if non null will pump the std out to the given output processor
	 */
	public Process exec(IOUtils.OutputProcessor outputProcessor) throws IOException {
		Process process = exec();

		// The error stream is always pumped to LOGGER, whatever the processor argument.
		IOUtils.get().redirectOutput(process.getErrorStream(), getNameOrCommand(), LOGGER);
		if (outputProcessor != null) {
			IOUtils.get().redirectOutput(process.getInputStream(), getNameOrCommand(), outputProcessor);
		}
		return process;
	}

	private String getNameOrCommand() {
		// Falls back to the command path when no display name was given, for log messages and
		// output pump names.
		return name == null ? command : name;
	}

	String[] createEnvArray(boolean inheritEnvironmentVariables, Map<String, String> environment) {
		String[] envArray = null;
		if (environment != null) {
			if (inheritEnvironmentVariables) {
				// An empty map with inheritance returns null; a null map also returns null. In the
				// JDK's Runtime.exec, a null env array means the parent environment is inherited.
				if (environment.isEmpty()) {
					return null;
				}
				// Builds a merged copy: the system environment first, then the caller's entries,
				// so PATH=/x given here overrides the inherited PATH.
				Map<String, String> oldEnv = environment;
				environment = new LinkedHashMap<String, String>();
				environment.putAll(System.getenv());
				environment.putAll(oldEnv);
			}
			Set<Map.Entry<String, String>> entries = environment.entrySet();
			int i = 0;

			envArray = new String[entries.size()];
			for (Map.Entry<String, String> entry : entries) {
				String key = entry.getKey();
				String value = entry.getValue();
				// A null value becomes "NAME=" with an empty value.
				envArray[i++] = key + "=" + (value == null ? "" : value);
			}
		}
		return envArray;
	}

	String[] createCmdArray(String command, List<String> args) {
		if (command == null) {
			throw new IllegalStateException("No command");
		}
		String[] cmd;
		if (args.isEmpty()) {
			cmd = new String[] { this.command };
		} else {
			// Sized for the command plus every argument, with the command at index 0.
			ArrayList<String> cmdList = new ArrayList<String>(args.size() + 1);
			cmdList.add(this.command);
			cmdList.addAll(args);
			cmd = cmdList.toArray(new String[cmdList.size()]);
		}
		return cmd;
	}

	public String getCommand() {
		return command;
	}

	public List<String> getArgs() {
		return args;
	}

	public Map<String, String> getEnv() {
		return env;
	}

	/**
	 * @return the final command and arguments to execute 
	 */
	public String[] getFinalCommand() {
		return createCmdArray(command, args);
	}

	/**
	 * @return the final array of environment variables to execute 
	 */
	public String[] getFinalEnv() {
		return createEnvArray(inheritEnv, env);
	}

	public String getName() {
		return name;
	}

	public File getDir() {
		return dir;
	}

	public boolean isInheritEnv() {
		// No env entries means nothing would replace the inherited environment, so inheritance is
		// forced.
		return inheritEnv || env == null;
	}

	public ProcessBuilder clone() {
		try {
			ProcessBuilder clone = (ProcessBuilder) super.clone();
			clone.args = new ArrayList<>(this.args);
			if (this.env != null) {
				clone.env = new LinkedHashMap<>(this.env);
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	public ProcessBuilder redirectInput(Redirect source) {
		this.redirectInput = source;
		return this;
	}

	public ProcessBuilder redirectOutput(Redirect destination) {
		this.redirectOutput = destination;
		return this;
	}

	public ProcessBuilder redirectError(Redirect destination) {
		this.redirectError = destination;
		return this;
	}

	public ProcessBuilder redirectInput(File file) {
		return this.redirectInput(Redirect.from(file));
	}

	public ProcessBuilder redirectOutput(File file) {
		return this.redirectOutput(Redirect.to(file));
	}

	public ProcessBuilder redirectError(File file) {
		return this.redirectError(Redirect.to(file));
	}

	public Redirect redirectInput() {
		return redirectDefault(this.redirectInput);
	}

	public Redirect redirectOutput() {
		return redirectDefault(this.redirectOutput);
	}

	public Redirect redirectError() {
		return redirectDefault(this.redirectError);
	}

	private Redirect redirectDefault(Redirect redirect) {
		// Reports PIPE for an unset redirect, matching what toJavaBuilder leaves in place.
		return redirect == null ? Redirect.PIPE : redirect;
	}

	public ProcessBuilder inheritIO() {
		this.redirectError(Redirect.INHERIT);
		this.redirectOutput(Redirect.INHERIT);
		this.redirectInput(Redirect.INHERIT);
		return this;
	}

	public boolean redirectErrorStream() {
		return redirectErrorStream;
	}

	public ProcessBuilder redirectErrorStream(boolean redirectErrorStream) {
		this.redirectErrorStream = redirectErrorStream;
		return this;
	}

	public String toString() {
		StringBuilder cmdStr = new StringBuilder();
		if (getDir() != null) {
			// Produces "dir > cmd arg1 arg2"; arguments are joined with single spaces and are not
			// quoted.
			cmdStr.append(getDir().getAbsolutePath()).append(" > ");
		}
		
		String[] finalCommand = getFinalCommand();
		for (int i = 0; i < finalCommand.length; i++) {
			if (i != 0) {
				cmdStr.append(" ");
			}
			cmdStr.append(finalCommand[i]);
		}
		return cmdStr.toString();
	}

	public static Integer exitValue(Process process) {
		try {
			// Process.exitValue() throws IllegalThreadStateException while the process is still
			// running, and that case is turned into null.
			return process.exitValue();
		} catch (IllegalThreadStateException e) {
			return null;
		}
	}

	/**
	 * Each launcher flag is a name followed optionally by one value that does not start with "-".
	 * VM arguments and properties go after "-vmargs" only when the final command is built.
	 */
	public static class Eclipse extends ProcessBuilder {

		/**
		 * Kept apart from args and merged behind "-vmargs" by createCmdArray.
		 */
		private List<String> vmargs = new ArrayList<String>();
		private Properties properties = new Properties();


		public ProcessBuilder.Eclipse vmarg(String arg) {
			// A VM argument replaces an earlier one with the same name, so "-Dx=2" overwrites
			// "-Dx=1" in place. "-Xmx2g" has no "=", though, so its whole text is its name and it
			// does not replace "-Xmx1g".
			String name = vmArgName(arg);
			int index = vmArgIndex(name);
			if (index == -1) {
				this.vmargs.add(arg);
			} else {
				this.vmargs.set(index, arg);
			}
			return this;
		}

		private int vmArgIndex(String name) {
			for (int i = 0; i < this.vmargs.size(); i++) {
				if (name.equals(vmArgName(this.vmargs.get(i)))) {
					return i;
				}
			}
			return -1;
		}

		private String vmArgName(String arg) {
			String name = arg;
			// The name ends at the first "=", so "-Da=b=c" has the name "-Da".
			int equalsIndex = arg.indexOf("=");
			if (equalsIndex != -1) {
				name = arg.substring(0, equalsIndex);
			}
			return name;
		}

		public ProcessBuilder.Eclipse vmargs(String... args) {
			if (args == null || args.length == 0) {
				return this;
			}
			return vmargs(Arrays.asList(args));
		}

		public ProcessBuilder.Eclipse vmargs(Collection<String> args) {
			for (String arg : args) {
				vmarg(arg);
			}
			return this;
		}

		public ProcessBuilder.Eclipse vmProperty(String key, Object value) {
			String stringValue = stringValue(value);
			this.properties.setProperty(key, stringValue);
			return this;
		}

		private String stringValue(Object value) {
			// Null stays null, and strings are passed through unchanged.
			return value == null || value instanceof String ? (String) value : value.toString();
		}

		public ProcessBuilder.Eclipse vmProperties(Object... props) {
			if (props.length % 2 != 0) {
				throw new IllegalArgumentException();
			}
			for (int i = 1; i < props.length; i += 2) {
				vmProperty(stringValue(props[i - 1]), props[i]);
			}
			return this;
		}

		public ProcessBuilder.Eclipse vmProperties(Map<?, ?> props) {
			this.properties.putAll(props);
			return this;
		}

		public ProcessBuilder.Eclipse vmProperties(Properties props) {
			this.properties.putAll(props);
			return this;
		}

		public Properties vmProperties() {
			return properties;
		}

		public ProcessBuilder.Eclipse inheritSystemProperties() {
			return vmProperties(System.getProperties());
		}

		public ProcessBuilder.Eclipse inheritSystemProperty(String key) {
			String value = System.getProperty(key);
			if (value != null) {
				vmProperty(key, value);
			}
			return this;
		}

		public ProcessBuilder.Eclipse application(String id) {
			setArgument("-application", id, true);
			return this;
		}

		public ProcessBuilder.Eclipse suppressErrors() {
			setArgument("--launcher.suppressErrors", null, false);
			return this;
		}

		public ProcessBuilder.Eclipse debug() {
			return debug(null);
		}

		public ProcessBuilder.Eclipse debug(File option) {
			setArgument("-debug", option == null ? null : option.getAbsolutePath(), true);
			return this;
		}

		public ProcessBuilder.Eclipse consoleLog() {
			setArgument("-consoleLog", null, false);
			return this;
		}

		public ProcessBuilder.Eclipse noSplash() {
			setArgument("-noSplash", null, false);
			return this;
		}

		public ProcessBuilder.Eclipse clean() {
			setArgument("-clean", null, false);
			return this;
		}

		public ProcessBuilder.Eclipse data(File workspace) {
			return data(workspace.getAbsolutePath());
		}

		public ProcessBuilder.Eclipse data(String workspace) {
			setArgument("-data", workspace, true);
			return this;
		}

		public ProcessBuilder.Eclipse dev(File devFile) {
			setArgument("-dev", devFile == null ? null : devFile.getAbsolutePath(), true);
			return this;
		}

		public ProcessBuilder.Eclipse openFile(File... files) {
			// The flag takes no value, so any paths after an existing flag stay put and the new
			// paths are inserted just before them, in the given order.
			int pos = setArgument("--launcher.openFile", null, false);
			List<String> args = getArgs();
			for (int i = 0; i < files.length; i++) {
				args.add(pos + i, files[i].getAbsolutePath());
			}
			return this;
		}

		public ProcessBuilder.Eclipse ini(File iniFile) {
			setArgument("--launcher.ini", iniFile.getAbsolutePath(), true);
			return this;
		}

		public ProcessBuilder.Eclipse debugVm() {
			return debugVm(8000);
		}

		public ProcessBuilder.Eclipse debugVm(int port) {
			return debugVm(true, true, port);
		}

		public ProcessBuilder.Eclipse debugVm(boolean server, boolean suspend, int port) {
			if (port == -1) {
				// -1 asks for a free loopback port; findUnusedPort returns 0 when the probe socket
				// cannot be opened.
				port = findUnusedPort();
			}
			// With the defaults the argument is
			// "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=8000". The "#"
			// pattern prints the port without grouping separators.
			return vmarg(MessageFormat.format(
					"-agentlib:jdwp=transport=dt_socket,server={0},suspend={1},address={2,number,#}", server ? 'y' : 'n',
					suspend ? 'y' : 'n', port));
		}

		private int findUnusedPort() {
			// Binding port 0 lets the OS choose a free port, which is read and then released when
			// the socket closes.
			try (ServerSocket serverSocket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
				return serverSocket.getLocalPort();
			}
			catch (IOException e) {
				return 0;
			}
		}

		private int setArgument(String name, String value, boolean canHaveValue) {
			List<String> args = getArgs();
			// Returns the index just after the flag and its value, which openFile uses as its
			// insert position. Example: in ["-data","/old","-vmargs","-Xmx1g"], data("/new") finds
			// the flag at 0 and replaces "/old" because it does not start with "-", then returns
			// 2.
			int pos = args.indexOf(name);
			if (pos != -1) {
				if (value != null) {
					if (args.size() == pos + 1) {
						args.add(value);
					} else {
						String nextArg = args.get(pos + 1);
						// A following argument that starts with "-" is the next flag, so the value
						// is inserted rather than overwriting that flag.
						if (nextArg.startsWith("-")) {
							args.add(pos + 1, value);
						} else {
							args.set(pos + 1, value);
						}
					}
					return pos + 2;
				} else {
					// Removing a null-valued flag's old value only happens for flags that can
					// carry one, so "-debug" with a file drops the file when called again without
					// one.
					if (canHaveValue && args.size() > pos + 1) {
						String nextArg = args.get(pos + 1);
						if (!nextArg.startsWith("-")) {
							args.remove(pos + 1);
						}
					}
					return pos + 1;
				}
			} else {
				pos = args.indexOf("-vmargs");
				if (pos != -1) {
					// New flags go in front of "-vmargs", because everything after that marker
					// counts as a VM argument.
					args.add(pos, name);
					if (value != null) {
						args.add(pos + 1, value);
						return pos + 2;
					} else {
						return pos + 1;
					}
				} else {
					args.add(name);
					if (value != null) {
						args.add(value);
					}
				}
			}
			return args.size();
		}

		public ProcessBuilder.Eclipse name(String name) {
			return (ProcessBuilder.Eclipse) super.name(name);
		}

		public ProcessBuilder.Eclipse dir(File dir) {
			return (ProcessBuilder.Eclipse) super.dir(dir);
		}

		public ProcessBuilder.Eclipse commandDir() {
			return (ProcessBuilder.Eclipse) super.commandDir();
		}

		public ProcessBuilder.Eclipse homeDir() {
			return (ProcessBuilder.Eclipse) super.homeDir();
		}

		public ProcessBuilder.Eclipse command(String command) {
			// Also sets the working directory to the command's parent folder.
			return (ProcessBuilder.Eclipse) super.command(command).commandDir();
		}

		public ProcessBuilder.Eclipse command(File command) {
			return (ProcessBuilder.Eclipse) super.command(command).dir(command.getParentFile());
		}

		public ProcessBuilder.Eclipse arg(Object arg) {
			return (ProcessBuilder.Eclipse) super.arg(arg);
		}

		public ProcessBuilder.Eclipse args(Object... args) {
			return (ProcessBuilder.Eclipse) super.args(args);
		}

		public ProcessBuilder.Eclipse args(Collection<?> args) {
			return (ProcessBuilder.Eclipse) super.args(args);
		}

		public ProcessBuilder.Eclipse env(String name, String value) {
			return (ProcessBuilder.Eclipse) super.env(name, value);
		}

		public ProcessBuilder.Eclipse env(String... env) {
			return (ProcessBuilder.Eclipse) super.env(env);
		}

		public ProcessBuilder.Eclipse env(Map<String, String> env) {
			return (ProcessBuilder.Eclipse) super.env(env);
		}

		public ProcessBuilder.Eclipse inheritEnv() {
			return (ProcessBuilder.Eclipse) super.inheritEnv();
		}

		public ProcessBuilder.Eclipse systemPropertiesEnv(String prefix) {
			return (ProcessBuilder.Eclipse) super.systemPropertiesEnv(prefix);
		}

		@Override
		String[] createCmdArray(String command, List<String> args) {
			// Without VM arguments or properties the arguments pass through unchanged and no
			// "-vmargs" is added.
			if (this.vmargs.isEmpty() && this.properties.isEmpty()) {
				return super.createCmdArray(command, args);
			} else {
				for (Object keyObj : this.properties.keySet()) {
					String key = stringValue(keyObj);
					String value = this.properties.getProperty(key);
					if (key != null && value != null) {
						// Each property is written into vmargs with a "-D" prefix, so it stays
						// there after this call; because vmarg replaces by name, building again
						// updates the same entry instead of adding another.
						vmarg("-D" + key + "=" + value);
					}
				}

				// The merge works on a copy, so the builder's own args list is not changed. For
				// ["-data","/ws"], vmargs ["-Xmx1g"] and property a=b the result is
				// ["-data","/ws","--launcher.appendVmargs","-vmargs","-Xmx1g","-Da=b"].
				List<String> mergedArgs = new ArrayList<String>(args.size() + this.vmargs.size() + 2);
				mergedArgs.addAll(args);
				int vmargsIndex = args.indexOf("-vmargs");
				if (!args.contains("--launcher.appendVmargs")) {
					if (vmargsIndex != -1) {
						// The flag is inserted before an existing "-vmargs", and the index is
						// moved up one so it still points at that marker.
						mergedArgs.add(vmargsIndex++, "--launcher.appendVmargs");
					} else {
						mergedArgs.add("--launcher.appendVmargs");
					}
				}
				// When "-vmargs" is already present, the stored VM arguments are appended after
				// whatever VM arguments the args list already holds.
				if (vmargsIndex == -1) {
					mergedArgs.add("-vmargs");
				}
				mergedArgs.addAll(this.vmargs);
				return super.createCmdArray(command, mergedArgs);
			}
		}

		public ProcessBuilder.Eclipse clone() {
			ProcessBuilder.Eclipse clone = (ProcessBuilder.Eclipse) super.clone();
			clone.vmargs = new ArrayList<String>(this.vmargs);
			// The properties get a fresh table, so the clone and the original don't share property
			// changes.
			clone.properties = new Properties();
			clone.properties.putAll(this.properties);
			return clone;
		}
	}
}
