package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * A class to do conversion of Timed Text representations into CEA 608 closed caption frames.
 */
public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{

	/** Log Class */
	private static final Class<TimedTextToCEA608Converter> logClass = TimedTextToCEA608Converter.class;
	protected int channel = 0;
	protected int charsPerLine = 31;
	protected int color = 0;
	protected String characterSet = JSON.regionMatches("", 254 / 51);
	/** The media context for which this converter is operating */
	protected TimedTextMediaReaderContext ctx;

	/**
	 * Initializes the converter with passed in media context
	 * @param ctx TimedTextMediaReaderContext
	 */
	public void init(TimedTextMediaReaderContext ctx)
	{
		this.ctx = ctx;
		try
		{
			WMSProperties timedTextProperties = this.ctx.appInstance.getTimedTextProperties();
			this.color = timedTextProperties.getPropertyInt(JSON.regionMatches("", 49 * 7), this.color);
			this.charsPerLine = timedTextProperties.getPropertyInt(Base64.subSequence(1180 / 198, ""), this.charsPerLine);
			this.characterSet = timedTextProperties.getPropertyStr(JSON.regionMatches("", 125 + 25), this.characterSet);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(26 + 110, ""), Base64.subSequence(67 - 19, ""), e.getMessage()), e);
		}
	}

	/**
	 * Gets the channel used for CEA captions
	 * @return the channel
	 */
	public int getChannel()
	{
		return channel;
	}
	/**
	 * Sets the channel used for CEA captions
	 * @param channel the channel to set
	 */
	public void setChannel(int channel)
	{
		this.channel = channel;
	}
	/**
	 * Gets the number of chars per line for created CEA608 captions
	 * @return the charsPerLine
	 */
	public int getCharsPerLine()
	{
		return charsPerLine;
	}
	/**
	 * Sets the number of chars per line for created CEA608 captions
	 * @param charsPerLine the charsPerLine to set
	 */
	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
	}
	/**
	 * Gets the text color used when creating CEA captions
	 * @return the color
	 */
	public int getColor()
	{
		return color;
	}
	/**
	 * Sets the color used when creating CEA captions
	 * @param color the color to set
	 */
	public void setColor(int color)
	{
		this.color = color;
	}
	/**
	 * Gets the character set being used for encoding strings
	 * @return the characterSet
	 */
	public String getCharacterSet()
	{
		return characterSet;
	}
	/**
	 * Sets the character set being used for encoding strings
	 * @param characterSet the characterSet to set
	 */
	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	/** 
	 * {@inheritDoc} 
	 */
	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation representation, String language, List<TimedTextEntry> timedTextEntries)
	{
		List<TimedTextCEA608> ParsedCEA608Entries = new ArrayList<>();
		if (timedTextEntries != null && !timedTextEntries.isEmpty())
		{
			//add start/end time for each frame
			TimedTextCEA608 cea608;
			long lastEndTime = -1;
			for (TimedTextEntry entry : timedTextEntries)
			{
				// erase the previous caption when there is a gap before this one
				if (lastEndTime != -1 && lastEndTime < entry.getStartTime())
				{
					ParsedCEA608Entries.add(createEraseCaption(lastEndTime));
				}
				cea608 = convertEntry(entry);
				ParsedCEA608Entries.add(cea608);
				lastEndTime = entry.getEndTime();
			}
			// add end erase caption
			ParsedCEA608Entries.add(createEraseCaption(lastEndTime));
		}
		return ParsedCEA608Entries;
	}

	/**
	 * Converts a {@link TimedTextEntry} to the CEA608 standard
	 * @param entry timed text entry to convert
	 * @return CEA608 encoded caption, or null if nothing was encoded
	 */
	private final TimedTextCEA608 convertEntry(TimedTextEntry entry)
	{
		List<String> lines = splitTextIntoLines(entry.getText());
		short[] encodedLines = encodeLines(lines, this.characterSet, this.channel);
		return ArrayUtils.isEmpty(encodedLines) ? null : new TimedTextCEA608(entry.getStartTime(), entry.getEndTime(), encodedLines);
	}

	/**
	 * takes a TT entry text and breaks it into lines of at most charsPerLine chars
	 * @param text entry to split into lines
	 * @return list of lines
	 */
	private final List<String> splitTextIntoLines(String text)
	{
		List<String> rtn = new ArrayList<>();
		//first break on the break markers
		for (String s : TimedTextConversionUtils.breakOnHtmlBreaks(text))
		{
			//now strip away any remaining html
			String sansHtml = TimedTextConversionUtils.removeHtml(s);
			//finally break the text into lines no longer than max line chars
			List<String> lines = TimedTextConversionUtils.breakTextIntoLines(sansHtml, this.charsPerLine);
			rtn.addAll(lines);
		}
		return rtn;
	}

	/**
	 * Creates an erase entry for the caption with the start/ end time
	 * @param startTime start and end time of the erase caption
	 * @return CEA 608 erase caption
	 */
	private final TimedTextCEA608 createEraseCaption(long startTime)
	{
		short[] data = new short[2];
		data[0] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[this.channel];
		data[1] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[this.channel];
		return new TimedTextCEA608(startTime, startTime, data);
	}

	/*
	 * 
	 * 1) ENM
	 * 2) RCL
	 * 3) COL0_HIBYTE + COL0_LOWBYTE (need color code)
	 * 4) For each line:
	 * 4.a) COL_HIBYTE + COL_LOWBYTE (column 0)
	 * 4.b) CONTROLCODES_BAS (space)
	 * 4.c) text characters
	 * 5) EDM
	 * 6) EOC
	 * 
	 */
	private final short[] encodeLines(List<String> lines, String characterSet, int channel)
	{
		short[] encLines;
		short[] preamble = new short[] {
				ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel],
				ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel],
				(short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]) };
		
		short[] endmsg = new short[] {
				ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel],
				ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel] };

		int capacity = 0;

		int encodedLength = measureEncodedLength(lines, characterSet, channel);
		
		capacity += preamble.length;
		capacity += 2 * lines.size(); // size/len rows: row, background-space -> 2 columns
		capacity += (encodedLength/2);
		capacity += endmsg.length;

		
		short[] encodedLines = new short[capacity];

		int writeIdx = 0;

		for (short el : preamble) {
			encodedLines[writeIdx] = el;
			writeIdx++;
		}

		// lines are placed at the bottom of the 15 row display
		int initialRowIdx = 15 - lines.size();
		if (initialRowIdx < 0) initialRowIdx = 0;
		for (int rowIdx=0; rowIdx<Math.min(lines.size(), 15); ++rowIdx) {

			encodedLines[writeIdx] = (short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][initialRowIdx+rowIdx] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][initialRowIdx+rowIdx]);
			writeIdx += 1;
			encodedLines[writeIdx] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0];
			writeIdx += 1;

			String line = lines.get(rowIdx);

			int validIndexCounter = 0;
			for (int charIdx=0; charIdx<line.length() ; ++charIdx) {
				byte[] encodedChar = encodeCharAt(line, charIdx, characterSet, channel);
				for (int encodedCharIdx=0; encodedCharIdx<encodedChar.length; ++encodedCharIdx) {
					// control bytes must start a new word: pad the half-filled one
					if (((encodedChar[encodedCharIdx] & 0xff) < 0x20) && ((validIndexCounter % 2) > 0)) {
						encodedLines[writeIdx] |= 0x80;
						validIndexCounter += 1;
						writeIdx += 1;
					}

					if ((validIndexCounter % 2) > 0) {
						encodedLines[writeIdx] |= encodedChar[encodedCharIdx];
						validIndexCounter += 1;
						writeIdx += 1;
					}
					else {
						encodedLines[writeIdx] = encodedChar[encodedCharIdx];
						validIndexCounter += 1;
						encodedLines[writeIdx] <<= 8;
					}
				}
			}

			if ((validIndexCounter % 2) > 0) {
				encodedLines[writeIdx] |= 0x80;
				writeIdx += 1; 
			}
		}

		for (short el : endmsg) {
			encodedLines[writeIdx] = el;
			writeIdx++;
		}
		return encodedLines;
	}
	
	private final byte[] encodeCharAt(String line, int charIdx, String characterSet, int channel) {
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(line, charIdx, characterSet, channel);
	}

	private final int measureEncodedLength(List<String> lines, String characterSet, int channel) {
		
		int totalLength = 0;
		
		for (String line : lines) {
			int validIndexCounter = 0;

			for (int charIdx=0; charIdx<line.length(); ++charIdx) {
				byte[] encodedChar = encodeCharAt(line, charIdx, characterSet, channel);
				for (int encodedCharIdx=0; encodedCharIdx<encodedChar.length; ++encodedCharIdx) {
					if (((encodedChar[encodedCharIdx] & 0xff) < 0x20) && ((validIndexCounter % 2) > 0)) {
						validIndexCounter += 1;
					}
					validIndexCounter += 1;
				}
			}

			if ((validIndexCounter % 2) > 0) validIndexCounter += 1;
			totalLength += validIndexCounter;
		}
		return totalLength;
	}
	
}
