/*
 * Declares one callback that receives a generic MotionEvent and returns a boolean.
 */
package org.cocos2d.protocols;

import android.view.MotionEvent;

public interface CCControllerDelegateProtocol {
	
	public boolean ccGenericMotion(MotionEvent event);
	
}
