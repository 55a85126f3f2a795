/*
 * Runs the "dhcpservers" listing beneath its list parent part and groups the "Property: value"
 * lines into VirtualBoxDhcpServer objects. Each NetworkName line closes the server being filled
 * and starts a new one. Other known properties are written into the current server through setters
 * found by reflection, converted per property. The processor and process() share a Value holder,
 * so process() can add the last server, which no later NetworkName line closes.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.VirtualBoxDhcpServer;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;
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

public class VBoxListDhcpServersCommand extends Command<VBoxListDhcpServersCommand, List<VirtualBoxDhcpServer>> {
    
    private static final Pattern PROPERTY_LINE_PATTERN = Pattern.compile("^\\s*(\\w+):\\s+(.+)$");
    private static final int GROUP_PROPERTY_NAME = 1;
    private static final int GROUP_PROPERTY_VALUE = 2;
    
    private static final class DhcpServersListProcessor implements IOUtils.OutputProcessor {
        private final Matcher matcher;
        private final Value<VirtualBoxDhcpServer> currentDhcpServer;
        private final List<VirtualBoxDhcpServer> dhcpServers;

        private DhcpServersListProcessor(Matcher matcher, Value<VirtualBoxDhcpServer> currentDhcpServer, List<VirtualBoxDhcpServer> dhcpServers) {
            this.matcher = matcher;
            this.currentDhcpServer = currentDhcpServer;
            this.dhcpServers = dhcpServers;
        }

        @Override
        public void line(String line) throws IOException {
            // A single Matcher is reset for each line instead of a new one being made, which ties
            // the processor to one stream at a time.
            if (matcher.reset(line).matches()) {
                String propertyName = matcher.group(GROUP_PROPERTY_NAME).trim();
                String propertyValue = matcher.group(GROUP_PROPERTY_VALUE).trim();
                DhcpServerProperties property;
                try {
                    // valueOf is case-sensitive, so names must match the enum constants exactly;
                    // unknown names are logged at FINER and skipped.
                    property = DhcpServerProperties.valueOf(propertyName);
                } catch (IllegalArgumentException e) {
                    LogManager.get().log(Level.FINER, "Unknown dhcp server property {0} (value: {1})", propertyName, propertyValue, e);
                    return;
                }
                VirtualBoxDhcpServer currentValue = currentDhcpServer.get();
                if (DhcpServerProperties.NetworkName == property) {
                    if (currentValue != null) {
                        dhcpServers.add(currentValue);
                    }
                    currentValue = new VirtualBoxDhcpServer();
                    currentDhcpServer.set(currentValue);
                }
                try {
                    // A known property that arrives before any NetworkName line has no server yet;
                    // the setter call on null then fails and is logged rather than ending the
                    // listing. A NoSuchMethodError from findSetter is an Error, so this catch does
                    // not absorb it.
                    property.set(currentValue, propertyValue);
                } catch (Exception e) {
                    LogManager.get().log(Level.SEVERE, "Error reading dhcp server property {0} (value: {1})", propertyName, propertyValue, e);
                }
            }
        }
    }
    
    /**
     * Each constant's name doubles as the property name in the output and, prefixed with "set", as
     * the setter name searched on VirtualBoxDhcpServer.
     */
    private enum DhcpServerProperties {
        
        NetworkName,
        IP,
        NetworkMask,
        lowerIPAddress,
        upperIPAddress,
        Enabled {
            @Override
            Object convert(String value) {
                // Any value other than yes or true, ignoring case, becomes false: "No", "off" and
                // "1" all give false.
                return "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
            }
        };
        
        /**
         * Looked up on first use for each constant and reused for every later line.
         */
        private Method setter;
        
        public void set(VirtualBoxDhcpServer dhcpServer, String value) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
            if (setter == null) {
                setter = findSetter();
            }
            setter.invoke(dhcpServer, convert(value));
        }
        
        private Method findSetter() {
            String setterName = "set" + name();
            Method[] methods = VirtualBoxDhcpServer.class.getMethods();
            for (Method method : methods) {
                // The match ignores case, so "setIP" also finds "setIp"; the first public method
                // with that name wins, whatever its parameters.
                if (method.getName().equalsIgnoreCase(setterName)) {
                    return method;
                }
            }
            throw new NoSuchMethodError(setterName);
        }
        
        Object convert(String value) {
            return value;
        }
        
    }

    public VBoxListDhcpServersCommand(VBoxListSubCommand parentPart) {
        super(parentPart);
    }

    @Override
    protected ProcessBuilder init(ProcessBuilder cmd) {
        return cmd.arg("dhcpservers");
    }
    
    @Override
    protected List<VirtualBoxDhcpServer> process(InputStream in, ProgressMonitor monitor) throws IOException {
        List<VirtualBoxDhcpServer> dhcpServers = new ArrayList<>();
        Value<VirtualBoxDhcpServer> currentDhcpServer = new Value<>();
        Matcher matcher = PROPERTY_LINE_PATTERN.matcher("");
        IOUtils.get().processStreamLines(in, new DhcpServersListProcessor(matcher , currentDhcpServer , dhcpServers));
        // Adds the server still being filled when the stream ends; an output with no NetworkName
        // line yields an empty list.
        if (currentDhcpServer.get() != null) {
            dhcpServers.add(currentDhcpServer.get());
        }
        return dhcpServers;
    }

}
