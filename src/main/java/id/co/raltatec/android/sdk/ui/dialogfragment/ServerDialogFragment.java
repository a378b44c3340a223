/*
 * Lets the player pick a game server, then reports the choice to the hosting activity. It posts
 * the saved mgToken to fetch a server list, and both replies are routed through OnComplete:
 * accessType 0 for the list and 1 for a selection. The list reply fills a recent slot, a
 * recommended slot and a grid of the other servers. A click stores the server in mSelectedServer
 * and posts a selection request. A successful selection reply reads mSelectedServer back to save
 * it as the last server and returns it in the result intent, so the click must come before that
 * reply. onCreateView has to bind the views and the preferences manager before getServerList runs,
 * since the reply handlers use them.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.MgSdkIntentFactory;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.MgBaseResponse;
import id.co.raltatec.android.sdk.core.net.response.ServerListResponse;
import id.co.raltatec.android.sdk.ui.adapter.ServerAdapter;
import id.co.raltatec.android.sdk.ui.component.ServerItemView;

import java.util.List;

/********************************************************************************************
 * Request server list from server, then sent it to ServerAdapter.
 ********************************************************************************************/
public class ServerDialogFragment extends BaseDialogFragment {
    /**
     * Used both as the log tag and as the fragment tag passed to show in showDialog.
     */
    public static final String KTag = "ServerDialogFragment";

    /**
     * The view ids are looked up by resource name when each instance is constructed, so they are
     * ready before onCreateView searches mView for them.
     */
    private final int mLlServerId = ViewUtil.getId("llLayoutContainer"); // whole layout
    private final int mLlServerTopId = ViewUtil.getId("llServerTop");
    private final int mLlServerBottomId = ViewUtil.getId("llServerBottom");
    private final int mRecentLayoutId = ViewUtil.getId("layoutRecent");
    private final int mRecommendedLayoutId = ViewUtil.getId("layoutRecommended");
    private final int mGridViewServerId = ViewUtil.getId("gvServer");

    private SGameServer mLastServer;
    private SGameServer mRecommendedServer;
    private List<SGameServer> mOtherServers;
    private SGameServer mSelectedServer;

    private SharedPreferencesManager mPrefsManager;

    private FrameLayout recentLayout;
    private FrameLayout recommendedLayout;
    private GridView gvServer;
    private LinearLayout mLlServer;
    private LinearLayout mLlServerTop, mLlServerBottom;

    /**
     * The layout is found by the name "popup_server" and stored in the fragment arguments under
     * the base class's mLayoutResourceKey, where it stays across fragment recreation.
     */
    public static ServerDialogFragment newInstance(Context context) {
        ServerDialogFragment frag = new ServerDialogFragment();

        int resId = ViewUtil.getLayoutId(context, "popup_server");

        Bundle args = new Bundle();
        args.putInt(mLayoutResourceKey, resId);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base call must come first, because every findViewById below reads mView right after
        // it.
        super.onCreateView(inflater, container, savedInstanceState);

        //get the main layout
        mLlServer = (LinearLayout) mView.findViewById(mLlServerId);
        mLlServerTop = (LinearLayout) mView.findViewById(mLlServerTopId);
        mLlServerBottom = (LinearLayout) mView.findViewById(mLlServerBottomId);

        //get the recent, recommended, and other layouts.
        recentLayout = (FrameLayout) mView.findViewById(mRecentLayoutId);
        recommendedLayout = (FrameLayout) mView.findViewById(mRecommendedLayoutId);
        gvServer = (GridView) mView.findViewById(mGridViewServerId);

        // get the shared preferences manager
        mPrefsManager = SharedPreferencesManager.getInstance(getActivity());

        // reset var for repeated selection of region
        mSelectedServer = null;

        // get the server list and last/rec/other server list
        getServerList();

        // set the layout on canvas size change. e.g. portrait->landscape
        onConfigurationChanged(getResources().getConfiguration());

        // By now the list request may still be in flight; its views are filled later, when the
        // reply arrives through OnComplete.
        return mView;
    }

