/*
 * Keeps a list of menus and moves key focus between them, so directional input can travel from one
 * menu to the next. A key-down goes to the current menu unless that menu reports the key would
 * leave its bounds. In that case focus moves to the neighbouring enabled menu, wrapping at either
 * end. A key-up is forwarded only when the matching key-down reached a menu, which a shared flag
 * tracks. Adding a menu re-sorts the list by orderHeight, so indices follow that sort.
 */
package org.cocos2d.menus;

import android.view.KeyEvent;

import com.badlogic.gdx.math.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.protocols.MenuManagerProtocol;

public class CCMenuManager extends CCLayer{
	/**
	 * Built at class load; after purgeSharedManager clears it, the next sharedManager call creates
	 * a new instance.
	 */
	private static CCMenuManager _sharedManager = new CCMenuManager();

	public static void purgeSharedManager() {
		if(_sharedManager != null) {
			_sharedManager = null;
		}
	}

	public static CCMenuManager sharedManager() {
		synchronized (CCMenuManager.class) {
			if (_sharedManager == null) {
				_sharedManager = new CCMenuManager();
			}
			return _sharedManager;
		}
	}
	
	/**
	 * Index into menus of the menu that receives keys; the key handlers clamp or check it because
	 * removals can leave it out of range.
	 */
	private int currentMenu;
	/**
	 * Set by ccKeyDown only when the key was forwarded to a menu rather than used to switch menus;
	 * ccKeyUp reads it and clears it.
	 */
	private Boolean sentKeyDownMessage;
	private ArrayList menus;
	
	public CCMenuManager() {
		currentMenu = 0;
		sentKeyDownMessage = false;
		menus = new ArrayList();
	}
	
	/**
	 * Duplicates are found by identity, logged and ignored, and the list is sorted again
	 * afterwards.
	 */
	public void addMenu(CCMenu menu) {
		synchronized (menus) {
			for (Iterator iterator = menus.iterator(); iterator.hasNext();) {
				CCMenu addedMenu = (CCMenu) iterator.next();
				if(menu == addedMenu){
					ccMacros.CCLOGWARNING("CCMenuManager", "Menu is already added to manager.");
					return;
				}
			}
			menus.add(menu);
		}
	
		orderMenus();
	}
	
	@Override
	public boolean ccKeyDown(int keycode, KeyEvent event){
		if(menus.size()<=0){
			return false;
		}
		
		// Clamp before use: with 3 menus and currentMenu at 5 after removals, the index becomes 2.
		if(currentMenu < 0){
			currentMenu = 0;
		}
		if(currentMenu >= menus.size()){
			currentMenu = menus.size() - 1;
		}

		sentKeyDownMessage = false;
		
		CCMenu theMenu = (CCMenu) menus.get(currentMenu);
		// A result of -1 or 1 means the key would pass the start or end of the menu, so focus
		// moves to the previous or next menu and the menu itself never sees the key.
		int keyWillReachEndOfMenu = theMenu.keyWillReachEndOfMenu(keycode, event);
		if(keyWillReachEndOfMenu == -1){
			switchMenu(theMenu, -1);
			ccMacros.CCLOGWARNING("CCMenuManager", "ccKeyDown toPrevious! currentMenu: " + currentMenu);
		}else if(keyWillReachEndOfMenu == 1){
			switchMenu(theMenu, 1);
			ccMacros.CCLOGWARNING("CCMenuManager", "ccKeyDown toNext! currentMenu: " + currentMenu);
		}else{
			theMenu.ccKeyDown(keycode, event);
			sentKeyDownMessage = true;
		}
			
		// With at least one menu, every key counts as handled, even when the menu ignored it.
		return true;
	}
	
