/*
 * Gathers sample locations for video, audio and data through addPacket, then run() reads all their
 * bytes into one shared buffer. run() merges the three lists in file-offset order and reads each
 * contiguous file range with one seek and read. It stamps every packet with its buffer offset and
 * flags packets at or past the trigger offset. waitForComplete blocks on this object's monitor
 * until run has finished, and getReadAheadPacket then returns packets by kind and sample number.
 * clear resets counts and positions but keeps the arrays and buffer for reuse.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Packet arrays start at this many slots and grow by the same step when a sample index reaches
	 * the end.
	 */
	public static final int BLOCKSIZE=100;
	/**
	 * Each kind's array is indexed by sample minus that kind's first sample since clear, and its
	 * count is how many packets were added. Lookups accept only indices below the count, so
	 * samples are expected to arrive in consecutive order.
	 */
	H264ReadAheadPacket videoPackets[]=null;
	long videoStartSample=0;
	int videoCount=0;
	H264ReadAheadPacket audioPackets[]=null;
	long audioStartSample=0;
	int audioCount=0;
	H264ReadAheadPacket dataPackets[]=null;
	long dataStartSample=0;
	int dataCount=0;
	/**
	 * Kept across clear and reused while it is large enough.
	 */
	private byte[] buffer=null;
	private IRandomAccessReader fileStream=null;
	private boolean complete=false;
	/**
	 * Buffer offset at or past which packets get isAfterTrigger set.
	 */
	private long readAheadTrigger=0;
    private H264CursorPosition cursorPosition=null;
    private QTAtomtrak dataTrack=null;
    private IQTDataDataToAMF dataDataToAMFHandler=null;
    
	public H264ReadAheadRequest()
	{
		
	}
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	/**
	 * Arrays and buffer are not released, so old entries stay until new packets overwrite them.
	 */
	public void clear()
	{
		videoStartSample=0;
		videoCount=0;
		audioStartSample=0;
		audioCount=0;
		dataStartSample=0;
		dataCount=0;
		fileStream=null;
		complete=false;
		readAheadTrigger=0;
		cursorPosition=null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition=cursorPosition;
	}
	
	public void addPacket(int type,long sample,long offset,long size, long desc)
	{
		H264ReadAheadPacket rpkt=new H264ReadAheadPacket(type,sample,offset,size, desc);
		// Kind 8 goes to the video array, 9 to audio, and any other value to data.
		if(type==8)
		{
			if(videoPackets==null)
				videoPackets=new H264ReadAheadPacket[BLOCKSIZE];
			// The first packet after a clear fixes the base: with first sample 500, sample 503
			// lands at index 3.
			if(videoCount==0)
				videoStartSample=sample;
			int pos=(int)(sample-videoStartSample);
			// On reaching the end, the array is extended by one block and the old entries are
			// copied over.
			if(pos>=videoPackets.length)
			{
				H264ReadAheadPacket newVideoPackets[]=new H264ReadAheadPacket[videoPackets.length+BLOCKSIZE];
				System.arraycopy(videoPackets,0,newVideoPackets,0,videoPackets.length);
				videoPackets=newVideoPackets;
			}
			videoPackets[pos]=rpkt;
			videoCount++;
		}
		else if(type==9)
		{
			if(audioPackets==null)
				audioPackets=new H264ReadAheadPacket[BLOCKSIZE];
			if(audioCount==0)
				audioStartSample=sample;
			int pos=(int)(sample-audioStartSample);
			if(pos>=audioPackets.length)
			{
				H264ReadAheadPacket newAudioPackets[]=new H264ReadAheadPacket[audioPackets.length+BLOCKSIZE];
				System.arraycopy(audioPackets,0,newAudioPackets,0,audioPackets.length);
				audioPackets=newAudioPackets;
			}
			audioPackets[pos]=rpkt;
			audioCount++;
		}
		else
		{
			if(dataPackets==null)
				dataPackets=new H264ReadAheadPacket[BLOCKSIZE];
			if(dataCount==0)
				dataStartSample=sample;
			int pos=(int)(sample-dataStartSample);
			if(pos>=dataPackets.length)
			{
				H264ReadAheadPacket newDataPackets[]=new H264ReadAheadPacket[dataPackets.length+BLOCKSIZE];
				System.arraycopy(dataPackets,0,newDataPackets,0,dataPackets.length);
				dataPackets=newDataPackets;
			}
			dataPackets[pos]=rpkt;
			dataCount++;
		}
	}
	
	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger=readAheadTrigger;
	}
	
	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream=fileStream;
	}
	
	
	public byte[] getBuffer()
	{
		return buffer;
	}

	/**
	 * Returns null when the sample falls outside start..start+count-1 for its kind.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type,long sample)
	{
		if(type==8)
		{
			int pos=(int)(sample-videoStartSample);
			if(pos>=0 && pos<videoCount)
				return videoPackets[pos];
		}
		else if(type==9)
		{
			int pos=(int)(sample-audioStartSample);
			if(pos>=0 && pos<audioCount)
				return audioPackets[pos];
		}
		else
		{
			int pos=(int)(sample-dataStartSample);
			if(pos>=0 && pos<dataCount)
			{
				H264ReadAheadPacket ppkt=dataPackets[pos];
				// With a handler set, converted bytes go on a clone, so the stored packet keeps
				// pointing into the shared read-ahead buffer.
				if(dataDataToAMFHandler!=null)
				{
					byte[] scriptBuffer=dataDataToAMFHandler.dataDataToAMF(sample, dataTrack, dataPackets[pos].getBuffer(), dataPackets[pos].getBufferOffet(), (int)dataPackets[pos].getSize());
					if(scriptBuffer!=null)
					{
						ppkt=ppkt.clone();
						ppkt.buffer=scriptBuffer;
						ppkt.boffset=0;
						ppkt.size=scriptBuffer.length;
					}
				}
				return ppkt;
			}
		}
		return null;
	}

	public void waitForComplete()
	{
		// Quick check without the lock; inside the lock the flag is checked again so a notify sent
		// before this thread reached wait is not missed.
		if(complete)
			return;
		synchronized(this)
		{
			if(!complete)
			{
				try
				{
					// Waits once; an interruption is logged and the method returns.
					this.wait();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(Base64.subSequence(32 - 56, "")+e.toString());
				}
			}
		}
	}
	
	@Override
	public void run()
	{
		// The whole pass holds the monitor, so waitForComplete callers stay blocked until complete
		// is set and notify runs.
		synchronized(this)
		{
			// Long.MAX_VALUE marks a used-up list, so it loses every comparison while another list
			// still has entries.
			long lsample=9223372036854775807L;
			H264ReadAheadPacket pkt[]=new H264ReadAheadPacket[videoCount+audioCount+dataCount];
			int aidx=0;
			int vidx=0;
			int didx=0;
			int cidx=0;
			long foffsize=0;
			// merge the three packet lists in file offset order
			do
			{
				long aoff=aidx<audioCount?audioPackets[aidx].foffset:lsample;
				long voff=vidx<videoCount?videoPackets[vidx].foffset:lsample;
				long doff=didx<dataCount?dataPackets[didx].foffset:lsample;
				// Ties go to video, then audio, then data. With video at 100 and 300 and audio at
				// 200, the order is video, audio, video.
				if(voff<=aoff && voff<=doff)
				{
					pkt[cidx]=videoPackets[vidx];
					vidx++;
				}
				else if(aoff<=voff && aoff<=doff)
				{
					pkt[cidx]=audioPackets[aidx];
					aidx++;
				}
				else
				{
					pkt[cidx]=dataPackets[didx];
					didx++;
				}
				// The sum of all sizes sets how large the buffer must be.
				foffsize+=pkt[cidx].size;
				cidx++;
			}while(cidx<pkt.length);

			WMSLogger logger=WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			
			// The buffer only grows; a smaller later request reuses the larger array.
			if(buffer==null)
				buffer=new byte[(int)foffsize];
				
			if(buffer.length<foffsize)
				buffer=new byte[(int)foffsize];
			
			int boffset=0;
			
			// Tracks the pending contiguous file range and the buffer position where it will be
			// stored.
			class LastBlock
			{
				long foffset=-1;
				long size=0;
				int bufferPos=0;
				int type=0;
				long sample=-1;
				
				@Override
				public String toString()
				{
					return  String.format(JSON.regionMatches("", 25 + 89),sample,type,size,foffset,bufferPos);
				}
			}
			
			LastBlock lastBlock=null;
			
			for(int idx=0;idx<pkt.length;idx++)
			{
				H264ReadAheadPacket curPkt=pkt[idx];
				
				// A negative file offset means there is nothing to read; such a packet keeps its
				// default buffer fields.
				if(curPkt.foffset<0)
					continue;

				// contiguous packets are collected into one block and read with a single call
				if(lastBlock==null)
				{
					lastBlock=new LastBlock();
					lastBlock.foffset=curPkt.foffset;
					lastBlock.size=curPkt.size;
					lastBlock.bufferPos=0;
					lastBlock.type=curPkt.type;
					lastBlock.sample=curPkt.sample;
				}
				else if(curPkt.foffset==lastBlock.foffset+lastBlock.size)
				{
					lastBlock.size+=curPkt.size;
				}
				else
				{
					try
					{
						// Locking the reader keeps this seek and read from interleaving with other
						// users of the same stream.
						synchronized(fileStream)
						{
							fileStream.seek(lastBlock.foffset);
							fileStream.read(buffer,lastBlock.bufferPos,(int)lastBlock.size);
						}
					}
					catch(Exception e)
					{
						logger.error(JSON.regionMatches("", 15 * 53)+e.toString());
					}
					lastBlock.foffset=curPkt.foffset;
					// Blocks are laid end to end in merge order, so this position matches the
					// running boffset of the packet that starts the new block.
					lastBlock.bufferPos+=lastBlock.size;
					lastBlock.size=curPkt.size;
				}
				
				try
				{
					// Offsets are assigned before the bytes are read; contents are valid only once
					// run has finished.
					curPkt.boffset=boffset;
					curPkt.isAfterTrigger=(boffset>=readAheadTrigger);
					curPkt.buffer=buffer;
					boffset+=curPkt.size;
				}
				catch(Exception e)
				{
					logger.error(Base64.subSequence(72 + 55, "")+e.toString());
				}
			}
			
			// Reads the last pending block, which the loop never flushes.
			if(lastBlock!=null)
			{
				try
				{
					synchronized(fileStream)
					{
						fileStream.seek(lastBlock.foffset);
						fileStream.read(buffer,lastBlock.bufferPos,(int)lastBlock.size);
					}
				}
				catch(Exception e)
				{
					logger.error(Base64.subSequence(-21 - -54, "")+e.toString());
				}
			}
			
			complete=true;
			try
			{
				// Wakes a single waiting thread.
				this.notify();
			}
			catch(Exception e)
			{
				logger.error(Base64.subSequence(1050 / 222, "")+e.toString());
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
}
