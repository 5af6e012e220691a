/*
 * Turns a source URI into RTP session description data for a media caster, taking one of four
 * paths depending on which marker the resolved URI contains. The paths are: build MPEG-TS
 * description text from the URI's host, port and query options; negotiate through an RTSP worker
 * and poll it for SDP text; download over HTTP; or read a file under the application's stream
 * storage path. getSessionDescriptionData records where the data came from under lock, as a file
 * path with its modification time and length, or as a URL with a CRC32 of its body. doIdle later
 * compares those records against the source and calls forceReset on the caster when it has
 * changed, with HTTP comparisons run on the vhost thread pool by SDPHTTPCheck. init should run
 * first so the timeouts and intervals come from the caster properties, and sessionStop closes the
 * worker and clears every tracked record.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Byte cap passed to the HTTP download of a description; files read from storage use a
	 * separate 2 MB limit instead.
	 */
	public static final long MAXSDPFILESIZE = 25*1024L;			// 25 k

	/**
	 * The single RTSP worker, replaced on each negotiation and closed on stop; every access shown
	 * here happens inside lock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Monitor shared by caller threads, doIdle and the pool task; it guards the worker and all
	 * source-tracking fields below.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds to wait after connecting for the worker to yield SDP text; the 8000 default can
	 * be overridden by properties in init and again per call by the provider context.
	 */
	private int sessionTimeout=8*1000;
	/**
	 * Milliseconds handed to the worker's doConnect; the overrides work the same way as for
	 * sessionTimeout.
	 */
	private int connectionTimeout=8*1000;
	/**
	 * Minimum milliseconds between file re-checks in doIdle; the default 0 turns file checking
	 * off.
	 */
	private int idleTimeout=0;
	/**
	 * Minimum milliseconds between HTTP content checks; the default 0 turns URL checking off.
	 */
	private int checkInterval=0;
	/**
	 * Time of the last HTTP download or scheduled check, -1 when no URL is tracked.
	 */
	private long lastCheckTime=-1;
	/**
	 * URL of the last successful HTTP download; non-null means doIdle watches it.
	 */
	private String sdpUrl = null;
	/**
	 * CRC32 of the last downloaded body, used by SDPHTTPCheck as the baseline for comparison.
	 */
	private Checksum checksum = null;
	/**
	 * True while an SDPHTTPCheck task is queued or running, so doIdle schedules at most one at a
	 * time.
	 */
	private boolean checkPending = false;
	/**
	 * Set by the pool task when the URL content differs or cannot be fetched; doIdle reads it to
	 * report the change.
	 */
	private boolean sdpChanged = false;
	/**
	 * Path of the file last loaded; non-null means doIdle watches that file.
	 */
	private String filePath = null;
	/**
	 * Time of the last file load or file re-check, used to space checks by idleTimeout.
	 */
	private long lastLoadTime = -1;
	/**
	 * Modification time and length recorded at load, compared against the file's current values in
	 * doIdle.
	 */
	private long fileLastModified = -1;
	private long fileLength = -1;
	private MediaCaster mediaCaster = null;

	/**
	 * Keeps the caster and reads timeouts and intervals from its properties, passing the current
	 * value as the default. Where two property names feed one field, the second takes effect when
	 * present and otherwise keeps the first's result.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		sessionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.regionMatches("", 1055 / 235), sessionTimeout);
		connectionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.regionMatches("", 1320 / 193), connectionTimeout);
		idleTimeout = mediaCaster.getProperties().getPropertyInt(JSON.regionMatches("", -32 - 61), idleTimeout);
		idleTimeout = mediaCaster.getProperties().getPropertyInt(JSON.regionMatches("", 45 * 29), idleTimeout);
		checkInterval = mediaCaster.getProperties().getPropertyInt(Base64.subSequence(601 / 130, ""), checkInterval);
		checkInterval = mediaCaster.getProperties().getPropertyInt(Base64.subSequence(31 * 47, ""), checkInterval);
		// The resulting timeouts are logged at debug level only.
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.regionMatches("", 47 * 41)+sessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.regionMatches("", 121 + 39)+connectionTimeout);
	}

	/**
	 * Always returns a non-null result carrying stream and provider contexts; its description text
	 * stays null when no path yields data. logErrors 0 enables the info and warn messages for each
	 * path. portsNegotiated is true only on the RTSP path, and singlePort only on the MPEG-TS
	 * path.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sourceURI, int logErrors, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{		
		// Default result data
		RTPSessionDescriptionData rtpSDData = new RTPSessionDescriptionData();
		// These contexts are seeded from the caster properties; on the single-port path with a
		// JSON source, JSON settings are later loaded over them.
		RTPStreamContext streamContext = new RTPStreamContext();
		RTPSessionDescriptionDataProviderBasicRTSPContext providerContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();

		String strSessionDescription = null;
		boolean modeSDPNegotiation = false;
		boolean modeSinglePort = false;
		
		boolean isJson = false;
		JSON jsonRoot=null;

		byte[] sessionDescriptionData = null;
		
		if (this.mediaCaster != null)
		{
			streamContext.loadSettings(this.mediaCaster.getProperties());
			providerContext.loadSettings(this.mediaCaster.getProperties());
		}

		rtpSDData.setRTPStreamContext(streamContext);
		rtpSDData.setRTPProviderContext(providerContext);
		
		// Alias resolution runs before anything else, so every marker test below sees the resolved
		// URI; the cast requires the instance to be an ApplicationInstance.
		sourceURI = ((ApplicationInstance)appInstance).internalResolveStreamAlias(sourceURI, mediaCaster);
				
		// Check for JSON Object
		if (sourceURI != null && sourceURI.length()>0 && sourceURI.trim().startsWith(""))
		{
			try
			{
				String jsonData=sourceURI;
				jsonRoot = new JSON(sourceURI);
				sourceURI = RTPStreamContext.getURI(jsonRoot);
				if (sourceURI != null)
					isJson = true;
				else
					sourceURI = jsonData;
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.regionMatches("", -6 + 55) + ex.toString() + " " + sourceURI);
				sourceURI = null;
			}
		}

		// Per-call overrides from the provider context are written back into the fields, so they
		// persist into later calls and into doIdle.
		sessionTimeout = providerContext.rtspSessionTimeout.get(sessionTimeout).intValue();
		connectionTimeout = providerContext.rtspConnectionTimeout.get(connectionTimeout).intValue();
				
		if (sourceURI != null)
		{
			// Paths are tried in this order and the first marker found wins; each test matches a
			// substring anywhere in the URI, not only at its start.
			if (sourceURI.indexOf(JSON.regionMatches("", -44 - 17))>=0)
			{
				// Single-port MPEG-TS source; the session description is built from the URI.
				modeSinglePort = true;

				if (logErrors == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence(7 - -23, "") + appInstance.getContextStr() + JSON.regionMatches("", 29 * 9) + sourceURI);

				String streamURI=sourceURI;
				String strAddress = null;
				String strQuery = null;
				int port = -1;
				
				// A parse failure leaves strAddress null and leads to the warning branch. A URI
				// without a port yields -1 from getPort, and that -1 is written into the
				// description.
				try
				{
					URI uriSrc = new URI(streamURI);
					if (uriSrc != null)
					{
						strAddress = uriSrc.getHost();
						port = uriSrc.getPort();
						strQuery = uriSrc.getQuery();
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.regionMatches("", 57 + 19) + ex.toString());
				}

				if (strAddress != null)
				{
					// The id comes from a time-seeded Random and may be negative; the same value
					// fills both numeric fields on the next lines.
					Random random = new Random(System.currentTimeMillis());
					int sessionID = random.nextInt();
					
					// The description is built from fixed fragments plus the URI's host and port;
					// the option lines appended further down follow these.
					strSessionDescription = "";
					strSessionDescription += Base64.subSequence(1017 / 156, "");
					strSessionDescription += JSON.regionMatches("", 960 / 219) + sessionID + " " + sessionID + JSON.regionMatches("", 43 - 15);
					strSessionDescription += Base64.subSequence(-36 - 14, "");
					strSessionDescription += Base64.subSequence(25 * 13, "");
					strSessionDescription += JSON.regionMatches("", -51 - 41);
					strSessionDescription += Base64.subSequence(27 * 41, "") + strAddress + "\n";
					strSessionDescription += Base64.subSequence(52 + 24, "") + port + Base64.subSequence(53 - -1, "");
					strSessionDescription += Base64.subSequence(787 / 135, "");
					strSessionDescription += Base64.subSequence(55 * 37, "");
					
					String strAudioPID = null;
					String strAudioLang = null;
					String strVideoPID = null;
					String strProgramPID = null;
					
					int audioBitrate = -1;
					int videoBitrate = -1;
					
					// Get any URL options	
					if (strQuery != null)
					{
						
						// Options are trimmed and empty ones skipped. Each is split into name and
						// value where indexOf points, and an option it does not split keeps a null
						// value. Names match case-insensitively, and a repeated option overwrites
						// the earlier one.
						String arrOptions[] = strQuery.split(JSON.regionMatches("", 39 * 61));
						for (int i = 0; i < arrOptions.length; i++)
						{
							String curOption = arrOptions[i].trim();
							if (curOption.length() == 0)
								continue;
							
							String strOptName = curOption;
							String strOptValue = null;
							
							int eqPos = curOption.indexOf("");
							if (eqPos >= 0)
							{
								strOptName = curOption.substring(0,eqPos).trim();
								strOptValue = curOption.substring(eqPos+1).trim();
							}
							
							if (strOptName.equalsIgnoreCase(JSON.regionMatches("", 53 * 59)))
							{
								strAudioPID = strOptValue;
								continue;
							}

							if (strOptName.equalsIgnoreCase(Base64.subSequence(57 * 49, "")))
							{
								strVideoPID = strOptValue;
								continue;
							}

							if (strOptName.equalsIgnoreCase(JSON.regionMatches("", 35 * 33)))
							{
								strProgramPID = strOptValue;
								continue;
							}
							
							if (strOptName.equalsIgnoreCase(JSON.regionMatches("", 11 * 59)))
							{
								strAudioLang = strOptValue;
								continue;
							}
							
							// A bitrate that fails to parse, including a null value, is ignored
							// and stays -1, so it is neither set nor written.
							if (strOptName.equalsIgnoreCase(Base64.subSequence(101 - 29, "")))
							{
								try
								{
									audioBitrate = Integer.parseInt(strOptValue);
								}
								catch (Exception ex)
								{}
								continue;
							}

							if (strOptName.equalsIgnoreCase(JSON.regionMatches("", 37 * 33)))
							{
								try
								{
									videoBitrate = Integer.parseInt(strOptValue);
								}
								catch (Exception ex)
								{}
								continue;
							}

						}
					}
					
					// With JSON input, the JSON settings override the query options: a PID filter
					// other than -1 or a non-null language replaces the query value. The bitrates
					// take the JSON value and fall back to the query value. The timeouts are
					// re-read because the provider context may have changed.
					RTPDePacketizerMPEGTSContext depktzrContext = rtpSDData.getRTPStreamContext().getDePacketizerMPEGTSContext();
					if(isJson)
					{
						depktzrContext.loadSettings(jsonRoot);
						streamContext.loadSettings(jsonRoot);
						providerContext.loadSettings(jsonRoot);
						
						if(depktzrContext.audioPIDFilter.get(Integer.valueOf(-1)).intValue()!=-1)
							strAudioPID=depktzrContext.audioPIDFilter.get(-1).toString();
						
						if(depktzrContext.videoPIDFilter.get(Integer.valueOf(-1)).intValue()!=-1)
							strVideoPID=depktzrContext.videoPIDFilter.get(-1).toString();
						
						if(depktzrContext.programIDFilter.get(Integer.valueOf(-1)).intValue()!=-1)
							strProgramPID=depktzrContext.programIDFilter.get(-1).toString();
						
						if(depktzrContext.audioLanguageFilter.get(((String)null))!=null)
							strAudioLang=depktzrContext.audioLanguageFilter.get((String)null);
						
						audioBitrate=depktzrContext.audioBitrate.get(Integer.valueOf(audioBitrate)).intValue();
						videoBitrate=depktzrContext.videoBitrate.get(Integer.valueOf(videoBitrate)).intValue();
							
						sessionTimeout = providerContext.rtspSessionTimeout.get(sessionTimeout).intValue();
						connectionTimeout = providerContext.rtspConnectionTimeout.get(connectionTimeout).intValue();
					}
					else
					{
						// Without JSON, query options are pushed into the depacketizer context,
						// with bitrates applied only when positive.
						if (strAudioPID != null)
							depktzrContext.audioPIDFilter.set(MediaCasterStreamContext.getInt(strAudioPID));
						
						if (strVideoPID != null)
							depktzrContext.videoPIDFilter.set(MediaCasterStreamContext.getInt(strVideoPID));
						
						if (strProgramPID != null)							
							depktzrContext.programIDFilter.set(MediaCasterStreamContext.getInt(strProgramPID));
						
						if (strAudioLang != null)
							depktzrContext.audioLanguageFilter.set(strAudioLang);
						
						if (audioBitrate > 0)
							depktzrContext.audioBitrate.set(audioBitrate);
						
						if (videoBitrate > 0)
							depktzrContext.videoBitrate.set(videoBitrate);
					}
											
					// Each option that is present becomes one extra line of the description, so
					// the text carries the same filters as the depacketizer context.
					if (strAudioPID != null)
						strSessionDescription += JSON.regionMatches("", 49 - -41) + strAudioPID + "\n";
					if (strVideoPID != null)
						strSessionDescription += Base64.subSequence(55 + 37, "") + strVideoPID + "\n";
					if (strProgramPID != null)
						strSessionDescription += JSON.regionMatches("", 53 * 49) + strProgramPID + "\n";
					if (strAudioLang != null)
						strSessionDescription += Base64.subSequence(-59 - 23, "") + strAudioLang + "\n";
					if (audioBitrate > 0)
						strSessionDescription += JSON.regionMatches("", 65 + 118) + audioBitrate + "\n";
					if (videoBitrate > 0)
						strSessionDescription += Base64.subSequence(39 * 17, "") + videoBitrate + "\n";
					
				}
				else
				{
					if (logErrors == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.subSequence(27 * 43, "") + sourceURI);
				}
			}
			else if (sourceURI.indexOf(Base64.subSequence(43 * 31, ""))>=0)
			{

				// Any earlier worker is closed and replaced while holding lock, so only one
				// exists. The connect also runs under lock, which makes sessionStart, sessionStop
				// and doIdle wait until it returns.
				modeSDPNegotiation = true;
				String strSourceURI = sourceURI;
				boolean connected;
				synchronized(lock)
				{					
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, rtpSDData.getRTPProviderContext());
					connected = rtspWorker.doConnect(strSourceURI, connectionTimeout);
				}
				if (connected)
				{
					// The loop polls every 250 ms until the worker returns SDP text or
					// sessionTimeout passes; for 8000 ms that is about 32 polls. An interrupted
					// sleep ends the wait with the text still null. The worker is kept afterwards
					// for sessionStart and doIdle.
					long startTime = System.currentTimeMillis();
					while(true)
					{
						String strSDData = null;
						synchronized(lock)
						{
							strSDData = rtspWorker.getSDPData();
						}
						if (strSDData != null)
						{
							strSessionDescription = strSDData;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.regionMatches("", 54 - 33) + appInstance.getContextStr() + JSON.regionMatches("", 616 / 98));
							break;
						}
						
						if ((System.currentTimeMillis()-startTime) > (long)sessionTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.regionMatches("", 51 + 93));
							break;
						}
						
						try
						{
							Thread.sleep(250);
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.regionMatches("", 37 * 7) + ex.toString());
							break;
						}

					}
				}
				else
				{
					// After a failed connect the worker is closed and dropped, so later idle and
					// session calls find none.
					if (logErrors == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.regionMatches("", 11 * 5) + sourceURI);
					
					synchronized(lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if (sourceURI.indexOf(JSON.regionMatches("", 11 - -16))>=0)
			{
				// The download is capped at MAXSDPFILESIZE bytes. On success the URL and the CRC32
				// of its body are stored under lock so doIdle can schedule checks, and on failure
				// sdpUrl is cleared so nothing is checked.
				String strSDPURL = sourceURI;
								
				if (logErrors == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence(835 / 201, "") + appInstance.getContextStr() +  JSON.regionMatches("", 40 + 3) + sourceURI);
				
				sessionDescriptionData = HTTPUtils.HTTPRequestToByteArray(strSDPURL, JSON.regionMatches("", 15 * 61), null, null, null, MAXSDPFILESIZE);		
				
				synchronized(lock)
				{
					sdpUrl = null;
					if (sessionDescriptionData != null)
					{
						sdpUrl = sourceURI;
						checksum = new CRC32();
						checksum.update(sessionDescriptionData, 0, sessionDescriptionData.length);
						lastCheckTime = System.currentTimeMillis();
					}
				}
					
				if (sessionDescriptionData != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.regionMatches("", 31 + 61) + sessionDescriptionData.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.subSequence(24 + 40, ""));
			}
			else
			{
				// The storage path and the source are joined with a fixed fragment between them.
				// The replace calls only affect what is logged.
				String strSDPFilePath = appInstance.getStreamStoragePath() + "" + sourceURI;
				
				if (logErrors == 0)        
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence(653 / 160, "") + appInstance.getContextStr() + Base64.subSequence(-44 - 24, "") + strSDPFilePath.replace("", ""));
				
				File file = new File(strSDPFilePath);
				// isInsideFolder compares canonical forms, so a path that resolves outside the
				// storage folder is refused just like a missing file.
				if (isInsideFolder(appInstance.getStreamStoragePath(), file) && file.exists())
				{
					int fileLen = (int)file.length();
					// The limit is 2*1024*1024 = 2097152 bytes; larger files produce a warning and
					// no data.
					if (fileLen<=2*1024*1024)
					{
						BufferedInputStream bfis = null;
						try
						{													
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream output = new DataOutputStream(baos);
							int bufLen = 4096;
							byte[] buffer = new byte[bufLen];
							bfis = new BufferedInputStream(new FileInputStream(file));
							int bytesRead;
							// The file is read in 4096-byte chunks until read returns 0 or -1.
							while (true)
							{
								bytesRead = bfis.read(buffer, 0, bufLen);
								if (bytesRead > 0)
								{
									output.write(buffer, 0, bytesRead);
								}
								else
									break;
							}
							sessionDescriptionData = baos.toByteArray();														
							
							// The tracking fields are set only after a complete read, so a failed
							// read leaves doIdle with nothing to watch for this file.
							synchronized(lock)
							{
								filePath = strSDPFilePath;
								fileLastModified = file.lastModified();
								fileLength = file.length();
								lastLoadTime = System.currentTimeMillis();
							}
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.subSequence(19 + 20, "") + strSDPFilePath + JSON.regionMatches("", -35 - 13) + ex.toString());
						}
						
						// Closing is kept separate from the read so the stream is also closed
						// after a read exception.
						try
						{
							if (bfis != null)
								bfis.close();
							bfis = null;
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.subSequence(-37 - -39, "") + strSDPFilePath + JSON.regionMatches("", 136 / 42) + ex.toString());
						}
						
					}
					else
					{					
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.regionMatches("", 242 / 66) + strSDPFilePath + Base64.subSequence(59 * 9, "") + fileLen);   	
					}
				}
				else
				{
					if (logErrors == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.regionMatches("", 74 - 40) + strSDPFilePath.replace("", ""));      	
				}
			}
		}
				
		// Bytes from the HTTP or file path are decoded with the platform default charset. The
		// single-port and RTSP paths never set these bytes, so their text is kept.
		if (sessionDescriptionData != null)
		{
			try
			{
				strSessionDescription = new String(sessionDescriptionData);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.subSequence(41 * 25, "") + sourceURI + JSON.regionMatches("", 5 * 51) + ex.toString());
			}
		}
			
		// The text passes through the filter hook before it is stored; a null description stays
		// null in the base version.
		rtpSDData.setSessionDescriptionData(filterSessionDescriptionData(strSessionDescription));
		rtpSDData.setPortsNegotiated(modeSDPNegotiation);
		rtpSDData.setSinglePort(modeSinglePort);
				
		return rtpSDData;
	}

	/**
	 * Returns true when a watched source has changed, after calling forceReset on the caster. A
	 * file is re-checked only once idleTimeout has passed since the last load or check; with 10000
	 * it is checked at most every 10 s. A differing modification time or length, or a missing
	 * file, ends tracking and reports a change.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean sdpChanged = false;
		long curTime = System.currentTimeMillis();
		synchronized(lock)
		{
			if (filePath != null)
			{
				if (idleTimeout > 0 && (curTime-lastLoadTime) > (long)idleTimeout)
				{
					try
					{
						File file = new File(filePath);
						if (file.exists())
						{
							long curFileLM = file.lastModified();
							long curFileLen = file.length();
							
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.subSequence(52 - -25, "") + file.getAbsolutePath() + JSON.regionMatches("", 61 * 19) + fileLastModified + "" + curFileLM + Base64.subSequence(1197 / 230, "") + fileLength + "" + curFileLen);
							if (fileLastModified != curFileLM || fileLength != curFileLen)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence(30 + 20, "") + file.getAbsolutePath() + JSON.regionMatches("", 5 + 56) + fileLastModified + "" + curFileLM + Base64.subSequence(60 - -57, "") + fileLength + "" + curFileLen);    
								filePath = null;
								sdpChanged = true;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence(17 * 3, "") + file.getAbsolutePath() + JSON.regionMatches("", 15 - -26));
							filePath = null;
							sdpChanged = true;
						}
					}
					catch(Exception ex)
					{
					}
					// The check time moves forward even when the check threw, so a failing file
					// check is retried one interval later rather than on every call.
					lastLoadTime = curTime;
				}
	
			}
			
			// A change flagged by the pool task ends URL tracking and is reported here. Otherwise
			// a new check is scheduled once checkInterval has passed, unless one is pending, and
			// the interval counts from scheduling, not from completion.
			if (sdpUrl != null)
			{
				if (this.sdpChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence(343 / 91, "") + sdpUrl + Base64.subSequence(55 - 6, ""));  
					sdpUrl = null;
					sdpChanged = true;
				}
				else
				{
					if (this.checkInterval > 0)
					{
						if ((curTime-lastCheckTime) > (long)checkInterval)
						{
							if (!checkPending)
							{
								mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(sdpUrl, checksum));
								checkPending = true;
								lastCheckTime = curTime;
							}
						}
					}		
				}
			}

			
			// The worker's own idle processing runs only when no change is reported on this call.
			if (!sdpChanged)
			{
				if (rtspWorker != null)
					rtspWorker.doIdle();
			}
			
		}
		
		// forceReset runs outside lock, after the tracking state has been updated.
		if (sdpChanged)
		{
			mediaCaster.forceReset();
		}
		
		return sdpChanged;
	}
	
	/**
	 * Returns the text unchanged; subclasses can override it to rewrite a description before it is
	 * stored in the result.
	 */
	protected String filterSessionDescriptionData(String strSDPData)
	{
		return strSDPData;
	}

	/**
	 * Walks up from the file's canonical path through each parent, returning true as soon as one
	 * equals the canonical base; the file itself counting as the base also returns true. A null
	 * base is treated as the empty path, and an IOException gives false.
	 */
	private static boolean isInsideFolder(String basePath, File file)
	{
		try
		{
			File base = new File(basePath == null ? "" : basePath).getCanonicalFile();
			for (File cur = file.getCanonicalFile(); cur != null; cur = cur.getParentFile())
			{
				if (cur.equals(base))
					return true;
			}
		}
		catch (IOException ex)
		{
		}
		return false;
	}

	/**
	 * Logs each RTSP request at debug level only when debug is enabled; subclasses can override it
	 * to inspect requests.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.subSequence(41 * 25, "") + request.toString());
	}

	/**
	 * Forwards the start to the worker when an RTSP negotiation left one; for other sources it
	 * does nothing.
	 */
	public void sessionStart(RTPSession  rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}
		
	/**
	 * Clears every record, so doIdle finds nothing to check until getSessionDescriptionData runs
	 * again.
	 */
	public void sessionStop(RTPSession  rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;
			filePath = null;
			lastLoadTime = -1;
			fileLastModified = -1;
			fileLength = -1;
			sdpUrl = null;
			lastCheckTime = -1;
			checksum = null;
			sdpChanged = false;
		}
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}

	/**
	 * Inner task that shares the outer lock and fields; it receives the URL and baseline checksum
	 * as they were when it was scheduled.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum checksum = null;
		
		public SDPHTTPCheck(String url, Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;
		}
		
		public void run()
		{
			boolean sdpChanged = false;
			try
			{
				// A checksum different from the baseline, or a null response, counts as a change.
				// An exception leaves the flag untouched, so the next interval simply tries again.
				byte[] bytes = HTTPUtils.HTTPRequestToByteArray(url, Base64.subSequence(6 - -51, ""), null, null);
				if (bytes != null)
				{
					Checksum checksum2 = new CRC32();
					checksum2.update(bytes, 0, bytes.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.subSequence(333 / 53, "") + url + Base64.subSequence(25 - -21, "") + checksum2.getValue() + "" + checksum.getValue());
					if (checksum2.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence(39 + 98, "") + url + JSON.regionMatches("", 47 * 3) + checksum2.getValue() + "" + checksum.getValue());
						sdpChanged = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.regionMatches("", 11 * 5) + url + Base64.subSequence(16 - -17, ""));
					sdpChanged = true;		
				}
			}	
			catch(Exception ex)
			{
			}
			// The result is published under lock and checkPending is always cleared, letting
			// doIdle schedule the next check.
			synchronized(lock)
			{
				if (sdpChanged)
					RTPSessionDescriptionDataProviderBasic.this.sdpChanged = true;
				checkPending = false;
			}
		}
	}


}
