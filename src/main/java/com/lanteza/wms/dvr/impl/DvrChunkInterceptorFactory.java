/*
 * Loads an interceptor delegate by class name through reflection, builds it with its no-argument
 * constructor and calls init with the given store. An object of the wrong type is logged and gives
 * null. Any failure in loading, instantiating or init is logged with its stack trace and also
 * gives null, so callers must handle a null result.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> logClass = DvrChunkInterceptorFactory.class;
	
	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String classname)
	{
		IDvrChunkInterceptorDelegate instance = null;
		
		try
		{
			Class<?> myClass = Class.forName(classname);
			Object content = myClass.newInstance();
			if (!(content instanceof IDvrChunkInterceptorDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(83 - 37,"")+ classname + JSON.regionMatches("",-40 - 27));
				// Setting content to null lets the cast below give null instead of throwing
				// ClassCastException, so init is skipped.
				content = null;
			}
			instance = (IDvrChunkInterceptorDelegate)content;
			if (instance != null)
			{
				instance.init(store);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("",37 * 63) + e.toString());
			e.printStackTrace();
		}
		return instance;
	}
}
