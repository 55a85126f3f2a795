/*
 * Builds the argument list for Docker commands that create a container from an image. Fluent
 * setters record options through the inherited option, listOption, repeatedOption and flag
 * helpers, while the image reference and the trailing container arguments are kept in this class.
 * The self-referencing type parameter T lets each setter return the concrete subclass, so chained
 * calls keep its own methods. Before running, validate demands an image; apply then writes the
 * inherited options first, then the image, then any entry point arguments.
 */
package de.ixveza.eclipse.launcher.che.install.impl.docker.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.AbstractCommandPart;
import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.docker.DockerImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractCreateCommand<T extends AbstractCreateCommand<T, V>, V> extends Command<T, V> {

	public static enum RestartPolicy {
		NO("no"), ALWAYS("always"), ON_FAILURE("on-failure"), UNLESS_STOPPED("unless-stopped");

		private final String label;

		private RestartPolicy(String label) {
			this.label = label;
		}

		public String label() {
			return label;
		}
	}

	private String image;
	private List<String> entryPointArgs;

	public AbstractCreateCommand(AbstractCommandPart<?> parentPart) {
		super(parentPart);
	}

	public T image(DockerImage image) {
		return image(image.getReference());
	}

	public T image(String image) {
		this.image = image;
		return self();
	}

	public T env(String name, String value) {
		return listOption("--env", String.format("%s=%s", name, value));
	}

	public T entrypoint(String path) {
		return option("--entrypoint", path);
	}

	public T expose(int port) {
		return listOption("--expose", Integer.valueOf(port), true);
	}

	public T hostname(String host) {
		return option("--hostname", host);
	}

	public T label(String label) {
		return listOption("--label", label, true);
	}

	public T link(String container) {
		return listOption("--link", container, true);
	}

	public T name(String name) {
		return option("--name", name);
	}

	public T net(String net) {
		return option("--net", net);
	}

	public T privileged(boolean privileged) {
		return option("--privileged", Boolean.valueOf(privileged));
	}

	public T publish(String hostIp, int hostPort, int containerPort) {
		return publish((hostIp == null ? "" : (hostIp + ":")) + hostPort + ":" + containerPort);
	}

	public T publish(int hostPort, int containerPort) {
		return publish(null, hostPort, containerPort);
	}

	public T publish(String portMapping) {
		return listOption("-p", portMapping, true);
	}

	public T publishAll(boolean publishAll) {
		return flag("-P", publishAll);
	}

	public T restart(boolean restart) {
		// true maps to ALWAYS and false to NO, so the boolean form goes through the same path as
		// the enum form.
		return restart(restart ? RestartPolicy.ALWAYS : RestartPolicy.NO);
	}

	public T restart(RestartPolicy policy) {
		// NO passes null instead of its label "no", so the value handed to option differs from
		// every other policy.
		return restart(policy == RestartPolicy.NO ? null : policy.label());
	}

	protected T restart(String policy) {
		return option("--restart", policy);
	}

	public T tty(boolean tty) {
		return flag("-t", tty);
	}

	public T user(String user) {
		return option("-u", user);
	}

	public T volume(String hostPath, String containerPath) {
		return repeatedOption("-v", String.format("%s:%s", hostPath, containerPath), true);
	}

	public T workdir(String containerWorkdir) {
		return option("-w", containerWorkdir);
	}

	public T arg(String arg) {
		args().add(arg);
		return self();
	}
	
	public T args(String...args) {
		args().addAll(Arrays.asList(args));
		return self();
	}

	/**
	 * Created on first use, so entryPointArgs stays null until an argument is added and apply can
	 * skip it.
	 */
	protected List<String> args() {
		if (entryPointArgs == null) {
			entryPointArgs = new ArrayList<>();
		}
		return entryPointArgs;
	}

	protected void validate() {
		// The image check runs before the inherited checks, so a missing image is reported first.
		if (image == null) {
			throw new IllegalStateException("Need an <image> to base the container on");
		}
		super.validate();
	};

	protected de.ixveza.eclipse.launcher.utils.ProcessBuilder apply(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
		// Order matters: Docker reads everything after the image as the container's command and
		// its arguments, so options must come before the image and entry point arguments after it.
		super.apply(cmd).arg(image);
		if (entryPointArgs != null) {
			cmd.args(entryPointArgs);
		}
		return cmd;
	}
}
