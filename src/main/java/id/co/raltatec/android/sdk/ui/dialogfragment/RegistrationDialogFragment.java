/*
 * Shows a registration form with username, password, confirmation and email fields, or a
 * credential-update variant chosen by request code. newInstance stores the layout id and request
 * code, and onCreate reads the code back. onCreateView binds the views and switches the title, the
 * button text and whether the username can be edited, according to that code. Complete and EULA
 * taps go to the inherited mClickHandler, and Back calls the inherited listener's onDismiss. The
 * getters let other code read the entered values and the buttons while the view exists.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;

public class RegistrationDialogFragment extends BaseDialogFragment {

	public static final String KTag 										= "RegistrationDialogFragment";
	
    /**
     * Despite the key name, it carries any request code, not only the update ones.
     */
    private static final String mRequestCodeKey = "id.co.raltatec.android.sdk.ui.dialogfragment.update_credentials_mode";
    
    private final int mBtnCompleteRegistrationId 						= ViewUtil.getId("btnCompleteRegistration");
    private final int mBtnRegistrationBackId 							= ViewUtil.getId("btnRegistrationBack");
    private final int mBtnRegistrationEulaId 							= ViewUtil.getId("btnRegistrationEula");
    
    private final int mRegistrationEditUsernameId 						= ViewUtil.getId("edtRegistrationUsername");
    private final int mRegistrationEditPasswordId 						= ViewUtil.getId("edtRegistrationPassword");
    private final int mRegistrationEditPasswordConfId 				= ViewUtil.getId("edtRegistrationPasswordConf");
    private final int mRegistrationEditEmailId 							= ViewUtil.getId("edtRegistrationEmail");
    
    private final int mTxtRegistrationTitleId 							= ViewUtil.getId("txtRegistrationTitle");
    private final int mImgPlatformId 									= ViewUtil.getId("imgPlatform");
    
    private Button mBtnCompleteRegistration;
    private Button mBtnBack;
    private Button mBtnEula;
    
    private EditText mEdtUsername;
    private EditText mEdtPassword;
    private EditText mEdtPasswordConf;
    private EditText mEdtEmail;
    
    private TextView mTxtTitle;
    
    private ImageView mImgPlatform;
    
    /**
     * Stays zero if no arguments were given, which selects the normal registration form.
     */
    private int mRequestCode;
    
    /**
     * Any request code other than 26 or 27 gives the normal registration form.
     */
    public static RegistrationDialogFragment newInstance(Context context, int requestCode) {
        RegistrationDialogFragment fragment = new RegistrationDialogFragment();
        
		int layoutId = ViewUtil.getLayoutId(
				context,
				"popup_register");
		
        Bundle args = new Bundle();
        args.putInt(mLayoutResourceKey, layoutId);
        args.putInt(mRequestCodeKey, requestCode);

        fragment.setArguments(args);
        
        return fragment;
    }
    
    public RegistrationDialogFragment() {
		
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle bundle = getArguments();
        if (bundle != null){
        	mRequestCode = bundle.getInt(mRequestCodeKey);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	NLog.d(KTag, "onCreateView");
    	super.onCreateView(inflater, container, savedInstanceState);
    	
    	mEdtUsername = (EditText) mView.findViewById(mRegistrationEditUsernameId);
    	mEdtPassword = (EditText) mView.findViewById(mRegistrationEditPasswordId);
    	mEdtPasswordConf = (EditText) mView.findViewById(mRegistrationEditPasswordConfId);
    	mEdtEmail = (EditText) mView.findViewById(mRegistrationEditEmailId);
    	
    	mTxtTitle = (TextView) mView.findViewById(mTxtRegistrationTitleId);
    	
    	mBtnCompleteRegistration = (Button) mView.findViewById(mBtnCompleteRegistrationId);
    	mBtnBack = (Button) mView.findViewById(mBtnRegistrationBackId);
    	mBtnEula = (Button) mView.findViewById(mBtnRegistrationEulaId);
    	
    	mImgPlatform = (ImageView) mView.findViewById(mImgPlatformId);
    	setGameLogo(mImgPlatform);
    	
    	// Request codes 26 and 27 put the dialog into credential-update mode
    	if (mRequestCode == 26 || mRequestCode == 27) {
    		// The username is filled with the last one saved in preferences and locked against
    		// focus and editing. The title and submit button then switch to the update labels.
    		String lastUsername = SharedPreferencesManager.getInstance(getActivity()).loadLastUsername();
    		mEdtUsername.setText(lastUsername);
    		mEdtUsername.setFocusable(false);
    		mEdtUsername.setEnabled(false);
    		
    		mTxtTitle.setText(getString(SdkUtils.lblUpdateVerify));
    		mBtnCompleteRegistration.setText(getString(SdkUtils.lblUpdate));
    	} else {
    		// The title is built from the platform name in upper case, so a platform named abc
    		// appears as ABC.
    		mTxtTitle.setText(String.format(getString(SdkUtils.lblRegisterAccount,mPlatform.getName().toUpperCase())));
    	}
    	
    	// Complete and EULA share one handler, which has to tell the two apart by the clicked
    	// view.
    	mBtnCompleteRegistration.setOnClickListener(mClickHandler);
    	mBtnEula.setOnClickListener(mClickHandler);
    	
    	mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back leaves closing the dialog to the listener's onDismiss instead of dismissing
				// here.
				mListener.onDismiss();
			}
		});
    	
    	return mView;
    }
    
    @Override
    public void onDestroy() {
    	// The getters below dereference these fields, so calling them after onDestroy, or before
    	// onCreateView, throws NullPointerException.
    	mEdtUsername = null;
    	mEdtPassword = null;
    	mEdtPasswordConf = null;
    	mEdtEmail = null;
    	
    	mTxtTitle = null;
    	
    	mBtnCompleteRegistration = null;
    	mBtnBack = null;
    	mBtnEula = null;
    	
    	mImgPlatform = null;
    	
    	super.onDestroy();
    }

	public void showDialog(FragmentManager fm) {
        show(fm, KTag);
	}
	
	/**
	 * Each text getter reads the field's current contents at call time; nothing is trimmed or
	 * validated here.
	 */
	public String getUsername() {
		return mEdtUsername.getText().toString();
	}
	
	public String getPassword() {
		return mEdtPassword.getText().toString();
	}
	
	public String getPasswordConf() {
		return mEdtPasswordConf.getText().toString();
	}
	
	public String getEmail() {
		return mEdtEmail.getText().toString();
	}
	
	/**
	 * Returns the live button instance, which callers can compare with a clicked view.
	 */
	public Button getBtnCompleteRegistration() {
		return mBtnCompleteRegistration;
	}
	
	public Button getBtnEula() {
		return mBtnEula;
	}
	
	/**
	 * Returns the code read from the arguments, or zero if none were given.
	 */
	public int getRequestCode() {
		return mRequestCode;
	}
}
