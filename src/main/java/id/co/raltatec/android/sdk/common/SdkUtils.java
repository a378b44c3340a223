/*
 * Static helpers that an Android SDK's screens call for user feedback (alert and status dialogs, a
 * shared loading dialog, custom toasts), bitmap conversion and internal-storage image caching,
 * response and permission checks, URL parsing, and intents for app settings and SMS. Every int
 * field is a resource id looked up by name through ViewUtil once, when the class loads, and later
 * resolved against a Context. The status, loading and hide helpers post their work to the
 * activity's UI thread. Where showing a dialog fails, they fall back to a bottom toast built by
 * showToast. The show and hide helpers share the loading dialog through the
 * StaticLoadingDialogFragment instance that StaticLoadingDialogFragment.getInstance() returns.
 */
package id.co.raltatec.android.sdk.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.R;
import id.co.raltatec.android.sdk.core.model.SAchievementList;
import id.co.raltatec.android.sdk.core.model.SLeaderboardList;
import id.co.raltatec.android.sdk.ui.component.MgRoundedDrawable;
import id.co.raltatec.android.sdk.ui.dialogfragment.StaticLoadingDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.StatusDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * General SDK utilities
 */
public final class SdkUtils {
	/**
	 * Tag passed to every NLog and Log call in this class, so its output can be filtered in
	 * logcat.
	 */
	private static final String KTag = "MGSDK.SdkUtils";

	private static final Class<?> mResourceClass = R.class;

