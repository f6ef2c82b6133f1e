// Stand-in for cocos2d-android's org.cocos2d.nodes.CCNode: the scene-graph node, without drawing
// (children by z and tag, lifecycle, transforms, actions and timers).
package org.cocos2d.nodes;

import java.util.ArrayList;
import java.util.List;
import org.cocos2d.actions.CCActionManager;
import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.config.ccMacros;
import org.cocos2d.types.*;

public class CCNode {
    public static final int kCCNodeTagInvalid = -1;
    /** Sorted by z, then by insertion order. */
    protected List<CCNode> children_ = new ArrayList<CCNode>();
    protected boolean visible_ = true;

    private CCNode parent;
    private boolean running;
    private float x, y, anchorX, anchorY, width, height, scaleX = 1, scaleY = 1, rotation, vertexZ;
    private boolean relativeAnchorPoint = true;
    private int zOrder, tag = kCCNodeTagInvalid;

    public CCNode() {}

    public static CCNode node() { return new CCNode(); }

    public CCNode addChild(CCNode child) { return addChild(child, child.zOrder, child.tag); }
    public CCNode addChild(CCNode child, int z) { return addChild(child, z, child.tag); }

    public CCNode addChild(CCNode child, int z, int tag) {
        if (child.parent != null) {
            // This stub detaches the child from its old parent and carries on; cocos2d-android's
            // CCNode instead asserts that the child has no parent yet.
            ccMacros.CCLOGWARNING("CCNode", "addChild: child already has a parent; detaching it first");
            child.parent.removeChild(child, false);
        }
        child.tag = tag;
        insertChild(child, z);
        child.parent = this;
        if (running) child.onEnter();
        return this;
    }

    private void insertChild(CCNode child, int z) {
        child.zOrder = z;
        int i = 0;
        while (i < children_.size() && children_.get(i).zOrder <= z) i++;
        children_.add(i, child);
    }

    public void removeChild(CCNode child, boolean cleanup) {
        if (child != null && children_.contains(child)) detachChild(child, cleanup);
    }

    public void removeChildByTag(int tag, boolean cleanup) { removeChild(getChildByTag(tag), cleanup); }

    public void removeAllChildren(boolean cleanup) {
        for (CCNode c : new ArrayList<CCNode>(children_)) detachChild(c, cleanup);
    }

    public void removeFromParentAndCleanup(boolean cleanup) {
        if (parent != null) parent.removeChild(this, cleanup);
    }

    public void reorderChild(CCNode child, int z) {
        if (children_.remove(child)) insertChild(child, z);
    }

    public CCNode getChildByTag(int tag) {
        for (CCNode c : children_) if (c.tag == tag) return c;
        return null;
    }

    public List<CCNode> getChildren() { return children_; }
    public CCNode getParent() { return parent; }

    /** Every removal goes through here: onExit if running, cleanup if asked, then the parent is cleared. */
    protected void detachChild(CCNode child, boolean doCleanup) {
        if (running) child.onExit();
        if (doCleanup) child.cleanup();
        child.parent = null;
        children_.remove(child);
    }

    public void onEnter() {
        for (CCNode c : new ArrayList<CCNode>(children_)) c.onEnter();
        resumeSchedulerAndActions();
        running = true;
    }

    public void onExit() {
        pauseSchedulerAndActions();
        running = false;
        for (CCNode c : new ArrayList<CCNode>(children_)) c.onExit();
    }

    public void cleanup() {
        stopAllActions();
        CCScheduler.sharedScheduler().unscheduleAllSelectors(this);
        for (CCNode c : new ArrayList<CCNode>(children_)) c.cleanup();
    }

    public boolean isRunning() { return running; }

    public void pauseSchedulerAndActions() {
        CCScheduler.sharedScheduler().pause(this);
        CCActionManager.sharedManager().pause(this);
    }

    public void resumeSchedulerAndActions() {
        CCScheduler.sharedScheduler().resume(this);
        CCActionManager.sharedManager().resume(this);
    }

    public CGPoint getPosition() { return CGPoint.ccp(x, y); }

    public void setPosition(CGPoint p) {
        x = p.x;
        y = p.y;
    }

