package de.ixveza.eclipse.launcher.model;

import de.ixveza.eclipse.launcher.notifications.Notification;

import java.io.Serializable;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The notification context which should be stored inside the model to work properly.
 *
 */
public class NotificationContext implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * A TreeSet, so NotificationFiredInfo must be comparable to be added.
	 */
	private SortedSet<NotificationFiredInfo> firedNotifications;
	private Model model;
	/**
	 * Transient, so it is null after deserialization until set again.
	 */
	private transient String server;
	
	public SortedSet<NotificationFiredInfo> getFiredNotifications() {
		if(firedNotifications == null) {
			firedNotifications = new TreeSet<NotificationFiredInfo>();
		}		
		return firedNotifications; 
	}
	
	/**
	 * Linear scan. Ids are compared with equals on the stored id, which must not be null.
	 */
	public boolean hasFiredNotification(Notification notification) {
		for (NotificationFiredInfo notificationFiredInfo : getFiredNotifications()) {
			if(notificationFiredInfo.getNotificationId().equals(notification.getId())) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the user name of the logged in account, or the local part of its e-mail address if it has no user name.
	 */
	public String getUsernameOrEmail() {
		Session session = getModel().getSession();
		if(session.isLoggedIn()) {
			String username = session.getAccount().getUsername();
			if(username == null || username.isEmpty()) {
				String email = session.getEmail();
				return email.substring(0, email.indexOf("@"));
			} else {
				return username;
			}
		}
		
		return null;
	}
	
	public Model getModel() {
		return model;
	}
	
	public void setModel(Model model) {
		this.model = model;
	}
	
	/**
	 * Requires setModel first; getNotificationContext in Model sets it.
	 */
	public LauncherUsageData getLauncherUsageData() {
		return getModel().getLauncherUsageData();
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}
	
}
