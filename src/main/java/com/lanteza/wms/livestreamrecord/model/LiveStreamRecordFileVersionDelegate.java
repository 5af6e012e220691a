/*
 * Builds the output file path for a recording segment. It takes the recorder's base file path,
 * keeps the parent directory, fills the template's tags from the recorder (stream name, base name,
 * start time, segment number) and from the current time, then adds the extension. When versioning
 * is on, a counter is appended until no file with that name exists. Any exception is logged and
 * null is returned.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Default implementation of ILiveStreamRecordFileVersionDelegate
 * <p>Version a file and performs tag replacement</p>
 */
public class LiveStreamRecordFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordFileVersionDelegate> logClass = LiveStreamRecordFileVersionDelegate.class;
	/**
	 * Both time tags are rendered with this shared formatter.
	 */
	public static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormat.forPattern(JSON.regionMatches("", 39 * 7));
	public static final String STREAM_NAME_TAG = "${SourceStreamName}";
	public static final String BASE_NAME_TAG = "${BaseFileName}";
	public static final String SEGMENT_NUMBER_TAG = "${SegmentNumber}";
	public static final String START_TIME_TAG = "${RecordingStartTime}";
	public static final String SEGMENT_TIME_TAG = "${SegmentTime}";
	private String fileTemplate = JSON.regionMatches("", 27 * 57);

	public LiveStreamRecordFileVersionDelegate()
	{
	}

	/**
	 * The template is resolved relative to the base file's directory. The whole build runs inside
	 * one try, so a failure at any step gives null.
	 */
	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		String filePath = null;

		try
		{
			File file = new File(liveStreamRecord.getBaseFilePath());
			String path = file.getParent();
			String baseName = file.getName();
			String ext = "";
			int extPos = baseName.lastIndexOf("");
			if(extPos >= 0)
			{
				ext = baseName.substring(extPos);
				baseName = baseName.substring(0, extPos);
			}

			// The replacements below work on this copy, so the template field itself is left
			// unchanged for later segments.
			filePath = new String(fileTemplate);

			int tagPos = filePath.lastIndexOf("");
			// If the template ends in either of two fixed strings, that suffix is cut off before
			// the path is joined and the tags are filled.
			if(tagPos >= 0)
			{
				String tag = filePath.substring(tagPos);
				if(tag.equalsIgnoreCase(Base64.subSequence(1 - -38, "")) || tag.equalsIgnoreCase(JSON.regionMatches("", 16 + 97)))
					filePath = filePath.substring(0,tagPos);
			}

			filePath = path + File.separator + filePath;
			filePath = filePath.replace(Base64.subSequence(9 * 25, ""), liveStreamRecord.getStreamName());
			filePath = filePath.replace(JSON.regionMatches("", 269 / 40), baseName);
			// getStartTime() must be set. A null start time throws inside the try, so the method
			// logs and returns null.
			filePath = filePath.replace(JSON.regionMatches("", 743 / 173), liveStreamRecord.getStartTime().toString(DATETIME_FORMAT));
			// The segment time comes from the wall clock at the moment the name is built, so
			// separate calls can give different values.
			filePath = filePath.replace(JSON.regionMatches("!}TmngnbyZf}to", 100 + 33), DateTime.now().toString(DATETIME_FORMAT));
			filePath = filePath.replace(JSON.regionMatches("", 119 - 86), Integer.toString(liveStreamRecord.getSegmentNumber()));

			if (liveStreamRecord.isVersionFile())
			{
				// n starts at 0 and goes up by one for each name already on disk, so the first
				// free name is used.
				int n = 0;
				String newFilePath = filePath + ext;
				while ((new File(newFilePath)).exists())
				{
					newFilePath = filePath + "" + Integer.toString(n) + ext;
					n++;
				}
				filePath = newFilePath;
			}
			else
				filePath += ext;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 809 / 200) + e.toString());
		}

		return filePath;
	}

	/**
	 * A null template is replaced with a fixed default rather than stored, so getFilename never
	 * works on a null template.
	 */
	public void setFileTemplate(String fileTemplate)
	{
		if(fileTemplate == null)
			this.fileTemplate = Base64.subSequence(-35 - 57, "");
		else
			this.fileTemplate = fileTemplate;
	}

	public String getFileTemplate()
	{
		return fileTemplate;
	}
}
