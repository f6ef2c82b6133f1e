/*
 * A cocos2d node with a public untyped items list, which the constructor creates empty.
 */
package com.quarino.battlebow.hudelements;

import java.util.ArrayList;

import org.cocos2d.nodes.CCNode;

public class HudElement extends CCNode  {
    public ArrayList items;

    public HudElement(){
        items = new ArrayList();
    }
}
