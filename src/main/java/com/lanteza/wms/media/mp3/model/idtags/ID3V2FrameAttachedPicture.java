/*
 * Models an attached-picture ID3v2 frame as a text-encoding byte, a MIME string, a picture-type
 * byte, a description string and the raw image bytes, in that order. serializeBody writes these
 * fields, getBodySize counts them the same way, and deserializeBody reads them back, keeping the
 * old value of any field it cannot reach. loadFile fills the image and MIME type from a PNG or
 * JFIF file.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0;
	public static final int PICTURETYPE_FILEICON = 1;
	public static final int PICTURETYPE_OTHERFILEICON = 2;
	public static final int PICTURETYPE_COVERFRONT = 3;
	public static final int PICTURETYPE_COVERBACK = 4;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 16;
	public static final int PICTURETYPE_ILLUSTRATION = 18;
	public static final int PICTURETYPE_ARTISTLOGO = 19;
	public static final int PICTURETYPE_PUBLISHERLOGO = 20;
	
	public static final String MIMETYPES_JPEG = "";	//$NON-NLS-1$
	public static final String MIMETYPES_PNG = ""; //$NON-NLS-1$
	public static final String MIMETYPES_URL = ""; //$NON-NLS-1$
	
	/**
	 * 3 is the ID3v2.4 code for UTF-8 text.
	 */
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType;
	private String description;
	private byte[] pictureData;
	
	/**
	 * 1,048,576 bytes; loadFile refuses larger files before reading them.
	 */
	public static long PICTUREMAXFILESIZE = 1*1024*1024;
	
	public ID3V2FrameAttachedPicture(String idStr, int flags)
	{
		super(idStr, flags);
		mimeType = Base64.subSequence(23 - 1, "");
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = ""; //$NON-NLS-1$
		pictureData = null;
	}

	public ID3V2FrameAttachedPicture()
	{
		super(Base64.subSequence(39 * 35, ""), 0);
		mimeType = JSON.regionMatches("", 1373 / 246);
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = ""; //$NON-NLS-1$
		pictureData = null;
	}

	/**
	 * outBuf needs room for getBodySize bytes from outBufPos. Otherwise the exception is logged
	 * and the count covers only the fields written before it.
	 */
	@Override
	public int serializeBody(byte[] outBuf, int outBufPos)
	{
		int outBufPosStart = outBufPos;
		try
		{
			outBuf[outBufPos] = ((byte)(textEncoding&0xff));
			outBufPos++;

			outBufPos+=serializeString(mimeType, outBuf, outBufPos);
	
			outBuf[outBufPos] = ((byte)(pictureType&0xff));
			outBufPos++;
	
			outBufPos+=serializeString(description, outBuf, outBufPos);

			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, outBuf, outBufPos, pictureData.length);
				outBufPos+=pictureData.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(-29 + 119, "")+e.toString());
		}
		return outBufPos-outBufPosStart;
	}

	/**
	 * Parsing stops quietly at the first field that does not fit, leaving it and later fields
	 * unchanged. Example with inBufPos 0 and inBufLen 50: encoding moves to 1, a 9-character MIME
	 * type to 11, the type byte to 12, an empty description to 13, and 37 bytes become
	 * pictureData.
	 */
	@Override
	public void deserializeBody(byte[] inBuf, int inBufPos, int inBufLen)
	{
		try
		{
			if (inBufPos+1 < inBufLen)
			{
				textEncoding = inBuf[inBufPos]&0xff;
				inBufPos++;
	
				String lMimeType = deserializeString(inBuf, inBufPos, inBufLen);
				if (lMimeType != null)
				{
					mimeType = lMimeType;
	
					// Advances by the character count plus one byte, to step over the string and
					// the byte that ends it.
					inBufPos += lMimeType.length()+1;
					if (inBufPos+1 < inBufLen)
					{
						pictureType = inBuf[inBufPos]&0xff;
						inBufPos++;

						String lDescription = deserializeString(inBuf, inBufPos, inBufLen);
						if (lDescription != null)
						{
							description = lDescription;
							
							inBufPos += lDescription.length()+1;
							
							// Everything after the description up to inBufLen is the image. It is
							// copied into a new array, and an empty remainder leaves the old
							// pictureData in place.
							int pictureDataLen = inBufLen-inBufPos;
							if (pictureDataLen > 0)
							{
								pictureData = new byte[pictureDataLen];
								System.arraycopy(inBuf, inBufPos, pictureData, 0, pictureDataLen);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(31 * 55, "")+e.toString());
		}
	}
	
	/**
	 * Adds the picture type in hex, for example 16 as 10 and 3 as 3. ID3Frames then keeps one
	 * picture per type, and a second picture of the same type replaces the first.
	 */
	@Override
	public String getMapIdStr()
	{
		String pictureTypeStr = Integer.toHexString(pictureType);
		if (pictureTypeStr.length() < 2)
			pictureTypeStr = ""+pictureTypeStr; //$NON-NLS-1$
		return getIdStr()+Base64.subSequence(10 - 36, "")+pictureTypeStr;
	}

	@Override
	public int getBodySize()
	{
		// Mirrors serializeBody: two single bytes for encoding and type, both strings as sized by
		// serializeStringLen, and the image bytes or none.
		return 1 + serializeStringLen(mimeType) + 1 + serializeStringLen(description) + (pictureData == null ? 0 : pictureData.length);
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}
	
	/**
	 * Stores the caller's array itself, so later changes to it show up in the serialized frame.
	 */
	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}
	
	public void setPictureDataAsURL(String sUrl)
	{
		this.pictureData = sUrl.getBytes();
	}

	/**
	 * Returns true only when the file exists, is at most PICTUREMAXFILESIZE, is longer than 16
	 * bytes and carries a PNG or JFIF signature. Only then are pictureData and mimeType replaced;
	 * otherwise a warning is logged and both keep their old values.
	 */
	public boolean loadFile(File filePicture)
	{
		boolean loadOK = false;
		
		RandomAccessFile raFile = null;
		try
		{
			if (!filePicture.exists())
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.subSequence(15 * 15, "")+filePicture.getAbsolutePath()+""); //$NON-NLS-1$
			else if (filePicture.length() > PICTUREMAXFILESIZE)
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.subSequence(13 * 23, "")+filePicture.getAbsolutePath()+Base64.subSequence(115 + 65, "")+filePicture.length()+Base64.subSequence(55 - 19, "")+PICTUREMAXFILESIZE);
			else
			{
				byte[] tmpData = new byte[(int)filePicture.length()];
				
				raFile = new WowzaRandomAccessFile(filePicture, ""); //$NON-NLS-1$
				raFile.readFully(tmpData);
				raFile.close();
				// Clearing the reference after closing keeps the cleanup below from closing the
				// file a second time.
				raFile = null;
				
				if (tmpData.length > 16)
				{
					loadOK = true;
					// PNG and JFIF signatures
					if (tmpData[1] == 0x50 && tmpData[2] == 0x4e && tmpData[3] == 0x47)
						mimeType = JSON.regionMatches("", 753 / 119);
					else if ((tmpData[6] == 0x4a && tmpData[7] == 0x46 && tmpData[8] == 0x49 && tmpData[9] == 0x46))
						mimeType = JSON.regionMatches("", 719 / 175);
					else
						loadOK = false;
					
					if (loadOK)
					{
						pictureData = tmpData;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(Base64.subSequence(47 - 31, "")+filePicture.getAbsolutePath()+JSON.regionMatches("", 10 + 15)+mimeType+Base64.subSequence(-47 - 37, "")+pictureData.length);
					}
					else
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.regionMatches("", 13 * 31)+filePicture.getAbsolutePath()+Base64.subSequence(55 * 33, "")+BufferUtils.encodeHexString(tmpData, 0, 16));
				}
				else
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.subSequence(27 * 57, "")+filePicture.getAbsolutePath()+Base64.subSequence(24 + 5, "")+filePicture.length());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(1364 / 236, "")+e.toString());
		}
		// Closes the file when readFully or a later step threw before the normal close, logging
		// any close error.
		try
		{
			if (raFile != null)
				raFile.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", -13 - -34)+e.toString());
		}
		return loadOK;
	}
}
