/*
 * Stand-in for the game publisher's API server (every request MgSdkOkHttp3RequestFactory builds,
 * under /v1) and for its analytics endpoint (/v1/log/games, which JJsonLogFileSender posts to).
 * Neither can be had here. It is a plain HTTP server on this machine only, keeps its state in
 * memory and computes each answer from what it is sent; its JSON comes from the SDK's own response
 * and model classes through Gson, so the keys agree with theirs.
 *
 * Rules it applies (it does not check the SDK's request signature):
 * - Registration and credential updates: a username of fewer than 4 characters, or a password of
 *   fewer than 6, answers -50 (too short); more than 20 characters in either answers -40 (too
 *   long); a username with other than letters, digits, '_' and '.', or a password with a space or
 *   a character outside printable ASCII, answers -51 (not allowed). A username already taken
 *   (case ignored) answers KErrAlreadyExists; an e-mail already used answers -52.
 * - A token it did not issue answers KErrAccessDenied; a token issued before its account's password
 *   changed answers KErrPermissionDenied with additional_error_code -101; a locked account answers
 *   KErrLocked.
 * - Billing stays unpaid: /billing/topup/express credits a transaction only when a test has called
 *   markPaid for it; otherwise it answers KErrNotReady, which the client treats as a failed
 *   transaction.
 */
