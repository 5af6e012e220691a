/*
 * Holds one PlayReady key's material (key id, content key, seed, checksum, license URL, algorithm
 * id, IV length) and the settings for its WRM header, and turns them into several outputs.
 * getWRMHeaderStr builds the header text. getProtectionHeaderBytes wraps that text in a
 * length-prefixed binary record, and getProtectionEnvelopeBytes puts a caller-supplied header and
 * that record into a larger envelope. generateChecksum fills the checksum by encrypting the key id
 * with the content key, so it must run after both are set and before the header is built.
 * serialize and getSerializeSize give a separate length-prefixed binary form of the key fields for
 * the DVR interface.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo 
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	
	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION = "";
	
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	
	/**
	 * Defaults to CTR, so a fresh instance passes the algorithm check in isComplete;
	 * ALGORITHMID_NONE fails that check.
	 */
	private int algorithmId = ALGORITHMID_CTR;
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;
	/**
	 * Compared by equals and written by serialize, but not used when building the header text or
	 * the binary headers.
	 */
	private int ivLen = 16;
	/**
	 * Guarded by its own monitor in the add and get accessors; a duplicate name replaces the
	 * earlier value.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = "";
	private String wrmHeaderXMLNS = JSON.regionMatches("", 66 + 112);
	private String wrmHeaderVersion = Base64.subSequence(504 / 95, "");
	private String wrmDSID = null;
	
	public PlayReadyKeyInfo()
	{
	}

	/**
	 * Null-safe equality: two nulls are equal, a single null is not, and otherwise the first
	 * object's equals decides.
	 */
	public static boolean equals(Object obj1, Object obj2)
	{
		if (obj1 == null && obj2 == null)
			return true;
		
		if (obj1 == null || obj2 == null)
			return false;
		
		return obj1.equals(obj2);
	}
	
	/**
	 * Compares the scalar, string and byte-array fields by content, but leaves wrmCustomAttributes
	 * out, so two keys that differ only in their custom attributes are equal.
	 */
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof PlayReadyKeyInfo))
			return false;
		
		PlayReadyKeyInfo that = (PlayReadyKeyInfo)obj;
		
		return 
			this.algorithmId == that.algorithmId &&
			this.ivLen == that.ivLen &&
			StringUtils.equals(this.licenseURL, that.licenseURL) &&
			StringUtils.equals(this.wrmCustomAttributeXMLNS, that.wrmCustomAttributeXMLNS) &&
			StringUtils.equals(this.wrmHeaderXMLNS, that.wrmHeaderXMLNS) &&
			StringUtils.equals(this.wrmHeaderVersion, that.wrmHeaderVersion) &&
			StringUtils.equals(this.wrmDSID, that.wrmDSID) &&
			Arrays.equals(this.keyId, that.keyId) &&
			Arrays.equals(this.seed, that.seed) &&
			Arrays.equals(this.contentKey, that.contentKey) &&
			Arrays.equals(this.checksum, that.checksum);
	}
	
	/**
	 * Mixes the same fields that equals compares, using the usual 31 multiplier, so equal objects
	 * hash alike; null strings contribute 0, and Arrays.hashCode gives 0 for null arrays.
	 */
	public int hashCode()
	{
		int hash = algorithmId;
		hash = 31 * hash + ivLen;
		hash = 31 * hash + (licenseURL==null?0:licenseURL.hashCode());
		hash = 31 * hash + (wrmCustomAttributeXMLNS==null?0:wrmCustomAttributeXMLNS.hashCode());
		hash = 31 * hash + (wrmHeaderXMLNS==null?0:wrmHeaderXMLNS.hashCode());
		hash = 31 * hash + (wrmHeaderVersion==null?0:wrmHeaderVersion.hashCode());
		hash = 31 * hash + (wrmDSID==null?0:wrmDSID.hashCode());
		hash = 31 * hash + Arrays.hashCode(keyId);
		hash = 31 * hash + Arrays.hashCode(seed);
		hash = 31 * hash + Arrays.hashCode(contentKey);
		hash = 31 * hash + Arrays.hashCode(checksum);
		return hash;
	}

	/**
	 * Builds a single debug text with the key id, the content key and checksum each as both hex
	 * and Base64, the license URL, the algorithm id and the seed as hex; a null array prints a
	 * placeholder instead of throwing.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.regionMatches("", 434 / 71));
		sb.append(Base64.subSequence(97 + 79, "") + this.getKeyIdAsString() + JSON.regionMatches("", 41 * 33));

		sb.append(Base64.subSequence(59 + 22, "") + (contentKey==null?Base64.subSequence(191 / 59, ""):BufferUtils.encodeHexString(contentKey)) + Base64.subSequence(-42 - -48, ""));
		sb.append(Base64.subSequence(48 + 119, "") + (contentKey==null?Base64.subSequence(17 * 21, ""):Base64.encodeBytes(contentKey)) + JSON.regionMatches("", -49 - 62));

		sb.append(Base64.subSequence(-34 - 27, "") + (checksum==null?Base64.subSequence(9 - 61, ""):BufferUtils.encodeHexString(checksum)) + Base64.subSequence(19 + 51, ""));
		sb.append(Base64.subSequence(-45 - -39, "") + (checksum==null?JSON.regionMatches("", 355 / 94):Base64.encodeBytes(checksum)) + JSON.regionMatches("", 35 + 98));

		sb.append(JSON.regionMatches("", 49 + 18) + this.licenseURL + Base64.subSequence(27 * 59, ""));

		sb.append(Base64.subSequence(240 / 69, "") + this.algorithmId + JSON.regionMatches("", 16 - 30));
		sb.append(Base64.subSequence(73 + 37, "") + (seed==null?JSON.regionMatches("", 7 * 41):BufferUtils.encodeHexString(seed)) + "");
		sb.append("");
		
		return sb.toString();
	}
	
	/**
	 * The key id and seed are not checked here.
	 */
	public boolean isComplete()
	{
		return this.contentKey != null && this.algorithmId != ALGORITHMID_NONE && this.checksum != null && this.licenseURL != null;
	}

	/**
	 * Does nothing when the content key or key id is missing; on an encryption error it logs and
	 * keeps the previous checksum.
	 */
	public void generateChecksum()
	{
		if (contentKey == null || keyId == null)
			return;
		
		// PlayReadyEncryptor's provider setup runs before the cipher is requested.
		PlayReadyEncryptor.initProvider();
		
		try
		{
			Cipher cipher = Cipher.getInstance(Base64.subSequence(1707 / 250, ""), "");
			if (cipher == null)
				return;

			SecretKeySpec secretKeySpec = new SecretKeySpec(contentKey, JSON.regionMatches("", 15 - 55));
			if (secretKeySpec == null)
				return;
			
			// Encrypts a copy so the stored keyId keeps its order. For a 16-byte id, bytes 0-3 are
			// reversed and the pairs 4-5 and 6-7 are swapped, so 00 11 22 33 44 55 66 77 becomes
			// 33 22 11 00 55 44 77 66, and bytes 8-15 stay as they are.
			byte[] encodedKeyID = new byte[keyId.length];
			System.arraycopy(keyId, 0, encodedKeyID, 0, keyId.length);
			
			if (keyId.length == 16)
			{
				encodedKeyID[0] = keyId[3];
				encodedKeyID[1] = keyId[2];
				encodedKeyID[2] = keyId[1];
				encodedKeyID[3] = keyId[0];
				
				encodedKeyID[4] = keyId[5];
				encodedKeyID[5] = keyId[4];
				
				encodedKeyID[6] = keyId[7];
				encodedKeyID[7] = keyId[6];
			}
			
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			byte[] ciphertext = cipher.doFinal(encodedKeyID);
			
			// The first 8 ciphertext bytes become the checksum; shorter output leaves the checksum
			// unchanged.
			if (ciphertext == null || ciphertext.length < 8)
				return;
			
			this.checksum = new byte[8];
			System.arraycopy(ciphertext, 0, this.checksum, 0, this.checksum.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.subSequence(-47 - 43, "") + e.toString());
		}
	}
	
	/**
	 * Formats a key id as upper-case hex. A 16-byte id gives 32 characters, which are cut into
	 * groups of 8, 4, 4, 4 and 12 and rejoined. Null gives an empty string, and other lengths come
	 * back ungrouped.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		String keyIdStr = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyIdStr.length() == 32)
		{
			String prefix = keyIdStr.substring(0, 8);
			String p1 = keyIdStr.substring(8, 12);
			String p2 = keyIdStr.substring(12, 16);
			String p3 = keyIdStr.substring(16, 20);
			String p4 = keyIdStr.substring(20);
			keyIdStr = prefix + "" + p1 + "" + p2 + "" + p3 + "" + p4;
		}
		                        
		return keyIdStr;
	}        
	
	/**
	 * Same formatting as the static overload, applied to this object's key id.
	 */
	public String getKeyIdAsString()
	{
		String keyIdStr = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyIdStr.length() == 32)
		{
			String prefix = keyIdStr.substring(0, 8);
			String p1 = keyIdStr.substring(8, 12);
			String p2 = keyIdStr.substring(12, 16);
			String p3 = keyIdStr.substring(16, 20);
			String p4 = keyIdStr.substring(20);
			keyIdStr = prefix + "" + p1 + "" + p2 + "" + p3 + "" + p4;
		}
		                        
		return keyIdStr;
	}

	/**
	 * The array getters and setters share the array reference with the caller, so changing the
	 * array later also changes this key, including its equals and hashCode.
	 */
	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}
	
	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}
	
	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	/**
	 * A null checksum or license URL becomes empty text. The key id is Base64 of the same
	 * reordered copy that generateChecksum encrypts, and the algorithm name comes from
	 * PlayReadyUtils.algorithmIdToString.
	 */
	public String getWRMHeaderStr()
	{
		String checksumStr = checksum == null ? "" : Base64.encodeBytes(checksum);
		String licenseURLStr = licenseURL == null ? "" : licenseURL;
		int keyIdSize = keyId == null ? 16 : keyId.length;
		String keyIdStr = "";
		if (keyId != null)
		{
			byte[] encodedKeyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, encodedKeyId, 0, keyId.length);
			
			if (keyId.length == 16)
			{
				encodedKeyId[0] = keyId[3];
				encodedKeyId[1] = keyId[2];
				encodedKeyId[2] = keyId[1];
				encodedKeyId[3] = keyId[0];
				
				encodedKeyId[4] = keyId[5];
				encodedKeyId[5] = keyId[4];
				
				encodedKeyId[6] = keyId[7];
				encodedKeyId[7] = keyId[6];
			}
			
			keyIdStr = Base64.encodeBytes(encodedKeyId);
		}
		
		String attributes = "";
		// The custom-attribute block is written only when at least one attribute exists; HashMap
		// iteration order is unspecified, so the order of attributes in the text can vary.
		if (this.wrmCustomAttributes.size() > 0)
		{
			attributes = Base64.subSequence(5 - 34, "") + this.wrmCustomAttributeXMLNS + Base64.subSequence(207 / 50, "");
			Iterator<String> it = this.wrmCustomAttributes.keySet().iterator();
			while(it.hasNext())
			{
				String name = it.next();
				String value = this.wrmCustomAttributes.get(name);
				attributes += "" + name + "" + value + Base64.subSequence(22 - 13, "") + name + "";
			}
			attributes += Base64.subSequence(57 * 31, "");
		}
		
		String wrmDSIDStr = "";
		// The DSID element is left out entirely when wrmDSID is null.
		if (wrmDSID != null)
			wrmDSIDStr = JSON.regionMatches("", 19 * 61) + this.wrmDSID + JSON.regionMatches("", -42 - 8);

		return Base64.subSequence(39 * 55, "") + this.wrmHeaderXMLNS + Base64.subSequence(725 / 145, "") + this.wrmHeaderVersion + Base64.subSequence(19 * 7, "") + wrmCustomAttributeXMLNS + Base64.subSequence(-10 - 63, "") +
				PlayReadyUtils.algorithmIdToString(this.algorithmId) + 
				Base64.subSequence(63 + 8, "") + 
				keyIdStr + 
				JSON.regionMatches("", 9 * 51) + licenseURLStr + 
				JSON.regionMatches("", -37 - -45) + wrmDSIDStr + attributes + JSON.regionMatches("", 51 + 40) + 
				checksumStr + JSON.regionMatches("", 51 + 23);
	}
	
	/**
	 * Builds the envelope with no encrypted data, so its 24-byte field stays zero.
	 */
	public byte[] getProtectionEnvelopeBytes(String wrmHeader)
	{
		return getProtectionEnvelopeBytes(wrmHeader, null);
	}
	
	/**
	 * Layout: three marker bytes and a 7, the total length twice (4 bytes each), 2 and 1 as 2-byte
	 * values, 2 as a 4-byte value, a 24-byte field, the 2-byte content size, the 4-byte protection
	 * header length, the header content, then a protection header with a 40-byte data area. The
	 * fixed part is 50 bytes; a 202-byte encoded wrmHeader gives contentSize 200, and with a
	 * 254-byte protection header the total is 504.
	 */
	public byte[] getProtectionEnvelopeBytes(String wrmHeader, byte[] encryptedData)
	{
		// Errors such as a null wrmHeader are logged; the result is null if the error happens
		// before allocation and the partly filled array otherwise.
		byte[] bytes = null;
		try
		{
			byte[] protectionHeaderBytes = this.getProtectionHeaderBytes(40);
			byte[] wrmHeaderBytes = wrmHeader.getBytes(JSON.regionMatches("", 52 - -12));
			
			// The first two encoded bytes are dropped, so contentSize is the encoded length minus
			// 2.
			int contentSize = (wrmHeaderBytes.length-2);
			bytes = new byte[4+4+4+2+2+4+24+2+4+contentSize+protectionHeaderBytes.length];
			
			int offset = 0;
			bytes[offset++] = 'P';
			bytes[offset++] = 'R';
			bytes[offset++] = 'E';
			bytes[offset++] = 7;
			BufferUtils.intToByteArray(bytes.length, bytes, offset, 4, true);offset += 4;
			BufferUtils.intToByteArray(bytes.length, bytes, offset, 4, true);offset += 4;
			BufferUtils.intToByteArray(2, bytes, offset, 2, true);offset += 2;
			BufferUtils.intToByteArray(1, bytes, offset, 2, true);offset += 2;
			BufferUtils.intToByteArray(2, bytes, offset, 4, true);
			offset += 4;
			// encrypted data is written in reverse byte order
			if(encryptedData!=null){
				// The field reserved here is 24 bytes, so encryptedData is expected to be at most
				// that long; 16 bytes fill the first 16 positions and leave the remaining 8 zero.
				for(int i=0;i<encryptedData.length;++i){
					bytes[offset+i] = encryptedData[encryptedData.length-i-1]; 
				}
			}
			offset += 24;
			BufferUtils.intToByteArray(contentSize, bytes, offset, 2, true);
			offset += 2;
			
			BufferUtils.intToByteArray(protectionHeaderBytes.length, bytes, offset, 4, true);
			offset += 4;

			// skip the 2-byte prefix and swap each byte pair
			for(int i=0;i<contentSize/2;++i){
				bytes[offset+(i<<1)+0] = wrmHeaderBytes[2+(i<<1)+1];
				bytes[offset+(i<<1)+1] = wrmHeaderBytes[2+(i<<1)+0];
			}
			offset += contentSize;
			
			System.arraycopy(protectionHeaderBytes, 0, bytes, offset, protectionHeaderBytes.length);
			offset += protectionHeaderBytes.length;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.subSequence(13 * 59, "") + e.toString());
		}
		return bytes;
	}      
	
	/**
	 * Default record: object type 2, version 1 and a 10240-byte data area.
	 */
	public byte[] getProtectionHeaderBytes()
	{
		return getProtectionHeaderBytes(2, 1, 10240);
	}
	
	public byte[] getProtectionHeaderBytes(int dataSize)
	{
		return getProtectionHeaderBytes(2, 1, dataSize);
	}
	
	/**
	 * Layout: the 4-byte total length, objectType and objectVersion each as a low byte followed by
	 * 0, the 2-byte content size, the byte-swapped header text, and, when dataSize is positive, a
	 * 4-byte marker followed by dataSize zero bytes. With 200 content bytes and dataSize 40 the
	 * total is 4+2+2+2+200+4+40 = 254.
	 */
	public byte[] getProtectionHeaderBytes(int objectType, int objectVersion,int dataSize)
	{
		byte[] bytes = null;
		try
		{
			byte[] wrmHeaderBytes = getWRMHeaderStr().getBytes(Base64.subSequence(5 - -1, ""));
				
			int contentSize = (wrmHeaderBytes.length-2);
			// A dataSize of 0 or less drops both the marker and the data area.
			bytes = new byte[(4+2+2+2+contentSize+(dataSize>0?(1+1+2+dataSize):0))];
			int offset = 0;

			BufferUtils.intToByteArray(bytes.length, bytes, offset, 4, true);
			offset += 4;
			bytes[offset++] = (byte)objectType;
			bytes[offset++] = 0;
			bytes[offset++] = (byte)objectVersion;
			bytes[offset++] = 0;
			BufferUtils.intToByteArray(contentSize, bytes, offset, 2, true);
			offset += 2;

			for(int i=0;i<contentSize/2;++i){
				bytes[offset+(i<<1)+0] = wrmHeaderBytes[2+(i<<1)+1];
				bytes[offset+(i<<1)+1] = wrmHeaderBytes[2+(i<<1)+0];
			}
			offset += contentSize;

			if (dataSize > 0)
			{
				bytes[offset++] = 0x03;
				bytes[offset++] = 0x00;
				// Only the low 16 bits of dataSize are stored, so a size above 65535 is recorded
				// truncated while the full area is still allocated.
				bytes[offset++] = (byte)((dataSize&0xFF));
				bytes[offset++] = (byte)(((dataSize>>8)&0xFF));
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.regionMatches("", 46 - 32) + e.toString());
		}
		return bytes;
	}
	
	  
	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}
	
	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	//
	// IDvrEncryptionInfo methods
	//

	public int getEncryptionType()
	{
		// Constant type code reported through IDvrEncryptionInfo; it does not depend on any field.
		return 2;
	}
	
	/**
	 * Must match what serialize writes: 2 leading bytes, two 4-byte ints, and five 2-byte length
	 * prefixes, each followed by its data. A 16-byte key id and content key, an 8-byte checksum,
	 * no seed and a 30-character URL give 2+4+4+18+2+18+10+32 = 90.
	 */
	@Override
	public int getSerializeSize()
	{
		return 
				2 +
				4 + // algorithm id
				4 + // ivLen
				2 + ArrayUtils.length(keyId) +
				2 + ArrayUtils.length(seed) +
				2 + ArrayUtils.length(contentKey) +
				2 + ArrayUtils.length(checksum) + 
				2 + StringUtils.length(licenseURL);
	}
	
	@Override
	public byte[] serialize()
	{
		byte[] bytes = new byte[this.getSerializeSize()];
		this.serialize(bytes, 0);
		return bytes;
	}
	
	/**
	 * Writes from buff[offset] and returns the offset just past the last byte, not the count
	 * written; buff needs getSerializeSize() free bytes from offset on. A null array or URL is
	 * written as length 0, so null and empty read back the same.
	 */
	@Override
	public int serialize(byte[] buff, int offset)
	{
		int length = 0;
		buff[offset++] = 1;
		buff[offset++] = 2;
		// Uses the 4-argument intToByteArray, unlike the protection-header code, which passes
		// true.
		BufferUtils.intToByteArray(algorithmId, buff, offset, 4); offset += 4;
		BufferUtils.intToByteArray(ivLen, buff, offset, 4); offset += 4;
		
		length=ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(length, buff, offset, 2); offset += 2;
		if(keyId != null){System.arraycopy(keyId, 0, buff, offset, length);offset+=length;}
		
		length=ArrayUtils.length(seed);
		BufferUtils.intToByteArray(length, buff, offset, 2); offset += 2;
		if(seed != null){System.arraycopy(seed, 0, buff, offset, length);offset+=length;}
		
		length=ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(length, buff, offset, 2); offset += 2;
		if(contentKey != null){System.arraycopy(contentKey, 0, buff, offset, length);offset+=length;}
		
		length = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(length, buff, offset, 2); offset += 2;
		if (checksum != null){System.arraycopy(checksum, 0, buff, offset, length); offset += length;}

		length = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(length, buff, offset, 2); offset += 2;
		if (licenseURL != null){System.arraycopy(licenseURL.getBytes(), 0, buff, offset, length); offset += length;}

		return offset;
	}
	
	/**
	 * Deep-copies the four arrays, but copies only algorithmId, ivLen, licenseURL and those
	 * arrays; the custom attributes and the WRM namespace, version and DSID fields keep their
	 * initial values in the clone.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		PlayReadyKeyInfo clone = new PlayReadyKeyInfo();
		clone.algorithmId = this.algorithmId;
		clone.ivLen = this.ivLen;
		clone.licenseURL = this.licenseURL;
		if (this.keyId != null)
		{
			clone.keyId = new byte[this.keyId.length];
			System.arraycopy(this.keyId, 0, clone.keyId, 0, clone.keyId.length);
		}
		
		if(this.seed!=null){
			clone.seed=new byte[this.seed.length];
			System.arraycopy(this.seed, 0, clone.seed, 0, clone.seed.length);
		}
		
		if (this.contentKey != null)
		{
			clone.contentKey = new byte[this.contentKey.length];
			System.arraycopy(this.contentKey, 0, clone.contentKey, 0, clone.contentKey.length);
		}
		if (this.checksum != null)
		{
			clone.checksum = new byte[this.checksum.length];
			System.arraycopy(this.checksum, 0, clone.checksum, 0, clone.checksum.length);
		}

		return clone;
	}
	
	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}

	/**
	 * A duplicate name replaces the earlier value.
	 */
	public void addWRMCustomAttribute(String name, String value)
	{
		synchronized(this.wrmCustomAttributes)
		{
			this.wrmCustomAttributes.put(name, value);
		}
	}
	
	/**
	 * Merges into the existing attributes rather than replacing them.
	 */
	public void addWRMCustomAttributes(Map<String, String> wrmCustomAttributes)
	{
		synchronized(this.wrmCustomAttributes)
		{
			this.wrmCustomAttributes.putAll(wrmCustomAttributes);
		}
	}
	
	/**
	 * Returns a snapshot taken under the lock, so callers can iterate over it or change it without
	 * affecting this object.
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		Map<String, String> wrmCustomAttributesCopy = new HashMap<String, String>();
		synchronized(this.wrmCustomAttributes)
		{
			wrmCustomAttributesCopy.putAll(this.wrmCustomAttributes);
		}
		return wrmCustomAttributesCopy;
	}
	
	/**
	 * Returns null when the name is absent.
	 */
	public String getWRMCustomAttributes(String name)
	{
		synchronized(this.wrmCustomAttributes)
		{
			String value = this.wrmCustomAttributes.get(name);
			return value;
		}
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}
	
	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMHeaderXMLNS()
	{
		return this.wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return this.wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}

}
