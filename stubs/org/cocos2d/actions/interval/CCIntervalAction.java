// Stand-in for cocos2d-android's CCIntervalAction: a finite action that lasts its duration.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;

public abstract class CCIntervalAction extends CCFiniteTimeAction {
    protected CCIntervalAction(float d) { super(d); }

    @Override
    public abstract CCIntervalAction copy();
}
