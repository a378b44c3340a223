package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ViewUtil;

/**
 * Disable Back button then (if true) close the activity whilst Loading dialog
 * shown
 **/
public class StaticLoadingDialogFragment extends BaseDialogFragment {

    private static final String mMessageKey = "id.co.raltatec.android.sdk.ui.dialogfragment.message";

    private static final int mLoadingImageId = ViewUtil.getId("imgRefreshGif");

    private static final int mLoadingAnimId = ViewUtil.getAnimId("loading_rotate");

    private static final int mLabelStatusId = ViewUtil.getId("txtLabel");

    public static final String KTag = "StaticLoadingDialogFragment";

    private boolean mInterruptIfExist;

    /**
     * One shared instance for the whole process. getInstance(Context, String) reuses it while it is
     * neither added nor left to a destroyed activity, and replaces its arguments each time.
     */
    private static StaticLoadingDialogFragment mInstance;

    private static String mMessage;

    private ImageView loadingImg;

    private TextView tvStatus;

    /**
     * Returns null until the two-argument overload has run once.
     */
    public static StaticLoadingDialogFragment getInstance() {
        return mInstance;
    }

    public static StaticLoadingDialogFragment getInstance(Context context, String message) {
        // An added instance can take no new arguments, so a new one replaces it; the caller has
        // already dismissed the one added. So does one whose show was dropped with its destroyed
        // activity, as it still names that activity's fragment manager and would never be shown.
        if (mInstance == null || mInstance.isAdded()
                || (mInstance.getFragmentManager() != null && mInstance.getFragmentManager().isDestroyed())) {
            mInstance = new StaticLoadingDialogFragment();

            // Applied to each new instance; a reused one keeps this setting.
            mInstance.setCancelable(false);
        }

        int resourceId = ViewUtil.getLayoutId(context, "popup_raltatec_loading");

        Bundle args = new Bundle();
        args.putInt(mLayoutResourceKey, resourceId);
        args.putString(mMessageKey, message);
        mInstance.setArguments(args);

        return mInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained across configuration changes, so onCreate and this message read
        // do not run again on rotation.
        setRetainInstance(true);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            // The message is static, so it is shared by every use of this dialog.
            mMessage = bundle.getString(mMessageKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        loadingImg = (ImageView) mView.findViewById(mLoadingImageId);
        tvStatus = (TextView) mView.findViewById(mLabelStatusId);

        tvStatus.setText(mMessage);

        Animation loadingAnim = AnimationUtils.loadAnimation(getActivity(), mLoadingAnimId);
        // The spinner keeps rotating until the view is destroyed.
        loadingAnim.setRepeatCount(Animation.INFINITE);
        loadingImg.startAnimation(loadingAnim);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is always consumed, so it never closes the dialog by itself. Only on the
                // key-down event, and only when mInterruptIfExist is set, are the dialog and the
                // activity closed. Acting on key-down alone keeps this from running twice.
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        NLog.d(KTag, "Back button pressed.");

                        if (mInterruptIfExist) {
                            // The state-loss variant allows dismissal even after the activity has
                            // saved its state.
                            dismissAllowingStateLoss();
                            getActivity().finish();
                        }
                    }

                    return true;
                }

                return false;
            }
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        // keep the retained dialog from sending its dismiss message when the view goes away
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        loadingImg = null;
        tvStatus = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void showDialog(FragmentManager fragmentManager) {
        // An instance whose show is still pending is shown once, with the arguments set last.
        if (getFragmentManager() == null) {
            show(fragmentManager, KTag);
        }
    }

    public void setInterruptIfExist(boolean flag) {
        mInterruptIfExist = flag;
    }

    public boolean interruptIfExist() {
        return mInterruptIfExist;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resets the window to wrap its content after rotation. The superclass method is not
        // called here.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
