/*
 * Opens the store page named by a string resource. It uses an Amazon Appstore URI built from a
 * package ID, a URI looked up through MarketLinks, or a Play Store URI, and passes a store form
 * and a web form of the link to MarketLinks.openMarketUri.
 */
package com.mivorio.dev689882.app761068;

import android.content.Context;
import android.widget.Toast;

public class Market234561 {
	public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();
		String linkUri = appContext.getResources().getString(R.string.Market234561_sublink);
		if (MarketLinks.isAmazonStore()) {
			// Amazon Appstore links are built from the extracted package ID
			String packageId = MarketLinks.getAmazonPackageId(linkUri);
			// An empty package ID opens nothing and shows a short toast instead.
			if (packageId.length() > 0) {
				MarketLinks.openMarketUri(context, "amzn://apps/" + packageId,
						"http://www.amazon.com/gp/mas/dl/" + packageId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLinks.usesStoreUriLookup()) {
			String storeUri = MarketLinks.lookupStoreUri(context, linkUri);
			// A null or empty lookup result opens nothing and shows no message.
			if (storeUri != null && !storeUri.equals("")) {
				MarketLinks.openMarketUri(context, storeUri, storeUri);
			}
		} else {
			String marketUriScheme = "market://";
			String browserUri = "http://play.google.com/store/";
			if (linkUri.startsWith("details?") ||
					linkUri.startsWith("developer?")) {
				browserUri += "apps/";
			} else if (linkUri.startsWith("dev?")) {
				browserUri = "https://play.google.com/store/apps/";
			}

			MarketLinks.openMarketUri(context, marketUriScheme + linkUri, browserUri + linkUri);
		}
	}
}
