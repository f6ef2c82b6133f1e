// Stand-in for cocos2d-android's org.cocos2d.layers.CCLayer: a window-sized node that can receive
// touches, keys and controller motion through the engine's dispatchers.
package org.cocos2d.layers;

import android.view.KeyEvent;
import android.view.MotionEvent;
import org.cocos2d.events.CCControllerDispatcher;
import org.cocos2d.events.CCKeyDispatcher;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.protocols.CCControllerDelegateProtocol;

public class CCLayer extends CCNode implements CCControllerDelegateProtocol {
    private boolean touchEnabled, keyEnabled, controllerEnabled;

    public CCLayer() {
        setContentSize(CCDirector.sharedDirector().winSize());
        setAnchorPoint(0.5f, 0.5f);
        setRelativeAnchorPoint(false);
    }

    public static CCLayer node() { return new CCLayer(); }

    /** A standard delegate (all touches not swallowed by a menu); CCMenu registers as a targeted one. */
    protected void registerWithTouchDispatcher() { CCTouchDispatcher.sharedDispatcher().addDelegate(this, 0); }

    /**
     * Unlike cocos2d-android, which acts only when the flag changes, this stub registers or
     * removes the touch delegate again on every call while the layer is running, even when the
     * value is unchanged.
     */
    public void setIsTouchEnabled(boolean b) {
        touchEnabled = b;
        if (!isRunning()) return;
        if (b) registerWithTouchDispatcher();
        else CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
    }

    public void setIsKeyEnabled(boolean b) {
        keyEnabled = b;
        if (!isRunning()) return;
        if (b) CCKeyDispatcher.sharedDispatcher().addDelegate(this);
        else CCKeyDispatcher.sharedDispatcher().removeDelegate(this);
    }

    public void setIsControllerEnabled(boolean b) {
        controllerEnabled = b;
        if (!isRunning()) return;
        if (b) CCControllerDispatcher.sharedDispatcher().addDelegate(this);
        else CCControllerDispatcher.sharedDispatcher().removeDelegate(this);
    }

    @Override
    public void onEnter() {
        if (touchEnabled) registerWithTouchDispatcher();
        super.onEnter();
        if (keyEnabled) CCKeyDispatcher.sharedDispatcher().addDelegate(this);
        if (controllerEnabled) CCControllerDispatcher.sharedDispatcher().addDelegate(this);
    }

    @Override
    public void onExit() {
        CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
        CCKeyDispatcher.sharedDispatcher().removeDelegate(this);
        CCControllerDispatcher.sharedDispatcher().removeDelegate(this);
        super.onExit();
    }

    public boolean ccTouchesBegan(MotionEvent e) { return false; }
    public boolean ccTouchesMoved(MotionEvent e) { return false; }
    public boolean ccTouchesEnded(MotionEvent e) { return false; }
    public boolean ccTouchesCancelled(MotionEvent e) { return false; }
    public boolean ccKeyDown(int keyCode, KeyEvent e) { return false; }
    public boolean ccKeyUp(int keyCode, KeyEvent e) { return false; }
    public boolean ccGenericMotion(MotionEvent e) { return false; }
}
