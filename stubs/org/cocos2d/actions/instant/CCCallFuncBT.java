// Stand-in for the engine's CCCallFuncBT: calls target.<selector>(true).
package org.cocos2d.actions.instant;

import org.cocos2d.utils.CCReflect;

public class CCCallFuncBT extends CCInstantAction {
    private final Object callee;
    private final String selector;

    protected CCCallFuncBT(Object t, String sel) {
        callee = t;
        selector = sel;
    }

    public static CCCallFuncBT action(Object target, String selector) { return new CCCallFuncBT(target, selector); }

    @Override
    public CCCallFuncBT copy() { return new CCCallFuncBT(callee, selector); }

    @Override
    public void update(float t) { CCReflect.invoke(callee, selector, boolean.class, true); }
}
