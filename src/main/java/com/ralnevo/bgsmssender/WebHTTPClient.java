/*
 * Sends form POSTs and GETs over HttpURLConnection, keeps a cookie jar across requests, and
 * returns each response body as text. Every request sends the stored cookies as one Cookie header,
 * and every Set-Cookie header in the reply goes into both the jar and a list of received pairs.
 * When asked, a Location header is followed with a GET: a relative target is resolved against the
 * URL that answered, and cookies are dropped once a hop changes host or leaves https. A
 * response-code read that fails or gives -1 re-runs the same call, counted in a static field that
 * all instances share. The body is decoded with the Content-Type charset, or with the configured
 * default when it names none.
 */
package com.ralnevo.bgsmssender;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WebHTTPClient {
	public final static String USER_AGENT = "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)";
	/**
	 * When null, no User-Agent header is set here, so the connection's own default goes out.
	 */
	private String userAgent = null;
	/**
	 * The jar maps name to value, so a later Set-Cookie with the same name overwrites the earlier
	 * value.
	 */
	private HashMap<String,String> cookies = new HashMap<String, String>();
	/**
	 * Keeps every received pair in arrival order, duplicates included, unlike the jar.
	 */
	private ArrayList<String[]> recievedCookies = new ArrayList<String[]>();
	private String defaultEncoding = "Windows-1251";//cp1251
	/**
	 * Caps both the retry count and the number of redirect hops in sendGetData.
	 */
	private final static int MAX_RECURSE_HTTP_CALLS = 10;
	/**
	 * Because the field is static, retries made by any instance add to one counter, and any
	 * request that gets a real status resets it to 0.
	 */
	private static int recurseHttpCalls = 0;
	
	public WebHTTPClient() {
		
	}
	
	public WebHTTPClient(String uAgent, String defEncc) {
		this();
		userAgent = uAgent;
		defaultEncoding = defEncc;
	}
	
	public void setCookie(String paramName, String paramValue) {
		cookies.put(paramName, paramValue);
	}
	
	public String getCookie(String paramName) {
		return cookies.get(paramName);
	}
	
	/**
	 * With a jar of a=1 and b=2 this yields "a=1;b=2;", in HashMap iteration order rather than
	 * insertion order. An empty jar yields "", and the header is still set with that empty value.
	 */
	private String generateCookieHeader() {
		String cookieHeaderVal = "";
		
		for(Map.Entry<String, String> e : cookies.entrySet()) {
		  String key = e.getKey();
		  String value = e.getValue();
		  
		  cookieHeaderVal = cookieHeaderVal + key + "=" + value + ";";
		}
		
		return cookieHeaderVal;
	}
	
	public void setUserAgent(String newUserAgent) {
		userAgent = newUserAgent;
	}
	
	public void setDefaultEncoding(String defEncoding) {
		defaultEncoding = defEncoding;
	}
	
	/**
	 * The static retry counter is not reset here.
	 */
	public void clear() {
		cookies.clear();
		recievedCookies.clear();
	}
	
	private boolean keepsCookies(URL from, String location) {
		try {
			URL to = new URL(location);
			boolean downgrade = "https".equalsIgnoreCase(from.getProtocol()) && !"https".equalsIgnoreCase(to.getProtocol());
			return !downgrade && from.getHost().equalsIgnoreCase(to.getHost());
		} catch (MalformedURLException e) {
			return false;
		}
	}
	
	/**
	 * A Location taken relative to the URL that answered with it, as a browser does.
	 */
	static String resolve(URL from, String location) {
		try {
			return new URL(from, location).toString();
		} catch (MalformedURLException e) {
			return location;
		}
	}
	
	/**
	 * The charset parameter of a Content-Type header, or null when it names none.
	 */
	static String charset(String contentType) {
		// The leading greedy .* makes the last "charset=" win, and the trailing .* drops any later
		// parameters. So "text/html; charset=\"utf-8\"; x=y" gives utf-8, and "text/html" gives
		// null.
		if (contentType == null || !contentType.toLowerCase().contains("charset=")) return null;
		return contentType.replaceFirst("(?i).*charset=\"?([^\";]*).*", "$1").trim();
	}
	
	/**
	 * Names are matched case-insensitively, and the first pair received wins, even when the jar
	 * holds a newer value.
	 */
	public String getRecievedCookie(String paramName) {
		for(int i=0; i <	 recievedCookies.size(); i++) {
			if(recievedCookies.get(i)[0].equalsIgnoreCase(paramName)) {
				return recievedCookies.get(i)[1];
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the body text, or null when the URL cannot be opened, the body is declared empty, or
	 * reading it fails. When following, a Location reply ends in sendGetData starting at hop 1.
	 */
	public String sendPostData(String targetURL, String dataToPost, boolean followRedirects) {
		Log.d("DEBUGTAG", "--- Start sendPostData ---");
		
		URL url = null;
		HttpURLConnection connection = null;
		try {
			url = new URL(targetURL);
			connection = (HttpURLConnection)url.openConnection();
		} catch (Exception ext) {
			Log.d("DEBUGTAG", "Exception: " + ext.toString());
			return null;
		}
		
		if(userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		
		// Redirects are handled here so that Set-Cookie headers on a 3xx reply are captured and
		// each hop's cookie rule can be applied.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestProperty("Cookie", generateCookieHeader());
		Log.d("DEBUGTAG", "Setting Cookie: " + generateCookieHeader());
		
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		// writeBytes keeps only the low byte of each char, so dataToPost has to be already
		// URL-encoded ASCII.
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		  
		// Set only after the whole body was written and closed, and checked before the IOException
		// path re-sends it.
		boolean posted = false;
		try {
			DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
			dos.writeBytes(dataToPost);
			dos.flush();
			dos.close();
			posted = true;
		} catch(Exception e) {
			Log.d("DEBUGTAG", "Exception: " + e.toString());
		}	
		
		Log.d("DEBUGTAG", "Post HTTP made to: " + targetURL);
		
		try {
			Log.d("DEBUGTAG", "Responce code: " + connection.getResponseCode());
			//if connection.getResponseCode()==-1 then SSL_HANDSHAKE_ERROR
			if(connection.getResponseCode() == -1) {
				Log.d("DEBUGTAG", "SSL Problem: recurseHttpCalls=" + recurseHttpCalls);
				
				// Once the counter reaches 10, no retry happens and the -1 response falls through
				// to the normal header and body handling.
				if (recurseHttpCalls < MAX_RECURSE_HTTP_CALLS) {
					recurseHttpCalls++;
					connection.disconnect();
					return sendPostData(targetURL, dataToPost, followRedirects);
				}
			} else {
				recurseHttpCalls = 0;
			}
		} catch (IOException ex) {
			Log.d("DEBUGTAG", "Exception: " + ex.toString());
			Log.d("DEBUGTAG", "SSL Problem: recurseHttpCalls=" + recurseHttpCalls);
			// Once the body went out the server may have taken it, so it is not sent again.
			if (!posted && recurseHttpCalls < MAX_RECURSE_HTTP_CALLS) {
				recurseHttpCalls++;
				connection.disconnect();
				return sendPostData(targetURL, dataToPost, followRedirects);
			}
		}
		
		String curHeaderKey = "";
		String curHeaderVal = "";
		// Headers are walked by index until both key and value are null. Index 0 usually holds the
		// status line with a null key, so it is skipped without ending the loop.
		for(int i = 0; ; i++) {
			curHeaderKey = connection.getHeaderFieldKey(i);
			curHeaderVal = connection.getHeaderField(i);
			
			if (curHeaderKey == null && curHeaderVal == null) {
				break;
			}
			
			if("Set-Cookie".equalsIgnoreCase(curHeaderKey)) {
				//Get cookie name/value
				String[] cookieVals = curHeaderVal.split("=", 2);
				// "SID=abc; Path=/" splits at the first '=' into "SID" and "abc; Path=/", and the
				// attributes after ';' are dropped, leaving SID=abc.
				String cookieName = cookieVals[0];
				String cookieValue = cookieVals[1].split(";")[0];
				
				recievedCookies.add(new String[] {cookieName, cookieValue});
				
				setCookie(cookieName, cookieValue);
				Log.d("DEBUGTAG", "[Post] Server cookie: " + cookieName + "=" + cookieValue);
			}
		}
		String serverLoc = connection.getHeaderField("location");
		// Any status carrying a Location triggers the follow-up, not only 3xx, and this first hop
		// is not checked against the cap.
		if (serverLoc != null && followRedirects) {
			connection.disconnect();
			String parsedLoc;
			// The scheme is searched for anywhere in the string, not only as a prefix.
			if (serverLoc.contains("http://") || serverLoc.contains("https://")) {
				parsedLoc = serverLoc;
				
				Log.d("DEBUGTAG", "Redirecting: serverLoc=" + serverLoc + " parsedLoc=" + parsedLoc);
				// The redirect becomes a GET with no data, and the jar is sent only when
				// keepsCookies allows it.
				return sendGetData(parsedLoc, "", followRedirects, 1, keepsCookies(url, parsedLoc));
			} else {
				parsedLoc = resolve(url, serverLoc);
				
				Log.d("DEBUGTAG", "Redirecting: serverLoc=" + serverLoc + " parsedLoc=" + parsedLoc);
				return sendGetData(parsedLoc, "", followRedirects, 1, keepsCookies(url, parsedLoc));
			}
		}

		Log.d("DEBUGTAG", "lenght :" + connection.getContentLength());
		// getContentLength is -1 when the length is unknown, so chunked bodies are still read;
		// only an explicit 0 returns null.
		if(connection.getContentLength() != 0) {
			// The charset named by the Content-Type header is used, and defaultEncoding when it
			// names none.
			String encoding = charset(connection.getContentType());
			if(encoding == null) {
				encoding = defaultEncoding;
				Log.d("DEBUGTAG", "No default encoding.");
			}
			
			Log.d("DEBUGTAG", "Setting encoding to " + encoding);
			StringBuilder response = new StringBuilder(16384);//16k buffer
			
			BufferedReader in = null;
			try {
					in = new BufferedReader(new InputStreamReader(connection.getInputStream(), encoding));
					
				String line = null;
		        // readLine strips line terminators, so CRLF becomes '\n' and the result always
		        // ends with a newline.
		        while ((line = in.readLine()) != null) {
		          response.append(line);
		          response.append('\n');
		        }
			} catch (IOException exc) {
				Log.d("DEBUGTAG", "Exception: " + exc.toString());
				// HttpURLConnection throws from getInputStream for 4xx and 5xx statuses, so those
				// bodies come back as null. The finally block still runs on this path.
				return null;
			} finally {
				try {
					if (connection.getErrorStream() != null) {
						Log.d("DEBUGTAG", "ErroStream: " + connection.getErrorStream().toString());	
					}
					if (in != null) in.close();	
					if (connection.getErrorStream() != null) {
						connection.getErrorStream().close();
					}
					connection.disconnect();
				} catch (IOException exc) {
					Log.d("DEBUGTAG", "Exception: " + exc.toString());
				}
			}
			
			return response.toString();//html
		}
		
		connection.disconnect();
		return null;
	}
	
	/**
	 * A public GET starts at hop 0 with cookies enabled.
	 */
	public String sendGetData(String targetURL, String dataToPost, boolean followRedirects) {
		return sendGetData(targetURL, dataToPost, followRedirects, 0, true);
	}
	
	/**
	 * redirects counts hops already taken. sendCookies is ANDed at each hop, so once a hop drops
	 * cookies, every later hop also goes without them.
	 */
	private String sendGetData(String targetURL, String dataToPost, boolean followRedirects, int redirects, boolean sendCookies) {
		Log.d("DEBUGTAG", "--- Start sendGetData ---");
		
		URL url = null;
		HttpURLConnection connection  = null;
		try {
			url = new URL(targetURL);
			connection = (HttpURLConnection)url.openConnection();
		} catch (Exception ext) {
			Log.d("DEBUGTAG", "Exception: " + ext.toString());
			return null;
		}
		
		if(userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		try {
			// GET is already HttpURLConnection's default, so a failure here is only logged.
			connection.setRequestMethod("GET");
		} catch (ProtocolException exc) {
			Log.d("DEBUGTAG", "Exception: " + exc);
		}
		connection.setInstanceFollowRedirects(false);
		
		if (sendCookies) {
			connection.setRequestProperty("Cookie", generateCookieHeader());
			Log.d("DEBUGTAG", "Setting Cookie: " + generateCookieHeader());
		}
		
		Log.d("DEBUGTAG", "Get HTTP made to: " + targetURL);
		
		try {
			// With no body to resend, every IOException from connect or getResponseCode is retried
			// until the shared counter reaches 10.
			connection.connect();
			Log.d("DEBUGTAG", "Responce code: " + connection.getResponseCode());
			//if connection.getResponseCode()==-1 then SSL_HANDSHAKE_ERROR
			if(connection.getResponseCode() == -1) {
				Log.d("DEBUGTAG", "SSL Problem: recurseHttpCalls=" + recurseHttpCalls);
				
				if (recurseHttpCalls < MAX_RECURSE_HTTP_CALLS) {
					recurseHttpCalls++;
					connection.disconnect();
					// A retry keeps the same hop count and cookie flag, so it does not use up
					// redirect budget.
					return sendGetData(targetURL, dataToPost, followRedirects, redirects, sendCookies);
				}
			} else {
				recurseHttpCalls = 0;
			}
		} catch (IOException exc) {
			Log.d("DEBUGTAG", "Exception: " + exc.toString());
			Log.d("DEBUGTAG", "SSL Problem: recurseHttpCalls=" + recurseHttpCalls);
			if (recurseHttpCalls < MAX_RECURSE_HTTP_CALLS) {
				recurseHttpCalls++;
				connection.disconnect();
				return sendGetData(targetURL, dataToPost, followRedirects, redirects, sendCookies);
			}
		}
		
		String curHeaderKey = "";
		String curHeaderVal = "";
		for(int i = 0; ; i++) {
			curHeaderKey = connection.getHeaderFieldKey(i);
			curHeaderVal = connection.getHeaderField(i);
			
			if (curHeaderKey == null && curHeaderVal == null) {
				break;
			}
			
			if("Set-Cookie".equalsIgnoreCase(curHeaderKey)) {
				//Get cookie name/value
				String[] cookieVals = curHeaderVal.split("=", 2);
				String cookieName = cookieVals[0];
				String cookieValue = cookieVals[1].split(";")[0];
				
				
				recievedCookies.add(new String[] {cookieName, cookieValue});
				
				setCookie(cookieName, cookieValue);
				Log.d("DEBUGTAG", "[Get] Server cookie: " + cookieName + "=" + cookieValue);
			}
		}
		
		String serverLoc = connection.getHeaderField("location");
		// When the caller asks not to follow, or after 10 hops, the redirect is not followed, and
		// the body of that 3xx response is returned instead.
		if (serverLoc != null && followRedirects && redirects < MAX_RECURSE_HTTP_CALLS) {
			connection.disconnect();
			String parsedLoc;
			if (serverLoc.contains("http://") || serverLoc.contains("https://")) {
				parsedLoc = serverLoc;
				
				Log.d("DEBUGTAG", "Redirecting: serverLoc=" + serverLoc + " parsedLoc=" + parsedLoc);
				return sendGetData(parsedLoc, "", followRedirects, redirects + 1, sendCookies && keepsCookies(url, parsedLoc));
			} else {
				parsedLoc = resolve(url, serverLoc);
				
				Log.d("DEBUGTAG", "Redirecting: serverLoc=" + serverLoc + " parsedLoc=" + parsedLoc);
				return sendGetData(parsedLoc, "", followRedirects, redirects + 1, sendCookies && keepsCookies(url, parsedLoc));
			}
		}

		Log.d("DEBUGTAG", "lenght :" + connection.getContentLength());
		// Body handling matches sendPostData: same charset fallback, line joining and null on a
		// read failure.
		if(connection.getContentLength() != 0) {
			String encoding = charset(connection.getContentType());
			if(encoding == null) {
				encoding = defaultEncoding;
				Log.d("DEBUGTAG", "No default encoding.");
			}
			
			Log.d("DEBUGTAG", "Setting encoding to " + encoding);
			StringBuilder response = new StringBuilder(16384);//16k buffer
			
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(connection.getInputStream(), encoding));
				
			String line = null;
	        while ((line = in.readLine()) != null) {
	          response.append(line);
	          response.append('\n');
	        }
			} catch (IOException exc) {
				Log.d("DEBUGTAG", "Exception: " + exc.toString());
				return null;
			} finally {
				try {
					if (connection.getErrorStream() != null) {
						Log.d("DEBUGTAG", "ErroStream: " + connection.getErrorStream().toString());	
					}
					if (in != null) in.close();	
					if (connection.getErrorStream() != null) {
						connection.getErrorStream().close();
					}
					
					connection.disconnect();
				} catch (IOException exc) {
					Log.d("DEBUGTAG", "Exception: " + exc.toString());
				}
			}
			
			return response.toString();//html
		}
		
		connection.disconnect();
		return null;
	}
}
