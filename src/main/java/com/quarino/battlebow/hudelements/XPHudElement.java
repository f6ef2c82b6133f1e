package com.quarino.battlebow.hudelements;

public class XPHudElement extends HudElement {

    public static XPHudElement create(){
        // Returns a fresh element with empty items and both XP fields at 0.
        return new XPHudElement();
    }

    public int currentXp;
    public int maxXp;
}
