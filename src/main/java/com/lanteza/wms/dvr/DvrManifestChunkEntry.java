/*
 * Manifest entry for one media chunk, carrying an optional artifact (container name, artifact
 * name, size) and an optional encryption holder on top of the shared timing fields. serialize
 * writes the layout that DvrManifestEntryFactory reads for chunk types: version, type, index,
 * start, stop, packet time, UTC time, then length-prefixed container and artifact names with the
 * size, then a length-prefixed encryption block. getManifestRepresentation builds a text line from
 * the common prefix in DvrManifestEntry, the stop time, the artifact fields and the Base64 form of
 * the encryption holder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry 
{
	private static final Class<DvrManifestChunkEntry> CLASSREF = DvrManifestChunkEntry.class;
	
	protected DvrChunkArtifact artifact;
	protected DvrEncryptionInfoHolder encryptions = null;

	public DvrManifestChunkEntry(int type, int index, long start, long stop, long packetTime, long utcTime, DvrChunkArtifact file)
	{
		// Entries built this way have no encryption holder until setEncryptions is called.
		this(type, index, start, stop, packetTime, utcTime, file, null);
	}

	public DvrManifestChunkEntry(int type, int index, long start, long stop, long packetTime, long utcTime, DvrChunkArtifact file, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, start, stop, packetTime, utcTime);		
		
		this.artifact = file;
		this.encryptions = encryptions;
	}
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public void setEncryptions(DvrEncryptionInfoHolder encryptions) 
	{
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions() 
	{
		return encryptions;
	}
	
	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			// this must always be the first value in the serialization for the deserialization to work on mixed version chunk entry types
			out.writeByte(SERIALIZE_CURRENT_VERSION);

			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeLong(dvrStop);
			
			out.writeLong(packetTime);
			out.writeLong(utcTime);

			// A null artifact is written as three zero ints; the factory then reads both name
			// lengths as 0, leaves the names null and rebuilds a null artifact.
			if (artifact != null)
			{
				// writeBytes emits one byte per char and drops the high bits, so the char count
				// written as the prefix equals the number of bytes that follow.
				out.writeInt(artifact.container.length());
				out.writeBytes(artifact.container);
				out.writeInt(artifact.artifact.length());
				out.writeBytes(artifact.artifact);				
				out.writeInt(artifact.size);
			}
			else
			{
				// container
				out.writeInt(0);
				
				// artifact
				out.writeInt(0);
				
				// size
				out.writeInt(0);
			}
			
			if(encryptions != null)
			{
				// The holder goes into its own byte array so its length can be prefixed. An empty
				// but non-null holder still writes 5 bytes (version plus zero count), so it reads
				// back as an empty holder rather than null.
				byte[] serializedEncryptions = encryptions.serialize();				
				out.writeInt(serializedEncryptions.length);
				out.write(serializedEncryptions);
			}
			else
			{
				// Length 0 makes the factory leave the encryptions null.
				out.writeInt(0);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so serialize() can return a truncated record.
			WMSLoggerFactory.getLogger(CLASSREF).error(Base64.subSequence(77+69,"") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		String playlistTimeFmt = Base64.subSequence(865/144, "");
		String duration = Base64.subSequence(1061/237, "");
		// Only the stop time is added here because the common prefix already carries the start.
		String timeStr = String.format(playlistTimeFmt, duration, dvrStop);
		String artifactsTextRepresentation = getArtifactsTextRepresentation();
		String encryptionsTextRepresentation = getEncryptionsTextRepresentation();
		String microTimeStr = Base64.subSequence(120-49, ""); 
		// The pieces are joined in a fixed order: common fields, stop time, artifact part,
		// encryption part, trailing text.
		return getCommonInitialTextRepString() + timeStr + artifactsTextRepresentation + encryptionsTextRepresentation + microTimeStr;
	}
	
	protected String getEncryptionsTextRepresentation()
	{
		String retval = "";
		
		// With a null or empty holder the encryption part is an empty string and simply drops out
		// of the line.
		if(	encryptions != null && !encryptions.isEmpty())
		{
				// The holder's binary form, not its fields, is embedded as Base64.
				retval = String.format(JSON.regionMatches("", 60-9), Base64.subSequence(-60-(-43), ""), Base64.encodeBytes(encryptions.serialize()));
		}
		
		return retval;
	}
	
	protected String getArtifactsTextRepresentation()
	{
		String retval = "";
		
		// if artifacts exist write out its entries
		if(artifact != null)
		{
			String chunkIndexFmt = JSON.regionMatches("", 1190/198); 
			String size = Base64.subSequence(41*43, "");
			String name = Base64.subSequence(46-(-8), "");
			// Only the size and the artifact name are emitted; the container name is left out of
			// the text.
			retval = String.format(chunkIndexFmt, size, artifact.size, name, artifact.artifact);
		}
		
		return retval;
	}
	
	@Override
	public String toString()
	{
		String fmt = Base64.subSequence(-21-31, "");
		String chunk = JSON.regionMatches("", 9*37);
		// The duration shown is computed as stop minus start.
		return String.format(fmt, chunk, type, index, dvrStart, dvrStop, (dvrStop-dvrStart), packetTime, utcTime, DebugUtils.formatUtcTime(utcTime));
	}
}
