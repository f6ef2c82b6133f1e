// Stand-in for cocos2d-android's CCDelayTime: waits its duration and does nothing.
package org.cocos2d.actions.interval;

/**
 * reverse throws here, while cocos2d-android returns a CCDelayTime.
 */
public class CCDelayTime extends CCIntervalAction {
    protected CCDelayTime(float d) { super(d); }

    public static CCDelayTime action(float d) { return new CCDelayTime(d); }

    @Override
    public CCDelayTime copy() { return new CCDelayTime(duration); }

    @Override
    public void update(float t) {}
}
