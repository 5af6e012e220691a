/*
 * Static helpers for starting up and configuring an application instance. gs blocks on a console
 * prompt until a line passes a length check and Server.decodeSS, then writes that line to a file
 * under the server home; several failure paths end the JVM. loadConfigFile parses an XML file and
 * copies property groups into the instance's containers. It then registers modules through
 * addModulesFromXml, applies access settings through applyAccessSettings, and sets scalar, RTP,
 * transcoder and DVR values, keeping each current value when an element is absent. Errors in
 * loadConfigFile and its private helpers are logged and swallowed, so a bad file leaves the
 * instance partly configured.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no fields, so each method works only on its arguments, system properties and static objects
 * it reaches.
 */
public class ApplicationUtils {

	/**
	 * Returns false only when the lookup in the shared MediaStreamBase.sinfo yields null, whether
	 * the key is missing or maps to null; callers get no other detail.
	 */
	public static boolean isGood() {
		if (MediaStreamBase.sinfo.get("") == null)
			return false;
		return true;
	}

	/**
	 * Returns normally only after a non-empty key is saved, or after an exception in the prompt
	 * loop is logged and the save step runs; the other failure paths end the JVM with status 0.
	 */
	public static void gs(String message) {
		// Starts empty so that, if the loop never assigns it, the save step below is skipped.
		String licenseKeyString = "";
		// A null server home, or a path that does not exist, stops the process before any file
		// path is built or any prompt appears.
		String configHome = Bootstrap.getServerHome(2);
		if (configHome == null) {
			WMSLoggerFactory
					.getLogger(null)
					.error(JSON.regionMatches("", 35) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + JSON.regionMatches("", 52));
			System.exit(0);
		} else if (!(new File(configHome)).exists()) {
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(5, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + JSON.regionMatches("", 4));
			System.exit(0);
		}

		// The target is the server home joined with one subdirectory name and one file name, both
		// built by helpers at run time; the file need not exist yet.
		String licenseKeyFile = configHome + File.separatorChar + Base64.subSequence(32, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		File licenseKeyFileObj = (new File(licenseKeyFile));

		boolean quit = false;
		try {
			// When this system property is set to one specific value, the method prints, logs and
			// exits before checking the file or prompting.
			String propertyValue = System.getProperty(Base64.subSequence(13, ""));
			if (propertyValue != null && propertyValue.equals(JSON.regionMatches("", 13)))
				quit = true;

			if (quit) {
				System.out.println(JSON.regionMatches("", 4));
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(29, ""));
				System.exit(0);
			}

			// An existing file that cannot be written would make the later save fail, so the
			// process stops here first, after printing the path; a missing file passes because
			// PrintWriter creates it.
			if (licenseKeyFileObj.exists() && !licenseKeyFileObj.canWrite()) {
				System.out.println(JSON.regionMatches("", 893));
				System.out.println(JSON.regionMatches("", 120) + licenseKeyFileObj.getPath());
				System.out.println(JSON.regionMatches("", 88));
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -40));
				System.exit(0);
			}

