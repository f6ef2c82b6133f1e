package com.quarino.battlebow;

/**
 * ordinal() follows declaration order, so reordering changes any int taken from it.
 */
public enum GameLayer$PlayerStates {
	kTagPlayerIdle,
	kTagPlayerSlashing,
	kTagPlayerShooting,
	kTagPlayerBlocking,
	kTagPlayerHurt,
	kTagPlayerDead
}
