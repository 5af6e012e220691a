/*
 * Holds one DVR chunk with its index and type, and converts it to and from a flat layout: a
 * reserved version byte, index, type, the chunk's byte length, then the chunk bytes. serialize
 * writes through a DataOutputStream and deserialize reads the same fields in order from a
 * ByteBuffer. Both are big-endian by default, so the two match.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock 
{
	private final static Class<DvrRawChunkBlock> loggerClass = DvrRawChunkBlock.class;
	
	/**
	 * Both start at -1, which serialize treats as unset.
	 */
	int index = -1;
	int type = - 1;
	protected DvrChunk chunk;
	
	public int getIndex()
	{
		return index;
	}
	
	public int getType()
	{
		return type;
	}
	
	public DvrChunk getChunk()
	{
		return chunk;
	}
			
	public DvrRawChunkBlock()
	{	
	}
	
	public DvrRawChunkBlock(int inType, int inIndex, DvrChunk inChunk)
	{
		index = inIndex;
		type = inType;	
		chunk = inChunk;
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
        {
			// An unset index or type, or a missing chunk, writes nothing, so serialize() returns
			// an empty array for such a block.
			if (index < 0 || type < 0 || chunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", -36 - -18) + index + Base64.subSequence(1067 / 212, "") + type + JSON.regionMatches("", 1213 / 208) + chunk);
				return;
			}
			
			dos.writeByte(1);  // 1 version reserved
			dos.writeInt(index);
			dos.writeInt(type);
						
			byte[] ret =  chunk.serialize(false);
			// A chunk encoding of 10 bytes gives 1 + 4 + 4 + 4 + 10 = 23 bytes in all. A null or
			// empty encoding is written as length 0, which deserialize reads back as no chunk.
			if (ret != null && ret.length > 0)
			{
				dos.writeInt(ret.length);
				dos.write(ret);
			}
			else
				dos.writeInt(0);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 1081 / 234) + e.toString());
			e.printStackTrace();
        }		
	}
	
	public byte[]  serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		DataOutputStream dos = new DataOutputStream(baos);
		// Errors are caught inside serialize(dos), so the array may hold only the fields written
		// before a failure.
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
			bb.get();	// skip reserved version byte
			
			index = bb.getInt();
			type = bb.getInt();
			
			int dataBlockSize = bb.getInt();
			
			// With a length of 0, the chunk field keeps its previous value, which is null for a
			// new block.
			if (dataBlockSize > 0)
			{
				// The length is checked against the remaining bytes before allocating, so a
				// corrupt length fails without a large allocation; index and type stay as already
				// read.
				if (dataBlockSize > bb.remaining())
					throw new BufferUnderflowException();
				byte[] chunkData = new byte[dataBlockSize];	
				bb.get(chunkData, 0, chunkData.length);			
				chunk = new DvrChunk();
				chunk.deserialize(chunkData);
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 662 / 167) + bb.capacity() + "" + bb.position() + Base64.subSequence(36 + 115, "") + e.toString());		
			e.printStackTrace();
		}
	}
	
	
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(15 - 32, ""), index, type, chunk);
	}
}
