// Stand-in for cocos2d-android's CCQuadParticleSystem (engine.md §7): see CCParticleSystem.
package org.cocos2d.particlesystem;

public class CCQuadParticleSystem extends CCParticleSystem {
    public CCQuadParticleSystem(int n) { super(n); }
}
