/*
 * Shows a grid of top-up denominations in a dialog whose layout id is passed to the base class in
 * the arguments bundle under the inherited layout key. The caller supplies the grid's adapter and
 * item-click listener through the two setters, and onCreateView hands whatever is stored at that
 * moment to the grid, so the setters must run before the view is created. The back button does not
 * close the dialog itself; it calls the inherited mListener's onDismiss. onDestroy drops the
 * views, adapter and listener, and the height override picks between the requested height and wrap
 * content.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import id.co.raltatec.android.common.NAppUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.ui.adapter.TopupDenominationAdapter;

public class TopupDenominationDialogFragment
        extends BaseDialogFragment
{
    public static final String KTag = "TopupDenominationDialogFragment";

    /**
     * Static ids resolved by name once, when the class loads, and shared by every instance.
     */
    private static final int mGvNominalId = ViewUtil.getId("gvNominal");
    private static final int mBtnDenominationBackId = ViewUtil.getId("btnBack");

    private GridView mGvDenomination;
    private Button mBtnDenominationBack;
    private TopupDenominationAdapter mAdapter;
    private AdapterView.OnItemClickListener mItemClickHandler;

    public static TopupDenominationDialogFragment newInstance(Context context)
    {
        TopupDenominationDialogFragment frag = new TopupDenominationDialogFragment();
        int resId = ViewUtil.getLayoutId(context, "popup_topup_denomination");
        Bundle args = new Bundle();
        args.putInt(mLayoutResourceKey, resId);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        NLog.d(KTag, "onCreateView");
        // mView is read right after this call, so the call must come first.
        super.onCreateView(inflater, container, savedInstanceState);

        mGvDenomination = (GridView) mView.findViewById(mGvNominalId);
        mBtnDenominationBack = (Button) mView.findViewById(mBtnDenominationBackId);

        // If no adapter was set beforehand, null is passed and the grid shows nothing.
        mGvDenomination.setAdapter(mAdapter);
        mGvDenomination.setOnItemClickListener(mItemClickHandler);

        mBtnDenominationBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onDismiss();
            }
        });

        return mView;
    }

    @Override
    public void onDestroy()
    {
        mGvDenomination = null;
        mBtnDenominationBack = null;
        mAdapter = null;
        mItemClickHandler = null;
        super.onDestroy();
    }

    /**
     * Only takes effect if called before onCreateView, which is the one place the adapter reaches
     * the grid.
     */
    public void setGvDenominationAdapter(TopupDenominationAdapter adapter)
    {
        mAdapter = adapter;
    }

    public void setGvDenominationItemClickListener(AdapterView.OnItemClickListener listener)
    {
        this.mItemClickHandler = listener;
    }

    /**
     * Show this dialog with the specified fragment manager.
     *
     * @param fm The fragment manager.
     */
    public void showDialog(FragmentManager fm)
    {
        show(fm, KTag);
    }

    // Falls back to wrap content when the screen is shorter than the requested height
    @Override
    protected int adjustHeightSize(int defaultScreenHeight)
    {
        // With a screen height of 1920 and a requested 1200 this returns 1200; with a screen
        // height of 800 it returns WRAP_CONTENT instead, so the dialog sizes to its content.
        return NAppUtils.GetDisplayResolution(getActivity()).y
                >= defaultScreenHeight ?
                defaultScreenHeight : WindowManager.LayoutParams.WRAP_CONTENT;
    }
}
