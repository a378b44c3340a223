/*
 * Builds the user-center panel shown inside a navigation drawer. onCreateView inflates a layout
 * looked up by name, fills the welcome, username and account-header labels from saved preferences,
 * loads the profile picture and the leaderboard list, and routes all ten buttons to one shared
 * click listener. The host must call setUp with the drawer before the drawer methods or
 * onDestroyView are used, since mDrawerLayout is only assigned there. onResume recomputes button
 * visibility on each resume from guest status, Game Services support, leaderboards and pending
 * transactions. The fragment is also the Game Services executor's listener, so sign-in and
 * sign-out callbacks update the toggle label, and closing the drawer finishes the host activity.
 */
package id.co.raltatec.android.sdk.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.gameservices.GooglePlayGameServicesExecutor;
import id.co.raltatec.android.gameservices.MGooglePlayGameServicesExecutorListener;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SLeaderboard;
import id.co.raltatec.android.sdk.core.model.SLeaderboardList;
import id.co.raltatec.android.sdk.core.model.STransaction;

import java.util.List;

public class UserCenterFragment extends Fragment implements MGooglePlayGameServicesExecutorListener {

    private final String KTag = "MGSDK.UserCenterFragment";

    /**
     * View ids are resolved once, by resource name, when the class loads, so the inflated layout
     * must define views with exactly these names for the findViewById calls in onCreateView to
     * bind them.
     */
    private static final int mImgProfilePictureId = ViewUtil.getId("imgProfile");
    private static final int mTxtWelcomeLabelId = ViewUtil.getId("txtWelcomeLabel");
    private static final int mTxtUsernameLabelId = ViewUtil.getId("txtUsernameValue");
    private static final int mImgVerifiedIconId = ViewUtil.getId("imgVerified");
    private static final int mTxtAccountHeaderId = ViewUtil.getId("txtAccountHeader");
    private static final int mBtnVerifyUserId = ViewUtil.getId("btnVerifyUserAccount");
    private static final int mllVerifyUserId = ViewUtil.getId("llVerifyUserAccount");
    private static final int mBtnDisplayUserProfileId = ViewUtil.getId("btnDisplayUserProfile");
    private static final int mBtnGPGSAchievementId = ViewUtil.getId("btnGPGSAchievement");
    private static final int mBtnSigninGooglePlayGamesId = ViewUtil.getId("btnSigninGooglePlayGames");
    private static final int mTxtSigninGooglePlayGamesId = ViewUtil.getId("txtSigninGooglePlayGames");
    private static final int mBtnContactUsId = ViewUtil.getId("btnContactUs");
    private static final int mBtnAboutId = ViewUtil.getId("btnAbout");
    private static final int mBtnTopupHistoryId = ViewUtil.getId("btnTopupHistory");
    private static final int mBtnAppInvitesId = ViewUtil.getId("btnAppInvites");
    private static final int mBtnReprocessTransactionId = ViewUtil.getId("btnReprocessTransaction");
    private static final int mBtnGPGSLeaderboardId = ViewUtil.getId("btnGPGSLeaderboard");

    /**
     * Set by setUp and cleared in onDestroyView; this container view is what isDrawerOpen and
     * closeDrawer pass to the drawer layout.
     */
    private View mFragmentContainerView;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    private ImageView imgProfilePicture;
    private TextView txtWelcomeLabel, txtUsernameLabel, txtAccountHeader, txtSigninGooglePlayGames;
    private LinearLayout mllVerifyUser;
    private RelativeLayout btnVerifyUser;
    private RelativeLayout btnDisplayUserProfile;
    private RelativeLayout btnGPGSAchievement;
    private RelativeLayout btnSigninGooglePlayGames;
    private RelativeLayout btnContactUs;
    private RelativeLayout btnAbout;
    private RelativeLayout btnAppInvites;
    private RelativeLayout btnTopupHistory;
    private RelativeLayout btnReprocessTransaction;
    private RelativeLayout btnGPGSLeaderboard;
    private ImageView imgVerifiedIcon;

    private SharedPreferencesManager mSharedPref;

