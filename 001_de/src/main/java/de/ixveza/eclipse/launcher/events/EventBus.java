/*
 * Delivers LauncherEvents to listeners subscribed for one or more event classes, matching with
 * isInstance so a subscription to a superclass also receives its subclasses. post hands delivery
 * to the application interface to run in the background, while notify delivers on the calling
 * thread. The listener map is guarded by synchronizing on the map itself, and lifecycle-aware
 * listeners hear about subscribing and unsubscribing only after that lock is released. The static
 * helpers map between an event class and its short name, the simple class name without the
 * trailing Event.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.ApplicationInterface;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class EventBus {

  /**
   * Keyed by listener, with the classes it subscribed for; insertion order makes listeners get
   * notified in the order they first subscribed.
   */
  protected final Map<LauncherListener<?>, List<Class<?>>> listeners = new LinkedHashMap<>();
  
  private ApplicationInterface applicationInterface;

  /** The participant this bus stands for, set by the buses outside the launcher; may be null. */
  private LauncherEvent.Participant localScope;

  public void setApplicationInterface(final ApplicationInterface applicationInterface) {
    this.applicationInterface = applicationInterface;
  }

  protected ApplicationInterface getApplicationInterface() {
    return applicationInterface;
  }

  public LauncherEvent.Participant getLocalScope() {
    return localScope;
  }

  public void setLocalScope(final LauncherEvent.Participant localScope) {
    this.localScope = localScope;
  }

  /**
   * Runs the delivery in the background through the application interface.
   */
  protected void start(final Runnable runnable) {
    applicationInterface.start(runnable, false);
  }

  protected void log(final Level level, final String message, final Throwable ex) {
    applicationInterface.log(level, message, ex);
  }

  /**
   * Nothing is started when no one is subscribed. Otherwise delivery is handed to start, which by
   * default needs the application interface to be set by then.
   */
  public void post(final LauncherEvent event) {
    if (listeners.isEmpty()) {
      return;
    }
    start(new Runnable() {
      @Override
      public void run() {
        EventBus.this.notify(event);
      }
    });
  }
  
  @SuppressWarnings("unchecked")
  public <T extends LauncherEvent> void notify(final T event) {
    List<LauncherListener<? super T>> matched = null;
    // Matches are collected under the lock and listeners are called after it is released. This
    // lets a listener subscribe or unsubscribe while being notified. A listener whose types match
    // the event more than once is notified once.
    synchronized (listeners) {
      for (final Map.Entry<LauncherListener<?>, List<Class<?>>> entry : listeners.entrySet()) {
        final LauncherListener<?> listener = entry.getKey();
        final List<Class<?>> types = entry.getValue();
        for (final Class<?> type : types) {
          // A FeedbackEvent matches a listener subscribed to FeedbackEvent or to LauncherEvent,
          // since isInstance accepts subclasses.
          if (type.isInstance(event)) {
            if (matched == null) {
              matched = new ArrayList<>();
            }
            matched.add((LauncherListener<? super T>) listener);
            break;
          }
        }
      }
    }
    
    if (matched != null) {
      for (final LauncherListener<? super T> listener : matched) {
        // A RuntimeException from one listener is logged and the remaining listeners are still
        // notified; an Error is not caught and ends the delivery.
        try {
          notifyListener(listener, event);
        } catch (final RuntimeException ex) {
          log(Level.SEVERE, MessageFormat.format("Error notifying listener {0} about event {1}", listener, event), ex);
        }
      }
    }
  }

  /**
   * Overridable hook for how a single listener receives an event; notify calls it once per matched
   * listener, outside the lock.
   */
  protected <T extends LauncherEvent> void notifyListener(final LauncherListener<? super T> listener, final T event) {
    listener.notify(event);
  }

  public <T extends LauncherEvent> void subscribe(final Class<T> type, final LauncherListener<? super T> listener) {
    synchronized (listeners) {
      List<Class<?>> types = listeners.get(listener);
      if (types == null) {
        types = new ArrayList<>(1);
        listeners.put(listener, types);
      }
      // Subscribing the same listener twice for the same type keeps one entry, so it is still
      // notified once per event.
      if (!types.contains(type)) {
        types.add(type);
      }
    }
    // The subscribed callback runs after the lock is released and on every call, including a
    // repeat for a type already held.
    if (listener instanceof LauncherListener.LifecycleAware) {
      ((LauncherListener.LifecycleAware) listener).subscribed(this);
    }
  }
  
  public void subscribe(final LauncherListener<LauncherEvent> listener) {
    subscribe(LauncherEvent.class, listener);
  }
  
  public void unsubscribe(final Class<?> type, final LauncherListener<?> listener) {
    boolean unsubscribed = false;
    synchronized (listeners) {
      final List<Class<?>> types = listeners.get(listener);
      if (types != null) {
        // List.remove uses equals, so only the exact class passed to subscribe is removed; the
        // listener leaves the map, and gets unsubscribed, only once its last type is gone.
        types.remove(type);
        if (types.isEmpty()) {
          listeners.remove(listener);
          unsubscribed = true;
        }
      }
    }
    if (unsubscribed && listener instanceof LauncherListener.LifecycleAware) {
      ((LauncherListener.LifecycleAware) listener).unsubscribed(this);
    }
  }
  
  public void unsubscribe(final LauncherListener<?> listener) {
    List<Class<?>> removed;
    synchronized (listeners) {
      // Drops every type at once; unsubscribed is called only if the listener was actually
      // present.
      removed = listeners.remove(listener);
    }
    if (removed != null && listener instanceof LauncherListener.LifecycleAware) {
      ((LauncherListener.LifecycleAware) listener).unsubscribed(this);
    }
  }
  
  public void unsubscribeAll() {
    List<LauncherListener.LifecycleAware> lifecycleAwareListeners = null;
    synchronized (listeners) {
      final Iterator<LauncherListener<?>> i = listeners.keySet().iterator();
      while (i.hasNext()) {
        final LauncherListener<?> listener = i.next();
        // Entries are removed through the iterator while walking the keys, and lifecycle-aware
        // ones are collected so their callbacks run once the lock is released.
        i.remove();
        if (listener instanceof LauncherListener.LifecycleAware) {
          if (lifecycleAwareListeners == null) {
            lifecycleAwareListeners = new ArrayList<>();
          }
          lifecycleAwareListeners.add((LauncherListener.LifecycleAware) listener);
        }
      }
    }
    
    if (lifecycleAwareListeners != null) {
      for (final LauncherListener.LifecycleAware lifecycleAware : lifecycleAwareListeners) {
        lifecycleAware.unsubscribed(this);
      }
    }
  }
  
  /**
   * Maps a name to a class in LauncherEvent's own package, so "Feedback" loads
   * "de.ixveza.eclipse.launcher.events.FeedbackEvent".
   */
  protected static Class<? extends LauncherEvent> eventClass(final String eventName) throws ClassNotFoundException {
    String className = LauncherEvent.class.getName();
    // Stripping the simple name leaves the package with its trailing dot,
    // de.ixveza.eclipse.launcher.events., to which the given name and Event are appended.
    className = className.substring(0, className.length() - LauncherEvent.class.getSimpleName().length()) + eventName + "Event";
    final Class<?> eventClass = LauncherEvent.class.getClassLoader().loadClass(className);
    // loadClass throws ClassNotFoundException for an unknown name, and asSubclass throws
    // ClassCastException if the loaded class is not a LauncherEvent.
    return eventClass.asSubclass(LauncherEvent.class);
  }
  
  protected static String eventName(final Class<? extends LauncherEvent> eventType) {
    String eventName = eventType.getSimpleName();
    if (!eventName.endsWith("Event")) {
      throw new IllegalArgumentException("Invalid event class name '" + eventName + "'");
    }
    // Cuts the five characters of Event, so FeedbackEvent gives Feedback, the inverse of
    // eventClass.
    eventName = eventName.substring(0, eventName.length() - 5);
    return eventName;
  }
  
}
