/*
 * Intermediate VBoxManage part that adds the "dhcpserver" word. It runs nothing itself and only
 * serves as the parent that remove() builds the removal command on.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.AbstractCommandPart;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.VBoxManage;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;

public class VBoxDhcpServerCommand extends AbstractCommandPart<VBoxDhcpServerCommand> {

    public VBoxDhcpServerCommand(VBoxManage parentPart) {
        super(parentPart);
    }
    
    @Override
    protected ProcessBuilder init(ProcessBuilder cmd) {
        return cmd.arg("dhcpserver");
    }
    
    public VBoxDhcpServerRemoveCommand remove() {
        return new VBoxDhcpServerRemoveCommand(this);
    }

}
