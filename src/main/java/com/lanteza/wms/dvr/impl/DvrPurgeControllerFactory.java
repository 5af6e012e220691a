package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory
{
	private static final Class<DvrPurgeControllerFactory> loggerClass = DvrPurgeControllerFactory.class;

	/**
	 * Attempts to create an IDvrPurgeController instance.  If there is an error
	 * during creation, null is returned.
	 * @param smoothStreamingStore The backing stream store.
	 * @param purgeControllerClass The class name
	 * @return
	 */
	public static IDvrPurgeController createInstance(IDvrStreamStore smoothStreamingStore, String purgeControllerClass)
	{

		IDvrPurgeController purgeController = null;

		try
		{
			Object impl = Class.forName(purgeControllerClass).newInstance();

			if (!(impl instanceof IDvrPurgeController))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", -22 - -42) + purgeControllerClass + Base64.subSequence(571 / 138, ""));
				impl = null;
			}

			purgeController = (IDvrPurgeController) impl;

			if (purgeController != null)
				purgeController.init(smoothStreamingStore);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(5 * 5, "") + e.toString());
			e.printStackTrace();
		}

		return purgeController;

	}
}
