/*
 * Sends form POSTs and GETs over HttpURLConnection and returns the response body as text, keeping
 * a per-instance cookie list between requests. setCookie fills the list that goes out as one
 * Cookie header, and sendPostData replaces that list with the cookies its response sets. Both
 * methods store every Set-Cookie pair in recievedCookies, which getRecievedCookie reads back. A
 * Location header makes either method issue a GET to the new address, so a POST answered by a
 * redirect carries its fresh cookies along. Retries after a missing status code or an I/O failure
 * are counted in one static counter.
 */
package com.ralnevo.bgsmssender;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

public class SendHttpData {
	/**
	 * Upper bound on consecutive retries; each retry is a recursive call, so this also caps the
	 * extra stack depth.
	 */
	private static final int MAX_RECURSE_HTTP_CALLS = 10;
	
	/**
	 * Static, so one count is shared by every instance and by both methods; a response with a real
	 * status code resets it to 0, and once it reaches 10 no retry happens until such a reset.
	 */
	private static int recurseHttpCalls = 0;
	private String userAgent = null;
	/**
	 * Name=value pairs sent with the next request, in insertion order; sendPostData empties and
	 * refills it from the response.
	 */
	private ArrayList<String> cookies = new ArrayList<String>();
	/**
	 * Each entry is {name, value}; entries pile up across requests until clear(), repeats of the
	 * same name included.
	 */
	private ArrayList<String[]> recievedCookies = new ArrayList<String[]>();
	
	public static final String USER_AGENT = "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)";
	
	public SendHttpData() {};
	
	public SendHttpData(String _userAgent) {
		this();
		userAgent = _userAgent;
	};
	
	/**
	 * Appends without replacing, so setting the same name twice sends both pairs.
	 */
	public void setCookie(String cookie, String value) {
		cookies.add(cookie + "=" + value);
	};
	
	public void setUserAgent(String _userAgent) {
		userAgent = _userAgent;
	};
	
	public void clear() {
		userAgent = null;
		cookies.clear();
		recievedCookies.clear();
	};
	
	/**
	 * Matches names case-insensitively and returns the first stored entry, which is the oldest one
	 * when a cookie was set more than once; null when nothing matches.
	 */
	public String getRecievedCookie(String cookie) {
		for (int j = 0; j < recievedCookies.size(); j++) {
			if (recievedCookies.get(j)[0].equalsIgnoreCase(cookie))
				return recievedCookies.get(j)[1];
		};
		return null;
	};
	
