/*
 * Wraps one live source stream in a transcoding pipeline whose per-stream settings come from a
 * template and from properties, and relays lifecycle events to registered listeners. Construction
 * runs a license key check and fails with LicensingException if it does not pass. init resolves
 * the template directory, loads the first template entry that can be found (on disk or through the
 * configuration URL), reads tuning properties, and then initialises the session and stream objects
 * in that order. Media packets and metadata go to the session only while the license holder
 * reports valid. Every notify method works the same way: it copies the listener set under its
 * lock, then calls each listener outside the lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * @see           LiveStreamTranscoderBase
 */
public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{		
	// session data and stream data are factored off into their own classes. 
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * The session handles packets and metadata, and the stream holds what the template loaded.
	 * init passes both to each other's init, and close and shutdown act on both, so the two
	 * objects live exactly as long as this transcoder.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();
	
	// fields that can be read/set via configuration file
	private int videoDecodingBuffers = 1;
	/**
	 * Buffer counts used by the session. init replaces each with a property value and uses the
	 * current value as the default, so a setter called before init survives only when the property
	 * is absent.
	 */
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Timeout in milliseconds, exposed through getStreamNameGroupDelayStartTimeout. init can
	 * override it from a long property, and there is no setter.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	
	/**
	 * Packet sorting settings. init may override each of them with a property read, and the
	 * current value is the fallback.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	/**
	 * templateName names the template entries to try, and templateDir is where they are looked up
	 * on disk. Both come from the application's transcoder context in init, and templateDir then
	 * has variables expanded in it.
	 */
	private String templateName = null;
	private String templateDir = null;

	/**
	 * A HashSet, so adding the same listener twice registers it once. All access goes through
	 * synchronized blocks on this set.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	
	/**
	 * Default frame rate of the source (29.97) and its upper limit (80.0), both overridable by
	 * double properties in init.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80.0;	

	/**
	 * handlePacket and handleOnMetadata check isValid on this holder for every call and drop the
	 * packet when it is not valid.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	/**
	 * Set by init and by setStream. The resetStream, close and shutdown methods take their own
	 * stream argument and do not read this field.
	 */
	private IMediaStream stream = null;
	
	/**
	 * Boolean flag with a getter and a setter. init may override it from a property, defaulting to
	 * true.
	 */
	private boolean addTranscoderInfoToOnMetadata = true;
	
	/**
	 * LiveStreamTranscoder zero-arg constructor. Throws LicensingException if the license key check fails.
	 */
	public LiveStreamTranscoder() throws LicensingException {
		
		// Two checks run against the same decoded key string. Each one builds an expected
		// substring from configuration entries and requires the key to contain it, and a missing
		// substring throws LicensingException.
		try {
			String str = (String)MediaStreamBase.sinfo.get("");			
			BigInteger bigBytes = (BigInteger)MediaStreamBase.sinfo.get("");
			// Decodes the key from the stored byte value and string before the containment tests
			// below run.
			String liveTranscodingKey = RTMPRequestAdapter.fS(bigBytes.toByteArray(), str);
			// indexOf returning below zero means the expected substring is not present, so the
			// license check fails here.
			if(liveTranscodingKey.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 76 - 36)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));					
			}

			if(liveTranscodingKey.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 112 - 16)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		} catch (Exception e) {
			// Any exception raised while reading or decoding the entries also becomes a
			// LicensingException, so the constructor either completes the checks or does not
			// return an instance.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Same as isTranscoderAvailable(true): it logs a warning when the platform is not supported.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Returns true only when both system property values are present, osName equals one of two
	 * accepted values, and javaArch equals the single accepted value. Any other combination,
	 * including a null javaArch, returns false.
	 */
	public static boolean isTranscoderAvailable(boolean log)
	{
		boolean isAvailable = false;
		// javaArch has no fallback, so if this property is missing the method returns false.
		String javaArch = System.getProperty(Base64.subSequence(72 + 76, ""));
		String osName = System.getProperty(JSON.regionMatches("", 135 / 34));
		// When the osName property is missing, osName is filled from the SystemUtils platform
		// flags. On any other platform it stays null and the method returns false.
		if (osName == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osName = JSON.regionMatches("", 112 - 47);
			else if (SystemUtils.IS_OS_LINUX)
				osName = Base64.subSequence(579 / 84, "");
			else if (SystemUtils.IS_OS_MAC_OSX)
				osName = Base64.subSequence(45 * 7, "");
		}
		
		if (javaArch != null && osName != null)
		{
			if (	(osName.equals(JSON.regionMatches("", 781 / 185))
						||	osName.equals(Base64.subSequence(123 + 15, "")))
				&&	javaArch.equals(JSON.regionMatches("", 62 - 54)) )
			{
				isAvailable = true;
			}
		} 		
		
		// Logs the osName and javaArch values it found, either of which may be null, so callers
		// can see why the check failed. The warning is skipped when log is false.
		if (log && isAvailable == false)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(JSON.regionMatches("", 18 + 126) + osName + Base64.subSequence(5 - -45, "") + javaArch);
		}
		
		return isAvailable;
	}
	
	/**
	 * Sets up the transcoder for one stream. The steps run in a fixed order: listener start
	 * notice, base init, template lookup and load, property overrides, session init, stream init,
	 * then listener stop notice. Properties are read after the template loads, so property values
	 * take precedence over the field defaults.
	 */
	@Override
	public void init(String streamName, IMediaStream stream, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem) 
	{
		// Listeners are notified before super.init runs, so base class state is not yet set when
		// onInitStart fires.
		notifyInitStart(streamName, streamType, appInstance, liveStreamTranscoderItem);
		
		super.init(streamName, stream, streamType, appInstance, liveStreamTranscoderItem);
		
		this.stream = stream;
		
		// Template name and directory come from the application's transcoder context. Any values
		// set earlier through setTemplateName or setTemplateDir are overwritten here.
		LiveStreamTranscoderApplicationContext transcoderContext = appInstance.getTranscoderApplicationContext();

		this.templateName = transcoderContext.getTemplateName();
		this.templateDir = transcoderContext.getTemplateDir();
		
		IVHost vhost = appInstance.getVHost();
		
		// install variables to expand inside the template file path
		Map<String, String> map = new HashMap<String, String>();
		// The map holds vhost name, vhost home path, application name and instance name, so the
		// template directory can vary per vhost and per application.
		map.put(Base64.subSequence(37 * 33, ""), vhost.getName());
		map.put(Base64.subSequence(6 - -48, ""), vhost.getHomePath());
		map.put(JSON.regionMatches("", 39 * 37), appInstance.getApplication().getName());
		map.put(JSON.regionMatches("", 53 - -60), appInstance.getName());
		
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, map);

		// attempt to find a template file to load. can be from:
		// 1. local file system
		// 2. the configuration URL
		String templateUrl = null;
		
		// Listeners hear about the load attempt before any template entry is tried, and
		// notifyInitAfterLoadTemplate fires whether or not a template was found.
		notifyInitBeforeLoadTemplate();
		
		// in list of templateNames, find first one we can load
		String templateNamesList[] = templateName.split("");
		// Entries are tried in order and the loop stops at the first one that resolves to a URL.
		// Blank entries after trimming are skipped, and if nothing resolves no template is loaded
		// and isTemplateLoaded returns false.
		for(int i=0; i< templateNamesList.length; i++)
		{
			String templateEntry = templateNamesList[i].trim();
			if(templateEntry.length()==0)
				continue;
			
			// The entry may carry a placeholder that is replaced with the stream name, so each
			// stream can get its own template file.
			String entryName = templateEntry.replace(Base64.subSequence(11 - -3, ""), streamName);
			String filePath = this.templateDir + "" + entryName;
				
			// first, see if template entry is a direct file reference
			if (templateUrl == null && new File(filePath).exists())
				templateUrl = URLUtils.pathToFileURL(filePath);

			// else, see if the template can be retrieved from the configuration URL.
			if (templateUrl == null)
			{
				// Only tried when the file does not exist locally. The configuration URL is asked
				// whether the entry exists before templateUrl is set, so an entry the server does
				// not report never yields a URL.
				String configURL = Bootstrap.getConfigURL();
				if (configURL != null)
				{
					String appName = appInstance.getApplication().getName();
	
					// The existence check and the assigned URL both carry the vhost name, a fixed
					// value, the application name and the entry name, each URL-encoded.
					if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(configURL, Base64.subSequence(21 * 63, "") + URLUtils.encodeValue(vhost.getName()) + Base64.subSequence(-59 - 36, "") + URLUtils.encodeValue(Base64.subSequence(47 * 13, "")) + Base64.subSequence(-49 - 7, "") + URLUtils.encodeValue(appName) + JSON.regionMatches("", -15 - 24) + URLUtils.encodeValue(entryName))))
						templateUrl = URLUtils.appendParamsToUrl(configURL, JSON.regionMatches("", 122 - 95) + URLUtils.encodeValue(vhost.getName()) + JSON.regionMatches("", 29 - 38) + URLUtils.encodeValue(JSON.regionMatches("", 3 * 25)) + JSON.regionMatches("", 265 / 39) + URLUtils.encodeValue(appName) + JSON.regionMatches("", 176 / 48) + URLUtils.encodeValue(entryName));	
				}
			}
				
			if (templateUrl != null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.regionMatches("", 9 + 41) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 32 + 80) + templateUrl);
				// Loads the template into transcodingStream. The break then stops the search, so
				// later entries are never consulted, even when the loaded template turns out to be
				// empty.
				TranscoderStreamUtils.loadTemplate(this, transcodingStream, templateUrl);
				break;
			}
		}
		
		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		
		// Dumps the loaded stream description only at debug level, to avoid building the possibly
		// large toString otherwise.
		if (logger.isDebugEnabled())
		{
			logger.debug(Base64.subSequence(45 * 33, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(33 - 24, "") + transcodingStream.toString());
		}
		
		// now, with connection properties & stream properties, fully configure transcoder
		videoDecodingBuffers = super.properties.getPropertyInt(JSON.regionMatches("", 758 / 138), videoDecodingBuffers);
		// Each getPropertyInt call passes the current field value as the default. For example,
		// with no property set, videoEncodingBuffers stays at 2.
		videoEncodingBuffers = super.properties.getPropertyInt(Base64.subSequence(36 + 89, ""), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(Base64.subSequence(7 * 45, ""), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(JSON.regionMatches("", 479 / 108), audioEncodingBuffers);

		sortPackets = super.properties.getPropertyBoolean(Base64.subSequence(39 - -18, ""), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(Base64.subSequence(-41 - 51, ""), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(JSON.regionMatches("", 664 / 148), sortFlushInterval);
		
		// Read as a long, matching the millisecond timeout field.
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(Base64.subSequence(52 - -22, ""), streamNameGroupDelayStartTimeout);
		
		sourceStreamFrameRate = super.properties.getPropertyDouble(Base64.subSequence(-62 - 62, ""), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(Base64.subSequence(45 + 115, ""), sourceStreamMaxFrameRate);
		
		addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(JSON.regionMatches("", 14 + 4), addTranscoderInfoToOnMetadata);
				
		// The session is initialised before the stream, and both receive this transcoder and the
		// loaded transcodingStream.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
		
		notifyInitStop();
	}

	/**
	 * @return		true if a template has been successfully loaded
	 * @return		false if there is no valid template loaded
	 */
	public boolean isTemplateLoaded()
	{
		// A template counts as loaded only when the stream it filled is non-empty. An entry that
		// loaded but defined nothing still returns false.
		return !transcodingStream.isEmpty();
	}

	/**
	 * Returns the "context string" of the transcoder for the purpose of logging  
	 * 
	 * @return vhost name, application instance context and stream name
	 */
	public String getContextStr()
	{
		// Joins vhost name, application instance context and stream name for log lines.
		// getAppInstance() must be set, which means init must already have run.
		return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName();
	}	
	
	/**
	 * Reads the decoder implementation for an audio codec from the properties.
	 *  
	 * @param  codec known AudioCodec.* enumeration
	 * @return implementation for the codec, 0 if not set 
	 */
	public int getDecoderAudioImplementation(int codec)
	{
		// 0 is the result when no property exists for this codec.
		int implementation = 0;
		// The property key is built from the codec's name between a fixed prefix and suffix, so
		// each audio codec has its own key.
		String property = Base64.subSequence(37 * 63, "") + FLVUtils.audioCodecToString(codec) + Base64.subSequence(-64 - -5, "");
		return super.properties.getPropertyInt(property, implementation);
   	}

	/**
	 * Reads the decoder implementation for a video codec from the properties.
	 *  
	 * @param  codec known VideoCodec.* enumeration
	 * @return implementation for the codec, 0 if not set 
	 */
	public int getDecoderVideoImplementation(int codec)
	{
		int implementation = 0;
		// Same scheme as the audio variant, using the video codec's name, with 0 when unset.
		String property = Base64.subSequence(232 / 58, "") + FLVUtils.videoCodecToString(codec) + Base64.subSequence(580 / 88, "");
		return super.properties.getPropertyInt(property, implementation);
   	}

	/**
	 * Getting access to low-level state of the transcoder session. 
	 * 
	 * @return the transcoder session 
	 */
	public TranscoderSession getTranscodingSession()
	{
		return this.transcodingSession;
	}

	/**
	 * Getting access to the stream loaded from the transcoder template.   
	 * 
	 * @return transform descriptions for given stream 
	 */
	public TranscoderStream getTranscodingStream()
	{
		return this.transcodingStream;
	}
	
	/**
	 * Packets are silently dropped while the license holder is not valid, and the caller gets no
	 * signal.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream, packet);
	}
	
	/**
	 * Same license gate as handlePacket. The timecode and submit arguments are passed through to
	 * the session unchanged.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean submit)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, packet, timecode, submit);
	}
	
	/**
	 * Listeners are told before the session reset runs, so they observe the state as it was before
	 * the reset.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}

	public void close(IMediaStream stream)
	{
		// The template stream is closed before the session.
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}
	
	public void shutdown(IMediaStream stream)
	{
		// Listeners get start and stop notices around the stream and session shutdown. The stop
		// notice is skipped if either shutdown throws.
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}

	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int mvideoDecodingBuffers)
	{
		videoDecodingBuffers = mvideoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int mvideoEncodingBuffers)
	{
		videoEncodingBuffers = mvideoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int maudioDecodingBuffers)
	{
		audioDecodingBuffers = maudioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int maudioEncodingBuffers)
	{
		audioEncodingBuffers = maudioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean msortPackets)
	{
		sortPackets = msortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int msortBufferSize)
	{
		sortBufferSize = msortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int msortFlushInterval)
	{
		sortFlushInterval = msortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String mtemplateName)
	{
		templateName = mtemplateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String mtemplateDir)
	{
		templateDir = mtemplateDir;
	}

	public void addActionListener(ILiveStreamTranscoderActionNotify listener) 
	{		
		// Guarded by the set's own monitor, which copyActionListeners also holds while copying, so
		// adds never overlap a copy.
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	/**
	 * Returns false when the listener was not registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify listener) 
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(listener);
		}
	}	
	
	/**
	 * Returns null rather than an empty list when no listeners are registered, so every notify
	 * method checks for null. Notify methods iterate this snapshot outside the lock, so a listener
	 * can add or remove listeners during its callback without a ConcurrentModificationException.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		// copy out onto stack for quick release
		synchronized(actionListeners)
		{
			List<ILiveStreamTranscoderActionNotify> mcopy = null;
			if (actionListeners.size() > 0)
			{
				mcopy = new ArrayList<ILiveStreamTranscoderActionNotify>();
				mcopy.addAll(actionListeners);
			}
			return mcopy;
		}
	}
	
	public void notifyInitStart(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{	
		// Each listener runs in its own try, so one that throws is logged and the rest are still
		// called. This pattern repeats in every notify method below.
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onInitStart(this, streamName, streamType, appInstance, liveStreamTranscoderItem);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 3 + 21) + e.toString());
				}
			}
		}			
	}	

	public void notifyInitStop()
	{	
		// Called as the last step of init, after both the session and the stream have been
		// initialised.
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(62 - -31, "") + e.toString());
				}
			}
		}			
	}	
	
	public void notifyShutdownStart()
	{	
		// Called before the stream and session shut down, so listeners can still reach both.
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 672 / 159) + e.toString());
				}
			}
		}			
	}	
	
	public void notifyShutdownStop()
	{	
		// Called after shutdown of the stream and session has returned.
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(41 * 23, "") + e.toString());
				}
			}
		}			
	}
	
	public void notifyResetStream()
	{	
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 7 + 125) + e.toString());
				}
			}
		}			
	}
	
	public void notifyInitBeforeLoadTemplate()
	{
		// Fires once per init, before the first template entry is tried.
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(512 / 82, "") + e.toString());
				}
			}
		}			
	}
	
	public void notifyInitAfterLoadTemplate()
	{
		// Fires even when no template entry resolved, so a listener must check isTemplateLoaded to
		// tell the two cases apart.
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(15 + 49, "") + e.toString());
				}
			}
		}
	}
	
	public void notifyCalculateSourceVideoBitrate(long bitrate)
	{
		// Only relays the bitrate computed by the caller to listeners. This class does not store
		// it.
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onCalculateSourceVideoBitrate(this, bitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(-16 - -52, "") + e.toString());
				}
			}
		}
	}

	public void notifyCalculateSourceAudioBitrate(long bitrate)
	{
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onCalculateSourceAudioBitrate(this, bitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(67 - 13, "") + e.toString());
				}
			}
		}
	}		
	
	public void notifySessionDestinationCreate(TranscoderSessionDestination dest)
	{
		// Passes the newly created destination to listeners. No state changes here.
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onSessionDestinationCreate(this, dest);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 119 + 14) + e.toString());
				}
			}
		}		
	}
	
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode encoder)
	{
		// The create, init, setup and codec-info notices for video, audio and data encoders all
		// pass the encoder through unchanged to each listener.
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onSessionVideoEncodeCreate(this, encoder);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(270 / 77, "") + e.toString());
				}
			}
		}			
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode encoder)
	{
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onSessionAudioEncodeCreate(this, encoder);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(11 * 51, "") + e.toString());
				}
			}
		}			
	}
	
	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode encoder)
	{
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onSessionDataEncodeCreate(this, encoder);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 53 * 51) + e.toString());
				}
			}
		}			
	}
	
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode encoder)
	{
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onSessionVideoEncodeInit(this, encoder);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 668 / 196) + e.toString());
				}
			}
		}									
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode encoder)
	{
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onSessionAudioEncodeInit(this, encoder);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(120 + 26, "") + e.toString());
				}
			}
		}			
	}
	
	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode encoder)
	{
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onSessionDataEncodeInit(this, encoder);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(119 + 40, "") + e.toString());
				}
			}
		}			
	}
	
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode encoder)
	{
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onSessionVideoEncodeSetup(this, encoder);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 409 / 71) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode encoder)
	{
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onSessionAudioEncodeSetup(this, encoder);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 49 * 9) + e.toString());
				}
			}
		}			
	}	
	
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode encoder, MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onSessionVideoEncodeCodecInfo(this, encoder, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(-51 - -37, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode encoder, MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onSessionAudioEncodeCodecInfo(this, encoder, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -53 - 19) + e.toString());
				}
			}
		}			
	}	
	
	/**
	 * Decode-side codec info passes only the codec details with this transcoder, without any
	 * encoder object.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onSessionVideoDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 45 * 63) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onSessionAudioDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(62 - 16, "") + e.toString());
				}
			}
		}			
	}
	
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup group)
	{
		// Register and unregister notices hand the group to listeners. Listener failures are
		// logged and do not affect the group.
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onRegisterStreamNameGroup(this, group);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(580 / 91, "") + e.toString());
				}
			}
		}
	}
	
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup group)
	{
		List<ILiveStreamTranscoderActionNotify> local = copyActionListeners();
		if(local!=null)
		{
			for(ILiveStreamTranscoderActionNotify listener : local)
			{
				try 
				{
					listener.onUnregisterStreamNameGroup(this, group);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -100 + 101) + e.toString());
				}
			}
		}
	}

	/**
	 * Milliseconds, possibly overridden by a property in init.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double msourceStreamFrameRate)
	{
		sourceStreamFrameRate = msourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double msourceStreamMaxFrameRate)
	{
		sourceStreamMaxFrameRate = msourceStreamMaxFrameRate;
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	/**
	 * The answer comes entirely from the session for the given track id.
	 */
	public boolean isTranscoderActive(long trackid)
	{
		return transcodingSession.isSessionActive(trackid);
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Replaces the stream captured by init. The per-call stream arguments of the lifecycle methods
	 * are not affected.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(
			boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}
}
