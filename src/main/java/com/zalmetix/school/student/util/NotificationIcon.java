/*
 * Builder-style wrapper that collects notification settings through chained setters and turns them
 * into a NotificationCompat notification posted under a fixed ID. Tapping the notification sends a
 * broadcast to BroadcastToOrderedBroadcast, with extras carrying the action, the optional activity
 * name and any caller bundle. The same ID is used for the notification, the tap PendingIntent's
 * request code and cancellation, so each ID has one notification and one tap intent at a time.
 */
package com.zalmetix.school.student.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zalmetix.school.student.receiver.BroadcastToOrderedBroadcast;

public class NotificationIcon
{
	/**
	 * -1 means no small icon has been set, and getNotification then leaves the builder's small
	 * icon unset.
	 */
	private int mSmallIcon = -1;
	private boolean mOngoing = false;
	private boolean mAutoCancel = false;
	private Context mContext;
	private Bitmap mLargeIcon = null;
	private Bundle mBundle = null;
	private int mNotificationID;
	private String mTitle = null, mSubTitle = null, mSubTitleExtra = null, mAction = null, mActivity = null;

	/**
	 * IDs by notification kind. Posting again with an ID replaces the earlier notification of that
	 * kind.
	 */
	public static final int NOTIFICATION_STUDENT = 1;
	public static final int NOTIFICATION_MAIL = 2;
	public static final int NOTIFICATION_CHAT = 3;
	public static final int NOTIFICATION_SHOW = 4;
	public static final int NOTIFICATION_SURVEY_RESULTS = 5;
	public static final int NOTIFICATION_UTILS_AVAILABLE = 6;
	public static final int NOTIFICATION_QANDA = 7;

	public NotificationIcon(Context context, int notificationID)
	{
		mContext = context;
		mNotificationID = notificationID;
	}

	public NotificationIcon setSmallIcon(int resid)
	{
		mSmallIcon = resid;
		return this;
	}

	public NotificationIcon setLargeIcon(int resid)
	{
		// Decoded when this setter is called, not when the notification is built.
		mLargeIcon = BitmapFactory.decodeResource(mContext.getResources(), resid);
		return this;
	}

	public NotificationIcon setTitle(int resid)
	{
		mTitle = mContext.getResources().getString(resid);
		return this;
	}
	
	public NotificationIcon setTitle(String title)
	{
		mTitle = title;
		return this;
	}

	public NotificationIcon setSubTitle(int resid)
	{
		return setSubTitle(mContext.getResources().getString(resid));
	}

	public NotificationIcon setSubTitle(String subtitle)
	{
		mSubTitle = subtitle;
		return this;
	}

	public NotificationIcon setSubtitleExtra(String extra)
	{
		mSubTitleExtra = extra;
		return this;
	}

	public NotificationIcon setOngoing(boolean ongoing)
	{
		mOngoing = ongoing;
		return this;
	}

	public NotificationIcon setAutoCancel(boolean autoCancel)
	{
		mAutoCancel = autoCancel;
		return this;
	}

	public NotificationIcon setAction(String action)
	{
		return setAction(action, new Bundle());
	}

	public NotificationIcon setAction(String action, Bundle bundle)
	{
		// Passes null for the activity, which clears any activity set earlier.
		return setActivity(null, action, bundle);
	}

	public NotificationIcon setActivity(String activity, String action, Bundle bundle)
	{
		mActivity = activity;
		mAction = action;
		mBundle = bundle;
		return this;
	}

	public void showNotification()
	{
		getNotificationManager(mContext).notify(mNotificationID, getNotification());
	}

	/**
	 * The single-argument NotificationCompat.Builder constructor is deprecated, hence the
	 * suppression.
	 */
	@SuppressWarnings("deprecation")
	public Notification getNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

		if (mSmallIcon != -1)
			builder.setSmallIcon(mSmallIcon);

		if (mLargeIcon != null)
			builder.setLargeIcon(mLargeIcon);

		if (mTitle != null)
			builder.setContentTitle(mTitle);

		if (mSubTitle != null)
			builder.setContentText(mSubTitle);

		if (mSubTitleExtra != null)
			builder.setContentInfo(mSubTitleExtra);

		builder.setOngoing(mOngoing);
		builder.setAutoCancel(mAutoCancel);
		// Always set, so the notification has a tap intent even when no action was given.
		builder.setContentIntent(getPendingIntent(mContext, mAction, mBundle, mActivity));
		
		return builder.build();
	}

	private PendingIntent getPendingIntent(Context context, String action, Bundle extras, String activity)
	{
		Intent newIntent = new Intent(context, BroadcastToOrderedBroadcast.class);
		// Missing extras become an empty bundle. A supplied bundle is written to directly, so the
		// caller's bundle gains the activity and action entries.
		Bundle bundle = extras != null ? extras : new Bundle();

		// An empty activity name is treated like null and is not stored.
		if (activity != null && !activity.equalsIgnoreCase(""))
			BundleUtils.addActivityToBundle(bundle, activity);

		BundleUtils.addActionToBundle(bundle, action);
		newIntent.putExtras(bundle);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// With FLAG_UPDATE_CURRENT and the notification ID as request code, a later notification
		// with the same ID replaces the extras of the existing PendingIntent instead of keeping
		// the old ones.
		return PendingIntent.getBroadcast(context.getApplicationContext(), mNotificationID, newIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void cancelNotification(Context context)
	{
		// Cancels by ID only, so it removes whichever notification currently holds this ID.
		getNotificationManager(context).cancel(mNotificationID);
	}

	@SuppressWarnings("deprecation")
	private NotificationManager getNotificationManager(Context context)
	{
		return ((NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
	}
}
