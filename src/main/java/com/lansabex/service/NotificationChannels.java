/*
 * Creates the app's three notification channels (background, status and user requests) through the
 * system NotificationManager, using a singleton built by initialize. Building the singleton also
 * installs CrashHandler with the same context, and the channels are created only on Android O or
 * later, where the channel API exists.
 */
package com.lansabex.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.lansabex.tunnel.R;
import com.lansabex.tunnel.StringDecryptor;

public class NotificationChannels {
	
	/**
	 * Kept for the life of the singleton to read channel strings and get the NotificationManager.
	 */
	private Context context;
	
	/**
	 * The Singleton
	 */
	private static NotificationChannels instance;
	
	private NotificationChannels(Context context) {
		this.context = context;
		
		CrashHandler.install( context );

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			createChannels();
	}
	
	private void createChannels() {
		// create notification channels
		NotificationManager notificationManager = (NotificationManager) context.getSystemService( StringDecryptor.decrypt("") ); 

		// background notification channel
		String channelName = context.getString( R.string.channel_name_background );
		// Background channel uses the lowest importance and turns lights off.
		NotificationChannel channel = new NotificationChannel( StringDecryptor.decrypt(""), channelName, NotificationManager.IMPORTANCE_MIN );
		channel.setDescription( context.getString( R.string.channel_description_background ) );
		channel.enableLights( false ); 
		channel.setLightColor( Color.DKGRAY );
		notificationManager.createNotificationChannel( channel );

		// status notification channel
		channelName = context.getString( R.string.channel_name_status );
		// Status channel is low importance with a blue light.
		channel = new NotificationChannel( StringDecryptor.decrypt(""), channelName, NotificationManager.IMPORTANCE_LOW );
		channel.setDescription( context.getString( R.string.channel_description_status ) );
		channel.enableLights( true ); 
		channel.setLightColor( Color.BLUE );
		notificationManager.createNotificationChannel( channel );
		
		// user requests notification channel
		channelName = context.getString( R.string.channel_name_userreq );
		// User requests channel is high importance and vibrates, so these can interrupt the user.
		channel = new NotificationChannel( StringDecryptor.decrypt(""), channelName, NotificationManager.IMPORTANCE_HIGH );
		channel.setDescription( context.getString( R.string.channel_description_userreq ) );
		channel.enableVibration(true);
		channel.setLightColor( Color.CYAN );
		notificationManager.createNotificationChannel( channel );
	}
	
	/**
	 * The static initializer. Creates the singleton if it doesn't exist yet.
	 */
	public static void initialize (Context context) {
		// Only the first call builds the instance; later calls ignore their context.
		if( instance == null )
			instance = new NotificationChannels(context);
	}
}
