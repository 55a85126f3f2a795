package de.ixveza.eclipse.launcher.che.install.impl.commands.io;

import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Progress parser that matches output lines against a sequence of expectations
 */
public abstract class ExpectedOutputProgress extends ProgressParser {

	/**
	 * Interface describing a expectation for output lines
	 */
	public static interface Expectation {
		/**
		 * Compared with ==, so an expectation must return exactly -1 to signal no match.
		 */
		static final int UNMATCHED_PROGRESS = -1;

		/**
		 * Check an output line and return the current progress or
		 * {@link #UNMATCHED_PROGRESS} to indicate that there was no match
		 * 
		 * @param line
		 * @return the current progress
		 */
		double progress(String line);

		/**
		 * Return true if all matches have been done
		 */
		boolean done();
	}

	/**
	 * A expectation that can be cancelled, for example if it can only be reached
	 * once
	 */
	public static interface MultiExpectation extends Expectation {
		/**
		 * Check if the expectation can expect further lines or should be cancelled
		 */
		boolean cancel(String line);
	}

	/**
	 * Delegation expectation with an offset
	 */
	public static class DelegatingMultiExpectation implements MultiExpectation {

		private final Expectation expectation;
		private final double offset;
		private final double stepFactor;
		private final double scale;
		protected double totalProgress = 0;

		protected int minMatches;
		protected int matches;

		/**
		 * Additive mode: each match adds the delegate's progress, and the expectation is done
		 * after matchLimit matches. Until then, an unmatched line does not cancel it.
		 */
		public DelegatingMultiExpectation(Expectation expectation, double offset, int matchLimit) {
			this.expectation = expectation;
			this.offset = offset;
			this.minMatches = matchLimit;
			this.stepFactor = 0;
			this.scale = 1;
		}

		/**
		 * Step mode: each match closes stepFactor of the remaining gap to scale. For example,
		 * stepFactor 0.5 with scale 1 gives 0.5, 0.75, 0.875. It is never done and is cancelled by
		 * the first unmatched line.
		 */
		public DelegatingMultiExpectation(Expectation expectation, double offset, double stepFactor, double scale) {
			this.expectation = expectation;
			this.offset = offset;
			this.minMatches = -1;
			this.stepFactor = stepFactor;
			this.scale = scale;
		}

		@Override
		public double progress(String line) {
			double progress = this.expectation.progress(line);
			if (progress != Expectation.UNMATCHED_PROGRESS) {
				// A stepFactor of 0 selects additive mode, and matches are counted only in that
				// mode.
				if (this.stepFactor == 0) {
					this.totalProgress += progress;
					this.matches++;
				} else {
					double remaining = this.scale - this.totalProgress;
					remaining *= 1 - this.stepFactor;
					this.totalProgress = this.scale - remaining;
				}
				return this.offset + this.totalProgress;
			}
			return Expectation.UNMATCHED_PROGRESS;
		}

		@Override
		public boolean done() {
			return minMatches != -1 && matches >= minMatches;
		}

		public int getMatches() {
			return matches;
		}

		public int getMinMatches() {
			return minMatches;
		}

		@Override
		public boolean cancel(String line) {
			return minMatches == -1 || done();
		}
	}

	/**
	 * Abstract implementation for Expectations that use a single matcher and a
	 * fixed progress value on a match
	 */
	public static abstract class AbstractFixedValueExpectation implements Expectation {

		private final double progress;

		public AbstractFixedValueExpectation(double progress) {
			this.progress = progress;
		}

		@Override
		public double progress(String line) {
			if (matches(line)) {
				return this.progress;
			}
			return Expectation.UNMATCHED_PROGRESS;
		}

		protected abstract boolean matches(String line);

		@Override
		public boolean done() {
			return true;
		}

		public double getProgress() {
			return progress;
		}
	}

	/**
	 * Implementation that checks for a full matching line
	 */
	public static class LineExpectation extends AbstractFixedValueExpectation {

		private final String expectedLine;

		public LineExpectation(String expectedLine, double progress) {
			super(progress);
			this.expectedLine = expectedLine;
		}

		@Override
		protected boolean matches(String line) {
			return this.expectedLine.equals(line);
		}
	}

	/**
	 * Implementation that checks for a matching prefix
	 */
	public static class PrefixExpectation extends AbstractFixedValueExpectation {

		private final String expectedPrefix;

		public PrefixExpectation(String expectedPrefix, double progress) {
			super(progress);
			this.expectedPrefix = expectedPrefix;
		}

		@Override
		protected boolean matches(String line) {
			return line.startsWith(this.expectedPrefix);
		}
	}

	/**
	 * Implementation that checks against a full {@link Pattern} match
	 */
	public static class PatternExpectation extends AbstractFixedValueExpectation {

		private final Pattern pattern;

		public PatternExpectation(String pattern, double progress) {
			this(Pattern.compile(pattern), progress);
		}

		public PatternExpectation(Pattern pattern, double progress) {
			super(progress);
			this.pattern = pattern;
		}

		@Override
		protected boolean matches(String line) {
			return this.pattern.matcher(line).matches();
		}
	}

