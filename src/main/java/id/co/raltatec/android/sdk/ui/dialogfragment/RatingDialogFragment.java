/*
 * Shows a star-rating prompt with a message and reports either the chosen rating or a cancellation
 * to a RatingDialogFragmentListener. newInstance stores the layout id and message in the
 * arguments, and onCreate reads the message and marks the instance as retained. onCreateView wires
 * up the rating bar and the two buttons. Because the instance is retained, onDestroyView clears
 * the dialog's dismiss message, and onDestroy drops the listener.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ViewUtil;

public class RatingDialogFragment extends BaseDialogFragment {
	
	private final String TAG 											= "RatingDialogFragment";
	
	private final int buttonSubmitId        							= ViewUtil.getId("btnSubmit");
	private final int buttonCancelId        							= ViewUtil.getId("btnCancel");
	private final int ratingBarId        								= ViewUtil.getId("ratingBar");
	private final int labelStatusId        								= ViewUtil.getId("txtLabel");
	
	private static final String mRatingMessageKey 						= "id.co.raltatec.android.sdk.ui.dialogfragment.rating_message";

	private String mMessage;
	private RatingDialogFragmentListener mOnClickListener;
	
	public static RatingDialogFragment newInstance(Context context, String ratingMessage) {
        RatingDialogFragment fragment = new RatingDialogFragment();

		int layoutId = ViewUtil.getLayoutId(
				context,
				"popup_raltatec_rating_bar");
		
		Bundle args = new Bundle();
        args.putInt(mLayoutResourceKey, layoutId);
        args.putString(mRatingMessageKey, ratingMessage);

        fragment.setArguments(args);
        
        return fragment;
    }
	
	public RatingDialogFragment() {
		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		NLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment and its listener across configuration changes
        // instead of recreating them.
        setRetainInstance(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
        	mMessage = bundle.getString(mRatingMessageKey);
        }
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
    	Button btnSubmit = (Button)mView.findViewById(buttonSubmitId);
    	Button btnCancel = (Button)mView.findViewById(buttonCancelId);
    	RatingBar rating = (RatingBar)mView.findViewById(ratingBarId);
    	// Starts at zero, so Submit does nothing until the user picks at least one star.
    	rating.setRating(0f);
    	
    	// A RatingBar's progress drawable is a layer list: layer 0 is the empty stars, layer 1 the
    	// secondary progress and layer 2 the filled stars. The layers are tinted grey, yellow and
    	// green with SRC_ATOP. The cast fails if the progress drawable is not a LayerDrawable.
    	LayerDrawable stars = (LayerDrawable) rating.getProgressDrawable();
    	stars.getDrawable(2).setColorFilter(Color.parseColor("#26ce61"), PorterDuff.Mode.SRC_ATOP);
    	stars.getDrawable(1).setColorFilter(Color.parseColor("#FFFF00"), PorterDuff.Mode.SRC_ATOP);
    	stars.getDrawable(0).setColorFilter(Color.parseColor("#BDC3C7"), PorterDuff.Mode.SRC_ATOP);
    	
    	TextView lblStatus = (TextView) mView.findViewById(labelStatusId);
    	lblStatus.setText(mMessage);
    	
    	btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no listener, or with a zero rating, the tap is ignored and the dialog stays
				// open. Otherwise the dialog is dismissed first and the value from getRating is
				// reported.
				if (mOnClickListener != null) {
					if (rating.getRating() > 0) {
						RatingDialogFragment.this.dismiss();
						mOnClickListener.onSubmit(rating.getRating());
					}
				}
			}
		});
    	
    	btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// dismiss() doesn't route through onCancel, so a Cancel tap reaches the listener's
				// onCancel once, from here.
				RatingDialogFragment.this.dismiss();
				if (mOnClickListener != null) {
					mOnClickListener.onCancel();
				}
			}
		});
    	return mView;
    }
    
    @Override
    public void onDestroyView() {
    	NLog.d(TAG, "onDestroyView");
    	// For a retained instance the dismiss message would otherwise be sent when the view is
    	// destroyed on a configuration change, closing the dialog; clearing it keeps the dialog
    	// up.
    	if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
    	// After this the null checks in the click handlers and in onCancel turn later taps and
    	// cancels into no-ops.
    	mOnClickListener = null;
    	super.onDestroy();
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
    	// A back press or outside touch reaches the listener as onCancel, the same callback the
    	// Cancel button uses.
    	super.onCancel(dialog);
    	if (mOnClickListener != null) {
    		mOnClickListener.onCancel();
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
	public void showDialog(FragmentManager fm) {
        show(fm, TAG);
	}
	
	public void setRatingDialogFragmentListener(RatingDialogFragmentListener listener) {
		mOnClickListener = listener;
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
	    // Re-wrap the dialog window to its content after a configuration change
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * An abstract class rather than an interface, so an implementer must subclass it and supply
	 * both callbacks.
	 */
	public static abstract class RatingDialogFragmentListener {
		public abstract void onCancel();
		public abstract void onSubmit(float ratingStar);
	}
}
