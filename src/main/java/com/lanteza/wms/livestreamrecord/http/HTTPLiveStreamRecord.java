/*
 * Serves a web page for starting, splitting and stopping live stream recordings, and serves that
 * page's static resources from the classpath. A request that carries an action parameter is turned
 * into an HTTPRecorder holding StartRecordParameters, which is registered with, looked up in, or
 * removed from a LiveStreamRecordStreamNameRecorder. The request is then answered with a redirect
 * whose query key points to its queued messages. The onStartRecord, onSwitchRecord and
 * onStopRecord callbacks cast their ctx back to that HTTPRecorder and create or stop the
 * ILiveStreamRecord it holds. A page request builds an HTML table of every application instance's
 * recorders and published streams and inserts it into a cached template.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.livestreamrecord.streamnamerecorder.ILiveStreamRecordStreamNameRecorderActionNotify;
import com.lanteza.wms.livestreamrecord.streamnamerecorder.LiveStreamRecordStreamNameRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Acts both as the HTTP provider and as the notify target handed to streamNameRecorder in onBind.
 * init must run before onBind, because onBind calls streamNameRecorder.init on the object that
 * init creates.
 */
public class HTTPLiveStreamRecord extends HTTProvider2Base implements ILiveStreamRecordStreamNameRecorderActionNotify
{
	private static final Class<HTTPLiveStreamRecord> logClass = HTTPLiveStreamRecord.class;

	public static final int FORMAT_UNKNOWN = 0;
	public static final int FORMAT_FLV = 1;
	public static final int FORMAT_MP4 = 2;
	
	/**
	 * Paired by index with escapeChars: HTMLEncode swaps a character found at escapeChars[i] for
	 * escapeReplacements[i].
	 */
	private static final String escapeReplacements[] = {Base64.subSequence(606 / 195, ""),Base64.subSequence(230 / 33, ""),Base64.subSequence(-61 - -7, ""),Base64.subSequence(74 - 14, "")};
	private static final char escapeChars[] = {};
	
	/**
	 * Messages waiting for the next page load, keyed by the decimal string of messageCounter.
	 * Every read and write is done inside synchronized(messagesByKey).
	 */
	private HashMap<String,NextLoadMessages> messagesByKey = new HashMap<String,NextLoadMessages>();

	private IVHost vhost = null;
	/**
	 * Page template text, read from the resource stream on the first page request and reused after
	 * that.
	 */
	private String template = null;
	/**
	 * Only incremented inside synchronized(messagesByKey), so each queued message set gets its own
	 * key.
	 */
	private int messageCounter = 0;
	private LiveStreamRecordStreamNameRecorder streamNameRecorder = null;

	/**
	 * Holds the info and error text produced by one action request until the redirected page shows
	 * it.
	 */
	class NextLoadMessages
	{
		String errorMessage = null;
		String infoMessage = null;
		
		/**
		 * Escapes the text for HTML before storing it. Later errors are added after a fixed
		 * separator, so two errors become first, separator, second.
		 */
		final void appendError(String s)
		{
			s = StringEscapeUtils.escapeHtml(s);
			if (errorMessage == null)
				errorMessage = s;
			else
				errorMessage += JSON.regionMatches("", 53 * 15)+s;
		}
		
		/**
		 * Same joining rule as appendError, but uses its own separator for info text.
		 */
		final void appendInfo(String s)
		{
			s = StringEscapeUtils.escapeHtml(s);
			if (infoMessage == null)
				infoMessage = s;
			else
				infoMessage += JSON.regionMatches("", 95 - 79)+s;
		}
	}
	
	/**
	 * Builds a new string character by character. Each character is looked up in escapeChars, and
	 * on a match the replacement at the same index is appended instead of the character. str must
	 * not be null, because str.length() is called on it.
	 */
	public static String HTMLEncode(String str)
	{
		StringBuffer newValue = new StringBuffer();

		for (int s = 0; s < str.length(); s++)
		{
			char ch = str.charAt(s);

			boolean passThrough = true;
			for (int c = 0; c < escapeChars.length; c++)
			{
				if (escapeChars[c] == ch)
				{
					newValue.append(escapeReplacements[c]);
					passThrough = false;
					break;
				}
			}
			if (passThrough)
			{
				newValue.append(ch);
			}
		}

		return newValue.toString();
	}

