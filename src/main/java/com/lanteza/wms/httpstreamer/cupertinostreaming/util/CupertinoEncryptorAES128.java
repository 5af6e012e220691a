/*
 * Encrypts whole chunks with one cipher that init sets up from a CupertinoEncInfo's key bytes and
 * IV. The cipher keeps its state between encryptChunk calls, so chunks must be passed in stream
 * order, and lastChunk must be set only on the final one.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorAES128 extends CupertinoEncryptorBase 
{
	private SecretKeySpec secretKeySpec = null;
	private Cipher cipher = null;
	
	public void init(CupertinoEncInfo encInfo, int firstSequence, int firstFrameTime)
	{
		// Uses encKeyBytes directly; a null or wrong-length key makes cipher setup fail below.
		secretKeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.subSequence(42 - 46, ""));
    	
    	// A stored IV is copied, cut to 16 bytes or padded with zeros. Without one, bytes 8 to 15
    	// hold firstSequence and bytes 0 to 7 stay zero.
    	byte[] iv = new byte[16];
    	if (encInfo.getEncIVBytes() != null)
    		System.arraycopy(encInfo.getEncIVBytes(), 0, iv, 0, Math.min(encInfo.getEncIVBytes().length, iv.length));
    	else
    		BufferUtils.longToByteArray(firstSequence, iv, 8, 8);
    	
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		
		try {
	    	// On failure the error is only logged and cipher stays null; the next encryptChunk
	    	// then throws IllegalStateException.
	    	cipher = Cipher.getInstance(Base64.subSequence(-65 - -17, ""), "");
	    	cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 19 * 23) + e.toString());		
		}
	}
	
	public void close()
	{
		secretKeySpec = null;
		cipher = null;
	}

	@Override
	public byte[] encryptChunk(byte[] src, int pos, int length, boolean lastChunk)
	{
		byte[] enc = null;
		try
		{
			// update may return null when too little input has built up for a full block; doFinal
			// flushes what is left, including any padding.
			if (lastChunk)
				enc = cipher.doFinal(src,pos,length); 
			else
				enc = cipher.update(src,pos,length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(35 + 123, "") + e.toString());		
			throw new IllegalStateException(e.toString());
		}
		return enc;
	}

	@Override
	public boolean isChunkEncryptor()
	{
		return true;
	}

	@Override
	public boolean isSampleEncryptor()
	{
		return false;
	}
	
}
