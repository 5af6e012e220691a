package com.lanteza.wms.timedtext.amf;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TimedTextToAMFConverterTest
{
	@Test
	public void captionsBecomeOnTextDataWithAClearAfterEachGap()
	{
		ITimedTextAMFConverter converter = TimedTextAMFConverterFactory.createInstance(null, "");
		List<TimedTextAMF> amf = converter.convertTimedTextToAMF(null, "eng", Arrays.asList(new TimedTextEntry(0, 1500, "one<br/>two"), new TimedTextEntry(1500, 2500, "<i>three</i>"), new TimedTextEntry(4000, 5000, "four")));
		String[] texts = {"one\ntwo", "three", "", "four", ""};
		long[] starts = {0, 1500, 2500, 4000, 5000};
		assertEquals(texts.length, amf.size());
		for (int i = 0; i < texts.length; i++)
		{
			assertEquals(texts[i], amf.get(i).getText());
			assertEquals(starts[i], amf.get(i).getStartTime());
			assertEquals("onTextData", amf.get(i).getTextType());
		}

		TimedTextLanguageRenditionAMF rendition = new TimedTextLanguageRenditionAMF("eng");
		rendition.addTimedText(amf);
		assertEquals(2, rendition.getTimedText(1000, 2500).size());
		assertEquals(5, rendition.getDuration());
	}
}
