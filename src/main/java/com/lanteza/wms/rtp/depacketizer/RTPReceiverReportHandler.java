/*
 * handleRTPPacket reads each RTP header and updates the sequence, loss and jitter counters, and
 * fillInRTCP turns them into one report block. Both methods lock the instance, so packets and
 * reports can come from different threads. A packet from a new SSRC resets all counters.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Keeps the reception statistics of one RTP source (RFC 3550 A.1, A.3, A.8) and writes
 * them as the report block of an RTCP receiver report.
 */
public class RTPReceiverReportHandler
{
	private static final int RTP_SEQ_MOD = 1 << 16;
	/**
	 * A jump ahead of less than MAX_DROPOUT counts as progress with loss, and one within
	 * MAX_MISORDER behind the highest is a late or duplicate packet. Anything in between is a
	 * suspect jump.
	 */
	private static final int MAX_DROPOUT = 3000;
	private static final int MAX_MISORDER = 100;
	private static final int REPORTBLOCK_SIZE = 24;

	private boolean started = false;
	private long ssrc = 0;
	private int maxSeq = 0;
	private long cycles = 0;
	private int baseSeq = 0;
	/**
	 * RTP_SEQ_MOD + 1 can never equal a 16-bit sequence, so no packet matches until a rejected
	 * jump sets it.
	 */
	private int badSeq = RTP_SEQ_MOD + 1;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private long lastTransit = 0;
	private boolean hasTransit = false;
	/**
	 * Interarrival jitter in clock-rate units, moved 1/16 of the way toward each new difference.
	 */
	private double jitter = 0;

	public synchronized void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		// Shorter than the 12-byte fixed header: ignored and not counted.
		if (length < 12)
			return;

		int seq = ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
		long timestamp = readUInt32(data, offset + 4);
		long packetSSRC = readUInt32(data, offset + 8);

		// Clearing hasTransit keeps the first packet of a new source from being compared with the
		// old source's transit.
		if (!started || packetSSRC != ssrc)
		{
			ssrc = packetSSRC;
			initSeq(seq);
			started = true;
			hasTransit = false;
			jitter = 0;
		}
		else if (!updateSeq(seq))
			return;

		// Reached by the first packet and by every accepted one, duplicates included, so received
		// can exceed expected and lost can go negative.
		received++;

		// Without a track or with a zero timescale, jitter is left unchanged.
		int clockRate = track == null ? 0 : track.getTimescale();
		if (clockRate > 0)
		{
			// At 90000 Hz, 1000 ms gives 90000. Only differences in transit are used, so the clock
			// origin cancels out.
			long arrival = (System.currentTimeMillis() * clockRate) / 1000;
			long transit = arrival - timestamp;
			if (hasTransit)
			{
				// Example: transits 1000 then 1160 give d = 160, and from 0 the jitter becomes 10.
				long d = Math.abs(transit - lastTransit);
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
			hasTransit = true;
		}
	}

	private final void initSeq(int seq)
	{
		baseSeq = seq;
		maxSeq = seq;
		badSeq = RTP_SEQ_MOD + 1;
		cycles = 0;
		received = 0;
		expectedPrior = 0;
		receivedPrior = 0;
	}

	// false if the packet is dropped as a jump that the next packet has not confirmed
	private final boolean updateSeq(int seq)
	{
		// Forward distance modulo 65536: maxSeq 65530 and seq 4 give udelta 10.
		int udelta = (seq - maxSeq) & 0xffff;
		if (udelta < MAX_DROPOUT)
		{
			// A small forward step to a lower number means the counter wrapped, as with 4 after
			// 65530, so one more cycle is counted.
			if (seq < maxSeq)
				cycles += RTP_SEQ_MOD;
			maxSeq = seq;
		}
		else if (udelta <= RTP_SEQ_MOD - MAX_MISORDER)
		{
			// Rejecting 1000 sets badSeq to 1001, and a following 1001 then restarts the counts
			// from 1001.
			if (seq == badSeq)
			{
				// two packets in a row after a big jump: the source restarted
				initSeq(seq);
			}
			else
			{
				// Masked so that a rejected 65535 expects 0 next.
				badSeq = (seq + 1) & 0xffff;
				return false;
			}
		}
		// else a duplicate or a packet out of order: counted, the highest number stays
		return true;
	}

	/**
	 * Writes the 24-byte report block at offset. lastSR is the value of the sender report this
	 * report answers (or below zero if it answers none); it is sent back as LSR with no delay.
	 * Returns false (and writes nothing) if no packet has been received.
	 */
	public synchronized boolean fillInRTCP(byte[] buffer, int offset, long lastSR)
	{
		if (!started || buffer.length < offset + REPORTBLOCK_SIZE)
			return false;

		// One wrap and maxSeq 4 give 65540.
		long extendedMax = cycles + maxSeq;
		// Example: base 100 and extended max 199 give 100 expected; with 95 received, 5 are lost.
		long expected = extendedMax - baseSeq + 1;
		long lost = expected - received;
		// Clamped to the signed 24-bit range of the cumulative lost field.
		if (lost > 0x7fffff)
			lost = 0x7fffff;
		else if (lost < -0x800000)
			lost = -0x800000;

		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		// Each call starts a new interval, so the fraction covers the packets since the previous
		// call.
		expectedPrior = expected;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		// Fraction in 1/256 units: 5 lost of 100 expected gives 1280 / 100 = 12. No loss, or more
		// received than expected, gives 0.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		writeUInt32(buffer, offset, ssrc);
		buffer[offset + 4] = (byte)fraction;
		// The low 24 bits, big-endian; a negative count comes out in two's complement.
		buffer[offset + 5] = (byte)((lost >> 16) & 0xff);
		buffer[offset + 6] = (byte)((lost >> 8) & 0xff);
		buffer[offset + 7] = (byte)(lost & 0xff);
		writeUInt32(buffer, offset + 8, extendedMax);
		writeUInt32(buffer, offset + 12, (long)jitter);
		writeUInt32(buffer, offset + 16, lastSR < 0 ? 0 : lastSR);
		writeUInt32(buffer, offset + 20, 0);
		return true;
	}

	private static long readUInt32(byte[] data, int offset)
	{
		// Only the top byte is widened to long before its shift, so the result stays unsigned when
		// that byte is 0x80 or above.
		return ((long)(data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	private static void writeUInt32(byte[] data, int offset, long value)
	{
		data[offset] = (byte)((value >> 24) & 0xff);
		data[offset + 1] = (byte)((value >> 16) & 0xff);
		data[offset + 2] = (byte)((value >> 8) & 0xff);
		data[offset + 3] = (byte)(value & 0xff);
	}
}
