package id.co.raltatec.android.common;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Map;

/**
 *
 * Network utils provider.
 */
public final class NNetUtils {

	private static final String KTag = "NNetUtils";

	private NNetUtils() {

	}

	/**
	 * Open connection to the URL and return URLConnection
	 *
	 * @param aUrl
	 * @return URLConnection
	 *
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static URLConnection OpenConnectionL(final String aUrl)
		throws MalformedURLException, IOException {

		final URL url;

		try {
			// Only the URL syntax is checked here. openConnection() creates the connection object
			// without contacting the server.
			url = new URL(aUrl);
		} catch (MalformedURLException e) {
			throw e;
		}

		try {
			return url.openConnection();
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Add headers to the http post to be sent to server
	 *
	 * @param conn
	 * @param headers
	 * @return URLConnection
	 */
	public static URLConnection AddHeaderFields(
		URLConnection conn,
		Map<String, String> headers
	) {
		if (headers != null) {
			for (Map.Entry<String, String> mapEntry : headers.entrySet()) {
				// Applied before the connection is made. A key set twice keeps the later value,
				// and a null map adds nothing. After connect, setRequestProperty throws
				// IllegalStateException.
				conn.setRequestProperty(mapEntry.getKey(), mapEntry.getValue());
			}
		}
		return conn;
	}

	/**
	 * Prepares a http GET connection for the given url.
	 *
	 * @param aUrl
	 * @param aConnectTimeout
	 * @param aReadTimeout
	 * @param aHeaders
	 * @return HttpURLConnection
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws ProtocolException
	 */
	public static HttpURLConnection PrepareHttpGetL(
		final String aUrl,
		final int aConnectTimeout,
		final int aReadTimeout,
		final Map<String, String> aHeaders
	) throws MalformedURLException, IOException, ProtocolException {

		NLog.d(KTag, "opening connection");
		HttpURLConnection conn = null;
		try {
			// The cast holds only for http and https URLs. Any other scheme throws
			// ClassCastException.
			conn = (HttpURLConnection) OpenConnectionL(aUrl);
		} catch (MalformedURLException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}

		conn.setConnectTimeout(aConnectTimeout);
		conn.setReadTimeout(aReadTimeout);
		// setDefaultUseCaches sets the default for every URLConnection created afterwards, not
		// only this one.
		conn.setDefaultUseCaches(false);
		
		try {
			conn.setRequestMethod("GET");
		} catch (ProtocolException e) {
			throw e;
		}
		
		conn.setDoInput(true);
		// No request body for GET. The POST variant sets doOutput to true so the caller can write
		// a body.
		conn.setDoOutput(false);

		return (HttpURLConnection) AddHeaderFields(conn, aHeaders);
	}

	/**
	 * Prepares a http post connection for the given url.
	 *
	 * @param aUrl
	 * @param aConnectTimeout
	 * @param aReadTimeout
	 * @param aHeaders
	 * @return HttpURLConnection
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws ProtocolException
	 */
	public static HttpURLConnection PrepareHttpPostL(
		final String aUrl,
		final int aConnectTimeout,
		final int aReadTimeout,
		final Map<String, String> aHeaders
	) throws MalformedURLException, IOException, ProtocolException {

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) OpenConnectionL(aUrl);
		} catch (MalformedURLException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}

		conn.setConnectTimeout(aConnectTimeout);
		conn.setReadTimeout(aReadTimeout);
		conn.setDefaultUseCaches(false);
		
		try {
			conn.setRequestMethod("POST");
		} catch (ProtocolException e) {
			throw e;
		}
		
		conn.setDoInput(true);
		conn.setDoOutput(true);

		return (HttpURLConnection) AddHeaderFields(conn, aHeaders);
	}
	
	/**
	 * This is a helper class used for storing a MCC-MNC pair.
	 */
	public static class SMccMnc {
		
		/**
		 * Empty strings rather than null, so iMnc can be read without a null check when the
		 * operator code has no MNC.
		 */
		public SMccMnc() {
			iMcc = "";
			iMnc = "";
		}
		
		public SMccMnc(String aMcc, String aMnc) {
			iMcc = aMcc;
			iMnc = aMnc;
		}
		
		public String iMcc;
		public String iMnc;
	}

	/**
	 * Function to get the cellular operators' network code.
	 * @param aContext
	 * @return SMccMnc
	 */
	public static SMccMnc GetNetworkMccMnc(Context aContext) {
		
		final String networkOperator;
		
		TelephonyManager telephonyManager = ((TelephonyManager) aContext
				.getSystemService(Context.TELEPHONY_SERVICE));

		networkOperator = telephonyManager.getNetworkOperator();
		
		if (networkOperator == null) {
			return null;
		}
		
		// The operator code is the MCC (first 3 digits) followed by the MNC, e.g. "123456" gives
		// MCC "123" and MNC "456". Shorter codes give null.
		if (networkOperator.length() < 3) {
			return null;
		}
		
		SMccMnc lRet = new SMccMnc();

		lRet.iMcc = networkOperator.substring(0, 3);

		// A code of 3 or 4 characters returns the MCC with iMnc left as "".
		if (networkOperator.length() < 5) {
			return lRet;
		}
		
		lRet.iMnc = networkOperator.substring(3);

		return lRet;
	}
	
	/**
	 * This method is used to apply UTF-8 URL format to the given String.
	 * @param   aString    String to be UTF-8 URL encoded.
	 * @return  String     UTF-8 URL Encoded String
	 * (or)     same String, if URL Encoding failed for some reason.
	 */
	public static String EncodeUrlUtf8(final String aString) {
		final String lEncodedString;

		try {
			// Form-style encoding: a space becomes '+' and '&' becomes "%26", so "a b&c" gives
			// "a+b%26c".
			lEncodedString = URLEncoder.encode(aString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return aString; // unlikely
		}

		return lEncodedString;
	}
	/**
	 * This method is used to get the Msisdn from the device.
	 * @param  aContext Context
	 * @return String   Phone Number string (or) "" if has null
	 */
	public static String GetPhoneNumber(Context aContext) {		
		TelephonyManager telephonyManager = (TelephonyManager)aContext.getSystemService(Context.TELEPHONY_SERVICE);		
		if(telephonyManager == null) {
			return "";
		}
		
		String number = telephonyManager.getLine1Number();
		
		// getLine1Number returns null when the number is unknown. Callers always get a String,
		// with "" meaning no number.
		if(number == null) {
			return "";
		}
		
		return number;
	}
	
	public static String GetIpAddress() {
		String lIp = "";
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while(en.hasMoreElements()) {
				NetworkInterface networkInterface = en.nextElement();
				Enumeration<InetAddress> enumIp = networkInterface.getInetAddresses();
				while(enumIp.hasMoreElements()) {
					InetAddress inetAddress = enumIp.nextElement();
					// Returns the first non-loopback address in enumeration order, which may be an
					// IPv6 address. Gives "" when there is none or the lookup fails.
					if(!inetAddress.isLoopbackAddress()) {
						lIp = inetAddress.getHostAddress();
						return lIp;
					}
				}
			}
		}
		catch(SocketException ex) {
			lIp = "";
		}
		
		return lIp;
	}
}
