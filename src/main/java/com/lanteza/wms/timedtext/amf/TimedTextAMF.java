/*
 * An immutable caption value. The only constructor overwrites every field default, so a null
 * textType passed in stays null instead of becoming onTextData. TimedTextToAMFConverter builds
 * clearing captions with the start equal to the end and empty text.
 */
package com.lanteza.wms.timedtext.amf;

/**
 * A caption as an AMF data message: from startTime (milliseconds) the text of the language, sent as a data
 * message named textType (onTextData).
 */
public class TimedTextAMF
{
	public static final String TEXTTYPE_ONTEXTDATA = "onTextData";

	private long startTime = 0;
	private long endTime = -1;
	private String text = null;
	private String textType = TEXTTYPE_ONTEXTDATA;
	private String languageId = null;

	public TimedTextAMF(long startTime, long endTime, String text, String textType, String languageId)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
		this.textType = textType;
		this.languageId = languageId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public String getText()
	{
		return text;
	}

	public String getTextType()
	{
		return textType;
	}

	public String getLanguageId()
	{
		return languageId;
	}
}
