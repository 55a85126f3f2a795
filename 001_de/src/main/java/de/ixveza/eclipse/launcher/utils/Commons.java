package de.ixveza.eclipse.launcher.utils;

import de.ixveza.eclipse.launcher.core.utils.ResourceUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Objects;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small static helpers for text, paths, file systems, encodings and the encryption of stored
 * values and encrypted setup files (".esf").
 */
public final class Commons {

	/**
	 * First bytes of an encrypted setup file. It is followed by a 16 byte IV, the 24 byte AES-wrapped
	 * (RFC 3394) file key and the AES/CBC/PKCS5Padding encrypted setup XML.
	 */
	private static final byte[] ESF_MAGIC = { 'E', 'S', 'F', 1 };

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private Commons() {
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static String trim(String text) {
		return text == null ? null : text.trim();
	}

	/**
	 * Null stays null, a char[] becomes its text, anything else its String.valueOf.
	 */
	public static String toString(Object value) {
		if (value == null) {
			return null;
		}
		return value instanceof char[] ? new String((char[]) value) : String.valueOf(value);
	}

	/**
	 * Null-safe equality that also compares arrays by content.
	 */
	public static boolean equals(Object a, Object b) {
		return Objects.deepEquals(a, b);
	}

	/**
	 * True when date is set and earlier than other, or other is not set yet.
	 */
	public static boolean isDateBefore(Date date, Date other) {
		return date != null && (other == null || date.before(other));
	}

	/**
	 * Appends "/" unless the path or URL already ends with it, e.g. "http://h/update" gives
	 * "http://h/update/".
	 */
	public static String getPathWithEndingSlash(String path) {
		return path.endsWith("/") ? path : path + "/";
	}

	/**
	 * Removes the backslash escapes properties files write, e.g. "C\:/eclipse" gives "C:/eclipse"
	 * and "a\\b" gives "a\b".
	 */
	public static String pathUnescape(String path) {
		return path == null ? null : path.replaceAll("\\\\(.)", "$1");
	}

	/**
	 * The canonical file, or the absolute normalized file if it can't be resolved.
	 */
	public static File normalize(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile().toPath().normalize().toFile();
		}
	}

	/**
	 * The file itself or its nearest existing ancestor, null if none exists.
	 */
	public static File findExisting(File file) {
		File existing = file.getAbsoluteFile();
		while (existing != null && !existing.exists()) {
			existing = existing.getParentFile();
		}
		return existing;
	}

