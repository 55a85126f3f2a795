package de.ixveza.eclipse.launcher.che.install.impl.docker;

import de.ixveza.eclipse.launcher.ApplicationInterface;

import java.io.File;
import java.util.List;

/**
 * Mutable state for one Docker setup. Application, docker and data directory are fixed at
 * construction. Everything else stays null, or 0 for port, until set.
 */
public class DockerEnvironment {

	private final ApplicationInterface application;
	private final Docker docker;
	private final File workspaceDataDir;

	private List<DockerImage> images;
	private List<DockerContainer> containers;
	private DockerImage cheImage;
	private DockerContainer cheContainer;

	private String ip;
	private int port;

	public DockerEnvironment(ApplicationInterface application, Docker docker, File workspaceDataDir) {
		this.application = application;
		this.docker = docker;
		this.workspaceDataDir = workspaceDataDir;
	}

	/**
	 * @return the application
	 */
	public ApplicationInterface getApplication() {
		return application;
	}

	/**
	 * @return the docker
	 */
	public Docker getDocker() {
		return docker;
	}

	/**
	 * @return the workspaceDataDir
	 */
	public File getWorkspaceDataDir() {
		return workspaceDataDir;
	}

	/**
	 * @return the images
	 */
	public List<DockerImage> getImages() {
		// Null until setImages is called. The list is stored as given, so changes made by the
		// caller remain visible here.
		return images;
	}

	/**
	 * @param images
	 *            the images to set
	 */
	public void setImages(List<DockerImage> images) {
		this.images = images;
	}

	/**
	 * @return the containers
	 */
	public List<DockerContainer> getContainers() {
		return containers;
	}

	/**
	 * @param containers
	 *            the containers to set
	 */
	public void setContainers(List<DockerContainer> containers) {
		this.containers = containers;
	}

	/**
	 * @return the cheImage
	 */
	public DockerImage getCheImage() {
		return cheImage;
	}

	/**
	 * @param cheImage
	 *            the cheImage to set
	 */
	public void setCheImage(DockerImage cheImage) {
		this.cheImage = cheImage;
	}

	/**
	 * @return the cheContainer
	 */
	public DockerContainer getCheContainer() {
		return cheContainer;
	}

	/**
	 * @param cheContainer
	 *            the cheContainer to set
	 */
	public void setCheContainer(DockerContainer cheContainer) {
		this.cheContainer = cheContainer;
	}

	/**
	 * @return the ip
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * @param ip
	 *            the ip to set
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

}
