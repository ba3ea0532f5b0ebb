/*
 * Wraps a single ongoing status-bar notification for the player. Instances come only from the
 * static getNotification factory. It sets up the notification manager, a pending intent that opens
 * the given activity, and the notification itself. notifyStatusBar and cancelNotification rely on
 * those fields being set.
 */
package com.android.bralavio.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.android.bralavio.R;

public class PlayerNotification {

	private Context mContext;

	private NotificationManager mNotificationManager;
	
	private Notification mNotification;

	private PendingIntent mContentIntent;

	/**
	 * One fixed id means each notifyStatusBar call replaces the notification shown, and
	 * cancelNotification removes it.
	 */
	private static final int NOTIFICATION_ID = 1;

	public static int getNotificationId() {
		return NOTIFICATION_ID;
	}

	public PendingIntent getContentIntent() {
		return mContentIntent;
	}

	public void setContentIntent(PendingIntent mContentIntent) {
		this.mContentIntent = mContentIntent;
	}

	private PlayerNotification(Context context) {
		this.mContext = context;
	}

	public NotificationManager getNotificationManager() {
		return mNotificationManager;
	}

	public void setNotificationManager(NotificationManager mNotificationManager) {
		this.mNotificationManager = mNotificationManager;
	}

	public Notification getNotification() {
		return mNotification;
	}

	public void setNotification(Notification mNotification) {
		this.mNotification = mNotification;
	}


	public void notifyStatusBar(CharSequence tickerText, CharSequence contentTitle, CharSequence contentText) {
		mNotification.tickerText = tickerText;
		// The ticker text is set on the notification just above; this helper passes on only the
		// title, text and content intent.
		setLatestEventInfo(tickerText, contentTitle, contentText);
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}

	private void setLatestEventInfo(CharSequence tickerText, CharSequence contentTitle, CharSequence contentText) {
		mNotification.setLatestEventInfo(mContext, contentTitle, contentText, mContentIntent);
	}

	public void cancelNotification() {
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	public static PlayerNotification getNotification(Context context, Class<? extends Activity> notifyActivity) {

		PlayerNotification pn = new PlayerNotification(context);

		String ns = Context.NOTIFICATION_SERVICE;

		// The manager comes from the notification system service of the given context.
		pn.setNotificationManager((NotificationManager) context.getSystemService(ns));

		int icon = R.drawable.ic_status_bar;

		/**
		 * Click on notification
		 */

		Intent notificationIntent = new Intent(context, notifyActivity);

		pn.mContentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		// Created before the next step, which sets FLAG_ONGOING_EVENT on it so clearing the
		// notification list does not remove it; 0 is passed as the event time.
		pn.setNotification(new Notification(icon, "text", 0));

		/**
		 * Keep the notification as an ongoing event.
		 */
		pn.getNotification().flags |= Notification.FLAG_ONGOING_EVENT;
		return pn;
	}
}
