/*
 * Background service that polls for push messages on one scheduled thread and shows them as
 * notifications. onCreate schedules the first poll after pollIntervalMs. Each poll loads messages,
 * notifies each one, stores its id in preferences and sends an acknowledgement, then schedules
 * itself again. Polling therefore continues until onDestroy shuts the scheduler down.
 */
package com.lormebex.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lormebex.sdk.bean.PushMessage;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.net.http.DefaultInterceptor;
import com.lormebex.sdk.push.PushMessageLoader;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.NotificationBuilder;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PushService extends Service {
	
	/**
	 * A single thread, so two polls never run at the same time.
	 */
	private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private NotificationManager notificationManager;
	/**
	 * 900 × 1000 = 900000 ms.
	 */
	private long pollIntervalMs = 900L * 1000L;  // default poll interval is 15 minutes.
	
	@Override
	public void onCreate() {
		super.onCreate();
		scheduler.schedule(pollTask, pollIntervalMs, TimeUnit.MILLISECONDS);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public void onDestroy() {
		scheduler.shutdownNow();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and schedules a fresh first poll.
		return Service.START_STICKY;
	}
	
	/**
	 * Used only as a Runnable handed to the scheduler; it reschedules itself at the end of each
	 * run.
	 */
	TimerTask pollTask = new TimerTask() {
		@Override
		public void run() {
			PushMessageLoader loader = new PushMessageLoader(getApplicationContext());
			List<PushMessage> messages = loader.load();
			
			// Build and show notifications
			if(messages != null) {
				NotificationBuilder builder = new NotificationBuilder();
				for(PushMessage message : messages) {
					// Each message overwrites the interval, in milliseconds, so the last message
					// in the list sets the delay before the next poll. With no messages, the
					// previous interval stays.
					pollIntervalMs = message.interval;
					Notification notification = builder.build(getApplicationContext(), message);
					// When the builder returns null, the message is skipped: no id is stored and
					// no acknowledgement is sent.
					if(notification == null) {
						continue;
					}
					
					try {
						// The notification id is the message id plus one, so message 0 is shown
						// under id 1.
						notificationManager.notify(message.id + 1, notification);
						GumpPreference.getInstance(getApplicationContext()).addPushId(message.id+"");
						// One acknowledgement thread is started for each notification shown.
						sendPushAck();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			// Schedule the next poll.
			scheduler.schedule(pollTask, pollIntervalMs, TimeUnit.MILLISECONDS);
		}
	};
	
	/**
	 * Fire-and-forget request to a separate host; the response body is only logged.
	 */
	private void sendPushAck() {
		new Thread() {
			public void run() {
				DefaultRestClient client = DefaultRestClient.createClient("http://pb.pushhub.example");
				client.addInterceptor(new DefaultInterceptor());
				ApiResponse response = client.request("ping?app=sdk&stream=sce")
				.addParam("sdk_app_id", GumpSDK.appId)
				.addParam("event", "push_ack")
				.addParam("device_id", DeviceUtils.getDeviceId(getApplicationContext()))
				.execute();
				
				Logger.info("Orbit PushService", "ping?app=sdk&stream=sce,"+response.getBody());
			}
		}.start();
	}
	
}
