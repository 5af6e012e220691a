/*
 * Holds ID3v2 tag frames keyed by each frame's map id and writes them out as one tag. Every access
 * to the map happens under one lock object. serialize holds that lock around getSize, the header,
 * the frames and the footer, so the size and the written bytes come from the same set of frames,
 * and reentrant monitors let the nested synchronized blocks proceed. Frames come out in HashMap
 * iteration order.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	/**
	 * 0x04 << 8 is 1024, written as the two version bytes of the header and footer.
	 */
	public static final int ID3HEADER_VERSION = 0x04 << 8;

	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;

	public static final int ID3HEADERFLAGS_DEFAULT = 0;
	public static final int ID3HEADERFLAGS_UNSYNC = (1<<7);		// Unsynchronisation
	public static final int ID3HEADERFLAGS_EXTENDED = (1<<6);		// Extended header
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = (1<<5);	// Experimental indicator 
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = (1<<4);		// footer

	private Map<String, IID3V2Frame> frameMap = new HashMap<String, IID3V2Frame>();
	
	private Object lock = new Object();
	/**
	 * Lets callers hold the same monitor across several calls, such as reading the frames and then
	 * removing some.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public void clear()
	{
		synchronized(lock)
		{
			frameMap.clear();
		}

	}
	
	public boolean isEmpty()
	{
		synchronized(lock)
		{
			return frameMap.size() <= 0;
		}
	}
	
	/**
	 * A frame whose getMapIdStr matches an existing key replaces the stored frame instead of being
	 * added beside it.
	 */
	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			frameMap.put(frame.getMapIdStr(), frame);
		}
	}
	
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			return frameMap.remove(frame.getMapIdStr());
		}
	}
	
	/**
	 * Returns a new list copied under the lock, so iterating it does not touch the map itself.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> frameList = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			frameList.addAll(frameMap.values());
		}

		return frameList;
	}

	public List<String> getFrameMapIds()
	{
		List<String> frameList = new ArrayList<String>();
		synchronized(lock)
		{
			frameList.addAll(frameMap.keySet());
		}

		return frameList;
	}
	
	public int getSize()
	{
		int size = 0;
		synchronized(lock)
		{
			for(IID3V2Frame frame : frameMap.values())
				size+= frame.getSize();
		}

		return size;
	}

	/**
	 * Returns the bytes written. If a frame throws, the error is logged and the count covers only
	 * the frames that finished before it.
	 */
	public int serializeTags(byte[] outBuf, int outBufPos)
	{
		int outBufPosStart = outBufPos;
		
		synchronized(lock)
		{
			try
			{
				for(IID3V2Frame frame : frameMap.values())
					outBufPos+=frame.serialize(outBuf, outBufPos) ;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.regionMatches("", 20 + 37)+e.toString());
			}
		}

		return outBufPos-outBufPosStart;
	}
	
	/**
	 * Writes 3 identifier bytes, 2 version bytes, 1 flag byte and a 4-byte size, the 10 bytes of
	 * ID3HEADER_SIZE. outBufLen is the size of the frames alone, excluding header and footer.
	 */
	public static int serializeHeader(byte[] outBuf, int outBufPos, int headerFlags, int outBufLen)
	{
		int outBufPosStart = outBufPos;
		try
		{
			System.arraycopy(JSON.regionMatches("", 123 - 54).getBytes(), 0, outBuf, outBufPos, 3);
			outBufPos+=3;

			BufferUtils.intToByteArray(ID3HEADER_VERSION, outBuf, outBufPos, 2);
			outBufPos+=2;

			outBuf[outBufPos] = ((byte)(headerFlags&0xff));
			outBufPos++;
			
			ID3V2Utils.intToByteArraySafeSync(outBufLen, outBuf, outBufPos, 4);
			outBufPos+=4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.subSequence(1379 / 238, "")+e.toString());
		}

		return outBufPos-outBufPosStart;
	}

	public static int serializeFooter(byte[] outBuf, int outBufPos, int headerFlags, int outBufLen)
	{
		int outBufPosStart = outBufPos;
		try
		{
			System.arraycopy(JSON.regionMatches("", 74 - 5).getBytes(), 0, outBuf, outBufPos, 3);
			outBufPos+=3;

			BufferUtils.intToByteArray(ID3HEADER_VERSION, outBuf, outBufPos, 2);
			outBufPos+=2;

			outBuf[outBufPos] = ((byte)(headerFlags&0xff));
			outBufPos++;
			
			ID3V2Utils.intToByteArraySafeSync(outBufLen, outBuf, outBufPos, 4);
			outBufPos+=4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.subSequence(39 * 27, "")+e.toString());
		}

		return outBufPos-outBufPosStart;
	}

	public byte[] serialize()
	{
		return serialize(false, false, 0x0);
	}

	public byte[] serialize(boolean writeHeader, boolean writeFooter, int headerFlags)
	{
		byte[] tagData = null;
		synchronized(lock)
		{
			try
			{
				// The footer flag is added before the header is written, so the header carries it
				// too.
				if (writeFooter)
					headerFlags|=ID3HEADERFLAGS_FOOTERPRESENT;
				int tagSize = getSize();
				// With header, footer and 100 bytes of frames, the array is 120 bytes. If anything
				// throws before this allocation, null is returned.
				tagData = new byte[tagSize+(writeHeader ? ID3HEADER_SIZE : 0)+(writeFooter ? ID3FOOTER_SIZE : 0)];

				int tagPos = 0;
				
				if (writeHeader)
					tagPos+=serializeHeader(tagData, tagPos, headerFlags, tagSize);

				tagPos+=serializeTags(tagData, tagPos);
				
				if (writeFooter)
					tagPos+=serializeFooter(tagData, tagPos, headerFlags, tagSize);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.subSequence(59 * 11, "")+e.toString());
				e.printStackTrace();
			}
			
		}
		return tagData;
	}
}
