package com.kevin.o.chriss.offlinee;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links for the store of the device: Amazon's, Samsung's, else Google Play.
 */
final class MarketLauncher {
    private static final String DETAILS = "details?id=";

    private MarketLauncher() {
    }

    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // "details?id=P" is "android?p=P" in the Amazon store; other sublinks have no Amazon form.
    static String amazonId(String sublink) {
        return sublink.startsWith(DETAILS) ? "android?p=" + sublink.substring(DETAILS.length()) : "";
    }

    // "details?id=P" is "samsungapps://ProductDetail/P" in the Samsung store; null for others.
    static String resolveId(Context context, String sublink) {
        return sublink.startsWith(DETAILS) ? "samsungapps://ProductDetail/" + sublink.substring(DETAILS.length()) : null;
    }

    // Opens uri, or webUrl where nothing on the device handles uri.
    static void openUrl(Context context, String uri, String webUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
        }
        context.startActivity(intent);
    }
}
