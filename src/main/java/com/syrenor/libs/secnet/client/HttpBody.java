package com.syrenor.libs.secnet.client;

import java.nio.charset.Charset;

/**
 * Content of a request or a reply, as bytes or text. The text is in the request's encoding,
 * which the client sets before the body is sent or read.
 */
public class HttpBody {

	private final byte[] rawBody;

	private final String stringBody;

	String encoding = "UTF-8";

	HttpBody(byte[] data) {
		this.rawBody = data;
		this.stringBody = null;
	}

	HttpBody(String data) {
		this.rawBody = null;
		this.stringBody = data;
	}

	public byte[] getRawBody() {
		return this.rawBody != null ? this.rawBody : this.stringBody.getBytes(Charset.forName(this.encoding));
	}

	public String getStringBody() {
		return this.stringBody != null ? this.stringBody : new String(this.rawBody, Charset.forName(this.encoding));
	}
}
