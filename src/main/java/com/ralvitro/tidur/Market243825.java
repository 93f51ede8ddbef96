/*
 * Opens a store page for the link in the Market243825_sublink string. MarketHelper picks the
 * store: an Amazon app id, an alternative market link, or a Play Store link.
 */
package com.ralvitro.tidur;

import android.content.Context;
import android.widget.Toast;

public class Market243825 {

    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market243825_sublink);
        if(MarketHelper.isAmazon()) {
            String amazonLink = MarketHelper.getAmazonId(link);
            // An empty id opens nothing and only shows a short toast.
            if(amazonLink.length() > 0) {
                MarketHelper.openLink(context, "amzn://apps/"+amazonLink, "http://www.amazon.com/gp/mas/dl/"+amazonLink);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if(MarketHelper.isAlternativeMarket()) {
            String rakuten = MarketHelper.getAlternativeMarketLink(context, link);
            // A null or empty link does nothing, with no toast.
            if(rakuten!=null && !rakuten.equals(""))
                MarketHelper.openLink(context, rakuten, rakuten);
        } else {
            String newLink;
            if(!link.startsWith("details?") && !link.startsWith("developer?")) {
                if(link.startsWith("dev?"))
                    newLink = "https://play.google.com/store/apps/"+link;
                else
                    newLink = "http://play.google.com/store/"+link;
            } else
                newLink = "http://play.google.com/store/apps/"+link;
            MarketHelper.openLink(context, "market://"+link, newLink);
        }
    }

}
