// Stand-in for cocos2d-android's org.cocos2d.opengl.CCGLSurfaceView: the game's view; it queues its
// touches for the director's frame loop (nothing is rendered).
package org.cocos2d.opengl;

import android.content.Context;
import android.view.MotionEvent;
import org.cocos2d.events.CCTouchDispatcher;

public class CCGLSurfaceView extends GLSurfaceView {
    public CCGLSurfaceView(Context c) {
        super(c);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        CCTouchDispatcher.sharedDispatcher().queueMotionEvent(e);
        return true;
    }
}
