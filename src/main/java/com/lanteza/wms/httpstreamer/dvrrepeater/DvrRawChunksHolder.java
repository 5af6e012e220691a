/*
 * Keeps an ordered list of DvrRawChunkBlock objects and packs them into one byte array: a reserved
 * version byte, the block count, then each block's length and bytes. Every method except the two
 * byte-array wrappers is synchronized on the holder. deserialize appends decoded blocks through
 * addChunk rather than replacing the list.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder 
{
	private final static Class<DvrRawChunksHolder> loggerClass = DvrRawChunksHolder.class;
	
	private List<DvrRawChunkBlock> blocks = new ArrayList<DvrRawChunkBlock>();
	
	public synchronized void addChunk(DvrRawChunkBlock block)
	{
		blocks.add(block);
	}
	
	/**
	 * Returns the list itself, not a copy, so changes made through it bypass this holder's lock.
	 */
	public synchronized List<DvrRawChunkBlock> getBlockList()
	{
		return  blocks;
	}
	
	public synchronized void setBlockList(List<DvrRawChunkBlock>  rawBlocklist)
	{
		blocks = rawBlocklist;
	}
	
	public synchronized int getNumberChunks()
	{
		// A null list, possible after setBlockList(null), counts as zero.
		if (blocks == null)
			return 0;
		else
			return blocks.size();
	}
	

	public synchronized void serialize(DataOutputStream dos)
	{
		try
		{
			// An empty or null list still writes the version byte and a zero count, so the output
			// always starts with a 5-byte header.
			if (blocks == null || blocks.isEmpty())
			{
				dos.writeByte(1);  // 1 version reserved
				dos.writeInt(0);  // no entries
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(51 * 41, "") + blocks);
				return;
			}
			
			dos.writeByte(1);  // 1 version reserved
			dos.writeInt(blocks.size());
						
			for (int i =0; i < blocks.size(); i++)
			{
				DvrRawChunkBlock block = blocks.get(i);
				byte[] ret =  block.serialize();	
				// A block that serializes to nothing, such as one with no chunk, is written as
				// length 0 but still counted. deserialize skips it, so three blocks with an
				// invalid middle one read back as two.
				if (ret != null  && ret.length > 0)
				{
					dos.writeInt(ret.length);
					dos.write(ret);
				}
				else
					dos.writeInt(0);
			}
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 1129 / 245) + e.toString());
			e.printStackTrace();
        }	
	}
		
	public byte[]  serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		return baos.toByteArray();	
	}

	public void deserialize(byte[] data)
	{	
		deserialize(ByteBuffer.wrap(data));
	}
	

	public void deserialize(ByteBuffer bb)
	{				
		try
		{
			bb.get();	// skip reserved  byte
			int numBlocks = bb.getInt();
		
			if (numBlocks > 0)
			{
				for (int i = 0; i < numBlocks; i++)
				{
					int dataBlockSize = bb.getInt();
					if (dataBlockSize > 0)
					{
						// Each declared length is checked against the remaining bytes; a corrupt
						// entry ends the loop, and the blocks already added remain.
						if (dataBlockSize > bb.remaining())
							throw new BufferUnderflowException();
						byte[] blockData = new byte[dataBlockSize];	
						bb.get(blockData, 0, blockData.length);	
						DvrRawChunkBlock chunk = new DvrRawChunkBlock();
						chunk.deserialize(blockData);
						addChunk(chunk);
					}	
				}
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 98 - 69) + bb.capacity() + "" + bb.position() + JSON.regionMatches("", 54 - -19) + e.toString());		
			e.printStackTrace();
		}
	}

}
