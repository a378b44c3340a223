package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import id.co.raltatec.android.common.NAppUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;

public class AboutDialogFragment extends BaseDialogFragment
{
	public static final String KTag = "AboutDialogFragment";
	/**
	 * Resolved by name when each instance is created, before any view exists.
	 */
	private final int mImgPlatformId = ViewUtil.getId("imgPlatform");
	private final int mTxtSdkVersionId = ViewUtil.getId("txtSdkVersion");
	private final int mTxtGameVersionId = ViewUtil.getId("txtGameVersion");
	private final int mTxtCopyrightId = ViewUtil.getId("txtCopyright");

	private ImageView mImgPlatform;
	private TextView mTxtSdkVersion;
	private TextView mTxtGameVersion;
	private TextView mTxtCopyright;

	public static AboutDialogFragment newInstance(Context context, String platformCode)
	{
		AboutDialogFragment fragment = new AboutDialogFragment();

		// extract asset's resource id
		int layoutId = ViewUtil.getLayoutId(context, "popup_raltatec_about");

		Bundle args = new Bundle();
		args.putInt(mLayoutResourceKey, layoutId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		NLog.d(KTag, "onCreate");

		super.onCreate(savedInstanceState);

		// keep the instance of this dialog fragment even during device
		// configuration changes
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		super.onCreateView(inflater, container, savedInstanceState);

		mImgPlatform = (ImageView) mView.findViewById(mImgPlatformId);
		mTxtSdkVersion = (TextView) mView.findViewById(mTxtSdkVersionId);
		mTxtGameVersion = (TextView) mView.findViewById(mTxtGameVersionId);
		mTxtCopyright = (TextView) mView.findViewById(mTxtCopyrightId);

		setPlatformLogo(mImgPlatform);
		// The string resource is used as a format pattern and the version text fills its
		// placeholder.
		mTxtSdkVersion.setText(String.format(getString(SdkUtils.msgSdkVersionId), "3.2.1"));
		// The app's version name is read through the hosting activity, so this needs the fragment
		// to be attached.
		mTxtGameVersion.setText(String.format(getString(SdkUtils.msgGameVersionId), NAppUtils.GetVersionName(getActivity())));
		mTxtCopyright.setText(getPlatform().getCopyright());

		return mView;
	}

	@Override
	public void onDestroyView()
	{
		NLog.d(KTag, "onDestroyView");
		// With a retained instance, the dialog would send its dismiss message while its view is
		// destroyed during a rotation and close itself; clearing the message keeps it open.
		if (getDialog() != null && getRetainInstance())
		{
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	public void showDialog(FragmentManager fragmentManager)
	{
		// Adding it under KTag lets it be found again with findFragmentByTag.
		show(fragmentManager, KTag);
	}

}
