/*
 * Opens a store page for the link held in the Market234562_sublink string, choosing one of three
 * branches offered by MarketLinks. Each branch gives openMarketUri a store URI and a second,
 * web-style address.
 */
package com.mivorio.dev689882.app761068;

import android.content.Context;
import android.widget.Toast;

public class Market234562 {
    public void runIntent(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        final String linkUri = applicationContext.getResources().getString(R.string.Market234562_sublink);
        // if this is Amazon AppStore
        if (MarketLinks.isAmazonStore()) {
            final String packageId = MarketLinks.getAmazonPackageId(linkUri);
            // An empty package id means the link could not be mapped, so only a short toast is
            // shown.
            if (packageId.length() > 0) {
                MarketLinks.openMarketUri(context, "amzn://apps/" + packageId, "http://www.amazon.com/gp/mas/dl/" + packageId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        }
        // else if another app store
        else if (MarketLinks.usesStoreUriLookup()) {
            final String storeUri = MarketLinks.lookupStoreUri(context, linkUri);
            // A null or empty lookup result opens nothing and shows no message.
            if (storeUri != null && !storeUri.equals(""))
                MarketLinks.openMarketUri(context, storeUri, storeUri);
        }
        // otherwise, use default Google Play site
        else {
            MarketLinks.openMarketUri(context, "market://"+linkUri,
                    (linkUri.startsWith("details?") || linkUri.startsWith("developer?")) ? "http://play.google.com/store/apps/"+linkUri :
                            (linkUri.startsWith("dev?") ? "https://play.google.com/store/apps/"+linkUri :
                                    "http://play.google.com/store/"+linkUri));
        }

    }
}