	/**
	 * The file store of the file or its nearest existing ancestor, null if unknown.
	 */
	public static FileStore findFileStore(File file) {
		File existing = findExisting(file);
		if (existing == null) {
			return null;
		}
		try {
			return Files.getFileStore(existing.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Usable bytes on the disk the file (or its nearest existing ancestor) lives on.
	 */
	public static long getUsableSpace(File file) throws IOException {
		File existing = findExisting(file);
		if (existing == null) {
			throw new FileNotFoundException(file.getPath());
		}
		return Files.getFileStore(existing.toPath()).getUsableSpace();
	}

	public static void copyResourceToFileSystem(String resourcePath, File file) throws IOException, FileNotFoundException {
		ResourceUtils.copyResourceToFileSystem(resourcePath, file);
	}

	/**
	 * Copies the resource into java.io.tmpdir under the given name and returns the copy.
	 */
	public static File copyResourceToFileSystem(String resourcePath, String copiedFileName) throws IOException, FileNotFoundException {
		return ResourceUtils.copyResourceToFileSystem(resourcePath, copiedFileName);
	}

	public static char[] toHexChars(byte[] bytes) {
		return toHexChars(bytes, false);
	}

	/**
	 * Lowercase hex digits; with spaced each byte is followed by a blank except the last, e.g.
	 * "4d 5a 90".
	 */
	public static char[] toHexChars(byte[] bytes, boolean spaced) {
		StringBuilder hex = new StringBuilder(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			if (spaced && i > 0) {
				hex.append(' ');
			}
			hex.append(HEX[(bytes[i] >> 4) & 0xf]).append(HEX[bytes[i] & 0xf]);
		}
		char[] chars = new char[hex.length()];
		hex.getChars(0, chars.length, chars, 0);
		return chars;
	}

	public static String base64Encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] base64Decode(String data) {
		return Base64.getDecoder().decode(data);
	}

	/**
	 * SHA-1 over the UTF-8 bytes of the chars, as 40 hex chars.
	 */
	public static char[] sha1Chars(char[] chars) {
		ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
		byte[] data = new byte[bytes.remaining()];
		bytes.get(data);
		try {
			return toHexChars(MessageDigest.getInstance("SHA-1").digest(data));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} finally {
			Arrays.fill(data, (byte) 0);
		}
	}

	/**
	 * SHA-1 checksum of the file's content, as 40 hex chars.
	 */
	public static char[] sha1Chars(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				sha1.update(buffer, 0, read);
			}
			return toHexChars(sha1.digest());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts the value with AES/GCM under a key derived from secret (PBKDF2WithHmacSHA256, random
	 * salt). The result is Base64 of salt(16) + iv(12) + ciphertext; see {@link #decryptString}.
	 */
	public static String encrypt(String value, char[] secret) {
		try {
			byte[] salt = randomBytes(16);
			byte[] iv = randomBytes(12);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, deriveKey(secret, salt), new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			return base64Encode(ByteBuffer.allocate(salt.length + iv.length + encrypted.length).put(salt).put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reverses {@link #encrypt}; returns null when the data is malformed or the secret doesn't fit.
	 */
	public static String decryptString(String encryptedData, char[] secret) {
		try {
			byte[] data = base64Decode(encryptedData);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, deriveKey(secret, Arrays.copyOfRange(data, 0, 16)), new GCMParameterSpec(128, data, 16, 12));
			return new String(cipher.doFinal(data, 28, data.length - 28), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | RuntimeException e) {
			LogManager.get().log(Level.WARNING, "Failed to decrypt stored value", e);
			return null;
		}
	}

	private static SecretKeySpec deriveKey(char[] secret, byte[] salt) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(secret, salt, 65536, 128);
		try {
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			return new SecretKeySpec(key, "AES");
		} finally {
			spec.clearPassword();
		}
	}

	private static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	public static boolean hasEncryptedSetupExtension(File setupFile) {
		return setupFile.getName().endsWith(ProfileConfiguration.ESF_FILE_EXTENSION);
	}

	/**
	 * True when the file starts like an encrypted setup written by {@link #wrapProfileStream}.
	 */
	public static boolean isEncryptedSetup(File setupFile) throws IOException {
		byte[] head = new byte[ESF_MAGIC.length];
		try (InputStream in = new FileInputStream(setupFile)) {
			return in.readNBytes(head, 0, head.length) == head.length && Arrays.equals(head, ESF_MAGIC);
		}
	}

	/**
	 * The same file with ".esf" (encrypted) or ".setup" (plain) as extension, e.g. "a.setup" with
	 * true gives "a.esf".
	 */
	public static File setSetupFileExtension(File setupFile, boolean encrypted) {
		String name = setupFile.getName();
		for (String extension : new String[] { ProfileConfiguration.PLAIN_SETUP_FILE_EXTENSION, ProfileConfiguration.ESF_FILE_EXTENSION }) {
			if (name.endsWith(extension)) {
				name = name.substring(0, name.length() - extension.length());
				break;
			}
		}
		name += encrypted ? ProfileConfiguration.ESF_FILE_EXTENSION : ProfileConfiguration.PLAIN_SETUP_FILE_EXTENSION;
		return new File(setupFile.getParentFile(), name);
	}

	/**
	 * A new random file key for {@link #wrapProfileStream}.
	 */
	public static byte[] generateKey() {
		return randomBytes(16);
	}

	/**
	 * An empty file key; {@link #unwrapProfileStream(InputStream, Object)} fills it with the key of
	 * the file it reads, so a later save keeps that key.
	 */
	public static byte[] newKey() {
		return new byte[16];
	}

	/**
	 * Writes the encrypted setup header and returns the stream that encrypts everything written to
	 * it. Closing it writes the last block and closes out.
	 */
	public static OutputStream wrapProfileStream(OutputStream out, Object key) throws IOException {
		try {
			byte[] iv = randomBytes(16);
			SecretKeySpec fileKey = new SecretKeySpec((byte[]) key, "AES");
			Cipher wrapper = Cipher.getInstance("AESWrap");
			wrapper.init(Cipher.WRAP_MODE, profileMasterKey());
			out.write(ESF_MAGIC);
			out.write(iv);
			out.write(wrapper.wrap(fileKey));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, fileKey, new IvParameterSpec(iv));
			return new CipherOutputStream(out, cipher);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public static InputStream unwrapProfileStream(InputStream in) throws IOException {
		return unwrapProfileStream(in, newKey());
	}

	/**
	 * Reads the encrypted setup header, copies the file key into key and returns the stream of the
	 * decrypted setup XML.
	 */
	public static InputStream unwrapProfileStream(InputStream in, Object key) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] head = new byte[ESF_MAGIC.length];
		byte[] iv = new byte[16];
		byte[] wrappedKey = new byte[24];
		data.readFully(head);
		if (!Arrays.equals(head, ESF_MAGIC)) {
			throw new IOException("Not an encrypted setup");
		}
		data.readFully(iv);
		data.readFully(wrappedKey);
		try {
			Cipher wrapper = Cipher.getInstance("AESWrap");
			wrapper.init(Cipher.UNWRAP_MODE, profileMasterKey());
			byte[] fileKey = wrapper.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY).getEncoded();
			System.arraycopy(fileKey, 0, (byte[]) key, 0, fileKey.length);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fileKey, "AES"), new IvParameterSpec(iv));
			return new CipherInputStream(data, cipher);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The key that wraps the file keys: SHA-256 over {@link AccountPass}, first 16 bytes.
	 */
	private static SecretKeySpec profileMasterKey() throws GeneralSecurityException {
		char[] pass = AccountPass.getAccountPass();
		ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(pass));
		Arrays.fill(pass, '0');
		byte[] data = new byte[bytes.remaining()];
		bytes.get(data);
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
		Arrays.fill(data, (byte) 0);
		return new SecretKeySpec(hash, 0, 16, "AES");
	}
}