    public void setPosition(float x, float y) { setPosition(CGPoint.ccp(x, y)); }

    public CGPoint getAnchorPoint() { return CGPoint.ccp(anchorX, anchorY); }
    public void setAnchorPoint(CGPoint p) { setAnchorPoint(p.x, p.y); }

    public void setAnchorPoint(float x, float y) {
        anchorX = x;
        anchorY = y;
    }

    public CGPoint getAnchorPointInPixels() { return CGPoint.ccp(anchorX * width, anchorY * height); }

    public CGSize getContentSize() { return CGSize.make(width, height); }
    public CGSize contentSize() { return getContentSize(); }

    public void setContentSize(CGSize s) {
        width = s.width;
        height = s.height;
    }

    public void setRelativeAnchorPoint(boolean b) { relativeAnchorPoint = b; }

    /**
     * With unequal scales this stub quietly returns scaleX, while cocos2d-android's CCNode asserts
     * that scaleX and scaleY are equal.
     */
    public float getScale() { return scaleX; }

    public void setScale(float s) {
        scaleX = s;
        scaleY = s;
    }

    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float scaleX() { return scaleX; }
    public float scaleY() { return scaleY; }
    public void setScaleX(float s) { scaleX = s; }
    public void setScaleY(float s) { scaleY = s; }
    public float getRotation() { return rotation; }
    public void setRotation(float r) { rotation = r; }
    public float getVertexZ() { return vertexZ; }
    public void setVertexZ(float z) { vertexZ = z; }
    public int getZOrder() { return zOrder; }
    public int getTag() { return tag; }
    public void setTag(int t) { tag = t; }
    public boolean getVisible() { return visible_; }
    public void setVisible(boolean v) { visible_ = v; }

    /** Node to parent: (relativeAnchorPoint ? 0 : anchorPx) + position + Rot(-rotation)·Scale·(p − anchorPx). */
    private CGPoint toParent(float px, float py) {
        float ax = anchorX * width, ay = anchorY * height;
        float lx = (px - ax) * scaleX, ly = (py - ay) * scaleY;
        double r = Math.toRadians(rotation);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        float bx = relativeAnchorPoint ? 0 : ax, by = relativeAnchorPoint ? 0 : ay;
        return CGPoint.ccp(bx + x + lx * c + ly * s, by + y - lx * s + ly * c);
    }

    private CGPoint fromParent(CGPoint p) {
        float ax = anchorX * width, ay = anchorY * height;
        float dx = p.x - x - (relativeAnchorPoint ? 0 : ax), dy = p.y - y - (relativeAnchorPoint ? 0 : ay);
        double r = Math.toRadians(rotation);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        return CGPoint.ccp((dx * c - dy * s) / scaleX + ax, (dx * s + dy * c) / scaleY + ay);
    }

    public CGRect getBoundingBox() {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            CGPoint p = toParent(i % 2 == 0 ? 0 : width, i < 2 ? 0 : height);
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        return CGRect.make(minX, minY, maxX - minX, maxY - minY);
    }

    public CGPoint convertToWorldSpace(float px, float py) {
        CGPoint p = CGPoint.ccp(px, py);
        for (CCNode n = this; n != null; n = n.parent) p = n.toParent(p.x, p.y);
        return p;
    }

    public CGPoint convertToNodeSpace(CGPoint p) {
        return fromParent(parent == null ? p : parent.convertToNodeSpace(p));
    }

    public CCAction runAction(CCAction a) {
        CCActionManager.sharedManager().addAction(a, this, !running);
        return a;
    }

    public void stopAction(int tag) { CCActionManager.sharedManager().removeActionByTag(tag, this); }
    public void stopAllActions() { CCActionManager.sharedManager().removeAllActions(this); }

    /** Timers of a node fire only while it is running. */
    public void schedule(String selector, float interval) {
        CCScheduler.sharedScheduler().schedule(selector, this, interval, !running);
    }

    public void unschedule(String selector) { CCScheduler.sharedScheduler().unschedule(selector, this); }

    /** Nothing is drawn; never called. */
    public void draw(javax.microedition.khronos.opengles.GL10 gl) {}
}
