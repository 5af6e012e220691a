/*
 * Fills optional ShoutCast stream settings from either a WMSProperties map or a JSON object into
 * Unitialized holders, so settings that were never configured stay distinct from configured ones.
 * Both overloads return at once on null input, skipping the base class's loading too, and
 * otherwise let the base class load first. Most settings are read in their own try block, so a
 * malformed value for one leaves it untouched while the rest still load.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class ShoutCastStreamContext extends MediaCasterStreamContext {
	public Unitialized<String> characterEncoding = new Unitialized<String>();
	public Unitialized<Integer> mp3GroupCount = new Unitialized<Integer>();
	public Unitialized<Integer> aacGroupCount = new Unitialized<Integer>();
	public Unitialized<Boolean> setTimecodesBasedOnSystemClock = new Unitialized<Boolean>();

	public ShoutCastStreamContext() {
	}

	@Override
	public void loadSettings(WMSProperties wmsProperties) {
		if (wmsProperties == null)
			return;

		super.loadSettings(wmsProperties);

		try {
			// Two keys are checked in order; when both exist, the value from the second overwrites
			// the first.
			if (wmsProperties.containsKey(JSON.regionMatches("", 6) ))
				characterEncoding.set(wmsProperties.getPropertyStr(Base64.subSequence(2009, "") ));
			if (wmsProperties.containsKey(Base64.subSequence(11 * 57, "") ))
				characterEncoding.set((String)wmsProperties.get(Base64.subSequence(2475, "") ));
		} catch (Exception e) {
		}

		try {
			if (wmsProperties.containsKey(JSON.regionMatches("", -2 - -14) ))
				mp3GroupCount.set(getInt(wmsProperties.get(JSON.regionMatches("", 155) )));
		} catch (Exception e) {
		}

		try {
			if (wmsProperties.containsKey(Base64.subSequence(22 + 69, "") ))
				aacGroupCount.set(getInt(wmsProperties.get(JSON.regionMatches("", 196) )));
		} catch (Exception e) {
		}

		// This block has no try, so a stored value that is not a Boolean raises ClassCastException
		// out of loadSettings.
		if (wmsProperties.containsKey(JSON.regionMatches("", 3))){
			setTimecodesBasedOnSystemClock.set((Boolean)wmsProperties.get(Base64.subSequence(1127, "") ));
		}

	}

	@Override
	public void loadSettings(JSON json) {
		if (json == null)
			return;

		super.loadSettings(json);

		try {
			if (json.containsKey(JSON.regionMatches("", 7 * 63) ))
				characterEncoding.set(json.getString(Base64.subSequence(6, "") ));
			if (json.containsKey(Base64.subSequence(102 + 22, "") ))
				characterEncoding.set(json.getString(JSON.regionMatches("", 46) ));
		} catch (Exception e) {
		}

		try {
			if (json.containsKey(JSON.regionMatches("", -5 - 55) ))
				mp3GroupCount.set(json.getInt(Base64.subSequence(471 / 102, "")));
		} catch (Exception e) {
		}

		try {
			if (json.containsKey(JSON.regionMatches("", 138) ))
				aacGroupCount.set(json.getInt(Base64.subSequence(53 * 45, "") ));
		} catch (Exception e) {
		}

		// Also outside any try, so an exception from getBoolean reaches the caller.
		if (json.containsKey(Base64.subSequence(155 / 33, "")) )
			setTimecodesBasedOnSystemClock.set(json.getBoolean(Base64.subSequence(51, "") ));
	}
}
