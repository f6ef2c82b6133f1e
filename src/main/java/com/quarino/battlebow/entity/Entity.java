/*
 * Base game object: a node carrying a sprite, an optional shadow and simple physics, where
 * positionZ is height above the ground, shown as a vertical sprite offset. applyPhysics runs each
 * step in a fixed order: subclass forces, velocity from the last displacement, clamping, damping,
 * integration, then ground constraints. It then records the start position and timestep for the
 * next step. Speed-related values are scaled by GameState's device scale.
 */
package com.quarino.battlebow.entity;

import com.quarino.battlebow.GameState;

import java.util.ArrayList;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class Entity extends CCNode
{
	//sprite
	public CCSprite sprite							= null;
	public CCSprite shadowSprite					= null;
	public String spriteName;

	//physics
	public float lifetime							= 0.0f;
	public float maxLife;
	public CGPoint lastPosition;
	public float lastTimestep;
	public CGPoint velocity							= CGPoint.ccp(0,0);
	public CGPoint acceleration						= CGPoint.ccp(0,0);
	public float velocityDamping					= 1;
	public float rotDamping							= 0.9f;
	public float rotVelocity;
	public float maxVelocity					 	= 1000;
	public float positionZ;
	public float velocityZ;
	public float accelerationZ						= 0;
	public float bounciness							= 0.6f;
	public float friction							= 1;
	public float gravityAcceleration				= -1000;
	public float receivePushFactor					= 1;
	public float receivePushZFactor					= 1;
	public boolean behindGround;
	public float windModifier						= 0.0f;
	public boolean isNewVelocity;
	public int physicsState;
	
	//entity ai
	public int entityState;
	public int meleeState;
	public ArrayList anims 				 			= new ArrayList(5);
	public CCAnimation loopAnimation;
	public CCAnimation specialAnimation;
	public CCAnimation animation3;
	public int animFrame;
	public int playingAnim;
	
	/**
	 * Gravity and the speed cap scale with the device; for example, scale 2 gives gravity -2000
	 * and maxVelocity 2000.
	 */
	public Entity()
	{
		 gravityAcceleration *= GameState.getInstance().getDeviceScale();
		 maxVelocity  *= GameState.getInstance().getDeviceScale();
	}
	public static Entity node()
    {
		return new Entity();
    }
    @Override
	public void setPosition(CGPoint position)
	{
		super.setPosition(position);
		
		// While lifetime is still 0, lastPosition follows each placement, so the next
		// updateVelocity sees zero displacement instead of a jump.
		if(lifetime == 0.0)
		{
			lastPosition = position;
		}
	}
	@Override
	public void setVertexZ(float vertexZ)
	{
		if(this.sprite != null) this.sprite.setVertexZ(vertexZ);
		if(this.shadowSprite != null) this.shadowSprite.setVertexZ(vertexZ - 1);
	}
	/**
	 * Stops running animations so they cannot replace the frame, then looks up spriteName +
	 * frameName + ".png"; for example, "foo" and "Idle" give "fooIdle.png".
	 */
	public void displayFrame(String frameName)
	{
		sprite.stopAllActions();
		
		CCSpriteFrame newFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(CCFormatter.format("%s%s.png", spriteName,frameName));
		
		sprite.setDisplayFrame(newFrame);
		
	}
	public void playAnimation(CCAnimation animation, boolean repeatForever)
	{
		if(repeatForever)
		{
			sprite.runAction(CCRepeatForever.action(CCAnimate.action(animation, false)));
		}
		else
		{
			sprite.runAction(CCAnimate.action(animation, false));
		}
	}
	public void copyValuesToSprite()
	{
		//location
		sprite.setPosition(CGPoint.ccp(getPosition().x, getPosition().y + positionZ));
		//rotation
		sprite.setRotation(getRotation());
		//scale
		sprite.setScaleX(getScaleX());
		sprite.setScaleY(getScaleY());
	}
	//universal physics methods
	public void applyPhysics(float timestep)
	{
		CGPoint stepposition = getPosition();
		
		// Any physicsState other than 0 freezes motion, but the position and timestep are still
		// recorded below.
		if(physicsState == 0)
		{
			accumulateForces(timestep);
			updateVelocity(timestep);
			clampVelocity(timestep);
			applyDamping(timestep);
			
			setRotation(getRotation() + rotVelocity*timestep);
			positionZ	+= velocityZ*timestep;
			setPosition(CGPoint.ccpAdd(getPosition(), CGPoint.ccp(velocity.x*timestep + acceleration.x*timestep*timestep,
																	velocity.y*timestep + acceleration.y*timestep*timestep)));
			//constraints
			applyConstraints(timestep);
		}
		
		lastPosition = stepposition;
		lastTimestep = timestep;
	}
	public void accumulateForces(float timestep)
	{
		//overridden by subclasses
	}
	public void applyDamping(float timestep)
	{
		// Spin decays by rotDamping^dt and snaps to zero below 50 in magnitude; for example, 60 *
		// 0.9 = 54 survives, while 40 becomes 36 and then 0.
		rotVelocity *= MathLib.pow(rotDamping, timestep);
		if(rotVelocity != 0.0 && MathLib.abs(rotVelocity) < 50.0f) rotVelocity = 0;
		
		float velocityDampingTemp;
		float frictionTemp;
		
		velocityDampingTemp = (float)MathLib.pow(velocityDamping, timestep);
		
		// Friction applies only on the ground (positionZ <= 0); for example, friction 0.5 over dt
		// 0.5 gives about 0.707.
		if(friction != 1 && positionZ <= 0)
		{
			frictionTemp = (float)MathLib.pow(friction,timestep);
		}
		else
		{
			frictionTemp = 1;
		}
		
		// Both factors are raised to the device scale, so at scale 2 the 0.707 becomes 0.5.
		velocityDampingTemp = (float)MathLib.pow(velocityDampingTemp,GameState.getInstance().getDeviceScale());
		frictionTemp		= (float)MathLib.pow(frictionTemp,GameState.getInstance().getDeviceScale());
		
		velocity = CGPoint.ccpMult(velocity, velocityDampingTemp*frictionTemp);
	}
	public void updateVelocity(float timestep)
	{
		CGPoint tempVector;
		
		if(lastTimestep == 0.0) lastTimestep = timestep;
		
		// A velocity flagged by isNewVelocity is used as-is for one step instead of being
		// overwritten by the displacement estimate.
		if(isNewVelocity)
		{
			isNewVelocity	= false;
			tempVector = velocity;
			lastTimestep = timestep;
		}
		else
		{
			// Velocity is derived from the displacement since lastPosition; for example, 10 units
			// over dt 0.02 gives 500.
			tempVector = CGPoint.ccpMult(CGPoint.ccpSub(getPosition(), lastPosition), 1/timestep);
		}

		// lastTimestep is the previous step's dt, so a changed step rescales the value: 500 at dt
		// 0.02 after a 0.01 step becomes 1000.
		velocity	 = CGPoint.ccp(tempVector.x*(timestep/lastTimestep), tempVector.y*(timestep/lastTimestep));
		velocityZ	+= accelerationZ*timestep;
		
		
	}
	/**
	 * Tests whether the point half the scaled sprite height above the node's y exceeds
	 * groundHeight; for example, y 100, height 40 and scale 1 give 120.
	 */
	public boolean isAboveGround(int groundHeight)
	{
		return (getPosition().y + sprite.getContentSize().height*0.5f*getScaleY() > groundHeight);
	}
	public CGRect boundingBox()
	{
	   CGRect boundingBox = sprite.getBoundingBox();
	   boundingBox.origin = CGPoint.ccpAdd(getPosition(), boundingBox.origin);
	   return boundingBox;
    }
	public void setPushVelocity(CGPoint pushVelocity)
    {
    	velocity = CGPoint.ccp(pushVelocity.x * receivePushFactor,pushVelocity.y * receivePushFactor);
    }
    public void setPushVelocityZ(float pushVelocityZ)
    {
    	velocityZ = receivePushZFactor * pushVelocityZ;
    }
	/**
	 * Ground bounce: below zero height, the vertical speed flips and scales by bounciness (so -200
	 * becomes 120), the height resets to 0 and the spin reverses at half strength.
	 */
	public void applyConstraints(float timestep)
	{
		if (positionZ < 0)
		{
			velocityZ *=  (-1.0f * bounciness);
			positionZ  =  0.0f;
			rotVelocity*= -0.5f;
		}
	}
	public void clampVelocity(float timestep)
	{
		// Keeps the direction but caps the length; for example, (3000, 4000) against a cap of 1000
		// becomes (600, 800).
		if (CGPoint.ccpLength(velocity) > maxVelocity)
		{
			velocity = CGPoint.ccpMult(CGPoint.ccpNormalize(velocity), maxVelocity);
		}
	}
}
