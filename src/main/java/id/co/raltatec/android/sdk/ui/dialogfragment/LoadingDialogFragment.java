/*
 * Shows a non-cancelable loading dialog with a message and an endlessly rotating image. The
 * message travels through the arguments and is bound in onCreateView, where the animation starts
 * and a key listener takes over the back button. The fragment is retained across configuration
 * changes. setInterruptIfExist decides whether the back key does nothing or closes the dialog and
 * finishes the activity.
 */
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
 * This class is loading screen.
 */
public class LoadingDialogFragment extends BaseDialogFragment {
    public static final String KTag = "LoadingDialogFragment";

    private static final String mMessageKey = "id.co.raltatec.android.sdk.ui.dialogfragment.message";

    /**
     * Static, so these ids are resolved by name once when the class loads, not for each instance.
     */
    private static final int mLoadingImageId = ViewUtil.getId("imgRefreshGif");
    private static final int mLoadingAnimId = ViewUtil.getAnimId("loading_rotate");
    private static final int mLabelStatusId = ViewUtil.getId("txtLabel");

    private ImageView loadingImg;
    private TextView tvStatus;
    private String mMessage;
    /**
     * Defaults to false, so back is swallowed with no effect unless setInterruptIfExist(true) is
     * called; being a plain field, it survives rotation only because the instance is retained.
     */
    private boolean mInterruptIfExist;

    public static LoadingDialogFragment newInstance(Context context, String message) {
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        int layoutId = ViewUtil.getLayoutId(context, "popup_raltatec_loading");
        // Blocks back-key and outside-touch cancellation; the key listener below adds its own back
        // handling on top.
        fragment.setCancelable(false);
        Bundle args = new Bundle();
        args.putInt(mLayoutResourceKey, layoutId);
        args.putString(mMessageKey, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null){
            mMessage = args.getString(mMessageKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        loadingImg = (ImageView) mView.findViewById(mLoadingImageId);
        tvStatus = (TextView) mView.findViewById(mLabelStatusId);

        tvStatus.setText(mMessage);

        Animation loadingAnim = AnimationUtils.loadAnimation(getActivity(), mLoadingAnimId);
        // INFINITE overrides whatever repeat count the animation resource sets, so the image keeps
        // turning for as long as the view exists.
        loadingAnim.setRepeatCount(Animation.INFINITE);
        loadingImg.startAnimation(loadingAnim);


        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for both the down and up events of the back key consumes it; only
                // the down event acts, so the handling runs once per press.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        NLog.d(KTag, "Back button pressed.");
                        if(mInterruptIfExist) {
                            // dismissAllowingStateLoss does not throw when the activity state has
                            // already been saved, unlike dismiss.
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
        //Cancel dismiss dialog on screen rotate
        if (getDialog() != null && getRetainInstance()) {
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

    public void showDialog(FragmentManager manager) {
        show(manager, KTag);
    }

    /**
     * Kept as a plain field rather than an argument; setting it after showDialog still takes
     * effect because the key listener reads it on each press.
     */
    public void setInterruptIfExist(boolean interrupt) { mInterruptIfExist = interrupt; }

    public boolean interruptIfExist() { return mInterruptIfExist; }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Keep the dialog sized to its content after a configuration change
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
