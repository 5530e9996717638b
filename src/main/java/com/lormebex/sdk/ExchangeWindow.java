/*
 * Shows a full-screen promotional image loaded from the file path in the "bitmap" extra. Tapping
 * the image opens "downUrl" with the device id appended as a query parameter and then closes the
 * window. The close button just closes it. Opening the window records the time it was shown. On
 * destroy, any activity stored in callerActivity is handed to GumpSDK.start and then cleared.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.ResourceUtils;

/**
 * 启动打开换量窗口界面
 * 
 */
public class ExchangeWindow extends Activity{
	private ImageView closeImageView;
	private ImageView webImageView;
	 public static Activity callerActivity = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(GumpSDK.getSettings().isScreenLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(ResourceUtils.getLayoutId(getApplicationContext(), "ex_win"));
		webImageView=(ImageView)findViewById(ResourceUtils.getId(getApplicationContext(), "web"));
		closeImageView=(ImageView)findViewById(ResourceUtils.getId(getApplicationContext(), "close"));
		Intent intent=getIntent();
		final String bitmap = intent.getStringExtra("bitmap");
		 final String downUrl = intent.getStringExtra("downUrl");
		 
		 webImageView.setImageBitmap(BitmapFactory.decodeFile(bitmap));
		 
		 webImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 Intent intent = new Intent(Intent.ACTION_VIEW);	
					 // The parameter is joined with "&", so downUrl is expected to already contain
					 // a query. For example, "x?a=1" becomes "x?a=1&deviceId=…".
					 intent.setData(Uri.parse(downUrl+ "&" +"deviceId=" + DeviceUtils.getDeviceId(ExchangeWindow.this)));	
					 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
					 startActivity(intent);	
					 finish();
				}
			});
		 
		 
		 closeImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		 
		 // Stamps the show time, which makes GumpPreference.isExchangeDue return false for the
		 // next 24 hours.
		 GumpPreference.getInstance(this).setShowExchangeTime(System.currentTimeMillis());
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(callerActivity!=null){
			GumpSDK.start(callerActivity);
			 // Clearing the field keeps a later destroy from starting the SDK a second time with
			 // the same activity.
			 callerActivity = null;
		}
	}
}
