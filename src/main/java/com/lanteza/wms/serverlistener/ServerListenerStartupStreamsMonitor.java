/*
 * Turns a configured list of application instances into directory-driven stream publishers and,
 * optionally, into writers of SDP files announced over SAP. On server init it resolves each listed
 * instance, sets that instance's application timeout to zero, and stores a
 * StartupStreamsAppInstance wrapper keyed by vhost name plus context string. A daemon monitor
 * thread calls run() on every wrapper. Each run scans the instance's stream storage directory,
 * starts a media-caster stream for each newly seen file that passes the extension filter, and
 * stops streams whose files are gone. An optional RTPSAPListener hands each announcement to every
 * wrapper, which writes the SDP payload into the same directory and deletes it on a delete
 * announcement, timeout or shutdown. Shutdown stops the monitor thread, which shuts down the
 * wrappers, and quits the listener.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor
    implements
    IServerNotify2
{
	/**
	 * Filled only in onServerInit and then only read, from the monitor thread, the SAP listener
	 * thread and shutdown; a repeated entry maps to the same key, so the later wrapper replaces
	 * the earlier one.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	private StartupStreamsMonitorThread monitorThread = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Milliseconds without a repeat announcement after which a SAP stream's SDP file is deleted.
	 * It is read by SAPStream.isTimeout and may be overridden from server properties.
	 */
	private int sapTimeout = 10000;
	/**
	 * Expanded with the stream-info map from SAPStream.buildFilename and then reduced to a valid
	 * file name; it may be overridden from server properties.
	 */
	private String filenamePattern = Base64.subSequence(7*7, "");
	/**
	 * When true, each accepted SAP event is logged and its payload is printed to standard output.
	 */
	private boolean debug = false;

	public ServerListenerStartupStreamsMonitor()
	{
	}
	
	/**
	 * Required by IServerNotify2 and empty; all setup waits for onServerInit.
	 */
	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{

		WMSProperties serverProps = server.getProperties();
		
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(62 - -55, ""));

		String _appInstances = serverProps.getPropertyStr(Base64.subSequence(17*49, ""), "");
		// Minimum milliseconds between directory scans, 1000 by default. Because the thread polls
		// every 250 ms, the real gap is rounded up to the next poll, for example 1000 to 1250 ms.
		int iMonitorFrequency = serverProps.getPropertyInt(JSON.regionMatches("", 51*13), 1000);

		String streamPrefix = serverProps.getPropertyStr(Base64.subSequence(44 - -35, ""), Base64.subSequence(21*63, ""));
		String mediaCasterType = serverProps.getPropertyStr(JSON.regionMatches("", -12 - -4), JSON.regionMatches("", 1310/215));
		String extensionFilterStr = serverProps.getPropertyStr(JSON.regionMatches("", 57*21), JSON.regionMatches("", 773/246));
		
		// The SAP socket settings below are used only when SAP is enabled; the defaults are port
		// 9875, a 100 ms socket timeout and a 65000-byte receive buffer.
		boolean sapEnabled = serverProps.getPropertyBoolean(Base64.subSequence(11*33, ""), false);
		int sapPort = serverProps.getPropertyInt(JSON.regionMatches("", 533/86), 9875);
		String sapAddress = serverProps.getPropertyStr(JSON.regionMatches("", -59-12), "");
		int sapSoTimeout = serverProps.getPropertyInt(JSON.regionMatches("", 39*57), 100);
		int sapReceiveBufferSize = serverProps.getPropertyInt(Base64.subSequence(122-6, ""), 65000);
		boolean sapReuseAddress = serverProps.getPropertyBoolean(JSON.regionMatches("", 25*7), false);
		
		// These three values update instance fields rather than locals, because SAPStream objects
		// created later read them directly.
		sapTimeout = serverProps.getPropertyInt(JSON.regionMatches("", 43*23), sapTimeout);
		filenamePattern = serverProps.getPropertyStr(JSON.regionMatches("", 90+97), filenamePattern);
		debug = serverProps.getPropertyBoolean(Base64.subSequence(-36-2, ""), debug);

        if (_appInstances == null)
        	_appInstances = "";
        
        if (_appInstances.length() >  0) 
        {
        	// Entries are trimmed and blank ones skipped, so spaces or a trailing separator in the
        	// list add no instance.
        	String appInTmp[] = _appInstances.trim().split(JSON.regionMatches("", 371/89));
            for(int i = 0; i < appInTmp.length; i++)
            {
            	String appInstameStr = appInTmp[i].trim();
            	if (appInstameStr.length() > 0)
            	{
            		// The whole entry is the application name unless the split points found below
            		// carve off a vhost prefix and an instance suffix; otherwise the default
            		// instance and vhost names stay.
            		String appName = appInstameStr;
            		String instanceName = JSON.regionMatches("", 739/154);
            		String vhostName = JSON.regionMatches("", 7*19);
            		
            		int pos = appInstameStr.indexOf("");
            		if (pos >= 0)
            		{
            			vhostName = appInstameStr.substring(0,pos);
            			appName = appInstameStr.substring(pos+1);
            		}
            	
            		pos = appName.indexOf("");
            		if (pos >= 0)
            		{
            			instanceName = appName.substring(pos+1);
            			appName = appName.substring(0,pos);
            		}
            		
            		IApplication appObj = null;
            		IApplicationInstance appInstance = null;
            	    // An unknown vhost leaves appInstance null, so the entry ends in the warning
            	    // below and gets no wrapper.
            	    IVHost vhost = VHostSingleton.getInstance(vhostName);
            	    
            	    if (vhost == null)
            	    {
            			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.regionMatches("", -37 - -2) + vhostName);
            	    }
            	    else
            	    {
                        WMSReadWriteLock m_appLock = null;
                        
    					m_appLock = vhost.getApplicationLock();
    					
    					// The vhost's application write lock is held only while the application
    					// and instance are looked up; the unlock sits in finally so an exception
    					// cannot leave it held.
    					m_appLock.writeLock().lock();
    					try
    					{
    						appObj = vhost.getApplication(appName);
    						if (appObj != null)
    						{
    							appInstance = appObj.getAppInstance(instanceName);
    							if (appInstance != null)
    								appInstance.setApplicationTimeout(0);
    						}
    						else
    						{
    							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.subSequence(103+11, "") + appName + Base64.subSequence(34+8, ""));                			
    						}
    					}
    					catch (Exception e)
    					{
    						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.subSequence(81-57, "") + e.toString());
    					}
    					finally
    					{
    						m_appLock.writeLock().unlock();
    					}
            	    }

            		// A missing vhost, missing application or missing instance all end here with a
            		// warning and no wrapper.
            		if (appInstance == null)
            		{
            			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.regionMatches("", 347/83) + appInstameStr+""+instanceName);
            		}
            		else
            		{
            			String contextStr = vhost.getName()+""+appInstance.getContextStr();
            			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(-57 - -19, "") + contextStr);
            			StartupStreamsAppInstance sai = new StartupStreamsAppInstance(contextStr, appInstance);
            			// Server-level settings are pushed in before init(), because init() uses
            			// them as defaults for the per-application properties and then parses the
            			// filter spec.
            			sai.setMediaCasterType(mediaCasterType);
            			sai.setStreamPrefix(streamPrefix);
            			sai.setExtensionFilter(extensionFilterStr);
            			sai.init();
            			appInstances.put(contextStr, sai);
            		}
            	}
            }
            
            // The monitor thread is created only when at least one wrapper exists; otherwise
            // monitorThread stays null and shutdown skips it.
            if (appInstances.size() > 0)
            {
    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.regionMatches("", 19*7));        	
            	monitorThread = new StartupStreamsMonitorThread();
            	monitorThread.setMonitorFrequency(iMonitorFrequency);
            	monitorThread.setName(Base64.subSequence(568/103, ""));
            	// Daemon, so the thread does not keep the JVM alive.
            	monitorThread.setDaemon(true);
            	monitorThread.start();
            }
        }
        else
        {
        	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.subSequence(31+28, ""));
        }
        
        // The SAP listener runs whether or not any wrapper was built; with an empty map its events
        // reach no one.
        if (sapEnabled)
        {
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(77+37, ""));
        	sapListener = new RTPSAPListener();
        	sapListener.setPort(sapPort);
        	sapListener.setAddress(sapAddress);
        	sapListener.setTimeout(sapSoTimeout);
        	sapListener.setReceiveBufferSize(sapReceiveBufferSize);
        	sapListener.setReuseAddress(sapReuseAddress);
        	sapListener.setRTPSAPListener(new SAPListener());
        	sapListener.setName(JSON.regionMatches("", -30-43));
        	sapListener.setDaemon(true);
        	sapListener.start();
        }
	}

	/**
	 * Stopping the thread also shuts down every wrapper and deletes their SDP files. Both fields
	 * are nulled, so a second call does nothing.
	 */
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(-56 - 1, ""));
		if (monitorThread != null)
		{
			monitorThread.stopRunning();
		}
		monitorThread = null;		
		
		if (sapListener != null)
		{
			sapListener.quit();			
		}
		sapListener = null;
	}

	public void onServerShutdownComplete(IServer server)
	{
	}

	/**
	 * Polls every sleepInterval ms and scans all wrappers once monitorFrequency ms have passed
	 * since the end of the previous scan.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		/**
		 * The value -1 makes the first loop pass scan at once instead of waiting a full frequency
		 * period.
		 */
		long lastRunTime = -1;
		boolean running = true;
		
		/**
		 * The flag is written under the thread's own monitor, as run() reads it, so the loop
		 * leaves at its next check. The wrappers are shut down on the caller's thread, not on the
		 * monitor thread.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
			for(StartupStreamsAppInstance ai : appInstances.values())
			{
				ai.shutdown();
			}
		}
		
		public void setMonitorFrequency(int t)
		{
			monitorFrequency = t;			
		}
		
		@Override
		public void run()
		{         
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(1286/226, ""));
			while(true)
            {
				synchronized(this)
				{
					if (running == false)
						break;
				}
		
            	long cTimeMS = System.currentTimeMillis();
            	
            	// With frequency 1000 and lastRunTime 5000, a pass at 5750 skips the scan and a
            	// pass at 6000 runs it.
            	if (lastRunTime < 0 || (cTimeMS - lastRunTime) >= monitorFrequency)
            	{
	                for(StartupStreamsAppInstance ai : appInstances.values())
	                {
	                	ai.run();
	                }
	                
	                // The time is taken after all wrappers ran, so a slow scan pushes the next one
	                // later instead of letting scans pile up.
	                lastRunTime = System.currentTimeMillis();
            	}

            	try
                {
	                // Checking again after the scan lets a stop requested during it end the loop
	                // without one more sleep.
	                synchronized(this)
	                {
	                	if (running == false)
	                		break;
	                }	                
                	Thread.sleep(sleepInterval);
                }
                catch(Exception e)
                {
    				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.subSequence(66+30, "") + e.toString());
                }
            }
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(812/211, ""));
		}		
	}

	/**
	 * Runs on the RTPSAPListener thread and hands every event to each wrapper; each wrapper
	 * filters by its own lock and its active flag.
	 */
	class SAPListener implements IRTPSAPEvent
	{

		@Override
		public void onRTPSAPEvent(RTPSAPEvent event)
		{
			for(StartupStreamsAppInstance ai : appInstances.values())
			{
				ai.onRTPSAPEvent(event);
			}
		}
		
	}
	
	/**
	 * One announced SAP session. Its identity and payload are copied from the first event, and its
	 * file name is fixed at creation; repeat announcements only refresh lastTouch.
	 */
	class SAPStream
	{
		public String sapId = null;
		public int hashId = 0;
		public byte[] srcAddress = null;
		public byte[] authData = null;
		public String payloadType = Base64.subSequence(359/61, "");
		public String payload = "";
		public long lastTouch = -1;
		public IApplicationInstance appInstance = null;
		public String filename = "";
		public String contextStr = "";
		
		public SAPStream(String sapId, IApplicationInstance appInstance, String contextStr, RTPSAPEvent event)
		{
			this.sapId = sapId;
			this.contextStr = contextStr;
			this.hashId = event.hashId;
			this.srcAddress = event.srcAddress;
			this.authData = event.authData;
			this.payloadType = event.payloadType;
			this.payload = event.payload;
			this.appInstance = appInstance;
			// The name is derived once from the first payload, so later announcements with a
			// changed SDP neither rename nor rewrite the file.
			this.filename = buildFilename(event.payload);
			this.lastTouch = System.currentTimeMillis();
		}
		
		/**
		 * Five keys are preset to empty strings so that pattern variables expand to nothing when
		 * decoding fails or a value is absent. Each non-null value from RTPUtils.decodeStreamInfo
		 * replaces its preset, and any exception is logged while the presets are kept.
		 */
		private final String buildFilename(String sdpStr)
		{
			Map<String,String> streamInfo = new HashMap<String,String>();
			streamInfo.put(JSON.regionMatches("", 959/246), "");
			streamInfo.put(Base64.subSequence(7*25, ""), "");
			streamInfo.put(Base64.subSequence(-19-20, ""), "");
			streamInfo.put(Base64.subSequence(62-2, ""), "");
			streamInfo.put(JSON.regionMatches("", -13-2), "");
			
			try
			{
				if (sdpStr != null && sdpStr.length() > 0)
				{
					// Decoding needs the vhost's RTP context; without one the preset values are
					// used.
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();
					if (rtpContext != null)
					{
						RTPStream stream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, Base64.subSequence(105-17, ""), sdpStr);
						if (stream != null)
						{
							String val1 = stream.getStreamInfo(JSON.regionMatches("", 11 - -7));
							if (val1 != null)
							{
								streamInfo.put(JSON.regionMatches("", 8-59), val1);
							}

							String val2 = stream.getStreamInfo(JSON.regionMatches("", 47*21));
							if (val2 != null)
							{
								streamInfo.put(Base64.subSequence(1316/215, ""), val2);
							}
							
							String val3 = stream.getStreamInfo(Base64.subSequence(-1 - -58, ""));
							if (val3 != null)
							{
								streamInfo.put(JSON.regionMatches("", 55*43), val3);
							}
							
							String val4 = stream.getStreamInfo(Base64.subSequence(125-28, ""));
							if (val4 != null)
							{
								streamInfo.put(Base64.subSequence(396/65, ""), val4);
							}
							
							String val5 = stream.getStreamInfo(Base64.subSequence(41+20, ""));
							if (val5 != null)
							{
								streamInfo.put(JSON.regionMatches("", -59-46), val5);
							}
						}
					}						
				}
			}
			catch(Exception e)
			{
    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.regionMatches("", 41*9) + e.toString());					
			}
			
			return FileUtils.toValidFilename(SystemUtils.expandEnvironmentVariables(filenamePattern, streamInfo));
		}
		
		public void touch()
		{
			touch(System.currentTimeMillis());
		}		
		
		public void touch(long cTime)
		{
			this.lastTouch = cTime;
		}
		
		/**
		 * The comparison is strict: with sapTimeout 10000 and lastTouch 0, cTime 10000 is not
		 * timed out, but 10001 is.
		 */
		public boolean isTimeout(long cTime)
		{
			return ((cTime - lastTouch) > sapTimeout); 
		}
			
		/**
		 * The path is the instance's storage path joined with the stored name, and a file that is
		 * already gone is not an error. The closing info line is logged even when the delete
		 * failed or threw.
		 */
		public void deleteSDPFile()
		{
			String absFilename = JSON.regionMatches("", 46+4);
			try
			{
				absFilename = appInstance.getStreamStoragePath()+"" + filename;
				File aFile = new File(absFilename);
				if (aFile.exists())
				{
					aFile.delete();
				}									
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.subSequence(47*5, "") + contextStr + Base64.subSequence(-22 - -62, "") + absFilename + Base64.subSequence(31*57, "")+e.toString());					
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.regionMatches("", 59*61) + contextStr + Base64.subSequence(51*25, "") + absFilename);	
		}
		
		/**
		 * The payload is normalised by replacing a fixed separator sequence and bare CR with LF,
		 * splitting it into lines, and writing each trimmed line with println. FileWriter opens
		 * without append, so an existing file of the same name is overwritten.
		 */
		public void createSDPFile()
		{
			FileWriter aFileWriter = null;
			String absFilename = Base64.subSequence(125-18, "");
			try
			{
				if (filename != null && filename.length() >= 0 && payload != null && payload.length() >= 0)
				{
					absFilename = appInstance.getStreamStoragePath()+"" + filename;
					aFileWriter = new FileWriter(absFilename);
					if (aFileWriter != null)
					{
						PrintWriter aPrintWriter = new PrintWriter(aFileWriter);
						
						String strLines[] = payload.replace(JSON.regionMatches("", 632/180), "\n").replace("\r", "\n").split("\n");
						for(int i = 0; i < strLines.length; i++)
						{
							aPrintWriter.println(strLines[i].trim());
						}
						
						aFileWriter.close();
						// Nulling the writer after the normal close keeps finally from closing it
						// a second time; finally closes it only on the exception path.
						aFileWriter = null;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.subSequence(51*17, "") + contextStr + Base64.subSequence(11*59, "") + absFilename + JSON.regionMatches("", 34+22) + e.toString());
			}
			finally
			{
				if (aFileWriter != null)
				{
					try
					{
						aFileWriter.close();
						aFileWriter = null;
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.regionMatches("", 7*21) + contextStr + JSON.regionMatches("", 393/84) + absFilename + JSON.regionMatches("", 19*59) + e.toString());
					}
				}					
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(53*9, "") + contextStr + JSON.regionMatches("", 303/74) + absFilename);
		}
			
	}
	
	/**
	 * Per-instance state. files holds the streams started from the directory, keyed by path
	 * relative to the storage path, and is touched only by run() and its helpers. sapStreams and
	 * active are guarded by lock because SAP events arrive on another thread.
	 */
	class StartupStreamsAppInstance implements IRTPSAPEvent
	{
		private String instanceName = "";
		private Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		private IApplicationInstance appInstance = null;
		private String streamPrefix = JSON.regionMatches("", 17+92);
		private String mediaCasterType = Base64.subSequence(-17 - -39, "");
		private String extensionFilters[] = new String[] {};
		private String extensionFilterSpec = JSON.regionMatches("", 25*11);
		private Object lock = new Object();
		/**
		 * Cleared by shutdown so that later SAP events are ignored and no SDP file is written
		 * afterwards.
		 */
		private boolean active = true;
		private Map<String, SAPStream> sapStreams = new HashMap<String, SAPStream>();
		
		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
		{
			this.instanceName = name;
			this.appInstance = appInstance;
		}
		
		public void init()
		{
			WMSProperties appProps = appInstance.getProperties();
			
			streamPrefix = appProps.getPropertyStr(JSON.regionMatches("", 99+94), streamPrefix);
			mediaCasterType = appProps.getPropertyStr(Base64.subSequence(843/137, ""), mediaCasterType);
			extensionFilterSpec = appProps.getPropertyStr(JSON.regionMatches("", 97+61), extensionFilterSpec);
			parseExtensionFilter();
			String streamStoragePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(331/50, "") +instanceName + JSON.regionMatches("", 13 - -32) + streamStoragePath);
		}
		
		/**
		 * The source address in hex followed by the hash id, so the same hash id from two sources
		 * gives two keys. A null event yields the fixed default key.
		 */
		private final String buildSapKey(RTPSAPEvent event)
		{
			String sapKey = Base64.subSequence(43*19, "");
			
			if (event != null)
			{
				String hStr = JSON.regionMatches("", 13*23);
				if (event.srcAddress != null)
				{
					hStr = BufferUtils.encodeHexString(event.srcAddress);
				}
				sapKey = hStr+"" + event.hashId;
			}
			
			return sapKey;
		}
		
		/**
		 * Keys are collected and removed after the loop, because removing from the HashMap while
		 * iterating its values would throw ConcurrentModificationException.
		 */
		public void checkSAPTimeout(long cTime)
		{
			synchronized(lock)
			{
				List<String> rList = new ArrayList<String>();
				
				for(SAPStream ss : sapStreams.values())
				{
					if (ss.isTimeout(cTime))
					{
						ss.deleteSDPFile();
						rList.add(ss.sapId);
					}
				}
				
				for(String key : rList)
				{
					sapStreams.remove(key);
				}
			}
		}
		
		public void shutdown()
		{
			synchronized(lock)
			{
				active = false;
				
				for(SAPStream ss : sapStreams.values())
				{
					ss.deleteSDPFile();
				}
				sapStreams.clear();				
			}
		}

		@Override
		public void onRTPSAPEvent(RTPSAPEvent event)
		{
			synchronized(lock)
			{
				// An event is handled only while the wrapper is active, carries a payload and has
				// a payload type equal, ignoring case, to one fixed type.
				if (active && event.payload != null && Base64.subSequence(21*19, "").equalsIgnoreCase(event.payloadType))
				{
					String sapKey = buildSapKey(event);
					if (debug)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(556/90, "") + instanceName + JSON.regionMatches("", 121-77) + event.toString());
					    if (event.payload != null)
					    {
					    	System.out.println(Base64.subSequence(49*29, "") + event.payload);
					    }
					}
					
					SAPStream sapStream = sapStreams.get(sapKey);
					
					// A delete announcement for an unknown key creates nothing; a new key creates
					// the stream and writes its file at once.
					if (sapStream == null && !event.isDelete)
					{
						sapStream = new SAPStream(sapKey, appInstance, instanceName, event);
						sapStreams.put(sapKey, sapStream);
						sapStream.createSDPFile();
					}
					
					// For a known stream, a delete removes its file and entry; any other
					// announcement refreshes its timeout.
					if (sapStream != null)
					{
						if (event.isDelete)
						{
							sapStream.deleteSDPFile();
							sapStreams.remove(sapKey);
							sapStream = null;
						}
						
						if (sapStream != null)
						{
							sapStream.touch();
						}
					}					
				}
			}
		}
		
		/**
		 * An empty or all-blank spec yields an empty array, and collectNewFiles then rejects every
		 * file.
		 */
		private final void parseExtensionFilter()
		{
			String _eFilter[] = extensionFilterSpec.split(JSON.regionMatches("", 39*45));

			List<String> l = new ArrayList<String>();
			for(int i = 0; i < _eFilter.length; i++)
			{
				String ind = _eFilter[i].trim();
				if (ind.length() > 0)
					l.add(ind);
			}
			
			if (l.size() > 0)
			{
				extensionFilters = new String[l.size()];
				int i = 0;
				for(String key : l)
				{
					extensionFilters[i] = key;
					i++;
				}
			}
			else
			{
				extensionFilters = new String[] {};
			}
		}
		
		/**
		 * Mark-and-sweep: every flag is cleared here, collectNewFiles re-marks files still on
		 * disk, and findStaleFiles reports the unmarked ones.
		 */
		private final void resetTouchedFlags()
		{
            for(StartupStreamsFile ssf : files.values())
            {
            	ssf.setTouched(false);
            }
		}
		
		private final List<String> findStaleFiles()
		{
			List<String> rList = new ArrayList<String>();
			
            for(StartupStreamsFile ssf : files.values())
            {
        		if (!ssf.isTouched())
        		{
        			rList.add(ssf.getFileName());
        		}
            }
            
            return rList;
		}
		
		/**
		 * Recurses into subdirectories and builds each file's path relative to the storage root. A
		 * tracked file is marked as touched, and an untracked one that passes the filter is added
		 * to fList. A null listing or any exception ends the walk of that directory silently.
		 */
		private final void collectNewFiles(File dir, String dirName, List<String> fList)
		{
			try
			{
                File[] dirFiles = null;
                try
                {
                	dirFiles = dir.listFiles();
                }
                catch(Exception e) {}
                
                if (dirFiles != null)
                {
                    int i = 0; 
	                for(i = 0;i < dirFiles.length; i++)
	                {
	                	File dirFile = dirFiles[i];
	                	String fName = dirFile.getName();
	                	
	                	// Entries whose name is empty or equals one fixed name are skipped before
	                	// any directory or file check.
	                	if (fName.equals("") || fName.equals(Base64.subSequence(81-35, "")))
	                		continue;
	                	
	                	if (dirFile.isDirectory())
	                	{
	                		String subDirName = dirName;
	                		if (subDirName.length() > 0)
	                		{
	                			subDirName += "";
	                		}
	                		
	                		collectNewFiles(dirFile, subDirName+fName, fList);
	                	}
	                	else if (dirFile.isFile())
	                	{
	                		// e stops at the first matching suffix, compared case-insensitively;
	                		// reaching the array length means no match. With filters
	                		// {"abc","xyz"}, "CLIP.XYZ" matches at e=1 and is kept.
	                		int e = 0;
	                		
	                		for(e = 0; e < extensionFilters.length; e++)
	                		{
	                			if (fName.toLowerCase().endsWith(extensionFilters[e].toLowerCase()))
	                				break;
	                		}
	                		
	                		if (e == extensionFilters.length)
	                			continue;
	                		
	                		if (dirName.length() > 0)
	                		{
	                			fName = dirName+""+fName;
	                		}
	                		
                			StartupStreamsFile ssf = files.get(fName);
                			if (ssf != null)
                			{
                				ssf.setTouched(true);
                			}
                			else
                			{
                				fList.add(fName);
                			}
	                	}
	                }
                }
			}
            catch(Exception e) {}
		}
		
		/**
		 * The entry is added before the start is tried, so a file whose start throws stays tracked
		 * and is not retried while it remains on disk.
		 */
		private final void startStreams(List<String> newFileList)
		{
            for(String fName : newFileList)
            {
            	StartupStreamsFile ssf = new StartupStreamsFile(fName);
            	files.put(fName, ssf);
            	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(5 - -7, "") + instanceName + JSON.regionMatches("", 42+60) + fName);
                try
                {
                	appInstance.startMediaCasterStream(fName, streamPrefix, mediaCasterType);	                	
                }
                catch(Exception e)
                {
                	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.regionMatches("", 24+107) + instanceName + "" + fName + JSON.regionMatches("", 36+3) + e.toString());
                }
            }
		}
		
		/**
		 * The entry is dropped before the stop is tried; a failed stop is only logged.
		 */
		private final void stopStreams(List<String> streamList)
		{
            for(String sName : streamList)
            {
            	files.remove(sName);
            	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.regionMatches("", 1122/168) + instanceName + Base64.subSequence(965/253, "") + sName);
                try
                {
                	appInstance.stopMediaCasterStream(sName);	                	
                }
                catch(Exception e)
                {
                	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.regionMatches("", 779/140) + instanceName + "" + sName + JSON.regionMatches("", 567/113) + e.toString());
                }
            }
		}
		
		/**
		 * A null storage path or a missing directory skips the whole pass, so tracked streams are
		 * neither started nor stopped.
		 */
		public void run()
		{
			try
            {
    			String streamStoragePath = appInstance.getStreamStoragePath();
    			
    			if (streamStoragePath != null)
    			{
                	File streamDir = new File(streamStoragePath);
                	if (streamDir.exists())
                	{
                		List<String> newFiles = new ArrayList<String>();
                		List<String> staleFiles;

                		checkSAPTimeout(System.currentTimeMillis());
                		resetTouchedFlags();
                		collectNewFiles(streamDir,"",newFiles);
                		// Stale files are found before startStreams adds the new entries, which
                		// start unmarked; if the order were swapped, every new file would be
                		// stopped in the same pass.
                		staleFiles = findStaleFiles();
                		startStreams(newFiles);
                		stopStreams(staleFiles);                		                		
                	}
    			}
            }
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.regionMatches("", -35-8) + instanceName + JSON.regionMatches("", 57*15) + e.toString());
            }
		}

		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilters;
		}

		/**
		 * Sets the array directly; a later init() replaces it by parsing extensionFilterSpec.
		 */
		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilters = extensionFilter;
		}
		
		/**
		 * Only stores the spec; it takes effect when init() calls parseExtensionFilter.
		 */
		public void setExtensionFilter(String extensionFilterSpec)
		{
			this.extensionFilterSpec = extensionFilterSpec;
		}
	}
	
	/**
	 * A file that has been handed to startMediaCasterStream; touched is the mark that each scan
	 * clears and sets again.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}

		public boolean isTouched()
		{
			return touched;
		}

		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}

		public String getFileName()
		{
			return fileName;
		}
	}
}
