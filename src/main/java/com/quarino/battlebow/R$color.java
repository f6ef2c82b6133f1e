package com.quarino.battlebow;

/**
 * Android resource IDs for colors; values must match the packaged resource table.
 */
public final class R$color {
    public static final int background_color = 0x7f070000;
    public static final int text_color = 0x7f070001;
}
