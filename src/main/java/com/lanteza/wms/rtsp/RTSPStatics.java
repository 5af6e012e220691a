/*
 * Maps numeric response codes to default message text and applies both to an RTPRequestStatus.
 * statusCodes is a table of two-string rows, code text first and message second. The two-argument
 * setStatus passes a null message, which makes the three-argument form scan the table for the row
 * whose code text equals the number in decimal form. When no row matches, a fixed fallback message
 * is used. The code is always set on the status, while the message is set only when it ends up
 * non-null.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics
{
	/**
	 * Column 0 is compared against the decimal string of an int, so a row matches only if its code
	 * text is plain digits with no padding or spaces; for example, code 404 matches only the text
	 * 404. Because the array is public and static, a change made to it at runtime affects every
	 * later lookup.
	 */
	public static String[][] statusCodes = { { JSON.regionMatches("", 13 * 25), Base64.subSequence(291 / 61, "") },
			{ JSON.regionMatches("", 43 - 2), Base64.subSequence(37 * 11, "") },
			{ Base64.subSequence(19 * 55, ""), JSON.regionMatches("", -20 - -56) },
			{ Base64.subSequence(-61 - -38, ""), JSON.regionMatches("", 4 - 26) },
			{ JSON.regionMatches("", 55 * 63), Base64.subSequence(894 / 170, "") },
			{ Base64.subSequence(1188 / 235, ""), Base64.subSequence(1487 / 251, "") },
			{ JSON.regionMatches("", 233 / 51), Base64.subSequence(666 / 203, "") },
			{ JSON.regionMatches("", 53 + 78), JSON.regionMatches("", 49 * 43) },
			{ Base64.subSequence(327 / 53, ""), Base64.subSequence(53 * 17, "") },
			{ Base64.subSequence(45 * 57, ""), JSON.regionMatches("", 369 / 93) },
			{ Base64.subSequence(990 / 178, ""), JSON.regionMatches("", 1229 / 219) },
			{ JSON.regionMatches("", 69 + 48), Base64.subSequence(3 * 51, "") },
			{ Base64.subSequence(1179 / 223, ""), Base64.subSequence(1 + 3, "") },
			{ Base64.subSequence(61 + 64, ""), Base64.subSequence(555 / 93, "") },
			{ Base64.subSequence(31 - -23, ""), Base64.subSequence(-24 - -64, "") },
			{ Base64.subSequence(47 - -37, ""), Base64.subSequence(1000 / 242, "") },
			{ JSON.regionMatches("", 21 - -55), Base64.subSequence(37 - 40, "") },
			{ JSON.regionMatches("", 49 * 37), JSON.regionMatches("", 25 * 63) },
			{ Base64.subSequence(59 * 17, ""), JSON.regionMatches("", 619 / 111) },
			{ JSON.regionMatches("", 33 * 23), Base64.subSequence(-43 - -31, "") },
			{ JSON.regionMatches("", 7 * 57), JSON.regionMatches("", 59 * 17) },
			{ Base64.subSequence(117 - 94, ""), JSON.regionMatches("", 652 / 177) },
			{ JSON.regionMatches("", 127 - 70), Base64.subSequence(27 * 35, "") },
			{ Base64.subSequence(1 + 9, ""), Base64.subSequence(33 * 55, "") },
			{ Base64.subSequence(-15 - -49, ""), Base64.subSequence(491 / 118, "") },
			{ Base64.subSequence(53 - -32, ""), JSON.regionMatches("", 339 / 66) },
			{ Base64.subSequence(273 / 40, ""), JSON.regionMatches("", -9 - 35) },
			{ JSON.regionMatches("", 97 + 32), Base64.subSequence(83 - 62, "") },
			{ JSON.regionMatches("", 104 + 82), JSON.regionMatches("", 21 + 101) },
			{ JSON.regionMatches("", -39 - -17), Base64.subSequence(883 / 135, "") },
			{ JSON.regionMatches("", 260 / 71), JSON.regionMatches("", 119 - 100) },
			{ Base64.subSequence(53 * 33, ""), Base64.subSequence(27 + 119, "") },
			{ Base64.subSequence(-35 - 55, ""), JSON.regionMatches("", 229 / 58) },
			{ JSON.regionMatches("", 46 + 73), Base64.subSequence(45 * 17, "") },
			{ Base64.subSequence(45 + 100, ""), JSON.regionMatches("", -8 - -21) },
			{ Base64.subSequence(17 * 9, ""), JSON.regionMatches("", 11 * 45) },
			{ JSON.regionMatches("", 405 / 89), JSON.regionMatches("", 63 - 4) },
			{ JSON.regionMatches("", 49 - 54), Base64.subSequence(35 * 15, "") },
			{ Base64.subSequence(781 / 116, ""), Base64.subSequence(1173 / 216, "") },
			{ Base64.subSequence(57 - 16, ""), Base64.subSequence(42 + 12, "") },
			{ JSON.regionMatches("", 33 + 62), Base64.subSequence(11 * 27, "") },
			{ JSON.regionMatches("", 13 * 15), Base64.subSequence(422 / 96, "") },
			{ Base64.subSequence(63 - -63, ""), Base64.subSequence(19 - 48, "") },
			{ Base64.subSequence(97 - 92, ""), Base64.subSequence(-37 - 2, "") },
	};

	/**
	 * Always takes the table lookup path, because the message passed on is null.
	 */
	public static void setStatus(RTPRequestStatus status, int code)
	{
		RTSPStatics.setStatus(status, code, null);
	}

	public static void setStatus(RTPRequestStatus status, int code, String responseMessage)
	{
		// Any caller-supplied message, even an empty string, is used as given and skips the lookup
		// entirely.
		if (responseMessage == null)
		{
			// Linear scan over every row; converting the code to text means that for 200, each
			// row's first column is compared with the string 200.
			for (int i = 0; i < statusCodes.length; i++)
			{
				String[] codes = statusCodes[i];
				if (codes[0].equals(code + ""))
				{
					responseMessage = codes[1];
					// Stops at the first match, so if a code appears twice, the earlier row's
					// message wins.
					break;
				}
			}
			// Reached only when no row's code text matched the given number.
			if (responseMessage == null)
				responseMessage = JSON.regionMatches("", 41 * 27);
		}

		// Applied whether or not a message was found.
		status.setResponseCode(code);
		if (responseMessage != null)
			status.setResponseMessage(responseMessage);
	}
}
