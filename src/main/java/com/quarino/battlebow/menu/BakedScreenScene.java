/*
 * An empty CCScene subclass that adds no fields or behavior.
 */
package com.quarino.battlebow.menu;

import org.cocos2d.layers.CCScene;

public class BakedScreenScene extends CCScene{
}
