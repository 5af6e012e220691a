/*
 * Walks the entries in list order, so they are expected to be sorted by start. Each entry yields a
 * caption with its plain text, preceded by an empty caption at the previous end if there is a gap.
 * After the last entry an empty caption is added at its end.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The default AMF caption converter: each caption becomes an onTextData message at its start time with its
 * text (line breaks kept as new lines, other markup removed); where a caption ends before the next one
 * starts an empty onTextData clears it.
 */
public class TimedTextToAMFConverter implements ITimedTextAMFConverter
{
	protected TimedTextMediaReaderContext ctx = null;

	public void init(TimedTextMediaReaderContext ctx)
	{
		this.ctx = ctx;
	}

	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation representation, String languageId, List<TimedTextEntry> timedTextEntries)
	{
		List<TimedTextAMF> amfList = new ArrayList<TimedTextAMF>();
		if (timedTextEntries == null)
			return amfList;

		long lastEndTime = -1;
		for (TimedTextEntry entry : timedTextEntries)
		{
			if (entry == null)
				continue;
			// Example: entries 1000–3000 "A" and 5000–7000 "B" give (1000 "A"), (3000 ""), (5000
			// "B"), (7000 ""). Entries that touch, such as 3000–5000 after 1000–3000, get no empty
			// caption between them.
			if (lastEndTime >= 0 && lastEndTime < entry.getStartTime())
				amfList.add(new TimedTextAMF(lastEndTime, lastEndTime, "", TimedTextAMF.TEXTTYPE_ONTEXTDATA, languageId));
			amfList.add(new TimedTextAMF(entry.getStartTime(), entry.getEndTime(), toPlainText(entry.getText()), TimedTextAMF.TEXTTYPE_ONTEXTDATA, languageId));
			lastEndTime = entry.getEndTime();
		}
		// This is skipped when no entry was seen or the last end is negative.
		if (lastEndTime >= 0)
			amfList.add(new TimedTextAMF(lastEndTime, lastEndTime, "", TimedTextAMF.TEXTTYPE_ONTEXTDATA, languageId));
		return amfList;
	}

	// <br> in any form becomes a new line, other tags are dropped
	private String toPlainText(String text)
	{
		if (text == null)
			return "";
		// Example: "Hi<BR/>there <i>you</i>" becomes "Hi", a new line, then "there you".
		String plain = text.replaceAll("(?i)<br\\s*/?>", "\n");
		return plain.replaceAll("<[^>]*>", "");
	}
}
