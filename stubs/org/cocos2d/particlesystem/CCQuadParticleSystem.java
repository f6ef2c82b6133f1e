// Stand-in for cocos2d-android's CCQuadParticleSystem: see CCParticleSystem.
package org.cocos2d.particlesystem;

public class CCQuadParticleSystem extends CCParticleSystem {
    public CCQuadParticleSystem(int n) { super(n); }
}
