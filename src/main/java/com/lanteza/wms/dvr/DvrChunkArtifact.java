/*
 * Identifies one stored chunk artifact by its container name, artifact name and size; getPath
 * joins container and artifact with the file system separator to form its path.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact
{
	public String container = null;
	public String artifact = null;
	
	public int size = 0;

	
	public DvrChunkArtifact(String container, String artifact, int size) 
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}
	

	
	public String getPath()
	{	
		return container + IDvrFileSystem.separator + artifact;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(53 * 11, ""), container, artifact, size);
	}
}
