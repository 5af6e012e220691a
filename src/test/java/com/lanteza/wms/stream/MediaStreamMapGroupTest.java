/*
 * Builds name groups with a helper and compares their hash strings. They are equal for the same
 * group name and rendition names, and differ when a rendition or the group name differs.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// A media list's renditions form one name group; the same group added again replaces the old one
public class MediaStreamMapGroupTest
{
	private static MediaStreamMapGroup group(String name, String... names)
	{
		MediaStreamMapGroup group = new MediaStreamMapGroup();
		group.setName(name);
		for (String n : names)
			group.add(n);
		return group;
	}

	@Test
	public void groupsWithTheSameNamesHashAlike()
	{
		MediaStreamMapGroup group = group("show", "show_360p", "show_720p", "show_360p");
		// Three adds, one of them a repeat of show_360p, leave two names.
		assertEquals(2, group.getNames().size());
		assertEquals(group.toHashString(), group("show", "show_360p", "show_720p").toHashString());
		assertFalse(group.toHashString().equals(group("show", "show_720p").toHashString()));
		assertFalse(group.toHashString().equals(group("other", "show_360p", "show_720p").toHashString()));
	}
}
