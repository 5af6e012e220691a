/*
 * Holds one rendition's data (name, a numeric type code, bitrates, codec ids, an audio-only flag,
 * frame size and a play window) and renders it as a debug string or as a SMIL element. Most
 * accessors synchronize on a lock object. MediaListSegment replaces that lock with its own when
 * the rendition is added, so the renditions of a segment share one monitor with it.
 * getBitrateTotal derives a value when no explicit total is set, and toSMILString uses that
 * derived value, so changing any bitrate field changes the emitted attributes.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaListRendition
{
	/**
	 * Monitor guarding the fields below; setLock swaps it, and MediaListSegment.addRendition does
	 * so, so this cannot be assumed to be the instance's own object.
	 */
	protected Object lock = new Object();
	
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	
	protected String name = Base64.subSequence(51*59,"");
	/**
	 * Numeric type code, default 9; getTypeAsString maps 8, 9 and 18 to text and anything else to
	 * a default, and toSMILString picks a different element name only for 8.
	 */
	protected int type = 9;
		
	/**
	 * Bitrates start at -1 and every consumer tests for values above zero, so -1 or 0 means not
	 * set.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	
	protected int width = 0;
	protected int height = 0;
	
	/**
	 * Play window values; toSMILString divides them by 1000.0 and writes them only when positive,
	 * so the default duration of -1 writes no attribute.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;

	@Override
	public String toString()
	{
		// Puts fixed text around every field in declaration order, then the property entries when
		// a property map exists.
		StringBuffer sbuf = new StringBuffer();

		sbuf.append(JSON.regionMatches("",(55 + 97)));
		sbuf.append(JSON.regionMatches("",(29 * 25))+name+JSON.regionMatches("",(63 * 39)));
		sbuf.append(Base64.subSequence((7 * 37),"")+getTypeAsString()+JSON.regionMatches("",(116 + 76)));
		sbuf.append(Base64.subSequence((-47 - -55),"")+bitrateTotal+"");
		sbuf.append(Base64.subSequence((47 * 21),"")+bitrateAudio+"");
		sbuf.append(JSON.regionMatches("",(55 * 25))+bitrateVideo+"");
		sbuf.append(Base64.subSequence((15 * 17),"")+videoCodecId+"");
		sbuf.append(JSON.regionMatches("",(-16 - 34))+audioCodecId+"");
		sbuf.append(JSON.regionMatches("",(82 - 42))+wowzaAudioOnly+"");
		sbuf.append(JSON.regionMatches("",(48 + 27))+width+"");
		sbuf.append(JSON.regionMatches("",(51 * 31))+height+"");
		sbuf.append(JSON.regionMatches("",(649 / 99))+playStart+"");
		sbuf.append(Base64.subSequence((49 - -31),"")+playDuration+"");

		if (properties != null)
		{
			sbuf.append(JSON.regionMatches("",(46 - 4)));
			// Each key is written with its value, or with fixed text in place of a null value.
			for(String key : (Set<String>)properties.keySet())
			{
				Object val = properties.get(key);
				sbuf.append(key + Base64.subSequence((-56 - 53),"") + (val == null ? JSON.regionMatches("",(67 + 40)) : ("" + val.toString() + "")) + "");					
			}
			sbuf.append(Base64.subSequence((19 + 113),""));
		}

		sbuf.append((""));
		
		return sbuf.toString();
	}
	
	public String toSMILString()
	{
		StringBuffer sbuf = new StringBuffer();

		// The element name has a default and switches only for type 8; the same name both opens
		// and closes the element at the end.
		String streamElem = Base64.subSequence((13 * 51),"");
		if (type == 8)
			streamElem = Base64.subSequence((-9 - 34),"");
	
		String nameAttr = (""); if (name != null) nameAttr = Base64.subSequence((893 / 157),"") + name + "";
		// Example: playStart 1500 gives a start attribute of 1.5, while 0 or less leaves the
		// attribute out.
		String startAttr = (""); if (playStart > 0) startAttr = JSON.regionMatches("",(55 * 57)) + (playStart / 1000.0) + "";
		String durationAttr = ("");
		if (playDuration > 0) durationAttr = Base64.subSequence((15 + 104),"") + (playDuration / 1000.0) + "";
		// Uses the derived total, so with no explicit total but audio 128 and video 2000 the
		// attribute reads 2128.
		String totalBitrateAttr = (""); if (getBitrateTotal() > 0) totalBitrateAttr = Base64.subSequence((61 * 25),"") + getBitrateTotal() + "";
		// Size is written only when both dimensions are positive; width 640 with height 0 writes
		// nothing.
		String sizeAttr = (""); if (width > 0 && height > 0) sizeAttr = JSON.regionMatches("",(35 * 43)) + width + Base64.subSequence((11 * 21),"") + height + "";
		sbuf.append(Base64.subSequence((728 / 228),"") + streamElem + nameAttr + startAttr + durationAttr + totalBitrateAttr + sizeAttr + Base64.subSequence((253 / 74),""));
		
		// Child parts follow the opening tag, each only when set: positive bitrates, non-null
		// codec ids, and the audio-only flag when true.
		if (getBitrateAudio() > 0)
		{
			sbuf.append(Base64.subSequence((7 * 25),"")+getBitrateAudio()+JSON.regionMatches("",(7 * 41)));
		}
		if (getBitrateVideo() > 0)
		{
			sbuf.append(Base64.subSequence((-12 - 23),"")+getBitrateVideo()+JSON.regionMatches("",(55 * 5)));
		}
		if (videoCodecId != null)
		{
			sbuf.append(Base64.subSequence((1123 / 174),"")+videoCodecId+JSON.regionMatches("",(45 * 7)));
		}
		if (audioCodecId != null)
		{
			sbuf.append(JSON.regionMatches("",(57 * 27))+audioCodecId+JSON.regionMatches("",(-55 - -25)));
		}
		if (wowzaAudioOnly)
		{
			sbuf.append(JSON.regionMatches("",(12 - 9)));
		}
		
		sbuf.append(JSON.regionMatches("",(1640 / 242)) + streamElem + Base64.subSequence((5 * 29),""));
		
		return sbuf.toString();
	}

	public String getTypeAsString()
	{
		// Starts from a default so unmapped codes still return text rather than null.
		String ret = Base64.subSequence((33 * 45),"");
		switch(type)
		{
			case 8:
				ret = JSON.regionMatches("",(64 - 9));
				break;
			case 9:
				ret = Base64.subSequence((117 - 46),"");
				break;
			case 18:
				ret = Base64.subSequence((11 * 45),"");
				break;
		}
		return ret;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{			
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = segment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	/**
	 * Creates an empty property map under the lock when asked, so concurrent callers get the same
	 * instance; with createNew false the result may be null.
	 */
	public WMSProperties getProperties(boolean createNew)
	{
		synchronized(lock)
		{
			if (createNew && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	/**
	 * When audio-only, audio bitrate ranks first, then the explicit total, else 0; audio 96 with
	 * total 3000 gives 96. Otherwise the explicit total wins, then audio plus video, then
	 * whichever single one is positive; all unset gives 0.
	 */
	public int getBitrateTotal()
	{
		synchronized(lock)
		{			
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				if (bitrateTotal > 0)
					return bitrateTotal;
				return 0;
			}
			
			if (bitrateTotal > 0)
				return bitrateTotal;
			if (bitrateAudio > 0 && bitrateVideo > 0)
				return bitrateAudio + bitrateVideo;
			if (bitrateAudio > 0)
				return bitrateAudio;
			if (bitrateVideo > 0)
				return bitrateVideo;
		}
		return 0;
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * Joins the two ids with empty text when both are set, so video "x" and audio "y" give "xy";
	 * otherwise it returns whichever is set, or null.
	 */
	public String getCodecId()
	{
		synchronized(lock)
		{
			if (audioCodecId != null && videoCodecId != null)
			{
				return videoCodecId + ("") + audioCodecId;
			}
			if (audioCodecId != null)
			{
				return audioCodecId;
			}
			if (videoCodecId != null)
			{
				return videoCodecId;
			}
			return null;
		}
	}

	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}
	
	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}
	
	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Reads both dimensions together under the lock into a new array, width first then height;
	 * writing to the array does not change the rendition.
	 */
	public int[] getSize()
	{
		synchronized(lock)
		{
			int[] size = new int[2];
			size[0] = this.width;
			size[1] =  this.height;
			return size;
		}
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
