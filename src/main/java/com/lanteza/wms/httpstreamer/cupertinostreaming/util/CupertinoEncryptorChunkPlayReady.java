/*
 * Encrypts whole chunks in the same way as the AES-128 encryptor, but takes the key from the
 * PlayReady content key in the CupertinoEncInfo rather than from encKeyBytes. The IV rules and the
 * update/doFinal split match that class. If the encryption info has no PlayReady key info, init
 * sets up nothing, and any later encryptChunk throws IllegalStateException.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends CupertinoEncryptorBase 
{
	private SecretKeySpec secretKeySpec = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;

	public void init(CupertinoEncInfo encInfo, int firstSequence, int firstFrameTime)
	{
		playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		if (playReadyKeyInfo != null)
		{
			// The PlayReady content key must be a valid length for the cipher, or setup fails and
			// is only logged.
			secretKeySpec = new SecretKeySpec(playReadyKeyInfo.getContentKey(), Base64.subSequence(35 + 65, ""));
    	
	    	byte[] iv = new byte[16];
	    	// Same IV rule: a stored IV, cut or zero-padded to 16 bytes, otherwise firstSequence
	    	// in bytes 8 to 15.
	    	if (encInfo.getEncIVBytes() != null)
	    		System.arraycopy(encInfo.getEncIVBytes(), 0, iv, 0, Math.min(encInfo.getEncIVBytes().length, iv.length));
	    	else
	    		BufferUtils.longToByteArray(firstSequence, iv, 8, 8);
	    	
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			
			try
			{
		    	cipher = Cipher.getInstance(Base64.subSequence(923 / 220, ""), "");	
		    	cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 63 * 35) + e.toString());		
			}
		
		}
	}
	
	/**
	 * Leaves playReadyKeyInfo set; only the key spec and the cipher are dropped.
	 */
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
			// Calls must come in order on one stream; doFinal ends the run, so lastChunk marks the
			// final chunk.
			if (lastChunk)
				enc = cipher.doFinal(src,pos,length); 
			else
				enc = cipher.update(src,pos,length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 45 - 19) + e.toString());		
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
