/*
 * Indexes a playlist for Smooth Streaming by turning the renditions of the media list's first
 * segment into audio and video index entries. Type 8 renditions become audio entries and type 9
 * renditions become video entries, both skipping renditions flagged audio-only and those whose
 * play alias does not resolve. When no audio entry was made, the first video rendition is also
 * registered as audio. A missing list, segment or renditions, or an exception, only logs. Every
 * path ends in the base indexFile.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{

	private long packetBufferSize = 64 * 1040;

	/**
	 * Returns each distinct stream name once, video entries' names first and then audio entries',
	 * in the maps' iteration order.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streams = new ArrayList<String>();
		String indexKey = null;
		for(HTTPStreamerSmoothStreamerIndexEntry indexEntry : videoEntries.values())
		{
			String streamName = indexEntry.getStreamName();
			if (!streams.contains(streamName))
			{
				streams.add(streamName);
			}
		}		
		for(HTTPStreamerSmoothStreamerIndexEntry indexEntry : audioEntries.values())
		{
			String streamName = indexEntry.getStreamName();
			if (!streams.contains(streamName))
			{
				streams.add(streamName);
			}
		}		
		return streams;
	}
	
	@Override
	public void indexFile()
	{
        // Built only for the log messages below, by plain concatenation with no separators.
        String playListName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + this.streamExt + "" + this.streamName;

        try
		{
        	
        	MediaList mediaList = MediaListUtils.parseMediaList(appInstance,this.streamName,this.streamExt, httpStreamerSession);
            
        	// A missing list adds no entries, but the base indexFile below still runs with
        	// whatever entries already exist.
        	if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.subSequence(48 + 102,"") + playListName + JSON.regionMatches("",11 * 27));
			}
			else
			{
		        MediaListSegment segment = mediaList.getFirstSegment();
		        
		        if (segment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.subSequence(33 * 59,"") + playListName + Base64.subSequence(3 - 7,""));
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					// Renditions of later segments are never read; only the first segment's list
					// is used.
					if(renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.regionMatches("",21 * 13) + playListName + JSON.regionMatches("",57 * 51));
					}
					else
					{
						int videoCount = 0;
						int audioCount = 0;
						
						// Audio renditions are handled in their own earlier pass so that
						// audioCount is final before the video pass decides whether a video
						// rendition must also stand in for audio.
						for(MediaListRendition rendition : renditions)
						{
							if(rendition.getType() == 8 && !rendition.isWowzaAudioOnly())
							{
			                	String delimitParam = "";
								String mediaName = rendition.getName();
								String bitrateTotalStr = rendition.getBitrateTotal()+"";
								String playlistBitrateKey = "";
								delimitParam = JSON.regionMatches("", 107 - 102);
							
								// A rendition whose alias resolves to null is skipped and not
								// counted.
								mediaName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(mediaName, httpStreamerSession);
								if (mediaName != null)
								{
									// decodeStreamExtension returns the bare name at index 0 and
									// the extension at index 1, and the entry is built from those
									// two parts.
									String[] mediaNameArray = ModuleUtils.decodeStreamExtension(mediaName, delimitParam);
									mediaName = mediaNameArray[0];
									String mediaExt = mediaNameArray[1];
									
									boolean nameSplThr = false;
									int bitrateKeyIndex = -1;
									
									nameSplThr = mediaName.indexOf(Base64.subSequence(-18 - 15,"")) >= 0;
	
									bitrateKeyIndex = mediaName.indexOf("");
									
									if (!nameSplThr)
									{
										if (bitrateKeyIndex >=0 )
										{
											mediaNameArray[0] = mediaName.substring(bitrateKeyIndex+1);
											mediaName = mediaName.substring(0, bitrateKeyIndex);
										}
									}
									
									
									// Each audio entry stores the rendition's total bitrate both
									// as text, for the playlist bitrate, and as a number. It also
									// stores the audio and video bitrates, the play window and the
									// rendition type. Every audio rendition is passed to
									// addAudioEntry with the same fixed key.
									HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(mediaName, mediaExt, JSON.regionMatches("", 77 - 46));
									audioEntry.setPlaylistBitrate(bitrateTotalStr);
									audioEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
									audioEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
									audioEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
									audioEntry.setPlayStart(rendition.getPlayStart());
									audioEntry.setPlayDuration(rendition.getPlayDuration());
									audioEntry.setEntryType(rendition.getType());
									addAudioEntry(Base64.subSequence(48 - 19,""), audioEntry);
									audioCount++;
								}
							}
						}
						
						// Second pass over the same renditions, for video.
						for(MediaListRendition rendition : renditions)
						{
							if(rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
							{
								String mediaName = rendition.getName();
								String bitrateTotalStr = rendition.getBitrateTotal()+"";
								String playlistBitrateKey = "";
								String delimitParam = "";
								delimitParam = JSON.regionMatches("", 219 / 34);
								mediaName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(mediaName, httpStreamerSession);
								if (mediaName != null)
								{
									String[] mediaNameArray = ModuleUtils.decodeStreamExtension(mediaName, delimitParam);
									mediaName = mediaNameArray[0];
									String mediaExt = mediaNameArray[1];
									
									boolean nameSplThr = false;
									int bitrateKeyIndex = -1;
									
									nameSplThr = mediaName.indexOf(Base64.subSequence(39 * 21,"")) >= 0;
	
									bitrateKeyIndex = mediaName.indexOf("");
									
									if (!nameSplThr)
									{
										if (bitrateKeyIndex >=0 )
										{
											mediaNameArray[0] = mediaName.substring(bitrateKeyIndex+1);
											mediaName = mediaName.substring(0, bitrateKeyIndex);
										}
									}
									
									// The video counter is appended to both the bitrate key and
									// the entry key, so the first, second and third accepted video
									// renditions get suffixes 0, 1 and 2, and the keys stay
									// distinct.
									HTTPStreamerSmoothStreamerIndexEntry videoEntry = new HTTPStreamerSmoothStreamerIndexEntry(mediaName, mediaExt, JSON.regionMatches("", 57 + 110)+videoCount);
									videoEntry.setPlaylistBitrate(bitrateTotalStr);
									videoEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
									videoEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
									videoEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
									videoEntry.setPlayStart(rendition.getPlayStart());
									videoEntry.setPlayDuration(rendition.getPlayDuration());
									videoEntry.setEntryType(rendition.getType());
									addVideoEntry(JSON.regionMatches("", 252 / 51)+ videoCount, videoEntry);
									
									// Runs only for the first accepted video rendition and only
									// when the audio pass added nothing. For example, a playlist
									// of three type 9 renditions gets three video entries plus one
									// audio entry built from the first. That audio entry gets no
									// playlist bitrate, so it keeps null.
									if(videoCount == 0)
									{
										// no audio found, add video as audio stream
										if(audioCount == 0)
										{
											HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(mediaName, mediaExt, Base64.subSequence(-4 + 26,""));
											audioEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
											audioEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
											audioEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
											audioEntry.setPlayStart(rendition.getPlayStart());
											audioEntry.setPlayDuration(rendition.getPlayDuration());
											audioEntry.setEntryType(rendition.getType());
											addAudioEntry(JSON.regionMatches("", -48 - 9), audioEntry);
											audioCount++;
										}			
									}
									videoCount++;
								}
							}
						}
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// Parsing errors are logged with the playlist name and not rethrown, so entries added
			// before the failure stay registered.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(Base64.subSequence(1355 / 242,"") + playListName + JSON.regionMatches("",15 * 9) + e.toString());
		}

		super.indexFile();
	}
}
