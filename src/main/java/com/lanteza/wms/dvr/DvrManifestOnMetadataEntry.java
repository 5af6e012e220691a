/*
 * Represents a manifest entry that carries one metadata packet: the chunk artifact it was stored
 * in and the raw metadata bytes. The constructor passes type 0 and hands metaDataIndex to the
 * superclass twice. serialize writes a fixed binary record to a DataOutputStream.
 * getManifestRepresentation builds one text line from the superclass's common prefix, the stop
 * value, the artifact part and the encoded data.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;

	protected DvrChunkArtifact artifact;
	protected byte[] data;

	public DvrChunkArtifact getDvrArtifact()
	{
		return this.artifact;
	}
		
	public byte[] getData()
	{
		return this.data;
	}
		
	public DvrManifestOnMetadataEntry(int chunkIndex, long metaDataIndex, long metaDataPacketTimecode, long metaDataUTCTimecode, DvrChunkArtifact mdArtifact, byte[] onMetaDataBytes)
	{
		super(0, chunkIndex, metaDataIndex, metaDataIndex, metaDataPacketTimecode, metaDataUTCTimecode);
		this.artifact = mdArtifact;
		this.data = onMetaDataBytes;
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			// Layout is version byte 2, then type, index, DVR start, packet time and UTC time;
			// dvrStop is not written in binary form.
			out.writeByte(2);
			
			out.writeInt(this.type);
			out.writeInt(this.index);
			out.writeLong(this.dvrStart);
			out.writeLong(this.packetTime);
			out.writeLong(this.utcTime);
			
			// writeBytes emits one byte per char, its low eight bits, so each length prefix taken
			// from length() equals the number of bytes that follow it.
			if(artifact!=null)
			{
				out.writeInt(this.artifact.container.length());
				out.writeBytes(this.artifact.container);
				out.writeInt(this.artifact.artifact.length());
				out.writeBytes(this.artifact.artifact);
				out.writeInt(this.artifact.size);
			}
			else
			{
				// With no artifact, three zero ints take the place of container length, artifact
				// length and size, so the record keeps the same field sequence as an empty
				// container and artifact with size 0.
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}		
			
			// Null data and empty data both serialize as a bare zero length with no payload.
			if(data!=null && data.length>0)
			{
				out.writeInt(data.length);
				out.write(data);
			}
			else
				out.writeInt(0);
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so the stream may hold a partial record.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(95 + 17, "") + e.toString());
			e.printStackTrace();
		}		
	}
			
	@Override
	public String getManifestRepresentation()
	{
		String stopChunkStr = String.format(Base64.subSequence(37 * 43, ""), JSON.regionMatches("", 53 * 41), this.dvrStop);
		String artifactsStr = getArtifactsTextRepresentation();
		String dataStr = String.format(Base64.subSequence(-53 - -56, ""),Base64.subSequence(63 * 7, ""), encodeBytes(this.data));
		return getCommonInitialTextRepString() + stopChunkStr + artifactsStr + dataStr + Base64.subSequence(48 - 42, "");
	}

	/**
	 * Returns an empty string when there is no artifact, so the manifest line simply leaves that
	 * part out; otherwise it formats the artifact size and artifact string.
	 */
	protected String getArtifactsTextRepresentation()
	{
		String artifactsStr = "";
		if(this.artifact!=null)
			artifactsStr = String.format(Base64.subSequence(31 * 7, ""),Base64.subSequence(65 + 121, ""), this.artifact.size, Base64.subSequence(-62 - -37, ""), this.artifact.artifact);
		return artifactsStr;
	}
			
	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("", 34 + 27), JSON.regionMatches("", 51 * 25), this.type, this.index, this.dvrStart, this.artifact, this.data.length);
	}

}
