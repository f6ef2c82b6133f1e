// Stand-in for cocos2d-android's CCParticleSystem: a plain node that keeps the
// emitter values the game sets; no particles are simulated or drawn.
package org.cocos2d.particlesystem;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor4F;

public abstract class CCParticleSystem extends CCNode {
    public float duration, life, lifeVar, angle, angleVar, startSize, startSizeVar, endSize;
    public float startSpin, startSpinVar, endSpin, endSpinVar, emissionRate;
    public CGPoint posVar = CGPoint.zero();
    public ccColor4F startColor = new ccColor4F(), startColorVar = new ccColor4F(), endColor = new ccColor4F(),
            endColorVar = new ccColor4F();
    protected final int totalParticles;
    protected boolean active = true, blendAdditive;
    protected int emitterMode, positionType;
    protected CGPoint gravity = CGPoint.zero();
    protected float speed, speedVar, radialAccel, radialAccelVar, tangentialAccel, tangentialAccelVar;
    protected CCTexture2D texture;

    protected CCParticleSystem(int numberOfParticles) { totalParticles = numberOfParticles; }

    public void setBlendAdditive(boolean b) { blendAdditive = b; }

    public void setEmitterMode(int m) { emitterMode = m; }

    /**
     * No setter here checks emitterMode; cocos2d-android asserts gravity mode before setting
     * gravity, speed, radial or tangential values.
     */
    public void setGravity(CGPoint g) { gravity = CGPoint.ccp(g.x, g.y); }

    public void setRadialAccel(float f) { radialAccel = f; }

    public void setRadialAccelVar(float f) { radialAccelVar = f; }

    public void setTangentialAccel(float f) { tangentialAccel = f; }

    public void setTangentialAccelVar(float f) { tangentialAccelVar = f; }

    public void setSpeed(float f) { speed = f; }

    public float getSpeed() { return speed; }

    public void setSpeedVar(float f) { speedVar = f; }

    public float getSpeedVar() { return speedVar; }

    public void setAngle(float f) { angle = f; }

    public void setAngleVar(float f) { angleVar = f; }

    public void setEmissionRate(float f) { emissionRate = f; }

    public void setStartSize(float f) { startSize = f; }

    public float getStartSize() { return startSize; }

    public void setStartSizeVar(float f) { startSizeVar = f; }

    public float getStartSizeVar() { return startSizeVar; }

    public void setPosVar(CGPoint p) { posVar = CGPoint.ccp(p.x, p.y); }

    /** 2 = grouped. */
    public void setPositionType(int t) { positionType = t; }

    public void setTexture(CCTexture2D t) { texture = t; }

    /**
     * Only active is cleared; cocos2d also sets elapsed to duration and the emit counter to zero.
     */
    public void stopSystem() { active = false; }
}
