/*
 * Walks EBML elements in a byte buffer. parseTracks steps through elements, descends into a Tracks
 * element recursively, and hands each TrackEntry to parseTrackEntry, which gathers the entry's
 * fields and its Video and Audio sub-elements into locals. The listener is called only after the
 * whole entry is read, so it sees each track once with all its values. Every element end is
 * clamped to its parent's end, so an oversized length cannot move reading past the enclosing
 * element.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

import java.io.UnsupportedEncodingException;

/**
 * Parses Matroska/WebM track entries and tells the context's listener about each track, its video and its audio.
 */
public class WebMReaderParser
{
	/**
	 * The ids keep their length marker bits, matching what readId returns, so they compare
	 * directly.
	 */
	public static final long ID_TRACKS = 0x1654AE6BL;
	public static final long ID_TRACKENTRY = 0xAEL;
	public static final long ID_TRACKNUMBER = 0xD7L;
	public static final long ID_TRACKUID = 0x73C5L;
	public static final long ID_TRACKTYPE = 0x83L;
	public static final long ID_DEFAULTDURATION = 0x23E383L;
	public static final long ID_CODECID = 0x86L;
	public static final long ID_CODECNAME = 0x258688L;
	public static final long ID_CODECPRIVATE = 0x63A2L;
	public static final long ID_VIDEO = 0xE0L;
	public static final long ID_PIXELWIDTH = 0xB0L;
	public static final long ID_PIXELHEIGHT = 0xBAL;
	public static final long ID_FLAGINTERLACED = 0x9AL;
	public static final long ID_FRAMERATE = 0x2383E3L;
	public static final long ID_AUDIO = 0xE1L;
	public static final long ID_SAMPLINGFREQUENCY = 0xB5L;
	public static final long ID_OUTPUTSAMPLINGFREQUENCY = 0x78B5L;
	public static final long ID_CHANNELS = 0x9FL;
	public static final long ID_BITDEPTH = 0x6264L;

