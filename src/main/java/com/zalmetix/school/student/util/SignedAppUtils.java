/*
 * Finds which signed add-on package provides the screenshare service and reports it.
 * startWebserviceCheck posts a device description from getDeviceJSON to a web service. It keeps
 * the add-on package the service names in static fields and in preferences, then passes that
 * result to registered listeners. getScreenshareComponent and getVersionInfo read those fields,
 * preferring the server answer over the cached one. When neither names a usable add-on, they fall
 * back to scanning installed packages. Component lookups also require the add-on to carry the same
 * signing certificate as this app.
 */
package com.zalmetix.school.student.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.service.NativeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SignedAppUtils {

    private static final String URI = "https://util.vendor.example/check.aspx";
    /**
     * Class name of the service started inside whichever add-on is chosen; every ComponentName
     * built here pairs it with that package.
     */
    private static final String SERVICE = "com.zalmetix.utils.URIReceiverService";
    /**
     * Used both as the preferences file name and as the key inside that file.
     */
    private static final String SHARED_PREFERENCES_CACHED_APPID = "cachedAppId";

    /**
     * Server answer: null until a response arrives, "" when the server gave no usable package or
     * the request failed, otherwise the package name.
     */
    private static String mSignedAppId = null;
    /**
     * Stays true until a parsed response sets it from the appstore field; failed responses keep
     * the last value.
     */
    private static boolean mIsOnPlayStore = true;
    /**
     * Loaded at the start of each check; getCachedAppId yields "" rather than null when nothing is
     * stored.
     */
    private static String mCachedAppId = null;
    /**
     * Synchronized so add and remove from other threads do not corrupt it; iterating still needs
     * the copy made before notifying.
     */
    private static List<WebServiceUtils.ResponseListener> mListeners = Collections.synchronizedList(new ArrayList<WebServiceUtils.ResponseListener>());

    public static void startWebserviceCheck(Context context)
    {
        // Loaded before the request, so lookups made while the request runs can fall back to the
        // last stored answer.
        mCachedAppId = getCachedAppId(context);
        // sendJsonToServer blocks and invokes this callback on the calling thread before it
        // returns.
        WebServiceUtils.sendJsonToServer(URI, getDeviceJSON(context), new WebServiceUtils.ResponseListener() {
            @Override
            public void onUtilUpdateAvailable(String response) {
                // Null means a non-200 status or an I/O failure; storing "" records that an answer
                // came but names nothing, so later lookups skip the cache.
                if(response == null)
                {
                    mSignedAppId = "";
                }
                else {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        mSignedAppId = jsonObject.getString("addonpackageid");
                        // Only the value 1 counts as being on the store.
                        mIsOnPlayStore = (jsonObject.getInt("appstore") == 1);
                        try
                        {
                            int rotationAdjustment = jsonObject.getInt("rotationadjustment");
                            // Applied only when the service and its device both exist; otherwise
                            // the value is dropped.
                            if(NativeService.getInstance() != null && NativeService.getInstance().getDevice() != null)
                            {
                                NativeService.getInstance().getDevice().setRotationAdjustment(rotationAdjustment);
                            }
                        }
                        catch(Exception e)
                        {
                            // the rotation adjustment is optional in the response
                        }

                        // A package outside the expected prefix becomes "", so it is never
                        // launched or cached.
                        if(mSignedAppId == null || !isScreensharePackage(mSignedAppId))
                        {
                            mSignedAppId = "";
                        }
                        // The cache is overwritten even with "", so a later start no longer sees
                        // an earlier package.
                        mCachedAppId = mSignedAppId;
                        try {
                            // A null service instance makes the preference access throw
                            // NullPointerException, which is only logged; the in-memory value is
                            // still used.
                            SignedAppUtils.setCachedAppId(NativeService.getInstance(), mCachedAppId);
                        }catch(NullPointerException e)
                        {
                            Log.e(e);
                        }
                    } catch (JSONException e) {
                        // A missing addonpackageid or appstore field also lands here, because
                        // getString and getInt throw JSONException.
                        mSignedAppId = "";
                        Log.e(e);
                    }
                }
                // A copy, so a listener may remove itself, or another thread add or remove one, meanwhile
                for(WebServiceUtils.ResponseListener listener : new ArrayList<WebServiceUtils.ResponseListener>(mListeners))
                {
                    // Every path above leaves mSignedAppId non-null, so listeners get "" on
                    // failure rather than null.
                    listener.onUtilUpdateAvailable(mSignedAppId);
                }

            }
        });
    }

    /**
     * Add a listener to get notified when we get a response from the server.
     * Be sure to removeResponseListener to avoid memory leaks.
     * @param listener
     */
    public static void addResponseListener(WebServiceUtils.ResponseListener listener)
    {
        mListeners.add(listener);
    }

    /**
     * Clear a listener from being notified.
     * @param listener
     */
    public static void removeResponseListener(WebServiceUtils.ResponseListener listener)
    {
        mListeners.remove(listener);
    }

    /**
     * Try and get the signed screenshare component.
     * If there is no signedAppId, try anything we have installed.
     * @param context
     * @return The ComponentName (containing package) to launch for screenshare, or null if none available.
     */
    public static ComponentName getScreenshareComponent(Context context)
    {

        // The server answer wins whenever one has arrived; even "" from the server wins, forcing
        // the scan below although a cached package may exist.
        String appId = null;
        if(mSignedAppId != null)
        {
            appId = mSignedAppId;
        }
        else if(mCachedAppId != null)
        {
            appId = mCachedAppId;
        }
         if(appId == null || appId.equals("") || !isScreensharePackage(appId)) {
            return getAnyInstalledScreenshareComponent(context);
        }
        // Returns null when that package is missing or signed differently; no scan is tried in
        // that case.
        return getComponentNameForPackage(context,appId);
    }

    public static boolean isOnPlayStore()
    {
        return mIsOnPlayStore;
    }

    private static boolean isScreensharePackage(String packageName)
    {
        // The empty string passes so the parse step can keep "" as the "no add-on" answer.
        return packageName.equals("") || packageName.startsWith("com.zalmetix.utils");
    }

    public static String getDeviceJSON(Context context)
    {
        JSONObject deviceJson = new JSONObject();

        try {
            // Read first so the UTILS entries describe the chosen add-on, or default to version
            // "0" and empty names when none is found.
            String[] utilInfo = getVersionInfo(context);
            deviceJson.put("BOARD", Build.BOARD);
            deviceJson.put("BOOTLOADER", Build.BOOTLOADER);
            deviceJson.put("BRAND", Build.BRAND);
            deviceJson.put("CPU_ABI", Build.CPU_ABI);
            deviceJson.put("CPU_ABI2", Build.CPU_ABI2);
            deviceJson.put("DEVICE", Build.DEVICE);
            deviceJson.put("DISPLAY", Build.DISPLAY);
            deviceJson.put("FINGERPRINT", Build.FINGERPRINT);
            deviceJson.put("HARDWARE", Build.HARDWARE);
            deviceJson.put("HOST", Build.HOST);
            deviceJson.put("ID",Build.ID);
            deviceJson.put("MANUFACTURER", Build.MANUFACTURER);
            deviceJson.put("MODEL", Build.MODEL);
            deviceJson.put("PRODUCT", Build.PRODUCT);
            deviceJson.put("RADIO", Build.RADIO);
            deviceJson.put("SERIAL", Build.SERIAL);
            deviceJson.put("TAGS", Build.TAGS);
            deviceJson.put("TIME", Build.TIME);
            deviceJson.put("TYPE", Build.TYPE);
            deviceJson.put("UNKNOWN", Build.UNKNOWN);
            deviceJson.put("USER", Build.USER);
            deviceJson.put("OS", Build.VERSION.SDK_INT);
            deviceJson.put("PACKAGE", context.getApplicationContext().getPackageName());
            deviceJson.put("VERSION", context.getResources().getString(R.string.version));
            deviceJson.put("ROOTED", RootChecker.isRooted(context));
            deviceJson.put("LANGUAGE",Locale.getDefault().getISO3Language());
            deviceJson.put("UTILSVER", utilInfo != null ? utilInfo[0]: "0");
            deviceJson.put("UTILSNAME", utilInfo != null ? utilInfo[1]: "");
            deviceJson.put("UTILSPACKAGE", utilInfo != null ? utilInfo[2]: "");
         Log.e("JSON",deviceJson.toString());
        } catch (JSONException e) {
            Log.e(e);
        }

        // If a put throws, the fields added before it are still returned.
        return deviceJson.toString();
    }

    public static boolean shouldShowUpdateButton(Context context)
    {
        // True only when the server named a package, that package is not installed with a matching
        // signature, and the store flag is set; the cached id is not consulted.
        if(mSignedAppId != null && !mSignedAppId.equals(""))
        {
            if(getComponentNameForPackage(context, mSignedAppId) == null)
            {
                if(isOnPlayStore())
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static ComponentName getComponentNameForPackage(Context context, String appid)
    {
        PackageManager packageManager = context.getPackageManager();
        try {
            // A package that is not installed throws NameNotFoundException and falls through to
            // the null return.
            PackageInfo packageInfo = packageManager.getPackageInfo(appid, PackageManager.GET_ACTIVITIES);
            // Only an add-on signed with this app's certificate is trusted
            return packageInfo != null && isSignedLikeThisApp(context, appid) ? new ComponentName(appid,SERVICE) : null;

        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    private static ComponentName getAnyInstalledScreenshareComponent(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        // Returns the first match in the order the package manager lists them, so with several
        // add-ons that order decides.
        List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA );
        for(ApplicationInfo app : applications)
        {
            if(app.packageName != null && app.packageName.startsWith("com.zalmetix.utils") && isSignedLikeThisApp(context, app.packageName)) {
                return new ComponentName(app.packageName,SERVICE);
            }
        }
        return null;

    }

    private static boolean isSignedLikeThisApp(Context context, String packageName)
    {
        // Compares the signing certificates of this app and the named package.
        return context.getPackageManager().checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
    }

    public static String getSignedAppId()
    {
        return mSignedAppId;
    }

    public static String[] getVersionInfo(Context context)
    {
        String appId = null;
        if(mSignedAppId != null)
        {
            appId = mSignedAppId;
        }
        else if(mCachedAppId != null)
        {
            appId = mCachedAppId;
        }
        // Unlike getScreenshareComponent, a named package gets no prefix or signature check here.
        if(appId == null || appId.equals(""))
        {
            return getVersionInfoForAnyInstalledScreenshareComponent(context);
        }
        return getVersionInfoForPackage(context,appId);
    }

    /**
     * Result is {versionCode as decimal text, versionName, packageName}, or null when the package
     * is not installed.
     */
    private static String[] getVersionInfoForPackage(Context context, String appid) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(appid, PackageManager.GET_ACTIVITIES);
            if(packageInfo != null) {
                String versionCode = Integer.toString(packageInfo.versionCode);
                String versionName = packageInfo.versionName;
                String packageName = packageInfo.packageName;
                return new String[]{versionCode, versionName, packageName};
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e);
        }
        return null;
    }

    private static String[] getVersionInfoForAnyInstalledScreenshareComponent(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA );
        for(ApplicationInfo app : applications)
        {
            // Matches by prefix only, without the signature check used when picking a component,
            // so it may report a different package than getAnyInstalledScreenshareComponent.
            if(app.packageName != null && app.packageName.startsWith("com.zalmetix.utils")) {
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES);
                    if(packageInfo != null) {
                        String versionCode = Integer.toString(packageInfo.versionCode);
                        String versionName = packageInfo.versionName;
                        String packageName = packageInfo.packageName;
                        return new String[]{versionCode, versionName, packageName};
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(e);
                }

            }
        }
        return null;
    }

    public static String getCachedAppId(Context context)
    {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_CACHED_APPID, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_PREFERENCES_CACHED_APPID,"");
    }
    public static void setCachedAppId(Context context, String cachedId)
    {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_CACHED_APPID, Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before the callback goes on to
        // notify listeners.
        prefs.edit().putString(SHARED_PREFERENCES_CACHED_APPID,cachedId).commit();
    }
}
