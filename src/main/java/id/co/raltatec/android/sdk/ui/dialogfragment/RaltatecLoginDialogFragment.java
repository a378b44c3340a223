/*
 * Presents a username and password login dialog, prefilled from a passed account or from the last
 * saved username. The account and the exit-on-back flag go through the arguments, are read in
 * onCreate and applied in onCreateView, where the buttons are wired to the inherited
 * mClickHandler. Callers read the inputs and views back through the getters and use
 * getFromAccountList to learn whether the password field still holds the placeholder. onStart
 * tells the SDK that the login UI is ready. With exit-on-back set, the back key asks for
 * confirmation before reporting mListener.onDismiss.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.Constants;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SAccount;

/**
 * This class is a login screen.
 */
public class RaltatecLoginDialogFragment extends BaseDialogFragment {

    public static final String KTag = "RaltatecLoginDialogFragment";

    private static final String mAccountKey = "id.co.raltatec.android.sdk.ui.dialogfragment.account";
    private static final String mExitOnBackKey = "id.co.raltatec.android.sdk.ui.dialogfragment.exitOnBack";

    private Button mBtnLogin, mBtnLoginRegistration;
    private EditText edtUsername, edtPassword;
    private FrameLayout mBtnAccountList;
    private TextView mTxtForgotPassword;
    private ImageView mImgPlatform;

    private final int mButtonLoginId = ViewUtil.getId("btnLogin");
    private final int mBtnLoginRegistrationId = ViewUtil.getId("btnLoginRegister");
    private final int mEditUsernameId = ViewUtil.getId("edtUsername");
    private final int mEditPasswordId = ViewUtil.getId("edtPassword");
    private final int mFlAccountListId = ViewUtil.getId("btnAccountList");
    private final int mTxtForgotPasswordId = ViewUtil.getId("txtForgotPassword");
    private final int mImgPlatformId = ViewUtil.getId("imgPlatform");

    /**
     * Non-null when the dialog was opened for a saved account, which puts onCreateView into
     * placeholder-password mode.
     */
    private SAccount mAccount;

    /**
     * True only while the password field shows the "******" placeholder for mAccount; focusing the
     * field resets it.
     */
    private boolean mFromAccountList = false;
    private boolean mExitOnBack = false;

    public static RaltatecLoginDialogFragment newInstance(Context context, SAccount account, boolean exitOnBack) {
        RaltatecLoginDialogFragment dialog = new RaltatecLoginDialogFragment();
        int layoutId = ViewUtil.getLayoutId(context, "popup_login");
        Bundle args = new Bundle();
        args.putInt(mLayoutResourceKey, layoutId);
        args.putBoolean(mExitOnBackKey, exitOnBack);
        args.putParcelable(mAccountKey, account);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mAccount = args.getParcelable(mAccountKey);
            mExitOnBack = args.getBoolean(mExitOnBackKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NLog.d(KTag, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        mBtnLogin = (Button) mView.findViewById(mButtonLoginId);
        mBtnLoginRegistration = (Button) mView.findViewById(mBtnLoginRegistrationId);
        edtUsername = (EditText) mView.findViewById(mEditUsernameId);
        edtPassword = (EditText) mView.findViewById(mEditPasswordId);
        mBtnAccountList = (FrameLayout) mView.findViewById(mFlAccountListId);
        mTxtForgotPassword = (TextView) mView.findViewById(mTxtForgotPasswordId);
        mImgPlatform = (ImageView) mView.findViewById(mImgPlatformId);

        setGameLogo(mImgPlatform);

        // The real password is never shown: a fixed placeholder fills the field, and
        // mFromAccountList marks that getPassword would return that placeholder rather than typed
        // text.
        if (mAccount != null) {
            edtUsername.setText(mAccount.getUsername());
            edtPassword.setText("******");
            mFromAccountList = true;
        } else {
            // Without an account, the last saved username is restored if one exists, and the
            // password stays empty.
            String username = SharedPreferencesManager.getInstance(getActivity()).loadLastUsername();
            if (username != null) {
                edtUsername.setText(username);
            }
        }

        mBtnLogin.setOnClickListener(mClickHandler);
        mBtnLoginRegistration.setOnClickListener(mClickHandler);
        mBtnAccountList.setOnClickListener(mClickHandler);
        mTxtForgotPassword.setOnClickListener(mClickHandler);
        edtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus wipes the placeholder, so a user who touches the field must type a
                // password, and the flag drops to false.
                if (hasFocus) {
                    edtPassword.setText("");
                    mFromAccountList = false;
                }
            }
        });

        // The key listener is installed only when exit-on-back is set; otherwise back cancels
        // normally through onCancel.
        if (mExitOnBack) {
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            NLog.d(KTag, "on full screen welcome dialog fragment");
                            // Back opens a confirm dialog instead of closing this one;
                            // mListener.onDismiss runs only if the user confirms, and choosing
                            // cancel leaves the login dialog open.
                            ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(getActivity(), getString(SdkUtils.msgCloseApplication));
                            confirmDialog.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {
                                @Override
                                public void onOK() {
                                    if(mListener != null) {
                                    	mListener.onDismiss();
                                    }
                                }

                                @Override
                                public void onCancel() {
                                }
                            });

                            confirmDialog.showDialog(getFragmentManager());
                        }
                        // Both the down and up events of the back key are consumed, so the system
                        // never cancels this dialog through back; only the down event opens the
                        // confirmation.
                        return true;
                    }
                    return false;
                }
            });
        }

        return mView;
    }

	@Override
    public void onCancel(DialogInterface dialog) {
        // With exit-on-back set, the cancellation is not passed to the base class, so nothing but
        // the confirm flow reacts to it.
        if (!mExitOnBack) {
            super.onCancel(dialog);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        NLog.d(KTag, "onStart() Called");
        // Runs every time the dialog starts, so the SDK can be notified more than once, for
        // example after returning from another activity.
        RaltatecAndroidSdk.getInstance(getActivity()).notifyUIReady(Constants.UIType.LoginUI);
    }

    @Override
    public void onDestroy() {
    	// Releases the view references; afterwards the view getters return null and the text
    	// getters throw.
    	mBtnLogin = null;
    	mBtnLoginRegistration = null;
    	edtUsername = null;
    	edtPassword = null;
    	mBtnAccountList = null;
    	mTxtForgotPassword = null;
        mImgPlatform = null;
        super.onDestroy();
    }

    public void showDialog(FragmentManager manager) {
        show(manager, KTag);
    }

    public String getUsername() {
        return edtUsername.getText().toString();
    }

    public  String getPassword() {
        return edtPassword.getText().toString();
    }

    public Button getBtnLogin() {
        return mBtnLogin;
    }

    public Button getBtnLoginRegistration() {
        return mBtnLoginRegistration;
    }

    public FrameLayout getBtnAccountList() {
        return mBtnAccountList;
    }

    /**
     * Check this before using getPassword: true means the field still holds "******" and not a
     * typed password.
     */
    public boolean getFromAccountList() {
        return mFromAccountList;
    }

    public TextView getTxtForgotPassword() {
        return mTxtForgotPassword;
    }
}
