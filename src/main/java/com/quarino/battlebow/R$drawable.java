package com.quarino.battlebow;

/**
 * Android resource IDs for drawables; values must match the packaged resource table.
 */
public final class R$drawable {
    public static final int ic_launcher = 0x7f020000;
    public static final int portrait = 0x7f020001;
}
