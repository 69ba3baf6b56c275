/*
 * Bridges Java to the native "helios" analytics library. onCreate gathers device and app details
 * into static fields, which the getters then expose, and starts a background lookup of the
 * advertising id. issueRequest runs one HTTP request synchronously, passes the response body in
 * chunks to the native onData, and ends with onComplete. The remaining methods are native
 * declarations. onCreate must run before the getters return anything but null, and before getAdId
 * can return at all.
 */
package com.android.privera.hhganalytics;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

public class HeliosNative {
    private static String cacheDir;
    private static String deviceOSVer;
    private static String deviceModel;
    private static String deviceManufacturer;
    private static String deviceName;
    private static String deviceId;
    private static String deviceLanguage;
    private static int deviceDisplayWidth;
    private static int deviceDisplayHeight;
    private static float deviceDPIWidth;
    private static float deviceDPIHeight;
    private static String installerPackageName;
    private static String appVersion;
    /**
     * Stays false until the background thread has stored adId. Each onCreate resets it.
     */
    private static AtomicBoolean adReady = new AtomicBoolean(false);
    /**
     * Empty when the lookup fails or limited ad tracking is on.
     */
    private static String adId = null;

    static {
        // Loading happens the first time the class is used, so the native methods are bound before
        // any call. If the library is missing, class initialization fails.
        System.loadLibrary("helios");
    }

