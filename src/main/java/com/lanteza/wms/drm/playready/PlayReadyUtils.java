/*
 * Static helpers that load per-stream PlayReady key settings and encrypt audio and video sample
 * data. parseKeyFile turns map entries, keyed by stream name plus a fixed suffix, into a
 * PlayReadyKeyInfo. Every encrypt method brackets its work between startEncrypt, whose IV goes
 * into a PlayReadyEncryptionResult, and stopEncrypt. The copying variants gather output fragments,
 * while the in-place ones hand the caller's buffer to the encryptor.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	public static String algorithmIdToString(int algorithmId)
	{
		// Starts from a default name, which is kept for any ID other than the CTR and CBC
		// constants.
		String algorithm = JSON.regionMatches("", 500 / 78);
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				algorithm = Base64.subSequence(99 - 23, "");
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				algorithm = Base64.subSequence(-58 - 4, "");
				break;
		}

		return algorithm;
	}

	public static PlayReadyKeyInfo parseKeyFile(Map<String, String> map, String streamName)
	{
		PlayReadyKeyInfo playreadyKeyInfo = new PlayReadyKeyInfo();

		// Each lookup key is the stream name plus a field suffix, so one map can serve many
		// streams; a missing entry leaves that field unset.
		String keyId = map.get(streamName + JSON.regionMatches("", 809 / 116));
		if (keyId != null)
		{
			// A fixed prefix goes in front of the key ID text. If keyFileStrToBytes returns null
			// the field stays unset, and the same rule applies to the content key, checksum and
			// seed.
			String keyIdHex = Base64.subSequence(6 - -64, "") + keyId.replace("", "");
			byte[] keyIdBytes = HTTPStreamerUtils.keyFileStrToBytes(keyIdHex);
			if (keyIdBytes != null)
				playreadyKeyInfo.setKeyId(keyIdBytes);
		}

		String licenseURL = map.get(streamName + Base64.subSequence(893 / 136, ""));
		if (licenseURL != null)
			playreadyKeyInfo.setLicenseURL(licenseURL);

		String contentKey = map.get(streamName + Base64.subSequence(120 + 85, ""));
		if (contentKey != null)
		{
			byte[] contentKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(contentKey);
			if (contentKeyBytes != null)
				playreadyKeyInfo.setContentKey(contentKeyBytes);
		}

		String checksum = map.get(streamName + Base64.subSequence(585 / 137, ""));
		if (checksum != null)
		{
			byte[] checksumBytes = HTTPStreamerUtils.keyFileStrToBytes(checksum);
			if (checksumBytes != null)
				playreadyKeyInfo.setChecksum(checksumBytes);
		}

		String seed = map.get(streamName + JSON.regionMatches("", 93 - 20));
		if (seed != null)
		{
			byte[] seedBytes = HTTPStreamerUtils.keyFileStrToBytes(seed);
			if (seedBytes != null)
				playreadyKeyInfo.setSeed(seedBytes);
		}

		String algorithmStr = map.get(streamName + JSON.regionMatches("", 318 / 60));
		if (algorithmStr != null)
		{
			// Matching is case-insensitive and by substring, with the CBC test first. A value
			// holding both tokens therefore selects CBC, and one holding neither leaves the
			// algorithm unchanged.
			if (algorithmStr.toLowerCase().indexOf(JSON.regionMatches("", 181 / 37)) >= 0)
				playreadyKeyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
			else if (algorithmStr.toLowerCase().indexOf(JSON.regionMatches("", 31 - -6)) >= 0)
				playreadyKeyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		}
		
		// A checksum is generated only when the map supplied none, or supplied one that failed
		// conversion.
		if (playreadyKeyInfo.getChecksum() == null)
			playreadyKeyInfo.generateChecksum();

		return playreadyKeyInfo;
	}

	public static PlayReadyKeyInfo parseKeyFile(File encKeyFile, String streamName)
	{
		Map<String, String> map = HTTPStreamerUtils.parseEncryptionKeyFile(encKeyFile);
		return parseKeyFile(map, streamName);
	}

	/**
	 * The encrypted copy becomes the result's only fragment. If encryptChunk returns null, the
	 * result holds the IV and no fragments, and stopEncrypt still runs.
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] rawData, int offset, int length)
	{
		PlayReadyEncryptionResult output = new PlayReadyEncryptionResult();

		output.setIv(encryptor.startEncrypt());

		byte[] data = encryptor.encryptChunk(rawData, offset, length);
		if (data != null)
			output.getFragments().addPacketFragment(new PacketFragment(data, 0, data.length));

		encryptor.stopEncrypt();

		return output;
	}

	/**
	 * No fragment is added, so the result carries only the IV returned by startEncrypt.
	 */
	public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor encryptor, byte[] rawData, int offset, int length)
	{
		PlayReadyEncryptionResult output = new PlayReadyEncryptionResult();

		output.setIv(encryptor.startEncrypt());
		encryptor.encryptChunkInPlace(rawData, offset, length);
		encryptor.stopEncrypt();

		return output;
	}

	/**
	 * Walks rawData as units, each a 4-byte length followed by that many bytes. For each unit, the
	 * clear head (which counts the prefix) is added as a fragment viewing rawData, the rest is
	 * encrypted into a new fragment, and addSegment records the pair.
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] rawData, int rawDataOffset, int rawDataLengthTotal, int unencryptedLength)
	{
		PlayReadyEncryptionResult output = new PlayReadyEncryptionResult();

		output.setIv(encryptor.startEncrypt());
		PacketFragmentList fl = output.getFragments();

		int pos = 0;
		int nalLength;
		int extraEncryptedLength = 0, encryptedLength, unencryptedRemaining;

		boolean fixedBlockSizeBoundry = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		
		int rawDataLength = rawDataLengthTotal;
		
		while (pos + 4 <= rawDataLength)
		{
			nalLength = BufferUtils.byteArrayToInt(rawData, rawDataOffset + pos, 4);

			// A zero or negative length, or a unit that would run past rawDataLengthTotal, ends
			// the walk, so bytes from that point on get no fragment and no segment.
			if (nalLength <= 0)
				break;

			if (pos + 4 + nalLength > rawDataLength)
				break;

			unencryptedRemaining = unencryptedLength;

			// A unit no longer than unencryptedLength, counting its prefix, stays wholly clear
			// with an encrypted length of 0.
			if (unencryptedRemaining > nalLength + 4)
				unencryptedRemaining = nalLength + 4;

			encryptedLength = nalLength + 4 - unencryptedRemaining;

			// When the encryptor is block aligned, the encrypted length modulo blockSize moves
			// into the clear head so only whole blocks are encrypted. Example: nalLength 100,
			// unencryptedLength 5 and blockSize 16 give 5 clear and 99 encrypted; the remainder is
			// 3, so the split becomes 8 clear and 96 encrypted.
			if (fixedBlockSizeBoundry)
				extraEncryptedLength = encryptedLength % blockSize;
			else
				extraEncryptedLength = 0;

			unencryptedRemaining = unencryptedRemaining + extraEncryptedLength;
			encryptedLength = encryptedLength - extraEncryptedLength;

			fl.addPacketFragment(new PacketFragment(rawData, rawDataOffset + pos, unencryptedRemaining));

			if (encryptedLength > 0)
			{
				byte[] data = encryptor.encryptChunk(rawData, rawDataOffset + pos + unencryptedRemaining, encryptedLength);
				if (data != null)
					fl.addPacketFragment(new PacketFragment(data, 0, data.length));
			}

			output.addSegment(unencryptedRemaining, encryptedLength);

			pos += nalLength + 4;
			if (pos >= rawDataLength)
				break;
		}

		encryptor.stopEncrypt();

		return output;
	}

	/**
	 * Uses the same unit walk and clear/encrypted split as encryptVideo, but encryptChunkInPlace
	 * receives rawData itself and no fragments are gathered. Only the IV and segments describe the
	 * result.
	 */
	public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor encryptor, byte[] rawData, int rawDataOffset, int rawDataLengthTotal, int unencryptedLength)
	{
		PlayReadyEncryptionResult output = new PlayReadyEncryptionResult();

		output.setIv(encryptor.startEncrypt());

		int pos = 0;
		int nalLength;
		int extraEncryptedLength = 0, encryptedLength, unencryptedRemaining;

		boolean fixedBlockSizeBoundry = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		
		int rawDataLength = rawDataLengthTotal;

		while (pos + 4 <= rawDataLength)
		{
			nalLength = BufferUtils.byteArrayToInt(rawData, rawDataOffset + pos, 4);

			if (nalLength <= 0)
				break;

			if (pos + 4 + nalLength > rawDataLength)
				break;

			unencryptedRemaining = unencryptedLength;

			if (unencryptedRemaining > nalLength + 4)
				unencryptedRemaining = nalLength + 4;

			encryptedLength = nalLength + 4 - unencryptedRemaining;

			if (fixedBlockSizeBoundry)
				extraEncryptedLength = encryptedLength % blockSize;
			else
				extraEncryptedLength = 0;

			unencryptedRemaining = unencryptedRemaining + extraEncryptedLength;
			encryptedLength = encryptedLength - extraEncryptedLength;

			if (encryptedLength > 0)
				encryptor.encryptChunkInPlace(rawData, rawDataOffset + pos + unencryptedRemaining, encryptedLength);

			output.addSegment(unencryptedRemaining, encryptedLength);

			pos += nalLength + 4;
			if (pos >= rawDataLength)
				break;
		}

		encryptor.stopEncrypt();

		return output;
	}

}
