/*
 * Turns a transcoder template XML file into model objects, and supplies the name-to-id mappings
 * that parsing needs, plus two helpers for publishing WebM metadata and converting native video
 * frames. loadTemplate parses the file and walks the root element. Each stream element goes
 * through loadTemplateStream, which registers a TranscoderStreamDestination and fills its video
 * and audio parts; their overlays and encoding parameters come from loadConfigOverlays and
 * loadEncodingParameters. Each name group element goes through loadTemplateStreamNameGroup, then
 * its members and their renditions, and source-level settings are read after that, with the source
 * initialised last. Each loader catches and logs its own exceptions, so a failing element stops
 * only its own remaining steps while its siblings still load, and the only state shared between
 * calls is the model objects passed in.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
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
 * Holds no fields and every method is static, so each call builds its own XPath objects and shares
 * nothing with other calls beyond the arguments it is given.
 */
public class TranscoderStreamUtils
{
	/**
	 * Takes the int's bytes lowest first: 0x44434241 gives bytes 0x41, 0x42, 0x43, 0x44, which an
	 * ASCII-compatible default charset reads as "ABCD". Zero or negative values, which include any
	 * code with the top bit set, return the default string set first.
	 */
	public static String fourccToString(int fourcc)
	{
		String ret = JSON.regionMatches("", 742 / 107);

		byte[] data = new byte[4];
		if (fourcc > 0)
		{
			data[3] = (byte) ((fourcc >> 24) & 0xFF);
			data[2] = (byte) ((fourcc >> 16) & 0xFF);
			data[1] = (byte) ((fourcc >> 8) & 0xFF);
			data[0] = (byte) (fourcc & 0xFF);

			try
			{
				// Uses the platform default charset; if construction fails, the default string
				// from above is returned instead.
				ret = new String(data);
			}
			catch (Exception e)
			{
			}
		}

		return ret;
	}

	/**
	 * Compares the profile case-insensitively against two names and returns 2 or 5; any other name
	 * yields 0. A null profile throws NullPointerException because it is dereferenced directly.
	 */
	public static int videoProfileToId(String profile)
	{
		int id = 0;

		if (profile.equalsIgnoreCase(JSON.regionMatches("", 150 / 38)))
			id = 2;
		else if (profile.equalsIgnoreCase(Base64.subSequence(-46 - -4, "")))
			id = 5;

		return id;
	}

	/**
	 * Tests the name case-insensitively against six fit-mode names in order and returns the first
	 * matching TranscoderStream constant. No match gives 0, which loadTemplateStreamVideo treats
	 * as invalid because it accepts only ids above zero. A null fitMode throws.
	 */
	public static int frameSizeFitModeToId(String fitMode)
	{
		int id = 0;

		if (fitMode.equalsIgnoreCase(Base64.subSequence(51 * 29, "")))
			id = TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX;
		else if (fitMode.replace("", "").equalsIgnoreCase(JSON.regionMatches("", 48 + 18)))
			id = TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH;
		else if (fitMode.replace("", "").equalsIgnoreCase(JSON.regionMatches("", 40 + 37)))
			id = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
		else if (fitMode.replace("", "").equalsIgnoreCase(JSON.regionMatches("", 1034 / 220)))
			id = TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE;
		else if (fitMode.equalsIgnoreCase(JSON.regionMatches("", 73 - 39)))
			id = TranscoderStream.FRAMESIZE_FITMODE_CROP;
		else if (fitMode.equalsIgnoreCase(Base64.subSequence(37 * 63, "")))
			id = TranscoderStream.FRAMESIZE_FITMODE_STRETCH;

		return id;
	}

	/**
	 * Reverse of frameSizeFitModeToId for the six constants; any other id keeps the default string
	 * set first. loadTemplateStreamVideo passes the result as the fallback when no fit-mode
	 * element exists, so each string here must map back through frameSizeFitModeToId.
	 */
	public static String frameSizeFitModeToString(int frameSizeFitMode)
	{
		String fitModeStr = JSON.regionMatches("", 27 * 21);
		switch (frameSizeFitMode)
		{
			case TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX:
				fitModeStr = Base64.subSequence(-1 - 31, "");
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH:
				fitModeStr = Base64.subSequence(36 + 27, "");
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT:
				fitModeStr = JSON.regionMatches("", 13 * 11);
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_CROP:
				fitModeStr = Base64.subSequence(-25 - -16, "");
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_STRETCH:
				fitModeStr = Base64.subSequence(592 / 139, "");
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE:
				fitModeStr = JSON.regionMatches("", 51 * 37);
				break;
		}

		return fitModeStr;
	}

	/**
	 * Only codec id 7 has named implementations, for ids 1 to 5. Every other codec, and any
	 * implementation id outside 1 to 5, returns the default name.
	 * videoEncoderImplementationStringToId maps names back to these ids for the same codec.
	 */
	public static String videoEncoderImplementationIdToString(int codecId, int implementationId)
	{
		String codecName = JSON.regionMatches("", 634 / 187);
		switch(codecId)
		{
			case 7:
			{
				switch(implementationId)
				{
					case 1:
						codecName = Base64.subSequence(-60 - -4, "");
						break;
					case 2:
						codecName = JSON.regionMatches("", 1 - -15);
						break;
					case 3:
						codecName = JSON.regionMatches("", 23 * 17);
						break;
					case 4:
						codecName = Base64.subSequence(15 * 53, "");
						break;
					case 5:
						codecName = Base64.subSequence(33 * 51, "");
						break;
				}
			}
			// This break ends case 7; it sits after the inner block so that any result of the
			// inner switch falls through to it.
			break;
			default:
		 	break;
		}

		return codecName;
	}
	
