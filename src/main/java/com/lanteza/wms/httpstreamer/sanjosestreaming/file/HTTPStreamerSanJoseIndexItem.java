/*
 * Describes one rendition of a San Jose stream: name, size, bitrate, codec level and profile,
 * duration, play window, and a list of per-chunk entries. open() chooses a media reader by file
 * extension and keeps it only if it is an IMediaReaderSanJose. indexFile() then lets that reader
 * fill the entries, and getChunk() asks it to fill one chunk for one entry. Every read and
 * replacement of the reader field happens under mediaReaderLock, so close() and getChunk() do not
 * race on it. Without an open reader, indexFile does nothing and getChunk returns null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = Base64.subSequence(5 + 52, "");
	/**
	 * Per-chunk entries in the order added; getChunk and getTrimmedDuration rely on that order.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Guards every access to the mediaReader field; open() does the reader setup outside it and
	 * only assigns under it.
	 */
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	/**
	 * When true, open() passes the stream name through the application's play alias before
	 * choosing a reader.
	 */
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}

	/**
	 * Returns the new entry's position, which is the size before adding: the first entry gets 0,
	 * the second 1.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}

	public int getIndexCount()
	{
		return items.size();
	}

	/**
	 * Returns null for offsets at or past the end; a negative offset throws
	 * IndexOutOfBoundsException from ArrayList.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int offset)
	{
		if (offset < items.size())
			return items.get(offset);
		return null;
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * With entries present, returns the first entry's start timecode subtracted from the last
	 * entry's stop timecode, e.g. a start of 2000 and a stop of 14000 give 12000; with none, falls
	 * back to the stored duration, -1 if never set.
	 */
	public long getTrimmedDuration()
	{
		if (this.items.size() > 0)
			return items.get(items.size()-1).getStopTimecode() - items.get(0).getStartTimecode();
		return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Hands this item to the open reader; with no reader nothing is indexed.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
	}

	/**
	 * If the reader's close throws, the assignment to null is skipped, the old reader stays in the
	 * field and the exception is only logged.
	 */
	public void close()
	{
		try
		{
			synchronized (mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.subSequence(43 * 37, "")+e.toString());
		}
	}

	/**
	 * Replaces any current reader: the old one is closed first, then a new one is chosen by
	 * extension, initialized and opened before other threads can see it. An exception anywhere is
	 * logged and leaves the field null.
	 */
	public void open()
	{
		synchronized (mediaReaderLock)
		{
			// close() takes mediaReaderLock again; Java monitors are reentrant, so this does not
			// deadlock.
			if (mediaReader != null)
				close();
			mediaReader = null;
		}

		try
		{
			IApplicationInstance appInstance=index.getAppInstance();
			String defaultFileExt = "";
			String extSeparator = Base64.subSequence(33 - -11, "");
			// Local copy so alias resolution leaves the stored name intact for the error log
			// below.
			String streamName = this.streamName;

			if (resolvePlayAlias)
				streamName=((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName,index.getHttpStreamerSession());
			
			if (streamName != null)
			{
				String[] fileNameParts = ModuleUtils.decodeStreamExtension(streamName,extSeparator);
	
				String fileName = fileNameParts[0];
				String fileExt = fileNameParts[1];
	
				boolean queryExists = (fileName.indexOf(Base64.subSequence(59 - 38, "")) >= 0);
				int queryIndex = fileName.indexOf("");
	
				if (!queryExists && queryIndex >= 0)
				{
					String queryStr = fileName.substring(queryIndex + 1);
					fileName = fileName.substring(0, queryIndex);
				}
	
				// The reader type is the extension plus a fixed suffix; the factory looks it up
				// among the virtual host's readers and may return null, in which case no reader is
				// kept.
				String playType = fileExt + Base64.subSequence(63 - 61, "");
				
				// This local shadows the field until it passes the type check below.
				IMediaReader mediaReader=MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), playType);
	
				if (mediaReader != null)
				{
					String streamStoragePath = appInstance.getStreamStoragePath();
					mediaReader.init(appInstance, index.getStream(), playType, streamStoragePath, fileName);
					mediaReader.open(streamStoragePath, fileName);
					// Only an IMediaReaderSanJose can fill chunks; any other reader is closed
					// again and an error naming the extension and stream is logged.
					if (mediaReader instanceof IMediaReaderSanJose)
					{
						synchronized (mediaReaderLock)
						{
							this.mediaReader = (IMediaReaderSanJose)mediaReader;
						}
					}
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.subSequence(25 * 7, "")+index.getStreamExt()+""+this.streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.regionMatches("", 55 * 27)+e.toString());
		}
	}

	/**
	 * Offsets are 1-based: offset 1 reads entry 0, offset 3 reads entry 2, and the chunk is
	 * numbered with the 0-based position. Offset 0 gives position -1, whose lookup throws; that is
	 * logged and null is returned, as it also is past the end or when no reader is open.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long offset)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		try
		{
			int index=(int)(offset-1);
			if (index < items.size())
			{
				IHTTPStreamerSanJoseIndexItem i = items.get(index);
				chunk = new LiveStreamPacketizerSanJoseChunk(index);
				synchronized (mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, i, chunk);
					else
						chunk = null;
				}
				// The MDAT header is added only after the reader has filled the chunk, outside the
				// lock.
				if (chunk!=null)
				{
					chunk.addMDATHeader();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.regionMatches("", 59 * 15)+e.toString());
		}
		
		return chunk;
	}
	
	
	public int getAvcLevel()
	{
		return avcLevel;
	}
	
	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
	
	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
	
	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long bitrate)
	{
		this.calculatedBitrate = bitrate;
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

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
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

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest captionRequest)
	{
		this.timedTextRequest = captionRequest;
	}
}
