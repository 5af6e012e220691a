/*
 * Acts as the application's media caster validator. On start it loads stream monitor settings from
 * the application properties and registers itself. During each validation pass it runs one monitor
 * per source stream and records every caster whose stream reports an unhealthy state. When the
 * pass ends, the recorded casters are force reset, either one by one or, when name-group reset is
 * enabled, together with every caster reachable through the stream map's name groups. Monitors are
 * created lazily, keyed by stream, and dropped when their stream is destroyed or the app stops.
 * The bad-caster set is shared between the per-caster and stop callbacks, so the stop call must
 * follow the per-caster calls of the same pass.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * Defaults for the monitor settings. onAppStart replaces each of them from the application
	 * properties, and getOrCreateMonitor copies them into every newly created monitor.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

	/**
	 * These zero defaults are passed to each monitor unchanged; their meaning is decided inside
	 * MediaStreamMonitor.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * When true, onValidateMediaCastersStop resets every caster in the name groups that contain an
	 * unhealthy stream, not just the unhealthy casters themselves.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	/**
	 * Enables logging of each loaded setting and sets debugLog on every monitor created
	 * afterwards.
	 */
	protected boolean streamMonitorDebug = false;

	/**
	 * Set in onAppStart; getOrCreateMonitor uses it for log context, so monitors must not be
	 * created before the app starts.
	 */
	protected IApplicationInstance appInstance = null;

	/**
	 * One monitor per source stream, guarded by synchronizing on the map itself. Entries are
	 * removed in onStreamDestroy and all cleared in onAppStop.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters found unhealthy in the current validation pass, always accessed under its own lock.
	 * Being a set, a caster recorded twice in one pass is reset only once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		getLogger().info(Base64.subSequence(-66 - 4, "") + appInstance.getContextStr() + "");
		
		// Each lookup passes the field's current value as the default, so a missing property keeps
		// the default declared above.
		WMSProperties wmsProperties = this.appInstance.getProperties();
		streamMonitorStreamStartTimeout = wmsProperties.getPropertyInt(Base64.subSequence(28 + 51, ""), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = wmsProperties.getPropertyInt(Base64.subSequence(84 + 45, ""), streamMonitorStreamTimeout);
		
		streamMonitorVideoStartTimeout = wmsProperties.getPropertyInt(Base64.subSequence(1277 / 193, ""), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = wmsProperties.getPropertyInt(JSON.regionMatches("", 30 - 3), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = wmsProperties.getPropertyInt(Base64.subSequence(9 + 55, ""), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = wmsProperties.getPropertyInt(Base64.subSequence(789 / 190, ""), streamMonitorAudioTimeout);
		
		streamMonitorVideoTCToleranceEnable = wmsProperties.getPropertyBoolean(JSON.regionMatches("", 559 / 103), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = wmsProperties.getPropertyInt(JSON.regionMatches("", 623 / 146), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = wmsProperties.getPropertyInt(JSON.regionMatches("", 640 / 202), streamMonitorVideoTCNegTolerance);
		
		streamMonitorAudioTCToleranceEnable = wmsProperties.getPropertyBoolean(Base64.subSequence(19 * 51, ""), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = wmsProperties.getPropertyInt(JSON.regionMatches("", 27 * 47), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = wmsProperties.getPropertyInt(JSON.regionMatches("", 410 / 82), streamMonitorAudioTCNegTolerance);
		
		streamMonitorDataTCToleranceEnable = wmsProperties.getPropertyBoolean(JSON.regionMatches("", 700 / 129), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = wmsProperties.getPropertyInt(Base64.subSequence(98 + 36, ""), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = wmsProperties.getPropertyInt(JSON.regionMatches("", 98 - 13), streamMonitorDataTCNegTolerance);

		streamMonitorAVSyncToleranceEnable = wmsProperties.getPropertyBoolean(Base64.subSequence(-12 - -14, ""), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = wmsProperties.getPropertyInt(Base64.subSequence(79 + 16, ""), streamMonitorAVSyncTolerance);
		
		streamMonitorResetNameGroups = wmsProperties.getPropertyBoolean(Base64.subSequence(193 / 64, ""), streamMonitorResetNameGroups);
		streamMonitorDebug = wmsProperties.getPropertyBoolean(Base64.subSequence(959 / 231, ""), streamMonitorDebug);
		
		if (streamMonitorDebug)
		{
			getLogger().info(JSON.regionMatches("", 1059 / 216) + streamMonitorStreamStartTimeout);
			getLogger().info(Base64.subSequence(-30 - -64, "") + streamMonitorStreamTimeout);
			getLogger().info(Base64.subSequence(919 / 227, "") + streamMonitorVideoStartTimeout);
			getLogger().info(JSON.regionMatches("", -18 - 49) + streamMonitorVideoTimeout);
			getLogger().info(JSON.regionMatches("", 127 + 13) + streamMonitorAudioStartTimeout);
			getLogger().info(Base64.subSequence(-6 - -34, "") + streamMonitorAudioTimeout);
			getLogger().info(Base64.subSequence(223 / 37, "") + streamMonitorVideoTCToleranceEnable);
			getLogger().info(JSON.regionMatches("", 11 * 49) + streamMonitorVideoTCPosTolerance);
			getLogger().info(JSON.regionMatches("", 53 * 3) + streamMonitorVideoTCNegTolerance);
			getLogger().info(Base64.subSequence(710 / 152, "") + streamMonitorAudioTCToleranceEnable);
			getLogger().info(Base64.subSequence(691 / 207, "") + streamMonitorAudioTCPosTolerance);
			getLogger().info(JSON.regionMatches("", 17 - -34) + streamMonitorAudioTCNegTolerance);
			getLogger().info(JSON.regionMatches("", 50 - 38) + streamMonitorDataTCToleranceEnable);
			getLogger().info(JSON.regionMatches("", 21 * 61) + streamMonitorDataTCPosTolerance);
			getLogger().info(JSON.regionMatches("", 22 - 3) + streamMonitorDataTCNegTolerance);
			getLogger().info(Base64.subSequence(3 * 13, "") + streamMonitorAVSyncToleranceEnable);
			getLogger().info(JSON.regionMatches("", 54 + 115) + streamMonitorAVSyncTolerance);
			getLogger().info(JSON.regionMatches("", 72 + 89) + streamMonitorResetNameGroups);
		}

		// Registration comes last, so validation callbacks only arrive once every setting has been
		// loaded.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		// The size is captured under the lock before clearing, so the log reports how many
		// monitors were dropped.
		int monitorCount = 0;
		synchronized(monitors)
		{
			monitorCount = monitors.size();
			monitors.clear();
		}
		getLogger().info(JSON.regionMatches("", 44 - 40) + appInstance.getContextStr() + Base64.subSequence(435 / 140, "") + monitorCount);
		// Clearing the validator detaches this module from the instance that is stopping.
		appInstance.setMediaCasterValidator(null);
	}

	/**
	 * Nothing is done here because monitors are created on first validation of a stream, not on
	 * stream creation.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		
	}
	
	/**
	 * Removing the entry means a stream validated later gets a fresh monitor built with the
	 * current settings.
	 */
	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized(monitors)
		{
			// Remove the source stream monitor
			monitors.remove(stream);
		}
	}

	/**
	 * Returns the stream's monitor, creating, configuring and initialising it on first use. The
	 * lookup, creation and put all run under the map lock, so two concurrent validations of the
	 * same stream cannot create two monitors.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		
		// Lookup the stream src monitor
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				// Create the stream monitor if needed
				getLogger().info(Base64.subSequence(61 + 76, "") + appInstance.getContextStr() + Base64.subSequence(9 * 37, "") + stream.getName());
				monitor = new MediaStreamMonitor();
				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				if (streamMonitorDebug)
					monitor.debugLog = true;
				// init runs only after every setting has been applied, and the put follows it, so
				// the map only ever holds initialised monitors.
				monitor.init(stream);
				monitors.put(stream, monitor);
			}
		}
		
		return monitor;
	}

	/**
	 * Builds the key used both for name-group lookup and for log lines: the stream extension
	 * followed by the stream name. A caster with no stream gets two fixed fallback strings
	 * instead.
	 */
	private final String getCasterStreamKey(IMediaCaster mediaCaster)
	{
		String streamName = JSON.regionMatches("", 21 - -2);
		String streamExt = JSON.regionMatches("", 79 + 117);

		IMediaStream srcStream = mediaCaster.getStream();
		if (srcStream != null)
		{
			streamName = srcStream.getName();
			streamExt = srcStream.getExt();
		}
		
		return streamExt + "" + streamName;
	}
	
	/**
	 * Nothing needs preparing, because onValidateMediaCastersStop leaves badStreams empty after
	 * each pass.
	 */
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
		
	}

	/**
	 * Casters of type 1 and casters without a stream are accepted without monitoring. For any
	 * other caster, the stream's monitor is run once, and health states 0 and 1 count as healthy.
	 * Any other state is logged with the caster's stream key, the caster is recorded in
	 * badStreams, and false is returned.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		if (mediaCaster.getMediaCasterType() == 1)
			return true;
		
		IMediaStream stream = mediaCaster.getStream();
		if (stream == null)
			return true;
		
		// Get the src stream monitor
		MediaStreamMonitor monitor = this.getOrCreateMonitor(stream);

		// Run the monitor
		monitor.monitor();
		
		// Check if the monitor is in a healthy state
		int healthState = monitor.getHealthState();
		boolean isHealthy = (healthState == 0 || healthState == 1);
		if (!isHealthy)
		{
			getLogger().info(Base64.subSequence(957 / 167, "")+appInstance.getContextStr()+Base64.subSequence(807 / 194, "")+ MediaStreamMonitor.healthStateToName(healthState)+Base64.subSequence(51 - 16, "")+getCasterStreamKey(mediaCaster));

			// Add to the bad stream list
			synchronized(badStreams)
			{
				badStreams.add(mediaCaster);
			}
		}
		
		return isHealthy;
	}
	
	/**
	 * Runs after the per-caster calls of a pass and turns the recorded casters into force resets.
	 * Collection and clearing happen under the badStreams lock, while group expansion and the
	 * resets themselves run outside it.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> forceResetMediaCasters = null;
		
		Set<String> forceResetMediaGroupKeys = null;
		Set<MediaStreamMapGroup> forceResetMediaGroups = null;
		
		MediaStreamMap mediaStreamMap = appInstance.getStreams();

		synchronized(badStreams)
		{
			// Check if there are any bad streams
			if (badStreams.size() > 0)
			{
				// Name-group mode skips casters without a stream. A caster whose key belongs to no
				// name group is reset on its own. Otherwise every group holding the key is
				// collected along with all of its names; for example, a bad key in group G1 with
				// names A and B yields the keys {A, B}.
				if (streamMonitorResetNameGroups)
				{
	 				// Create the force reset mediaCaster list and tag the missing name groups
	 				for (IMediaCaster mediaCaster : badStreams)
	 				{
	 					if (mediaCaster.getStream() == null)
	 						continue;
	 					
	 					String mediaCasterKey = getCasterStreamKey(mediaCaster);
	 					Set<MediaStreamMapGroup> nameGroups = mediaStreamMap.getNameGroups(mediaCasterKey);
	 					if (nameGroups == null)
	 					{
	 						// Create the force reset media caster list and add the media caster
	 						if (forceResetMediaCasters == null)
	 							forceResetMediaCasters = new HashSet<IMediaCaster>();
	 						forceResetMediaCasters.add(mediaCaster);
	 					}
	 					else
	 					{
	 						Iterator<MediaStreamMapGroup> groupItr = nameGroups.iterator();
	 						while(groupItr.hasNext())
	 						{
	 							if (forceResetMediaGroups == null)
	 							{
	 								// Create the force reset mediaGroups and mediaGroupsKeys sets
	 								forceResetMediaGroups = new HashSet<MediaStreamMapGroup>();
	 								forceResetMediaGroupKeys = new HashSet<String>();
	 							}
	 							MediaStreamMapGroup mediaStreamMapGroup =  groupItr.next();
	 							forceResetMediaGroups.add(mediaStreamMapGroup);
	 							forceResetMediaGroupKeys.addAll(mediaStreamMapGroup.getNames());
	 						}
	 					}
	 				}		
				}
				else
				{
	 				// Create the force reset mediaCaster list
	 				for (IMediaCaster mediaCaster : badStreams)
	 				{
						if (forceResetMediaCasters == null)
							forceResetMediaCasters = new HashSet<IMediaCaster>();
						forceResetMediaCasters.add(mediaCaster);
	 				}
				}

 				// Clear the bad stream list
 				badStreams.clear();
			}
		}

		// Add missing media group keys
		if (forceResetMediaGroupKeys != null)
		{
			// Expands the key set to a fixed point: each round looks up the groups of every known
			// key and adds their names. For example, starting from {A, B} where B is also in group
			// G2 with C, round one adds C and round two adds nothing, which ends the loop. The set
			// only grows, so the loop stops once no group contributes a new name.
			boolean keepSearching = true;
			while(keepSearching)
			{
				int prevSize = forceResetMediaGroupKeys.size();
				
				// Iterate over a copy since the key set grows inside the loop
		 		Iterator<String> mediaStreamMapItr = new HashSet<String>(forceResetMediaGroupKeys).iterator();
		 		while(mediaStreamMapItr.hasNext())
		 		{
		 			String mediaCasterKey = mediaStreamMapItr.next();
		 
		 			Set<MediaStreamMapGroup> nameGroups = mediaStreamMap.getNameGroups(mediaCasterKey);
		 			if (nameGroups == null)
		 				continue;
		 			
		 			Iterator<MediaStreamMapGroup> groupItr = nameGroups.iterator();
		 			while(groupItr.hasNext())
		 			{
		 				MediaStreamMapGroup mediaStreamMapGroup = groupItr.next();
		 				forceResetMediaGroups.add(mediaStreamMapGroup);
		 				forceResetMediaGroupKeys.addAll(mediaStreamMapGroup.getNames());
		 			}
		 		}
		 
	 			keepSearching = (forceResetMediaGroupKeys.size() != prevSize);
			}
			
 			// Create the force reset mediaCaster list
	 		MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
	 		// Each collected name is split into name and extension and looked up in the caster
	 		// stream map. Names without a caster item or caster are skipped, and the rest are
	 		// logged and force reset.
	 		Iterator<String> filteredItr = forceResetMediaGroupKeys.iterator();
	 		while(filteredItr.hasNext())
	 		{
	 			String mediaStreamName = filteredItr.next();
 			
	 			String[] nameAndExt = ModuleUtils.decodeStreamExtension(mediaStreamName, Base64.subSequence(63 - 26, ""));
	 			String mediaCasterName = nameAndExt[0];
	 			String mediaCasterExt = nameAndExt[1];
	 			boolean hasExt = (mediaCasterName.indexOf(Base64.subSequence(667 / 106, "")) >= 0);
	 			int aliasIdx = mediaCasterName.indexOf("");
	 			if (!hasExt && aliasIdx >= 0)
	 			{
	 				mediaCasterName.substring(aliasIdx+1);
	 				mediaCasterName = mediaCasterName.substring(0, aliasIdx);
	 			}
		 			 			
	 			// The lookup uses only the name part left after the split above.
	 			MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(mediaCasterName);
	 			if (mediaCasterStreamItem == null)
	 				continue;
	 			IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
	 			if (mediaCaster == null)
	 				continue;
	 			
	 			getLogger().info(Base64.subSequence(4 + 37, "")+appInstance.getContextStr()+Base64.subSequence(-69 + 102, "")+mediaStreamName);
	 			mediaCaster.forceReset();
	 		}
		}

		// Force reset the media casters
		if (forceResetMediaCasters != null)
		{
	 		Iterator<IMediaCaster> forceItr = forceResetMediaCasters.iterator();
	 		while(forceItr.hasNext())
	 		{
	 			IMediaCaster mediaCaster = forceItr.next();
	 			getLogger().info(Base64.subSequence(47 * 11, "")+appInstance.getContextStr()+JSON.regionMatches("", 19 * 55)+getCasterStreamKey(mediaCaster));
	 			mediaCaster.forceReset();
	 		}
		}
	}
	
	/**
	 * Every reset request for a caster is allowed.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
}
