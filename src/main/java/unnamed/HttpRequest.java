/*
 * Mutable holder for one HTTP exchange: target URL, method, optional headers, request body,
 * response bytes and status code, a numeric id, and the Request to notify; fields are public and
 * also reachable through getters and setters.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public class HttpRequest {
	public Request listener;
	public String url;
	public Hashtable headers;
	public byte[] postData;
	public byte[] responseData;
	public String method;
	public int responseCode;
	public int requestId;

	private HttpRequest() {
	}

	/**
	 * Defaults to POST, with the status preset to 200 (HTTP_OK) until a response sets another
	 * code.
	 */
	public HttpRequest(int requestId) {
		this.method = "POST";
		this.responseCode = HttpConnection.HTTP_OK;
		this.requestId = requestId;
	}

	public byte[] getResponseData() {
		return this.responseData;
	}

	public Request getListener() {
		return this.listener;
	}

	public byte[] getPostData() {
		return this.postData;
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	public void setResponseData(final byte[] responseData) {
		this.responseData = responseData;
	}

	public void setListener(final Request listener) {
		this.listener = listener;
	}

	public void setPostData(final byte[] postData) {
		this.postData = postData;
	}

	public void setResponseCode(final int responseCode) {
		this.responseCode = responseCode;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	/**
	 * The header table is created on first call; a null name or value is ignored, since Hashtable
	 * rejects nulls.
	 */
	public void setHeader(final String s, final String s2) {
		if (this.headers == null) {
			this.headers = new Hashtable();
		}
		if (s != null && s2 != null) {
			this.headers.put(s, s2);
		}
	}

	public String getHeader(final String key) {
		if (this.headers == null) {
			return null;
		}
		if (key == null) {
			return null;
		}
		return (String) this.headers.get(key);
	}

	/**
	 * Returns null, not an empty enumeration, before any setHeader call.
	 */
	public Enumeration getHeaderNames() {
		if (this.headers == null) {
			return null;
		}
		return this.headers.keys();
	}

	public String getMethod() {
		return this.method;
	}

	public void setMethod(final String method) {
		this.method = method;
	}

	public int getRequestId() {
		return this.requestId;
	}
}
