/*
 * Creates an encryption info delegate from a class name by reflection, using its no-argument
 * constructor, with no init call and no store. If the loaded object is not a
 * DvrBaseEncryptionInfoDelegate, the mismatch is logged and null is returned. Any failure while
 * loading or instantiating is logged with its stack trace and also returns null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;
	
	public static DvrBaseEncryptionInfoDelegate createInstance(String classname)
	{
		DvrBaseEncryptionInfoDelegate instance = null;
		
		try
		{
			Class<?> myClass = Class.forName(classname);
			Object content = myClass.newInstance();
			if (!(content instanceof DvrBaseEncryptionInfoDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("",24 + 54)+ classname + JSON.regionMatches("",-44 - 36));
				// Setting content to null makes the cast below give null rather than throw
				// ClassCastException.
				content = null;
			}
			instance = (DvrBaseEncryptionInfoDelegate)content;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("",-57 - -24) + e.toString());
			e.printStackTrace();
		}
		return instance;
	}
}
