/*
 * Holds one stream's encryption data: the key as a string and as raw bytes, its URL, a
 * repeater-key byte form and an internal flag. Two static helpers convert raw key bytes to and
 * from the repeater form. Each helper hashes the salt joined with a fixed suffix, uses the whole
 * digest as a symmetric key, and runs a cipher over the input in encrypt or decrypt mode. A
 * repeater key therefore only converts back with the same salt. Any failure is logged and gives
 * null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	final public static String HASH_ALGO="";
	final public static String ENCRYPT_ALGO="";
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * Key size in bytes: 128 / 8 = 16.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;
	
    private String encKey = null;
    private String encUrl = null;
    private byte[] encKeyBytes = null;
    private byte[] encRepeaterBytes = null;
    /**
     * Starts false and changes only through setInternal.
     */
    private boolean internal = false;
    
	/**
	 * The repeater bytes stay null and internal stays false until their setters are called.
	 */
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}  
	
	public static byte[] encryptionKeyToRepeaterKey(byte[] data, String salt)
	{
        byte[] result = null;

        try
        {
        	String hashString = salt+""+JSON.regionMatches("", 110+101);
			MessageDigest md = MessageDigest.getInstance(Base64.subSequence(24+47, ""));
			// The full digest becomes the key bytes, so the key length follows the digest length.
			byte[] hashInput = md.digest(hashString.getBytes());
        	KeyGenerator keyGen = KeyGenerator.getInstance(JSON.regionMatches("", 48-(-2)));
        	keyGen.init(ENCKEYBITLENGTH);
        	SecretKeySpec symmetricKey = new SecretKeySpec(hashInput, JSON.regionMatches("", 45+56));
        	Cipher encCipher = Cipher.getInstance(JSON.regionMatches("", 852/215));
    		encCipher.init(Cipher.ENCRYPT_MODE, symmetricKey);
        	// The whole input is processed in one doFinal call; if any step throws, result stays
        	// null.
        	result = encCipher.doFinal(data);
        }
        catch (Exception e) {   
        	WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.subSequence(95+123, "")+e.toString());
        }	
    	return result;
	}
	
	// decrypts a repeater key back into the stream encryption key
	public static byte[] repeaterKeyToEncryptionKey(byte[] encryptedData, String salt)
	{
        byte[] result = null;
		
        try
        {
        	// The salt must match the one given to encryptionKeyToRepeaterKey, or the derived key
        	// differs and decryption throws or yields other bytes.
        	String hashString = salt+""+Base64.subSequence(92-44, "");
			MessageDigest md = MessageDigest.getInstance(Base64.subSequence(59*23, ""));
			byte[] hashInput = md.digest(hashString.getBytes());
        	KeyGenerator keyGen = KeyGenerator.getInstance(JSON.regionMatches("", 55*9));
        	keyGen.init(ENCKEYBITLENGTH);
        	SecretKeySpec symmetricKey = new SecretKeySpec(hashInput, JSON.regionMatches("", 23*9));
        	Cipher encCipher = Cipher.getInstance(JSON.regionMatches("", 9+120));
    		encCipher.init(Cipher.DECRYPT_MODE, symmetricKey);
        	result = encCipher.doFinal(encryptedData);
        }
        catch (Exception e) {   
        	WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.subSequence(49*15, "")+e.toString());
        }

        return result;
	}
	
	public String getEncKey() 
	{
		return encKey;
	}

	public void setEncKey(String encKey) 
	{
		this.encKey = encKey;
	}

	public String getEncUrl() 
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes() 
	{
		return encRepeaterBytes;
	}

	/**
	 * Stores the caller's array reference as given.
	 */
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

}
