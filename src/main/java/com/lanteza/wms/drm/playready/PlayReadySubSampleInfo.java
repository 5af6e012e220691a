/*
 * Mutable pair of byte counts. The no-argument constructor leaves both at 0 for later assignment;
 * the other sets both at once, as PlayReadyEncryptionResult.addSegment does.
 */
package com.lanteza.wms.drm.playready;

/**
 * One sub-sample of an encrypted sample: bytesClear bytes left in the clear followed by bytesEncrypted
 * encrypted bytes (an entry of the sample encryption box: 16-bit clear count, 32-bit encrypted count).
 */
public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;

	public PlayReadySubSampleInfo()
	{
	}

	public PlayReadySubSampleInfo(int bytesClear, int bytesEncrypted)
	{
		this.bytesClear = bytesClear;
		this.bytesEncrypted = bytesEncrypted;
	}
}
