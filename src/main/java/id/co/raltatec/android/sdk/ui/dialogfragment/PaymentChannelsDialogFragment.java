/*
 * Shows a dialog with one tappable tile per supported payment channel and reports the tapped
 * channel to a listener. newInstance puts the layout id, channel count, SKU and description into
 * the arguments, and onCreate reads them back. onCreateView then builds the tiles from the list
 * given to setSupportedChannelList. That list is kept on the instance, not in the arguments, so it
 * must be set before the view is created, and onDestroy drops it. Cancelling the dialog finishes
 * the hosting activity.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.model.SSupportedChannel;

import java.util.List;

public class PaymentChannelsDialogFragment extends BaseDialogFragment {

	/**
	 * Used both as the log tag and as the fragment tag passed to show in showDialog.
	 */
	public static final String KTag 										= "PaymentChannelsDialogFragment";
	
	/**
	 * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them; they
	 * sit in the same bundle as the layout id.
	 */
	private static final String mPaymentChannelsKey 						= "id.co.raltatec.android.sdk.ui.dialogfragment.payment_channels";
	private static final String mSkuKey 									= "id.co.raltatec.android.sdk.ui.dialogfragment.sku";
	private static final String mDescriptionKey 							= "id.co.raltatec.android.sdk.ui.dialogfragment.description";
	
	private static final int btnPaymentChannelId 							= ViewUtil.getId("btnPaymentChannel");
	private final int imgPaymentChannelId 									= ViewUtil.getId("imgPaymentChannel");
	private final int txtPaymentChannelId 									= ViewUtil.getId("txtPaymentChannel");
	
	private final int llSupportedChannelId 									= ViewUtil.getId("llSupportedChannel");
	private final int mTxtTopupDescriptionId								= ViewUtil.getId("txtTopupDescription");
	private final int mImgPlatformId										= ViewUtil.getId("imgPlatform");
	
	private static final int whiteBackgroundShapeId 						= ViewUtil.getDrawableId("bg_topup_menu_google_wallet");
	
	private LinearLayout mLlSupportedChannel;
	private int mPaymentChannels;
	private String mSku;
	private String mDescription;
	/**
	 * Set only through setSupportedChannelList; onCreateView calls size() on it and iterates it,
	 * so it must be non-null by then.
	 */
	private List<SSupportedChannel> mSupportedChannels;
	private ImageView mImgPlatform;
	
	/**
	 * The tile click handler calls this without a null check, so it has to be set before the user
	 * can tap a tile.
	 */
	private PaymentChannelsDialogFragmentListener mChannelListener;
	
	/**
	 * Only primitives and strings go into the arguments; the channel list and the listener must be
	 * supplied through the setters after this call.
	 */
	public static PaymentChannelsDialogFragment newInstance(Context context, int paymentChannels, String sku, String description) {
        PaymentChannelsDialogFragment fragment = new PaymentChannelsDialogFragment();

		int layoutId = ViewUtil.getLayoutId(context, "popup_payment_channel");
		
		Bundle args = new Bundle();
        args.putInt(mLayoutResourceKey, layoutId);
        args.putInt(mPaymentChannelsKey, paymentChannels);
        args.putString(mSkuKey, sku);
        args.putString(mDescriptionKey, description);

        fragment.setArguments(args);
        
        return fragment;
    }

    public PaymentChannelsDialogFragment () {
		
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments the fields keep their defaults, and a null description later hides the
        // description text.
        if (bundle != null) {
        	mPaymentChannels = bundle.getInt(mPaymentChannelsKey);
        	mSku = bundle.getString(mSkuKey);
        	mDescription = bundle.getString(mDescriptionKey);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	NLog.d(KTag,"onCreateView");
    	super.onCreateView(inflater, container, savedInstanceState);
    	
    	TextView descText = (TextView) mView.findViewById(mTxtTopupDescriptionId);
    	// A null or empty description hides the text view instead of leaving a blank line.
    	if (null == mDescription || mDescription.isEmpty()) {
    		descText.setVisibility(View.GONE);
    	} else {
    		descText.setText(mDescription);
    	}

    	mImgPlatform = (ImageView) mView.findViewById(mImgPlatformId);
    	
    	mLlSupportedChannel = (LinearLayout) mView.findViewById(llSupportedChannelId);
    	// Emptied so that only the tiles added below end up in the container.
    	mLlSupportedChannel.removeAllViews();
    	// The cast requires the container's parent to be a FrameLayout. With three or more
    	// channels the row is left-aligned, and with one or two it is centred.
    	FrameLayout.LayoutParams flParam = (FrameLayout.LayoutParams) mLlSupportedChannel.getLayoutParams();
    	if (mSupportedChannels.size() > 2) {
    		flParam.gravity = Gravity.LEFT;
    	} else {
    		flParam.gravity = Gravity.CENTER_HORIZONTAL;
    	}
    	mLlSupportedChannel.setLayoutParams(flParam);
    	
    	setGameLogo(mImgPlatform);
    	// Tiles are added in list order, so the list order is the on-screen order.
    	for(SSupportedChannel channel : mSupportedChannels) {
    		FrameLayout channelTile =  createNewChannelButton(channel);
    		mLlSupportedChannel.addView(channelTile);
    	}
    	return mView;
    }
    
    /**
     * Inflates one tile and picks its icon. It uses the bitmap loaded for the channel's icon URL
     * when that succeeds. Otherwise it falls back to a bundled drawable chosen by channel type.
     * Sizes are converted from dp to pixels as dp times density plus 0.5, truncated.
     */
    @SuppressLint("ResourceAsColor")
	private FrameLayout createNewChannelButton(final SSupportedChannel channel) {
    	
    	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	int itemPaymentId = ViewUtil.getLayoutId(getActivity(), "item_payment_channel");
    	FrameLayout tile = (FrameLayout) inflater.inflate(itemPaymentId, null);
    	
    	FrameLayout btnChannel = (FrameLayout) tile.findViewById(btnPaymentChannelId);
    	float scale = getResources().getDisplayMetrics().density;
    	
    	Bitmap bmpResult = null;
    	
    	ImageView imgChannel = (ImageView) tile.findViewById(imgPaymentChannelId);
    	if (channel.getIconUrl() != null) {
    		// The URL is reduced to a file name and the bitmap is loaded by that name; a null
    		// result falls through to the bundled drawables below.
    		String iconPath = SdkUtils.getFileNameFromUrl(channel.getIconUrl());
	    	bmpResult = SdkUtils.getImageBitmapFromFile(getActivity(), iconPath);
    	}
    	
    	if ( (channel.getIconUrl() != null) && (bmpResult != null)) {
    		imgChannel.setImageBitmap(bmpResult);
    	} else {
    		
    		// Type "default" uses the drawable named ic_google_long in the app package;
    		// getIdentifier returns 0 when no such drawable exists.
    		if (channel.getType().equals("default")) {
    			String imgName = "ic_google_long";
    			int imageId = getResources().getIdentifier(imgName, "drawable", getActivity().getApplicationContext().getPackageName());
    			
    			if (imageId != 0) {
    				imgChannel.setImageDrawable(getResources().getDrawable(imageId));
    			} else {
    				imgChannel.setImageBitmap(bmpResult);
    			}
    			
    		} else {
    			// Other types use a drawable named ic_ plus the platform key, so key "abc" gives
    			// ic_abc. Only when that drawable exists does the icon get a 9dp bottom margin and
    			// the channel label become visible.
    			String imgName = "ic_" + ManifestData.getPlatform(getActivity()).getKey();
    			int imageId = getResources().getIdentifier(imgName, "drawable", getActivity().getApplicationContext().getPackageName());
    			
    			NLog.d(KTag, "imgName: " + imgName + "\n, imageId: " + imageId);
    			if (imageId != 0) {
    				imgChannel.setImageDrawable(getResources().getDrawable(imageId));
    				
    				ViewGroup.MarginLayoutParams iconMargins = new ViewGroup.MarginLayoutParams(imgChannel.getLayoutParams());
    				
    				// At density 1.5, 9dp becomes (int)(13.5 + 0.5) = 14 px.
    				iconMargins.setMargins(0, 0, 0, (int) (9 * scale + 0.5f));
    				imgChannel.setLayoutParams(new FrameLayout.LayoutParams(iconMargins));
    				
    				TextView txtLabel = (TextView) tile.findViewById(txtPaymentChannelId);
    				txtLabel.setText(channel.getLabel());
    				txtLabel.setVisibility(View.VISIBLE);
    			}
    		}
    	}
    	
    	// 5dp margin and 10dp padding, which are 10 px and 20 px at density 2.0.
    	int margin = (int) (5 * scale + 0.5f);
    	int padding = (int) (10 * scale + 0.5f);
    	
    	ViewGroup.MarginLayoutParams buttonMargins = new ViewGroup.MarginLayoutParams(btnChannel.getLayoutParams());
    	
    	buttonMargins.setMargins(margin, margin, margin, margin);
    	
    	// The params keep the copied margins but get no gravity and a fixed 125x75dp size, which
    	// is 250x150 px at density 2.0.
    	FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonMargins);
    	buttonParams.gravity = Gravity.NO_GRAVITY;
    	buttonParams.height = (int) (75 * scale + 0.5f);
    	buttonParams.width = (int) (125 * scale + 0.5f);
    	btnChannel.setLayoutParams(buttonParams);
    	
    	btnChannel.setPadding(padding, padding, padding, padding);
    	
    	btnChannel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tapped channel is passed on as is; the dialog isn't dismissed here, so
				// closing it is left to the listener.
				mChannelListener.onChannelSelected(channel);
			}
		});
    	return tile;
    }

    /**
     * A back press or outside touch closes the whole hosting activity, not just the dialog, and
     * super.onCancel is not called.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    	getActivity().finish();
    }
    
    @Override
    public void onDestroy() {
    	// Once the list is dropped, this instance can't build its view again until
    	// setSupportedChannelList is called again.
    	mSupportedChannels = null;
    	
    	super.onDestroy();
    }
    
    public void setSupportedChannelList(List<SSupportedChannel> channels) {
    	mSupportedChannels = channels;
    }
    
    public void setPaymentChannelsDialogFragmentListener(PaymentChannelsDialogFragmentListener listener) {
    	mChannelListener = listener;
    }

	/**
	 * Shows the dialog under KTag, so callers can look it up with findFragmentByTag(KTag).
	 */
	public void showDialog(FragmentManager fm) {
		show(fm, KTag);
	}

	public interface PaymentChannelsDialogFragmentListener {
		void onChannelSelected(SSupportedChannel channel);
	}
}
