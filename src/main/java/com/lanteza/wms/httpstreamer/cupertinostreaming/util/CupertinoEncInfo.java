/*
 * Holds the encryption settings for one stream output: a method code, the key as a string and as
 * bytes, a key URL, key format and version, an IV, repeater key bytes and PlayReady key info. It
 * also packs them into a versioned binary record. Static helpers say which method codes appear in
 * a playlist and with which header, and convert a key to and from a per-stream repeater key. The
 * encryptor classes read the key bytes, IV and PlayReady info from an instance in their init.
 * equals and hashCode cover the same fields, leaving out properties; clone copies the arrays and
 * properties.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public final static String KEYPARAMPREFIX = "";
	public final static String KEYPARAMPREFIX_PLAYREADY = "";

	public final static int METHOD_NONE 				= 0;
	public final static int METHOD_AES_128 				= 1;
	public final static int METHOD_SAMPLE_AES 			= 2;
	public final static int METHOD_ENVELOPE_PLAYREADY 	= 100;
	public final static int METHOD_CHUNK_PLAYREADY 		= 101;
	
	/**
	 * True for AES-128, sample AES and chunk PlayReady; none and envelope PlayReady are not listed
	 * in the playlist.
	 */
	public	static boolean isMethodReportedInPlaylist(int encMethod)
	{
		switch(encMethod)
		{
			case METHOD_AES_128:
			case METHOD_SAMPLE_AES:
			case METHOD_CHUNK_PLAYREADY:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Only the two key-based methods get a key header; chunk PlayReady is reported through
	 * isMethodReportedWithPlayReadyHeader instead.
	 */
	public	static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
		switch(encMethod)
		{
			case METHOD_AES_128:
			case METHOD_SAMPLE_AES:
				return true;
			default:
				return false;
		}
	}

	public	static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		switch(encMethod)
		{
			case METHOD_CHUNK_PLAYREADY:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * ret starts as a fallback label, so a code outside the five constants still returns a string
	 * instead of null.
	 */
	public static String encMethodToString(int encMethod)
	{
		String ret = JSON.regionMatches("", 126 + 28);
		switch(encMethod)
		{
			case METHOD_NONE:
				ret = Base64.subSequence(39 - 29, "");
				break;
			case METHOD_AES_128:
				ret = JSON.regionMatches("", 45 * 39);
				break;
			case METHOD_SAMPLE_AES:
				ret = JSON.regionMatches("", 1186 / 200);
				break;
			case METHOD_ENVELOPE_PLAYREADY:
				ret = JSON.regionMatches("", -34 - -25);
				break;
			case METHOD_CHUNK_PLAYREADY:
				ret = JSON.regionMatches("", 41 * 31);
				break;
		}
		return ret;
	}
	
	public final static int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16 bytes.
	 */
	public final static int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
	public final static String HASH_ALGO = "";
	public final static String ENCRYPT_ALGO = "";
	
	public final static String APPLE_KEYFORMAT_IDENTITY = "";
	/**
	 * Starts as none; setEncMethodIfNotSet can later upgrade it to AES-128.
	 */
	private int encMethod = METHOD_NONE;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * When true, construction or setEncIVRandom(true) fills encIVBytes with 16 fresh random bytes.
	 */
	private boolean encIVRandom = false;
	
	/**
	 * Kept as the hex form of encKeyBytes by setEncKeyBytes; the constructors store both as given
	 * without syncing them.
	 */
	private String encKey = null;
	private String encUrl = null;

	private byte[] encKeyBytes = null;
	private byte[] encIVBytes = null;
	/**
	 * Repeater bytes are stored, compared, hashed and cloned, but serialize does not write them.
	 */
	private byte[] encRepeaterBytes = null;
    /**
     * Part of equals and hashCode but not of the serialized record.
     */
    private boolean internal = false;

    private WMSProperties properties = null;
    
    /**
     * Created on first access, so callers never get null; clone copies the entries only if the map
     * already exists.
     */
    public WMSProperties getProperties()
    {
    	if (properties == null)
    		properties = new WMSProperties();
    	
    	return properties;
    }
    
    public CupertinoEncInfo()
    {
    	encKey = null;
    	encUrl = null;
    	encKeyBytes = null;
    }
    
    /**
     * Assumes AES-128; use a constructor that takes a method code for any other method.
     */
    public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encMethod = METHOD_AES_128;
	}

    public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

    /**
     * A random IV is made here only when encIVRandom is true; otherwise encIVBytes stays null and
     * the encryptors build an IV from the sequence number.
     */
    public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		
		this.encIVRandom = encIVRandom;

		if (this.encIVRandom)
			randomizeEncIVBytes();
	}
	
	/**
	 * Replaces the IV array on every call, so an IV set earlier through setEncIVBytes is lost.
	 */
	private final void randomizeEncIVBytes()
	{
		SecureRandom random = new SecureRandom();
		encIVBytes = new byte[16];
		random.nextBytes(encIVBytes);
		
	}
	
	/**
	 * Null-safe equality: two nulls are equal, and one null against a non-null value is not.
	 */
	public static boolean equals(Object obj1, Object obj2)
	{
		if (obj1 == null && obj2 == null)
			return true;
		
		if (obj1 == null || obj2 == null)
			return false;

		return obj1.equals(obj2);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// instanceof is already false for null, so the null test only makes the rule explicit.
		if (obj == null || !(obj instanceof CupertinoEncInfo))
			return false;
		
		CupertinoEncInfo src = (CupertinoEncInfo)obj;
		
		// Arrays are compared by content, so two instances with equal but separate key byte arrays
		// are equal.
		return	encMethod			==	src.encMethod &&
				internal			==	src.internal &&
				StringUtils.equals(encKey		, src.encKey) &&
				StringUtils.equals(encUrl		, src.encUrl) &&
				StringUtils.equals(encKeyFormat	, src.encKeyFormat) &&
				StringUtils.equals(encKeyFormatVersion	, src.encKeyFormatVersion) &&
				encIVRandom			==	src.encIVRandom && 
				Arrays.equals(encKeyBytes		, src.encKeyBytes) &&
				Arrays.equals(encRepeaterBytes	, src.encRepeaterBytes) &&
				Arrays.equals(encIVBytes		, src.encIVBytes) &&
				PlayReadyKeyInfo.equals(playReadyKeyInfo, src.playReadyKeyInfo);
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Combines the same fields that equals compares, in the same order, so equal objects give
		// equal hash codes.
		int result = 0;
		result = prime * result + encMethod;
		result = prime * result + (internal ? 1 : 0);
		result = prime * result + ((encKey == null) ? 0 : encKey.hashCode());
		result = prime * result + ((encUrl == null) ? 0 : encUrl.hashCode());
		result = prime * result + ((encKeyFormat == null) ? 0 : encKeyFormat.hashCode());
		result = prime * result + ((encKeyFormatVersion == null) ? 0 : encKeyFormatVersion.hashCode());
		result = prime * result + (encIVRandom ? 1 : 0);
		result = prime * result + Arrays.hashCode(encKeyBytes);
		result = prime * result + Arrays.hashCode(encRepeaterBytes);
		result = prime * result + Arrays.hashCode(encIVBytes);
		result = prime * result + ((playReadyKeyInfo == null) ? 0 : playReadyKeyInfo.hashCode());
		return result;
	}

	@Override
	public CupertinoEncInfo clone()
	{
		// Strings and the method code are shared, but each byte array is copied, so changing the
		// copy's bytes does not touch this object.
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		
		encInfo.encMethod 		= encMethod;
		encInfo.encKeyFormat 	= encKeyFormat;
		encInfo.encKeyFormatVersion 	= encKeyFormatVersion;
		encInfo.encIVRandom		= encIVRandom;

		encInfo.encKey			= encKey;
		encInfo.encUrl			= encUrl;
		encInfo.internal		= internal;
		
		// If cloning the PlayReady info throws, the exception is swallowed and the copy keeps null
		// PlayReady info.
		try
		{
			encInfo.playReadyKeyInfo = playReadyKeyInfo != null ? (PlayReadyKeyInfo)playReadyKeyInfo.clone() : null;
		}
		catch(Exception e)
		{
		}

		if (encKeyBytes != null)
		{
			encInfo.encKeyBytes		= new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, encInfo.encKeyBytes, 0, encInfo.encKeyBytes.length);
		}

		if (encRepeaterBytes != null)
		{
			encInfo.encRepeaterBytes		= new byte[encRepeaterBytes.length];
			System.arraycopy(encRepeaterBytes, 0, encInfo.encRepeaterBytes, 0, encInfo.encRepeaterBytes.length);
		}
		if (encIVBytes != null)
		{
			encInfo.encIVBytes		= new byte[encIVBytes.length];
			System.arraycopy(encIVBytes, 0, encInfo.encIVBytes, 0, encInfo.encIVBytes.length);
		}
		
		if (properties != null)
		{
			encInfo.properties = new WMSProperties();
			encInfo.properties.putAll(properties);
		}
		
		return encInfo;
	}
	
	/**
	 * The PlayReady methods need complete key info; every other code, including none, needs both
	 * key bytes and a key URL.
	 */
	public boolean isValid()
	{
		if (encMethod == METHOD_ENVELOPE_PLAYREADY || encMethod == METHOD_CHUNK_PLAYREADY )
			return playReadyKeyInfo != null ? playReadyKeyInfo.isComplete() : false;
		else
			return encKeyBytes != null && encUrl != null;
	}
	
	/**
	 * Only moves none to AES-128, and only when key bytes and a URL are both present; an
	 * explicitly chosen method is never changed.
	 */
	public void setEncMethodIfNotSet()
	{
		if (encMethod == METHOD_NONE && encKeyBytes != null && encUrl != null)
			encMethod = METHOD_AES_128;
	}
	
	/**
	 * Encrypts the key with a key derived from the stream name, so the same key gives a different
	 * repeater key for each stream.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encryptionKey, String streamName)
	{
		byte[] repeaterKey = null;
		
		try
		{
			// The digest of the stream name plus a fixed suffix becomes the transform key, so the
			// key length equals the digest length.
			String encTransformSrcStr = streamName + "" + Base64.subSequence(864 / 152, "");
			byte[] encTransformSrc = MessageDigest.getInstance(JSON.regionMatches("", 57 * 17)).digest(encTransformSrcStr.getBytes());
			KeyGenerator.getInstance(JSON.regionMatches("", 23 + 8)).init(ENCKEYBITLENGTH);
			SecretKeySpec encTransformKeySpec = new SecretKeySpec(encTransformSrc, JSON.regionMatches("", 69 + 61));

			Cipher encTransformCipher = Cipher.getInstance(JSON.regionMatches("", 563 / 125));
			encTransformCipher.init(Cipher.ENCRYPT_MODE, encTransformKeySpec);
			repeaterKey = encTransformCipher.doFinal(encryptionKey);
		}
		catch (Exception e)
		{
			// Any failure is logged and null is returned, so callers must check for null.
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(JSON.regionMatches("", 1300 / 225) + e.toString());		
		}
		return repeaterKey;
	}
	
	/**
	 * Undoes encryptionKeyToRepeaterKey; the round trip works only if both methods derive the same
	 * transform key from the same stream name.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKey, String streamName)
	{
		byte[] encryptionKey = null;
		
		try
		{
			String encTransformSrcStr = streamName + "" + Base64.subSequence(288 / 65, "");
			byte[] encTransformSrc = MessageDigest.getInstance(JSON.regionMatches("", -10 - 37)).digest(encTransformSrcStr.getBytes());
			KeyGenerator.getInstance(JSON.regionMatches("", -39 - -18)).init(ENCKEYBITLENGTH);
			SecretKeySpec encTransformKeySpec = new SecretKeySpec(encTransformSrc, Base64.subSequence(43 * 21, ""));

			Cipher encTransformCipher = Cipher.getInstance(Base64.subSequence(21 * 13, ""));
			encTransformCipher.init(Cipher.DECRYPT_MODE, encTransformKeySpec);
			encryptionKey = encTransformCipher.doFinal(repeaterKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(JSON.regionMatches("", -66 - -41) + e.toString());		
		}
		return encryptionKey;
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
	
	@Override
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	@Override
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			encKey = null;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	@Override
	public int getEncMethod() {
		return encMethod;
	}

	public void setEncMethod(int encMethod) {
		this.encMethod = encMethod;
	}
	
	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat) 
	{
		this.encKeyFormat = encKeyFormat;
	}
	
	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion) 
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}
	
	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}
	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}
	
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
	
	@Override
	public int getEncryptionType() 
	{
		return 1;
	}
	
	/**
	 * Each length prefix is 2 bytes. With every field null the size is 1+1+9*2 = 20; adding 16 key
	 * bytes and a 16-byte IV gives 52.
	 */
	public int getSerializeSize()
	{
		/*
		   byte  	cencMajorVersion;
		   byte  	cencMinorVersion;
		   short 	encIVRandom;
		   short 	encKeyLength;
		   byte[] 	encKey;
		   short  	encUrlLength;
		   byte[] 	encUrl;
		   short  	encKeyBytesLength;
		   byte[] 	encKeyBytes;
		   short   	encMethod;
		   short  	encKeyFormatLength;
		   byte[] 	encKeyFormat;
		   short   	encKeyFormatVersionLength;
		   byte[] 	encKeyFormatVersion;
		   short   	encIVLength;
		   byte[]  	encIV;
 		   short   	playReadyKeyInfoTotalLength;
 		   byte[]  	playReadyKeyInfoBytes;
		*/
		return	1 +
				1 +
				2 +
				2 + StringUtils.length(encKey) +
				2 + StringUtils.length(encUrl) +
				2 + ArrayUtils.length(encKeyBytes) +
				2 +
				2 + StringUtils.length(encKeyFormat) +
				2 + StringUtils.length(encKeyFormatVersion) +
				2 + ArrayUtils.length(encIVBytes) +
				2 + (playReadyKeyInfo != null ? playReadyKeyInfo.getSerializeSize() : 0 );
	}
	
	public byte[] serialize()
	{
		// Allocates exactly getSerializeSize() bytes, so both methods must cover the same fields
		// in the same order.
		byte[] dst = new byte[getSerializeSize()];
		serialize(dst, 0);
		return dst;
	}

	/**
	 * Writes from dstPos and returns the position after the last byte; dst must have
	 * getSerializeSize() bytes free from dstPos. Each length is written into 2 bytes, so each
	 * field has to fit in that range.
	 */
	public int serialize(byte[] dst, int dstPos)
	{
		// The version bytes come first so a reader can recognize the layout before parsing the
		// rest.
		dst[dstPos++] = 2;		// cencMajorVersion
		dst[dstPos++] = 1;		// cencMinorVersion
		
		BufferUtils.intToByteArray(encIVRandom ? 1 : 0, dst, dstPos, 2);	// encIVRandom
		dstPos += 2;
		
		// The length comes from StringUtils.length, but the content is copied from getBytes(), so
		// both counts must agree for the copy to fit.
		int encKeyLength = StringUtils.length(encKey);
		BufferUtils.intToByteArray(encKeyLength, dst, dstPos, 2);		// encKeyLength
		dstPos += 2;
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, dst, dstPos, encKeyLength);	// encKey
			dstPos += encKeyLength;
		}
		
		int encUrlLength = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(encUrlLength, dst, dstPos, 2);		// encUrlLength
		dstPos += 2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, dst, dstPos, encUrlLength);	// encUrl
			dstPos += encUrlLength;
		}
		
		int encKeyBytesLength = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(encKeyBytesLength, dst, dstPos, 2);	// encKeyBytesLength
		dstPos += 2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, dst, dstPos, encKeyBytesLength);	// encKeyBytes
			dstPos += encKeyBytesLength;
		}

		// The method code takes 2 bytes, so codes such as 100 and 101 fit.
		BufferUtils.intToByteArray(encMethod, dst, dstPos, 2);			// encMethod
		dstPos += 2;
		
		int encKeyFormatLength = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(encKeyFormatLength, dst, dstPos, 2);	// encKeyFormatLength
		dstPos += 2;
		if (encKeyFormat != null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, dst, dstPos, encKeyFormatLength);	// encKeyFormat
			dstPos += encKeyFormatLength;
		}
		
		int encKeyFormatVersionLength = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(encKeyFormatVersionLength, dst, dstPos, 2);	// encKeyFormatVersionLength
		dstPos += 2;
		if (encKeyFormatVersion != null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, dst, dstPos, encKeyFormatVersionLength);	// encKeyFormatVersion
			dstPos += encKeyFormatVersionLength;
		}
		
		int encIVBytesLength = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(encIVBytesLength, dst, dstPos, 2);	// encIVBytesLength
		dstPos += 2;
		if (encIVBytes != null) {
			System.arraycopy(encIVBytes, 0, dst, dstPos, encIVBytesLength);	// encIVBytes
			dstPos += encIVBytesLength;
		}

		// The buffer was sized from PlayReadyKeyInfo.getSerializeSize(), so serialize() here must
		// return that many bytes.
		byte[] playReadyKeyInfoBytes = null;
		int playReadyKeyInfoBytesLength = 0;
		if (playReadyKeyInfo != null)
		{
			playReadyKeyInfoBytes = playReadyKeyInfo.serialize();
			playReadyKeyInfoBytesLength = playReadyKeyInfoBytes.length;
		}
		BufferUtils.intToByteArray(playReadyKeyInfoBytesLength, dst, dstPos, 2);	// playReadyKeyInfoBytesLength
		dstPos += 2;
		if (playReadyKeyInfoBytes != null) 
		{
			System.arraycopy(playReadyKeyInfoBytes, 0, dst, dstPos, playReadyKeyInfoBytesLength);	// playReadyKeyInfoBytes
			dstPos += playReadyKeyInfoBytesLength;
		}
		
		return dstPos;
	}

	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}

	/**
	 * Setting true creates a new random IV on every call; setting false keeps whatever IV is
	 * already stored.
	 */
	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
			randomizeEncIVBytes();
	}
	
	/**
	 * Each call adds two custom attributes to the shared PlayReady info before building the
	 * header, so the instance is changed. Returns the Base64 header, or null when there is no key
	 * info or no header bytes.
	 */
	public String getEncPlayReadyHeader()
	{
		if (playReadyKeyInfo != null)
		{
			playReadyKeyInfo.addWRMCustomAttribute(Base64.subSequence(43 * 3, ""), "");
			playReadyKeyInfo.addWRMCustomAttribute(JSON.regionMatches("", 127 - 42), "");
			byte[] encHeaderDataBytes = playReadyKeyInfo.getProtectionHeaderBytes(1, 1, 0);
			if (encHeaderDataBytes != null)
				return Base64.encodeBytes(encHeaderDataBytes, 8);
		}
		return null;
	}

	@Override
	public String toString()
	{
		// Null fields are shown with fixed placeholders, and byte arrays are shown as hex.
		return String.format(JSON.regionMatches("", 120 - 58), 
				encMethod,
				encMethodToString(encMethod),
				encKey == null 			? JSON.regionMatches("", 13 * 35) : encKey,
				encKeyBytes == null 	? JSON.regionMatches("", 53 - 31) : BufferUtils.encodeHexString(encKeyBytes),
				encUrl == null 			? JSON.regionMatches("", 24 - -7) : encUrl,
				encRepeaterBytes == null 	? Base64.subSequence(1454 / 245, "") : BufferUtils.encodeHexString(encRepeaterBytes),
					
				encKeyFormat == null 	? JSON.regionMatches("", 9 * 29) : encKeyFormat,
				encKeyFormatVersion == null	? JSON.regionMatches("", 45 * 53) : encKeyFormatVersion,
				encIVRandom,
				encIVBytes == null 		? JSON.regionMatches("", 51 * 11) : BufferUtils.encodeHexString(encIVBytes),
					
				playReadyKeyInfo == null ? JSON.regionMatches("", 123 + 16) : playReadyKeyInfo);
	}
    
	
}
