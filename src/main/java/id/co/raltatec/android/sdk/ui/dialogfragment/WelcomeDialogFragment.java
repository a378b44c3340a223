/*
 * A BaseDialogFragment subclass. newInstance stores the flags and the full-screen choice in the
 * arguments Bundle, onCreate reads them back, and onCreateView applies them. Every button, shown
 * or hidden, gets the inherited mClickHandler, and the host reaches the views through the getters,
 * which stay null until onCreateView has run. In full-screen mode the background follows the
 * orientation, and onConfigurationChanged reloads it.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.ViewUtil;

/**
 * The login chooser: platform login, Facebook, Google, LINE, play now as a guest, and a link to
 * contact support. The login flags pick which login buttons show. In full-screen mode it fills the
 * window over the orientation's background and stays until one of its choices is taken.
 */
public class WelcomeDialogFragment extends BaseDialogFragment {

	public static final String KTag = "WelcomeDialogFragment";

	/**
	 * Login flags, one bit per login button. The SDK's default, 11, shows the platform login,
	 * Facebook and play now.
	 */
	public static final int KFlagPlatformLogin = 1;
	public static final int KFlagFacebookLogin = 1 << 1;
	public static final int KFlagGoogleLogin = 1 << 2;
	public static final int KFlagPlayNow = 1 << 3;
	public static final int KFlagLineLogin = 1 << 4;

	/**
	 * Keys for the arguments Bundle, which newInstance shares with the base class's
	 * mLayoutResourceKey.
	 */
	private static final String mFlagsKey = "id.co.raltatec.android.sdk.ui.dialogfragment.flags";
	private static final String mFullScreenKey = "id.co.raltatec.android.sdk.ui.dialogfragment.fullScreen";

	private Button mBtnMgLogin, mBtnFbLogin, mBtnGpLogin, mBtnLineLogin, mBtnPlayNow;
	private TextView mTxtContactSupport;

	/**
	 * Ids are resolved by name once per instance, at construction, rather than each time the view
	 * is created.
	 */
	private final int mBtnMgLoginId = ViewUtil.getId("btnMgLogin");
	private final int mBtnFbLoginId = ViewUtil.getId("btnFbLogin");
	private final int mBtnGpLoginId = ViewUtil.getId("btnGpLogin");
	private final int mBtnLineLoginId = ViewUtil.getId("btnLineLogin");
	private final int mBtnPlayNowId = ViewUtil.getId("btnPlayNow");
	private final int mTxtContactSupportId = ViewUtil.getId("txtContactSupport");
	private final int mImgPlatformId = ViewUtil.getId("imgPlatform");

	/**
	 * These hold 0 and false until onCreate reads the arguments; with flags 0, every login button
	 * is hidden.
	 */
	private int mFlags;
	private boolean mFullScreen;

	public static WelcomeDialogFragment newInstance(Context context, int flags, boolean isFullScreen) {
		WelcomeDialogFragment dialog = new WelcomeDialogFragment();
		Bundle args = new Bundle();
		// The system keeps arguments when it recreates the fragment, so settings stored here
		// survive, unlike fields set directly by a caller.
		args.putInt(mLayoutResourceKey, ViewUtil.getLayoutId(context, "popup_welcome"));
		args.putInt(mFlagsKey, flags);
		args.putBoolean(mFullScreenKey, isFullScreen);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// getInt gives 0 for a missing key, so a fragment built without newInstance shows no
			// login buttons.
			mFlags = args.getInt(mFlagsKey);
			mFullScreen = args.getBoolean(mFullScreenKey);
		}
		// The full-screen chooser is the base screen: back does not close it.
		setCancelable(!mFullScreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		NLog.d(KTag, "onCreateView - flags: " + mFlags + ", fullScreen: " + mFullScreen);
		// The base call must run first, because the lookups below read mView.
		super.onCreateView(inflater, container, savedInstanceState);
		mBtnMgLogin = (Button) mView.findViewById(mBtnMgLoginId);
		mBtnFbLogin = (Button) mView.findViewById(mBtnFbLoginId);
		mBtnGpLogin = (Button) mView.findViewById(mBtnGpLoginId);
		mBtnLineLogin = (Button) mView.findViewById(mBtnLineLoginId);
		mBtnPlayNow = (Button) mView.findViewById(mBtnPlayNowId);
		mTxtContactSupport = (TextView) mView.findViewById(mTxtContactSupportId);

		setGameLogo((ImageView) mView.findViewById(mImgPlatformId));

		// For example, flags 5 (platform plus Google) keeps the platform and Google buttons
		// visible and hides Facebook, play now and LINE.
		showIfFlagged(mBtnMgLogin, KFlagPlatformLogin);
		showIfFlagged(mBtnFbLogin, KFlagFacebookLogin);
		showIfFlagged(mBtnGpLogin, KFlagGoogleLogin);
		showIfFlagged(mBtnPlayNow, KFlagPlayNow);
		showIfFlagged(mBtnLineLogin, KFlagLineLogin);
		// The support link has no flag, so its visibility is left to the layout.
		mTxtContactSupport.setOnClickListener(mClickHandler);

		if (mFullScreen) {
			setFullScreenBackground(getResources().getConfiguration());
		}
		return mView;
	}

	private void showIfFlagged(View aButton, int aFlag) {
		// The whole mask is tested, so a single-bit flag acts as a plain bit test; hidden buttons
		// still get the listener.
		aButton.setVisibility((mFlags & aFlag) == aFlag ? View.VISIBLE : View.GONE);
		aButton.setOnClickListener(mClickHandler);
	}

	/**
	 * The app's drawable named by the manifest for the current orientation; none keeps the
	 * dialog background.
	 */
	private void setFullScreenBackground(Configuration aConfig) {
		// Landscape picks the landscape image name; portrait and undefined orientations both take
		// the portrait one.
		String name = aConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				? ManifestData.getFullLandscapeBackgroundImg(getActivity())
				: ManifestData.getFullPortraitBackgroundImg(getActivity());
		// The name is looked up in the host app's package from getActivity(), so the drawable must
		// be among the app's own resources.
		int resId = getResources().getIdentifier(name, "drawable", getActivity().getPackageName());
		if (resId != 0) {
			mLlLayoutContainer.setBackgroundResource(resId);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The null check on the container skips the update when no view has been built yet.
		if (mFullScreen && mLlLayoutContainer != null) {
			setFullScreenBackground(newConfig);
		}
	}

	/**
	 * Full screen fills the window; BaseDialogFragment then gives the height MATCH_PARENT too.
	 */
	@Override
	protected int adjustWidthSize() {
		return mFullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : super.adjustWidthSize();
	}

	/**
	 * Shows the dialog under KTag, the tag the FragmentManager can later find it by.
	 */
	public void showDialog(FragmentManager manager) {
		show(manager, KTag);
	}

	public Button getBtnMgLogin() {
		return mBtnMgLogin;
	}

	public Button getBtnFbLogin() {
		return mBtnFbLogin;
	}

	public Button getBtnGpLogin() {
		return mBtnGpLogin;
	}

	public Button getBtnLineLogin() {
		return mBtnLineLogin;
	}

	public Button getBtnPlayNow() {
		return mBtnPlayNow;
	}

	public TextView getTxtContactSupport() {
		return mTxtContactSupport;
	}
}
