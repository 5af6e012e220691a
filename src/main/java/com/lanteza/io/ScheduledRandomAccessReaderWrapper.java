/*
 * Serves reads and write() from one front buffer: when a request misses it, fillBuffer takes or
 * requests a chunk from the IO thread, waits for it and swaps the chunk's array with the front
 * buffer. After each call, scheduleReadAhead asks for the neighbouring chunk in the current
 * direction. The caller and the IO thread share pendingChunk and readyChunk, and they coordinate
 * through the ioRequest monitor. open() must run first, because executeIORequest does nothing
 * while the open flag is false.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Serves reads from one in-memory buffer of bufferSize bytes and refills it through the
 * IOScheduler, which reads on another thread (with no media stream, and so no vhost scheduler, the
 * read runs on the caller's thread). Only one chunk, currentChunk, is ever in flight, so every new
 * request first waits for or retargets the previous one.
 */
public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
	public final static int DEFAULT_BUFFERSIZE = 64 * 1024;
	public final static int DEFAULT_READAHEADTRIGGER = 32 * 1024;
	/**
	 * With zero padding, a read-ahead chunk starts exactly where the current buffer ends, or ends
	 * exactly where it begins.
	 */
	public final static int BUFFERPADDING = 0;
	
	private long filePointer = 0;
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	/**
	 * Only the value 1 means forward read-ahead; scheduleReadAhead treats every other value as
	 * backward.
	 */
	private int direction = 1; 
	private IRandomAccessReader reader = null; 
	private IMediaStream mediaStream = null;
	private long fileLength = 0;
	private IORequest ioRequest = null;
	private FileChunk currentChunk = null;
	private byte[] buffer = null;
	private int bufferLength = 0;
	/**
	 * -1 means no buffer has been loaded yet; read and write test for a negative value to decide
	 * whether to wait for the read that open scheduled.
	 */
	private long bufferPos = -1;
	/**
	 * Set once a read-ahead decision has been made for the current buffer, and cleared when a new
	 * buffer is swapped in or the direction changes. This limits read-ahead to at most one per
	 * buffer fill.
	 */
	private boolean readAheadPending = false;
	/**
	 * pendingChunk is what the IO thread fills next; readyChunk is published by the IO thread
	 * after a successful read and consumed by fillBuffer.
	 */
	private FileChunk pendingChunk = null;
	private FileChunk readyChunk = null;
	private IOScheduler ioScheduler = null;
	private boolean open = false;

	/**
	 * fileLength is read once here, and every bounds check uses this cached value. currentChunk's
	 * storage and buffer are two arrays of bufferSize bytes that fillBuffer swaps on every fill.
	 */
	public ScheduledRandomAccessReaderWrapper(IMediaStream mediaStream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger)
	{		
		this.reader = reader;
		this.mediaStream = mediaStream;
		this.fileLength = reader.length();
		
		ioRequest = new IORequest(this);

		// Without a media stream, ioScheduler stays null and scheduleIO runs each read inline.
		if (mediaStream != null)
			ioScheduler = mediaStream.getStreams().getVHost().getIOScheduler();
		
		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;
	
		currentChunk = new FileChunk(0, this.bufferSize);
		currentChunk.allocate();
		buffer = new byte[this.bufferSize];
	}

	public void init(IApplicationInstance appInstance,IMediaStream stream,String orgPath,String fn,String se)
	{
	}
	
	/**
	 * The open flag is set before scheduling, because executeIORequest returns at once while it is
	 * false. Any running request is awaited, then a read at offset 0 is queued so the first read
	 * finds data.
	 */
	public void open() throws IOException
	{
		open = true;
		waitForIO(-1);
		currentChunk.setPos(0);
		pendingChunk = currentChunk;
		scheduleIO();
	}

	/**
	 * If no read is running, open is cleared at once under the monitor. Otherwise the method waits
	 * for that read to end first, so the flag never changes while executeIORequest is reading. The
	 * wrapped reader itself is not closed here.
	 */
	public void close()
	{
		boolean setClosed = false;
		
		synchronized(ioRequest)
		{
			if (ioRequest.getState() != IIORequest.STATE_RUNNING)
			{
				open = false;
				setClosed = true;
			}
		}
		
		if (!setClosed)
		{
			waitForIO(-1);
			synchronized(ioRequest)
			{
				open = false;
			}
		}
	}

	// with no media stream, and so no vhost scheduler, the read runs on the caller's thread
	private final void scheduleIO()
	{
		if (ioScheduler != null)
			ioScheduler.execute(ioRequest);
		else
			ioRequest.run();
	}

	/**
	 * Runs on the scheduler thread, or on the caller's with no scheduler. readyChunk is published
	 * only when at least one byte was read, so an exception or end of file leaves it null and
	 * fillBuffer reports failure.
	 */
	public void executeIORequest()
	{
		if (!open)
			return;
			
		IRandomAccessReader reader = this.reader;
		if (reader == null)
			return;
		
		// The chunk's whole array is filled from the chunk's position, and its length becomes the
		// count that read returned.
		FileChunk chunk = pendingChunk;
		if (chunk != null)
		{
			int readLength = 0;
			byte buffer[] = chunk.getBuffer();
			if (buffer != null)
			{
				int bufferLength = buffer.length;
				try
				{
					reader.seek(chunk.getPos());
					readLength = reader.read(buffer, 0, bufferLength);
					chunk.setLength(readLength);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.subSequence(647 / 100, "Ud`ln~`hj]q\u007fv|yTut}jiIy|zzrVpbtucu&lrnoxzjY^@ve`sdl#:") + e.toString());
					e.printStackTrace();
				}
			}
			
			if (readLength > 0)
				readyChunk = chunk;
		}
	}

	
	/**
	 * With lastReadPos >= 0 and a request still queued, the method moves that request to the new
	 * position and returns true, so the caller must not schedule another. In every other case it
	 * returns false: it returns at once if the request is idle, and otherwise after one wait on
	 * the monitor. The client's waiting count is raised and lowered around that wait.
	 */
	private final boolean waitForIO(long lastReadPos)
	{
		if (lastReadPos >= 0)
		{
			synchronized(ioRequest)
			{
				// Move the still scheduled read to the new position instead of waiting
				if (ioRequest.getState() == IIORequest.STATE_SCHEDULED && pendingChunk != null)
				{
					pendingChunk.setPos(lastReadPos);
					return true;
				}
			}
		}

		try
		{
			// Wait until the scheduled read has finished
			synchronized(ioRequest)
			{
				if (ioRequest.getState() == IIORequest.STATE_IDLE)
					return false;
					
				Client client = null;
				if (mediaStream != null)
					client = (Client)mediaStream.getClient();
				
				if (client != null)
				{
					client.touch();
					client.incWaitingForIOCount();
				}
			
				try
				{
					ioRequest.wait();	
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.subSequence(33 * 47, "\\sywwayssJxt\u007fsp_|cdqpV`gcm{$yi|{jce(3gysrhBmzuiC%`") + e.toString());
				}
				
				if (client != null)
				{
					client.touch();
					client.decWaitingForIOCount();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.regionMatches("Crzvp`zr|K{uxrs^cbgpwWcfllx%~h\u007fzubf)4fzr}i ;", -18 - -34) + e.toString());
		}
		
		return false;
	}
	
	/**
	 * Makes at most two passes: the first uses a ready chunk if it covers fp, and otherwise
	 * schedules one read; the second fails with a log entry if the new chunk does not cover fp
	 * either. Example with bufferSize 65536, bufferPos 65536, fp 140000: seekPos = 131072, which
	 * is below 196608, so it stays and the chunk spans 131072..196607. With fp 300000, seekPos
	 * jumps to fp instead.
	 */
	private final boolean fillBuffer(long fp, int length)
	{
		boolean requested = false;
		FileChunk chunk = null;
		for(;;)
		{
			waitForIO(-1);
			
			chunk = readyChunk;
			if (chunk != null)
			{
				long pos = chunk.getPos();
				long chunkLength = chunk.getLength();
				// A ready chunk that misses fp is discarded; readyChunk is cleared in both cases.
				if (fp < pos || fp >= pos + chunkLength)
					chunk = null;
				
				readyChunk = null;
			}
		
			if (chunk != null)
				break;

			if (requested)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.subSequence(8 - -16, "Kzr~xhrzdScm`jkFkjox\u007f_kntt`=v`pq}kWronE") + reader.getMediaName() + JSON.regionMatches("Bza\u0010&50#4<i,*%!++jq", 80 - 17) + fp + ":" + length);
				return false;
			}

			long seekPos = fp;			
			if (fp < bufferPos)
			{
				seekPos = bufferPos - bufferSize;
				if (fp < seekPos)
					seekPos = fp;
			}
			else
			{
				seekPos = bufferPos + bufferSize;
				if (fp >= seekPos + bufferSize)
					seekPos = fp;
			}

			if (seekPos < 0)
				seekPos = 0;

			// Pulls the chunk back so that it ends at end of file. For example, with fileLength
			// 200000 and seekPos 196608, seekPos becomes 134464.
			if (seekPos + bufferSize > fileLength)
				seekPos = fileLength - bufferSize;
			
			currentChunk.setPos(seekPos);
			pendingChunk = currentChunk;
			scheduleIO();
			requested = true;
		}
		
		// The consumed chunk receives the old front array, so the next background read never
		// writes into the buffer that callers are copying from.
		bufferLength = chunk.getLength();
		bufferPos = chunk.getPos();
		byte[] buf = buffer;
		buffer = chunk.getBuffer();
		chunk.setBuffer(buf);
		readAheadPending = false;
		return true;
	}

	public long getFilePointer()
	{
		return filePointer;
	}
	
	/**
	 * Forward example with bufferPos 0, trigger 32768 and fp 40000: readAheadPos becomes 65536. If
	 * fp has not yet passed the trigger, nothing is marked pending and the check repeats after the
	 * next read. A file shorter than bufferSize can clamp the position below zero, so it is raised
	 * to 0 again.
	 */
	private final void scheduleReadAhead(long fp)
	{
		long readAheadPos = -1;

		if (direction == 1)
		{
			if (fp > bufferPos + readAheadTrigger)
			{
				// read the next chunk
				readAheadPos = bufferPos + bufferSize - BUFFERPADDING;
			}
		}
		else
		{
			if (fp < bufferPos + readAheadTrigger)
			{
				// read the previous chunk
				readAheadPos = bufferPos - bufferSize + BUFFERPADDING;
			}
		}
	
		if (readAheadPos != -1)
		{
			if (readAheadPos < 0)
				readAheadPos = 0;
			
			if (readAheadPos + bufferSize > fileLength)
				readAheadPos = fileLength - bufferSize;
			
			if (readAheadPos < 0)
				readAheadPos = 0;

			// If clamping lands on the current buffer, nothing is fetched, but the read-ahead
			// still counts as done. Otherwise a queued request is retargeted, or else the running
			// one is awaited and a new read is scheduled.
			if (readAheadPos != bufferPos)
			{
				if (!waitForIO(readAheadPos))
				{
					currentChunk.setPos(readAheadPos);
					pendingChunk = currentChunk;
					scheduleIO();
				}
			}
			
			readAheadPending = true;
		}
	}

	public int getDirecton()
	{
		return direction;
	}

	/**
	 * A change of direction clears the pending flag, so read-ahead is recomputed at once for the
	 * new direction.
	 */
	public void setDirecton(int direction)
	{
		boolean dirChanged = this.direction != direction;
		this.direction = direction;
		if (dirChanged)
			readAheadPending = false;
		
		if (!readAheadPending)
			scheduleReadAhead(filePointer);
	}

	/**
	 * Only the logical pointer moves; the buffer is refilled lazily by the next read or write.
	 */
	public void seek(long fp)
	{
		this.filePointer = fp;
	}

	/**
	 * Follows the same steps as read, but copies through targetBuffer.write. filePointer and
	 * targetOffset advance by the requested counts, while the result sums the counts that write
	 * returned. arg2 and arg3 are passed through unchanged.
	 */
	public int write(IFasterByteArrayOutputStream targetBuffer, int targetOffset, int targetLength, int arg2, int arg3)
	{
		IRandomAccessReader reader = this.reader;
		if (reader == null || fileLength <= 0 || filePointer >= fileLength)
			return -1;

		if (targetLength == 0)
			return 0;

		// Clamps to the bytes left; for example, fileLength 1000, filePointer 900 and targetLength
		// 200 gives 100.
		if (filePointer + targetLength > fileLength)
			targetLength = (int) (fileLength - filePointer);
		int totalLength = 0;

		if (bufferPos < 0)
			waitForIO(-1);
		
		for (;;)
		{
			// 1. If position/length is in buffer, just read that
			// 2. If only the position is inside the buffer, use that part
			// and continue with the rest
			// 3. Otherwise refill the buffer and try again

			if (bufferPos >= 0 && filePointer >= bufferPos && filePointer + targetLength <= bufferPos + bufferLength)
			{
				int writeLength = targetLength;

				int written = targetBuffer.write(buffer, (int) (filePointer - bufferPos), writeLength, targetOffset, arg2, arg3);

				filePointer += writeLength;
				totalLength += written;
				targetOffset += writeLength;
				break;
			}
			else if (filePointer >= bufferPos && filePointer + 1 <= bufferPos + bufferLength)
			{
				// Only part available in read buffer
				int writeLength = bufferLength - (int) (filePointer - bufferPos);

				int written = targetBuffer.write(buffer, (int) (filePointer - bufferPos), writeLength, targetOffset, arg2, arg3);

				filePointer += writeLength;
				totalLength += written;
				targetLength -= writeLength;
				targetOffset += writeLength;
			}
			else if (fillBuffer(filePointer, targetLength))
			{
			}
			else
			{
				if (totalLength == 0)
					totalLength = -1;
				break;
			}
		}

		if (!readAheadPending)
			scheduleReadAhead(filePointer);

		return totalLength;
	}

	/**
	 * Returns the number of bytes copied. This is fewer than requested only when a refill fails
	 * part way, and -1 when nothing could be copied or the end of the file is reached.
	 */
	public int read(byte[] targetBuffer, int targetOffset, int targetLength)
	{
		IRandomAccessReader reader = this.reader;
		if (reader == null || fileLength <= 0 || filePointer >= fileLength)
			return -1;

		if (targetLength == 0)
			return 0;

		if (filePointer + targetLength > fileLength)
			targetLength = (int) (fileLength - filePointer);

		int requestedLength = targetLength;
		int totalLength = 0;

		if (bufferPos < 0)
			waitForIO(-1);
		
		for (;;)
		{
			// 1. If position/length is in buffer, just read that
			// 2. If only the position is inside the buffer, use that part
			// and continue with the rest
			// 3. Otherwise refill the buffer and try again

			if (bufferPos >= 0 && filePointer >= bufferPos && filePointer + targetLength <= bufferPos + bufferLength)
			{
				System.arraycopy(buffer, (int) (filePointer - bufferPos), targetBuffer, targetOffset, targetLength);
				filePointer += targetLength;
				totalLength += targetLength;
				break;
			}
			else if (filePointer >= bufferPos && filePointer + 1 <= bufferPos + bufferLength)
			{
				// Only part available in read buffer
				int readLength = bufferLength - (int) (filePointer - bufferPos);
				System.arraycopy(buffer, (int) (filePointer - bufferPos), targetBuffer, targetOffset, readLength);

				filePointer += readLength;
				totalLength += readLength;
				targetLength -= readLength;
				targetOffset += readLength;
			}
			else if (fillBuffer(filePointer, targetLength))
			{
			}
			else
			{
				if (totalLength == 0)
					totalLength = -1;
				break;
			}
		}

		if (!readAheadPending)
			scheduleReadAhead(filePointer);

		return totalLength;
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getPath()
	{
		return reader.getPath();
	}

	/**
	 * Reports the wrapped reader's state, not this wrapper's open flag.
	 */
	public boolean isOpen()
	{
		return reader.isOpen();
	}

	/**
	 * Asks the wrapped reader each time, whereas reads are bounded by the fileLength cached in the
	 * constructor.
	 */
	public long length()
	{
		return reader.length();
	}
	
	public long lastModified()
	{
		return reader.lastModified();
	}		
}