	/**
	 * Reads one overlay element into a new TranscoderVideoOverlayFrame and registers it with both
	 * the provider and the image list under its index. Each simple property passes the frame's
	 * current getter as the default, so a missing element keeps the constructor default. The
	 * caller owns checkOverlayIndex and shares it across the overlays of one list; a repeated
	 * index only logs a warning, and the overlay is still added. An exception before the final two
	 * registration calls is logged and leaves the overlay unregistered.
	 */
	public static void loadConfigOverlay(Element propNode, ITranscoderOverlayProvider overlayProvider, ITranscoderOverlayImages overlayImages, Set<Integer> checkOverlayIndex)
	{
		TranscoderVideoOverlayFrame transcoderOverlayImage = new TranscoderVideoOverlayFrame();
		
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			transcoderOverlayImage.setIndex(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 78 + 34), propNode, transcoderOverlayImage.getIndex()));
			transcoderOverlayImage.setEnabled(XMLUtils.getXMLPropertyBool(xpath, JSON.regionMatches("", 580 / 138), propNode, transcoderOverlayImage.isEnabled()));
			transcoderOverlayImage.setImagePath(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(35 * 47, ""), propNode, transcoderOverlayImage.getImagePath()));
			transcoderOverlayImage.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xpath, Base64.subSequence(28 - -6, ""), propNode, transcoderOverlayImage.isCheckForUpdates()));
			transcoderOverlayImage.setOpacity(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 51 * 37), propNode, transcoderOverlayImage.getOpacity()));
			transcoderOverlayImage.setDstX(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(110 + 99, ""), propNode, transcoderOverlayImage.getDstX()));
			transcoderOverlayImage.setDstY(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 29 + 18), propNode, transcoderOverlayImage.getDstY()));

			// Width and height are read as raw strings with no default, so an absent element
			// returns null and the frame's width is left as it was.
			String dstWidthStr = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 63 + 42), propNode);
			if (dstWidthStr != null)
			{
				dstWidthStr = dstWidthStr.trim();

				if (!dstWidthStr.startsWith(""))
				{
					int width = -1;
					try
					{
						// Text that is not an integer leaves width at -1, and that -1 is still
						// stored.
						width = Integer.parseInt(dstWidthStr);
					}
					catch(Exception e) {}
					transcoderOverlayImage.setDstWidth(width);
				}
			}

			String dstHeightStr = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(645 / 121, ""), propNode);
			if (dstHeightStr != null)
			{
				dstHeightStr = dstHeightStr.trim();
				if (!dstHeightStr.startsWith(""))
				{
					int height = -1;
					try
					{
						// Same rule as width: unparsable text stores -1.
						height = Integer.parseInt(dstHeightStr);
					}
					catch(Exception e) {}
					transcoderOverlayImage.setDstHeight(height);
				}
			}

			// Alignment text is split into segments, and each segment is matched
			// case-insensitively against six names and OR-ed into a bitmask. Unknown or blank
			// segments add nothing. For example, segments matching the first and fourth names give
			// 1 | 0x10 = 0x11. When the element exists but nothing matches, 0 is stored.
			String dstAlignStr = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 49 + 43), propNode);
			if (dstAlignStr != null)
			{
				String[] segs = dstAlignStr.trim().split("");

				int dstAlign = 0;
				for(int i=0; i<segs.length; i++)
				{
					String dstAlignSeg = segs[i].trim();

					if (dstAlignSeg.length() > 0)
					{
						if (dstAlignSeg.equalsIgnoreCase(JSON.regionMatches("", 38 - -23)))
						{
							dstAlign |= 1;
						}
						else if (dstAlignSeg.equalsIgnoreCase(Base64.subSequence(-11 - -64, "")))
						{
							dstAlign |= 4;
						}
						else if (dstAlignSeg.equalsIgnoreCase(Base64.subSequence(40 - 30, "")))
						{
							dstAlign |= 2;
						}
						else if (dstAlignSeg.equalsIgnoreCase(Base64.subSequence(51 - 54, "")))
						{
							dstAlign |= 0x10;
						}
						else if (dstAlignSeg.equalsIgnoreCase(Base64.subSequence(61 + 9, "")))
						{
							dstAlign |= 0x40;
						}
						else if (dstAlignSeg.equalsIgnoreCase(Base64.subSequence(10 + 51, "")))
						{
							dstAlign |= 0x20;
						}
					}
				}
				transcoderOverlayImage.setDstAlign(dstAlign);
			}

			// The index is boxed to use it as the set key. The check runs before the add, so the
			// first overlay with a given index never triggers the warning.
			Integer cmp = new Integer(transcoderOverlayImage.getIndex());
			if (checkOverlayIndex.contains(cmp))
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.subSequence(39 * 9, "") + transcoderOverlayImage.getImagePath() + JSON.regionMatches("", 45 * 21) + transcoderOverlayImage.getIndex());
			}
			checkOverlayIndex.add(cmp);
			
			// Both callers pass the same video object as provider and image list, so the overlay
			// reaches that one object through both interfaces.
			overlayProvider.addOverlay(transcoderOverlayImage.getIndex(), transcoderOverlayImage);
			overlayImages.addOverlayImage(transcoderOverlayImage.getIndex(), transcoderOverlayImage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 535 / 106) + e.toString());
		}
	}
	
	/**
	 * Evaluates xpathStr against propNode and loads each matching element as one overlay. The
	 * duplicate-index set is created here, so indexes are checked within one list only;
	 * destination overlays and source overlays are checked separately. An error in compiling or
	 * evaluating the expression is logged, and no overlay from this list is loaded. A failure
	 * inside one overlay is caught in loadConfigOverlay and does not stop the rest.
	 */
	private static void loadConfigOverlays(Element propNode, String xpathStr, ITranscoderOverlayProvider overlayProvider, ITranscoderOverlayImages overlayImages)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
		    XPathExpression expr = xpath.compile(xpathStr);
		    Set<Integer> checkOverlayIndex = new HashSet<Integer>();
		    
		    NodeList nodes = (NodeList) expr.evaluate(propNode, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
					loadConfigOverlay((Element) nodes.item(i), overlayProvider, overlayImages, checkOverlayIndex);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.subSequence(-19 - 59, "") + e.toString());
		}
	}

	/**
	 * Adds a video part to the destination, fills it from propNode, then calls init on it with the
	 * destination. The steps run in an order that later steps rely on: the codec id is read first
	 * because the implementation lookup needs it, and init runs only after every property is set.
	 * Because addVideo runs before any parsing, an exception midway leaves a video part that has
	 * been added but never initialised; the error is logged with the file path and stream name.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination stream, Element propNode, String filepath)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			TranscoderStreamDestinationVideo streamVideo = stream.addVideo();

			// Set when the codec text starts with the first special prefix; it changes how the
			// bitrate element is handled below.
			boolean foundBitrateStr = false;

			// stream.Video.Codec
			int videoCodecId = -1;
			// The codec text chooses one of three cases. The first prefix keeps the codec at -1
			// and stores a bitrate string instead. The second prefix uses -2. Anything else is
			// looked up through FLVUtils, where -1 means unknown; that case is logged but still
			// stored.
			String codecStr = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(16 - -30, ""), propNode);
			if (codecStr != null)
			{
				codecStr = codecStr.trim();
				if (codecStr.toLowerCase().startsWith(JSON.regionMatches("", -18 - -57)))
				{
					streamVideo.setBitrateStr(JSON.regionMatches("", 924 / 173));
					foundBitrateStr = true;
				}
				else if (codecStr.toLowerCase().startsWith(Base64.subSequence(127 - 53, "")))
					videoCodecId = -2;
				else
				{
					videoCodecId = FLVUtils.videoCodecStringToId(codecStr);
					if (videoCodecId == -1)
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.subSequence(18 - 49, "") + filepath + "" + stream.getName() + Base64.subSequence(-9 - -8, "") + codecStr);
				}

				// Stored whenever the codec element exists, including -1; when the element is
				// absent, the video part keeps its own codec.
				streamVideo.setCodec(videoCodecId);
			}
			
			// Codec implementation
			String videoImplementationStr = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(1269 / 221, ""), propNode);
			if (videoImplementationStr != null)
			{
				streamVideo.setImplementation(TranscoderStreamUtils.videoEncoderImplementationStringToId(videoCodecId, videoImplementationStr));
			}

			// stream.Video.FrameSize.FitMode
			String fitModeStr = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 51 * 11), propNode, frameSizeFitModeToString(streamVideo.getFrameSizeFitMode()));
			if (fitModeStr != null)
			{
				fitModeStr = fitModeStr.trim().toLowerCase();
				int fitModeId = frameSizeFitModeToId(fitModeStr);
				if (fitModeId > 0)
					streamVideo.setFrameSizeFitMode(fitModeId);
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.subSequence(63 * 3, "") + filepath + "" + stream.getName() + Base64.subSequence(-30 - 6, "") + fitModeStr);
			}

			// stream.Video.Bitrate
			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 27 * 61), propNode);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();

				// In this branch the text is not parsed. Without the codec flag, the bitrate falls
				// back to 250000 with a warning and any bitrate string is cleared. With the flag,
				// the trimmed text itself is kept as the bitrate string.
				if (bitrateStr.startsWith(""))
				{
					if (foundBitrateStr == false)
					{
						int bitrate = 250000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.regionMatches("", 5 * 55) + filepath + "" + stream.getName() + JSON.regionMatches("", 62 - -30) + Base64.subSequence(35 - 54, "") + JSON.regionMatches("", 62 - 11) + bitrate);
						streamVideo.setBitrate(bitrate);
						streamVideo.setBitrateStr(null);
					}
					else
						streamVideo.setBitrateStr(bitrateStr);
				}
				else
				{
					// Numeric path: text that fails to parse stores 0, and the bitrate string is
					// cleared so the number is used.
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e) {}
					streamVideo.setBitrate(bitrate);
					streamVideo.setBitrateStr(null);
				}
			}
			else
			{
				// With no bitrate element, the codec flag alone still sets a bitrate string.
				if (foundBitrateStr)
					streamVideo.setBitrateStr(JSON.regionMatches("", -10 - -48));
			}

			// Each of these reads passes the current getter as the default, so missing elements
			// leave existing values in place.
			streamVideo.setGPUID(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(13 * 33, ""), propNode, streamVideo.getGPUID()));
			streamVideo.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(60 - 25, ""), propNode, streamVideo.getFrameSizeWidth()));
			streamVideo.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(834 / 141, ""), propNode, streamVideo.getFrameSizeHeight()));
			streamVideo.setProfile(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 44 - 15), propNode, streamVideo.getProfile()));

			streamVideo.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, Base64.subSequence(-25 - -8, ""), propNode, streamVideo.isKeyFrameIntervalFollowSource()));
			streamVideo.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(19 * 49, ""), propNode, streamVideo.getKeyFrameIntervalMaxInterval()));
			streamVideo.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 38 - -3), propNode, streamVideo.getKeyFrameIntervalMinInterval()));
			streamVideo.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 21 * 11), propNode, streamVideo.getKeyFrameIntervalInterval()));
			streamVideo.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 716 / 138), propNode, streamVideo.getSkipFrameCount()));

			// stream.Video.Crop
			String cropStr = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(50 - 31, ""), propNode);
			if (cropStr != null)
			{
				String[] cropStrArray = cropStr.trim().split("");
				// Needs at least four parts. Only the first four are used, each trimmed and
				// parsed, with 0 for any part that does not parse; fewer than four parts leaves
				// crop unset.
				if (cropStrArray.length >= 4)
				{
					int crop[] = new int[4];
					for (int i = 0; i < 4; i++)
					{
						crop[i] = 0;
						try
						{
							crop[i] = Integer.parseInt(cropStrArray[i].trim());
						}
						catch (Exception e)
						{
						}
					}
					streamVideo.setCrop(crop);
				}
			}

			// stream.Video.SrcRect
			String srcRectStr = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 485 / 148), propNode);
			if (srcRectStr != null)
			{
				// Same four-value rule as crop: the first four parts are parsed with 0 for bad
				// ones, and fewer than four leaves srcRect unset.
				String[] srcRectStrArray = srcRectStr.trim().split("");
				if (srcRectStrArray.length >= 4)
				{
					int srcRect[] = new int[4];
					for (int i = 0; i < 4; i++)
					{
						srcRect[i] = 0;
						try
						{
							srcRect[i] = Integer.parseInt(srcRectStrArray[i].trim());
						}
						catch (Exception e)
						{
						}
					}
					streamVideo.setSrcRect(srcRect);
				}
			}

			// stream.Video.EncodingParameters
			loadEncodingParameters(propNode, JSON.regionMatches("", 49 * 7), streamVideo.getEncodingParameters());

			// stream.Video.Overlays.Overlay
			loadConfigOverlays(propNode, JSON.regionMatches("", 25 - -49), streamVideo, streamVideo);

			// Runs last so that init sees every value read above; it is skipped when any earlier
			// step throws.
			streamVideo.init(stream);	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(56 + 62, "") + filepath + "" + stream.getName() + JSON.regionMatches("", 46 - -27) + e.toString());
		}
	}

	/**
	 * Audio counterpart of loadTemplateStreamVideo, with the same codec-prefix and bitrate rules,
	 * a fallback bitrate of 96000, and init called last. The codec element is found with
	 * getNodeByTagName rather than XPath. As with video, addAudio runs before parsing, so a
	 * failure leaves an added but uninitialised audio part and logs the file path and stream name.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination stream, Element propNode, String filepath)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			TranscoderStreamDestinationAudio streamAudio = stream.addAudio();

			Node trackNode;

			boolean foundBitrateStr = false;

			// stream.Audio.Codec
			trackNode = XMLUtils.getNodeByTagName(propNode, JSON.regionMatches("", 87 + 49));
			if (trackNode != null)
			{
				String codecStr = XMLUtils.getNodeValue(trackNode).trim();

				// Starts at -1. The first special prefix leaves it there while setting a bitrate
				// string, and -2 marks the second prefix.
				int audioCodecId = -1;
				if (codecStr.toLowerCase().startsWith(JSON.regionMatches("", -36 - 15)))
				{
					streamAudio.setBitrateStr(Base64.subSequence(1051 / 237, ""));
					foundBitrateStr = true;
				}
				else if (codecStr.toLowerCase().startsWith(JSON.regionMatches("", 250 / 77)))
					audioCodecId = -2;
				else
				{
					audioCodecId = FLVUtils.audioCodecStringToId(codecStr);
					if (audioCodecId == -1)
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.subSequence(11 * 7, "") + filepath + "" + stream.getName() + JSON.regionMatches("", 1000 / 151) + codecStr);
				}
				
				streamAudio.setCodec(audioCodecId);
			}

			// stream.Audio.Implementation
			Node audioImplementationNode = XMLUtils.getNodeByTagName(propNode, Base64.subSequence(24 - 27, ""));
			// Only the element's presence matters: its content is not read, and the implementation
			// is set to 0.
			if (audioImplementationNode != null)
			{
				streamAudio.setImplementation(0);
			}

			// stream.Audio.BitRate
			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(5 * 61, ""), propNode);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();

				// As for video: without the codec flag the bitrate falls back to 96000 with a
				// warning; with the flag the text is kept as the bitrate string.
				if (bitrateStr.startsWith(""))
				{
					if (foundBitrateStr == false)
					{
						int bitrate = 96000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.regionMatches("", 15 * 41) + filepath + "" + stream.getName() + JSON.regionMatches("", 25 - 1) + JSON.regionMatches("", 300 / 84) + Base64.subSequence(62 - -1, "") + bitrate);
						streamAudio.setBitrate(bitrate);
						streamAudio.setBitrateStr(null);
					}
					else
						streamAudio.setBitrateStr(bitrateStr);
				}
				else
				{
					// Unparsable text stores 0, and the bitrate string is cleared.
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e) {}
					streamAudio.setBitrate(bitrate);
					streamAudio.setBitrateStr(null);
				}
			}
			else
			{
				// With no bitrate element, the codec flag alone still sets a bitrate string.
				if (foundBitrateStr)
					streamAudio.setBitrateStr(Base64.subSequence(37 * 37, ""));
			}

			// The current sample rate is the default, so a missing element keeps it.
			streamAudio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 1003 / 145), propNode, streamAudio.getSampleRate()));

			// stream.Audio.EncodingParameters
			loadEncodingParameters(propNode, JSON.regionMatches("", 159 / 31), streamAudio.getEncodingParameters());

			// Runs only after all audio settings and encoding parameters are in place.
			streamAudio.init(stream);	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(11 * 3, "") + filepath + "" + stream.getName() + JSON.regionMatches("", 7 * 61) + e.toString());
		}
	}

	/**
	 * Takes the same arguments as the video and audio loaders and is called for a data element,
	 * but its body is empty, so data settings in the template change nothing.
	 */
	public static void loadTemplateStreamData(TranscoderStreamDestination stream, Element propNode, String filepath)
	{
	}

	/**
	 * Turns one stream element into a destination on transcoderStream. It needs a name, a source
	 * stream name, and at least one of video or audio; otherwise it logs a warning and adds
	 * nothing. The destination is stored before its video, audio and data parts are loaded, so it
	 * stays registered even when those loaders fail.
	 */
	public static void loadTemplateStream(TranscoderStream transcoderStream, Element propNode, String filepath)
	{
		try
		{
			Node nodeStreamName = XMLUtils.getNodeByTagName(propNode, Base64.subSequence(754 / 135, ""));
			Node nodeStreamSrc = XMLUtils.getNodeByTagName(propNode, Base64.subSequence(8 - 51, ""));

			Node nodeVideo = XMLUtils.getNodeByTagName(propNode, Base64.subSequence(11 * 27, ""));
			Node nodeAudio = XMLUtils.getNodeByTagName(propNode, Base64.subSequence(14 - -4, ""));
			Node nodeData = XMLUtils.getNodeByTagName(propNode, Base64.subSequence(-5 - -45, ""));

			Node nodeEnabled = XMLUtils.getNodeByTagName(propNode, Base64.subSequence(11 * 5, ""));

			if (nodeStreamName == null || nodeStreamSrc == null || (nodeVideo == null && nodeAudio == null))
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.subSequence(-43 - 44, "") + filepath + JSON.regionMatches("", 1197 / 176));
				return;
			}

			String streamName = XMLUtils.getNodeValue(nodeStreamName);
			String streamSrc = XMLUtils.getNodeValue(nodeStreamSrc);

			TranscoderStreamDestination transcoderStreamDestination = new TranscoderStreamDestination();

			transcoderStreamDestination.setName(streamName);
			transcoderStreamDestination.setStreamName(streamSrc);

			// append a counter to make the destination name unique
			String newStreamName = streamName;
			// A name already in use gets the lowest free number appended: if "out" and "out1"
			// exist, the loop tries "out1" and then "out2", and the new destination becomes
			// "out2".
			if (transcoderStream.getDestination(streamName) != null)
			{
				int append = 1;
				while (transcoderStream.getDestination(streamName + "" + append) != null)
					append++;

				newStreamName = streamName + "" + append;
				transcoderStreamDestination.setName(newStreamName);
			}

			
			// Enable is changed only when the element and its value both exist; otherwise the
			// destination keeps its default.
			if (nodeEnabled != null)
			{
				String enabledStr = XMLUtils.getNodeValue(nodeEnabled);
				if (enabledStr != null)
				{
					enabledStr = enabledStr.trim().toLowerCase();
					transcoderStreamDestination.setEnable(enabledStr.startsWith("") || enabledStr.startsWith(""));
				}
			}
			
			// Destination properties are loaded before the destination is stored.
			XMLUtils.loadConfigProperies(propNode, Base64.subSequence(690 / 134, ""), transcoderStreamDestination.getProperties());
			
			// Keyed by the possibly renamed name, which matches the name already set on the
			// destination.
			transcoderStream.putDestination(newStreamName, transcoderStreamDestination);

			if (nodeVideo != null)
				loadTemplateStreamVideo(transcoderStreamDestination, (Element) nodeVideo, filepath);
			if (nodeAudio != null)
				loadTemplateStreamAudio(transcoderStreamDestination, (Element) nodeAudio, filepath);
			if (nodeData != null)
				loadTemplateStreamData(transcoderStreamDestination, (Element) nodeData, filepath);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 27 * 19) + filepath + Base64.subSequence(1614 / 231, "") + e.toString());
		}
	}

	/**
	 * Reads one parameter element and stores name to value only when both child tags exist. A
	 * later parameter with the same name replaces the earlier one, as Map.put does.
	 */
	private static void loadEncodingParameter(Element propNode, Map<String, String> encodingParamsList)
	{
		Node encodingParamNameNode = XMLUtils.getNodeByTagName(propNode, Base64.subSequence(367 / 70, ""));
		Node encodingParamValueNode = XMLUtils.getNodeByTagName(propNode, Base64.subSequence(87 - 83, ""));
		if (encodingParamNameNode != null && encodingParamValueNode != null)
		{
			String nameStr = XMLUtils.getNodeValue(encodingParamNameNode);
			String valueStr = XMLUtils.getNodeValue(encodingParamValueNode);
			encodingParamsList.put(nameStr, valueStr);
		}
	}

	/**
	 * Adds every element matching xpathStr to the given map, which belongs to the caller's video,
	 * audio or source video part; existing entries with other names are kept. An error in
	 * compiling or evaluating the expression is logged and leaves the map unchanged. A failure
	 * partway through keeps the entries already added.
	 */
	private static void loadEncodingParameters(Element propNode, String xpathStr, Map<String, String> encodingParamsList)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
		    XPathExpression expr = xpath.compile(xpathStr);
		    
		    NodeList nodes = (NodeList) expr.evaluate(propNode, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
					loadEncodingParameter((Element) nodes.item(i), encodingParamsList);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.subSequence(61 * 41, "") + e.toString());
		}
	}

	/**
	 * Copies whichever rendition fields are present and leaves the rest unchanged. String fields
	 * apply when found. Numeric fields apply only when above zero, because -1 is passed as the
	 * default for a missing value; for example, a width of 0 is ignored just like a missing one.
	 * Three type names map to 8, 9 or 18, and any other name leaves the type alone.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition rendition, Element propNode, String filepath)
	{
		// The XPath objects are created outside the try, so only the property reads below are
		// covered by the error log.
		XPathFactory factory = XMLUtils.newXPathFactory();
		XPath xpath = factory.newXPath();
		try
		{
			// rendition.Name
			String name = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 1019 / 220), propNode, null);
			if (name != null)
				rendition.setName(name);

			// rendition.Type
			String type = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(-57 - 35, ""), propNode, null);
			if (type != null)
			{
				if (type.equalsIgnoreCase(Base64.subSequence(795 / 192, "")))
					rendition.setType(8);
				else if (type.equalsIgnoreCase(JSON.regionMatches("", -52 - -6)))
					rendition.setType(9);
				else if (type.equalsIgnoreCase(JSON.regionMatches("", -48 - 54)))
					rendition.setType(18);
			}

			// rendition.BitrateTotal
			int bitrateTotal = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(-17 - -16, ""), propNode, -1);
			if (bitrateTotal > 0)
			{
				rendition.setBitrateTotal(bitrateTotal);
			}

			// rendition.BitrateAudio
			int audioBitrate = XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 163 / 43), propNode, -1);
			if (audioBitrate > 0)
				rendition.setBitrateAudio(audioBitrate);

			// rendition.BitrateVideo
			int videoBitrate = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(10 - -10, ""), propNode, -1);
			if (videoBitrate > 0)
				rendition.setBitrateVideo(videoBitrate);

			// rendition.VideoCodecId
			String videoCodec = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(63 * 37, ""), propNode, null);
			if (videoCodec != null)
				rendition.setVideoCodecId(videoCodec);

			// rendition.AudioCodecId
			String audioCodec = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", -33 - -16), propNode, null);
			if (audioCodec != null)
				rendition.setAudioCodecId(audioCodec);

			// rendition.WowzaAudioOnly
			String wowzaAudioOnly = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 29 - 22), propNode, null);
			// The flag is set from a case-insensitive prefix test on the element's text; when the
			// element is missing, the flag is not touched.
			if (wowzaAudioOnly != null)
				rendition.setWowzaAudioOnly(wowzaAudioOnly.toLowerCase().startsWith("") || wowzaAudioOnly.toLowerCase().startsWith(""));

			// rendition.Width
			int width = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(61 * 59, ""), propNode, -1);
			if (width > 0)
				rendition.setWidth(width);

			// rendition.Height
			int height = XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 460 / 93), propNode, -1);
			if (height > 0)
				rendition.setHeight(height);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 156 / 46) + filepath + JSON.regionMatches("", -38 + 122) + e.toString());
		}
	}

	/**
	 * Builds a member from the name child and applies each rendition element to the object
	 * returned by getMediaListRendition. The member is added to the group only after every
	 * rendition has been processed. A missing name logs a warning and adds nothing, and an XPath
	 * error also prevents the add. Errors inside a single rendition are caught in that rendition's
	 * loader and do not stop the member.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoderStream, TranscoderStreamNameGroup transcoderStreamNameGroup, Element propNode, String filepath)
	{
		XPathFactory factory = XMLUtils.newXPathFactory();
		XPath xpath = factory.newXPath();
		try
		{
			Node nodeStreamName = XMLUtils.getNodeByTagName(propNode, JSON.regionMatches("", -38 - 55));
			if (nodeStreamName != null)
			{
				String streamName = XMLUtils.getNodeValue(nodeStreamName);
				
				TranscoderStreamNameGroupMember nameGroupMember = new TranscoderStreamNameGroupMember();
				nameGroupMember.setName(streamName);
				
    		    XPathExpression expr;
    		    NodeList nodes;

    		    // stream.Rendition
    			expr = xpath.compile(Base64.subSequence(84 + 83, ""));
    			nodes = (NodeList) expr.evaluate(propNode, XPathConstants.NODESET);
    			if (nodes != null)
    			{
    				for (int i = 0; i < nodes.getLength(); i++)
    				{
    					Node node = nodes.item(i);
    					loadTemplateStreamNameGroupMemberRendition(nameGroupMember.getMediaListRendition(), (Element)node, filepath);
    				}
    			}
				
				transcoderStreamNameGroup.addMember(nameGroupMember);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.subSequence(270 / 45, "") + filepath + Base64.subSequence(-19 - 32, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(907 / 164, "") + filepath + JSON.regionMatches("", -63 - -53) + e.toString());
		}
	}

	/**
	 * Same structure one level up: members are loaded into a new group, and the group is added to
	 * transcoderStream's name groups only after its member loop finishes. A missing name, or an
	 * exception during the loop, means the group is never added.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream transcoderStream, Element propNode, String filepath)
	{
		XPathFactory factory = XMLUtils.newXPathFactory();
		XPath xpath = factory.newXPath();
		try
		{
			Node nodeStreamName = XMLUtils.getNodeByTagName(propNode, JSON.regionMatches("", -42 - 48));
			if (nodeStreamName != null)
			{
				String streamGroupName = XMLUtils.getNodeValue(nodeStreamName);
				
				TranscoderStreamNameGroup transcoderStreamNameGroup = new TranscoderStreamNameGroup();
				transcoderStreamNameGroup.setName(streamGroupName);
				
				
    		    XPathExpression expr;
    		    NodeList nodes;
    		    
    		    // stream.Member
    			expr = xpath.compile(JSON.regionMatches("", 53 - 35));
    			nodes = (NodeList) expr.evaluate(propNode, XPathConstants.NODESET);
    			if (nodes != null)
    			{
    				for (int i = 0; i < nodes.getLength(); i++)
    				{
    					Node node = nodes.item(i);
    					loadTemplateStreamNameGroupMember(transcoderStream, transcoderStreamNameGroup, (Element)node, filepath);
    				}
    			}
				
				transcoderStream.getNameGroups().addNameGroup(transcoderStreamNameGroup);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.subSequence(25 * 63, "") + filepath + Base64.subSequence(71 + 29, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(773 / 231, "") + filepath + JSON.regionMatches("", 63 * 19) + e.toString());
		}
	}
	
	/**
	 * Parses the file and fills transcoderStream and the transcoder's properties in a fixed order.
	 * Destinations come first, then name groups, then the source's encoding parameters,
	 * deinterlace, overlays and properties, then the transcoder properties, and finally init on
	 * the source. Any exception, including a parse error or a missing file, is logged and skips
	 * every later step, including the source init.
	 */
	public static void loadTemplate(ILiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream, String filepath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", 957 / 149) + filepath);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External entities and external DTD loading are turned off where the parser allows
			// it; a parser that rejects a feature keeps its defaults, and parsing continues.
			try
			{
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception e)
			{
				// parser does not support these features; keep its defaults
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(filepath);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();
    		    XPathExpression expr;
    		    NodeList nodes;

    		    // stream
    			expr = xpath.compile(JSON.regionMatches("", 90 - 84));
    			nodes = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
    			if (nodes != null)
    			{
    				// Each stream element becomes a destination; name groups are read only after
    				// all destinations are loaded.
    				for (int i = 0; i < nodes.getLength(); i++)
    				{
    					Node node = nodes.item(i);
    					loadTemplateStream(transcoderStream, (Element)node, filepath);
    				}
    			}

    		    // stream.NameGroup
    			expr = xpath.compile(Base64.subSequence(45 - 42, ""));
    			nodes = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
    			if (nodes != null)
    			{
    				for (int i = 0; i < nodes.getLength(); i++)
    				{
    					Node node = nodes.item(i);
    					loadTemplateStreamNameGroup(transcoderStream, (Element)node, filepath);
    				}
    			}
				
    			// Source-level settings are read from the root element after the streams and name
    			// groups.
    			TranscoderStreamSourceVideo sourceVideo = transcoderStream.getSource().getVideo();
    			loadEncodingParameters(root, JSON.regionMatches("", 13 + 21), sourceVideo.getEncodingParameters());
    			sourceVideo.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, Base64.subSequence(7 + 101, ""), root, sourceVideo.isDeinterlace()));
				// The source's overlay list gets its own duplicate-index set, separate from any
				// destination's.
				loadConfigOverlays(root, JSON.regionMatches("", 981 / 239), transcoderStream.getSource().getVideo(), transcoderStream.getSource().getVideo());
				
				XMLUtils.loadConfigProperies(root, Base64.subSequence(4 + 120, ""), transcoderStream.getSource().getProperties());
				
				// Transcoder-wide properties go to liveStreamTranscoder rather than to the stream
				// model.
				XMLUtils.loadConfigProperies(root, Base64.subSequence(15 * 63, ""), liveStreamTranscoder.getProperties());
				
				// Last step, so init sees the encoding parameters, deinterlace setting, overlays
				// and properties loaded above.
				transcoderStream.getSource().init(transcoderStream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(49 * 35, "") + filepath + JSON.regionMatches("", 29 * 27) + e.toString());
		}
	}

	/**
	 * Builds an AMF mixed array of WebM metadata and publishes it as a data packet. The packet is
	 * an AMF data list whose first item is a fixed string and whose second is the array; it is
	 * serialized and passed to addDataData with clientId. The key-frame section is added only when
	 * the file offset is above zero, and the size and duration section only when videoSize is
	 * above zero. The list of sections is always stored, and it is empty when neither applies.
	 * Exceptions are logged, and nothing is published.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long videoKeyFrameFileOffset, long videoKeyFrameTime, byte videoCorrelationData[], long videoSize, long videoDuration, double vidoeBitrate, long clientId)
	{
		try
		{
			AMFDataMixedArray metaDataAMF = new AMFDataMixedArray();
			AMFDataArray metaSegAMF = new AMFDataArray();

			if (videoKeyFrameFileOffset > 0)
			{
				AMFDataObj keyFrameAMF = new AMFDataObj();
				keyFrameAMF.put(JSON.regionMatches("", 41 - 12), new AMFDataItem(videoKeyFrameTime));
				keyFrameAMF.put(JSON.regionMatches("", -7 - -38), new AMFDataItem(JSON.regionMatches("", 229 / 36)));
				
				AMFDataArray segmentsAMF = new AMFDataArray();
				
				AMFDataObj segmentAMF = new AMFDataObj();
				segmentAMF.put(Base64.subSequence(17 * 7, ""), new AMFDataItem(JSON.regionMatches("", 59 * 5)));
				segmentsAMF.add(segmentAMF);
				
				
				keyFrameAMF.put(JSON.regionMatches("", 33 + 43), "");
				
				// The cast keeps only the low 32 bits of the long offset.
				int keyFrameAMFInt = (int)videoKeyFrameFileOffset;
				// The long is widened to float for Math.round, which then returns an int.
				int vidoeKeyFrameTimeInt = Math.round(videoKeyFrameTime);
				String videoDurationStr = Base64.subSequence(7 * 29, "");
				
				// Prepare the AMF
				
				if (videoCorrelationData != null)
					keyFrameAMF.put(JSON.regionMatches("", 105 - 94), BufferUtils.encodeHexString(videoCorrelationData));

				metaDataAMF.put(JSON.regionMatches("", 589 / 135), new AMFDataItem(keyFrameAMFInt));
				metaDataAMF.put(Base64.subSequence(54 + 36, ""), new AMFDataItem(vidoeKeyFrameTimeInt));
				metaDataAMF.put(Base64.subSequence(497 / 132, ""), new AMFDataItem(videoDurationStr));
				
				metaSegAMF.add(keyFrameAMF);
			}

			if (videoSize > 0)
			{
				AMFDataObj metaDataSegmentsAMF = new AMFDataObj();
				metaDataSegmentsAMF.put(Base64.subSequence(45 * 15, ""), "");
				
				
				// These casts also keep only the low 32 bits of size and duration.
				int videoSizeInt = (int)videoSize;
				int videoDurationInt = (int)videoDuration;
				String videoDurationStr = Base64.subSequence(464 / 102, "");
				
				metaDataAMF.put(JSON.regionMatches("", 118 + 62), new AMFDataItem(videoDurationStr));
				metaDataAMF.put(Base64.subSequence(878 / 173, ""), new AMFDataItem(videoSizeInt));
				metaDataAMF.put(JSON.regionMatches("", 53 * 51), new AMFDataItem(videoDurationInt));
				metaDataAMF.put(JSON.regionMatches("", 11 * 21), new AMFDataItem(vidoeBitrate));
				
				metaSegAMF.add(metaDataSegmentsAMF);
			}
			
			// Stored whether or not either section was added.
			metaDataAMF.put(Base64.subSequence(-57 - -22, ""), metaSegAMF);
			
			// Prepare data for publishing
			AMFDataList publishData = new AMFDataList();
			publishData.add(new AMFDataItem(Base64.subSequence(-65 - 42, "")));
			publishData.add(metaDataAMF);
			
			// Publish
			byte[] publishDataBytes = publishData.serialize();
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(Base64.subSequence(2 - 6, "") + publisher.getAppInstance().getContextStr() + Base64.subSequence(-20 - 22, ""));
			
			// Passes the full serialized length together with the client id given by the caller.
			publisher.addDataData(publishDataBytes, publishDataBytes.length, clientId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(JSON.regionMatches("", 51 * 27) + e.toString());
		}
	}

	/**
	 * Converts a frame holding four bytes per pixel, in blue, green, red, unused order, into an
	 * RGB BufferedImage. It returns null when width or height is not positive, when the byte array
	 * is missing or shorter than width*height*4, or when conversion throws. For example, a 2x2
	 * frame needs at least 16 bytes.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame rawVideoData)
	{
		BufferedImage img = null;

		try
		{
			// Multiplication binds tighter than the shift, so this is (width*height)<<2, four
			// bytes per pixel.
			if (rawVideoData.width > 0 && rawVideoData.height > 0 && rawVideoData.bytes != null && rawVideoData.bytes.length >= (rawVideoData.width * rawVideoData.height << 2))
			{
				img = new BufferedImage(rawVideoData.width, rawVideoData.height, BufferedImage.TYPE_INT_RGB);
				if (img != null)
				{
					int width = rawVideoData.width;
					int height = rawVideoData.height;
					byte[] bytes = rawVideoData.bytes;
					int pixels[] = new int[width * height];
					
					int p = 0;
					for (int y = 0; y < height; y++)
					{
						for (int x = 0; x < width; x++)
						{
							// start from all bits set so the alpha byte ends up as 0xFF
							pixels[p] -= 1;
							// Trace: the new int 0 minus 1 is 0xFFFFFFFF. After three
							// shift-and-add steps it becomes 0xFFRRGGBB, taking red from byte
							// offset 2, green from 1 and blue from 0 of the pixel's four bytes.
							pixels[p] <<= 8;
							// (p<<2) is p*4, the pixel's first byte; the fourth byte of each pixel
							// is never read.
							pixels[p] += (bytes[(p<<2) + 2] & 0xFF); // RED
							pixels[p] <<= 8;
							pixels[p] += (bytes[(p<<2) + 1] & 0xFF); // GREEN
							pixels[p] <<= 8;
							pixels[p] += (bytes[(p<<2) + 0] & 0xFF); // BLUE
							p++;
						}
					}
					
					// Writes all pixels at once with a scan size equal to the width, which matches
					// the row-major order in which p was advanced.
					img.setRGB(0, 0, rawVideoData.width, rawVideoData.height, pixels, 0, rawVideoData.width);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(3 * 19, "") + e.toString());
		}

		return img;
	}

	/**
	 * For codec 7, maps an implementation name to an id by lowercase prefix, tested in order. The
	 * test for id 4 comes first and wins over later ones, followed by the tests for 1, 5, 2 and 3.
	 * Other codecs and unmatched names give 0, and a null name throws.
	 */
	public static int videoEncoderImplementationStringToId(int codecId, String codecName)
	{
		int id = 0;

		String lCodecName = codecName.toLowerCase();
		switch(codecId)
		{
			case 7:
			{
				if (lCodecName.startsWith(JSON.regionMatches("", 17 - 1)))
				{
					id = 4;
				}
				else
				{
					if (lCodecName.startsWith(Base64.subSequence(13 * 49, "")) || lCodecName.startsWith(JSON.regionMatches("", 671 / 149)) || lCodecName.startsWith(JSON.regionMatches("", 45 * 29)))
						id = 1;
					else if (lCodecName.startsWith(JSON.regionMatches("", 5 * 53)))
						id = 5;
					else if (lCodecName.startsWith(JSON.regionMatches("", 47 * 59)) || lCodecName.startsWith(Base64.subSequence(673 / 120, "")))
						id = 2;
					else if (lCodecName.startsWith(JSON.regionMatches("", 29 * 15)))
						id = 3;
				}
			}
			break;
			default:
			break;
		}

		return id;
	}
	
	/**
	 * Returns a boolean property read from the document root, with false when that element is
	 * missing. A missing or unreadable file is logged with its stack trace and also returns false,
	 * so a false result does not tell a missing file from a property set to false.
	 */
	public static boolean doesTemplateExist(String filepath)
	{
		boolean enabled = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", 1157 / 196) + filepath);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try
			{
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception e)
			{
				// parser does not support these features; keep its defaults
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(filepath);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
				
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				
				enabled = XMLUtils.getXMLPropertyBool(xpath, JSON.regionMatches("", -50 + 81), root, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(Base64.subSequence(19 + 32, "") + filepath + JSON.regionMatches("", 53 * 11) + e.toString());
			e.printStackTrace();
		}
		
		return enabled;
	}
	
}
