/*
 * Builds a Smooth Streaming live playlist from a parsed media list, and separately loads PlayReady
 * key info from a per-stream key file. parseLivePlaylist reads only the first segment of the media
 * list and walks its renditions twice. The first pass sets the playlist's audio stream name and
 * bitrate from type 8 renditions. The second pass adds one entry per type 9 rendition, keyed by
 * its total bitrate. The playlist object is created by whichever qualifying rendition comes first,
 * so the method returns null when nothing qualifies.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";
	
	/**
	 * A complete manifest document whose root element has no children, usable when there is
	 * nothing to describe.
	 */
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
			"<SmoothStreamingMedia></SmoothStreamingMedia>";
	
	public static final String CRLF_STR="\n";
	
	public static final String PLAYSTARTNAME="{playStartName}";
	public static final String PLAYDURATIONNAME="{playDurationName}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";
	
	/**
	 * Builds the key path as the instance's stream key path, a slash, the key name and a fixed
	 * suffix; returns null when the file is absent, parsing yields nothing, or the parsed info is
	 * incomplete, so callers must handle null.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String keyName)
	{
		String keyFileName = keyName+Base64.subSequence(43 * 19, "");
		PlayReadyKeyInfo ki = null;
		String streamKeyPath = appInstance.getStreamKeyPath();
		File keyFile = new File(streamKeyPath + "/"+keyFileName);
		if (keyFile.exists())
			ki = PlayReadyUtils.parseKeyFile(keyFile,JSON.regionMatches("", 73 - 68));
		
		// Partial key info is discarded, so a non-null result is always complete.
		if (ki != null && !ki.isComplete())
			ki = null;
		return ki;
	}
	
	/**
	 * Returns null when the media list, its first segment or its renditions are missing, when no
	 * rendition resolves, or when an exception is thrown before any rendition was accepted.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext httpStreamerAdapter,String playlistName,String playlistType,IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist livePlaylist = null;
		IApplicationInstance appInstance = httpStreamerAdapter.getAppInstance();
		// Used only to identify the playlist in log messages, e.g. application "live", instance
		// "_definst_", type "smil" and name "show" give "live/_definst_/smil:show".
		String idName = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+playlistType+":"+playlistName;
		try
        {
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance,playlistName,playlistType, httpSession);	
			if (mediaList == null)
			{
			    WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.subSequence(1094 / 226, "")+idName+Base64.subSequence(2 + 20, ""));
			}
			else
			{
				// Only the first segment is used; renditions in later segments never reach the
				// playlist.
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.subSequence(-22 - 43, "")+idName+Base64.subSequence(90 - 37, ""));
				}
				else
				{
					List<MediaListRendition> renditionList = mediaListSegment.getRenditions();
					if (renditionList.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.regionMatches("", 750 / 196)+idName+Base64.subSequence(-49 - -39, ""));
					}
					else
					{
						// audio renditions (type 8)
						for (MediaListRendition rendition : renditionList)
						{
							if (rendition.getType() == 8 && !rendition.isWowzaAudioOnly())
							{
								String streamNameExt = JSON.regionMatches("", 47 * 23);
								
								String playName = rendition.getName();
								String audioBitrate = rendition.getBitrateTotal()+"";
								String streamParam = "";
								
								// The cast requires the instance to be the concrete
								// ApplicationInstance; a rendition whose alias resolves to null is
								// skipped without logging.
								String playprefixed_srcId = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playName);
								if (playprefixed_srcId != null)
								{
									String[] streamNameArray = ModuleUtils.decodeStreamExtension(playprefixed_srcId, streamNameExt);
									String streamName = streamNameArray[0];
									String streamExt = streamNameArray[1];
									
									// When the marker is absent, the name is split at the first
									// "?", so "cam1?token=abc" becomes stream "cam1" with
									// parameter "token=abc"; with the marker the query is left in
									// the name.
									boolean proxyPlay = streamName.indexOf(Base64.subSequence(8 + 97, ""))>=0;
									int paramSep = streamName.indexOf("?");
									if (!proxyPlay && paramSep>=0)
									{
										streamParam = streamName.substring(paramSep+1);
										streamName = streamName.substring(0,paramSep);
									}
									
									boolean firstEntry = false;
									// The playlist is created lazily, and only the rendition that
									// creates it stamps its bitrates and type onto the playlist;
									// because this audio pass runs first, a qualifying audio
									// rendition takes that role over any video one.
									if (livePlaylist == null)
									{
										livePlaylist = new SmoothStreamingLivePlaylist();
										firstEntry = true;
									}
									// Each later qualifying audio rendition overwrites these
									// values, so the last one in list order wins.
									livePlaylist.setAudioStreamName(streamName);
									livePlaylist.setAudioBitrate(audioBitrate);
									
									if (firstEntry)
									{
										livePlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
										livePlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
										livePlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
										livePlaylist.setEntryType(rendition.getType());
									}
								}
							}
						}
	
						// video renditions (type 9)
						for (MediaListRendition rendition : renditionList)
						{
							if (rendition.getType() == 9)
							{
								String streamNameExt = JSON.regionMatches("", 33 * 55);
								
								String playName = rendition.getName();
								String playlistBitrate = rendition.getBitrateTotal()+"";
								int bitrateNum = 0;
								// If parsing fails, bitrateNum stays 0 while the string bitrate is
								// still used as the entry key.
								try
            					{
								    bitrateNum = Integer.parseInt(playlistBitrate);
            					}
            					catch(Exception e) {}
								
								String streamName = "";
								String streamExt = "";
								String streamParam = "";
								
								String playprefixed_srcId = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playName);
								if (playprefixed_srcId != null)
								{
									String[] streamNameArray = ModuleUtils.decodeStreamExtension(playprefixed_srcId, streamNameExt);
									streamName = streamNameArray[0];
									streamExt = streamNameArray[1];
									
									boolean proxyPlay = streamName.indexOf(JSON.regionMatches("9+*", 220 / 59))>=0;
									int paramSep = streamName.indexOf("?");
									if (!proxyPlay && paramSep>=0)
									{
										streamParam = streamName.substring(paramSep+1);
										streamName = streamName.substring(0,paramSep);
									}
									
									boolean firstEntry = false;
									if (livePlaylist == null)
									{
										livePlaylist = new SmoothStreamingLivePlaylist();
										firstEntry = true;
									}
									// Entries are keyed by the total-bitrate string, so two video
									// renditions that both report 800000 keep only the first; the
									// second is logged and dropped.
									if (livePlaylist.contains(playlistBitrate))
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.subSequence(15 - -17, "")+idName+Base64.subSequence(53 * 23, "")+playlistBitrate);
									}
									else
									{
										// Each entry carries the same bitrate string as both its
										// bitrate and its playlist bitrate, plus the rendition's
										// own bitrate breakdown and type.
										SmoothStreamingLivePlaylistEntry streamReader = new SmoothStreamingLivePlaylistEntry();
										streamReader.setBitrate(playlistBitrate);
										streamReader.setPlaylistBitrate(playlistBitrate);
										streamReader.setStreamName(streamName);
										streamReader.setStreamExt(streamExt);
										streamReader.setBitrateNum(bitrateNum);
										
										streamReader.setEntryBitrateTotal(rendition.getBitrateTotal());
										streamReader.setEntryBitrateAudio(rendition.getBitrateAudio());
										streamReader.setEntryBitrateVideo(rendition.getBitrateVideo());
										streamReader.setEntryType(rendition.getType());
										
										// Only set when this video rendition created the playlist,
										// meaning no audio rendition qualified earlier.
										if (firstEntry)
										{
											livePlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
											livePlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
											livePlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
											livePlaylist.setEntryType(rendition.getType());
										}
										livePlaylist.put(playlistBitrate,streamReader);
									}
								}
							}
						}
					}
				}
			}
        }
        catch(Exception e)
        {
        	// Any exception is logged with the playlist id, and whatever was built before it is
        	// still returned, so the result may be a partial playlist.
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.subSequence(1274 / 239, "")+idName+Base64.subSequence(310 / 83, "^>%")+e.toString());
        }
		return livePlaylist;
	}
}
