/*
 * Shows a web page inside a dialog fragment and intercepts certain navigations as app actions.
 * newInstance packs the launch options into the fragment arguments, onCreate copies them into
 * fields, onCreateView builds and configures the WebView, and onResume performs the first load by
 * GET or POST. The WebViewClient consumes mailto, intent and mg_message links, plus the completion
 * redirect for request code 11. The mFinish flag set on those paths changes how onDismiss behaves.
 * Static helpers prune old files from the app cache directory, and onDestroy tears down the
 * WebView and blanks the token cookie.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.model.SWebviewAction;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Date;

public class WebViewDialogFragment extends BaseDialogFragment {

	public static final String KTag = "WebViewDialogFragment";
	/**
	 * Keys for the argument bundle that newInstance writes and onCreate reads back.
	 */
	private static final String mRequestCodeKey = "id.co.raltatec.android.sdk.ui.dialogfragment.request_code";
	private static final String mHttpMethodKey = "id.co.raltatec.android.sdk.ui.dialogfragment.http_method";
	private static final String mUrlKey = "id.co.raltatec.android.sdk.ui.dialogfragment.url";
	private static final String mPostDataKey = "id.co.raltatec.android.sdk.ui.dialogfragment.post_data";
	private static final String mEnableCacheKey = "id.co.raltatec.android.sdk.ui.dialogfragment.enable_cache";
	private static final int mWebViewResId = ViewUtil.getId("wvTopupOther");
	private static final int mPbProgressBarId = ViewUtil.getId("pbProgressBar");
	/**
	 * Substring that marks the end of the flow when the request code is 11; any URL containing it
	 * closes the dialog with the thank-you status.
	 */
	private final String mTopupWebViewEndRedirect = "thankyou";
	/**
	 * URL marker whose remainder is a URL-encoded JSON SWebviewAction with a phone number and a
	 * message for an SMS.
	 */
	private final String mTakeOverActionMessage = "mg_message:";
	private final String mTakeOverActionCall = "mg_call:";
	private final String mTakeOverActionClipboard = "mg_clipboard:";
	/**
	 * Set only when mUrl starts with "http", which also covers https; onResume loads nothing
	 * unless it is true.
	 */
	private boolean mValidUrl = false;
	/**
	 * Starts true so the first onResume loads the page, and onResume clears it afterwards so later
	 * resumes do not reload.
	 */
	private boolean mReload = true;
	private WebView mWebView;
	private ProgressBar mProgressBar; 
	private WebSettings settings;
	private int mRequestCode;
	/**
	 * 2 selects POST with mPostData; any other value loads with GET.
	 */
	private int mHttpMethod = 1;
	private boolean mEnableCache;
	private String mUrl;
	private byte[] mPostData;
	/**
	 * Set on paths that end the flow (SMS composed, action failed, completion redirect) so
	 * onDismiss skips the base dismissal handling.
	 */
	private boolean mFinish = false;
	
	/**
	 * postData may be null; it is sent only when httpMethod is 2, and the "web_view" layout id is
	 * resolved here and stored for the base class.
	 */
	public static WebViewDialogFragment newInstance(Context context, int requestCode, int httpMethod, String url, boolean enableCache, byte[] postData){
		WebViewDialogFragment dialog = new WebViewDialogFragment();
		int resId = ViewUtil.getLayoutId(context, "web_view");
		
		Bundle args = new Bundle(); 
		args.putInt(mLayoutResourceKey, resId);
		args.putInt(mRequestCodeKey, requestCode);
		args.putInt(mHttpMethodKey, httpMethod);
		args.putString(mUrlKey, url);		
		args.putBoolean(mEnableCacheKey, enableCache);
		args.putByteArray(mPostDataKey, postData);
		
		dialog.setArguments(args);
		return dialog;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps these fields, including mReload, across activity
		// recreation.
		setRetainInstance(true);
		Bundle args = getArguments();
		if(args != null){
			mRequestCode = args.getInt(mRequestCodeKey);
			mHttpMethod = args.getInt(mHttpMethodKey);
			mUrl = args.getString(mUrlKey);
			mEnableCache = args.getBoolean(mEnableCacheKey);
			mPostData = args.getByteArray(mPostDataKey);
		}	
	}

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        NLog.d(KTag, "onCreateView");
		// Runs before the view lookups below, which read mView.
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Related to web mView content
        mWebView = (WebView)mView.findViewById(mWebViewResId);
        // Clears the WebView cache on every view creation, whatever the cache mode chosen later.
        mWebView.clearCache(true);
        mProgressBar = (ProgressBar) mView.findViewById(mPbProgressBarId);
	
		//Get progress bar webview image id
		int progressBarImageId = SdkUtils.pbWebViewProgressbarId;
		Drawable progressBarImage = getResources().getDrawable(progressBarImageId);
		ViewGroup.LayoutParams lp = mProgressBar.getLayoutParams();
		// Layout height is in pixels, giving a thin bar along the top of the page.
		lp.height = 5;
		mProgressBar.setProgressDrawable(progressBarImage);
        
		//Create web chrome client
        final WebChromeClient chromeClient = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Re-shows the bar when a new load starts after an earlier load had hidden it at
                // 100.
                if (newProgress < 100 && mProgressBar.getVisibility() == ProgressBar.GONE) {
                    mProgressBar.setVisibility(ProgressBar.VISIBLE);
                }

                mProgressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    mProgressBar.setVisibility(ProgressBar.GONE);
                }
            }
        };
		mWebView.setWebChromeClient(chromeClient);
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (mWebView != null) {
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    NLog.d(KTag, "redirecting to: " + url);
                    // handle special case for YMSG
                    if (url.contains("ymsgr:"))
                    {
                        // ymsgr links are swallowed, so nothing is opened and the page stays.
                        return true;
                    }
                    
                    if (url.contains("mailto:"))
                    {
                        String enquiryAddress = url.replace("mailto:", "");
                        // A bare "mailto:" with no address does not return here and falls through
                        // to the checks below, usually ending in false.
                        if (!enquiryAddress.isEmpty()) {
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("plain/text");
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                            new String[]{enquiryAddress});
                            getActivity().startActivity(Intent.createChooser(emailIntent, getString(SdkUtils.msgSendMail)));
                            return true;
                        }
                    }
                    
                    //Checking if url redirection is belongs to action support
                    if(url.contains(mTakeOverActionMessage)) {
                    	String messageFailedNotif = "";
                    	try {
                			// Drops everything before the marker, so the marker may sit anywhere
                			// in the URL, e.g. inside a query value.
                			int start = url.indexOf(mTakeOverActionMessage);
                			String newUrl = url.substring(start);
                			NLog.d(KTag, "Success removing unnecessary message: " + newUrl);
                			// With newUrl "mg_message:%7B%22phone%22%3A%22123%22%7D", removing the
                			// marker and decoding gives {"phone":"123"}, which Gson maps to
                			// SWebviewAction.
                			String jsonValue = newUrl.replace(mTakeOverActionMessage, "");
                			NLog.d(KTag, "Json value to be parsed: " + jsonValue);
                			jsonValue = URLDecoder.decode(jsonValue, "UTF-8");
                			NLog.d(KTag, "URLDecode json: " + jsonValue);
                			SWebviewAction webviewAction = new Gson().fromJson(jsonValue, SWebviewAction.class);
                			final String phone = webviewAction.getPhone();
                			final String message = webviewAction.getMessage();
                			
                			// Either field missing or empty falls to the failure notice below;
                			// only when both are present is the confirmation shown.
                			if (phone == null || phone.isEmpty() || message == null || message.isEmpty()) {                				
                				messageFailedNotif = getString(SdkUtils.msgWebviewActionSmsFailedDefault);
                				if (phone.isEmpty() && message.isEmpty()) {
                					messageFailedNotif = String.format(getString(SdkUtils.msgWebviewActionSmsFailed), phone, message);
                				}
                			} else {
                            	// On the confirmation path the WebView dialog stays open; OK
                            	// composes the SMS and finishes the whole activity, and cancel
                            	// leaves the page as it was.
                            	ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment
        				            .newInstance(getActivity(), 
        				            		getString(SdkUtils.msgWebviewActionSmsOpenQuestion));
                            	confirmDialogFragment.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {								
								@Override
								public void onOK() {
									NLog.d(KTag, String.format("Compose sms message to phone: %s  with message: %s", phone, message));
									SdkUtils.composeSmsMessage(getActivity(), phone, message);
									mFinish = true;
									getActivity().finish();
								}
								
								@Override
								public void onCancel() {
									// Do nothing
								}
							});
                            	confirmDialogFragment.showDialog(getActivity().getFragmentManager());
                            	return true;
                			}
						} catch (Exception e) {
							NLog.e(KTag, String.format("Exception occured when process %s action", mTakeOverActionMessage), e);
							messageFailedNotif = getString(SdkUtils.msgWebviewActionSmsFailedDefault);
						}
						// Mark finished before dismissing, so onDismiss skips the base handling,
						// then report the failure in a status dialog.
						mFinish = true;
						WebViewDialogFragment.this.dismiss();
						SdkUtils.showStatusDialog(getActivity(), messageFailedNotif, true);
                    	return true;
                    }
                    else if(mRequestCode == 11 &&
                    		url.contains(mTopupWebViewEndRedirect)) {
						mFinish = true;
						WebViewDialogFragment.this.dismiss();
                        SdkUtils.showStatusDialog(getActivity(), getString(SdkUtils.msgTopupThankyou), true);
                        return true;
                    } else if (url.startsWith("intent:")) {
                        try {
                            // Clearing the component and selector, and requiring BROWSABLE, limits
                            // the launch to activities that accept implicit browsable intents.
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            if(intent.resolveActivity(getActivity().getPackageManager()) != null){
                                getActivity().startActivity(intent);
                                return true;
                            }

                            // If no activity handles the intent, a network fallback URL in the
                            // browser_fallback_url extra is loaded inside this WebView instead.
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            if(URLUtil.isNetworkUrl(fallbackUrl)){
                                mWebView.loadUrl(fallbackUrl);
                                return true;
                            }

                            PackageManager manager = getActivity().getPackageManager();
                            // As a last resort, open the market listing for the intent's package;
                            // if that also fails to resolve, the method falls through and returns
                            // false.
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()));
                            if(marketIntent.resolveActivity(manager) != null){
                                getActivity().startActivity(marketIntent);
                                return true;
                            }
                        } catch (URISyntaxException e) {
                            NLog.e(KTag, String.format("Exception occured when process %s action", mTakeOverActionMessage), e);
                        }
                    }
                    return false;
                }

            });
        
            // Initialize web settings to use normal browser
            settings = mWebView.getSettings();
            // Appends a marker to the default user agent so servers can tell requests come from
            // this SDK.
            settings.setUserAgentString(settings.getUserAgentString() + " raltatec-sdk");
            settings.setJavaScriptEnabled(true);
            settings.setBuiltInZoomControls( true);
            settings.setSupportZoom(true);
            // With caching disabled, every load goes to the network.
            settings.setCacheMode(mEnableCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
            //Validate web mView URL
            if (mUrl != null && mUrl.startsWith("http")) {
                NLog.d(KTag, "Web mView URL is valid - " + mUrl);
                mValidUrl = true;
                if (mUrl == null || mUrl.compareTo(mUrl) != 0) {
                    mReload = true;
                }
            } else {
                NLog.e(KTag, "Web mView URL is invalid - " + mUrl);
            }

            // An invalid URL leaves mValidUrl false, so onResume never loads and the user sees the
            // launch error alert instead.
            if(!mValidUrl){
                String message = getString(SdkUtils.msgLaunchError);
                SdkUtils.displayAlertDialog(getActivity(), SdkUtils.AlertType.ERROR, message, true);
            }
        }
		
        return mView;
    }

    /**
     * Returns how many files and directories were deleted. Any exception, including a failed
     * listing, stops the scan of that directory but keeps the count reached so far.
     */
    static int clearCacheFolder(final File dir, int numDays){
      int deletedFiles = 0;

      if (dir!= null && dir.isDirectory()) {
        try{
           for (File child:dir.listFiles()) {
              //first delete subdirectories recursively
              if (child.isDirectory()) {
                 // Recursion runs first so a subdirectory may already be empty when the age test
                 // below tries to delete it.
                 deletedFiles += clearCacheFolder(child, numDays);
              }
              //then delete the files and subdirectories in this dir
              //only empty directories can be deleted, so subdirs
              // have been done first
              if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS) {
                 if (child.delete()) {
                    deletedFiles++;
                 }
              }
           }
        } catch(Exception e){
           NLog.e(KTag, String.format("Failed to clean the cache, error %s", e.getMessage()));
        }
      }
      return deletedFiles;
    }

    /**
     * Prunes entries older than days from the app cache directory and logs the count.
     */
    public static void clearCache(final Context context, final int days) {
        NLog.i(KTag, String.format("Starting cache prune, deleting files older than %d days", days));
        int deletedFiles = clearCacheFolder(context.getCacheDir(), days);
        NLog.i(KTag, String.format("Cache pruning completed, %d files deleted", deletedFiles));
    }

	@Override
	public void onResume(){
		super.onResume();
        NLog.d(KTag, "onResume");
		// Loads only when the view exists, the URL passed validation, and this is the first
		// resume.
		if(mWebView != null && mValidUrl && mReload){
			NLog.d(KTag, String.format("Launching webview with %s request to %s...",
					mHttpMethod == 2 ? "POST" : "GET", mUrl));
			if(mHttpMethod == 2){
				mWebView.postUrl(mUrl, mPostData);
			} else {
				mWebView.loadUrl(mUrl);
			}
		}
		// Cleared even when nothing was loaded, so only the first resume can trigger a load.
		mReload = false;
	}
	
	@Override
	public void onDestroy(){
        NLog.d(KTag, "onDestroy");
		// Loading about:blank and clearing history before destroy stops the page and drops its
		// back stack. After this the field is null and must not be used.
		mWebView.loadUrl("about:blank");
		mWebView.clearHistory();
		mWebView.destroy();
		mWebView = null;

		// Overwrites the token cookie for the platform's domain and its subdomains with an empty
		// value, so a later page opens without the previous token.
		CookieManager.getInstance().setCookie(String.format(".%s", getPlatform().getDomainName()), "token=");
        super.onDestroy();
	}

	@Override
	protected int adjustWidthSize() {
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

    public void showDialog(FragmentManager fragmentManager){
        // Using KTag as the fragment tag lets callers find this dialog with findFragmentByTag.
        show(fragmentManager, KTag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    	// Once a finishing path has set mFinish, the base dismissal handling is skipped.
    	if(!mFinish){
    		super.onDismiss(dialog);
    	}
    }
}
