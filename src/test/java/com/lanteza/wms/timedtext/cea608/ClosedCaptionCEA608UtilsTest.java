/*
 * Converts two text cues into CEA-608 pop-on captions and checks their command words and start
 * times. It then maps single characters to caption bytes and checks the parity bit.
 */
package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ClosedCaptionCEA608UtilsTest
{
	@Test
	public void captionsBecomePopOnCommandsWithErasesBetween()
	{
		TimedTextToCEA608Converter converter = new TimedTextToCEA608Converter();
		List<TimedTextCEA608> captions = converter.convertTextCaptionsToCEA608(null, "eng", Arrays.asList(new TimedTextEntry(1000, 2000, "A"), new TimedTextEntry(3000, 4000, "B")));
		// Each cue gives a caption at its start and an erase at its end, so two cues make four,
		// and B's erase starts at 4000.
		assertEquals(4, captions.size());
		// ENM, RCL, preamble (row 1, white), row 15 for the one line, space, 'A' and a null, EDM, EOC
		assertArrayEquals(new short[] {0x142E, 0x1420, 0x1140, 0x1460, 0x2080, 0x4180, 0x142C, 0x142F}, captions.get(0).getCEA608Commands());
		assertEquals(2000, captions.get(1).getStartTime());
		assertArrayEquals(new short[] {0x142E, 0x142C}, captions.get(1).getCEA608Commands());
		assertEquals(4000, captions.get(3).getStartTime());
	}

	@Test
	public void charactersMapToTheCaptionSetsWithOddParity()
	{
		assertArrayEquals(new byte[] {0x5C}, ClosedCaptionCEA608Utils.charUTF8ToCAE608("\u00e9", 0, "UTF-8", 0));
		assertArrayEquals(new byte[] {0x19, 0x30}, ClosedCaptionCEA608Utils.charUTF8ToCAE608("\u00ae", 0, "UTF-8", 1));
		assertArrayEquals(new byte[] {'U', 0x12, 0x24}, ClosedCaptionCEA608Utils.charUTF8ToCAE608("\u00dc", 0, "UTF-8", 0));
		// 0x00 has no set bits, so bit 7 is set to make the count odd. 0x14 has two set bits and
		// becomes 0x94. 0x2C already has three and is left unchanged.
		assertEquals((byte)0x80, ClosedCaptionCEA608Utils.calcParity((byte)0x00));
		assertEquals((byte)0x94, ClosedCaptionCEA608Utils.calcParity((byte)0x14));
		assertEquals((byte)0x2C, ClosedCaptionCEA608Utils.calcParity((byte)0x2C));
	}
}
