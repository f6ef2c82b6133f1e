package com.quarino.battlebow.iap;

import android.app.Activity;

import com.a.a.a.a;
import com.a.a.a.ac;

import org.cocos2d.config.ccMacros;

public class AmazonInAppObserver extends a {

    public AmazonInAppObserver(Activity activity){
        super(activity);
    }

    /**
     * Logs the received flag as an SDK-available response, then calls ac.b().
     */
    @Override
    public void a(boolean isTestMode) {
        ccMacros.CCLOG("Amazon-IAP", "onSdkAvailable received: Response -" + isTestMode);

        ac.b();
    }

}
