/*
 * Base for background network calls run as AsyncTasks on one shared pool of ten threads. A loading
 * dialog is shown before the work starts and cancelled when the result arrives. executeIfNetOk
 * checks connectivity first and shows a toast instead of running when there is none.
 */
package com.lormebex.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.ResourceUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 网络基础类
 * 作用：管理网络队列；提供进度框显示；检测网络
 */
public abstract class NetworkTask<Result> extends AsyncTask<Void, Void, Result> {
	private boolean showProgress = true;
	public static ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors
			.newFixedThreadPool(10);
	Context context;
	ProgressDialog dialog = null;

	public NetworkTask(Context context, boolean showProgress) {
		this.context = context;
		this.showProgress = showProgress;
	}

	public NetworkTask(Context context) {
		this(context, true);
	}

	@Override
	protected void onPostExecute(Result result) {
		// Checks isShowing, so a dialog already dismissed, or never created because showProgress
		// was false, is left alone.
		if (dialog != null && dialog.isShowing())
			dialog.cancel();
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		if (showProgress)
			dialog = ProgressDialog.show(context, "",
					ResourceUtils.getString(context, "loading"));
		super.onPreExecute();
	}

	private boolean checkNet() {
		if (!DeviceUtils.isNetworkAvailable(context)) {
			Toast.makeText(context,
					ResourceUtils.getString(context, "net_error"), Toast.LENGTH_SHORT)
					.show();
			return false;
		} else {
			return true;
		}
	}

	public void executeIfNetOk() {
		if (checkNet()) {
			executeOnExecutor(threadPool);
		}
	}

	public void executeOnExecutor(Executor exec) {
		// AsyncTask.executeOnExecutor exists from API 11; older devices fall back to execute()
		// with no pool given.
		if (Build.VERSION.SDK_INT >= 11) {
			this.executeOnExecutor(exec, new Void[] {});
		} else {
			this.execute(new Void[] {});
		}
	}
}
