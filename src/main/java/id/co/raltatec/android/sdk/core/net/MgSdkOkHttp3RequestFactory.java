/*
 * Builds and sends the SDK's HTTP calls to its game backend over OkHttp, and hands each result to
 * a MOkHttpListener, normally on the main thread. A singleton is created once from the application
 * context, and initApiAddress then derives every endpoint from the API address in the manifest.
 * Each public method fills an insertion-ordered LinkedHashMap and passes it through signParams,
 * which adds app_id, timestamp and a sign hashed by NCryptoUtils.Md5. The map is then sent as a
 * form POST or a query-string GET through okHttp, or returned inside a URL for a web view. Every
 * request carries headers rebuilt per call from app, device and SharedPreferencesManager data, and
 * uses a client derived from one shared OkHttpClient, with longer timeouts for express top-up.
 */
package id.co.raltatec.android.sdk.core.net;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import id.co.raltatec.android.common.NAppUtils;
import id.co.raltatec.android.common.NCryptoUtils;
import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.NNetUtils;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SupportedPlatforms;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SUpdateInformation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Public request methods never block on the network. Each returns the enqueued Call, or null when
 * the request could not be built. When a listener is given, the outcome reaches it as a status
 * code and body bytes, with -1 meaning no usable HTTP response was obtained.
 */
public class MgSdkOkHttp3RequestFactory {

    /**
     * Application context.
     */
    private final
    Context mContext;

    /**
     * Class tag for log.
     */
    private static final String KTag = "MGSDK.MgSdkOkHttp3Request";

    /**
     * Request timeout.
     */
    private static final int KConnectionTimeout = 15000;
    /**
     * Defaults used by getClient, in milliseconds: 15 s to connect (the field above), 20 s to read
     * and 10 s to write.
     */
    private static final int KReadTimeout = 20000;
    private static final int KWriteTimeout = 10000;
    /**
     * Used only by getBillingClient. The 120000 ms read timeout lets an express top-up wait two
     * minutes for the server, six times the normal 20 s.
     */
    private static final int KBillingConnectionTimeout = 20000;
    private static final int KBillingReadTimeout = 120000;
    private static final int KBillingWriteTimeout = 10000;

    /**
     * Request headers.
     */
    private static final String KContentTypeHeader = "Content-Type";
    /**
     * Every request declares this form-encoded content type, GET included, matching the FormBody
     * built for POST bodies.
     */
    private static final String KContentTypeValue = "application/x-www-form-urlencoded";
    private static final String KCacheControl = "Cache-Control";
    private static final String KAuthorizationHeaderName = "Authorization";
    private static final String KVersionHeaderName = "MGSDK-Version";
    /**
     * Holds seventeen placeholders that constructVersionHeader fills by position. Only versionCode
     * is %d, so the second argument must be an integer. Adding or reordering a key means changing
     * the argument list in step; otherwise String.format throws and the header becomes null.
     */
    private static final String KVersionHeaderTemplate = "versionName=%s; versionCode=%d; pid=%s; gver=%s; gverid=%s; loc=%s; did=%s; dmid=%s; dbid=%s; dpid=%s; osv=%s; osvid=%s; uid=%s; svr=%s; tim=%s; installId=%s; advid=%s";
    /**
     * Both analytics headers are filled from RaltatecAndroidSdk.getEvents() on every request, and
     * become an empty string when that source returns null.
     */
    private static final String KAnalyticsAuthHeaderName = "Analytics-Auth";
    private static final String KAnalyticsUserHeaderName = "Analytics-User";

    /**
     * Apis.
     */
    private String KHost = "https://api.gamesdk.example/v1";
    /**
     * These endpoint fields stay null until initApiAddress runs from getInstance. Each one is the
     * host followed by a fixed path.
     */
    private String KMgTokenAuthenticationUrl;
    private String KMgMemberProfileUrl;
    private String KMgAuthenticationUrl;
    private String KFbAuthenticationUrl;
    private String KGpAuthenticationUrl;
    private String KLineAuthenticationUrl;
    private String KRegistrationUrl;
    private String KPasswordResetRequestUrl;
    private String KServerListUrl;
    private String KServerSelectionUrl;
    private String KClientUpdateCheckUrl;
    private String KMgInitSdkRequestUrl;
    private String KMgInstallGameRequestUrl;
    private String KMgNotifyRewardRequestUrl;
    private String KMgCheckRewardAvailableRequestUrl;
    private String KMgNotifyRewardSuccessRequestUrl;
    private String KTopupInitiationRequestUrl;
    private String KExpressTopupRequestUrl;
    private String KBillingRatesRequestUrl;
    private String KTopupOtherWebUrl;
    private String KUpdateCredentialsUrl;
    private String KGetSecretQuestionUrl;
    private String KMgEULAUrl;
    private String KMgAppInvitesInitUrl;
    private String KMgAppInvitesExecuteUrl;
    private String KMgContactSupportUrl;
    private String KMgTopupHistoryUrl;
    private String KMgBindFacebookUrl;
    private String KMgBindAccountKitUrl;
    private String KMgUpdatePushTokenUrl;
    private String KMgFetchSupportedChannelUrl;
    private String KAkAuthenticationUrl;
    private String KSupportedDialingCodeRequestUrl;
    private String KCashOutOperatorRequestUrl;
    private String KExecuteCashOutRequestUrl;

    /**
     * Created on the first getInstance call and never replaced, so the API host read at that
     * moment applies for the life of the process.
     */
    private static MgSdkOkHttp3RequestFactory mInstance;

    /**
     * Base client whose newBuilder copies share its connection pool and dispatcher. The
     * per-request clients from getClient and getBillingClient therefore reuse its connections and
     * threads.
     */
    private OkHttpClient mOkHttpClient;
    /**
     * Chooses in okHttp between a form-body POST and a request with no body. GET is the
     * Request.Builder default, so it needs no explicit call.
     */
    private enum HttpMethod {GET, POST}

    /**
     * Okhttp listener.
     */
    public interface MOkHttpListener {
        /**
         * statusCode is the HTTP code of any response, error codes included, or -1 with a single
         * zero byte when the call failed or the body could not be read. Callback paths invoke this
         * on the main thread, while the exception path in okHttp invokes it on the caller's
         * thread.
         */
        void OnOkComplete(int statusCode, byte[] resBytes);
    } /* [end] MOkHttpListener() */


    /**
     * Private constructor.
     * @param context
     */
    private MgSdkOkHttp3RequestFactory(Context context) {
        // Keeps the application context rather than the one passed in, so the long-lived singleton
        // does not hold an Activity.
        this.mContext = context.getApplicationContext();
        mOkHttpClient = new OkHttpClient();
    } /* [end] MgSdkOkHttp3RequestFactory() */


