package de.ixveza.eclipse.launcher.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Draws images at runtime, e.g. profile icons for desktop shortcuts.
 */
public class DynamicImageRenderingHelper {

	/** RGB values of the profile icon colors (see Profile.COLORS). */
	private static final Map<String, Color> COLORS = new HashMap<>();
	static {
		COLORS.put("brown", new Color(0x8D6E63));
		COLORS.put("grey", new Color(0x78909C));
		COLORS.put("orange", new Color(0xFB8C00));
		COLORS.put("red", new Color(0xE53935));
		COLORS.put("violet", new Color(0x8E24AA));
		COLORS.put("blue", new Color(0x1E88E5));
	}

	private DynamicImageRenderingHelper() {
	}

	/**
	 * Renders a square, transparent image with a filled circle in the profile color and the
	 * capitalized first letter of the icon name in white on it.
	 * 
	 * @param icon
	 *            icon name, e.g. "star"
	 * @param color
	 *            color name, e.g. "violet"
	 * @param size
	 *            width and height in pixels
	 * @throws IllegalArgumentException
	 *             for an unknown color
	 */
	public static BufferedImage renderProfileIcon(String icon, String color, int size) {
		Color background = COLORS.get(color);
		if (background == null) {
			throw new IllegalArgumentException("Unknown profile icon color '" + color + "'");
		}
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(background);
			g.fillOval(0, 0, size, size);
			String letter = icon.substring(0, 1).toUpperCase(Locale.ENGLISH);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size * 3 / 5));
			FontMetrics metrics = g.getFontMetrics();
			g.setColor(Color.WHITE);
			g.drawString(letter, (size - metrics.stringWidth(letter)) / 2,
					(size - metrics.getHeight()) / 2 + metrics.getAscent());
		} finally {
			g.dispose();
		}
		return image;
	}
}
