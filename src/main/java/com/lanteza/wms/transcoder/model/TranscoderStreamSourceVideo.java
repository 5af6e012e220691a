/*
 * Holds the decoding settings for a stream's video source and is the hand-off point for overlays
 * and frame grabs. Producers queue overlay changes and frame-grab requests under frameLock. The
 * consumer checks isOverlayAvailable or isFrameGrabAvailable, then drains the queue with
 * getAndClearPendingOverlays or getAndClearPendingFrameGrabs, which copy and empty it in one
 * locked step. init adds an encoding parameter whose value depends on deinterlace and reads
 * logDecodingParameters from the source properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo  extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";

	private int fourcc = TranscoderStream.FOURCC_YV12;	
	private int gpuId = -1;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;

	/**
	 * overlayImages holds the standing image per layer index; pendingOverlays holds queued changes
	 * per index, where a null value requests that the layer be cleared.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Guards overlayImages, pendingOverlays and frameGrabs; the other settings are read and
	 * written without it.
	 */
	private Object frameLock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	private boolean deinterlace = false;
	
    public void init(TranscoderStream stream)
	{
		super.init(stream);
		
		// check to see if logDecodingParameters value has been overridden in the source properties
		WMSProperties props = stream.getSource().getProperties();		
		// The entry is added only when the checked key is absent. Its value reflects deinterlace
		// as it stands when init runs, so a later setDeinterlace does not change it.
		if (!encodingParameters.containsKey(JSON.regionMatches("", 35 * 9)))
			encodingParameters.put(Base64.subSequence(379 / 61, ""), (deinterlace ? DECODE_VIDEO_PARAMETER_DEINTERLACE : ""));

		// The field's current value is the default, so it survives when the source properties do
		// not set this key.
		logDecodingParameters = props.getPropertyBoolean(JSON.regionMatches("", 119 - 44), logDecodingParameters);
	}
    
    public void addEncodingParameter(String key, String value)
    {
    	this.encodingParameters.put(key, value);
    }
    
    /**
     * Returns the live map, so a caller's changes affect this source directly.
     */
    public Map<String, String> getEncodingParameters()
    {
    	return this.encodingParameters;
    }
    
    public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}	
	

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}


	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	/*
	 * stores an overlay image for the indexed layer
	 */
	public void addOverlayImage(int index, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(frameLock)
		{
			// A later image for the same index replaces the earlier one.
			overlayImages.put(new Integer(index), overlayFrame);
		}
	}
	
	/*
	 * gets a copy of all the image overlays, or null if there are none
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> result = null;
		synchronized(frameLock)
		{
			// With no images the result is null rather than an empty map, so callers must check
			// for null.
			if (overlayImages.size() > 0)
			{
				result = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				result.putAll(overlayImages);
			}
		}
		return result;
	}
	
	
	/*
	 * interface to ITranscoderOverlayProvider 
	 */
	/*
	 * queues an overlay for the indexed layer
	 */
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(frameLock)
		{
			pendingOverlays.put(new Integer(index), overlayFrame);
		}
	}
	
	/*
	 * queues removal of the overlay on the indexed layer
	 */
	public void clearOverlay(int index)
	{
		synchronized(frameLock)
		{
			// The null entry is the removal request; it replaces any overlay still queued for that
			// index, and a later addOverlay replaces it in turn.
			pendingOverlays.put(new Integer(index), null);
		}
	}

	/**
	 * True once any change is queued, including a clear.
	 */
	public boolean isOverlayAvailable()
	{
		boolean result = false;
		
		synchronized(frameLock)
		{
			if (pendingOverlays.size() > 0)
				result = true;
		}
		
		return result;
	}
	
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> result = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(frameLock)
		{
			// Copying and clearing under one lock means no queued change is lost or delivered
			// twice between the two steps.
			result.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		
		return result;
	}

	/*
	 * interface to ITranscoderFrameGrabProvider
	 */
	public void grabFrame(ITranscoderFrameGrabResult callback)
	{
		synchronized(frameLock)
		{
	    	TranscoderFrameGrabHolder frameGrabHolder = new TranscoderFrameGrabHolder(callback);
			frameGrabs.add(frameGrabHolder);
		}
	}
	
	/**
	 * Variant that records the encoder output width and height with the request.
	 */
	public void grabFrame(ITranscoderFrameGrabResult callback, int encoderOutputWidth, int encoderOutputHeight)
	{
		synchronized(frameLock)
		{
	    	TranscoderFrameGrabHolder frameGrabHolder = new TranscoderFrameGrabHolder(callback,encoderOutputWidth,encoderOutputHeight);
			frameGrabs.add(frameGrabHolder);
		}
	}
	
    public boolean isFrameGrabAvailable()
    {
    	boolean result = false;
		synchronized(frameLock)
		{
			if (frameGrabs.size() > 0)
				result = true;
		}
		return result;
    }
	
	/**
	 * Requests come back in the order they were queued, and the list is emptied in the same locked
	 * step.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> result = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(frameLock)
		{
			result.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return result;
	}

	
	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}
    
}
