/*
 * Reads two kinds of app configuration for the launcher activity. One is the whole text of the
 * bundled src.cfg asset, decoded as UTF-8. The other is one string value from the application's
 * manifest meta-data.
 */
package com.zenranex.lmzy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class LmzyUtil {
    public static String getSrcCfg(Context context)
    {
        // Stays null when the asset opens but reports no available bytes; only an IOException
        // turns the result into an empty string.
        String cfg = null;
        try {
            InputStream ins = context.getAssets().open("src.cfg");
            if(ins.available() > 0)
            {
                byte[] buffer = new byte[ins.available()];
                ins.read(buffer,0,ins.available());
                cfg = new String(buffer, StandardCharsets.UTF_8);
            }
            ins.close();
        } catch (IOException e) {
            e.printStackTrace();
            cfg = "";
        }
        return cfg;
    }

    public static String getMetaData(Context context,String key)
    {
        String value = "";
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            // A missing key gives null here. An application with no meta-data makes metaData null,
            // so the exception is caught and the initial "" is returned.
            value = applicationInfo.metaData.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
