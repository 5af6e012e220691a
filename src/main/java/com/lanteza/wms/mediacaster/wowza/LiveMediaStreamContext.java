/*
 * Reads optional live-stream settings from a WMSProperties map or a JSON object into Unitialized
 * holders, so an absent setting stays unset rather than taking a default. Each loadSettings
 * overload returns immediately on null, skipping the base class too, and otherwise lets the base
 * class load first. Every setting is looked up under two keys in order, so a value under the
 * second key overrides one under the first. Each setting sits in its own try block with swallowed
 * exceptions, so one malformed entry never stops the remaining settings from loading.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext {

	public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<String>();
	public Unitialized<String> setStreamType = new Unitialized<String>();
	public Unitialized<Boolean> callFCSubscribe = new Unitialized<Boolean>();
	public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<Boolean>();
	public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<Boolean>();

	public LiveMediaStreamContext() {
	}

	@Override
	public void loadSettings(WMSProperties wmsProperties) {
		if (wmsProperties == null)
			return;

		super.loadSettings(wmsProperties);

		try {
			// If the first key loads and the second lookup then throws, the first value stays,
			// because set is not undone.
			if (wmsProperties.containsKey(JSON.regionMatches("", 112 + 72) ))
				secureTokenOriginSharedSecret.set(wmsProperties.getPropertyStr(Base64.subSequence(5, "") ));
			if (wmsProperties.containsKey(Base64.subSequence(-45 - -3, "") ))
				secureTokenOriginSharedSecret.set(wmsProperties.getPropertyStr(Base64.subSequence(11, "") ));
		} catch (Exception e) {
		}

		try {
			if (wmsProperties.containsKey(Base64.subSequence(6, "") ))
				setStreamType.set(wmsProperties.getPropertyStr(JSON.regionMatches("", 31) ));
			if (wmsProperties.containsKey(Base64.subSequence(-28 - 33, "") ))
				setStreamType.set(wmsProperties.getPropertyStr(Base64.subSequence(632 / 92, "") ));
		} catch (Exception e) {
		}

		try {
			// The raw property value is cast to Boolean, so a stored String such as "true" throws
			// ClassCastException and leaves callFCSubscribe as it was.
			if (wmsProperties.containsKey(Base64.subSequence(35 * 3, "") ))
				callFCSubscribe.set((Boolean)wmsProperties.get(JSON.regionMatches("", 6) ));
			// Because both lookups share one try, a failure on the first key means this second key
			// is never checked.
			if (wmsProperties.containsKey(JSON.regionMatches("", 159) ))
				callFCSubscribe.set((Boolean)wmsProperties.get(JSON.regionMatches("", 189) ));
		} catch (Exception e) {
		}

		try {
			if (wmsProperties.containsKey(Base64.subSequence(43 * 49, "") ))
				removeDefaultAppInstance.set((Boolean)wmsProperties.get(Base64.subSequence(17 * 11, "") ));
			if (wmsProperties.containsKey(JSON.regionMatches("", 1001 / 167) ))
				removeDefaultAppInstance.set((Boolean)wmsProperties.get(Base64.subSequence(38 - 3, "") ));
		} catch (Exception e) {
		}

		try {
			if (wmsProperties.containsKey(JSON.regionMatches("", 304 / 99) ))
				resetOnStreamNotFound.set((Boolean)wmsProperties.get(JSON.regionMatches("", 216) ));
			if (wmsProperties.containsKey(JSON.regionMatches("", 30) ))
				resetOnStreamNotFound.set((Boolean)wmsProperties.get(Base64.subSequence(-47 - 44, "") ));
		} catch (Exception e) {
		}

	}

	@Override
	public void loadSettings(JSON json) {
		if (json == null)
			return;

		super.loadSettings(json);

		try {
			// The JSON path mirrors the property path, but values are typed by json.getString and
			// json.getBoolean instead of by casts.
			if (json.containsKey(JSON.regionMatches("", 1640 / 242) ))
				secureTokenOriginSharedSecret.set(json.getString(Base64.subSequence(46 + 84, "") ));
			if (json.containsKey(Base64.subSequence(49 + 67, "") ))
				secureTokenOriginSharedSecret.set(json.getString(Base64.subSequence(-56 - -26, "") ));
		} catch (Exception e) {
		}

		try {
			if (json.containsKey(Base64.subSequence(95 - 3, "") ))
				setStreamType.set(json.getString(Base64.subSequence(19 * 27, "") ));
			if (json.containsKey(Base64.subSequence(814 / 164, "") ))
				setStreamType.set(json.getString(Base64.subSequence(70 + 108, "") ));
		} catch (Exception e) {
		}

		try {
			if (json.containsKey(Base64.subSequence(-43 - -35, "") ))
				callFCSubscribe.set(json.getBoolean(JSON.regionMatches("", 17 * 53) ));
			if (json.containsKey(JSON.regionMatches("", 1433 / 217) ))
				callFCSubscribe.set(json.getBoolean(Base64.subSequence(19 - 8, "") ));
		} catch (Exception e) {
		}

		try {
			if (json.containsKey(JSON.regionMatches("", 1750 / 253) ))
				removeDefaultAppInstance.set(json.getBoolean(JSON.regionMatches("", 21 * 25) ));
			if (json.containsKey(JSON.regionMatches("", 29 + 119) ))
				removeDefaultAppInstance.set(json.getBoolean(Base64.subSequence(-26 - -53, "") ));
		} catch (Exception e) {
		}

		try {
			if (json.containsKey(Base64.subSequence(511 / 115, "") ))
				resetOnStreamNotFound.set(json.getBoolean(Base64.subSequence(-61 - 19, "") ));
			if (json.containsKey(JSON.regionMatches("", 338 / 65) ))
				resetOnStreamNotFound.set(json.getBoolean(Base64.subSequence(67 - 50, "") ));
		} catch (Exception e) {
		}
	}
}