package standin.server;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.core.model.SAIHelp;
import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.core.model.SInstall;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.model.SNominal;
import id.co.raltatec.android.sdk.core.model.SOperator;
import id.co.raltatec.android.sdk.core.model.SReward;
import id.co.raltatec.android.sdk.core.model.SSecretQuestion;
import id.co.raltatec.android.sdk.core.model.SSupportedChannel;
import id.co.raltatec.android.sdk.core.model.STopUpDenomination;
import id.co.raltatec.android.sdk.core.model.STopupResult;
import id.co.raltatec.android.sdk.core.model.SUpdateInformation;
import id.co.raltatec.android.sdk.core.net.response.AppInvitesResponse;
import id.co.raltatec.android.sdk.core.net.response.AuthenticationResponse;
import id.co.raltatec.android.sdk.core.net.response.CheckRewardResponse;
import id.co.raltatec.android.sdk.core.net.response.ClientUpdateCheckResponse;
import id.co.raltatec.android.sdk.core.net.response.DialingCodeListResponse;
import id.co.raltatec.android.sdk.core.net.response.InitResponse;
import id.co.raltatec.android.sdk.core.net.response.InstallResponse;
import id.co.raltatec.android.sdk.core.net.response.MgBaseResponse;
import id.co.raltatec.android.sdk.core.net.response.MgRegistrationResponse;
import id.co.raltatec.android.sdk.core.net.response.NotifyRewardResponse;
import id.co.raltatec.android.sdk.core.net.response.OperatorListResponse;
import id.co.raltatec.android.sdk.core.net.response.RateListResponse;
import id.co.raltatec.android.sdk.core.net.response.SecretQuestionResponse;
import id.co.raltatec.android.sdk.core.net.response.ServerListResponse;
import id.co.raltatec.android.sdk.core.net.response.SupportedChannelListResponse;
import id.co.raltatec.android.sdk.core.net.response.TopupExpressResponse;
import id.co.raltatec.android.sdk.core.net.response.TopupInitResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public class StandInServer {

	public static final int KDefaultPort = 18087;
	private static final int KGooglePlayChannel = 15;
	private static final String KRewardTypes = "video,share,rate";

	/**
	 * A member account as the server keeps it; tests may read and set its fields. No request sets a
	 * secret question (mQuestionId, one of /member/getSecretQuestion's ids, and mAnswer) or mLocked.
	 */
	public static class Account {
		public long mId;
		public String mUsername;
		public String mPassword;
		public String mEmail;
		public long mRegisterTime;
		public int mWallet;
		public String mQuestionId;
		public String mAnswer;
		public long mLastServerId;
		public boolean mLocked;

		public boolean isGuest() {
			return mEmail.equalsIgnoreCase(mUsername + "@" + mUsername + ".com");
		}
	}

	/** A top-up transaction from /billing/topup/init. */
	public static class Transaction {
		public String mTxnId;
		public Account mAccount;
		public STopUpDenomination mRate;
		public String mServerId;
		public String mReference;
		public boolean mCredited;
	}

	private final Gson mGson = new GsonBuilder().disableHtmlEscaping().setExclusionStrategies(new ExclusionStrategy() {
		// Only the keys the classes map: fields without @SerializedName are local state.
		@Override
		public boolean shouldSkipField(FieldAttributes aField) {
			return aField.getAnnotation(SerializedName.class) == null;
		}

		@Override
		public boolean shouldSkipClass(Class<?> aClass) {
			return false;
		}
	}).create();

	private HttpServer mServer;
	private String mBase;
	private long mNextId = 1;
	private long mNextRewardId = 1;
	private final Map<String, Account> mAccounts = new ConcurrentHashMap<>();
	private final Map<String, Account> mTokens = new HashMap<>();
	private final Map<String, Account> mStaleTokens = new HashMap<>();
	private final Map<String, Account> mSocialAccounts = new HashMap<>();
	private final List<SSecretQuestion> mQuestions = new CopyOnWriteArrayList<>(Arrays.asList(
			new SSecretQuestion("1", "What was the name of your first pet?"),
			new SSecretQuestion("2", "In which town were you born?"),
			new SSecretQuestion("3", "What was your first school?")));
	private final List<SGameServer> mServers = new CopyOnWriteArrayList<>(Arrays.asList(
			new SGameServer(1, 101, 1, "S1 Dawn", false, "s1.localhost", 1),
			new SGameServer(2, 102, 2, "S2 Dusk", false, "s2.localhost", 1),
			new SGameServer(3, 103, 3, "S3 Night", true, "s3.localhost", 1)));
	private final List<Map<String, String>> mInstalls = new CopyOnWriteArrayList<>();
	private final List<STopUpDenomination> mRates = new CopyOnWriteArrayList<>(Arrays.asList(
			new STopUpDenomination(1, "60 Gems", 15000, "IDR", 60, "gems_60"),
			new STopUpDenomination(2, "300 Gems", 75000, "IDR", 300, "gems_300"),
			new STopUpDenomination(3, "980 Gems", 229000, "IDR", 980, "gems_980")));
	private final Map<String, Transaction> mTransactions = new ConcurrentHashMap<>();
	private final Set<String> mPaid = new HashSet<>();
	private final Set<String> mRewardsGiven = new HashSet<>();
	private final Map<String, String> mPendingRewards = new HashMap<>();
	private final Map<String, String> mPushTokens = new ConcurrentHashMap<>();
	private final Map<Long, String> mInvites = new ConcurrentHashMap<>();
	private final Map<Long, String> mInviteDevices = new ConcurrentHashMap<>();
	/** Cash-out operators under the dialing code they serve. */
	private final Map<String, List<SOperator>> mOperators = Collections.singletonMap("+62", Arrays.asList(
			new SOperator("op1", "Operator One", Arrays.asList(
					new SNominal("co1", "r1", "IDR", 10000, 100, "Gems", "credit_10k", "Credit 10.000"),
					new SNominal("co2", "r2", "IDR", 25000, 250, "Gems", "credit_25k", "Credit 25.000"))),
			new SOperator("op2", "Operator Two", Arrays.asList(
					new SNominal("co3", "r3", "IDR", 10000, 100, "Gems", "credit_10k_b", "Credit 10.000")))));
	private final List<Map<String, String>> mCashOuts = new CopyOnWriteArrayList<>();
	private SUpdateInformation mClientUpdate;
	private final List<JsonObject> mAnalyticsPages = new CopyOnWriteArrayList<>();
	private final Map<String, Headers> mRequestHeaders = new ConcurrentHashMap<>();

	public static void main(String[] aArgs) throws IOException {
		int port = aArgs.length > 0 ? Integer.parseInt(aArgs[0]) : KDefaultPort;
		new StandInServer().start(port);
		System.out.println("Stand-in server on http://localhost:" + port + "/v1");
	}

	public synchronized void start(int aPort) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
		mBase = "http://localhost:" + mServer.getAddress().getPort() + "/v1";
		mServer.createContext("/v1/", this::handle);
		mServer.start();
	}

	// Stops outside the lock: HttpServer.stop waits for the running handler, which takes the lock.
	public void stop() {
		HttpServer server;
		synchronized (this) {
			server = mServer;
			mServer = null;
		}
		if (server != null) {
			server.stop(0);
		}
	}

	// ---- test-facing state ----

	/** Marks paid every purchase of a product id (sku), or the one transaction with that txn_id. */
	public synchronized void markPaid(String aSkuOrTxnId) {
		mPaid.add(aSkuOrTxnId);
	}

	/** The account with this username or e-mail (case ignored), or null. */
	public Account getAccount(String aName) {
		for (Account account : mAccounts.values()) {
			if (account.mUsername.equalsIgnoreCase(aName) || account.mEmail.equalsIgnoreCase(aName)) {
				return account;
			}
		}
		return null;
	}

	public Map<String, Account> getAccounts() {
		return mAccounts;
	}

	public List<SGameServer> getServers() {
		return mServers;
	}

	public List<SSecretQuestion> getQuestions() {
		return mQuestions;
	}

	public List<STopUpDenomination> getRates() {
		return mRates;
	}

	public Map<String, Transaction> getTransactions() {
		return mTransactions;
	}

	public List<Map<String, String>> getInstalls() {
		return mInstalls;
	}

	/** Push tokens by the uid the request's version header names. */
	public Map<String, String> getPushTokens() {
		return mPushTokens;
	}

	/** Inviter ids by the id of the member who accepted the invite. */
	public Map<Long, String> getInvites() {
		return mInvites;
	}

	/** The device (serial_number) each accepted invite came from, by the member's id. */
	public Map<Long, String> getInviteDevices() {
		return mInviteDevices;
	}

	public List<Map<String, String>> getCashOuts() {
		return mCashOuts;
	}

	public List<JsonObject> getAnalyticsPages() {
		return mAnalyticsPages;
	}

	/** The headers of the last request to each path, as "/game/init". */
	public Map<String, Headers> getRequestHeaders() {
		return mRequestHeaders;
	}

	/** The update /game/client/update offers to any client of a lower version; null for none. */
	public synchronized void setClientUpdate(SUpdateInformation aUpdate) {
		mClientUpdate = aUpdate;
	}

	// ---- dispatch ----

	private synchronized void handle(HttpExchange aExchange) throws IOException {
		try {
			String path = aExchange.getRequestURI().getPath().substring("/v1".length());
			mRequestHeaders.put(path, aExchange.getRequestHeaders());
			byte[] body = readAll(aExchange.getRequestBody());
			if (path.equals("/log/games")) {
				receiveAnalytics(aExchange, body);
				return;
			}
			if (path.startsWith("/images/")) {
				sendImage(aExchange, path.substring("/images/".length()));
				return;
			}
			Map<String, String> form = parseForm(aExchange.getRequestURI().getRawQuery());
			form.putAll(parseForm(new String(body, "UTF-8")));
			String page = page(path, form);
			if (page != null) {
				send(aExchange, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
				return;
			}
			Object reply = answer(path, form, aExchange);
			if (reply == null) {
				send(aExchange, 404, "application/json", mGson.toJson(error(TError.KErrNotFound, "Unknown path " + path)).getBytes("UTF-8"));
				return;
			}
			send(aExchange, 200, "application/json", mGson.toJson(reply).getBytes("UTF-8"));
		} catch (RuntimeException e) {
			send(aExchange, 500, "application/json", mGson.toJson(error(TError.KErrUnknown, e.toString())).getBytes("UTF-8"));
		}
	}

	private Object answer(String aPath, Map<String, String> aForm, HttpExchange aExchange) {
		switch (aPath) {
			case "/member": return tokenLogin(aForm.get("token"));
			case "/member/auth": return login(aForm.get("username"), aForm.get("password"));
			case "/member/register": return register(aForm);
			case "/member/credentials/update": return updateCredentials(aForm);
			case "/member/facebook": return socialLogin("facebook", aForm.get("access_token"));
			case "/member/googleplus": return socialLogin("googleplus", aForm.get("access_token"));
			case "/member/line": return socialLogin("line", aForm.get("access_token"));
			case "/member/fbAccountKit": return socialLogin("fbAccountKit", aForm.get("authorization_code"));
			case "/member/bindFacebook": return bind("facebook", aForm.get("access_token"), aForm.get("token"));
			case "/member/bindFbAccountKit": return bind("fbAccountKit", aForm.get("authorization_code"), aForm.get("token"));
			case "/member/forgotpassword": return forgotPassword(aForm);
			case "/member/getSecretQuestion": return with(new SecretQuestionResponse(), "mQuestions", new ArrayList<>(mQuestions));
			case "/member/update/pushToken": return pushToken(aForm.get("fcm_token"), versionValue(aExchange, "uid"));
			case "/member/invite/init": return inviteInit(aForm);
			case "/member/invite/execute": return inviteExecute(aForm);
			case "/game/install": return install(aForm);
			case "/game/init": return init();
			case "/game/server/list": return serverList(aForm.get("token"));
			case "/game/server/login": return serverLogin(aForm);
			case "/game/client/update": return clientUpdate(aForm.get("version"));
			case "/game/reward": return reward(aForm);
			case "/game/checkReward": return checkReward(aForm);
			case "/game/checkReward/success": return rewardSuccess(aForm);
			case "/billing/product/channels": return channels(aForm.get("token"));
			case "/billing/rates": return rates(aForm.get("token"));
			case "/billing/topup/init": return topupInit(aForm);
			case "/billing/topup/express": return topupExpress(aForm);
			case "/cashout/countrycodes": return with(new DialingCodeListResponse(), "mDialingCodeList", new ArrayList<>(mOperators.keySet()));
			case "/cashout/operators": return operators(aForm);
			case "/cashout/execute": return cashOut(aForm);
			default: return null;
		}
	}

	// ---- members ----

	private MgBaseResponse tokenLogin(String aToken) {
		MgBaseResponse denied = checkToken(aToken);
		if (denied != null) {
			return denied;
		}
		return authenticated(mTokens.get(aToken), aToken, false);
	}

	private MgBaseResponse login(String aName, String aPassword) {
		Account account = aName == null ? null : getAccount(aName);
		if (account == null || account.mPassword == null || !account.mPassword.equals(aPassword)) {
			return error(TError.KErrAccessDenied, "Wrong username or password");
		}
		if (account.mLocked) {
			return error(TError.KErrLocked, "This account is suspended");
		}
		return authenticated(account, issueToken(account), false);
	}

	private MgBaseResponse register(Map<String, String> aForm) {
		String username = aForm.get("username");
		String email = aForm.get("email");
		MgBaseResponse refused = checkCredentials(username, aForm.get("password"), email, null);
		if (refused != null) {
			return refused;
		}
		Account account = new Account();
		account.mId = mNextId++;
		account.mUsername = username;
		account.mPassword = aForm.get("password");
		account.mEmail = email;
		account.mRegisterTime = System.currentTimeMillis() / 1000;
		mAccounts.put(username.toLowerCase(), account);
		MgRegistrationResponse reply = new MgRegistrationResponse();
		reply.setMember(member(account, issueToken(account), true));
		return reply;
	}

	/** Guest verification: new username, password and e-mail for the account of the token. */
	private MgBaseResponse updateCredentials(Map<String, String> aForm) {
		String token = aForm.get("token");
		MgBaseResponse denied = checkToken(token);
		if (denied != null) {
			return denied;
		}
		Account account = mTokens.get(token);
		String username = aForm.get("username");
		String password = aForm.get("password");
		MgBaseResponse refused = checkCredentials(username, password, aForm.get("email"), account);
		if (refused != null) {
			return refused;
		}
		mAccounts.remove(account.mUsername.toLowerCase());
		account.mUsername = username;
		account.mEmail = aForm.get("email");
		mAccounts.put(username.toLowerCase(), account);
		if (password != null && !password.equals(account.mPassword)) {
			account.mPassword = password;
			// Tokens issued before a password change stop working (-101).
			for (Map.Entry<String, Account> entry : new ArrayList<>(mTokens.entrySet())) {
				if (entry.getValue() == account) {
					mTokens.remove(entry.getKey());
					mStaleTokens.put(entry.getKey(), account);
				}
			}
			token = issueToken(account);
		}
		MgRegistrationResponse reply = new MgRegistrationResponse();
		reply.setMember(member(account, token, false));
		return reply;
	}

	/** The rules of the header comment; aSelf is the account being updated, null on registration. */
	private MgBaseResponse checkCredentials(String aUsername, String aPassword, String aEmail, Account aSelf) {
		if (aUsername == null || aEmail == null) {
			return error(TError.KErrArgument, "Username and e-mail are required");
		}
		if (aUsername.length() < 4 || (aPassword != null && aPassword.length() < 6)) {
			return error(-50, "Username or password is too short");
		}
		if (aUsername.length() > 20 || (aPassword != null && aPassword.length() > 20)) {
			return error(-40, "Username or password is too long");
		}
		if (!aUsername.matches("[A-Za-z0-9_.]+") || (aPassword != null && !aPassword.matches("[!-~]+"))) {
			return error(-51, "Username or password has characters that are not allowed");
		}
		Account byName = mAccounts.get(aUsername.toLowerCase());
		if (byName != null && byName != aSelf) {
			return error(TError.KErrAlreadyExists, "Username already exists");
		}
		for (Account account : mAccounts.values()) {
			if (account != aSelf && !aEmail.isEmpty() && account.mEmail.equalsIgnoreCase(aEmail)) {
				return error(-52, "E-mail already used");
			}
		}
		return null;
	}

	/**
	 * Facebook, Google, LINE: one member per access token, made at first sight. A new LINE member
	 * is a temporary guest (the guest e-mail pattern) until its credentials are updated.
	 */
	private MgBaseResponse socialLogin(String aProvider, String aAccessToken) {
		if (aAccessToken == null || aAccessToken.isEmpty()) {
			return error(TError.KErrAccessDenied, "No access token");
		}
		Account account = mSocialAccounts.get(aProvider + ":" + aAccessToken);
		boolean created = account == null;
		if (created) {
			account = new Account();
			account.mId = mNextId++;
			account.mUsername = aProvider + "_" + account.mId;
			account.mPassword = null;
			account.mEmail = aProvider.equals("line") ? account.mUsername + "@" + account.mUsername + ".com" : "";
			account.mRegisterTime = System.currentTimeMillis() / 1000;
			mAccounts.put(account.mUsername.toLowerCase(), account);
			mSocialAccounts.put(aProvider + ":" + aAccessToken, account);
		}
		if (account.mLocked) {
			return error(TError.KErrLocked, "This account is suspended");
		}
		return authenticated(account, issueToken(account), created);
	}

	private MgBaseResponse bind(String aProvider, String aAccessToken, String aToken) {
		MgBaseResponse denied = checkToken(aToken);
		if (denied != null) {
			return denied;
		}
		Account account = mTokens.get(aToken);
		Account bound = mSocialAccounts.get(aProvider + ":" + aAccessToken);
		if (bound != null && bound != account) {
			return error(TError.KErrAlreadyExists, "This account is already bound to another member");
		}
		mSocialAccounts.put(aProvider + ":" + aAccessToken, account);
		if (account.isGuest()) {
			account.mEmail = "";
		}
		MgRegistrationResponse reply = new MgRegistrationResponse();
		reply.setMember(member(account, aToken, false));
		return reply;
	}

	private MgBaseResponse forgotPassword(Map<String, String> aForm) {
		String email = aForm.get("email");
		Account account = email == null ? null : getAccount(email);
		if (account == null) {
			return error(TError.KErrNotFound, "No account with this e-mail");
		}
		String questionId = aForm.get("question_id");
		if (account.mQuestionId != null) {
			if (questionId == null) {
				return error(TError.KErrAccessDenied, "Answer your secret question");
			}
			if (!account.mQuestionId.equals(questionId) || !account.mAnswer.equalsIgnoreCase(aForm.get("question_answer"))) {
				return error(TError.KErrAccessDenied, "The answer does not match");
			}
		}
		return new MgBaseResponse();
	}

	private MgBaseResponse pushToken(String aFcmToken, String aUid) {
		if (aFcmToken == null || aFcmToken.isEmpty()) {
			return error(TError.KErrArgument, "No push token");
		}
		mPushTokens.put(aUid == null ? "-1" : aUid, aFcmToken);
		return new MgBaseResponse();
	}

	private MgBaseResponse inviteInit(Map<String, String> aForm) {
		MgBaseResponse denied = checkToken(aForm.get("token"));
		if (denied != null) {
			return denied;
		}
		Account account = mTokens.get(aForm.get("token"));
		String inviterId = "INV" + account.mId;
		return new AppInvitesResponse(mBase + "/game/invite?referral=" + inviterId, mBase + "/images/logo.png",
				"Play with " + account.mUsername + "!", inviterId);
	}

	private MgBaseResponse inviteExecute(Map<String, String> aForm) {
		MgBaseResponse denied = checkToken(aForm.get("token"));
		if (denied != null) {
			return denied;
		}
		Account account = mTokens.get(aForm.get("token"));
		String inviterId = aForm.get("inviter_id");
		if (inviterId == null || !mAccounts.values().stream().anyMatch(a -> inviterId.equals("INV" + a.mId))) {
			return error(TError.KErrNotFound, "Unknown inviter");
		}
		if (inviterId.equals("INV" + account.mId)) {
			return error(TError.KErrArgument, "A member cannot invite himself");
		}
		if (mInvites.containsKey(account.mId)) {
			return error(TError.KErrAlreadyExists, "Invite already used");
		}
		mInvites.put(account.mId, inviterId);
		if (aForm.get("serial_number") != null) {
			mInviteDevices.put(account.mId, aForm.get("serial_number"));
		}
		return new MgBaseResponse();
	}

	// ---- game ----

	private MgBaseResponse install(Map<String, String> aForm) {
		Map<String, String> install = new HashMap<>(aForm);
		install.put("install_id", "INST" + (mInstalls.size() + 1));
		mInstalls.add(install);
		InstallResponse reply = new InstallResponse();
		reply.setInstall(new SInstall(install.get("install_id"), 1));
		return reply;
	}

	private MgBaseResponse init() {
		InitResponse reply = new InitResponse();
		reply.setUrlLogo(mBase + "/images/logo.png");
		reply.setUrlLogoSmall(mBase + "/images/logo.png");
		reply.setGameName("AOW");
		reply.setPlatformName("Stand-in");
		reply.setDomainName("localhost");
		reply.setApiAddress(mBase);
		reply.setTopupPageUrl(mBase + "/billing/product/other");
		reply.setAccountPrefix("MG");
		reply.setSupportChatId("support");
		reply.setSupportEmailAddress("support@localhost");
		reply.setSupportPhoneNumber("-");
		reply.setRewardTypes(KRewardTypes);
		SAIHelp aiHelp = new SAIHelp();
		aiHelp.setStatus(0);
		reply.setAIHelp(aiHelp);
		return reply;
	}

	private MgBaseResponse serverList(String aToken) {
		MgBaseResponse denied = checkToken(aToken);
		if (denied != null) {
			return denied;
		}
		if (mServers.isEmpty()) {
			return error(TError.KErrNotFound, "No server available");
		}
		Account account = mTokens.get(aToken);
		SGameServer lastUsed = null;
		SGameServer recommended = null;
		List<SGameServer> others = new ArrayList<>();
		for (SGameServer server : mServers) {
			if (server.getServerId() == account.mLastServerId) {
				lastUsed = server;
			} else if (recommended == null && !server.isUnderMaintenance()) {
				recommended = server;
			} else {
				others.add(server);
			}
		}
		ServerListResponse reply = with(new ServerListResponse(), "mLastUsed", lastUsed);
		with(reply, "mRecommended", recommended);
		return with(reply, "mOthers", others);
	}

	private MgBaseResponse serverLogin(Map<String, String> aForm) {
		MgBaseResponse denied = checkToken(aForm.get("token"));
		if (denied != null) {
			return denied;
		}
		mTokens.get(aForm.get("token")).mLastServerId = Long.parseLong(aForm.get("server_id"));
		return new MgBaseResponse();
	}

	private MgBaseResponse clientUpdate(String aVersion) {
		if (mClientUpdate == null || aVersion == null || mClientUpdate.getVersionCode() <= Integer.parseInt(aVersion)) {
			return error(TError.KErrNotFound, "No update");
		}
		ClientUpdateCheckResponse reply = new ClientUpdateCheckResponse();
		reply.setInfo(mClientUpdate);
		return reply;
	}

	/** A reward type is given once per member: /game/reward gives it at once; /game/checkReward
	 * hands out a reward id that /game/checkReward/success then redeems. */
	private MgBaseResponse reward(Map<String, String> aForm) {
		MgBaseResponse refused = checkRewardRequest(aForm);
		if (refused != null) {
			return refused;
		}
		mRewardsGiven.add(mTokens.get(aForm.get("token")).mId + ":" + aForm.get("type"));
		NotifyRewardResponse reply = new NotifyRewardResponse();
		reply.setRewardMessage("Your " + aForm.get("type") + " reward has been sent.");
		return reply;
	}

	private MgBaseResponse checkReward(Map<String, String> aForm) {
		MgBaseResponse refused = checkRewardRequest(aForm);
		if (refused != null) {
			return refused;
		}
		String rewardId = "RW" + mNextRewardId++;
		mPendingRewards.put(rewardId, mTokens.get(aForm.get("token")).mId + ":" + aForm.get("type"));
		SReward reward = new SReward();
		reward.setRewardId(rewardId);
		reward.setRewardCode(aForm.get("type").toUpperCase() + "-" + rewardId);
		reward.setRewardMessage("A " + aForm.get("type") + " reward is waiting for you.");
		CheckRewardResponse reply = new CheckRewardResponse();
		reply.setReward(reward);
		return reply;
	}

	private MgBaseResponse rewardSuccess(Map<String, String> aForm) {
		MgBaseResponse refused = checkRewardRequest(aForm);
		if (refused != null) {
			return refused;
		}
		String key = mTokens.get(aForm.get("token")).mId + ":" + aForm.get("type");
		if (!key.equals(mPendingRewards.remove(aForm.get("reward_id")))) {
			return error(TError.KErrNotFound, "Unknown reward");
		}
		mRewardsGiven.add(key);
		return new MgBaseResponse();
	}

	/** Unknown token: KErrAccessDenied; unknown type or one already given: KErrNotFound (-1). */
	private MgBaseResponse checkRewardRequest(Map<String, String> aForm) {
		MgBaseResponse denied = checkToken(aForm.get("token"));
		if (denied != null) {
			return denied;
		}
		String type = aForm.get("type");
		if (type == null || !Arrays.asList(KRewardTypes.split(",")).contains(type)
				|| mRewardsGiven.contains(mTokens.get(aForm.get("token")).mId + ":" + type)) {
			return error(TError.KErrNotFound, "Reward type not available");
		}
		return null;
	}

	// ---- billing ----

	private MgBaseResponse channels(String aToken) {
		MgBaseResponse denied = checkToken(aToken);
		if (denied != null) {
			return denied;
		}
		List<SSupportedChannel> channels = new ArrayList<>();
		channels.add(channel(1, "Google Play", "default", null));
		channels.add(channel(2, "Web", "web", mBase + "/billing/product/other?token=" + aToken));
		return with(new SupportedChannelListResponse(), "mChannels", channels);
	}

	private SSupportedChannel channel(int aPriority, String aLabel, String aType, String aUrl) {
		SSupportedChannel channel = with(new SSupportedChannel(), "mPriority", aPriority);
		with(channel, "mIconUrl", mBase + "/images/" + aType + ".png");
		with(channel, "mLabel", aLabel);
		with(channel, "mType", aType);
		return with(channel, "mUrl", aUrl);
	}

	private MgBaseResponse rates(String aToken) {
		MgBaseResponse denied = checkToken(aToken);
		if (denied != null) {
			return denied;
		}
		return with(new RateListResponse(), "mRates", new ArrayList<>(mRates));
	}

	private MgBaseResponse topupInit(Map<String, String> aForm) {
		MgBaseResponse denied = checkToken(aForm.get("token"));
		if (denied != null) {
			return denied;
		}
		if (!String.valueOf(KGooglePlayChannel).equals(aForm.get("channel_id"))) {
			return error(-405, "Payment channel not supported");
		}
		Transaction txn = new Transaction();
		for (STopUpDenomination rate : mRates) {
			if (String.valueOf(rate.getId()).equals(aForm.get("rate_id"))) {
				txn.mRate = rate;
			}
		}
		if (txn.mRate == null) {
			return error(TError.KErrNotFound, "Unknown rate");
		}
		txn.mTxnId = "TXN" + (mTransactions.size() + 1);
		txn.mAccount = mTokens.get(aForm.get("token"));
		txn.mServerId = aForm.get("server_id");
		mTransactions.put(txn.mTxnId, txn);
		TopupInitResponse reply = new TopupInitResponse();
		reply.setTxnId(txn.mTxnId);
		return reply;
	}

	/** reference is "sku|orderId|payload|purchaseToken|packageName" from Google Play. */
	private MgBaseResponse topupExpress(Map<String, String> aForm) {
		String txnId = aForm.get("txn_id");
		Transaction txn = txnId == null ? null : mTransactions.get(txnId);
		TopupExpressResponse reply = with(new TopupExpressResponse(), "mResult", new STopupResult(txnId, 0, 0));
		if (txn == null) {
			reply.setError(TError.KErrNotFound.Number());
			reply.setMessage("Unknown transaction");
		} else if (txn.mAccount != mTokens.get(aForm.get("token"))) {
			reply.setError(TError.KErrAccessDenied.Number());
			reply.setMessage("The transaction belongs to another member");
		} else if (aForm.get("reference") == null || !aForm.get("reference").split("\\|")[0].equals(txn.mRate.getSku())) {
			reply.setError(TError.KErrArgument.Number());
			reply.setMessage("The purchase is not for this transaction's product");
		} else if (!mPaid.contains(txnId) && !mPaid.contains(txn.mRate.getSku())) {
			reply.setError(TError.KErrNotReady.Number());
			reply.setMessage("Payment not received");
		} else {
			if (!txn.mCredited) {
				txn.mCredited = true;
				txn.mReference = aForm.get("reference");
				txn.mAccount.mWallet += txn.mRate.getInGameValue();
			}
			with(reply, "mResult", new STopupResult(txnId, txn.mRate.getValue(), txn.mRate.getInGameValue()));
		}
		return reply;
	}

	private MgBaseResponse operators(Map<String, String> aForm) {
		MgBaseResponse denied = checkToken(aForm.get("token"));
		if (denied != null) {
			return denied;
		}
		return with(new OperatorListResponse(), "mOperatorList", new ArrayList<>(operatorsOf(aForm.get("dialing_code"))));
	}

	private List<SOperator> operatorsOf(String aDialingCode) {
		return mOperators.getOrDefault(aDialingCode, Collections.<SOperator>emptyList());
	}

	private MgBaseResponse cashOut(Map<String, String> aForm) {
		MgBaseResponse denied = checkToken(aForm.get("token"));
		if (denied != null) {
			return denied;
		}
		for (SOperator operator : operatorsOf(aForm.get("dialing_code"))) {
			for (SNominal nominal : operator.getNominals()) {
				if (nominal.getSku().equals(aForm.get("sku"))) {
					mCashOuts.add(new HashMap<>(aForm));
					MgBaseResponse reply = new MgBaseResponse();
					reply.setMessage(nominal.getLabel() + " will be sent to " + aForm.get("phone"));
					return reply;
				}
			}
		}
		return error(TError.KErrNotFound, "Unknown cash-out product");
	}

	// ---- web pages, images, analytics ----

	private String page(String aPath, Map<String, String> aForm) {
		Account account = mTokens.get(aForm.get("token"));
		String who = account == null ? "<p>Not signed in.</p>" : "<p>Signed in as " + escape(account.mUsername) + "</p>";
		switch (aPath) {
			case "/member/profile":
				return html("Profile", account == null ? who : who + "<p>E-mail: " + escape(account.mEmail) + "</p><p>Wallet: " + account.mWallet + "</p>");
			case "/member/support":
				return html("Support", who + "<p>Write to <a href=\"mailto:support@localhost\">support@localhost</a>.</p>");
			case "/member/topupHistory":
				StringBuilder rows = new StringBuilder();
				for (Transaction txn : mTransactions.values()) {
					if (txn.mAccount == account) {
						rows.append("<li>").append(txn.mTxnId).append(": ").append(escape(txn.mRate.getItem()))
								.append(txn.mCredited ? ", paid" : ", unpaid").append("</li>");
					}
				}
				return html("Top-up history", who + "<ul>" + rows + "</ul>");
			case "/game/eula":
				return html("End-user licence agreement", "<p>This is a stand-in licence text.</p>");
			case "/game/invite":
				return html("Join AOW", "<p>Invited with code " + escape(String.valueOf(aForm.get("referral"))) + ".</p>");
			case "/billing/product/other":
				StringBuilder items = new StringBuilder();
				for (STopUpDenomination rate : mRates) {
					items.append("<li>").append(escape(rate.getItem())).append(": ").append(rate.getCurrency()).append(' ').append(rate.getValue()).append("</li>");
				}
				return html("Web top-up", who + "<ul>" + items + "</ul><p>Web payment is not available here.</p>");
			default:
				return null;
		}
	}

	private static String html(String aTitle, String aBody) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + aTitle + "</title></head><body><h1>"
				+ aTitle + "</h1>" + aBody + "</body></html>";
	}

	private static String escape(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** One solid square per name: the member picture, the logo and each channel's icon. */
	private void sendImage(HttpExchange aExchange, String aName) throws IOException {
		Map<String, Integer> colours = new HashMap<>();
		colours.put("member.png", 0x3366CC);
		colours.put("logo.png", 0x7A3FB0);
		colours.put("default.png", 0x2E9E4F);
		colours.put("web.png", 0xE67E22);
		if (!colours.containsKey(aName)) {
			send(aExchange, 404, "text/plain", "No such image".getBytes("UTF-8"));
			return;
		}
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, colours.get(aName));
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(aExchange, 200, "image/png", png.toByteArray());
	}

	/** The gzipped JSON log of JJsonLogFileSender; it needs its Analytics-Auth header. */
	private void receiveAnalytics(HttpExchange aExchange, byte[] aBody) throws IOException {
		if (aExchange.getRequestHeaders().getFirst("Analytics-Auth") == null) {
			send(aExchange, 401, "application/json", mGson.toJson(error(TError.KErrAccessDenied, "No Analytics-Auth")).getBytes("UTF-8"));
			return;
		}
		try {
			byte[] json = "gzip".equals(aExchange.getRequestHeaders().getFirst("Content-Encoding"))
					? readAll(new GZIPInputStream(new ByteArrayInputStream(aBody))) : aBody;
			JsonObject page = JsonParser.parseString(new String(json, "UTF-8")).getAsJsonObject();
			if (!page.has("events") || !page.get("events").isJsonArray()) {
				throw new IllegalStateException("no events");
			}
			mAnalyticsPages.add(page);
		} catch (IOException | RuntimeException e) {
			send(aExchange, 400, "application/json", mGson.toJson(error(TError.KErrCorrupt, "Unreadable log: " + e)).getBytes("UTF-8"));
			return;
		}
		send(aExchange, 200, "application/json", mGson.toJson(new MgBaseResponse()).getBytes("UTF-8"));
	}

	// ---- helpers ----

	private MgBaseResponse checkToken(String aToken) {
		if (aToken != null && mStaleTokens.containsKey(aToken)) {
			MgBaseResponse reply = error(TError.KErrPermissionDenied, "Your password has changed, please log in again");
			reply.setErrorCode(-101);
			return reply;
		}
		Account account = aToken == null ? null : mTokens.get(aToken);
		if (account == null) {
			return error(TError.KErrAccessDenied, "Unknown or expired token");
		}
		if (account.mLocked) {
			return error(TError.KErrLocked, "This account is suspended");
		}
		return null;
	}

	private String issueToken(Account aAccount) {
		String token = "TK" + aAccount.mId + "-" + UUID.randomUUID();
		mTokens.put(token, aAccount);
		return token;
	}

	private AuthenticationResponse authenticated(Account aAccount, String aToken, boolean aCreated) {
		AuthenticationResponse reply = new AuthenticationResponse();
		reply.setMember(member(aAccount, aToken, aCreated));
		return reply;
	}

	private SMember member(Account aAccount, String aToken, boolean aCreated) {
		return new SMember(aAccount.mId, aAccount.mUsername, aAccount.mUsername, aToken, false, aAccount.mRegisterTime,
				aCreated, aAccount.mEmail, false, null, aAccount.mWallet, mBase + "/images/member.png");
	}

	private static MgBaseResponse error(TError aError, String aMessage) {
		return error(aError.Number(), aMessage);
	}

	private static MgBaseResponse error(int aError, String aMessage) {
		MgBaseResponse reply = new MgBaseResponse();
		reply.setError(aError);
		reply.setMessage(aMessage);
		return reply;
	}

	/** Sets a field the response or model class has no setter for, so Gson writes its own key. */
	private static <T> T with(T aObject, String aField, Object aValue) {
		try {
			Field field = aObject.getClass().getDeclaredField(aField);
			field.setAccessible(true);
			field.set(aObject, aValue);
			return aObject;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The value of one "key=value" part of the MGSDK-Version header. */
	private static String versionValue(HttpExchange aExchange, String aKey) {
		String header = aExchange.getRequestHeaders().getFirst("MGSDK-Version");
		if (header != null) {
			for (String part : header.split(";")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(aKey)) {
					return pair[1];
				}
			}
		}
		return null;
	}

	/** Form bodies and query strings alike: keys and values URL-decoded, empty parts skipped. */
	private static Map<String, String> parseForm(String aText) throws IOException {
		Map<String, String> form = new HashMap<>();
		if (aText != null) {
			for (String part : aText.split("&")) {
				if (!part.isEmpty()) {
					String[] pair = part.split("=", 2);
					form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
				}
			}
		}
		return form;
	}

	private static byte[] readAll(InputStream aStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = aStream.read(buffer)) > 0; ) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange aExchange, int aStatus, String aType, byte[] aBody) throws IOException {
		aExchange.getResponseHeaders().set("Content-Type", aType);
		aExchange.sendResponseHeaders(aStatus, aBody.length);
		try (OutputStream out = aExchange.getResponseBody()) {
			out.write(aBody);
		}
	}
}
