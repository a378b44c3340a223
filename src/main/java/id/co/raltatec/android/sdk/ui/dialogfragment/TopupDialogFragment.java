/*
 * Shows one top-up denomination either as a purchase confirmation or as a purchase success notice.
 * newInstance stores the item and member as parcelables in the arguments bundle, read back in
 * onCreate, but sets the purpose enum straight on the instance field. onCreateView finds every
 * view, fills the pack name and description, and then hides sections by purpose. The confirmation
 * hides the wallet row and wallet button. The success notice hides the price, wallet and buy parts
 * and turns Cancel into a green Close. Clicks go to the inherited mClickHandler, except Cancel in
 * the confirmation, which calls mListener.onDismiss.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.model.STopUpDenomination;

import java.text.DecimalFormat;
import java.util.Locale;

public class TopupDialogFragment
		extends BaseDialogFragment
{
	public static final String KTag = "TopupDialogFragment";

	private static final String mItemKey = "id.co.raltatec.android.sdk.ui.dialogfragment.item";
	private static final String mMemberKey = "id.co.raltatec.android.sdk.ui.dialogfragment.member";
    
    private LinearLayout llTopupDialogPrice;
    private LinearLayout llTopupDialogWallet;
    private View viewSeparator1;
    private View viewSeparator2;
    
    private TextView txtTopupDialogTitle;
    private TextView txtTopupDialogPackName;
    private TextView txtTopupDialogPackDesc;
    private TextView txtTopupDialogPrice;
    private TextView txtTopupDialogWalletPoint;
    
    private Button btnTopupWallet;
    private Button btnBuyNow;
    private Button btnCancel;
    
    /**
     * Source of the pack name, description and, for the confirmation, the price text.
     */
    private STopUpDenomination mItem;
    private SMember mMember;
    /**
     * Chooses the branch in onCreateView; when it is null neither branch runs and every section
     * stays as the layout defines it.
     */
    private TopupDialogEnum mTopupEnum;

    private final int mTxtTopupDialogTitleId = ViewUtil.getId("txtTopupDialogTitle");
    private final int mTxtTopupDialogPackNameId = ViewUtil.getId("txtTopupDialogPackName");
    private final int mTxtTopupDialogPackDescId = ViewUtil.getId("txtTopupDialogPackDesc");
    private final int mTxtTopupDialogPriceId = ViewUtil.getId("txtTopupDialogPrice");
    private final int mTxtTopupDialogWalletPointId = ViewUtil.getId("txtTopupDialogWalletPoint");    
    private final int mBtnTopupDialogTopupWalletId = ViewUtil.getId("btnTopupWallet");        
    private final int mBtnTopupDialogBuyNowId = ViewUtil.getId("btnBuyNow");
    private final int mBtnTopupDialogCancelId = ViewUtil.getId("btnCancel");    
    private final int mllTopupDialogPriceId = ViewUtil.getId("llTopupDialogPrice");
    private final int mllTopupDialogWalletPointId = ViewUtil.getId("llTopupDialogWallet");
    private final int mViewSeparator1Id = ViewUtil.getId("viewSeparator1");
    private final int mViewSeparator2Id = ViewUtil.getId("viewSeparator2");
	private final int mBgBtnGreenId = ViewUtil.getDrawableId("bg_button_green");
    
	/**
     * Enum for knowing whose purpose showing Dialog Confirmation Topup is.
     */
    public enum TopupDialogEnum
    {
    	ConfirmationPurchaseGW, PurchaseSuccess
    };
    
    /**
     * Factory for creating new TopupDialogFragment object.
     * @param context The context.
     * @param topupDialogEnum Defines for what purpose we call TopupDialog.
     * @param item The item to be bought.
     * @param member The logged member.
     * @return The new TopupDialogFragment object.
     */
    public static TopupDialogFragment newInstance(Context context,
            TopupDialogEnum topupDialogEnum,
            STopUpDenomination item,
            SMember member)
    {
    	TopupDialogFragment frag = new TopupDialogFragment();
    	int resId = ViewUtil.getLayoutId(context, "popup_raltatec_topup_dialog");
    	Bundle args = new Bundle();
    	
    	args.putInt(mLayoutResourceKey, resId);
    	args.putParcelable(mItemKey, item);
    	args.putParcelable(mMemberKey, member);
    	frag.setArguments(args);
    	// Not put into the bundle; it lives only on this instance, which setRetainInstance keeps
    	// across configuration-change re-creation.
    	frag.mTopupEnum = topupDialogEnum;
    	
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	NLog.d(KTag, "onCreate");
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mTopupEnum, which the bundle does not carry, when the
        // activity is re-created for a configuration change.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null)
        {
        	mItem = args.getParcelable(mItemKey);
        	mMember = args.getParcelable(mMemberKey);
        }
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
        NLog.d(KTag, "onCreateView");        
        super.onCreateView(inflater, container, savedInstanceState);
            
        llTopupDialogPrice = (LinearLayout)mView.findViewById(mllTopupDialogPriceId);
        llTopupDialogWallet = (LinearLayout)mView.findViewById(mllTopupDialogWalletPointId);
        viewSeparator1 = mView.findViewById(mViewSeparator1Id);
        viewSeparator2 = mView.findViewById(mViewSeparator2Id);
	
		txtTopupDialogTitle = (TextView)mView.findViewById(mTxtTopupDialogTitleId);
		txtTopupDialogPackName = (TextView)mView.findViewById(mTxtTopupDialogPackNameId);
		txtTopupDialogPackDesc = (TextView)mView.findViewById(mTxtTopupDialogPackDescId);
		txtTopupDialogPrice = (TextView)mView.findViewById(mTxtTopupDialogPriceId);
		txtTopupDialogWalletPoint = (TextView)mView.findViewById(mTxtTopupDialogWalletPointId);

		btnTopupWallet = (Button)mView.findViewById(mBtnTopupDialogTopupWalletId);
		btnBuyNow = (Button)mView.findViewById(mBtnTopupDialogBuyNowId);
		btnCancel = (Button)mView.findViewById(mBtnTopupDialogCancelId);
		
        // Name and description both show the same getItem() value.
        txtTopupDialogPackName.setText(mItem.getItem());
		txtTopupDialogPackDesc.setText(mItem.getItem());

        // Both buttons share the inherited handler; a caller can tell them apart by comparing the
        // clicked view with getBtnTopupWallet or getBtnBuyNow.
        btnTopupWallet.setOnClickListener(mClickHandler);
		btnBuyNow.setOnClickListener(mClickHandler);

        btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mListener.onDismiss();
			}
		});

		// The price text follows the locale in the activity's current resource configuration.
		Locale loc = getActivity().getResources().getConfiguration().locale;
		DecimalFormat formatter = (DecimalFormat) DecimalFormat.getInstance(loc);
		
		// For the confirmation the price stays visible while the wallet separator, wallet row and
		// wallet button are hidden.
		if (mTopupEnum == TopupDialogEnum.ConfirmationPurchaseGW)
		{
			NLog.d(KTag, "  - ConfirmationPurchaseGW");
			
			txtTopupDialogPrice.setText(mItem.toDenominationString(loc));
			viewSeparator2.setVisibility(View.GONE);
			llTopupDialogWallet.setVisibility(View.GONE);
			btnTopupWallet.setVisibility(View.GONE);
		}
		else if (mTopupEnum == TopupDialogEnum.PurchaseSuccess)
		{
			NLog.d(KTag, "Open Topup Checkout Dialog - PurchaseSuccess");
			
			// Title and button labels come from string ids held in SdkUtils, and the green
			// background from a drawable id resolved by name.
			txtTopupDialogTitle.setText(this.getString(SdkUtils.lblPurchaseSuccess));
			btnCancel.setText(this.getString(SdkUtils.lblClose));
			btnCancel.setBackgroundDrawable(getResources().getDrawable(mBgBtnGreenId));

			viewSeparator1.setVisibility(View.GONE);
			llTopupDialogPrice.setVisibility(View.GONE);
			viewSeparator2.setVisibility(View.GONE);
			llTopupDialogWallet.setVisibility(View.GONE);
			btnTopupWallet.setVisibility(View.GONE);
			btnBuyNow.setVisibility(View.GONE);
		
			// Replaces the onDismiss listener set above, so Close reaches the same inherited
			// handler as the other buttons.
			btnCancel.setOnClickListener(mClickHandler);
		}

		return mView;
	}

    @Override
    public void onDestroy()
    {
    	// Drops view and model references so the destroyed fragment holds none of them.
    	llTopupDialogPrice = null;
    	llTopupDialogWallet = null;
    	viewSeparator1 = null;
    	viewSeparator2 = null;
        
    	txtTopupDialogTitle = null;
        txtTopupDialogPackName = null;
        txtTopupDialogPackDesc = null;
        txtTopupDialogPrice = null;
        txtTopupDialogWalletPoint = null;
        
        btnTopupWallet = null;
        btnBuyNow = null;
        btnCancel = null;
        
        mItem = null;
        mMember = null;
        super.onDestroy();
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
     * These getters return the buttons found in onCreateView, and null before that runs or after
     * onDestroy.
     */
    public Button getBtnTopupWallet() {
        return btnTopupWallet;
    }

    public Button getBtnBuyNow() {
        return btnBuyNow;
    }

    public Button getBtnCancel() {
        return btnCancel;
    }
}
