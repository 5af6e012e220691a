/*
 * Wraps an IRandomAccessReader so JLayer's Bitstream can read frames from it, and adds helpers
 * that work around Bitstream. Repositioning means building a fresh bitstream, because the old one
 * holds read-ahead bytes. The other helpers detect an ID3v1 tail, count samples per frame and
 * recover a frame's raw bytes. The reader is shared: open and seek leave the bitstream and the
 * reader at the same position, and closing the wrapped stream leaves the reader open, so whoever
 * owns the reader closes it.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;

import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

/**
 * What MediaReaderMP3 needs of javazoom.jl.decoder.Bitstream beyond JLayer 1.0.1 (the server's maker bundled a
 * modified JLayer): a bitstream over an IRandomAccessReader, repositioning it, the ID3v1 tail size, samples per
 * frame, and the bytes of the current frame.
 */
public class MP3BitstreamUtils
{
	/**
	 * An ID3v1 tag is always exactly 128 bytes at the very end of the file.
	 */
	public static final int ID3V1_SIZE = 128;

	/**
	 * A JLayer bitstream that reads the reader from its current position.
	 */
	public static Bitstream open(IRandomAccessReader reader)
	{
		return new Bitstream(new ReaderInputStream(reader));
	}

	/**
	 * Moves the reader to pos. JLayer keeps read-ahead bytes inside a bitstream, so an open bitstream is
	 * replaced by a new one that starts at pos; null stays null.
	 */
	public static Bitstream seek(Bitstream bitstream, IRandomAccessReader reader, long pos)
	{
		// The reader moves even when bitstream is null, so a caller without a bitstream can still
		// use seek to reposition.
		reader.seek(pos);
		if (bitstream == null)
			return null;
		return open(reader);
	}

	/**
	 * Back to the start of the file; the new bitstream skips an ID3v2 tag as the first one did.
	 */
	public static Bitstream rewind(Bitstream bitstream, IRandomAccessReader reader)
	{
		return seek(bitstream, reader, 0);
	}

	/**
	 * Bytes at the end of the file that are not audio: an ID3v1 tag ("TAG" 128 bytes from the end) or none.
	 * The reader's position is kept.
	 */
	public static long tailSize(IRandomAccessReader reader)
	{
		long length = reader.length();
		// A file shorter than a tag cannot hold one, and length - 128 would be negative.
		if (length < ID3V1_SIZE)
			return 0;
		// Saved so the finally block restores it even if the seek or read throws.
		long pos = reader.getFilePointer();
		byte[] tag = new byte[3];
		int read = 0;
		try
		{
			reader.seek(length - ID3V1_SIZE);
			read = reader.read(tag, 0, tag.length);
		}
		finally
		{
			reader.seek(pos);
		}
		// A short read counts as no tag. Example: in a 10000 byte file with "TAG" at offset 9872
		// the result is 128.
		if (read == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
			return ID3V1_SIZE;
		return 0;
	}

	/**
	 * Samples a channel in a frame: 384 for layer I, 1152 for layer II and MPEG-1 layer III, 576 for MPEG-2/2.5 layer III.
	 */
	public static int samplesPerFrame(Header header)
	{
		// Example: a layer III header whose version is MPEG-2 gives 576; layer II of any version
		// falls through to 1152.
		if (header.layer() == 1)
			return 384;
		if (header.layer() == 3 && header.version() != Header.MPEG1)
			return 576;
		return 1152;
	}

	/**
	 * The frame's 4 header bytes into buf.
	 */
	public static void getSyncHeader(Header header, byte[] buf)
	{
		int h = header.getSyncHeader();
		// Big-endian split, so buf[0] gets the top byte of the 32-bit header and the bytes come
		// out in file order.
		buf[0] = (byte)(h >>> 24);
		buf[1] = (byte)(h >>> 16);
		buf[2] = (byte)(h >>> 8);
		buf[3] = (byte)h;
	}

	/**
	 * The header.framesize bytes that follow the header of the frame just read (before closeFrame), from the
	 * bitstream's frame buffer: the CRC that JLayer has already taken (header.checksum), then the rest bit by bit.
	 */
	public static byte[] frameBytes(Bitstream bitstream, Header header)
	{
		int size = header.framesize;
		// A zero or negative framesize gives an empty array and reads nothing from the bitstream.
		if (size <= 0)
			return new byte[0];
		byte[] bytes = new byte[size];
		int pos = 0;
		// JLayer has already taken the CRC out of the stream into header.checksum, so it is
		// rebuilt here high byte first; the size >= 2 test keeps both writes inside the array.
		if (header.checksums() && size >= 2)
		{
			bytes[pos++] = (byte)(header.checksum >> 8);
			bytes[pos++] = (byte)header.checksum;
		}
		// Each get_bits(8) returns the next 8 bits of the frame buffer, so the loop copies the
		// remaining bytes in order.
		while (pos < size)
			bytes[pos++] = (byte)bitstream.get_bits(8);
		return bytes;
	}

	// the reader as a stream for JLayer: close leaves the reader open, mark/reset seek
	static class ReaderInputStream extends InputStream
	{
		private IRandomAccessReader reader = null;
		private long markPos = 0;

		ReaderInputStream(IRandomAccessReader reader)
		{
			this.reader = reader;
		}

		@Override
		public int read() throws IOException
		{
			// Delegates to the array read so the length clamp and end-of-file handling live in one
			// place; the mask returns 0..255 as InputStream requires.
			byte[] b = new byte[1];
			int len = read(b, 0, 1);
			return len <= 0 ? -1 : (b[0] & 0xff);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			// InputStream requires 0, not -1, for a zero-length request.
			if (len == 0)
				return 0;
			// Clamped to the reader's length so a read never asks past the end. Example: with 10
			// bytes left and len 4096, only 10 bytes are read.
			long remaining = reader.length() - reader.getFilePointer();
			if (remaining <= 0)
				return -1;
			if (len > remaining)
				len = (int)remaining;
			int read = reader.read(b, off, len);
			// A reader result of 0 is reported as end of stream.
			return read <= 0 ? -1 : read;
		}

		@Override
		public int available() throws IOException
		{
			long remaining = reader.length() - reader.getFilePointer();
			// Capped at Integer.MAX_VALUE because a file can be longer than an int can count.
			return remaining <= 0 ? 0 : (int)Math.min(remaining, Integer.MAX_VALUE);
		}

		@Override
		public boolean markSupported()
		{
			return true;
		}

		@Override
		public synchronized void mark(int readlimit)
		{
			// readlimit is ignored: reset seeks the reader back, so any amount read after mark can
			// be undone.
			markPos = reader.getFilePointer();
		}

		@Override
		public synchronized void reset() throws IOException
		{
			reader.seek(markPos);
		}

		@Override
		public void close() throws IOException
		{
		}
	}
}
