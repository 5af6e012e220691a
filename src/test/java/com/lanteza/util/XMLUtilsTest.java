/*
 * Checks XMLUtils' XPath read of an int setting with a default, and the loading of Property
 * elements into WMSProperties, with and without a Type.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.WMSProperties;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Element;

import org.junit.Test;

public class XMLUtilsTest
{
	@Test
	public void readsSettingsAndTypedProperties() throws Exception
	{
		String xml = "<Root><Application><Timeout> 60 </Timeout>"
			+ "<Properties><Property><Name>limit</Name><Value>5</Value><Type>Integer</Type></Property>"
			+ "<Property><Name>debug</Name><Value>true</Value><Type>Boolean</Type></Property>"
			+ "<Property><Name>path</Name><Value>/tmp</Value></Property></Properties></Application></Root>";
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		XPath xpath = XMLUtils.newXPathFactory().newXPath();

		// " 60 " is read as 60, so spaces around the value are trimmed before parsing.
		assertEquals(60, XMLUtils.getXMLPropertyInt(xpath, "/Root/Application/Timeout", root, 0));
		// A missing node and an empty expression both give the default.
		assertEquals(7, XMLUtils.getXMLPropertyInt(xpath, "/Root/Application/Missing", root, 7));
		assertEquals(7, XMLUtils.getXMLPropertyInt(xpath, "", root, 7));

		WMSProperties props = new WMSProperties();
		// This form takes a root and an XPath, unlike the NodeList form used by the config
		// loaders.
		XMLUtils.loadConfigProperies(root, "/Root/Application/Properties/Property", props);
		// Type Integer stores an Integer, since the value equals Integer.valueOf(5) rather than
		// the string "5".
		assertEquals(Integer.valueOf(5), props.getProperty("limit"));
		assertTrue(props.getPropertyBoolean("debug", false));
		assertEquals("/tmp", props.getPropertyStr("path"));
	}
}
