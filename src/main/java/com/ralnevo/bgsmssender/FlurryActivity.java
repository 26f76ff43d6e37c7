/*
 * Activity base that starts a FlurryAgent session in onStart, keyed by Globals.FLURRY_KEY, and
 * ends it in onStop.
 */
package com.ralnevo.bgsmssender;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

public class FlurryActivity extends Activity {
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, Globals.FLURRY_KEY);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
