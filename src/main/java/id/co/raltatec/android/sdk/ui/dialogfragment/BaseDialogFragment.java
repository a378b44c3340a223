/*
 * Shows a retained dialog whose layout resource id comes from the arguments bundle, with no title,
 * a transparent window and a rounded bitmap background on a container view found by name. The
 * window size is worked out in onConfigurationChanged, which configureLayoutSize triggers once
 * after the first layout pass so the container has been measured. Subclasses call
 * super.onCreateView and then read mView, and they can use the logo helpers and the single tracked
 * loading dialog. The loading dialog is shown and hidden on the UI thread. The listener is told
 * about each dismissal.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import id.co.raltatec.android.common.NAppUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.SupportedPlatforms;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.ui.component.MgRoundedDrawable;

public class BaseDialogFragment extends DialogFragment {
	/**
	 * Factories store the layout id under this key, and onCreate reads it back with getInt, which
	 * yields 0 when the key is absent.
	 */
	public static final String mLayoutResourceKey = "id.co.raltatec.android.sdk.ui.dialogfragment.layout_resource";
	private final String KTag = "BaseDialogFragment";
	protected int mLayoutResource;
	protected View.OnClickListener mClickHandler;
	protected LinearLayout mLlLayoutContainer;
	/**
	 * This id is resolved by name once, when the class loads. Every layout must hold a
	 * LinearLayout with this name, or findViewById returns null and setBackground in onCreateView
	 * throws.
	 */
	private static final int mLlLayoutContainerId = ViewUtil.getId("llLayoutContainer");
	/**
	 * This is the base width before scaling by density in adjustWidthSize.
	 */
	private final int mContainerMinWidth = 400;
	protected SupportedPlatforms.Platform mPlatform;
	protected MGDialogFragmentListener mListener;
	private LoadingDialogFragment mLoadingDialog;
	protected View mView;

	public void onCreate(Bundle savedInstanceState) {
		NLog.d(KTag, "onCreate");
		super.onCreate(savedInstanceState);
		// A retained instance keeps its fields when the activity is recreated, which is why
		// onDestroyView clears the dismiss message.
		setRetainInstance(true);
		// The platform key chosen here names the drawables that the setPlatformLogo helpers load.
		mPlatform = ManifestData.getPlatform(getActivity());

		Bundle args = getArguments();
		if (args != null) {
			mLayoutResource = args.getInt(mLayoutResourceKey);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(mLayoutResource, container);
		mLlLayoutContainer = (LinearLayout) mView.findViewById(mLlLayoutContainerId);

		// The title feature has to be requested before the dialog's content view is installed,
		// which happens after onCreateView.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setCancelable(true);

		// The window size is not set here because the container has not been measured yet.
		configureLayoutSize(mLlLayoutContainer);

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), SdkUtils.imgBgDialog);
		mLlLayoutContainer.setBackground(new MgRoundedDrawable(bitmap, 10));
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		NLog.d(KTag, "onDestroyView() called");
		// On a retained instance, the dismiss message would otherwise fire onDismiss and notify
		// the listener while only the view is being torn down for a configuration change.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		NLog.d(KTag, "onDismiss(dialog) called");
		super.onDismiss(dialog);
		if (mListener != null)
			mListener.onDismiss();
	}

	@Override
	public void onResume() {
		NLog.d(KTag, "onResume() called");
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getDialog() != null) {
			int adjustedWidthSize = adjustWidthSize();
			int adjustedHeightSize = adjustHeightSize(adjustedWidthSize);
			getDialog().getWindow().setLayout(adjustedWidthSize, adjustedHeightSize);
		}
	}

	protected int adjustWidthSize() {
		// Example: a screen 720 px wide at 320 dpi gives a scale of 2.0, so 400 becomes 800 and is
		// clamped to 720. At 160 dpi the scale is 1.0 and the result stays 400. A screen 360 px
		// wide starts from 360, scales to 720 and is clamped back to 360.
		int actualWidth = NAppUtils.GetDisplayResolution(getActivity()).x;
		final double scale = getResources().getDisplayMetrics().densityDpi / 160.0;

		int calculatedWidth = mContainerMinWidth;
		if (actualWidth <= calculatedWidth)
			calculatedWidth = actualWidth;

		if (scale > 1.0)
			calculatedWidth = (int) (calculatedWidth * scale);

		if (calculatedWidth > actualWidth)
			calculatedWidth = actualWidth;

		return calculatedWidth;
	}

	/**
	 * A MATCH_PARENT width keeps both sides full. Any other width gives WRAP_CONTENT height.
	 */
	protected int adjustHeightSize(int adjustedWidthSize) {
		// Within this class, the height becomes MATCH_PARENT only when an overriding
		// adjustWidthSize returns MATCH_PARENT.
		if (adjustedWidthSize == ViewGroup.LayoutParams.MATCH_PARENT)
			return adjustedWidthSize;

		return ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	public interface MGDialogFragmentListener {
		void onDismiss();
	}

	public void setListener(MGDialogFragmentListener aListener) {
		mListener = aListener;
	}

	public void setClickHandler(View.OnClickListener aClickHandler) {
		NLog.d(KTag, "setClickHandler Called()");
		mClickHandler = aClickHandler;
	}

	public void setPlatformLogo(ImageView aImgView) {
		// This depends on mPlatform, which is set in onCreate, so it cannot be called before then.
		int platformLogoId = ViewUtil.getDrawableId("ic_" + getPlatform().getKey());
		aImgView.setImageResource(platformLogoId);

	}

	public void setPlatformLogoSmall(ImageView aImgView) {
		int platformLogoId = ViewUtil.getDrawableId("ic_icon_" + getPlatform().getKey());
		aImgView.setImageResource(platformLogoId);

	}

	public void setPlatformLogoBig(ImageView aImgView) {
		int platformLogoId = ViewUtil.getDrawableId("ic_" + getPlatform().getKey() + "_login");
		aImgView.setImageResource(platformLogoId);
	}

	public void setGameLogo(ImageView aImgView) {
		String gameLogoUri = ManifestData.getGameLogoImg(getActivity());
		int gameLogoId = getResources().getIdentifier(gameLogoUri, "drawable",
				getActivity().getApplicationContext().getPackageName());

		// getIdentifier returns 0 when no drawable has that name, and that case falls back to the
		// platform logo.
		if (gameLogoId != 0)
			aImgView.setImageResource(gameLogoId);
		else
			setPlatformLogo(aImgView);

		NLog.d(KTag, "gameLogoUri: " + gameLogoUri + "\n, gameLogoId: " + gameLogoId);
	}
	
	/**
	 * Returns KErrInUse and keeps the current loader when one is showing and interruption is not
	 * asked for. Otherwise any earlier loader that still has a dialog is dismissed, and a new one
	 * replaces mLoadingDialog. The caller must be on the UI thread, which is why only the wrappers
	 * below call it.
	 */
	private TError showLoadingDialogPrivate(String aMessage, boolean aInterruptIfExists)
	{
		if (mLoadingDialog != null) {
			if (mLoadingDialog.getDialog() != null) {
				if (mLoadingDialog.getDialog().isShowing() && !aInterruptIfExists) {
					return TError.KErrInUse;
				}
				else if (mLoadingDialog.getDialog().isShowing() && aInterruptIfExists) {
					mLoadingDialog.dismissAllowingStateLoss();
				}
				else {
					mLoadingDialog.dismissAllowingStateLoss();
				}
			}
		}

		mLoadingDialog = LoadingDialogFragment.newInstance(getActivity(), aMessage);
		mLoadingDialog.showDialog(getFragmentManager());
		return TError.KErrNone;
	}

	protected void showLoadingDialog(final String aMessage, final boolean aInterruptIfExists) {
		// Posting to the UI thread lets background callbacks use this, and the TError result is
		// discarded.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showLoadingDialogPrivate(aMessage, aInterruptIfExists);
			}
		});
	}

	protected void showConnectingToPlatformDialog(boolean aInterruptIfExists) {
		String connectingToRaltatecMessage = String.format(
				getString(SdkUtils.msgConnectingToRaltatec),
				SdkUtils.getPlatformName(getActivity())
		);
		showLoadingDialog(connectingToRaltatecMessage, aInterruptIfExists);
	}

	private void hideLoadingDialogPrivate() {
		if (mLoadingDialog != null)
			getFragmentManager().beginTransaction().remove(mLoadingDialog).commitAllowingStateLoss();
	}

	protected void hideLoadingDialog() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideLoadingDialogPrivate();
			}
		});
	}

	protected void configureLayoutSize(final LinearLayout aLayout) {
		if (aLayout != null) {
			aLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The layout callback can arrive after the fragment is detached, when
					// getResources is not usable. The listener removes itself, so sizing runs only
					// once for each view.
					if (isAdded())
						onConfigurationChanged(getResources().getConfiguration());

					aLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
	}

	public void onDestroy() {
		// Clearing these references stops the retained instance from holding views and callbacks
		// after it is destroyed.
		mLlLayoutContainer = null;
		mClickHandler = null;
		mListener = null;
		mPlatform = null;
		mLoadingDialog = null;
		mView = null;
		super.onDestroy();
	}

	public SupportedPlatforms.Platform getPlatform() {
		return mPlatform;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		NLog.d(KTag, "show(manager, tag) called");
		// If a fragment is already attached under this tag, the call returns without effect, so
		// repeated show calls never stack duplicate dialogs.
		if (manager.findFragmentByTag(tag) != null)
			return;
		try {
			final FragmentTransaction ft = manager.beginTransaction();
			ft.add(this, tag);
			// Committing with state loss allowed lets the dialog appear even after
			// onSaveInstanceState. Failures are logged and not thrown.
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			NLog.e(KTag, e.getMessage());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		NLog.d(KTag, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
	}
}
