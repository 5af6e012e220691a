/*
 * Collects written bytes as an ordered list of blocks. write copies bytes into owned blocks, while
 * write with byReference appends the caller's array as a block of its own. size counts the bytes
 * in all blocks. toByteArray and toByteBuffer join the blocks into one new array, while getBuffers
 * wraps each block without joining. The positioned write and encrypt first copy a referenced block
 * through makeOwned, so a caller's array is never written to.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Keeps written bytes in a list of blocks: copied bytes fill blocks of blockSize bytes, bytes written by
 * reference become blocks of their own. Nothing is copied again until toByteArray.
 */
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	public static final int DEFAULT_BLOCKSIZE = 8192;

	class Block
	{
		byte[] buf;
		int offset;
		int len;
		/**
		 * True when buf belongs to this stream and may be changed; false for an array written by
		 * reference.
		 */
		boolean owned;

		Block(byte[] buf, int offset, int len, boolean owned)
		{
			this.buf = buf;
			this.offset = offset;
			this.len = len;
			this.owned = owned;
		}
	}

	private int blockSize = DEFAULT_BLOCKSIZE;
	private List<Block> blocks = new ArrayList<Block>();
	// the owned block that copied bytes go to, or null when a new one is needed
	private Block current = null;
	private int size = 0;

	public FasterByteArrayOutputStream()
	{
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		// A blockSize of zero or less keeps the default of 8192.
		if (blockSize > 0)
			this.blockSize = blockSize;
	}

	public void write(int b)
	{
		if (current == null || current.len >= current.buf.length)
		{
			current = new Block(new byte[blockSize], 0, 0, true);
			blocks.add(current);
		}
		current.buf[current.len++] = (byte)b;
		size++;
	}

	public void write(byte[] buf)
	{
		write(buf, 0, buf.length);
	}

	public void write(byte[] buf, int offset, int len)
	{
		while (len > 0)
		{
			if (current == null || current.len >= current.buf.length)
			{
				// A new block holds at least the rest of this write: a 20000-byte write into a
				// full block with blockSize 8192 lands in one 20000-byte block, not three.
				current = new Block(new byte[Math.max(blockSize, len)], 0, 0, true);
				blocks.add(current);
			}
			int count = Math.min(len, current.buf.length - current.len);
			System.arraycopy(buf, offset, current.buf, current.len, count);
			current.len += count;
			offset += count;
			len -= count;
			size += count;
		}
	}

	public void write(byte[] buf, int offset, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(buf, offset, len);
			return;
		}
		if (len <= 0)
			return;
		blocks.add(new Block(buf, offset, len, false));
		// Clearing current makes the next copied byte start a new block after this one, which
		// keeps the bytes in order.
		current = null;
		size += len;
	}

	public int write(byte[] buf, int offset, int len, int targetOffset, int arg2, int arg3)
	{
		if (targetOffset < 0 || targetOffset >= size)
		{
			write(buf, offset, len);
			return len;
		}

		// overwrite from targetOffset; what runs past the end is appended
		int written = 0;
		int pos = 0;
		for (Block block : blocks)
		{
			if (written >= len)
				break;
			// The next byte to overwrite is in this block when its position lies before the
			// block's end; blocks wholly before targetOffset only advance pos.
			if (targetOffset + written < pos + block.len)
			{
				makeOwned(block);
				int blockPos = targetOffset + written - pos;
				int count = Math.min(len - written, block.len - blockPos);
				System.arraycopy(buf, offset + written, block.buf, block.offset + blockPos, count);
				written += count;
			}
			pos += block.len;
		}
		if (written < len)
			write(buf, offset + written, len - written);
		return len;
	}

	private void makeOwned(Block block)
	{
		if (block.owned)
			return;
		byte[] copy = new byte[block.len];
		System.arraycopy(block.buf, block.offset, copy, 0, block.len);
		block.buf = copy;
		block.offset = 0;
		block.owned = true;
	}

	public int size()
	{
		return size;
	}

	public void reset()
	{
		blocks.clear();
		current = null;
		size = 0;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (Block block : blocks)
		{
			System.arraycopy(block.buf, block.offset, ret, pos, block.len);
			pos += block.len;
		}
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>(blocks.size());
		for (Block block : blocks)
		{
			if (block.len > 0)
				ret.add(ByteBuffer.wrap(block.buf, block.offset, block.len));
		}
		return ret;
	}

	public void encrypt(IRTMPEncrypt rtmpEncrypt, boolean skipFirstByte)
	{
		int skip = skipFirstByte ? 1 : 0;
		for (Block block : blocks)
		{
			// A block no longer than the bytes still to skip is left as it is, such as a one-byte
			// block holding the first byte; the remaining skip carries to the next block.
			if (block.len <= skip)
			{
				skip -= block.len;
				continue;
			}
			makeOwned(block);
			rtmpEncrypt.encrypt(block.buf, block.offset + skip, block.len - skip);
			skip = 0;
		}
	}
}
