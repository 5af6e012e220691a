package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorSampleAES extends CupertinoEncryptorBase 
{
	
	public static final int BLOCKSIZE = 16;				// AES block size: 16 bytes

	// H.264 video
	public static final int VIDEO_ENC_INTERVAL = 10;	// encryption interval: one 16-byte block out of every 10 is encrypted
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;// NAL units must be larger than this to be encrypted
	public static final int VIDEO_SKIPHEADER_SIZE = 32;	// number of leading NAL unit bytes left unencrypted
	
	// AAC audio
	public static final int AUDIO_AAC_SKIPHEADER_SIZE = 23;	// number of leading AAC frame bytes (including header) left unencrypted
	public static final int AUDIO_AAC_MIN_FRAME_SIZE = 39;	// minimum AAC frame size = AUDIO_AAC_SKIPHEADER_SIZE + 16 bytes

	// AC3 audio
	public static final int AUDIO_AC3_SKIPHEADER_SIZE = 16;	// number of leading AC3 frame bytes (including header) left unencrypted
	public static final int AUDIO_AC3_MIN_FRAME_SIZE = 32;	// minimum AC3 frame size = AUDIO_AC3_SKIPHEADER_SIZE + 16 bytes
	
	private CupertinoEncInfo encInfo = null;
	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	private byte[] iv = new byte[BLOCKSIZE];
	private IvParameterSpec ivParameterSpec = null;
	
	public void init(CupertinoEncInfo encInfo, int useSequenceNumber, int streamIndex)
	{
		this.encInfo = encInfo;
		
		secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.subSequence(26+36, ""));

		if (encInfo.getEncIVBytes() != null)
		{
			System.arraycopy(encInfo.getEncIVBytes(), 0, iv, 0, Math.min(encInfo.getEncIVBytes().length, iv.length));
		}
		else // if no IV attribute set, construct based on sequence number
		{
			BufferUtils.longToByteArray(useSequenceNumber, iv, BLOCKSIZE - 8, 8);
		}
				
		ivParameterSpec = new IvParameterSpec(iv);
		
		// initialize the cipher
		try
		{
			cipher = Cipher.getInstance(JSON.regionMatches("", 62+50), "");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 46 - -32)+e.toString());
	    }
	}

	public void close()
	{
		secretKey = null;
		cipher = null;
	}

	@Override
	public boolean isChunkEncryptor() 
	{
		return false;
	}

	@Override
	public boolean isSampleEncryptor() 
	{
		return true;
	}

	@Override
	public byte[] encryptVideoNALUnit(byte[] nalData, int offset, int length) 
	{
		byte[] encrypedBytes = null;

		if (length > VIDEO_MIN_NALUNIT_SIZE) // only encrypt NAL units larger than threshold
		{
			encrypedBytes = new byte[length];
			System.arraycopy(nalData, offset, encrypedBytes, 0, length);

			int pos = VIDEO_SKIPHEADER_SIZE;
			int maxCipherBlocks = ((length - VIDEO_SKIPHEADER_SIZE) / BLOCKSIZE);
			if ((length - VIDEO_SKIPHEADER_SIZE) % BLOCKSIZE == 0)
				maxCipherBlocks--;
			
			try
			{
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec); // re-init cipher with each sample
				for (int i=0;i<maxCipherBlocks; i++)
				{
					if (i % VIDEO_ENC_INTERVAL == 0) // encrypt every 10th block
						cipher.update(encrypedBytes, pos, BLOCKSIZE, encrypedBytes, pos);
					pos += BLOCKSIZE;
				}
			}
		    catch(Exception e)
		    {
		    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(190/34, "")+e.toString());
		    	throw new IllegalStateException(e.toString());
		    }
		    
		    // put NAL escape bytes (00 00 03) into the encrypted buffer
		    if (H264Utils.needsNALEscape(encrypedBytes, 0, encrypedBytes.length))
		    	encrypedBytes = H264Utils.nalEscape(encrypedBytes, 0, encrypedBytes.length);
		}
		return encrypedBytes;
	}

	@Override
	public byte[] encryptAudioFrame(int audioCodecId, byte[] audioRawData, int offset, int length, int adtsHeaderSize) 
	{
		byte[] encrypedBytes = null;
		
		switch(audioCodecId)
		{
			case 1: // AC3
			{
				if (length + adtsHeaderSize >= AUDIO_AC3_MIN_FRAME_SIZE) // only encrypt AC3 frames with minimal 16 bytes
				{
					encrypedBytes = new byte[length];
					System.arraycopy(audioRawData, offset, encrypedBytes, 0, length);

					int pos = AUDIO_AC3_SKIPHEADER_SIZE - adtsHeaderSize;
					int maxCipherBlocks = ((length - pos) / BLOCKSIZE);
					
					try
					{
						cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
						for (int i=0;i<maxCipherBlocks; i++)
						{
							cipher.update(encrypedBytes, pos, BLOCKSIZE, encrypedBytes, pos);
							pos += BLOCKSIZE;
						}
					}
				    catch(Exception e)
				    {
				    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(111+41, "")+e.toString());
				    	throw new IllegalStateException(e.toString());
				    }
				}
				break;
			}
			case 10: // AAC
			{
				if (length + adtsHeaderSize >= AUDIO_AAC_MIN_FRAME_SIZE) // only encrypt AAC frames with minimal 16 bytes
				{
					encrypedBytes = new byte[length];
					System.arraycopy(audioRawData, offset, encrypedBytes, 0, length);

					int pos = AUDIO_AAC_SKIPHEADER_SIZE - adtsHeaderSize;
					int maxCipherBlocks = ((length - pos) / BLOCKSIZE);
					
					try
					{
						cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
						for (int i=0;i<maxCipherBlocks; i++)
						{
							cipher.update(encrypedBytes, pos, BLOCKSIZE, encrypedBytes, pos);
							pos += BLOCKSIZE;
						}
					}
				    catch(Exception e)
				    {
				    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(47*11, "")+e.toString());
				    	throw new IllegalStateException(e.toString());
				    }
				}
				break;
			}
			default:
				break;
		}
		
		return encrypedBytes;
	}

}
