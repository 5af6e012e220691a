/*
 * Collects what encrypting one sample produces: the IV, the fragment list that receives the
 * sample's bytes, and the sub-sample list that addSegment grows one NAL unit at a time.
 * PlayReadySampleData later reads the IV and sub-samples back to build the sample's box entry.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * One sample encrypted by PlayReadyUtils: its IV, its bytes (clear and encrypted parts in order, left empty by
 * the in-place variants) and, for video, its sub-samples (clear bytes then encrypted bytes per NAL unit).
 */
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	private List<PlayReadySubSampleInfo> subSamples = new ArrayList<PlayReadySubSampleInfo>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	/**
	 * Entries keep call order, and that is the order in which they are written into the box.
	 */
	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		subSamples.add(new PlayReadySubSampleInfo(bytesClear, bytesEncrypted));
	}

	public List<PlayReadySubSampleInfo> getSubSamples()
	{
		return subSamples;
	}
}
