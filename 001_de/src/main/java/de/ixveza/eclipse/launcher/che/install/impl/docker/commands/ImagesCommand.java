/*
 * Lists Docker images and turns each output line into a DockerImage. The create factory picks the
 * class from the Docker version. From 1.10.0 onward, a --format template yields tab-separated
 * fields. For older or unknown versions, the _v1_9 subclass drops the template and parses the
 * default table by column position. Filters, the digests option and the all flag go through the
 * inherited option helpers. An optional image name is appended last.
 */
package de.ixveza.eclipse.launcher.che.install.impl.docker.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.commands.io.SizeParser;
import de.ixveza.eclipse.launcher.che.install.impl.commands.io.TableParser;
import de.ixveza.eclipse.launcher.che.install.impl.docker.Docker;
import de.ixveza.eclipse.launcher.che.install.impl.docker.DockerImage;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;
import de.ixveza.eclipse.launcher.utils.p2.OSGiVersion;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

public class ImagesCommand extends Command.ListLinesCommand<ImagesCommand, DockerImage> {
	
	public static ImagesCommand create(Docker docker) {
		OSGiVersion dockerVersion = docker.getVersion();
		// A null version or one below 1.10.0 selects the legacy class; for example, 1.9.1 makes
		// VERSION.compareTo return a positive value.
		if (dockerVersion == null || VERSION.compareTo(dockerVersion) > 0) {
			return new _v1_9(docker); // use legacy command args and split output using column information
		}
		return new ImagesCommand(docker);
	}
	
	private static final OSGiVersion VERSION = new OSGiVersion(1, 10, 0, null);
	
	private String name;
	
	private ImagesCommand(Docker docker) {
		super(docker);
	}

	@Override
	protected de.ixveza.eclipse.launcher.utils.ProcessBuilder init(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
		return cmd.arg("images");
	}
	
	/**
	 * Stored rather than added as an option, so apply can place it as the final positional
	 * argument, or leave it out when null.
	 */
	public ImagesCommand name(String name) {
		this.name = name;
		return this;
	}
	
	public ImagesCommand filter(String filter) {
		return listOption("--filter", filter, true);
	}
	
	public ImagesCommand filterDangling(boolean dangling) {
		return filter(String.format("dangling=%s", dangling));
	}
	
	public ImagesCommand filterLabel(String label) {
		return filter(String.format("label=%s", label));
	}
	
	public ImagesCommand filterLabel(String label, String value) {
		return filterLabel(String.format("%s=%s", label, value));
	}
	
	public ImagesCommand filterBefore(String ref) {
		return filter(String.format("before=%s", ref));
	}

	public ImagesCommand filterBefore(DockerImage image) {
		return filterBefore(image.getReference());
	}
	
	public ImagesCommand filterSince(String ref) {
		return filter(String.format("since=%s", ref));
	}

	public ImagesCommand filterSince(DockerImage image) {
		return filterSince(image.getReference());
	}
	
	public ImagesCommand digests(boolean digests) {
		return booleanOption("--digests", digests);
	}
	
	public ImagesCommand all(boolean all) {
		return flag("-a", all);
	}

	protected de.ixveza.eclipse.launcher.utils.ProcessBuilder apply(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
		// The format argument is added before the inherited options; the legacy subclass overrides
		// applyOutputFormat to add nothing.
		cmd = applyOutputFormat(cmd);
		return super.apply(cmd).arg("--no-trunc=true").optionalArg(name);
	}

	de.ixveza.eclipse.launcher.utils.ProcessBuilder applyOutputFormat(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
		// The template is wrapped in literal double quotes inside a single argument.
		return cmd.arg("--format=\"" + outputFormat() + "\"");
	}

	protected String outputFormat() {
		// ID Digest Repository Tag
		return "{{.ID}}\\t{{.Digest}}\\t{{.Repository}}\\t{{.Tag}}\\t{{.Size}}\\t{{.CreatedAt}}";
	}

	@Override
	protected DockerImage translate(String line) {
		// Fields are read in template order: 0 ID, 1 Digest, 2 Repository, 3 Tag, 4 Size, 5
		// CreatedAt.
		String[] parts = line.split("\t");
		DockerImage dockerImage = new DockerImage();
		int i = 0;
		dockerImage.setId(parts[i++]);
		dockerImage.setDigest(parts[i++]);
		dockerImage.setRepository(parts[i++]);
		dockerImage.setTag(parts[i++]);
		dockerImage.setSize(SizeParser.parseBytes(parts[i++]));
		String dateString = parts[i++];
		Date date;
		try {
			// The first try uses an English pattern with a numeric offset and a zone name. If that
			// fails, the default locale's date-time format is tried. If both fail, the date is
			// logged at FINE and stored as null.
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z z", Locale.ENGLISH).parse(dateString);
		} catch (ParseException e1) {
			try {
				date = DateFormat.getDateTimeInstance().parse(dateString);
			} catch (ParseException e2) {
				LogManager.get().log(Level.FINE, "Invalid date format: {0}", dateString);
				date = null;
			}
		}
		dockerImage.setCreated(date);
		return dockerImage;
	}

	/**
	 * Docker command version before 1.10 does not support `--format`
	 * Need to parse line using column information.
	 */
	private static final class _v1_9 extends ImagesCommand {
		
		/**
		 * Replaced at the start of every process call, so column information never carries over
		 * from one output to the next.
		 */
		private TableParser lineParser;

		/**
		 * Remembered because the legacy table only has a digest column when --digests was
		 * requested, and translate must shift its column indexes to match.
		 */
		private boolean digests;

		public _v1_9(Docker docker) {
			super(docker);
		}
		
		@Override
		public ImagesCommand digests(boolean digests) {
			this.digests = digests;
			return super.digests(digests);
		}
		
		@Override
		de.ixveza.eclipse.launcher.utils.ProcessBuilder applyOutputFormat(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
			return cmd;
		}
		
		@Override
		protected List<DockerImage> process(InputStream in, ProgressMonitor monitor) throws IOException {
			// parser needs to be instantiated before parsing the lines
			lineParser = new TableParser();
			return super.process(in, monitor);
		}
		
		@Override
		protected DockerImage translate(String line) {
			// A null result from the parser makes translate return null instead of an image.
			String[] parts = lineParser.parse(line);
			if (parts == null) {
				return null;
			}
			
			DockerImage dockerImage = new DockerImage();
			int i = 0;
			// Legacy column order is repository, tag, optional digest, ID, created, then size.
			dockerImage.setRepository(noneToNull(parts[i++]));
			dockerImage.setTag(noneToNull(parts[i++]));
			if (digests) {
				dockerImage.setDigest(noneToNull(parts[i++]));
			}
			dockerImage.setId(parts[i++]);
			// The created column is skipped, so images parsed in this format never get a creation
			// date.
			i++; 
			dockerImage.setSize(SizeParser.parseBytes(parts[i++]));
			return dockerImage;
		}

		private String noneToNull(String string) {
			if (Commons.isEmpty(string) || "<none>".equalsIgnoreCase(string)) {
				return null;
			}
			return string;
		}
	}
}
