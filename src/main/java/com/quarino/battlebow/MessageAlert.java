/*
 * Holds a title and message given at construction and, when run, shows them in a dialog on the
 * director's activity with a single OK button.
 */
package com.quarino.battlebow;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.cocos2d.nodes.CCDirector;

/**
 * Shows an OK dialog with the title and message fields; like any AlertDialog, it has to run on the
 * UI thread.
 */
class MessageAlert implements Runnable {
    private String title;
    private String message;

    MessageAlert(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        (new AlertDialog.Builder(CCDirector.sharedDirector().getActivity())).setTitle(this.title).setMessage(this.message).setNeutralButton("OK", new DialogInterface.OnClickListener() {
            // The listener does nothing, because an AlertDialog closes itself when one of its
            // buttons is pressed.
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }
}
