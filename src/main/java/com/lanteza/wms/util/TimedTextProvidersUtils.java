/*
 * Reads a vhost's timed text XML and fills the three definition maps of that vhost's
 * TimedTextProviderConfiguration: text types, output types and VOD providers, each keyed by its
 * Name. The document is walked in three passes, one per element tag. Each entry is put into its
 * map, so a later entry with the same Name replaces an earlier one, and entries already in the
 * maps before the load are kept. Any exception while loading or reading is logged with the config
 * URL and ends the load, keeping whatever was put so far.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.VHost;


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
			Document doc = XMLUtils.loadConfigDocument(configURL);
			Element root = doc.getDocumentElement();
			TimedTextProviderConfiguration config = vhost.getTimedTextProviderConfig();

			// getElementsByTagName searches all descendants, so these elements are found at any
			// depth under the root, not only as direct children.
			NodeList nodes = root.getElementsByTagName("TimedTextType");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueTrimmed(elem, "Name");
				// A type with no Name is skipped without a log line; only providers are warned
				// about.
				if (name == null)
					continue;
				TimedTextTypeItem item = new TimedTextTypeItem(name);
				// Property elements are taken from anywhere inside this element, in document
				// order.
				XMLUtils.loadConfigProperies(elem.getElementsByTagName("Property"), item.getProperties());
				config.getTimedTextTypeDefs().put(name, item);
			}

			nodes = root.getElementsByTagName("TimedTextOutputType");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueTrimmed(elem, "Name");
				if (name == null)
					continue;
				// TimedTextType and ClassBase may be null here; unlike a provider's ClassBase,
				// they are not checked.
				TimedTextOutputTypeItem item = new TimedTextOutputTypeItem(name, XMLUtils.getNodeValueTrimmed(elem, "TimedTextType"), XMLUtils.getNodeValueTrimmed(elem, "ClassBase"));
				XMLUtils.loadConfigProperies(elem.getElementsByTagName("Property"), item.getProperties());
				config.getTimedTextOutputTypeDefs().put(name, item);
			}

			nodes = root.getElementsByTagName("VODTimedTextProvider");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueTrimmed(elem, "Name");
				String baseClass = XMLUtils.getNodeValueTrimmed(elem, "ClassBase");
				// A provider needs both Name and ClassBase; Description, SourceType and the two
				// lists may be absent.
				if (name == null || baseClass == null)
				{
					WMSLoggerFactory.getLogger(TimedTextProvidersUtils.class).warn("TimedTextProvidersUtils.loadConfigFile: provider without Name or ClassBase in: " + configURL);
					continue;
				}
				VODTimedTextProviderItem item = new VODTimedTextProviderItem(name, XMLUtils.getNodeValueTrimmed(elem, "SourceType"), baseClass);
				String description = XMLUtils.getNodeValueTrimmed(elem, "Description");
				if (description != null)
					item.setDescription(description);
				// " srt, vtt" becomes [srt, vtt]; a missing list is stored as null, not as an
				// empty array.
				item.setFileExtensions(list(XMLUtils.getNodeValueTrimmed(elem, "FileExtensions")));
				item.setOutputTypes(list(XMLUtils.getNodeValueTrimmed(elem, "OutputTypes")));
				XMLUtils.loadConfigProperies(elem.getElementsByTagName("Property"), item.getProperties());
				config.getVODTimedTextProviderDefs().put(name, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TimedTextProvidersUtils.class).error("TimedTextProvidersUtils.loadConfigFile[" + configURL + "]: " + e.toString());
		}
	}

	/**
	 * Splits on commas and trims each part: "a, b ,c" gives [a, b, c], and null gives null. Inner
	 * empty parts are kept, so "a,,b" gives [a, "", b], but String.split drops trailing empty
	 * parts, so "a,b," gives [a, b].
	 */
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
