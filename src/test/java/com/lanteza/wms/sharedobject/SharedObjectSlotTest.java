package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// Each slot change raises the shared object's version, stamps the slot with it and tells the slot listeners
public class SharedObjectSlotTest
{
	@Test
	public void slotChangeRaisesVersionAndNotifies()
	{
		SharedObject so = new SharedObject("room");
		final List<Integer> seen = new ArrayList<Integer>();
		so.addSlotListener(new ISharedObjectSlotNotify()
		{
			public void onSlotSetValue(SharedObject sharedObject, ISharedObjectSlot slot)
			{
				seen.add(slot.getSoVersion());
			}

			public void onSlotDelete(SharedObject sharedObject, ISharedObjectSlot slot)
			{
			}
		});

		int before = so.getVersion();
		so.setProperty("a", "x");
		so.setProperty("b", 2.0);
		so.setProperty("a", "y");

		assertEquals(before + 3, so.getVersion());
		assertEquals("y", so.getProperty("a").getValue());
		assertEquals(so.getVersion(), so.getSlot("a").getSoVersion());
		assertEquals(3, seen.size());
		assertEquals(before + 3, seen.get(2).intValue());
	}

	// an object made as SharedObjects makes it, before its parent is set, lists its clients under its own lock
	@Test
	public void objectWithoutParentListsClients()
	{
		assertEquals(0, new SharedObject("room", false, null).getClients().size());
	}
}