    /**
     * Gets singleton instance.
     *
     * @param context
     * @return MgSdkOkHttp3RequestFactory
     */
    public static MgSdkOkHttp3RequestFactory getInstance(Context context) {
        // Only the first call builds the instance and reads the API address; later calls ignore
        // their context argument.
        if (mInstance == null) {
            mInstance = new MgSdkOkHttp3RequestFactory(context);

            // Must run before any request method, because each method reads its URL field directly
            // and would otherwise send to a null URL.
            mInstance.initApiAddress(ManifestData.getApiAddress(context));
        }
        return mInstance;
    } /* [end] getInstance() */

    private void initApiAddress(String apiHost) {
        // Every URL is the host string plus a fixed path. For example, a host "h" gives
        // "h/member/auth" for password login. A host ending in "/" would therefore produce paths
        // with a double slash.
        KHost = apiHost;
        KMgTokenAuthenticationUrl = KHost + "/member";
        KMgMemberProfileUrl = KHost + "/member/profile";
        KMgAuthenticationUrl = KHost + "/member/auth";
        KFbAuthenticationUrl = KHost + "/member/facebook";
        KGpAuthenticationUrl = KHost + "/member/googleplus";
        KAkAuthenticationUrl = KHost + "/member/fbAccountKit";
        KRegistrationUrl = KHost + "/member/register";
        KPasswordResetRequestUrl = KHost + "/member/forgotpassword";
        KUpdateCredentialsUrl = KHost + "/member/credentials/update";
        KGetSecretQuestionUrl = KHost + "/member/getSecretQuestion";
        KMgContactSupportUrl = KHost + "/member/support";
        KMgTopupHistoryUrl = KHost + "/member/topupHistory";
        KMgBindFacebookUrl = KHost + "/member/bindFacebook";
        KMgBindAccountKitUrl = KHost + "/member/bindFbAccountKit";
        KMgAppInvitesInitUrl = KHost + "/member/invite/init";
        KMgAppInvitesExecuteUrl = KHost + "/member/invite/execute";
        KMgUpdatePushTokenUrl = KHost + "/member/update/pushToken";

        // Game-session endpoints: server list, server login, client update check, SDK init,
        // install tracking and the reward calls.
        KServerListUrl = KHost + "/game/server/list";
        KServerSelectionUrl = KHost + "/game/server/login";
        KClientUpdateCheckUrl = KHost + "/game/client/update";
        KMgInitSdkRequestUrl = KHost + "/game/init";
        KMgInstallGameRequestUrl = KHost + "/game/install";
        KMgNotifyRewardRequestUrl = KHost + "/game/reward";
        KMgCheckRewardAvailableRequestUrl = KHost + "/game/checkReward";
        KMgNotifyRewardSuccessRequestUrl = KHost + "/game/checkReward/success";

        // Billing endpoints. Of these, only KExpressTopupRequestUrl gets the longer billing
        // timeouts in okHttp.
        KTopupInitiationRequestUrl = KHost + "/billing/topup/init";
        KExpressTopupRequestUrl = KHost + "/billing/topup/express";
        KBillingRatesRequestUrl = KHost + "/billing/rates";
        KTopupOtherWebUrl = KHost + "/billing/product/other";
        KMgFetchSupportedChannelUrl = KHost + "/billing/product/channels";

        // Cash-out endpoints. KCashOutOperatorRequestUrl is used by both postCashOutOperatorPckg
        // and postCheckCashOutRatePckg.
        KSupportedDialingCodeRequestUrl = KHost + "/cashout/countrycodes";
        KCashOutOperatorRequestUrl = KHost + "/cashout/operators";
        KExecuteCashOutRequestUrl = KHost + "/cashout/execute";

        KLineAuthenticationUrl = KHost + "/member/line";

        KMgEULAUrl = KHost + "/game/eula";
    }


    /**
     * Construct version header.
     *
     * @return
     */
    private String constructVersionHeader() {
        // All values are gathered inside one try. Any failure in preferences, package lookup,
        // reflection or formatting therefore yields a null header instead of an exception.
        try {
            SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance(mContext);

            String versionName = NAppUtils.GetVersionName(mContext);
            int versionCode = NAppUtils.GetVersionCode(mContext);
            String productId = Long.toString(ManifestData.getProductId(mContext));
            String country = Locale.getDefault().getCountry();
            String deviceManufacturer = android.os.Build.MANUFACTURER;
            String deviceModel = Build.MODEL;
            String deviceBrandId = Build.BRAND;
            String deviceProduct = Build.PRODUCT;
            // Takes the name of the field at index SDK_INT in the reflected VERSION_CODES field
            // array. An index at or beyond the array length throws, and the whole header becomes
            // null.
            String osVersion = Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName();
            String osVersionId = String.valueOf(Build.VERSION.SDK_INT);
            // Last user and server ids are read from saved preferences, so they reflect whatever
            // an earlier login stored.
            String lastUserId = Long.toString(sharedPreferencesManager.loadLastUserId());
            String lastServerId = Long.toString(sharedPreferencesManager.loadLastServerId());
            // Divides by 1000 and rounds to the nearest whole number: 1499 gives "1" and 1500
            // gives "2". signParams derives its timestamp the same way.
            String deviceTime = String.valueOf(Math.round(NDateTimeUtils.GetCurrentDateTime() / 1000.0));
            String installId = sharedPreferencesManager.loadInstallId();
            String advertisingId = sharedPreferencesManager.loadAdvertisingId();

            // The first two arguments are fixed literals for versionName and versionCode. The
            // app's own version name and code from NAppUtils fill gver and gverid, and the
            // remaining arguments follow the template order exactly.
            String versionHeader = String.format(KVersionHeaderTemplate,
                    "3.2.1",
                    101,
                    productId,
                    versionName,
                    versionCode,
                    country,
                    deviceModel,
                    deviceManufacturer,
                    deviceBrandId,
                    deviceProduct,
                    osVersion,
                    osVersionId,
                    lastUserId,
                    lastServerId,
                    deviceTime,
                    installId,
                    advertisingId);
            // Logs the full header, device and advertising identifiers included.
            NLog.d(KTag, "version: " + versionHeader);

            return versionHeader;
        } catch (Exception e) {
            NLog.e(KTag, "Failed to extract version from manifest.", e);
        }
        // Reached only after an exception; getHeaders then uses this null as the header value.
        return null;
    } /* [end] constructVersionHeader() */


