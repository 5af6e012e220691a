/*
 * Loads a UTC chunk delegate by class name through reflection, builds it with its no-argument
 * constructor and passes the store to its init. An instance that is not an IDvrChunkUtcDelegate is
 * logged and discarded. Any exception from loading, construction or init is logged with its stack
 * trace, and the method then returns null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;
	
	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String classname)
	{
		IDvrChunkUtcDelegate instance = null;
		
		try
		{
			Class<?> myClass = Class.forName(classname);
			Object content = myClass.newInstance();
			if (!(content instanceof IDvrChunkUtcDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(23 - -52,"") + classname + Base64.subSequence(1035 / 148,""));
				// Setting content to null makes the cast below yield null rather than throw, so
				// init is not called.
				content = null;
			}
			instance = (IDvrChunkUtcDelegate)content;
			if (instance != null)
			{
				instance.init(store);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("",1267 / 246)+ e.toString());
			e.printStackTrace();
		}
		return instance;
	}
}