    /******************************************************************************************************
     * Get last server used, recommended server, and others server list.
     ******************************************************************************************************/
    public void getServerList() {
        // A null token and an empty one end the same way: the activity result is set to
        // RESULT_CANCELED and the invalid-token dialog is shown. For "" the outer check passes and
        // the length check sends it to the else branch.
        String mgToken = mPrefsManager.loadMgToken();
        NLog.d(KTag, "getServerList - mgToken available: " + (mgToken != null));
        if (mgToken != null) {
            if (mgToken.length() > 0) {
                NLog.d(KTag, "token is available");
                MgSdkOkHttp3RequestFactory instance = MgSdkOkHttp3RequestFactory.getInstance(getActivity());

                //Fire the MOkHttpListener.onOkComplete(int statusCode, byte[]responBody) action
                instance.postServerListRequestPckg(mgToken, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {

                    // The reply comes back asynchronously and goes to OnComplete with accessType
                    // 0, which leads to handleServerListResponse.
                    @Override
                    public void OnOkComplete(int statusCode, byte[] responseData) {
                        OnComplete(0, statusCode, responseData);
                    }
                });
            } else {
                NLog.d(KTag, "token is null");
                getActivity().setResult(Activity.RESULT_CANCELED, null);
                SdkUtils.showStatusDialog(getActivity(), getString(SdkUtils.msgInvalidToken), true);
            }
        } else {
            NLog.d(KTag, "token is null");
            getActivity().setResult(Activity.RESULT_CANCELED, null);
            SdkUtils.showStatusDialog(getActivity(), getString(SdkUtils.msgInvalidToken), true);
        }
    }

    /**********************************************************************************************************
     * Add view for last server.
     **********************************************************************************************************/
    private void addRecentServer() {
        // Without a last server, the recent slot is left empty and stays in whatever enabled state
        // the layout gave it.
        if (mLastServer == null) {
            return;
        }

        // The item gets the shared click handler, which reads the server back from the clicked
        // view's tag.
        recentLayout.addView(new ServerItemView(getActivity(), mLastServer, onSingleClickHandler));

        boolean isMaintenance = mLastServer.isUnderMaintenance();

        // The container is enabled and clickable only while the last server is not under
        // maintenance; otherwise both are turned off.
        if (!isMaintenance) {
            recentLayout.setEnabled(true);
            recentLayout.setClickable(true);
        } else {
            recentLayout.setEnabled(false);
            recentLayout.setClickable(false);
        }
    }

    /**
     * Shared by the recent and the recommended items. A view with no SGameServer tag shows the
     * fail-access dialog and selects nothing.
     */
    private View.OnClickListener onSingleClickHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            NLog.d(KTag, "onSingleClickHandler - onClick");

            SGameServer server = (SGameServer) v.getTag();
            if (server == null) {

                SdkUtils.showStatusDialog(getActivity(), getString(SdkUtils.msgFailAccessServer), false);
                return;
            }

            NLog.d(KTag, "server id: " + server.getId());

            // Kept so handleServerSelectionResponse can save it and put it in the result intent
            // once the platform accepts the choice.
            mSelectedServer = server;

            // login to this server
            loginToServer(server.getServerId());

