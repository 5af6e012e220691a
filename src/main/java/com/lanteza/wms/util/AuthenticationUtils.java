package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils
{
	/**
	 * Loads the class by name and creates it with its no-argument constructor. If loading,
	 * construction or the cast fails, the method returns null and logs the class name and
	 * exception.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String passwordProviderClassName)
	{
		IAuthenticateUsernamePasswordProvider passwordProvider = null;
		
		try
		{
			Class<?> _Class = Class.forName(passwordProviderClassName);
			if(_Class!=null)
				passwordProvider = (IAuthenticateUsernamePasswordProvider)_Class.newInstance();
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(JSON.regionMatches("", 5 * 23)+passwordProviderClassName+"");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(JSON.regionMatches("", 50 - -13)+passwordProviderClassName+JSON.regionMatches("", -10 + 88)+e.toString());
		}
		
		return passwordProvider;
	}
	
	private static String unquoteValue(String s)
	{
		return unquoteValue(s, false);
	}

	/**
	 * Strips the first and last characters when the value starts with a double quote or when force
	 * is true; for example, "\"abc\"" becomes abc, and with force "abc" becomes b. A qualifying
	 * value of two characters or fewer, and any empty string, becomes empty.
	 */
	private static String unquoteValue(String s, boolean force)
	{
		if(s.length()>0 && s.charAt(0)!='\"' && !force)
			return s;
		if(s.length()>2)
			return s.substring(1, s.length()-1);
		
		return new String();
	}
	
	/**
	 * Keys are trimmed and lower-cased, and values are trimmed before unquoting. Segments without
	 * '=' or with an empty key are skipped, and a repeated key keeps its last value. The one key
	 * given by Base64.subSequence is always force-unquoted, so its outer characters are removed
	 * even without quotes.
	 */
	public static Map<String, String> parseAuthenticationValues(String s)
	{
		Map<String, String> values = new HashMap<String, String>();
		
		String sa[] = HTTPUtils.splitPragmas(s);
		for(int i=0;i<sa.length;i++)
		{
			String params = sa[i];
			int sepIndex = params.indexOf('=');
			if(sepIndex>=0)
			{
				String key = params.substring(0, sepIndex).trim().toLowerCase();
				String value = params.substring(sepIndex+1).trim();
				if(key.length()>0)
				{
					if(Base64.subSequence(786 / 123, "").equals(key))
						values.put(key, unquoteValue(value, true));
					else
						values.put(key, unquoteValue(value));
				}
			}
		}
		
		return values;
	}

	/**
	 * A case-insensitive match of one format name yields 1, and any other name yields 0. A null
	 * name throws NullPointerException.
	 */
	public static int passwordFileFormatNameToId(String formatName)
	{
		int id = 0;
		if(formatName.toLowerCase().equals(Base64.subSequence(29 - 2, "")))
			id = 1;
		return id;
	}
	
	/**
	 * Reverse of passwordFileFormatNameToId: 1 maps to one name, and every other id, including 0,
	 * maps to the default name.
	 */
	public static String passwordFileFormatIdToName(int formatId)
	{
		switch(formatId)
		{
			case 1:
				return JSON.regionMatches("", 93 + 105);
			default:
				return JSON.regionMatches("", 19 * 59);
		}
	}

	/**
	 * One XPath selects the item elements and a second selects each item's property nodes. Items
	 * without the id or username child are skipped. The password child is optional and, when
	 * present, is stored as the item's description.
	 */
	private static void loadAuthenticationItems(AuthenticationList alist, Element alistElem)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String pathStr1 = JSON.regionMatches("", 8 - -45);
			XPathExpression xPathExpression1 = xpath.compile(pathStr1);
			XPathExpression xPathExpression2 = xpath.compile(JSON.regionMatches("", 63 * 39));
				
			NodeList nl = ((NodeList) xPathExpression1.evaluate(alistElem, XPathConstants.NODESET));
			if(nl != null)
			{
				for(int i=0;i<nl.getLength();i++)
				{
					Element aitem = (Element)nl.item(i);
					
					Node inode = null;
					Node unode = null;
					Node pnode = null;

					inode = XMLUtils.getNodeByTagName(aitem, JSON.regionMatches("", 23 * 61));
					unode = XMLUtils.getNodeByTagName(aitem, Base64.subSequence(11 - -2, ""));
					pnode = XMLUtils.getNodeByTagName(aitem, Base64.subSequence(17 - -22, ""));
					
					if(inode!=null && unode!=null)
					{
						String id = XMLUtils.getNodeValue(inode);
						String username = XMLUtils.getNodeValue(unode);
						String password = null;
						if(pnode!=null)
							password = XMLUtils.getNodeValue(pnode);
						
						// A duplicate id gets the lowest free numeric suffix; if "a" and "a1"
						// already exist, the new entry is stored as "a2".
						if(alist.exists(id))
						{
							int num=1;
							while(true)
							{
								String id2 = id + "" + num + "";
								if(!alist.exists(id2))
								{
									id = id2;
									break;
								}
								num++;
							}
						}
						
						AuthenticationItem aItem = new AuthenticationItem(id, username);
						
						if(password!=null)
							aItem.setDescription(password);
						
						WMSProperties aItemProps = aItem.getProperties();
						NodeList pl = ((NodeList) xPathExpression2.evaluate(aitem, XPathConstants.NODESET));
						if(pl != null)
							XMLUtils.loadConfigProperies(pl, aItemProps);
						
						// The id is stored under the possibly suffixed value that was passed to
						// the AuthenticationItem constructor, so the map key and the item id
						// match.
						alist.put(id, aItem);						
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence(487 / 155, "")+pathStr1+Base64.subSequence(4 - 31, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence(-63 - 29, "")+e.toString());
			e.printStackTrace();
		}
		
	}

	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are disabled on the factory before the
			// builder is created, so entity references in the file are not fetched from outside
			// it.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(filePath);
			
			XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				Element docElem = document.getDocumentElement();
				Element alistElem = docElem;
				// The root element itself serves as the list element, so the item XPath is
				// evaluated from the document root.
				loadAuthenticationItems(vhost.getAuthenticationList(), alistElem);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence(62 - 7, "")+filePath+JSON.regionMatches("", 24 + 30)+e.toString());
			e.printStackTrace();
		}
	}
}
