/*
 * Wraps one WebView in a RelativeLayout that it fills, and hands it out through getWebView for
 * callers to configure and load.
 */
package com.zensara.sdk.support;

import android.content.Context;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ljoy.chatbot.R;

public final class WebViewContainer extends RelativeLayout
{
	private WebView webView;	
	
	 public WebViewContainer(final Context context) 
	 {
	        super(context);
	        webView = new WebView(context);
	        webView.setId(R.anim.design_snackbar_in);
	        // Not counted as a scroll container, so the window does not resize it for the soft
	        // keyboard.
	        webView.setScrollContainer(false);
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);			
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			webView.setLayoutParams(params);
	        addView(webView);
	        
	 }	
	

	 public final WebView getWebView() 
	 {
	        return webView;
	 }

}
