package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ViewUtil;

public class StatusDialogFragment
	extends BaseDialogFragment
{
	private static final String KTag = "StatusDialogFragment";

	private static final String mMessageKey = "id.co.raltatec.android.sdk.ui.dialogfragment.message";
	private static final String mExitActivityWhenClickedKey = "id.co.raltatec.android.sdk.ui.dialogfragment.exit_activity_when_clicked";
	private static final String mCloseDialogWhenClickedKey = "id.co.raltatec.android.sdk.ui.dialogfragment.close_dialog_when_clicked";
	private static final String mShowContactUsKey = "id.co.raltatec.android.sdk.ui.dialogfragment.show_contact_us";

    private String mMessage;
    private boolean mExitActivityWhenClicked;
    private boolean mCloseDialogWhenClicked;
    private boolean mShowContactUs;

    private final int buttonOkId       = ViewUtil.getId("btnOk");
    private final int labelStatusId    = ViewUtil.getId("txtLabel");
    private final int txtStatusContactUsId = ViewUtil.getId("txtStatusContactSupport");


    private StatusDialogFragmentClickListener mOnClickListener;
    
    /**
     * Factory for creating new StatusDialogFragment object.
     * The dialog is always closed when OK button clicked.
     * @param context The context.
     * @param message The message to show.
     * @param exitActivityWhenClicked True if the hosting activity should be finished
     * when OK button clicked.
     * @return The new StatusDialogFragment object.
     */
    public static StatusDialogFragment newInstance(Context context,
    		String message,
    		boolean exitActivityWhenClicked)
    {
    	return newInstance(context, message, true, exitActivityWhenClicked);
    }

    /**
     * Factory for creating new StatusDialogFragment object.
     * @param context The context.
     * @param message The message to show.
     * @param closeDialogWhenClicked True if dialog should be closed when OK button clicked.
     * @param exitActivityWhenClicked True if the hosting activity should be finished
     * when OK button clicked.
     * @return The new StatusDialogFragment object.
     */
    public static StatusDialogFragment newInstance(
    		Context context,
    		String message,
    		boolean closeDialogWhenClicked,
    		boolean exitActivityWhenClicked)
    {
    	 // The contact support link is hidden for this overload.
    	 return newInstance(context, message,
                 closeDialogWhenClicked, exitActivityWhenClicked,false);
    }
    
    /**
     * Factory for creating new StatusDialogFragment object.
     * @param context The context.
     * @param message The message to show.
     * @param closeDialogWhenClicked True if dialog should be closed when OK button clicked.
     * @param exitActivityWhenClicked True if the hosting activity should be finished
     * when OK button clicked.
     * @param showContactUs True if contact support menu to be shown.
     * @return The new StatusDialogFragment object.
     */

    public static StatusDialogFragment newInstance(
            Context context,
            String message,
            boolean closeDialogWhenClicked,
            boolean exitActivityWhenClicked,
            boolean showContactUs)
    {
        NLog.d(KTag, "newInstance, showContactSupport: " + showContactUs);
        StatusDialogFragment frag = new StatusDialogFragment();
        int resId = ViewUtil.getLayoutId(context, "popup_raltatec_status");
        Bundle args = new Bundle();

        // The layout id goes into the arguments under a key that every dialog factory in this
        // package uses.
        args.putInt(mLayoutResourceKey, resId);
        args.putString(mMessageKey, message);
        args.putBoolean(mExitActivityWhenClickedKey, exitActivityWhenClicked);
        args.putBoolean(mCloseDialogWhenClickedKey, closeDialogWhenClicked);
        args.putBoolean(mShowContactUsKey,showContactUs);

        frag.setArguments(args);

        return frag;
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		NLog.d(KTag, "onCreate");
        super.onCreate(savedInstanceState);

        // Retention keeps mOnClickListener across configuration changes. The listener is not in
        // the arguments and would otherwise be lost.
        setRetainInstance(true);

        // Without arguments, all flags stay false and the message stays null. Missing keys read
        // the same way.
        Bundle args = getArguments();
        if (args != null)
        {
        	mMessage = args.getString(mMessageKey);
        	mExitActivityWhenClicked = args.getBoolean(mExitActivityWhenClickedKey);
        	mCloseDialogWhenClicked = args.getBoolean(mCloseDialogWhenClickedKey);
        	mShowContactUs = args.getBoolean(mShowContactUsKey);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		NLog.d(KTag, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

		Button btnOk = (Button)mView.findViewById(buttonOkId);
        TextView tvStatus = (TextView) mView.findViewById(labelStatusId);
        TextView contactUs = (TextView) mView.findViewById(txtStatusContactUsId);
			
		NLog.d(KTag, "btnOk, tvStatus, contactUs");
		tvStatus.setText(mMessage);

        // Show contact support textview if only true
        if(mShowContactUs) {
            NLog.d(KTag, "contact us is visible");
            contactUs.setVisibility(View.VISIBLE);
        }
        else{
            NLog.d(KTag, "contact us is gone");
            contactUs.setVisibility(View.GONE);
        }

		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Closing happens first, so the dialog is already dismissing when the callback or
				// finish runs. dismissAllowingStateLoss lets the click be handled even after state
				// was saved.
				if (mCloseDialogWhenClicked)
					dismissAllowingStateLoss();

                // A set listener replaces the exit behaviour. mExitActivityWhenClicked is honoured
                // only when no listener is set.
                if(mOnClickListener != null)
                {
                    mOnClickListener.onOK();
                }
                else if (mExitActivityWhenClicked) {
                    getActivity().finish();
                }
			}
		});
		
		contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The SDK instance is looked up from the hosting activity on each click.
                RaltatecAndroidSdk raltatecAndroidSdk = RaltatecAndroidSdk.getInstance(getActivity());
                raltatecAndroidSdk.displayContactSupport();

            }
        });

        return mView;
	}

    @Override
    public void onDestroyView()
    {
        NLog.d(KTag, "onDestroyView");
        // Without this, a retained dialog is dismissed when its view is torn down on a
        // configuration change. Clearing the dismiss message keeps it open.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
    	// Drops the caller's listener so the destroyed fragment no longer references it.
    	mOnClickListener = null;
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        // A cancel by back press or outside touch mirrors OK. With a listener, onOK fires only if
        // mCloseDialogWhenClicked is set. Without one, the activity is finished only if
        // mExitActivityWhenClicked is set.
        if (mOnClickListener != null)
        {
        	if (mCloseDialogWhenClicked)
               mOnClickListener.onOK();
        }
        else
        {
			if (mExitActivityWhenClicked)
				getActivity().finish();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Show this dialog with the specified fragment manager.
     * @param fm The fragment manager.
     */
    public void showDialog(FragmentManager fm)
    {
    	show(fm, KTag);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        NLog.d(KTag, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }
    
    public void setStatusDialogFragmentClickListener(StatusDialogFragmentClickListener listener)
    {
    	this.mOnClickListener = listener;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	// Re-applies wrap content on both axes after rotation or any other configuration change.
    	getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * A single callback, used for the OK click and, when closing on click is enabled, for cancel
     * as well.
     */
    public static abstract class StatusDialogFragmentClickListener
    {
    	public abstract void onOK();
    }
}
