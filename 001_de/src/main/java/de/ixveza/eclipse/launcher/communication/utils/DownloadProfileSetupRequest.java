/*
 * Downloads a profile's setup file from the profile's setup endpoint, with an optional version
 * parameter. The bytes go to a temporary file beside the current setup file, which is then moved
 * into place under an extension chosen by whether the content is encrypted. Before the download it
 * takes an MD5 of the existing file and lists the downstream profiles with no update pending.
 * After the move it compares digests: a changed file touches the profile, otherwise those
 * downstream profiles are marked up to date. setProfile must be called before the request runs,
 * because createRequest and handleEntity both dereference the profile.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;

public class DownloadProfileSetupRequest extends AbstractDownloadToFileRequest<DownloadProfileSetupRequest> {

	/**
	 * Must be set before the request runs; a null profile fails in createRequest.
	 */
	private Profile profile;
	/**
	 * Only the three-argument constructor sets this; when null, no version parameter is added.
	 */
	private String profileVersion;

	public DownloadProfileSetupRequest(HttpRequestContext requestContext, String id) {
		super(requestContext, "secure/eclipse/profile/" + id + "/setup");
	}

	public DownloadProfileSetupRequest(HttpRequestContext requestContext, String id, String profileVersion) {
		super(requestContext, "secure/eclipse/profile/" + id + "/setup");
		this.profileVersion = profileVersion;
	}

	@Override
	protected Request createRequest(URI uri) {
		URIBuilder uriBuilder = new URIBuilder(uri);
		// File.lastModified returns 0 when the setup file does not exist yet.
		setLastModified(this.profile.getSetupFile().lastModified());
		if (this.profileVersion != null) {
			uriBuilder.addParameter("version", this.profileVersion);
		}

		Request createRequest;
		try {
			createRequest = super.createRequest(uriBuilder.build());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
		// This Accept header is set after the base request is built, so the request always asks
		// for an octet stream.
		createRequest.setHeader("Accept", ContentType.APPLICATION_OCTET_STREAM.toString());
		return createRequest;
	}

	@Override
	protected Void handleEntity(InputStream content, Charset encoding) throws IOException {
		downloadProfileSetup(content, getProfile());
		return null;
	}

	@Override
	protected Void handleEntity(BufferedReader reader) throws IOException {
		// This overload always throws, because setup files are read as raw bytes through the
		// InputStream overload.
		throw new UnsupportedOperationException("Profile setup files are downloaded as "
				+ "APPLICATION_OCTET_STREAM and should be read as byte streams.");
	}

	private void downloadProfileSetup(InputStream content, Profile profile) throws IOException {
		File setupFile = profile.getSetupFile();

		// Taken before the file is replaced, so it reflects the downstream state from before this
		// download.
		List<Profile> upToDateDownstreamProfiles = getDownstreamProfiles(profile);

		byte[] oldDigest = null;
		byte[] newDigest = null;
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			File oldLocation = getProfile().getSetupFile();
			if (oldLocation != null && oldLocation.isFile()) {
				// When no setup file exists yet, oldDigest stays null and no comparison happens
				// later.
				oldDigest = digest(md5, oldLocation);
			}
		} catch (NoSuchAlgorithmException e) {
			// Without MD5, oldDigest stays null, so updateProfile takes the branch that marks
			// downstream profiles up to date.
			getApplication().log(Level.WARNING, e.toString(), e);
			md5 = null;
		}

		getApplication().log(Level.FINER, "Downloading File: " + setupFile.getName());
		// The temporary file is created in the setup file's own directory, so the later move stays
		// inside one directory.
		File tmpSetupFile = File.createTempFile("." + setupFile.getName(), ".tmp", setupFile.getParentFile());
		boolean success = false;
		try {
			downloadToTempFile(content, tmpSetupFile);

			if (tmpSetupFile.isFile()) {
				boolean encrypted = Commons.isEncryptedSetup(tmpSetupFile);
				File destinationFile = Commons.setSetupFileExtension(setupFile, encrypted);
				// A new digest is computed only when there is an old one to compare it with.
				if (md5 != null && oldDigest != null) {
					newDigest = digest(md5, tmpSetupFile);
				}
				// The destination may differ from setupFile in its extension, and REPLACE_EXISTING
				// overwrites any file already there.
				Files.move(tmpSetupFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				profile.fixSetupFileAssociations();
				success = true;
			}
		} finally {
			// On any failure before the move, the partial temporary file is removed.
			if (!success && tmpSetupFile.isFile()) {
				tmpSetupFile.delete();
			}
		}
		// This also runs when the temporary file is missing; then newDigest is null, so an
		// existing old file causes a touch.
		updateProfile(profile, upToDateDownstreamProfiles, oldDigest, newDigest);
	}

	/**
	 * Collects only downstream profiles that report no update available.
	 */
	private static List<Profile> getDownstreamProfiles(Profile profile) {
		List<Profile> upToDateDownstreamProfiles = new ArrayList<>();
		for (Profile downstream : profile.getDownstreamProfiles()) {
			if (!downstream.isUpdateAvailable()) {
				upToDateDownstreamProfiles.add(downstream);
			}
		}
		return upToDateDownstreamProfiles;
	}

	private void downloadToTempFile(InputStream content, File tmpSetupFile) throws IOException {
		boolean downloadFinished = false;
		try (FileOutputStream out = new FileOutputStream(tmpSetupFile)) {
			byte[] buffer = new byte[1024];
			// Reads up to 1024 bytes per pass until read returns -1. Each pass checks for an
			// interrupt and aborts with InterruptedIOException; Thread.interrupted also clears the
			// flag.
			for (int bytesRead = 0; (bytesRead = content.read(buffer)) > -1; /* nothing */) {
				if (Thread.interrupted()) {
					throw new InterruptedIOException();
				}
				out.write(buffer, 0, bytesRead);
			}
			out.flush();
			downloadFinished = true;
			getApplication().log(Level.FINER, "Finished downloading File");
		} finally {
			// On an exception or interrupt, the incomplete file is deleted.
			if (!downloadFinished) {
				tmpSetupFile.delete();
			}
		}
	}

	private void updateProfile(Profile profile, List<Profile> upToDateDownstreamProfiles, byte[] oldDigest,
			byte[] newDigest) throws IOException {
		IOException error = null;
		// The profile is touched when an old digest exists and the new one is missing or differs.
		// When the digests are equal, or there was no old file, the profile is not touched and the
		// up-to-date downstream profiles are marked instead.
		if (oldDigest != null && (newDigest == null || !MessageDigest.isEqual(oldDigest, newDigest))) {
			profile.touch();
		} else {
			for (Profile downstream : upToDateDownstreamProfiles) {
				try {
					downstream.uptodate();
				} catch (IOException e) {
					// Every downstream profile is attempted; the first IOException is thrown
					// afterwards, with later ones attached as suppressed.
					if (error == null) {
						error = e;
					} else {
						error.addSuppressed(e);
					}
				}
			}
			if (error != null) {
				throw error;
			}
		}
	}

	private byte[] digest(MessageDigest digest, File file) throws IOException {
		try (InputStream in = new DigestInputStream(new FileInputStream(file), digest)) {
			IOUtils.get().exhaust(in);
		}
		byte[] checksum = digest.digest();
		// The reset lets the same MessageDigest be reused for the second file.
		digest.reset();
		return checksum;
	}

	public Profile getProfile() {
		return profile;
	}

	public DownloadProfileSetupRequest setProfile(Profile profile) {
		this.profile = profile;
		return this;
	}
}
