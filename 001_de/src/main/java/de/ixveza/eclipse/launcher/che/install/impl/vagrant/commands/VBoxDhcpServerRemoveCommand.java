/*
 * Builds "dhcpserver remove" targeting either a network name or an interface name, and discards
 * the tool's output.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;

public class VBoxDhcpServerRemoveCommand extends Command<VBoxDhcpServerRemoveCommand, Void> {
    
    private String netName;
    private String ifName;

    public VBoxDhcpServerRemoveCommand(VBoxDhcpServerCommand parentPart) {
        super(parentPart);
    }

    @Override
    protected ProcessBuilder init(ProcessBuilder cmd) {
        return cmd.args("remove");
    }
    
    public VBoxDhcpServerRemoveCommand netName(String name) {
        this.netName = name;
        return this;
    }
    
    public VBoxDhcpServerRemoveCommand ifName(String name) {
        this.ifName = name;
        return this;
    }
    
    @Override
    protected ProcessBuilder apply(ProcessBuilder cmd) {
        // When both names are set, the network name wins and the interface name is ignored.
        // validate() rejects the case where neither is set, which would otherwise pass a null
        // interface name.
        if (netName != null) {
            return cmd.arg("--netname").arg(netName);
        } else {
            return cmd.arg("--ifname").arg(ifName);
        }
    }
    
    @Override
    protected void validate() {
        if (netName == null && ifName == null) {
            throw new IllegalArgumentException("No <net name> or <interface name> given for dhcp server");
        }
    }
    
    @Override
    protected Void process(InputStream in, ProgressMonitor monitor) throws IOException {
        // The output carries no result, but it is read to the end and thrown away; the command
        // always yields null.
        IOUtils.get().exhaust(in);
        return null;
    }

}