	/**
	 * Returns the body text, or null when Content-Length is exactly 0, the connection can't be
	 * opened or the body can't be read (an error status among them). When there is a Location
	 * header, it returns the result of a GET to that location instead.
	 */
	public String sendPostData(String server, String data, boolean followRedirects) {
		URL url = null;
		HttpURLConnection conn = null;
		try {
			url = new URL(server);
			conn = (HttpURLConnection)url.openConnection();
		} catch (Exception e) {
			Log.d("DEBUGTAG", "Exception: " + e.toString());
			return null;
		}

		if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
		
		//follow redirects
		conn.setInstanceFollowRedirects(false);
		
		//set cookies, all in one header
		for (int i = 0; i < cookies.size(); i++) {
			// With cookies a=1 and b=2 the header goes from "a=1" to "a=1; b=2", each step built
			// from the value already set.
			conn.setRequestProperty("Cookie", i == 0 ? cookies.get(i) : conn.getRequestProperty("Cookie") + "; " + cookies.get(i)); 
		};
		
		conn.setDoInput(true);
		// Output must be enabled before getOutputStream is called; writing to that stream makes
		// the request a POST.
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		// Records whether the body was written, which decides below whether an I/O failure may be
		// retried.
		boolean posted = false;
		try {
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(data);
			wr.flush();
			wr.close();			
			posted = true;
		} catch (Exception e) {
			Log.d("DEBUGTAG", "Exception: " + e.toString());			
		};		
		
		Log.d("DEBUGTAG","Post HTTP made to: " + server);

		try {
			Log.d("DEBUGTAG","Responce code: " + conn.getResponseCode());
			
			//retry when no valid response code was received
			if (conn.getResponseCode() == -1) {
				Log.d("DEBUGTAG", "SSL Problem: recurseHttpCalls=" + recurseHttpCalls);
				// When the limit is reached the method does not return here and goes on to scan
				// the headers of this same connection.
				if (recurseHttpCalls < MAX_RECURSE_HTTP_CALLS) {
					recurseHttpCalls++;
					return sendPostData(server, data, followRedirects);
				};				
			} else {
				// A real status code ends a run of retries, so the next failure counts from zero.
				recurseHttpCalls = 0;
			};
		} catch (IOException e){
			Log.d("DEBUGTAG","Exception: " + e.toString());
			Log.d("DEBUGTAG", "SSL Problem: recurseHttpCalls=" + recurseHttpCalls);
			// Once the body went out the server may have taken it, so it is not sent again.
			if (!posted && recurseHttpCalls < MAX_RECURSE_HTTP_CALLS) {
				recurseHttpCalls++;
				return sendPostData(server, data, followRedirects);
			};
		};
		
		String key = null;
		// The outgoing list is emptied before the headers are read, so after this call it holds
		// only the cookies this response set.
		cookies.clear();
		// Header indexes are walked upward until one has both key and value null; only then are
		// Location or the body handled, so every Set-Cookie is stored first.
		for (int i = 0;; i++) {
			key = conn.getHeaderFieldKey(i);
			String val = conn.getHeaderField(i);
			if (key == null && val == null) {
				if (conn.getHeaderField("location") != null) {
					if (conn.getHeaderField("location").contains("http://") || conn.getHeaderField("location").contains("https://")) {
						Log.d("DEBUGTAG", "Redirecting: serverLoc=" + conn.getHeaderField("location") + " parsedLoc=" + conn.getHeaderField("location"));
						return sendGetData(conn.getHeaderField("location"), "", followRedirects);
					} else {
						String loc = WebHTTPClient.resolve(url, conn.getHeaderField("location"));
						Log.d("DEBUGTAG", "Redirecting: serverLoc=" + conn.getHeaderField("location") + " parsedLoc=" + loc);
						return sendGetData(loc, "", followRedirects);
					}
				} else {
					Log.d("DEBUGTAG", "lenght :" + conn.getContentLength());
					// getContentLength gives -1 when the length is unknown, so a body without
					// Content-Length is still read; only an explicit 0 returns null.
					if (conn.getContentLength() != 0) {
						String enc = WebHTTPClient.charset(conn.getContentType());
						// The charset named by the Content-Type header, with Windows-1251 when it
						// names none.
						if (enc == null) enc = "Windows-1251";
						StringBuilder text = new StringBuilder(1024 * 16);
						BufferedReader in = null;
						try {
							in = new BufferedReader(new InputStreamReader(conn.getInputStream(), enc));
							String line;
							while ((line = in.readLine()) != null) {
								// Lines are rejoined with '\n', so "a\r\nb" comes back as
								// "a\nb\n".
								text.append(line).append('\n');
							};
						} catch (IOException e) {
							Log.d("DEBUGTAG", "Exception: " + e.toString());
							return null;
						} finally {
							try {
								if (conn.getErrorStream() != null)
									Log.d("DEBUGTAG", "ErroStream: " + conn.getErrorStream().toString());
								if (in != null) in.close();
								if (conn.getErrorStream() != null)
									conn.getErrorStream().close();
								// Runs after a successful read and after a failed one, releasing
								// the reader, the error stream and the connection.
								conn.disconnect();
							} catch (IOException e) {
								Log.d("DEBUGTAG", "Exception: " + e.toString());
							};
						};
						return text.toString(); 
					} else {
						return null;
					}
				} 
			};
			if ("Set-Cookie".equalsIgnoreCase(key)) {		
				
				// "sid=abc; Path=/" gives name "sid" and value "abc". Everything after ';' is
				// dropped; an '=' inside the value stays.
				String[] field = val.split("=", 2);
				String nameCookie = field[0];
				String valCookie = field[1].split(";")[0];
				
				recievedCookies.add(new String[] {nameCookie, valCookie});
				
				// Feeding the pair back into cookies means the redirect GET issued later in this
				// loop sends it.
				setCookie(nameCookie, valCookie);
				
				Log.d("DEBUGTAG", "Getting cookie get: " + nameCookie);
			};
		}
	};
	
	/**
	 * Follows the same steps as sendPostData, but the outgoing cookie list is only read, never
	 * cleared or refilled.
	 */
	public String sendGetData(String server, String data, boolean followRedirects) {
		URL url = null;
		HttpURLConnection conn = null;
		try {			
			url = new URL(server);
			conn = (HttpURLConnection)url.openConnection();
		} catch (Exception e) {
			Log.d("DEBUGTAG", "Exception: " + e.toString());
			return null;
		}

		if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);

