/*
 * Builds a media writer for a file path by looking up a writer definition in a MediaWriterList,
 * creating an instance of its configured class by reflection, then giving the writer that
 * definition and the owning stream. If anything fails, it logs and returns null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriterList,String filePath, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;
		try
		{
			// The path is lower-cased before the lookup. A null path or list throws here and ends
			// in the catch below, which returns null.
			MediaWriterItem mediaWriterItem =  mediaWriterList.getMediaWriterDef(filePath.toLowerCase());
			if(mediaWriterItem != null)
			{
				Class mediaWriterClass = Class.forName(mediaWriterItem.getBaseClass());
				// The class needs a public no-argument constructor, and a class that is not an
				// IMediaWriter throws ClassCastException, which is caught below.
				mediaWriter = (IMediaWriter)(mediaWriterClass.newInstance());
				if (mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(mediaWriterItem);
					mediaWriter.setParent(stream);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(JSON.regionMatches("", 13 * 47) + filePath);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.subSequence(1451 / 252, "") + e.toString());
		}
		
		return mediaWriter;
	}
}