    /**
     * Created only when the manifest reports Game Services support and stays null otherwise, which
     * is why onResume and onActivityResult check it before use.
     */
    private GooglePlayGameServicesExecutor mGPGSExecutor;

    /**
     * Kept from setUp and passed on when the app-invites button is clicked.
     */
    private String mCharId;

    /**
     * Loaded on every view creation; a null or empty list hides the leaderboard button in onResume
     * and makes a leaderboard click do nothing.
     */
    private SLeaderboardList leaderboardList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NLog.d(KTag,"onCreate");
        super.onCreate(savedInstanceState);
        // With the instance retained, fields such as mCharId and mGPGSExecutor survive
        // configuration changes, while onCreateView still runs again and rebinds every view field
        // and reloads the leaderboards.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is found by name at runtime rather than through a generated resource
        // constant, matching how the view ids above are resolved.
        View view = inflater.inflate(ViewUtil.getLayoutId(getActivity(),"fragment_user_center"),container,false);


        mSharedPref = SharedPreferencesManager.getInstance(getActivity());

        imgProfilePicture = (ImageView)view.findViewById(mImgProfilePictureId);
        txtWelcomeLabel = (TextView)view.findViewById(mTxtWelcomeLabelId);
        txtUsernameLabel = (TextView)view.findViewById(mTxtUsernameLabelId);
        imgVerifiedIcon = (ImageView)view.findViewById(mImgVerifiedIconId);
        txtAccountHeader = (TextView)view.findViewById(mTxtAccountHeaderId);
        mllVerifyUser = (LinearLayout)view.findViewById(mllVerifyUserId);
        btnVerifyUser = (RelativeLayout)view.findViewById(mBtnVerifyUserId);
        btnDisplayUserProfile = (RelativeLayout)view.findViewById(mBtnDisplayUserProfileId);
        btnGPGSAchievement = (RelativeLayout)view.findViewById(mBtnGPGSAchievementId);
        btnSigninGooglePlayGames = (RelativeLayout)view.findViewById(mBtnSigninGooglePlayGamesId);
        txtSigninGooglePlayGames = (TextView)view.findViewById(mTxtSigninGooglePlayGamesId);
        btnContactUs = (RelativeLayout)view.findViewById(mBtnContactUsId);
        btnAbout = (RelativeLayout)view.findViewById(mBtnAboutId);
        btnTopupHistory = (RelativeLayout)view.findViewById(mBtnTopupHistoryId);
        btnAppInvites = (RelativeLayout)view.findViewById(mBtnAppInvitesId);
        btnReprocessTransaction = (RelativeLayout)view.findViewById(mBtnReprocessTransactionId);
        btnGPGSLeaderboard = (RelativeLayout)view.findViewById(mBtnGPGSLeaderboardId);

        // The raw full name is shown here; after a successful return with request code 5,
        // onActivityResult replaces it with the formatted full-name template.
        txtWelcomeLabel.setText(mSharedPref.loadLastFullname());

        String platformName = ManifestData.getPlatform(getActivity()).getName();
        // A null or empty platform name becomes an empty string so that String.format never writes
        // the text "null" into the header.
        if(platformName == null || platformName.isEmpty()){
            platformName = "";
        }
        txtAccountHeader.setText(String.format(getString(SdkUtils.lblPlatformAccount),platformName));
        txtUsernameLabel.setText(String.format(getString(SdkUtils.lblWelcomeUsername),mSharedPref.loadLastUsername()));

        btnVerifyUser.setOnClickListener(mClickHandler);
        btnDisplayUserProfile.setOnClickListener(mClickHandler);
        btnContactUs.setOnClickListener(mClickHandler);
        btnGPGSAchievement.setOnClickListener(mClickHandler);
        btnSigninGooglePlayGames.setOnClickListener(mClickHandler);
        btnAbout.setOnClickListener(mClickHandler);
        btnTopupHistory.setOnClickListener(mClickHandler);
        btnAppInvites.setOnClickListener(mClickHandler);
        btnReprocessTransaction.setOnClickListener(mClickHandler);
        btnGPGSLeaderboard.setOnClickListener(mClickHandler);