		try {
			conn.setRequestMethod("GET");
		} catch (ProtocolException e) {
			Log.d("DEBUGTAG","Exception: " + e);			
		};
		
		//follow redirects
		conn.setInstanceFollowRedirects(followRedirects);
		
		//set cookies
		for (int i = 0; i < cookies.size(); i++) {
			// Only the part before the first '=' is logged.
			Log.d("DEBUGTAG","Set Cookie: " +  cookies.get(i).split("=")[0]);
			conn.setRequestProperty("Cookie", i == 0 ? cookies.get(i) : conn.getRequestProperty("Cookie") + "; " + cookies.get(i)); 
		};

		Log.d("DEBUGTAG","Get HTTP made to: " + server);

		try {
			// Any IOException here is retried up to the limit, since this path has no posted flag
			// as sendPostData does.
			conn.connect();
			Log.d("DEBUGTAG","Responce code: " + conn.getResponseCode());
			
			//retry when no valid response code was received
			if (conn.getResponseCode() == -1) {
				Log.d("DEBUGTAG", "SSL Problem: recurseHttpCalls=" + recurseHttpCalls);
				if (recurseHttpCalls < MAX_RECURSE_HTTP_CALLS) {
					recurseHttpCalls++;
					return sendGetData(server, data, followRedirects);
				};				
			} else {
				recurseHttpCalls = 0;
			};
		} catch (IOException e) {
			Log.d("DEBUGTAG","Exception: " + e.toString());
			Log.d("DEBUGTAG", "SSL Problem: recurseHttpCalls=" + recurseHttpCalls);
			if (recurseHttpCalls < MAX_RECURSE_HTTP_CALLS) {
				recurseHttpCalls++;
				return sendGetData(server, data, followRedirects);
			};
		};
		
		String key = null;
		for (int i = 0;; i++) {
			key = conn.getHeaderFieldKey(i);
			String val = conn.getHeaderField(i);
			if (key == null && val == null) {
				if (conn.getHeaderField("location") != null) {
					if (conn.getHeaderField("location").contains("http://") || conn.getHeaderField("location").contains("https://")) {
						Log.d("DEBUGTAG", "Redirecting: serverLoc=" + conn.getHeaderField("location") + " parsedLoc=" + conn.getHeaderField("location"));
						return sendGetData(conn.getHeaderField("location"), "", followRedirects);
					} else {
						String loc = WebHTTPClient.resolve(url, conn.getHeaderField("location"));
						Log.d("DEBUGTAG", "Redirecting: serverLoc=" + conn.getHeaderField("location") + " parsedLoc=" + loc);
						return sendGetData(loc, "", followRedirects);
					}
				} else {
					Log.d("DEBUGTAG", "lenght :" + conn.getContentLength());
					// As in sendPostData, -1 for an unknown length still reads the body.
					if (conn.getContentLength() != 0) {
						String enc = WebHTTPClient.charset(conn.getContentType());
						if (enc==null) enc = "Windows-1251";
						StringBuilder text = new StringBuilder(1024 * 16);
						
						BufferedReader in = null;
						try {
							in = new BufferedReader(new InputStreamReader(conn.getInputStream(), enc));
							String line;
							while ((line = in.readLine()) != null) {
								text.append(line).append('\n');
							};
						} catch (IOException e) {
							Log.d("DEBUGTAG", "Exception: " + e.toString());
							return null;
						} finally {
							try {
								if (conn.getErrorStream() != null)
									Log.d("DEBUGTAG", "ErroStream: " + conn.getErrorStream().toString());
								if (in != null) in.close();
								if (conn.getErrorStream() != null)
									conn.getErrorStream().close();
								conn.disconnect();
							} catch (IOException e) {
								Log.d("DEBUGTAG", "Exception: " + e.toString());
							};
						};
						return text.toString(); 
					} else {
						return null;
					}
				} 
			};		 
			// Stored only in recievedCookies; the outgoing list stays as it was, so a following
			// redirect resends the cookies set before this call.
			if ("Set-Cookie".equalsIgnoreCase(key)) {			
				String[] field = val.split("=", 2);
				String nameCookie = field[0];
				String valCookie = field[1].split(";")[0];
				
				recievedCookies.add(new String[] {nameCookie, valCookie});

			};
		}
	};
}
