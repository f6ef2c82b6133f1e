// Stand-in for cocos2d-android's CCPropertyAction: calls target.<setter>(from + (to - from) * t) by name; the setter takes float or, failing that, int.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.utils.CCReflect;

public class CCPropertyAction extends CCIntervalAction {
    private final String setter;
    private final float from, to;
    private boolean takesInt;

    protected CCPropertyAction(float d, String setterName, float f, float t) {
        super(d);
        setter = setterName;
        from = f;
        to = t;
    }

    public static CCPropertyAction action(float d, String setterName, float from, float to) {
        return new CCPropertyAction(d, setterName, from, to);
    }

    @Override
    public CCPropertyAction copy() { return new CCPropertyAction(duration, setter, from, to); }

    @Override
    public void startWithTarget(CCNode t) {
        super.startWithTarget(t);
        try {
            t.getClass().getMethod(setter, float.class);
            takesInt = false;
        } catch (NoSuchMethodException e) {
            takesInt = true;
        }
    }

    @Override
    public void update(float t) {
        float v = from + (to - from) * t;
        if (takesInt) CCReflect.invoke(target, setter, int.class, (int) v);
        else CCReflect.invoke(target, setter, float.class, v);
    }
}
