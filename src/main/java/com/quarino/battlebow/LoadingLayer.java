/*
 * A color layer whose scheduled loadStartScene unschedules itself, so it runs once, and then
 * switches the director to GameState's start scene.
 */
package com.quarino.battlebow;

import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.ccColor4B;

public class LoadingLayer extends CCColorLayer {
	
	public void loadStartScene(float dt) {
		unschedule("loadStartScene");
		CCDirector.sharedDirector().replaceScene(GameState.getInstance().getStartScene());
	}
	
	protected LoadingLayer() {
		super((ccColor4B) null);
	}

}
