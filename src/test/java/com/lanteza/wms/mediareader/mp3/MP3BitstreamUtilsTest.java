/*
 * Writes a small MP3 file made of an ID3v2 tag, three frames with the same header and an ID3v1
 * tag. It checks that MP3BitstreamUtils opens the file for JLayer's Bitstream, through a plain
 * file reader or a buffered scheduled reader, and reads each frame's header, size, sample count
 * and payload, including after a seek. It also checks that MP3Utils finds the first of a chain of
 * frame headers after junk.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.io.FileRandomAccessReader;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.FileOutputStream;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MP3BitstreamUtilsTest
{
	// MPEG-1 layer III, 128 kbit/s, 44.1 kHz, joint stereo, no CRC, no padding: 417 bytes a frame
	private static final byte[] HEADER = {(byte)0xFF, (byte)0xFB, (byte)0x90, 0x64};
	/**
	 * 144 * 128000 / 44100 is about 417.96, which is cut to 417 because there is no padding.
	 */
	private static final int FRAMESIZE = 417;
	/**
	 * The 10-byte ID3v2 header plus the 10-byte body that its size field gives puts the first
	 * frame at offset 20.
	 */
	private static final int ID3SIZE = 20;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private byte[] frameData(int frame)
	{
		byte[] data = new byte[FRAMESIZE - 4];
		// Each byte stays below 0x7F, so no payload byte is 0xFF and none can pass for a frame
		// sync; the frame number shifts the pattern so that the frames differ.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)((frame * 31 + i) % 0x7f);
		return data;
	}

	// an ID3v2 tag of 10 bytes, three frames, an ID3v1 tag
	private byte[] file()
	{
		byte[] file = new byte[ID3SIZE + 3 * FRAMESIZE + 128];
		System.arraycopy(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 10}, 0, file, 0, 10);
		for (int f = 0; f < 3; f++)
		{
			System.arraycopy(HEADER, 0, file, ID3SIZE + f * FRAMESIZE, 4);
			System.arraycopy(frameData(f), 0, file, ID3SIZE + f * FRAMESIZE + 4, FRAMESIZE - 4);
		}
		System.arraycopy(new byte[] {'T', 'A', 'G'}, 0, file, file.length - 128, 3);
		return file;
	}

	// the file written to test.mp3 and opened for reading
	private FileRandomAccessReader openFile() throws Exception
	{
		FileOutputStream out = new FileOutputStream(folder.newFile("test.mp3"));
		out.write(file());
		out.close();
		FileRandomAccessReader reader = new FileRandomAccessReader();
		reader.init(null, null, folder.getRoot().getPath(), "test.mp3", "mp3");
		reader.open();
		return reader;
	}

	@Test
	public void framesReadThroughJLayerFromARandomAccessReader() throws Exception
	{
		FileRandomAccessReader reader = openFile();

		// The trailing 128-byte block that starts with TAG is the ID3v1 tail.
		assertEquals(128, MP3BitstreamUtils.tailSize(reader));
		Bitstream bitstream = MP3BitstreamUtils.open(reader);
		Header header = bitstream.readFrame();
		assertEquals(ID3SIZE, bitstream.header_pos());
		// JLayer's framesize leaves out the 4-byte header, so it is 417 - 4 = 413.
		assertEquals(FRAMESIZE - 4, header.framesize);
		// An MPEG-1 layer III frame holds 1152 samples.
		assertEquals(1152, MP3BitstreamUtils.samplesPerFrame(header));
		byte[] sync = new byte[4];
		MP3BitstreamUtils.getSyncHeader(header, sync);
		assertArrayEquals(HEADER, sync);
		assertArrayEquals(frameData(0), MP3BitstreamUtils.frameBytes(bitstream, header));
		bitstream.closeFrame();

		// a new position (a seek) is read from there on
		bitstream = MP3BitstreamUtils.seek(bitstream, reader, ID3SIZE + FRAMESIZE);
		// The seek to ID3SIZE + FRAMESIZE = 437 lands on the second frame's header, so this read
		// returns frame 1.
		header = bitstream.readFrame();
		assertArrayEquals(frameData(1), MP3BitstreamUtils.frameBytes(bitstream, header));
		reader.close();
	}

	@Test
	public void framesReadThroughTheScheduledReaderOfAReaderWithoutAStream() throws Exception
	{
		FileRandomAccessReader file = openFile();
		// as MediaReaderMP3.open reads it, with a buffer smaller than the file so that reads refill it
		ScheduledRandomAccessReaderWrapper reader = new ScheduledRandomAccessReaderWrapper(null, file, 512, 256);
		reader.open();

		Bitstream bitstream = MP3BitstreamUtils.open(reader);
		for (int frame = 0; frame < 2; frame++)
		{
			Header header = bitstream.readFrame();
			assertArrayEquals(frameData(frame), MP3BitstreamUtils.frameBytes(bitstream, header));
			bitstream.closeFrame();
		}
		reader.close();
		file.close();
	}

	@Test
	public void frameHeadersOfTheStandInChainFramesAfterJunk()
	{
		byte[] data = new byte[7 + 3 * FRAMESIZE];
		for (int f = 0; f < 3; f++)
			System.arraycopy(HEADER, 0, data, 7 + f * FRAMESIZE, 4);
		assertEquals(7, MP3Utils.decodeFirstChunkMP3(data, 0, data.length, 0));
		// The copy is cut one byte short of the second header and the first header's sync byte is
		// zeroed, so no header is left to find and -1 comes back.
		byte[] junkOnly = Arrays.copyOf(data, 7 + FRAMESIZE - 1);
		junkOnly[7] = 0;
		assertEquals(-1, MP3Utils.decodeFirstChunkMP3(junkOnly, 0, junkOnly.length, 0));
	}
}
