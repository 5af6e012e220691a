package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.vhost.VHost;

import javax.xml.parsers.DocumentBuilderFactory;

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
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = dbf.newDocumentBuilder().parse(configURL);

			NodeList nodes = doc.getDocumentElement().getElementsByTagName("LiveStreamTranscoder");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = value(elem, "Name");
				String baseClass = value(elem, "ClassBase");
				if (name == null || baseClass == null)
				{
					WMSLoggerFactory.getLogger(LiveStreamTranscoderUtils.class).warn("LiveStreamTranscoderUtils.loadConfigFile: transcoder without Name or ClassBase in: " + configURL);
					continue;
				}

				LiveStreamTranscoderItem item = new LiveStreamTranscoderItem(name, baseClass);
				XMLUtils.loadConfigProperies(elem.getElementsByTagName("Property"), item.getProperties());
				vhost.getLiveStreamTranscoderList().getLiveStreamTranscoderDefs().put(name, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderUtils.class).error("LiveStreamTranscoderUtils.loadConfigFile[" + configURL + "]: " + e.toString());
		}
	}

	private static String value(Element elem, String tagName)
	{
		String value = XMLUtils.getNodeValueByTagName(elem, tagName);
		if (value == null)
			return null;
		value = value.trim();
		return value.length() == 0 ? null : value;
	}
}
