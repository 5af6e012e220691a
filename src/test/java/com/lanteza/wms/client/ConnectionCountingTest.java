/*
 * Checks the counting holders. A grab reports whether it was the first, and a release returns two
 * flags: whether a grab was held, and the flag passed to the grab that counted. A LicenseHolder is
 * valid only between an accepted grab and its release. A LicenseCounter whose accept cannot
 * complete leaves its counters at zero.
 */
package com.lanteza.wms.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

// A connection or licensed use is counted once and released once; without a licence nothing is counted
public class ConnectionCountingTest
{
	@Test
	public void connectionIsCountedAndReleasedOnce()
	{
		ConnectionHolder holder = new ConnectionHolder(null);
		assertTrue(holder.grabConnection(true));
		// A second grab on a held holder returns false and does not replace the first flag: the
		// release below still reports true for it.
		assertFalse(holder.grabConnection(false));
		assertArrayEquals(new boolean[] { true, true }, holder.releaseConnection());
		// Only the first release after a grab reports anything.
		assertArrayEquals(new boolean[] { false, false }, holder.releaseConnection());

		assertTrue(holder.grabConnection(false));
		// The second flag mirrors the false passed to this grab.
		assertArrayEquals(new boolean[] { true, false }, holder.releaseConnection());
	}

	@Test
	public void licenseHolderIsValidOnlyWhileAccepted()
	{
		LicenseHolder rejected = new LicenseHolder();
		assertFalse(rejected.isValid());
		rejected.grabConnection(false);
		assertFalse(rejected.isValid());

		LicenseHolder accepted = new LicenseHolder();
		accepted.grabConnection(true);
		assertTrue(accepted.isValid());
		accepted.releaseConnection();
		assertFalse(accepted.isValid());
	}

	@Test
	public void licenseCounterCountsNothingWithoutLicence()
	{
		LicenseCounter counter = new LicenseCounter(0);
		try
		{
			counter.acceptConnection(new LicenseHolder(), new byte[0]);
			fail("a licence use was accepted without licence information");
		}
		catch (RuntimeException e)
		{
			// MediaStreamBase.sinfo holds no licence: the accept cannot complete
		}
		// Both the current and total counts stay at zero, so a failed accept leaves no partial
		// count behind.
		assertEquals(0, counter.getCurrent());
		assertEquals(0, counter.getTotalAccepted());
	}
}