	/**
	 * Each id is resolved from its resource name once, during class initialisation, and callers
	 * pass it to Context.getString; a renamed string resource is therefore only noticed where the
	 * id is used.
	 */
	public static final int msgWrongUsernameOrPassword     = ViewUtil.getStringId("mg_wrong_password");
	public static final int msgBlankUsernamePassword       = ViewUtil.getStringId("mg_blank_username_and_password");
	public static final int msgUsernameNotExist            = ViewUtil.getStringId("mg_username_not_exist");
	public static final int msgErrorServer                 = ViewUtil.getStringId("mg_error_from_server");
	public static final int msgConnectingToRaltatec       = ViewUtil.getStringId("mg_connecting_to_platform");
	public static final int msgConnecting                  = ViewUtil.getStringId("mg_connecting");
	public static final int msgUnknownProblem              = ViewUtil.getStringId("mg_unknown_problem");
	public static final int msgEmailAlreadyUsed            = ViewUtil.getStringId("mg_email_already_used");
	public static final int msgInvalidToken                = ViewUtil.getStringId("mg_invalid_token");
	public static final int msgNoServerAvailable           = ViewUtil.getStringId("mg_no_server_available");
	public static final int msgFailAccessServer            = ViewUtil.getStringId("mg_fail_access_server");
	public static final int msgExpiredToken                = ViewUtil.getStringId("mg_expired_token");
	public static final int msgServerNotSelected           = ViewUtil.getStringId("mg_server_not_selected");
	public static final int msgTransNotFound               = ViewUtil.getStringId("mg_trans_not_found");
	public static final int msgTransCancelled              = ViewUtil.getStringId("mg_trans_cancelled");
	public static final int msgTransInvalid                = ViewUtil.getStringId("mg_trans_invalid");
	public static final int msgTransVerifyFail             = ViewUtil.getStringId("mg_trans_verification_failed");
	public static final int msgCantExecTrans               = ViewUtil.getStringId("mg_cant_exec_trans");
	public static final int msgNoTopupOptions              = ViewUtil.getStringId("mg_no_topup_options");
	public static final int msgAppNoOpPerm                 = ViewUtil.getStringId("mg_app_no_op_perm");
	public static final int msgUnrecognizedResponse        = ViewUtil.getStringId("mg_unrecognized_response");
	public static final int msgConnectingToFb              = ViewUtil.getStringId("mg_connect_fb");
	public static final int msgConnectingToGoogle          = ViewUtil.getStringId("mg_connect_google");
	public static final int msgConnectingToLine            = ViewUtil.getStringId("mg_connect_line");
	public static final int msgFailConnectFb               = ViewUtil.getStringId("mg_facebook_connect_fail");
	public static final int msgFailConnectGoogle           = ViewUtil.getStringId("mg_google_connect_fail");
	public static final int msgFailConnectLine             = ViewUtil.getStringId("mg_line_connect_fail");
	public static final int msgMethodNotSupported          = ViewUtil.getStringId("mg_method_not_supported");
	public static final int msgLogoutConfirm               = ViewUtil.getStringId("mg_logout_confirm");
	public static final int msgUpdateRequired              = ViewUtil.getStringId("mg_update_required");
	public static final int msgUpdateAvailable             = ViewUtil.getStringId("mg_update_available");
	public static final int msgLaunchError                 = ViewUtil.getStringId("mg_topup_external_error");
	public static final int msgCancelUpdateVerifyId        = ViewUtil.getStringId("mg_cancel_update_credentials");
	public static final int msgProcessingPendingTxn        = ViewUtil.getStringId("mg_processing_pending_txn");
	public static final int msgTransactionFailedDefault    = ViewUtil.getStringId("mg_transaction_failed_default");
	public static final int msgTopupThankyou               = ViewUtil.getStringId("mg_topup_thankyou");
	public static final int msgEulaLink                    = ViewUtil.getStringId("mg_eula_link");
	public static final int msgRemoveAccount               = ViewUtil.getStringId("mg_remove_account");
	public static final int msgSendMail                    = ViewUtil.getStringId("mg_send_mail");
	public static final int msgCloseApplication            = ViewUtil.getStringId("mg_close_application");
	public static final int msgPermissionsNeeded           = ViewUtil.getStringId("mg_permissions_needed");
	public static final int msgRatingMessage               = ViewUtil.getStringId("mg_rating_message");
	public static final int msgRatingMessageFinish         = ViewUtil.getStringId("mg_rating_message_finish");
	public static final int msgRetryConnect                = ViewUtil.getStringId("mg_retry_connect");
	public static final int msgPasswordChanged             = ViewUtil.getStringId("mg_password_changed");
	public static final int msgWelcomeUsername             = ViewUtil.getStringId("mg_welcome_username");
	public static final int msgFbBindFailed                = ViewUtil.getStringId("mg_fb_bind_failed");
	public static final int msgSdkVersionId                = ViewUtil.getStringId("mg_sdk_version");
	public static final int msgGameVersionId               = ViewUtil.getStringId("mg_game_version");
	public static final int msgAskingStoragePermissions    = ViewUtil.getStringId("mg_asking_storage_permissions");
	public static final int msgAskingPhonePermissions      = ViewUtil.getStringId("mg_asking_phone_permissions");
	public static final int msgFailedToConnectPleaseTryAgain = ViewUtil.getStringId("mg_failed_to_connect_please_try_again");
	public static final int msgSignatureTimeout = ViewUtil.getStringId("mg_signature_timeout");
	public static final int msgAskingStoragePermissionsDenied = ViewUtil.getStringId("mg_asking_storage_permissions_denied");
	public static final int msgPhoneNumberRequired = ViewUtil.getStringId("mg_phone_number_required");
	public static final int msgAccountSuspended = ViewUtil.getStringId("mg_account_has_been_suspended");
	public static final int msgWebviewActionSmsOpenQuestion = ViewUtil.getStringId("mg_webview_action_sms_open_question");
	public static final int msgWebviewActionSmsFailedDefault = ViewUtil.getStringId("mg_webview_action_sms_failed_default");
	public static final int msgWebviewActionSmsFailed = ViewUtil.getStringId("mg_webview_action_sms_failed");

