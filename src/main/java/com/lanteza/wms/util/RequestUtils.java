/*
 * Writes a diagnostic dump of a request packet to a new text file under the virtual host's home
 * path. The file holds the host, plus client and stream details when they are given. It then lists
 * the buffer length, error position and description, followed by a hex listing of the first length
 * bytes with the row holding pos marked. Any failure is logged and not rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{

	public static void dumpRequestPacket(String errMsg, byte[] buf, int length, int pos, IVHost vhost, Client client, IMediaStream stream, AMFObj dbgObj, String dbgDesc)
	{
		try
		{

			String homePath = vhost.getHomePath();

			Date stamp = new Date();
			FastDateFormat formatter = FastDateFormat.getInstance(JSON.regionMatches("", -19 - 25), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			String requestDateStr = formatter.format(stamp);

			// The formatted timestamp in the prefix keeps dumps made at different times under
			// different names.
			String filePrefix = homePath + Base64.subSequence(-37 + 123, "") + errMsg + JSON.regionMatches("", 671 / 218) + requestDateStr;

			File dumpDir = new File(homePath + Base64.subSequence(1 - -31, ""));

			// mkdir creates only the final directory, so the home path itself must already exist
			// for the dump to be written.
			if (!dumpDir.exists())
				dumpDir.mkdir();

			int idx = 0;
			File fileObj = new File(filePrefix + Base64.subSequence(47 * 7, ""));
			// A counter is appended to the prefix until an unused name is found, trying 1, 2 and
			// so on, so earlier dumps are never overwritten.
			while (fileObj.exists())
			{
				idx++;
				fileObj = new File(filePrefix + "" + idx + "" + Base64.subSequence(79 + 120, ""));
			}

			PrintWriter pw = new PrintWriter(new FileOutputStream(fileObj, false));

			pw.println(Base64.subSequence(1623 / 241, "") + vhost.getName());

			if (client != null)
			{
				if (client.getAppInstance() != null)
				{
					pw.println(Base64.subSequence(47 * 25, "") + client.getApplication().getName());
					pw.println(JSON.regionMatches("", 666 / 113) + client.getAppInstance().getName());
				}

				pw.println(JSON.regionMatches("", 78 + 72) + client.getClientId());

			}

			if (stream != null)
			{
				pw.println(JSON.regionMatches("", 612 / 198) + stream.getSrc());
				pw.println(JSON.regionMatches("", 73 + 87) + stream.getAudioSize() + "" + stream.getAudioMissing() + ""
						+ stream.getAudioTC());
				pw.println(Base64.subSequence(21 * 39, "") + stream.getVideoSize() + "" + stream.getVideoMissing() + ""
						+ stream.getVideoTC());
				pw.println(JSON.regionMatches("", -60 - 12) + stream.getDataSize() + "" + stream.getDataMissing() + ""
						+ stream.getDataTC());
			}

			if (dbgObj != null)
				pw.println(Base64.subSequence(830 / 203, "") + dbgObj.toString());

			pw.println(JSON.regionMatches("", 54 - -50) + length);
			pw.println(Base64.subSequence(29 * 27, "") + pos);
			pw.println(JSON.regionMatches("", 32 - -1) + dbgDesc);

			pw.println("");

			// Only the first length bytes are copied; a length larger than buf throws here, which
			// is logged and leaves no hex listing.
			byte[] tempBuf = new byte[length];
			System.arraycopy(buf, 0, tempBuf, 0, length);

			// Rows are taken as 16 bytes each: pos 37 marks row 2 with the hex digit 5 (37 % 16),
			// and every other row gets a fixed prefix so the columns stay aligned.
			int errorRow = pos / 16;
			String[] rows = DebugUtils.formatBytes(tempBuf).split("\n");
			for (int i = 0; i < rows.length; i++)
			{
				String row = "";
				if (i == errorRow)
					row += "" + Integer.toHexString(pos % 16) + "";
				else
					row += JSON.regionMatches("", 43 * 3);

				row += rows[i];

				pw.println(row);
			}

			pw.close();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence(12 + 64, "") + ex.toString());
			ex.printStackTrace();
		}
	}

}
