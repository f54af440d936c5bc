/*
 * Stateless static helpers: setting a title with a fallback to the window title, a string
 * emptiness test, a connectivity check and a blocking image download.
 */
package org.welnoro.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.actionbarsherlock.app.ActionBar;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Small helpers shared by the activities, views and adapters.
 */
public class Util {

	/**
	 * Sets the title of the activity's action bar.
	 */
	public static void setActionBarTitle(Activity activity, ActionBar actionBar, int titleResource) {
		setActionBarTitle(activity, actionBar, activity.getString(titleResource));
	}

	/**
	 * Sets the title of the activity's action bar.
	 */
	public static void setActionBarTitle(Activity activity, ActionBar actionBar, String title) {
		// Activities without an action bar get the title on their window instead.
		if (actionBar != null) {
			actionBar.setTitle(title);
		} else {
			activity.setTitle(title);
		}
	}

	public static boolean isNotNullOrEmpty(String text) {
		// Only null and "" count as empty; a string of spaces passes.
		return text != null && text.length() > 0;
	}

	/**
	 * @return true when the active network is connected
	 */
	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network getActiveNetworkInfo returns null, which reads as not available.
		return info != null && info.isConnected();
	}

	/**
	 * Downloads an image and scales it to sizePx by sizePx.
	 * 
	 * @return the bitmap, or null when it could not be loaded
	 */
	public static Bitmap loadBitmap(String url, int sizePx) {
		// Does network I/O on the calling thread. Any exception, and any body that BitmapFactory
		// cannot decode, gives null. The scaling ignores the aspect ratio: a 200 x 100 image asked
		// for at 64 becomes 64 x 64.
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = con.getInputStream();
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			con.disconnect();
			return bmp == null ? null : Bitmap.createScaledBitmap(bmp, sizePx, sizePx, true);
		} catch (Exception e) {
			return null;
		}
	}
}