	/**
	 * Expectation parsing a percentage from the line
	 */
	public static class PercentagePatternExpectation implements MultiExpectation {

		protected final Matcher matcher;
		protected final int percentageGroup;
		protected final double factor;
		protected final double offset;

		public PercentagePatternExpectation(Pattern pattern, int percentageGroup, double offset, double factor) {
			// A single matcher is reset for every line, so an instance holds state and serves one
			// run at a time.
			this.matcher = pattern.matcher("");
			this.percentageGroup = percentageGroup;
			this.offset = offset;
			this.factor = factor;
		}

		@Override
		public double progress(String line) {
			this.matcher.reset(line);
			if (this.matcher.matches()) {
				String percent = this.matcher.group(this.percentageGroup);
				double value = parsePercentage(percent);
				// -1 and NaN pass through without the offset, so parsePercentage can return either
				// to ignore a line.
				return value == UNMATCHED_PROGRESS || Double.isNaN(value) ? value : this.offset + value;
			}
			return UNMATCHED_PROGRESS;
		}

		protected double parsePercentage(String percent) {
			// Throws NumberFormatException if the captured group is not a number.
			return this.factor * Double.parseDouble(percent);
		}

		@Override
		public boolean done() {
			return false;
		}

		@Override
		public boolean cancel(String line) {
			// Never done, so it stays first until a line fails to match and cancels it.
			return true;
		}
	}

	private final List<Expectation> expectations = new ArrayList<Expectation>();
	private List<Expectation> currentExpectations;
	private boolean allowSkip;

	public ExpectedOutputProgress expect(Expectation expectation) {
		this.expectations.add(expectation);
		return this;
	}

	public ExpectedOutputProgress expect(Expectation... expectations) {
		this.expectations.addAll(Arrays.asList(expectations));
		return this;
	}

	public ExpectedOutputProgress expect(Collection<? extends Expectation> expectations) {
		this.expectations.addAll(expectations);
		return this;
	}

	public ExpectedOutputProgress expectLine(String expectedLine, double progress) {
		return expect(new LineExpectation(expectedLine, progress));
	}

	public ExpectedOutputProgress expectPrefix(String expectedPrefix, double progress) {
		return expect(new PrefixExpectation(expectedPrefix, progress));
	}

	public ExpectedOutputProgress expectMatch(String pattern, double progress) {
		return expectMatch(Pattern.compile(pattern), progress);
	}

	public ExpectedOutputProgress expectMatch(Pattern pattern, double progress) {
		return expect(new PatternExpectation(pattern, progress));
	}

	/**
	 * Allow skipping expectations that are not matched by the output
	 */
	public ExpectedOutputProgress allowSkip(boolean skip) {
		this.allowSkip = skip;
		return this;
	}

	@Override
	public void run(InputStream in, ProgressMonitor monitor) throws IOException {
		// Each run starts from the full configured list. Only the list is copied, so expectations
		// with counters keep their state between runs.
		this.currentExpectations = new ArrayList<Expectation>(this.expectations);
		super.run(in, monitor);
	}

	@Override
	protected double progress(String line) {
		return progress(this.currentExpectations, line);
	}

	/**
	 * Calculate the progress using a specific list of expectations.
	 * 
	 * @return the progress or {@link Expectation#UNMATCHED_PROGRESS}
	 */
	protected double progress(List<Expectation> currentExpectations, String line) {
		double totalProgress = Expectation.UNMATCHED_PROGRESS;
		while (!currentExpectations.isEmpty()) {
			Expectation expectation = currentExpectations.get(0);
			double progress = expectation.progress(line);
			if (progress == Expectation.UNMATCHED_PROGRESS) {
				// A cancellable expectation is dropped, and the same line is tried on the next
				// one.
				if (expectation instanceof MultiExpectation) {
					if (((MultiExpectation) expectation).cancel(line)) {
						currentExpectations.remove(0);
						continue;
					}
				}
				// The look-ahead calls progress on later expectations. Only the first match
				// counts, and every expectation before it is removed.
				if (this.allowSkip) {
					// find next matching expectation that is not the current one
					for (int j = 1; j < currentExpectations.size(); j++) {
						Expectation expectation2 = currentExpectations.get(j);
						double progress2 = expectation2.progress(line);
						if (progress2 != Expectation.UNMATCHED_PROGRESS) {
							// match found!
							progress = progress2;
							expectation = expectation2;
							
							// remove skipped
							currentExpectations.subList(0, j).clear();
							break;
						}
					}
				}
				// Returns the progress gathered so far for this line, which may still be -1.
				if (progress == Expectation.UNMATCHED_PROGRESS) {
					// output does not fit next expectation
					return totalProgress;
				}
			}
			// One line can satisfy several consecutive expectations, and the highest value wins.
			totalProgress = Math.max(totalProgress, progress);
			// An expectation that is not done stays at the head for the next line.
			if (!expectation.done()) {
				break;
			}
			currentExpectations.remove(0);
		}
		return totalProgress;
	}

	@Override
	protected boolean done(String line) {
		// Checks the configured list, not the remaining one. With no expectations the run stops
		// after the first non-empty line; otherwise it reads to the end of the stream.
		return this.expectations.isEmpty();
	}
}
