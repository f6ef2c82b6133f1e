/*
 * When run, it shows an indeterminate ProgressDialog with the given title and message on the
 * director's activity and stores it in manager.progressDialog, which InAppPurchaseManager$2 later
 * dismisses. Android requires it to run on the UI thread.
 */
package com.quarino.battlebow.iap;

import android.app.ProgressDialog;

import org.cocos2d.nodes.CCDirector;

class InAppPurchaseManager$1 implements Runnable {
    InAppPurchaseManager manager;
    private String title;
    private String message;

    InAppPurchaseManager$1(InAppPurchaseManager manager, String title, String message) {
        this.manager = manager;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        manager.progressDialog = ProgressDialog.show(CCDirector.sharedDirector().getActivity(), title, message, true);
    }
}
