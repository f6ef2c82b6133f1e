package com.quarino.battlebow;

public final class R {
}
