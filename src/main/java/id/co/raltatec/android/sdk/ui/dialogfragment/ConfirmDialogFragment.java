/*
 * Shows a yes/no prompt whose message and optional button labels travel through the fragment
 * arguments. Either newInstance overload builds those arguments, and onCreate reads them back.
 * onCreateView binds them to the layout and wires both buttons to dismiss first and then call the
 * optional ConfirmDialogFragmentClickListener. The listener is set through a setter rather than
 * the arguments, and the fragment is retained across configuration changes, so the same listener
 * survives rotation until onDestroy clears it. Cancellation by the back key or an outside touch
 * reaches the listener through onCancel.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ViewUtil;

/**
 * This class is a dialog asking for yes or no result.
 */
public class ConfirmDialogFragment extends BaseDialogFragment {

    /**
     * Used both as the log tag and as the fragment manager tag in showDialog.
     */
    private final String KTag = "ConfirmDialogFragment";

    private static final String mMessageKey = "id.co.raltatec.android.sdk.ui.dialogfragment.message";
    private static final String mOkButtonTextKey = "id.co.raltatec.android.sdk.ui.dialogfragment.ok_text";
    private static final String mCancelButtonTextKey = "id.co.raltatec.android.sdk.ui.dialogfragment.cancel_text";

    /**
     * Resolved by name through ViewUtil for each instance, so the layout must contain views with
     * these names.
     */
    private final int buttonOkId = ViewUtil.getId("btnOk");
    private final int buttonCancelId = ViewUtil.getId("btnCancel");
    private final int labelStatusId = ViewUtil.getId("txtLabel");

    private String mMessage;
    private String mOkButtonText;
    private String mCancelButtonText;

    /**
     * Only the layout and message are stored, so the button label keys stay absent and onCreate
     * reads null for both, which keeps the layout's own labels.
     */
    public static ConfirmDialogFragment newInstance(Context context, String message) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        int layoutId = ViewUtil.getLayoutId(context, "popup_raltatec_yes_no");
        Bundle args = new Bundle();
        args.putInt(mLayoutResourceKey, layoutId);
        args.putString(mMessageKey, message);
        fragment.setArguments(args);
        return fragment;
    }

    public static ConfirmDialogFragment newInstance(Context context, String message, String ok, String cancel) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        int layoutId = ViewUtil.getLayoutId(context, "popup_raltatec_yes_no");
        Bundle args = new Bundle();
        args.putInt(mLayoutResourceKey, layoutId);
        args.putString(mMessageKey, message);
        args.putString(mOkButtonTextKey, ok);
        args.putString(mCancelButtonTextKey, cancel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Not stored in the arguments, so it exists only on this instance, and callers set it after
     * newInstance.
     */
    private ConfirmDialogFragmentClickListener mOnClickListener;

    public abstract static class ConfirmDialogFragmentClickListener {
        public abstract void onOK();
        public abstract void onCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        NLog.d(KTag, "onCreate");
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it mOnClickListener, when the activity is recreated;
        // onDestroyView checks this flag.
        setRetainInstance(true);

        Bundle args = getArguments();
        if(args != null){
            mMessage = args.getString(mMessageKey);
            mOkButtonText = args.getString(mOkButtonTextKey);
            mCancelButtonText = args.getString(mCancelButtonTextKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Button btnOk = (Button) mView.findViewById(buttonOkId);
        Button btnCancel = (Button) mView.findViewById(buttonCancelId);
        TextView tvLabel = (TextView) mView.findViewById(labelStatusId);

        tvLabel.setText(mMessage);

        // A null or empty label keeps the button text from the layout; for example, passing "" as
        // ok leaves the default label.
        if(mOkButtonText != null && !mOkButtonText.isEmpty()) {
        	btnOk.setText(mOkButtonText);
        }
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not fire onCancel, so a button press reaches the listener exactly
                // once, through onOK here or onCancel below.
                dismiss();
                if (mOnClickListener != null) {
                    mOnClickListener.onOK();
                }
            }
        });

        if(mCancelButtonText != null && !mCancelButtonText.isEmpty()) {
        	btnCancel.setText(mCancelButtonText);
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mOnClickListener != null) {
                    mOnClickListener.onCancel();
                }
            }
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        NLog.d(KTag, "onDestroyView");
        //Cancel dismiss dialog on screen rotate
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
    	// Drops the caller's listener once the retained fragment is finally destroyed, so no
    	// caller reference outlives it.
    	mOnClickListener = null;
        super.onDestroy();
    }

	@Override
    public void onCancel(DialogInterface dialog) {
		// Reached only by a back-key or outside-touch cancellation, never by the button handlers,
		// and maps it to the same onCancel callback as the cancel button.
		super.onCancel(dialog);
        if (mOnClickListener != null) {
            mOnClickListener.onCancel();
        }
    }

	@Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows under KTag, so findFragmentByTag with the same string can locate the dialog.
     */
    public void showDialog(FragmentManager manager) {
        show(manager, KTag);
    }

    public void setConfirmDialogFragmentClickListener(ConfirmDialogFragmentClickListener listener){
        mOnClickListener = listener;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Keep the dialog sized to its content after a configuration change
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
