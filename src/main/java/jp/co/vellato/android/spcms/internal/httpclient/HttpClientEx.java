/*
 * Sends GET requests through HttpURLConnection and returns the body for success and error
 * responses alike. Before each request the status is reset to -1 and only set after the body is
 * read, so any IOException leaves getLastStatusCode at -1. The status is the only state changed
 * per request.
 */
package jp.co.vellato.android.spcms.internal.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * SPCMS へ GET 要求を送る HTTP クライアントです。
 * URL にスキームが無ければコンストラクタのスキームを、ポートが無ければスキームに応じたポートを使います。
 */
public class HttpClientEx {

	/**
	 * 15 seconds, used for both connect and read.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	private final String mScheme;
	private final int mHttpPort;
	private final int mHttpsPort;
	/** 直前の要求のステータスコード。応答が無かったときは -1 */
	private int mLastStatusCode = -1;

	public HttpClientEx(String scheme, int httpPort, int httpsPort) {
		mScheme = scheme;
		mHttpPort = httpPort;
		mHttpsPort = httpsPort;
	}

	public int getLastStatusCode() {
		return mLastStatusCode;
	}

	/**
	 * 応答本文を UTF-8 の文字列で返します。エラー応答の本文もそのまま返します。
	 * @throws IOException 接続できなかったとき
	 */
	public String getRequest(String url) throws IOException {
		return new String(getByteRequest(url, null), "UTF-8");
	}

	/**
	 * 応答本文をバイト列で返します。
	 * @param headers 追加する要求ヘッダ。不要なら null
	 * @throws IOException 接続できなかったとき
	 */
	public byte[] getByteRequest(String url, Map<String, String> headers) throws IOException {
		mLastStatusCode = -1;
		HttpURLConnection con = (HttpURLConnection) completeUrl(url).openConnection();
		try {
			con.setConnectTimeout(TIMEOUT_MILLIS);
			con.setReadTimeout(TIMEOUT_MILLIS);
			con.setRequestMethod("GET");
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					con.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			int code = con.getResponseCode();
			// Codes of 400 or more read the error stream, which may be null when there is no body;
			// that becomes an empty array.
			InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream() : con.getErrorStream();
			byte[] body = in == null ? new byte[0] : readAll(in);
			mLastStatusCode = code;
			return body;
		} finally {
			// Disconnects even when reading the body throws.
			con.disconnect();
		}
	}

	private URL completeUrl(String url) throws IOException {
		URL u = new URL(url.contains("://") ? url : mScheme + "://" + url);
		if (u.getPort() == -1) {
			// Any protocol other than "https", http included, gets mHttpPort.
			int port = "https".equals(u.getProtocol()) ? mHttpsPort : mHttpPort;
			// getFile keeps path and query, so "/v1/apk.json?authkey=..." survives the rebuild.
			u = new URL(u.getProtocol(), u.getHost(), port, u.getFile());
		}
		return u;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads in 8 KB chunks until read returns -1; the stream is closed in finally.
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