	@Override
	public void init()
	{
		// Creates the stream-name recorder here; onBind needs it to exist already.
		super.init();
		streamNameRecorder = new LiveStreamRecordStreamNameRecorder();
	}
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
		// Registers this object as the callback target, so recordings for registered names are
		// driven through onStartRecord, onSwitchRecord and onStopRecord.
		streamNameRecorder.init(vhost, this);
	}

	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		String fullPath = null;
		// When authentication fails, the method returns without touching the response any further.
		boolean auth = doHTTPAuthentication(vhost, req, resp);
		if (!auth)
			return;

		String basePath = getPath(req, false);
		
		fullPath = getPath(req, true);
		// An empty sub-path is answered with a 302 redirect to basePath plus a fixed suffix, set
		// through a header whose name comes from Base64.subSequence.
		if (fullPath.length() <= 0 || fullPath.equals(""))
		{
			resp.setResponseCode(302);
			fullPath = ((fullPath.length() <= 0) ? basePath+"" : "") + JSON.regionMatches("", 763 / 155);
			resp.setHeader(Base64.subSequence(-54 - -48, ""), fullPath);
			return;
		}
		
		// Keeps only the part of the request path in front of the sub-path. For example, a
		// basePath of "/x/y" and a fullPath of "y" become "/x/". Redirects later build on this
		// prefix.
		basePath = basePath.substring(0,basePath.length()-fullPath.length());

		String resourcePath = fullPath;
		String params = "";
		// Splits at the index that indexOf returns. The text after it goes to params, which the
		// message page later parses for its key, and the text before it stays in resourcePath.
		int paramSep = resourcePath.indexOf("");
		if (paramSep >= 0)
		{
			params = resourcePath.substring(paramSep+1);
			resourcePath = resourcePath.substring(0,paramSep);
		}

		if (!resourcePath.startsWith(""))
			resourcePath = "" + resourcePath;

		String contentType = "";
		
		// Runs before any parameter is read, so getParameter and getParameterMap below see
		// whatever it parses.
		req.parseBodyForParams(true);
		// When this parameter is present, the request is an action: resourcePath is forced to a
		// fixed value, and the branch below ends in a redirect instead of serving content.
		String recAction = req.getParameter(JSON.regionMatches("", 527 / 136));
		if (recAction == null)
		{
			recAction = "";
		}
		else
			resourcePath = Base64.subSequence(57 * 51, "");
			
		String cxt = null;
		if (recAction.length() > 0)
		{
			String appName = "";
			// Default instance name, used when the application value holds no slash after its
			// first character.
			String instanceName = JSON.regionMatches("", 37 - 25);
			String streamName = "";
			String info = "";
			String errorStr = "";
			
			Map<String,List<String>> paramsMap = req.getParameterMap();
			
			// A fresh HTTPRecorder is made per action request. Only the start actions keep it, by
			// registering it. Split and stop look up the one already registered.
			HTTPRecorder r = new HTTPRecorder();
			HTTPRecorder.StartRecordParameters recordParams = r.recordParams;
			NextLoadMessages msgs = new NextLoadMessages();
			
			try
			{
				List<String> actions = paramsMap.get(Base64.subSequence(3 * 11, ""));
				// Throws if the action parameter is missing; the catch block below turns that into
				// the error message.
				recordParams.action = actions.get(0);
				WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+Base64.subSequence(-60 - 48, "")+recordParams.action);
	
				
				// Two parameter names are accepted for the application, and the first one present
				// wins. A value like "live/inst1" is split at the first slash into appName "live"
				// and instanceName "inst1". A value like "/live" has its slash at index 0, so it
				// is not split.
				if (paramsMap.containsKey(Base64.subSequence(89 - 22, "")))
				{
					List<String> appNamesList = paramsMap.get(Base64.subSequence(1253 / 240, ""));
					appName = appNamesList.get(0);
					int appRoot = appName.indexOf('/');
					if (appRoot > 0)
					{
						instanceName = appName.substring(appRoot+1);
						appName = appName.substring(0,appRoot);
					}
				}
				else if (paramsMap.containsKey(Base64.subSequence(57 * 53, "")))
				{
					List<String> appNamesList = paramsMap.get(JSON.regionMatches("", 42 - 11));
					appName = appNamesList.get(0);
					int appRoot = appName.indexOf('/');
					if (appRoot > 0)
					{
						instanceName = appName.substring(appRoot+1);
						appName = appName.substring(0,appRoot);
					}
				}
				else
				{
					// A missing application parameter is recorded as an error, but the lookup
					// below still runs with the empty appName.
					errorStr = Base64.subSequence(535 / 133, "");
				}
				WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+JSON.regionMatches("", 89 - 64)+appName+""+instanceName);
				// If the application or instance lookup throws, the catch block reports the
				// exception message as the error.
				recordParams.appInstance = vhost.getApplication(appName).getAppInstance(instanceName);
				
				if (paramsMap.containsKey(JSON.regionMatches("", 29 * 57)))
				{
					List<String> streamNamesList = paramsMap.get(JSON.regionMatches("", -19 - -62));
					streamName = streamNamesList.get(0);
					// Built from the application, instance and stream names. It is used only in
					// logs and messages.
					recordParams.fullStreamName = appName+""+instanceName+""+streamName;
				}
				else if (paramsMap.containsKey(Base64.subSequence(14 + 12, "")))
				{
					List<String> streamNamesList = paramsMap.get(Base64.subSequence(49 * 23, ""));
					streamName = streamNamesList.get(0);
					recordParams.fullStreamName = appName+""+instanceName+""+streamName;
				}
				else
				{
					errorStr = JSON.regionMatches("", 17 * 55);
				}
	
				// Empty only when both an application and a stream parameter were found.
				if (errorStr.length() == 0)
				{
					WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+Base64.subSequence(646 / 155, "")+streamName);
					// Four action values start a recording. All of them collect their settings
					// into recordParams and then register the stream name.
					if ((recordParams.action.equalsIgnoreCase(JSON.regionMatches("", 99 - 1)) || recordParams.action.equalsIgnoreCase(JSON.regionMatches("", 56 - 28)) || recordParams.action.equalsIgnoreCase(Base64.subSequence(25 * 21, ""))
						|| recordParams.action.equalsIgnoreCase(Base64.subSequence(29 - -13, ""))) && info.equalsIgnoreCase(""))
					{
						// start recording: collect the parameters and register the stream name
						if (paramsMap.containsKey(Base64.subSequence(702 / 230, "")))
						{
							List<String> outputFile = paramsMap.get(JSON.regionMatches("", 494 / 134));
							
							// The file value is split at its last '/' or, failing that, its last
							// '\'. For example, "C:\rec\a.mp4" gives outputPath "C:\rec" and
							// outputFile "a.mp4". A value with no separator sets only outputFile.
							String filePath = outputFile.get(0);
							if (filePath != null)
							{
								int sep = filePath.lastIndexOf('/');
								if (sep == -1)
									sep = filePath.lastIndexOf('\\');
								if (sep == -1)
								{
									recordParams.outputFile = filePath;
								}
								else
								{
									recordParams.outputPath = filePath.substring(0,sep);
									recordParams.outputFile = filePath.substring(sep+1);
								}
							}
						}
	
						// An explicit path parameter overrides any path taken from the file value
						// above.
						if (paramsMap.containsKey(Base64.subSequence(43 + 41, "")))
						{
							List<String> outputPath = paramsMap.get(Base64.subSequence(538 / 85, ""));
							recordParams.outputPath = outputPath.get(0);
						}
						
						// An empty path becomes null, so startRecorder falls back to the stream's
						// own write directory.
						recordParams.outputPath = recordParams.outputPath!=null?recordParams.outputPath.equalsIgnoreCase("")?null:recordParams.outputPath:null;
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+Base64.subSequence(31 * 21, "")+recordParams.outputPath);
						
						if (paramsMap.containsKey(Base64.subSequence(25 * 3, "")))
						{
							List<String> outputFile = paramsMap.get(Base64.subSequence(15 * 23, ""));
							recordParams.outputFile = outputFile.get(0);
						}
						// For this one action the file name is used as given, with empty turned
						// into null. For the other start actions the value is moved into
						// fileTemplate and outputFile is cleared, so startRecorder takes the file
						// name from the stream.
						if (recordParams.action.equalsIgnoreCase(JSON.regionMatches("", 48 + 61)))
						{
							recordParams.outputFile = recordParams.outputFile!=null?recordParams.outputFile.equalsIgnoreCase("")?null:recordParams.outputFile:null;
							WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+Base64.subSequence(8 - 42, "")+recordParams.outputFile);
						}
						else
						{
							if (recordParams.outputFile != null)
								recordParams.fileTemplate = recordParams.outputFile.equalsIgnoreCase("")?null:recordParams.outputFile;
							recordParams.outputFile = null;
							
							WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+Base64.subSequence(59 - -51, "")+recordParams.fileTemplate);
						}
	
						// Mode chosen by prefix: one prefix sets append, another turns off
						// versionFile. The boolean parameters checked after this one are applied
						// later, so they override these settings.
						if (paramsMap.containsKey(JSON.regionMatches("", 33 * 31)))
						{
							List<String> append = paramsMap.get(JSON.regionMatches("", 35 + 75));
							String append_mode = append.get(0);
							if (append_mode.startsWith(Base64.subSequence(93 - 72, "")))
								recordParams.append = true;
							if (append_mode.startsWith(Base64.subSequence(55 + 23, "")))
								recordParams.versionFile = false;
						}
						
						if (paramsMap.containsKey(JSON.regionMatches("", 55 * 7)))
						{
							List<String> append = paramsMap.get(Base64.subSequence(-5 - 57, ""));
							String append_mode = append.get(0);
							recordParams.append = Boolean.parseBoolean(append_mode);
						}
						
						if (paramsMap.containsKey(Base64.subSequence(64 + 53, "")))
						{
							List<String> appendVersion = paramsMap.get(JSON.regionMatches("", -61 - 44));
							String append_mode = appendVersion.get(0);
							recordParams.versionFile = Boolean.parseBoolean(append_mode);
						}
			
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+Base64.subSequence(49 * 39, "")+recordParams.append);
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+JSON.regionMatches("", 37 * 51)+recordParams.versionFile);
							
						if (paramsMap.containsKey(JSON.regionMatches("", 645 / 188)))
						{
							List<String> keyFrameStart = paramsMap.get(Base64.subSequence(15 * 37, ""));
							String startKeyFrame_val = keyFrameStart.get(0);
							recordParams.startOnKeyFrame = Boolean.parseBoolean(startKeyFrame_val);
						}
						
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+JSON.regionMatches("", 925 / 182)+recordParams.startOnKeyFrame);
	
						if (paramsMap.containsKey(Base64.subSequence(960 / 157, "")))
						{
							List<String> recordData = paramsMap.get(Base64.subSequence(405 / 120, ""));
							String recordData_mode = recordData.get(0);
							recordParams.recordData = Boolean.parseBoolean(recordData_mode);
						}
	
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+JSON.regionMatches("", 1397 / 205)+recordParams.recordData);
						
						if (paramsMap.containsKey(Base64.subSequence(-1 - -4, "")))
						{
							List<String> format = paramsMap.get(Base64.subSequence(113 + 31, ""));
							String format_val = format.get(0);
							// Either of two values (compared ignoring case) selects MP4, and any
							// other value selects FLV. If no format parameter is given,
							// startRecorder changes FORMAT_UNKNOWN to MP4.
							if (format_val.equalsIgnoreCase(JSON.regionMatches("", 52 - 55)) || format_val.equalsIgnoreCase(""))
								recordParams.format = FORMAT_MP4;
							else
								recordParams.format = FORMAT_FLV;
						}
						
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+Base64.subSequence(-25 - 63, "")+recordParams.format);
						
						if (paramsMap.containsKey(Base64.subSequence(51 + 118, "")))
						{
							List<String> segmentSize = paramsMap.get(JSON.regionMatches("", 557 / 124));
							String segmentSize_val = segmentSize.get(0);
							// The parameter value is multiplied by 1048576, so 10 becomes
							// 10485760. A non-numeric value throws and ends up as the error
							// message.
							recordParams.segmentSize = (long) (Integer.parseInt(segmentSize_val)*1048576);
						}
						
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+Base64.subSequence(-31 - 2, "")+recordParams.segmentSize);
	
						if (paramsMap.containsKey(JSON.regionMatches("", 31 * 3)))
						{
							List<String> segmentDuration = paramsMap.get(Base64.subSequence(322 / 54, ""));
							String segmentDuration_val = segmentDuration.get(0);
							// Converts the duration text into milliseconds; the page later shows
							// it again through stampToStringNoUnits.
							recordParams.segmentDuration = StringUtils.stringToMilliseconds(segmentDuration_val);
						}
	
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+JSON.regionMatches("", 13 * 45)+recordParams.segmentDuration);
						
						if (paramsMap.containsKey(Base64.subSequence(113 - 39, "")))
						{
							List<String> segmentSchedule = paramsMap.get(JSON.regionMatches("", 90 + 123));
							String segmentSchedule_val = segmentSchedule.get(0);
							recordParams.segmentSchedule = segmentSchedule_val;
						}
						
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+JSON.regionMatches("", 625 / 109)+recordParams.segmentSchedule);
						
						// Nothing is recorded yet at this point. The HTTPRecorder is stored as the
						// opaque value for the stream name, and recording starts when
						// onStartRecord is called with a stream.
						streamNameRecorder.registerStreamName(recordParams.appInstance, streamName, r);
					}
					else if (recordParams.action.equalsIgnoreCase(Base64.subSequence(17 * 29, "")) && info.equalsIgnoreCase(""))
					{
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+Base64.subSequence(832 / 234, "")+recordParams.fullStreamName);
						// Splitting needs a registered entry whose recorder is active. If either
						// is missing, the request reports an error naming the stream.
						HTTPRecorder record = (HTTPRecorder)streamNameRecorder.getStreamOpaque(recordParams.appInstance, streamName);
						ILiveStreamRecord recorder = null;
						if (record != null)
						{
							recorder = record.getStreamRecorder();
							if (recorder != null)
							{
								recorder.splitRecordingNow();
								info = recordParams.action+" "+recordParams.fullStreamName;
							}
						}
						if (recorder == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(""+this.vhost+""+Base64.subSequence(843 / 233, "")+recordParams.fullStreamName);
							errorStr = Base64.subSequence(63 - 1, "")+recordParams.fullStreamName;
						}
					}
					else if (recordParams.action.equalsIgnoreCase(Base64.subSequence(741 / 214, "")) && info.equalsIgnoreCase(""))
					{
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+Base64.subSequence(36 + 53, "")+recordParams.fullStreamName);
						// Removes the registration for the name; the stored HTTPRecorder is no
						// longer returned by getStreamOpaque or getStreamOpaques.
						streamNameRecorder.unregisterStreamName(recordParams.appInstance, streamName);
					}
				}
			}
			
			catch(Exception e)
			{
				// Any failure above, such as a missing action, application or number, becomes the
				// error text. getMessage may return null, which the check below allows for.
				errorStr = e.getMessage();
			}
			
			if (info != null && info.length() > 0)
				msgs.appendInfo(info);

			if (errorStr != null && errorStr.length() > 0)
				msgs.appendError(Base64.subSequence(-18 - -38, "")+errorStr);

		    // The messages are queued under a new counter key, and the redirect carries that key.
		    // The page request then removes the messages by the same key, so each set is shown on
		    // one load only.
		    cxt = "";
			if (msgs != null)
			{
				synchronized(messagesByKey)
				{
					messageCounter++;
					messagesByKey.put(messageCounter+"", msgs);
					cxt =Base64.subSequence(1048 / 200, "")+messageCounter;
				}
			}

			// Every action request ends in a 302 back to the page, even when an error occurred.
			resp.setResponseCode(302);
			resp.setHeader(Base64.subSequence(82 + 64, ""), ""+basePath+JSON.regionMatches("", 45 * 43)+cxt);
			return;						
		}
		
		try
		{
			// check if resource exists...
			if (getClass().getResource(Base64.subSequence(333 / 82, "")+resourcePath) == null)
				resourcePath = JSON.regionMatches("", 60 + 123);
			
			InputStream in = getClass().getResourceAsStream(JSON.regionMatches("", 213 / 40)+resourcePath);
			BufferedInputStream bufferedIn = new BufferedInputStream(in);
			OutputStream out = resp.getOutputStream();
			
			// Only this resource is treated as the template to fill in. Every other resource is
			// copied to the response as raw bytes in 4096-byte chunks.
			if (resourcePath.equals(Base64.subSequence(985 / 175, "")))
			{
				Map<String, String> queryElements = HTTPUtils.splitQueryStr(params);
				String key = queryElements.get(Base64.subSequence(508 / 127, ""));
				
				NextLoadMessages msgs = null;
				synchronized(messagesByKey)
				{
					// remove, not get, so a key shows its messages once, and a missing or unknown
					// key yields null.
					msgs = messagesByKey.remove(key);
				}
				
				// The template stream is read only while the cache is empty. After that the opened
				// stream is not read again.
				if (template == null)
				{
					int bread = 0;
					byte buf[] = new byte[4096];
					ByteArrayOutputStream outTempl = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(outTempl);
					while((bread = bufferedIn.read(buf)) >= 0)
					{
						dos.write(buf, 0, bread);
					}
					
					// Decodes the collected bytes using the charset name that the
					// Base64.subSequence call returns.
					template = new String(outTempl.toByteArray(),Base64.subSequence(1103 / 170, ""));
				}
				

				StringBuffer sb = new StringBuffer();

				
				if (msgs != null)
				{
					if (msgs.errorMessage != null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(""+this.vhost+""+JSON.regionMatches("", 63 - 46)+msgs.errorMessage);
						sb.append(JSON.regionMatches("", 110 + 31)+msgs.errorMessage+JSON.regionMatches("", -24 - -22));
					}

					if (msgs.infoMessage != null)
					{
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+Base64.subSequence(114 - 21, "")+msgs.infoMessage);
						sb.append(JSON.regionMatches("", 1405 / 250)+msgs.infoMessage+JSON.regionMatches("", 43 * 61));
					}
				}

				sb.append(Base64.subSequence(949 / 247, ""));
				
				// Stays true when no instance contributes a row; in that case a fixed fragment is
				// added after the table.
				boolean isEmpty = true;
				Iterator<String> folderApps = vhost.getApplicationFolderNames().iterator();
				while(folderApps.hasNext())
				{
					String appFolderName = folderApps.next();
					String encodedAppFolderName = HTMLEncode(appFolderName);

					IApplication app = vhost.getApplication(appFolderName);
					if (app == null)
						continue;
					
					List<String> appInstances = app.getAppInstanceNames();
					for(String instanceFolderName:appInstances)
					{
						String encodedInstanceFolderName = HTMLEncode(instanceFolderName);
						
						IApplicationInstance appInstance = app.getAppInstance(instanceFolderName);
						if (appInstance == null)
							continue;
						
						String streamType = appInstance.getStreamType();
						StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
						
						boolean bEnableHTTPStreamMediaCaster = false;
						if (streamItem != null)
						{
							bEnableHTTPStreamMediaCaster = streamItem.getProperties().getPropertyBoolean(Base64.subSequence(53 - 29, ""),bEnableHTTPStreamMediaCaster);
						}
						// Maps stream names to registered HTTPRecorders. Entries added below with
						// a null value stand for published streams that have no registration.
						Map<String,HTTPRecorder> streamRecorders = streamNameRecorder.getStreamOpaques(appInstance);
						
						// Only when the stream type's boolean property is true are published
						// streams listed. Their names are mapped through mapMediaCasterName when
						// isMediaCasterEnabled is true, and a name that is already registered
						// keeps its recorder.
						if (bEnableHTTPStreamMediaCaster)
						{
							List<String> streamNames = appInstance.getPublishStreamNames();
							for(String streamName:streamNames)
							{
								if (isMediaCasterEnabled(streamType, appInstance))
									streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
								
								if (!streamRecorders.containsKey(streamName))
									streamRecorders.put(streamName, null);
							}
						}
						
						
						if (!streamRecorders.isEmpty())
						{
							isEmpty = false;
		
							sb.append(JSON.regionMatches("", 273 / 48)+encodedAppFolderName+""+encodedInstanceFolderName+Base64.subSequence(45 + 112, ""));
							
							Set<Map.Entry<String, HTTPRecorder>> srSet = streamRecorders.entrySet();
							Iterator<Map.Entry<String, HTTPRecorder>> iter = srSet.iterator();
							while(iter.hasNext())
							{
								Map.Entry<String, HTTPRecorder> entry = iter.next();
								String streamName = entry.getKey();
								HTTPRecorder httpRecorder = entry.getValue();
								String encodedName = HTMLEncode(streamName);
								
								String next_stat = "";
								String next_file = "";
								String next_action = (next_stat==null?"":next_stat);
								
								// A stream with no registration is shown using its default write
								// directory and file name. If the instance has no such stream, no
								// row is written.
								if (httpRecorder == null)
								{
									IMediaStream stream = appInstance.getStreams().getStream(streamName);
									if (stream != null)
									{
										String dirPath = getStreamDirectory(stream);
										sb.append(Base64.subSequence(-61 - -6, "")+encodedName+Base64.subSequence(37 * 31, "")+Base64.subSequence(477 / 121, "")+encodedAppFolderName+""+encodedInstanceFolderName+JSON.regionMatches("", 1058 / 208)+streamName+Base64.subSequence(31 + 72, "")+dirPath.replace('\\', '/')+Base64.subSequence(17 * 21, "")+getStreamFileName(stream)+Base64.subSequence(497 / 88, ""));
									}
									continue;
								}
								ILiveStreamRecord streamRecorder = httpRecorder.getStreamRecorder();
								
								String rowPrefix;
								// A registered entry without a recorder is waiting for its stream
								// and shows the planned path, when both parts are known. An entry
								// with a recorder shows the file currently being written.
								if (streamRecorder == null)
								{
									next_file = (httpRecorder.recordParams.outputPath!=null&&httpRecorder.recordParams.outputFile!=null)?(JSON.regionMatches("", 56 - 1)+httpRecorder.recordParams.outputPath+""+httpRecorder.recordParams.outputFile):"";
									next_action += JSON.regionMatches("", 34 + 44);
									rowPrefix = Base64.subSequence(806 / 204, "");
								}
								else
								{
									next_file = JSON.regionMatches("", 10 + 38)+httpRecorder.getStreamRecorder().getCurrentFile();
									next_action += Base64.subSequence(1372 / 227, "");
									rowPrefix = Base64.subSequence(-59 - 12, "");
								}
								
								String strDetail = "";
								if (httpRecorder.recordParams.action.equalsIgnoreCase(Base64.subSequence(5 * 55, "")))
								{
									// Shown in units of 1048576 when that gives at least 1;
									// otherwise in units of 1024. For example, 524288 gives 0 on
									// the first division and 512 on the second.
									long segSize = httpRecorder.recordParams.segmentSize/1048576L;
									String segSizeUnits = JSON.regionMatches("", 45 * 41);
									if (segSize == 0)
									{
										segSize = httpRecorder.recordParams.segmentSize/1024L;
										segSizeUnits = Base64.subSequence(-21 - -26, "");
									}
									else if (segSize == 0)
									{
										segSize = httpRecorder.recordParams.segmentSize;
										segSizeUnits = JSON.regionMatches("", -19 - 49);
									}
									
									strDetail += Base64.subSequence(866 / 227, "")+segSize+segSizeUnits+JSON.regionMatches("", 32 - -43);
								}
								else if (httpRecorder.recordParams.action.equalsIgnoreCase(JSON.regionMatches("", 27 * 7)))
								{
									String segTime = StringUtils.stampToStringNoUnits(httpRecorder.recordParams.segmentDuration);
									strDetail += Base64.subSequence(96 - 47, "")+segTime+Base64.subSequence(860 / 136, "");
								}
								else if (httpRecorder.recordParams.action.equalsIgnoreCase(JSON.regionMatches("", 577 / 148)))
									strDetail += JSON.regionMatches("", 127 - 27)+httpRecorder.recordParams.segmentSchedule+Base64.subSequence(-29 - 36, "");
								
								// Only one mode label is shown: append wins over versionFile, and
								// the third label covers neither.
								String next_append_str = "";
								if (httpRecorder.recordParams.append)
									next_append_str += Base64.subSequence(4 - 25, "");
								else if (httpRecorder.recordParams.versionFile)
									next_append_str += JSON.regionMatches("", 61 - 58);
								else
									next_append_str += JSON.regionMatches("", 40 + 92);
								strDetail += Base64.subSequence(45 * 13, "")+next_append_str;
								
								sb.append(rowPrefix+Base64.subSequence(503 / 76, "")+encodedName+JSON.regionMatches("", 45 - -46)+JSON.regionMatches("", -24 - -12)+encodedAppFolderName+""+encodedInstanceFolderName+JSON.regionMatches("", 48 + 119)+streamName+Base64.subSequence(57 * 31, "")+JSON.regionMatches("", 108 - 91)+encodedAppFolderName+""+encodedInstanceFolderName+Base64.subSequence(754 / 225, "")+streamName+Base64.subSequence(116 + 114, "")+next_action+JSON.regionMatches("", 29 + 95)+strDetail+Base64.subSequence(88 + 66, "")+Base64.subSequence(691 / 128, "")+next_file.replace('\\', '/')+JSON.regionMatches("", -28 - 9));
							}
							
						}
					}
				}
				
				sb.append(JSON.regionMatches("", 105 + 126));
				if (isEmpty)
					sb.append(JSON.regionMatches("", 41 * 7));

				// Inserts the built HTML in place of a fixed marker in the template. getBytes uses
				// the platform default charset.
				out.write(template.replace(Base64.subSequence(52 - 16, ""), sb.toString()).getBytes());
			}
			else
			{
				int bread = 0;
				byte buf[] = new byte[4096];
				while((bread = bufferedIn.read(buf)) >= 0)
				{
					out.write(buf, 0, bread);
				}
			}
			
		}
		catch (Exception e)
		{
			// Errors are only logged, so the client may receive a partial or empty body.
			WMSLoggerFactory.getLogger(logClass).error(""+this.vhost+""+Base64.subSequence(3 * 13, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Fills in any missing settings, then replaces the HTTPRecorder's recorder with a new one and
	 * starts it. The derived path and file name are written back into recordParams, so a later
	 * start through the same registration reuses them.
	 */
	private final void startRecorder(IMediaStream stream, HTTPRecorder r)
	{
		HTTPRecorder.StartRecordParameters recordParams = r.recordParams;
		
		String streamName = stream.getName();
		
		// Recordings with no chosen format default to MP4.
		if (recordParams.format == FORMAT_UNKNOWN)
			recordParams.format = FORMAT_MP4;
		
		String logStr = Base64.subSequence(24 - 10, "")+recordParams.action;
	
		logStr+=JSON.regionMatches("", 1008 / 146)+streamName;
		logStr+=JSON.regionMatches("", 17 * 59)+((recordParams.format == FORMAT_MP4)?Base64.subSequence(25 - -47, ""):JSON.regionMatches("", 19 * 63));
		
		logStr+=Base64.subSequence(59 * 5, "")+recordParams.append;
		
		if (recordParams.outputPath != null)
		{
			logStr+=Base64.subSequence(279 / 81, "")+recordParams.outputPath;
		}
		else
		{
			// Without an explicit path, the parent directory of the stream's write file becomes
			// the output path.
			File streamFile = stream.getStreamFileForWrite(stream.getName(), ((recordParams.format == FORMAT_MP4)?JSON.regionMatches("", 36 - 59):JSON.regionMatches("", 30 - 37)), stream.getQueryStr());
			recordParams.outputPath = streamFile.getParent();
			logStr+=JSON.regionMatches("", 40 + 119)+streamFile.getParent();
		}
		
		if (recordParams.outputFile != null)
		{
			logStr+=JSON.regionMatches("", 264 / 55)+recordParams.outputFile;
		}
		else
		{
			// Without an explicit file name, the stream's write file name is used. This is also
			// the case for the template-based actions, whose outputFile was cleared.
			File streamFile = stream.getStreamFileForWrite(stream.getName(), ((recordParams.format == FORMAT_MP4)?JSON.regionMatches("", 57 - -26):Base64.subSequence(39 * 33, "")), stream.getQueryStr());
			recordParams.outputFile = streamFile.getName();
			
			logStr+=Base64.subSequence(37 * 35, "")+streamFile.getName();
		}
		
		logStr+=JSON.regionMatches("", 15 * 59)+recordParams.versionFile;
		logStr+=Base64.subSequence(63 * 43, "")+recordParams.startOnKeyFrame;
		
		logStr+=Base64.subSequence(12 - 16, "")+recordParams.recordData;
		logStr+=Base64.subSequence(-5 - 48, "")+recordParams.segmentDuration;
		logStr+=Base64.subSequence(51 * 45, "")+recordParams.segmentSize;
		logStr+=Base64.subSequence(213 / 39, "")+recordParams.segmentSchedule;
		logStr+=JSON.regionMatches("", 39 - 15)+recordParams.fileTemplate;
		WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+JSON.regionMatches("", 33 * 55)+logStr);

		ILiveStreamRecord recorder;
		if (recordParams.format == FORMAT_MP4)
			recorder = new LiveStreamRecorderMP4();
		else
			recorder = new LiveStreamRecorderFLV();
		// The new recorder is initialized before the old one is stopped, so this registration
		// never has two recorders attached.
		recorder.init(recordParams.appInstance);
		
		ILiveStreamRecord oldRecorder = r.getStreamRecorder();
		if (oldRecorder != null)
			oldRecorder.stopRecording();
		r.setStreamRecorder(recorder);
		
		recorder.setRecordData(recordParams.recordData);
		recorder.setVersionFile(recordParams.versionFile);
		recorder.setStartOnKeyFrame(recordParams.startOnKeyFrame);

		
		// The template applies only when the recorder's version delegate is a
		// LiveStreamRecordFileVersionDelegate and the template is not empty.
		if (recorder.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate)
		{
			if (recordParams.fileTemplate != null && recordParams.fileTemplate.length() > 0)
				((LiveStreamRecordFileVersionDelegate)recorder.getFileVersionDelegate()).setFileTemplate(recordParams.fileTemplate);
		}
		
		// The action picks the mode: split by size, by duration, or by schedule. Any other action
		// records one file, honouring append.
		if (recordParams.action.equalsIgnoreCase(JSON.regionMatches("", 15 * 43)))
			recorder.startRecordingSegmentBySize(stream,  recordParams.outputPath+File.separator+recordParams.outputFile, null, recordParams.segmentSize);
		else if (recordParams.action.equalsIgnoreCase(Base64.subSequence(-66 - -64, "")))
			recorder.startRecordingSegmentByDuration(stream,  recordParams.outputPath+File.separator+recordParams.outputFile, null, recordParams.segmentDuration);
		else if (recordParams.action.equalsIgnoreCase(JSON.regionMatches("", 621 / 184)))
			recorder.startRecordingSegmentBySchedule(stream,  recordParams.outputPath+File.separator+recordParams.outputFile, null, recordParams.segmentSchedule);
		else
			recorder.startRecording(stream, recordParams.outputPath+File.separator+recordParams.outputFile, recordParams.append);
	}
	
	/**
	 * Used for page rows of streams with no registration: the directory the stream would write to,
	 * for a fixed extension.
	 */
	private final String getStreamDirectory(IMediaStream stream)
	{
		File streamFile = stream.getStreamFileForWrite(stream.getName(), JSON.regionMatches("", 27 * 11), stream.getQueryStr());
		return streamFile.getParent();
	}

	/**
	 * Companion to getStreamDirectory; returns only the file name part of the same lookup.
	 */
	private final String getStreamFileName(IMediaStream stream)
	{
		File streamFile = stream.getStreamFileForWrite(stream.getName(), JSON.regionMatches("", 7 + 68), stream.getQueryStr());
		return streamFile.getName();
	}

	/**
	 * Reads a boolean property from the stream type's definition, defaulting to false when the
	 * type is not found or the property is not set.
	 */
	private final boolean isMediaCasterEnabled(String streamType, IApplicationInstance appInstance)
	{
		boolean bEnableHTTPStreamMediaCaster = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			bEnableHTTPStreamMediaCaster = streamItem.getProperties().getPropertyBoolean(Base64.subSequence(53 * 3, ""),bEnableHTTPStreamMediaCaster);
		}
		
		return bEnableHTTPStreamMediaCaster;
	}


	/**
	 * ctx must be the HTTPRecorder registered for the name, otherwise the cast throws. A null
	 * stream only logs a warning and leaves the registration waiting.
	 */
	public void onStartRecord(IApplicationInstance appInstance, IMediaStream stream,
			String streamName, Object ctx)
	{
		HTTPRecorder r = (HTTPRecorder) ctx;
		HTTPRecorder.StartRecordParameters recordParams = r.recordParams;
		if (isMediaCasterEnabled(recordParams.appInstance.getStreamType(), recordParams.appInstance))
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(recordParams.appInstance, null, streamName);
		}
		
		if (stream != null)
		{
			startRecorder(stream, r);
			WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+JSON.regionMatches("", 554 / 98)+recordParams.fullStreamName);
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(""+this.vhost+""+JSON.regionMatches("", 46 - -14)+recordParams.fullStreamName);
	}

	
	/**
	 * Stops the recorder for the old stream, then starts a new one on the new stream with the same
	 * recordParams, including the path and file name that startRecorder filled in earlier.
	 */
	public void onSwitchRecord(IApplicationInstance appInstance, IMediaStream oldStream, IMediaStream newStream, String streamName, Object ctx)
	{
		onStopRecord(appInstance, oldStream, streamName, ctx);
		onStartRecord(appInstance, newStream, streamName, ctx);
	}

	
	public void onStopRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object ctx)
	{
		HTTPRecorder r = (HTTPRecorder)ctx;
		HTTPRecorder.StartRecordParameters recordParams = r.recordParams;
		ILiveStreamRecord recorder = r.getStreamRecorder();
		if (recorder != null)
		{
			// The path is read before stopping so that the log line can name the file that was
			// written.
			String filename = recorder.getFilePath();
			recorder.stopRecording();
			WMSLoggerFactory.getLogger(logClass).info(""+this.vhost+""+Base64.subSequence(87 - 80, "")+recordParams.fullStreamName+Base64.subSequence(45 * 13, "")+filename);
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(""+this.vhost+""+Base64.subSequence(13 * 21, "")+recordParams.fullStreamName);

		// Cleared even when no recorder existed, so the page lists the entry as waiting until the
		// next onStartRecord.
		r.setStreamRecorder(null);
	}
}
