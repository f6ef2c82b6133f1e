// Stand-in for cocos2d-android's CCMenuItem: activate() calls
// target.<selector>(Object sender) by name.
package org.cocos2d.menus;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.utils.CCReflect;

public class CCMenuItem extends CCNode {
    public int eventTag;
    protected boolean isSelected;
    private final Object target;
    private final String selector;
    private boolean enabled = true;

    protected CCMenuItem(Object target, String selector) {
        this.target = target;
        this.selector = selector;
        setAnchorPoint(0.5f, 0.5f);
    }

    public void activate() {
        if (enabled && target != null && selector != null) CCReflect.invoke(target, selector, Object.class, this);
    }

    public void selected() { isSelected = true; }

    public void unselected() { isSelected = false; }

    public void setIsEnabled(boolean b) { enabled = b; }

    public boolean isEnabled() { return enabled; }
}
