/*
 * Sends a small JSON trace event to a region-dependent server in the background. sendTrace builds
 * the URL from the build flags and the device region, opens a POST connection, and writes the JSON
 * body with timestamp and digest headers. It then reads the response code to complete the
 * exchange. Failures are only logged, and the connection is always disconnected afterwards. The
 * JSON combines the process code with the package name and channel read from the BillingSession
 * singleton.
 */
package com.xiaomi.billingclient.util;

import android.text.TextUtils;

import com.xiaomi.billingclient.config.ApiConstants;
import com.xiaomi.billingclient.jsbridge.BillingSession;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class TraceReporter {
    private static final String TAG = "c";

    private static final String TRACE_PATH = "trace/sdk";
    private static final String PROTOCOL_HTTPS = "https://";
    private static final String PREVIEW_PREFIX = "preview-";
    private static final String STAGING_BASE_URL = "https://staging-iap.pay.example/";

    /**
     * Connect and read timeouts are 20 seconds each. Enabling output lets writeBody send a request
     * body.
     */
    private static HttpURLConnection openConnection(String urlStr, String method) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        return conn;
    }

    public static void sendTrace(final int process) {
        // The caller returns at once, and the request runs on the shared pool, so traces may be
        // sent in any order.
        ThreadPoolHelper.execute(() -> {
            HttpURLConnection conn = null;
            try {
                String urlStr = buildUrl(TRACE_PATH);
                conn = openConnection(urlStr, "POST");
                String data = buildTraceJson(process).toString();
                writeBody(conn, data);
                // The body is buffered until the response is asked for, so this sends the trace.
                conn.getResponseCode();
            } catch (Exception e) {
                SystemUtils.logDebug(TAG, "post exception : " + e.getMessage());
            } finally {
                if (null != conn) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Synchronized on the TraceReporter class. If a put fails, the stack trace is printed and the
     * partly filled object is still returned.
     */
    public synchronized static JSONObject buildTraceJson(int process) {
        JSONObject param = new JSONObject();
        try {
            param.put("process", process);
            param.put("packageName", BillingSession.getInstance().getPackageName());
            param.put("sdk_type", BillingSession.getInstance().getChannel());
            param.put("iap_sdk_v", 109);
            param.put("sdkVersionName", "1.0.9");
            param.put("iap_sdk_system_time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Returns "" for null or empty input, and also when MD5 is unavailable. Otherwise each of the
     * 16 digest bytes becomes two lowercase hex digits, giving 32 characters. For example, byte
     * 0x0A becomes "a" and is padded to "0a", while byte -1 is masked to 255 and becomes "ff".
     */
    private static String md5Hex(String s) {
        String md5 = "";
        if (TextUtils.isEmpty(s)) {
            return md5;
        }

        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, whereas the body itself is sent as
            // UTF-8.
            byte[] bs = digester.digest(s.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : bs) {
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    private static void writeBody(HttpURLConnection conn, String data) throws IOException {
        // An empty body writes no headers and no output.
        if (TextUtils.isEmpty(data)) {
            return;
        }

        byte[] mData = data.getBytes(StandardCharsets.UTF_8);
        if (null == mData) {
            SystemUtils.logDebug(TAG, "body is null");
            return;
        }
        // Headers must be set before getOutputStream, because HttpURLConnection rejects request
        // properties once the connection has started.
        conn.setRequestProperty("accept", "*/*");
        conn.setRequestProperty("connection", "Keep-Alive");
        conn.setRequestProperty("Content-type", "application/json; charset=UTF-8");

        // ---[BEGIN] headers for signing
        String timestamp = String.valueOf(System.currentTimeMillis());
        conn.setRequestProperty("Timestamp", timestamp);
        // The digest covers the body text followed by the same timestamp value sent in the
        // Timestamp header.
        String signature = md5Hex(data + timestamp);
        conn.setRequestProperty("Authorization", signature);
        // ---[END] headers for signing

        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        out.write(mData);
        out.close();
    }

    public static String buildUrl(String path) {
        StringBuilder sb = new StringBuilder();
        // The staging flag takes priority over the preview flag. Outside staging, the host comes
        // from getRegionHost, optionally with the preview prefix.
        if (ApiConstants.IS_STAGING) {
            sb.append(STAGING_BASE_URL);
        } else {
            sb.append(PROTOCOL_HTTPS);
            sb.append(ApiConstants.IS_PREVIEW ? PREVIEW_PREFIX : "");
            sb.append(getRegionHost());
        }

        // The region code is appended exactly as DeviceUtils returns it, without upper-casing, so
        // region "in" with path trace/sdk ends in the IN host followed by in/trace/sdk.
        sb.append(DeviceUtils.getRegion()).append("/").append(path);
        return sb.toString();
    }

    private static String getRegionHost() {
        // Upper-casing makes the match case-insensitive. RU and IN get their own hosts, a fixed
        // list of codes maps to the de host, and any other code falls through to the sgp host.
        String region = DeviceUtils.getRegion().toUpperCase();
        String deHost = "de-iap.pay.example/";
        switch (region) {
            case "RU":
                return "ru-iap.pay.example/";
            case "IN":
                return "in-iap.pay.example/";
            case "AT":
            case "BE":
            case "BG":
            case "HR":
            case "CY":
            case "DK":
            case "EE":
            case "FI":
            case "FR":
            case "DE":
            case "GR":
            case "EL":
            case "HU":
            case "IE":
            case "IT":
            case "LV":
            case "LT":
            case "LU":
            case "MT":
            case "NL":
            case "PL":
            case "PT":
            case "CZ":
            case "RO":
            case "SK":
            case "SI":
            case "ES":
            case "SE":
            case "GB":
            case "UK":
            case "IS":
            case "NO":
            case "LI":
                return deHost;
        }
        return "sgp-iap.pay.example/";
    }
}
