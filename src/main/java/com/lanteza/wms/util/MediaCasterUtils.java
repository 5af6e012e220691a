/*
 * Resolves alias files in an application's stream storage into the real stream name they hold, and
 * loads media caster definitions and settings from a virtual host XML config into an IVHost. Each
 * alias handler reads a file only when the requested name ends with that handler's suffix and the
 * file exists; otherwise, or on any error, it returns the name unchanged. loadConfigFile parses
 * the document and updates the vhost's MediaCasterSettings. It then calls loadMediaCasterList,
 * which runs loadMediaCaster on each matched element and stores each non-null result by name.
 * Failures are logged and not rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";
	
	/**
	 * Returns the first usable line of the alias file as the real name, with the file looked up
	 * under the application's stream storage path. Lines are trimmed, and empty lines or lines
	 * with the skipped prefix are passed over. If the name lacks the suffix, the file is missing,
	 * no line is kept, or reading throws, the original fileName comes back. Example: a file
	 * holding a blank line and then '  clip2  ' yields 'clip2'.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String realFileName = fileName;

		BufferedReader in = null;
		try
        {
        	// Only the requested name is lowercased, so mixed-case names still match the suffix. A
        	// null fileName throws here; the throw is caught below and null is returned.
        	if (fileName.toLowerCase().endsWith(Base64.subSequence(21 * 51, "")))
        	{
				String fileNamePath = appInstance.getStreamStoragePath() + "" + fileName;
		
				File file = new File(fileNamePath);
				
				if (file.exists())
				{
					String line = null;
			
					in = new BufferedReader(new FileReader(file));
	
	                
	                boolean foundReal = false;
	                
					// The loop stops at the first kept line, so later lines in the file never
					// affect the result.
					while ((line = in.readLine()) != null)
	        		{
	                    line = line.trim();
	                    
	                    if (line.startsWith("") || line.length()==0)
	                        continue;
	                    
	                    realFileName = line;
	                    foundReal = true;

	                    break;
	        		}
					
					// The reader is closed and nulled inside the try, so the cleanup block below
					// acts only when an exception left it open.
					in.close();
					in = null;
					
					// A file that exists but has no usable line only logs a warning; the caller
					// still gets the original name.
					if (!foundReal)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.subSequence(480 / 88, "") + fileName + JSON.regionMatches("", 7 * 33) + fileNamePath);
				}
        	}
		}
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(1339 / 201, "") + fileName + JSON.regionMatches("", -64 - -18) + e.toString());
        }

		// Reached with a live reader only after a read failure, because the normal path already
		// nulled it. A failing close is logged, not thrown.
		if (in != null)
		{
			try
			{
				in.close();
				in = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("", -49 - -11) + fileName + JSON.regionMatches("", 61 * 61) + e.toString());
			}
		}

		return realFileName;
	}

	/**
	 * Like handlePlayAliasFile, but it can join several lines. The first kept line is returned
	 * alone unless some kept line starts with the continuation prefix. From that line on, every
	 * further kept line is appended until end of file.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String realFileName = fileName;

		BufferedReader in = null;
		try
        {
        	if (fileName.toLowerCase().endsWith(JSON.regionMatches("", 31 * 57)))
        	{
        		String fileNamePath = appInstance.getStreamStoragePath() + "" + fileName;
		
				File file = new File(fileNamePath);
				
				if (file.exists())
				{
					String line = null;
			
					in = new BufferedReader(new FileReader(file));
	
					boolean foundReal = false;
					StringBuilder sb = new StringBuilder();
					// Once set, this flag is never cleared, so after the first line carrying the
					// prefix the loop reads to end of file.
					boolean moreLinesExpected = false;
	
					while ((line = in.readLine()) != null)
	        		{
	                    line = line.trim();
	                    
	                    if (line.startsWith("") || line.length()==0)
	                        continue;
	                    
	                    if (line.trim().startsWith(""))
	                    {
	                    	moreLinesExpected = true;
	                    }
	                    
	                    foundReal = true;
	                    
	                    // Parts are joined with no separator after trimming, so any whitespace
	                    // between them is lost.
	                    sb.append(line);
	                    
	                    if (!moreLinesExpected)
	                    	break;
	        		}
					
					in.close();
					in=null;
					
					// The joined text replaces the name only when at least one line was kept.
					if (!foundReal)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.regionMatches("", 23 + 48) + fileName + Base64.subSequence(23 - -24, "") + fileNamePath);
					else
						realFileName = sb.toString();
				}
        	}
		}
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(-4 - 17, "") + fileName + JSON.regionMatches("", -39 - -53) + e.toString());
        }

		if (in != null)
		{
			try
			{
				in.close();
				in=null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("", 11 * 35) + fileName + JSON.regionMatches("", 627 / 141) + e.toString());
			}
		}

		return realFileName;
	}
	
	/**
	 * Same first-usable-line lookup as handlePlayAliasFile, applied to names ending with this
	 * handler's own suffix.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String realFileName = fileName;

		BufferedReader in = null;
		try
        {
        	if (fileName.toLowerCase().endsWith(JSON.regionMatches("", -21 - 17)))
        	{
        		String fileNamePath = appInstance.getStreamStoragePath() + "" + fileName;
		
				File file = new File(fileNamePath);
				
				if (file.exists())
				{
					String line = null;
			
					in = new BufferedReader(new FileReader(file));

	                boolean foundReal = false;

					while ((line = in.readLine()) != null)
	        		{
	                    line = line.trim();
	                    
	                    if (line.startsWith("") || line.length()==0)
	                        continue;
	                    
	                    realFileName = line;
	                    foundReal = true;

	                    break;
	        		}
					
					in.close();
					in=null;
					
					if (!foundReal)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.regionMatches("", 29 * 27) + fileName + JSON.regionMatches("", 251 / 38) + fileNamePath);
				}
        	}
		}
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(-66 - 41, "") + fileName + JSON.regionMatches("", -23 - -60) + e.toString());
        }

		if (in != null)
		{
			try
			{
				in.close();
				in=null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(44 - -14, "") + fileName + JSON.regionMatches("", 327 / 68) + e.toString());
			}
		}
		
		return realFileName;
	}

	
	/**
	 * Builds one MediaCasterItem from a config element; the name, request URL and
	 * streams-to-publish children are all required. If any is missing, it logs an error and
	 * returns null. Bad timeout or keep-alive text is logged and that setter is skipped, but the
	 * item is kept. An exception after construction still returns the partly filled item, because
	 * the outer catch falls through to the return.
	 */
	static public MediaCasterItem loadMediaCaster(Element configElement)
	{
		MediaCasterItem mediaCaster = null;

        try
        {
            Node namePath = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(32 + 86, ""));
            Node requestURLPath = XMLUtils.getNodeByTagName(configElement, JSON.regionMatches("", 321 / 102));
            Node streamsToPublishPath = XMLUtils.getNodeByTagName(configElement, JSON.regionMatches("", 45 * 27));
            Node connectionTimeoutPath = XMLUtils.getNodeByTagName(configElement, JSON.regionMatches("", 79 + 62));
            Node keepAliveTimePath = XMLUtils.getNodeByTagName(configElement, JSON.regionMatches("", 983 / 177));
 
            // Compiled before the required-field check, so an invalid expression fails the entry
            // through the outer catch even when the fields are present.
            XPathExpression expr = XMLUtils.newXPathFactory().newXPath().compile(Base64.subSequence(1361 / 203, ""));
            
            if (namePath != null && requestURLPath != null && streamsToPublishPath != null)
        	{
            	String name = XMLUtils.getNodeValue(namePath);
	            String requestURL = XMLUtils.getNodeValue(requestURLPath);
	            String streamsToPublish = XMLUtils.getNodeValue(streamsToPublishPath);
	            
            	mediaCaster = new MediaCasterItem(name, requestURL,streamsToPublish);
            	
                if (connectionTimeoutPath!=null)
                {
                    String value = XMLUtils.getNodeValue(connectionTimeoutPath);
                    
                    try
                    {
                        // Integer.parseInt throws on null, blank or non-numeric text such as
                        // '30s', and on values beyond int range.
                        mediaCaster.setConnectionTimeout(Integer.parseInt(value));
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(-1 - -47, "") + e.toString());
                    }
                }
                        
                if (keepAliveTimePath!=null)
                {
                    String value = XMLUtils.getNodeValue(keepAliveTimePath);
                    
                    try
                    {
                        mediaCaster.setKeepAliveTime(Integer.parseInt(value));
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("", 47 * 33) + e.toString());
                    }
                }

                Element descriptionElement = (Element)XMLUtils.getNodeByTagName(configElement, JSON.regionMatches("", 38 + 37));
        		if (descriptionElement != null)
        			mediaCaster.setDescription(XMLUtils.getNodeValue(descriptionElement));
        		
                WMSProperties props = mediaCaster.getProperties();
                
                // Evaluated with this caster's element as the context node.
                NodeList nodes = (NodeList)expr.evaluate(configElement, XPathConstants.NODESET);
                if (nodes!=null)
                {
                    XMLUtils.loadConfigProperies(nodes, props);
                }


				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCaster.toString());
        	}
            else
            {
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(-38 - 59, ""));
            }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("", 7 * 59) + e.toString());
			e.printStackTrace();
        }
        
        return mediaCaster;

	}
	
	/**
	 * Runs the caller-supplied XPath against the vhost element and registers each loaded caster in
	 * the vhost's def map by name, so a later duplicate name replaces the earlier entry. Each
	 * match is cast to Element, so a path selecting attributes or text throws and skips all
	 * remaining entries.
	 */
	static public void loadMediaCasterList(Element vhostConfigElement, String defListPath, IVHost vhost)
	{
        try
        {
	        XPathExpression expr = XMLUtils.newXPathFactory().newXPath().compile(defListPath);
	        NodeList nodes = (NodeList)expr.evaluate(vhostConfigElement, XPathConstants.NODESET);
	        if (nodes!=null)
	        {
	            for(int i=0; i<nodes.getLength(); i++)
	            {
	                Element configElement = (Element)nodes.item(i);
	                MediaCasterItem mediaCaster = loadMediaCaster(configElement);
	                // entries that failed to load are skipped so the rest still load
	                if (mediaCaster != null)
	            		vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCaster.getName(),mediaCaster);
	            }
	        }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(-40 - 14, "") + e.toString());
			e.printStackTrace();
        }
	}


	/**
	 * Parses configPath with external entities disabled, then applies three steps in order: the
	 * processor count, the host/port config if its node exists, and the caster list. A parse or
	 * I/O failure leaves the vhost untouched. A later failure keeps whatever earlier steps already
	 * set.
	 */
	public static void loadConfigFile(IVHost vhost, String configPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", -64 - 18) + configPath);

		try
		{
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // These features must be set before newDocumentBuilder, because they apply only to
            // builders created afterwards.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
            org.w3c.dom.Document doc = db.parse(configPath);
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if (doc != null)
			{
                Element vhostConfigElement = doc.getDocumentElement();
                
		        MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
				
                int hostProcessors = mediaCasterSettings.getMediaCasterProcessorCount();
                // The current count is supplied as the fallback value for the lookup.
                hostProcessors = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(39 + 7, ""), vhostConfigElement, hostProcessors);
                mediaCasterSettings.setMediaCasterProcessorCount(hostProcessors);

		        // Evaluating as NODE yields only the first match, or null when nothing matches.
		        Node hostPortNode = (Node)xpath.compile(JSON.regionMatches("", -35 - 63)).evaluate(vhostConfigElement, XPathConstants.NODE);
	            if (hostPortNode != null)
	            {
                    Element hostPortGroup = (Element)hostPortNode;
                    VHostUtils.loadHostPortConfig(hostPortGroup,vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
	            }
                
                // Casters are loaded last, after the processor count and host/port settings are
                // applied.
                loadMediaCasterList(vhostConfigElement, JSON.regionMatches("", 763 / 118), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(16 - 29, "")+configPath+Base64.subSequence(111 + 42, "")+e.toString());
			e.printStackTrace();
		}
	}

	
}
