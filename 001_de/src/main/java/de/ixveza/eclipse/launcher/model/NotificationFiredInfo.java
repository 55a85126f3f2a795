/*
 * Records which notification fired and at what time. Records sort by time first, and the
 * notification id only breaks ties, so sorted collections list them chronologically.
 */
package de.ixveza.eclipse.launcher.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

public class NotificationFiredInfo implements Serializable, Comparable<NotificationFiredInfo> {
	private static final long serialVersionUID = 1L;

	private String notificationId;

	private Date occuredAt;

	public NotificationFiredInfo(String notificationId, Date occuredAt) {
		this.notificationId = notificationId;
		this.occuredAt = occuredAt;
	}

	public String getNotificationId() {
		return notificationId;
	}

	public Date getOccuredAt() {
		return occuredAt;
	}

	@Override
	public int compareTo(NotificationFiredInfo o) {
		// A null timestamp on either side throws NullPointerException. Between equal timestamps a
		// null id sorts before any non-null id.
		int result = occuredAt.compareTo(o.getOccuredAt());
		if (result != 0) {
			return result;
		}
		return Objects.compare(notificationId, o.getNotificationId(), Comparator.nullsFirst(Comparator.naturalOrder()));
	}
}
