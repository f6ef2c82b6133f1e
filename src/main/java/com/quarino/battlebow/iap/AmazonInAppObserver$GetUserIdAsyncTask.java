/*
 * Run in the background on the first element of the array it is given: it returns true when that
 * element's a() is SUCCESSFUL, and otherwise logs and returns false.
 */
package com.quarino.battlebow.iap;

import android.os.AsyncTask;

import com.a.a.a.d;

import org.cocos2d.config.ccMacros;

class AmazonInAppObserver$GetUserIdAsyncTask extends AsyncTask {

    protected Boolean getUserIdResult(d... responses){
        switch (responses[0].a()) {
            case SUCCESSFUL:
                return true;

            default:
                ccMacros.CCLOG("Amazon-IAP", "onGetUserIdResponse: Unable to get user ID.");
        }
        return false;
    }

    @Override
    protected Object doInBackground(Object... os) {
        return getUserIdResult((d[])os);
    }
}
