/*
 * Tells an Observer that a window's screen placement may have changed, whenever the window moves
 * or becomes shown. The same listener instances are added in attach() and removed in detach().
 * Because of this, detach() must be given the same window, and attaching twice adds duplicate
 * listeners.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.stage.Window;

public class WindowScreenWatcher {

  private final Observer observer;
  private final PositionListener positionListener;
  private final ShowingListener showingListener;

  public WindowScreenWatcher(Observer observer) {
    this.observer = observer;
    positionListener = new PositionListener();
    showingListener = new ShowingListener();
  }

  public void attach(Window window) {
    window.xProperty().addListener(positionListener);
    window.yProperty().addListener(positionListener);
    window.showingProperty().addListener(showingListener);
  }

  public void detach(Window window) {
    window.xProperty().removeListener(positionListener);
    window.yProperty().removeListener(positionListener);
    window.showingProperty().removeListener(showingListener);
  }

  final class ShowingListener implements ChangeListener {
    /**
     * Calls the observer only when the window becomes shown, not when it is hidden.
     */
    private WindowScreenWatcher _owner = WindowScreenWatcher.this;

    @Override
    public void changed(ObservableValue observableValue, Object o, Object newValue) {
      Boolean showing = (Boolean) newValue;
      if (showing) {
        _owner.observer.onScreenUpdated();
      }
    }
  }

  /**
   * Shared by x and y, so a diagonal move can notify the observer twice.
   */
  final class PositionListener implements ChangeListener {
    private WindowScreenWatcher _owner = WindowScreenWatcher.this;

    @Override
    public void changed(ObservableValue observableValue, Object o, Object o1) {
      _owner.observer.onScreenUpdated();
    }
  }

  public interface Observer {
    void onScreenUpdated();
    /**
     * Only the no-argument form is called by this class.
     */
    void onScreenUpdated(double scale);
  }

}
