/*
 * Asks the user to verify either through Facebook or through email and password, showing the game
 * logo and an optional message. The message travels in the arguments bundle and is read in
 * onCreate. The click listener is set through a setter and cleared in onDestroy. Each option
 * dismisses the dialog first and then calls the matching listener method if a listener is set.
 * Cancelling the dialog finishes the hosting activity.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ViewUtil;

public class VerifyDialogFragment
        extends BaseDialogFragment
{
    private final String KTag = "VerifyDialogFragment";
    private static final String mMessageKey = "id.co.raltatec.android.sdk.ui.verifydialogfragment.message";

    private String mMessage;
    private VerifyDialogFragmentClickListener mOnClickListener;
    private ImageView mImgPlatform;

    private final int btnVerifyFacebookId = ViewUtil.getId("btnVerifyFacebook");
    private final int btnVerifyEmailAndPasswordId = ViewUtil.getId("btnVerifyEmailAndPassword");
    private final int txtMessageId = ViewUtil.getId("txtMessage");
    private final int mImgPlatformId = ViewUtil.getId("imgPlatform");


    /**
     * Factory for creating new VerifyDialogFragment object.
     * @param context The context.
     * @param message The message to show.
     * @return The new VerifyDialogFragment object.
     */
    public static VerifyDialogFragment newInstance(
            Context context,
            String message)
    {
        VerifyDialogFragment frag = new VerifyDialogFragment();

        int resId = ViewUtil.getLayoutId(context, "popup_verify");
        Bundle args = new Bundle();

        args.putInt(mLayoutResourceKey, resId);
        args.putString(mMessageKey, message);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        NLog.d(KTag, "onCreate");
        super.onCreate(savedInstanceState);

        // Keeps this instance, with its listener, when the activity is re-created for a
        // configuration change.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null)
        {
            mMessage = args.getString(mMessageKey);
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
        super.onCreateView(inflater, container, savedInstanceState);

        mImgPlatform = (ImageView) mView.findViewById(mImgPlatformId);
        RelativeLayout btnVerifyFacebook = (RelativeLayout) mView.findViewById(btnVerifyFacebookId);
        RelativeLayout btnVerifyEmailAndPassword = (RelativeLayout) mView.findViewById(btnVerifyEmailAndPasswordId);
        TextView txtMessage = (TextView) mView.findViewById(txtMessageId);

        // Puts the game logo into the image view through the inherited helper.
        setGameLogo(mImgPlatform);

        // A null or empty message, such as "", hides the text view entirely instead of showing a
        // blank line.
        if(mMessage != null && !mMessage.isEmpty())
        {
            txtMessage.setText(mMessage);
        }
        else
        {
            txtMessage.setVisibility(View.GONE);
        }

        btnVerifyFacebook.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog closes before the callback runs, so a listener that opens another
                // screen does so with this dialog already gone.
                dismiss();

                if (mOnClickListener != null)
                    mOnClickListener.onVerifyFacebook();
            }
        });

        btnVerifyEmailAndPassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();

                if (mOnClickListener != null)
                    mOnClickListener.onVerifyEmailAndPassword();
            }
        });

        return mView;
	}

    @Override
    public void onDestroyView()
    {
        NLog.d(KTag, "onDestroyView");
        // For a retained instance the dismiss message is cleared before the view is torn down, so
        // the teardown does not send it.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
    	mOnClickListener = null;
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

		// Cancelling counts as declining verification, so the hosting activity is finished rather
		// than left behind the closed dialog.
		getActivity().finish();
    }

    /**
     * Show this dialog with the specified fragment manager.
     * @param fm The fragment manager.
     */
    public void showDialog(FragmentManager fm)
    {
    	show(fm, KTag);
    }

    /**
     * Without a listener, both options only dismiss the dialog.
     */
    public void setVerifyDialogFragmentClickListener(VerifyDialogFragmentClickListener listener)
    {
    	this.mOnClickListener = listener;
    }

    /**
     * One callback per verification option, each called after the dialog is dismissed.
     */
    public static abstract class VerifyDialogFragmentClickListener
    {
    	public abstract void onVerifyFacebook();
    	public abstract void onVerifyEmailAndPassword();
    }
}
