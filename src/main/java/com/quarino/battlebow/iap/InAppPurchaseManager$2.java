/*
 * When run, it dismisses manager.progressDialog if that dialog exists and is showing, but leaves
 * the field set; dismissHUD posts it to the UI thread.
 */
package com.quarino.battlebow.iap;

class InAppPurchaseManager$2 implements Runnable {
    final InAppPurchaseManager manager;

    InAppPurchaseManager$2(InAppPurchaseManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if ((manager.progressDialog!=null)&&manager.progressDialog.isShowing())
            manager.progressDialog.dismiss();
    }
}
