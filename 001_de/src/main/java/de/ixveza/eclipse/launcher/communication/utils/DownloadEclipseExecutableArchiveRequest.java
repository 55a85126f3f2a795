/*
 * Builds the download address for an executable archive and asks for the body as a byte stream.
 * createRequestUri picks the executable reference and, only for the default reference, appends a
 * query naming the operating system, window system and architecture, then hands the result to
 * resolveUri. The OS part comes from osType when set, otherwise from OSUtils.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.core.utils.OSUtils;

import java.text.MessageFormat;

import org.apache.http.entity.ContentType;

/**
 * This request downloads an Eclipse executable archive which can be configured by using the
 * 'executable' and 'osType' field.
 */
public class DownloadEclipseExecutableArchiveRequest
extends AbstractDownloadToFileRequest<DownloadEclipseExecutableArchiveRequest> {

	/**
	 * Only this reference makes createRequestUri append the OS query.
	 */
	public static final String DEFAULT_EXECUTABLE_REFERENCE = "download-test";

	private String executable = DEFAULT_EXECUTABLE_REFERENCE;
	private String osType = null;

	public DownloadEclipseExecutableArchiveRequest(HttpRequestContext requestContext) {
		super(requestContext, "http://marketplace.launcher.example/eclipse-executable/{0}");
		setAccept(ContentType.APPLICATION_OCTET_STREAM.getMimeType());
	}

	@Override
	protected String createRequestUri() {
		// A null executable falls back to the default, so it also gets the OS query.
		String executable = this.executable;
		if (executable == null) {
			executable = DEFAULT_EXECUTABLE_REFERENCE;
		}

		// For example, with osType "a.b.c" the reference passed on becomes "download-test?a.b.c";
		// any other reference is passed on with no query.
		if (DEFAULT_EXECUTABLE_REFERENCE.equals(executable)) {
			String osType = this.osType;
			if (osType == null) {
				OSUtils osUtils = OSUtils.get();
				osType = MessageFormat.format("{0}.{1}.{2}", osUtils.getOSGiOsName(), osUtils.getOSGiWsName(),
						osUtils.getOSGiArchSuffix());
			}
			executable += "?" + osType;
		}

		return resolveUri(executable);
	}

	public String getExecutable() {
		return executable;
	}

	public DownloadEclipseExecutableArchiveRequest setExecutable(String executable) {
		this.executable = executable;
		return this;
	}

	public String getOSType() {
		return osType;
	}
}
