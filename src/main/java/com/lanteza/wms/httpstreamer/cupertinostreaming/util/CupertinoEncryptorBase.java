/*
 * Gives null-returning defaults for the three encrypt calls, so subclasses override only the kind
 * they perform; isChunkEncryptor and isSampleEncryptor are left to each subclass.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public abstract class CupertinoEncryptorBase implements ICupertinoEncryptor 
{
	@Override
	public byte[] encryptChunk(byte[] src, int pos, int length, boolean lastChunk) 
	{
		return null;
	}

	@Override
	public byte[] encryptVideoNALUnit(byte[] src, int pos, int length)  
	{
		return null;
	}

	@Override
	public byte[] encryptAudioFrame(int cencStreamId, byte[] src, int pos, int length, int frameType)   
	{
		return null;
	}
}
