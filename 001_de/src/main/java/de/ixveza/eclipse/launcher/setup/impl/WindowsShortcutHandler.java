/*
 * Creates and removes Windows shortcuts for the launcher by passing commands to the shortcut.vbs
 * and profileShortcut.vbs scripts through OSUtils, and reads the created shortcut's path back from
 * a path processor. Autostart, desktop and start menu shortcuts go through createShortcut, which
 * leads to the six-argument shortcut overload that builds the script's argument list. Profile
 * shortcuts also render a 48-pixel profile icon and write it as an .ico file in the roaming icons
 * folder. Profile updates and deletions run profileShortcut.vbs and hand its results to the
 * inherited renew and remove helpers.
 */
package de.ixveza.eclipse.launcher.setup.impl;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.ProfileShortcut;
import de.ixveza.eclipse.launcher.model.Shortcut;
import de.ixveza.eclipse.launcher.setup.LauncherSetup;
import de.ixveza.eclipse.launcher.updater.Updater;
import de.ixveza.eclipse.launcher.utils.DynamicImageRenderingHelper;
import de.ixveza.eclipse.launcher.utils.OSUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class WindowsShortcutHandler extends
		AbstractLauncherShortcutHandler {

	private static Logger log = Logger.getLogger(WindowsShortcutHandler.class
			.getName());

	public WindowsShortcutHandler(LauncherSetup setup) {
		super(setup);
	}

	@Override
	public Shortcut registerAutostart(String shortcutTarget)
			throws FileNotFoundException, IOException {
		// The extra -hide argument follows the destination folder in the script's argument list;
		// the desktop and start menu variants pass no extra arguments.
		return createShortcut(
				Shortcut.Type.AUTOSTART,
				OSUtils.get().findSpecialFolder(
						OSUtils.SpecialFolder.USER_AUTOSTART),
				shortcutTarget,
				"-hide");
	}

	@Override
	public void unregisterAutostart(Shortcut shortcut)
			throws FileNotFoundException, IOException {
		// A shortcut file that is already gone raises no exception, because File.delete signals
		// failure only through its ignored return value.
		new File(shortcut.getPath()).delete();
	}

	@Override
	public Shortcut createDesktopShortcut(String shortcutTarget)
			throws FileNotFoundException, IOException {
		return createShortcut(
				Shortcut.Type.DESKTOP,
				OSUtils.get().findSpecialFolder(
						OSUtils.SpecialFolder.USER_DESKTOP),
				shortcutTarget);
	}

	@Override
	public Shortcut createProfileDesktopShortcut(Profile profile)
			throws FileNotFoundException, IOException {
		return createProfileShortcut(profile, Shortcut.Type.DESKTOP, OSUtils.SpecialFolder.USER_DESKTOP);
	}

	@Override
	public Shortcut createProfileStartMenuShortcut(Profile profile)
			throws FileNotFoundException, IOException {
		return createProfileShortcut(profile, Shortcut.Type.STARTMENU, OSUtils.SpecialFolder.USER_STARTMENU);
	}

	/**
	 * The target is always the executable from Updater.getAppDataExecutable, not a caller-supplied
	 * path. The script receives two extra arguments, -hide and a single "-profile <id>" string.
	 */
	private Shortcut createProfileShortcut(Profile profile, Shortcut.Type type, OSUtils.SpecialFolder folder)
			throws FileNotFoundException, IOException {
		ShortcutPathProcessor processor = new ShortcutPathProcessor();
		String shortcutDestination = OSUtils.get().findSpecialFolder(folder);
		File shortcutTarget = Updater.getAppDataExecutable();
		String title = profile.getDisplayname();
		File iconsFolder = new File(OSUtils.get()
				.getDefaultRoamingDataDirectory(),
				"icons");
		// If the folder cannot be made, writing the icon below fails and the catch falls back to
		// the executable's icon.
		if (!iconsFolder.exists())
			iconsFolder.mkdirs();
		File profileIcon = new File(iconsFolder, profile.getId() + ".ico");
		try {
			String iconFullName = profile.getIconFullName();
			// The name is split on single spaces, and the second part is passed before the first.
			// A name with fewer than two parts throws ArrayIndexOutOfBoundsException, which the
			// catch turns into the fallback icon.
			String[] splittedIcon = iconFullName.split(" ");
			BufferedImage iconImage = DynamicImageRenderingHelper
					.renderProfileIcon(
							splittedIcon[1],
							splittedIcon[0],
							48);
			saveIcon(iconImage, profileIcon);
		}
		catch (Exception e) {
			// fall back to the executable's icon
			profileIcon = shortcutTarget;
			// The failure is logged and not rethrown, so the shortcut is still created with the
			// fallback icon.
			log.log(
					Level.SEVERE,
					String.format(
							"Creation of desktop icon for profile %s failed",
							profile.getId()),
					e);
		}
		// Uses the overload that takes a title, so the profile's display name labels the shortcut
		// instead of a title derived from the target.
		shortcut(
				"CREATE_PROFILE",
				title,
				shortcutTarget.getAbsolutePath(),
				shortcutDestination,
				processor,
				profileIcon.getAbsolutePath(),
				"-hide",
				"-profile " + profile.getId());

		String shortcutPath = processor.first();

		// When the processor reports no path, the caller gets null rather than an exception.
		if (shortcutPath != null) {
			ProfileShortcut shortcut = new ProfileShortcut();
			shortcut.setPath(shortcutPath);
			shortcut.setType(type);
			shortcut.setProfileId(profile.getId());
			return shortcut;
		}
		return null;
	}

	@Override
	public void updateProfileDesktopShortcuts(Profile profile,
			String oldProfileId) throws FileNotFoundException, IOException {
		// Sends UPDATE with the desktop folder, old id and new id. The output collected by the
		// processor is then passed to renewProfileDesktopShortcuts together with both ids.
		ProfileShortcutsProcessor processor = new ProfileShortcutsProcessor();
		String shortcutFolder = OSUtils.get().findSpecialFolder(
				OSUtils.SpecialFolder.USER_DESKTOP);
		String profileId = profile.getId();
		List<String> args = new ArrayList<String>();
		args.add("UPDATE");
		args.add(shortcutFolder);
		args.add(oldProfileId);
		args.add(profileId);
		OSUtils.get().executeScriptFile(
				"profileShortcut.vbs",
				processor,
				args.toArray(new String[args.size()]));

		renewProfileDesktopShortcuts(processor, oldProfileId, profile.getId());
	}

	@Override
	public void deleteProfileDesktopShortcuts(Profile profile)
			throws FileNotFoundException, IOException {
		// Sends DELETE with the desktop folder and the profile id. The collected output goes to
		// removeProfileDesktopShortcuts.
		ProfileShortcutsProcessor processor = new ProfileShortcutsProcessor();
		String shortcutFolder = OSUtils.get().findSpecialFolder(
				OSUtils.SpecialFolder.USER_DESKTOP);
		String profileId = profile.getId();
		List<String> args = new ArrayList<String>();
		args.add("DELETE");
		args.add(shortcutFolder);
		args.add(profileId);
		OSUtils.get().executeScriptFile(
				"profileShortcut.vbs",
				processor,
				args.toArray(new String[args.size()]));

		removeProfileDesktopShortcuts(processor, profileId);
	}

	private void saveIcon(BufferedImage iconImage, File profileIcon)
			throws FileNotFoundException, IOException {
		try (FileOutputStream outputStream = new FileOutputStream(profileIcon)) {
			saveIcons(Collections.singleton(iconImage), profileIcon);
		}
	}

	private void saveIcons(Collection<BufferedImage> iconImages,
			File profileIcon) throws FileNotFoundException, IOException {
		try (FileOutputStream outputStream = new FileOutputStream(profileIcon)) {
			// The ICO layout is a 6-byte header, then one 16-byte directory entry per image, then
			// the PNG data. Each image's offset is the running total: one image with a 1,000-byte
			// PNG gets offset 6 + 16 = 22, and the buffer totals 1,022 bytes.
			int imageOffset = 6 + iconImages.size() * 16;
			List<Icon> imageIcons = new LinkedList<>();
			for (BufferedImage iconImage : iconImages) {
				Icon icon = new Icon(iconImage, imageOffset);
				imageIcons.add(icon);
				imageOffset += icon.getImageLength();
			}

			// The buffer is sized exactly to the final offset. Little-endian order is what the ICO
			// format requires for its shorts and ints.
			ByteBuffer bytes = ByteBuffer.allocate(imageOffset);
			bytes.order(ByteOrder.LITTLE_ENDIAN);

			bytes.putShort((short) 0); //reserved bytes
			bytes.putShort((short) 1); //1 icon image "type"
			bytes.putShort((short) iconImages.size()); //number of images

			// All directory entries must come before all image data, matching the offsets computed
			// above.
			for (Icon icon : imageIcons) {
				icon.writeDirectoryEntry(bytes);
			}
			for (Icon icon : imageIcons) {
				icon.writeImageBytes(bytes);
			}

			byte[] result = bytes.array();
			outputStream.write(result);
		}
	}

	/**
	 * Encodes one image as PNG at construction and keeps the offset where those bytes will sit in
	 * the file. The encoded length fixes the offsets of any later images.
	 */
	private class Icon {
		private byte[] imgBytes;
		private BufferedImage iconImage;
		private int imageOffset;

		public Icon(BufferedImage iconImage,
				int imageOffset) throws IOException {
			this.iconImage = iconImage;
			this.imageOffset = imageOffset;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(iconImage, "png", bos);
			this.imgBytes = bos.toByteArray();
		}

		private void writeDirectoryEntry(ByteBuffer bytes) {
			// Width and height take one byte each. A 48-pixel icon stores 48, and 256 casts to 0,
			// which the format reads as 256.
			bytes.put((byte) iconImage.getWidth());
			bytes.put((byte) iconImage.getHeight());
			bytes.put((byte) 0); // no palette
			bytes.put((byte) 0); // reserved

			bytes.putShort((short) 0); // no color planes
			bytes.putShort((short) 0); // no bits per pixel specified

			bytes.putInt(imgBytes.length); //image size in byte
			bytes.putInt(imageOffset);
		}

		private void writeImageBytes(ByteBuffer bytes) {
			bytes.put(imgBytes);
		}

		public int getImageLength() {
			return imgBytes.length;
		}
	}

	@Override
	public Shortcut createStartMenuShortcut(String shortcutTarget)
			throws FileNotFoundException, IOException {
		return createShortcut(
				Shortcut.Type.STARTMENU,
				OSUtils.get().findSpecialFolder(
						OSUtils.SpecialFolder.USER_STARTMENU),
				shortcutTarget);
	}

	@Override
	public void pinToTaskBar(String shortcutTarget)
			throws FileNotFoundException, IOException {
		// Resolves to the three-argument overload with a null processor, so no output is collected
		// and the destination is null.
		shortcut("PIN", shortcutTarget, null);
	}

	@Override
	public void removeDesktopShortcut(Shortcut shortcut)
			throws FileNotFoundException, IOException {
		new File(shortcut.getPath()).delete();
	}

	@Override
	public void removeStartMenuShortcut(Shortcut shortcut)
			throws FileNotFoundException, IOException {
		new File(shortcut.getPath()).delete();
	}

	@Override
	public void unpinFromTaskBar(String shortcutTarget)
			throws FileNotFoundException, IOException {
		shortcut("UNPIN", shortcutTarget, null);
	}

	/**
	 * The extra arguments are passed to the script unchanged. The result is null when the script
	 * reports no path.
	 */
	private Shortcut createShortcut(Shortcut.Type type,
			String shortcutDestination,
			String shortcutTarget,
			String... arguments) throws FileNotFoundException, IOException {
		ShortcutPathProcessor processor = new ShortcutPathProcessor();
		shortcut(
				"CREATE",
				shortcutTarget,
				shortcutDestination,
				processor,
				arguments);

		String shortcutPath = processor.first();
		if (shortcutPath != null) {
			Shortcut shortcut = new Shortcut();
			shortcut.setPath(shortcutPath);
			shortcut.setType(type);
			return shortcut;
		}
		return null;
	}

	private void shortcut(String command,
			String shortcutTarget,
			ShortcutPathProcessor processor,
			String... arguments) throws IOException, FileNotFoundException {
		// Passes a null destination, for commands such as PIN and UNPIN that need none.
		shortcut(command, shortcutTarget, null, processor, arguments);
	}

	private void shortcut(String command,
			String shortcutTarget,
			String shortcutDestination,
			ShortcutPathProcessor processor,
			String... arguments) throws IOException, FileNotFoundException {
		// The title comes from the inherited getShortcutTitle, based only on the target.
		String title = getShortcutTitle(shortcutTarget);
		shortcut(
				command,
				title,
				shortcutTarget,
				shortcutDestination,
				processor,
				arguments);
	}

	private void shortcut(String command,
			String title,
			String shortcutTarget,
			String shortcutDestination,
			ShortcutPathProcessor processor,
			String... arguments) throws IOException, FileNotFoundException {
		// The script reads its arguments by position: command, title, target, destination, then
		// any extras. A null destination stays in the list as a null element.
		List<String> args = new ArrayList<String>();
		args.add(command);
		args.add(title);
		args.add(shortcutTarget);
		args.add(shortcutDestination);
		if (arguments != null && arguments.length > 0)
			args.addAll(Arrays.asList(arguments));

		OSUtils.get().executeScriptFile(
				"shortcut.vbs",
				processor,
				args.toArray(new String[args.size()]));
	}

}
