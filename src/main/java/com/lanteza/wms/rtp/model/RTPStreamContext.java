/*
 * Holds the RTP and RTSP options of a media caster stream context and fills them from either a
 * WMSProperties map or a JSON object. Each loadSettings overload returns at once on null input,
 * lets the parent context load first, then checks each option's key and stores the value into that
 * option's Unitialized wrapper. It then passes the same input to the MPEG-TS depacketizer context
 * held here. A load only calls set for keys it finds, so options whose keys are absent keep their
 * earlier state, and a later load overwrites only what its source supplies.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;

public class RTPStreamContext extends MediaCasterStreamContext {
						
	/**
	 * Every option starts as a fresh wrapper and changes only through set inside one of the
	 * loaders; an option whose key never appears keeps the wrapper's initial state.
	 */
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();

	public Unitialized<String> rtspConnectionIpAddress = new Unitialized<String>();

	public Unitialized<String> rtspConnectionAddressType = new Unitialized<String>();

	public Unitialized<String> rtspOriginIpAddress = new Unitialized<String>();

	public Unitialized<String> rtspOriginAddressType = new Unitialized<String>();

	/**
	 * Both loaders check two separate keys for this timeout, one after the other, so when both
	 * keys are present the value read second is the one kept.
	 */
	public Unitialized<Integer> streamReadyTimeout = new Unitialized<Integer>();

	public Unitialized<String> rtpMetadataProviderPath = new Unitialized<String>();
	
	/**
	 * Each of the two forcing flags is also filled from two keys in turn, and the later key
	 * overrides the earlier one in the same way.
	 */
	public Unitialized<Boolean> isForceMPEGTSOut = new Unitialized<Boolean>();

	public Unitialized<Boolean> isForceRTSPInterleaved = new Unitialized<Boolean>();

	/**
	 * The delivery delay and count below follow the same two-key pattern, both reads sharing one
	 * try block per option.
	 */
	public Unitialized<Integer> udpManagedDeliveryDelay = new Unitialized<Integer>();

	public Unitialized<Integer> udpManagedDeliveryCount = new Unitialized<Integer>();

	public Unitialized<String> rtspSessionName = new Unitialized<String>();

	public Unitialized<String> rtspSessionDescription = new Unitialized<String>();

	public Unitialized<Boolean> sendSDESEvents = new Unitialized<Boolean>();

	public Unitialized<Boolean> enableRTSPVOD = new Unitialized<Boolean>();

	public Unitialized<Boolean> rtspAlwaysUseSDPPorts = new Unitialized<Boolean>();

	public Unitialized<Boolean> rtpIgnoreProfileLevelId = new Unitialized<Boolean>();

	public Unitialized<Boolean> rtpIgnoreSPropParameterSets = new Unitialized<Boolean>();
	
	public Unitialized<Boolean> resyncAudioVideoOnSR = new Unitialized<Boolean>();
	
	public Unitialized<Boolean> blockUDPOut = new Unitialized<Boolean>();

	public Unitialized<Integer> rtspMaximumPendingWriteBytes = new Unitialized<Integer>();

	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();

	/**
	 * Created with the object and never replaced, so both loaders can forward settings to it
	 * without a null check, and the getter always returns this same instance.
	 */
	private RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();
	public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext() {
		return dePacketizerMPEGTSContext;
	}

	@Override
	public void loadSettings(WMSProperties props) {
	
		// Returning before the parent call means a null source leaves the parent, every option
		// here and the depacketizer context all untouched.
		if(props==null)
			return;
		
		// The parent reads its own settings before any option of this class is set.
		super.loadSettings(props);

		// String options are copied through getPropertyStr only after containsKey confirms a key,
		// and there is no try around these reads.
		if (props.containsKey(Base64.subSequence(23 * 9, "")))
		{
			rtspBindIpAddress.set(props.getPropertyStr(JSON.regionMatches("", 38 + 26)));
		}
		if (props.containsKey(Base64.subSequence(810 / 188, "")))
		{
			rtspConnectionIpAddress.set(props.getPropertyStr(JSON.regionMatches("", 119 + 107)));
		}
		if (props.containsKey(Base64.subSequence(25 * 53, "")))
		{
			rtspConnectionAddressType.set(props.getPropertyStr(Base64.subSequence(336 / 70,
					"")));
		}
		if (props.containsKey(Base64.subSequence(884 / 218, "")))
		{
			rtspOriginIpAddress.set(props.getPropertyStr(Base64.subSequence(37 * 37,
					"")));
		}
		if (props.containsKey(Base64.subSequence(316 / 103, "")))
		{
			rtspOriginAddressType.set(props.getPropertyStr(JSON.regionMatches("", 7 * 35)));
		}
		// Integer reads go through getInt inside a try whose catch is empty; if the first read
		// throws, the second key in the block is never checked and the timeout keeps its prior
		// state.
		try{

			if (props.containsKey(JSON.regionMatches("", 7 * 31)))
			{
				streamReadyTimeout.set(getInt(props.get(JSON.regionMatches("", -46 - 26))));
			}
			if (props.containsKey(Base64.subSequence(59 + 57, "")))
			{
				streamReadyTimeout.set(getInt(props.get(JSON.regionMatches("", 74 - 47))));
			}
		}
		catch (Exception e){
		}
		if (props.containsKey(JSON.regionMatches("", 709 / 155)))
		{
			rtpMetadataProviderPath.set(props.getPropertyStr(JSON.regionMatches("", 979 / 154)));
		}
		// Boolean options are read by a plain cast with no surrounding try, so a stored value that
		// is not a Boolean throws out of loadSettings and every later option, including the
		// depacketizer settings, stays unread.
		if (props.containsKey(Base64.subSequence(-63 - 48, "")))
		{
			isForceMPEGTSOut.set((Boolean) props.get(Base64.subSequence(89 + 18,
					"")));
		}
		if (props.containsKey(Base64.subSequence(61 - 17, "")))
		{
			isForceMPEGTSOut.set((Boolean) props.get(JSON.regionMatches("", -44 - -27)));
		}
		if (props.containsKey(Base64.subSequence(33 - 57, "")))
		{
			isForceRTSPInterleaved.set((Boolean) props.get(Base64.subSequence(2 - -20,
					"")));
		}
		if (props.containsKey(Base64.subSequence(53 * 39, "")))
		{
			isForceRTSPInterleaved.set((Boolean) props.get(Base64.subSequence(74 + 115,
					"")));
		}
		// Same pattern as the timeout: a failure on the first key skips the second, and a failure
		// on the second keeps the first key's value already set.
		try{

			if (props.containsKey(JSON.regionMatches("", 21 + 15)))
			{
				udpManagedDeliveryDelay.set(getInt(props.get(JSON.regionMatches("", 710 / 109))));
			}
			if (props.containsKey(JSON.regionMatches("", 7 - -26)))
			{
				udpManagedDeliveryDelay.set(getInt(props.get(Base64.subSequence(43 * 33,
						""))));
			}
		}
		catch (Exception e){
		}
		// The delivery count gets its own try block, so a conversion failure for the delay above
		// does not stop the count from being read.
		try{

			if (props.containsKey(Base64.subSequence(11 * 49, "")))
			{
				udpManagedDeliveryCount.set(getInt(props.get(JSON.regionMatches("", 12 - 16))));
			}
			if (props.containsKey(JSON.regionMatches("", 338 / 73)))
			{
				udpManagedDeliveryCount.set(getInt(props.get(Base64.subSequence(793 / 204,
						""))));
			}
		}
		catch (Exception e){
		}
		// Session name and description are plain string copies, present-key only.
		if (props.containsKey(Base64.subSequence(39 - 12, "")))
		{
			rtspSessionName.set(props.getPropertyStr(Base64.subSequence(73 + 73,
					"")));
		}
		if (props.containsKey(JSON.regionMatches("", 623 / 112)))
		{
			rtspSessionDescription.set(props.getPropertyStr(Base64.subSequence(37 + 5,
					"")));
		}
		if (props.containsKey(JSON.regionMatches("", 40 + 109)))
		{
			sendSDESEvents.set((Boolean) props.get(Base64.subSequence(-56 - -38,
					"")));
		}
		if (props.containsKey(Base64.subSequence(51 * 39, "")))
		{
			sendSDESEvents.set((Boolean) props.get(Base64.subSequence(732 / 132,
					"")));
		}
		if (props.containsKey(Base64.subSequence(79 - 21, "")))
		{
			enableRTSPVOD.set((Boolean) props.get(JSON.regionMatches("", 856 / 155)));
		}
		if (props.containsKey(JSON.regionMatches("", 398 / 101)))
		{
			enableRTSPVOD.set((Boolean) props.get(JSON.regionMatches("", 18 - -20)));
		}
		if (props.containsKey(JSON.regionMatches("", 621 / 106)))
		{
			rtspAlwaysUseSDPPorts.set((Boolean) props.get(Base64.subSequence(12 - -28,
					"")));
		}
		if (props.containsKey(Base64.subSequence(7 - -49, "")))
		{
			rtpIgnoreProfileLevelId.set((Boolean) props.get(Base64.subSequence(131 / 43,
					"")));
		}
		if (props.containsKey(JSON.regionMatches("", 546 / 124)))
		{
			rtpIgnoreSPropParameterSets.set((Boolean) props.get(Base64.subSequence(121 - 20,
					"")));
		}
		if (props.containsKey(JSON.regionMatches("", 41 * 35)))
		{
			resyncAudioVideoOnSR.set((Boolean) props.get(Base64.subSequence(9 + 14,
					"")));
		}
		if (props.containsKey(JSON.regionMatches("", 211 / 32)))
		{
			blockUDPOut.set((Boolean) props.get(JSON.regionMatches("", 35 * 59)));
		}
		// Unlike the other integers, this one is a direct Integer cast outside any try, so a value
		// stored under another type throws out of the method instead of being skipped.
		if (props.containsKey(JSON.regionMatches("", -2 - 63)))
		{
			rtspMaximumPendingWriteBytes.set((Integer) props.get(JSON.regionMatches("", 43 * 51)));
		}
		// The session timeout has its own try block, so a bad value here only leaves this one
		// option unchanged.
		try{

			if (props.containsKey(JSON.regionMatches("", 35 * 33)))
			{
				rtspSessionTimeout.set(getInt(props.get(JSON.regionMatches("", 118 + 66))));
			}
		}
		catch (Exception e){
		}

		// Runs last, and only when no unguarded cast above has thrown.
		dePacketizerMPEGTSContext.loadSettings(props);
	
	}

	@Override
	public void loadSettings(JSON props) 
	{		
		// Same early exit as the map overload: a null object changes nothing.
		if(props==null)
			return;
		
		// The parent loads from the JSON object before this class does, as in the map overload.
		super.loadSettings(props);

		// In this overload every option sits in its own try block, so a key whose JSON value has
		// the wrong type only loses that option (or the second key of its pair) and loading goes
		// on.
		try{
			if (props.containsKey(JSON.regionMatches("", -8 + 16)))
			{
				rtspBindIpAddress.set(props.getString(JSON.regionMatches("", 522 / 147)));
			}
		}
		catch (Exception e){
		}
		try{
			if (props.containsKey(JSON.regionMatches("", 176 / 35)))
			{
				rtspConnectionIpAddress.set(props.getString(Base64.subSequence(4 + 75,
						"")));
			}
		}
		catch (Exception e){
		}
		try{
			if (props.containsKey(JSON.regionMatches("", 27 * 63)))
			{
				rtspConnectionAddressType.set(props.getString(JSON.regionMatches("", 50 - 10)));
			}
		}
		catch (Exception e){
		}
		try{
			if (props.containsKey(Base64.subSequence(29 * 25, "")))
			{
				rtspOriginIpAddress.set(props.getString(JSON.regionMatches("", 3 * 17)));
			}
		}
		catch (Exception e){
		}
		try{
			if (props.containsKey(JSON.regionMatches("", 15 + 17)))
			{
				rtspOriginAddressType.set(props.getString(Base64.subSequence(-11 - -2,
						"")));
			}
		}
		catch (Exception e){
		}
		// Read with props.getInt; if the first key throws, the second is never checked, and when
		// both succeed the second value is kept.
		try{

			if (props.containsKey(Base64.subSequence(4 - 6, "")))
			{
				streamReadyTimeout.set(props.getInt(Base64.subSequence(92 + 85,
						"")));
			}
			if (props.containsKey(Base64.subSequence(989 / 227, "")))
			{
				streamReadyTimeout.set(props.getInt(JSON.regionMatches("", -45 - -25)));
			}
		}
		catch (Exception e){
		}
		try{
			if (props.containsKey(JSON.regionMatches("", 27 + 30)))
			{
				rtpMetadataProviderPath.set(props.getString(JSON.regionMatches("", -16 - -14)));
			}
		}
		catch (Exception e){
		}
		// The two forcing flags use getBoolean, with the same later-key-wins order as the map
		// overload but with failures confined to each flag's own block.
		try{
			if (props.containsKey(JSON.regionMatches("", -40 - 31)))
			{
				isForceMPEGTSOut.set(props.getBoolean(Base64.subSequence(1087 / 192,
						"")));
			}
			if (props.containsKey(Base64.subSequence(1246 / 244, "")))
			{
				isForceMPEGTSOut.set(props.getBoolean(JSON.regionMatches("", 440 / 100)));
			}
		}
		catch (Exception e){
		}
		try{
			if (props.containsKey(Base64.subSequence(59 * 11, "")))
			{
				isForceRTSPInterleaved.set(props.getBoolean(JSON.regionMatches("", 1016 / 157)));
			}
			if (props.containsKey(JSON.regionMatches("", 45 * 27)))
			{
				isForceRTSPInterleaved.set(props.getBoolean(Base64.subSequence(50 - 31,
						"")));
			}
		}
		catch (Exception e){
		}
		try{

			if (props.containsKey(Base64.subSequence(79 + 33, "")))
			{
				udpManagedDeliveryDelay.set(props.getInt(Base64.subSequence(90 - 21,
						"")));
			}
			if (props.containsKey(Base64.subSequence(182 / 33, "")))
			{
				udpManagedDeliveryDelay.set(props.getInt(Base64.subSequence(9 * 39,
						"")));
			}
		}
		catch (Exception e){
		}
		// The delivery count is separate from the delay block above, so each pair fails
		// independently.
		try{

			if (props.containsKey(JSON.regionMatches("", -66 - -30)))
			{
				udpManagedDeliveryCount.set(props.getInt(Base64.subSequence(1294 / 194,
						"")));
			}
			if (props.containsKey(Base64.subSequence(19 * 53, "")))
			{
				udpManagedDeliveryCount.set(props.getInt(JSON.regionMatches("", 47 * 17)));
			}
		}
		catch (Exception e){
		}
		try{
			if (props.containsKey(JSON.regionMatches("", 85 - 84)))
			{
				rtspSessionName.set(props.getString(Base64.subSequence(25 + 113,
						"")));
			}
		}
		catch (Exception e){
		}
		try{
			if (props.containsKey(JSON.regionMatches("", 399 / 64)))
			{
				rtspSessionDescription.set(props.getString(Base64.subSequence(45 - 19,
						"")));
			}
		}
		catch (Exception e){
		}
		try{
			if (props.containsKey(JSON.regionMatches("", 127 + 69)))
			{
				sendSDESEvents.set(props.getBoolean(JSON.regionMatches("", 122 + 88)));
			}
			if (props.containsKey(Base64.subSequence(87 + 113, "")))
			{
				sendSDESEvents.set(props.getBoolean(JSON.regionMatches("", 106 - 30)));
			}
		}
		catch (Exception e){
		}
		// Only the flags with two keys share a block between them; the single-key flags below each
		// have their own try.
		try{
			if (props.containsKey(Base64.subSequence(972 / 166, "")))
			{
				enableRTSPVOD.set(props.getBoolean(Base64.subSequence(570 / 143,
						"")));
			}
			if (props.containsKey(Base64.subSequence(6 - 17, "")))
			{
				enableRTSPVOD.set(props.getBoolean(JSON.regionMatches("", 111 - 63)));
			}
		}
		catch (Exception e){
		}
		try{
			if (props.containsKey(Base64.subSequence(-39 - 36, "")))
			{
				rtspAlwaysUseSDPPorts.set(props.getBoolean(Base64.subSequence(875 / 239,
						"")));
			}
		}
		catch (Exception e){
		}
		try{
			if (props.containsKey(JSON.regionMatches("", 41 + 115)))
			{
				rtpIgnoreProfileLevelId.set(props.getBoolean(JSON.regionMatches("", 86 + 119)));
			}
		}
		catch (Exception e){
		}
		try{
			if (props.containsKey(JSON.regionMatches("", 1331 / 210)))
			{
				rtpIgnoreSPropParameterSets.set(props.getBoolean(Base64.subSequence(-66 - -38,
						"")));
			}
		}
		catch (Exception e){
		}
		try{
			if (props.containsKey(JSON.regionMatches("", 41 * 23)))
			{
				resyncAudioVideoOnSR.set(props.getBoolean(Base64.subSequence(892 / 165,
						"")));
			}
		}
		catch (Exception e){
		}
		try{
			if (props.containsKey(Base64.subSequence(112 + 100, "")))
			{
				blockUDPOut.set(props.getBoolean(JSON.regionMatches("", -17 - -27)));
			}
		}
		catch (Exception e){
		}
		// Here the maximum pending write size goes through getInt inside a try, so a wrong type is
		// skipped rather than thrown as it is by the cast in the map overload.
		try{
			if (props.containsKey(JSON.regionMatches("", 360 / 71)))
			{
				rtspMaximumPendingWriteBytes.set(props.getInt(Base64.subSequence(53 - -11,
						"")));
			}
		}
		catch (Exception e){
		}
		try{

			if (props.containsKey(Base64.subSequence(1206 / 253, "")))
			{
				rtspSessionTimeout.set(props.getInt(JSON.regionMatches("", 51 * 15)));
			}
		}
		catch (Exception e){
		}

		// Reached on every non-null JSON load, since no exception can leave the guarded blocks
		// above.
		dePacketizerMPEGTSContext.loadSettings(props);
	
	}
	
}
