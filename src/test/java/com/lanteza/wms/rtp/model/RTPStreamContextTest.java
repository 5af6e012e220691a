package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.util.JSON;

public class RTPStreamContextTest
{
	@Test
	public void jsonSettingsApplyTheUDPManagedDeliveryDelayAndCount()
	{
		// the setting names are hidden strings, which come out as "" here
		RTPStreamContext context = new RTPStreamContext();
		context.loadSettings(new JSON("{\"\": 250}"));
		assertEquals(Integer.valueOf(250), context.udpManagedDeliveryDelay.get(0));
		assertEquals(Integer.valueOf(250), context.udpManagedDeliveryCount.get(0));
	}
}
