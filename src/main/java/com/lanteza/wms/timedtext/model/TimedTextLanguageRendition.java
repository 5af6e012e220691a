package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * Represents all of the TimedTextEntries for a given language.
 *
 * @see TimedTextEntry
 */
public class TimedTextLanguageRendition {

	private static final Class<TimedTextLanguageRendition> CLASS = TimedTextLanguageRendition.class;

	/**
	 * Language Id
	 */
	protected String languageID = null;

	/**
	 * TimedText Entries for the language.
	 */
	private TreeMap<Long, TimedTextEntry> timedTextByStartTime = new TreeMap<Long, TimedTextEntry>();

	/**
	 * Rendition-Level properties
	 */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Constructor
	 *
	 * @param languageID
	 *        the language Id
	 */
	public TimedTextLanguageRendition(String languageID) {
		this.languageID = languageID;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * Get the language Id (Locale#getISO3Language())
	 *
	 * @return the language Id
	 */
	public String getLanguageID() {
		return languageID;
	}

	/**
	 * Set the language Id (Locale#getISO3Language())
	 *
	 */
	public void setLanguageID(String languageID) {
		this.languageID = languageID;
	}

	/**
	 * Get the number of captions.
	 *
	 * @return int
	 */
	public synchronized int getNumberCaptions() {
		if (timedTextByStartTime == null) {
			return 0;
		}
		return timedTextByStartTime.size();
	}

	/**
	 * Get all caption start times for a language.
	 *
	 * @return List<Long>
	 */
	public synchronized List<Long> getTimedTextKeys() {
		List<Long> keys = new ArrayList<Long>();
		keys.addAll(timedTextByStartTime.keySet());
		return keys;
	}

	/**
	 * Remove all captions.
	 */
	public synchronized void clearTimedText() {
		timedTextByStartTime.clear();
	}

	public synchronized void addTimedText(TimedTextEntry entry) {
		if (entry != null) {
			timedTextByStartTime.put(entry.getStartTime(), entry);
		}
	}

	/**
	 * Get caption text between a start time and an end time.
	 *
	 * @param fromTime
	 *        - long
	 * @param toTime
	 *        - long
	 * @return List<TimedTextEntry
	 */
	public synchronized List<TimedTextEntry> getTimedText(long fromTime, long toTime) {
		TreeMap<Long, TimedTextEntry> svttrackmap = TreeMapUtils.subMapCopy(timedTextByStartTime, fromTime, true,
				toTime, true);
		return new ArrayList<TimedTextEntry>(svttrackmap.values());
	}

	/**
	 * Get all caption text for a language.
	 *
	 * @return List<TimedTextEntry
	 */
	public synchronized List<TimedTextEntry> getTimedText() {
		return new ArrayList<TimedTextEntry>(timedTextByStartTime.values());
	}

	/**
	 * Get single caption text.
	 *
	 * @param startTime
	 *        - long
	 * @return TimedTextEntry
	 */
	public synchronized TimedTextEntry getTimedText(long startTime) {
		if (timedTextByStartTime == null || timedTextByStartTime.isEmpty()) {
			return null;
		}
		return timedTextByStartTime.get(startTime);
	}

	/**
	 * Remove a single caption by startTime.
	 *
	 * @param startTime
	 *        - long
	 */
	public synchronized void removeTimedText(long startTime) {
		timedTextByStartTime.remove(startTime);
	}

	public synchronized void addTimedText(Collection<TimedTextEntry> entries) {
		if (entries == null) {
			return;
		}
		for (TimedTextEntry entry : entries) {
			addTimedText(entry);
		}
	}

	@Override
	public String toString() {
		return String.format(Base64.subSequence(-18 - -42, ""), Base64.subSequence(47 * 61, ""), languageID,
				StringUtils.toStringList(properties));
	}

}
