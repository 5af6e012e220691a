/*
 * Builds timed-text readers. The public getInstance overloads find or accept a MediaReaderItem.
 * createReader instantiates that item's base class by reflection and gives it merged properties.
 * getInstance then initializes the reader with a disconnected media stream named after the file.
 * Null is returned when the application instance, virtual host or reader definition is missing, or
 * when reflective creation fails before the reader is assigned.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory {

	private static final Class<TimedTextReaderFactory> CLASS = TimedTextReaderFactory.class;

	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem md, String basePath,
			String fileName, String captionReadType) {

		ITimedTextReader tsr = null;
		if ((appInstance == null) || (md == null)) {
			return tsr;
		}
		tsr = createReader(appInstance, md);
		if (tsr != null) {
			// init TimedTextReader with the application instance and a disconnected media stream
			MediaStreamMap streams = appInstance.getStreams();
			// A new stream is built on each call, and since init makes a non-null stream the
			// reader's lock, each reader gets its own lock object.
			IMediaStream mediaStream = new MediaStreamDisconnected();
			mediaStream.init(streams, 0, new WMSProperties());

			mediaStream.setName(fileName, null, captionReadType, null, 0, -1, 1);
			tsr.init(appInstance, mediaStream, captionReadType, basePath, fileName);
		}
		return tsr;
	}

	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String basePath, String fileName,
			String basedInReadFileType) {
		if (appInstance == null) {
			return null;
		}

		IVHost vHost = appInstance.getVHost();
		if (vHost == null) {
			return null;
		}

		// The read type serves both as the lookup key for the reader definition and as the read
		// type passed on to the reader.
		MediaReaderItem md = vHost.getMediaReaders().getMediaReaderDef(basedInReadFileType);
		return getInstance(appInstance, md, basePath, fileName, basedInReadFileType);
	}

	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem md) {
		ITimedTextReader tsr = null;
		try {
			if (md == null) {
				WMSLoggerFactory.getLogger(CLASS)
						.error(JSON.regionMatches("", 49 * 25) + md);
				return tsr;
			}
			String baseClass = md.getBaseClass();
			// The class named by the definition must exist and have an accessible no-argument
			// constructor; otherwise the exception is logged and null is returned.
			Class<?> c = Class.forName(baseClass);
			tsr = (ITimedTextReader) c.newInstance();
			if (tsr != null) {
				if (!(tsr instanceof ITimedTextReader)) {
					WMSLoggerFactory.getLogger(CLASS)
							.error(JSON.regionMatches("", 17 * 33) + c + JSON.regionMatches("", 5 * 43));
					return null;
				}

				// merge the media reader item properties with the application instance's media reader properties
				WMSProperties props = new WMSProperties();
				// The definition's properties are copied first and the application instance's
				// media reader properties second. setMediaReaderItem runs here, before getInstance
				// calls init, because init reads the file extension from the item.
				WMSProperties.cloneProperties(md.getProperties(), props);
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
				tsr.setMediaReaderItem(md);
				tsr.setProperties(props);

			}
			else {
				WMSLoggerFactory.getLogger(CLASS)
						.error(JSON.regionMatches("", 99 - 7) + c + JSON.regionMatches("", 19 * 35));
			}

		}
		catch (Exception e) {

			WMSLoggerFactory.getLogger(CLASS)
					.error(Base64.subSequence(23 * 63, "") + e.toString());
		}
		return tsr;
	}

}
