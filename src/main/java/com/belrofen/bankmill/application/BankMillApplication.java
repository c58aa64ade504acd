/*
 * Captures the application context once in onCreate, so static helpers can reach system services
 * without a Context from the caller. The session fields are plain static values with no
 * synchronization.
 */
package com.belrofen.bankmill.application;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Application class: holds the values of the logged-in session that the screens share, and the
 * application context used by isNetworkAvailable().
 */
public class BankMillApplication extends Application {

	/**
	 * Runtime permissions for location and external storage, kept in one array.
	 */
	public static String[] ACCESS_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };

	public static String SESSION_ID;
	public static String LAST_LOGIN_DATE_TIME;
	public static String MOBILE_APP_OFF_LINE_TXN_ALLOWED;
	public static String MOBILE_APP_SEND_SMS_FROM_AGENT_MOBILE_DIRECTLY;
	public static String AgentAccountNo;
	public static String CustomerDefaultAccount;
	public static String AgentAccFromDB;

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Until this runs, context is null and isNetworkAvailable throws NullPointerException.
		context = getApplicationContext();
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network; otherwise the network must be both
		// available and connected.
		return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
	}
}
