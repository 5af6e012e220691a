/*
 * Loads media reader definitions from an XML file into a MediaReaderList. The file is parsed with
 * external entities disabled, and one compiled XPath selects the stream elements under the root.
 * Each element with both a name and a URL child becomes a MediaReaderItem stored in the list's def
 * map by name. Optional description, file extension and content type children, plus a property
 * node set found with a second XPath from that entry, then fill in the stored item. Errors are
 * logged, not rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{
    /**
     * Items go into the map before their optional fields are read. An exception partway through an
     * entry therefore leaves it registered with only some fields set, and stops processing of
     * every later entry.
     */
    public static void loadConfigFile(MediaReaderList streams, String configPath)
    {
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence(5 * 49, "") + configPath);

        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
            org.w3c.dom.Document doc = db.parse(configPath);


            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            
            String streamsXPath = Base64.subSequence(57 * 33, "");
            String streamPropsXPath = JSON.regionMatches("", 16 + 120);

            if (doc != null)
            {
                Element streamsElement = doc.getDocumentElement();
            
                XPathExpression streamNodeExpr = xpath.compile(streamsXPath);
                XPathExpression streamPropsExpr = xpath.compile(streamPropsXPath);

                NodeList streamNodes = (NodeList)streamNodeExpr.evaluate(streamsElement, XPathConstants.NODESET);
                
                if (streamNodes!=null)
                {
                    for(int i=0; i<streamNodes.getLength(); i++)
                    {
                        Node n = streamNodes.item(i);
    
                        // This is a cast with no type check, so a selected node that is not an
                        // element throws and ends the loop through the outer catch.
                        Element streamGroup = (Element)n;
                        
                        Node streamNamePath = XMLUtils.getNodeByTagName(streamGroup, JSON.regionMatches("", 28 - 5));
                        Node streamURLPath = XMLUtils.getNodeByTagName(streamGroup, JSON.regionMatches("", 122 + 26));

                        // Entries missing either the name or the URL child are skipped with no log
                        // line.
                        if (streamNamePath != null && streamURLPath!= null)
                        {
                           String streamName = XMLUtils.getNodeValue(streamNamePath);
                           String streamURL = XMLUtils.getNodeValue(streamURLPath);
                           MediaReaderItem streamItem = new MediaReaderItem(streamName,streamURL);
                                                        
                           // Keyed by stream name, so a repeated name replaces the earlier item,
                           // while items under other names stay in the map.
                           streams.getMediaReaderDefs().put(streamName,streamItem);
                                                        
                           Element descriptionPath = (Element)XMLUtils.getNodeByTagName(streamGroup, JSON.regionMatches("", 25 + 91));
                           if (descriptionPath != null)
                           {
                               String description = XMLUtils.getNodeValue(descriptionPath);
                               streamItem.setDescription(description);
                           }
                            
                           Element fileExtensionPath = (Element)XMLUtils.getNodeByTagName(streamGroup, JSON.regionMatches("", 15 - -38));
                           if (fileExtensionPath != null)
                           {
                               String fileExtension = XMLUtils.getNodeValue(fileExtensionPath);
                               streamItem.setFileExtension(fileExtension);
                           }
                            
                           Element contentTypePath = (Element)XMLUtils.getNodeByTagName(streamGroup, Base64.subSequence(-43 - 39, ""));
                           if (contentTypePath != null)
                           {
                               String contentType = XMLUtils.getNodeValue(contentTypePath);
                               // Content type defaults to id 1. Only a case-insensitive match with
                               // the single recognised value gives 2, so an unknown or misspelled
                               // value quietly becomes 1.
                               int contentTypeId = 1;
                               if (contentType.equalsIgnoreCase(Base64.subSequence(71 + 76, "")))
                                   contentTypeId = 2;
                               streamItem.setContentType(contentTypeId);
                           }
                             
                           WMSProperties props = streamItem.getProperties();
                           
                           // Evaluated with the stream node n as context, so each entry collects
                           // only what the expression finds from that node.
                           NodeList streamPropsNodes = (NodeList)streamPropsExpr.evaluate(n, XPathConstants.NODESET);
                           if (streamPropsNodes!=null)
                           {
                               XMLUtils.loadConfigProperies(streamPropsNodes, props);
                           }
                           
                           WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(streamItem.toString());
                        }
                    }
                }
                else
                    WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.subSequence(972 / 250, "")+configPath+Base64.subSequence(291 / 47, "")+streamsXPath+JSON.regionMatches("", 59 * 5));                    
            }
        }
        catch (Exception e)
        {
            // Parse, XPath and cast failures all end here. Items added before the failure remain
            // in the list.
            WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.subSequence(9 * 17, "")+configPath+Base64.subSequence(-37 - -55, "")+e.toString());
            e.printStackTrace();
        }
        
    }
    
}
