/*
 * Shows a full-window dialog holding a WebView that loads a sign-in page built from ApiConfig's
 * base URL and the app id, and reports to CompleteListener. onCreate builds a FrameLayout with a
 * padded WebView container and a close button, and sizes the window through updateLayout and
 * scaleDimension. The WebView stays invisible until DialogWebViewClient sees a page finish. The
 * back key, the close button, cancelling the progress dialog, load and SSL errors, and an
 * ErrorParser match on a redirect all lead into onError, which dismisses and uses the completed
 * flag so the listener is called at most once. In this code the listener is only ever called from
 * onError, always with a null Bundle. The detached flag, kept by the window attach callbacks,
 * keeps the page callbacks and dismiss from touching the progress dialog after the window is gone.
 */
package com.lormebex.sdk.passport;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lormebex.sdk.ApiConfig;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;
import com.lormebex.sdk.web.JSPassport;

/**
 * 授权页对话框
 */
public class AuthDialog extends Dialog {

	private static final String LOG_TAG = "WebDialog";
	
    /**
     * These thresholds are in dp and are used by scaleDimension. A side at or below the lower
     * bound keeps its full size, a side at or above the upper bound is multiplied by MIN_SCALE,
     * and sizes in between are interpolated. Width uses the 480..800 range and height uses the
     * 800..1280 range.
     */
    private static final int MIN_WIDTH = 480;
    private static final int WIDTH_REFERENCE = 800;
    private static final int HEIGHT_REFERENCE = 800;
    private static final int LANDSCAPE_HEIGHT = 1280;
    private static final double MIN_SCALE=0.5;
    /**
     * ARGB black with alpha 0xa0, painted on the LinearLayout padding around the WebView.
     */
    private static final int DIM_COLOR=0xa0000000;

    /**
     * The default theme for the dialog.
     */
    public static final int THEME = android.R.style.Theme_Translucent_NoTitleBar;

    /**
     * Only its host is read, in shouldOverrideUrlLoading, to decide which pages get the sdk
     * bridge. Changing it after construction does not change loginUrl.
     */
    private String baseUrl;
    private String loginUrl;
    /**
     * May be null; onError checks it before reporting.
     */
    private CompleteListener listener;
    /**
     * Created in onCreate and null before that, which is why dismiss checks for null.
     */
    private ProgressDialog progressDialog;
    private FrameLayout container;

    private WebView webView;
    private ImageView closeButton;
    
    /**
     * Set by the first onError that reaches a non-null listener. Later cancels or errors still
     * dismiss but do not report again.
     */
    private boolean completed = false;
    /**
     * True between onDetachedFromWindow and the next onAttachedToWindow.
     */
    private boolean detached = false;
    
    /**
     * Consulted only when loginType is ACCOUNT_TYPE_FB; null disables the check.
     */
    private ErrorParser redirectHandler;
    /**
     * Chooses the login URL in the constructor and is handed to every JSPassport bridge.
     */
    private int loginType;//登陆类型
    

    protected void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	protected boolean isCompleted() {
		return completed;
	}


	protected WebView getWebView() {
		return webView;
	}

	/**
     * 构造函数
     * @param context 上下文
     * @param url URL
     */
    public AuthDialog(Context context, String url) {
        // This constructor leaves listener null and loginType 0 unless they are set later.
        this(context, url, THEME);
    }
    
    /**
     * 构造函数
     * @param context 上下文
     * @param url URL
     * @param themeResId 主题资源ID，为0时使用默认主题
     */
    public AuthDialog(Context context, String url, int themeResId) {
        // A theme id of 0 falls back to THEME, and the given url is used as the login URL
        // unchanged.
        super(context, themeResId == 0 ? THEME : themeResId);
        this.baseUrl = ApiConfig.getBaseUrl();
        this.loginUrl = url; 
    }

