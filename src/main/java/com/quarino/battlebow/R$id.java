package com.quarino.battlebow;

/**
 * Android resource IDs for views; values must match the packaged resource table.
 */
public final class R$id {
    public static final int image = 0x7f0a0002;
    public static final int layout_main = 0x7f0a0000;
    public static final int menu_settings = 0x7f0a0004;
    public static final int progressBar1 = 0x7f0a0003;
    public static final int view1 = 0x7f0a0001;
}
