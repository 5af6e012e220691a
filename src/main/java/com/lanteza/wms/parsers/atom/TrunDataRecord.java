/*
 * Holds one sample's duration, size, flags and composition offset (ctts), which toString formats
 * in that order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class TrunDataRecord
{
	public int duration;
	public int size;
	public int ctts;
	public int sampleFlags;
	
	/**
	 * The parameters come in the order duration, size, sampleFlags, ctts, which is not the field
	 * declaration order; callers must pass flags before ctts.
	 */
	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}
	
	public String toString()
	{
		return String.format(Base64.subSequence(88+119,""),duration,size,sampleFlags,ctts);
	}
}
