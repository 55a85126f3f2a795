package de.ixveza.eclipse.launcher.che.install.impl.docker;

import de.ixveza.eclipse.launcher.utils.Commons;

import java.util.Date;

/**
 * Data holder for one image as listed by "docker images".
 */
public class DockerImage {

	private String id;
	private String digest;
	private String repository;
	private String tag;
	private long size;
	private Date created;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	/**
	 * Prefers the id, then "repository:tag" (or the bare repository without a tag). It throws
	 * UnsupportedOperationException when neither id nor repository is set.
	 */
	public String getReference() {
		if (!Commons.isEmpty(id)) {
			return id;
		}
		if (!Commons.isEmpty(repository)) {
			return Commons.isEmpty(tag) ? repository : repository + ":" + tag;
		}
		throw new UnsupportedOperationException();
	}

}
