/*
 * Builds a sprite from an image file or a cached sprite frame and switches OpenGL alpha testing on
 * only around its own draw call. The frame path runs through the overridden init(CCSpriteFrame),
 * which also copies the frame's rotated flag before setting the display frame.
 */
package com.quarino.battlebow.entity;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.config.ccMacros;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGRect;

/** A CCSprite drawn with alpha testing, so only pixels with alpha above 0.5 are rendered. */

public class AlphaSprite extends CCSprite
{	
	/**
	 * True when Java assertions are off for this class, so the null checks below throw
	 * AssertionError only when assertions are enabled.
	 */
	static final boolean $assertionsDisabled$ = !AlphaSprite.class.desiredAssertionStatus();

	public AlphaSprite(String filename)
	{
		if(!$assertionsDisabled$ && filename == null) throw new AssertionError("Invalid filename for sprite");

		CCTexture2D texture = CCTextureCache.sharedTextureCache().addImage(filename);

		// If the texture cache returns null, the error is only logged and init is skipped, leaving
		// the sprite without a texture.
		if (texture != null)
		{
			CGRect rect = CGRect.make(0, 0, 0, 0);
			rect.size = texture.getContentSize();		
			init(texture, rect);	
		}
		else
		{
			ccMacros.CCLOGERROR("CCSprite", "Unable to load texture from file: " + (filename != null ? filename : "null"));
		}
    }
    /**
     * The boolean is ignored; it only separates this frame-name overload from the filename
     * constructor.
     */
    public AlphaSprite(String spriteFrameName, boolean unused)
    {
		if(!$assertionsDisabled$ && spriteFrameName == null) throw new AssertionError("Invalid spriteFrameName for sprite");

		CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().getSpriteFrame(spriteFrameName);
		
		this.init(frame);
    }
    public static AlphaSprite createFromFile(String filename)
    {
	   return new AlphaSprite(filename);
    }
    public static AlphaSprite createFromFrame(String spriteFrameName, boolean unused)
    {
	   return new AlphaSprite(spriteFrameName, unused);
    }
    @Override
    public void draw(GL10 gl)
    {
    	gl.glEnable(GL10.GL_ALPHA_TEST);
		
		gl.glAlphaFunc(GL10.GL_GREATER, 0.5f);
		
        super.draw(gl);
        
        // Turning alpha test off after drawing keeps it from affecting nodes drawn later.
        gl.glDisable(GL10.GL_ALPHA_TEST);
    }
    @Override
    protected void init(CCSpriteFrame spriteFrame)
    {
		if(!$assertionsDisabled$ && spriteFrame == null) throw new AssertionError("Invalid spriteFrame for sprite");
	
		rectRotated_ = spriteFrame.getRotated();
	
		this.init(spriteFrame.getTexture(), spriteFrame.getRect());
		setDisplayFrame(spriteFrame);
    }
    	
}
