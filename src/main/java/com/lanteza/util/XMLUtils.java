/*
 * Reads config XML through DOM and XPath, turning missing, empty or badly formed values into null
 * or a caller's default instead of exceptions. The typed getters go through getXMLPropertyStr and
 * the private evaluateNode, which logs and swallows XPath errors. loadConfigProperies selects
 * Property elements by XPath and stores each one into a WMSProperties with its declared type. The
 * class holds no state, and the getters use the caller's XPath.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM and XPath helpers of the config loaders.
 */
public class XMLUtils
{
	/**
	 * The first child element of elem named tagName; else the first such element below it; else null.
	 */
	public static Node getNodeByTagName(Element elem, String tagName)
	{
		if (elem == null || tagName == null)
			return null;
		// Direct children are checked first, so an element of the same name nested deeper never
		// wins over one at the top level.
		for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName()))
				return child;
		}
		// Falls back to a search of all descendants in document order, so the result may sit at
		// any depth.
		NodeList nodes = elem.getElementsByTagName(tagName);
		if (nodes != null && nodes.getLength() > 0)
			return nodes.item(0);
		return null;
	}

	/**
	 * The text that the node holds (an attribute's value), or null for no node.
	 */
	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		// getTextContent joins the text of all descendants, so an element with child elements
		// gives their concatenated text.
		return node.getTextContent();
	}

	public static String getNodeValue(Element elem)
	{
		return getNodeValue((Node)elem);
	}

	public static String getNodeValueByTagName(Element elem, String tagName)
	{
		return getNodeValue(getNodeByTagName(elem, tagName));
	}

	/**
	 * The trimmed text of getNodeByTagName(elem, tagName), or null where there is none or it is empty.
	 */
	public static String getNodeValueTrimmed(Element elem, String tagName)
	{
		String value = getNodeValueByTagName(elem, tagName);
		if (value == null)
			return null;
		value = value.trim();
		return value.length() == 0 ? null : value;
	}

	/**
	 * Parses a config file, without external entities.
	 */
	public static Document loadConfigDocument(String configURL) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// With both features off, the parser does not fetch external entities named in the file.
		// setFeature throws if the factory does not support a feature, and that exception reaches
		// the caller.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return dbf.newDocumentBuilder().parse(configURL);
	}

	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	private static Node evaluateNode(XPath xpath, String path, Element elem)
	{
		// Any null or empty input short-circuits to null, which getXMLPropertyExists reports as
		// false and the typed getters turn into their default.
		if (xpath == null || path == null || path.length() == 0 || elem == null)
			return null;
		try
		{
			// XPathConstants.NODE yields the first matching node in document order, or null when
			// nothing matches.
			return (Node)xpath.evaluate(path, elem, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).debug("XMLUtils: bad XPath [" + path + "]: " + e.toString());
		}
		return null;
	}

	public static boolean getXMLPropertyExists(XPath xpath, String path, Element elem)
	{
		return evaluateNode(xpath, path, elem) != null;
	}

	/**
	 * The trimmed text at path below elem, or null when there is no such node.
	 */
	public static String getXMLPropertyStr(XPath xpath, String path, Element elem)
	{
		return getXMLPropertyStr(xpath, path, elem, null);
	}

	public static String getXMLPropertyStr(XPath xpath, String path, Element elem, String defaultValue)
	{
		String value = getNodeValue(evaluateNode(xpath, path, elem));
		// Only a missing node gives the default; a node holding blanks gives an empty string, not
		// defaultValue.
		return value == null ? defaultValue : value.trim();
	}

	public static int getXMLPropertyInt(XPath xpath, String path, Element elem, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, path, elem, null);
		// Unlike getXMLPropertyStr, this treats empty text as absent and returns the default.
		if (value == null || value.length() == 0)
			return defaultValue;
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			// A value such as 0x10 or 1.5 fails parseInt; the warning names the path, and the
			// default is returned.
			WMSLoggerFactory.getLogger(XMLUtils.class).warn("XMLUtils.getXMLPropertyInt: not a number [" + path + "]: " + value);
		}
		return defaultValue;
	}

	public static boolean getXMLPropertyBool(XPath xpath, String path, Element elem, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, path, elem, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		// parseBoolean is true only for true, in any case; yes, 1 or a typo give false, never the
		// default.
		return Boolean.parseBoolean(value);
	}

	/**
	 * Loads the Property elements that path selects below root into props.
	 */
	public static void loadConfigProperies(Element root, String path, WMSProperties props)
	{
		if (root == null || path == null || path.length() == 0)
			return;
		try
		{
			XPath xpath = newXPathFactory().newXPath();
			// NODESET returns every match, so one path can pull Property elements from several
			// containers.
			NodeList nodes = (NodeList)xpath.evaluate(path, root, XPathConstants.NODESET);
			if (nodes != null)
				loadConfigProperies(nodes, props);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).debug("XMLUtils.loadConfigProperies: bad XPath [" + path + "]: " + e.toString());
		}
	}

	/**
	 * Each node is a Property element holding Name, Value and an optional Type
	 * (Boolean, Integer, Long, Double; else String); the value is stored as that type.
	 */
	public static void loadConfigProperies(NodeList nodes, WMSProperties props)
	{
		if (nodes == null || props == null)
			return;
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			// Text, comment and other non-element nodes in the set are skipped.
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element elem = (Element)node;
			// Name, Value and Type are each found with getNodeByTagName, so the first direct child
			// of that name wins, then any nested one.
			String name = getNodeValueByTagName(elem, "Name");
			// A Property with no Name, or a blank one, is skipped entirely.
			if (name == null)
				continue;
			name = name.trim();
			if (name.length() == 0)
				continue;
			String value = getNodeValueByTagName(elem, "Value");
			String type = getNodeValueByTagName(elem, "Type");
			// A missing Value becomes an empty string, and a missing Type means String.
			value = value == null ? "" : value.trim();
			type = type == null ? "String" : type.trim();
			try
			{
				// Type matching ignores case, so boolean and BOOLEAN both select Boolean.
				// Boolean.valueOf never throws, so Value yes stores false.
				if (type.equalsIgnoreCase("Boolean"))
					props.setProperty(name, Boolean.valueOf(value));
				else if (type.equalsIgnoreCase("Integer"))
					props.setProperty(name, Integer.valueOf(value));
				else if (type.equalsIgnoreCase("Long"))
					props.setProperty(name, Long.valueOf(value));
				else if (type.equalsIgnoreCase("Double"))
					props.setProperty(name, Double.valueOf(value));
				else
					props.setProperty(name, value);
			}
			catch (NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(XMLUtils.class).warn("XMLUtils.loadConfigProperies: property " + name + " is not a " + type + ": " + value);
				// A value that fails its number type, e.g. Type Integer with Value 12a, is still
				// stored, as its text.
				props.setProperty(name, value);
			}
		}
	}
}
