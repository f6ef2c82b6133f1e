/*
 * Operations a menu offers to a manager: key forwarding, a test of whether a key would leave the
 * menu, selection control, size, and vertical alignment. In the shown manager, a
 * keyWillReachEndOfMenu result of -1 or 1 makes it switch to the previous or next menu instead of
 * forwarding the key.
 */
package org.cocos2d.protocols;

import android.view.KeyEvent;

public interface MenuManagerProtocol {
	
	public boolean ccKeyDown(int keycode, KeyEvent event);
	public boolean ccKeyUp(int keycode, KeyEvent event);
	
	public int keyWillReachEndOfMenu(int keycode, KeyEvent event);
	
	public void deselectMenuItem();
	
	public int getSize();
	
	public Boolean getVerticallyAligned();
	
	public void setVerticallyAligned(Boolean boolValue);
	
	public void doSelectItem();
	
	public void doSelectItem(int nextItem);
	
	public void updateSelectionFrame();
}
