// Stand-in for cocos2d-android's CCInstantAction: zero duration, fires on its first step.
package org.cocos2d.actions.instant;

import org.cocos2d.actions.base.CCFiniteTimeAction;

public abstract class CCInstantAction extends CCFiniteTimeAction {
    protected CCInstantAction() { super(0); }
}
