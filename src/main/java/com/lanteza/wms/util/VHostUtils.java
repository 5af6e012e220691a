/*
 * Turns virtual-host XML configuration into runtime objects: each config file is parsed with
 * external entities switched off, then elements are found by tag name or XPath and their text is
 * copied onto an IVHost and the objects it owns. loadConfigFile is the main entry; it calls
 * loadHostPortList, which builds one HostPort per listed port through loadHostPort, which in turn
 * calls loadHostPortSSLConfig, loadHostPortConfig and loadHTTPProvider before streamer adapters,
 * datagram settings and tuning values are read. Every method catches its own exceptions, logs them
 * and returns whatever it had built by then, so one bad entry does not stop its siblings from
 * loading. A setting is changed only when its element is present; most integer reads pass the
 * current value as the default.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and keeps no state, so everything that is loaded lives in the IVHost,
 * HostPort and config objects that callers pass in.
 */
public class VHostUtils
{
	/**
	 * Clears the logging context of the current worker thread
	 */
	public static void clearLoggingContext()
	{
		// Only a VHostWorkerThread carries a logging context, so any other thread is left
		// untouched and the method simply returns.
		Thread t = Thread.currentThread();
		if (t == null || !(t instanceof VHostWorkerThread))
			return;
		((VHostWorkerThread)Thread.currentThread()).clear();
	}

	/**
	 * Load an HTTP provider
	 * 
	 * @param httpProvidersNode - Top level XML node for a HTTP provider
	 * @param vhost - the current vhost to load the provider for
	 * @param hostport - the server port to load the provider for
	 */
	public static void loadHTTPProvider(Element httpProvidersNode, IVHost vhost, HostPort hostport)
	{
		// The outer try also catches an unknown class name or a class that does not implement
		// IHTTPProvider; in both cases the error is logged and no provider is added to the host
		// port.
		try 
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// If the class-name element is missing, or its value is null or blank after trimming,
			// the method returns without logging and without adding a provider.
			Node classByNameAttrNode = XMLUtils.getNodeByTagName(httpProvidersNode, Base64.subSequence(17 * 21, ""));
			if (classByNameAttrNode != null)
			{
				String classByName = XMLUtils.getNodeValue(classByNameAttrNode);
				if (classByName != null)
				{
					classByName = classByName.trim();
					if (classByName.length() > 0)
					{
						// Class.forName throws ClassNotFoundException for an unknown name, which
						// goes to the outer catch.
						Class<?> providerClass = Class.forName(classByName);
						if (providerClass != null)
						{
							// newInstance needs an accessible no-argument constructor, and the
							// cast throws ClassCastException when the class is not an
							// IHTTPProvider; both are handled by the outer catch.
							IHTTPProvider provider = (IHTTPProvider) providerClass.newInstance();
							if (provider != null)
							{
								// Load the properties (if any)
								try
								{
									// Properties load in their own try, so a failure here is
									// logged but the provider is still configured and registered
									// without them.
									String propType = Base64.subSequence(113 - 88, "");
									WMSProperties props = new WMSProperties();
									XMLUtils.loadConfigProperies(httpProvidersNode, propType, props);
									provider.setProperties(props);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(1612 / 231, "") + e.toString());
									e.printStackTrace();
								}
								
								// Only IHTTPProvider2 providers read request filters and an
								// authentication method; the provider's current values are passed
								// as defaults, so an absent element keeps what the provider
								// already had.
								if (provider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2) provider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 43 * 15), httpProvidersNode, ((IHTTPProvider2) provider).getRequestFilters()));

									((IHTTPProvider2) provider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(377 / 107, ""), httpProvidersNode, ((IHTTPProvider2) provider).getAuthenticationMethod()));
								}
								
								// The provider is added to the host port before init runs, so init
								// sees a provider that has its properties, filters and
								// authentication method set and is already registered.
								hostport.addHttpProvider(provider);
								
