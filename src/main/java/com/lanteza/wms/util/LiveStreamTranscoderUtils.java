/*
 * Reads an XML file of transcoder definitions into the vhost's transcoder list: one item per
 * element that has both a Name and a ClassBase, plus its properties. Entries missing either are
 * skipped with a warning. An exception is logged and ends the load, and items already added stay.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.vhost.VHost;


import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils
{
	/**
	 * Loads the vhost's live stream transcoders: Root/LiveStreamTranscoders/LiveStreamTranscoder with Name,
	 * ClassBase and Properties/Property.
	 */
	public static void loadConfigFile(VHost vhost, String configURL)
	{
		try
		{
			Document doc = XMLUtils.loadConfigDocument(configURL);

			// Matches LiveStreamTranscoder elements at any depth below the root.
			NodeList nodes = doc.getDocumentElement().getElementsByTagName("LiveStreamTranscoder");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueTrimmed(elem, "Name");
				String baseClass = XMLUtils.getNodeValueTrimmed(elem, "ClassBase");
				if (name == null || baseClass == null)
				{
					WMSLoggerFactory.getLogger(LiveStreamTranscoderUtils.class).warn("LiveStreamTranscoderUtils.loadConfigFile: transcoder without Name or ClassBase in: " + configURL);
					continue;
				}

				LiveStreamTranscoderItem item = new LiveStreamTranscoderItem(name, baseClass);
				// Only Property elements inside this transcoder's element are read into its
				// properties.
				XMLUtils.loadConfigProperies(elem.getElementsByTagName("Property"), item.getProperties());
				// Items go into the defs keyed by Name.
				vhost.getLiveStreamTranscoderList().getLiveStreamTranscoderDefs().put(name, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderUtils.class).error("LiveStreamTranscoderUtils.loadConfigFile[" + configURL + "]: " + e.toString());
		}
	}
}
