package com.quarino.battlebow;

/**
 * Android resource ID for the menu; it must match the packaged resource table.
 */
public final class R$menu {
    public static final int activity_main = 0x7f090000;
}
