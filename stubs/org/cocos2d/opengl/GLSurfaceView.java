// Stand-in for cocos2d-android's org.cocos2d.opengl.GLSurfaceView: a plain SurfaceView (no GL thread, no renderer).
package org.cocos2d.opengl;

import android.content.Context;

public class GLSurfaceView extends android.view.SurfaceView {
    public GLSurfaceView(Context c) { super(c); }
}
