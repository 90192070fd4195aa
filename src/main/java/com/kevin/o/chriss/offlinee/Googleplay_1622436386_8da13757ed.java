/*
 * Builds a store link from the string resource named after this class and passes
 * MarketLauncher.openUrl an app-scheme URL and a web URL. MarketLauncher.isAmazon and isSamsung
 * decide which pair is built. On the Amazon path an empty id shows a short toast instead, and on
 * the Samsung path a null or empty resolved id opens nothing.
 */
package com.kevin.o.chriss.offlinee;

import android.content.Context;
import android.widget.Toast;

/**
 * <p>Opens the configured app store link in the store available on the device.</p>
 */
public class Googleplay_1622436386_8da13757ed {
    public void runIntent(final Context context) {
        final String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1622436386_8da13757ed_sublink);
        if (MarketLauncher.isAmazon()) {
            final String asin = MarketLauncher.amazonId(sublink);
            if (asin.length() > 0) {
                MarketLauncher.openUrl(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isSamsung()) {
            String id = MarketLauncher.resolveId(context, sublink);
            if (id != null && !id.equals("")) {
                MarketLauncher.openUrl(context, id, id);
            }
        } else {
            String webUrl = "http://play.google.com/store/";
            // Sublinks starting with details? or developer? get apps/ inserted, dev? ones switch
            // to the https base that already ends in apps/, and any other sublink follows store/
            // unchanged.
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                webUrl += "apps/";
            } else if (sublink.startsWith("dev?")) {
                webUrl = "https://play.google.com/store/apps/";
            }
            MarketLauncher.openUrl(context, "market://" + sublink, webUrl + sublink);
        }
    }
}
