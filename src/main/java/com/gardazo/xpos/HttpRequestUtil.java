/*
 * Sends blocking HTTP requests with Apache HttpClient and encodes outgoing payloads. httpPost and
 * httpGet append the request object's text to the base URL, run it on a new DefaultHttpClient,
 * read the body as UTF-8 and log it; errors are logged and replaced by a fallback value rather
 * than thrown. encryptSendData pads the payload text, encrypts it with a key built from the device
 * brand and model, and returns hex.
 */
package com.gardazo.xpos;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpRequestUtil {

	public static <T1, T2> String httpPost(String sUrl, String token, T1 requestObj, Class<T2> returnClass) {

		// requestObj must be non-null, because toString is called on it directly. Its text is
		// appended to sUrl as is, with no separator or encoding.
		String gStr = requestObj.toString();
		if (gStr == null) {
			gStr = "";
		}
		String requrl = sUrl + gStr;

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(requrl);
		String strResult = null;
		// If execute throws ClientProtocolException, strResult stays null and null is returned.
		// Other IOExceptions, and failures while reading the body, return an empty string.
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse == null) {
				return "";
			}
			
			try {
				strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			} catch (ParseException e) {
				PosLog.logTagError("error: " + e.toString());
				strResult = "";
			} catch (IOException e) {
				PosLog.logTagError("error: " + e.toString());
				strResult = "";
			}
			
		} catch (ClientProtocolException e) {
			PosLog.logTagError("error: " + e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			PosLog.logTagError("error: " + e.toString());
			strResult = "";
		}

		PosLog.logFailure("response: " + strResult);

		
		return strResult;
	}

	public static <T1, T2> String httpGet(String sUrl, String token, T1 requestObj, Class<T2> returnClass) {

		String gStr = requestObj.toString();
		if (gStr == null) {
			gStr = "" ;
		}
		String requrl = sUrl + gStr;

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(requrl);
		String strResult = null;
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse == null) {
				return "";
			}
			
			try {
				strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			} catch (ParseException e) {
				PosLog.logTagError("error: " + e.toString());
				// Unlike httpPost, a failure while reading the body returns the literal "error". A
				// failure in execute leaves strResult null.
				strResult = "error";
			} catch (IOException e) {
				PosLog.logTagError("error: " + e.toString());
				strResult = "error";
			}

		} catch (ClientProtocolException e) {
			PosLog.logTagError("error: " + e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			PosLog.logTagError("error: " + e.toString());
		}

		PosLog.logFailure("response: " + strResult);
		
		return strResult;
	}

	public static <T1> String encryptSendData(T1 data) {
		String hex;
		if (data == null) {
			hex = null;
		} else {

			String jsonStr = data.toString();

			PosLog.logFailure("doSendData" + " jsonStr=" + jsonStr);
			// Adding 37 zeros and then cutting down to a multiple of 8 keeps the whole text plus
			// at least 30 zeros. A 10-char text grows to 47 and is cut to 40; a 20-char text grows
			// to 57 and is cut to 56.
			jsonStr = jsonStr + "0000000000000000000000000000000000000";
			int length = jsonStr.length();
			length = (length / 8) * 8;
			jsonStr = jsonStr.substring(0, length);
			String secretKey = DeviceInfo.getBrand() + DeviceInfo.getModel() + "20150719";
			// The fixed 8-character suffix ensures the string is long enough to cut to eight
			// characters.
			secretKey = secretKey.substring(0, 8);
			byte[] desRst = new byte[0];
			try {
				desRst = CipherUtil.encrypt(secretKey.getBytes("GBK"), jsonStr.getBytes("GBK"));
			} catch (Exception e1) {
			}
			hex = PosUtils.bytesToHex(desRst);
		}

		return hex;
	}
}
