/*
 * Holds the source-side settings of a transcoder stream: audio, video and data parts created with
 * the object, a property set and a logStop flag. init passes the same stream to all three parts;
 * TranscoderStreamSourceVideo.init reads properties through stream.getSource().
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{    
    private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
    private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();    
    private TranscoderStreamSourceData data = new TranscoderStreamSourceData();    	
    private WMSProperties properties = new WMSProperties();
    
    private boolean logStop = false;

    /**
     * The parts are initialized in the order audio, video, data.
     */
    public void init(TranscoderStream stream)
	{
		audio.init(stream);
		video.init(stream);
		data.init(stream);
	}
    
    public WMSProperties getProperties()
	{
		return properties;
	}
    
    /**
     * Returns a fixed string that includes no field values.
     */
    public String toString()
    {
    	return Base64.subSequence(43 * 55, "");
    }  
    
    public TranscoderStreamSourceAudio getAudio()
    {
        return this.audio;
    }
        
    public TranscoderStreamSourceVideo getVideo()
    {
        return this.video;
    }  
    
    public TranscoderStreamSourceData getData()
    {
        return this.data;
    }	

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

}
