package de.ixveza.eclipse.launcher.utils;

import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.tasks.ProgressCallback;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;

public class IOUtils {
	
	public static interface OutputProcessor {
		
		void line(String line) throws IOException;
		
	}
	
	public static interface FileFilter {
		
		/**
		 * Checks wether to process a specific file. If the file is accepted by
		 * this filter, it is processed normally,
		 * 
		 * @param path
		 *            path of the file to check. This is a platform-independent
		 *            path inside of the zip archive. Directories end with a
		 *            file separator '/'
		 * @return <code>true</code> if and only if the file should be
		 *         processed, <code>false</code> otherwise.
		 */
		boolean accept(String path);
		
	}
	
	/**
	 * Results go into a LinkedHashSet, so duplicates are dropped. first() returns the earliest
	 * added item, or null when none was added.
	 */
	public static abstract class OutputProcessorWithResult<T> implements
			OutputProcessor {
		
		private Set<T> resultList = new LinkedHashSet<>();
		
		public void addResult(T resultItem) {
			resultList.add(resultItem);
		}
		
		public Set<T> getResultList() {
			return resultList;
		}
		
		public T first() {
			return (!resultList.isEmpty() ? resultList.iterator().next() : null);
		}
		
	}
	
	public static class SimpleLineOutputProcessor extends
			OutputProcessorWithResult<String> {
		
		@Override
		public void line(String line) {
			addResult(line);
		}
		
	}
	
	/**
	 * A temporary file that is deleted on {@link #close()} (or at JVM exit if that fails).
	 */
	public static class TempFile implements AutoCloseable {
		
		private final File file;
		
		public TempFile(File file) {
			this.file = file;
		}
		
		public File getFile() {
			return file;
		}
		
		@Override
		public void close() {
			get().delete(file);
		}
		
	}
	
	private static IOUtils instance = null;
	
	private IOUtils() {
	}
	
	/**
	 * The instance is created lazily without synchronization. Concurrent first calls may build
	 * separate instances, which hold no state of their own.
	 */
	public static IOUtils get() {
		IOUtils ioUtils = instance;
		if (ioUtils == null) {
			ioUtils = new IOUtils();
			instance = ioUtils;
		}
		return ioUtils;
	}
	
	/**
	 * Redirects the output of an input stream to a respective logger.
	 * 
	 * @param stream
	 *            stream to redirect output for
	 * @param name
	 *            name of the output, used for logging
	 * @param logger
	 *            logger to write to
	 */
	public void redirectOutput(InputStream stream, final String name,
			final Logger logger) {
		redirectOutput(stream, name, outputLogger(name, logger));
	}
	
	public OutputProcessor outputLogger(final String name, final Logger logger) {
		return new OutputProcessor() {
			
			@Override
			public void line(String line) {
				logger.log(Level.INFO, "Output of '" + name + "': " + line);
			}
			
		};
	}
	
	/**
	 * Redirects the output of an input stream to a respective logger.
	 * 
	 * @param stream
	 *            stream to redirect output for
	 * @param name
	 *            name of the output, used for logging
	 * @param processor
	 *            processor that receives line-by-line
	 */
	public void redirectOutput(final InputStream stream, final String name,
			final OutputProcessor processor) {
		// The stream is read on a daemon thread so an unfinished stream does not keep the JVM
		// alive. Read errors are logged, not rethrown.
		Thread thread = new Thread("Output redirector '" + name + "'") {
			
			@Override
			public void run() {
				try {
					processStreamLines(stream, processor);
				} catch (IOException e) {
					LogManager
							.get()
							.log(Level.WARNING,
									"Error while reading process '" + name
											+ "' output.",
									e);
				}
			}
			
		};
		thread.setDaemon(true);
		thread.start();
	}
	