	// Status messages
	public static final int lblSuccessfulResetPassword    = ViewUtil.getStringId("label_successful_reset_password");
	/**
	 * Status label ids; lblInfo, lblWarning, lblError and lblOK feed the alert dialog built below.
	 */
	public static final int lblCantSaveLoginStatus        = ViewUtil.getStringId("label_cant_save_login_status");
	public static final int lblCantSaveLoginStatus2       = ViewUtil.getStringId("label_cant_save_login_status2");
	public static final int lblWaitThirdPartyStr          = ViewUtil.getStringId("label_waiting_third_party");
	public static final int lblTxnSuccessStr              = ViewUtil.getStringId("label_transaction_success");
	public static final int lblConnectionProblem          = ViewUtil.getStringId("label_problem_with_connection");
	public static final int lblCantReadMessage            = ViewUtil.getStringId("label_cant_read_a_message_from_server");
	public static final int lblPleaseEnterAnEmail         = ViewUtil.getStringId("label_please_enter_an_email");
	public static final int lblEmailIsNotValid            = ViewUtil.getStringId("label_email_is_not_valid");
	public static final int lblAllFieldsRequired          = ViewUtil.getStringId("label_all_fields_required");
	public static final int lblPasswordDoNotMatch         = ViewUtil.getStringId("label_password_do_not_match");
	public static final int lblUsernameAlreadyExist       = ViewUtil.getStringId("label_username_already_exist");
	public static final int lblUsernameOrPasswordTooShort = ViewUtil.getStringId("label_username_or_password_too_short");
	public static final int lblUsernameOrPasswordTooLong  = ViewUtil.getStringId("label_username_or_password_too_long");
	public static final int lblUsernameOrPasswordNotAllowed = ViewUtil.getStringId("label_username_or_password_not_allowed");
	public static final int lblInfo                       = ViewUtil.getStringId("label_info");
	public static final int lblWarning                    = ViewUtil.getStringId("label_warning");
	public static final int lblError                      = ViewUtil.getStringId("label_error");
	public static final int lblOK                         = ViewUtil.getStringId("action_ok");
	public static final int lblClose                      = ViewUtil.getStringId("action_close");
	public static final int lblPurchaseSuccess            = ViewUtil.getStringId("label_purchase_success");
	public static final int lblRaltatecLogin             = ViewUtil.getStringId("action_platform_login");
	public static final int lblRegisterAccount            = ViewUtil.getStringId("label_register_mg_account");
	public static final int lblUpdateVerify               = ViewUtil.getStringId("label_update_verify");
	public static final int lblUpdate                     = ViewUtil.getStringId("action_update");
	public static final int lblWelcomeFullname            = ViewUtil.getStringId("label_welcome_fullname");
	public static final int lblWelcomeUsername            = ViewUtil.getStringId("label_id");
	public static final int lblPlatformAccount            = ViewUtil.getStringId("label_my_account");
	public static final int lblNeedTopupVerification      = ViewUtil.getStringId("label_need_topup_verification");
	public static final int lblSigninGPGS                 = ViewUtil.getStringId("label_signin_gpgs");
	public static final int lblSignoutGPGS                = ViewUtil.getStringId("label_signout_gpgs");

	// Misc action messages
	public static final int actLogin                      = ViewUtil.getStringId("action_login");
	public static final int actContinue                   = ViewUtil.getStringId("action_continue");
	public static final int actSettings                   = ViewUtil.getStringId("action_settings");

	// Relogin
	public static final int mgReloginConfirm              = ViewUtil.getStringId("mg_relogin_confirm");

	/**
	 * Drawables
	 */
	public static final int pbWebViewProgressbarId = ViewUtil.getDrawableId("pb_webview_progress_bar");
	/**
	 * Decoded in showToast and wrapped in a rounded drawable to form the toast background.
	 */
	public static final int imgBgDialog = ViewUtil.getDrawableId("bg_dialog");
	public static final int bgDrawerShadowId = ViewUtil.getDrawableId("drawer_shadow");

	/**
	 * View Id's
	 */
	private static final int mLlToastBackground  = ViewUtil.getId("llToastBackground");
	/**
	 * Ids of the views inside the toast_welcome layout that showToast looks up and fills in.
	 */
	private static final int mImgToastPlatform  = ViewUtil.getId("imgToastPlatform");
	private static final int mTxtToastWelcome  = ViewUtil.getId("txtToastWelcome");

	/**
	 * Achievement Key
	 */

	public static final int mgGpgsAchievementLevel = ViewUtil.getStringId("mg_gpgs_achievement_level");
	public static final int mgGpgsAchievementVip = ViewUtil.getStringId("mg_gpgs_achievement_vip");