    /**
     * Prepare headers for OkHttp request.
     *
     * @return
     */
    private Headers getHeaders() {
        // Rebuilt for each request so that tim and the saved ids are current for every call.
        String versionHeader = constructVersionHeader();
        // The analytics auth value is percent-decoded for the header below, whereas
        // postTopupInitiationRequestPckg sends the same value undecoded as a form field.
        String analyticsHeader = RaltatecAndroidSdk.getEvents().getAnalyticsAuthHeader();
        String userParam = RaltatecAndroidSdk.getEvents().getAnalyticsUserParameter();

        // Each name is added once. The version string serves as both the MGSDK-Version and the
        // Authorization value. Cache-Control no-cache works together with FORCE_NETWORK in okHttp
        // to keep responses out of any cache.
        return new Headers.Builder()
                .add(KContentTypeHeader, KContentTypeValue)
                .add(KVersionHeaderName, versionHeader)
                .add(KAnalyticsAuthHeaderName, analyticsHeader == null ? "" : URLDecoder.decode(analyticsHeader))
                .add(KAnalyticsUserHeaderName, userParam == null ? "" : userParam)
                .add(KCacheControl, "no-cache")
                .add(KAuthorizationHeaderName, versionHeader)
                .build();
    } /* [end] getHeaders() */


