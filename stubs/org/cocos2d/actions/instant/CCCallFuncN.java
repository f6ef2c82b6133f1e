// Stand-in for cocos2d-android's CCCallFuncN: calls target.<selector>(Object node)
// with the node running the action.
package org.cocos2d.actions.instant;

import org.cocos2d.utils.CCReflect;

public class CCCallFuncN extends CCInstantAction {
    protected final Object callee;
    protected final String selector;

    protected CCCallFuncN(Object t, String sel) {
        callee = t;
        selector = sel;
    }

    public static CCCallFuncN action(Object target, String selector) { return new CCCallFuncN(target, selector); }

    @Override
    public CCCallFuncN copy() { return new CCCallFuncN(callee, selector); }

    @Override
    public void update(float t) { CCReflect.invoke(callee, selector, Object.class, target); }
}
