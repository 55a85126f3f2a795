package de.ixveza.eclipse.launcher.utils;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class JFXUtil {

	private JFXUtil() {
	}

	/**
	 * Moves the stage to the middle of the primary screen's visual bounds (without task bars).
	 * Uses the stage's current size, so call it after the stage is shown.
	 */
	public static void centerOnPrimaryScreen(Stage stage) {
		Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
		stage.setX(bounds.getMinX() + (bounds.getWidth() - stage.getWidth()) / 2);
		stage.setY(bounds.getMinY() + (bounds.getHeight() - stage.getHeight()) / 2);
	}
}
