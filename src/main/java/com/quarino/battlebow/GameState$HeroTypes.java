package com.quarino.battlebow;

/**
 * All sits at ordinal 0, so heroes run from 1 to 4 and per-hero lists use ordinal - 1.
 */
public enum GameState$HeroTypes
    {
        All,
        kTagHeroCrossbowman,
        kTagHeroArcheress,
        kTagHeroSorceress,
        kTagHeroArtilleryman
    }