    /**
     * Every string taken from the activity or the package manager falls back to "" when null.
     * deviceLanguage falls back to "en".
     */
    public static void onCreate(final Activity activity) {
        if (activity.getFilesDir() != null) {
            cacheDir = activity.getFilesDir().getAbsolutePath();
        } else {
            cacheDir = "";
        }
        deviceOSVer = Build.VERSION.RELEASE;
        deviceModel = Build.MODEL;
        deviceManufacturer = Build.MANUFACTURER;
        deviceName = Build.DEVICE;
        deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
            deviceId = "";
        }
        if (Locale.getDefault() != null) {
            deviceLanguage = Locale.getDefault().toString();
        } else {
            deviceLanguage = "en";
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        deviceDisplayWidth = metrics.widthPixels;
        deviceDisplayHeight = metrics.heightPixels;
        deviceDPIWidth = metrics.xdpi;
        deviceDPIHeight = metrics.ydpi;
        // Any failure here is swallowed, and the fields are then defaulted below.
        try {
            String packageName = activity.getPackageName();
            PackageManager packageManager = activity.getPackageManager();
            installerPackageName = packageManager.getInstallerPackageName(packageName);
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (Throwable th) {
        }
        if (installerPackageName == null) {
            installerPackageName = "";
        }
        if (appVersion == null) {
            appVersion = "";
        }
        adReady.set(false);
        // getAdvertisingIdInfo blocks and must not run on the main thread, so the lookup runs on
        // its own thread.
        new Thread(new Runnable() {
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                } catch (Throwable th) {
                }
                if (adInfo != null) {
                    if (!adInfo.isLimitAdTrackingEnabled()) {
                        HeliosNative.adId = adInfo.getId();
                    } else {
                        HeliosNative.adId = "";
                    }
                } else {
                    HeliosNative.adId = "";
                }
                // Set only after adId is written, so a reader that sees true through the
                // AtomicBoolean also sees the id.
                adReady.set(true);
            }
        }).start();
    }

    public static String getCacheDir() {
        return cacheDir;
    }

    public static String getDeviceOSVer() {
        return deviceOSVer;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    public static String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public static String getDeviceName() {
        return deviceName;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getDeviceLanguage() {
        return deviceLanguage;
    }

    public static int getDeviceDisplayWidth() {
        return deviceDisplayWidth;
    }

    public static int getDeviceDisplayHeight() {
        return deviceDisplayHeight;
    }

    public static float getDeviceDPIWidth() {
        return deviceDPIWidth;
    }

    public static float getDeviceDPIHeight() {
        return deviceDPIHeight;
    }

    public static String getInstallerPackageName() {
        return installerPackageName;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    // Blocks until the background advertising-id lookup has finished.
    private static void awaitAdIdReady() {
        while (!adReady.get()) {
            try {
                Thread.sleep(20);
            } catch (Throwable th) {
            }
        }
    }

    public static String getAdId() {
        awaitAdIdReady();
        return adId;
    }

    /**
     * A new random value on each call; nothing is stored.
     */
    public static String getUUId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Runs on the calling thread and calls onComplete once, unless onData stops the transfer. Both
     * timeouts are 300000 ms, which is five minutes.
     */
    public static void issueRequest(int requestId, String url, String type, String[] requestHeaders, byte[] data) {
        int httpStatus = 0;
        HttpURLConnection httpConnection = null;
        InputStream responseInputStream = null;
        OutputStream httpOutputStream = null;
        boolean failed = false;
        try {
            URL parsedUrl = new URL(url);
            int separatorPos;
            String headerName;
            String headerValue;
            httpConnection = (HttpURLConnection) parsedUrl.openConnection();
            httpConnection.setDoInput(true);
            httpConnection.setReadTimeout(300000);
            httpConnection.setConnectTimeout(300000);
            httpConnection.setUseCaches(false);
            // Headers come as "Name: value".
            for (String h : requestHeaders) {
                // The name ends at the first colon, and the value starts two characters later. For
                // example, "Accept: text/plain" gives "Accept" and "text/plain". A header with no
                // colon, or one that begins with a colon, is skipped.
                separatorPos = h.indexOf(":");
                if (separatorPos > 0) {
                    headerName = h.substring(0, separatorPos);
                    headerValue = h.substring(separatorPos + 2);
                    httpConnection.setRequestProperty(headerName, headerValue);
                }
            }
            // Only for POST and PUT is a body written and output enabled. For POST, enabling
            // output makes HttpURLConnection send a POST. Any other type keeps the default GET
            // with no body.
            if (type.equals("POST")) {
                httpConnection.setDoOutput(true);
                httpOutputStream = httpConnection.getOutputStream();
                httpOutputStream.write(data);
            } else if (type.equals("PUT")) {
                httpConnection.setRequestMethod("PUT");
                httpConnection.setDoOutput(true);
                httpOutputStream = httpConnection.getOutputStream();
                httpOutputStream.write(data);
            }
            httpConnection.connect();
            httpStatus = httpConnection.getResponseCode();
            // A 301 or 302 answer to a GET is followed once by opening Location. httpStatus keeps
            // the redirect code, and the new connection connects when its input stream is first
            // requested.
            if (type.equals("GET") && (httpStatus == HttpURLConnection.HTTP_MOVED_PERM || httpStatus == HttpURLConnection.HTTP_MOVED_TEMP)) {
                URL newUrl = new URL(httpConnection.getHeaderField("Location"));
                httpConnection.disconnect();
                httpConnection = (HttpURLConnection) newUrl.openConnection();
            }
            // For status 400 and above, the body comes from the error stream. If that stream is
            // null, the read below throws, and the request is reported as failed.
            if (httpStatus >= 400) {
                responseInputStream = httpConnection.getErrorStream();
            } else {
                responseInputStream = httpConnection.getInputStream();
            }
            String contentEncoding = httpConnection.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equals("gzip")) {
                responseInputStream = new GZIPInputStream(new BufferedInputStream(responseInputStream));
            }
            // The buffer is reused on every read, so onData must take the n bytes before it
            // returns. A read of -1 at end of stream ends the loop.
            byte[] buffer = new byte[8192];
            while (true) {
                int n = responseInputStream.read(buffer);
                if (n <= 0) {
                    break;
                } else if (!onData(requestId, buffer, n)) {
                    // The native side stopped the transfer; no completion is reported.
                    httpConnection.disconnect();
                    if (responseInputStream != null) {
                        responseInputStream.close();
                    }
                    if (httpOutputStream != null) {
                        httpOutputStream.close();
                    }
                    return;
                }
            }
        } catch (MalformedURLException malformedUrl) {
            Log.e("HELIOS", "ERROR: Malformed URL:" + url + "\n" + (malformedUrl.getMessage() != null ? malformedUrl.getMessage() : "NULL EXCEPTION"));
            malformedUrl.printStackTrace();
            failed = true;
        } catch (SocketTimeoutException timeout) {
            // A timeout reports status 703. A malformed URL leaves the status at 0, and other
            // errors keep whatever code was read.
            httpStatus = 703;
            Log.e("HELIOS", "ERROR: " + (timeout.getMessage() != null ? timeout.getMessage() : "NULL EXCEPTION"));
            timeout.printStackTrace();
            failed = true;
        } catch (Exception e) {
            Log.e("HELIOS", "ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
            e.printStackTrace();
            failed = true;
        }
        // Cleanup runs after both success and failure, and an error while closing also marks the
        // request as failed.
        try {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (responseInputStream != null) {
                responseInputStream.close();
            }
            if (httpOutputStream != null) {
                httpOutputStream.close();
            }
        } catch (Exception e2) {
            Log.e("HELIOS", "ERROR: " + (e2.getMessage() != null ? e2.getMessage() : "NULL EXCEPTION"));
            e2.printStackTrace();
            failed = true;
        }
        onComplete(requestId, failed, httpStatus);
    }

    public static native boolean init(String name, String key, String path, double interval, int limit, boolean enabled, boolean debug);

    /**
     * Bytes past length in data are left over from earlier reads.
     */
    public static native boolean onData(int requestId, byte[] data, int length);

    public static native void onComplete(int requestId, boolean failed, int httpStatus);

    public static native void onResume();

    public static native void onPause();

    public static native void flushCache();

    public static native void term();

    /**
     * The returned long has the type that recordEvent and the addEvent methods take as their event
     * argument.
     */
    public static native long newEvent(String type, String name);

    public static native void recordEvent(long event);

    public static native void addEventIntParameter(long event, String name, int value);

    public static native void addEventStringParameter(long event, String name, String value);

    public static native void addEventTransaction(long event, String type, String name, int amount, int count);

    public static native long progression(String status, String name, int stage, int score, int attempts);

    public static native long userLevelUp(int oldLevel, int newLevel);

    public static native long collectEarnings(String name);

    public static native long missionStart(String missionId);

    public static native long missionEnd(String missionId);

    public static native long campaignProgression(String campaign, int step);

    public static native long tutorialComplete(String tutorial);

    public static native long uiView(String screen);

    public static native long uiClick(String screen, String element);

    public static native long advertisementReward(String placement, String reward);

    public static native long ftueStep(String step);

    public static native long gameLaunch();

    public static native long gameClose();

    public static native long purchaseIap(String productId, int price);

    public static native long purchase(String item);

    public static native boolean warningOccurred();

    public static native boolean errorOccurred();

    public static native void addUserId(String type, String userId);

    public static native void setUserId(String userId);
}