        // The label text chosen here, sign-in or sign-out, is what the click handler later
        // compares against to decide which action a click on the toggle performs.
        if(ManifestData.isGpgsSupported(getActivity())){
            mGPGSExecutor = GooglePlayGameServicesExecutor.getInstance(getActivity(),this);

            txtSigninGooglePlayGames.setText(getString(mGPGSExecutor.isSignedIn() ? SdkUtils.lblSignoutGPGS : SdkUtils.lblSigninGPGS));

            // These sign-in-based visibilities hold only until onResume, which runs after this and
            // sets both buttons to VISIBLE whenever Game Services is supported.
            btnGPGSAchievement.setVisibility(mGPGSExecutor.isSignedIn() ? View.VISIBLE : View.GONE);
            btnGPGSLeaderboard.setVisibility(mGPGSExecutor.isSignedIn() ? View.VISIBLE : View.GONE);
        }

        // Only the file-name part of the saved image URL is used; the picture is read from a local
        // file of that name, and the bundled sample drawable is used when there is no name or no
        // such file.
        String pictureName = SdkUtils.getFileNameFromUrl(mSharedPref.loadLastProfileImageUrl());
        Bitmap profileBitmap;
        NLog.d(KTag,"Picture name = " + pictureName);
        if(pictureName != null && SdkUtils.isFileExist(getActivity(),pictureName)){
            profileBitmap = SdkUtils.getImageBitmapFromFile(getActivity(),pictureName);
        }
        else{
            NLog.e(KTag,"User does not have profile picture. Using default image.");
            profileBitmap = BitmapFactory.decodeResource(getResources(), ViewUtil.getDrawableId("ic_profile_sample"));
        }

        // The corner value is one eighth of the bitmap width, for example 240 pixels wide gives
        // 30; integer division means any width under 8 gives 0.
        int roundedPixel = profileBitmap.getWidth() / 8;
        NLog.d(KTag,"roundedPixel = " + roundedPixel);
        imgProfilePicture.setImageBitmap(SdkUtils.getRoundedCornerBitmap(profileBitmap,roundedPixel));

