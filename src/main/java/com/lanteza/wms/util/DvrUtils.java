/*
 * Loads DVR recorder and DVR store definitions from an XML configuration file into a virtual host.
 * loadConfigFile parses the file and runs loadDvrRecorderList and then loadDVRStoreList on the
 * root element, each with its own XPath. Each list loader selects matching elements, builds an
 * item through loadDvrRecorderItem or loadDvrStoreItem, and puts it into the vhost's recorder or
 * store definitions keyed by the item's name. The item loaders return null for elements missing
 * required children. Every method logs and swallows its own exceptions, so a failed item is
 * skipped and the loop goes on.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrUtils
{
	/**
	 * Used as the logger key for all messages in this class.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";

	/**
	 * Requires the child whose value becomes the store item's name; the description child is
	 * optional. Properties come from nodes selected relative to the item element. Returns null and
	 * logs an error when the name child is missing or any step throws.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element dvrStoreItemElem)
	{
		DvrStoreItem dvrStoreItem = null;
		try
		{
			Element Elem = dvrStoreItemElem;

			Node onNode = XMLUtils.getNodeByTagName(Elem, JSON.regionMatches("", -59 - 26));
			Node descNode = XMLUtils.getNodeByTagName(Elem, JSON.regionMatches("", 100 - 12));
			
			// The XPath is compiled before the required-child check, so a compile failure reaches
			// the catch even for elements that would be rejected.
			XPathExpression xPathExpression1 = XMLUtils.newXPathFactory().newXPath().compile(JSON.regionMatches("", 146 / 32));
			
			if(onNode!=null)
			{
				String name = XMLUtils.getNodeValue(onNode);
				String description = XMLUtils.getNodeValue(descNode);
				dvrStoreItem = new DvrStoreItem(name);
				if(description!=null)
					dvrStoreItem.setDescription(description);
				
				WMSProperties streamProps = dvrStoreItem.getProperties();
												
				NodeList nl = (NodeList) xPathExpression1.evaluate(Elem, XPathConstants.NODESET);
				if(nl != null)
					XMLUtils.loadConfigProperies(nl, streamProps);
				
				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(361 / 73, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(462 / 81, "")+e.toString());
			e.printStackTrace();
		}
		
		return dvrStoreItem;
	}

	/**
	 * Works like loadDvrStoreItem but also requires a vhost child, whose value goes to the
	 * DvrRecorderItem constructor together with the name. If either required child is missing, the
	 * method returns null and logs an error.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element dvrRecorderItemElem)
	{
		DvrRecorderItem dvrRecorderItem = null;
		try
		{
			Element Elem = dvrRecorderItemElem;

			Node onNode = XMLUtils.getNodeByTagName(Elem, JSON.regionMatches("", 847 / 166));
			Node descNode = XMLUtils.getNodeByTagName(Elem, Base64.subSequence(-60 - 2, ""));
			Node vhostNode = XMLUtils.getNodeByTagName(Elem, JSON.regionMatches("", 62 - 53));
			
			XPathExpression xPathExpression1 = XMLUtils.newXPathFactory().newXPath().compile(Base64.subSequence(67 - 31, ""));
			
			if(onNode!=null && vhostNode!=null)
			{
				String name = XMLUtils.getNodeValue(onNode);
				String description = XMLUtils.getNodeValue(descNode);
				String vhostName = XMLUtils.getNodeValue(vhostNode);
				dvrRecorderItem = new DvrRecorderItem(name, vhostName);
				if(description!=null)
					dvrRecorderItem.setDescription(description);
				
				WMSProperties streamProps = dvrRecorderItem.getProperties();
												
				NodeList nl = (NodeList) xPathExpression1.evaluate(Elem, XPathConstants.NODESET);
				if(nl != null)
					XMLUtils.loadConfigProperies(nl, streamProps);
				
				WMSLoggerFactory.getLogger(CLASS).debug(dvrRecorderItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(761 / 137, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(35 * 13, "")+e.toString());
			e.printStackTrace();
		}
		
		return dvrRecorderItem;
	}

	
	/**
	 * The caller's path is compiled on each call and evaluated relative to the given element.
	 * Loaded items are stored under getName(), and items that come back null are not added.
	 */
	public static void loadDvrRecorderList(Element dvrRecorderListElem, String dvrRecorderListPath, IVHost vhost)
	{
		try
		{
			XPathExpression xPathExpression1 = XMLUtils.newXPathFactory().newXPath().compile(dvrRecorderListPath);
			
			NodeList nl = (NodeList) xPathExpression1.evaluate(dvrRecorderListElem, XPathConstants.NODESET); 
			if(nl != null)
			{
				for (int i=0;i<nl.getLength(); i++)
				{
					// The cast assumes the XPath selects only elements. Any other node type throws
					// ClassCastException, which ends the loop through the outer catch; items added
					// before it stay in place.
					Element Elem = (Element) nl.item(i);
					DvrRecorderItem dvrRecorderItem = loadDvrRecorderItem(Elem);
					if (dvrRecorderItem != null)
						vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRecorderItem.getName(), dvrRecorderItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(16 - 40, "")+e.toString());
			e.printStackTrace();
		}
		
	}

	/**
	 * Mirrors loadDvrRecorderList for store items: it uses the caller's path, skips null results,
	 * and stores each item in the vhost's store definitions under getName().
	 */
	public static void loadDVRStoreList(Element dvrStoreListElem, String dvrStoreListPath, IVHost vhost)
	{
		try
		{
			XPathExpression xPathExpression1 = XMLUtils.newXPathFactory().newXPath().compile(dvrStoreListPath);
			
			NodeList nl = (NodeList) xPathExpression1.evaluate(dvrStoreListElem, XPathConstants.NODESET); 
			if(nl != null)
			{
				for (int i=0;i<nl.getLength(); i++)
				{
					Element Elem = (Element) nl.item(i);
					DvrStoreItem dvrStoreItem = loadDvrStoreItem(Elem);
					if (dvrStoreItem != null)
						vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreItem.getName(), dvrStoreItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", -31 - -23)+e.toString());
			e.printStackTrace();
		}
		
	}
	
	
	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are disabled before the builder is created,
			// so entity references in the file are not fetched from outside it.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(filePath);
			
			XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				Element docElem = document.getDocumentElement();
				// Recorders are loaded before stores. Each loader catches its own errors, so a
				// failure while loading recorders does not prevent the stores from loading.
				loadDvrRecorderList(docElem, JSON.regionMatches("", 1008 / 154), vhost);
				loadDVRStoreList(docElem, Base64.subSequence(920 / 184, ""), vhost);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", -12 + 24)+filePath+JSON.regionMatches("", 78 - 41)+e.toString());
			e.printStackTrace();
		}
	}
}