            showConnectingToPlatformDialog(false);

        }
    };

    /*********************************************************************************************************
     * Add view for recommended server.
     *********************************************************************************************************/
    private void addRecommendedServer() {
        // A missing recommended server leaves its slot empty. Unlike the recent slot, this one is
        // never disabled for maintenance.
        if (mRecommendedServer == null) {
            return;
        }
        recommendedLayout.addView(new ServerItemView(getActivity(), mRecommendedServer, onSingleClickHandler));

    }

    /********************************************************************************************************
     * Show the other servers in the grid view. Clicking an item connects to the server it represents.
     ********************************************************************************************************/
    private void addOtherServers() {
        // A null list and an empty list both leave the grid with no adapter and no click listener,
        // so nothing is shown there.
        if (mOtherServers == null) {
            return;
        }

        if (mOtherServers.size() == 0) {
            return;
        }

        // The grid's items come from this adapter, so onOthersClickHandler reads the server at a
        // position back from the same list.
        gvServer.setAdapter(new ServerAdapter(getActivity(), mOtherServers));

        gvServer.setOnItemClickListener(onOthersClickHandler);
    }

    /**
     * handle single click from other server gridview
     **/
    private AdapterView.OnItemClickListener onOthersClickHandler = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // getItemAtPosition gives back the adapter's entry for the clicked cell. A null entry
            // shows the fail-access dialog and selects nothing.
            SGameServer server = (SGameServer) parent.getItemAtPosition(position);
            if (server == null) {

                SdkUtils.showStatusDialog(getActivity(), getString(SdkUtils.msgFailAccessServer), false);
                return;
            }

            NLog.d(KTag, "server id: " + server.getId());

            // Same hand-off as the single-click handler: the selection reply reads this field.
            mSelectedServer = server;

            // login to this server
            loginToServer(server.getServerId());

            showConnectingToPlatformDialog(false);
        }

    };

    /***********************************************************************************************
     * Send a mgSDK server selection request to the platform service.
     ***********************************************************************************************/
    public void loginToServer(long serverId) {

        //Load the mgToken string from SharedPreferences
        String token = SharedPreferencesManager.getInstance(getActivity()).loadMgToken();
        // Only null is rejected here, and it hides the loading dialog before showing the
        // invalid-token message. An empty token is passed on to the request.
        if (token == null) {
            hideLoadingDialog();

            SdkUtils.showStatusDialog(getActivity(), getString(SdkUtils.msgInvalidToken), true);
            return;
        }

        //send the server selection request
        MgSdkOkHttp3RequestFactory.getInstance(getActivity()).postServerSelectionRequestPckg(serverId,
                "", "", 0L,
                token, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {

                    // The reply goes to OnComplete with accessType 1, which leads to
                    // handleServerSelectionResponse.
                    @Override
                    public void OnOkComplete(int statusCode, byte[] responseData) {
                        OnComplete(1, statusCode, responseData);
                    }
                });

    }

    /**
     * handle the ServerList response from the server
     **/
    private void handleServerListResponse(int httpStatusCode, byte[] response) {

        // A null result means the body could not be parsed into a ServerListResponse; the
        // unrecognized-response dialog is shown instead.
        ServerListResponse slResponse = MgSdkResponseParser.ToResponse(response, ServerListResponse.class);
        if (slResponse == null) {
            NLog.d(KTag, "slResponse==null");

            hideLoadingDialog();

            SdkUtils.showStatusDialog(getActivity(), getString(SdkUtils.msgUnrecognizedResponse), true);

            return;
        }

        int err = slResponse.getError();
        // Error codes map to messages: KErrNotFound gives no-server-available, KErrUnknown gives
        // error-server, and any other non-zero code gives unknown-problem. None of them fill any
        // view.
        if (err != TError.KErrNone.Number()) {

            // disable loading progress dialog
            hideLoadingDialog();

            if (err == TError.KErrNotFound.Number()) {

               // error message
                String msg = getString(SdkUtils.msgNoServerAvailable);

                SdkUtils.showStatusDialog(getActivity(), msg, true);
            } else if (err == TError.KErrUnknown.Number()) {

                // error message
                String msg = getString(SdkUtils.msgErrorServer);

                SdkUtils.showStatusDialog(getActivity(), msg, true);
            } else {
                // error message
                String msg = getString(SdkUtils.msgUnknownProblem);

                SdkUtils.showStatusDialog(getActivity(), msg, true);
            }

            return;
        }

        NLog.d(KTag, "handleServerListResponse::OnComplete - error: " + slResponse.getError());

        NLog.d(KTag, "handleServerListResponse::OnComplete - message: " + slResponse.getMessage());

        //check last server if available
        mLastServer = slResponse.getLastUsed();
        // The last-used server from the reply wins. The copy saved in preferences by an earlier
        // successful selection is used only when the reply has none.
        if (mLastServer != null) {
            NLog.d(KTag, "last server is available");
            addRecentServer();
        } else {
            NLog.d(KTag, "last server is null. Getting from shared preferences");

            // get last server from shared preferences
            mLastServer = mPrefsManager.loadLastServer();
            if (mLastServer != null) {
                NLog.d(KTag, "reading last server from shared preferences.");
                addRecentServer();
            } else {
                NLog.d(KTag, "last server is unavailable.");
            }
        }

        //Check recommended server
        mRecommendedServer = slResponse.getRecommended();
        // Each part of the reply is handled on its own, so a missing recommended server does not
        // stop the grid from being filled.
        if (mRecommendedServer != null) {
            NLog.d(KTag, "recommended server is available");
            addRecommendedServer();
        } else {
            NLog.d(KTag, "recommended server is null");
        }

        //Get the other servers
        mOtherServers = slResponse.getOthers();
        // A non-null but empty list is logged as available; addOtherServers then skips it.
        if (mOtherServers != null) {
            NLog.d(KTag, "other servers are available");
            addOtherServers();
        } else {
            NLog.d(KTag, "other servers are null");
        }

        // disable loading progress dialog
        hideLoadingDialog();
    }

    /**
     * handle the ServerSelection response from the server
     **/
    public void handleServerSelectionResponse(int httpStatusCode, byte[] response) {

        // Runs only after a successful validateResponse in OnComplete. On success, mSelectedServer
        // holds the server clicked last.
        NLog.d(KTag, "handleServerSelectionResponse");

        //parse the response from server into a common HTTP response
        MgBaseResponse baseResponse = MgSdkResponseParser.ToResponse(response, MgBaseResponse.class);
        // Failures here pass false to showStatusDialog, where the list path passes true, and leave
        // the fragment open so another server can be picked.
        if (baseResponse == null) {
            NLog.d(KTag, "slResponse==null");

            hideLoadingDialog();

            SdkUtils.showStatusDialog(getActivity(), getString(SdkUtils.msgUnrecognizedResponse), false);

            return;
        }

        int err = baseResponse.getError();
        if (err != TError.KErrNone.Number()) {

            //disable loading progress dialog
            hideLoadingDialog();

            // KErrAccessDenied is reported as an expired token. Every other non-zero code shows
            // the unknown-problem message.
            if (err == TError.KErrAccessDenied.Number()) {

                // error message
                String msg = getString(SdkUtils.msgExpiredToken);

                SdkUtils.showStatusDialog(getActivity(), msg, false);
            } else {
                // error message
                String msg = getString(SdkUtils.msgUnknownProblem);

                SdkUtils.showStatusDialog(getActivity(), msg, false);
            }

            return;
        }

        // disable loading progress dialog
        hideLoadingDialog();

        // Store newly connected server so it becomes the "last" server
        mPrefsManager.saveLastServer(mSelectedServer);

        //Start the gameplays
        RaltatecAndroidSdk instance = RaltatecAndroidSdk.getInstance(getActivity());
        // The game-start event fires before the result is set and the activity finishes.
        instance.events().onGameStart();

        // The result intent carries the same server that was just saved as the last server.
        Intent intent = MgSdkIntentFactory.GetServerSelectionResultIntent(mSelectedServer);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Portrait stacks the top and bottom parts with no weights: the top wraps its content and the
     * bottom takes the rest, with a one-column grid. Landscape puts them side by side with weights
     * 1 and 2 out of 3, so a 900 px wide container gives the top 300 px and the bottom 600 px,
     * with a two-column grid. Any other orientation value leaves the layout as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // mLlServer is null before onCreateView binds it and after onDestroy clears it; in both
        // cases there is nothing to lay out.
        if (mLlServer != null) {
            //update width and height based on device orientation.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mLlServer.setOrientation(LinearLayout.VERTICAL);
                mLlServer.setWeightSum(0.0F);

                LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mLlServerTop.setLayoutParams(topParams);
                LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mLlServerBottom.setLayoutParams(bottomParams);
                gvServer.setNumColumns(1);

            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mLlServer.setOrientation(LinearLayout.HORIZONTAL);
                mLlServer.setWeightSum(3);
                LinearLayout.LayoutParams layoutTParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutTParams.weight = 1;
                mLlServerTop.setLayoutParams(layoutTParams);
                LinearLayout.LayoutParams layoutBParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutBParams.weight = 2;
                mLlServerBottom.setLayoutParams(layoutBParams);
                gvServer.setNumColumns(2);
            }

        }
    }

    /**
     * Depending on which operation generated the current results, this method
     * attempts to handle the (raw) server list JSON protocol results.
     **/
    public void OnComplete(int accessType, int httpStatusCode, byte[] response) {
        // The single entry point for both replies; accessType says which request produced the
        // response.
        NLog.d(KTag, "OnComplete");
        // A reply that arrives after the dialog has left its activity has nothing left to show.
        if (!isAdded()) {
            return;
        }

        // A non-null message from validateResponse counts as a failed reply. It is shown after the
        // loading dialog is hidden, and neither handler runs.
        String message = SdkUtils.validateResponse(getActivity(), httpStatusCode, response);
        if (message != null) {
            hideLoadingDialog();

            SdkUtils.showStatusDialog(getActivity(), message, false);
            return;
        }

        // 0 is the server-list request and 1 is the server-selection request. Any other value is
        // ignored.
        switch (accessType) {

            case 0:
                handleServerListResponse(httpStatusCode, response);
                break;
            case 1:
                handleServerSelectionResponse(httpStatusCode, response);
                break;
            default:
                break;
        }
    }

    /**
     * Cancelling the dialog ends the whole activity with RESULT_CANCELED and no intent.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    /**
     * Shown under KTag, so the fragment manager can find it by that tag.
     */
    public void showDialog(FragmentManager fragmentManager) {
        show(fragmentManager, KTag);
    }

    /**
     * Clears the view references and the preferences manager. Any reply that arrives later stops
     * at the isAdded check in OnComplete, so it never reaches these null fields.
     */
    @Override
    public void onDestroy() {
        mLlServer = null;
        mLlServerTop = null;
        mLlServerBottom = null;
        recentLayout = null;
        recommendedLayout = null;
        gvServer = null;
        mPrefsManager = null;

        super.onDestroy();
    }

    /**
     * Returns MATCH_PARENT in place of the base class's width value.
     */
    @Override
    protected int adjustWidthSize() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
