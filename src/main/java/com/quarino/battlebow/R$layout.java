package com.quarino.battlebow;

/**
 * Android resource IDs for layouts; values must match the packaged resource table.
 */
public final class R$layout {
    public static final int activity_main = 0x7f030000;
    public static final int loadlayout = 0x7f030001;
    public static final int tapjoylayout = 0x7f030002;
}
