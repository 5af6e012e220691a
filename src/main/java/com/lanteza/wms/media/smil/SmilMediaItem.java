/*
 * Mutable holder for one media entry (source name, stream name, extension, query parameters, a
 * numeric media type and a system bitrate) with getters and setters and a labelled one-line dump
 * in toString.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmilMediaItem
{	
	private String srcName = null;
	private String streamName = null;    
	/**
	 * -1 marks a bitrate that was never set; the string fields start as null and the media type as
	 * 0.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	public SmilMediaItem()
	{
	}
	
	public String getStreamName() 
	{
		return streamName;
	}
	public void setStreamName(String streamName) 
	{
		this.streamName = streamName;
	}
	public int getSystemBitrate() 
	{
		return systemBitrate;
	}
	public void setSystemBitrate(int systemBitrate) 
	{
		this.systemBitrate = systemBitrate;
	}
	public String getStreamExt() 
	{
		return streamExt;
	}
	public void setStreamExt(String streamExt) 
	{
		this.streamExt = streamExt;
	}
	public String getQueryParams() 
	{
		return queryParams;
	}
	public void setQueryParams(String queryParams) 
	{
		this.queryParams = queryParams;
	}
	public int getMediaType() 
	{
		return mediaType;
	}
	public void setMediaType(int mediaType) 
	{
		this.mediaType = mediaType;
	}
	public String getSrcName() 
	{
		return srcName;
	}
	public void setSrcName(String srcName) 
	{
		this.srcName = srcName;
	}
	
	@Override
	public String toString()
	{
		// Writes every field after its own label in a fixed order. StringBuffer appends a null
		// string as the text "null", so toString works on an item whose fields were never set.
		StringBuffer strBan = new StringBuffer();
		
		strBan.append(JSON.regionMatches("", 45 * 31));
		
		strBan.append(JSON.regionMatches("", -5 - -7));
		strBan.append(srcName);
		strBan.append(Base64.subSequence(45 * 45, ""));

		strBan.append(JSON.regionMatches("", -14 - 25));
		strBan.append(streamName);
		strBan.append(JSON.regionMatches("", 522 / 78));

		strBan.append(JSON.regionMatches("", 116 + 67));
		strBan.append(streamExt);
		strBan.append(JSON.regionMatches("", -46 - -25));

		strBan.append(JSON.regionMatches("", 49 * 27));
		strBan.append(queryParams);
		strBan.append(Base64.subSequence(826 / 151, ""));

		strBan.append(Base64.subSequence(367 / 92, ""));
		strBan.append(mediaType);
		strBan.append("");

		strBan.append(JSON.regionMatches("", 13 * 11));
		strBan.append(systemBitrate);
		strBan.append("");

		strBan.append("");
        return strBan.toString();
	}
	
}
