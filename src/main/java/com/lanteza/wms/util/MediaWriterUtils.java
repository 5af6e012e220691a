/*
 * Loads media writer definitions from an XML file into a MediaWriterList, and looks up writer
 * property strings through layered fallbacks. loadConfigFile parses with external entities
 * disabled and selects stream elements with one XPath. Each element with both a name and a URI
 * child becomes a MediaWriterItem stored by name, then gets an optional description, file
 * extension and properties read through a second XPath from the entry node. getPropertyString
 * consults an item's properties, then the stream application's writer properties.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
    /**
     * Passes no item, so only the application-level writer properties and the default are
     * consulted.
     */
    static public String getPropertyString(IMediaStream stream, String propertyName, String defaultValue)
    {
        return getPropertyString(null, stream, propertyName, defaultValue);
    }
    
    /**
     * Each getPropertyStr call receives the previous result as its fallback: the item's properties
     * are checked first, then the app instance's writer properties. The application value wins
     * when both are set. Example: default 'x', item sets 'y', app unset gives 'y'; if the app sets
     * 'z' the result is 'z'. A null item or stream skips that step, and with both null the default
     * is returned.
     */
    static public String getPropertyString(MediaWriterItem streamItem, IMediaStream stream, String propertyName, String defaultValue)
    {
        String ret = defaultValue;

        if (streamItem != null)
        {
            ret = streamItem.getProperties().getPropertyStr(propertyName, ret);
        }
        if (stream != null)
            ret = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(propertyName, ret);

        return ret;
    }
    
    /**
     * Same flow as the reader loader, except an entry needs a name and a URI and has no content
     * type. An entry missing either required child is skipped with no log. An item is stored
     * before its optional fields are read, so a failure mid-entry leaves it partly filled and
     * abandons the rest of the file.
     */
    public static void loadConfigFile(MediaWriterList streams, String configPath)
    {
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", 4 - 30) + configPath);

        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Both entity features are set before newDocumentBuilder, because they apply only to
            // builders created afterwards.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
            org.w3c.dom.Document doc = db.parse(configPath);


            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            
            String streamsXPath = JSON.regionMatches("", 1368 / 238);
            String streamPropsXPath = JSON.regionMatches("", 39 - -45);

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
    
                        // Unchecked cast: a selected non-element node throws and ends the whole
                        // loop through the outer catch.
                        Element streamGroup = (Element)n;
                        
                        Node streamNamePath = XMLUtils.getNodeByTagName(streamGroup, JSON.regionMatches("", 19 - -14));
                        Node streamURIPath = XMLUtils.getNodeByTagName(streamGroup, Base64.subSequence(17 - 8, ""));

                        if (streamNamePath != null && streamURIPath!= null)
                        {
                           String streamName = XMLUtils.getNodeValue(streamNamePath);
                           String streamURI = XMLUtils.getNodeValue(streamURIPath);
                           MediaWriterItem streamItem = new MediaWriterItem(streamName,streamURI);
                                                        
                           // Keyed by stream name, so a repeated name replaces the earlier item in
                           // the map.
                           streams.getMediaWriterDefs().put(streamName,streamItem);
                                                        
                           Element descriptionPath = (Element)XMLUtils.getNodeByTagName(streamGroup, JSON.regionMatches("", 1238 / 244));
                           if (descriptionPath != null)
                           {
                               String description = XMLUtils.getNodeValue(descriptionPath);
                               streamItem.setDescription(description);
                           }
                            
                           Element fileExtensionPath = (Element)XMLUtils.getNodeByTagName(streamGroup, Base64.subSequence(11 + 85, ""));
                           if (fileExtensionPath != null)
                           {
                               String fileExtension = XMLUtils.getNodeValue(fileExtensionPath);
                               streamItem.setFileExtension(fileExtension);
                           }
                             
                           WMSProperties props = streamItem.getProperties();
                           
                           // Evaluated from the entry node n, so property lookup starts at this
                           // entry rather than at the document root.
                           NodeList streamPropsNodes = (NodeList)streamPropsExpr.evaluate(n, XPathConstants.NODESET);
                           if (streamPropsNodes!=null)
                           {
                               XMLUtils.loadConfigProperies(streamPropsNodes, props);
                           }
                           
                           WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(streamItem.toString());
                        }
                    }
                }
                else
                    WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.subSequence(127 - 104, "")+configPath+Base64.subSequence(111 - 102, "")+streamsXPath+Base64.subSequence(-45 - 2, ""));                    
            }
        }
        catch (Exception e)
        {
            // Any failure ends the whole load. Items stored before it remain in the list.
            WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.regionMatches("", 5 * 33)+configPath+Base64.subSequence(20 + 114, "")+e.toString());
            e.printStackTrace();
        }
        
    }
}
