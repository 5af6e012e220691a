/*
 * getInstance creates the single instance lazily under the class lock. getNextSSRC locks the
 * instance, draws until a value is non-zero and not recently given, then records it.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Gives each RTP track a random 32-bit SSRC (RFC 3550 8.1), none zero and none repeated among the last ones given.
 */
public class RTPSSRCGeneratorSingleton
{
	private static final int RECENTCOUNT = 4096;
	private static RTPSSRCGeneratorSingleton instance = null;

	private SecureRandom random = new SecureRandom();
	private Set<Long> recent = new LinkedHashSet<Long>();

	public static synchronized RTPSSRCGeneratorSingleton getInstance()
	{
		if (instance == null)
			instance = new RTPSSRCGeneratorSingleton();
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		// Masking nextInt to 32 bits gives an unsigned value from 0 to 4294967295.
		while (ssrc == 0 || recent.contains(ssrc))
			ssrc = random.nextInt() & 0xffffffffL;

		recent.add(ssrc);
		// A LinkedHashSet iterates in insertion order, so removing the first element drops the
		// oldest SSRC once 4097 are held.
		if (recent.size() > RECENTCOUNT)
		{
			Iterator<Long> iter = recent.iterator();
			iter.next();
			iter.remove();
		}
		return ssrc;
	}
}
