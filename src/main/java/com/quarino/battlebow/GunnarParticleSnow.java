/*
 * Sets up a cocos2d quad particle system as an endless snowfall. White particles spawn in a wide
 * band above the top of the screen and drift down under gravity, spinning at random and going from
 * half to full opacity. The constructor allocates the particle pool and then applies these
 * settings, which read the window size at that moment.
 */
package com.quarino.battlebow;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.particlesystem.CCQuadParticleSystem;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class GunnarParticleSnow extends CCQuadParticleSystem {
	
	
	public GunnarParticleSnow(int particleCount) {
		super(particleCount);
		configureSnow(particleCount);
	}
	
	public void configureSnow(int particleCount) {
		this.setBlendAdditive(false);
		// A duration of -1 keeps the emitter running indefinitely. Mode 0 is the gravity mode,
		// which the gravity, speed and acceleration settings below apply to.
		this.duration = -1.0f;
        this.setEmitterMode(0);
        this.setGravity(CGPoint.ccp( 0, -50 ));
        this.setRadialAccel(0);
        this.setRadialAccelVar(1);
        this.setTangentialAccel(0);
        this.setTangentialAccelVar(1);
		this.setSpeed(10);
        this.setSpeedVar(30);
        this.angle = -90;
        this.angleVar = 10;
        this.startSpin = 0;
        this.startSpinVar = 360;
        this.endSpin = 0;
        this.endSpinVar = 360;
        
        CGSize winSize = CCDirector.sharedDirector().winSize();
        // The spawn point sits 30% above the top edge, and posVar spreads x by twice the width
        // each way. For example, on a 480-wide window x ranges from 240-960 to 240+960, that is
        // -720 to 1200.
        setPosition(CGPoint.ccp(winSize.width / 2, winSize.height*1.3f));
        this.posVar = CGPoint.ccp( winSize.width*2, 0 );
       
        this.life = 4.5f;
        this.lifeVar = 2;

        this.startSize = 15;
        this.startSizeVar = 6;
        // -1 keeps each particle at its start size, which is 15 plus or minus 6.
        this.endSize = -1; 

        this.emissionRate = 80;
              
        this.startColor.r = 1;
        this.startColor.g = 1;
        this.startColor.b = 1;
        this.startColor.a = 0.5f;
        this.startColorVar.r = 0;
        this.startColorVar.g = 0;
        this.startColorVar.b = 0;
        this.startColorVar.a = 0;
        this.endColor.r = 1;
        this.endColor.g = 1;
        this.endColor.b = 1;
        this.endColor.a = 1;
        this.endColorVar.r = 0;
        this.endColorVar.g = 0;
        this.endColorVar.b = 0;
        this.endColorVar.a = 0;
		
		
		this.setTexture(CCTextureCache.sharedTextureCache().addImage("Environment/snowparticle.png"));
	}
}
