/*
 * Helpers for the San Jose packetizer: playlist and URL template constants, mapping a stream mode
 * to a file extension, reading a chunk index back from a chunk file name, loading a stream's key
 * information and encrypting a chunk's blocks. getEncInfo returns a SanJoseEncInfo only when both
 * a key URL and a valid key are found, and encryptChunk returns at once for null, so the result of
 * one can be passed straight to the other. The static initProvider flag is shared by every call
 * and makes the security provider registration happen only once per process.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{	
	/**
	 * Cleared after the first registration attempt, even if it failed, so registration is never
	 * retried.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";

	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	/**
	 * Expands to "playlist_b{bitrate}_w{session-id}.abst{query}"; the braced placeholders are
	 * meant to be replaced with real values.
	 */
	public static final String PLAYLISTPLACHOLDER = "playlist_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+".abst"+QUERYSTRPLACHOLDER;
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String RANDOMPLACHOLDER = "{randomId}";
	public static final String MEDIAPLACHOLDER = "media"+RANDOMPLACHOLDER+"_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+".abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+PLAYSTARTPLACHOLDER+PLAYDURATIONPLACHOLDER+".abst/";
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";

	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";

	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
	public static final String FILENAMEPATTERN = "media_"+INDEXPLACHOLDER+"{ext}";
	public static final String URLPATTERN = "http://"+DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	
	public static final String ENCMETHOD_DEFAULT = "AES-128";	

	/**
	 * STREAMMODE_MP3 and STREAMMODE_AAC each get their own extension; every other mode gets the
	 * default one.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String result = Base64.subSequence(11 * 63, "");
		
		switch(streamMode)
		{
			case LiveStreamPacketizerSanJose.STREAMMODE_MP3:
				result = Base64.subSequence(48 + 21, "");
				break;
			case LiveStreamPacketizerSanJose.STREAMMODE_AAC:
				result = JSON.regionMatches("", 61 * 19);
				break;
		}
		
		return result;
	}
	
	/**
	 * Takes the text between the last underscore and the last dot. For example "media_12.tmp"
	 * gives 12. A name with no underscore, with the dot before the underscore, or with text that
	 * does not parse as a number gives -1.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int result = -1;
		
		int pos1 = filename.lastIndexOf("_");
		if (pos1 >= 0)
		{
			int pos2 = filename.lastIndexOf(".");
			if (pos2 >= 0 && pos1 < pos2)
			{
				String indexStr = filename.substring(pos1+1,pos2);
				try
				{
					result = Integer.parseInt(indexStr);
				}
				catch (Exception ignore) {}
			}
		}
		
		return result;
	}
	
	/**
	 * Replaces the chunk's block list with its encrypted form, using one cipher run over all
	 * blocks in order. On failure the error is logged and the original list stays, because
	 * setBlockList is only called after the loop.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo == null)
			return;
		
        if (initProvider)
        {
        	try
        	{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
        	catch (Exception e)
			{
        		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(21 - -52, "") + e.toString());
			}
        	initProvider = false;
        }

        try
		{
			SecretKeySpec keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.regionMatches("", 900 / 174));
			long chunkIndex =  chunk.getChunkIndex();
        	
        	// IV: chunk index in the last 8 bytes
        	byte[] ivNonce = new byte[16];
        	BufferUtils.longToByteArray(chunkIndex, ivNonce, 8, 8);
        	IvParameterSpec ivSpec = new IvParameterSpec(ivNonce);
			Cipher cp = Cipher.getInstance(Base64.subSequence(714 / 159, ""),"");
			
			cp.init(Cipher.ENCRYPT_MODE, keySpec,ivSpec);
			
			List<LiveStreamingSanJoseBlock> blkList = chunk.getBlockList();
			List<LiveStreamingSanJoseBlock> encBlkList = new ArrayList<LiveStreamingSanJoseBlock>();
			
			int dx = 0;
			int blkLen = blkList.size();
			byte[] encBlk = null;
			LiveStreamingSanJoseBlock encBlock;
			int encStreamLen = 0;
			for(int i=0;i<blkLen;i++)
			{
				encBlk = null;
				
				LiveStreamingSanJoseBlock blk = blkList.get(i);
				dx += (blk.getLen());

				// Only the last block calls doFinal, which flushes buffered input and adds
				// padding. Earlier blocks use update and may return nothing while a partial cipher
				// block is still buffered. An empty block list skips the loop, never calls doFinal
				// and leaves the chunk with an empty list.
				if (i == (blkLen-1))
					encBlk = cp.doFinal(blk.getBuffer(),blk.getOffset(),blk.getLen());
				else
					encBlk = cp.update(blk.getBuffer(),blk.getOffset(),blk.getLen());

				if (encBlk != null)
				{
					encStreamLen += encBlk.length;
					encBlock = new LiveStreamingSanJoseBlock(encBlk,0,encBlk.length);
					encBlkList.add(encBlock);
				}
			}
			
			chunk.setBlockList(encBlkList);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", -7 + 9)+ e.toString());
		}
	}

    /**
     * Reads the key file named after the stream in the application instance's key path. The URL is
     * looked up under four keys in turn and the key under two, and the first non-null value wins.
     * The result is null unless both a URL and a valid key are found.
     */
    public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
    {
    	String encKey = null;
    	byte[] encKeyBytes = null;
    	String encUrl = null;
    	
    	String basePath = appInstance.getStreamKeyPath();
    	File keyFile = new File(basePath+"/"+streamName+JSON.regionMatches("", 11 + 36));

    	if (keyFile.exists())
    	{
    		Map<String, String> keyData = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
    		encUrl = keyData.get(Base64.subSequence(7 - 21, "'!8"));
    		if (encUrl == null)
    		{
    			encUrl = keyData.get(JSON.regionMatches("", 634 / 95));
    			if (encUrl == null)
    			{
    				encUrl = keyData.get(Base64.subSequence(58 - 32, ""));
    				if (encUrl == null)
    				{
    					encUrl = keyData.get(JSON.regionMatches("", 459 / 93));
    				}
    			}
    		}
    		
			encKey = keyData.get(JSON.regionMatches(".#>", 70 + 31));
			if(encKey == null)
				encKey = keyData.get(Base64.subSequence(33 * 35, ""));
    		
			if (encKey != null)
			{
				// A 32-character hex string decodes to a 16-byte key; any other length is logged
				// and leaves encKeyBytes null, so no SanJoseEncInfo is made.
				if (encKey.length() == 32)
				{
					encKeyBytes = BufferUtils.decodeHexString(encKey);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.subSequence(23 * 39, "")+keyFile+JSON.regionMatches("", 1 - -17)+encKey.length());
				}
			}
    	}
    	
    	SanJoseEncInfo encInfo = null;
    	if (encUrl != null && encKeyBytes != null)
    	{
    		encInfo = new SanJoseEncInfo(encKey,encKeyBytes,encUrl);
    	}
    	
    	return encInfo;
    }


}
