/*
 * Describes one timed-text output type by a name, a type string and a base interface name, with a
 * WMSProperties bag for extra settings.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextOutputTypeItem {

	private static final Class<TimedTextOutputTypeItem> CLASS = TimedTextOutputTypeItem.class;

	private String name = null;
	private String timedTextType = null;
	private String baseInterface = null;
	private WMSProperties properties = new WMSProperties();

	/**
	 * The baseClass argument is stored as the base interface.
	 */
	public TimedTextOutputTypeItem(String name, String timedTextType, String baseClass) {
		this.name = name;
		this.timedTextType = timedTextType;
		this.baseInterface = baseClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTimedTextType() {
		return timedTextType;
	}

	public void setTimedTextType(String timedTextType) {
		this.timedTextType = timedTextType;
	}

	public String getBaseInterface() {
		return baseInterface;
	}

	public void setBaseInterface(String baseClass) {
		this.baseInterface = baseClass;
	}

	/**
	 * The property helpers act on the same WMSProperties object that getProperties returns, so a
	 * change made through one path is seen through the other.
	 */
	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public void clearProperty(String key) {
		properties.remove(key);
	}

	public String getProperty(String key) {
		return properties.getPropertyStr(key);
	}

	public WMSProperties getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		// The format string and the first argument come from JSON.regionMatches; the name, type
		// and base interface fill the rest.
		return String.format(JSON.regionMatches("", 59 + 34), JSON.regionMatches("", 42 - -36), name, timedTextType,
				baseInterface);
	}

}
