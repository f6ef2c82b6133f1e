// Stand-in for cocos2d-android's CCAction: the base of all actions, stepped by
// org.cocos2d.actions.CCActionManager from the scheduler tick.
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

public abstract class CCAction {
    protected CCNode target;
    private int tag = -1;

    public abstract CCAction copy();

    public int getTag() { return tag; }

    public void setTag(int t) { tag = t; }

    public CCNode getTarget() { return target; }

    public void startWithTarget(CCNode t) { target = t; }

    public abstract void step(float dt);

    public abstract boolean isDone();

    public void stop() {}
}
