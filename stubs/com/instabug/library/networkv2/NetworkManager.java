// Stand-in for Instabug's network manager: whether the device has a connected network.
package com.instabug.library.networkv2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.instabug.library.Instabug;

public final class NetworkManager {

    private NetworkManager() {
    }

    public static boolean isOnline() {
        Context context = Instabug.getApplicationContext();
        if (context == null) return false;
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
