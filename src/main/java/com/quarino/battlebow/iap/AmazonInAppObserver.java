/*
 * Extends a and overrides four overloads of a. The boolean overload logs the flag and then calls
 * ac.b(). Each response overload starts a new task for that response type, so each response is
 * handled off the calling thread.
 */
package com.quarino.battlebow.iap;

import android.app.Activity;

import com.a.a.a.a;
import com.a.a.a.aa;
import com.a.a.a.ac;
import com.a.a.a.d;
import com.a.a.a.l;

import org.cocos2d.config.ccMacros;

public class AmazonInAppObserver extends a {

    public AmazonInAppObserver(Activity activity){
        super(activity);
    }

    @Override
    public void a(boolean isTestMode) {
        ccMacros.CCLOG("Amazon-IAP", "onSdkAvailable received: Response -" + isTestMode);

        ac.b();
    }

    // Each response goes to its task as a typed array, since the task casts its parameters to one.
    @Override
    public void a(d userIdResponse) {
        new AmazonInAppObserver$GetUserIdAsyncTask().execute(new d[]{userIdResponse});
    }

    @Override
    public void a(l itemDataResponse) {
        new AmazonInAppObserver$ItemDataAsyncTask().execute(new l[]{itemDataResponse});
    }

    @Override
    public void a(aa purchaseResponse) {
        new AmazonInAppObserver$PurchaseAsyncTask().execute(new aa[]{purchaseResponse});
    }

}
