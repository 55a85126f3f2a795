/*
 * Builds a Docker "inspect" call for one or more images or containers and returns its standard
 * output as one string. Each of the image, container and name setters adds to a single list of
 * names. validate requires at least one name, and apply appends the names after all options.
 */
package de.ixveza.eclipse.launcher.che.install.impl.docker.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.docker.Docker;
import de.ixveza.eclipse.launcher.che.install.impl.docker.DockerContainer;
import de.ixveza.eclipse.launcher.che.install.impl.docker.DockerImage;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class InspectCommand extends Command<InspectCommand, String> {
	
	private List<String> names;

	public InspectCommand(Docker docker) {
		super(docker);
	}

	@Override
	protected de.ixveza.eclipse.launcher.utils.ProcessBuilder init(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
		return cmd.arg("inspect");
	}
	
	/**
	 * Lazily created so validate can treat a null list and an empty list the same way.
	 */
	protected List<String> names() {
		if (names == null) {
			names =  new ArrayList<>();
		}
		return names;
	}

	public InspectCommand name(String name) {
		// Names are kept in call order, and duplicates are not removed.
		names().add(name);
		return this;
	}
	
	public InspectCommand image(String name) {
		return name(name);
	}
	
	public InspectCommand image(DockerImage image) {
		return image(image.getReference());
	}
	
	public InspectCommand container(String name) {
		return name(name);
	}
	
	public InspectCommand container(DockerContainer container) {
		return container(container.getReference());
	}
	
	public InspectCommand format(String template) {
		return option("-f", template);
	}
	
	public InspectCommand size(boolean size) {
		return flag("-s", size);
	}
	
	public InspectCommand type(String type) {
		return option("--type", type);
	}

	@Override
	protected void validate() {
		if (names == null || names.isEmpty()) {
			throw new IllegalStateException("One or more <image|container> names needed");
		}
	}
	
	@Override
	protected de.ixveza.eclipse.launcher.utils.ProcessBuilder apply(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
		// Names follow all options, so options set after a name still come before it on the
		// command line.
		return super.apply(cmd).args(names);
	}

	@Override
	protected String process(InputStream in, ProgressMonitor monitor) throws IOException {
		return IOUtils.get().readStringFromStream(in);
	}
}
