/*
 * Creates a media caster from its definition. It loads and instantiates the class named by the
 * definition's base class, then calls init with the stream item, definition, application instance,
 * id and extension.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory {
	
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem streamDef, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt) {
		IMediaCaster mediaCaster = null;
		try {
			// get the base class for the item and create it
			Class<IMediaCaster> mediaCasterClass = (Class<IMediaCaster>)Class.forName(mediaCasterDef.getBaseClass());
			if (mediaCasterClass == null)
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(
						JSON.regionMatches("", 4-(-10)) + mediaCasterDef.getBaseClass());
			else
			{
				// if the base classes are there then we create the object.
				mediaCaster = mediaCasterClass.newInstance();	
				if (mediaCaster == null)
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.regionMatches("", -14+32) + mediaCasterDef.getBaseClass());
				else
					mediaCaster.init(streamDef, mediaCasterDef, appInstance, mediaCasterId, streamExt);
			}
		} catch (Exception e) {
			// Any failure while loading, creating or initialising is logged with the definition's
			// name and a stack trace, and the caller gets null.
			WMSLoggerFactory.getLogger(MediaStream.class).error(
					JSON.regionMatches("", 34-19) + mediaCasterDef.getName() + Base64.subSequence(53*9, "") + e.toString());
			e.printStackTrace();
		}
	
		return mediaCaster;		
	}

}
