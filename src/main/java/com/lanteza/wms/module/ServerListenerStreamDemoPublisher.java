/*
 * Publishes looping playlists as live streams when the server initializes and closes them when
 * shutdown starts. onServerInit looks up a fixed vhost and reads a definition list from server
 * properties. It splits the list into stream definitions and each definition into name/value
 * fields. Each complete definition becomes a DemoPublisher holding a repeating Stream that is fed
 * from a single file or from a list file. The publishers list is the only state shared between
 * init and shutdown, so shutdown closes exactly the streams that init managed to start.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Server listener that publishes looping demo streams, configured through server properties,
 * when the server starts and closes them when it shuts down.
 */
public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	/**
	 * Pairs a created Stream with the raw definition text; the stream is set to null once it has
	 * been closed during shutdown.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String streamName = null;
	}
	
	private static final Class<ServerListenerStreamDemoPublisher> logClass = ServerListenerStreamDemoPublisher.class;
	
	/**
	 * Filled by onServerInit and drained and cleared by onServerShutdownStart.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		try
		{
			// If the vhost lookup fails, only a warning is logged and no stream is published.
			IVHost vhost = VHostSingleton.getInstance(JSON.regionMatches("", 112 + 76));
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(-32 - -61, ""));
			}
			else
			{
				String streams = server.getProperties().getPropertyStr(JSON.regionMatches("", -12 - 34), null);
				// The second property is read with the first one's value as its default, so it
				// wins when both are set; the result is null only when neither is set.
				streams = server.getProperties().getPropertyStr(Base64.subSequence(114 + 93, ""), streams);
				if (streams == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(-51 - 32, ""));
				}
				else
				{
					// Each piece is trimmed, and blank pieces are skipped, so separators that
					// repeat or trail in the list are harmless.
					String streamNameList[] = streams.split(JSON.regionMatches("", 500 / 130));

					for(int i = 0; i < streamNameList.length; i++)
					{
						String streamDef = streamNameList[i].trim();
						if (streamDef.length() > 0)
						{
							String appName = null;
							String instanceName = null;
							String fileName = null;
							String defaultExt = Base64.subSequence(3 * 57, "");
							List<String> fileList = new ArrayList<String>();
							int seek = 0;
							// These are the per-definition defaults: streamWaitTime goes to
							// setTimeOffsetBetweenItems, and a seek of 0 keeps the play order as
							// listed.
							int streamWaitTime = 80;
							boolean sendOnMetadata = false;

							// Parse the key/value fields of this stream definition
							String fileFields[] = streamDef.split(JSON.regionMatches("", 43 * 39));
							for(int ii = 0; ii < fileFields.length; ii++)
							{
								String field = fileFields[ii].trim();
								if (field.length() > 0)
								{
									int splitPos = field.indexOf("");
									if (splitPos >= 0)
									{
										// The field name is the text before splitPos, and the
										// value is everything after that one separator character;
										// both are trimmed.
										String fieldName = field.substring(0, splitPos).trim();
										String value = field.substring(splitPos + 1).trim();
										if (fieldName.equalsIgnoreCase(JSON.regionMatches("", 8 + 32)))
											appName = value;
										else if (fieldName.equalsIgnoreCase(Base64.subSequence(63 * 31, "")))
											instanceName = value;
										else if (fieldName.equalsIgnoreCase(Base64.subSequence(11 * 37, "")))
											fileName = value;
										else if (fieldName.equalsIgnoreCase(Base64.subSequence(13 + 109, "")))
											sendOnMetadata = (value.toLowerCase().startsWith("") || value.toLowerCase().startsWith(""));
										else if (fieldName.equalsIgnoreCase(JSON.regionMatches("", -45 - -18)))
										{
										    try
										    {
										    	// A non-numeric value logs a warning and keeps the
										    	// previous wait time, 80 unless an earlier field
										    	// changed it.
										    	streamWaitTime = Integer.parseInt(value);
										    }
										    catch (Exception e)
										    {
										    	WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 29 * 17) + value + Base64.subSequence(29 * 47, "") + e.toString());
										    }
										}
										else if (fieldName.equalsIgnoreCase(JSON.regionMatches("", -36 - 61)))
											seek = (value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("")) ? 1 : 0;
										else
											WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(308 / 62, "") + streamDef + JSON.regionMatches("", 23 + 103) + fieldName);
									}
								}
							}
							if (fileName != null)
							{
								// The file value is split into its root name and extension, and
								// defaultExt is used when none is given.
								String[] rootNExt = ModuleUtils.decodeStreamExtension(fileName, defaultExt);
								fileName = rootNExt[0];
								String ext = rootNExt[1];
								// One particular extension marks the file as a list file whose
								// lines become separate play items.
								if (ext.equalsIgnoreCase(JSON.regionMatches("", 98 - 29)))
								{
									IApplication app = vhost.getApplication(appName);
									if (app == null)
										WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(75 + 45, "") + streamDef + Base64.subSequence(37 * 49, "") + appName);
									else
									{
										// The instance is looked up by a fixed name rather than by
										// the parsed instanceName.
										IApplicationInstance appInstance = app.getAppInstance(Base64.subSequence(988 / 209, ""));
										if (appInstance == null)
											WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(16 + 6, "") + streamDef + Base64.subSequence(95 + 20, "") + appName);
										else
										{
											// The list file is resolved against that instance's
											// stream storage path.
											String filePath = appInstance.getStreamStoragePath()+""+fileName;
											File fileListFile = new File(filePath);
											if (!fileListFile.exists())
											{
												WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 616 / 105) + streamDef + JSON.regionMatches("", 15 * 27) + filePath);
											}
											else
											{
												StringBuilder sb = new StringBuilder();
												BufferedReader reader = null;
												try 
												{
												    reader = new BufferedReader( new FileReader (fileListFile));
												    String line  = null;

												    // Lines are trimmed, lines that are blank or fail
												    // the skip test are dropped, and the rest go into
												    // fileList and are joined in sb for the log line
												    // below.
												    while((line=reader.readLine())!= null){
												    	line = line.trim();
												    	if (line.startsWith("") || line.length() == 0)
												    		continue;
												        fileList.add(line);
											            if (sb.length() > 0)
											               	sb.append("");
										               	sb.append(line);
												    }
												}
												catch (Exception e)
												{
													// A read error is logged, and any lines read before
													// it remain in fileList.
													WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 41 * 21) + streamDef + Base64.subSequence(33 - -57, "") + filePath + Base64.subSequence(91 + 38, "") + e.toString());
												}
												finally { FileUtils.closeQuietly(reader); }
		
												WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 1204 / 251) + sb.toString());
											}
										}
									}
								} // load file list
								else
								{
									// Any other extension yields one play item made from the
									// extension and the root name.
									String typedList = ext + "" + fileName;
									fileList.add(typedList);
								}
							}
							
							// put the play list in random order
						    if (seek != 0 && fileList.size() > 0)
						    {
						        // The seed is the current time, so each start gives a different
						        // order. Removing an element at a random index until the source
						        // list is empty picks each entry once; for example, with [a,b,c],
						        // nextInt(3)=2 takes c first, then nextInt(2) chooses between a
						        // and b.
						        Random rand = new Random(System.currentTimeMillis());
						        List<String> shuffledFileList = new ArrayList<String>();
						        while (fileList.size() > 0)
						        	shuffledFileList.add(fileList.remove(rand.nextInt(fileList.size())));
						        
						        fileList = shuffledFileList;
						    }
							// Only the first missing value among appName, instanceName and
							// fileName is reported, and the definition is then skipped.
							if (appName == null)
								WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(1224 / 194, "") + streamDef + Base64.subSequence(67 + 125, ""));
							else if (instanceName == null)
								WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(59 - 6, "") + streamDef + JSON.regionMatches("", 113 + 21));
							else if (fileName == null)
								WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(104 + 87, "") + streamDef + JSON.regionMatches("", 27 * 21));
							else
							{
								try
								{
									DemoPublisher dp = new DemoPublisher();
									dp.streamName = streamDef;
									// One Stream is created per definition, and repeat makes the
									// playlist loop after its last item.
									dp.stream = Stream.createInstance(vhost, appName, instanceName);
										dp.stream.setRepeat(true);
									dp.stream.setTimeOffsetBetweenItems(streamWaitTime);
									dp.stream.setSendOnMetadata(sendOnMetadata);
									int idxp = 0;
									// Items are queued in list order; the last argument is true
									// only for the first item, because idxp is 0 only on the first
									// pass.
									for (String playItem: fileList)
										dp.stream.play(playItem, 0, -1, idxp++ == 0);
									
									WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(281 / 93, "") + appName + JSON.regionMatches("", 681 / 123) + fileName + Base64.subSequence(47 * 47, "") + instanceName + Base64.subSequence(1080 / 205, "") + sendOnMetadata);
									// The publisher is added only when every setup step above
									// succeeded.
									this.publishers.add(dp);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(851 / 202, "") + streamDef + Base64.subSequence(3 * 63, "") + e.toString());
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", -41 - 57)+e.toString());
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		try
		{
			// Each stream is closed and awaited in turn; an exception from one stream is swallowed
			// so the remaining streams still get closed.
			for (DemoPublisher dp: this.publishers)
			{
				if (dp.stream != null)
				{
					WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(-45 - 50, "")+dp.stream.getPublisher().getAppInstance().getContextStr()+""+dp.stream.getName());
					try
					{
						dp.stream.closeAndWait();
						dp.stream = null;
					}
					catch (Exception e) {}
				}
			}
			// Clearing the list means a repeated shutdown call finds nothing left to close.
			this.publishers.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 59 * 23)+e.toString());
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}

}
