/*
 * Turns running values in the global log values into per-entry increments. onLog first removes
 * five global values, then handles two event kinds: it reads two byte counts and a duration,
 * compares them with the snapshot kept for a key, and puts the differences back as global values.
 * Session records are keyed by remote address and context id, and stream records also include the
 * stream source. The first record for a key stores a baseline and reports zeros, and a matching
 * status removes the key. Any exception is swallowed, so the cleared values stay absent.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";

	/**
	 * Keeps the last seen values per key until a closing status removes the entry; the map is not
	 * synchronised.
	 */
	Map<String, ClientLogInfo> clientInfos = new HashMap<String, ClientLogInfo>();
	Map<String, StreamLogInfo> streamInfos = new HashMap<String, StreamLogInfo>();

	public void onLog(Level level, String category, IMediaStream stream, String event, String status, int bits, String msg)
	{
		try
		{
			// Clearing first means no increment from an earlier event is left for this one,
			// including when this event is of neither kind or fails.
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 71 + 63));
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 290 / 85));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(5 * 23, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 21 * 17));
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 92 + 74));

			if (event.equals(Base64.subSequence(44 - -22, "")))
			{
				String remoteAddr = (String)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(-65 - 33, ""));
				// The context id must be an Integer; if it is missing, the NullPointerException is
				// caught below and the event gets no increments.
				String x_ctx = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(-51 - -11, ""))).toString();
				String key = remoteAddr + "" + x_ctx;

				long b0 = ((Long)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(45 * 49, ""))).longValue();
				long b1 = ((Long)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(30 - 59, ""))).longValue();
				double b2 = ((Double)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(475 / 94, ""))).doubleValue();

				ClientLogInfo clientLogInfo = clientInfos.get(key);
				long cs_bytes_inc = 0;
				long sc_bytes_inc = 0;
				double x_duration_inc = 0;
				// A first sighting only records a baseline, so all three increments stay zero.
				if (clientLogInfo == null)
				{
					clientLogInfo = new ClientLogInfo(b0, b1, b2);
					clientInfos.put(key, clientLogInfo);
				}
				else
				{
					cs_bytes_inc = clientLogInfo.setCSBytes(b0);
					sc_bytes_inc = clientLogInfo.setSCBytes(b1);
					x_duration_inc = clientLogInfo.setDuration(b2);
				}

				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(113 - 85, ""), new Long(cs_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -27 - -57), new Long(sc_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -13 - 62), new Double(x_duration_inc));

				// After this status the key is forgotten, and a later record with the same key
				// starts a new baseline.
				if (status.equals(Base64.subSequence(96 - 16, "")))
				{
					clientInfos.remove(key);
				}

			}
			else if (event.equals(Base64.subSequence(30 + 74, "")))
			{
				String remoteAddr = (String)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(43 * 13, ""));
				// Unlike the session branch, missing address, context id or stream fall back to
				// fixed defaults, so a key is always formed. The byte and duration values below
				// are still required.
				if (remoteAddr == null)
					remoteAddr = JSON.regionMatches("", 57 * 25);
				String x_ctx = JSON.regionMatches("", 28 - 16);
				if (WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("", 72 - 62)) != null)
				{
					x_ctx = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(31 * 21, ""))).toString();
				}
				String src = JSON.regionMatches("", 448 / 74);
				if (stream != null)
				{
					src = stream.getSrc() + "";
				}
				String key = remoteAddr + "" + x_ctx + "" + src;

				long b0 = ((Long)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(36 - 15, ""))).longValue();
				long b1 = ((Long)WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("", 25 * 23))).longValue();
				double b2 = ((Double)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(32 + 18, ""))).doubleValue();

				StreamLogInfo streamLogInfo = streamInfos.get(key);
				long cs_stream_bytes_inc = 0;
				long sc_stream_bytes_inc = 0;
				double x_duration_inc = 0;
				if (streamLogInfo == null)
				{
					streamLogInfo = new StreamLogInfo(b0, b1, b2);
					streamInfos.put(key, streamLogInfo);
				}
				else
				{
					cs_stream_bytes_inc = streamLogInfo.setStreamCSBytes(b0);
					sc_stream_bytes_inc = streamLogInfo.setStreamSCBytes(b1);
					x_duration_inc = streamLogInfo.setDuration(b2);
				}

				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 21 * 5), new Long(cs_stream_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-29 + 49, ""), new Long(sc_stream_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(20 - 52, ""), new Double(x_duration_inc));

				if (status.equals(JSON.regionMatches("", 11 - -64)))
				{
					streamInfos.remove(key);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Holds the previous byte counts and duration for one session key.
	 */
	class ClientLogInfo
	{
		long csBytes = 0, scBytes = 0;
		double duration = 0;

		public ClientLogInfo(long b0, long b1, double b2)
		{
			csBytes = b0;
			scBytes = b1;
			duration = b2;
		}

		/**
		 * With a previous 1000 and a new 1500 this returns 500 and stores 1500. A new 200 after a
		 * counter reset returns 0 and stores 200, so the next difference starts from 200.
		 */
		public long setCSBytes(long newBytes)
		{
			long result = newBytes - csBytes;
			csBytes = newBytes;
			if (result < 0)
				result = 0;
			return result;
		}

		public long setSCBytes(long newBytes)
		{
			long result = newBytes - scBytes;
			scBytes = newBytes;
			if (result < 0)
				result = 0;
			return result;
		}
		
		public double setDuration(double newDuration)
		{
			double result = newDuration - duration;
			duration = newDuration;
			if(result < 0)
				result = 0.0;
			// Rounds to three decimals: a difference of 1.23456 becomes Math.round(1234.56) / 1000
			// = 1.235.
			return Math.round(result*1000.0)/1000.0;
		}

	}

	/**
	 * Same difference and clamping rules as ClientLogInfo, kept per stream key.
	 */
	class StreamLogInfo
	{
		long csBytes = 0, scBytes = 0;
		double duration = 0;

		public StreamLogInfo(long b0, long b1, double b2)
		{
			csBytes = b0;
			scBytes = b1;
			duration = b2;
		}

		public long setStreamCSBytes(long newBytes)
		{
			long result = newBytes - csBytes;
			csBytes = newBytes;
			if (result < 0)
				result = 0;
			return result;
		}

		public long setStreamSCBytes(long newBytes)
		{
			long result = newBytes - scBytes;
			scBytes = newBytes;
			if (result < 0)
				result = 0;
			return result;
		}
		
		public double setDuration(double newDuration)
		{
			double result = newDuration - duration;
			duration = newDuration;
			if(result < 0)
				result = 0.0;
			return Math.round(result*1000.0)/1000.0;
		}
	}
}
