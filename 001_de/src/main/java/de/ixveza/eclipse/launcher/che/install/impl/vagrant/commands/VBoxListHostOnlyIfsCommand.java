/*
 * Runs the VirtualBox listing of host-only interfaces and turns its "Key: value" output into
 * VirtualBoxHostOnlyIf objects. process feeds each output line to HostOnlyIfListProcessor, which
 * maps the key to a HostOnlyIfProperties constant and sets the value on the current interface
 * through a setter found by reflection. A Name line closes the previous interface and opens a new
 * one. The current interface lives in a Value shared with process, which adds the last one after
 * the stream ends.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.VirtualBoxHostOnlyIf;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;
import de.ixveza.eclipse.launcher.utils.Value;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VBoxListHostOnlyIfsCommand extends Command<VBoxListHostOnlyIfsCommand, List<VirtualBoxHostOnlyIf>> {

	/**
	 * Captures a word key and the rest of the line after a colon and at least one space; for "
	 * Name:   net0" group 1 is Name and group 2 is net0.
	 */
	private static final Pattern PROPERTY_LINE_PATTERN = Pattern.compile("^\\s*(\\w+):\\s+(.+)$");

	private static final int GROUP_PROPERTY_NAME = 1;
	private static final int GROUP_PROPERTY_VALUE = 2;


	private static final class HostOnlyIfListProcessor implements IOUtils.OutputProcessor {
		private final List<VirtualBoxHostOnlyIf> hostOnlyIfs;
		private final Value<VirtualBoxHostOnlyIf> currentHostOnlyIf;
		private final Matcher matcher;

		private HostOnlyIfListProcessor(final List<VirtualBoxHostOnlyIf> hostOnlyIfs, final Value<VirtualBoxHostOnlyIf> currentHostOnlyIf, final Matcher matcher) {
			this.hostOnlyIfs = hostOnlyIfs;
			this.currentHostOnlyIf = currentHostOnlyIf;
			this.matcher = matcher;
		}

		@Override
		public void line(final String line) throws IOException {
			if (matcher.reset(line).matches()) {
				final String propertyName = matcher.group(GROUP_PROPERTY_NAME).trim();
				final String propertyValue = matcher.group(GROUP_PROPERTY_VALUE).trim();

				HostOnlyIfProperties property;
				try {
					// valueOf is case-sensitive, so only keys spelled exactly like the enum
					// constants are used; any other key is logged at FINER and its line is
					// dropped.
					property = HostOnlyIfProperties.valueOf(propertyName);
				} catch (IllegalArgumentException e) {
					LogManager.get().log(Level.FINER, "Unknown host network interface property {0} (value: {1})", propertyName, propertyValue, e);
					return;
				}

				VirtualBoxHostOnlyIf currentValue = currentHostOnlyIf.get();
				// Name starts the next interface block, so the finished interface is stored first;
				// the null check covers the very first block.
				if (HostOnlyIfProperties.Name == property) {
					if (currentValue != null) {
						hostOnlyIfs.add(currentValue);
					}

					currentValue = new VirtualBoxHostOnlyIf();
					currentHostOnlyIf.set(currentValue);
				}

				// A property seen before any Name line reaches the setter with a null target; that
				// failure, like a bad conversion, is only logged, so parsing goes on with the next
				// line.
				try {
					property.set(currentValue, propertyValue);
				} catch (Exception e) {
					LogManager.get().log(Level.SEVERE, "Error reading host network interface property {0} (value: {1})", propertyName, propertyValue, e);
				}
			}
		}
	}

	private enum HostOnlyIfProperties {
		Name, GUID, DHCP, IPAddress, NetworkMask, IPV6Address, IPV6NetworkMaskPrefixLength {
			@Override
			Object convert(final String value) {
				return Integer.valueOf(value);
			}
		},
		HardwareAddress,
		MediumType,
		Status,
		VBoxNetworkName;

		private Method setter;

		public void set(final VirtualBoxHostOnlyIf hostOnlyIf, final String value) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
			// The setter is looked up on first use and then cached on the constant.
			if (setter == null) {
				setter = findSetter();
			}

			setter.invoke(hostOnlyIf, convert(value));
		}

		private Method findSetter() {
			final String setterName = "set" + name();

			// Matching ignores case, so for IPV6NetworkMaskPrefixLength a method named
			// setIpv6NetworkMaskPrefixLength would also match; the first match in getMethods order
			// wins.
			for(Method method: VirtualBoxHostOnlyIf.class.getMethods()) {
				if (method.getName().equalsIgnoreCase(setterName)) {
					return method;
				}
			}

			throw new NoSuchMethodError(setterName);
		}

		/**
		 * Values stay strings except for IPV6NetworkMaskPrefixLength, which turns "64" into the
		 * Integer 64.
		 */
		Object convert(final String value) {
			return value;
		}
	}

	public VBoxListHostOnlyIfsCommand(VBoxListSubCommand parentPart) {
		super(parentPart);
	}

	@Override
	protected de.ixveza.eclipse.launcher.utils.ProcessBuilder init(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
		return cmd.arg("hostonlyifs");
	}

	@Override
	protected List<VirtualBoxHostOnlyIf> process(InputStream in, ProgressMonitor monitor) throws IOException {
		final List<VirtualBoxHostOnlyIf> hostOnlyIfs = new ArrayList<>();
		final Value<VirtualBoxHostOnlyIf> currentHostOnlyIf = new Value<>();

		final Matcher matcher = PROPERTY_LINE_PATTERN.matcher("");

		IOUtils.get().processStreamLines(in, new HostOnlyIfListProcessor(hostOnlyIfs, currentHostOnlyIf, matcher));

		// The last interface has no later Name line to close it, so it is added here.
		if (currentHostOnlyIf.get() != null) {
			hostOnlyIfs.add(currentHostOnlyIf.get());
		}

		return hostOnlyIfs;
	}
}
