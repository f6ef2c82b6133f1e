/*
 * Holds one public float value; the create factory builds an instance.
 */
package com.quarino.battlebow.hudelements;

public class HudNode {
    public float value;

    public static HudNode create(){
        return new HudNode();
    }
}
