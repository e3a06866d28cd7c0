package com.lansabex.service;

import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lansabex.service.ipc.RemoteService;
import com.lansabex.service.messages.AppLog;
import com.lansabex.service.messages.Category;
import com.lansabex.service.prefs.PreferenceStore;
import com.lansabex.service.proxy.ProxyUtils;
import com.lansabex.service.proxy.SshTunnel;
import com.lansabex.tunnel.R;
import com.lansabex.tunnel.StringDecryptor;

import java.lang.reflect.InvocationTargetException;

@SuppressWarnings("deprecation")
public class handyService extends Service implements AppLog.StatusListener {

	/**
	 * The intent action that starts the service without starting the tunnel
	 */
	public static final String actionServiceCheck =  StringDecryptor.decrypt("");
	
	/**
	 * The channel ids
	 */
	public static final String channelIdIdle = StringDecryptor.decrypt("");
	public static final String channelIdInitial = StringDecryptor.decrypt("");
	public static final String channelIdActive = StringDecryptor.decrypt("");

	/** 
	 * The tag for logging 
	 */
	private static final String TAG = handyService.class.getSimpleName();
	
	/*
	 * Action to start the tunnel manually. 
	 */
	public static final String actionStartTunnel = handyService.class.getName() + StringDecryptor.decrypt("");
	
	/*
	 * Action to stop the service and thus the tunnel.
	 */
	public static final String actionStopService = handyService.class.getName() + StringDecryptor.decrypt("");

	/** 
	 * The preferences 
	 */
	private PreferenceStore settings;
	
	/**
	 * The notification manager
	 */
	private NotificationManager notificationManager;

	/**
	 * The handler for processing tasks on the main thread
	 */
	private Handler handler;
	
	/**
	 * The current tunnel thread
	 */
	private Thread tunnelThread;
	
	/**
	 * The tunnel
	 */
	private SshTunnel tunnel;

	/*
	 * Reports the status of the wifi state, cellular state and network connectivity.
	 */
	private ConnectivityManager connectivityManager;

	/**
	 * The channel id as stored when the last notification was made.
	 */
	private String currentChannelId;

	/**
	 * Whether the network callback and the action receiver are registered
	 */
	private boolean receiversRegistered;

	/** 
	 * The service binder 
	 */
	private final IBinder binder = new RemoteService.Stub() {
		@Override
		public void performAction() {
			stopTunnel();
		}
	};
	
	/**
	 * The Builder for notifications
	 */
	private Builder notificationBuilder = null;

	/**
	 * Callback to receive notifications of changes to the network state.
	 */
	private NetworkCallback networkCallback = new NetworkCallback() {
		@Override
		public void onAvailable(Network network) {
			AppLog.logInfo( StringDecryptor.decrypt("") );
		}

		@Override
		public void onLost(Network network) {
			AppLog.logInfo( StringDecryptor.decrypt("") );
		};

		@Override
		public void onUnavailable() {
			AppLog.logInfo( StringDecryptor.decrypt("") );
		}
	};

	/**
	 * Receive requests to start the tunnel or stop the service from outside the service
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( action == null )
				return;
			
			if( action.equals( actionStartTunnel ) )
			{
				// start the tunnel on a separate thread since it blocks
				new Thread( new Runnable() {
					@Override
					public void run() {
						SshTunnel current = tunnel;
						if( current != null )
							current.reconnect();						
					}
				} ).start();
			} 
			else if( action.equals( actionStopService ) )
			{
				shutdown();
			}
		}
	};
	
	private void addNotificationActions(Builder builder) {
		Intent intent = new Intent(this, MainReceiver.class);
		intent.setAction( StringDecryptor.decrypt("") );
		PendingIntent pendingIntent = PendingIntent.getBroadcast( this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT );
		builder.addAction( R.drawable.ic_autorenew_black_24dp, 
				getString( R.string.reconnect ), pendingIntent );

		intent = new Intent(this, MainReceiver.class);
		intent.setAction( StringDecryptor.decrypt("") );
		pendingIntent = PendingIntent.getBroadcast( this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT );
		builder.addAction( R.drawable.ic_power_settings_new_black_24dp, 
				getString( R.string.stop ), pendingIntent );
	}

	/**
	 * Creates the pending intent that brings the app's activity to the front.
	 */
	public static PendingIntent createContentIntent(Context context)
	{
		Intent intent = new Intent();
		ComponentName cn = new ComponentName( context, context.getPackageName() + StringDecryptor.decrypt("") );
		intent.setComponent(cn);
		intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
		return PendingIntent.getActivity( context, 0, 
				intent,	0 );
	}
	
