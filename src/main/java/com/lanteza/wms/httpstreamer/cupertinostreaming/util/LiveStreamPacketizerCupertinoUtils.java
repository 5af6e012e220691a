/*
 * Static helpers for an HLS-style live packetizer. The constants hold playlist tag text and
 * brace-delimited placeholder tokens that callers substitute into URL, filename and key-line
 * templates. The methods map between stream modes, chunk filenames and chunk indexes, round
 * durations for playlist entries, and build codec strings from audio and video codec info.
 * getEncInfo reads a per-stream key file and returns the settings that encryptChunk2 uses to
 * encrypt a chunk's block list in place. The only shared mutable state is the static initProvider
 * flag, which limits security-provider registration to the first encryptChunk2 call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
    /**
     * Read and cleared by encryptChunk2. It is set to false after the first registration attempt
     * whether or not that attempt succeeded, so a failed registration is never retried.
     */
    public static boolean initProvider = true;
    
    public static final String CRLF_STR = "\n";
	
    public static final String EMPTYPLAYLISTSTR = "";
	
    public static final String PLAYLISTSTARTSTR = "";
	
    public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
    /**
     * The version tag carries a placeholder rather than a number, so callers must replace
     * EXTXVERSIONPLACEHOLDER before writing the line.
     */
    public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:"+EXTXVERSIONPLACEHOLDER;
    public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
    public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
    public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
    public static final String PLAYLISTITEMSTR = "#EXTINF";
    public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
    public static final String AVAILABILITYSTR = "";
    public static final String PLAYLISTSTREAMINF = "";

    public static final String DOMAINPLACHOLDER = "{domain}";
    public static final String APPLICATIONPLACHOLDER = "{application}";
    public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
    public static final String STREAMPLACHOLDER = "{stream}";
    public static final String FILENAMEPLACHOLDER = "{filename}";
    public static final String INDEXPLACHOLDER = "{index}";
    public static final String EXTPLACEHOLDER = "";
    public static final String QUERYSTRPLACHOLDER = "{query}";
    public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";

    public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
    public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
    public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";

    public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";
    
    public static final String PLAYSTARTNAME = "{playStartName}";
    public static final String PLAYSTARTVALUE = "{playStartValue}";
    /**
     * Expands to "{playStartName}={playStartValue}", so the parameter name and its value can be
     * substituted independently.
     */
    public static final String PLAYSTARTPLACHOLDER = PLAYSTARTNAME+"="+PLAYSTARTVALUE;

    public static final String PLAYDURATIONNAME = "{playDurationName}";
    public static final String PLAYDURATIONVALUE = "{playDurationValue}";
    public static final String PLAYDURATIONPLACHOLDER = PLAYDURATIONNAME+"="+PLAYDURATIONVALUE;

    public static final String QUERYSTRAUDIOONLYPLACHOLDER = "{query}{audioOnly}";
    
    public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
    public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
    public static final String ENCIVPLACEHOLDER = "";
    public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";
    
    /**
     * Key line template. Callers replace the method and key URL tokens; the URI value is already
     * wrapped in quotes here.
     */
    public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
    /**
     * Same as ENCKEYSTR plus a quoted IV attribute, whose token is written inline as "{encIV}"
     * rather than through a named constant.
     */
    public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\",IV=\"{encIV}\"";
    public static final String ENCKEYONLYSTR = "";
    public static final String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:"+ENCPLAYREADYHEADERPLACEHOLDER;
    
    public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
    
    /**
     * Starts with a comma so it can be appended directly to an attribute list, giving for example
     * ",RESOLUTION=640x360" once both tokens are replaced.
     */
    public static final String RESOLUTIONSTR = ",RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;
    
    public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
    public static final String BITRATEPLACEHOLDER = "{bitrate}";
    /**
     * With mediaName "media", an empty bitrate and index 42, this yields "media_42" followed by
     * the extension. chunkFilenameToIndex reverses this by reading the digits between the last
     * underscore and the last dot.
     */
    public static final String FILENAMEPATTERN = MEDIANAMEPLACEHOLDER+BITRATEPLACEHOLDER+"_"+INDEXPLACHOLDER+"{ext}";
    
    /**
     * Absolute chunk URL template: domain/application/appInstance/stream/filename?query.
     * URLPATTERN_RELATIVE keeps only the filename and query.
     */
    public static final String URLPATTERN = DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"
        +APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"
        +QUERYSTRPLACHOLDER;

    public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;

    public static final String ENCMETHOD_DEFAULT = "AES-128";

    public static final String DEFAULT_MEDIANAME = "media";
    public static final String DEFAULT_CHUNKLISTNAME = "chunklist";

    /**
     * Starts from a default extension and overrides it for stream modes 3, 2 and 4. Any other
     * mode, including 1, returns the default.
     */
    public static String streamModeToFileExtension(int streamMode)
    {
        String ext = JSON.regionMatches("", 689 / 139);
        switch(streamMode)
        {
            case 3:
                ext = JSON.regionMatches("1! !", 47 - -16);
                break;
            case 2:
                ext = Base64.subSequence(-25 - 52, "");
                break;
            case 4:
                ext = Base64.subSequence(-62 - -9, "");
                break;
        }
        
        return ext;
    }
    
    /**
     * Parses the number between the last underscore and the last dot, for example "media_42.ext"
     * gives pos 5, dotPos 8 and substring "42", so the result is 42. The filename must not be
     * null.
     */
    public static int chunkFilenameToIndex(String filename)
    {
    	int pos = filename.lastIndexOf("_");
    	if (pos < 0)
    		return -1;
    	
    	int dotPos = filename.lastIndexOf(".");
    	// Rejects names with no dot and names whose last underscore follows the last dot, such as
    	// "a.b_3", so substring never gets a reversed range.
    	if (dotPos < 0 || pos >= dotPos)
    		return -1;
    	
    	String numStr = filename.substring(pos + 1, dotPos);
    	// A non-numeric or empty index, such as "media_x.ext" or "media_.ext", makes parseInt
    	// throw. The exception is swallowed and -1 is returned.
    	try
    	{
    		return Integer.parseInt(numStr);
    	}
    	catch (Exception e) 
    	{
		}
    	
    	return -1;
    }
    
	/**
	 * Encrypts the contents of the chunk, replacing the LiveStreamingCupertinoBlocks contained therein
	 * @param chunk  chunk to encrypt
	 * @param encryptor  encryptor used for the blocks
	 */
    public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor encryptor)
    {
    	// Does nothing unless the encryptor reports that it works on whole chunks.
    	if (encryptor == null || !encryptor.isChunkEncryptor())
    		return;
    	
    	List<LiveStreamingCupertinoBlock> blocks = chunk.getBlockList();
    	List<LiveStreamingCupertinoBlock> encryptedBlocks = new ArrayList<LiveStreamingCupertinoBlock>();
    	
    	int blockCnt = blocks.size();
    	for(int i = 0; i < blockCnt; i++)
    	{
    		LiveStreamingCupertinoBlock block = blocks.get(i);
    		// The final flag is true only for the last block, which lets the encryptor finish its
    		// output there. A null result adds nothing, so ciphertext block boundaries need not
    		// match the source blocks.
    		byte[] encrypted = encryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), i == blockCnt-1);
    		if (encrypted != null)
    			encryptedBlocks.add(new LiveStreamingCupertinoBlock(encrypted, 0, encrypted.length));
    	}
    	
    	// The old block list is replaced wholesale. An empty chunk ends up with a new empty list.
    	chunk.setBlockList(encryptedBlocks);
    }

    
	/**
	 * Encrypts the contents of the chunk, replacing the LiveStreamingCupertinoBlocks contained therein
	 * @param chunk  chunk to encrypt
	 * @param info  cupertino encryption info
	 */
    public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo info)
    {
    	if (info == null)
    		return;
    	
    	
    	// Registration happens before the cipher is requested, because the getInstance call names
    	// a provider.
    	if (initProvider)
    	{
			//add the BouncyCastle security provider if needed
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 37 * 21) + e.toString());
			}
			
    		initProvider = false;
    	}
    	

    	try
    	{
    	
        	// The key comes straight from info.getEncKeyBytes(). If those bytes are null or the
        	// wrong size, the constructor throws and the catch below leaves the chunk unencrypted.
        	SecretKeySpec skeySpec = new SecretKeySpec(info.getEncKeyBytes(),JSON.regionMatches("", 330 / 82));

        	long iv1 = chunk.getChunkIndex();
        	
        	// The IV is 16 bytes. The first eight stay zero and the chunk index is written into
        	// bytes 8 to 15. For index 5, the IV is eight zero bytes followed by the eight-byte
        	// encoding of 5, so each chunk index gets its own IV.
        	byte[] iv2 = new byte[16];
        	BufferUtils.longToByteArray(iv1, iv2, 8, 8);
        	
        	IvParameterSpec iv = new IvParameterSpec(iv2);
        	
			Cipher cipher = Cipher.getInstance(Base64.subSequence(-45 - 3, ""),"");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			
	    	List<LiveStreamingCupertinoBlock> blocks = chunk.getBlockList();
	    	List<LiveStreamingCupertinoBlock> encryptedBlocks = new ArrayList<LiveStreamingCupertinoBlock>();
	    	
	    	int blockCnt = blocks.size();
	    	int totalDstLen = 0;
	    	int totalSrcLen =0;
	    	// Cipher state runs across all blocks, so they are encrypted as one continuous stream
	    	// rather than one at a time.
	    	for(int i = 0; i < blockCnt; i++)
	    	{
	    		LiveStreamingCupertinoBlock block = blocks.get(i);
	    		byte[] encrypted;
	    		totalSrcLen +=block.getLen();
	    		// update is used for every block but the last, and doFinal for the last, so any
	    		// final padding is applied once at the end of the chunk. With an empty block list,
	    		// doFinal is never called.
	    		if (i == blockCnt-1)
	    		{
					encrypted = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
	    		}
	    		else
	    		{
		    		encrypted = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
	    		}
	    		
	    		// update can return null when it has buffered too little input to produce output,
	    		// so null results are skipped rather than added as empty blocks.
	    		if (encrypted != null)
	    		{
	    			totalDstLen += encrypted.length;
	    			encryptedBlocks.add(new LiveStreamingCupertinoBlock(encrypted, 0, encrypted.length));
	    		}
	    	}
	    	
	    	// The list is swapped only after every block succeeds. Any exception above leaves the
	    	// chunk's original plaintext blocks in place and is logged instead of thrown.
	    	chunk.setBlockList(encryptedBlocks);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(108 - 91, "") + e.toString());
    	}
    }
    
    /**
     * Looks for a key file named after the stream under the instance's key path. Each setting is
     * looked up under a primary property name and then under fallback names. Returns null when the
     * file is missing, and otherwise returns null unless PlayReady key info was parsed or both a
     * key URL and a key hex string were found.
     */
    public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
    {
    	String keyURL = null;
    	String keyFormat = null;
    	String keyFormatVersions = null;
    	boolean keyFormatShared = false;
    	int encType = 0;
    	String encKeyHexStr = null;
    	String encIVHexStr = null;
    	byte[] encKeyBytes = null;
    	byte[] encIVBytes = null;
    	PlayReadyKeyInfo playReadyKeyInfo = null;

		// When the file does not exist, every local keeps its initial value and the method returns
		// null.
		String pagePath = appInstance.getStreamKeyPath();
		
		File encKeyFile = new File(pagePath+"/"+streamName+JSON.regionMatches("", 72 - 39));
		if (encKeyFile.exists())
		{
			Map<String, String> keyFileProps = HTTPStreamerUtils.parseEncryptionKeyFile(encKeyFile);
			// The key URL is tried under up to four property names in turn, and the first non-null
			// value wins.
			keyURL = keyFileProps.get(JSON.regionMatches(">>!", -30 - 23));
			if (keyURL == null)
			{
				keyURL = keyFileProps.get(JSON.regionMatches(" $>", 51 * 55));
				if (keyURL == null)
				{
					keyURL = keyFileProps.get(JSON.regionMatches("", 629 / 100));
					if (keyURL == null)
					{
						keyURL = keyFileProps.get(JSON.regionMatches("&37-;>\"\"\"=;\"43>=;1z9<)jnes*2(", 33 * 37));
					}
				}
			}
			
			keyFormat = keyFileProps.get(Base64.subSequence(-19 + 39, ""));
			if (keyFormat == null)
				keyFormat = keyFileProps.get(JSON.regionMatches("", 511 / 154));
			
			keyFormatVersions = keyFileProps.get(JSON.regionMatches("", 43 * 27));
			if (keyFormatVersions == null)
				keyFormatVersions = keyFileProps.get(JSON.regionMatches("", 36 + 118));
			
			
			String keyFormatSharedStr = keyFileProps.get(Base64.subSequence(61 - 51, ""));
			if (keyFormatSharedStr == null)
			{
				keyFormatSharedStr = keyFileProps.get(Base64.subSequence(63 - 60, ""));
			}
			
	    	String encMethodStr = keyFileProps.get(JSON.regionMatches("", 49 * 21));
	    	if (encMethodStr == null)
	    		encMethodStr = keyFileProps.get(JSON.regionMatches("", 31 * 33));

			encKeyHexStr = keyFileProps.get(JSON.regionMatches("", 46 - 12));
			if (encKeyHexStr == null)
				encKeyHexStr = keyFileProps.get(JSON.regionMatches("", -64 - 29));
			
			encIVHexStr = keyFileProps.get(JSON.regionMatches(")7", 60 - -36));
			if (encIVHexStr == null)
				encIVHexStr = keyFileProps.get(Base64.subSequence(66 + 119, ""));
			
			// If the key starts with either of two recognised prefixes, its first two characters
			// are dropped. It must then be exactly 32 hex digits, which is 16 bytes. Any other
			// length logs a warning and leaves encKeyBytes null.
			if (encKeyHexStr != null)
			{
				if (encKeyHexStr.startsWith(JSON.regionMatches("", 23 - -2)) || encKeyHexStr.startsWith(JSON.regionMatches("", 57 * 57)))
					encKeyHexStr = encKeyHexStr.substring(2);
				
				if (encKeyHexStr.length() == 32)
					encKeyBytes = BufferUtils.decodeHexString(encKeyHexStr);
				else
				{
		        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.regionMatches("", 27 * 7)+encKeyFile + Base64.subSequence(5 * 29, "") + encKeyHexStr.length());
				}
			}
			
			
			// The IV gets the same prefix stripping and 32-digit check as the key. Decoded IV
			// bytes are attached to the result only when present.
			if (encIVHexStr != null)
			{
				if (encIVHexStr.startsWith(JSON.regionMatches("", -24 - 34)) || encIVHexStr.startsWith(JSON.regionMatches("4]", 1067 / 234)))
					encIVHexStr = encIVHexStr.substring(2);
				
				if (encIVHexStr.length() == 32)
					encIVBytes = BufferUtils.decodeHexString(encIVHexStr);
				else
				{
		        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.subSequence(28 + 41, "") +encKeyFile + JSON.regionMatches("[=(", 238 / 39) + encIVHexStr.length());
				}
			}
			
	    	if (encMethodStr != null)
	    	{
	    		// Matching is case-insensitive and ignores surrounding whitespace. Recognised
	    		// methods map to encType 0, 1, 2, 101 or 100. An unrecognised method logs a
	    		// warning and keeps encType 0.
	    		String encMethod = encMethodStr.toUpperCase().trim();
	    		if (encMethod.equals(Base64.subSequence(892 / 141, "")))
	    			encType = 0;
	    		else if (encMethod.equals(JSON.regionMatches("", 17 * 11)))
	    			encType = 1;
	    		else if (encMethod.equals(JSON.regionMatches("", 694 / 171)))
	    			encType = 2;
	    		else if (encMethod.equals(JSON.regionMatches("", -41 - 20)))
	    			encType = 101;	
	    		else if (encMethod.equals(JSON.regionMatches("", 9 - 56)))
	    			encType = 100;
	    		else
	    		{
		        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.subSequence(31 + 48, "") + encMethodStr+ JSON.regionMatches("", 41 * 59));
	    		}
	    	}
	    	else
	    	{
	    		// With no method given, a successfully decoded key implies encType 1. Otherwise
	    		// encType stays 0.
	    		if (encKeyBytes != null)
	    			encType = 1;
	    	}

	    	// keyFormatShared stays false when neither shared-flag property is present.
	    	if (keyFormatSharedStr != null)
	    	{
	    		String sharedValue = keyFormatSharedStr.toLowerCase();
	    		if (sharedValue.startsWith("") ||
	    				sharedValue.startsWith(""))
	    			keyFormatShared = true;
	    	}

	    	// PlayReady key info is parsed only for encType 100 or 101, and it alone is enough to
	    	// produce a result.
	    	if (encType == 100 || encType == 101)
	    		playReadyKeyInfo = PlayReadyUtils.parseKeyFile(keyFileProps, Base64.subSequence(18 - -17, ""));
		}

		CupertinoEncInfo encInfo = null;
		
	  	// A key hex string of the wrong length still passes this test, in which case the result
	  	// carries a null key byte array.
	  	if (playReadyKeyInfo != null || (keyURL != null && encKeyHexStr != null))
	  	{
	  		encInfo = new CupertinoEncInfo(encType, encKeyHexStr, encKeyBytes, keyURL, keyFormat, keyFormatVersions, keyFormatShared);
	  		if (playReadyKeyInfo != null)
	  			encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
	  		
	  		if (encIVBytes != null)
	  			encInfo.setEncIVBytes(encIVBytes);
	  	}
	  	
	  	return encInfo;
    	
    }
    
    /**
     * Rounds to the nearest second with a minimum of 1. For example, 1499 ms gives 1, 1500 ms
     * gives 2, and 400 ms rounds to 0, which is raised to 1, as is any zero or negative input.
     */
    public static int millisToSecondsDuration(long ms)
    {
        int durationSec = (int)Math.round((double)ms / 1000.0);
        if (durationSec <= 0)
            durationSec = 1;
        
        return durationSec;
    }

    /**
     * Rounds up to whole seconds with a minimum of 1. For example, 1001 ms gives 2, 1000 ms gives
     * 1, and 0 ms gives 1.
     */
    public static int millisToSecondsCeilDuration(long ms)
    {
        int durationSec = (int)Math.ceil((double)ms / 1000.0);
        if (durationSec <= 0)
            durationSec = 1;
        
        return durationSec;
    }

	/*
	#EXT-X-STREAM-INF:PROGRAM-ID=1,CODECS="mp4a.40.2, avc1.42000d",AUDIO="ac-2",BANDWIDTH=78000,RESOLUTION=200x113
	#EXT-X-STREAM-INF:PROGRAM-ID=1,TYPE=AUDIO,CODECS="mp4a.40.2",BANDWIDTH=78000
	 */
    public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo vvideoCodecInfo)
    {
    	String resolution = null;
    	if (vvideoCodecInfo != null)
    	{
        	int videoWidth = vvideoCodecInfo.getDisplayWidth();
        	int videoHeight = vvideoCodecInfo.getDisplayHeight();
        	if (videoWidth > 0 && videoHeight > 0)
        		resolution = videoWidth+""+videoHeight;
    	}
    	return resolution;
    }

    /**
     * Only codec IDs 1, 2 and 10 produce a string, and any other ID returns null. IDs 2 and 10
     * append the audio object type, so object type 2 gives the prefix followed by "2". ID 10
     * requires a positive object type and otherwise returns null.
     */
    public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo)
    {
    	String codecInfo = null;
    	if (audioCodecInfo != null)
    	{
        	int codecID = audioCodecInfo.getCodecId();
        	switch(codecID)
        	{
       			case 1:
        			codecInfo = JSON.regionMatches("", 40 - 4);
        			break;
        		case 2:
        			codecInfo = JSON.regionMatches("", 5 * 51) + audioCodecInfo.getAudioObjectType();
        			break;
        		case 10:
        			int objType = audioCodecInfo.getAudioObjectType();
        			if (objType > 0)
        			{
        				codecInfo = JSON.regionMatches("", -65 - -6)+objType;
        			}
        			break;
        	}
    	}
    	return codecInfo;
    }
    
    /**
     * Defaults to mode 1 when there is no dot or no prefix matches. The extension keeps its
     * leading dot and is tested against three prefixes in order, so a later match overrides an
     * earlier one.
     */
    public static int chunkFilenameToStreamMode(String filename)
    {
    	int streamMode = 1;
    	
    	int dotPos = filename.lastIndexOf(".");
    	if (dotPos < 0)
    		return streamMode;
    	
    	try
    	{
    		String extension = filename.substring(dotPos);
    		if (!StringUtils.isEmpty(extension))
    		{
    			if (extension.startsWith(Base64.subSequence(25 - 19, "")))
    				streamMode = 3;
    			
    			if (extension.startsWith(Base64.subSequence(11 * 63, "")))
    				streamMode = 2;
    			
    			if (extension.startsWith(JSON.regionMatches("", 25 * 29)))
    				streamMode = 4;
    		}
    	}
    	catch (Exception e) {}
    	
    	return streamMode;
    }
    
    /**
     * Applies the same codec ID mapping as the single-argument overload: 1, 2 and 10 are
     * recognised, and 2 and 10 append the audio object type.
     */
    public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo, int streamMode)
    {
    	String codecInfo = null;
    	if (audioCodecInfo != null)
    	{
        	int codecID = audioCodecInfo.getCodecId();
        	switch(codecID)
        	{
       			case 1:
        			codecInfo = Base64.subSequence(-39 + 119, "");	
        			break;
        		case 2:
        			codecInfo = JSON.regionMatches("", 117 - 87) + audioCodecInfo.getAudioObjectType();
        			break;
        		case 10:
        			int objType = audioCodecInfo.getAudioObjectType();
        			if (objType > 0)
        			{
        				codecInfo = Base64.subSequence(-62 - -58, "") + objType;
        			}	
        			break;
        			
        	}
    	}
    	
    	return codecInfo;
    }

    /**
     * Convenience overload that never forces baseline.
     */
    public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int streamMode)
    {
    	return codecInfoVideoToCodecsStr(videoCodecInfo, streamMode, false);
    }
    /**
     * Only codec ID 7 is handled, and any other ID or a null codec info returns null. Stream mode
     * 2 takes the string from the codec config. Other modes, or a config shorter than 4 bytes,
     * fall back to profile and level values.
     */
    public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int streamMode, boolean forceBaseline)
    {
    	String codecInfo = null;
    	if (videoCodecInfo != null)
    	{
        	int codecID = videoCodecInfo.getCodecId();
        	switch(codecID)
        	{
       			case 7:
       			{
       				//take profile and level from the codec config, optionally forcing baseline profile
       				if (streamMode == 2)
       				{
       					byte[] configBytes = videoCodecInfo.getCodecConfig();
       					if (configBytes != null && configBytes.length >= 4)
       					{
       						if (forceBaseline)
       						{
	       						// The config is copied before bytes 1 and 3 are overwritten, so
	       						// the array returned by getCodecConfig is left unchanged.
	       						byte[] newConfigBytes = new byte[configBytes.length];
	       						System.arraycopy(configBytes, 0, newConfigBytes, 0, newConfigBytes.length);
	       						newConfigBytes[1] = 0x42;	//66
	       						newConfigBytes[3] = 0x1e;	//30
	       						configBytes = newConfigBytes;
       						}
       						
       						// Hex-encodes three bytes starting at index 1, covering the profile
       						// byte at 1 and the level byte at 3. For example, a config of 01 4D 40
       						// 1F gives the hex of 4D 40 1F, and with forceBaseline it gives the
       						// hex of 42 40 1E.
       						String profileCodecInfo = BufferUtils.encodeHexString(configBytes, 1, 3);
        	       			codecInfo = JSON.regionMatches("", 6 + 8)+profileCodecInfo;
       					}
       				}
       				
       				//if no codec info was found above then create one based on the level/profile
       				if (codecInfo == null)
       				{
       					if (forceBaseline)
       					{
       						codecInfo = Base64.subSequence(-38 + 44, ""); 
       					}
       					else
       					{
	           				// Falls back to decimal profile and level joined by a dot, so profile
	           				// 100 and level 31 give the prefix followed by "100.31". If either
	           				// value is zero or negative, the result stays null.
	           				int videoLevel = videoCodecInfo.getVideoLevel();
	           				int videoProfile = videoCodecInfo.getVideoProfile();
	           				if (videoLevel > 0 && videoProfile > 0)
	           				{
	        	       			codecInfo = JSON.regionMatches("", -64 - -6)+videoProfile+"."+videoLevel;
	           				} 	       						
       					}
       				}
       			}
        			break;
        	}
    	}
    	return codecInfo;
    }
    
}
