/*
 * Builds the app's notifications. The constructor makes an ongoing notification with a custom
 * RemoteViews layout whose two buttons send broadcasts or start an activity; the static helpers
 * make plain ongoing notifications; the nested Builder makes a non-ongoing progress notification.
 * On API 26 and above each path takes its channel from ensureChannel, which picks the channel id
 * from whether sound and vibration are wanted and creates each channel only once. Below 26, sound
 * and vibration are set on the notification itself. Callers read the constructor's result through
 * getNotification2.
 */
package com.x0.strai.frep;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

public class NotificationBuilder
{
	/**
	 * Left null when no channel could be obtained on API 26 and above, because the constructor
	 * returns early.
	 */
	Notification notification;
	static final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	/**
	 * Used as the vibration of every vibrating channel, whatever pattern the caller passed; only
	 * the pre-26 path uses the caller's pattern.
	 */
	static final long[] vibratePattern = {100, 300, 150, 300, 400, 300, 150, 300, 100};
	/**
	 * Built lazily on first use and shared by all channels that have sound.
	 */
	private static AudioAttributes audioAttributes = null;

	public NotificationBuilder(Context context, String title, String contentText, int icon, PendingIntent contentIntent, long[] vibpattern, boolean notchSoundSet, boolean autoshow, boolean editing)
	{
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);
		fillViews(remoteViews, title, contentText, icon, autoshow, editing);
		setButtonIntents(context, remoteViews, editing);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel nc = ensureChannel(context, notchSoundSet, vibpattern);
			if(nc == null) return;
			notification = new Notification.Builder(context, nc.getId())
				.setWhen(System.currentTimeMillis())
				.setContentTitle(title)
				.setContentText(contentText)
				.setOngoing(true)
				.setSmallIcon(icon)
				.setContentIntent(contentIntent)
				.setCustomContentView(remoteViews)
				.setChannelId(nc.getId())
				.build();
		} else {
			// Pre-26 path: the default sound is used only when notchSoundSet is true, and
			// vibpattern goes straight onto the notification.
			Uri soundUri = null;
			if(notchSoundSet) {
				soundUri = defaultSoundUri;
			}
			notification = new Notification.Builder(context)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(title)
				.setContentText(contentText)
				.setOngoing(true)
				.setSmallIcon(icon)
				.setContentIntent(contentIntent)
				.setVibrate(vibpattern)
				.setContent(remoteViews)
				.setSound(soundUri)
				.getNotification();
		}
	}

	/**
	 * level is passed with the icon as its drawable level. If no channel is returned, it falls
	 * back to the builder without a channel id.
	 */
	public static Notification buildSimpleNotification(Context context, CharSequence title, CharSequence contentText, int icon, int level, PendingIntent contentIntent)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel nc = ensureChannel(context, false, null);
			if(nc != null) {
				return new Notification.Builder(context, nc.getId())
					.setWhen(System.currentTimeMillis())
					.setContentTitle(title)
					.setContentText(contentText)
					.setOngoing(true)
					.setSmallIcon(icon, level)
					.setContentIntent(contentIntent)
					.setChannelId(nc.getId())
					.build();
			}
		}
		return new Notification.Builder(context)
			.setWhen(System.currentTimeMillis())
			.setContentTitle(title)
			.setContentText(contentText)
			.setOngoing(true)
			.setSmallIcon(icon, level)
			.setContentIntent(contentIntent)
			.getNotification();
	}

	@SuppressWarnings("deprecation")
	public static Notification buildNotification(Context context, CharSequence title, CharSequence contentText, int icon, PendingIntent contentIntent)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel nc = ensureChannel(context, false, null);
			if(nc != null) {
				return new Notification.Builder(context, nc.getId())
					.setWhen(System.currentTimeMillis())
					.setContentTitle(title)
					.setContentText(contentText)
					.setOngoing(true)
					.setSmallIcon(icon)
					.setContentIntent(contentIntent)
					.setChannelId(nc.getId())
					.build();
			}
		}
		return new Notification.Builder(context)
			.setWhen(System.currentTimeMillis())
			.setContentTitle(title)
			.setContentText(contentText)
			.setOngoing(true)
			.setSmallIcon(icon)
			.setContentIntent(contentIntent)
			.getNotification();
	}

	/**
	 * The app name plus an optional sound label and then a vibration label, each after a space; a
	 * null context gives an empty title.
	 */
	private static String channelTitle(Context context, boolean notchSoundSet, boolean vibrate)
	{
		if(context == null) return "";
		StringBuilder sb = new StringBuilder(context.getText(R.string.app_name));
		if(notchSoundSet) {
			sb.append(" ");
			sb.append(context.getText(R.string.s_notch_soundexists));
		}
		if(vibrate) {
			sb.append(" ");
			sb.append(context.getText(R.string.s_notch_vibexists));
		}
		return sb.toString();
	}

	/**
	 * Yields "not", "notsnd", "notvib" or "notsndvib". A channel's sound and vibration can't be
	 * changed after it is created, so each combination gets its own channel instead of editing
	 * one.
	 */
	private static String channelId(boolean notchSoundSet, boolean vibrate)
	{
		return new StringBuilder("not")
			.append(notchSoundSet? "snd": "")
			.append(vibrate? "vib": "").toString();
	}

	/**
	 * Editing mode sends EDITCURRENT and MANAGECURRENT broadcasts; otherwise the edit button sends
	 * SWITCHAUTO and the manage button opens TriggerActivity with fingerid -1. Each PendingIntent
	 * uses its own request code, from 1 to 4.
	 */
	@SuppressWarnings("deprecation")
	private void setButtonIntents(Context context, RemoteViews remoteViews, boolean editing)
	{
		int id;
		Intent intent;
		if(editing) {
			intent = new Intent("com.x0.strai.frep.action.EDITCURRENT");
			id = 2;
		} else {
			intent = new Intent("com.x0.strai.frep.action.SWITCHAUTO");
			id = 1;
		}
		remoteViews.setOnClickPendingIntent(R.id.not_button_edit, PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE));
		PendingIntent pendingIntent;
		if(editing) {
			pendingIntent = PendingIntent.getBroadcast(context, 3, new Intent("com.x0.strai.frep.action.MANAGECURRENT"), PendingIntent.FLAG_IMMUTABLE);
		} else {
			pendingIntent = PendingIntent.getActivity(context, 4, new Intent(context, TriggerActivity.class).putExtra("fingerid", -1L), PendingIntent.FLAG_IMMUTABLE);
		}
		remoteViews.setOnClickPendingIntent(R.id.not_button_manage, pendingIntent);
	}

	private void fillViews(RemoteViews remoteViews, CharSequence title, CharSequence contentText, int icon, boolean autoshow, boolean editing)
	{
		remoteViews.setImageViewResource(R.id.icon, icon);
		remoteViews.setTextViewText(R.id.not_title, title);
		remoteViews.setTextViewText(R.id.not_text, contentText);
		// The edit button's image shows the mode: the editor icon while editing, otherwise the
		// autoshow or the manual icon.
		remoteViews.setImageViewResource(R.id.not_button_edit, editing ? R.drawable.ic_not_editor: (autoshow ? R.drawable.ic_not_autoshow: R.drawable.ic_not_manual));
	}

	/**
	 * Vibration is wanted only when the pattern has more than two values, so null or {0, 100} maps
	 * to the silent, vibration-free channel of that sound setting. A channel that already exists
	 * is returned as it is, including any settings the user has since changed.
	 */
	private static NotificationChannel ensureChannel(Context context, boolean notchSoundSet, long[] vibrationPattern)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(context == null) {
				return null;
			}
			boolean vibrate = (vibrationPattern != null && vibrationPattern.length > 2);
			final String channelId = channelId(notchSoundSet, vibrate);
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel nc = nm.getNotificationChannel(channelId);
			if(nc != null) {
				return nc;
			}
			CharSequence s = channelTitle(context, notchSoundSet, vibrate);
			nc = new NotificationChannel( channelId, s, NotificationManager.IMPORTANCE_DEFAULT );
			nc.setShowBadge(false);
			nc.enableLights(false);
			if(notchSoundSet) {
				nc.setSound( defaultSoundUri, getAudioAttributes() );
			} else {
				nc.setSound( null, null );
			}
			if(vibrate) {
				nc.setVibrationPattern(vibratePattern);
			} else {
				nc.enableVibration(false);
			}
			nm.createNotificationChannel(nc);
			return nc;
		}
		return null;
	}

	private static AudioAttributes getAudioAttributes()
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			if( audioAttributes == null ) {
				audioAttributes =
					new AudioAttributes.Builder().
						setUsage( AudioAttributes.USAGE_NOTIFICATION ).
						setContentType( AudioAttributes.CONTENT_TYPE_SONIFICATION ).build();
			}
			return audioAttributes;
		}
		return null;
	}

	/**
	 * Collects the fields of a progress notification and builds it in build2; only the title and
	 * content text pass through truncate.
	 */
	@SuppressWarnings("deprecation")
	public static class Builder
	{
		Context context;
		CharSequence title;
		CharSequence contentText;
		PendingIntent contentIntent;
		long when;
		int icon;
		boolean flag;
		int progressMax;
		int progress;
		boolean indeterminate;
		String channelId;

		public Builder(Context context)
		{
			this.context = context;
			title = null;
			contentText = null;
			contentIntent = null;
			icon = 0;
			flag = false;
			// Progress defaults to 0 of 10, determinate.
			progressMax = 10;
			progress = 0;
			indeterminate = false;
			channelId = null;
			// The channel is resolved once, at construction; below API 26, channelId stays null.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel nc = ensureChannel(context, false, null);
				if(nc != null) {
					channelId = nc.getId();
				}
			}
			when = System.currentTimeMillis();
		}

		/**
		 * Cuts text longer than 5 * 1024 = 5120 characters to its first 5120; a null is returned
		 * as null.
		 */
		protected static CharSequence truncate(CharSequence text)
		{
			if(text == null) return text;
			return ((text.length() > 5*1024) ? text.subSequence( 0, 5*1024 ): text);
		}

		/**
		 * Unlike the other builders, this one does not set the notification ongoing.
		 */
		public Notification build2()
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				return new Notification.Builder(context, channelId)
					.setWhen(when)
					.setContentTitle(title)
					.setContentText(contentText)
					.setSmallIcon(icon)
					.setContentIntent(contentIntent)
					.setProgress(progressMax, progress, indeterminate)
					.setChannelId(channelId)
					.build();
			} else {
				return new Notification.Builder(context)
					.setWhen(when)
					.setContentTitle(title)
					.setContentText(contentText)
					.setSmallIcon(icon)
					.setContentIntent(contentIntent)
					.setProgress(progressMax, progress, indeterminate)
					.getNotification();
			}
		}

		public NotificationBuilder.Builder setIcon(int icon)
		{
			this.icon = icon;
			return this;
		}

		public NotificationBuilder.Builder setProgress2(int max, int progress, boolean indeterminate)
		{
			this.progressMax = max;
			this.progress = progress;
			this.indeterminate = indeterminate;
			return this;
		}

		public NotificationBuilder.Builder setContentIntent2(PendingIntent contentIntent)
		{
			this.contentIntent = contentIntent;
			return this;
		}

		public NotificationBuilder.Builder setTitle(CharSequence title)
		{
			this.title = truncate(title);
			return this;
		}

		public NotificationBuilder.Builder setFlag(boolean flag)
		{
			this.flag = flag;
			return this;
		}

		public NotificationBuilder.Builder setContentText2(CharSequence contentText)
		{
			this.contentText = truncate(contentText);
			return this;
		}
	}

	/**
	 * Returns null if the constructor returned before building.
	 */
	public Notification getNotification2()
	{
		return notification;
	}
}
