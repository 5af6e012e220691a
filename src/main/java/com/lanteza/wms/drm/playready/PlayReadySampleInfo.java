/*
 * Holder with public fields and no behaviour. Every field defaults to 0, false or null, so a
 * reader must treat a null subSample as whole-sample encryption.
 */
package com.lanteza.wms.drm.playready;

/**
 * The encryption of one sample of an encrypted MP4 file (QTAtomtrak.getPlayReadySampleInfo): algorithm, whether
 * the key id is the fragment's own, the IV size, key id and IV, and the sub-samples (null: the whole sample is
 * encrypted).
 */
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;
}
