/*
 * Holds the video encoding settings of one transcoder stream destination: frame size and fit mode,
 * key frame interval, pixel format, crop, padding, source and destination rectangles, and
 * free-form encoding parameters. One lock object guards the geometry arrays, the change flags, the
 * overlay maps, the frame grab queue and the frame size index, so other threads can set them while
 * a consumer reads them. Overlays and frame grabs are queued by the add and grab methods and
 * drained as one batch by the getAndClear methods. Padding and destination-rectangle changes raise
 * flags that the checkAndClear methods report once and reset. init must run after construction to
 * load the logging flag and to derive the pixel format from codec and implementation.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	private int                                 frameSizeFitMode                 = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	private int                                 frameSizeWidth                   = 0;
	private int                                 frameSizeHeight                  = 0;
	/**
	 * Starts at -1 and, unlike the other frame size fields, is read and written only under
	 * lockObject.
	 */
	private long								frameSizeIndex					 = -1;
	private int                                 displayWidth                     = 0;
	private int                                 displayHeight                    = 0;
	private int                                 frameWidth                       = 0;
	private int                                 frameHeight                      = 0;
	private String                              profile                          = Base64.subSequence(-65 - -19, "");
	
	private boolean                             keyFrameIntervalFollowSource     = true;
	private int                                 keyFrameIntervalMaxInterval      = 90;
	private int                                 keyFrameIntervalMinInterval      = 8; 
	/**
	 * Field initializers run in order, so this starts at the default max interval of 90; later
	 * calls to setKeyFrameIntervalMaxInterval do not change it.
	 */
	private int                                 keyFrameIntervalInterval         = keyFrameIntervalMaxInterval;
	/**
	 * Default pixel format only until init, which recomputes it from the codec.
	 */
	private int                                 fourcc                           = TranscoderStream.FOURCC_YV12;
	private int                                 skipFrameCount                   = 0;
	private int[]                               crop                             = null;
	private int[]                               srcRect								 = null;
	private int[]	                            padding                          = null;
	/**
	 * Set by setPadding and consumed by checkAndClearDidPaddingChange.
	 */
	private boolean                             didPaddingChange						  = false;
	private int[]                               dstRect                          = null;
	private boolean                             didDstRectChange                 = false;
	
	/**
	 * Not guarded by lockObject, and the getter returns this map itself, so a caller's changes go
	 * straight into it; adding an existing key replaces its value.
	 */
	private Map<String, String>                 encodingParameters               = new HashMap<String, String>();
	private boolean                             logEncodingParameters            = false;

	/**
	 * Keyed by overlay ID, so adding an image under an ID already present replaces the earlier
	 * image.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages                = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Keyed by layer; a null value is how clearOverlay records a cleared layer, and it stays
	 * queued until the next drain.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays              = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	
	/**
	 * Guards crop, padding, srcRect, dstRect, both change flags, both overlay maps, frameGrabs and
	 * frameSizeIndex; the other scalar settings are not guarded.
	 */
	private Object                              lockObject                       = new Object();
	
	/**
	 * Frame grab requests are kept in the order they were made until getAndClearPendingFrameGrabs
	 * drains them.
	 */
	private List<TranscoderFrameGrabHolder> frameGrabs                     = new ArrayList<TranscoderFrameGrabHolder>();
	
	public void addEncodingParameter(String key, String value)
	{
		this.encodingParameters.put(key, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return this.encodingParameters;
	}
	
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination transcoderStreamDestination)
	{
		// Only stores the destination in the inherited field; init still has to be called.
		destination                   = transcoderStreamDestination;
	}
	
	/**
	 * The implementation argument is not used; codec 8 yields I420 and every other codec yields
	 * YV12. For example, codec 8 gives FOURCC_I420 and codec 7 gives FOURCC_YV12.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		int fourcc = TranscoderStream.FOURCC_YV12;
		switch(codec)
		{
			case 8:
				fourcc = TranscoderStream.FOURCC_I420;
				break;
		}
		return fourcc;
	}
	
	@Override
	public void init(TranscoderStreamDestination transcoderStreamDestination)
	{
		// The base init runs first, so the pixel format below is derived from the inherited codec
		// and implementation as they stand after it.
		super.init(transcoderStreamDestination);
		// The current value is passed as the default, so when the property is absent the flag
		// keeps whatever it held before.
		logEncodingParameters = transcoderStreamDestination.getProperties().getPropertyBoolean(JSON.regionMatches("", -31 - 55), logEncodingParameters);
		// Overwrites any pixel format set through setFourcc before init.
		fourcc = TranscoderStreamDestinationVideo.encoderToFourcc(codec, implementation);
	}
	
	@Override
    public String toString()
    {
		// Builds a one-line summary of the settings; the four rectangle arrays appear only when
		// non-null, and each one is read at indexes 0 to 3, so it must hold at least four entries.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence(730 / 217, ""));
		// A passthrough codec is printed with a fixed label instead of a codec name from FLVUtils.
		sb.append(Base64.subSequence(29 * 43, "")+(codec == TranscoderStream.TRANSCODING_PASSTHROUGH?Base64.subSequence(37 * 23, ""):FLVUtils.videoCodecToString(codec))+Base64.subSequence(15 * 53, ""));
		sb.append(JSON.regionMatches("", 22 + 60)+implementation+Base64.subSequence(48 + 13, ""));
		sb.append(JSON.regionMatches("", 535 / 86)+TranscoderStreamUtils.fourccToString(fourcc)+Base64.subSequence(117 + 15, ""));
		sb.append(JSON.regionMatches("", 25 - -3)+bitrate+Base64.subSequence(9 * 21, ""));
		sb.append(Base64.subSequence(1550 / 238, "")+profile+JSON.regionMatches("", 22 + 46));
		sb.append(JSON.regionMatches("", 53 * 17)+keyFrameIntervalFollowSource+Base64.subSequence(589 / 128, ""));
		sb.append(Base64.subSequence(53 + 66, "")+keyFrameIntervalMaxInterval+JSON.regionMatches("", 370 / 96));
		sb.append(JSON.regionMatches("", -16 - -3)+keyFrameIntervalMinInterval+JSON.regionMatches("", 41 * 49));
		sb.append(JSON.regionMatches("", 21 * 35)+TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode)+Base64.subSequence(13 * 55, ""));
		sb.append(JSON.regionMatches("", 41 + 25)+frameSizeWidth+""+frameSizeHeight+Base64.subSequence(33 * 11, ""));
		sb.append(Base64.subSequence(59 - -25, "")+displayWidth+""+displayHeight+JSON.regionMatches("", 344 / 100));
		sb.append(JSON.regionMatches("", 54 - 46)+frameWidth+""+frameHeight+"");
		if (crop != null)
			sb.append(Base64.subSequence(-25 - 40, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		if (padding != null)
			sb.append(JSON.regionMatches("", 682 / 111) + padding[0] + "" + padding[1] + "" + padding[2] + "" + padding[3] + "");
		if (srcRect != null)
			sb.append(JSON.regionMatches("", 102 + 89) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		if (dstRect != null)
			sb.append(Base64.subSequence(-30 - -18, "") + dstRect[0] + "" + dstRect[1] + "" + dstRect[2] + "" + dstRect[3] + "");
		sb.append("");
		return sb.toString();
    }
	
	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}
	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}
	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}
	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}
	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}
	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	public int getFrameWidth()
	{
		return frameWidth;
	}
	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}
	public int getFrameHeight()
	{
		return frameHeight;
	}
	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}
	public String getProfile()
	{
		return profile;
	}
	public void setProfile(String profile)
	{
		this.profile = profile;
	}
	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}
	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}
	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}
	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}
	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}
	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}
	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}
	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop()
	{
		synchronized (lockObject) 
		{
			return crop != null;
		}
	}
	public int[] getCrop()
	{
		synchronized (lockObject) 
		{
			return crop;
		}
	}

	/**
	 * Stores the caller's array itself, so later writes to that array change this destination's
	 * crop without taking the lock.
	 */
	public void setCrop(int[] crop)
	{
		synchronized (lockObject) 
		{
			this.crop = crop;
		}
	}

	/**
	 * Reading and resetting under one lock means each run of setPadding calls is reported to only
	 * one caller; two setPadding calls before a check give a single true.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized (lockObject) 
		{
			boolean ret = didPaddingChange;
			didPaddingChange = false;
			return ret;
		}
	}
	
	public boolean isPadding()
	{
		synchronized (lockObject) 
		{
			return padding != null;
		}
	}
	
	public int[] getPadding()
	{
		synchronized (lockObject) 
		{
			return padding;
		}
	}

	public void setPadding(int[] padding)
	{
		synchronized (lockObject) 
		{
			this.padding = padding;
			// The flag is raised for any call, including one that sets padding to null or to the
			// same array.
			didPaddingChange = true;
		}
	}

	public boolean isSrcRect()
	{
		synchronized (lockObject) 
		{
			return srcRect != null;
		}
	}
	
	public int[] getSrcRect()
	{
		synchronized (lockObject) 
		{
			return srcRect;
		}
	}

	/**
	 * Unlike setPadding and setDstRect, no change flag is raised here.
	 */
	public void setSrcRect(int[] srcRect)
	{
		synchronized (lockObject) 
		{
			this.srcRect = srcRect;
		}
	}

	public boolean isDstRect()
	{
		synchronized (lockObject) 
		{
			return dstRect != null;
		}
	}
	
	public int[] getDstRect()
	{
		synchronized (lockObject) 
		{
			return dstRect;
		}
	}

	public void setDstRect(int[] dstRect)
	{
		synchronized (lockObject) 
		{
			this.dstRect = dstRect;
			// Read and reset by checkAndClearDidDstRectChange.
			this.didDstRectChange = true;
		}
	}

	public boolean checkAndClearDidDstRectChange()
	{
		synchronized (lockObject) 
		{
			boolean ret = didDstRectChange;
			didDstRectChange = false;
			return ret;
		}
	}

	public boolean isLogEncodingParameters()
	{
		return(this.logEncodingParameters);
	}
	
	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	/*
	 * Overlay images that can be used as inputs for overlays
	 */
	@Override
	public void addOverlayImage(int overlayID, TranscoderVideoOverlayFrame image)
	{
		synchronized (lockObject) 
		{
			// Replaces any image already stored under the same overlay ID.
			overlayImages.put(new Integer(overlayID), image);
		}
	}
	/*
	 * returns a copy of the overlay images, or null if there are none
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		// Returns null rather than an empty map when no images exist; the copy is shallow, so the
		// frame objects are shared with this destination.
		Map<Integer, TranscoderVideoOverlayFrame> overlayImagesList = null;
		synchronized (lockObject) 
		{
			if (overlayImages.size() > 0)
			{
				overlayImagesList = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				overlayImagesList.putAll(overlayImages);
			}
		}
		return overlayImagesList;
	}

	@Override
	public void addOverlay(int layer, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lockObject) 
		{
			// A second addOverlay for the same layer before the next drain replaces the first, so
			// only the latest frame per layer is delivered.
			pendingOverlays.put(new Integer(layer), overlayFrame);
		}
	}
	@Override
	public void clearOverlay(int layer)
	{
		synchronized (lockObject) 
		{
			// A null entry is stored instead of removing the key, so the clear is delivered at the
			// next drain and replaces any pending frame for that layer.
			pendingOverlays.put(new Integer(layer), null);
		}
	}
	@Override
	public boolean isOverlayAvailable()
	{
		synchronized (lockObject) 
		{
			// Cleared layers count as pending, so this is true after clearOverlay alone.
			return pendingOverlays.size() > 0;
		}
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		// Copying and clearing under the same lock means an overlay added concurrently lands
		// either in this batch or in the next one, never both and never lost.
		Map<Integer, TranscoderVideoOverlayFrame> currentOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lockObject) 
		{
			currentOverlays.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return currentOverlays;
	}
	public void grabFrame(ITranscoderFrameGrabResult listener)
	{
		synchronized (lockObject) 
		{
			// Queues a grab with no requested size; the overload below also records the requested
			// width and height.
			frameGrabs.add(new TranscoderFrameGrabHolder(listener));
		}
	}
	
	public void grabFrame(ITranscoderFrameGrabResult listener, int width, int height)
	{
		synchronized (lockObject) 
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(listener, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized (lockObject) 
		{
			return frameGrabs.size() > 0;
		}
	}

	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		// Drained the same way as overlays, so each grab request is handed out once, in the order
		// it was added.
		List<TranscoderFrameGrabHolder> currentGrabListeners = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lockObject) 
		{
			currentGrabListeners.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return currentGrabListeners;
	}

	public long getFrameSizeIndex() 
	{
		// The lock also makes reads and writes of this long atomic.
		synchronized (lockObject) 
		{
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long frameSizeIndex) 
	{
		synchronized (lockObject) 
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}

}
