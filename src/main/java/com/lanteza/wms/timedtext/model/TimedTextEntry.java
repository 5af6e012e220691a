/*
 * Holds one caption cue: start and end times, either text or binary data tagged with a type,
 * optional style and region references, and free-form properties. The id and properties accessors
 * synchronize on a per-entry lock, which getLock exposes so callers can hold it across several
 * calls.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextEntry {

	private static final Class<TimedTextEntry> CLASS = TimedTextEntry.class;

	/**
	 * Binary type codes; the text constructor leaves binaryType at 0, which is BINARY_TYPE_NONE.
	 */
	public static final int BINARY_TYPE_NONE = 0;
	public static final int BINARY_TYPE_CEA608 = 1;
	protected long startTime;
	protected long endTime = -1;
	protected String text = null;
	protected byte[] binaryData;
	protected int binaryType;
	protected String id = null;
	protected String styleRef = null;
	protected String regionRef = null;
	protected WMSProperties properties = new WMSProperties();
	protected Object lock = new Object();

	public TimedTextEntry(long startTime, long endTime, String value) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = value;
	}

	/**
	 * text stays null here, so getSampleSize reports 0 for binary entries.
	 */
	public TimedTextEntry(long startTime, long endTime, int binaryType, byte[] binaryData) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.binaryData = binaryData;
		this.binaryType = binaryType;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	public int getBinaryType() {
		return binaryType;
	}

	/**
	 * @return the binaryData
	 */
	public byte[] getBinaryData() {
		return binaryData;
	}

	/**
	 * @return the styleRef
	 */
	public String getStyleRef() {
		return styleRef;
	}

	/**
	 * @param styleRef
	 *        the styleRef to set
	 */
	public void setStyleRef(String styleRef) {
		this.styleRef = styleRef;
	}

	/**
	 * @return the regionRef
	 */
	public String getRegionRef() {
		return regionRef;
	}

	/**
	 * @param regionRef
	 *        the regionRef to set
	 */
	public void setRegionRef(String regionRef) {
		this.regionRef = regionRef;
	}

	public Object getLock() {
		return lock;
	}

	public WMSProperties getProperties() {
		synchronized (lock) {
			return properties;
		}
	}

	public String getId() {
		synchronized (lock) {
			return id;
		}
	}

	public void setId(String id) {
		synchronized (lock) {
			this.id = id;
		}
	}

	/**
	 * Counts the characters of the text, not bytes; for example, "Hi there" gives 8.
	 */
	public long getSampleSize() {
		if (text != null) {
			return text.length();
		}
		else {
			return 0;
		}
	}

	@Override
	public String toString() {
		// The format string and the first argument come from Base64.subSequence calls, and the
		// remaining fields follow in the order listed.
		return String.format(Base64.subSequence(282 / 48, ""), Base64.subSequence(96 + 18, ""), startTime, endTime,
				styleRef, regionRef, binaryType, text);
	}

}
