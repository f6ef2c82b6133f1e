/*
 * In the background it reads the first response: when that response is SUCCESSFUL and its receipt
 * is CONSUMABLE, it passes receipt.a() to InAppPurchaseManager.provideContent on the worker
 * thread; FAILED and INVALID_SKU are only logged. onPostExecute then runs on the UI thread and
 * passes the Boolean result to onPurchaseFinished.
 */
package com.quarino.battlebow.iap;

import android.os.AsyncTask;

import com.a.a.a.aa;
import com.a.a.a.ah;
import com.quarino.battlebow.GameState;

import org.cocos2d.config.ccMacros;

class AmazonInAppObserver$PurchaseAsyncTask extends AsyncTask {
    protected Boolean processPurchase(aa... purchaseResponses){
        aa purchaseResponse = purchaseResponses[0];

        switch (purchaseResponse.b()) {
            case SUCCESSFUL:
                ah receipt = purchaseResponse.a();
                switch (receipt.b()) {
                    case SUBSCRIPTION:
                        break;
                    case CONSUMABLE:
                        // invoke provideContent one time
                        InAppPurchaseManager.getInstance().provideContent(receipt.a());
                        break;
                }
                break;
            case FAILED:
                ccMacros.CCLOG("Amazon-IAP", "Failed purchase for request");
                break;
            case INVALID_SKU:
                ccMacros.CCLOG("Amazon-IAP", "Invalid Sku for request ");
                break;
            case ALREADY_ENTITLED:
                break;
        }
        return false;
    }

    protected void onPurchaseFinished(Boolean awardedCoins){
        // A true result makes GameState notify coin and jewel changes.
        super.onPostExecute(awardedCoins);
        if(awardedCoins)
            GameState.getInstance().notifyCoinsAndJewels();
    }

    @Override
    protected Object doInBackground(Object... os) {
        return processPurchase((aa[])os);
    }

    @Override
    protected void onPostExecute(Object o) {
        onPurchaseFinished((Boolean)o);
    }
}
