// Stand-in for the obfuscated in-app purchasing SDK's manager (com.a.a.a.ac), a billing service with no
// store behind it: every purchase is answered unpaid (FAILED) unless a test's own setPaid(true) makes it
// answer paid (SUCCESSFUL, with a CONSUMABLE receipt for the requested sku). Responses reach the
// registered observer on the main looper.
package com.a.a.a;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ac {
    private static final String TAG = "PurchasingManager";
    private static a observer;
    private static boolean paid;

    /** Test hook: true makes later purchases answer paid; false (the default) unpaid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** Registers the observer and tells it the SDK is available (in sandbox mode). */
    public static void a(a purchasingObserver) {
        Log.d(TAG, "observer registered: " + purchasingObserver);
        observer = purchasingObserver;
        post(() -> observer.a(true));
    }

    /** Requests a purchase of sku. */
    public static void a(String sku) {
        Log.d(TAG, "purchase requested: " + sku + (paid ? " (paid)" : " (unpaid)"));
        aa response = paid ? new aa(aa.Status.SUCCESSFUL, new ah(sku, ah.Type.CONSUMABLE))
                : new aa(aa.Status.FAILED, null);
        post(() -> observer.a(response));
    }

    /** Requests the user id. */
    public static void b() {
        Log.d(TAG, "user id requested");
        post(() -> observer.a(new d(d.Status.SUCCESSFUL)));
    }

    // With no observer registered a request is only logged.
    private static void post(Runnable response) {
        if (observer != null) {
            new Handler(Looper.getMainLooper()).post(response);
        }
    }
}
