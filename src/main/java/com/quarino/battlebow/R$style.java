package com.quarino.battlebow;

public final class R$style {
    public static final int AppTheme = 0x7f080000;
    public static final int SplashScreen = 0x7f080001;
}
