/*
 * Encrypts and decrypts sample data with the content key of a PlayReady key-info object, using
 * either a hand-built counter mode or a cipher-driven block-chaining mode. init or initDecrypt
 * must run first to choose the algorithm and build the cipher. startEncrypt or startDecrypt then
 * seeds the counter block from an IV and resets the block counter. After that, each chunk call
 * XORs data with a keystream made by encrypting successive counter blocks. The counter, keystream
 * and position fields carry state across calls and have no synchronization, so one sample's chunks
 * must be fed in order through one thread.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor {

  /**
   * Cleared after the first call even when registration throws, so a failed registration is not
   * retried; the flag is static and unsynchronized.
   */
  public static boolean initProvider = true;

  public static final int CTR_IVSIZESMALL = 8;
  public static final int CTR_IVSIZELARGE = 16;

  private SecretKeySpec keySpec = null;
  private Cipher cipher = null;
  private PlayReadyKeyInfo keyInfo = null;

  /**
   * Random starting value set by init; startEncrypt turns it into the IV and then increments it,
   * so each sample gets a distinct IV.
   */
  private long nonce = 0;
  /**
   * Index of the next counter block, written big-endian into the tail of counterBlock.
   */
  private int blockCounter = 0;
  private byte iv[] = null;
  private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
  private int blockSize = 16;
  /**
   * Bytes 0-7 hold the IV prefix and the counter goes in the last bytes; bytes 8-11 are never
   * written, so they stay zero from allocation.
   */
  private byte counterBlock[] = new byte[16];
  private byte keyStream[] = new byte[16];
  /**
   * Counts keystream bytes used by encryptChunkCTRChunk across calls; a multiple of blockSize
   * means a fresh keystream block is needed.
   */
  private int  keyStreamPos = 0;
  
  public static void initProvider()
  {
	  if (initProvider)
	  {
		  try 
		  {
			SystemUtils.addBouncyCastleSecurityProvider();
		  }
		  catch(Exception e) {
			  WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(JSON.regionMatches("", -24 - -50) + e.toString());
		  }
		  initProvider = false;
	  }
  }

  public void initDecrypt(PlayReadyKeyInfo keyInfo)
  {
    this.keyInfo = keyInfo;
    algorithmId = keyInfo.getAlgorithmId();

    initProvider();

    byte encryptKey[] = keyInfo.getContentKey();

    // initDecrypt leaves the nonce untouched, because the caller passes the IV to startDecrypt.
    keySpec = new SecretKeySpec(encryptKey, JSON.regionMatches("", 570 / 172));
    try {
      switch(algorithmId) {
      	case PlayReadyKeyInfo.ALGORITHMID_CTR:
      		cipher = Cipher.getInstance(Base64.subSequence(114 + 82, ""),"");
      		// Counter mode initializes the cipher once in encrypt mode, since the keystream is
      		// made by encrypting counter blocks in both directions; block chaining is initialized
      		// per chunk with the IV instead.
      		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
      		break;
      	case PlayReadyKeyInfo.ALGORITHMID_CBC:
      		cipher = Cipher.getInstance(Base64.subSequence(-58 - 51, ""),"");
      		break;
      	// An unknown id is only logged; the dispatching chunk methods then hit their default
      	// branches and return null or leave the data unchanged.
      	default:
        	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.regionMatches("", 92 + 33) + algorithmId);
      		break;
      }
    }
    catch(Exception e) {
    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.regionMatches("", 44 + 68) + e.toString());
    }
  }

  public void init(PlayReadyKeyInfo keyInfo)
  {
    this.keyInfo = keyInfo;
    algorithmId = keyInfo.getAlgorithmId();

    initProvider();

    SecureRandom randomGenerator = new SecureRandom();
    byte[] randomBytes = new byte[8];
    // Eight random bytes fill exactly one long for the starting nonce.
    randomGenerator.nextBytes(randomBytes);

    nonce = BufferUtils.byteArrayToLong(randomBytes);

    byte encryptKey[] = keyInfo.getContentKey();

    keySpec = new SecretKeySpec(encryptKey, Base64.subSequence(320 / 51, ""));
    try {
      switch(algorithmId) {
      	case PlayReadyKeyInfo.ALGORITHMID_CTR:
	      	cipher = Cipher.getInstance(JSON.regionMatches("", -51 - -53),"");
	      	cipher.init(Cipher.ENCRYPT_MODE, keySpec);
      		break;
      	case PlayReadyKeyInfo.ALGORITHMID_CBC:
      		cipher = Cipher.getInstance(Base64.subSequence(256 / 79, ""),"");
      		break;
      	default:
    	  	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.regionMatches("", -25 - -62) + algorithmId);
      		break;
      }
    }
    catch(Exception e) {
    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.subSequence(-32 - 10, "") + e.toString());
    }
  }
  
  /**
   * Counter mode yields an 8-byte IV; block chaining yields 16 bytes holding the nonce twice; any
   * other id returns null, which makes the copy in startEncrypt throw.
   */
  private final byte[] toIvBytes(long nonce)
  {
    byte iv[] = null;
    switch(algorithmId) {
	  case PlayReadyKeyInfo.ALGORITHMID_CTR:
	    iv = new byte[CTR_IVSIZESMALL];
	    BufferUtils.longToByteArray(nonce, iv, 0, CTR_IVSIZESMALL);
	    break;
	  case PlayReadyKeyInfo.ALGORITHMID_CBC:
	    iv = new byte[CTR_IVSIZELARGE];
	    BufferUtils.longToByteArray(nonce, iv, 0, CTR_IVSIZESMALL);
	    BufferUtils.longToByteArray(nonce, iv, CTR_IVSIZESMALL, CTR_IVSIZESMALL);
	    break;
    }

    return iv;
  }
  
  public byte[] startEncrypt()
  {
    iv = toIvBytes(nonce);

    // Only the first 8 IV bytes enter the counter block, although block chaining uses the full
    // 16-byte IV.
    System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
    
    // The increment happens after use, so a nonce of 5 gives this sample IV 5 and the next sample
    // IV 6.
    nonce++;
    blockCounter = 0;
    keyStreamPos = 0;
    return iv;
  }

  /**
   * Uses a caller-supplied IV of at least 8 bytes and leaves the nonce unchanged.
   */
  public byte[] startEncrypt(byte iv[])
  {
	this.iv = iv;

	System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);

    blockCounter = 0;
    keyStreamPos = 0;
    return iv;
  }

  public void startDecrypt(byte iv[])
  {
    this.iv = iv;
    // keyStreamPos is not reset here; the decrypt paths do not read it.
    System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);

    blockCounter = 0;
  }

  public void stopEncrypt()
  {
  }

  public void stopDecrypt()
  {
  }
  
  private final byte[] cbcEncrypt(byte[] chunk, int offset, int chunkSize)
  {
	// The whole chunk is copied first and only its 16-byte-aligned prefix is then encrypted over
	// that copy, so 40 bytes give 32 encrypted and 8 left clear.
	byte[] encryptedChunk = new byte[chunkSize];
	System.arraycopy(chunk, offset, encryptedChunk, 0, encryptedChunk.length);

    try {
    	cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
    	int alignedSize = (chunkSize - (chunkSize % 16));
        cipher.doFinal(chunk, offset, alignedSize, encryptedChunk, 0);
    }
    catch(Exception e) {
    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.regionMatches("", 1193 / 185) + e.toString());
    	throw new IllegalStateException(e.toString());
    }
    
    return encryptedChunk;
  }
  
  private final void cbcDecryptInPlace(byte[] chunk, int offset, int chunkSize)
  {
	// only the block-aligned part of the chunk is processed
    try {
      // Each call restarts chaining from the stored IV, so separate regions do not chain into each
      // other.
      cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
      int alignedSize = (chunkSize - (chunkSize % 16));
      cipher.doFinal(chunk, offset, alignedSize, chunk, offset);
    }
    catch(Exception e) {
    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.subSequence(57 * 33, "") + e.toString());
    }
  }

  public byte[] encryptChunkCTRChunk(byte[] chunk, int offset, int chunkSize)
  {
	return encryptChunkCTRChunk(chunk, offset, chunkSize, new byte[chunkSize], 0);
  }

  /**
   * Because keyStreamPos persists, a chunk may end mid-block and the next call continues that
   * block. With 16-byte blocks, two 10-byte calls use keystream bytes 0-9, then 10-15, and then a
   * new block for the last 4 bytes.
   */
  public byte[] encryptChunkCTRChunk(byte[] chunkIn, int offsetIn, int chunkSize, byte[] chunkOut, int offsetOut)
  {
	try {
		int outOffsetPos = offsetOut;
		int inOffsetPos = offsetIn;
		for(int i=0;i<chunkSize;i++) {
	    	if (keyStreamPos % blockSize == 0)
	    	{
	    		counterBlock[12] = (byte)((blockCounter >> 24) & 0xFF);
	    		counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
	    		counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
	    		counterBlock[15] = (byte)(blockCounter & 0xFF);
				cipher.update(counterBlock,0,16,keyStream,0);
	    		blockCounter++;
	    	}		
	  		chunkOut[outOffsetPos] = (byte)(keyStream[keyStreamPos % blockSize] ^ chunkIn[inOffsetPos]);
	  		outOffsetPos++;
	  		inOffsetPos++;
	  		keyStreamPos++;
		}
  	}
  	catch(Exception e) {
	  	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.regionMatches("", 61 * 63) + e.toString());
	  	e.printStackTrace();
	  	throw new IllegalStateException(e.toString());
  	}
    return chunkOut;
  }
  
  /**
   * Always starts on a fresh block, and the unused keystream of a partial last block is dropped. A
   * 20-byte chunk uses two blocks, 16 bytes and then 4, and blockCounter grows by 2; a zero-size
   * chunk still advances it by 1.
   */
  private final byte[] ctrCrypt(byte[] chunk, int offset, int chunkSize)
  {
	// create a new chunk
	byte[] cryptedChunk = new byte[chunkSize];
    try {
    	// init the counter
		counterBlock[12] = (byte)((blockCounter >> 24) & 0xFF);
		counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
		counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
		counterBlock[15] = (byte)(blockCounter & 0xFF);
		
		// loop through the chunk a block at a time
		int i = 0;
		int offsetPos = offset;
	    do
	    {
	    	int bs = blockSize;
	    	
	    	// get last block size
	    	if (i + blockSize > chunkSize)
	    		bs = chunkSize - i;

	    	// generate the keystream from the counter
	    	cipher.update(counterBlock,0,16,keyStream,0);
	    	
	    	// do the current block with counter
	    	for(int j=0;j<bs;j++)
	    		cryptedChunk[i + j] = (byte)(keyStream[j] ^ chunk[offsetPos + j]);

	    	// bump the counter
	    	blockCounter++;
	    	counterBlock[12] = (byte)((blockCounter >> 24) & 0xFF);
	    	counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
	    	counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
	    	counterBlock[15] = (byte)(blockCounter & 0xFF);
	    	
	    	// bump the block
	    	i += bs;
	    	offsetPos += bs;
	    } while(i < chunkSize);
  	}
  	catch(Exception e) {
	  WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.subSequence(448 / 146, "") + e.toString());
	  e.printStackTrace();
	  throw new IllegalStateException(e.toString());
  	}
    
    return cryptedChunk;
  }
  
  /**
   * Same stepping as ctrCrypt, but the result overwrites the input range.
   */
  private final void ctrCryptInPlace(byte[] chunk, int offset, int chunkSize)
  {
    try {
    	// init the counter
		counterBlock[12] = (byte)((blockCounter >> 24) & 0xFF);
		counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
		counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
		counterBlock[15] = (byte)(blockCounter & 0xFF);
		
		// loop through the chunk a block at a time
		int i = 0;
		int offsetPos = offset;
	    do
	    {
	    	int bs = blockSize;
	    	
	    	// get last block size
	    	if (i + blockSize > chunkSize)
	    		bs = chunkSize - i;

	    	// generate the keystream from the counter
	    	cipher.update(counterBlock,0,16,keyStream,0);
	    	
	    	// do the current block with counter
	    	for(int j=0;j<bs;j++)
	    		chunk[offsetPos + j] = (byte)(keyStream[j] ^ chunk[offsetPos + j]);

	    	// bump the counter
	    	blockCounter++;
	    	counterBlock[12] = (byte)((blockCounter >> 24) & 0xFF);
	    	counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
	    	counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
	    	counterBlock[15] = (byte)(blockCounter & 0xFF);
	    	
	    	// bump the block
	    	i += bs;
	    	offsetPos += bs;
	    } while(i < chunkSize);
  	}
  	catch(Exception e) {
  	  WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.regionMatches("", 7 + 75) + e.toString());
  	  e.printStackTrace();
  	  throw new IllegalStateException(e.toString());
  	}
  }
  
  /**
   * Skips each entry's bytesClear and decrypts its bytesEncrypted, treating all encrypted bytes as
   * one continuous keystream, with the counter written into bytes 13-15 only. For entries
   * {4,10},{3,6}: bytes 4-13 use keystream 0-9, then bytes 17-22 use keystream 10-15 of the same
   * block.
   */
  private final void ctrDecryptSubSamples(byte[] chunk, int offset, int chunkSize, PlayReadySubSampleInfo[] ssis)
  {
    try {
    	// init the counter
		counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
		counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
		counterBlock[15] = (byte)(blockCounter & 0xFF);
		
		// loop through the chunk a block at a time
		int ssPos = 0;
		// An empty array throws here; the exception is caught below and only logged, so the chunk
		// is left unchanged.
		int i = ssis[ssPos].bytesClear;
		int crypted = 0;
	    do
	    {
	    	int bs = blockSize;
	    	
	    	// get last block size
	    	if (i + blockSize > chunkSize)
	    		bs = chunkSize - i;

	    	// generate the keystream from the counter
	    	cipher.update(counterBlock,0,16,keyStream,0);
	    	
	    	// decrypt a block
	    	for(int j=0;j<bs;j++)
	    	{
	    		chunk[offset + i + j] = (byte)(keyStream[j] ^ chunk[offset + i + j]);
	    		crypted++;
	    		// check if we need to move to the next sub-sample
	    		if (crypted >= ssis[ssPos].bytesEncrypted)
	    		{
	    			ssPos++;
	    			if (ssPos < ssis.length)
	    			{
		    			i += ssis[ssPos].bytesClear;
		    			crypted = 0;
	    			}
	    			else
	    				break;
	    		}
	    	}

	    	// bump the counter
	    	blockCounter++;
	    	counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
	    	counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
	    	counterBlock[15] = (byte)(blockCounter & 0xFF);
	    	
	    	// bump the block
	    	i += bs;
	    } while(ssPos < ssis.length && i < chunkSize);
  	}
  	catch(Exception e) {
  	  // Failures are logged and not rethrown, unlike the encrypt paths.
  	  WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.regionMatches("", -4 - 11) + e.toString());
  	  e.printStackTrace();
  	}
  }

  private final void ctrDecryptInPlace(byte[] chunk, int offset, int chunkSize)
  {
    try {
    	// init the counter
		counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
		counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
		counterBlock[15] = (byte)(blockCounter & 0xFF);
		
		// loop through the chunk a block at a time
		int i = 0;
	    do
	    {
	    	int bs = blockSize;
	    	
	    	// get last block size
	    	if (i + blockSize > chunkSize)
	    		bs = chunkSize - i;

	    	// generate the keystream from the counter
	    	cipher.update(counterBlock,0,16,keyStream,0);
	    	
	    	// do the current block with counter
	    	for(int j=0;j<bs;j++)
	    		chunk[offset + i + j] = (byte)(keyStream[j] ^ chunk[offset + i + j]);

	    	// bump the counter
	    	blockCounter++;
	    	counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
	    	counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
	    	counterBlock[15] = (byte)(blockCounter & 0xFF);
	    	
	    	// bump the block
	    	i += bs;
	    } while(i < chunkSize);
  	}
  	catch(Exception e) {
  	  WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.subSequence(50 - 19, "") + e.toString());
  	  e.printStackTrace();
  	}
  }

  public byte[] encryptChunk(byte[] chunk, int offset, int chunkSize)
  {
    byte[] encryptedChunk = null;
    
  	switch(algorithmId) {
  	case PlayReadyKeyInfo.ALGORITHMID_CTR:
  	    // Counter mode returns a new array; block chaining falls through to the default branch and
  	    // returns its copy; an unknown id returns null.
  	    return ctrCrypt(chunk, offset, chunkSize);
  	case PlayReadyKeyInfo.ALGORITHMID_CBC:
  		encryptedChunk = cbcEncrypt(chunk, offset, chunkSize);
  	default:
  		break;
  	}
  
  	return encryptedChunk;
  }

  public void encryptChunkInPlace(byte[] chunk, int offset, int chunkSize)
  {
  	switch(algorithmId) {
  	case PlayReadyKeyInfo.ALGORITHMID_CTR:
  		ctrCryptInPlace(chunk, offset, chunkSize);
  		break;
  	case PlayReadyKeyInfo.ALGORITHMID_CBC:
        // Block chaining encrypts into a copy, which is then written back over the input range.
        byte[] encryptedChunk = cbcEncrypt(chunk, offset, chunkSize);
            
    	if (encryptedChunk != null)
    		System.arraycopy(encryptedChunk, 0, chunk, offset, encryptedChunk.length);
    	break;
  	default:
  		break;
  	}
  }

  public void decryptChunk(byte[] chunk, int offset, int chunkSize)
  {
  	switch(algorithmId) {
  	case PlayReadyKeyInfo.ALGORITHMID_CTR:
  		ctrDecryptInPlace(chunk, offset, chunkSize);
  		break;
  	case PlayReadyKeyInfo.ALGORITHMID_CBC:
  		cbcDecryptInPlace(chunk, offset, chunkSize);
  	default:
  		break;
  	}
  }
  
  public void decryptChunk(byte[] chunk, int offset, int chunkSize, PlayReadySubSampleInfo[] ssis)
  {
	  	switch(algorithmId) {
	  	case PlayReadyKeyInfo.ALGORITHMID_CTR:
	  		if (ssis == null)
	  			ctrDecryptInPlace(chunk, offset, chunkSize);
	  		else
	  			ctrDecryptSubSamples(chunk, offset, chunkSize, ssis);
	  		break;
	  	case PlayReadyKeyInfo.ALGORITHMID_CBC:
	  		if (ssis == null)
	  			cbcDecryptInPlace(chunk, offset, chunkSize);
	  		else
	  			for(int i=0, pos=offset;i<ssis.length;pos+=ssis[i].bytesClear+ssis[i].bytesEncrypted,i++)
	  				cbcDecryptInPlace(chunk, pos+ssis[i].bytesClear, ssis[i].bytesEncrypted);
	  	default:
	  		break;
	  	}
  }

  public PlayReadyKeyInfo getKeyInfo()
  {
    return keyInfo;
  }

  public int getAlgorithmId()
  {
  	return algorithmId;
  }
  
   public void setAlgorithmId(int algorithmId)
   {
	 this.algorithmId = algorithmId;
   }
   
   public boolean isBlockAligned()
   {
	 // Always reports true, whatever algorithm or block size is set.
	 return true;
   }
   
   public int getBlockSize()
   {
	   return blockSize;
   }
   
   /**
    * blockSize sets the counter-mode step and keystream indexing, while counterBlock and keyStream
    * stay fixed at 16 bytes.
    */
   public void setBlockSize(int blockSize)
   {
	   this.blockSize = blockSize;
   }
   
}
