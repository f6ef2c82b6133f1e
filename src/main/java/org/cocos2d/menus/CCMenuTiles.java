/*
 * Treats menu items, in list order, as a grid of numberColumns columns. Up and down move by a
 * whole row, and left and right move within a row. getItemInDirection returns the target index, or
 * a negative code when the move hits an edge or cannot be made. The select methods pass that
 * result to doSelectItem, and keyWillReachEndOfMenu turns the edge codes into -1 or 1 so a manager
 * can change menus. Start, Enter and A activate the selected item.
 */
package org.cocos2d.menus;

import android.view.KeyEvent;

public class CCMenuTiles extends CCMenu{
	@SuppressWarnings("unused")
	private static final String LOG_TAG = CCMenuTiles.class.getSimpleName();
	
	/** allocates a menu with a list of menu items */
	public static CCMenuTiles menu( final CCMenuItem...menuItems ) {
		return new CCMenuTiles(menuItems);
	}
	
	/** allocates an empty menu */
	public static CCMenuTiles menu() {
		return menu((CCMenuItem[])null);
	}
	
	/**
	 * The default of 1 gives a single column, so left and right always hit a row edge.
	 */
	protected int numberColumns = 1;
	
	protected CCMenuTiles (final CCMenuItem...menuItems ) {
			super( menuItems );
	}
	
	@Override
	public boolean ccKeyDown(int keycode, KeyEvent event){
		boolean returnValue = true;
		
		switch(keycode){
			case KeyEvent.KEYCODE_BUTTON_START:
				activateSelectedItem();
				break;
			case KeyEvent.KEYCODE_ENTER:
				activateSelectedItem();
				break;
			case KeyEvent.KEYCODE_BUTTON_A:
				activateSelectedItem();
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				selectUpMenuItem();
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				selectPreviousMenuItem();
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				selectDownMenuItem();
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				selectNextMenuItem();
				break;
			case KeyEvent.KEYCODE_BUTTON_B:
				updateSelectionFrame();
				break;
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				updateSelectionFrame();
				break;
			// Keys not listed return false so the caller knows the key was not consumed.
			default:
				returnValue = false;
				break;
		}
		return returnValue;
	}
	
	/**
	 * Returns the index of the item reached by the given direction key, or a negative
	 * marker: -1 end of row/no item, -2 past the bottom, -3 start of row, -4 past the top.
	 */
	protected int getItemInDirection(int keycode){
		int theNextItem = -3;
		
		int index = menuItems.indexOf(selectedItem);
		// With nothing selected, the search starts from the first item.
		if (index == -1) {
			index = 0;
		}
		
		switch(keycode){
			case KeyEvent.KEYCODE_DPAD_UP:
				// With 3 columns, up from index 4 gives 1; up from index 1 gives -2, which returns
				// -4.
				theNextItem = index - numberColumns;
				if(theNextItem < 0){
					return -4;
				}else{
					// A disabled or hidden target is not skipped over; the case breaks and the
					// method returns -1.
					if(menuItems.get(theNextItem).isEnabled() &&
							menuItems.get(theNextItem).getVisible()){
						return theNextItem;
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// (index + numberColumns) % numberColumns equals index % numberColumns, so column
				// 0 is the row start; with 3 columns, index 3 returns -3.
				if((index + numberColumns) % numberColumns == 0 ){
					return -3;
				}else{
					index--;
					if(index < 0){
						return -3;
					}
					if(menuItems.get(index).isEnabled() &&
							menuItems.get(index).getVisible()){
						return index;
					}
				}
				
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// With 3 columns and 7 items, down from index 5 gives 8, which returns -2.
				theNextItem = index + numberColumns;
				if(theNextItem >= menuItems.size()){
					return -2;
				}else{
					if(menuItems.get(theNextItem).isEnabled() &&
							menuItems.get(theNextItem).getVisible()){
						return theNextItem;
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// This tests for the last column; with 3 columns, index 2 returns -1.
				if((index + 1) % numberColumns == 0 ){
					return -1;
				}else{
					index++;
					// A short last row ends early: with 5 items and 3 columns, right from index 4
					// reaches 5 and returns -1.
					if(index >= menuItems.size()){
						return -1;
					}
					if(menuItems.get(index).isEnabled() &&
							menuItems.get(index).getVisible()){
						return index;
					}
				}
				break;
		}
		
		// Blocked targets and keys that are not directions both land here; keyWillReachEndOfMenu
		// reads this -1 as the end of the menu.
		return -1;
	} 
	
	public int getNumberColumns() { return numberColumns; }
	
	@Override
	public int keyWillReachEndOfMenu(int keycode, KeyEvent event){
		int returnValue = 0;
		
		// With nothing selected or a key that is not a direction, the result stays 0, so the key
		// stays in this menu.
		if(selectedItem != null){
			if(isDirectionKey(keycode) == true){
				int nextItem = getItemInDirection(keycode);
				
				// -1 and -2 (right edge, bottom) map to 1, and -3 and -4 (left edge, top) map to
				// -1; for example, down from the last row returns 1.
				if(nextItem == -1){
					returnValue = 1;
				}else if(nextItem == -2){
					returnValue = 1;
				}else if(nextItem == -3){
					returnValue = -1;
				}else if(nextItem == -4){
					returnValue = -1;
				}
			}
		}
		
		return returnValue;
	}
	
	protected void selectDownMenuItem() {
		int theNextItem = getItemInDirection(KeyEvent.KEYCODE_DPAD_DOWN);
		// doSelectItem receives getItemInDirection's result as is, negative codes included.
		doSelectItem(theNextItem);
	}
	@Override
	protected void selectNextMenuItem() {
		int theNextItem = getItemInDirection(KeyEvent.KEYCODE_DPAD_RIGHT);
		doSelectItem(theNextItem);
	}
	@Override
	protected void selectPreviousMenuItem() {
		int theNextItem = getItemInDirection(KeyEvent.KEYCODE_DPAD_LEFT);
		doSelectItem(theNextItem);
	}
	protected void selectUpMenuItem() {
		int theNextItem = getItemInDirection(KeyEvent.KEYCODE_DPAD_UP);
		doSelectItem(theNextItem);
	}

	public void setNumberColumns(int columns) { numberColumns = columns; }
}
