/*
 * Reads a list of packet fragments, each a buffer slice with offset and length, as one continuous
 * byte stream, and can trim such a list to a byte length. getByte is the cursor step that skip and
 * get build on, while skip(int) also jumps within a fragment by moving the same position fields
 * directly. totalLength comes from the caller and is read only by remaining().
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	private int bytesRead = 0;
	
	private byte[] currentBuffer = null;
	private int currentOffset = 0;
	private int currentLength = 0;
	
	private int totalLength = 0;
	
	public PacketFragmentListReader(List<IPacketFragment> fragments,int totalLength)
	{
		this.fragments = fragments;
		this.totalLength = totalLength;
	}
	
	/**
	 * Example with lengths 4, 4, 4 and length 6: the first stays 4, the second is cut to 2, and
	 * the third starts at 6 and is dropped. Removal waits until after the loop, because removing
	 * inside a for-each throws ConcurrentModificationException.
	 */
	public static void trim(List<IPacketFragment> fragments,int length)
	{
		List<IPacketFragment> removeFragments = null;
		int fragOffset = 0;
		
		for(IPacketFragment frag : fragments)
		{
			if (fragOffset >= length)
			{
				if (removeFragments == null)
					removeFragments = new ArrayList<IPacketFragment>();
				removeFragments.add(frag);
				continue;
			}
			
			int fl = frag.getLen();
			if (fragOffset+fl > length)
			{
				frag.setLen(length-fragOffset);
				fragOffset += length-fragOffset;
			}
			else
			{
				fragOffset+=fl;
			}
		}
		
		if (removeFragments != null)
			fragments.removeAll(removeFragments);
	}

	public int remaining()
	{
		return totalLength-bytesRead;
	}
	
	public int count()
	{
		return bytesRead;
	}
	
	public int getByte()
	{
		int parsedValue = 0;
		
		if (fragmentIndex == -1 || fragmentPos >= currentLength)
		{
			// advance to the next fragment, skipping empty ones
			while(true)
			{
				fragmentIndex++;
				currentBuffer = null;
				if (fragmentIndex < fragments.size())
				{
					IPacketFragment frag = fragments.get(fragmentIndex);
					currentBuffer = frag.getBuffer();
					currentOffset = frag.getOffset();
					currentLength = frag.getLen();
					// Fragments that have a buffer but zero length are skipped; past the last
					// fragment currentBuffer stays null.
					if (currentBuffer == null || currentLength > 0)
					{
						break;
					}
				}
				else
				{
					break;
				}
			}
			
			fragmentPos = 0;
		}
		
		if (currentBuffer != null)
		{
			// Masking maps a signed byte to 0 to 255, so -1 becomes 255. Past the end 0 is
			// returned and bytesRead does not grow.
			parsedValue = currentBuffer[currentOffset+fragmentPos] & 0x0ff;
			fragmentPos++;
			bytesRead++;
		}
		
		return parsedValue;
	}
	
	public void skip()
	{
		getByte();
	}
	
	public void skip(int length) 
	{
		if (length <= 0)
		{
			if (length < 0)
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(Base64.subSequence(-46 - -58, "") + length);
			return;
		}
		
		int i = 0;
		getByte();
		i++;
		do
		{
			int delta = (length - i);
			if(delta == 0)
				break;
			// Example with fragments of 3 and 5, skip(6) from the start: getByte leaves i=1, 2
			// more finish fragment 0 (i=3), getByte reads fragment 1's first byte (i=4), and 2
			// more bring i to 6.
			if(delta > (currentLength - fragmentPos))
			{
				int skipped = currentLength - fragmentPos;				
				i += skipped;
				fragmentPos += skipped;
				bytesRead += skipped;
				getByte();
				i++;
			}
			else
			{
				i += delta;
				fragmentPos += delta;
				bytesRead += delta;
			}
		}
		while(i != length);
	}	
	
	public void get(byte[] buf)
	{
		get(buf,0,buf.length);
	}
	
	public void get(byte[] buf, int off, int len)
	{		
		for(int c=0;c<len;c++)
		{		
			buf[off+c] = (byte)getByte();
		}
	}	
}
