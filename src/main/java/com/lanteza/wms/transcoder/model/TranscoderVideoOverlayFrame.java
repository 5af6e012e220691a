/*
 * Holds one image overlay as a BGRA native video frame, along with its placement, opacity and
 * enabled state. An overlay is built either from raw BGRA bytes or from an image path. loadImage
 * reads that file with ImageIO, converts each pixel to BGRA with opacity scaled into alpha, and
 * records the file's modification time for isImageFileUpdated to compare against later. Image
 * paths are expanded with application-instance variables and cached until setImagePath changes the
 * path. Every accessor except isTransparent synchronizes on a private lock, so loads, update
 * checks and reads of the shared frame do not interleave.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	/**
	 * Created once and reused: loadImage overwrites its contents instead of replacing the object,
	 * so a reference from getVideoFrame sees later reloads.
	 */
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();

	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	/**
	 * Null means not yet resolved; the cache is cleared whenever the image path changes.
	 */
	private String resolvedImagePath = null;
	/**
	 * Treated as a percentage: values below 100 scale each pixel's alpha in loadImage, and the
	 * two-argument constructor marks values of 0 or less as transparent.
	 */
	public int opacity = 100;

	/**
	 * Remains -1 until an image has been loaded, and isImageFileUpdated reports no change while it
	 * is -1.
	 */
	public long lastModDate = -1L;
	
	private Object lock = new Object();
	
	private boolean checkForUpdates = false;
	private boolean transparent = false;
	
	public TranscoderVideoOverlayFrame()
	{
	}

	public TranscoderVideoOverlayFrame(String imagePath)
	{
		synchronized (lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			this.transparent = false;
		}
	}

	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		synchronized (lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			this.opacity = opacity;
			this.transparent = false;
			if (this.opacity <= 0)
				this.transparent = true;
		}
	}

	/**
	 * The sample data is expected to be width*height*4 BGRA bytes. The stride is four bytes per
	 * pixel, so width 320 gives 1280 bytes per row. The destination size defaults to the source
	 * size.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte[] sampledatadata)
	{
		synchronized (lock)
		{
			videoFrame.setFourcc(TranscoderStream.FOURCC_BGRA);
			videoFrame.setBytes(sampledatadata);
			videoFrame.setStride(width << 2);
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(width);
			videoFrame.setHeight(height);
	
			videoFrame.setDstWidth(width);
			videoFrame.setDstHeight(height);
		}
	}
	
	public boolean isGood()
	{
		synchronized (lock)
		{
			return videoFrame.hasData();
		}
	}
	
	/**
	 * Takes the lock itself, which is reentrant, so callers already holding it are fine. imagePath
	 * must be non-null, which both callers check. The variable map holds the virtual host name and
	 * home path when a host exists, plus the application name and the instance name. The expanded
	 * result is cached.
	 */
	private String resolveImagePath(IApplicationInstance appInstance)
	{
		synchronized (lock)
		{
			if(resolvedImagePath==null)
			{
				String path = imagePath;
				if(path.indexOf("") >= 0)
				{
					Map<String, String> env = new HashMap<String, String>();
					com.lanteza.wms.vhost.IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						env.put(com.lanteza.util.Base64.subSequence(143, ""), vhost.getName());
						env.put(com.lanteza.util.Base64.subSequence(6, ""), vhost.getHomePath());
					}
					env.put(com.lanteza.util.Base64.subSequence(689, ""), appInstance.getApplication().getName());
					if (this != null)
						env.put(com.lanteza.util.Base64.subSequence(3355, ""), appInstance.getName());
		
					path = com.lanteza.util.SystemUtils.expandEnvironmentVariables(path, env);
				}
				resolvedImagePath = path;
			}
			
			return resolvedImagePath;
		}
	}
	
	/**
	 * True only when an image has been loaded, a path is set, the file still exists and its
	 * modification time differs. A missing file yields false, and any exception is logged and
	 * yields false.
	 */
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		boolean ret = false;
		try
		{
			synchronized (lock)
			{
				if (lastModDate != -1 && imagePath != null)
				{
					String path = resolveImagePath(appInstance); 
					File f = new File(path);
					if (f.exists())
					{
						ret = (f.lastModified() != lastModDate);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.subSequence(3717, "") + e.toString());
		}

		return ret;
	}
	
	public void loadImage(IApplicationInstance appInstance)
    {
		loadImage(appInstance, false);
    }

	/**
	 * Without force, it loads only when the frame has no data, so repeated calls are cheap; force
	 * reloads after the file changes. A missing or undecodable file is logged and leaves the
	 * current frame untouched.
	 */
	public void loadImage(IApplicationInstance appInstance, boolean force)
    {
        try
        {
        	synchronized (lock)
			{
	            if ((force || !videoFrame.hasData()) && imagePath != null)
	            {
	    			String path = resolveImagePath(appInstance); 
    				File file = new File(path);
	                if (file.exists())
	                {
		            	BufferedImage image = ImageIO.read(file);
	
	                    if (image == null)
	                    {
	                       	WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.subSequence(2135, "") + appInstance.getContextStr() + com.lanteza.util.JSON.regionMatches("", 5) + path);
	                    }
	                    else
	                    {
	                    	// The modification time is stored before conversion, matching the file
	                    	// that was actually read.
	                    	lastModDate = file.lastModified();
	                        int w = image.getWidth();
	                        int h = image.getHeight();
	
	                        // Four bytes per pixel, so a 100x50 image needs 20000 bytes.
	                        byte[] sampledatadata = new byte[(w * h) << 2];
	                        boolean fullyTransparent = true;
	                        int i = 0;
	                        for (int y = 0; y < h; y++)
	                        {
	                            for (int x = 0; x < w; x++)
	                            {
	                                // getRGB returns a packed ARGB int; its low byte is blue, then
	                                // green, then red.
	                                int rgb = image.getRGB(x, y);
	                                
	                                // pixels are stored as blue, green, red, alpha bytes
	                                sampledatadata[(i << 2) + 0] = (byte)(rgb & 0xff);
	                                sampledatadata[(i << 2) + 1] = (byte)((rgb >> 8) & 0xff);
	                                sampledatadata[(i << 2) + 2] = (byte)((rgb >> 16) & 0xff);
	                                
	                                // For example, alpha 200 at opacity 50 becomes 100; integer
	                                // division truncates, so alpha 1 at opacity 50 becomes 0.
	                                int alpha = (rgb >> 24) & 0xff;	                                
	                                if(opacity < 100)
	                                	alpha = (alpha * opacity) / 100;
	                                if(alpha > 0)
	                                	fullyTransparent = false;
	                                
	                                sampledatadata[(i << 2) + 3] = (byte)(alpha);

	                                i++;
	                            }
	                        }
	                        
	                        // A zero-pixel image leaves the previous transparency flag unchanged.
	                        if(i > 0)
	                        	this.transparent = fullyTransparent;
	                        
	                        // A destination size set earlier through the setters is kept; only an
	                        // unset size defaults to the image size.
	                        if(videoFrame.getDstWidth() <= 0)
	                        	videoFrame.setDstWidth(w);
	                        if(videoFrame.getDstHeight() <= 0)
	                        	videoFrame.setDstHeight(h);
	
	                        videoFrame.setFourcc(TranscoderStream.FOURCC_BGRA);
	                        videoFrame.setBytes(sampledatadata);
	                        videoFrame.setStride(w << 2);
	                        videoFrame.setFrameStartOffset(0);
	                        videoFrame.setWidth(w);
	                        videoFrame.setHeight(h);
	                    }
	                }
	                else
	                {
	                	WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.regionMatches("", 4) + appInstance.getContextStr() + com.lanteza.util.JSON.regionMatches("", -64) + path);
	                }
	            }
			}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.subSequence(3, "") + e.toString());
        }
    }
	
	public boolean isEnabled()
	{
		synchronized (lock)
		{
			return enabled;
		}
	}

	public void setEnabled(boolean enabled)
	{
		synchronized (lock)
		{
			this.enabled = enabled;
		}
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized (lock)
		{
			return videoFrame;
		}
	}

	public int getIndex()
	{
		synchronized (lock)
		{
			return index;
		}
	}

	public void setIndex(int index)
	{
		synchronized (lock)
		{
			this.index = index;
		}
	}

	public String getImagePath()
	{
		synchronized (lock)
		{
			return imagePath;
		}
	}

	public void setImagePath(String imagePath)
	{
		synchronized (lock)
		{
			this.imagePath = imagePath;
			// Dropping the cached resolution makes the next load or update check expand the new
			// path.
			this.resolvedImagePath = null;
		}
	}

	public int getOpacity()
	{
		synchronized (lock)
		{
			return opacity;
		}
	}

	public void setOpacity(int opacity)
	{
		synchronized (lock)
		{
			// Affects only the next load, because already converted pixels and the transparency
			// flag are not recomputed.
			this.opacity = opacity;
		}
	}

	public int getDstX()
	{
		synchronized (lock)
		{
			return videoFrame.getDstX();
		}
	}

	public void setDstX(int dstX)
	{
		synchronized (lock)
		{
			videoFrame.setDstX(dstX);
		}
	}

	public int getDstY()
	{
		synchronized (lock)
		{
			return videoFrame.getDstY();
		}
	}

	public void setDstY(int dstY)
	{
		synchronized (lock)
		{
			videoFrame.setDstY(dstY);
		}
	}
	
	public int getDstWidth()
	{
		synchronized (lock)
		{
			return videoFrame.getDstWidth();
		}
	}

	public void setDstWidth(int dstWidth)
	{
		synchronized (lock)
		{
			videoFrame.setDstWidth(dstWidth);
		}
	}

	public int getDstHeight()
	{
		synchronized (lock)
		{
			return videoFrame.getDstHeight();
		}
	}

	public void setDstHeight(int dstHeight)
	{
		synchronized (lock)
		{
			videoFrame.setDstHeight(dstHeight);
		}
	}

	public int getDstAlign()
	{
		synchronized (lock)
		{
			return videoFrame.getDstAlign();
		}
	}

	public void setDstAlign(int dstAlign)
	{
		synchronized (lock)
		{
			videoFrame.setDstAlign(dstAlign);
		}
	}

	public long getLastModDate()
	{
		synchronized (lock)
		{
			return lastModDate;
		}
	}

	public void setLastModDate(long lastModDate)
	{
		synchronized (lock)
		{
			this.lastModDate = lastModDate;
		}
	}

	public boolean isCheckForUpdates()
	{
		synchronized (lock)
		{
			return checkForUpdates;
		}
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized (lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}

	/**
	 * Reads the flag without taking the lock, unlike the other accessors.
	 */
	public boolean isTransparent()
	{
		return transparent;
	}
}
