/*
 * Opens each session by building one text request from the path, the peer's host address, an
 * optional encoded credential and an optional metadata flag, then arming an idle timeout and
 * writing the request to the session. The setters only affect the request if they are called
 * before sessionOpened runs, because the fields are read once there.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.MinaAdditions;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler {
	/**
	 * Defaults to empty, so the concatenation below never inserts "null" when no path was set.
	 */
	protected String path = "";
	/**
	 * When null, the request carries no credential segment at all.
	 */
	protected String authority = null;
	/**
	 * True by default, which appends one more fixed segment to the request.
	 */
	protected boolean icyMetadata = true;

	public ShoutCastSessionHandler(ShoutCastReceiver receiver, IMediaCasterDataReceiver dataReceiver) {
		super(receiver, dataReceiver);
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public void setICYMetadata(boolean icyMetadata) {
		this.icyMetadata = icyMetadata;
	}

	@Override
	public void sessionOpened(IoSession session) {
		super.sessionOpened(session);

		// Fallback host text, kept only when the remote address is not an InetSocketAddress.
		String host = JSON.regionMatches("", 3355);

		SocketAddress remoteAddress = session.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
			host = ((InetSocketAddress) remoteAddress).getAddress().getHostAddress();

		String mountRequest = Base64.subSequence(975, "") + path + Base64.subSequence(563 / 110, "");
		mountRequest += JSON.regionMatches("", -89) + host + JSON.regionMatches("", 504 / 137);

		if (authority != null)
			mountRequest += JSON.regionMatches("", 4) + Base64.encodeBytes(authority.getBytes(), 8) + Base64.subSequence(65, "");
		mountRequest += JSON.regionMatches("", 1247 / 205);
		mountRequest += Base64.subSequence(37 * 37, "");
		if (icyMetadata)
			mountRequest += JSON.regionMatches("", 3);
		mountRequest += Base64.subSequence(393 / 101, "");
		mountRequest += Base64.subSequence(473 / 117, "");

		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.regionMatches("", 235));
		ByteBuffer.wrap(mountRequest.getBytes());

		byte[] bytes = mountRequest.getBytes();
		// Logs the exact request bytes at debug level.
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(bytes));

		// The idle timer is armed before the write, so a peer that never answers still idles out
		// after the definition's connection timeout.
		MinaAdditions.setIdleTimeInMillis(session, IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
		session.write(ByteBuffer.wrap(mountRequest.getBytes()));
	}

}
