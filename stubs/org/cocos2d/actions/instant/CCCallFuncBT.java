// Stand-in for the engine's CCCallFuncBT: calls target.<selector>(true). It keeps its callee and
// selector as CCCallFuncN does and differs only in the argument it passes.
package org.cocos2d.actions.instant;

import org.cocos2d.utils.CCReflect;

public class CCCallFuncBT extends CCCallFuncN {
    protected CCCallFuncBT(Object t, String sel) { super(t, sel); }

    public static CCCallFuncBT action(Object target, String selector) { return new CCCallFuncBT(target, selector); }

    @Override
    public CCCallFuncBT copy() { return new CCCallFuncBT(callee, selector); }

    @Override
    public void update(float t) { CCReflect.invoke(callee, selector, boolean.class, true); }
}
