/*
 * Holds values with no logic: each field has a plain getter and setter, and nothing checks or
 * links them. Keeping algorithmID, ivSize and keyID consistent with localKeyId is up to the code
 * that fills it.
 */
package com.lanteza.wms.drm.playready;

/**
 * Where the sample encryption entries of one fragment of an encrypted MP4 file lie: file position and size of the
 * entries, the box flags (2: entries carry sub-samples), and the algorithm, IV size and key id that apply
 * (the fragment's own when isLocalKeyId, else the track's).
 */
public class PlayReadySampleIndex
{
	/**
	 * Box flags as read. Bit 2 says the entries hold sub-sample counts and sizes.
	 */
	private int flags = 0;
	private int algorithmID = 0;
	private int ivSize = 0;
	/**
	 * Stays null until set.
	 */
	private byte[] keyID = null;
	private boolean localKeyId = false;
	/**
	 * A long so that positions beyond the int range fit. The size of the entries stays an int.
	 */
	private long filePos = 0;
	private int size = 0;

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}

	public boolean isLocalKeyId()
	{
		return localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
}
