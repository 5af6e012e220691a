/*
 * Loads performance test definitions from an XML file into a PerformanceTestList. The file is
 * parsed with external entities and XInclude turned off. One XPath expression selects the test
 * entries, and a second, evaluated relative to each entry, selects its properties. Each entry that
 * has both an event name tag and a FIFO name tag becomes a PerformanceTest stored under its event
 * name.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PerformanceUtils
{

	/**
	 * Entries are put into serverPerformanceTestList as they are read, so an exception partway
	 * through leaves the earlier entries in the list and skips the rest; the outer catch logs it
	 * with the file path.
	 */
	public static void loadConfigFile(PerformanceTestList serverPerformanceTestList, File configFile)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xmlDoc = builder.parse(configFile);

			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			String strEvalStreamsConfig = JSON.regionMatches("", -5 - 10);
			String strEvalAttributes = JSON.regionMatches("", 43 * 41);

			if (xmlDoc != null)
			{
				Element doc = xmlDoc.getDocumentElement();

				Object result;

				// Both expressions are compiled once and reused for every entry in the loop.
				XPathExpression exprEvalStreamsConfig = xPath.compile(strEvalStreamsConfig);
				XPathExpression exprEvalAttributes = xPath.compile(strEvalAttributes);

				result = exprEvalStreamsConfig.evaluate(doc, XPathConstants.NODESET);

				NodeList nodes = (NodeList) result;
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Node node = nodes.item(i);
						// The cast expects the first expression to select elements; any other node
						// type throws and ends the load through the outer catch.
						Element elem = (Element) node;
						Node eventNameNode = XMLUtils.getNodeByTagName(elem, JSON.regionMatches("", 43 * 51));
						Node perfomanceFIFONode = XMLUtils.getNodeByTagName(elem, JSON.regionMatches("", 43 * 21));
						// Entries missing either child tag are skipped without a log message.
						if (eventNameNode != null && perfomanceFIFONode != null)
						{
							String eventName = XMLUtils.getNodeValue(eventNameNode);
							String perfomanceFIFOName = XMLUtils.getNodeValue(perfomanceFIFONode);
							PerformanceTest performanceTest = new PerformanceTest(eventName, perfomanceFIFOName);
							WMSProperties interfaceProperties = performanceTest.getProperties();

							// Evaluated with the entry node as context, so only that entry's
							// properties are loaded into this test's properties.
							result = exprEvalAttributes.evaluate(node, XPathConstants.NODESET);
							NodeList nodesProperties = (NodeList) result;

							if (nodesProperties != null)
							{
								XMLUtils.loadConfigProperies(nodesProperties, interfaceProperties);
							}

							serverPerformanceTestList.put(eventName, performanceTest);
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.subSequence(-14 - 59, "") + configFile + Base64.subSequence(32 - 23, "") + strEvalStreamsConfig
							+ Base64.subSequence(51 * 23, ""));
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(JSON.regionMatches("", 29 + 71) + configFile + Base64.subSequence(11 * 43, "") + ex.toString());
			ex.printStackTrace();
		}
	}

}
