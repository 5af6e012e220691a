/*
 * Holds one destination's audio settings: the inherited codec, implementation and bitrate, plus
 * free-form encoding parameters and a flag for logging them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	
	/**
	 * Runs the base setup first, then lets a boolean in the destination's properties override the
	 * logging flag. A missing property keeps the current value, so properties must be filled
	 * before init for them to take effect.
	 */
	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);

		WMSProperties wmsProperties = destination.getProperties();
		this.logEncodingParameters = wmsProperties.getPropertyBoolean(Base64.subSequence(-20 - -52, ""), this.logEncodingParameters);
	}	

	/**
	 * A repeated key replaces its earlier value.
	 */
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}
	
	/**
	 * Returns the live map, so a caller's edits change this object's parameters.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination parent)
	{
		this.destination = parent;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.regionMatches("", 63 * 49));
		
		sb.append(JSON.regionMatches("", 58 - -21));
		// The pass-through value is printed as fixed text because it is no real audio codec.
		sb.append(codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? JSON.regionMatches("", -8 - 39) : FLVUtils.audioCodecToString(codec)); 
		sb.append(Base64.subSequence(4 + 91, ""));

		sb.append(Base64.subSequence(35 * 35, ""));
		sb.append(implementation); 
		sb.append(JSON.regionMatches("", 24 + 125));
				
		sb.append(Base64.subSequence(617 / 191, ""));
		sb.append(bitrate);
		sb.append("");
	
		return sb.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}
