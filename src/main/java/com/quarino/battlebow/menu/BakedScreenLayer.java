/*
 * Dims the screen behind a dialog with a semi-transparent black color layer and enables touch on
 * it. initLayer calls initBackground only for a non-null screen, and the base initBackground only
 * logs a warning. Subclasses override initBackground to do nothing.
 */
package com.quarino.battlebow.menu;

import android.annotation.SuppressLint;

import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.types.ccColor4B;

public class BakedScreenLayer extends CCColorLayer{
	
	public BakedScreenLayer(CCLayer node) {
		// Alpha 170 of 255 gives roughly two-thirds opacity.
		super(ccColor4B.ccc4(0, 0, 0, 170));
		setOpacity(170);
		this.initLayer(node);
	}
	
	//private methods
	protected void initLayer(CCLayer copyThisScreen) {
		setIsTouchEnabled(true);
		
		//set the background
		if (copyThisScreen != null) {
			// initBackground is reached from the constructor, so a subclass override runs before
			// the subclass constructor body.
			this.initBackground(copyThisScreen);	
		}
	}
	
	@SuppressLint("NewApi") 
	public void initBackground(CCLayer copyThisScreen) {
		ccMacros.CCLOGWARNING("BakedScreenLayer", "Old initBackground was called!");
	}
}