	@Override
	public boolean ccKeyUp(int keycode, KeyEvent event){
		if(menus.size()<=0){
			return false;
		}
		
		if(currentMenu < 0 || currentMenu >= menus.size()){
			return false;
		}
		
		MenuManagerProtocol delegate = (MenuManagerProtocol) menus.get(currentMenu);
	
		// A key-down that only switched menus leaves the flag false, so the newly focused menu
		// does not receive the key-up of that press.
		if(sentKeyDownMessage == true){
			delegate.ccKeyUp(keycode, event);
		}
		sentKeyDownMessage = false;
		
		return true;
	}
	
	/**
	 * Collections.sort is stable, so menus with equal orderHeight keep the order in which they
	 * were added.
	 */
	public void orderMenus() {
		Collections.sort(menus, new MenuCompare(this));
	}
	
	public void removeAllDelegates(){
		menus.clear();
		currentMenu = 0;
	}

	/** Removes the menu from the manager, moving the selection away from it first if it is the current one. */
	public void removeMenu(CCMenu menu) {
		int index = menus.indexOf(menu);
		// If the current menu is being removed and others remain, focus first steps back
		// (wrapping) to an enabled menu. Example: menus [A,B,C] with B current; switchMenu moves
		// to index 0 (A), then B is removed and A stays at 0.
		if(currentMenu == index){
			if(menus.size()>1){
				switchMenu(menu, -1);
			}else{
				currentMenu = 0;
			}
		}
		
		synchronized (menus) {
			// A menu removed before the current one shifts it down by one.
			if(menus.remove(menu) && index < currentMenu){
				currentMenu--;
			}
		}
	}
	
	public void setCurrentMenu(int menuNr){
		CCMenu lastMenu = (CCMenu) menus.get(currentMenu);
		
		if(lastMenu != null){
			lastMenu.deselectMenuItem();
		}
		
		// Clamped to 0..size-1, so a request for 7 with 3 menus selects index 2.
		currentMenu = MathUtils.clamp(menuNr, 0, menus.size() - 1);
		
		CCMenu newMenu = (CCMenu) menus.get(currentMenu); 
		newMenu.doSelectItem();
	}
	
	public void switchMenu(int direction){
		CCMenu lastMenu = (CCMenu) menus.get(currentMenu);
		
		switchMenu(lastMenu, direction);
	}
	
	/**
	 * Steps currentMenu by direction, wrapping, until an enabled menu is found, for at most 50
	 * steps; if none is enabled it selects the menu where it stopped. A direction of 0 makes a
	 * single pass and selects the current menu again.
	 */
	public void switchMenu(CCMenu lastMenu, int direction){
		lastMenu.deselectMenuItem();
		
		Boolean aMenuIsEnabled = false;
		CCMenu newMenu = lastMenu;
		int loopcount = 0;
		
		while(aMenuIsEnabled == false && loopcount < 50){
			loopcount++;
			
			if(direction == 0){
				// Pushing the count past the limit ends the loop after this one pass.
				loopcount = 60;
			}
			
			currentMenu = currentMenu + direction;
			
			// Wrap: from index 0 with direction -1 and 4 menus, the next index is 3.
			if(currentMenu < 0){
				currentMenu = menus.size() - 1;
			}else if(currentMenu >= menus.size()){
				currentMenu = 0;
			}
			newMenu = (CCMenu) menus.get(currentMenu);
			
			if(newMenu.getIsEnabled() == true){
				aMenuIsEnabled = true;
			}
		}
	
		newMenu.doSelectItem();
	}

	/** Orders menus by descending orderHeight. */
	public static class MenuCompare implements Comparator<CCMenu> {
		final CCMenuManager menuManager;
		
		public MenuCompare(CCMenuManager _menuManager){
			menuManager = _menuManager;
		}
		
		@Override
		public int compare(CCMenu obj1, CCMenu obj2) {
			// Higher orderHeight sorts first: heights 2, 5, 3 end up ordered 5, 3, 2.
			if(obj1.orderHeight < obj2.orderHeight)
				return 1;
			else if(obj1.orderHeight > obj2.orderHeight)
				return -1;
			else
				return 0;
		}
	}
}
