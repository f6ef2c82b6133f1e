/*
 * Loads every row of the items table into a list at construction, sorts it by descending rank and
 * registers the shop sprite frames. Static helpers map a rank to a percentage and hero types to
 * single-bit flags and back. Lookups by id scan the sorted list.
 */
package com.quarino.battlebow.items;

import android.database.Cursor;
import android.database.SQLException;

import com.quarino.battlebow.GameState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSpriteFrameCache;

public class ItemData
{
	public ArrayList items;
	
	public ItemData() {
		initialize();
	}
	
	public static ItemData create() {
		return new ItemData();
	}
	
	/**
	 * Rank 0 gives 25, 2 gives 70, 3 gives 85, 4 gives 95; rank 1 and every other value fall to
	 * the default of 50.
	 */
	public static int getProbabilityPercent(int rank)
	{
	    int result = 50;
	    switch (rank)
	    {
	        case 0:
	            result = 25;
	            break;
	                
	        case 2:
	            result = 70;
	            break;
	                
	        case 3:
	            result = 85;
	            break;
	                
	        case 4:
	            result = 95;
	            break;

	        default:
	            break;
	    }
	    return result;
	}

	/**
	 * The rare shop's threshold for a rarity: the same scale as the loot roll, so a legendary
	 * item (95) goes on sale when a roll of 25 to 125 beats it, about 30% of the time.
	 */
	public static int getRarityChance(int rarity)
	{
	    return getProbabilityPercent(rarity);
	}
	
	/**
	 * heroType indexes GameState.HERO_TYPES, so an out-of-range value throws
	 * ArrayIndexOutOfBoundsException. Each of the four heroes gets its own bit, matching the
	 * values getHeroTypeForFlag reverses.
	 */
	public static int getHeroTypeFlag(int heroType)
	{
	    int result = 0;
	    switch (GameState.HERO_TYPES[heroType])
	    {
	        case kTagHeroArcheress:
	            result = 1 << 0;
	            break;

	        case kTagHeroArtilleryman:
	            result = 1 << 1;
	            break;

	        case kTagHeroCrossbowman:
	            result = 1 << 2;
	            break;

	        case kTagHeroSorceress:
	            result = 1 << 3;
	            break;

	        default:
	            break;
	    }
	    return result;
	}

	/**
	 * Only the single-bit flags 1, 2, 4 and 8 map back to a hero; any other value, including
	 * combined masks, returns 0.
	 */
	public static int getHeroTypeForFlag(int heroTypeFlag)
	{
	    int result = 0;
	    switch (heroTypeFlag)
	    {
	        case 1 << 0:
	            result = GameState.HeroTypes.kTagHeroArcheress.ordinal();
	            break;

	        case 1 << 1:
	            result = GameState.HeroTypes.kTagHeroArtilleryman.ordinal();
	            break;

	        case 1 << 2:
	            result = GameState.HeroTypes.kTagHeroCrossbowman.ordinal();
	            break;

	        case 1 << 3:
	            result = GameState.HeroTypes.kTagHeroSorceress.ordinal();
	            break;

	        default:
	            break;
	    }
	    return result;
	}

	private void initialize()
	{	
	    // 160 is only an initial capacity; the list grows as rows are added.
	    items = new ArrayList(160);
	    
	    loadItemsFromDatabase();
	    sortItems();
	    
	    // Load Sprites
	    CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("Shop/items.plist");
	}
	
	/**
	 * Linear scan; with duplicate ids the first in sorted order wins, and an unknown id returns
	 * null.
	 */
	public EquippableItem findItemById(int itemId)
	{
	    EquippableItem searchItem;
	    Iterator iterItems = items.iterator();
	    while (iterItems.hasNext())
	    {
	        searchItem = (EquippableItem)iterItems.next();
	        if (searchItem.itemId == itemId)
	            return searchItem;
	    }
	    return null;
	}
	
	public void sortItems()
	{
	    // The raw list sorts ascending by rank through compareTo and is then reversed, giving
	    // highest rank first; reversing also flips the order of items of equal rank.
	    Collections.sort(items); // reverse sort
	    Collections.reverse(items);
	}
	
	public void loadItemsFromDatabase()
	{
		// The activity serves as the context; createDatabase recopies the asset on every load.
		DataBaseHelper myDbHelper = new DataBaseHelper(CCDirector.sharedDirector().getActivity());
		myDbHelper.createDatabase();
		
		try {
			myDbHelper.openDatabase();
		} catch(SQLException sqle){
			throw sqle;
		}
		
		EquippableItem item;
		// SELECT * relies on the table's column order matching what loadFromCursor reads by
		// position.
		Cursor cursor = myDbHelper.database.rawQuery("SELECT * FROM items",null);
		// An empty table leaves the list empty.
		if (cursor.moveToFirst()) {
		    do {            
		    	item = EquippableItem.create();
		    	item.loadFromCursor(cursor);
		    	items.add(item);
		    	
		    } while(cursor.moveToNext());
		}
		
		cursor.close();
		// Closing is fine here because each item has already copied its values out of the cursor.
		myDbHelper.close();
	}
}
