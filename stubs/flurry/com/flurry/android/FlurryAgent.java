/*
 * Stand-in for the Flurry analytics SDK, which no registry here serves: a plain stand-in with the
 * three calls the app makes. It records and sends nothing; there is no analytics service behind it.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
    }
}
