/*
 * Runs VBoxManage "showvminfo --machinereadable" for one VM and turns its key=value lines into a
 * VirtualBoxVM. Each line is split at the first "=", and quotes are stripped from both the key and
 * the value. The value is then converted to null, Integer, Double or Boolean, or left as text. The
 * name and UUID entries must be present and are copied into dedicated fields.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.VBoxManage;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.VirtualBoxVM;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

public class VBoxInfoCommand extends Command<VBoxInfoCommand, VirtualBoxVM> {
    
    private String name;

    public VBoxInfoCommand(VBoxManage parentPart) {
        super(parentPart);
    }

    @Override
    protected ProcessBuilder init(ProcessBuilder cmd) {
        return cmd.args("showvminfo", "--machinereadable");
    }
    
    public VBoxInfoCommand name(String name) {
        this.name = name;
        return this;
    }
    
    @Override
    protected ProcessBuilder apply(ProcessBuilder cmd) {
        // The name may be a VM name or a UUID; validate() rejects null, so the positional argument
        // is always present.
        return cmd.arg(name);
    }
    
    @Override
    protected void validate() {
        if (name == null) {
            throw new IllegalArgumentException("No <name> (or UUID) given to show infos for");
        }
    }
    
    @Override
    protected VirtualBoxVM process(InputStream in, ProgressMonitor monitor) throws IOException {
        VirtualBoxVM vm = new VirtualBoxVM();
        // The map keeps insertion order, so properties stay in the order VBoxManage printed them;
        // a repeated key keeps its first position but takes the last value.
        vm.setProperties(new LinkedHashMap<String, Object>());
        IOUtils.get().processStreamLines(in, new IOUtils.OutputProcessor() {
            
            @Override
            public void line(String line) throws IOException {
                // The limit of 2 keeps any further "=" inside the value; lines with no "=" are
                // skipped.
                String[] keyValuePair = line.split("=", 2);
                if (keyValuePair.length == 2) {
                    String key = keyValuePair[0];
                    String valueStr = keyValuePair[1];
                    key = cleanup(key);
                    Object value = cleanupValue(valueStr);
                    vm.getProperties().put(key, value);
                }
            }

            private String cleanup(String value) {
                value = value.trim();
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
            
            private Object cleanupValue(String value) {
                value = value.trim();
                // "<not set>" is compared before quotes are stripped, so only its bare form maps
                // to null; "none" is compared afterwards and maps to null whether quoted or not.
                if (value.equalsIgnoreCase("<not set>")) {
                    return null;
                }
                
                value = cleanup(value);
                
                if ("none".equalsIgnoreCase(value)) {
                    return null;
                }
                
                // Leading zeros are excluded, so "007" stays text; digits too large for an int,
                // such as "9999999999", fail parsing and also stay text.
                if (value.matches("0|[1-9]\\d*")) {
                    try {
                        return Integer.valueOf(value);
                    } catch (NumberFormatException e) {
                        return value;
                    }
                }
                // Accepts ".5" or "1.25", but not "1." or a signed value.
                if (value.matches("\\d*\\.\\d+")) {
                    return Double.valueOf(value);
                }
                // Numbers are tested first, so "1" and "0" become Integers, not Booleans.
                if ("true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)) {
                    return Boolean.TRUE;
                }
                if ("false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value)) {
                    return Boolean.FALSE;
                }
                return value;
            }
        });
        // Keys are matched exactly, so the output must contain "name" and "UUID" lines; a missing
        // entry, or one that converted to null (such as "none"), throws.
        Object name = vm.getProperties().get("name");
        Object uuid = vm.getProperties().get("UUID");
        if (name == null) {
            throw new IllegalArgumentException("VM has no name");
        }
        if (uuid == null) {
            throw new IllegalArgumentException("VM has no uuid");
        }
        vm.setName(name.toString());
        vm.setUuid(uuid.toString());
        return vm;
    }
}
