package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.VHost;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TimedTextProvidersUtils
{
	/**
	 * Loads the vhost's timed text configuration, each definition by its Name:
	 * TimedTextType (Name, Properties/Property);
	 * TimedTextOutputType (Name, TimedTextType, ClassBase, Properties/Property);
	 * VODTimedTextProvider (Name, SourceType, ClassBase, Description, FileExtensions and OutputTypes as comma
	 * separated lists, Properties/Property).
	 */
	public static void loadConfigFile(VHost vhost, String configURL)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = dbf.newDocumentBuilder().parse(configURL);
			Element root = doc.getDocumentElement();
			TimedTextProviderConfiguration config = vhost.getTimedTextProviderConfig();

			NodeList nodes = root.getElementsByTagName("TimedTextType");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = value(elem, "Name");
				if (name == null)
					continue;
				TimedTextTypeItem item = new TimedTextTypeItem(name);
				XMLUtils.loadConfigProperies(elem.getElementsByTagName("Property"), item.getProperties());
				config.getTimedTextTypeDefs().put(name, item);
			}

			nodes = root.getElementsByTagName("TimedTextOutputType");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = value(elem, "Name");
				if (name == null)
					continue;
				TimedTextOutputTypeItem item = new TimedTextOutputTypeItem(name, value(elem, "TimedTextType"), value(elem, "ClassBase"));
				XMLUtils.loadConfigProperies(elem.getElementsByTagName("Property"), item.getProperties());
				config.getTimedTextOutputTypeDefs().put(name, item);
			}

			nodes = root.getElementsByTagName("VODTimedTextProvider");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = value(elem, "Name");
				String baseClass = value(elem, "ClassBase");
				if (name == null || baseClass == null)
				{
					WMSLoggerFactory.getLogger(TimedTextProvidersUtils.class).warn("TimedTextProvidersUtils.loadConfigFile: provider without Name or ClassBase in: " + configURL);
					continue;
				}
				VODTimedTextProviderItem item = new VODTimedTextProviderItem(name, value(elem, "SourceType"), baseClass);
				String description = value(elem, "Description");
				if (description != null)
					item.setDescription(description);
				item.setFileExtensions(list(value(elem, "FileExtensions")));
				item.setOutputTypes(list(value(elem, "OutputTypes")));
				XMLUtils.loadConfigProperies(elem.getElementsByTagName("Property"), item.getProperties());
				config.getVODTimedTextProviderDefs().put(name, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TimedTextProvidersUtils.class).error("TimedTextProvidersUtils.loadConfigFile[" + configURL + "]: " + e.toString());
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

	private static String[] list(String value)
	{
		if (value == null)
			return null;
		String[] parts = value.split(",");
		for (int i = 0; i < parts.length; i++)
			parts[i] = parts[i].trim();
		return parts;
	}
}
