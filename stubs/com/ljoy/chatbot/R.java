/* Stand-in for the AIHelp chat SDK's resource class (not served by any registry): the one id the
 * project uses, com.zensara.sdk.support.WebViewContainer, which takes it as a view id. */
package com.ljoy.chatbot;

public final class R {
	public static final class anim {
		public static final int design_snackbar_in = 0x7f010001;
	}
}
