/*
 * Registry of three kinds of timed-text definitions: VOD providers, types and output types, each
 * in its own HashMap keyed by type id. The map getters return the live maps, so definitions are
 * added by putting into them. The name getters return copied key lists.
 */
package com.lanteza.wms.timedtext.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimedTextProviderConfiguration {
	// key is type id
	private Map<String, VODTimedTextProviderItem> vodTimedTextProviderDefs = new HashMap<String, VODTimedTextProviderItem>();
	// key is type id
	private Map<String, TimedTextTypeItem> timedTextTypeDefs = new HashMap<String, TimedTextTypeItem>();
	// key is type id
	private Map<String, TimedTextOutputTypeItem> timedTextOutputTypeDefs = new HashMap<String, TimedTextOutputTypeItem>();

	public Map<String, TimedTextTypeItem> getTimedTextTypeDefs() {
		return timedTextTypeDefs;
	}

	/**
	 * A snapshot: later registrations do not appear in it, and its order follows the HashMap, so
	 * it is not defined.
	 */
	public List<String> getTimedTextTypeNames() {
		return new ArrayList<String>(timedTextTypeDefs.keySet());
	}

	/**
	 * Returns null for an unknown id; containsTimedTextTypeDef tells that case apart from a null
	 * value stored under the id.
	 */
	public TimedTextTypeItem getTimedTextTypeDef(String id) {
		return timedTextTypeDefs.get(id);
	}

	public boolean containsTimedTextTypeDef(String id) {
		return timedTextTypeDefs.containsKey(id);
	}

	public Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs() {
		return timedTextOutputTypeDefs;
	}

	public List<String> getTimedTextOutputTypeNames() {
		return new ArrayList<String>(timedTextOutputTypeDefs.keySet());
	}

	public TimedTextOutputTypeItem getTimedTextOutputTypeDef(String id) {
		return timedTextOutputTypeDefs.get(id);
	}

	public boolean containsTimedTextOutputTypeDef(String id) {
		return timedTextOutputTypeDefs.containsKey(id);
	}

	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs() {
		return vodTimedTextProviderDefs;
	}

	public List<String> getVODTimedTextProviderNames() {
		return new ArrayList<String>(vodTimedTextProviderDefs.keySet());
	}

	public VODTimedTextProviderItem getVODTimedTextProviderDef(String id) {
		return vodTimedTextProviderDefs.get(id);
	}

	public boolean containsVODTimedTextProviderDef(String id) {
		return vodTimedTextProviderDefs.containsKey(id);
	}

}