								if (provider instanceof IHTTPProvider2)
									((IHTTPProvider2) provider).init();
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence(558 / 125, "") + classByName + Base64.subSequence(254 / 48, ""));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.regionMatches("", -50 - 48) + classByName + Base64.subSequence(47 * 9, ""));
						}
					}
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 40 - 23) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Loads datagram configuration settings
	 * 
	 * @param dataGramRoot - top level XML node for the datagram configuration
	 * @param dataGramConfig - datagram configuration to set configured values on
	 */
	public static void loadDatagramConfig(Element dataGramRoot, RTPUDPDatagramConfig dataGramConfig)
	{
		// Each setting is parsed in its own try, so a bad value for one field is logged with the
		// raw text and leaves only that field at its previous value.
		try
		{
			// All child elements are looked up first; a missing element gives null, and that
			// setting in dataGramConfig is left unchanged.
			Node reuseAddressNode = XMLUtils.getNodeByTagName(dataGramRoot, JSON.regionMatches("", 82 + 116));
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(dataGramRoot, Base64.subSequence(57 * 53, ""));
			Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(dataGramRoot, JSON.regionMatches("", 49 * 57));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(dataGramRoot, Base64.subSequence(-42 - 32, ""));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(dataGramRoot, Base64.subSequence(57 - -44, ""));
			Node trafficClassNode = XMLUtils.getNodeByTagName(dataGramRoot, Base64.subSequence(13 - -29, ""));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(dataGramRoot, Base64.subSequence(-64 - 25, ""));
			Node datagramMaximumPacketSizeNode = XMLUtils.getNodeByTagName(dataGramRoot, JSON.regionMatches("", 40 + 31));
			
			if (reuseAddressNode != null)
			{
				String val = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean.parseBoolean gives true only for "true" in any letter case, so a
					// value such as "yes", "1" or null sets false rather than failing.
					dataGramConfig.setReuseAddress(Boolean.parseBoolean(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(-4 - -17, "") + val + Base64.subSequence(659 / 173, "") + e.toString());
				}
			}

			if (multicastBindToAddressNode != null)
			{
				String val = XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					dataGramConfig.setMulticastBindToAddress(Boolean.parseBoolean(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 842 / 184) + val + JSON.regionMatches("", 86 - 47) + e.toString());
				}
			}

			// The interface address is trimmed and applied only when something other than
			// whitespace remains, so an empty element keeps the current address.
			if (multicastInterfaceAddressNode != null)
			{
				String val = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				if (val != null && val.trim().length() > 0)
				{
					dataGramConfig.setMulticastInterfaceAddress(val.trim());
				}
			}

			if (receiveBufferSizeNode != null)
			{
				String val = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// Integer.parseInt rejects null, non-digits and surrounding spaces; for
					// example "65536" sets 65536, but " 65536" throws, is logged and leaves the
					// old size.
					dataGramConfig.setReceiveBufferSize(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(819 / 145, "") + val + Base64.subSequence(933 / 156, "") + e.toString());
				}
			}

			if (sendBufferSizeNode != null)
			{
				String val = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					dataGramConfig.setSendBufferSize(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(45 * 49, "") + val + JSON.regionMatches("", -45 - -2) + e.toString());
				}
			}

			if (trafficClassNode != null)
			{
				String val = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					dataGramConfig.setTrafficClass(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(13 * 21, "") + val + JSON.regionMatches("", 1361 / 229) + e.toString());
				}
			}
			
			if (multicastTimeoutNode != null)
			{
				String val = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					dataGramConfig.setMulticastTimeout(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 59 * 13) + val + JSON.regionMatches("", 83 + 111) + e.toString());
				}
			}
			
			if (datagramMaximumPacketSizeNode != null)
			{
				String val = XMLUtils.getNodeValue(datagramMaximumPacketSizeNode);
				try
				{
					dataGramConfig.setDatagramMaximumPacketSize(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 114 - 111) + val + Base64.subSequence(-33 - -3, "") + e.toString());
				}
			}

		}
		catch (Exception e)
		{
			// Reached only by failures outside the per-field tries, such as an error during the
			// element lookups above; settings applied before the failure stay applied.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(11 - 46, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies TCP socket options from the children of vmhsRoot onto hostPortConfig, using the same
	 * rules as the datagram loader: a missing element leaves the field unchanged, and a bad value
	 * is logged and skipped.
	 */
	public static void loadHostPortConfig(Element vmhsRoot, IVHost vhost, HostPortConfig hostPortConfig)
	{
		try
		{
			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(vmhsRoot, Base64.subSequence(-45 - 4, ""));
			Node reuseAddressNode = XMLUtils.getNodeByTagName(vmhsRoot, JSON.regionMatches("", 77 + 20));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(vmhsRoot, JSON.regionMatches("", -10 - 35));
			Node readBufferSizeNode = XMLUtils.getNodeByTagName(vmhsRoot, JSON.regionMatches("", 45 + 88));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(vmhsRoot, JSON.regionMatches("", 47 * 29));
			Node trafficClassNode = XMLUtils.getNodeByTagName(vmhsRoot, Base64.subSequence(16 - 29, ""));
			Node keepAliveNode = XMLUtils.getNodeByTagName(vmhsRoot, JSON.regionMatches("", 74 - 60));
			Node oobInlineNode = XMLUtils.getNodeByTagName(vmhsRoot, JSON.regionMatches("", -7 - 10));
			Node soLingerNode = XMLUtils.getNodeByTagName(vmhsRoot, JSON.regionMatches("", 909 / 215));
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(vmhsRoot, Base64.subSequence(48 + 85, ""));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(vmhsRoot, JSON.regionMatches("", 78 + 84));

			if (acceptorBackLogNode != null)
			{
				String val = XMLUtils.getNodeValue(acceptorBackLogNode);
				try
				{
					// The backlog must be a plain integer: "100" sets 100, while "100 " or "many"
					// is logged and the backlog is left as it was.
					hostPortConfig.setAcceptorBackLog(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(31 * 45, "") + val + Base64.subSequence(42 + 16, "") + e.toString());
				}
			}

			if (reuseAddressNode != null)
			{
				String val = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// As with every boolean option here, any text other than "true" (in any case)
					// sets false and never reaches the catch.
					hostPortConfig.setReuseAddress(Boolean.parseBoolean(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", -18 - 35) + val + Base64.subSequence(21 + 5, "") + e.toString());
				}
			}
			
			if (receiveBufferSizeNode != null)
			{
				String val = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					hostPortConfig.setReceiveBufferSize(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(331 / 71, "") + val + Base64.subSequence(9 + 19, "") + e.toString());
				}
			}
			
			if (readBufferSizeNode != null)
			{
				String val = XMLUtils.getNodeValue(readBufferSizeNode);
				try
				{
					hostPortConfig.setReadBufferSize(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 102 + 99) + val + Base64.subSequence(-36 - 58, "") + e.toString());
				}
			}
			
			if (sendBufferSizeNode != null)
			{
				String val = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					hostPortConfig.setSendBufferSize(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 51 * 49) + val + JSON.regionMatches("", 489 / 75) + e.toString());
				}
			}
			
			if (trafficClassNode != null)
			{
				String val = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					hostPortConfig.setTrafficClass(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 35 + 57) + val + Base64.subSequence(71 - 8, "") + e.toString());
				}
			}

			if (keepAliveNode != null)
			{
				String val = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					hostPortConfig.setKeepAlive(Boolean.parseBoolean(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 17 + 19) + val + JSON.regionMatches("", 27 * 5) + e.toString());
				}
			}
			if (oobInlineNode != null)
			{
				String val = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					hostPortConfig.setOobInline(Boolean.parseBoolean(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", -2 - 58) + val + Base64.subSequence(589 / 153, "") + e.toString());
				}
			}
			if (soLingerNode != null)
			{
				String val = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					// The linger value is read as a whole integer; non-numeric text is logged and
					// the existing linger setting stays in place.
					hostPortConfig.setSoLinger(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", -54 - 63) + val + Base64.subSequence(-25 - 3, "") + e.toString());
				}
			}
			if (tcpNoDelayNode != null)
			{
				String val = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(22 + 55, "") + val + Base64.subSequence(21 * 41, "") + e.toString());
				}
			}

			if (connectionTimeoutNode != null)
			{
				String val = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					hostPortConfig.setConnectionTimeout(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 50 - -25) + val + Base64.subSequence(63 - -61, "") + e.toString());
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(473 / 155, "") + e.toString());
			e.printStackTrace();
		}
	
	}

	/**
	 * Returns null unless both a key store path element and a key store password element exist;
	 * the other SSL elements are optional and only override the new object's defaults when
	 * present.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element sslRoot, IVHost vhost)
	{
		HostPortSSLConfig hostPortSSLConfig = null;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			Node keyStorePathNode = XMLUtils.getNodeByTagName(sslRoot, JSON.regionMatches("", 23 * 41));
			Node keyStorePassNode = XMLUtils.getNodeByTagName(sslRoot, Base64.subSequence(33 * 41, ""));
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(sslRoot, JSON.regionMatches("", 65 + 120));
			Node sslProtocolPathNode = XMLUtils.getNodeByTagName(sslRoot, Base64.subSequence(9 - 13, ""));
			Node algorithmNode = XMLUtils.getNodeByTagName(sslRoot, Base64.subSequence(17 * 61, ""));
			Node cipherSuitesNode = XMLUtils.getNodeByTagName(sslRoot, Base64.subSequence(43 * 51, ""));
			Node protocolsNode = XMLUtils.getNodeByTagName(sslRoot, Base64.subSequence(98 + 33, ""));

			// Without both key store elements the method never creates a config, so the caller
			// treats null as "no SSL" and leaves the host port without an SSL config.
			if (keyStorePathNode != null && keyStorePassNode != null)
			{
				hostPortSSLConfig = new HostPortSSLConfig();
				String val = XMLUtils.getNodeValue(keyStorePathNode);
				String val2 = XMLUtils.getNodeValue(keyStorePassNode);
				hostPortSSLConfig.setKeyStorePath(val);
				hostPortSSLConfig.setKeyStorePass(val2);
				if (keyStoreTypeNode != null)
				{
					hostPortSSLConfig.setKeyStoreType(XMLUtils.getNodeValue(keyStoreTypeNode));
				}
				if (sslProtocolPathNode != null)
				{
					hostPortSSLConfig.setSSLProtocol(XMLUtils.getNodeValue(sslProtocolPathNode));
				}
				if (algorithmNode != null)
				{
					hostPortSSLConfig.setAlgorithm(XMLUtils.getNodeValue(algorithmNode));
				}
				if (cipherSuitesNode != null)
				{
					String inString = XMLUtils.getNodeValue(cipherSuitesNode);
					// If an exception is thrown after the object was created, the outer catch logs
					// it and the partly filled config is still returned.
					if (inString.length() > 0)
					{
						String inStringArr[] = inString.split(""); //$NON-NLS-1$
						List<String> cipherSuitesList = new ArrayList<String>();
						// Pieces are trimmed and empty ones dropped; the cipher suites are set
						// only when at least one name remains, so a list that comes out empty
						// keeps the config's default suites.
						for(int pos=0; pos<inStringArr.length; pos++)
						{
							String cipherSuite = inStringArr[pos].trim();
							if (cipherSuite.length() > 0)
							{
								cipherSuitesList.add(cipherSuite);
							}
						}
						if (cipherSuitesList.size() > 0)
							hostPortSSLConfig.setCipherSuites(cipherSuitesList.toArray(new String[cipherSuitesList.size()]));
					}
				}
				if (protocolsNode != null)
				{
					String inString = XMLUtils.getNodeValue(protocolsNode);
					if (inString.length() > 0)
					{
						String protocolsArr[] = inString.split(""); //$NON-NLS-1$
						List<String> protocolList = new ArrayList<String>();
						// Protocol names follow the same rule as cipher suites: trimmed, empties
						// dropped, and nothing set unless the resulting list is non-empty.
						for(int pos=0; pos<protocolsArr.length; pos++)
						{
							String protocolName = protocolsArr[pos].trim();
							if (protocolName.length() > 0)
							{
								protocolList.add(protocolName);
							}
						}
						if (protocolList.size() > 0)
							hostPortSSLConfig.setProtocols(protocolList.toArray(new String[protocolList.size()]));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(927 / 207, "") + e.toString());
			e.printStackTrace();
		}
		
		return hostPortSSLConfig;
	}
	
	/**
	 * Builds a HostPort from a host port element; v >= 0 overrides the element's own port value,
	 * and a negative v (callers pass -1) means the port is parsed from the element.
	 */
	public static HostPort loadHostPort(Element vhostRoot, IVHost vhost, int v)
	{
		HostPort hostport = null;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Node domainNameNode = XMLUtils.getNodeByTagName(vhostRoot, JSON.regionMatches("", 374 / 101));
			Node ipAddressNode = XMLUtils.getNodeByTagName(vhostRoot, Base64.subSequence(118 + 1, ""));
			Node portNode = XMLUtils.getNodeByTagName(vhostRoot, JSON.regionMatches("", -47 - -14));
			Node sslFactoryClassNode = XMLUtils.getNodeByTagName(vhostRoot, Base64.subSequence(502 / 102, ""));
			Node sslHostPortSSLConfigNode = XMLUtils.getNodeByTagName(vhostRoot, Base64.subSequence(475 / 132, ""));
			Node processorCountNode = XMLUtils.getNodeByTagName(vhostRoot, Base64.subSequence(1121 / 168, ""));
			Node httpStreamerAdapterIDListNode = XMLUtils.getNodeByTagName(vhostRoot, JSON.regionMatches("", 1476 / 213));

			// A port element plus at least one of the domain name or IP address elements is
			// required; otherwise an error is logged and null is returned.
			if ((domainNameNode != null || ipAddressNode != null) && portNode != null)
			{
				String domainName = XMLUtils.getNodeValue(domainNameNode);
				String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
				String portData = XMLUtils.getNodeValue(portNode);
				String sslFactoryClass = XMLUtils.getNodeValue(sslFactoryClassNode);
				String processorCountStr = XMLUtils.getNodeValue(processorCountNode);
				String httpStreamerAdapterIDListStr = XMLUtils.getNodeValue(httpStreamerAdapterIDListNode);

				hostport = new HostPort();
				
				// When both elements exist the IP address wins and the domain name is ignored;
				// environment variables are expanded in whichever value is used.
				if (ipAddressNode != null)
				{
					if (ipAddress != null)
						ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
					hostport.setIpAddress(ipAddress);
				}
				else if (domainNameNode != null)
				{
					if (domainName != null)
						domainName = SystemUtils.expandEnvironmentVariables(domainName);
					hostport.setDomainName(domainName);
				}
				
				if (httpStreamerAdapterIDListStr != null)
				{
					// Adapter IDs are split apart, trimmed, and empty pieces dropped before each
					// ID is added to the host port.
					String httpStreamerIDList[] = httpStreamerAdapterIDListStr.replace("", "").replace("", "").split(Base64.subSequence(-14 - -26, ""));
					for (int i = 0; i < httpStreamerIDList.length; i++)
					{
						String httpStreamerID = httpStreamerIDList[i].trim();
						if (httpStreamerID.length() > 0)
							hostport.addHTTPStreamerAdapterID(httpStreamerID);
					}
				}

				// For example, v = 8080 sets port 8080 whatever the element says, while v = -1
				// parses the element; a non-numeric port then throws to the outer catch and the
				// partly built hostport is returned.
				if (v >= 0)
					hostport.setPort(v);
				else
					hostport.setPort(Integer.parseInt(portData));
					
				hostport.setSslFactoryClass(sslFactoryClass);
				
				if (sslHostPortSSLConfigNode != null)
				{
					// The SSL child is cast to Element and loaded; a null result means the key
					// store pieces were missing, so no SSL config is attached.
					HostPortSSLConfig hostPortSSLConfig = VHostUtils.loadHostPortSSLConfig((Element)sslHostPortSSLConfigNode, vhost);
					if (hostPortSSLConfig != null)
						hostport.setSSLConfig(hostPortSSLConfig);
				}
				
				// The processor count is applied only when its text is non-empty; non-numeric text
				// throws to the outer catch after the earlier fields were already set.
				if (processorCountStr != null && processorCountStr.length() > 0)
					hostport.setProcessorCount(Integer.parseInt(processorCountStr));

				// Socket options apply to the configuration object the host port already holds; if
				// either the element or that object is missing, the host port keeps its defaults.
				Element vmhsRoot = (Element) XMLUtils.getNodeByTagName(vhostRoot, Base64.subSequence(-46 - -18, ""));
				HostPortConfig hostPortConfig = hostport.getConfiguation();
				if (vmhsRoot != null && hostPortConfig != null)
					loadHostPortConfig(vmhsRoot, vhost, hostPortConfig);
				
				// Every matching provider element is loaded in document order; loadHTTPProvider
				// catches its own errors, so one broken provider does not stop the rest.
				NodeList httpProvidersNodeList = (NodeList) xpath.compile(Base64.subSequence(3 * 25, "")).evaluate(vhostRoot, XPathConstants.NODESET);
				if (httpProvidersNodeList != null)
				{
					for (int i = 0; i < httpProvidersNodeList.getLength(); i++)
					{
						Element httpProvidersRoot = (Element) httpProvidersNodeList.item(i);
						loadHTTPProvider(httpProvidersRoot,vhost,hostport);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 80 - 79));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 76 - 65) + e.toString());
			e.printStackTrace();
		}
		return hostport;
	}

	/**
	 * Loads the host port settings from the node selected by an XPath
	 * 
	 * @param doc - Top level document node
	 * @param vhost - the vhost this configuration is for
	 * @param xPath - XPath for the document
	 */
	public static HostPort loadHostPort(Element doc, IVHost vhost, String xPath)
	{
		// Evaluates the XPath as a single node, so only the first match is used; it passes null
		// for the vhost and -1 so the port comes from the element itself. No match returns null.
		HostPort hostport = null;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Node hostportByNameNode = (Node) xpath.compile(xPath).evaluate(doc, XPathConstants.NODE);
			if (hostportByNameNode != null)
			{
				hostport = loadHostPort((Element) hostportByNameNode,null,-1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(-37 - -53, "") + e.toString());
			e.printStackTrace();
		}
		
		return hostport;
	}
	
	/**
	 * Loads the host ports of the nodes selected by an XPath into the vhost's host port list
	 * 
	 * @param doc - Top level document node
	 * @param xPath - XPath for the document
	 * @param vhost - the vhost this configuration is for
	 */
	public static void loadHostPortList(Element doc, String xPath, IVHost vhost)
	{
		// For every element matched by the XPath, reads its ports list and adds one HostPort per
		// valid port, each built from the same element; an element listing three ports therefore
		// adds three HostPorts that differ only in port.
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList hostportNodes = (NodeList) xpath.compile(xPath).evaluate(doc, XPathConstants.NODESET);
			if (hostportNodes != null)
			{
				for (int i=0; i<hostportNodes.getLength(); i++)
				{
					Element hostPortNode = (Element)hostportNodes.item(i);

		        	// An element without a ports child contributes no host ports.
		        	Node portsNode = XMLUtils.getNodeByTagName(hostPortNode, JSON.regionMatches("", 47 + 69));

		        	if (portsNode != null)
		        	{
		        		String ports = XMLUtils.getNodeValue(portsNode);
		        		String portListStrArr[] = ports.split("");
		        		for(int pos=0; pos<portListStrArr.length; pos++)
		        		{
		        			String portStr = portListStrArr[pos].trim();
		        			if (portStr.length() > 0)
		        			{
		        				// Entries that fail to parse keep the marker value -1 and are
		        				// skipped silently, as are negative numbers; port 0 passes the
		        				// check.
		        				int port = -1;
		        				try
		        				{
		        					port = Integer.parseInt(portStr);
		        				}
		        				catch(Exception e) {};
		        				
		        				if (port >= 0)
		        				{
		        					HostPort hostport = loadHostPort(hostPortNode,null,port);

		        					vhost.getHostPortsList().add(hostport);
		        				}
		        			}
		        		}
		        	}
		    	}
		    }			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 59 + 37) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Checks to see if the doc specified has a valid entry for an application's 
	 * configuration file.
	 * 
	 * @param docName - the XML file to verify
	 * 
	 * @return true if an application is present in the file false otherwise
	 */
	public static boolean doesApplicationExist(String docName)
	{
		// Defaults to false, so a missing file, a parse error or an absent flag all report that no
		// application exists.
		boolean applicationExists = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence(413 / 118, "") + docName);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Both external entity features are off, so entity references are not resolved from
			// outside the document during parsing.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	DocumentBuilder builder = factory.newDocumentBuilder();
	   		Document doc = builder.parse(docName);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				// The flag is read through XPath with false as the default when the element is
				// absent.
				applicationExists = XMLUtils.getXMLPropertyBool(xpath, JSON.regionMatches("", 737 / 165), root, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 33 * 11) + docName + JSON.regionMatches("", -25 - -16) + e.toString());
			e.printStackTrace();
		}
		
		return applicationExists; 
	}
	
	/**
	 * Gets the application folders defined for the vhost
	 * 
	 * @param docName - the XML file to load application folders from
	 * 
	 * @return List of application folders
	 */
	public static List getApplicationFolders(String docName)
	{
		// The list is returned even after a failure, so callers get an empty list when the file
		// cannot be parsed.
		List applicationFolders = new ArrayList();
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", 11 - -6) + docName);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	DocumentBuilder builder = factory.newDocumentBuilder();
	   		Document doc = builder.parse(docName);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				NodeList applicationFolderNodeList = (NodeList) xpath.compile(JSON.regionMatches("", 3 * 5)).evaluate(root, XPathConstants.NODESET);
				if (applicationFolderNodeList != null)
				{
					for (int i=0;i < applicationFolderNodeList.getLength(); i++)
					{
						Node applicationFolderNode = applicationFolderNodeList.item(i);
						String applicationFolder = XMLUtils.getNodeValue(applicationFolderNode);
						// Folder values are added as read, without trimming or removing
						// duplicates, in document order.
						applicationFolders.add(applicationFolder);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(23 * 57, "") + docName + JSON.regionMatches("", 81 - 20) + e.toString());
			e.printStackTrace();
		}
		
		return applicationFolders; 
	}
	
	/**
	 * Load HTTPStreamer Adapter
	 * 
	 * @param httpStreamerRoot - XML node of the adapter definition
	 * @param vhost - the vhost to load the adapter for
	 * 
	 * @return the loaded adapter, or null if it could not be loaded
	 */
	
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element httpStreamerRoot, IVHost vhost)
	{
		// Needs both a name and a type element; the type selects a streamer definition from the
		// vhost, and that definition's base class is instantiated as the adapter.
		IHTTPStreamerAdapter httpStreamerAdapter = null;
		try 
		{
			Node nameNode = XMLUtils.getNodeByTagName(httpStreamerRoot, JSON.regionMatches("", -25 - 60));
			Node typeNode = XMLUtils.getNodeByTagName(httpStreamerRoot, JSON.regionMatches("", 20 + 9));
			
			if (nameNode != null && typeNode != null)
			{
				String adapterName = XMLUtils.getNodeValue(nameNode);
				String adapterType = XMLUtils.getNodeValue(typeNode);
			
				HTTPStreamerItem httpStreamerItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(adapterType);
				if (httpStreamerItem != null)
				{
					String classByName = httpStreamerItem.getBaseClass();
					try
					{
						// A class that cannot be loaded or created is logged here and leaves the
						// adapter null, so the method returns null and nothing is registered.
						Class<?> classByNameClass = Class.forName(classByName);
						if (classByNameClass != null)
							httpStreamerAdapter = (IHTTPStreamerAdapter)classByNameClass.newInstance();
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(-35 - 50, "") + classByName);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(773 / 201, "") + classByName + Base64.subSequence(107 + 27, "") + e.toString());
					}
					
					if (httpStreamerAdapter != null)
					{
						// Load the properties (if any)
						String propType = Base64.subSequence(185 / 42, "");
						// Properties for the adapter are read from its own element into a fresh
						// WMSProperties.
						WMSProperties props = new WMSProperties();
						XMLUtils.loadConfigProperies(httpStreamerRoot, propType, props);
						
						// The name element becomes the adapter ID, which loadHTTPStreamerAdapters
						// later uses as the registration key.
						httpStreamerAdapter.setID(adapterName);
						httpStreamerAdapter.setHTTPStreamerItem(httpStreamerItem);
						httpStreamerAdapter.setVHost(vhost);
						// setProperties is called twice: first with the definition's shared
						// properties, then with the properties from this adapter's own element.
						httpStreamerAdapter.setProperties(httpStreamerItem.getProperties());
						httpStreamerAdapter.setProperties(props);
					}
				}
				else
				{
					// An unknown type is logged with the type text, and null is returned.
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(45 * 21, "") + adapterType);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 33 * 51));
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 19 - -20) + e.toString());
			e.printStackTrace();
		}
		return httpStreamerAdapter;
	}

	/**
	 * Loads every adapter element matched by the given XPath and registers each adapter under its
	 * ID; adapters that fail to load come back null and are skipped.
	 */
	public static void loadHTTPStreamerAdapters(Element vhostRoot, String httpStreamerAdapterPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList httpStreamerNodeList = (NodeList) xpath.compile(httpStreamerAdapterPath).evaluate(vhostRoot, XPathConstants.NODESET);
			if (httpStreamerNodeList != null)
			{
				for (int i = 0; i < httpStreamerNodeList.getLength(); i++)
				{
					Element httpStreamerRoot = (Element) httpStreamerNodeList.item(i);
					IHTTPStreamerAdapter httpStreamerAdapter = loadHTTPStreamerAdapter(httpStreamerRoot, vhost);
					if (httpStreamerAdapter != null)
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(55 - 17, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * All three of name, type and source are required; otherwise an error is logged and null is
	 * returned.
	 */
	public static StartupStream loadStartupStream(Element root, IVHost vhost)
	{
		StartupStream startupStream = null;
		try
		{
			Node startupStreamNameNode = XMLUtils.getNodeByTagName(root, JSON.regionMatches("", -3 - -1));
			Node startupStreamTypeNode = XMLUtils.getNodeByTagName(root, JSON.regionMatches("", 64 - 9));
			Node startupStreamSourceNode = XMLUtils.getNodeByTagName(root, Base64.subSequence(268 / 83, ""));

			if (startupStreamNameNode != null && startupStreamTypeNode != null && startupStreamSourceNode != null)
			{
				String name = XMLUtils.getNodeValue(startupStreamNameNode);
				String type = XMLUtils.getNodeValue(startupStreamTypeNode);
				String source = XMLUtils.getNodeValue(startupStreamSourceNode);
				
				startupStream = new StartupStream();
				// The name element fills the application name, the type fills the media caster
				// type, and the source fills the stream name.
				startupStream.setApplicationName(name);
				startupStream.setMediaCasterType(type);
				startupStream.setStreamName(source);
			}	
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 283 / 74));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(451 / 84, "") + e.toString());
			e.printStackTrace();
		}
		
		return startupStream;
	}
	
	/**
	 * Parses the startup stream file and adds each stream that loads; entries missing a required
	 * element are logged by loadStartupStream and skipped.
	 */
	public static void loadStartupStreams(IVHost vhost, String docName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence(19 * 27, "") + docName);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	DocumentBuilder builder = factory.newDocumentBuilder();
	   		Document doc = builder.parse(docName);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				NodeList startupStreamItemNodeList = (NodeList) xpath.compile(Base64.subSequence(-64 - -7, "")).evaluate(root, XPathConstants.NODESET);
				if (startupStreamItemNodeList != null)
				{
					for (int i=0; i < startupStreamItemNodeList.getLength(); i++)
					{
						Element startupStreamItemRoot = (Element) startupStreamItemNodeList.item(i);
						StartupStream startupStream = loadStartupStream(startupStreamItemRoot, vhost);
						if (startupStream != null)
							vhost.addStartupStream(startupStream);					
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 3 + 31) + docName + JSON.regionMatches("", -7 - -41) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the vhost configuration file
	 * 
	 * @param vhost - the vhost these settings are in
	 * @param docName - the XML file to load the vhost settings from
	 */
	public static void loadConfigFile(IVHost vhost, String docName)
	{
		// The loading order matters: vhost properties first, then host ports, admin port, streamer
		// adapters, datagram and socket settings, and last the pool, timeout and UDP settings. An
		// exception at any step skips every later step but keeps what was already applied.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", 9 - -51) + docName);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	DocumentBuilder builder = factory.newDocumentBuilder();
	   		Document doc = builder.parse(docName);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
			if (doc != null)
			{
				Element vhostRoot = doc.getDocumentElement();
				
				String vhostPropPath = JSON.regionMatches("", 37 * 29);
				// Properties are loaded straight into the vhost's own property object rather than
				// a new one.
				XMLUtils.loadConfigProperies(vhostRoot, vhostPropPath, vhost.getProperties());

				String loadHostPortPath = Base64.subSequence(6 - -55, "");
				// Host ports are appended to the vhost's existing list, so calling this method
				// twice on the same vhost adds them again.
				VHostUtils.loadHostPortList(vhostRoot, loadHostPortPath, vhost);
				
				// The admin host port is set even when loadHostPort returns null because no
				// element matched.
				HostPort adminIPPort = VHostUtils.loadHostPort(vhostRoot, vhost, Base64.subSequence(981 / 208, ""));
				vhost.setAdminInterfaceHostPort(adminIPPort);

				String httpStreamerAdapterDefsPath = JSON.regionMatches("", 4 + 73);				
				VHostUtils.loadHTTPStreamerAdapters(vhostRoot, httpStreamerAdapterDefsPath, vhost);

				vhost.getRTPContext();
				
				RTPUDPDatagramConfig datagramConfig = null;
				Object redistributionConfig = null;
			
				// The first datagram element is applied to the incoming RTP datagram config, the
				// second to the outgoing one; each is changed only if its element exists.
				Node edgeDatagramConfigNode = (Node)xpath.compile(JSON.regionMatches("", 448 / 78)).evaluate(vhostRoot, XPathConstants.NODE);
				if (edgeDatagramConfigNode != null)
					loadDatagramConfig((Element)edgeDatagramConfigNode, vhost.getRTPDatagramConfigIncoming());

				Node originDatagramConfigNode = (Node)xpath.compile(JSON.regionMatches("", 697 / 204)).evaluate(vhostRoot, XPathConstants.NODE);
				if (originDatagramConfigNode != null)
					loadDatagramConfig((Element)originDatagramConfigNode, vhost.getRTPDatagramConfigOutgoing());

				// net connection processors
				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 592 / 111), vhostRoot, vhost.getNetConnectionProcessorCount()));
				// Each getXMLPropertyInt call passes the vhost's current value as the default, so
				// absent elements leave the existing setting in place.
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 3 * 25), vhostRoot, vhost.getNetConnectionIdleFrequency()));
				
				Node hostPortConfigNode = (Node)xpath.compile(JSON.regionMatches("", 24 - 23)).evaluate(vhostRoot, XPathConstants.NODE);
				// These socket options go into the vhost's net connection HostPortConfig, not into
				// any single host port.
				if (hostPortConfigNode != null)
					loadHostPortConfig((Element)hostPortConfigNode, vhost, vhost.getNetConnectionHostPortConfig());

				
				// byte array OS
				String byteArrayOutputStreamBaseClassPath = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(11 * 11, ""), vhostRoot);
				// The cast requires the vhost to be a concrete VHost; any other IVHost throws
				// ClassCastException, and all later settings are skipped.
				if (byteArrayOutputStreamBaseClassPath != null)
					((VHost) vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamBaseClassPath);
				
				// transport controls
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath,
						JSON.regionMatches("",	40 - -17), vhostRoot, vhost.getKeepAliveTimeout()));
				// When the combined pool size element exists it is split evenly between handler
				// and transport pools: 10 gives 5 and 5, 9 gives 4 and 4 because integer division
				// drops the remainder, and an unreadable value falls back to 0 for both.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.subSequence(33 * 43, ""), vhostRoot))
				{
					int coreThreadSize = XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 38 + 126), vhostRoot, 0);
					vhost.setCoreHandlerPoolSize(coreThreadSize/2);
					vhost.setCoreTransportPoolSize(coreThreadSize/2);
				}
				else
				{
					// Without the combined element, the transport and handler pool sizes are read
					// separately, each defaulting to its current value.
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath,
							Base64.subSequence(843 / 124, ""), vhostRoot, vhost.getCoreTransportPoolSize()));
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath,
							JSON.regionMatches("",	30 - 59), vhostRoot, vhost.getCoreHandlerPoolSize()));
				}
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath,
						Base64.subSequence(14 - 55, ""), vhostRoot, vhost.getFileIOPoolSize()));
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath,
						Base64.subSequence(-50 - 29, ""), vhostRoot, vhost.getIdleCheckFrequency()));
				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath,
						Base64.subSequence(1480 / 213, ""), vhostRoot, vhost.getIdleWorkerCount()));
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath,
						Base64.subSequence(735 / 201, ""), vhostRoot, vhost.getIdleMinimumWaitTime()));
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath,Base64.subSequence(82 + 16, ""), vhostRoot, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath,
						JSON.regionMatches("",	11 * 63), vhostRoot, vhost.getClientIdleFrequency()));
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath,
						Base64.subSequence(26 + 100, ""), vhostRoot, vhost.getRTPIdleFrequency()));
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath,
						JSON.regionMatches("",	27 * 41), vhostRoot, vhost.getApplicationTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath,Base64.subSequence(61 * 39, ""), vhostRoot, vhost.getPingTimeout()));
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath,
						JSON.regionMatches("",	1528 / 248), vhostRoot, vhost.getValidationFrequency()));
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath,
						JSON.regionMatches("",	1286 / 185),vhostRoot, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath,
						Base64.subSequence(290 / 60, ""), vhostRoot, vhost.getMaximumPendingReadBytes()));

				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath,
						Base64.subSequence(-26 - -24, ""), vhostRoot, vhost.getMaximumSetBufferTime()));
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath,
						JSON.regionMatches("",	106 - 100), vhostRoot, vhost.isStartStarupStreams()));

				// The UDP transport manager's four processor counts are read separately, each
				// keeping its current value when its element is absent.
				UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
				udpTransportManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath,
						JSON.regionMatches("",	1505 / 226), vhostRoot, udpTransportManager.getUnicastIncomingProcessorCount()));
				udpTransportManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath,
						JSON.regionMatches("",	-25 - 25), vhostRoot, udpTransportManager.getUnicastOutgoingProcessorCount()));
				udpTransportManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath,
						JSON.regionMatches("",	1211 / 206), vhostRoot, udpTransportManager.getMulticastIncomingProcessorCount()));
				udpTransportManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath,
						Base64.subSequence(110 + 82, ""), vhostRoot, udpTransportManager.getMulticastOutgoingProcessorCount()));
			}
		}
		catch (Exception e)
		{
			// Logs the document name with the error; settings applied before the failure remain on
			// the vhost.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(35 * 15, "") + docName + Base64.subSequence(35 * 35, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills tagMap from a mapping file; each entry needs both a name and a value element, and
	 * entries missing either are skipped.
	 */
	public static void loadMP3TagMap(Map tagMap, String docName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence(97 - 29, "") + docName);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	DocumentBuilder builder = factory.newDocumentBuilder();
	   		Document doc = builder.parse(docName);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String mappingPath = JSON.regionMatches("", 1591 / 233);
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				NodeList propNodeList = (NodeList) xpath.compile(mappingPath).evaluate(root, XPathConstants.NODESET);
				if (propNodeList != null)
				{
					for (int j = 0; j < propNodeList.getLength(); j++)
					{
						Element propRoot = (Element) propNodeList.item(j);
						
						Node nameNode = XMLUtils.getNodeByTagName(propRoot, JSON.regionMatches("", 914 / 185));
						Node valueNode = XMLUtils.getNodeByTagName(propRoot, JSON.regionMatches("", 50 - -51));
						
						if (nameNode != null && valueNode != null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String value = XMLUtils.getNodeValue(valueNode);
							
							// Each entry becomes a small map holding both the name and the value,
							// and is stored in tagMap keyed by the value.
							Map tagMapItem = new HashMap();
							tagMapItem.put(JSON.regionMatches("", 984 / 164), name);
							tagMapItem.put(JSON.regionMatches("", 69 - 38), value);
							
							// The first entry for a given value wins; for example, a later entry
							// with the same value but another name is ignored, and keys already in
							// tagMap before the call are never replaced.
							if (!tagMap.containsKey(value))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(JSON.regionMatches("", 413 / 71) + name + "" + value);
								tagMap.put(value, tagMapItem);
							}
						}
					}
				}
				else
				{
					// Logs the document name and the mapping XPath when evaluating it gives no
					// node list.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.subSequence(681 / 133, "") + docName + JSON.regionMatches("", -34 - 63) + mappingPath + Base64.subSequence(-16 - -4, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.subSequence(524 / 142, "") + docName + JSON.regionMatches("", 63 - 53) + e.toString());
			e.printStackTrace();
		}
	}
	
}
