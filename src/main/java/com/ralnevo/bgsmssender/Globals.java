/*
 * Shared constants: the user agent passed to SendHttpData, names of the SharedPreferences files, a
 * language code, and the key for analytics sessions.
 */
package com.ralnevo.bgsmssender;

public class Globals {
    public static final String USER_AGENT = "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)";
    
    public static final String MTEL_SITE = "www.mtel.bg";
    public static final String MTEL_DEFAUTL_ENCODING = "UTF-8";
    
    /**
     * GlobulLoginForm keeps saved credentials under PREFS_ACCOUNTS and the session id under
     * PREFS_SESSIONS.
     */
    public static final String PREFS_TINY = "tiny";
    public static final String PREFS_ACCOUNTS = "accounts";
    public static final String PREFS_GLOBALS = "globals";
    public static final String PREFS_SESSIONS = "sessions";
    
    public static final String PREFS_VERSION = "0.6.4";
    
    public static final String DEFAULT_LANGUAGE = "en";
    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
    
    
}
