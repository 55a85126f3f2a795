/*
 * Resizes and zooms a JavaFX stage that hosts a JxBrowser view, driven by mouse drags on the
 * window's corners and bottom edge and by Ctrl key combinations. Lazily created inner handlers
 * pass events to handleMouseResize and handleKeyboardResize. Both change currentZoomPercentage in
 * 5-point steps, convert it to a Chromium zoom level, size the stage and view through
 * zoomLauncher, and store the percentage in the model. The release handlers post one
 * ResizeZoomEvent per committed resize, on mouse release or on release of the Ctrl key. Every
 * handler synchronizes on the browser instance, so the shared fields change one event at a time.
 */
package de.ixveza.eclipse.launcher.events;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.InputEventsHandler;
import com.teamdev.jxbrowser.chromium.javafx.BrowserView;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.demo.DemoHandler;
import de.ixveza.eclipse.launcher.model.Model;

import java.awt.Toolkit;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class ResizeListener {
	/**
	 * The stage is kept this many pixels taller, and STAGE_WIDTH_CORRECTION pixels wider, than the
	 * browser view (see zoomLauncher).
	 */
	private static final double STAGE_HEIGHT_CORRECTION = 10;
	private static final double STAGE_WIDTH_CORRECTION = 18;
	/**
	 * Chromium zoom level matching currentZoomPercentage; 0 is 100%, and it is recomputed from the
	 * percentage after every step.
	 */
	private double currentZoomLevel = 0;
	private double currentZoomPercentage = 100;
	/**
	 * Guards are checked before a step, so starting from 100% the reachable range is 55% to 120%.
	 * At 60% the level is about -2.80, still above -3, so one more decrease reaches 55% (about
	 * -3.28). At 115% (about 0.77) one more increase reaches 120%, which is exactly level 1 and
	 * stops further growth.
	 */
	private static final int MIN_ZOOM_LEVEL = -3;
	private static final int MAX_ZOOM_LEVEL = 1;
	/**
	 * Each zoom step also changes the view by 5% of the base size, e.g. 24 x 32 pixels for a 480 x
	 * 640 base.
	 */
	private static final int RESIZE_STEP_PERCENT = 5;
	// max height decrease
	private static final int MAX_HEIGHT_DECREASE = 130;
	/**
	 * Width in scene pixels of the band along the window edge that turns the pointer into a resize
	 * cursor.
	 */
	private int border = 23;
	private Cursor cursorEvent = Cursor.DEFAULT;
	private double startX = 0;
	private double startY = 0;
	/**
	 * Together with maxResHeight, which is the screen height read once in the constructor, this
	 * caps the view height (see correctHeight).
	 */
	private static double freePixels = 100;
	private static double maxResHeight;

	/**
	 * Base view size at 100% zoom. These fields are static, so each construction overwrites them
	 * for every instance.
	 */
	private static double BROWSER_WIDTH = 480;
	private static double BROWSER_HEIGHT = 640;

	private Stage stage;
	private Browser browser;
	private BrowserView browserView;

	/**
	 * These flags are set when a resize is applied and cleared when its ResizeZoomEvent is posted,
	 * so a press or key release without a resize posts nothing.
	 */
	private boolean mouseResizeCommitted;
	private boolean keyboardResizeCommitted;

	private KeyboardResizeListener keyboardResizeListener;
	private MouseResizeListener mouseResizeListener;
	private JxBrowserMouseResizeListener browserMouseResizeListener;
	private MouseReleasedListener mouseReleasedListener;
	private KeyboardReleasedListener keyboardReleasedListener;
	private Launcher launcher;

	/**
	 * The stage is taken from the launcher, which must already have one.
	 */
	public ResizeListener(Browser browser, BrowserView browserView, Launcher launcher, double browser_width, double browser_height) {

		this.stage = launcher.getStage();
		this.browser = browser;
		this.browserView = browserView;
		this.launcher = launcher;
		BROWSER_WIDTH = browser_width;
		BROWSER_HEIGHT = browser_height;
		maxResHeight = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
		
	}
	
	/**
	 * Restores a zoom percentage stored in the model, e.g. 90% on a 480 x 640 base gives a 432 x
	 * 576 view. Nothing happens when the model holds null. This path does not clamp the height and
	 * posts no event.
	 */
	public void setInitialZoomsize() {
		if (getModel().getZoomLevelPercentage() != null) {
			this.currentZoomPercentage = getModel().getZoomLevelPercentage();
			setCurrentZoomLevel(percentToChromiumZoomLevel(this.currentZoomPercentage));
			double newWidth = BROWSER_WIDTH * (this.currentZoomPercentage / 100);
			double newHeight = BROWSER_HEIGHT * (this.currentZoomPercentage / 100);
			zoomLauncher(newWidth, newHeight);
		}
	}
	
	
	private final class MouseResizeListener implements EventHandler<MouseEvent> {
		@Override
		public void handle(MouseEvent mouseEvent) {
			if (DemoHandler.get().isResizeMouse()) {
				handleMouseResize(stage, mouseEvent, false);
			}
		}
	}

	/**
	 * Runs the release check before the resize logic so that a drag ending over the browser still
	 * commits. The boolean from handleMouseResize becomes this handler's return value.
	 */
	private final class JxBrowserMouseResizeListener implements InputEventsHandler<MouseEvent> {
		@Override
		public boolean handle(MouseEvent mouseEvent) {
			if (DemoHandler.get().isResizeMouse()) {
				handleMouseReleased(mouseEvent);
				return handleMouseResize(stage, mouseEvent, true);
			}
			return false;
		}
	}

	private final class MouseReleasedListener implements EventHandler<MouseEvent> {
		@Override
		public void handle(MouseEvent mouseEvent) {
			if (DemoHandler.get().isResizeMouse()) {
				handleMouseReleased(mouseEvent);
			}
		}
	}

	private final class KeyboardResizeListener implements EventHandler<KeyEvent> {
		@Override
		public void handle(KeyEvent event) {
			handleKeyboardResize(event);
		}
	}

	private final class KeyboardReleasedListener implements EventHandler<KeyEvent> {
		@Override
		public void handle(KeyEvent event) {
			handleKeyboardReleased(event);
		}
	}

	/**
	 * Each getter creates its handler on first call and returns that same instance afterwards.
	 */
	public EventHandler<MouseEvent> getMouseResizeListener() {
		if (mouseResizeListener == null) {
			mouseResizeListener = new MouseResizeListener();
		}
		return mouseResizeListener;
	}

	public EventHandler<KeyEvent> getKeyboardReleasedListener() {
		if (keyboardReleasedListener == null) {
			keyboardReleasedListener = new KeyboardReleasedListener();
		}
		return keyboardReleasedListener;
	}

	public EventHandler<KeyEvent> getKeyboardResizeListener() {
		if (keyboardResizeListener == null) {
			keyboardResizeListener = new KeyboardResizeListener();
		}
		return keyboardResizeListener;
	}

	public InputEventsHandler<MouseEvent> getJxBrowserMouseResizeListener() {
		if (browserMouseResizeListener == null) {
			browserMouseResizeListener = new JxBrowserMouseResizeListener();
		}
		return browserMouseResizeListener;
	}

	public EventHandler<MouseEvent> getMouseReleasedListener() {
		if (mouseReleasedListener == null) {
			mouseReleasedListener = new MouseReleasedListener();
		}
		return mouseReleasedListener;
	}

	/**
	 * Returns true for any release event, whether or not a resize was pending. The event carries
	 * the percentage reached by the whole drag.
	 */
	private boolean handleMouseReleased(MouseEvent mouseEvent) {
		synchronized (browser) {
			EventType<? extends MouseEvent> mouseEventType = mouseEvent.getEventType();

			if (MouseEvent.MOUSE_RELEASED.equals(mouseEventType)) {
				if (mouseResizeCommitted) {
					launcher.getEventBus().post(new ResizeZoomEvent(currentZoomPercentage));
					mouseResizeCommitted = false;
				}
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Kept true from a press on a resize border through a drag, and returned to JxBrowser. It is
	 * cleared when the pointer leaves the window or moves back to the default cursor.
	 */
	boolean filterJxBrowserEvent = false;

	/**
	 * The pointer position is in scene coordinates. The cursor chosen on MOUSE_MOVED decides how a
	 * later drag resizes the window, and startX/startY hold the drag anchor.
	 */
	private boolean handleMouseResize(Stage stage, MouseEvent mouseEvent, boolean isBrowserEvent) {
		synchronized (browser) {

			EventType<? extends MouseEvent> mouseEventType = mouseEvent.getEventType();
			Scene scene = stage.getScene();

			double mouseEventX = mouseEvent.getSceneX();
			double mouseEventY = mouseEvent.getSceneY();

			double sceneWidth = scene.getWidth();
			double sceneHeight = scene.getHeight();

			if (MouseEvent.MOUSE_MOVED.equals(mouseEventType)) {
				// For browser events the band scales with zoom, e.g. 23 px at 80% becomes 18.4 px.
				double relativeBorder = isBrowserEvent ? border * (currentZoomPercentage / 100) : border;

				// Corners are tested before the bottom edge. Only the four corners and the bottom
				// edge give a resize cursor; the top, left and right edges keep the default.
				if (mouseEventX < relativeBorder && mouseEventY < relativeBorder) {
					cursorEvent = Cursor.NW_RESIZE;
				} else if (mouseEventX < relativeBorder && mouseEventY > sceneHeight - relativeBorder) {
					cursorEvent = Cursor.SW_RESIZE;
				} else if (mouseEventX > sceneWidth - relativeBorder && mouseEventY < relativeBorder) {
					cursorEvent = Cursor.NE_RESIZE;
				} else if (mouseEventX > sceneWidth - relativeBorder && mouseEventY > sceneHeight - relativeBorder) {
					cursorEvent = Cursor.SE_RESIZE;
				} else if (mouseEventY > sceneHeight - relativeBorder && mouseEventX < sceneWidth - relativeBorder && mouseEventX > relativeBorder) {
					cursorEvent = Cursor.S_RESIZE;
				} else {
					cursorEvent = Cursor.DEFAULT;
				}

				scene.setCursor(cursorEvent);

				if (isBrowserEvent) {
					if (!Cursor.DEFAULT.equals(cursorEvent)) {
						// The body gets a class named after the lowercased cursor. The corner and
						// bottom edge classes are removed below.
						browser.executeJavaScript("$('body').addClass('" + cursorEvent.toString().toLowerCase() + "');");
					} else {
						// remove the corner and bottom edge resize classes from body
						browser.executeJavaScript("$('body').removeClass('" + Cursor.SE_RESIZE.toString().toLowerCase() + "');");
						browser.executeJavaScript("$('body').removeClass('" + Cursor.NE_RESIZE.toString().toLowerCase() + "');");
						browser.executeJavaScript("$('body').removeClass('" + Cursor.SW_RESIZE.toString().toLowerCase() + "');");
						browser.executeJavaScript("$('body').removeClass('" + Cursor.NW_RESIZE.toString().toLowerCase() + "');");
						browser.executeJavaScript("$('body').removeClass('" + Cursor.S_RESIZE.toString().toLowerCase() + "');");

						filterJxBrowserEvent = false;

					}
				}

			} else if (MouseEvent.MOUSE_EXITED.equals(mouseEventType) || MouseEvent.MOUSE_EXITED_TARGET.equals(mouseEventType)) {
				// Only the scene cursor is reset. cursorEvent keeps its last value until the next
				// move.
				scene.setCursor(Cursor.DEFAULT);
				filterJxBrowserEvent = false;

			} else if (MouseEvent.MOUSE_PRESSED.equals(mouseEventType)) {
				// The press point becomes the anchor. Later drags compare against it, and it is
				// moved after each applied step.
				startX = mouseEventX;
				startY = mouseEventY;

				if (!Cursor.DEFAULT.equals(cursorEvent)) {
					filterJxBrowserEvent = true;
				}

			} else if (MouseEvent.MOUSE_DRAGGED.equals(mouseEventType)) {
				double newWidth = 0, newHeight = 0;
				double newX = 0, newY = 0;

				if (!Cursor.DEFAULT.equals(cursorEvent)) {
					// The pointer has to travel beyond the anchor by 5% of the current view size
					// plus 18 px on both axes, e.g. 42 px across and 50 px down for a 480 x 640
					// view.
					double targetWidthValue = browserView.getPrefWidth() * 0.05 + 18;
					double targetHeightValue = browserView.getPrefHeight() * 0.05 + 18;

					// A diagonal drag outward from the corner grows the window by one step, and a
					// drag inward shrinks it. For the NW corner the stage also moves by the step
					// on both axes so the opposite corner stays put.
					if (Cursor.NW_RESIZE.equals(cursorEvent)) {
						if (mouseEvent.getSceneX() < startX - targetWidthValue && mouseEvent.getSceneY() < startY - targetHeightValue && getCurrentZoomLevel() < MAX_ZOOM_LEVEL) {
							newWidth = browserView.getPrefWidth() + BROWSER_WIDTH * 0.05;
							newHeight = browserView.getPrefHeight() + BROWSER_HEIGHT * 0.05;
							currentZoomPercentage = currentZoomPercentage + RESIZE_STEP_PERCENT;
							setCurrentZoomLevel(percentToChromiumZoomLevel(currentZoomPercentage));
							newX = stage.getX() - BROWSER_WIDTH * 0.05;
							newY = stage.getY() - BROWSER_HEIGHT * 0.05;

						} else if (mouseEvent.getSceneX() > startX + targetWidthValue && mouseEvent.getSceneY() > startY + targetHeightValue && getCurrentZoomLevel() > MIN_ZOOM_LEVEL) {
							newWidth = browserView.getPrefWidth() - BROWSER_WIDTH * 0.05;
							newHeight = browserView.getPrefHeight() - BROWSER_HEIGHT * 0.05;
							currentZoomPercentage = currentZoomPercentage - RESIZE_STEP_PERCENT;
							setCurrentZoomLevel(percentToChromiumZoomLevel(currentZoomPercentage));
							newX = stage.getX() + BROWSER_WIDTH * 0.05;
							newY = stage.getY() + BROWSER_HEIGHT * 0.05;
						}
					} else if (Cursor.NE_RESIZE.equals(cursorEvent)) {
						// For NE only the Y position moves, which keeps the bottom-left corner
						// fixed.
						if (mouseEvent.getSceneX() > startX + targetWidthValue && mouseEvent.getSceneY() < startY - targetHeightValue && getCurrentZoomLevel() < MAX_ZOOM_LEVEL) {
							newWidth = browserView.getPrefWidth() + BROWSER_WIDTH * 0.05;
							newHeight = browserView.getPrefHeight() + BROWSER_HEIGHT * 0.05;
							currentZoomPercentage = currentZoomPercentage + RESIZE_STEP_PERCENT;
							setCurrentZoomLevel(percentToChromiumZoomLevel(currentZoomPercentage));
							newY = stage.getY() - BROWSER_HEIGHT * 0.05;

						} else if (mouseEvent.getSceneX() < startX - targetWidthValue && mouseEvent.getSceneY() > startY + targetHeightValue && getCurrentZoomLevel() > MIN_ZOOM_LEVEL) {
							newWidth = browserView.getPrefWidth() - BROWSER_WIDTH * 0.05;
							newHeight = browserView.getPrefHeight() - BROWSER_HEIGHT * 0.05;
							currentZoomPercentage = currentZoomPercentage - RESIZE_STEP_PERCENT;
							setCurrentZoomLevel(percentToChromiumZoomLevel(currentZoomPercentage));
							newY = stage.getY() + BROWSER_HEIGHT * 0.05;
						}
					} else if (Cursor.SW_RESIZE.equals(cursorEvent)) {
						// For SW only the X position moves, which keeps the top-right corner
						// fixed.
						if (mouseEvent.getSceneX() < startX - targetWidthValue && mouseEvent.getSceneY() > startY + targetHeightValue && getCurrentZoomLevel() < MAX_ZOOM_LEVEL) {
							newWidth = browserView.getPrefWidth() + BROWSER_WIDTH * 0.05;
							newHeight = browserView.getPrefHeight() + BROWSER_HEIGHT * 0.05;
							currentZoomPercentage = currentZoomPercentage + RESIZE_STEP_PERCENT;
							setCurrentZoomLevel(percentToChromiumZoomLevel(currentZoomPercentage));
							newX = stage.getX() - BROWSER_WIDTH * 0.05;

						} else if (mouseEvent.getSceneX() > startX + targetWidthValue && mouseEvent.getSceneY() < startY - targetHeightValue && getCurrentZoomLevel() > MIN_ZOOM_LEVEL) {
							newWidth = browserView.getPrefWidth() - BROWSER_WIDTH * 0.05;
							newHeight = browserView.getPrefHeight() - BROWSER_HEIGHT * 0.05;
							currentZoomPercentage = currentZoomPercentage - RESIZE_STEP_PERCENT;
							setCurrentZoomLevel(percentToChromiumZoomLevel(currentZoomPercentage));
							newX = stage.getX() + BROWSER_WIDTH * 0.05;
						}
					} else if (Cursor.SE_RESIZE.equals(cursorEvent)) {
						// For SE the origin stays, so the stage grows or shrinks toward the
						// bottom-right.
						if (mouseEvent.getSceneX() > startX + targetWidthValue && mouseEvent.getSceneY() > startY + targetHeightValue && getCurrentZoomLevel() < MAX_ZOOM_LEVEL) {
							newWidth = browserView.getPrefWidth() + BROWSER_WIDTH * 0.05;
							newHeight = browserView.getPrefHeight() + BROWSER_HEIGHT * 0.05;
							currentZoomPercentage = currentZoomPercentage + RESIZE_STEP_PERCENT;
							setCurrentZoomLevel(percentToChromiumZoomLevel(currentZoomPercentage));

						} else if (mouseEvent.getSceneX() < startX - targetWidthValue && mouseEvent.getSceneY() < startY - targetHeightValue && getCurrentZoomLevel() > MIN_ZOOM_LEVEL) {
							newWidth = browserView.getPrefWidth() - BROWSER_WIDTH * 0.05;
							newHeight = browserView.getPrefHeight() - BROWSER_HEIGHT * 0.05;
							currentZoomPercentage = currentZoomPercentage - RESIZE_STEP_PERCENT;
							setCurrentZoomLevel(percentToChromiumZoomLevel(currentZoomPercentage));
						}

					} else if (Cursor.S_RESIZE.equals(cursorEvent)) {
						// only resize height
						double oldY = startY;
						// The anchor y is used as the new height. If clamping would change it, the
						// anchor jumps to the pointer and the method returns false at once,
						// bypassing filterJxBrowserEvent.
						newHeight = correctHeight(startY);
						if (newHeight != oldY) {
							startY = mouseEventY;
							return false;
						}
						newWidth = browserView.getPrefWidth();
					}
				}

				// A zero width and a zero height together mean no step was taken, and then nothing
				// is changed. zoomLauncher applies the zoom level that was already set above.
				if (newWidth != 0 || newHeight != 0) {
					newHeight = correctHeight(newHeight);

					zoomLauncher(newWidth, newHeight);
					// A coordinate of 0 means the branch did not move that axis, so the stage
					// keeps its current position on it.
					if (newY == 0) {
						newY = stage.getY();
					}
					if (newX == 0) {
						newX = stage.getX();
					}
					double xDiff = stage.getX() - newX;
					double yDiff = stage.getY() - newY;
					stage.setY(newY);
					stage.setX(newX);
					
					// The stage shift is added to the anchor so it stays at the same screen point
					// in the moved scene. For example, when the stage moves 24 px left the scene x
					// of that point grows by 24.
					startX = mouseEvent.getSceneX() + xDiff;
					startY = mouseEvent.getSceneY() + yDiff;
					
					getModel().setZoomLevelPercentage(currentZoomPercentage);
					
					filterJxBrowserEvent = true;
					mouseResizeCommitted = true;
				}

			}
			return filterJxBrowserEvent;
		}
	}

	/**
	 * Key combinations are rebuilt on each event. The matched flag is needed because correctHeight
	 * turns a height of 0 into the positive minimum, so the non-zero test alone would accept every
	 * key.
	 */
	private void handleKeyboardResize(KeyEvent event) {

		synchronized (browser) {
			KeyCodeCombination ctrlPlus = new KeyCodeCombination(KeyCode.PLUS, KeyCombination.CONTROL_DOWN);
			KeyCodeCombination ctrlMinus = new KeyCodeCombination(KeyCode.MINUS, KeyCombination.CONTROL_DOWN);
			KeyCodeCombination ctrlZero = new KeyCodeCombination(KeyCode.DIGIT0, KeyCombination.CONTROL_DOWN);
			KeyCodeCombination ctrlUp = new KeyCodeCombination(KeyCode.UP, KeyCombination.CONTROL_DOWN);
			KeyCodeCombination ctrlDown = new KeyCodeCombination(KeyCode.DOWN, KeyCombination.CONTROL_DOWN);

			// On macOS, zoom in and out are bound to Ctrl with the close-bracket and slash keys
			// instead of plus and minus.
			if (OSUtils.get().IS_OS_MAC_OSX) {
				ctrlPlus = new KeyCodeCombination(KeyCode.CLOSE_BRACKET, KeyCombination.CONTROL_DOWN);
				ctrlMinus = new KeyCodeCombination(KeyCode.SLASH, KeyCombination.CONTROL_DOWN);
			}

			boolean matched = false;
			double newWidth = 0;
			double newHeight = 0;

			// ctrl + 0
			if (ctrlZero.match(event)) {
				matched = true;
				newWidth = BROWSER_WIDTH;
				newHeight = BROWSER_HEIGHT;
				currentZoomPercentage = 100;
				setCurrentZoomLevel(0);
				// ctrl + +
			} else if (ctrlPlus.match(event)) {
				if (getCurrentZoomLevel() < MAX_ZOOM_LEVEL) {
					matched = true;
					newWidth = browserView.getPrefWidth() + BROWSER_WIDTH * 0.05;
					newHeight = browserView.getPrefHeight() + BROWSER_HEIGHT * 0.05;
					currentZoomPercentage = currentZoomPercentage + RESIZE_STEP_PERCENT;
					setCurrentZoomLevel(percentToChromiumZoomLevel(currentZoomPercentage));
				}

				// ctrl + -
			} else if (ctrlMinus.match(event) && getCurrentZoomLevel() > MIN_ZOOM_LEVEL) {
				matched = true;
				newWidth = browserView.getPrefWidth() - BROWSER_WIDTH * 0.05;
				newHeight = browserView.getPrefHeight() - BROWSER_HEIGHT * 0.05;
				currentZoomPercentage = currentZoomPercentage - RESIZE_STEP_PERCENT;
				setCurrentZoomLevel(percentToChromiumZoomLevel(currentZoomPercentage));

				// ctrl + arrow down
			} else if (ctrlDown.match(event)) {
				// Ctrl+Down and Ctrl+Up change only the height, by 5% of the base height, and
				// leave the zoom percentage and level unchanged.
				newHeight = browserView.getPrefHeight() + BROWSER_HEIGHT * 0.05;
				newWidth = browserView.getPrefWidth();
				matched = true;

				// ctrl + arrow up
			} else if (ctrlUp.match(event)) {
				newHeight = browserView.getPrefHeight() - BROWSER_HEIGHT * 0.05;
				newWidth = browserView.getPrefWidth();
				matched = true;
			}

			newHeight = correctHeight(newHeight);

			if (matched && (newWidth != 0 || newHeight != 0)) {
				zoomLauncher(newWidth, newHeight);
				getModel().setZoomLevelPercentage(currentZoomPercentage);
				// The ResizeZoomEvent is posted only when the Ctrl key itself is released, so a
				// run of key presses yields one event.
				keyboardResizeCommitted = true;
			}

		}

	}

	/**
	 * The lower bound is (base height - 130) scaled by the zoom, e.g. 510 px for a 640 base at
	 * 100% and 459 px at 90%. The upper bound is the screen height minus 100, e.g. 980 px on a
	 * 1080 px screen. The lower bound is tested first and wins when both apply.
	 */
	private double correctHeight(double newHeight) {
		if (newHeight < (BROWSER_HEIGHT - MAX_HEIGHT_DECREASE) * (currentZoomPercentage / 100)) {
			newHeight = (BROWSER_HEIGHT - MAX_HEIGHT_DECREASE) * (currentZoomPercentage / 100);
		} else if (newHeight > maxResHeight - freePixels) {
			newHeight = maxResHeight - freePixels;
		}
		return newHeight;
	}

	/**
	 * A pending keyboard resize posts one event, carrying the final percentage.
	 */
	private void handleKeyboardReleased(KeyEvent event) {
		synchronized (browser) {
			if (event.getCode() == KeyCode.CONTROL && keyboardResizeCommitted) {
				launcher.getEventBus().post(new ResizeZoomEvent(currentZoomPercentage));
				keyboardResizeCommitted = false;
			}
		}
	}

	private Model getModel() {
		return launcher.getModel();
	}
	
	/**
	 * The view's preferred size and its maximum are both set so the view does not stretch past the
	 * new size. The browser takes whatever zoom level is current, so callers set the level before
	 * calling this.
	 */
	private void zoomLauncher(double newWidth, double newHeight) {
		stage = getStage();
		stage.setWidth(newWidth + STAGE_WIDTH_CORRECTION);
		stage.setHeight(newHeight + STAGE_HEIGHT_CORRECTION);
		browserView.setPrefWidth(newWidth);
		browserView.setMaxWidth(newWidth);
		browserView.setPrefHeight(newHeight);
		browserView.setMaxHeight(newHeight);
		browser.setZoomLevel(getCurrentZoomLevel());
	}
	
	/**
	 * For example, 105% gives about 0.27, 80% about -1.22 and 120% exactly 1.
	 */
	private double percentToChromiumZoomLevel(double percent) {
		// log_(1.2) (percentage/100)
		return Math.log(percent / 100) / Math.log(1.2);
	}

	public Stage getStage() {
		return stage;
	}

	public double getCurrentZoomLevel() {
		return currentZoomLevel;
	}

	private void setCurrentZoomLevel(double currentZoomLevel) {
		this.currentZoomLevel = currentZoomLevel;
	}
}
