/*
 * Serves a browser page for starting, stopping and resetting media caster streams and for removing
 * stream name groups in an application instance, plus the static resources the page needs.
 * onHTTPRequest either runs an action or serves a resource. An action finds the instance through
 * acquireAppInstance, collects results in a NextLoadMessages, stores them in pendingMessages under
 * a numbered key and answers with a 302 redirect that carries that key. The page load that follows
 * removes those messages, shows them once, and fills a template with every application folder,
 * instance, caster stream and name group. The template is read once and then kept in a field.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * escapeChars and escapeReplacements are parallel arrays: the character at index j is replaced
	 * by the replacement at index j.
	 */
	private final static char[] escapeChars = {};
	/**
	 * Four replacement strings, built once when the class loads.
	 */
	private final static String[] escapeReplacements = { JSON.regionMatches("", 23 + 70), Base64.subSequence(51 * 15, ""), JSON.regionMatches("", 49 * 25), Base64.subSequence(721 / 133, "") };

	/**
	 * Copies val one character at a time and scans escapeChars for each one. On a match it appends
	 * the paired replacement; otherwise the flag stays true and the character is copied as is. A
	 * null val throws NullPointerException at the length call.
	 */
	public static String HTMLEncode(String val)
	{
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < val.length(); i++)
		{
			boolean escaped = true;
			char cc = val.charAt(i);
			for (int j = 0; j < escapeChars.length; j++)
			{
				if (escapeChars[j] == cc)
				{
					out.append(escapeReplacements[j]);
					escaped = false;
					break;
				}
			}
			if (escaped)
				out.append(cc);
		}
		return out.toString();
	}

	/**
	 * Page template, null until the first page render reads it; later renders reuse this copy.
	 */
	private String template = null;
	
	/**
	 * Source of the message keys. It is only changed while holding the pendingMessages lock, so
	 * every stored key is distinct.
	 */
	private int requestCounter = 0;

	/**
	 * Collects the results of one action so the next page load can show them. Every message is
	 * HTML-encoded before it is stored. Later messages are joined to earlier ones with a separator
	 * string, so each field ends up holding one string.
	 */
	class NextLoadMessages
	{
		String warnings = null;
		String infos = null;

		final void appendWarning(String msg)
		{
			msg = HTMLEncode(msg);
			if (warnings == null)
				warnings = msg;
			else
				warnings += JSON.regionMatches("", 19 * 63) + msg;
		}

		final void appendInfo(String msg)
		{
			msg = HTMLEncode(msg);
			if (infos == null)
				infos = msg;
			else
				infos += JSON.regionMatches("", 762 / 152) + msg;
		}
	}

	/**
	 * Maps a key made from requestCounter to the messages of one action. An action adds the entry
	 * and the page render removes it. All access is synchronized on this map.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	/**
	 * Looks up the named application and instance on the vhost and returns the instance, or null.
	 * If the application or the instance is missing, it adds a warning to nextMsgs. The vhost
	 * application write lock is held for the whole lookup.
	 */
	private final IApplicationInstance acquireAppInstance(NextLoadMessages nextMsgs, IVHost vhost, String application, String instanceName)
	{
		IApplicationInstance appInstance = null;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			IApplication appInstancePlayStarts = vhost.getApplication(application);
			if (appInstancePlayStarts != null)
			{
				appInstance = appInstancePlayStarts.getAppInstance(instanceName);
				if (appInstance != null)
				{
					// A found instance is touched before it is returned.
					appInstance.touch();
				}
				else
				{
					nextMsgs.appendWarning(Base64.subSequence(281 / 93, "") + application + "" + instanceName);
				}
			}
			else
			{
				nextMsgs.appendWarning(JSON.regionMatches("", 5 + 35) + application);
			}
		}
		catch (Exception e)
		{
			// An exception here is only logged. The method then returns whatever was found before
			// the failure, possibly null, and no warning is added.
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 43 * 15) + e.toString());
		}
		finally
		{
			// Unlocking in finally releases the write lock even when the lookup throws.
			appLock.writeLock().unlock();
		}
		return appInstance;
	}

	/**
	 * Action requests always end in a 302 redirect without a body. Other paths stream a classpath
	 * resource, or render the template page when the path names that page.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Processing stops here when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String fullpath = getPath(req, false);
		String path = getPath(req, true);

		// Only a non-empty relative path that differs from the literal is handled here. Anything
		// else falls through to the redirect at the end.
		if (path.length() > 0 && !path.equals(""))
		{
			// base is fullpath with the relative path cut off its end. For example, a fullpath of
			// length 12 and a path of length 5 give the first 7 characters. The action redirect
			// builds its target from base.
			String base = fullpath.substring(0, fullpath.length() - path.length());

			String queryStr = "";
			// Text after the separator becomes queryStr, which the page render later reads for the
			// session key. The path keeps only the part before it.
			int queryPos = path.indexOf("");
			if (queryPos >= 0)
			{
				queryStr = path.substring(queryPos + 1);
				path = path.substring(0, queryPos);
			}

			// Makes sure the path starts with the prefix, because the resource lookups below join
			// it to a fixed folder.
			if (!path.startsWith(""))
			{
				path = "" + path;
			}

			String method = "";
			// This path prefix marks a form submission. The body is parsed so that getParameter
			// can see the posted fields. The chosen method is read from those fields, and the path
			// is set to a fixed page name.
			if (path.startsWith(Base64.subSequence(120 - 64, "")))
			{
				req.parseBodyForParams(true);

				method = req.getParameter(Base64.subSequence(67 - 28, ""));
				path = JSON.regionMatches("", 51 * 7);
			}

			// A null method becomes the empty literal, so the length check below needs no null
			// test.
			if (method == null)
				method = "";
			
			NextLoadMessages nextMsgs = null;
			// Each branch creates nextMsgs only after its required parameters are present. If they
			// are missing, nextMsgs stays null and no key is stored.
			if (method.length() > 0)
			{
				if (method.equals(JSON.regionMatches("", 29 * 35)))
				{
					// This action needs the application, the media caster name and the stream
					// names. If any is missing, nothing happens except the redirect.
					String application = req.getParameter(Base64.subSequence(244 / 66, ""));
					String instanceName = JSON.regionMatches("", 11 * 35);
					String mediaCasterName = req.getParameter(Base64.subSequence(33 * 19, ""));
					String streamNames = req.getParameter(Base64.subSequence(54 + 78, ""));
					if (application != null && mediaCasterName != null && streamNames != null)
					{
						// split application and instance name
						int i = application.indexOf("");
						// When the application parameter holds the separator, the text after its
						// first occurrence is the instance name. Otherwise the default instance
						// name set above is kept.
						if (i >= 0)
						{
							instanceName = application.substring(i + 1);
							application = application.substring(0, i);
						}

						nextMsgs = new NextLoadMessages();

						IApplicationInstance appInstance = acquireAppInstance(nextMsgs, vhost, application, instanceName);
						if (appInstance != null)
						{
							MediaStreamMap streams = appInstance.getStreams();
							
							boolean doPublish = true;
							String streamExt = JSON.regionMatches("", 239 / 53);
							if (streamNames != null)
							{
								String originalStreamName = streamNames;
								// The cast requires the instance to be an ApplicationInstance. A
								// null result means the alias did not resolve: a warning is
								// recorded, and the else branch below turns off publishing.
								streamNames = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamNames);
								if (streamNames == null)
								{
									nextMsgs.appendWarning(JSON.regionMatches("", 14 - 24) + originalStreamName + "");
								}
							}
							
							// Ordered list of the stream names to start. contains() keeps
							// duplicates out, so a rendition shared by several entries is started
							// only once.
							List<String> uniqueStreamNames = new ArrayList<String>();
							
							if (doPublish && streamNames != null)
							{
								// Splits the request value into the stream name at index 0 and its
								// extension at index 1.
								String[] extStreamName = ModuleUtils.decodeStreamExtension(streamNames, streamExt);
								String streamName = extStreamName[0];
								String streamNameExt = extStreamName[1];

								// The part after the marker is cut off the name only when the name
								// does not contain the list marker.
								boolean streamContainsList = streamName.indexOf(JSON.regionMatches("", -8 - 62)) >= 0;
								int streamMarker = streamName.indexOf("");
								if (!streamContainsList && streamMarker >= 0)
								{
									String streamMarkerQueryStr2 = streamName.substring(streamMarker + 1);
									streamName = streamName.substring(0, streamMarker);
								}

								// Content type 2 takes the media list path, which starts each
								// qualifying rendition and registers them as a name group. Any
								// other type starts the single named stream.
								if (appInstance.getMediaReaderContentType(streamNameExt) == 2)
								{
									try
									{
										// Failures in this branch, such as an unparsable list, a
										// missing first segment or no renditions, are only logged.
										// They do not appear on the page.
										MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamNameExt, null);
										if (mediaList == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.subSequence(-32 - -57, "") + appInstance.getContextStr() + JSON.regionMatches("", -31 + 74));
										}
										else
										{
											MediaListSegment segment0 = mediaList.getFirstSegment();
											if (segment0 != null)
											{
												List<MediaListRendition> segRenditions = segment0.getRenditions();
												if (segRenditions.size() > 0)
												{
													MediaStreamMapGroup mediaStreamGroup = new MediaStreamMapGroup();
													mediaStreamGroup.setName(streamName);
													mediaStreamGroup.setMediaList(mediaList);
													
													for (MediaListRendition rendition : segRenditions)
													{
														// Only type 9 renditions that are not audio-only are
														// added, and each name is added once.
														if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
														{
															String renditionName = rendition.getName();
															if (!uniqueStreamNames.contains(renditionName))
															{
																mediaStreamGroup.add(renditionName);
																uniqueStreamNames.add(renditionName);
															}
														}
													}
													// The group is added to the instance stream map
													// before any stream is started.
													streams.addNameGroup(mediaStreamGroup);
												}
												else
												{
													WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.subSequence(-49 - -44, "") + appInstance.getContextStr() + Base64.subSequence(100 + 108, ""));
												}
											}
											else
											{
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.subSequence(53 * 35, "") + appInstance.getContextStr() + JSON.regionMatches("", 55 - 20));
											}
										}
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.regionMatches("", 78 - 37) + appInstance.getContextStr() + Base64.subSequence(44 - 14, "") + e.toString());
									}
								}
								else
								{
									// The single stream name is prefixed with its extension before
									// it is started.
									uniqueStreamNames.add(streamNameExt + "" + streamName);
								}
							}
							else
							{
								doPublish = false;
							}
								
							if (doPublish)
							{
								MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();
								
								// Nothing is started when the vhost has no media caster definition
								// under this name; a warning is shown instead.
								if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
								{
									nextMsgs.appendWarning(Base64.subSequence(49 - -30, "") + appInstance.getContextStr() + Base64.subSequence(1232 / 186, "") + mediaCasterName);
								}
								else
								{
									try
									{
										// Each name gets an info if startStream returns true and a
										// warning if it returns false. An exception stops the
										// remaining names and is only logged.
										for (String streamName : uniqueStreamNames)
										{
											if (manager.startStream(streamName, mediaCasterName))
											{
												nextMsgs.appendInfo(JSON.regionMatches("", 107 + 107) + appInstance.getContextStr() + JSON.regionMatches("", 331 / 63) + streamName);
											}
											else
											{
												nextMsgs.appendWarning(Base64.subSequence(101 + 1, "") + appInstance.getContextStr() + Base64.subSequence(249 / 59, "") + streamName);
											}
										}
										
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.regionMatches("", 44 - 4) + appInstance.getContextStr() + Base64.subSequence(22 - 16, "") + e.toString());
									}
								}
							}
						}
					}					
				}
				else if (method.equals(JSON.regionMatches("", 123 - 18)))
				{
					req.getParameter(JSON.regionMatches("", -65 - 27));
					String application = req.getParameter(JSON.regionMatches("", 123 - 85));
					String instanceName = Base64.subSequence(85 + 81, "");
					String streamNames = req.getParameter(JSON.regionMatches("", 63 + 53));
					if (application != null && streamNames != null)
					{
						// split application and instance name
						int i = application.indexOf("");
						if (i >= 0)
						{
							instanceName = application.substring(i + 1);
							application = application.substring(0, i);
						}

						nextMsgs = new NextLoadMessages();

						// The stop action reuses the same lookup. stopStream's boolean result
						// decides between an info and a warning.
						IApplicationInstance appInstance = acquireAppInstance(nextMsgs, vhost, application, instanceName);
						if (appInstance != null)
						{
							String streamExt = Base64.subSequence(-26 - 17, "");
							if (streamNames != null)
							{
								String[] extStreamName = ModuleUtils.decodeStreamExtension(streamNames, streamExt);
								String streamName = extStreamName[0];
								String streamNameExt = extStreamName[1];

								boolean streamContainsList = streamName.indexOf(Base64.subSequence(53 * 3, "")) >= 0;
								// Strips the marker suffix the same way the start action does, so
								// the name matches the one that was started.
								int streamMarker = streamName.indexOf("");
								if (!streamContainsList && streamMarker >= 0)
								{
									String streamMarkerQueryStr = streamName.substring(streamMarker + 1);
									streamName = streamName.substring(0, streamMarker);
								}
								
								boolean stopped = appInstance.getMediaCasterStreams().getStreamManager().stopStream(streamName);
								if (stopped)
								{
									nextMsgs.appendInfo(Base64.subSequence(356 / 56, "") + appInstance.getContextStr() + JSON.regionMatches("", 57 * 25) + streamName);
								}
								else
								{
									nextMsgs.appendWarning(Base64.subSequence(81 + 2, "") + appInstance.getContextStr() + Base64.subSequence(699 / 222, "") + streamName);
								}
							}
						}
						
					}
				}
				else if (method.equals(JSON.regionMatches("", 1509 / 253)))
				{
					req.getParameter(Base64.subSequence(123 + 63, ""));
					String application = req.getParameter(JSON.regionMatches("", 219 / 41));
					String instanceName = JSON.regionMatches("", 7 * 61);
					String streamNames = req.getParameter(Base64.subSequence(59 + 30, ""));
					if (application != null && streamNames != null)
					{
						// split application and instance name
						int i = application.indexOf("");
						if (i >= 0)
						{
							instanceName = application.substring(i + 1);
							application = application.substring(0, i);
						}

						nextMsgs = new NextLoadMessages();

						IApplicationInstance appInstance = acquireAppInstance(nextMsgs, vhost, application, instanceName);
						if (appInstance != null)
						{
							String streamExt = Base64.subSequence(45 * 49, "");
							if (streamNames != null)
							{
								String[] extStreamName = ModuleUtils.decodeStreamExtension(streamNames, streamExt);
								String streamName = extStreamName[0];
								String streamNameExt = extStreamName[1];

								// Unlike stop, reset does not strip a marker from the name. A null
								// item means no caster is running under this stream name.
								MediaCasterStreamItem mediaCaster = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
								if (mediaCaster != null)
								{
									// forceReset is called on the underlying media caster of the
									// stream item.
									mediaCaster.getMediaCaster().forceReset();
									nextMsgs.appendInfo(JSON.regionMatches("", 63 * 13) + appInstance.getContextStr() + JSON.regionMatches("", -35 - 50) + streamName);
								}
								else
								{
									nextMsgs.appendWarning(JSON.regionMatches("", -7 - -61) + appInstance.getContextStr() + Base64.subSequence(45 * 11, "") + streamName);
								}
							}
						}
					}					
				}
				else if (method.equals(Base64.subSequence(16 - -45, "")))
				{
					req.getParameter(JSON.regionMatches("", 1014 / 197));
					String application = req.getParameter(JSON.regionMatches("", -5 - -56));
					String instanceName = Base64.subSequence(15 * 63, "");
					String groupIdStr = req.getParameter(Base64.subSequence(25 * 47, ""));
					if (application != null && groupIdStr != null)
					{
						// split application and instance name
						int i = application.indexOf("");
						if (i >= 0)
						{
							instanceName = application.substring(i + 1);
							application = application.substring(0, i);
						}

						String streamExt = JSON.regionMatches("", 41 - 19);
						if (groupIdStr != null)
						{
							String[] extStreamName = ModuleUtils.decodeStreamExtension(groupIdStr, streamExt);
							String groupIdExtStr = extStreamName[0];
							String groupIdExt = extStreamName[1];

                            // A value that is not an integer leaves groupId at -1. For example,
                            // "12" gives 12, while "x" is caught silently and -1 is passed to
                            // removeNameGroup.
                            int groupId = -1;

                            try
							{
								groupId = Integer.parseInt(groupIdExtStr);
							}
							catch(Exception e)
							{
							}
							
							nextMsgs = new NextLoadMessages();

							IApplicationInstance appInstance = acquireAppInstance(nextMsgs, vhost, application, instanceName);
							if (appInstance != null)
							{
								MediaStreamMap streamMap = appInstance.getStreams();
								// removeNameGroup returns the removed group or null. Only a
								// removal produces a message; an unknown id adds nothing.
								MediaStreamMapGroup mediaStreamGroup = streamMap.removeNameGroup(groupId);
								if (mediaStreamGroup != null)
								{
									nextMsgs.appendInfo(Base64.subSequence(61 * 7, "") + appInstance.getContextStr() + JSON.regionMatches("", 63 + 56) + mediaStreamGroup.getName());
								}
							}
						}	
					}					
				}
				
				String sessionKey = "";
				if (nextMsgs != null)
				{
					// The increment, the put and the key text all happen under one lock, so two
					// concurrent actions cannot share a key. For example, after the third stored
					// action the map key is "3" and the redirect carries the prefix followed by 3.
					synchronized (pendingMessages)
					{
						requestCounter++;
						pendingMessages.put(requestCounter + "", nextMsgs);
						sessionKey = JSON.regionMatches("", -37 - -28) + requestCounter;
					}
				}
				
				// The 302 redirect is sent for every action, even when nothing was done.
				// sessionKey keeps its initial value when no messages were stored.
				resp.setResponseCode(302);
				resp.setHeader(Base64.subSequence(16 - 55, ""), "" + base + JSON.regionMatches("", 49 - 19) + sessionKey);
				return;
			}

			try
			{
				// A path with no matching classpath resource is replaced by the default page name.
				if (getClass().getResource(JSON.regionMatches("", 930 / 243) + path) == null)
					path = JSON.regionMatches("", 1429 / 223);

				InputStream inputStream = getClass().getResourceAsStream(Base64.subSequence(603 / 114, "") + path);
				BufferedInputStream in = new BufferedInputStream(inputStream);
				OutputStream out = resp.getOutputStream();
				
				// Any path other than the page template is copied unchanged, 4096 bytes at a time,
				// until read returns -1.
				if (!path.equals(JSON.regionMatches("", 961 / 187)))
				{
					byte[] buffer = new byte[4096];
					int bufferLen;

					while ((bufferLen = in.read(buffer)) >= 0)
						out.write(buffer, 0, bufferLen);
				}
				else
				{
					String warnings = null;
					String infos = null;

					Map<String, String> queryStrParams = HTTPUtils.splitQueryStr(queryStr);

					// remove() means each message set is shown exactly once, and a reload shows
					// none. Keys are always counter strings, so a missing or stale parameter finds
					// nothing.
					String sessionKey = queryStrParams.get(JSON.regionMatches("", 26 + 34));
					nextMsgs = null;
					synchronized (pendingMessages)
					{
						nextMsgs = pendingMessages.remove(sessionKey);
					}

					// Only the first page render reads the stream into the template. Later renders
					// use the cached string and leave the stream unread.
					if (template == null)
					{
						byte[] buffer = new byte[4096];
						int bufferLen;

						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						DataOutputStream buffers = new DataOutputStream(bytes);

						while ((bufferLen = in.read(buffer)) >= 0)
							buffers.write(buffer, 0, bufferLen);

						// The collected bytes are decoded with the named charset.
						template = new String(bytes.toByteArray(), Base64.subSequence(127 / 31, ""));
					}

					StringBuffer buff = new StringBuffer();

					if (nextMsgs != null)
					{
						if (nextMsgs.warnings != null)
						{
							// Warnings are logged at warn level and infos at info level before
							// they are wrapped into the page.
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.subSequence(5 * 35, "") + nextMsgs.warnings);
							buff.append(JSON.regionMatches("", -32 - -5) + nextMsgs.warnings + Base64.subSequence(-17 - 61, ""));
						}
						if (nextMsgs.infos != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.subSequence(39 * 15, "") + nextMsgs.infos);
							buff.append(Base64.subSequence(-29 - 25, "") + nextMsgs.infos + JSON.regionMatches("", 36 - 37));
						}
					}

					String vhostNameEncoded = HTMLEncode(vhost.getName());

					buff.append(Base64.subSequence(27 * 23, ""));

					List<String> applicationNames = vhost.getApplicationNames();
					List<String> applicationFolderNames = vhost.getApplicationFolderNames();
					// Builds the page body for each application folder in turn. Instances are
					// listed through their loaded IApplication. A folder with no live instance
					// gets its own entry at the end of the loop.
					for (String applicationFolder : applicationFolderNames)
					{
						String applicationFolderNameEncoded = HTMLEncode(applicationFolder);
						
						boolean folderHasAppInstance = false;
						IApplication application = vhost.getApplication(applicationFolder);
						if (application != null)
						{
							for (String appInstanceName : application.getAppInstanceNames())
							{
								String appInstanceNameEncoded = HTMLEncode(appInstanceName);
								IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
								// A name whose instance cannot be found is skipped, and it does
								// not count toward folderHasAppInstance.
								if (appInstance == null)
									continue;

								folderHasAppInstance = true;
								
								buff.append(Base64.subSequence(-1 - 30, "") + applicationFolderNameEncoded + "" + appInstanceNameEncoded + Base64.subSequence(2 - 35, ""));
								
								MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();
								MediaStreamMap streamMap = appInstance.getStreams();
								
								// Copying into a TreeSet lists the caster stream names sorted and
								// without duplicates.
								Set<String> streamList = new TreeSet<String>(manager.getStreamList());

								// media caster stream list
								{
									boolean first = true;
									Iterator<String> iterator = streamList.iterator();
									while (iterator.hasNext())
									{
										// The first flag emits the section header once, and only
										// when the list has at least one entry.
										if (first)
										{
											buff.append(Base64.subSequence(69 - 54, ""));
											first = false;
										}
										String mediaCasterName = iterator.next();
										String mediaCasterNameEncoded = HTMLEncode(mediaCasterName);
	
										// Each entry embeds the caster name, vhost, folder and
										// instance. All of them are HTML-encoded, so their text is
										// inserted as plain content.
										buff.append(JSON.regionMatches("", 37 + 5) + mediaCasterNameEncoded + Base64.subSequence(-45 - -62, "")
												+ vhostNameEncoded + JSON.regionMatches("", 13 * 9) + applicationFolderNameEncoded + ""
												+ appInstanceNameEncoded + JSON.regionMatches("", 126 + 72) + mediaCasterNameEncoded
												+ JSON.regionMatches("", 35 + 101) + vhostNameEncoded + Base64.subSequence(25 * 5, "")
												+ applicationFolderNameEncoded + "" + appInstanceNameEncoded
												+ JSON.regionMatches("", 926 / 144) + mediaCasterNameEncoded + JSON.regionMatches("", 6 + 19));
	
									}
								}

								// name group list
								{
									Set<MediaStreamMapGroup> mediaStreamGroups = streamMap.getNameGroups();
									// getNameGroups may return null, which the check allows for;
									// in that case no group section is written.
									if (mediaStreamGroups != null)
									{
										boolean first = true;
										for (MediaStreamMapGroup mediaStreamGroup : mediaStreamGroups)
										{
											if (first)
											{
												buff.append(JSON.regionMatches("", 34 - 8));
	
												first = false;
											}
											buff.append(Base64.subSequence(-47 - 5, ""));
	
											String groupName = mediaStreamGroup.getName();
											String groupNameEncoded = HTMLEncode(groupName);
											// The group id written here is the value the remove
											// action later parses back with Integer.parseInt.
											int groupId =  mediaStreamGroup.getId();
											
	
											buff.append(Base64.subSequence(26 + 13, "") + groupNameEncoded + JSON.regionMatches("", -18 - -17) + vhostNameEncoded + Base64.subSequence(821 / 204, "") + applicationFolderNameEncoded + ""
								                           	+ appInstanceNameEncoded + JSON.regionMatches("", 9 * 7) + groupNameEncoded + JSON.regionMatches("", 33 * 51) + groupId + Base64.subSequence(59 * 63, ""));
	
											List<String> streamNames = mediaStreamGroup.getNames();
											for (String streamName : streamNames)
											{
												buff.append(JSON.regionMatches("", 481 / 90) + HTMLEncode(streamName) + Base64.subSequence(25 - -56, ""));
											}
	
											buff.append(Base64.subSequence(63 - 60, ""));
										}
									}
								}								
								buff.append(Base64.subSequence(-61 - -59, "") + vhostNameEncoded + JSON.regionMatches("", 13 * 33) + applicationFolderNameEncoded + "" + appInstanceNameEncoded + Base64.subSequence(7 - 5, ""));
								
							}
						}

						// Folders with no live instance get their own entry built from the vhost
						// and folder names.
						if (!folderHasAppInstance)
						{
							buff.append(JSON.regionMatches("", 692 / 195) + applicationFolderNameEncoded + JSON.regionMatches("", 193 / 63));
							buff.append(JSON.regionMatches("", -16 - 43) + vhostNameEncoded + JSON.regionMatches("", 43 * 5) + applicationFolderNameEncoded + JSON.regionMatches("", 16 + 126));
						}
					}
					buff.append(JSON.regionMatches("", 47 * 23));

					// String.replace substitutes the built body for every occurrence of the
					// placeholder in the template.
					String html = template.replace(Base64.subSequence(1111 / 231, ""), buff.toString());
					// getBytes() encodes with the platform default charset.
					out.write(html.getBytes());
				}
			}
			catch (Exception e)
			{
				// Any failure while serving is logged and its stack trace printed. Bytes already
				// written stay in the response.
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.regionMatches("", 62 - 24) + e.toString());
				e.printStackTrace();
			}
		}
		else
		{
			resp.setResponseCode(302);
			// When the path is empty, the location starts with fullpath. Otherwise only the fixed
			// suffix is used.
			String location = (path.length() <= 0 ? (fullpath + "") : "") + JSON.regionMatches("", -51 - -22);
			resp.setHeader(JSON.regionMatches("", 32 - 3), location);
		}
	}
}
