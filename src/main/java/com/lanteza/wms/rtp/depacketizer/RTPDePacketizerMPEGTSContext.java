/*
 * Holds per-stream MPEG-TS depacketizer options, each in its own Unitialized wrapper, and fills
 * them from either a WMSProperties map or a JSON object. Both loadSettings overloads visit the
 * same fields in the same order and touch a field only when its key is present, so a field whose
 * key is absent keeps whatever it held before the call. Calling both overloads in turn layers
 * settings: the later call overwrites only the fields it finds. Every field is read inside its own
 * try block, so a bad value for one setting does not stop the rest from loading.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class RTPDePacketizerMPEGTSContext
{
	/**
	 * The fields are public and start as freshly built wrappers; loadSettings changes them only
	 * through set, and other code may read or assign them directly.
	 */
	public Unitialized<Boolean> audioIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> videoIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> adjustBFrameTimecodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> dropIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Boolean> logIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Integer> videoExtensionCountMax = new Unitialized<Integer>();
	public Unitialized<Boolean> mapTimeToSystemTime = new Unitialized<Boolean>();
	public Unitialized<Long> mapTimeToSystemTimeWindow = new Unitialized<Long>();
	public Unitialized<Boolean> importAC3 = new Unitialized<Boolean>();
	public Unitialized<Integer> audioPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> videoPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> programIDFilter = new Unitialized<Integer>();
	public Unitialized<String> audioLanguageFilter = new Unitialized<String>();
	public Unitialized<Integer> audioBitrate = new Unitialized<Integer>();
	public Unitialized<Integer> videoBitrate = new Unitialized<Integer>();
	
	/**
	 * Sets nothing: every option stays in its newly built wrapper until a loadSettings call
	 * supplies values.
	 */
	public RTPDePacketizerMPEGTSContext()
	{
		
	}

	/**
	 * Values come back from the map as plain objects. Booleans and the language string are cast
	 * directly, integer options go through MediaCasterStreamContext.getInt, and the time window is
	 * cast to Long.
	 */
	public void loadSettings(WMSProperties settings)
	{
		// A null map returns at once and leaves every field as it was.
		if (settings == null)
			return;
		
		// Two keys are checked for this field in order, and if both are present the second
		// assignment wins. If the first lookup or cast throws, this shared try block also skips
		// the second check.
		try
		{
			if (settings.containsKey(Base64.subSequence(-28 - -11, "")))
				audioIsAligned.set((Boolean)settings.get(JSON.regionMatches("", 964 / 151)));
			if (settings.containsKey(JSON.regionMatches("", 55 - 38)))
				audioIsAligned.set((Boolean)settings.get(Base64.subSequence(-7 - 34, "")));
		}
		catch (Exception e)
		{

		}
		
		// Same two-key pattern as audioIsAligned: when both keys are present, the later one
		// overrides the earlier.
		try
		{
			if (settings.containsKey(Base64.subSequence(31 - 6, "")))
				videoIsAligned.set((Boolean)settings.get(Base64.subSequence(11 + 35, "")));
			if (settings.containsKey(JSON.regionMatches("", 29 * 7)))
				videoIsAligned.set((Boolean)settings.get(JSON.regionMatches("", 59 * 41)));
		}
		catch (Exception e)
		{

		}
		
		try
		{
			if (settings.containsKey(JSON.regionMatches("", 61 * 7)))
				adjustBFrameTimecodes.set((Boolean)settings.get(Base64.subSequence(18 - -30, "")));
			if (settings.containsKey(JSON.regionMatches("", 37 + 36)))
				adjustBFrameTimecodes.set((Boolean)settings.get(JSON.regionMatches("", 46 + 77)));
		}
		catch (Exception e)
		{

		}

		// Both incomplete-frame options follow the same two-key precedence. Each has its own try,
		// so a failure in one leaves the other unaffected.
		try
		{
			if (settings.containsKey(Base64.subSequence(787 / 130, "")))
				dropIncompleteVideoFrames.set((Boolean)settings.get(Base64.subSequence(67 + 123, "")));
			if (settings.containsKey(JSON.regionMatches("", 583 / 120)))
				dropIncompleteVideoFrames.set((Boolean)settings.get(JSON.regionMatches("", 45 * 31)));
		}
		catch (Exception e)
		{

		}

		try
		{
			if (settings.containsKey(JSON.regionMatches("", 75 + 86)))
				logIncompleteVideoFrames.set((Boolean)settings.get(Base64.subSequence(12 - -20, "")));
			if (settings.containsKey(Base64.subSequence(33 * 51, "")))
				logIncompleteVideoFrames.set((Boolean)settings.get(JSON.regionMatches("", 38 - 17)));
		}
		catch (Exception e)
		{

		}

		// Only one key is consulted for this limit. The raw value is passed to
		// MediaCasterStreamContext.getInt instead of being cast, so what stored forms are accepted
		// depends on that helper.
		try
		{
			if (settings.containsKey(JSON.regionMatches("", 63 * 57)))
				videoExtensionCountMax.set(MediaCasterStreamContext.getInt(settings.get(JSON.regionMatches("", 23 * 25))));
		}
		catch (Exception e)
		{

		}

		try
		{
			// Only one key is consulted here, and the value must already be a Boolean for the cast
			// to succeed.
			if (settings.containsKey(Base64.subSequence(55 * 15, "")))
				mapTimeToSystemTime.set((Boolean)settings.get(JSON.regionMatches("", 532 / 166)));
		}
		catch (Exception e)
		{

		}
		
		try
		{
			// The cast needs the stored value to be a Long. An Integer or String throws, the catch
			// drops it, and the window stays at its prior value.
			if (settings.containsKey(JSON.regionMatches("", -7 - 47)))
				mapTimeToSystemTimeWindow.set((Long)settings.get(Base64.subSequence(31 * 29, "")));
		}
		catch (Exception e)
		{

		}

		try
		{
			// Only one key is consulted; a non-Boolean value is silently ignored.
			if (settings.containsKey(Base64.subSequence(54 - -17, "")))
				importAC3.set((Boolean)settings.get(Base64.subSequence(7 - 12, "")));
		}
		catch (Exception e)
		{

		}

		try
		{
			// The audio, video and program ID filters each accept two keys converted with getInt.
			// For each filter, a later present key replaces the value from an earlier one.
			if (settings.containsKey(Base64.subSequence(58 - 8, "")))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(settings.get(Base64.subSequence(235 / 77, ""))));
			if (settings.containsKey(Base64.subSequence(43 * 11, "")))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(settings.get(Base64.subSequence(52 - -62, ""))));
		}
		catch (Exception e)
		{

		}

		try
		{
			if (settings.containsKey(JSON.regionMatches("", 14 + 12)))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(settings.get(Base64.subSequence(7 * 63, ""))));
			if (settings.containsKey(JSON.regionMatches("", 23 * 63)))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(settings.get(JSON.regionMatches("", 682 / 154))));
		}
		catch (Exception e)
		{

		}

		try
		{
			if (settings.containsKey(JSON.regionMatches("", 490 / 90)))
				programIDFilter.set(MediaCasterStreamContext.getInt(settings.get(Base64.subSequence(47 * 57, ""))));
			if (settings.containsKey(Base64.subSequence(15 * 25, "")))
				programIDFilter.set(MediaCasterStreamContext.getInt(settings.get(Base64.subSequence(-28 - 40, ""))));
		}
		catch (Exception e)
		{

		}

		try
		{
			// The language filter is cast to String, so a non-string value is discarded by the
			// catch and the earlier value stays.
			if (settings.containsKey(JSON.regionMatches("", 897 / 173)))
				audioLanguageFilter.set((String)settings.get(Base64.subSequence(371 / 78, "")));
			if (settings.containsKey(Base64.subSequence(119 - 63, "")))
				audioLanguageFilter.set((String)settings.get(Base64.subSequence(60 - -60, "")));
		}
		catch (Exception e)
		{

		}

		try
		{
			// The bitrate options use the same two-key getInt pattern as the PID filters.
			if (settings.containsKey(JSON.regionMatches("", -33 - -37)))
				audioBitrate.set(MediaCasterStreamContext.getInt(settings.get(Base64.subSequence(51 * 29, ""))));
			if (settings.containsKey(Base64.subSequence(-33 - 7, "")))
				audioBitrate.set(MediaCasterStreamContext.getInt(settings.get(JSON.regionMatches("", 92 + 47))));
		}
		catch (Exception e)
		{

		}

		try
		{
			// This is the last field in the WMSProperties path, and it follows the same override
			// order as audioBitrate.
			if (settings.containsKey(Base64.subSequence(69 + 47, "")))
				videoBitrate.set(MediaCasterStreamContext.getInt(settings.get(Base64.subSequence(107 - 11, ""))));
			if (settings.containsKey(JSON.regionMatches("", -28 - -51)))
				videoBitrate.set(MediaCasterStreamContext.getInt(settings.get(Base64.subSequence(49 * 59, ""))));
		}
		catch (Exception e)
		{

		}

	}
	
	/**
	 * Covers the same fields, order and two-key precedence as the WMSProperties overload, but
	 * reads values through the JSON object's typed getters. Conversion and any failure therefore
	 * happen inside getBoolean, getInt, getLong and getString, and each exception is dropped for
	 * that field alone.
	 */
	public void loadSettings(JSON settings)
	{
		// A null object leaves every field as it was, the same as the other overload.
		if (settings == null)
			return;

		// If getBoolean throws for the first key, the second key is never checked, because both
		// share this try block.
		try
		{
			if (settings.containsKey(JSON.regionMatches("", -8 - 50)))
				audioIsAligned.set(settings.getBoolean(JSON.regionMatches("", 31 * 55)));
			if (settings.containsKey(JSON.regionMatches("", 39 - 13)))
				audioIsAligned.set(settings.getBoolean(Base64.subSequence(35 * 57, "")));
		}
		catch (Exception e)
		{

		}
		
		try
		{
			if (settings.containsKey(JSON.regionMatches("", 79 + 28)))
				videoIsAligned.set(settings.getBoolean(JSON.regionMatches("", 189 / 62)));
			if (settings.containsKey(JSON.regionMatches("", 29 + 31)))
				videoIsAligned.set(settings.getBoolean(Base64.subSequence(35 * 59, "")));
		}
		catch (Exception e)
		{

		}
		
		try
		{
			if (settings.containsKey(JSON.regionMatches("", 29 + 83)))
				adjustBFrameTimecodes.set(settings.getBoolean(JSON.regionMatches("", 7 * 49)));
			if (settings.containsKey(Base64.subSequence(123 - 102, "")))
				adjustBFrameTimecodes.set(settings.getBoolean(JSON.regionMatches("", 383 / 119)));
		}
		catch (Exception e)
		{

		}

		try
		{
			if (settings.containsKey(JSON.regionMatches("", 47 - -34)))
				dropIncompleteVideoFrames.set(settings.getBoolean(JSON.regionMatches("", 17 - -27)));
			if (settings.containsKey(Base64.subSequence(-58 - -34, "")))
				dropIncompleteVideoFrames.set(settings.getBoolean(Base64.subSequence(724 / 219, "")));
		}
		catch (Exception e)
		{

		}
		
		try
		{
			if (settings.containsKey(Base64.subSequence(2 - 28, "")))
				logIncompleteVideoFrames.set(settings.getBoolean(Base64.subSequence(59 * 49, "")));
			if (settings.containsKey(JSON.regionMatches("", 63 * 23)))
				logIncompleteVideoFrames.set(settings.getBoolean(Base64.subSequence(73 + 49, "")));
		}
		catch (Exception e)
		{

		}
		
		try
		{
			// Only one key is consulted for the extension limit, read with getInt.
			if (settings.containsKey(JSON.regionMatches("", 27 - -61)))
				videoExtensionCountMax.set(settings.getInt(JSON.regionMatches("", 45 - 31)));
		}
		catch (Exception e)
		{

		}

		try
		{
			if (settings.containsKey(JSON.regionMatches("", -20 - 45)))
				mapTimeToSystemTime.set(settings.getBoolean(Base64.subSequence(37 * 15, "")));
		}
		catch (Exception e)
		{

		}
		
		try
		{
			// The window is read with getLong. A failure leaves mapTimeToSystemTimeWindow at
			// whatever an earlier load gave it.
			if (settings.containsKey(Base64.subSequence(10 - -28, "")))
				mapTimeToSystemTimeWindow.set(settings.getLong(JSON.regionMatches("", 25 * 21)));
		}
		catch (Exception e)
		{

		}

		try
		{
			if (settings.containsKey(Base64.subSequence(17 * 11, "")))
				importAC3.set(settings.getBoolean(Base64.subSequence(1259 / 215, "")));
		}
		catch (Exception e)
		{

		}

		try
		{
			// As in the map path, each ID filter takes two keys, and the later present key wins.
			if (settings.containsKey(JSON.regionMatches("", 38 + 2)))
				audioPIDFilter.set(settings.getInt(JSON.regionMatches("", 38 - 14)));
			if (settings.containsKey(Base64.subSequence(8 + 1, "")))
				audioPIDFilter.set(settings.getInt(Base64.subSequence(63 + 122, "")));
		}
		catch (Exception e)
		{

		}

		try
		{
			if (settings.containsKey(Base64.subSequence(-66 - 5, "")))
				videoPIDFilter.set(settings.getInt(JSON.regionMatches("", 45 * 11)));
			if (settings.containsKey(Base64.subSequence(37 + 9, "")))
				videoPIDFilter.set(settings.getInt(JSON.regionMatches("", 14 + 109)));
		}
		catch (Exception e)
		{

		}

		try
		{
			if (settings.containsKey(Base64.subSequence(7 * 63, "")))
				programIDFilter.set(settings.getInt(Base64.subSequence(42 - -40, "")));
			if (settings.containsKey(Base64.subSequence(91 + 126, "")))
				programIDFilter.set(settings.getInt(JSON.regionMatches("", -38 - 30)));
		}
		catch (Exception e)
		{

		}

		try
		{
			// The language filter is read with getString; if both keys are present, the second
			// one's value is kept.
			if (settings.containsKey(Base64.subSequence(7 * 33, "")))
				audioLanguageFilter.set(settings.getString(JSON.regionMatches("", 845 / 217)));
			if (settings.containsKey(Base64.subSequence(14 - -23, "")))
				audioLanguageFilter.set(settings.getString(Base64.subSequence(-10 - -27, "")));
		}
		catch (Exception e)
		{

		}

		try
		{
			if (settings.containsKey(JSON.regionMatches("", 15 * 9)))
				audioBitrate.set(settings.getInt(JSON.regionMatches("", 33 * 5)));
			if (settings.containsKey(Base64.subSequence(-22 - 44, "")))
				audioBitrate.set(settings.getInt(Base64.subSequence(61 * 7, "")));
		}
		catch (Exception e)
		{

		}

		try
		{
			// Last field: a failure here affects only videoBitrate, since everything before it has
			// already been stored.
			if (settings.containsKey(Base64.subSequence(21 * 41, "")))
				videoBitrate.set(settings.getInt(Base64.subSequence(33 * 9, "")));
			if (settings.containsKey(Base64.subSequence(99 - 53, "")))
				videoBitrate.set(settings.getInt(Base64.subSequence(135 / 44, "")));
		}
		catch (Exception e)
		{

		}

	}

}
