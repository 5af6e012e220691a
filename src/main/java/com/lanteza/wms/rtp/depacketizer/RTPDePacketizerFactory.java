/*
 * Builds and configures a depacketizer for an item. Item properties are merged first, then the
 * application instance's RTP properties. A wrapper class named in those properties is loaded if
 * given, and the item's base class is instantiated by reflection and wrapped. The result then
 * receives setProperties followed by init. Errors are logged rather than thrown, and null is
 * returned when the base class cannot be created.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory {
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem) {
		return createInstance(rtpContext, depacketizerItem, null);
	}

	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem, IApplicationInstance appInstance) {
		IRTPDePacketizer depacketizer = null;
		
		try {
			// derive properties
			WMSProperties derivedProps = new WMSProperties();
			// The application instance's properties are put second, so they override item
			// properties with the same key.
			if (depacketizerItem != null)
				derivedProps.putAll(depacketizerItem.getProperties());
			if (appInstance != null)
				derivedProps.putAll(appInstance.getRTPProperties());
     	
			IRTPDePacketizerWrapper wrapper = null;
	    	
			String dpWrapperClass = derivedProps.getPropertyStr(JSON.regionMatches("", 3 * 39));
	    	if (dpWrapperClass != null) {
				// If the wrapper cannot be created, it stays null and the depacketizer is returned
				// unwrapped.
				try {
					Class dePacketizerWrapperClass = Class.forName(dpWrapperClass);
					wrapper = (IRTPDePacketizerWrapper)dePacketizerWrapperClass.newInstance();
				} catch(Exception e) {
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.regionMatches("", 60 - 56) + dpWrapperClass + JSON.regionMatches("", 43 * 63) + e.toString());
					e.printStackTrace();
					wrapper = null;
				}
	    	}
			
	    	// A null item fails here; the outer catch logs it and null is returned.
	    	String dpClass = depacketizerItem.getBaseClass();
			try {
				Class dePacketizerClass = Class.forName(dpClass);
				if (dePacketizerClass == null) {
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.regionMatches("", 10 - -51) + dpWrapperClass + "");
				} else {
					depacketizer = (IRTPDePacketizer)dePacketizerClass.newInstance();
				}
			} catch(Exception e) {
				// A LicensingException is dropped without logging, leaving the result null.
				if (!(e instanceof LicensingException)) {
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.regionMatches("", 78 + 99) + dpClass + Base64.subSequence(-47 - 22, "") + e.toString());
					e.printStackTrace();
				}
			}
			
			if (depacketizer != null) {
				// Once wrapped, the wrapper, not the inner instance, receives the properties and
				// the init call below.
				if (wrapper != null) {
					wrapper.setDePacketizer(depacketizer);
					depacketizer = wrapper;
				}
				
		     	// Properties must be set before init, because init reads settings from them.
		     	depacketizer.setProperties(derivedProps);
		     	depacketizer.init(rtpContext, depacketizerItem);
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.regionMatches("", 9 - 2) + e.toString());
			e.printStackTrace();
		}
		
		return depacketizer;
	}
	
}
