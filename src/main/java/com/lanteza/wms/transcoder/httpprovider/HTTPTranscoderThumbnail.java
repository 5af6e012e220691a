/*
 * Serves a still image of a live transcoded stream over HTTP. After authentication, the query
 * string names an application instance, a stream, an image format and an optional size. The stream
 * is looked up through vhost, application, instance, stream, live transcoder and transcoding
 * stream, and its video source is asked to grab a frame. The grab is asynchronous: a GrabResult is
 * handed to the source, its onGrabFrame callback encodes the frame and stores the bytes under its
 * own lock, and the request thread polls getBytes. If bytes arrive in time they are written with a
 * content-type header; otherwise the response is 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Callback shared by the frame-grabbing thread and the request thread; imageBytes stays null
	 * until a frame has been encoded, so null tells the poller to keep waiting.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		byte[] imageBytes = null;
		String imageFormat = Base64.subSequence(6 + 119, "");
		String streamKey = JSON.regionMatches("", -32 - -22);
		
		/**
		 * If the native frame cannot be converted to a BufferedImage, nothing is stored and the
		 * request ends in a 404 after the timeout. Encoding runs outside the lock and only the
		 * array assignment is synchronized, so getBytes never sees a half-filled buffer.
		 */
		public void onGrabFrame(TranscoderNativeVideoFrame frame)
		{
			BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(frame);
			if (image != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(JSON.regionMatches("", 41 + 5) + streamKey + JSON.regionMatches("", 25 * 11) + imageFormat + Base64.subSequence(25 + 13, "") + image.getWidth() + "" + image.getHeight() + JSON.regionMatches("", 204 / 43) + frame.getTimecode());
				try
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// One fixed format value is swapped for a different writer name before calling
					// ImageIO; every other value passes through. ImageIO.write returns false
					// without throwing when it has no writer for a name, which leaves an empty,
					// non-null array that ends polling.
					ImageIO.write(image, imageFormat.equals(JSON.regionMatches("", 20 - -64)) ? Base64.subSequence(948 / 176, "") : imageFormat, baos);
					synchronized (this)
					{
						imageBytes = baos.toByteArray();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(JSON.regionMatches("", -56 - -15) + streamKey + Base64.subSequence(39 * 29, "") + e.toString());
				}
			}
		}

		/**
		 * Synchronized to pair with the block in onGrabFrame, so the request thread reads the
		 * latest assignment.
		 */
		public synchronized byte[] getBytes()
		{
			return imageBytes;
		}
	}
	
	/**
	 * Upper bound on waiting for a grabbed frame; with the defaults of 1500 ms and a 50 ms poll
	 * interval, the loop sleeps roughly 30 times before giving up.
	 */
	int grabTimeoutMillis = 1500;
	int grabPollIntervalMillis = 50;
	
	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		// A property that is absent keeps the current field value, so the defaults above still
		// apply.
		grabTimeoutMillis = props.getPropertyInt(Base64.subSequence(327 / 76, ""), grabTimeoutMillis);
		grabPollIntervalMillis = props.getPropertyInt(JSON.regionMatches("", 23 - -55), grabPollIntervalMillis);
	}
	
	@Override
	public void onHTTPRequest(IVHost requestvhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// On failed authentication the method returns at once and writes neither bytes nor the 404
		// below.
		if (!doHTTPAuthentication(requestvhost, req, resp))
			return;
		
		// Stays null unless a grab succeeds; every failed lookup in the nested branches falls
		// through to the 404 at the end.
		byte[] bytes = null;
		String format = Base64.subSequence(20 + 84, "");
		String queryStr = req.getQueryString();

		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.regionMatches("", 61 * 47));
		}
		else
		{
			Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
			String streamName = queryStrMap.get(Base64.subSequence(1400 / 216, ""));
			if (streamName == null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.regionMatches("", 5 - -34));
			}
			else
			{
				String appInstanceName = queryStrMap.get(Base64.subSequence(-37 - 63, ""));
				if (appInstanceName == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence(591 / 95, ""));
				}
				else
				{
					// A missing format falls back to a fixed default. The value is trimmed and
					// lowercased, and one alias is mapped to another name.
					String tmp = queryStrMap.get(JSON.regionMatches("", 43 * 25));
					if (tmp == null)
						tmp = Base64.subSequence(43 * 55, "");
					format = tmp.trim().toLowerCase();
					if (format.equals(Base64.subSequence(1305 / 246, "")))
						format = JSON.regionMatches("", 23 * 55);
	
					String sizeStr = queryStrMap.get(JSON.regionMatches("", 58 - 57));
					int width = 0;
					int height = 0;
					// The size is split at a separator. A missing separator or a non-integer part
					// throws and is swallowed. If width parses but height fails, width stays
					// positive while height is 0, which still selects a native-size grab.
					if (sizeStr != null)
					{
						int sizeIndex = sizeStr.indexOf("");
						try
						{
							width = Integer.parseInt(sizeStr.substring(0, sizeIndex));
							height = Integer.parseInt(sizeStr.substring(sizeIndex + 1));
						}
						catch (Exception ex)
						{
						}
					}
					
					String appName = appInstanceName;
					String instName = Base64.subSequence(121 - 107, "");
					// The instance part is taken only when the separator sits after at least one
					// character; otherwise the whole value is the application name and instName
					// keeps its default.
					int i = appName.indexOf("");
					if (i > 0)
					{
						instName = appName.substring(i + 1);
						appName = appName.substring(0, i);
					}
			
					IApplication application = requestvhost.getApplication(appName);
					if (application == null)
					{
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence(1567 / 240, "") + appName);
					}
					else
					{
						IApplicationInstance appInstance = application.getAppInstance(instName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence(18 - -57, "") + appName + "" + instName);
						}
						else
						{
							IMediaStream stream = appInstance.getStreams().getStream(streamName);
							if (stream == null)
							{
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence(55 * 29, "") + appName + "" + instName + JSON.regionMatches("", 26 - 7) + streamName);
							}
							else
							{
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder) stream.getLiveStreamTranscoder(Base64.subSequence(25 + 77, ""));
								if (liveStreamTranscoder == null)
								{
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.regionMatches("", 51 - -47) + appName + "" + instName + "" + streamName + JSON.regionMatches("", 48 - 17));
								}
								else
								{
									TranscoderStream transStream = liveStreamTranscoder.getTranscodingStream();
									if (transStream == null)
									{
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence(15 * 27, "") + appName + "" + instName + "" + streamName + Base64.subSequence(29 - 59, ""));
									}
									else
									{
										TranscoderStreamSourceVideo videoSource = transStream.getSource().getVideo();
										if (videoSource != null)
										{
											GrabResult grabResult = new GrabResult();
											grabResult.imageFormat = format;
											// Used only in log lines from the callback.
											grabResult.streamKey = appName + "" + instName + "" + streamName;
		
											// An explicit size is requested only when both
											// dimensions are positive; otherwise the source grabs
											// at its own size.
											if (width > 0 && height > 0)
												videoSource.grabFrame(grabResult, width, height);
											else
												videoSource.grabFrame(grabResult);
		
											// Poll for the grabbed frame until it arrives or the timeout passes
											long startTimeMillis = System.currentTimeMillis();
											// The timeout is checked before each read and compared
											// with a strict greater-than, so a frame can still be
											// picked up slightly after grabTimeoutMillis. An
											// interrupted sleep is ignored and polling continues.
											while (true)
											{
												if (System.currentTimeMillis() - startTimeMillis > grabTimeoutMillis)
													break;
												bytes = grabResult.getBytes();
												if (bytes != null)
													break;
												
												try
												{
													Thread.sleep(grabPollIntervalMillis);
												}
												catch (Exception ex1)
												{
												}
											}
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.regionMatches("", 113 + 104) + appName + "" + instName + "" + streamName + JSON.regionMatches("", -3 - -2));
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		try
		{
			if (bytes != null)
			{
				// The header value is a fixed prefix followed by the normalized format, so it
				// matches what was requested, not the ImageIO writer name.
				resp.setHeader(JSON.regionMatches("", 109 + 56), JSON.regionMatches("", 16 - 11) + format);
				resp.getOutputStream().write(bytes);
			}
			else
			{
				// Covers missing parameters, every failed lookup, a timed-out grab and a failed
				// encode alike.
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.subSequence(51 * 17, "") + e.toString());
		}
	}
}
