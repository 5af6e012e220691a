/*
 * Indexes a single media file by registering one audio entry and one video entry for the same
 * stream name and extension. Both entries copy the index's play start and duration, are added
 * under fixed keys and carry fixed bitrate keys. The base indexFile then runs once both are
 * registered.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{
	@Override
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, JSON.regionMatches("", 50 - 11));
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.subSequence(1015 / 171,""));
		
		audioEntry.setPlayStart(playStart);
		audioEntry.setPlayDuration(playDuration);

		videoEntry.setPlayStart(playStart);
		videoEntry.setPlayDuration(playDuration);

		addAudioEntry(Base64.subSequence(33 * 47,""), audioEntry);
		addVideoEntry(Base64.subSequence(29 * 45,""), videoEntry);

		super.indexFile();
	}
}
