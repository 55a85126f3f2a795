/*
 * Builds a Windows "reg query" command line and parses its text output into a map. Options and
 * flags are set fluently on the base command, validate requires a key, and apply appends that key
 * before handing over to the base class. The process method reads the output line by line,
 * remembering the last unindented header line. Each matching indented line under that header
 * becomes an entry keyed "header\name", holding the raw value text in output order.
 */
package de.ixveza.eclipse.launcher.che.install.impl.windows;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegQueryCommand extends Command<RegQueryCommand,Map<String,String>> {
	
	public static enum RegistryType {
		REG_SZ,
		REG_MULTI_SZ,
		REG_EXPAND_SZ,
		REG_DWORD,
		REG_BINARY,
		REG_NONE
	}
	
	/**
	 * Greedy name backtracks to leave one space before the REG_ token, so "  Path    REG_SZ
	 * C:\x" yields name "Path   " (trimmed later) and value "C:\x"; a line with no data after the
	 * type never matches.
	 */
	private static final Pattern REGISTRY_VALUE_PATTERN = Pattern.compile(
			"^\\s+(?<name>.+)\\s+(?<type>REG_\\w+)\\s+(?<value>.+)$"
	);
	private String key;

	public RegQueryCommand(Reg reg) {
		super(reg);
	}
	
	@Override
	protected ProcessBuilder init(ProcessBuilder cmd) {
		return cmd
			.arg("query");
	}
	
	public RegQueryCommand key(String key) {
		this.key = key;
		return this;
	}
	
	public RegQueryCommand value(String value) {
		return option("/v", value);
	}
	
	public RegQueryCommand find(String pattern) {
		return option("/f", pattern);
	}
	
	public RegQueryCommand recursive(boolean recursive) {
		return flag("/s", recursive);
	}
	
	public RegQueryCommand exact(boolean exact) {
		return flag("/e", exact);
	}
	
	public RegQueryCommand keysOnly(boolean keysOnly) {
		return flag("/k", keysOnly);
	}
	
	public RegQueryCommand dataOnly(boolean dataOnly) {
		return flag("/d", dataOnly);
	}
	
	public RegQueryCommand caseSensitive(boolean caseSensitive) {
		return flag("/c", caseSensitive);
	}
	
	public RegQueryCommand defaultValues(boolean defaultValues) {
		return flag("/ve", defaultValues);
	}

	/**
	 * Set the separator character to be used for MULTI_SZ Registry types. 
	 * Provide the empty separator ('\0')to use the string/space characters.
	 */
	public RegQueryCommand multiValueSeparator(char separator) {
		// A zero char is sent as an empty argument; any other char is passed as is.
		return option("/se", separator==0?"":separator);
	}

	@Override
	protected void validate() {
		if (Commons.isEmpty(key)) throw new IllegalArgumentException("Registry <key> cannot be empty");
	}
	
	@Override
	protected ProcessBuilder apply(ProcessBuilder cmd) {
		return super.apply(cmd.arg(key));
	}
	
	@Override
	protected Map<String, String> process(InputStream in, ProgressMonitor monitor) throws IOException {
		final Map<String,String> result = new LinkedHashMap<>();
		IOUtils.get().processStreamLines(in, new IOUtils.OutputProcessor() {
			private String currentKey = null;
			private Matcher valueMatcher = REGISTRY_VALUE_PATTERN.matcher("");
			
			@Override
			public void line(String line) throws IOException {
				// A blank line ends the key block, so indented lines after it are skipped until
				// the next header.
				if (Commons.isEmpty(line.trim())) {
					currentKey = null;
				} else if (!Character.isWhitespace(line.charAt(0))) {
					// Unindented text is treated as a key path header.
					currentKey = line.trim();
				} else if (currentKey!=null && Character.isWhitespace(line.charAt(0)) && valueMatcher.reset(line).matches()) {
					String valueName = valueMatcher.group("name").trim();
					String value = valueMatcher.group("value");
					// A repeated composite key overwrites the value but keeps its first insertion
					// position.
					result.put(currentKey+"\\"+valueName, value);
				}
			}
		});
		return result;
	}
	
}