	public void processStreamLines(InputStream stream, OutputProcessor processor)
			throws IOException {
		// Decodes with the platform default charset. The stream is read to its end and closed even
		// when processor is null, which simply drains it.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				stream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (processor != null) {
					processor.line(line);
				}
			}
		}
	}
	
	/**
	 * Splits the text into lines (any line terminator) and passes each to the processor.
	 */
	public void processLines(String text, OutputProcessor processor) throws IOException {
		try (BufferedReader reader = new BufferedReader(new StringReader(text))) {
			String line;
			while ((line = reader.readLine()) != null) {
				processor.line(line);
			}
		}
	}
	
	public String readStringFromStream(final Reader reader) {
		// Same as the InputStream variant: up to the first "--EOF--"; closes the reader.
		return readStringFromStream(new Scanner(reader));
	}
	
	/**
	 * Reads the stream to its end and discards the data. The stream is not closed.
	 */
	public void exhaust(InputStream in) throws IOException {
		byte[] buffer = new byte[8192];
		while (in.read(buffer) != -1) {
			// discard
		}
	}
	
	/**
	 * Reads the reader to its end and discards the data. The reader is not closed.
	 */
	public void exhaust(Reader reader) throws IOException {
		char[] buffer = new char[8192];
		while (reader.read(buffer) != -1) {
			// discard
		}
	}
	
	/**
	 * Copies the stream to its end into out. Neither stream is closed.
	 * 
	 * @return the number of bytes copied
	 */
	public long copy(InputStream in, OutputStream out) throws IOException {
		return copy(in, out, -1, null);
	}
	
	/**
	 * Copies the stream to its end into out, neither stream is closed. After each chunk the
	 * callback (may be <code>null</code>) gets the bytes copied so far and the share of length
	 * (0 while length is unknown, i.e. not positive).
	 * 
	 * @return the number of bytes copied
	 */
	public long copy(InputStream in, OutputStream out, long length, CopyDataProgressCallback callback)
			throws IOException {
		byte[] buffer = new byte[8192];
		long copied = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			copied += read;
			if (callback != null) {
				callback.progress(length > 0 ? (double) copied / length : 0, copied, length, null);
			}
		}
		return copied;
	}
	
	/**
	 * Wraps the stream so that close() does nothing, e.g. to keep a locked channel open.
	 */
	public InputStream uncloseable(InputStream in) {
		return new FilterInputStream(in) {
			
			@Override
			public void close() {
			}
			
		};
	}
	
	/**
	 * Wraps the stream so that close() only flushes, e.g. to keep a locked channel open.
	 */
	public OutputStream uncloseable(OutputStream out) {
		return new FilterOutputStream(out) {
			
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}
			
			@Override
			public void close() throws IOException {
				flush();
			}
			
		};
	}
	
	/**
	 * Formats a byte count, e.g. 1536 gives "1.5 kB" with SI units (steps of 1000) or "1.5 KiB"
	 * with binary units (steps of 1024). Counts below one unit are given in "B".
	 */
	public static String humanReadableByteCount(long bytes, boolean si, Locale locale) {
		int unit = si ? 1000 : 1024;
		if (Math.abs(bytes) < unit) {
			return bytes + " B";
		}
		int exp = (int) (Math.log(Math.abs(bytes)) / Math.log(unit));
		String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(locale, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
	}
	
	/**
	 * Whether the file's content is valid UTF-8 (ASCII included).
	 */
	public boolean isUTF8EncodedResource(File file) throws IOException {
		try {
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(Files.readAllBytes(file.toPath())));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}
	
	/**
	 * Creates a file in the directory and deletes it again.
	 * 
	 * @throws IOException
	 *             if the directory does not exist or no file can be created in it
	 */
	public void checkDirectoryWriteAccess(File directory) throws IOException {
		File testFile = File.createTempFile(".write-access-", ".tmp", directory);
		delete(testFile);
	}
	
	/**
	 * Creates an empty file in the default temporary directory.
	 */
	public TempFile createTempFile(String prefix, String suffix) throws IOException {
		return new TempFile(File.createTempFile(prefix, suffix));
	}
	
	public String readStringFromStream(final InputStream stream) {
		// Returns everything up to the first "--EOF--" in the stream, the whole content if that
		// text is absent, and "" for an empty stream. Closing the scanner closes the stream.
		return readStringFromStream(new Scanner(stream));
	}

	private String readStringFromStream(final Scanner scanner) {
		scanner.useDelimiter("--EOF--");
		String result = (scanner.hasNext() ? scanner.next() : "");
		scanner.close();
		return result;
	}
	
	/**
	 * Simple file copy to the target file. If the target file is a directory,
	 * the file is copied into it and the given name of the source file is
	 * reused.
	 * 
	 * @param from
	 *            source file to copy to the target file.
	 * @param to
	 *            target file or directory. An existing target file is
	 *            replaced.
	 * @throws IOException
	 *             on read and write errors.
	 */
	public void fileCopy(File from, File to) throws IOException {
		if (from == null || to == null)
			throw new IllegalArgumentException(
					"Both parameters should not be null.");
		java.nio.file.Path resolvedTarget = to.toPath();
		// A directory target keeps the source name, e.g. copying a.txt into dir gives dir/a.txt.
		if (to.isDirectory()) {
			resolvedTarget = resolvedTarget.resolve(from.getName());
		}
		Files.copy(from.toPath(), resolvedTarget,
				StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.COPY_ATTRIBUTES);
	}
	
	public void fileCopy(InputStream from, File to) throws IOException {
		// transferFrom reads until the source ends. Closing the channel also closes the given
		// stream.
		try (ReadableByteChannel channel = Channels.newChannel(from);
				FileOutputStream outStream = new FileOutputStream(to)) {
			outStream.getChannel().transferFrom(channel, 0, Long.MAX_VALUE);
		}
	}
	
	public void folderCopy(File from, File to) throws IOException {
		// to.mkdir creates only the last level, so the parent of to must already exist. Existing
		// target files are replaced.
		if (from.isDirectory()) {
			if (!to.exists())
				to.mkdir();
			String[] files = from.list();
			for (String file : files) {
				File srcFile = new File(from, file);
				File destFile = new File(to, file);
				folderCopy(srcFile, destFile);
			}
		} else {
			fileCopy(from, to);
		}
	}
	
	public void deleteNanoHttpFiles() {
		try {
			java.nio.file.Path dir = FileSystems.getDefault().getPath(
					System.getProperty("java.io.tmpdir"));
			DirectoryStream<java.nio.file.Path> stream = Files
					.newDirectoryStream(dir);
			for (java.nio.file.Path path : stream) {
				// Matching entries that cannot be deleted now, such as non-empty directories, are
				// scheduled for deletion at exit. Any error is ignored.
				if (path.getFileName().toFile().getName()
						.startsWith("NanoHTTPD-")) {
					File file = path.toFile();
					if (!file.delete()) {
						file.deleteOnExit();
					}
				}
			}
			stream.close();
		} catch (Exception e) {
			// ignore
		}
	}
	
	public boolean contentEquals(File f1, File f2) throws IOException {
		// Short circuit if files are of different sizes
		if (f1.length() != f2.length()) {
			return false;
		}
		
		// Short circuit if f1 and f2 refer to the same abstract path
		if (f1.equals(f2)) {
			return true;
		}
		// Two distinct directories, or other non-files, never compare equal here.
		if (f1.isFile() && f2.isFile()) {
			try (BufferedInputStream f1Stream = new BufferedInputStream(
					new FileInputStream(f1));
					BufferedInputStream f2Stream = new BufferedInputStream(
							new FileInputStream(f2));) {
				int b1, b2;
				// The loop stops at the first differing byte or at the end of either stream. With
				// equal lengths both end together, and b1 == b2 == -1 means equal.
				do {
					b1 = f1Stream.read();
					b2 = f2Stream.read();
				} while ((b1 != -1) & (b2 != -1) && (b1 == b2));
				return (b1 == b2);
			}
		}
		return false;
	}
	
	public boolean trimmedContentEquals(File f1, File f2) throws IOException {
		// Short circuit if f1 and f2 refer to the same abstract path
		if (f1.equals(f2)) {
			return true;
		}
		if (f1.isFile() && f2.isFile()) {
			try (InputStream in1 = new FileInputStream(f1);
					InputStream in2 = new FileInputStream(f2)) {
				String content1 = readStringFromStream(in1);
				String content2 = readStringFromStream(in2);
				return content1.trim().equals(content2.trim());
			}
		}
		return false;
	}
	
	public void extract(File localFile, File targetDirectory,
			ProgressCallback callback) throws ZipException, IOException,
			CertificateException {
		extract(localFile, targetDirectory, callback, null);
	}
	
	public void extract(File localFile, File targetDirectory,
			ProgressCallback callback, FileFilter filter) throws ZipException,
			IOException, CertificateException {
		targetDirectory.mkdirs();
		// Only a name ending in ".tar.gz", in any case, goes to tar. Every other archive is opened
		// as a zip/jar.
		if (localFile.getName().toLowerCase().endsWith(".tar.gz")) {
			untar(localFile, targetDirectory, callback, filter);
		} else {
			unzip(localFile, targetDirectory, callback, filter);
		}
	}
	
	private void untar(final File localFile, final File targetDirectory,
			ProgressCallback callback, FileFilter filter) throws IOException {
		if (filter != null) {
			throw new UnsupportedOperationException(
					"filter not implemented for untar");
		}
		// tar reports no per-entry progress, so only 0 and 1 are sent.
		if (callback != null) {
			callback.progress(0, null);
		}
		Process tarProcess = new ProcessBuilder().command("tar")
				.args("-xzpf", localFile.getAbsolutePath())
				.dir(targetDirectory).exec();
		try {
			int exitcode = tarProcess.waitFor();
			if (callback != null) {
				callback.progress(1, null);
			}
			if (exitcode != 0) {
				throw new IOException(MessageFormat.format(
						"Extraction failed - tar returned {0}", exitcode));
			}
		} catch (InterruptedException e) {
			if (callback != null) {
				callback.aborted();
			}
			throw new InterruptedIOException();
		}
	}
	
	private void unzip(File localFile, File targetDirectory,
			ProgressCallback callback, FileFilter filter) throws ZipException,
			IOException, CertificateException {
		if (callback == null) {
			// A default callback lets the rest of the method call it without null checks.
			callback = new ProgressCallback();
		}
		JarFile jarFile = new JarFile(localFile);
		try {
			String targetPath = targetDirectory.getCanonicalPath();
			double entriesProcessed = 0;
			callback.progress(0, null);
			Enumeration<? extends JarEntry> en = jarFile.entries();
			while (en.hasMoreElements()) {
				JarEntry entry = en.nextElement();
				String entryName = entry.getName();
				if (filter == null || filter.accept(entryName)) {
					File outFile = new File(targetDirectory, entryName);
					// reject entries that would be written outside of the target directory
					String outPath = outFile.getCanonicalPath();
					// Canonical paths are compared, so "../" entries are rejected. Appending the
					// separator stops a sibling like "/out2" from passing as a prefix of "/out".
					if (!outPath.equals(targetPath)
							&& !outPath.startsWith(targetPath + File.separator)) {
						throw new IOException("Invalid archive entry: " + entryName);
					}
					// Parents are created per entry because a file may be listed before its
					// directory entry.
					outFile.getParentFile().mkdirs();
					// Interruption is checked once per accepted entry, before anything is written
					// for it.
					if (Thread.interrupted()) {
						callback.aborted();
						throw new InterruptedIOException();
					}
					// copy jar entry to target file
					if (!entry.isDirectory()) {
						try (ReadableByteChannel channel = Channels
								.newChannel(jarFile.getInputStream(entry));
								FileOutputStream outStream = new FileOutputStream(
										outFile)) {
							outStream.getChannel().transferFrom(channel, 0,
									Long.MAX_VALUE);
						}
					} else {
						outFile.mkdir();
					}
					// Post-increment reports 0 for the first entry. Filtered-out entries are not
					// counted, so the value can stay below 1 until the final call.
					callback.progress(entriesProcessed++ / jarFile.size(), null);
				}
			}
		} finally {
			jarFile.close();
		}
		callback.progress(1, null);
	}
	
	/**
	 * Children go first because File.delete fails on a non-empty directory. If any child fails,
	 * the parent is not tried, and each failed level is logged.
	 */
	public boolean deleteRecursive(File file) {
		boolean success = true;
		if (file.isDirectory()) {
			for (File contained : file.listFiles())
				if (!deleteRecursive(contained))
					success = false;
		}
		
		if (!success || !file.delete()) {
			LogManager.get().log(Level.INFO, "Failed to delete {0}.",
					file.getAbsolutePath());
			success = false;
		}
		return success;
	}
	
	public boolean isEmptyDir(File dir) {
		boolean empty = false;
		// A null listing, for a non-directory or on an I/O error, counts as empty.
		String[] list = dir.list();
		if (list == null || list.length == 0)
			empty = true;
		return empty;
	}
	
	/**
	 * Returns baseFile itself if it is absent or an empty directory. Otherwise " (n)" goes before
	 * the extension, e.g. report.txt gives report (1).txt, then report (2).txt. A leading or
	 * trailing dot is not an extension, so .profile gives .profile (1). Directories keep their
	 * full name.
	 */
	public File findUnused(File baseFile) {
		if (!baseFile.exists())
			return baseFile;
		if (baseFile.isDirectory() && isEmptyDir(baseFile)) {
			return baseFile;
		}
		File container = baseFile.getParentFile();
		String baseName = baseFile.getName();
		String suffix = "";
		if (baseFile.isFile()) {
			int lastDot = baseName.lastIndexOf(".");
			if (lastDot > 0 && lastDot < baseName.length() - 1) {
				suffix = baseName.substring(lastDot);
				baseName = baseName.substring(0, lastDot);
			}
		}
		int i = 1;
		while (true) {
			File renamed = new File(container, baseName + " (" + i + ")"
					+ suffix);
			if (!renamed.exists()) {
				return renamed;
			} else {
				i++;
			}
		}
	}
	
	public void delete(File file) {
		// If the file cannot be removed now, it is deleted at JVM exit instead.
		if (!file.delete()) {
			file.deleteOnExit();
		}
	}
	
}
