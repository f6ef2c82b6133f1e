/*
 * When run, opens a dialog with a fixed title and message about failing to award sapphires,
 * attached to the director's current activity.
 */
package com.quarino.battlebow;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.cocos2d.nodes.CCDirector;

/**
 * Shows a fixed error dialog. AlertDialog has to be built and shown on the Android UI thread, so
 * this must run there.
 */
class SapphireAwardFailedAlert implements Runnable {
    @Override
    public void run() {
        (new AlertDialog.Builder(CCDirector.sharedDirector().getActivity())).setTitle("Cannot Award Sapphires!").setMessage("Please make sure you are online and try again.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
            // The handler is empty, so pressing OK only closes the dialog.
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }
}
