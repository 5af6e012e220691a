package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The index of a file's byte offsets by second
public class MediaStreamIndexTest
{
	@Test
	public void aCloneHoldsTheFilledEntriesOnly()
	{
		MediaStreamIndex index = new MediaStreamIndex();
		for (int i = 0; i < 10; i++)
			index.indexFileSet(i, 1000 + i);

		MediaStreamIndex clone = index.clone();
		assertEquals(10, clone.getLength());
		assertEquals(1009, clone.indexFileGet(60000)); // past the end: the last offset
	}
}
