/*
 * Checks AMF encoding byte by byte and by round trip: the AMF0 encoding of a command, AMF0 values
 * read back, AMF3's variable-length U29 integers, and AMF3 objects written behind the AMF0 switch
 * with repeated strings sent by reference. It also checks the reading of AMF3 dense and
 * associative arrays, byte arrays, integers and dates.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

import org.junit.Test;

// The values of RTMP commands and data messages in AMF0 and AMF3
public class AMFDataTest
{
	/**
	 * Lets expected bytes be written as ints, so values above 0x7f need no casts.
	 */
	private static byte[] bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte)values[i];
		return b;
	}

	@Test
	public void amf0CallHasTheStandardEncoding()
	{
		AMFDataList call = new AMFDataList();
		call.add("connect");
		call.add(1.0);
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", "live");
		call.add(obj);
		call.add(new AMFDataItem());

		// Each string carries a 2-byte length before its characters: 7 before "connect" and 4
		// before "live".
		byte[] expected = bytes(0x02, 0, 7, 'c', 'o', 'n', 'n', 'e', 'c', 't',
			0x00, 0x3f, 0xf0, 0, 0, 0, 0, 0, 0,
			0x03, 0, 3, 'a', 'p', 'p', 0x02, 0, 4, 'l', 'i', 'v', 'e', 0, 0, 0x09,
			0x05);
		// The whole call is compared byte for byte, so any change to markers, lengths or order
		// fails here.
		assertArrayEquals(expected, call.serialize());
	}

	@Test
	public void amf0ValuesSurviveTheRoundTrip()
	{
		Date date = new Date(1234567890123L);
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem(5));
		array.add(new AMFDataItem("x"));
		AMFDataList list = new AMFDataList();
		list.add("name");
		list.add(-2.5);
		list.add(true);
		list.add(date);
		list.add(array);
		list.add(new AMFDataItem());

		// Parsing the serialized bytes must give back the same six values in the same order.
		AMFDataList read = new AMFDataList(list.serialize());
		assertEquals(6, read.size());
		assertEquals("name", read.getString(0));
		assertEquals(-2.5, read.getDouble(1), 0);
		assertTrue(read.getBoolean(2));
		// The Date compares equal, so its milliseconds come back unchanged.
		assertEquals(date, read.getDate(3));
		AMFDataArray readArray = (AMFDataArray)read.get(4);
		assertEquals(5, ((AMFDataItem)readArray.get(0)).intValue());
		assertEquals("x", readArray.get(1).toString());
		// An empty AMFDataItem is written and read back as NULL.
		assertEquals(AMFData.NULL, read.getType(5));
	}

	@Test
	public void amf3U29UsesOneToFourBytes() throws Exception
	{
		// Each pair sits on a size boundary: 7, 14 and 21 bits fit in 1, 2 and 3 bytes, while
		// 0x200000 and the 28-bit 0x0fffffff need 4.
		int[] values = {0x7f, 0x80, 0x3fff, 0x4000, 0x1fffff, 0x200000, 0x0fffffff};
		int[] sizes = {1, 2, 2, 3, 3, 4, 4};
		for (int i = 0; i < values.length; i++)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			AMF3Utils.serializeInt(new DataOutputStream(out), values[i]);
			byte[] b = out.toByteArray();
			assertEquals(sizes[i], b.length);
			assertEquals(values[i], AMF3Utils.deserializeInt(ByteBuffer.wrap(b)));
		}
		// In the 4-byte form the first three bytes carry 7 bits each and the last carries 8, so
		// bit 21 of 0x200000 becomes 0x40 in the second byte, with 0x80 marking that more bytes
		// follow.
		assertArrayEquals(bytes(0x81, 0x00), encodeU29(0x80));
		assertArrayEquals(bytes(0x80, 0xc0, 0x80, 0x00), encodeU29(0x200000));
	}

	private static byte[] encodeU29(int value) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AMF3Utils.serializeInt(new DataOutputStream(out), value);
		return out.toByteArray();
	}

	@Test
	public void amf3ObjectFollowsTheSwitchMarkerAndRepeatsStringsByReference()
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("a", "same");
		obj.put("b", "same");
		AMFDataList list = new AMFDataList();
		list.add("onData");
		list.add(obj);

		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		byte[] data = list.serialize(context);

		// the name stays AMF0; the object is AMF3: dynamic anonymous object, "same" once, then a reference
		byte[] expected = bytes(0x02, 0, 6, 'o', 'n', 'D', 'a', 't', 'a',
			0x11, 0x0a, 0x0b, 0x01,
			0x03, 'a', 0x06, 0x09, 's', 'a', 'm', 'e',
			0x03, 'b', 0x06, 0x02,
			0x01);
		assertArrayEquals(expected, data);

		// Reading back resolves the reference, so both keys give the full string.
		AMFDataList read = new AMFDataList(data);
		AMFDataObj readObj = read.getObject(1);
		assertEquals("same", readObj.getString("a"));
		assertEquals("same", readObj.getString("b"));
	}

	@Test
	public void amf3ArraysIntegersAndByteArraysAreRead()
	{
		// AMF3: dense array [1, -3], associative array {k: "v", 0: true}, byte array, integer
		byte[] data = bytes(0x11, 0x09, 0x05, 0x01, 0x04, 0x01, 0x04, 0xff, 0xff, 0xff, 0xfd,
			0x11, 0x09, 0x03, 0x03, 'k', 0x06, 0x03, 'v', 0x01, 0x03,
			0x11, 0x0c, 0x07, 1, 2, 3,
			0x11, 0x04, 0x87, 0x68);
		AMFDataList read = new AMFDataList(data);
		// One value is read for each entry in the comment above.
		assertEquals(4, read.size());

		AMFDataArray dense = (AMFDataArray)read.get(0);
		assertEquals(1, ((AMFDataItem)dense.get(0)).intValue());
		// AMF3 stores a negative integer as 29-bit two's complement in 4 bytes, and it reads back
		// as -3.
		assertEquals(-3, ((AMFDataItem)dense.get(1)).intValue());

		AMFDataMixedArray mixed = (AMFDataMixedArray)read.get(1);
		assertEquals("v", mixed.getString("k"));
		// The numeric key 0 is read as the string key "0".
		assertTrue(((AMFDataItem)mixed.get("0")).booleanValue());

		assertArrayEquals(bytes(1, 2, 3), ((AMFDataByteArray)read.get(2)).getBytes());
		// 1000 needs 10 bits, so its U29 takes 2 bytes.
		assertEquals(1000, read.getInt(3));
	}

	@Test
	public void byteArrayAndDateSurviveAmf3()
	{
		Date date = new Date(987654321L);
		AMFDataList list = new AMFDataList();
		list.add("x");
		list.add(new AMFDataByteArray(bytes(9, 8, 7)));
		AMFDataObj obj = new AMFDataObj();
		obj.put("when", new AMFDataItem(date));
		obj.put("n", new AMFDataItem(0.5));
		list.add(obj);

		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		AMFDataList read = new AMFDataList(list.serialize(context));
		assertArrayEquals(bytes(9, 8, 7), ((AMFDataByteArray)read.get(1)).getBytes());
		// The date inside an AMF3 object comes back as a Date equal to the original.
		assertEquals(date, read.getObject(2).get("when").getValue());
		// 0.5 is exact in binary, so a delta of 0 is enough.
		assertEquals(0.5, read.getObject(2).getDouble("n"), 0);
	}
}
