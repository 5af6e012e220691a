/*
 * Names a timed-text region by id, with an optional style reference and a property bag. The id and
 * properties accessors synchronize on the lock that getLock exposes; the style reference accessors
 * do not.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextRegion {
	@SuppressWarnings("unused")
	private static final Class<TimedTextRegion> CLASS = TimedTextRegion.class;

	protected Object lock = new Object();

	protected String id;
	protected String styleRef = null;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Constructor
	 *
	 * @param id
	 *        the region id
	 */
	public TimedTextRegion(String id) {
		this.id = id;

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

	public String getStyleRef() {
		return styleRef;
	}

	public void setStyleRef(String styleRef) {
		this.styleRef = styleRef;
	}

	@Override
	public String toString() {
		// The format string and the first argument come from Base64.subSequence; the id, style
		// reference and listed properties follow.
		return String.format(Base64.subSequence(-57 - -56, ""), Base64.subSequence(89 + 20, ""), id, styleRef,
				StringUtils.toStringList(properties));
	}

}
