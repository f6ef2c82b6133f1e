// Stand-in for cocos2d-android's org.cocos2d.types.CGPoint (no renderer).
package org.cocos2d.types;

public class CGPoint {
    public float x, y;

    public static CGPoint ccp(float x, float y) {
        CGPoint p = new CGPoint();
        p.x = x;
        p.y = y;
        return p;
    }

    public static CGPoint make(float x, float y) { return ccp(x, y); }
    public static CGPoint zero() { return new CGPoint(); }
    public static CGPoint ccpAdd(CGPoint a, CGPoint b) { return ccp(a.x + b.x, a.y + b.y); }
    public static CGPoint ccpSub(CGPoint a, CGPoint b) { return ccp(a.x - b.x, a.y - b.y); }
    public static CGPoint ccpMult(CGPoint a, float s) { return ccp(a.x * s, a.y * s); }
    public static float ccpDot(CGPoint a, CGPoint b) { return a.x * b.x + a.y * b.y; }
    public static float ccpLength(CGPoint a) { return (float) Math.sqrt(ccpDot(a, a)); }
    public static float ccpDistance(CGPoint a, CGPoint b) { return ccpLength(ccpSub(a, b)); }
    public static CGPoint ccpNormalize(CGPoint a) { return ccpMult(a, 1f / ccpLength(a)); }
    public static CGPoint ccpForAngle(float a) { return ccp((float) Math.cos(a), (float) Math.sin(a)); }
    public static float ccpToAngle(CGPoint a) { return (float) Math.atan2(a.y, a.x); }

    public static CGPoint ccpClamp(CGPoint p, CGPoint min, CGPoint max) {
        return ccp(Math.max(min.x, Math.min(max.x, p.x)), Math.max(min.y, Math.min(max.y, p.y)));
    }
}
