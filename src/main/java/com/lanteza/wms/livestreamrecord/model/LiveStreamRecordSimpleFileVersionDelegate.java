/*
 * Names a recording file by passing a File for the recorder's base file path to
 * FileUtils.versionFile. It returns the absolute form of that File's path. Any exception is logged
 * and null is returned.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

public class LiveStreamRecordSimpleFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordSimpleFileVersionDelegate> logClass = LiveStreamRecordSimpleFileVersionDelegate.class;

	public LiveStreamRecordSimpleFileVersionDelegate()
	{
	}

	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		String filePath = null;

		File file = null;
		
		try
 		{
			file = new File(liveStreamRecord.getBaseFilePath());
			FileUtils.versionFile(file);
			filePath=file.getAbsolutePath();
		}
 		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(3 + 101, "") + e.toString());	
		}
		
		return filePath;
	}

}
