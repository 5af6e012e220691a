/*
 * Exposes the captions of one language as the data track of an H.264 cursor, while video and audio
 * come from the given tracks. The constructor fetches the whole caption list once and installs a
 * CaptionCursor over it as the data cursor, which reports each caption's start time in
 * milliseconds as that sample's timecode. When a data sample is read, dataDataToAMF uses its
 * offset as an index into the same list and serialises that caption. Cursor and converter must
 * therefore index the same list.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import java.util.ArrayList;
import java.util.List;

/**
 * An H264Cursor whose data track is the captions of one language of an AMF caption provider: caption n is
 * data sample n at its start time, and dataDataToAMF turns it into its onTextData message.
 */
public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{
	public static final String KEY_TEXT = "text";
	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_TRACKID = "trackid";

	protected ITimedTextProviderAMF captionProvider = null;
	protected String captionLanguage = null;
	protected TimedTextLanguageRenditionAMF rendition = null;
	/**
	 * Starts as an empty list, so the cursor and dataDataToAMF also work with zero captions when
	 * the provider or the rendition is missing.
	 */
	protected List<TimedTextAMF> captions = new ArrayList<TimedTextAMF>();

	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String captionLanguage, QTAtomtrak videoTrack, QTAtomtrak audioTrack)
	{
		this(captionProvider, captionLanguage, videoTrack, audioTrack, CURSORTYPE_TIMEORDER);
	}

	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String captionLanguage, QTAtomtrak videoTrack, QTAtomtrak audioTrack, int cursorType)
	{
		super(videoTrack, audioTrack, null, cursorType);
		this.captionProvider = captionProvider;
		this.captionLanguage = captionLanguage;
		if (captionProvider != null)
			rendition = captionProvider.getLanguageRenditionAMF(captionLanguage);
		// Asks for every caption from time 0 to Long.MAX_VALUE, so the list holds all captions of
		// the language.
		if (rendition != null)
			captions = rendition.getTimedText(0, Long.MAX_VALUE);
		// Assigned before resetDataAtEnd is called, so that call runs with the caption cursor in
		// place.
		dCursor = new CaptionCursor(captions);
		resetDataAtEnd();
	}

	public byte[] dataDataToAMF(long offset, QTAtomtrak dataTrack, byte[] dataBfr, int start, int dataLen)
	{
		// The offset is a caption index, not a byte position; the track and buffer arguments are
		// not read. An offset outside the list gives null.
		if (offset < 0 || offset >= captions.size())
			return null;
		TimedTextAMF caption = captions.get((int)offset);

		AMFDataList amfData = new AMFDataList();
		AMFDataObj textObj = new AMFDataObj();
		// The message is a two-item list: the caption's text type, then an object with text,
		// language and track id. A null text becomes empty text, a null language falls back to
		// captionLanguage, and a missing rendition gives track id 0.
		amfData.add(new AMFDataItem(caption.getTextType()));
		amfData.add(textObj);
		textObj.put(KEY_TEXT, new AMFDataItem(caption.getText() == null ? "" : caption.getText()));
		textObj.put(KEY_LANGUAGE, new AMFDataItem(caption.getLanguageId() == null ? captionLanguage : caption.getLanguageId()));
		textObj.put(KEY_TRACKID, new AMFDataItem(rendition == null ? 0 : rendition.getTrackIndex()));
		return amfData.serialize();
	}

	/**
	 * The captions as a track in milliseconds: no file data, every sample a key sample.
	 */
	static class CaptionCursor implements IQTMediaCursor
	{
		private List<TimedTextAMF> captions = null;
		private long sample = 0;

		CaptionCursor(List<TimedTextAMF> captions)
		{
			this.captions = captions;
		}

		/**
		 * Clamps the index: a negative index or an empty list gives 0, and an index past the end
		 * gives the last caption's start. Time queries therefore stay defined after the cursor
		 * moves off either end.
		 */
		private long startOf(long s)
		{
			if (s < 0 || captions.size() == 0)
				return 0;
			if (s >= captions.size())
				s = captions.size() - 1;
			return captions.get((int)s).getStartTime();
		}

		public int getTrackBiterate(long duration)
		{
			return 0;
		}

		public long getTotalTrackSize()
		{
			return 0;
		}

		public int getCTTS()
		{
			return 0;
		}

		public int getCTTSMillis()
		{
			return 0;
		}

		public long getTimeMillis()
		{
			return startOf(sample);
		}

		public long getTimeSL()
		{
			// Multiplies milliseconds by 10000; for example, a caption at 1500 ms gives 15000000.
			return startOf(sample) * 10000L;
		}

		public long getTimeScaled(int scale)
		{
			// Converts milliseconds to the given scale; for example, 4000 ms at scale 90000 gives
			// 360000.
			return (startOf(sample) * scale) / 1000L;
		}

		public long timeMillisToTimecode(long timeMillis)
		{
			// Timecodes are milliseconds because getTimescale is 1000, so the conversions in both
			// directions return their input.
			return timeMillis;
		}

		public long timecodeToTimeMillis(long timeTC)
		{
			return timeTC;
		}

		public long timecodeToTimeSL(long timeTC)
		{
			return timeTC * 10000L;
		}

		public long timecodeToTimeSL()
		{
			return getTimeSL();
		}

		public int getKeyFrameCount()
		{
			return captions.size();
		}

		public long getKeyFrameSample(int keyFrameIndex)
		{
			return isSampleValid(keyFrameIndex) ? keyFrameIndex : -1;
		}

		public long findKeySample(long sample, int relNextPrev)
		{
			if (captions.size() == 0)
				return -1;
			// Every caption is a key sample, so the direction is ignored and the sample is only
			// clamped into range. With three captions, 7 gives 2 and -1 gives 0.
			return Math.max(0, Math.min(sample, captions.size() - 1));
		}

		public int sampleToCTTS(long sample)
		{
			return 0;
		}

		public long sampleToTimecode(long sample)
		{
			return startOf(sample);
		}

		// the last caption that starts at or before timeTC (the first one before any)
		public long timecodeToSample(long timeTC)
		{
			if (captions.size() == 0)
				return -1;
			long found = 0;
			// Relies on ascending start times, since the loop stops at the first caption after
			// timeTC. With starts 1000, 4000 and 9000, a time of 5000 gives 1 and a time of 500
			// gives 0.
			for (int i = 0; i < captions.size(); i++)
			{
				if (captions.get(i).getStartTime() <= timeTC)
					found = i;
				else
					break;
			}
			return found;
		}

		public long getAudioTime()
		{
			return startOf(sample);
		}

		public long get90HzTime()
		{
			return startOf(sample) * 90L;
		}

		public double getSeekPoint()
		{
			return startOf(sample) / 1000.0;
		}

		public long getFileLoc()
		{
			return -1;
		}

		public long getSample()
		{
			return sample;
		}

		public long getSampleDesc()
		{
			return 0;
		}

		public boolean isKeyFrame()
		{
			return isSampleValid(sample);
		}

		public long getSize()
		{
			return 0;
		}

		// a single track in time order: the type changes nothing
		public void setCursorType(int type)
		{
		}

		public boolean isSampleValid(long sample)
		{
			return sample >= 0 && sample < captions.size();
		}

		public boolean moveToSample(long sample)
		{
			// The position is stored even when it is out of range. moveNextSample from the last
			// caption leaves the sample at the count: the time getters then report the last
			// caption's start, while isKeyFrame is false.
			this.sample = sample;
			return isSampleValid(sample);
		}

		public boolean movePrevSample()
		{
			return moveToSample(sample - 1);
		}

		public boolean moveNextSample()
		{
			return moveToSample(sample + 1);
		}

		public long getSampleCount()
		{
			return captions.size();
		}

		public long[] getKeyFrameTimecodes()
		{
			long[] timecodes = new long[captions.size()];
			for (int i = 0; i < timecodes.length; i++)
				timecodes[i] = captions.get(i).getStartTime();
			return timecodes;
		}

		public long[] getKeyFrameTimesMillis()
		{
			return getKeyFrameTimecodes();
		}

		public long getTimescale()
		{
			return 1000;
		}

		public void close()
		{
		}
	}
}
