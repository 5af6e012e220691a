/*
 * Turns a media reader's first metadata buffer into a Base64 string, giving null when there is no
 * metadata or encoding fails.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String encodedMetaData = null;
		List<ByteBuffer> metaDataList = mediaReader.getMetadata();
		try
		{
			if (metaDataList.size() > 0)
			{
				// Only the first buffer is used, and array() takes its whole backing array
				// regardless of position or limit.
				encodedMetaData = Base64.encodeBytes(metaDataList.get(0).array(), 8); 
			}
		}
		catch(Exception e)
		{
            // The size() call sits inside the try, so a null list is also caught, logged and
            // returns null.
            WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.subSequence(13-(-36), "")+e.toString());
		}
        return encodedMetaData;
	}

}