	public static final int mgGpgsLeaderboard = ViewUtil.getStringId("mg_gpgs_leaderboard");
	
	/**
	 * Alert Dialog
	 */

	public enum AlertType {
		/**
		 * Selects the title of the dialog built by displayAlertDialog.
		 */
		INFO,
		WARNING,
		ERROR
	}

	/**
	 * INFO shares the default branch, so any constant without its own case gets the Info title; a
	 * null aAlertType throws NullPointerException at the switch.
	 */
	private static String getAlertDialogTitle(Activity aActivity, AlertType aAlertType) {
		switch (aAlertType) {
		case WARNING:
			return aActivity.getString(lblWarning);
		case ERROR:
			return aActivity.getString(lblError);
		case INFO:
		default:
			return aActivity.getString(lblInfo);
		}
	}

	/**
	 * Builds a dialog with one neutral OK button, so there is no separate cancel action. Unlike
	 * showStatusDialog, it calls show() directly without posting to the UI thread.
	 */
	public static void displayAlertDialog(final Activity aActivity, AlertType aAlertType, String aMessage, final boolean aExitActivityOnOK) {
		String title = getAlertDialogTitle(aActivity, aAlertType);
		String okLabel = aActivity.getString(lblOK);

		final AlertDialog dialog = new AlertDialog.Builder(aActivity).create();
		dialog.setTitle(title);
		dialog.setMessage(aMessage);
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, okLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed before the optional finish(), so it is closed before the
				// activity is torn down.
				dialog.dismiss();
				if(aExitActivityOnOK) {
					aActivity.finish();
				}
			}
		});
		dialog.show();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void showStatusDialog(final Activity aActivity, final String aMessage, final boolean aExitActivityWhenClicked) {
		try {
			aActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						StatusDialogFragment dialogFragment = StatusDialogFragment.newInstance(aActivity, aMessage, aExitActivityWhenClicked);
						dialogFragment.showDialog(aActivity.getFragmentManager());
						// Returning here skips the fallback toast; that toast runs only when
						// creating or showing the fragment threw.
						return;
					} catch (Exception e) {

						NLog.e(KTag, e.getMessage());

					}
					showBelowToast(aActivity, aMessage);
				}
			});
			// Exceptions thrown later inside the Runnable happen on the UI thread and are not
			// caught by this try, which only guards the call to runOnUiThread.
			return;
		} catch (NoSuchMethodError e) {

			NLog.e(KTag, "API Below 17 error. aActivity.isDestroyed() could not be called");

		} catch (Exception e) {

			NLog.e(KTag, e.getMessage());

		}
		showBelowToast(aActivity, aMessage);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void showStatusDialog(final Activity aActivity, final String aMessage, final boolean aExitActivityWhenClicked, final boolean aShowContactSupport) {
		try {
			aActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						StatusDialogFragment dialogFragment = StatusDialogFragment
								.newInstance(aActivity, aMessage, true, aExitActivityWhenClicked, aShowContactSupport);
						dialogFragment.showDialog(aActivity.getFragmentManager());
						return;
					} catch (Exception e) {

						NLog.e(KTag, e.getMessage());

					}
					showBelowToast(aActivity, aMessage);
				}
			});
			return;
		} catch (NoSuchMethodError e) {

			NLog.e(KTag, "API Below 17 error. aActivity.isDestroyed() could not be called");

		} catch (Exception e) {

			NLog.e(KTag, e.getMessage());

		}
		showBelowToast(aActivity, aMessage);
	}

	/**
	 * Returns null when the response can be used, otherwise a localised "failed to connect"
	 * message. Only a negative status code or null content is rejected. For example, -1 gives the
	 * message, 200 with null content gives the message, and 500 with a body gives null, so HTTP
	 * error codes are left to the caller.
	 */
	public static String validateResponse(Context aContext, int aStatusCode, byte[] aContent) {
		String message = null;
		if (aStatusCode < 0) {
			NLog.e(KTag, "Invalid HTTP status code: " + aStatusCode);
			message = aContext.getString(msgFailedToConnectPleaseTryAgain);
		} else if (aContent == null) {
			NLog.e(KTag, "HTTP response content is empty");
			message = aContext.getString(msgFailedToConnectPleaseTryAgain);
		} else {
			// The body is turned into a String with the platform default charset just for the
			// debug log.
			NLog.d(KTag, "Response body: " + new String(aContent));
		}
		return message;
	}

	/**
	 * Check if a given permission is granted or not.
	 * @param aContext           The context.
	 * @param aPermission  A permission.
	 * @return                     True if the permission is granted.
     */
	public static boolean isPermissionGranted(Context aContext, String aPermission) {
		// The permission is checked twice, once for this log line and once for the result.
		NLog.d(KTag, "permission "+ aPermission + " is " + (PermissionChecker.checkSelfPermission(aContext, aPermission) == PermissionChecker.PERMISSION_GRANTED ? "granted" : "denied"));
		return PermissionChecker.checkSelfPermission(aContext, aPermission) == PermissionChecker.PERMISSION_GRANTED;
	}

	/**
	 * Open application details settings screen.
	 * @param aActivity    The current activity.
	 * @param aRequestCode The request code.
     */
	public static void openApplicationDetails(Activity aActivity, int aRequestCode) {
		// Build the details intent
		Intent intent = new Intent();
		final String ANDROID_SETTINGS_PACKAGE = "com.android.settings";
		final String ANDROID_SETTINGS_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";

		int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {

			// For API 9 (Gingerbread) and of course above
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", aActivity.getPackageName(), null);
			intent.setData(uri);

		} else {

			// For API 8 (Froyo) and below
			final String APP_PKG_NAME_22 = "pkg";
			final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
			// The extra key differs by release: "pkg" is used on API 8 (Froyo), and the longer key
			// on API 7 and earlier.
			String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO) ? APP_PKG_NAME_22 : APP_PKG_NAME_21;
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName(ANDROID_SETTINGS_PACKAGE, ANDROID_SETTINGS_DETAILS_CLASS_NAME);
			intent.putExtra(appPkgName, aActivity.getPackageName());

		}

		// Launch open application details settings screen
		aActivity.startActivityForResult(intent, aRequestCode);
	}

	/**
	 * Convert Drawable to Bitmap
	 * @param aDrawable Drawable to be converted to bitmap
	 * @return          Bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable aDrawable) {
		if (aDrawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) aDrawable;
			if(bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		Bitmap bitmap;
		// Drawables without an intrinsic size report a non-positive width or height, for example
		// -1. A 1x1 bitmap is used then, because createBitmap rejects sizes of zero or less.
		if(aDrawable.getIntrinsicWidth() <= 0 || aDrawable.getIntrinsicHeight() <= 0) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
		} else {
			bitmap = Bitmap.createBitmap(aDrawable.getIntrinsicWidth(), aDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		// setBounds changes the drawable's own bounds, and they stay changed after this method
		// returns.
		aDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		aDrawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Returns KErrNotFound for a null bitmap, otherwise whatever NFileUtils reports for the write.
	 * PNG is lossless, so the quality value 100 has no effect on the output.
	 */
	public static TError saveImageToInternal(Context aContext, Bitmap aBitmap, String aFileName) {
		if (aBitmap == null) {
			return TError.KErrNotFound;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		aBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		// Counterpart of getImageBitmapFromFile, which reads the same file name back.
		return NFileUtils.SaveByteArrayToInternal(aContext, stream.toByteArray(), aFileName);
	}

	/**
	 * Returns null when NFileUtils yields no bytes. BitmapFactory also returns null when the bytes
	 * cannot be decoded, so callers must handle null in both cases.
	 */
	public static Bitmap getImageBitmapFromFile(Context aContext, String aFileName) {
		byte[] bytes = NFileUtils.LoadByteArrayFromInternal(aContext, aFileName);
		if (bytes == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * Draws a rounded rectangle the size of the input, filled through a BitmapShader of it, so the
	 * corners outside the radius stay transparent in a new bitmap. The input is not modified.
	 * pixels is used as both the x and y corner radius, for example 15 rounds each corner by 15
	 * px.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap input, int pixels) {
		Bitmap rounded = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rounded);

		final RectF rectF = new RectF(0, 0, input.getWidth(), input.getHeight());
		final float roundPx = pixels;

		BitmapShader shader;
		// The rectangle is exactly the input's size, so the CLAMP tile mode never has to extend
		// edge pixels.
		shader = new BitmapShader(input, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);

		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		return rounded;
	}

	public static boolean isFileExist(Context aContext, String aFileName) {
		return NFileUtils.IsExist(aContext, aFileName);
	}

	public static String getFileNameFromUrl(String aUrl) {
		int startIndex = aUrl.lastIndexOf("/") + 1;
		// A dot before the last slash (e.g. in the host) is not an extension
		int dotIndex = aUrl.lastIndexOf(".");
		int endIndex = dotIndex < startIndex ? aUrl.length() : dotIndex;
		return aUrl.substring(startIndex, endIndex);
	}



	/**
	 * Inflates the toast_welcome layout and fills its background, icon and text. The application
	 * context is used for inflation, resources and the Toast, so the toast is not tied to the
	 * calling activity. aDuration goes straight to setDuration and is expected to be
	 * Toast.LENGTH_SHORT or LENGTH_LONG.
	 */
	public static void showToast(Context aContext, int aGravity, String aMessage, int aDuration) {

		Context context = aContext.getApplicationContext();
		int toastLayoutId = ViewUtil.getLayoutId(aContext, "toast_welcome");
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(toastLayoutId, null);
		LinearLayout toastBackground = (LinearLayout) layout.findViewById(mLlToastBackground);
		TextView toastMessage = (TextView) layout.findViewById(mTxtToastWelcome);
		ImageView toastIcon = (ImageView) layout.findViewById(mImgToastPlatform);

		// The background is the bg_dialog image drawn with a corner radius of 15.
		toastBackground.setBackground(new MgRoundedDrawable(BitmapFactory.decodeResource(context.getResources(), imgBgDialog), 15.0f));
		toastMessage.setText(aMessage);

		// The icon name is built from the platform key; for a key "x" it looks up the drawable
		// "ic_icon_x_color", so each platform key needs a matching drawable.
		int iconDrawableId = ViewUtil.getDrawableId(String.format("ic_icon_%s_color", ManifestData.getPlatform(context).getKey()));
		toastIcon.setImageDrawable(context.getResources().getDrawable(iconDrawableId));

		Toast toast = new Toast(context.getApplicationContext());
		// The toast sits 10 px away from the top or bottom edge chosen by aGravity, with no
		// horizontal offset.
		toast.setGravity(aGravity, 0, 10);
		toast.setDuration(aDuration);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * The top and bottom wrappers fix the gravity, and the two-argument forms default to
	 * Toast.LENGTH_SHORT.
	 */
	public static void showTopToast(Context aContext, String aMessage) {
		showToast(aContext, Gravity.TOP, aMessage, Toast.LENGTH_SHORT);
	}

	public static void showTopToast(Context aContext, String aMessage, int aDuration) {
		showToast(aContext, Gravity.TOP, aMessage, aDuration);
	}

	public static void showBelowToast(Context aContext, String aMessage) {
		showToast(aContext, Gravity.BOTTOM, aMessage, Toast.LENGTH_SHORT);
	}

	public static void showBelowToast(Context aContext, String aMessage, int aDuration) {
		showToast(aContext, Gravity.BOTTOM, aMessage, aDuration);
	}

	/**
	 * Show loading dialog.
	 * If another loading dialog is showing and aInterruptIfExists is false, nothing is shown.
	 * @param aActivity an activity instance
	 * @param aMessage Message to be displayed
	 * @param aInterruptIfExists whether a showing loading dialog is replaced
	 * @return KErrInUse if another loading dialog is kept, KErrNone otherwise
	 */
	private static TError showLoadingDialogPrivate(Activity aActivity, String aMessage, boolean aInterruptIfExists) {

		NLog.d(KTag, "showLoadingDialogPrivate()");
		StaticLoadingDialogFragment loadingDialog = StaticLoadingDialogFragment.getInstance();
		if (loadingDialog != null) {
			NLog.d(KTag, "loadingDialog != null");
			if (loadingDialog.getDialog() != null) {
				NLog.d(KTag, "loadingDialog.getDialog() != null");
				if (loadingDialog.getDialog().isShowing() && aInterruptIfExists == false) {
					NLog.d(KTag, "loadingDialog.getDialog().isShowing() && aInterruptIfExists == false");
					return TError.KErrInUse;
				}
				else if (loadingDialog.getDialog().isShowing() && aInterruptIfExists == true) {
					NLog.d(KTag, "loadingDialog.getDialog().isShowing() && aInterruptIfExists == true");
					// dismissAllowingStateLoss lets the dismiss go through even after the activity
					// has saved its state, at the cost of that change not being restored.
					loadingDialog.dismissAllowingStateLoss();
				}
				else {
					NLog.d(KTag, "something else");
					loadingDialog.dismissAllowingStateLoss();
				}
			}
		}

		loadingDialog = StaticLoadingDialogFragment.getInstance(aActivity, aMessage);
		loadingDialog.setInterruptIfExist(aInterruptIfExists);
		// The fragment is attached through the activity's framework FragmentManager, which is also
		// the one hideLoadingDialogPrivate removes it from.
		loadingDialog.showDialog(aActivity.getFragmentManager());

		return TError.KErrNone;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void showLoadingDialog(final Activity aActivity, final String aMessage, final boolean aInterruptIfExists) {

		try {
			aActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showLoadingDialogPrivate(aActivity, aMessage, aInterruptIfExists);
				}
			});
			return;
		} catch (NoSuchMethodError e) {

			NLog.e(KTag, "API Below 17 error. aActivity.isDestroyed() could not be called");

		} catch (Exception e) {

			NLog.e(KTag, e.getMessage());

		}
		showBelowToast(aActivity, aMessage);

	}

	/**
	 * The connecting message is formatted with getPlatformName, so a platform without a name
	 * yields a message with "server" in it.
	 */
	public static void showConnectingToPlatformDialog(Activity aActivity, boolean aInterruptIfExists) {
		Context context = aActivity;
		String platformName = getPlatformName(context);
		showLoadingDialog(aActivity, String.format(aActivity.getString(msgConnectingToRaltatec), platformName), aInterruptIfExists);
	}

	/**
	 * Removes the current instance with commitAllowingStateLoss, so it also works after
	 * onSaveInstanceState. Any exception is swallowed without logging, and nothing happens when no
	 * instance exists.
	 */
	private static void hideLoadingDialogPrivate(Activity aActivity) {

		NLog.d(KTag, "hideLoadingDialogPrivate()");

		StaticLoadingDialogFragment loadingDialog = StaticLoadingDialogFragment.getInstance();

		if (loadingDialog != null) {
			try {
				aActivity.getFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
				return;
			} catch (Exception e) {

			}
		}

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void hideLoadingDialog(final Activity aActivity) {

		try {
			aActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					hideLoadingDialogPrivate(aActivity);
				}
			});

		} catch (NoSuchMethodError e) {

			NLog.e(KTag, "API Below 17 error. aActivity.isDestroyed() could not be called");

		} catch (Exception e) {

			NLog.e(KTag, e.getMessage());

		}

	}
	/**
	 * Reads the string resource aId and parses it with Gson into an SAchievementList. Malformed
	 * JSON is logged and yields null, so callers must handle null. An id that does not exist makes
	 * getString throw Resources.NotFoundException, which is not caught here.
	 */
	public static SAchievementList getAchievements( Context aContext, int aId) {

		// load achievement list from resource
		Gson gson = new Gson();
		String json =  aContext.getString(aId);
		if (json != "")
		{
			NLog.d(KTag,"json: "+json);
			SAchievementList achievementList;
			try{
				achievementList = gson.fromJson(json,SAchievementList.class);
			} catch ( JsonSyntaxException e){
				achievementList = null;
				NLog.d(KTag, "Failed to Read json for List Achievements");
			}

			return  achievementList;

		}
		return null;

	}

	/**
	 * Same flow as getAchievements, parsing the string resource into an SLeaderboardList and
	 * returning null on a JsonSyntaxException.
	 */
	public static SLeaderboardList getLeaderboards( Context aContext, int aId) {

		// load leaderboard list from resource
		Gson gson = new Gson();
		String json =  aContext.getString(aId);
		if (json != "")
		{
			NLog.d(KTag,"json: "+json);
			SLeaderboardList leaderboardList;
			try{
				leaderboardList = gson.fromJson(json,SLeaderboardList.class);
			} catch ( JsonSyntaxException e){
				leaderboardList = null;
				NLog.d(KTag, "Failed to Read json for List Leaderboards");
			}

			return  leaderboardList;

		}
		return null;

	}

	/**
	 * Falls back to the literal "server" when the platform name is null or empty; that text
	 * appears in the connecting message.
	 */
	public static String getPlatformName(Context aContext) {
		String platformName = ManifestData.getPlatform(aContext).getName();

		return platformName == null || platformName.isEmpty() ? "server" : platformName;
	}

	/**
	 *  Get query parameter from string.
	 * @param url       URL to find query parameter from.
	 * @param parameter The parameter to be found out.
     * @return The parameter value or null if it does'nt exist.
     */
 	public static String getQueryParameter(String url, String parameter) {

		// A null url returns null before the parameter is decoded.
		if (url == null) {
			return null;
		}

		String encodedName;
		try {
			// Only the parameter is URL-decoded, with UTF-8, while the url text is compared raw.
			// For example, a parameter "a+b" is searched for as "a b".
			encodedName = URLDecoder.decode(parameter, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d(KTag, "getQueryParameter:UnsupportedEncodingException");
			return null;
		}
		final int encodedNameLength = encodedName.length();
		final int len = url.length();
		int i = 0;
		// Segments are cut only at '&', starting at index 0, and '?' gets no special handling. For
		// "x?a=1&b=2" the first name compared is "x?a", and asking for "b" moves i to 6 and
		// returns "2".
		while (true) {
			int nextAmpersand = url.indexOf('&', i);
			int encodedCursor;
			if (nextAmpersand != -1) {
				encodedCursor = nextAmpersand;
			} else {
				encodedCursor = len;
			}
			int valueSeparator = url.indexOf('=', i);
			// When no '=' falls before the segment end, the whole segment is the name and there is
			// no value.
			if (valueSeparator > encodedCursor || valueSeparator == -1) {
				valueSeparator = encodedCursor;
			}
			if (valueSeparator - i == encodedNameLength && url.regionMatches(i, encodedName, 0, encodedNameLength)) {
				// A bare name such as "flag" in "flag&x=1" returns "", which callers can tell
				// apart from null for a missing name.
				if (encodedCursor == valueSeparator) {
					return "";
				}
				else {
					// Note that value should not be unescaped
					return url.substring(valueSeparator + 1, encodedCursor);
				}
			}
			// Nothing found
			if (nextAmpersand == -1) {
				return null;
			}
			// Continue just past the '&'; the loop ends once the last segment has been checked.
			i = nextAmpersand + 1;
		}
	}

	/**
	 * Download and decode a bitmap from a URL.
	 * @param src URL of the image
	 * @return The decoded bitmap, or null on an I/O error
	 */
	public static Bitmap getBitmapFromURL(String src) {
		NLog.d(KTag, "getBitmapFromURL: " + src);
		try {
			// The connection is made and read on the calling thread, which blocks until the
			// download ends. decodeStream returns null when the data is not an image, so null does
			// not always mean an IOException.
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			return BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			NLog.e(KTag, e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Opens an SMS app through ACTION_SENDTO with an smsto: URI, and the message is prefilled
	 * through the sms_body extra. startActivity throws ActivityNotFoundException when no installed
	 * app handles the intent.
	 */
	public static void composeSmsMessage(Activity aActivity, String number, String message) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		intent.putExtra("sms_body", message);
		aActivity.startActivity(intent);
	}
}
