/*
 * Declares the Java side of a native transcoder engine. It holds JNI methods for an instance's
 * lifecycle, licensing, video and audio decoding and encoding, and log retrieval, plus constants
 * for audio sample buffer sizes, decode result bits and H.264 preset ids. A static initializer
 * runs once under a lock: it reads a list file found under the native library path from Bootstrap,
 * line by line, with a System.load step for entries that pass its filter, then calls
 * nativeInitialize. Errors while reading the list or loading a library are logged, not thrown.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative {
	/**
	 * Sample counts per buffer by audio codec: AAC uses 1024 and the other four here use 2048. All
	 * are longs, the same type as the sampleBufferSize argument of audioDecoderBuffersAllocate.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024L;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048L;
	public static final long G711_SAMPLEBUFFER_SIZE = 2048L;
	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048L;
	public static final long AC3_SAMPLEBUFFER_SIZE = 2048L;

	public static final long CODEC_IMPL_DEFAULT = 0L;
	// decoder flags
	public static final long DECODERESULT_FRAMEDONE = 0x01L;
	/**
	 * Like DECODERESULT_FRAMEDONE above, this flag and each one through DECODERESULT_ERROR holds
	 * one distinct bit from 0x01 to 0x40, so several can share one long and be tested with &. For
	 * example, FRAMEREADY | FRAMEVALID gives 0x06, and 0x06 & 0x04 is nonzero.
	 */
	public static final long DECODERESULT_FRAMEREADY = 0x02L;
	public static final long DECODERESULT_FRAMEVALID = 0x04L;
	public static final long DECODERESULT_FRAMESKIP = 0x08L;
	public static final long DECODERESULT_FRAMEERROR = 0x10L;
	public static final long DECODERESULT_SEQHEADER = 0x20L;
	public static final long DECODERESULT_ERROR = 0x40L;
	/**
	 * H.264 preset ids run without gaps from 0 to 26. H264_LAST_H264_TYPE at 27 sits one past the
	 * last of them, so a value v falls in that run when 0 <= v < 27.
	 */
	public static final long H264_BASELINE = 0L;
	public static final long H264_CIF = 1L;
	public static final long H264_MAIN = 2L;
	public static final long H264_SVCD = 3L;
	public static final long H264_D1 = 4L;
	public static final long H264_HIGH = 5L;
	public static final long H264_DVD = 6L;
	public static final long H264_HD_DVD = 7L;
	public static final long H264_BD = 8L;
	public static final long H264_BD_HDMV = 9L;
	public static final long H264_PSP = 10L;
	public static final long H264_HDTV_720p = 11L;
	public static final long H264_HDTV_1080i = 12L;
	public static final long H264_iPOD = 13L;
	public static final long H264_AVCHD = 14L;
	public static final long H264_iPOD_640x480 = 15L;
	public static final long H264_1SEG = 16L;
	public static final long H264_INTRA_HIGH_10 = 17L;
	public static final long H264_INTRA_CLASS_50 = 18L;
	public static final long H264_INTRA_CLASS_100 = 19L;
	public static final long H264_PSP_480x270 = 20L;
	public static final long H264_PSP_640x480 = 21L;
	public static final long H264_DIVX = 22L;
	public static final long H264_FLASH_LOWRES = 23L;
	public static final long H264_FLASH_HIGHRES = 24L;
	public static final long H264_3GP = 25L;
	public static final long H264_SILVERLIGHT = 26L;
	public static final long H264_LAST_H264_TYPE = 27L;
	/**
	 * Lies outside the 0 to 27 run above, so a range check against H264_LAST_H264_TYPE would not
	 * include it.
	 */
	public static final long H264_HD_DVD_BD_MV = 64L;

	/**
	 * Called once from the static initializer below, on an instance built only for that call and
	 * after library loading. If no loaded library binds this method, the JVM throws
	 * UnsatisfiedLinkError here.
	 */
	public native long nativeInitialize();

	/**
	 * Takes no id argument, unlike every method after it. Each of those takes the long instance id
	 * as its first parameter, which ties a sequence of calls to one native instance.
	 */
	public native long createInstance();

	public native long destroyInstance(long instanceId);

	public native long getLicenseChallenge(long instanceId, TranscoderLongByReference challengeSize);

	public native long setLicenseResponse(long instanceId, long challengeSize);

	public native long setNativeLibPath(long instanceId, String path);

	// instance
	public native long initInstance(long instanceId);

	// transcode
	public native long vodTranscodeFrames(long instanceId, TranscoderNativeVODTranscoderSettings vodTranscoder, TranscoderPacket[] inputPackets, List<TranscoderPacket> packets);

	// decoders
	public native long videoDecoderCreate(long instanceId, long codecType, long threadCount, long impl);

	/**
	 * Overload without a thread count; the other variant takes threadCount between codecType and
	 * impl.
	 */
	public native long videoDecoderCreate(long instanceId, long codecType, long impl);

	public native long videoDecoderBuffersCreate(long instanceId, long buffer_count);

	public native long videoDecoderBufferGetVideoFrame(long instanceId, long videoBuffer, TranscoderNativeVideoFrame dst);

	public native long videoDecoderBufferSetOverlayVideoFrame(long instanceId, long videoBuffer, TranscoderNativeVideoFrame overlay);

	public native long videoDecoderSetGPUID(long instanceId, long gpuId);

	public native long videoDecoderSetParameterValues(long instanceId, TranscoderNativeParameterValue[] list);

	public native long videoDecoderGetParameterValues(long instanceId, TranscoderNativeParameterValue[] list);

	public native long videoDecoderInitialize(long instanceId);

	public native long videoDecoderDecodeCodecConfig(long instanceId, byte[] configData, long startPos, long length);

	public native long videoDecoderAddFrame(long instanceId, byte[] frame, long startPos, long length, long timeStamp, long frameState);

	public native long videoDecoderDecode(long instanceId, long flags, TranscoderLongByReference decodeResult);

	public native long videoDecoderTransferFrame(long instanceId, long videobuffer, long timeStamp);

	public native long videoEncoderBufferSetsCreate(long instanceId, long count);

	public native long videoEncoderBufferAdd(long instanceId, long resultId, long videoBuffer_id, long cropsetId, long bufferSetId, TranscoderLongByReference frameUsed);

	/**
	 * Same as the overload above but without the bufferSetId argument between cropsetId and
	 * frameUsed.
	 */
	public native long videoEncoderBufferAdd(long instanceId, long resultId, long videoBuffer_id, long cropsetId, TranscoderLongByReference frameUsed);

	public native long videoEncoderBufferGetVideoFrame(long instanceId, long resultId, long videoBuffer_id, TranscoderNativeVideoFrame dst);

	public native long videoEncoderBufferSetOverlayVideoFrame(long instanceId, long resultId, long videoBuffer_id, TranscoderNativeVideoFrame overlay);

	/**
	 * This setter and the next three share one shape: instance id, buffer set id and a long[]
	 * named crop. They set the crop, source rect, padding and destination rect in turn.
	 */
	public native long videoEncoderBufferSetCrop(long instanceId, long bufferSetId, long[] crop);

	public native long videoEncoderBufferSetSourceRect(long instanceId, long bufferSetId, long[] crop);

	public native long videoEncoderBufferSetPadding(long instanceId, long bufferSetId, long[] crop);

	public native long videoEncoderBufferSetDestinationRect(long instanceId, long bufferSetId, long[] crop);

	public native long videoEncoderAdd(long instanceId, long codecType, long implFlags, TranscoderLongByReference therror);

	public native long videoEncoderSetDefaults(long instanceId, long encoderId, long target, long unused);

	public native long videoEncoderSetBitrate(long instanceId, long encoderId, long bitrate);

	public native long videoEncoderSetFrameSize(long instanceId, long encoderId, long width, long height);

	public native long videoEncoderSetKeyFrameFollow(long instanceId, long encoderId, long gop_size);

	public native long videoEncoderSetFrameRate(long instanceId, long encoderId, double frameRate);

	public native long videoEncoderSetGPUID(long instanceId, long encoderId, long gpuId);

	public native long videoEncoderGetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] list);

	public native long videoEncoderSetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] list);

	public native long videoEncoderInitialize(long instanceId, long transcoderType);

	public native long videoEncoderAddFrame(long instanceId, long encoderId, long bufferSetId, long inputBufferId, long frame_count);

	public native long videoEncoderGetEncodedFrames(long instanceId, long encoderId, List<TranscoderPacket> packetList);

	// audio decoder
	public native long audioDecoderCreate(long instanceId, long codecType, long dataFormat, long flags);

	/**
	 * Overload without the dataFormat argument that the variant above takes between codecType and
	 * flags.
	 */
	public native long audioDecoderCreate(long instanceId, long codecType, long flags);

	public native long audioDecoderSetParameterValues(long instanceId, TranscoderNativeParameterValue[] list);

	public native long audioDecoderGetParameterValues(long instanceId, TranscoderNativeParameterValue[] list);

	public native long audioDecoderInitialize(long instanceId);

	public native long audioDecoderDecodeCodecConfig(long instanceId, byte[] configData, long startPos, long length);
	
	/**
	 * insId takes the same instance id position that other methods name instanceId.
	 */
	public native long audioDecoderIsFirstFrameDecoded(long insId);

	public native long audioDecoderDecodeFirstFrame(long instanceId, byte[] configData, long startPos, long length);

	public native long audioDecoderDecodeFrame(long instanceId, byte[] configData, long startPos, long length, long streamTimeStamp, long flags);

	public native long audioDecoderResetDecodedFrameState(long instanceId);

	public native long audioDecoderGetSampleRate(long instanceId, TranscoderLongByReference sampleRate);

	public native long audioDecoderGetChannels(long instanceId, TranscoderLongByReference channels);

	public native long audioDecoderBuffersCreate(long instanceId, long frameCount);

	public native long audioDecoderBuffersAllocate(long instanceId, long codec, long sampleBufferSize, long maxCount);

	public native long audioEncoderAdd(long instanceId, long codecType, long flags, TranscoderLongByReference therror);

	public native long audioEncoderSetSampleRate(long instanceId, long encoderId, long sampleRate);

	public native long audioEncoderSetChannels(long instanceId, long encoderId, long channels);

	public native long audioEncoderSetQuality(long instanceId, long encoderId, double quality);

	public native long audioEncoderSetBitrate(long instanceId, long encoderId, long avg_bitrate);

	public native long audioEncoderSetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] list);

	public native long audioEncoderGetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] list);

	public native long audioEncoderInitialize(long instanceId, long codecType);

	public native long audioEncoderGetHeaders(long instanceId, long encoderId, List<TranscoderPacket> packetList);

	public native long audioEncoderAddSampleBuffer(long instanceId, long encoderId, long sampleBufferId, List<TranscoderPacket> packetList);

	/**
	 * Takes a caller-supplied list of TranscoderLogStatement along with the instance id.
	 */
	public native long getLogStatements(long instanceId, List<TranscoderLogStatement> logList);

	/**
	 * Starts true and is cleared on the first entry to the static block, so the block's body runs
	 * at most once per class loading. loadLock guards that check and clear.
	 */
	private static boolean nativeLibsLoaded = true;
	private static Object loadLock = new Object();

	static {
		synchronized (loadLock) {
			if (nativeLibsLoaded) {
				nativeLibsLoaded = false;

				String nativeLibPath = Bootstrap.getNativeLibPath();
				BufferedReader br = null;
				try {
					// The list file's path is nativeLibPath with a name from JSON.regionMatches
					// appended directly; no separator is added here.
					File file = new File(nativeLibPath + JSON.regionMatches("", 12 - 53));
					// A missing list file is only logged as a warning. No library is loaded, and
					// control moves on to the close step and nativeInitialize.
					if (!file.exists()) {
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.subSequence(44 - 49, "") + nativeLibPath);
					} else {
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(JSON.regionMatches("", 50 - 57) + nativeLibPath + Base64.subSequence(349 / 113, ""));
						// br is declared outside the try so the close step after the catch can
						// reach it, whether reading ends normally or by exception.
						br = new BufferedReader(new FileReader(file));
						String line;
						// Reads until readLine returns null at end of file. Each line is trimmed
						// before the tests, so a line of only whitespace has length zero and is
						// skipped.
						while ((line = br.readLine()) != null) {
							line = line.trim();
							if (line.startsWith("") || line.length() == 0)
								continue;

							String libPath = line;
							if (!line.startsWith(""))
								libPath = nativeLibPath + "" + line;

							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(JSON.regionMatches("", 57 * 37) + libPath);
							try {
								// A failure to load one entry, whether an Exception or an
								// UnsatisfiedLinkError, is logged and the loop moves to the next
								// line, so one bad entry does not stop the rest.
								System.load(libPath);
							} catch (Exception | UnsatisfiedLinkError e) {
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.subSequence(453 / 132, "") + nativeLibPath + "" + line);
							}
						}
					}
				} catch (Exception e) {
					// Any other exception from opening or reading the list file ends the loop.
					// Only the error is logged, and the code still goes on to close br and call
					// nativeInitialize.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.regionMatches("", -62 - 2) + nativeLibPath);
				}
				try {
					// br stays null if the file was missing or the FileReader constructor threw,
					// so this test keeps close from running on null.
					if (br != null)
						br.close();
					br = null;
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.subSequence(23 * 55, "") + e.toString());
				}

				// nativeInitialize is an instance method, so a TranscoderSessionNative is built
				// just for this call and then dropped; any error other than UnsatisfiedLinkError
				// propagates out of the static initializer.
				TranscoderSessionNative sessionNative = new TranscoderSessionNative();
				try {
					sessionNative.nativeInitialize();
				} catch (UnsatisfiedLinkError e) {
					// no native engine loaded: the class stays usable, each native call fails on its own
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn("TranscoderSessionNative: native transcoder engine not loaded: " + e.toString());
				}
			}
		}
	}

}
