/*
 * Shows saved accounts in a grid dialog with back and create-account controls. The adapter and
 * item click handler are read only in onCreateView, so setGvAccountListAdapter has to be called
 * before the view is created. The play-now flag travels in the arguments bundle, is read in
 * onCreate, and decides in onCreateView whether the create button stays visible. Back calls the
 * base class listener's onDismiss, and the create button uses the base class's shared click
 * handler. onDestroy drops the view, adapter and handler references.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;

import id.co.raltatec.android.common.NAppUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.ui.adapter.AccountListAdapter;

public class AccountListDialogFragment extends BaseDialogFragment {
	public static final String KTag = "AccountListDialogFragment";
	private static final String mPlayNowKey = "id.co.raltatec.android.sdk.ui.dialogfragment.play_now";
	/**
	 * Static, so these ids are resolved once when the class is initialised rather than for each
	 * instance.
	 */
	private static final int mGvAccountListId = ViewUtil.getId("gvAccountList");
	private static final int mBtnBackId = ViewUtil.getId("btnBack");
	private static final int mBtnCreateNewAccountId = ViewUtil.getId("btnCreateNewAccount");
	
	private GridView mGvAccountList;
	private Button mBtnBack;
	private FrameLayout mBtnCreateNewAccount;
	private AccountListAdapter mAdapter;
	private AdapterView.OnItemClickListener mItemClickHandler;
	private boolean mPlayNow;
	
	public static AccountListDialogFragment newInstance(Context context, boolean playNow){
		AccountListDialogFragment fragment = new AccountListDialogFragment();
		
		// extract asset's resource id
		int layoutId = ViewUtil.getLayoutId(context, "popup_account_list");
		
		Bundle args = new Bundle();
		args.putInt(mLayoutResourceKey, layoutId);
		// Stored next to the layout id so the flag survives the fragment being recreated from its
		// arguments.
		args.putBoolean(mPlayNowKey, playNow);
		fragment.setArguments(args);
		
		return fragment;
	}

    @Override 
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        
        Bundle args = getArguments();
        // Without arguments mPlayNow stays false, which hides the create button.
        if(args!=null){
        	mPlayNow = args.getBoolean(mPlayNowKey);
        }
    } 
    
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	super.onCreateView(inflater, container, savedInstanceState);
        
        mGvAccountList = (GridView) mView.findViewById(mGvAccountListId);
        mBtnBack = (Button) mView.findViewById(mBtnBackId);
        mBtnCreateNewAccount = (FrameLayout) mView.findViewById(mBtnCreateNewAccountId);

        // Uses whatever adapter was set beforehand; setting one later does not reach a grid that
        // is already built.
        mGvAccountList.setAdapter(mAdapter);
        mGvAccountList.setOnItemClickListener(mItemClickHandler);
        mBtnCreateNewAccount.setOnClickListener(mClickHandler);
        mBtnBack.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                	// mListener belongs to the base class; back only reports the dismissal through
                	// it.
                	mListener.onDismiss();
                }
            });
        
        // the create-account button is only offered in play-now mode
        if(!mPlayNow){
        	mBtnCreateNewAccount.setVisibility(View.GONE);
        }
        
        return mView;
    }
    
    @Override
    public void onDestroy(){
    	    	
    	// Releases the views, adapter and handler so they are not kept after the fragment is
    	// destroyed.
    	mGvAccountList = null;
    	mBtnBack = null;
    	mBtnCreateNewAccount = null;
    	mAdapter = null;
    	mItemClickHandler = null;
    	
    	super.onDestroy();
    }
    
    public void setGvAccountListAdapter(AccountListAdapter adapter){
        mAdapter = adapter;
    }
    
    public void showDialog(FragmentManager fragmentManager){
    	show(fragmentManager, KTag);
    }
    
    /**
     * Returns null before onCreateView has run and after onDestroy.
     */
    public FrameLayout getBtnCreateNewAccount(){
    	return mBtnCreateNewAccount;
    }
    
    /**
     * Example: on a 1280 px tall display a request of 900 is kept, while 1400 gives WRAP_CONTENT.
     */
    @Override
    protected int adjustHeightSize(int height){
    	// fall back to wrap_content when the screen is shorter than the requested height
    	if(NAppUtils.GetDisplayResolution(getActivity()).y >= height){
    		// Equality counts as fitting: a 1280 request on a 1280 px tall display is kept.
    		return height;
    	}else{
    		return ViewGroup.LayoutParams.WRAP_CONTENT;
    	}
    }
}
