/*
 * Reads one XML file of packetizer definitions into the vhost's packetizer list, building one item
 * per definition. Only the optional fields that are present are set, so absent ones keep the
 * item's defaults. Any exception, such as an unreadable file, is logged and ends the load; items
 * already added stay.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;


import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LiveStreamPacketizerUtils
{
	/**
	 * Loads the vhost's live stream packetizers: Root/LiveStreamPacketizers/LiveStreamPacketizer with Name,
	 * Description, ClassBase, IsLiveRepeater, ClassLiveRepeaterPlayer, ClassLiveRepeaterReceiver and
	 * Properties/Property.
	 */
	public static void loadConfigFile(VHost vhost, String configURL)
	{
		try
		{
			Document doc = XMLUtils.loadConfigDocument(configURL);

			// getElementsByTagName searches all descendants of the root, so a LiveStreamPacketizer
			// element counts wherever it sits, not only under LiveStreamPacketizers.
			NodeList nodes = doc.getDocumentElement().getElementsByTagName("LiveStreamPacketizer");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueTrimmed(elem, "Name");
				String baseClass = XMLUtils.getNodeValueTrimmed(elem, "ClassBase");
				// An entry without Name or ClassBase is skipped with a warning, and the rest of
				// the file still loads.
				if (name == null || baseClass == null)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).warn("LiveStreamPacketizerUtils.loadConfigFile: packetizer without Name or ClassBase in: " + configURL);
					continue;
				}

				LiveStreamPacketizerItem item = new LiveStreamPacketizerItem(name, baseClass);
				String description = XMLUtils.getNodeValueTrimmed(elem, "Description");
				if (description != null)
					item.setDescription(description);
				// IsLiveRepeater is true only for text equal to true, ignoring case; any other
				// text sets false.
				String repeater = XMLUtils.getNodeValueTrimmed(elem, "IsLiveRepeater");
				if (repeater != null)
					item.setRepeater(Boolean.parseBoolean(repeater));
				String playerClass = XMLUtils.getNodeValueTrimmed(elem, "ClassLiveRepeaterPlayer");
				if (playerClass != null)
					item.setLiveRepeaterPlayerClass(playerClass);
				String receiverClass = XMLUtils.getNodeValueTrimmed(elem, "ClassLiveRepeaterReceiver");
				if (receiverClass != null)
					item.setLiveRepeaterReceiverClass(receiverClass);
				// Property elements are searched at any depth under this packetizer's element.
				XMLUtils.loadConfigProperies(elem.getElementsByTagName("Property"), item.getProperties());

				vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(name, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).error("LiveStreamPacketizerUtils.loadConfigFile[" + configURL + "]: " + e.toString());
		}
	}
}
