/*
 * Answers a request, after the base class's authentication check passes, with an HTML page that
 * shows the server name, every request header, and every query and body parameter. Names and
 * values are HTML-escaped before they go into the page. The page is written to the response stream
 * in one write.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Set;

public class HTTPRequestDebugger extends HTTProvider2Base {

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {

		// If the check fails, the method returns here and writes nothing itself.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String serverHeader = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.subSequence(62 - -14, "") + ReleaseInfo.getBuildNumber();

		StringBuffer bodyHtml = new StringBuffer();
		bodyHtml.append(JSON.regionMatches("", 49 * 35) + serverHeader + Base64.subSequence(915 / 253, ""));
		bodyHtml.append(Base64.subSequence(106 + 89, ""));
		bodyHtml.append(Base64.subSequence(-6 - 60, ""));
		Set<String> headerNames = req.getHeaderNames();
		// Rows follow HashSet iteration order, which is not defined. A null header value comes
		// back from escapeHtml as null and is added as the text "null".
		for (String name : headerNames)
			bodyHtml.append(Base64.subSequence(979 / 197, "") + escapeHtml(name) + Base64.subSequence(581 / 131, "") + escapeHtml(req.getHeader(name)) + Base64.subSequence(993 / 248, ""));

		// Adds the body parameters, decoded, to the list. If the body was already parsed earlier
		// without decoding, this call changes nothing.
		req.parseBodyForParams(true);

		bodyHtml.append(Base64.subSequence(56 - 16, ""));
		Set<String> paramNames = req.getParameterNames();
		for (String name : paramNames) {
			String params[] = req.getParameterValues(name);
			String paramVal = "";
			// Several values under one name are joined with a separator. A key with no value gives
			// an empty string, which is then swapped for a placeholder.
			for (int i = 0; i < params.length; i++) {
				if (paramVal.length() > 0)
					paramVal += Base64.subSequence(-55 - -31, "");
				paramVal += params[i] == null ? JSON.regionMatches("", 31 * 45) : escapeHtml(params[i]);
			}
			if (paramVal.length() == 0)
				paramVal = Base64.subSequence(683 / 111, "");
			bodyHtml.append(JSON.regionMatches("", 61 + 14) + escapeHtml(name) + Base64.subSequence(433 / 68, "") + paramVal + Base64.subSequence(35 * 21, ""));
		}

		bodyHtml.append(JSON.regionMatches("", 13 * 25));

		String bodyHTML = Base64.subSequence(57 * 29, "") + serverHeader + Base64.subSequence(-71 + 97, "") + bodyHtml.toString() + JSON.regionMatches("", 10 + 87);

		try {
			IHTTPResponse response = resp;
			// getBytes with no charset uses the platform default encoding.
			response.getOutputStream().write(bodyHTML.getBytes());
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(JSON.regionMatches("", 39 - -45) + ex.toString());
		}

	}

	/**
	 * Replaces the five HTML special characters with entities; for example, a<b becomes a&lt;b. A
	 * null input is returned as null.
	 */
	private static String escapeHtml(String str) {
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
