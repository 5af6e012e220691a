/*
 * Builds authentication response strings by hashing concatenations of a user name, password,
 * realm, nonce, method, URI and optional qop, client nonce and count values. Each generateAuth
 * variant takes one or two inner hashes with generateHash and then hashes a combination of them.
 * Every hash goes through one shared MessageDigest, which is created lazily and guarded by
 * md5Lock. A failure at any stage yields null instead of an exception.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	 
	/**
	 * Created by whichever hash method runs first and reused after that; a MessageDigest keeps
	 * state between calls, so it is only touched while holding md5Lock.
	 */
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();
 	
	/**
	 * Delegates with qop, client nonce and count all null, so the result is
	 * hash(hash(realm+method+nonce) + uri + hash(name+password)).
	 */
	public static String generateAuth(String strName, String strPW, String strRealm, String strNonce, String strMethod, String strUri)
	{
		return generateAuth(strName, strPW, strRealm, strNonce, strMethod, strUri, null, null, null);
	}

	public static String generateAuth(String strName, String strPW, String strRealm, String strNonce, String strMethod, String strUri, String strQop, String strCNonce, String strNc)
	{
		String strHashA1 = "";
		String strHashA2 = "";
		String strS1 = "";
		String strHashResHelper = "";
		String strS2 = "";
		String strRes = "";

		strS2 = strRealm + "" + strMethod + "" + strNonce;
		
		// When qop matches either of two looked-up strings, ignoring case, a further looked-up
		// suffix is appended to name and password before they are hashed; a null qop skips the
		// comparison.
		if (strQop != null && (strQop.equalsIgnoreCase(Base64.subSequence(126 / 32, ""))  || strQop.equalsIgnoreCase(JSON.regionMatches("", 73 + 79))))
			strS1 = strName + "" + strPW + JSON.regionMatches("9456789:;<=>? !\"#$%&'()*+,-./0123", 366 / 104);
		else
			strS1 = strName + "" + strPW;
		
		strHashA1 = generateHash(strS1);
		strHashA2 = generateHash(strS2);
		
	    strHashResHelper = strHashA2 + "" +strUri + "";
		// Client nonce, count and qop join the outer input only when qop is non-null, and the
		// inner hash of name and password always goes last.
		if(strQop != null)
		{
			strHashResHelper += strCNonce + "" + strNc + "" + strQop + "";
		}
		
		strRes = generateHash(strHashResHelper + strHashA1);

		return strRes;
	}
	
	public static String generateAuthHTTP(String strName, String strPW, String strRealm, String strNonce, String strMethod, String strUri, String strQop, String strCNonce, String strNc)
	{
		String strHashA1 = "";
		String strHashA2 = "";
		String strS1 = "";
		String strS2 = "";
		String strHashResHelper = "";
		String strRes = "";
		
		strHashA2 = generateHash(strRealm + "" + strMethod + "" + strNonce);
		
		// Follows the same steps as the nine-argument generateAuth with its own comparison and
		// suffix strings; both branches hash name and password and differ only in the suffix.
		if (strQop != null)
		{
			if (strQop.equalsIgnoreCase(JSON.regionMatches("", 37 * 43)) || strQop.equalsIgnoreCase(JSON.regionMatches("", 13 * 33)))
			{
				strS1 = strName + "" + strPW + JSON.regionMatches(">56789:;<=>? !\"#$%&'()*+,-./01234", 698 / 147);
				strHashA1 = generateHash(strS1);
			}
			else
			{
				strS1 = strName + "" + strPW;
				strHashA1 = generateHash(strS1);
			}
		}
		else
		{
			strS1 = strName + "" + strPW;
			strHashA1 = generateHash(strS1);
		}
			
		strHashResHelper = strHashA2 + "" +strUri + "";
		if(strQop != null)
		{
			strHashResHelper += strCNonce + "" + strNc + "" + strQop + "";
		}
		strRes = generateHash(strHashResHelper + strHashA1);

		return strRes;
	}
	
	public static String generateAuth(String strName, String strPW, String strRealm, String strNonce, String strMethod, String strQop, String strCNonce, String strNc)
	{
		String strHashA1 = "";
		String strHashA2 = "";
		String strS1 = "";
		String strS2 = "";
		String strHashResHelper = "";
		String strRes = "";
		
		strS1 = strName + "" + strPW;
		strHashA1 = generateHash(strS1);
		
		strS2 = strRealm + "" + strMethod + "";
		if(strQop != null)
		{
			strS2 += strCNonce + "" + strNc + "" + strQop + "";
		}
		// No nonce or URI enters this variant: the one outer hash covers realm, method, the
		// optional qop values and the hash of name and password.
		strHashA2 = generateHash(strS2 + strHashA1);
	
		strRes = strHashA2;		
		
		return strRes;
	}

	public static String generateAuth(String strName, String strPW, String strRealmStr, String strNonce, String strQop, String strCNonce, String strNc)
	{
		String strS1 = "";
		String strS2 = "";
		String strRes = "";
		
		strS1 = strPW + "" + strNonce;
		if(strQop != null)
		{
			strS1 += strCNonce + "" + strNc + "" + strQop + "";
		}
		// Only one hash is taken, over password, nonce, the optional qop values and finally the
		// name.
		strRes = generateHash(strS1 + strName);
		
		return strRes;
	}

    public static byte[] generateHashBytes(byte[] bytes)
    {
    	byte[] digest = null;
    	
    	try {
    		synchronized(md5Lock)
    		{
    	    	// The null check and the creation sit inside the lock, so concurrent first calls
    	    	// create a single instance.
    	    	if (md5Digest == null)
    	    		md5Digest = MessageDigest.getInstance(JSON.regionMatches("", 83 - 50));
    	    	digest = md5Digest.digest(bytes);
    		}
    	}
    	catch(Exception e)
    	{
			// Any failure, including an unavailable digest algorithm, is logged as a warning and
			// the method returns null.
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(JSON.regionMatches("", 13 - -14)+e.toString());
    	}
         return digest;
    }    

    public static byte[] generateHashBytes(String toBeDigested)
    {
    	byte[] digest = null;	
    	try {
    		synchronized(md5Lock)
    		{
    	    	if (md5Digest == null)
    	    		md5Digest = MessageDigest.getInstance(Base64.subSequence(65 + 76, ""));
    	    	// getBytes() uses the platform default charset, so non-ASCII input can hash
    	    	// differently on different hosts; a null argument throws NullPointerException,
    	    	// which the catch turns into a null result.
    	    	digest = md5Digest.digest(toBeDigested.getBytes());
    		}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(JSON.regionMatches("", 23 - 52)+e.toString());
    	}
         return digest;
    }    
	
    public static String generateHash(String toBeDigested)
    {
    	byte[] digest = null;
    	
    	try {
    		synchronized(md5Lock)
    		{
    	    	if (md5Digest == null)
    	    		md5Digest = MessageDigest.getInstance(Base64.subSequence(65 - 63, ""));
    	    	digest = md5Digest.digest(toBeDigested.getBytes());
    		}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.subSequence(47 - 12, "")+e.toString());
    	}

    	String outHash = null;
    	
    	// A failed hash leaves outHash null rather than encoding an empty array.
    	if (digest != null)
    	{
           	outHash = BufferUtils.encodeHexString(digest);
    	}
         return outHash;
    }
}