    /**
     * 构造函数
     * @param context 上下文
     * @param themeResId 主题资源ID，为0时使用默认主题
     * @param listener CompleteListener
     * @param loginType 登陆类型
     */
    public AuthDialog(Context context, int themeResId, CompleteListener listener,  int loginType) {
        super(context, themeResId == 0 ? THEME : themeResId);
        this.baseUrl = ApiConfig.getBaseUrl();
        this.listener = listener;
        this.loginType = loginType;
        // Any loginType other than ACCOUNT_TYPE_FB, including unknown values, takes the else
        // branch.
        if(loginType==GumpPreference.ACCOUNT_TYPE_FB){//facebook登陆
        	// Yields base + "/facebook2/login.do?" + appIdParam + "=" + appId + "&isToken=1". The
        	// app id is appended as is, without encoding.
        	this.loginUrl = ApiConfig.getBaseUrl()
					+ "/facebook2/login.do"
					+ "?"
					+ ApiConfig.ParamKeys.appIdParam
					+ "="
					+ GumpSDK.appId+"&isToken=1";
        }else{//google登陆
        	  // Same shape as above, but on the /google/login.do path with "&from=android".
        	  this.loginUrl = ApiConfig.getBaseUrl()
						+ "/google/login.do"
						+ "?"
						+ ApiConfig.ParamKeys.appIdParam
						+ "="
						+ GumpSDK.appId+"&from=android";
        }
    }
    
    /**
	 * 设置
	 * 
	 * @param listener
	 *            设置WebDialog.CompleteListener
	 */
    public void setListener(CompleteListener listener) {
		this.listener = listener;
	}
    
    /**
     * 
     * @return 返回CompleteListener
     */
    public CompleteListener getListener() {
		return listener;
	}
    
    /**
     * 设置处理
     * @param redirectHandler 用于处理重定向URL错误的对象
     */
    public void setRedirectHandler(ErrorParser redirectHandler){
    	this.redirectHandler=redirectHandler;
    }

    /**
     * onKeyDown处理，点击返回按钮取消
     * @param keyCode keyCode
     * @param event KeyEvent
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // cancel reports and dismisses right away. super.onKeyDown still runs afterwards, but
            // the completed flag keeps a second cancel from reaching the listener.
            cancel();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * dismiss处理
     */
    @Override
    public void dismiss() {
        if (webView != null) {
            // Halts any in-flight load before the window goes away.
            webView.stopLoading();
        }
        // Once detached, the progress dialog is left alone.
        if (!detached) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        super.dismiss();
    }

    /**
     * 显示时根据屏幕大小重新设置布局
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the size follows the display at that moment.
        updateLayout();
    }

    @Override
    public void onDetachedFromWindow() {
        // Read by dismiss and the page callbacks.
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void onAttachedToWindow() {
        detached = false;
        super.onAttachedToWindow();
    }

    /**
     * 初始化对话框
     * @param savedInstanceState 保存实例状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(ResourceUtils.getString(getContext(), "loading"));
        // Cancelling the progress dialog, for example with back while a page loads, cancels the
        // whole auth dialog.
        progressDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancel();
            }
        });
        // Must come before setContentView further down; the platform rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        container = new FrameLayout(getContext());

        updateLayout();
        getWindow().setGravity(Gravity.CENTER);
        // The window resizes when the soft keyboard opens, so the form fields stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The close button must exist first, because the WebView padding comes from its drawable.
        // A 40px icon gives 40/2+1 = 21px on each side.
        setupCloseButton();
        setupWebView(closeButton.getDrawable().getIntrinsicWidth() / 2 + 1);
        ViewGroup.LayoutParams closeButtonParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The button is added after the web container, so it draws above it at the FrameLayout's
        // top-left.
        container.addView(closeButton, closeButtonParams);
        setContentView(container);
    }

    /**
     * 根据当前屏幕的大小设置授权页面的大小
     */
    public void updateLayout() {
    	 Display d = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         DisplayMetrics dm = new DisplayMetrics();
         d.getMetrics(dm);

         // Width is always the shorter side and height the longer one, so both orientations scale
         // the same. Each result is then clamped to the real width or height. For example, a
         // 1920x1080 landscape screen at density 3 gives min(1080,1920)=1080 wide and
         // min(1920,1080)=1080 high.
         int width = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
         int height = dm.widthPixels < dm.heightPixels ? dm.heightPixels : dm.widthPixels;

         int dialogWidth = Math.min(scaleDimension(width, dm.density, MIN_WIDTH, WIDTH_REFERENCE), dm.widthPixels);
         int dialogHeight = Math.min(scaleDimension(height, dm.density, HEIGHT_REFERENCE, LANDSCAPE_HEIGHT), dm.heightPixels);

         getWindow().setLayout(dialogWidth, dialogHeight);
    }
    /**
     * scaleDimension
     * @param dimension dimension
     * @param density density
     * @param minDimenInPixel minDimenInPixel
     * @param maxDimenInPixel maxDimenInPixel
     * @return 返回dialog的宽或高
     */
    private int scaleDimension(int dimension, float density, int minDimenInPixel, int maxDimenInPixel){
    	 // Converts pixels to whole dp, cutting off the fraction. The bounds are compared with
    	 // this dp value, while the scale factor is applied to the original pixels.
    	 int dimensionDp = (int) (dimension / density);
         double scaleFactor = 0;
         if (dimensionDp <= minDimenInPixel) {
             scaleFactor = 1;
         } else if (dimensionDp >= maxDimenInPixel) {
             scaleFactor = MIN_SCALE;
         } else {
             // The factor falls linearly from 1.0 at the lower bound to 0.5 at the upper bound.
             // For 640dp in the 480..800 range it is 0.5 + 160/320*0.5 = 0.75, so 1280px becomes
             // 960px.
             scaleFactor = MIN_SCALE + (double) ( maxDimenInPixel - dimensionDp ) / ( maxDimenInPixel - minDimenInPixel ) * MIN_SCALE;
         }
         return (int) (dimension * scaleFactor);
    }