        //get the list of leaderboard
        leaderboardList = SdkUtils.getLeaderboards(getActivity(),SdkUtils.mgGpgsLeaderboard);
        return view;
    }

    @Override
    public void onDestroyView() {
        NLog.d(KTag,"onDestroyView() called");
        // Because the instance is retained, both drawer references are cleared so it holds no
        // views from the destroyed layout. This requires setUp to have run first, as mDrawerLayout
        // is dereferenced here without a null check.
        mFragmentContainerView = null;
        mDrawerLayout.removeAllViews();
        mDrawerLayout = null;
        super.onDestroyView();
    }

    /**
     * Calls getActivity(), so it must run after the fragment is attached; fragmentId is looked up
     * in the activity to find the drawer's container view, and charId is stored for the
     * app-invites action.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout,String charId) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mCharId = charId;

        // The shadow is attached to the START edge, the same edge openDrawer uses.
        mDrawerLayout.setDrawerShadow(SdkUtils.bgDrawerShadowId, GravityCompat.START);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                ViewUtil.getDrawableId("ic_icon_" +
                ManifestData.getPlatform(getActivity()).getKey()),  /* nav drawer image to replace 'Up' caret */
                SdkUtils.msgConnecting,  /* "open drawer" description for accessibility */
                SdkUtils.lblClose  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                // Drawer callbacks can still arrive after the fragment is detached, when
                // getActivity() would return null, so they return early.
                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                // Closing the drawer ends the whole host activity, so dismissing this panel means
                // closing its drawer.
                getActivity().finish();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Registering the toggle as the listener is what makes the two overridden callbacks above
        // run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onResume() {
        NLog.d(KTag,"onResume() called");

        // the executor only exists when Google Play Game Services is supported
        if(mGPGSExecutor != null){
            // Lifecycle is forwarded so the executor can act on resume; nothing is forwarded when
            // Game Services is unsupported.
            mGPGSExecutor.onResume();
        }

        // A temporary guest sees the verify row and no verified badge or profile button; a
        // registered user sees the badge and profile button. The top-up history button is set to
        // GONE in both branches.
        if(mSharedPref.loadIsTemporaryGuest()){
            mllVerifyUser.setVisibility(View.VISIBLE);
            imgVerifiedIcon.setVisibility(View.GONE);
            btnTopupHistory.setVisibility(View.GONE);
            btnDisplayUserProfile.setVisibility(View.GONE);
        }
        else{
            mllVerifyUser.setVisibility(View.GONE);
            imgVerifiedIcon.setVisibility(View.VISIBLE);
            btnTopupHistory.setVisibility(View.GONE);
            btnDisplayUserProfile.setVisibility(View.VISIBLE);
        }

        // When unsupported, all three Game Services buttons are hidden, so their clicks never
        // reach the null executor. When supported, achievements and leaderboard become visible
        // regardless of sign-in state.
        if(!ManifestData.isGpgsSupported(getActivity())){
            btnGPGSLeaderboard.setVisibility(View.GONE);
            btnGPGSAchievement.setVisibility(View.GONE);
            btnSigninGooglePlayGames.setVisibility(View.GONE);
        }
        else{
            btnGPGSAchievement.setVisibility(View.VISIBLE);
            btnGPGSLeaderboard.setVisibility(View.VISIBLE);
        }

        //if there are no leaderboard, hide this button
        if(leaderboardList == null || leaderboardList.getLeaderboards() == null || leaderboardList.getLeaderboards().size() == 0){
            // This check must follow the support branch above, which would otherwise leave the
            // button visible with no leaderboard to show.
            btnGPGSLeaderboard.setVisibility(View.GONE);
        }

        btnAppInvites.setVisibility(View.GONE); //never show this button

        // Pending transactions are reloaded on every resume, so the reprocess button appears only
        // while at least one is stored.
        List<STransaction> pendingTransactions = SharedPreferencesManager.getInstance(getActivity()).loadPendingTransactions();
        if (pendingTransactions != null && pendingTransactions.size() > 0) {
            btnReprocessTransaction.setVisibility(View.VISIBLE);
        } else {
            btnReprocessTransaction.setVisibility(View.GONE);
        }

        super.onResume();
    }

    public boolean isDrawerOpen() {
        // Returns false when setUp was never called or onDestroyView has already cleared the
        // layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer()
    {
        NLog.d(KTag,"closeDrawer()");
        if(mDrawerLayout != null){
            // The null check makes this a no-op before setUp or after onDestroyView.
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    public void openDrawer(){
        NLog.d(KTag,"openDrawer()");
        if(mDrawerLayout != null){
            // Opens by gravity START, whereas closeDrawer and isDrawerOpen pass the container view
            // instead.
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    // click event handler
    View.OnClickListener mClickHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Buttons are told apart by reference against the fields bound in onCreateView; a view
            // that matches none of them falls through with no action.
            if(v == btnVerifyUser) {
                NLog.d(KTag,"btnVerifyUser");
                RaltatecAndroidSdk.getInstance(getActivity()).verifyGuestAccount();
            }
            else if(v == btnDisplayUserProfile){
                RaltatecAndroidSdk.getInstance(getActivity()).displayUserProfile();
            }
            else if(v == btnContactUs){
                RaltatecAndroidSdk.getInstance(getActivity()).displayContactSupport();
            }
            else if(v == btnAbout){
                RaltatecAndroidSdk.getInstance(getActivity()).openAbout();
            }
            else if(v == btnTopupHistory){
                RaltatecAndroidSdk.getInstance(getActivity()).displayTopupHistory();
            }
            else if(v == btnAppInvites){
                // The third argument is always null from this button, and mCharId is whatever
                // setUp last stored.
                RaltatecAndroidSdk.getInstance(getActivity()).openAppInvites(getActivity(),mCharId,null);
            }
            else if(v == btnReprocessTransaction){
                // The list is read again at click time rather than reused from onResume, so the
                // retry uses what is stored now.
                List<STransaction> pendingTransactions = SharedPreferencesManager.getInstance(getActivity()).loadPendingTransactions();
                if (pendingTransactions != null && pendingTransactions.size() > 0) {
                    // Only the first stored pending transaction is retried per click; -1 is passed
                    // as the first purchase argument, and the stored SKU, point amount and extra
                    // parameter are reused.
                    STransaction transaction = pendingTransactions.get(0);
                    RaltatecAndroidSdk.getInstance(getActivity()).purchase(-1, transaction.getSku(),
                            transaction.getPointAmount(), transaction.getOtherParam());
                }
            }
            else if(v == btnGPGSAchievement){
                mGPGSExecutor.displayAchievements();
            }
            else if(v == btnGPGSLeaderboard){
                if(leaderboardList != null && leaderboardList.getLeaderboards() != null && leaderboardList.getLeaderboards().size() > 0){
                    //ensure we only use the first leaderboard
                    SLeaderboard leaderboard = leaderboardList.getLeaderboards().get(0);
                    mGPGSExecutor.displayLeaderboards(leaderboard.getLeaderboardId());
                }
            }
            else if(v == btnSigninGooglePlayGames){
                //if user was already signed in, then sign out again.
                if(txtSigninGooglePlayGames.getText().equals(getActivity().getString(SdkUtils.lblSigninGPGS))){
                    // The choice comes from the label text, not from the executor's state: when
                    // the label equals the sign-in string a click signs in, otherwise it signs
                    // out. The callbacks below keep the label in step, but only while the fragment
                    // is attached.
                    mGPGSExecutor.signIn();
                }
                else{
                    mGPGSExecutor.signOut();
                }

            }
        }
    };

    @Override
    public void onSignedIn(TError error,int requestCode,String message) {
        NLog.d(KTag, "onSignedIn()");
        // On success, auto-login is enabled and the label switches to sign-out; the preference is
        // saved even when the fragment is detached, but the label only changes when it is
        // attached.
        if(error == TError.KErrNone){
            NLog.d(KTag,"success sign in()");
            SharedPreferencesManager.getInstance(getContext()).saveAllowAutoLoginGPGS(true);
            if(isAdded()){
                txtSigninGooglePlayGames.setText(getString(SdkUtils.lblSignoutGPGS));
            }
        }
        else{
            // Only a cancel turns auto-login off; other failures leave the preference unchanged,
            // and every failure shows the message as a toast.
            if(error == TError.KErrCancel){
                NLog.d(KTag,"Sign in canceled, do not ask user to automatically sign in ever again");
                SharedPreferencesManager.getInstance(getContext()).saveAllowAutoLoginGPGS(false);
            }
            NLog.d(KTag,"failed sign in()");
            SdkUtils.showBelowToast(getActivity(), message);
        }
    }

    @Override
    public void onSignedOut(TError error) {
        NLog.d(KTag, "onSignedOut()");
        // The error is not checked here. The label goes back to the sign-in text on every sign-out
        // callback that arrives while the fragment is attached.
        if(isAdded()){
            txtSigninGooglePlayGames.setText(getString(SdkUtils.lblSigninGPGS));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NLog.d(KTag,"onActivityResultt()");
        // Request code 5 is handled only here and is not forwarded to the executor or to super; on
        // RESULT_OK the welcome label is rebuilt with the full-name template from the name now
        // saved in preferences.
        if(requestCode == 5){
            NLog.d(KTag,"Coming from verifyGuestAccount()");
            if(resultCode == Activity.RESULT_OK){
                txtWelcomeLabel.setText(String.format(getString(SdkUtils.lblWelcomeFullname),mSharedPref.loadLastFullname()));
            }
        }
        else{
            // Every other request code goes to the executor when it exists, then to the default
            // fragment handling.
            if(mGPGSExecutor != null){
                mGPGSExecutor.onActivityResult(requestCode, resultCode, data);
            }
            super.onActivityResult(requestCode,resultCode,data);
        }

    }
}
