/*
 * Application object shared by every activity. It holds the single ProgressDialog that the
 * activities' tasks store and later dismiss, a synchronized boolean flag, and a Tiny instance
 * built lazily on first request from the default display's width and height.
 */
package com.ralnevo.bgsmssender;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import tiny.Tiny;

public class MyApplication extends Application {
	private boolean isTinyDownloadingInProgres = false;
	private Tiny myTiny = null;
	private ProgressDialog pd = null;
	
	public ProgressDialog getProgressDialog() {
		return this.pd;
	}
	
	public void setProgressDialog(ProgressDialog _pd) {
		this.pd = _pd;
	}
	
	public synchronized boolean isTinyDownloadingInProgres() {
		return isTinyDownloadingInProgres;
	}

	public synchronized void setTinyDownloadingInProgres(boolean isTinyDownloadingInProgres) {
		this.isTinyDownloadingInProgres = isTinyDownloadingInProgres;
	}
	
	public Tiny getMyTiny() {
		// Built once and reused on later calls; the display size is taken only at that first call.
		if (myTiny == null) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			myTiny = new Tiny(getBaseContext(), display.getWidth(), display.getHeight(), "0.6.4");
		}
		return myTiny;
	}
	
}