	/**
	 * Determine the notification icon to use for a certain category
	 */
	private int iconFor(Category category)
	{
		switch( category )
		{
			case CONNECTED: 
				return R.drawable.ic_cloud_black_24dp;
		}
		
		return R.drawable.ic_cloud_off_black_24dp;
	}

	private void applyNotificationPriority(int priority, Builder builder) {
		if( priority != 0 )
		try {
			builder.getClass().getMethod( StringDecryptor.decrypt(""), int.class ).invoke( builder, priority );
			builder.getClass().getMethod( StringDecryptor.decrypt(""), boolean.class ).invoke( builder, true );
		} catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException
				| IllegalAccessException e) {
			AppLog.logException(e);
		}
	}

	private void configureCategory(Builder builder, String category) {
		builder.setCategory( category );
		builder.setLocalOnly(true);
	}

	private void showNotification(String status, String channelId, long lastConnected, Category category, Intent intent) {
		int priority = 0;
		int iconId = iconFor(category);

		if( notificationBuilder == null )
		{
			notificationBuilder = new Notification.Builder(this)
				.setContentTitle(getString(R.string.app_name))
				.setOnlyAlertOnce( true )
				.setOngoing( true );

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				addNotificationActions( notificationBuilder );

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				configureCategory( notificationBuilder, StringDecryptor.decrypt("") );
		}
		
		// the priority depends on the channel
		if( channelId.equals( channelIdIdle ) )
			priority = Notification.PRIORITY_MIN;
		else if( channelId.equals( channelIdActive ) )
			priority = Notification.PRIORITY_MAX;
		
		notificationBuilder.setSmallIcon( iconId );
		notificationBuilder.setContentText( status );

		if( category == Category.ACTIVITY )
		{
			PendingIntent pendingIntent = PendingIntent
					.getActivity(this, 0, intent, 0);
			notificationBuilder.setContentIntent(pendingIntent);
		}
		else
		{
			notificationBuilder.setContentIntent(createContentIntent(this));
		}
		
		if( lastConnected != 0 )
			notificationBuilder.setWhen( lastConnected );

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			applyNotificationPriority( priority, notificationBuilder );
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			notificationBuilder.setChannelId( channelId );

		// the status title is used as a ticker when posting the notification
		if( status != null && ! status.equals( "" ) )
			notificationBuilder.setTicker( status );
	
		Notification notification = notificationBuilder.build();
		
		int notificationId = channelId.hashCode();
		startForeground( notificationId, notification );
		notificationManager.notify( notificationId, notification);
		
		if( currentChannelId != null )
			if( ! channelId.equals( currentChannelId ) )
				notificationManager.cancel( currentChannelId.hashCode() );
		
		currentChannelId = channelId;
	}
	
	private void registerReceivers() {
		if( receiversRegistered )
			return;

		// register for connectivity change setting
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 
		{
			connectivityManager.registerDefaultNetworkCallback( networkCallback );		
		}
		
		// register the receiver for any requests to start the tunnel or stop the service
		IntentFilter filter = new IntentFilter();
		filter.addAction( actionStopService );
		filter.addAction( actionStartTunnel );
		LocalBroadcastManager.getInstance(this).registerReceiver( actionReceiver, filter );
		receiversRegistered = true;
	}
	
	private void unregisterReceivers() {
		// unregister the receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver( actionReceiver );

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 
		{
			connectivityManager.unregisterNetworkCallback( networkCallback );		
		}		
	}

	/**
	 * Stop the service
	 */
	public void shutdown() {
		handler.post( new Runnable() {
			@Override
			public void run() {
				stopForeground( true );
				stopSelf();
				AppLog.removeStatusListener( handyService.this );
			}
		});
	}
	
	protected String getNetworkDescription() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if( networkInfo == null || ! networkInfo.isConnectedOrConnecting() )
			return StringDecryptor.decrypt("");
		return ProxyUtils.getLocalIpAddress();
	}

	private static String lastStatus;
	
	protected void logNetworkState(Context context, boolean force) {
		String status;
		try {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if( networkInfo == null )
				status = StringDecryptor.decrypt("");
			else 
			{
				String subtype = networkInfo.getSubtypeName();
				if( subtype == null )
					subtype = "";
				String extra = networkInfo.getExtraInfo();
				if( extra == null )
					extra = "";
				
				status = String.format( StringDecryptor.decrypt(""),
						networkInfo.getTypeName(), networkInfo.getDetailedState(), extra, subtype );
			}
		} catch( Exception e )
		{
			status = e.getMessage();
		}
		
		if(force || ! status.equals(lastStatus))
			AppLog.log( status );
		lastStatus = status;
	}
	
	public synchronized void startTunnel() {
		AppLog.logEvent( StringDecryptor.decrypt(""), 
				getString( R.string.starting_service_ssh ) );
		logNetworkState(this, true);		
		
		AppLog.log( String.format( StringDecryptor.decrypt(""), getNetworkDescription() ) );
		try
		{
			// the tunnel that runs gives way to the new one, and the service goes on
			if( tunnel != null )
				tunnel.setStopListener( null );
			stopTunnel();
			tunnel = new SshTunnel(handler, this);
			tunnel.setStopListener( new SshTunnel.StopListener() {
				@Override
				public void onStop() {
					shutdown();
				}
			} );
			tunnelThread = new Thread( tunnel );
			tunnelThread.start();
			AppLog.log( StringDecryptor.decrypt("") );			
		} catch (Exception e) {
			AppLog.logException(e);
			shutdown();
		}
	}
	
	public synchronized void stopTunnel() {
		if (tunnel == null)
			return;

		tunnel.stop();
		logNetworkState(this, true);

		if (tunnelThread != null) {
			tunnelThread.interrupt();
			AppLog.log(StringDecryptor.decrypt(""));
		}
		tunnel = null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}	
	
	@Override
	public void onCreate() {
		Log.i(TAG, StringDecryptor.decrypt(""));

		super.onCreate();
		
		settings = new PreferenceStore(this);
		handler = new Handler();
		
		// instantiate the ConnectivityManager
		connectivityManager = (ConnectivityManager) getSystemService( StringDecryptor.decrypt("") );
		notificationManager = (NotificationManager) getSystemService( StringDecryptor.decrypt("") ); 
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, StringDecryptor.decrypt(""));
		super.onDestroy();		
		stopTunnel();		
		unregisterReceivers();
		AppLog.removeStatusListener(this);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		AppLog.logWarning( StringDecryptor.decrypt("") );
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, StringDecryptor.decrypt(""));
		
		// do this before we start
		registerReceivers();
		
		AppLog.addStatusListener(this);

		// if we were called to check, return
		if( intent != null )
			if( actionServiceCheck.equals( intent.getAction() ) )
				return Service.START_NOT_STICKY;

		// show a basic notification to satisfy the requirement that if we start the service
		// we should also show a notification
		showNotification( getString(AppLog.getStateMessage(AppLog.getLastState())), 
				channelIdInitial, 0, Category.INITIAL, null );
		
		// start the tunnel on a separate thread since it blocks
		new Thread( new Runnable() {
			@Override
			public void run() {
				startTunnel();						
			}
		} ).start();

		return Service.START_NOT_STICKY;
	}

	@Override
	public void updateState(String state, String message, int resId, Category category, Intent intent) {
		if(tunnelThread == null)
			return;
		String channelId = channelIdIdle;
		if(category.equals(Category.CONNECTED))
			channelId = channelIdActive;
		showNotification( getString(AppLog.getStateMessage(AppLog.getLastState())), 
				channelId, 0, category, intent );
	}
}
