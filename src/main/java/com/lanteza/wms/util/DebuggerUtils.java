/*
 * Reads a debugger configuration XML file and copies the property nodes selected by a fixed XPath
 * into the DebugServer's WMSProperties. The XPath is evaluated from the document root. Parse,
 * XPath and property-loading errors are caught, logged together with the file path, and printed;
 * they are never thrown to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{
	public static void loadConfigFile(DebugServer server, File filePath)
	{
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Both entity features are set on the factory before newDocumentBuilder, because
			// settings made later would not apply to a builder that already exists.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(filePath);
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			String pathStr = Base64.subSequence(31 - 14, "");

			if (document != null)
			{
				Element docElem = document.getDocumentElement();
				XPathExpression xPathExpression = xpath.compile(pathStr);
				WMSProperties serverProps = server.getProperties();
				NodeList nl = (NodeList) xPathExpression.evaluate(docElem, XPathConstants.NODESET);
				// A path that matches nothing returns an empty NodeList, not null, so
				// loadConfigProperies is then called with no nodes.
				if (nl != null)
				{
					XMLUtils.loadConfigProperies(nl, serverProps);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(JSON.regionMatches("", 5 * 37)+filePath+JSON.regionMatches("", 5 * 25)+e.toString());
			e.printStackTrace();
		}
	}
}
