/*
 * Describes one quest: its progress counter, what has to be counted (enemy type, kill method,
 * hero), its rewards and its display text. A quest is built either from a JSON-decoded map through
 * the Jackson creator, or from a hard-coded table picked by category and index. The table path
 * first fills in defaults, then applies the overrides of the matching case, then derives how often
 * to show progress from the target count and finally randomizes both rewards. Every field is
 * public, so callers read the target and reward values directly and advance count themselves.
 */
package com.quarino.battlebow;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.quarino.battlebow.extensions.NSString;

import java.util.Map;

import org.cocos2d.config.ccMacros;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class Quest { 
	/**
	 * Position of the quest inside its category's table; together with questCategory it picks the
	 * case in initWithIndex.
	 */
	public int questIndex;
	/**
	 * Progress toward totalCount; the table path starts it at 0, while the map constructor
	 * restores a saved value.
	 */
	public int count;
	
	/**
	 * In the table, 0 goes with kill descriptions, 1 with "Survive %d waves" descriptions, and 6
	 * with the push and block quests.
	 */
	public int questType;
	public int totalCount;
	/**
	 * -1 appears in the table wherever the description sets no limit on this field; the same holds
	 * for killType and playerType.
	 */
	public int enemyType; //EnemyTypes
	public int killType; //ProjectileTypes
	public int playerType; //PlayerTypes
	/**
	 * Stays -1 unless a case sets it; the table uses 0, 1 and 2.
	 */
	public int specialTag;
	public int xpReward;
	public int goldReward;
	/**
	 * Progress step at which an update is shown; the map constructor keeps it at 1 or more, so it
	 * never reaches 0.
	 */
	public int notifyAmount; //When to Display an update sign
	public String questName;
	public String questDescription;
	/**
	 * Only set by the table path; the map constructor does not read it, so a quest loaded from a
	 * map keeps 0.
	 */
	public int questCategory; //0 General, 1 Special
	
	/**
	 * Every key except the description and name must hold an integer: a missing key unboxes null
	 * and throws NullPointerException, and a value of another type throws ClassCastException.
	 */
	@JsonCreator
	public Quest(Map map){
		super();
		questIndex = (Integer) map.get("questIndex");
		questType = (Integer) map.get("questType");
		totalCount = (Integer) map.get("totalCount");
		notifyAmount = (Integer) map.get("notifyAmount");
		enemyType = (Integer) map.get("enemyType");
		killType = (Integer) map.get("killType");
		playerType = (Integer) map.get("playerType");
		count = (Integer) map.get("count");
		xpReward = (Integer) map.get("xpReward");
		goldReward = (Integer) map.get("goldReward");
		specialTag = (Integer) map.get("specialTag");
		questName = (String) map.get("questName");
		questDescription = (String) map.get("questDescription");
		// The float max clamps a stored 0 or a negative value up to 1; for example 0 gives 1.0f,
		// which casts back to 1.
		notifyAmount = (int) MathLib.max(notifyAmount,1.0f);
	}
	
	/**
	 * Builds a quest from the table, ending with the counter normalization and reward
	 * randomization below. An index with no case, or a category other than 0 or 1, keeps the
	 * "Demon Hunter" values set before the switch.
	 */
	private void initWithIndex(int index, int category){
		questIndex = index;
		count = 0;
		// These name, description and xp values are replaced a few lines down, so the defaults
		// that survive are goldReward 130, notifyAmount 10, specialTag -1 and the "Demon Hunter"
		// block.
		questName = "None";
		questDescription = "No Description";
		xpReward = 500;
		goldReward = 130;
		notifyAmount = 10;
		specialTag = -1;
		
		// Defaults for all cases; each case below sets questType, totalCount, the three filters,
		// xpReward, the name and the description again, but only changes goldReward or specialTag
		// where it names them.
		questCategory = category;
		questType = 0;
		totalCount = 60;
		enemyType = -1; //EnemyTypes
		killType = -1; //ProjectileTypes
		playerType = -1; //PlayerTypes
		xpReward = 150;
		questName = "Demon Hunter";
		questDescription = CCFormatter.format("Kill %d demons.",totalCount);	
		//GENERAL QUESTS
		if(questCategory == 0){
			// The cases number 0 to 16 in this category and 0 to 27 in category 1.
			switch(questIndex){
			case 0:
				questType = 0;
				totalCount = 60;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 150;
				questName = "Demon Hunter";
				questDescription = NSString.formatString("Kill %d demons.",totalCount);
				break;
				
			case 1:
				questType = 0;
				totalCount = 60;
				enemyType = 1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 150;
				questName = "Fiend Hunter";
				questDescription = NSString.formatString("Kill %d fiends.",totalCount);
				
				break;
			case 2:
				questType = 0;
				totalCount = 60;
				enemyType = 3; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 150;
				questName = "Bulldemon Hunter";
				questDescription = NSString.formatString("Kill %d Bulldemons.",totalCount);
				break;
				
			case 3:
				questType = 0;
				totalCount = 60;
				enemyType = 2; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 150;
				questName = "Harpy Hunter";
				questDescription = NSString.formatString("Kill %d Harpies.",totalCount);
				break;		
			case 4:
				questType = 0;
				totalCount = 50;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroCrossbowman.ordinal(); //PlayerTypes
				xpReward = 60;
				questName = "Apprentice Crossbowman";
				questDescription = NSString.formatString("Kill %d demons as the Crossbowman.",totalCount);
				break;
			case 5:
				questType = 0;
				totalCount = 30;
				enemyType = -1; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagProjectileTypeBolt.ordinal(); //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 40;
				// goldReward is still the default 130 here, so this gives 260 before
				// randomization.
				goldReward *= 2;
				questName = "Deadly Bolts";
				questDescription = NSString.formatString("Kill %d demons with Crossbow Bolts.",totalCount);
				break;
			case 6:
				questType = 0;
				totalCount = 66;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 200;
				questName = "Trained Demon Hunter";
				questDescription = NSString.formatString("Kill %d demons.",totalCount);
				break;
				
			case 7:
				questType = 0;
				totalCount = 111;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 350;
				goldReward *= 2.1f;
				questName = "Adept Demon Hunter";
				questDescription = NSString.formatString("Kill %d demons.",totalCount);
				break;
				
			case 8:
				questType = 0;
				totalCount = 150;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 400;
				goldReward *= 2;
				questName = "Master Demon Hunter";
				questDescription = NSString.formatString("Kill %d demons.",totalCount);
				break;
				
			case 9:
				questType = 0;
				totalCount = 100;
				enemyType = 1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 300;
				// The compound assignment multiplies as float and truncates back to int: 130 * 1.5
				// gives 195.
				goldReward *= 1.5f;
				questName = "Proficient Fiend Hunter";
				questDescription = NSString.formatString("Kill %d Fiends.",totalCount);
				break;		
				
			case 10:
				questType = 0;
				totalCount = 100;
				enemyType = 3; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 300;
				goldReward *= 1.5f;
				questName = "Proficient Bulldemon Hunter";
				questDescription = NSString.formatString("Kill %d Bulldemons.",totalCount);
				break;
					
			case 11:
				questType = 0;
				totalCount = 100;
				enemyType = 2; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 300;
				goldReward *= 1.5f;
				questName = "Proficient Harpy Hunter";
				questDescription = NSString.formatString("Kill %d Harpies.",totalCount);
				break;	
			case 12:
				questType = 0;
				totalCount = 70;
				enemyType = 1; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagDeathTypeMelee.ordinal(); //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 250;
				questName = "Slay Fiends";
				questDescription = NSString.formatString("Kill %d Fiends with a melee weapon.",totalCount);
				break;
			case 13:
				questType = 0;
				totalCount = 80;
				enemyType = 3; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagDeathTypeMelee.ordinal(); //ProjectileTypes
				
				playerType = -1; //PlayerTypes
				xpReward = 300;
				questName = "Slash Bulldemons";
				questDescription = NSString.formatString("Kill %d Bulldemons with a melee weapon.",totalCount);
				break;
			case 14:
				questType = 0;
				totalCount = 80;
				enemyType = 2; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagDeathTypeMelee.ordinal(); //ProjectileTypes
				
				playerType = -1; //PlayerTypes
				xpReward = 300;
				questName = "Harpy Slayer";
				questDescription = NSString.formatString("Kill %d Harpies with a melee weapon.",totalCount);
				break;
			// The description is formatted after totalCount is set, so the text always shows the
			// count this case assigns, here "Push 15 demons away."
			case 15:
				questType = 6;
				totalCount = 15;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = -1; //PlayerTypes
				specialTag = 1;
				xpReward = 200;
				questName = "Air to Breathe";
				questDescription = NSString.formatString("Push %d demons away.",totalCount);
				break;
			case 16:
				questType = 6;
				totalCount = 20;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = -1; //PlayerTypes
				specialTag = 2;
				xpReward = 200;
				questName = "Defender's Skill";
				questDescription = NSString.formatString("Block %d demon attacks.",totalCount);
				break;				
			default:break;
			}
		}
		//SPECIAL QUESTS
		else if(questCategory == 1){
			// Cases 3 to 10 are wave-survival quests, one for each hero at 3 and at 20 waves.
			switch(questIndex){
			case 0:
				questType = 0;
				totalCount = 50;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroArtilleryman.ordinal(); //PlayerTypes
				xpReward = 60;
				questName = "Novice Artilleryman";
				questDescription = NSString.formatString("Kill %d demons as the Artilleryman.",totalCount);
				break;
				
			case 1:
				questType = 0;
				totalCount = 50;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroArcheress.ordinal(); //PlayerTypes
				xpReward = 60;
				questName = "Apprentice Archeress";
				questDescription = NSString.formatString("Kill %d demons as the Archeress.",totalCount);
				break;
			case 2:
				questType = 0;
				totalCount = 50;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroSorceress.ordinal(); //PlayerTypes
				xpReward = 200;
				questName = "Initiate Sorceress";
				questDescription = NSString.formatString("Kill %d demons as the Sorceress.",totalCount);
				break;
				
			case 3:
				questType = 1;
				totalCount = 3;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroCrossbowman.ordinal(); //PlayerTypes
				xpReward = 100;
				questName = "Determined Crossbowman";
				questDescription = NSString.formatString("Survive %d waves as the Crossbowman.",totalCount);
				break;
			case 4:
				questType = 1;
				totalCount = 3;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroArtilleryman.ordinal(); //PlayerTypes
				xpReward = 100;
				questName = "Determined Artilleryman";
				questDescription = NSString.formatString("Survive %d waves as the Artilleryman.",totalCount);
				break;
			case 5:
				questType = 1;
				totalCount = 3;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroArcheress.ordinal(); //PlayerTypes
				xpReward = 100;
				questName = "Determined Archeress";
				questDescription = NSString.formatString("Survive %d waves as the Archeress.",totalCount);
				break;
			case 6:
				questType = 1;
				totalCount = 3;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroSorceress.ordinal(); //PlayerTypes
				xpReward = 100;
				questName = "Determined Sorceress";
				questDescription = NSString.formatString("Survive %d waves as the Sorceress.",totalCount);
				break;
				
			case 7:
				questType = 1;
				totalCount = 20;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroCrossbowman.ordinal(); //PlayerTypes
				xpReward = 400;
				// Here the multiplier is a double, but the result is again truncated to int: 130 *
				// 1.5 gives 195.
				goldReward *= 1.5;
				questName = "Deadly Crossbowman";
				questDescription = NSString.formatString("Survive %d waves as the Crossbowman.",totalCount);
				break;
				
			case 8:
				questType = 1;
				totalCount = 20;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroArtilleryman.ordinal(); //PlayerTypes
				xpReward = 400;
				goldReward *= 1.5;
				questName = "Deadly Artilleryman";
				questDescription = NSString.formatString("Survive %d waves as the Artilleryman.",totalCount);
				break;
				
			case 9:
				questType = 1;
				totalCount = 20;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroArcheress.ordinal(); //PlayerTypes
				xpReward = 400;
				goldReward *= 1.5;
				questName = "Deadly Archeress";
				questDescription = NSString.formatString("Survive %d waves as the Archeress.",totalCount);
				break;
			case 10:
				questType = 1;
				totalCount = 20;
				enemyType = -1; //EnemyTypes
				killType = -1; //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroSorceress.ordinal(); //PlayerTypes
				xpReward = 400;
				goldReward *= 1.5;
				questName = "Deadly Sorceress";
				questDescription = NSString.formatString("Survive %d waves as the Sorceress.",totalCount);
				break;
			case 11:
				questType = 0;
				totalCount = 15;
				enemyType = -1; //EnemyTypes
				// These are fall kills counted through the projectile type field; the description
				// speaks of pushing demons down the cliff.
				killType = GameLayer.ProjectileTypes.kTagDeathTypeFall.ordinal(); //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 200;
				questName = "Gravity is my Friend";
				questDescription = NSString.formatString("Push %d demons down the cliff.",totalCount);
				break;
			case 12:
				questType = 0;
				totalCount = 30;
				enemyType = 1; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagDeathTypeFall.ordinal(); //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 450;
				goldReward *= 2;
				questName = "Poking Fiends";
				questDescription = NSString.formatString("Push %d fiends down the cliff.",totalCount);
				break;	
				
			case 13:
				questType = 0;
				totalCount = 20;
				enemyType = -1; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagProjectileTypeBuckshot.ordinal(); //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 200;
				goldReward *= 2;
				questName = "Load of Metal";
				questDescription = NSString.formatString("Kill %d demons using Buckshot ammunition.",totalCount);
				break;	
				
			case 14:
				questType = 0;
				totalCount = 20;
				enemyType = -1; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagProjectileTypeFire.ordinal(); //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 200;
				goldReward *= 2;
				questName = "Burn in Hell";
				questDescription = NSString.formatString("Kill %d demons with the fire \nof Burning Arrows.",totalCount);
				break;	
				
			case 15:
				questType = 0;
				totalCount = 20;
				enemyType = -1; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagProjectileTypeLightning.ordinal(); //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 200;
				goldReward *= 2;
				questName = "Electrified Demons";
				questDescription = NSString.formatString("Kill %d demons with Lightnings.",totalCount);
				break;			
				
			case 16:
				questType = 0;
				totalCount = 30;
				enemyType = 2; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagProjectileTypeFire.ordinal(); //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 200;
				goldReward *= 2;
				questName = "Cleansing Fire";
				questDescription = NSString.formatString("Kill %d Harpies with the fire \nof Burning Arrows.",totalCount);
				break;	
				
			case 17:
				questType = 0;
				totalCount = 20;
				enemyType = -1; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagProjectileTypeStickyBolt.ordinal(); //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 200;
				goldReward *= 2;
				questName = "Click... Boom!";
				questDescription = NSString.formatString("Kill %d demons with Sticky Bolts.",totalCount);
				break;						
				
			case 18:
				questType = 0;
				totalCount = 50;
				enemyType = -1; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagProjectileTypeHeavyBolt.ordinal(); //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 250;
				goldReward *= 2;
				questName = "Steel Bolts";
				questDescription = NSString.formatString("Kill %d demons with Heavy Bolts.",totalCount);
				break;	
				
			case 19:
				questType = 0;
				totalCount = 60;
				enemyType = -1; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagProjectileTypeSpreadArrow.ordinal(); //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 350;
				goldReward *= 2;
				questName = "Wide Angle";
				questDescription = NSString.formatString("Kill %d demons with Spreadshot Arrows.",totalCount);
				break;	
				
			case 20:
				questType = 0;
				totalCount = 60;
				enemyType = -1; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal(); //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 380;
				goldReward *= 2;
				questName = "Lurid Magic";
				questDescription = NSString.formatString("Kill %d demons with Lurid Bolts.",totalCount);
				break;	
				
			case 21:
				questType = 0;
				totalCount = 60;
				enemyType = 1; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagProjectileTypeArrow.ordinal(); //ProjectileTypes
				playerType = -1; //PlayerTypes
				xpReward = 350;
				goldReward *= 1.8f;
				questName = "Precise Shooter";
				questDescription = NSString.formatString("Kill %d Fiends with Arrows.",totalCount);
				break;	
				
			case 22:
				questType = 0;
				totalCount = 40;
				enemyType = 2; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagDeathTypeMelee.ordinal(); //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroArcheress.ordinal(); //PlayerTypes
				xpReward = 200;
				questName = "Archeress' Sword";
				questDescription = NSString.formatString("Kill %d Harpies as the Archeress\nin melee combat.",totalCount);
				break;	
				
			case 23:
				questType = 0;
				totalCount = 40;
				enemyType = 3; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagDeathTypeMelee.ordinal(); //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroArtilleryman.ordinal(); //PlayerTypes
				xpReward = 300;
				questName = "Artilleryman's Axe";
				questDescription = NSString.formatString("Kill %d Bulldemons as the Artilleryman\nin melee combat.",totalCount);
				break;	
				
			case 24:
				questType = 0;
				totalCount = 40;
				enemyType = 1; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagDeathTypeMelee.ordinal(); //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroCrossbowman.ordinal(); //PlayerTypes
				xpReward = 200;
				questName = "Crossbowman's Sword";
				questDescription = NSString.formatString("Kill %d Fiends as the Crossbowman\nin melee combat.",totalCount);
				break;	
				
			case 25:
				questType = 0;
				totalCount = 40;
				enemyType = 1; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagDeathTypeMelee.ordinal(); //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroSorceress.ordinal(); //PlayerTypes
				xpReward = 350;
				questName = "Sorceress' Staff";
				questDescription = NSString.formatString("Kill %d Fiends as the Sorceress\nin melee combat.",totalCount);
				break;	
				
			// One of the two table cases that set specialTag to 0; both go with "in mid-air"
			// descriptions.
			case 26:
				questType = 0;
				totalCount = 3;
				enemyType = 1; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagProjectileTypeGrenade.ordinal(); //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroArtilleryman.ordinal(); //PlayerTypes
				specialTag = 0;
				xpReward = 200;
				questName = "Failed Dodge";
				questDescription = NSString.formatString("Kill %d Fiends in mid-air\nwith a grenade.",totalCount);
				break;	
				
			case 27:
				questType = 0;
				totalCount = 3;
				enemyType = 1; //EnemyTypes
				killType = GameLayer.ProjectileTypes.kTagProjectileTypeArrow.ordinal(); //ProjectileTypes
				playerType = GameState.HeroTypes.kTagHeroArcheress.ordinal(); //PlayerTypes
				specialTag = 0;
				xpReward = 200;
				questName = "Master Shot";
				questDescription = NSString.formatString("Kill %d Fiends in mid-air\nwith an arrow.",totalCount);
				break;	
				
			default:break;
			}
		}
		
		
		//Normalize Counters
		if(totalCount >= 200){
			// Example for a target of 200: 200 / 8 = 25, which is already a multiple of 5, so it
			// stays 25.
			notifyAmount = (int) (totalCount/8.0f);
			// Integer division drops the remainder before multiplying back.
			notifyAmount/=5; notifyAmount *= 5; //Round down to a multiple of 5
		}
		else if(totalCount >= 100){
			// Example for case 7: 111 / 4 = 27.75, truncated to 27, then 27 / 5 = 5 and 5 * 5 =
			// 25, so an update shows every 25 kills.
			notifyAmount = (int) (totalCount/4.0f);
			notifyAmount/=5; notifyAmount *= 5; //Round down to a multiple of 5
		}
		
		else if(totalCount <= 10){
			// Small targets such as the 3-wave quests show every step.
			notifyAmount = 1;
		}
		
		else if(totalCount <= 20){
			// Targets from 11 to 20, such as 15 pushes or 20 kills, show every 5.
			notifyAmount = 5;
		}
		
		//Reward Randomization
		goldReward *= (4+1.85f+0.5f*ccMacros.CCRANDOM_0_1());
		// Example for an xpReward of 150: the range is about 277 to 322 after truncation.
		xpReward *= (1.85f+0.3f*ccMacros.CCRANDOM_0_1());
	}
	
	/**
	 * Table constructor; the map constructor is the one Jackson uses.
	 */
	public Quest(int index,int category){
		initWithIndex(index,category);
	}
	
	/**
	 * Static factory that only wraps the table constructor.
	 */
	public static Quest questWithIndex(int index,int category){
		return new Quest(index,category);
	}
}
