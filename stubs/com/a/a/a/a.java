// Stand-in for the obfuscated in-app purchasing SDK's observer base (com.a.a.a.a). The manager ac calls
// these on the main looper: a(boolean) when the SDK is available, then one callback per response kind.
package com.a.a.a;

import android.app.Activity;

public abstract class a {
    public a(Activity activity) {
    }

    /** The SDK is available; the flag says it runs in sandbox (test) mode. */
    public void a(boolean isSandboxMode) {
    }

    public void a(d userIdResponse) {
    }

    public void a(l itemDataResponse) {
    }

    public void a(aa purchaseResponse) {
    }
}
