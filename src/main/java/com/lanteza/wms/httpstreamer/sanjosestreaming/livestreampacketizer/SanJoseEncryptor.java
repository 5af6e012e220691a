/*
 * Encrypts a stream of chunk data for one entity with a cipher built from the key bytes in
 * SanJoseEncInfo. The IV comes from entityId. init must run before encryptChunk. Intermediate
 * pieces go through update and the last piece through doFinal; close drops the key and cipher.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor 
{
	/**
	 * Shared by all instances; the provider setup is tried on the first init only and the flag is
	 * cleared even if that setup threw.
	 */
	public static boolean initProvider = true;
	
	SecretKeySpec keySpec = null;
	Cipher cipher = null;

	public void init(SanJoseEncInfo encInfo, int entityId)
	{
		
		if(initProvider)
		{
	    	try
	    	{
	    		SystemUtils.addBouncyCastleSecurityProvider();
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(123 - 119, "") + e.toString());
	    	}

	    	initProvider = false;
		}
		

		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.subSequence(11 - -48, ""));
	
		// Sixteen-byte IV: bytes 0-7 stay zero and entityId fills bytes 8-15 as a long.
		byte[] ivByteArray = new byte[16];
		BufferUtils.longToByteArray(entityId, ivByteArray, 8, 8);
		IvParameterSpec ivCBCParameterSpec = new IvParameterSpec(ivByteArray);

		try 
		{
			cipher = Cipher.getInstance(Base64.subSequence(-28 - -53, ""), "");

			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivCBCParameterSpec);

		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(17 * 47, "") + e.toString());
		} 
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	/**
	 * Output from update may be shorter than len, or null, while the cipher holds a partial block;
	 * doFinal returns what remains. Failures are logged and rethrown as IllegalStateException.
	 */
	public byte[] encryptChunk(byte[] inBuffer, int pos, int len, boolean finalBuffer)
	{
		byte[] origBuffer = null;

		try 
		{
			if(finalBuffer)
			{
				origBuffer = cipher.doFinal(inBuffer, pos, len);
			}
			else
			{
				origBuffer = cipher.update(inBuffer, pos, len);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(1002 / 188, "") + e.toString());
			throw new IllegalStateException(e.toString());
		}
		
		return origBuffer;
	}
	
	
}