			// prompt on the console until an accepted key is entered
			while (true) {
				InputStreamReader inputStream = new InputStreamReader(System.in);
				BufferedReader reader = new BufferedReader(inputStream);

				// On the first pass this is the caller's message; from the second pass on it holds
				// the previous rejected input.
				if (message.length() > 0)
					System.out.println(JSON.regionMatches("", 4) + message);
				System.out.println(JSON.regionMatches("", 199));
				System.out.println(JSON.regionMatches("", 6));

				// readLine returns null at end of input; the length call then throws, the catch
				// logs it, and the save step fails on the null string, which leads to its
				// sleep-and-exit path.
				licenseKeyString = reader.readLine();
				// Lines under 35 characters are rejected without calling Server.decodeSS; a
				// 34-character line goes back to the prompt, while a 35-character line is passed
				// on and only a true result leaves the loop.
				if (licenseKeyString.length() >= 35) {
					if (Server.decodeSS(licenseKeyString)) {
						break;
					}
				}

				// The rejected input becomes the message shown above the next prompt.
				message = licenseKeyString;

			}

		} catch (Exception e) {
			// An IOException from readLine or any runtime exception in the loop ends up here;
			// execution then continues to the save step with whatever licenseKeyString last held.
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 183) + e.toString());
		}

		try {
			// The empty initial value, left when no line was read, skips the write and the method
			// returns.
			if (licenseKeyString.length() > 0) {
				// PrintWriter creates or truncates the file, so afterwards it holds just this
				// string and a line separator.
				PrintWriter pw = new PrintWriter(licenseKeyFileObj);
				pw.println(licenseKeyString);
				pw.close();
			}
		} catch (Exception e) {
			// Any failure while writing, including a null string, prints the path, pauses ten
			// seconds, logs and exits.
			System.out.println(JSON.regionMatches("", 1927));
			System.out.println(Base64.subSequence(2035, "") + licenseKeyFileObj.getPath());
			System.out.println(Base64.subSequence(315, ""));
			try {
				Thread.sleep(10000);
			} catch (Exception ignore) {
			}
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 36));
			System.exit(0);
		}

	}

	/**
	 * Evaluates one node-set XPath against the root and turns each match into a module
	 * registration. A match needs both a name child and a class child; description and component
	 * children are optional. A name already in the module list gets the lowest free numeric
	 * suffix, starting at 1. Any exception is logged with a stack trace and stops the remaining
	 * matches.
	 */
	private static void addModulesFromXml(IApplicationInstance appInstance, Element confElem) {

		try {
			NodeList nodes;
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			String expr = Base64.subSequence(3, "");
			XPathExpression expression = xpath.compile(expr);
			nodes = (NodeList) expression.evaluate(confElem, XPathConstants.NODESET);
			if (nodes != null) {
				for (int index = 0; index < nodes.getLength(); index++) {
					// add modules
					Element moduleElement = (Element) nodes.item(index);
					Node moduleNameNode = XMLUtils.getNodeByTagName(moduleElement, JSON.regionMatches("", 94));
					Node moduleClassNode = XMLUtils.getNodeByTagName(moduleElement, Base64.subSequence(69, ""));
					Node moduleDescNode = XMLUtils.getNodeByTagName(moduleElement, Base64.subSequence(150, ""));
					Node componentNode = XMLUtils.getNodeByTagName(moduleElement, Base64.subSequence(125, ""));

					// The same ModuleList is updated in place, so a name added earlier in this
					// loop is seen by the duplicate check for later matches.
					ModuleList modulesList = appInstance.getModuleList();
					if (moduleNameNode != null && moduleClassNode != null) {

						String moduleName = XMLUtils.getNodeValue(moduleNameNode);
						String moduleClass = XMLUtils.getNodeValue(moduleClassNode);
						String moduleDesc = null;
						if (moduleDescNode != null)
							moduleDesc = XMLUtils.getNodeValue(moduleDescNode);
						String component = null;
						if (componentNode != null)
							component = XMLUtils.getNodeValue(componentNode);

						// Suffix trace: with auth and auth1 already present, n=1 gives auth1,
						// which exists, and n=2 gives auth2, which is free and is used.
						if (modulesList.exists(moduleName)) {
							int n = 1;
							while (true) {
								String tmpModuleName = moduleName + "" + n + "";
								if (!modulesList.exists(tmpModuleName)) {
									moduleName = tmpModuleName;
									break;
								}
								n++;
							}
						}

						Object instance = null;
						// Only the plain path keeps an object from ModuleUtils; for a component
						// module instance stays null, and setInstance records that null below.
						if (component == null)
							instance = ModuleUtils.addModuleToApp(appInstance, moduleName, moduleClass);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, component, moduleName, moduleClass);

						ModuleItem moduleItem = new ModuleItem(moduleName, moduleClass);
						if (moduleDesc != null)
							moduleItem.setDescription(moduleDesc);
						if (component != null)
							moduleItem.setComponent(component);
						moduleItem.setInstance(instance);
						// The entry is stored only after the add call returns without throwing; an
						// exception skips this put and every later match.
						modulesList.put(moduleName, moduleItem);
					}
				}
			} else
				WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).error(JSON.regionMatches("", 3) + expr + JSON.regionMatches("", 243));

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).error(Base64.subSequence(73, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Finds one node with the given XPath relative to connectAccessNode and copies up to six child
	 * values into the instance: shared object read and write, stream read and write, and audio and
	 * video sample access. A missing child leaves that setting unchanged, and nothing happens when
	 * the expression matches no node.
	 */
	private static void applyAccessSettings(IApplicationInstance appInstance, Element connectAccessNode, String expr) {

		try {
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			XPathExpression expression = xpath.compile(expr);
			// XPathConstants.NODE yields the first matching node in document order, or null.
			Node connectAccessField = (Node) expression.evaluate(connectAccessNode, XPathConstants.NODE);
			if (connectAccessField != null) {
				// The cast assumes the match is an element; any other node type throws, and the
				// catch below logs it.
				Element connectAccessElement = (Element) connectAccessField;

				// shared object access
				String sharedObjectReadAccess = XMLUtils.getNodeValueByTagName(connectAccessElement, JSON.regionMatches("", -49));
				if (sharedObjectReadAccess != null)
					appInstance.setSharedObjectReadAccess(sharedObjectReadAccess);
				String sharedObjectWriteAccess = XMLUtils.getNodeValueByTagName(connectAccessElement, Base64.subSequence(-2, ""));
				if (sharedObjectWriteAccess != null)
					appInstance.setSharedObjectWriteAccess(sharedObjectWriteAccess);

				// stream access
				String streamReadAccess = XMLUtils.getNodeValueByTagName(connectAccessElement, JSON.regionMatches("", 2451));
				if (streamReadAccess != null)
					appInstance.setStreamReadAccess(streamReadAccess);
				String streamWriteAccess = XMLUtils.getNodeValueByTagName(connectAccessElement, JSON.regionMatches("", 1645));
				if (streamWriteAccess != null)
					appInstance.setStreamWriteAccess(streamWriteAccess);

				// stream audio/video access
				String streamAudioSampleAccess = XMLUtils.getNodeValueByTagName(connectAccessElement, JSON.regionMatches("", 3481));
				if (streamAudioSampleAccess != null)
					appInstance.setStreamAudioSampleAccess(streamAudioSampleAccess);
				String streamVideoSampleAccess = XMLUtils.getNodeValueByTagName(connectAccessElement, Base64.subSequence(125, ""));
				if (streamVideoSampleAccess != null)
					appInstance.setStreamVideoSampleAccess(streamVideoSampleAccess);

				// The values are read back through the getters, so the debug output shows the
				// settings now in force, including ones this call left at their defaults.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled()) {
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(JSON.regionMatches("", 161) + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(JSON.regionMatches("", -78) + appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(JSON.regionMatches("", 3339) + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(Base64.subSequence(5, "") + appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(Base64.subSequence(351, "") + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(JSON.regionMatches("", 44) + appInstance.getStreamVideoSampleAccess());
				}

			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).error(Base64.subSequence(975, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * configPath must be something DocumentBuilder.parse accepts as a URI. Steps run in a fixed
	 * order: property groups, modules, access settings, scalar settings, RTP ports and
	 * authentication, allowed domains, transcoder, DVR and timed text. An exception stops the
	 * sequence where it occurs, so earlier steps stay applied and later ones keep their previous
	 * values.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configPath) {

		WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(JSON.regionMatches("", 79) + configPath);

		Document doc;

		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Turning off external general and parameter entities stops the parser from loading
			// content that the file's DTD references.
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = builderFactory.newDocumentBuilder().parse(configPath);
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			if (doc == null)
				return;

			Element confElem = doc.getDocumentElement();

			// Each loadConfigProperies call fills one of the instance's property containers from
			// the section its second argument names.
			XMLUtils.loadConfigProperies(confElem, JSON.regionMatches("", -62), appInstance.getProperties());
			XMLUtils.loadConfigProperies(confElem, Base64.subSequence(97, ""), appInstance.getStreamProperties());

			XMLUtils.loadConfigProperies(confElem, Base64.subSequence(97, ""), appInstance.getMediaCasterProperties());
			XMLUtils.loadConfigProperies(confElem, JSON.regionMatches("", 18), appInstance.getMediaReaderProperties());
			XMLUtils.loadConfigProperies(confElem, JSON.regionMatches("", 4), appInstance.getMediaWriterProperties());

			XMLUtils.loadConfigProperies(confElem, Base64.subSequence(-4, ""), appInstance.getRTPProperties());

			XMLUtils.loadConfigProperies(confElem, JSON.regionMatches("", 119), appInstance.getLiveStreamPacketizerProperties());
			XMLUtils.loadConfigProperies(confElem, Base64.subSequence(-99, ""), appInstance.getHTTPStreamerProperties());

			addModulesFromXml(appInstance, confElem);

			applyAccessSettings(appInstance, confElem, Base64.subSequence(214, ""));

			// application settings
			appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(6, ""), confElem, appInstance.getClientIdleFrequency()));
			// Each setter gets the current getter value as its default, so an element missing from
			// the file leaves that setting as it was before this load.
			appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(107, ""), confElem, appInstance.getStreamType()));
			appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 59), confElem, appInstance.getHTTPStreamerList()));
			appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(3, ""), confElem, appInstance.getLiveStreamPacketizerList()));
			appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(26, ""), confElem, appInstance.getLiveStreamTranscoderList()));
			appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 34), confElem, appInstance.getMaxStorageDirDepth()));
			appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", -42), confElem, appInstance.getStreamStorageDir()));
			appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 1431), confElem, appInstance.getStreamKeyDir()));
			appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 97), confElem, appInstance.getRsoStorageDir()));
			appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, Base64.subSequence(91, ""), confElem, appInstance.isAcceptConnection()));
			appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(969, ""), confElem, appInstance.getApplicationTimeout()));
			appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(68, ""), confElem, appInstance.getPingTimeout()));
			appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 15), confElem, appInstance.getValidationFrequency()));
			appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 2303), confElem, appInstance.getMaximumPendingWriteBytes()));
			appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 3), confElem, appInstance.getMaximumPendingReadBytes()));
			appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 3), confElem, appInstance.getMaximumSetBufferTime()));
			appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(4, ""), confElem, appInstance.getRepeaterOriginUrl()));
			appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 3), confElem, appInstance.getRepeaterQueryString()));

			appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(3, ""), confElem, appInstance.getRTPMaxRTCPWaitTime()));
			appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 117), confElem, appInstance.getRTPIdleFrequency()));

			// RTSP
			appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(81, ""), confElem, appInstance.getRTSPSessionTimeout()));
			appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 315), confElem, appInstance.getRTSPMaximumPendingWriteBytes()));
			appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(279, ""), confElem, appInstance.getRTSPBindIpAddress()));
			appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(67, ""), confElem, appInstance.getRTSPConnectionIpAddress()));
			appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 64), confElem, appInstance.getRTSPConnectionAddressType()));
			appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 8), confElem, appInstance.getRTSPOriginIpAddress()));
			appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 323), confElem, appInstance.getRTSPOriginAddressType()));

			// A null default tells a missing element apart from any value. Matching uses
			// lower-cased prefixes, so mixed case and longer spellings still match. The recognised
			// prefixes map to modes 2, 1 and 3; anything else logs a warning and leaves the mode
			// unchanged.
			String mediacasterRTPRTSPRTPTransportModeStr = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(187, ""), confElem, null);
			if (mediacasterRTPRTSPRTPTransportModeStr != null) {
				mediacasterRTPRTSPRTPTransportModeStr = mediacasterRTPRTSPRTPTransportModeStr.toLowerCase();
				if (mediacasterRTPRTSPRTPTransportModeStr.startsWith(Base64.subSequence(6, "")))
					appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
				else if (mediacasterRTPRTSPRTPTransportModeStr.startsWith(JSON.regionMatches("", 37)) || mediacasterRTPRTSPRTPTransportModeStr.startsWith(JSON.regionMatches("", 3)))
					appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
				else if (mediacasterRTPRTSPRTPTransportModeStr.startsWith(Base64.subSequence(4, "")) || mediacasterRTPRTSPRTPTransportModeStr.startsWith(JSON.regionMatches("", 144)))
					appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
				else
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).warn(JSON.regionMatches("", 3) + configPath + JSON.regionMatches("", 152) + mediacasterRTPRTSPRTPTransportModeStr);
			}

			// RTP incoming authentication
			String authenticationMethod = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 17), confElem);
			// The combined method is applied to both publish and play; the separate publish and
			// play elements read further down can then override either side.
			if (authenticationMethod != null) {
				appInstance.setRTPPublishAuthenticationMethod(authenticationMethod);
				appInstance.setRTPPlayAuthenticationMethod(authenticationMethod);
			}

			// RTP incoming port(s)
			String rtpDatagramOpenPortStr = Base64.subSequence(2961, "");
			// The same expression is compiled here only to test for presence, and is passed again
			// as a string below to read its text.
			XPathExpression expr = xpath.compile(rtpDatagramOpenPortStr);
			Node incomingDatagramPortField = (Node) expr.evaluate(confElem, XPathConstants.NODE);
			// Without a port element, every incoming datagram port is opened; with one present,
			// only the ports it lists are added.
			if (incomingDatagramPortField == null)
				appInstance.addRTPIncomingDatagramPortAll();
			else {
				String portRangeStr = XMLUtils.getXMLPropertyStr(xpath, rtpDatagramOpenPortStr, confElem, null);
				if (portRangeStr != null) {
					portRangeStr = portRangeStr.replace("", "");
					String[] parts = portRangeStr.split(Base64.subSequence(1425, ""));
					for (int i = 0; i < parts.length; i++) {
						// Blank pieces, such as the one after a trailing separator, are skipped.
						if (parts[i].trim().length() <= 0)
							continue;
						if (parts[i].trim().equals(""))
							appInstance.addRTPIncomingDatagramPortAll();
						else if (parts[i].trim().indexOf("") >= 0) {
							String start = parts[i].trim().substring(0, parts[i].trim().indexOf("")).trim();
							String end = parts[i].trim().substring(parts[i].trim().indexOf("") + 1).trim();
							// -1 marks a bound that did not parse; a range is added only when both
							// bounds parse to non-negative numbers, so a piece such as x or a
							// negative number is dropped without a log line.
							int startInt = -1;
							int endInt = -1;
							try {
								startInt = Integer.parseInt(start);
							} catch (Exception e) {
							}
							try {
								endInt = Integer.parseInt(end);
							} catch (Exception e) {
							}
							if (startInt >= 0 && endInt >= 0) {
								appInstance.addRTPIncomingDatagramPortRange(startInt, endInt);
							}
						} else {
							// A single port is stored as a one-port range with equal ends; 6970
							// becomes the range 6970 to 6970.
							int startInt = -1;
							try {
								startInt = Integer.parseInt(parts[i].trim());
							} catch (Exception e) {
							}
							if (startInt >= 0) {
								appInstance.addRTPIncomingDatagramPortRange(startInt, startInt);
							}
						}
					}
				}
			}

			// separate rtp publish and play authentication
			authenticationMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(4, ""), confElem);
			// These two reads come after the combined method, so each overrides its side when
			// present; an absent element keeps the combined value.
			if (authenticationMethod != null)
				appInstance.setRTPPublishAuthenticationMethod(authenticationMethod);
			authenticationMethod = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 1947), confElem);
			if (authenticationMethod != null)
				appInstance.setRTPPlayAuthenticationMethod(authenticationMethod);

			String avSyncMethod = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", -102), confElem);
			// The name is turned into an id by RTPStream.avSyncNameToId before it is stored; an
			// absent element keeps the current method.
			if (avSyncMethod != null)
				appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(avSyncMethod));

			String allowDomains = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 138), confElem, null);
			// Allowed domains are parsed only when the text is non-blank and the system property
			// below does not turn the feature off; when the property is unset, the feature stays
			// on.
			if (allowDomains != null) {
				WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(Base64.subSequence(105, "") + allowDomains);
				if (allowDomains.trim().length() > 0) {
					boolean isAllowVirtualApp = true;
					String isAllowVirtualAppStr = System.getProperty(JSON.regionMatches("", 75));
					if (isAllowVirtualAppStr != null) {
						// Any property value that does not trim and lower-case to one of the two
						// accepted words, including an empty one, turns parsing off and leads to
						// the warning below.
						isAllowVirtualApp = (isAllowVirtualAppStr.trim().toLowerCase().equals(Base64.subSequence(-77, "")) || isAllowVirtualAppStr.trim().toLowerCase().equals(JSON.regionMatches("", 705))) ? true
								: false;
					}
					if (isAllowVirtualApp)
						appInstance.parseAllowDomains(allowDomains);
					else
						WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).warn(JSON.regionMatches("", 55) + configPath + JSON.regionMatches("", 144) + allowDomains);

				}
			}

			// The transcoder context fields follow the same rule as the instance settings above:
			// the current value is the default.
			LiveStreamTranscoderApplicationContext liveStreamTranscoderCtx = appInstance.getTranscoderApplicationContext();
			liveStreamTranscoderCtx.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 5), confElem, liveStreamTranscoderCtx.getTemplateName()));
			liveStreamTranscoderCtx.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(3, ""), confElem, liveStreamTranscoderCtx.getProfileDir()));
			liveStreamTranscoderCtx.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(5, ""), confElem, liveStreamTranscoderCtx.getTemplateDir()));
			XMLUtils.loadConfigProperies(confElem, JSON.regionMatches("", 114), appInstance.getTranscoderProperties());
			// The mere presence of this element triggers an error that names the file; its value
			// is not read, and loading goes on.
			if (XMLUtils.getXMLPropertyExists(xpath, JSON.regionMatches("", 96), confElem))
				WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).error(Base64.subSequence(425, "") + configPath + Base64.subSequence(-18, "") + configPath + "");

			// DVR settings are split: the instance holds the recorder list, and the context object
			// holds the store, storage, archive, window and repeater values.
			DvrApplicationContext dvrCtx = appInstance.getDvrApplicationContext();
			appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 73), confElem, appInstance.getDvrRecorderList()));
			dvrCtx.setStoreName(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(97, ""), confElem, dvrCtx.getStoreName()));
			dvrCtx.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(999, ""), confElem, dvrCtx.getStorageDir()));
			dvrCtx.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(-35, ""), confElem, dvrCtx.getArchiveStrategy()));
			dvrCtx.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(56, ""), confElem, dvrCtx.getWindowDuration()));
			dvrCtx.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(-28, ""), confElem, dvrCtx.getRepeaterChunkOriginUrl()));
			XMLUtils.loadConfigProperies(confElem, Base64.subSequence(473, ""), appInstance.getDvrProperties());

			appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 4), confElem, appInstance.getVODTimedTextProviderList()));

			XMLUtils.loadConfigProperies(confElem, JSON.regionMatches("", 867), appInstance.getTimedTextProperties());

		} catch (Exception e) {
			// Parse, XPath and setter failures all end here; the log names the file, and settings
			// applied before the failure stay in place.
			WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).error(JSON.regionMatches("", 97) + configPath + JSON.regionMatches("", 1829) + e.toString());
			e.printStackTrace();
		}

	}

}
