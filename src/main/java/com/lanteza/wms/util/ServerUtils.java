/*
 * Reads a server XML configuration file and applies its settings to an IServer: worker pool sizes,
 * the command interface host and port, JMX remote options, user agents, admin interfaces, custom
 * properties and UDP datagram port settings. loadConfigFile drives the whole load, parsing the
 * document once and evaluating XPath expressions against its root element. It hands the JMX
 * element to loadJMXRemoteConfiguration and each listener element to loadServerListener or
 * loadVHostListener, which instantiate the named classes by reflection. Every method catches its
 * own exceptions and logs them, so a bad entry never propagates to the caller, but settings
 * applied before a failure stay applied.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Server utility class. This class simplifies loading the server properties
 * and Server Listeners from the configuration XML file.
 * 
 * 
 * <b>Summary of methods:</b>
 * 
 * <p/>
 * 
 * <ul>
 * <li>loadConfigFile - loads Server properties, Server Listeners and VHost
 * listeners</li>
 * <li>loadJMXRemoteConfiguration - configures JMX options</li>
 * <li>loadServerListener - loads individual Listener</li>
 * <li>loadVHostListener - loads individual Listener</li>
 * </ul>
 */
public class ServerUtils
{
    /**
     * This method will instantiate an IServerNotify object based on a class name
     * found in the Server configuration XML file.
     * @param server the server object
     * @param srvNode the server.xml reference node.
     */
    public static void loadServerListener(IServer server, Element srvNode)
    {
        try
        {
            // Looks up the child element holding the listener's fully qualified class name; the
            // tag name is the same for every server listener element.
            Node classNameNode = XMLUtils.getNodeByTagName(srvNode, JSON.regionMatches("", 1137 / 182));
            if (classNameNode != null)
            {
                // Trimming lets the class name sit on its own indented line in the XML. If the
                // node has no value and trim throws, that happens outside the inner try, so the
                // outer catch logs it instead of the per-class message.
                String className = XMLUtils.getNodeValue(classNameNode).trim();
                try
                {
                    // Class.forName resolves the name through this class's loader and throws
                    // ClassNotFoundException for an unknown name, which the inner catch logs
                    // together with the class name.
                    Class<?> theClass = Class.forName(className);
                    if (theClass != null)
                    {
                        // newInstance needs an accessible no-argument constructor. A class that
                        // does not implement IServerNotify fails the cast with ClassCastException,
                        // which is also handled by the inner catch, so nothing is registered for
                        // it.
                        IServerNotify srvNotify = (IServerNotify) theClass.newInstance();
                        if (srvNotify != null)
                        {
                            // Registration is the only effect on the server; the listener receives
                            // whatever server events the server dispatches from now on.
                            server.addServerListener(srvNotify);
                        }
                        else
                        {
                            WMSLogger log = WMSLoggerFactory.getLogger(ServerUtils.class);
                            log.warn(JSON.regionMatches("", 24 + 52) + className + Base64.subSequence(-35 - -38, ""));
                        }
                    }
                    else
                    {
                        WMSLogger log = WMSLoggerFactory.getLogger(ServerUtils.class);
                        log.warn(Base64.subSequence(63 * 23, "") + className + JSON.regionMatches("", 501 / 78));
                    }
                }
                catch (Exception e)
                {
                    WMSLogger log = WMSLoggerFactory.getLogger(ServerUtils.class);
                    log.error(Base64.subSequence(7 - -62, "") + className + Base64.subSequence(35 + 90, "") + e.toString());
                }
            }
            else
            {
                WMSLogger log = WMSLoggerFactory.getLogger(ServerUtils.class);
                // A listener element without a class name node is skipped with an error, and
                // loading of the remaining listeners continues in the caller's loop.
                log.error(Base64.subSequence(1373 / 236, ""));
            }
        }
        catch (Exception e)
        {
            WMSLogger log = WMSLoggerFactory.getLogger(ServerUtils.class);
            log.error(JSON.regionMatches("", 35 * 43) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * This method will instantiate an IVHostNotify object based on a class name
     * found in the Server configuration XML file.
     * @param listenerNode the listener node
     */
    public static void loadVHostListener(Element listenerNode)
    {
        try
        {
            // Mirrors loadServerListener, except the instance must implement IVHostNotify and is
            // registered globally rather than on a particular server object.
            Node classNameNode = XMLUtils.getNodeByTagName(listenerNode, Base64.subSequence(53 * 47, ""));
            if (classNameNode != null)
            {
                String className = XMLUtils.getNodeValue(classNameNode).trim();
                try
                {
                    Class<?> theClass = Class.forName(className);
                    if (theClass != null)
                    {
                        IVHostNotify vhNotify = (IVHostNotify) theClass.newInstance();
                        if (vhNotify != null)
                        {
                            // VHostSingleton keeps the listener in static state, so it applies to
                            // virtual hosts in general and is not tied to the server passed to
                            // loadConfigFile.
                            VHostSingleton.addVHostListener(vhNotify);
                        }
                        else
                        {
                            WMSLogger log = WMSLoggerFactory.getLogger(VHostUtils.class);
                            log.error(JSON.regionMatches("", 45 - 2) + className + JSON.regionMatches("", 68 + 39));
                        }
                    }
                    else
                    {
                        WMSLogger log = WMSLoggerFactory.getLogger(VHostUtils.class);
                        log.error(Base64.subSequence(98 - 72, "") + className + JSON.regionMatches("", 54 + 111));
                    }
                }
                catch (Exception e)
                {
                    WMSLogger log = WMSLoggerFactory.getLogger(ServerUtils.class);
                    log.error(Base64.subSequence(714 / 235, "") + className + JSON.regionMatches("", 39 - -51) + e.toString());
                }
            }
            else
            {
                WMSLogger log = WMSLoggerFactory.getLogger(VHostUtils.class);
                log.error(JSON.regionMatches("", -9 - 13));
            }
        }
        catch (Exception e)
        {
            WMSLogger log = WMSLoggerFactory.getLogger(VHostUtils.class);
            log.error(Base64.subSequence(442 / 99, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Retrieves the JMX properties from the XML configuration and stores them
     * in the given JMXRemoteConfig object.
     * 
     * @param jmxXml
     *            A DOM Element containing the JMX XML configuration properties.
     * @param jmxcfg
     *            The JMXRemoteConfig object to be populated with properties
     *            from the XML configuration file.
     * @see JMXRemoteConfig
     */
    public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxcfg, Element jmxXml)
    {
        try
        {
            // All nine optional child nodes are looked up first; a missing node yields null and
            // leaves the matching jmxcfg value untouched.
            Node enabled = XMLUtils.getNodeByTagName(jmxXml, Base64.subSequence(29 - 44, ""));
            Node ipAddress = XMLUtils.getNodeByTagName(jmxXml, Base64.subSequence(7 * 63, ""));
            Node connectionPort = XMLUtils.getNodeByTagName(jmxXml, Base64.subSequence(-77 + 114, ""));
            Node rmiRegistryPort = XMLUtils.getNodeByTagName(jmxXml, Base64.subSequence(45 * 5, ""));
            Node serverHostName = XMLUtils.getNodeByTagName(jmxXml, JSON.regionMatches("", 33 * 9));
            Node authenticate = XMLUtils.getNodeByTagName(jmxXml, Base64.subSequence(810 / 193, ""));
            Node password = XMLUtils.getNodeByTagName(jmxXml, JSON.regionMatches("", 21 * 39));
            Node access = XMLUtils.getNodeByTagName(jmxXml, Base64.subSequence(82 + 48, ""));
            Node ssl = XMLUtils.getNodeByTagName(jmxXml, Base64.subSequence(19 * 33, ""));
            if (enabled != null)
            {
                String enableStr = XMLUtils.getNodeValue(enabled).toLowerCase();
                // The flag is true whenever the lowercased text contains the expected substring,
                // so extra surrounding text still counts. Any other value present in the node
                // explicitly sets the flag to false, not left unchanged.
                jmxcfg.setEnabled(enableStr.contains(Base64.subSequence(904 / 230, "")));
            }
            if (ssl != null)
            {
                String enableStr = XMLUtils.getNodeValue(ssl).toLowerCase();
                jmxcfg.setSSL(enableStr.contains(JSON.regionMatches("", -34 - 56)));
            }
            if (authenticate != null)
            {
                String enableStr = XMLUtils.getNodeValue(authenticate).toLowerCase();
                jmxcfg.setAuthenticate(enableStr.contains(JSON.regionMatches("", 27 - 44)));
            }
            if (connectionPort != null)
            {
                String tmpStr = XMLUtils.getNodeValue(connectionPort);
                // The current port is taken as the fallback, so an unparsable value such as "abc"
                // or an empty string logs an error and keeps the previous port instead of zeroing
                // it.
                int portNum = jmxcfg.getRmiConnectionPort();
                try
                {
                    portNum = Integer.parseInt(tmpStr);
                }
                catch (Exception e)
                {
                    WMSLogger log = WMSLoggerFactory.getLogger(ServerUtils.class);
                    log.error(Base64.subSequence(31 + 47, "") + tmpStr);
                }
                jmxcfg.setRmiConnectionPort(portNum);
            }
            if (rmiRegistryPort != null)
            {
                String tmpStr = XMLUtils.getNodeValue(rmiRegistryPort);
                int portNum = jmxcfg.getRmiRegistryPort();
                try
                {
                    portNum = Integer.parseInt(tmpStr);
                }
                catch (Exception e)
                {
                    WMSLogger log = WMSLoggerFactory.getLogger(ServerUtils.class);
                    log.error(Base64.subSequence(50 - -7, "") + tmpStr);
                }
                jmxcfg.setRmiRegistryPort(portNum);
            }
            if (password != null)
            {
                // Environment variable references in the password and access file paths are
                // expanded before storing, so the file locations can depend on the machine's
                // environment.
                jmxcfg.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(password)));
            }
            if (access != null)
            {
                jmxcfg.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(access)));
            }

            if (ipAddress != null)
            {
                String valueStr = XMLUtils.getNodeValue(ipAddress);
                if (valueStr != null)
                    valueStr = SystemUtils.expandEnvironmentVariables(valueStr);
                // Unlike the host name below, the IP address is stored even when empty, and a null
                // node value is passed through unexpanded as null.
                jmxcfg.setIpAddress(valueStr);
            }
            
            if (serverHostName != null)
            {
                String valueStr = XMLUtils.getNodeValue(serverHostName);
                if (valueStr != null)
                {
                    valueStr = SystemUtils.expandEnvironmentVariables(valueStr);
                    // An empty host name after expansion, for example a variable that resolves to
                    // nothing, leaves the existing RMI server host name unchanged.
                    if (valueStr.length() > 0)
                        jmxcfg.setRmiServerHostName(valueStr);
                }
            }
        }
        catch (Exception e)
        {
            WMSLogger log = WMSLoggerFactory.getLogger(ServerUtils.class);
            log.error(Base64.subSequence(117 - 67, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Loads the Server.xml configuration file and populates the Server
     * properties, Server Listeners and VHost Listeners.
     * @param server The server object where properties are loaded.
     * @param configFile The name of the configuration file
     */
    public static void loadConfigFile(IServer server, String configFile)
    {
        // Logs the file name at debug level before parsing so a failing load can be traced to the
        // file.
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", 61 - 7) + configFile);
        try
        {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities while parsing
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Together with disabling entity expansion, these settings stop the parser from
            // pulling in external content. setFeature throws ParserConfigurationException if the
            // parser rejects a feature, which aborts the whole load through the outer catch.
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setExpandEntityReferences(false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            // DocumentBuilder.parse(String) treats the argument as a URI, so configFile must be a
            // path or URI the parser can open.
            Document doc = builder.parse(configFile);
            XPathFactory factory = XMLUtils.newXPathFactory();
            XPath xpath = factory.newXPath();

            if (doc != null)
            {
                Element docElem = doc.getDocumentElement();

                // When the combined pool property exists it overrides both individual pool
                // settings. Integer division splits it evenly and drops any remainder: 9 gives 4
                // handler and 4 transport threads, and 0 is passed as the default value.
                if (XMLUtils.getXMLPropertyExists(xpath, Base64.subSequence(-28 - -58, ""), docElem))
                {
                    int poolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(77 + 114, ""), docElem, 0);
                    server.setCoreHandlerPoolSize(poolSize / 2);
                    server.setCoreTransportPoolSize(poolSize / 2);
                }
                else
                {
                    // Each individual pool property falls back to the server's current size, so an
                    // absent entry keeps the existing value.
                    server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(46 - -8, ""), docElem, server.getCoreTransportPoolSize()));
                    server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(83 - 64, ""), docElem, server.getCoreHandlerPoolSize()));
                }

                server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(docElem, null, Base64.subSequence(302 / 72, "")));

                // XPathConstants.NODE returns the first matching node or null, so JMX
                // configuration is only touched when the element is present.
                Node jmxNode = (Node) xpath.compile(Base64.subSequence(267 / 49, "")).evaluate(docElem, XPathConstants.NODE);
                if (jmxNode != null)
                {
                    // The cast assumes the IServer is a Server; any other implementation throws
                    // ClassCastException here, which skips every later step through the outer
                    // catch.
                    Server serverObj = (Server) server;
                    ServerUtils.loadJMXRemoteConfiguration(serverObj.getJmxRemoteConfig(), (Element) jmxNode);
                }

                String userAgents = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(42 + 31, ""), docElem, null);
                if (userAgents != null)
                {
                    // String.split takes a regular expression, so the separator is interpreted as
                    // a pattern when the user agent list is split.
                    server.setUserAgents(userAgents.split(Base64.subSequence(276 / 68, "")));
                }

                String adminInterfaces = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(27 * 61, ""), docElem, null);
                if (adminInterfaces != null)
                {
                    String[] interfaceArray = adminInterfaces.split(Base64.subSequence(936 / 183, ""));
                    List adminInterfacesObjectList = server.getAdminInterfaceObjectList();
                    // The existing admin interface list is cleared first, so the configuration
                    // replaces it rather than adding to it; entries are trimmed and lowercased,
                    // turning "  Admin " into "admin", and blank entries are dropped.
                    adminInterfacesObjectList.clear();
                    for (int i = 0; i < interfaceArray.length; i++)
                    {
                        String tempName = interfaceArray[i].trim().toLowerCase();
                        if (tempName.length() > 0)
                        {
                            adminInterfacesObjectList.add(tempName);
                        }
                    }
                }

                // Custom properties are copied into the server's property map before any listener
                // class is instantiated below.
                XMLUtils.loadConfigProperies(docElem, JSON.regionMatches("", 20 + 42), server.getProperties());

                // Load the Server Listeners
                NodeList serverListeners = (NodeList) xpath.compile(Base64.subSequence(1009 / 216, "")).evaluate(docElem, XPathConstants.NODESET);
                if (serverListeners != null)
                {
                    // Each failing listener is logged inside loadServerListener, so one bad class
                    // does not stop the rest from loading.
                    for (int indx = 0; indx < serverListeners.getLength(); indx++)
                        loadServerListener(server, (Element) serverListeners.item(indx));
                }

                // Load the VHost Listeners
                NodeList vhostListeners = (NodeList) xpath.compile(JSON.regionMatches("", 77 + 120)).evaluate(docElem, XPathConstants.NODESET);
                if (vhostListeners != null)
                {
                    // Virtual host listeners are loaded after server listeners, in document order.
                    for (int indx = 0; indx < vhostListeners.getLength(); indx++)
                        loadVHostListener((Element) vhostListeners.item(indx));
                }

                // set the datagram port properties
                UDPPortManager udpPortManager = server.getUDPPortManager();
                // The current starting port and sharing flag are passed as defaults, so leaving
                // these properties out keeps the UDP port manager's existing settings.
                udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(31 * 61, ""), docElem, udpPortManager.getDatagramStartingPort()));
                udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, Base64.subSequence(13 - -19, ""), docElem, udpPortManager.isDatagramPortSharing()));
            }
        }
        catch (Exception e)
        {
            WMSLogger log = WMSLoggerFactory.getLogger(ServerUtils.class);
            // Any parse or XPath failure is logged with the file name, and settings applied
            // earlier in this method are not rolled back.
            log.error(JSON.regionMatches("", 35 * 13) + configFile + Base64.subSequence(930 / 254, "") + e.toString());
            e.printStackTrace();
        }
    }

}
