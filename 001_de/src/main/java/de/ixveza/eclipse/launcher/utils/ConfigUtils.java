package de.ixveza.eclipse.launcher.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

public class ConfigUtils {
	public static interface CloseableIterator<T> extends Iterator<T>, Closeable {
	}

	public static interface CloseableIterable<T> extends Iterable<T>, Closeable {
		@Override
		CloseableIterator<T> iterator();
	}

	/**
	 * Reads from a given file and returns the String behind the first line that matches the marker argument specified. Or null if no such line exists.
	 *
	 * @param fp          Metadata File.
	 * @param marker      Tag of interest.
	 * @param strictStart whether marker must be at the beginning of the line
	 * @return String following the marker on first line containing it.
	 * @throws IOException if any exception occurs during file handling
	 */
	public static String readValueBehindMarker(File fp, String marker, boolean strictStart) throws IOException{
		// && binds tighter than ||. A match at index 0 always counts, and a match further in
		// counts only when strictStart is false. For example, marker "key=" on line "key=foo"
		// yields "foo". A marker at the end of the line yields "". No match yields null.
		BufferedReader reader = new BufferedReader(new FileReader(fp));
		String line, value = null;
		try {
			while((line = reader.readLine()) != null) {
				int idx = line.indexOf(marker);
				if(idx == 0 || idx > 0 && !strictStart) {
					value = line.substring(idx + marker.length());
					break;
				}
			}
		} finally {
			reader.close();
		}
		return value;
	}

	/**
	 * Reads from a given file and returns the Strings behind all lines that match the marker argument specified.
	 *
	 * @param fp          Metadata File.
	 * @param marker      Tag of interest.
	 * @param strictStart whether marker must be at the beginning of the line
	 * @return List of Strings following the marker on each line containing it.
	 * @throws IOException if any exception occurs during file handling
	 */
	public static List<String> readValuesBehindMarker(File fp, String marker, boolean strictStart) throws IOException{
		// Same matching rule as readValueBehindMarker, but collects every match in file order. The
		// list is empty when nothing matches.
		List<String> result = new ArrayList<>();
		BufferedReader reader = new BufferedReader(new FileReader(fp));
		String line;
		try {
			while((line = reader.readLine()) != null) {
				int idx = line.indexOf(marker);
				if(idx == 0 || idx > 0 && !strictStart) {
					final String value = line.substring(idx + marker.length());
					result.add(value);
				}
			}
		} finally {
			reader.close();
		}
		return result;
	}

	/**
	 * Returns the trimmed line after the first line whose trimmed text equals marker. Returns null
	 * when the marker is absent or on the last line.
	 */
	public static String readLineAfterMarker(File fp, String marker) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(fp));
		String line, value = null;
		boolean spotted = false;
		try {
			while((line = reader.readLine()) != null) {
				if(spotted){
					value = line.trim();
					break;
				} else {
					if(line.trim().equals(marker)) spotted = true;
				}
			}
		} finally {
			reader.close();
		}
		return value;
	}

	public static CloseableIterable<String> readLines(final File fp) {
		return new CloseableIterable<String>() {
			private CloseableIterator<String> iterator;

			@Override
			public void close() throws IOException {
				final CloseableIterator<String> iterator = this.iterator;
				this.iterator = null;
				if (iterator != null) {
					iterator.close();
				}
			}

			@Override
			public CloseableIterator<String> iterator() {
				// Only one stream stays open per iterable. Starting a new iteration closes the
				// previous iterator first.
				try {
					close();
				} catch (final IOException ignored) {
				}

				final InputStream is;
				try {
					is = new BufferedInputStream(new FileInputStream(fp));
				} catch (FileNotFoundException e) {
					// iterator() cannot throw checked exceptions, so a missing file surfaces as
					// IllegalArgumentException.
					throw new IllegalArgumentException(e);
				}

				final Scanner scanner = new Scanner(is);
				// A run of CR/LF characters counts as one separator, so blank lines are never
				// returned.
				scanner.useDelimiter("[\r\n]+");
				// Scanner is both an Iterator<String> and Closeable, which satisfies wrap's
				// bounds.
				final CloseableIterator<String> iterator = wrap(scanner);
				this.iterator = iterator;
				return iterator;
			}
		};
	}

	/**
	 * Does nothing for iterators that are not Closeable.
	 */
	public static void close(Iterator<?> iterator) throws IOException {
		if (iterator instanceof Closeable) {
			((Closeable) iterator).close();
		}
	}

	public static <T, C extends Iterator<T> & Closeable> CloseableIterator<T> wrap(final C iterator) {
		// Already the right type, so it is returned as is rather than wrapped again.
		if (iterator instanceof CloseableIterator) {
			return (CloseableIterator<T>) iterator;
		}

		return new CloseableIterator<T>() {
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public T next() {
				return iterator.next();
			}

			@Override
			public void remove() {
				iterator.remove();
			}

			@Override
			public void close() throws IOException {
				iterator.close();
			}
		};
	}
}
