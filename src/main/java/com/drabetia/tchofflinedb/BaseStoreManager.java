package com.drabetia.tchofflinedb;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Client of the app's web API (SyncSchemaTask.BASE_API_URL): signs in, and serves the database
 * schema ("base") for a version and the newest base version for an app version.
 */
public class BaseStoreManager {

    private static final String TAG = "BaseStoreManager";
    private static final String COOKIES_HEADER = "Set-Cookie";

    // Session cookies of the web API sign-in; they are also sent to the remote database
    public static CookieManager msCookieManager = new CookieManager();

    // "major.minor.patch" -> major * 1000000 + minor * 1000 + patch; missing parts count as 0
    static int semVerToInt(String semVer) {
        String[] parts = semVer.split("\\.");
        int version = 0;
        for (int i = 0; i < 3; i++) {
            version = version * 1000 + (i < parts.length ? Integer.parseInt(parts[i].trim()) : 0);
        }
        return version;
    }

    // Newest base version for the app version, or null if the web API gives none
    static String getBaseUpdate(String appVersion) {
        try {
            JSONObject response = new JSONObject(request("GET", "/base/update?app_version=" + URLEncoder.encode(appVersion, "UTF-8")));
            return response.getString("base_version");
        } catch (Exception e) {
            Log.e(TAG, "getBaseUpdate", e);
            return null;
        }
    }

    public void authenticate() throws Exception {
        request("POST", "/auth/session");
    }

    public JSONObject getBaseSchema(String version) throws Exception {
        return new JSONObject(request("GET", "/base/" + version));
    }

    // Sends the session cookies, keeps the ones the server sets and returns the response body
    private static String request(String method, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SyncSchemaTask.BASE_API_URL + path).openConnection();
        try {
            connection.setRequestMethod(method);
            if (msCookieManager.getCookieStore().getCookies().size() > 0) {
                connection.setRequestProperty("Cookie", TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
            }
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder responseStrBuilder = new StringBuilder();
            String inputStr;
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);
            streamReader.close();

            List<String> cookiesHeader = connection.getHeaderFields().get(COOKIES_HEADER);
            if (cookiesHeader != null) {
                for (String cookie : cookiesHeader) {
                    msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                }
            }
            return responseStrBuilder.toString();
        } finally {
            connection.disconnect();
        }
    }
}
