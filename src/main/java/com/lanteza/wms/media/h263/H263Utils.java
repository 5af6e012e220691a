package com.lanteza.wms.media.h263;

import com.lanteza.util.BitReader;

/**
 * H.263 (and H.263+) picture headers.
 */
public class H263Utils
{
	public static final int PSC = 0x20; // the 22 bit picture start code 0000 0000 0000 0000 1000 00
	public static final int SOURCEFORMAT_EXTENDED = 7;

	/**
	 * The picture header at data[offset], or null if no picture start code begins there.
	 */
	public static H263Frame decodeH263Header(byte[] data, int offset, int len)
	{
		if (data == null || len < 5 || offset < 0 || offset + len > data.length)
			return null;
		BitReader br = new BitReader(data, offset, len);
		try
		{
			if (br.getInt(22) != PSC)
				return null;
			H263Frame frame = new H263Frame();
			br.skip(8); // temporal reference
			if (br.getInt(2) != 0x02) // PTYPE bits 1 and 2: marker 1, H.261 distinction 0
				return null;
			br.skip(3); // split screen, document camera, freeze picture release
			int sourceFormat = br.getInt(3);
			if (sourceFormat != SOURCEFORMAT_EXTENDED)
			{
				// PTYPE bit 9: picture coding type, 0 intra, 1 inter
				frame.frameType = br.getInt(1) == 0 ? 1 : 2;
			}
			else
			{
				// PLUSPTYPE: UFEP, the optional OPPTYPE, then MPPTYPE whose first 3 bits are the picture type code
				int ufep = br.getInt(3);
				if (ufep == 1)
					br.skip(18);
				int pictureType = br.getInt(3);
				if (pictureType == 0 || pictureType == 4)
					frame.frameType = 1; // I or EI
				else if (pictureType == 3)
					frame.frameType = 3; // B
				else
					frame.frameType = 2;
			}
			return frame;
		}
		catch (IndexOutOfBoundsException e)
		{
			return null;
		}
	}
}