    /**
     * 出错时关闭对话框并回调监听器
     * @param exception Throwable
     */
    protected void onError(Throwable exception) {
        // Always dismisses, even when completed is already set. Only the first call reports, and
        // non-PassportException causes are wrapped.
        dismiss();
        if (listener != null && !completed) {
            completed = true;
            PassportException passportException = (exception instanceof PassportException) ? (PassportException) exception : new PassportException(exception);
            listener.onComplete(null, passportException);
        }
    }

    @Override
    public void cancel() {
        // Does not call super.cancel, so the dialog's own cancel listener is not triggered.
        // Cancelling is reported as a PassportException with DEFAULT_CODE.
        onError(new PassportException(PassportException.DEFAULT_CODE));
    }

    /**
     * 创建关闭按钮并处理点击事件
     */
    private void setupCloseButton() {
        // Starts INVISIBLE and is shown by onPageFinished.
        closeButton = new ImageView(getContext());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               cancel();
            }
        });
        // The drawable is found by its resource name through ResourceUtils.
        Drawable closeDrawable = getContext().getResources().getDrawable(ResourceUtils.getDrawableId(getContext(), "ic_fb_close"));
        closeButton.setImageDrawable(closeDrawable);
        closeButton.setVisibility(View.INVISIBLE);
    }

    /**
     * 初始化WebView
     * @param margin  margin
     */
    @SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(int margin) {
        LinearLayout webViewContainer = new LinearLayout(getContext());
       
        // Built on the application context. It swallows NullPointerException from focus changes so
        // they do not crash the dialog.
        webView = new WebView(getContext().getApplicationContext()) {
            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                try {
                    super.onWindowFocusChanged(hasWindowFocus);
                } catch (NullPointerException e) {
                    // NPEs thrown by the WebView here are ignored
                }
            }
        };
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new DialogWebViewClient());
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.23 Mobile Safari/537.36");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        /*********设置允许js打开新窗口********/
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Starts loading right away. The view stays hidden until a page finishes.
        webView.loadUrl(loginUrl);
        
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        // Takes focus on touch so typed input reaches the page's fields. It returns false, so the
        // WebView still handles the touch itself.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!v.hasFocus()) {
                    v.requestFocus();
                }
                return false;
            }
        });
        webView.setWebChromeClient(new PopupChromeClient ());
        webView.getSettings().setSupportMultipleWindows(false);
        // The initial page gets the "sdk" bridge. Later navigations add or remove it by host in
        // shouldOverrideUrlLoading.
        webView.addJavascriptInterface(new JSPassport(getOwnerActivity(),this.loginType),"sdk");
        // The padding shows DIM_COLOR around the page and leaves room for the close button at the
        // corner.
        webViewContainer.setPadding(margin, margin, margin, margin);
        webViewContainer.addView(webView);
        webViewContainer.setBackgroundColor(DIM_COLOR);
        container.addView(webViewContainer);
    }

    /**
     * 第三方登陆URL处理
     */
    private class DialogWebViewClient extends WebViewClient {
        
    	@Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // For FB logins with a handler, a non-null exception from parseError ends the flow
            // through onError, and the URL is not loaded.
            Logger.debug(LOG_TAG, "Redirect URL: " + url);
            if(loginType==GumpPreference.ACCOUNT_TYPE_FB){
	            if(redirectHandler!=null){
		            Exception exception=	redirectHandler.parseError(url);
		            if(exception!=null){
		            	onError(exception);
		            	return true;
		            }
	            }
            }
            // Only the backend's own pages get the sdk bridge, not the sign-in provider's
            if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(baseUrl).getHost())) {
                view.addJavascriptInterface(new JSPassport(getOwnerActivity(), loginType), "sdk");
            } else {
                view.removeJavascriptInterface("sdk");
            }
            // The client loads every URL itself and returns true, so each navigation that reaches
            // this callback goes through the bridge decision above.
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error closes the dialog and reports a WebErrorException with the code and
            // failing URL.
            onError(new WebErrorException(description, errorCode, failingUrl));
        }

        @Override
    	public void onReceivedSslError(WebView view, SslErrorHandler handler,
    			SslError error) {
    		super.onReceivedSslError(view, handler, error);
    		// The load is aborted, and an SSL handshake error code is reported with no description
    		// or URL.
    		handler.cancel();
    		onError(new WebErrorException(null, ERROR_FAILED_SSL_HANDSHAKE, null));
    	}
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.debug(LOG_TAG, "Webview loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            // Shown on every page start and hidden on every finish, so each redirect shows the
            // progress dialog again.
            if (!detached) {
                progressDialog.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!detached) {
                progressDialog.dismiss();
            }
            // On every finish the dim background is cleared and the page and close button are
            // revealed; the first finish is what makes the UI visible.
            container.setBackgroundColor(Color.TRANSPARENT);
            webView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }

    }    

    /**
     * 异常处理
     */
    public static interface ErrorParser{
    	/**
    	 * 检查url
    	 * @param url 被检查的URL
    	 */
    	Exception parseError(String url);
    }
    /**
     * 授权对话框回调接口
     */
    public interface CompleteListener {
        /**
         * onResult
         * @param uiResult Bundle
         * @param error PassportException
         */
        void onComplete(Bundle uiResult, PassportException error);
    }

    /**
     * 生成对话框Builder对象
     */
    public static class Builder {

        private Context context;
        /**
         * Defaults to THEME; setTheme(0) also ends up as THEME because the constructor maps 0.
         */
        private int theme = THEME;
        private CompleteListener listener;
    	private ErrorParser redirectHandler;

        /**
         * 构造函数
         * @param context Context
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * @param theme
         *            在此主题上显示授权页
         * @return 返回此建造器
         */
        public Builder setTheme(final int theme) {
            this.theme = theme;
            return this;
        }
        
        /**
         * 
         * @param listener WebDialog.CompleteListener
         * @return Builder
         */
        public Builder setCompleteListener(CompleteListener listener){
        	this.listener = listener;
        	return this;
        }
        /**
         * 设置处理
         * @param redirectHandler 用于处理重定向错误的对象
         * @return 返回此建造器
         */
        public Builder setErrorParser(ErrorParser redirectHandler){
        	this.redirectHandler = redirectHandler;
        	return this;
        }
        /**
         * 创建授权对话框
         * @param loginType 登陆类型
         * @return 返回授权对话框
         */
        public AuthDialog build(int loginType) {
        	// The login type is given only here. The redirect handler is set right after
        	// construction, before the dialog can be shown.
        	AuthDialog authDialog=new AuthDialog(context, theme, listener, loginType);
        	authDialog.setRedirectHandler(redirectHandler);
            return authDialog;
        }
        /**
         * 
         * @return 返回context上下文
         */
        public Context getContext(){
        	return context;
        }
        /**
         * 
         * @return 返回 theme
         */
        public int getTheme(){
        	return theme;
        }
        /**
         * 
         * @return 返回监听器CompleteListener
         */
        public CompleteListener getListener(){
        	return listener;
        }
    }

    /**
     * 内部私有类PopupChromeClient，处理js弹出新窗口的操作
     */
    private class PopupChromeClient extends WebChromeClient{


        /**
         * onCreateWindow
         * @param view WebView
         * @param isDialog 是否弹出dialog
         * @param isUserGesture 是否是用户手势
         * @param resultMsg Message
         * @return True if the host application will create a new window, 
         * in which case resultMsg should be sent to its target. 
         * Otherwise, false.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Creates a popup view on the owner activity with settings like the main view's.
            // Giving it the same chrome client lets nested popups be handled the same way.
            WebView popupWebView = new WebView(getOwnerActivity());
            WebSettings webSettings = popupWebView.getSettings();
            /***设置对JavaScript的支持***/
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptEnabled(true);
            /****设置WebChromeClient对象***/
            popupWebView.setWebChromeClient(this);
            // resultMsg.obj holds the WebViewTransport. Setting the view and sending the message
            // hands the new window to the engine.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            /****通过WebViewTransport来指定窗口***/
            transport.setWebView(popupWebView);
            resultMsg.sendToTarget();
            return true;
        }
    }
}