    /**
     * Prepare OkHttp3 client.
     *
     * @return
     */
    private OkHttpClient getClient() {
        // Derives a fresh client from the shared one on every call. The cache is set to null so
        // responses are never stored or reused.
        NLog.d(KTag,"set connection timeout: " + KConnectionTimeout + "ms");
        return mOkHttpClient.newBuilder()
                .connectTimeout(KConnectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(KReadTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(KWriteTimeout, TimeUnit.MILLISECONDS)
                .cache(null)
                .build();
    } /* [end] getClient() */


    /**
     * Prepare OkHttp3 client for Billing API's. Different timeout value set
     * for Billing API's.
     *
     * @return
     */
    private OkHttpClient getBillingClient() {
        // Same derivation as getClient, but with the billing connect, read and write timeouts.
        NLog.d(KTag,"set connection timeout: " + KConnectionTimeout + "ms");
        return mOkHttpClient.newBuilder()
                .connectTimeout(KBillingConnectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(KBillingReadTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(KBillingWriteTimeout, TimeUnit.MILLISECONDS)
                .cache(null)
                .build();
    } /* [end] getBillingClient() */


    /**
     * Core method for getting or posting Okhttp.
     *
     * @param method
     * @param url
     * @param listener
     * @return
     */
    private Call okHttp(final HttpMethod method, final String url, String ip, Map<String, String> additionalHeaders, final MOkHttpListener listener) {
        // Forwards with null params, so only GET goes through this overload, and any query string
        // must already be part of url. A POST here would fail in the body loop and be reported as
        // -1.
        return okHttp(method, url, null, ip, additionalHeaders, listener);
    } /* [end] okHttp() */

    /**
     * Builds, sends and dispatches one request. Any exception while building is caught, including
     * a null params map on POST. It is reported to the listener immediately on the calling thread
     * with -1, and null is returned.
     */
    private Call okHttp(final HttpMethod method, final String url, Map<String, String> params, String ip, Map<String, String> additionalHeaders, final MOkHttpListener listener) {
        Call call = null;
        try {
            Request.Builder builder = new Request.Builder();
            // For POST, params must be non-null. An empty map produces an empty form body, and
            // entries are added in map order.
            if (method == HttpMethod.POST) {
                FormBody.Builder bodyBuilder = new FormBody.Builder();

                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String val = entry.getValue();
                    // Logs only the parameter names, never their values.
                    NLog.d(KTag, "params: " + key);
                    bodyBuilder.add(key, val);
                }

                // Sets the method to POST; without this call the builder stays on GET.
                builder.post(bodyBuilder.build());
            }

            builder.url(url);
            builder.headers(getHeaders());
            // FORCE_NETWORK makes OkHttp skip any cached response, in addition to the client
            // having no cache.
            builder.cacheControl(CacheControl.FORCE_NETWORK);

            final Request request = builder.build();

            // Captured before enqueueing, so the logged response time includes queueing,
            // connecting and transfer.
            final long startTime = System.currentTimeMillis();

            OkHttpClient client;
            // Compares references. Only the exact String object held in KExpressTopupRequestUrl,
            // as passed by postExpressTopupRequestPckg, selects the billing client. An equal
            // string built elsewhere gets the normal timeouts.
            if (url == KExpressTopupRequestUrl) {
                client = getBillingClient();
            }
            else
            {
                client = getClient();
            }
            // enqueue runs the call on OkHttp's dispatcher threads, so both callbacks below run
            // there and not on the caller's thread.
            call = client.newCall(request);

            call.enqueue(new Callback() {

                /**
                 * UI Thread handler.
                 */
                final Handler mainHandler = new Handler(Looper.getMainLooper());

                @Override
                public void onFailure(Call call, final IOException exception) {
                    NLog.d(KTag, "response time: " + (System.currentTimeMillis() - startTime));
                    NLog.d(KTag, "onFailure: " + url);
                    NLog.d(KTag, "IOException: " + exception.toString());

                    // Failure details go to standard error as well as to NLog.
                    exception.printStackTrace();
                    if (listener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.OnOkComplete(-1, new byte[]{0x00});
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    NLog.d(KTag, "response time: " + (System.currentTimeMillis() - startTime));
                    NLog.d(KTag, "onResponse: " + url);
                    NLog.d(KTag, "statusCode: " + response.code());
                    NLog.d(KTag, "isSuccessful: " + response.isSuccessful());
                    NLog.d(KTag, "message: " + response.message());

                    NLog.d(KTag, "header: ");
                    // Logs each response header name with all of its values.
                    Map<String, List<String>> headerValues = response.headers().toMultimap();
                    for(Map.Entry<String, List<String>> header : headerValues.entrySet()) {
                        NLog.d(KTag, "  " + header.getKey() + "=" + header.getValue().toString());
                    }

                    // Without a listener the body is never read.
                    if (listener != null) {
                        try {
                            final int statusCode = response.code();
                            // Reads the whole body into memory on the background thread, because
                            // Android forbids network reads on the main thread. A missing body or
                            // a read error falls through to the catch below.
                            final byte[] bytes = response.body().source().readByteArray();
                            // Status and bytes are captured as finals so the main-thread Runnable
                            // can use them after this callback has returned.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // If the listener throws while handling a real response, it is
                                    // called a second time with -1. Listeners must tolerate two
                                    // calls for one request.
                                    try {
                                        listener.OnOkComplete(statusCode, bytes);

                                    } catch (Exception e) {
                                        NLog.d(KTag, "Exception1: " + e.getMessage());
                                        listener.OnOkComplete(-1, new byte[]{0x00});
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // A body that cannot be read is reported like a network failure, and
                            // the status code already received is discarded.
                            NLog.d(KTag, "Exception2: " + e.getMessage());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.OnOkComplete(-1, new byte[]{0x00});
                                }
                            });
                        }
                    }
                }

            });

        } catch (Exception e) {
            NLog.d(KTag, "okHttpGet Exception: " + url);
            NLog.d(KTag, "Exception: " + e.toString());
            e.printStackTrace();
            // Forces null even if newCall had already produced a Call, so a non-null return means
            // the request got as far as enqueue.
            call = null;

            if (listener != null) {
                // Unlike the callback paths, this runs synchronously on the calling thread before
                // okHttp returns.
                listener.OnOkComplete(-1, new byte[]{0x00});
            }
        }
        return call;
    } /* [end] okHttp() */


    /**
     * Getting Okhttp.
     *
     * @param url
     * @param listener
     * @return
     */
    private Call okHttpGet(String url, MOkHttpListener listener) {
        // Sends no query string; used for plain URLs such as images.
        return okHttpGet(url, null, listener);
    } /* [end] okHttpGet() */

    private Call okHttpGet(String url, Map<String, String> params, MOkHttpListener listener) {
        // Appends params as a query string but passes no ip or extra headers.
        return okHttpGet(url, params, null, null, listener);
    } /* [end] okHttpGet() */

    private Call okHttpGet(String url, Map<String, String> params, String ip, Map<String, String> additionalHeaders, MOkHttpListener listener) {
        // A non-null map always adds "?", even when empty: an empty map gives "url?". The query
        // keeps the trailing "&" that processGetParams leaves.
        String getUrl = params != null ? String.format("%s?%s", url, processGetParams(params)) : url;

        NLog.d(KTag, "okHttpGet: " + getUrl);
        return okHttp(HttpMethod.GET, getUrl, ip, additionalHeaders, listener);
    } /* [end] okHttpGet() */


    /**
     * Posting Okhttp.
     *
     * @param url
     * @param listener
     * @return
     */
    private Call okHttpPost(String url, Map<String, String> params, MOkHttpListener listener) {
        // Form POST with only the standard header set.
        return okHttpPost(url, params, null, null, listener);
    } /* [end] okHttpPost() */

    private Call okHttpPost(String url, Map<String, String> params, String ip, Map<String, String> additionalHeaders, MOkHttpListener listener) {
        NLog.d(KTag, "okHttpPost: " + url);
        return okHttp(HttpMethod.POST, url, params, ip, additionalHeaders, listener);
    } /* [end] okHttpPost() */


    /**
     * Combines Url for http Get operation.
     *
     * @param baseUrl
     * @param params
     * @return
     */
    private String getSignedUrl(String baseUrl, LinkedHashMap<String, String> params) {
        // Returns the full web-view URL without sending anything. For example, base "b" with
        // {site: "s"} plus the signed fields gives "b?site=s&…&sign=…&".
        return baseUrl + "?" + processGetParams(params);
    } /* [end] getSignedUrl() */


    /**
     * Build parameters to be sent for get request.
     *
     * @param params
     * @return
     */
    private String processGetParams(Map<String, String> params) {
        // Builds the string by concatenation, with "&" after every pair, the last one included. A
        // null or empty map gives "".
        String param = "";

        if (params != null) {
            Iterator<Map.Entry<String, String>> iterator;
            for (iterator = params.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, String> entry;
                try {
                    entry = iterator.next();
                    String key = entry.getKey();
                    // Empty keys are dropped, but a null key fails this equals test and is written
                    // as "null".
                    if ("".equals(key)) {
                        continue;
                    }

                    String value = entry.getValue();
                    // A null value is sent as the text "null" rather than being omitted.
                    if (value == null) {
                        value = "null";
                    }

                    // Only values are URL-encoded as UTF-8, so a space becomes "+" and "&" becomes
                    // "%26". Keys are inserted as they are.
                    param += String.format("%s=%s&",
                            key,
                            URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Java requires UTF-8 support, so in practice this branch never skips an
                    // entry.
                    continue;
                }
            }
        }

        return param;

    } /* [end] processGetParams() */


    /**
     * Sign params for post request.
     *
     * @param ctx
     * @param params
     * @return
     */
    private static LinkedHashMap<String, String> signParams(Context ctx, LinkedHashMap<String, String> params) {

        // A null map returns null. Every caller in this class passes a new non-null map, which is
        // mutated and returned as the same object.
        if(params == null)
            return null;

        // The sign text is the caller's values concatenated in insertion order, so the order of
        // put calls in each request method is part of what the server checks. Keys never enter the
        // text.
        String timestamp = String.valueOf(Math.round(NDateTimeUtils.GetCurrentDateTime() / 1000.0));
        String signature = "";

        /*  Concatenate all values. */
        for(Map.Entry<String, String> entry : params.entrySet())
            signature += entry.getValue();

        SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance(ctx);
        String advert_id = sharedPreferencesManager.loadAdvertisingId();

        // When a non-empty advertising id is stored, it is sent as advert_id and appended to the
        // sign text after the caller's values.
        if(advert_id != null && !advert_id.isEmpty()) {
            // Add advertising ID.
            params.put("advert_id", advert_id);
            signature += advert_id;
        }

        // Worked example: for {token: "abc"}, advertising id "ad1" and timestamp "1000", the
        // hashed text is "abc" + "ad1" + "1000" + the app secret.
        signature += timestamp;
        // The app secret enters the hash but is never put into the parameters.
        signature += ManifestData.getAppSecret(ctx);

        // Added after the hash text is complete. app_id is sent but not hashed, timestamp counts
        // only through the value appended above, and sign carries the NCryptoUtils.Md5 result.
        params.put("app_id", ManifestData.getAppId(ctx));
        params.put("timestamp", timestamp);
        params.put("sign", NCryptoUtils.Md5(signature));
        return params;

    } /* [end] signParams() */


    /**
     * Perform user authentication via MG token.
     *
     * @param mgAuthToken
     * @param listener
     * @return
     */
    public Call postMgTokenAuthenticationRequestPckg(String mgAuthToken, final MOkHttpListener listener) {

        // Like every request method, this builds an insertion-ordered map, so the values are
        // concatenated for the sign in exactly this order.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("token", mgAuthToken);
        params = signParams(mContext, params);

        NLog.d(KTag, "postMgTokenAuthenticationRequestPckg: " + KMgTokenAuthenticationUrl);

        return okHttpPost(KMgTokenAuthenticationUrl, params, listener);

    } /* [end] postMgTokenAuthenticationRequestPckg() */

    /**
     * Perform user authentication via MG username and password.
     *
     * @param username
     * @param password
     * @param listener
     * @return
     */
    public Call postMgAuthenticationRequestPckg(String username, String password, final MOkHttpListener listener) {

        // Username and password are sent as form fields and are part of the sign text. okHttp logs
        // only their names, not their values.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("username", username);
        params.put("password", password);
        params = signParams(mContext, params);

        return okHttpPost(KMgAuthenticationUrl, params, listener);

    } /* [end] postMgAuthenticationRequestPckg() */


    /**
     * Perform user authentication via Facebook access token.
     *
     * @param accessToken
     * @param listener
     * @return
     */
    public Call postFbAuthenticationRequestPckg(String accessToken, final MOkHttpListener listener) {

        // Third-party token logins send access_token followed by ref_product. The next two methods
        // use the same shape and differ only in URL.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("access_token", accessToken);
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params = signParams(mContext, params);

        return okHttpPost(KFbAuthenticationUrl, params, listener);

    } /* [end] postFbAuthenticationRequestPckg() */

    /**
     * Perform user authentication via Google+ access token.
     *
     * @param accessToken
     * @param listener
     * @return
     */
    public Call postGpAuthenticationRequestPckg(String accessToken, final MOkHttpListener listener) {

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("access_token", accessToken);
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params = signParams(mContext, params);

        return okHttpPost(KGpAuthenticationUrl, params, listener);

    } /* [end] postGpAuthenticationRequestPckg() */


    /**
     * perform user authentication via Line access token.
     *
     * @param accessToken
     * @param listener
     * @return
     */
    public Call postLineAuthenticationRequestPckg(String accessToken, final MOkHttpListener listener) {

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("access_token", accessToken);
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params = signParams(mContext, params);

        return okHttpPost(KLineAuthenticationUrl, params, listener);

    } /* [end] postLineAuthenticationRequestPckg() */

    /**
     * Submit user registration.
     *
     * @param username
     * @param password
     * @param email
     * @param listener
     * @return
     */
    public Call postRegistrationRequestPckg(String username, String password, String email, final MOkHttpListener listener) {
        // Registration signs username, password, email and ref_product in that order. A null value
        // would enter the sign text as "null".
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("email", email);
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params = signParams(mContext, params);

        return okHttpPost(KRegistrationUrl, params, listener);
    } /* [end] postRegistrationRequestPckg() */


    /**
     * Request for server list.
     *
     * @param token
     * @param listener
     * @return
     */
    public Call postServerListRequestPckg(String token, final MOkHttpListener listener) {

        // Signed order is product_id then token, the reverse of the member and reward calls that
        // put token first.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("token", token);
        params = signParams(mContext, params);

        return okHttpPost(KServerListUrl, params, listener);

    } /* [end] postServerListRequestPckg() */


    /**
     * Request server selection request, send ingame data to server.
     *
     * @param serverId
     * @param roleId
     * @param roleName
     * @param level
     * @param token
     * @param listener
     * @return
     */
    public Call postServerSelectionRequestPckg(long serverId, String roleId, String roleName, long level, String token, final MOkHttpListener listener) {

        // char_name is omitted when roleName is null, which also removes it from the sign text.
        // Server id and level are sent as decimal strings.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("server_id", String.valueOf(serverId));
        params.put("char_id", roleId);
        if(roleName != null)
            params.put("char_name", roleName);
        params.put("char_level", String.valueOf(level));
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("token", token);
        params = signParams(mContext, params);

        return okHttpPost(KServerSelectionUrl, params, listener);

    } /* [end] postServerSelectionRequestPckg() */


    /**
     * Check whether the current client is outdated.
     *
     * @param listener
     * @return
     */
    public Call postClientUpdateCheckRequestPckg(final MOkHttpListener listener) {

        // Sends the platform constant and the installed app's version code as strings, and carries
        // no session token.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("platform", String.valueOf(SUpdateInformation.EPlatformAndroid));
        params.put("version", String.valueOf(NAppUtils.GetVersionCode(mContext)));
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params = signParams(mContext, params);

        return okHttpPost(KClientUpdateCheckUrl, params, listener);

    } /* [end] postClientUpdateCheckRequestPckg() */


    /**
     * Request password reset.
     *
     * @param email
     * @param secretQuestionId
     * @param secretAnswer
     * @param listener
     * @return
     */
    public Call postPasswordResetRequestPckg(String email, String secretQuestionId, String secretAnswer, final MOkHttpListener listener) {

        // Question id and answer are optional and omitted when null. An email-only reset therefore
        // signs just email, product_id and the fields signParams adds.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("email", email);
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        if(secretQuestionId != null)
            params.put("question_id", secretQuestionId);
        if(secretAnswer != null)
            params.put("question_answer", secretAnswer);
        params = signParams(mContext, params);

        return okHttpPost(KPasswordResetRequestUrl, params, listener);

    } /* [end] postPasswordResetRequestPckg() */


    /**
     * Initiate in game billing top up.
     *
     * @param server_id
     * @param channelId
     * @param token
     * @param rateId
     * @param sku
     * @param params
     * @param listener
     * @return
     */
    public Call postTopupInitiationRequestPckg(long server_id, short channelId, String token, int rateId, String sku, String params, final MOkHttpListener listener) {
        // Gathers the device IP, analytics values and the last character data before building the
        // map. Each optional value is skipped when null, so it is absent from both the form and
        // the sign text.
        String ipAddress = NNetUtils.GetIpAddress();
        String analyticsAuthHeader = RaltatecAndroidSdk.getEvents().getAnalyticsAuthHeader();
        String analyticsUserParameter = RaltatecAndroidSdk.getEvents().getAnalyticsUserParameter();

        SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance(mContext);
        // char_id comes from preferences and is sent only when non-empty. char_level is always
        // sent with whatever loadLastLevel returns.
        String charId = sharedPreferencesManager.loadLastCharId();
        long charLevel = sharedPreferencesManager.loadLastLevel();

        LinkedHashMap<String, String> requestParams = new LinkedHashMap<>();
        requestParams.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        requestParams.put("server_id", String.valueOf(server_id));
        requestParams.put("channel_id", String.valueOf(channelId));
        requestParams.put("token", token);
        if(ipAddress != null) // Don't send ip address if null.
            requestParams.put("ip_address", ipAddress);
        requestParams.put("rate_id", String.valueOf(rateId));
        if(charId != null && !charId.isEmpty())
            requestParams.put("char_id", charId);
        requestParams.put("char_level", String.valueOf(charLevel));
        if(sku != null)
            requestParams.put("sku", sku);
        if(params != null)
            requestParams.put("params", params);
        // These analytics values go in undecoded, unlike the Analytics-Auth header, which
        // getHeaders percent-decodes.
        if(analyticsAuthHeader != null)
            requestParams.put("analytics_auth", analyticsAuthHeader);
        if(analyticsUserParameter != null)
            requestParams.put("analytics_user", analyticsUserParameter);
        requestParams = signParams(mContext, requestParams);

        // Uses the normal timeouts; only the express top-up URL gets the billing client.
        return okHttpPost(KTopupInitiationRequestUrl, requestParams, listener);

    } /* [end] postTopupInitiationRequestPckg() */


    /**
     * Submit express top up.
     *
     * @param mgTxnId
     * @param otp
     * @param token
     * @param listener
     * @return
     */
    public Call postExpressTopupRequestPckg(String mgTxnId, String otp, String token, final MOkHttpListener listener) {

        // otp is sent under the name "reference" and omitted when null.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("txn_id", mgTxnId);
        if(otp != null)
            params.put("reference", otp);
        params.put("token", token);
        params = signParams(mContext, params);

        // Passing the field itself keeps the reference identity that makes okHttp pick the billing
        // client, with its 120 s read timeout.
        return okHttpPost(KExpressTopupRequestUrl, params, listener);

    } /* [end] postExpressTopupRequestPckg() */


    /**
     * Get billing rates.
     *
     * @param channelId
     * @param token
     * @param sku
     * @param developerPayload
     * @param listener
     * @return
     */
    public Call getBillingRates(int channelId, String token, String sku, String developerPayload, final MOkHttpListener listener) {

        // A signed POST despite the get prefix. A channelId of 0 leaves channel_id out entirely,
        // and developerPayload is sent as "params".
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        if(channelId != 0)
            params.put("channel_id", String.valueOf(channelId));
        params.put("token", token);
        if(sku != null)
            params.put("sku", sku);
        if(developerPayload != null)
            params.put("params", developerPayload);
        params = signParams(mContext, params);

        return okHttpPost(KBillingRatesRequestUrl, params, listener);

    } /* [end] getBillingRates() */


    /**
     * Get url for web view.
     *
     * @param platform
     * @param mgAuthToken
     * @return
     */
    public String getUserProfileWebUrl(SupportedPlatforms.Platform platform, String mgAuthToken) {

        // Constant request parameters.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Returns a URL instead of sending a request. All signed fields, the token included,
        // appear in its query string, and the timestamp is fixed when the URL is built.
        params.put("site", platform.getKey());
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("token", mgAuthToken);
        params = signParams(mContext, params);

        return getSignedUrl(KMgMemberProfileUrl, params);

    } /* [end] getUserProfileWebUrl() */


    /**
     * Get url for web view.
     *
     * @param platform
     * @param mgAuthToken
     * @return
     */
    public String getContactSupportWebUrl(SupportedPlatforms.Platform platform, String mgAuthToken) {

        // Constant request parameters.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Same signed parameters and order as getUserProfileWebUrl; only the base URL differs.
        params.put("site", platform.getKey());
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("token", mgAuthToken);
        params = signParams(mContext, params);

        return getSignedUrl(KMgContactSupportUrl, params);

    } /* [end] getContactSupportWebUrl() */


    /**
     * Get url for web view.
     *
     * @param platform
     * @param mgAuthToken
     * @return
     */
    public String getTopupHistoryWebUrl(SupportedPlatforms.Platform platform, String mgAuthToken) {

        // Constant request parameters.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Same pattern again, producing the top-up history page URL with the token in the query
        // string.
        params.put("site", platform.getKey());
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("token", mgAuthToken);
        params = signParams(mContext, params);

        return getSignedUrl(KMgTopupHistoryUrl, params);
    } /* [end] getTopupHistoryWebUrl() */


    /**
     * Request the url for other top up options.
     *
     * @param context
     * @param platform
     * @param server_id
     * @param mgAuthToken
     * @param sku
     * @param developerPayload
     * @param amount
     * @param char_level
     * @param listener
     * @return
     */
    public Call getTopupOtherWebUrl(Context context, SupportedPlatforms.Platform platform, long server_id, String mgAuthToken, String sku, String developerPayload, int amount, int char_level, final MOkHttpListener listener) {

        // Constant request parameters.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // product_id is read with the passed context, while signing uses mContext. char_level and
        // amount are sent only when above zero.
        params.put("site", platform.getKey());
        params.put("product_id", Long.toString(ManifestData.getProductId(context)));
        params.put("server_id", String.valueOf(server_id));
        params.put("token", mgAuthToken);
        if(char_level > 0)
            params.put("char_level", String.valueOf(char_level));
        if(amount > 0)
            params.put("amount", String.valueOf(amount));
        if(sku != null)
            params.put("sku", sku);
        if(developerPayload != null)
            params.put("params", developerPayload);
        params = signParams(mContext, params);

        // Despite the name, this sends a signed POST and returns its Call rather than a URL
        // string.
        return okHttpPost(KTopupOtherWebUrl, params, listener);
    } /* [end] getTopupOtherWebUrl() */


    /**
     * Update credentials.
     *
     * @param username
     * @param password
     * @param email
     * @param token
     * @param listener
     * @return
     */
    public Call postUpdateCredentialsRequestPckg(String username, String password, String email, String token, final MOkHttpListener listener) {

        // All four fields are always put, so a null value is signed as "null" instead of being
        // skipped.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("email", email);
        params.put("token", token);
        params = signParams(mContext, params);

        return okHttpPost(KUpdateCredentialsUrl, params, listener);
    } /* [end] postUpdateCredentialsRequestPckg() */


    /**
     * Update line credentials
     *
     * @param username
     * @param email
     * @param authToken
     * @param listener
     * @return
     */
    public Call postUpdateLineCredentialsRequestPckg(String username, String email, String authToken, final MOkHttpListener listener) {

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("username", username);
        params.put("email", email);
        params.put("token", authToken);
        // Reuses the credentials endpoint with no password field and change_password set to the
        // text "false".
        params.put("change_password", String.valueOf(false));
        params = signParams(mContext, params);

        return okHttpPost(KUpdateCredentialsUrl, params, listener);
    } /* [end] postUpdateLineCredentialsRequestPckg() */


    /**
     * Get list of secret questions.
     *
     * @param listener
     * @return
     */
    public Call postSecretQuestionPckg(final MOkHttpListener listener) {
        // Signing an empty map still adds advert_id when one is stored, plus app_id, timestamp and
        // sign. The hashed text is then only advertising id, timestamp and secret.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params = signParams(mContext, params);

        return okHttpPost(KGetSecretQuestionUrl, params, listener);
    } /* [end] postSecretQuestionPckg() */


    /**
     * Fetch supported channels.
     *
     * @param platform
     * @param server_id
     * @param token
     * @param sku
     * @param developerPayload
     * @param marketId
     * @param adData
     * @param listener
     * @return
     */
    public Call postSupportedChannelsPckg(SupportedPlatforms.Platform platform, long server_id, String token, String sku, String developerPayload, String marketId, Map<String, String> adData, final MOkHttpListener listener) {
        // site, platform "android" and product_id lead the signed order. When ad data is given,
        // its "level" entry is sent as criteria and its "description" entry as description, each
        // skipped when missing.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("site", platform.getKey());
        params.put("platform", "android");
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        if(adData != null && adData.size() > 0) {
            String adLevel = adData.get("level");
            String adDescription = adData.get("description");
            if (adLevel != null)
                params.put("criteria", adLevel);
            if (adDescription != null)
                params.put("description", adDescription);
        }
        params.put("token", token);
        if(sku != null)
            params.put("sku", sku);
        if(developerPayload != null)
            params.put("params", developerPayload);
        // market is omitted when null or empty. server_id is put last, after all the optional
        // fields.
        if(marketId != null && marketId.length() > 0)
            params.put("market", marketId);
        params.put("server_id", String.valueOf(server_id));
        params = signParams(mContext, params);

        return okHttpPost(KMgFetchSupportedChannelUrl, params, listener);
    } /* [end] postSupportedChannelsPckg() */


    /**
     * Post bind facebook request.
     *
     * @param accessToken
     * @param token
     * @param listener
     * @return
     */
    public Call getBindFacebookRequestPckg(String accessToken, String token, final MOkHttpListener listener) {
        // Sent as GET: the signed fields, access token included, become the query string through
        // okHttpGet and processGetParams.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("access_token", accessToken);
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params.put("token", token);
        params = signParams(mContext, params);

        return okHttpGet(KMgBindFacebookUrl, params, listener);
    } /* [end] getBindFacebookRequestPckg() */


    /**
     * Post bind account kit request.
     *
     * @param authCode
     * @param method
     * @param token
     * @param listener
     * @return
     */
    public Call getBindFbAccountKitRequestPckg(String authCode, String method, String token, final MOkHttpListener listener) {
        // Same GET pattern as getBindFacebookRequestPckg with authorization_code and method. A
        // null method appears as the text "null" in both the query and the sign text.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("authorization_code", authCode);
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params.put("method", method);
        params.put("token", token);
        params = signParams(mContext, params);

        return okHttpGet(KMgBindAccountKitUrl, params, listener);
    } /* [end] getBindFbAccountKitRequestPckg() */


    /**
     * Post account kit login.
     *
     * @param authCode
     * @param method
     * @param listener
     * @return
     */
    public Call postLoginAccountKitRequestPckg(String authCode, String method, final MOkHttpListener listener) {
        // The login counterpart is a POST with the same fields minus the session token.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("authorization_code", authCode);
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params.put("method", method);
        params = signParams(mContext, params);

        return okHttpPost(KAkAuthenticationUrl, params, listener);
    } /* [end] postLoginAccountKitRequestPckg() */


    /**
     * Fetch supported dialing codes.
     *
     * @param token
     * @param listener
     * @return
     */
    public Call postSupportedDialingCodePckg(String token, MOkHttpListener listener) {
        // Signed order is product_id then token, with no optional fields.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("token", token);
        params = signParams(mContext, params);

        return okHttpPost(KSupportedDialingCodeRequestUrl, params, listener);
    } /* [end] postSupportedDialingCodePckg() */


    /**
     * Post cashout operator
     *
     * @param token
     * @param countryCode
     * @param phoneNumber
     * @param listener
     * @return
     */
    public Call postCashOutOperatorPckg(String token, String countryCode, String phoneNumber, MOkHttpListener listener) {
        // dialing_code and phone are sent as given; a null value would be signed as "null".
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("dialing_code", countryCode);
        params.put("phone", phoneNumber);
        params.put("token", token);
        params = signParams(mContext, params);

        return okHttpPost(KCashOutOperatorRequestUrl, params, listener);
    } /* [end] postCashOutOperatorPckg() */


    /**
     * Post check cashout rate.
     *
     * @param token
     * @param sku
     * @param listener
     * @return
     */
    public Call postCheckCashOutRatePckg(String token, String sku, MOkHttpListener listener) {
        // Posts to the same operator endpoint as postCashOutOperatorPckg, but with sku in place of
        // dialing code and phone.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("sku", sku);
        params.put("token", token);
        params = signParams(mContext, params);

        return okHttpPost(KCashOutOperatorRequestUrl, params, listener);
    } /* [end] postCheckCashOutRatePckg() */


    /**
     * Post execute cashout request.
     *
     * @param serverId
     * @param token
     * @param countryCode
     * @param phoneNumber
     * @param deviceTransactionId
     * @param sku
     * @param listener
     * @return
     */
    public Call postExecuteCashOutRequestPckg(long serverId, String token, String countryCode, String phoneNumber, String deviceTransactionId, String sku, final MOkHttpListener listener) {

        // When available, the IP is put right after token, so its presence shifts where the later
        // values sit in the sign text.
        String ipAddress = NNetUtils.GetIpAddress();

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("server_id", String.valueOf(serverId));
        params.put("token", token);
        if(ipAddress != null) // Don't send ip address if null.
            params.put("ip_address", ipAddress);
        params.put("dialing_code", countryCode);
        params.put("phone", phoneNumber);
        // dev_txn_id carries the caller's own transaction id next to the sku being cashed out.
        params.put("dev_txn_id", deviceTransactionId);
        params.put("sku", sku);
        params = signParams(mContext, params);

        return okHttpPost(KExecuteCashOutRequestUrl, params, listener);
    } /* [end] postExecuteCashOutRequestPckg() */


    /**
     * Register app invite event.
     *
     * @param serverId
     * @param charId
     * @param inviterId
     * @param token
     * @param serialNumber
     * @param listener
     * @return
     */
    public Call postRegisterAppInviteEventRequestPckg(String serverId, String charId, String inviterId, String token, String serialNumber, final MOkHttpListener listener) {
        // serverId arrives here already as a string and is put as given, unlike the other invite
        // and reward methods, which take a number.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("token", token);
        params.put("server_id", serverId);
        if(charId != null && !charId.isEmpty())
            params.put("char_id", charId);
        params.put("inviter_id", inviterId);
        // serial_number is added only when non-null and non-empty.
        if(serialNumber != null && !serialNumber.isEmpty()) {
            params.put("serial_number", serialNumber);
        }
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params = signParams(mContext, params);

        return okHttpPost(KMgAppInvitesExecuteUrl, params, listener);
    } /* [end] postRegisterAppInviteEventRequestPckg() */


    /**
     * Checks if app is installed from invites.
     *
     * @param serverId
     * @param charId
     * @param token
     * @param listener
     * @return
     */
    public Call postAppInviteDataRequestPckg(Long serverId, String charId, String token, final MOkHttpListener listener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("token", token);
        // Long.toString unboxes serverId. A null serverId therefore throws here before any request
        // is made, and the listener is never called.
        params.put("server_id", Long.toString(serverId));
        if(charId != null && !charId.isEmpty())
            params.put("char_id", charId);
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params = signParams(mContext, params);

        return okHttpPost(KMgAppInvitesInitUrl, params, listener);
    } /* [end] postAppInviteDataRequestPckg() */


    /**
     * Submit game install data, campaign and source default to "organic".
     */
    public Call postMgInstallDataRequestPckg(String refCampaign, String refSource, String deviceModel, String deviceManufacturer, String deviceBrand, String deviceProduct, int osVersionCode, String osVersionName, final MOkHttpListener listener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // A missing or empty campaign or source is sent as "organic". The device fields are
        // omitted when null or empty.
        if(refCampaign != null && !refCampaign.isEmpty())
            params.put("ref_campaign", refCampaign);
        else
            params.put("ref_campaign", "organic");
        if(refSource != null && !refSource.isEmpty())
            params.put("ref_source", refSource);
        else
            params.put("ref_source", "organic");
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        if(deviceModel != null && !deviceModel.isEmpty())
            params.put("device_model", deviceModel);
        if(deviceManufacturer != null && !deviceManufacturer.isEmpty())
            params.put("device_manufacturer", deviceManufacturer);
        if(deviceBrand != null && !deviceBrand.isEmpty())
            params.put("device_brand", deviceBrand);
        if(deviceProduct != null && !deviceProduct.isEmpty())
            params.put("device_product", deviceProduct);
        params.put("os_version_code", String.valueOf(osVersionCode));
        // String.valueOf turns a null osVersionName into the text "null" instead of omitting it.
        params.put("os_version_name", String.valueOf(osVersionName));
        params = signParams(mContext, params);

        return okHttpPost(KMgInstallGameRequestUrl, params, listener);
    } /* [end] postMgInstallDataRequestPckg() */


    /**
     * Submit SDK initialization.
     *
     * @param listener
     * @return
     */
    public Call postMgInitializationRequestPckg(final MOkHttpListener listener) {

        // The smallest request: only ref_product plus the fields signParams adds.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params = signParams(mContext, params);

        return okHttpPost(KMgInitSdkRequestUrl, params, listener);

    } /* [end] postMgInitializationRequestPckg() */


    /**
     * Submit notify reward request.
     *
     * @param server_id
     * @param char_id
     * @param authToken
     * @param rewardType
     * @param sku
     * @param listener
     * @return
     */
    public Call postNotifyRewardRequestPckg(long server_id, String char_id, String authToken, String rewardType, String sku, final MOkHttpListener listener) {

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("token", authToken);
        params.put("server_id", Long.toString(server_id));
        // When non-empty, sku is sent under the name "params", not "sku".
        if(char_id != null && !char_id.isEmpty())
            params.put("char_id", char_id);
        if(sku != null && !sku.isEmpty())
            params.put("params", sku);
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params.put("type", rewardType);
        params = signParams(mContext, params);

        return okHttpPost(KMgNotifyRewardRequestUrl, params, listener);

    } /* [end] postNotifyRewardRequestPckg() */


    /**
     * Check available milestone reward available for claim.
     *
     * @param server_id
     * @param char_id
     * @param authToken
     * @param rewardType
     * @param listener
     * @return
     */
    public Call postCheckRewardAvailableRequestPckg(long server_id, String char_id, String authToken, String rewardType, final MOkHttpListener listener) {

        // Same fields as postNotifyRewardRequestPckg without the sku; rewardType is sent as "type"
        // unchanged.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("token", authToken);
        params.put("server_id", Long.toString(server_id));
        if(char_id != null && !char_id.isEmpty())
            params.put("char_id", char_id);
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params.put("type", rewardType);
        params = signParams(mContext, params);

        return okHttpPost(KMgCheckRewardAvailableRequestUrl, params, listener);

    } /* [end] postCheckRewardAvailableRequestPckg() */


    /**
     * Submit notify reward success request.
     *
     * @param server_id
     * @param char_id
     * @param authToken
     * @param rewardType
     * @param rewardId
     * @param listener
     * @return
     */
    public Call postNotifyRewardSuccessRequestPckg(long server_id, String char_id, String authToken, String rewardType, String rewardId, final MOkHttpListener listener) {

        // Adds reward_id after the fields of the availability check. Reward calls identify the
        // product as ref_product rather than product_id.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("token", authToken);
        params.put("server_id", Long.toString(server_id));
        if(char_id != null && !char_id.isEmpty())
            params.put("char_id", char_id);
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params.put("type", rewardType);
        params.put("reward_id", rewardId);
        params = signParams(mContext, params);

        return okHttpPost(KMgNotifyRewardSuccessRequestUrl, params, listener);

    } /* [end] postNotifyRewardSuccessRequestPckg() */


    /**
     * Get image with url.
     *
     * @param url
     * @param listener
     * @return
     */
    public Call getImageRequestPckg(String url, final MOkHttpListener listener) {
        // An unsigned GET to any URL that still carries the full SDK header set. The response
        // bytes reach the listener unchanged.
        return okHttpGet(url, listener);
    } /* [end] getImageRequestPckg() */


    /**
     * Get web url for eula.
     *
     * @param platform
     * @return
     */
    public String getEULAWebUrl(SupportedPlatforms.Platform platform) {

        // Constant request parameters.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Signs only site and product_id, so the EULA URL needs no session token.
        params.put("site", platform.getKey());
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params = signParams(mContext, params);

        return getSignedUrl(KMgEULAUrl, params);

    } /* [end] getEULAWebUrl() */

    /**
     * Post update push token request.
     *
     * @param pushToken
     * @param listener
     * @return
     */
    public Call postUpdatePushTokenRequestPckg(String pushToken, MOkHttpListener listener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The push token is sent as fcm_token, with no session token alongside it.
        params.put("fcm_token", pushToken);
        params = signParams(mContext, params);

        return okHttpPost(KMgUpdatePushTokenUrl, params, listener);
    } /* [end] postUpdatePushTokenRequestPckg() */

} /* [end] MgSdkOkHttp3RequestFactory() */
