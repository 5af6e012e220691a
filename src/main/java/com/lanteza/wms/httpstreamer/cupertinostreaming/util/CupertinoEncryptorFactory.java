/*
 * Builds the encryptor matching the method code in the given info, after making sure a security
 * provider has been registered. Registration runs under a shared lock and is attempted only once
 * per class load unless the public flag is reset. A registration failure is logged and not
 * rethrown.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;
	
    private static void initSecurityProvider()
    {
    	synchronized (initProviderLock)
		{
    		if (initProvider)
	    	{
	    		try 
	    	    {
	    	    	SystemUtils.addBouncyCastleSecurityProvider();
	    	    }
	    	    catch(Exception e)
	    	    {
	    	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(7*7, "")+e.toString());
	    	    }
	    		// Cleared even after a failed attempt, so registration is never retried.
	    		initProvider = false;
	    	}
		}
    }

    public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
    {
    	CupertinoEncryptorBase encryptor = null;
    	
    	// Runs before the switch so the provider is in place before any encryptor is built.
    	initSecurityProvider();
    	
		switch (encInfo.getEncMethod())
		{
		case 1:
			encryptor = new CupertinoEncryptorAES128();
			break;
		case 2:
			encryptor = new CupertinoEncryptorSampleAES();
			break;
		case 100:
			encryptor = new CupertinoEncryptorEnvelopePlayReady();
			break;
		case 101:
			encryptor = new CupertinoEncryptorChunkPlayReady();
			break;
		// Unrecognised method codes return null, so callers must check the result.
		default:
    		break;
		}

    	return encryptor;
    }

}
