/*
 * Turns raw incoming bytes into MediaCasterMessage objects for the demuxing codec and logs each
 * call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter {

    public MediaCasterDecoder() {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.regionMatches("", 21*27));
    }

     /**
      * Always OK, so this decoder claims every incoming buffer.
      */
     public MessageDecoderResult decodable(IoSession session, ByteBuffer in) {   
     	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.regionMatches("", 82+8));
    	return MessageDecoderResult.OK;
    }

    public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {   
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.regionMatches("", 27*17));
    	MediaCasterMessage message = new MediaCasterMessage();
		// The array is sized by the buffer's limit; for example, a limit of 188 gives a 188-byte
		// message. The whole copy is passed on as a single message.
		byte[] sBytes = new byte[in.limit()];
		in.get(sBytes);
		message.setMessage(sBytes);
		out.write(message);
    	return MessageDecoderResult.OK;
    }
}
