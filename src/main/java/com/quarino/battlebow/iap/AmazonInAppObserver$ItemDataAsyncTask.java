package com.quarino.battlebow.iap;

import android.os.AsyncTask;

import com.a.a.a.j;
import com.a.a.a.l;

import java.util.Map;

import org.cocos2d.config.ccMacros;

class AmazonInAppObserver$ItemDataAsyncTask extends AsyncTask {
    /**
     * Only the first response is read, and this always returns null.
     */
    protected Void processItemData(l... itemDataResponses){
        l itemDataResponse = itemDataResponses[0];
        switch (itemDataResponse.b()) {
            case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                // log the SKUs that are unavailable, then fall through to the item listing
                for(Object s : itemDataResponse.a()) {
                    ccMacros.CCLOG("Amazon-IAP", "Unavailable SKU:" + (String) s);
                }
            case SUCCESSFUL:
                // for each sku in the response, print out the item information
                Map<String, j> items = itemDataResponse.c();
                // Log order follows the map's key iteration order.
                for (String sku : items.keySet())
                {
                    // Creates a single string containing all relevant information
                    j item = items.get(sku);
                    ccMacros.CCLOG("Amazon-IAP", String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", item.d(), item.b(), item.a(), item.c(), item.e()));
                }
                break;
            // Any other status logs nothing.
            default:
                break;
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object... os) {
        return processItemData((l[])os);
    }
}
