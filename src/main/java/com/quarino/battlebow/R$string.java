package com.quarino.battlebow;

/**
 * String resource IDs. These are integer handles, not the strings; the ad network IDs and keys
 * live in the string resources.
 */
public final class R$string {
    public static final int app_name = 0x7f050002;
    public static final int applinkstring = 0x7f050006;
    public static final int appratestring = 0x7f050007;
    public static final int chartboost_app_id = 0x7f050008;
    public static final int chartboost_app_signature = 0x7f050009;
    public static final int ga_logLevel = 0x7f050001;
    public static final int ga_trackingId = 0x7f050000;
    public static final int loading_label = 0x7f050004;
    public static final int loadingimagedesc = 0x7f050005;
    public static final int menu_settings = 0x7f050003;
    public static final int tapjoy_app_id = 0x7f05000a;
    public static final int tapjoy_app_secret_key = 0x7f05000b;
}
