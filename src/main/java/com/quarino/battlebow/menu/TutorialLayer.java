package com.quarino.battlebow.menu;

import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;
import org.cocos2d.utils.javolution.MathLib;

/* InfoLayer that can dim everything around a highlighted rect. */
public class TutorialLayer extends InfoLayer
{
	// creator function
	public TutorialLayer(String text, CCLayer parentLayer, int buttonsParentIndex)
	{
		super(text, parentLayer, buttonsParentIndex);
		
		// tint background and set low opacity, so user can see through it
		setColor(ccColor3B.ccc3(255,126,0));
		// 40 out of 255 leaves the orange tint mostly see-through.
		setOpacity(40);
	}
			
	/**
	 * Creator function, which takes a listener.
	 */
	public static TutorialLayer createWithListener(String stringToShow, CCLayer parentLayer, int buttonsParentIndex, MenuConfirmProtocol listener)
	{
		TutorialLayer layer = new TutorialLayer(stringToShow, parentLayer, buttonsParentIndex);
		// The listener is assigned after construction, so it is null while the constructor runs.
		layer.listener = listener;
		return layer;
	}

	public void dimAroundRect(CGRect highlightRect)
	{
		// Alpha 0 means no highlight quad is drawn, only the dimming.
		dimAroundRectWithColor(highlightRect, ccColor4B.ccc4(0, 0, 0, 0));
	}
	
	// dim everything around the rect specified in GL Space with 0,0 on bottom left
	public void dimAroundRectWithColor(CGRect highlightRect, ccColor4B color)
	{
		// Alpha 190 out of 255 dims the surroundings strongly.
		ccColor4B overlayColor = ccColor4B.ccc4(0, 0, 0, 190);
		
		CGSize screenSize = CCDirector.sharedDirector().winSize();
		// add four rectangles
		CCColorLayer quad1 = CCColorLayer.node(overlayColor, screenSize.width, screenSize.height - highlightRect.origin.y - highlightRect.size.height);
		quad1.setPosition(CGPoint.ccp(0, highlightRect.origin.y + highlightRect.size.height));
		CCColorLayer quad2 = CCColorLayer.node(overlayColor, highlightRect.origin.x, highlightRect.size.height);
		quad2.setPosition(CGPoint.ccp(0, highlightRect.origin.y));	
		// abs keeps the width positive when the rect's right edge passes the screen width.
		CCColorLayer quad3 = CCColorLayer.node(overlayColor, MathLib.abs(screenSize.width  - (highlightRect.origin.x + highlightRect.size.width)), highlightRect.size.height);
		quad3.setPosition(CGPoint.ccp(highlightRect.origin.x + highlightRect.size.width, highlightRect.origin.y));
		CCColorLayer quad4 = CCColorLayer.node(overlayColor, screenSize.width, highlightRect.origin.y);
		quad4.setPosition(CGPoint.ccp(0, 0));
		// add to parent
		addChild(quad1);
		addChild(quad2);
		addChild(quad3);
		addChild(quad4);
		
		// if alpha is set in input color, add colored quad over the rect as highlighting
		if(color.a > 0)
		{
			CCColorLayer quad5 = CCColorLayer.node(color, highlightRect.size.width, highlightRect.size.height);
			quad5.setPosition(highlightRect.origin);
			addChild(quad5);
		}
	}
	
	@Override
	public void initBackground(CCLayer parentLayer)
	{
		// Replaces the inherited background with a logged warning only.
		ccMacros.CCLOGWARNING("TutorialLayer", "Old initBackground was called!");
	}
}
