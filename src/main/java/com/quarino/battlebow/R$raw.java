package com.quarino.battlebow;

/**
 * Raw resource IDs; code reaches the raw files only through these constants.
 */
public final class R$raw {
    public static final int bitingwinds = 0x7f040000;
    public static final int collosalbattledrums = 0x7f040001;
    public static final int endbossingame = 0x7f040002;
    public static final int loadoutingame = 0x7f040003;
    public static final int ogreboss = 0x7f040004;
    public static final int wardrumsarmageddon = 0x7f040005;
}
