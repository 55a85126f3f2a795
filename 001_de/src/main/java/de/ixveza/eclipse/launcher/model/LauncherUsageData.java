package de.ixveza.eclipse.launcher.model;

import de.ixveza.eclipse.launcher.events.LauncherEvent;
import de.ixveza.eclipse.launcher.utils.Commons;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Counters and first-occurrence dates. Only the event cache methods and serialization synchronize
 * on this object; the plain getters, setters and merge do not.
 */
public class LauncherUsageData implements Serializable {
	private static final long serialVersionUID = 1L;

	private int launcherUsageCount;
	private int profileUploadCount;
	private Date firstLauncherStart;
	private Date firstChangeOfProfileName;
	private Date firstChangeofProfileDescription;
	/** How many profiles the first discovery found; null until recorded. */
	private Integer initiallyDiscoveredProfiles;

	/**
	 * May be null, for example after deserialization. Always reach it through
	 * internalGetLauncherEventCache.
	 */
	private List<LauncherEvent> launcherEventCache;

	/**
	 * Get a collection/list of all cached launcher events
	 * 
	 * @return a copy of the cached launcher events
	 */
	public synchronized List<LauncherEvent> getLauncherEventCache() {
		// Returns a copy so callers can iterate while other threads add events.
		return new ArrayList<LauncherEvent>(internalGetLauncherEventCache());
	}

	/**
	 * Removes all given launcher events from the cache
	 * 
	 * @param events
	 */
	public synchronized void processedCachedEvents(final List<LauncherEvent> events) {
		final List<LauncherEvent> cache = internalGetLauncherEventCache();
		// Matches by LauncherEvent.equals. Events cached after the caller took its copy are kept.
		cache.removeAll(events);
	}

	/**
	 * Set the current launcher event cache to the given launcher events
	 * 
	 * @param events
	 */
	public synchronized void setLauncherEventCache(final List<LauncherEvent> events) {
		final List<LauncherEvent> cache = internalGetLauncherEventCache();
		cache.clear();
		cache.addAll(events);
	}

	/**
	 * Get internal cache, creates it if needed
	 * 
	 * @return internal cache
	 */
	private List<LauncherEvent> internalGetLauncherEventCache() {
		// Created lazily. Callers hold the monitor, so no second list can be created.
		if (launcherEventCache == null) {
			launcherEventCache = new ArrayList<LauncherEvent>();
		}
		return launcherEventCache;
	}

	/**
	 * Cache the specified launcher event
	 * 
	 * @param event
	 *            the event to cache
	 */
	public synchronized void cacheLauncherEvent(final LauncherEvent event) {
		// Cache event
		internalGetLauncherEventCache().add(event);
	}

	private synchronized void writeObject(final ObjectOutputStream out) throws IOException {
		// Holds the monitor, so the event cache is not changed while it is written.
		out.defaultWriteObject();
	}

	public Date getFirstLauncherStart() {
		return firstLauncherStart;
	}

	public void setFirstLauncherStart(final Date firstLauncherStart) {
		this.firstLauncherStart = firstLauncherStart;
	}

	public int getLauncherUsageCount() {
		return launcherUsageCount;
	}

	public void setLauncherUsageCount(final int launcherUsageCount) {
		this.launcherUsageCount = launcherUsageCount;
	}

	public Date getFirstChangeOfProfileName() {
		return firstChangeOfProfileName;
	}

	public void setFirstChangeOfProfileName(final Date firstChangeOfProfileName) {
		this.firstChangeOfProfileName = firstChangeOfProfileName;
	}

	public Date getFirstChangeOfProfileDescription() {
		return firstChangeofProfileDescription;
	}

	public void setFirstChangeofProfileDescription(final Date firstChangeofProfileDescription) {
		this.firstChangeofProfileDescription = firstChangeofProfileDescription;
	}

	public Integer getInitiallyDiscoveredProfiles() {
		return initiallyDiscoveredProfiles;
	}

	public int getProfileUploadCount() {
		return profileUploadCount;
	}

	public void setProfileUploadCount(int numberOfProfileUploads) {
		this.profileUploadCount = numberOfProfileUploads;
	}

	/**
	 * Takes the earlier dates and the higher counts from other
	 * 
	 * @param other
	 */
	public void merge(final LauncherUsageData other) {
		// first start date
		final Date otherFirstLauncherStart = other.getFirstLauncherStart();
		// Dates are only replaced by earlier ones and counts only by higher ones. Merging the same
		// data twice therefore changes nothing.
		if (Commons.isDateBefore(otherFirstLauncherStart, getFirstLauncherStart())) {
			setFirstLauncherStart(otherFirstLauncherStart);
		}

		// first change of profile name
		final Date otherFirstNameChange = other.getFirstChangeOfProfileName();
		if (Commons.isDateBefore(otherFirstNameChange, getFirstChangeOfProfileName())) {
			setFirstChangeOfProfileName(otherFirstNameChange);
		}

		// first change of profile description
		final Date otherFirstDescriptionChange = other.getFirstChangeOfProfileDescription();
		if (Commons.isDateBefore(otherFirstDescriptionChange, getFirstChangeOfProfileDescription())) {
			setFirstChangeofProfileDescription(otherFirstDescriptionChange);
		}

		// Number of uses
		final int otherUsageCount = other.getLauncherUsageCount();
		// This takes the maximum, not the sum. For example, 5 here and 8 in other give 8, while 8
		// here and 5 in other stay 8.
		if (otherUsageCount > getLauncherUsageCount()) {
			setLauncherUsageCount(otherUsageCount);
		}

		// Number of uploads
		final int otherProfileUploadCount = other.getProfileUploadCount();
		if (otherProfileUploadCount > profileUploadCount) {
			// The event cache is not merged.
			setProfileUploadCount(otherProfileUploadCount);
		}
	}
}