	/**
	 * Parses the elements that start within len bytes of the buffer's position: a Tracks element or track
	 * entries. An element is read to its end (or the buffer's end).
	 */
	public static void parseTracks(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, int len)
	{
		// A negative len is taken as zero, so nothing is parsed.
		int limit = buffer.getPosition() + Math.max(0, len);
		// At least two bytes are needed for the smallest id and size.
		while (buffer.getPosition() < limit && buffer.remaining() > 1)
		{
			long id = buffer.readId();
			long size = buffer.readSize();
			// An unknown size (-1) runs to the buffer's end, and a known size is capped there.
			// Example: at position 100 with size 50 and buffer end 120, dataEnd is 120.
			int dataEnd = size < 0 ? buffer.getEnd() : (int)Math.min(buffer.getEnd(), buffer.getPosition() + size);
			if (id == ID_TRACKS)
				parseTracks(buffer, context, dataEnd - buffer.getPosition());
			else if (id == ID_TRACKENTRY)
				parseTrackEntry(buffer, context, dataEnd);
			// Always jumping to dataEnd skips elements not handled here and any bytes a handler
			// left unread.
			buffer.setPosition(dataEnd);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, int end)
	{
		long trackNumber = 0;
		long trackUID = 0;
		byte[] trackType = null;
		long defaultDuration = 0;
		String codecId = null;
		String codecName = null;
		byte[] codecPrivate = null;

		boolean hasVideo = false;
		long pixelWidth = 0;
		long pixelHeight = 0;
		double frameRate = 0.0;
		boolean interlace = false;

		boolean hasAudio = false;
		// Used when the element is absent: 8000 Hz and one channel, the Matroska defaults for
		// SamplingFrequency and Channels.
		double samplingFrequency = 8000.0;
		// 0 means absent; the listener is then given samplingFrequency as the output rate.
		double outputSamplingFrequency = 0.0;
		long channels = 1;
		long bitDepth = 0;

		while (buffer.getPosition() < end)
		{
			long id = buffer.readId();
			long size = buffer.readSize();
			// Clamped to the entry's end, not the buffer's, so a child cannot run past its
			// TrackEntry.
			int dataEnd = size < 0 ? end : (int)Math.min(end, buffer.getPosition() + size);
			int dataLen = dataEnd - buffer.getPosition();
			if (id == ID_TRACKNUMBER)
				trackNumber = buffer.readUnsigned(dataLen);
			else if (id == ID_TRACKUID)
				trackUID = buffer.readUnsigned(dataLen);
			else if (id == ID_TRACKTYPE)
				trackType = buffer.readBytes(dataLen);
			else if (id == ID_DEFAULTDURATION)
				defaultDuration = buffer.readUnsigned(dataLen);
			else if (id == ID_CODECID)
				codecId = toString(buffer.readBytes(dataLen));
			else if (id == ID_CODECNAME)
				codecName = toString(buffer.readBytes(dataLen));
			else if (id == ID_CODECPRIVATE)
				codecPrivate = buffer.readBytes(dataLen);
			else if (id == ID_VIDEO)
			{
				hasVideo = true;
				while (buffer.getPosition() < dataEnd)
				{
					long vid = buffer.readId();
					long vsize = buffer.readSize();
					// Sub-element ends are clamped to the Video element's end.
					int vEnd = vsize < 0 ? dataEnd : (int)Math.min(dataEnd, buffer.getPosition() + vsize);
					int vLen = vEnd - buffer.getPosition();
					if (vid == ID_PIXELWIDTH)
						pixelWidth = buffer.readUnsigned(vLen);
					else if (vid == ID_PIXELHEIGHT)
						pixelHeight = buffer.readUnsigned(vLen);
					else if (vid == ID_FRAMERATE)
						frameRate = buffer.readFloat(vLen);
					else if (vid == ID_FLAGINTERLACED)
						interlace = buffer.readUnsigned(vLen) != 0;
					// Skips any sub-element bytes that were not read, such as elements not handled
					// here.
					buffer.setPosition(vEnd);
				}
			}
			else if (id == ID_AUDIO)
			{
				hasAudio = true;
				while (buffer.getPosition() < dataEnd)
				{
					long aid = buffer.readId();
					long asize = buffer.readSize();
					int aEnd = asize < 0 ? dataEnd : (int)Math.min(dataEnd, buffer.getPosition() + asize);
					int aLen = aEnd - buffer.getPosition();
					if (aid == ID_SAMPLINGFREQUENCY)
						samplingFrequency = buffer.readFloat(aLen);
					else if (aid == ID_OUTPUTSAMPLINGFREQUENCY)
						outputSamplingFrequency = buffer.readFloat(aLen);
					else if (aid == ID_CHANNELS)
						channels = buffer.readUnsigned(aLen);
					else if (aid == ID_BITDEPTH)
						bitDepth = buffer.readUnsigned(aLen);
					buffer.setPosition(aEnd);
				}
			}
			buffer.setPosition(dataEnd);
		}

		WebMReaderParserNotifyBase listener = context.getParserListener();
		if (listener == null)
			return;
		// onTrack always comes first, then video, then audio, so a listener can tie the later
		// calls to this track.
		listener.onTrack(trackNumber, trackUID, trackType, defaultDuration, codecId, codecName, codecPrivate);
		if (hasVideo)
			listener.onTrackVideo(trackNumber, trackUID, pixelWidth, pixelHeight, new long[] {defaultDuration}, frameRate, interlace);
		if (hasAudio)
			listener.onTrackAudio(samplingFrequency, outputSamplingFrequency > 0.0 ? outputSamplingFrequency : samplingFrequency, channels, bitDepth);
	}

	private static String toString(byte[] b)
	{
		try
		{
			// CodecID is ASCII and CodecName is UTF-8, and UTF-8 decodes both.
			return new String(b, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Falls back to the platform default charset; every Java platform supports UTF-8, so
			// this is not reached in practice.
			return new String(b);
		}
	}
}
