/*
 * Holds the game's single shared state: currency, rank, heroes and their equipped items, bag
 * slots, quests, worlds and waves, shop filters, timers and screen scaling, plus static tables
 * that turn hero and projectile ordinals into names, weapon types and image paths. The constructor
 * fills every field with defaults; loadGameState then overwrites fields from GameState.json in the
 * app's files directory, and storeGameState writes them back, but only after a load has finished.
 * Currency changes reach the UI through registered PropertyChangeListeners. Jewel purchases are
 * delivered by a scheduler callback a moment after startCurrencyPurchase. Heroes are addressed by
 * HeroTypes ordinals, and lists with one entry per hero are indexed by ordinal minus one.
 */
package com.quarino.battlebow;

import android.content.Context;

import com.badlogic.gdx.math.MathUtils;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.quarino.battlebow.ads.FlurryWrapper;
import com.quarino.battlebow.entity.Weapon;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.items.ItemData;
import com.quarino.battlebow.loadout.LoadoutLayer;
import com.quarino.battlebow.loadout.QuestsSubView;
import com.quarino.battlebow.loadout.coins.CoinsItem;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.utils.GunnarDateUtils;
import com.quarino.battlebow.utils.GunnarShareUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.javolution.MathLib;

public class GameState {

    /**
     * Hero ordinals used throughout: All is 0 and the four heroes are 1 to 4, so lists holding one
     * entry per hero, such as heroConsistentStats, are read at ordinal minus one.
     */
    public enum HeroTypes
        {
            All,
            kTagHeroCrossbowman,
            kTagHeroArcheress,
            kTagHeroSorceress,
            kTagHeroArtilleryman
        }

    private static final String TAG = GameState.class.getSimpleName();

    /**
     * Maps an int ordinal back to its HeroTypes constant for the switch statements below; an int
     * outside 0 to 4 makes the array lookup throw ArrayIndexOutOfBoundsException.
     */
    public static final GameState.HeroTypes HERO_TYPES[] = GameState.HeroTypes.values();

    /** Singleton instance */
    private static GameState instance = new GameState();

    /**
     * These three are filled in by the constructor from string resources, so they hold values only
     * once an instance exists; shareMessage is fixed text followed by appLinkUrl.
     */
    public static String appLinkUrl;
    public static String shareMessage;
    public static String appRateText;

    /**
     * Where the loadout screens' top strip ends; LoadoutLayer sets topInset when it lays out its
     * tab bar.
     */
    public final ScreenLayout screenLayout = new ScreenLayout();

    /**
     * Mutable holder reached through the screenLayout field; topInset stays 0 until a layout pass
     * writes it.
     */
    public static class ScreenLayout {
        public float topInset;
    }

    // Store Item Categories
    public static final int kShowRangedWeapons = 0;
    public static final int kShowMeleeWeapons =  1;
    public static final int kShowArmor        =  2;
    public static final int kShowNecklaces    =  3;
    public static final int kShowRings        =  4;
    public static final int kShowRecommended  =  5;
    public static final int kShowSpecial      =  6;
    /**
     * kShowAll is -1 so it cannot clash with a non-negative item type; hasAvailableItemFor treats
     * both kShowAll and kShowRecommended as matching every item type.
     */
    public static final int kShowAll          = -1;

    /**
     * Maps a store category code to its tab label; any code other than the eight constants above
     * yields an empty string, for example 7 gives "".
     */
    public static String getItemCategoryName(int categoryCode) {
        String categoryName = "";

        switch(categoryCode) {
            case kShowRangedWeapons:
                categoryName = "Ranged";
                break;
            case kShowMeleeWeapons:
                categoryName = "Melee";
                break;
            case kShowArmor:
                categoryName = "Armor";
                break;
            case kShowNecklaces:
                categoryName = "Neck";
                break;
            case kShowRings:
                categoryName = "Finger";
                break;
            case kShowRecommended:
                categoryName = "Recommend.";
                break;
            case kShowSpecial:
                categoryName = "Special";
                break;
            case kShowAll:
                categoryName = "All";
                break;
        }

        return categoryName;
    }

    // Ranks
    public static final int kRankPeasant                = 1;
    /**
     * Ranks run from 1 to 9; getRankTitle and getRankBonus both read the rank field on this scale.
     */
    public static final int kRankKnight                 = 2;
    public static final int kRankMarshal                = 3;
    public static final int kRankFieldMarshal           = 4;
    public static final int kRankHighConstable          = 5;
    public static final int kRankViceroy                = 6;
    public static final int kRankKing                   = 7;
    public static final int kRankOverlord               = 8;
    public static final int kRankMaster                 = 9;

    // Purchases
    public static final int kPurchaseTypeCoins         = 0;
    /**
     * Values for pendingCurrencyType; each decides what provideContentForCurrency delivers and how
     * it casts pendingCurrencyData: an Integer coin amount for coins, an EquippableItem, a
     * CoinsItem for the currency shop, nothing for quests, and an Integer hero ordinal for a hero
     * unlock.
     */
    public static final int kPurchaseTypeEquippableItem = 1;
    public static final int kPurchaseTypeCurrencyShop  = 2;
    public static final int kPurchaseTypeQuests        = 3;
    public static final int kPurchaseTypeUnlockHero    = 4;

    // UI State
    private GameLayer mainGameLayer = null;
    /**
     * Layers registered by the scenes; alerts are added to mainMenuLayer, and mainGameLayer
     * receives save, finish and announcement calls, so each must be set before the paths that use
     * it run.
     */
    private CCLayer mainParentLayer = null;
    private CCLayer mainMenuLayer = null;

    /**
     * Raw list of PropertyChangeListener objects, notified in the order they were added; a
     * listener added twice is called twice per event.
     */
    private List propertyChangeListeners = new ArrayList();


    /**
     * Index of the loadout subview; -1 until it is set or restored from the save file.
     */
    private int activeSubview = -1;
    public LoadoutLayer mainLoadoutLayer;

    private boolean paused = false;

    // Session
    private boolean loaded = false;

    /**
     * Session counters kept only in memory; storeGameState does not write them.
     */
    public int spawnCount = 0;
    public int killCount = 0;
    public int missCount = 0;

    // Pending currency purchase
    private int pendingCurrencyType;
    /**
     * Set together by startCurrencyPurchase and read by provideContentForCurrency about 0.1
     * seconds later; a second purchase started before that delivery overwrites both.
     */
    private Object pendingCurrencyData;

    // Main Player Data
    private boolean coop;
    /**
     * Most player fields from here on are written by storeGameState under a key of the same name;
     * coop is written as isCoop, while shopFilterLevelActive, mapName and mapHasAnimatedBackground
     * are not written.
     */
    private int wave;
    private int currentGameScene;
    private double coins;
    private double jewels;
    private double jewelsTransactions;
    /**
     * Bit mask of unlocked heroes, tested against ItemData.getHeroTypeFlag; the constructor and
     * every load leave the bit of value 4 set.
     */
    private int unlockedHeroes;
    private double blessingBonusAmount;
    /**
     * Bit mask of tutorials already shown, extended by addTutorialShown; onLoadFinished checks bit
     * 0x1000.
     */
    private int tutorialsShown;
    private int rank;
    private int socialActionsTaken;
    private int blessingDuration;
    /**
     * Index of the next daily reward, kept in the range 0 to 4 by resetDailyReward.
     */
    private int nextDailyReward;
    private int shopFilterCharacterType;
    private int tapjoyPopupUserRating;
    private int world;

    private boolean shopFilterLevelActive;

    public ObjectMapper jsonMapper;
    /**
     * Fifteen bag slots holding item IDs, with -1 marking an empty slot; the list keeps its length
     * and slots are overwritten in place.
     */
    private ArrayList ownedItems;
    /**
     * Item IDs that arrived while every bag slot was full, appended in arrival order.
     */
    private ArrayList overflowItems;
    /**
     * Hero ordinals chosen by the players: index 0 is player one and index 1 player two, both the
     * crossbowman by default.
     */
    private ArrayList playerSelectedHeroes;
    /**
     * One HeroStat per hero, indexed by ordinal minus one, each carrying a heroDoll list of
     * equipped item IDs.
     */
    private ArrayList heroConsistentStats;
    Date lastShopReload;
    /**
     * IDs of rare items currently on sale, rebuilt by reloadRareShop and checked by
     * isItemAvailable.
     */
    public ArrayList rareShopItems;
    private ArrayList activeQuests;
    private Stats stats;
    Map settings;
    Date blessingStarted;
    Date tapjoyPopupShownDate;
    Date dailyRewardStarted;

    private String mapName;            // tmx file name used for loading
    private boolean mapHasAnimatedBackground;

    // Android related stuff
    private float scaleForDevice;
    public String mapSuffix;
    private float iPadScaleFactor;
    private boolean iPad;
    private int targetPlatform;
    private boolean restoringIngameScene;
    private String iPadSuffix;
    private String hdSuffix;
    private ArrayList playerDeviceIds;
    private ArrayList announcementQueue;
    private ArrayList accomplishedQuests;
    private boolean tapjoyIsReachable;
    private ArrayList rareShop;
    private int shopFilterItemType;

    /**
     * Created on first use by getItemData and shared by every item lookup in this class.
     */
    private ItemData itemData;


    protected GameState() {
        // The static instance field is initialized eagerly, so this constructor runs when the
        // class is first initialized; CCDirector must already have an activity by then, and that
        // activity must be a MainActivity for the cast below.
        appLinkUrl = CCDirector.sharedDirector().getActivity().getString(R.string.applinkstring);
        shareMessage = "in #Battlebow, an awesome free game for Android! " + appLinkUrl;
        appRateText = CCDirector.sharedDirector().getActivity().getString(R.string.appratestring);

        setTargetPlatform(((MainActivity) CCDirector.sharedDirector().getActivity()).getTargetPlatform());

        setiPadScaleFactor(1.0F);

        // The clamp keeps the device scale at 0.30 or above; for example a 640-high window on a
        // platform other than 3 gives 640 / 320 = 2.0, while an 80-high window gives 0.25 and is
        // raised to 0.30.
        setScaleForDevice(MathUtils.clamp(getGunnarScaleFactor() * 1.0F * getiPadScaleFactor(), 0.30F, 100.f));

        setHdSuffix("-1920");

        setWorld(0);
        setMapName("canyon");
        setMapHasAnimatedBackground(true);
        setSocialActionsTaken(0);
        setRank(kRankPeasant);
        // Starting balances for a fresh game; setCoins and setJewels fire change events, but no
        // listener can have registered while the constructor is still running.
        setCoins(300);
        setJewels(12);
        setJewelsTransactions(0);
        setNextDailyReward(0);
        jsonMapper = new ObjectMapper();
        setStats(new Stats());
        settings = getDefaultSettings();
        setUnlockedHeroes(4);
        ownedItems = new ArrayList<Integer>(15);
        overflowItems = new ArrayList<Integer>(5);
        rareShopItems = new ArrayList<Integer>(20);
        lastShopReload = new Date(0);
        tapjoyPopupShownDate = new Date(0);
        blessingStarted = new Date(0);
        dailyRewardStarted = new Date(0);
        tapjoyPopupUserRating = 3;

        // every bag slot starts empty
        for (int i = 0; i < 15; ++i) {
            // Pre-filling with -1 gives getFreeBagSlot fifteen slots to find; without it the list
            // would be empty and no slot would ever count as free.
            ownedItems.add(-1);
        }
        heroConsistentStats = new ArrayList();
        // Stats are added in ordinal order so that ordinal minus one indexes them, and each hero's
        // default doll is then attached at that same index.
        heroConsistentStats.add(HeroStat.heroOfType((GameState.HeroTypes.kTagHeroCrossbowman.ordinal())));
        heroConsistentStats.add(HeroStat.heroOfType((GameState.HeroTypes.kTagHeroArcheress.ordinal())));
        heroConsistentStats.add(HeroStat.heroOfType((GameState.HeroTypes.kTagHeroSorceress.ordinal())));
        heroConsistentStats.add(HeroStat.heroOfType((GameState.HeroTypes.kTagHeroArtilleryman.ordinal())));
        ((HeroStat) heroConsistentStats.get(GameState.HeroTypes.kTagHeroCrossbowman.ordinal() - 1)).heroDoll = createHeroDoll(GameState.HeroTypes.kTagHeroCrossbowman.ordinal());
        ((HeroStat) heroConsistentStats.get(GameState.HeroTypes.kTagHeroArcheress.ordinal() - 1)).heroDoll = createHeroDoll(GameState.HeroTypes.kTagHeroArcheress.ordinal());
        ((HeroStat) heroConsistentStats.get(GameState.HeroTypes.kTagHeroSorceress.ordinal() - 1)).heroDoll = createHeroDoll(GameState.HeroTypes.kTagHeroSorceress.ordinal());
        ((HeroStat) heroConsistentStats.get(GameState.HeroTypes.kTagHeroArtilleryman.ordinal() - 1)).heroDoll = createHeroDoll(GameState.HeroTypes.kTagHeroArtilleryman.ordinal());
        playerSelectedHeroes = new ArrayList();
        // Two entries, one per player, so getHeroStat(1) has a hero to read in co-op.
        playerSelectedHeroes.add(GameState.HeroTypes.kTagHeroCrossbowman.ordinal());
        playerSelectedHeroes.add(GameState.HeroTypes.kTagHeroCrossbowman.ordinal());
        shopFilterItemType = kShowRecommended;
        // Reads playerSelectedHeroes, so it must come after that list is built.
        shopFilterCharacterType = getPlayer1Hero();
        setShopFilterLevelActive(true);
        activeQuests = new ArrayList(3);
        setAnnouncementQueue(new ArrayList(2));
        setAccomplishedQuests(new ArrayList(2));

        playerDeviceIds = new ArrayList(4);
        GunnarShareUtils.initialize();
    }

    /**
     * Rebuilds the instance lazily after resetInstance has cleared it; the lock on the class
     * object makes concurrent callers share one instance. sharedState and instance are plain
     * aliases of this method.
     */
    public static GameState getInstance() {
        synchronized (GameState.class) {
            if (instance == null) {
                instance = new GameState();
            }

            return instance;
        }
    }

    public static GameState sharedState() {
        return getInstance();
    }

    public static GameState instance() {
        return getInstance();
    }

    /**
     * Drops the current instance so the next getInstance call constructs a fresh one with default
     * values; objects that kept the old reference go on using it.
     */
    public static void resetInstance() {
        synchronized (GameState.class) {
            instance = null;
        }
    }


    /**
     * Loads the game state from the json save file.
     */
    public void loadGameState() {
        // Starts from an empty map, so a missing or unreadable file, which is only reported
        // through printStackTrace, reaches the no-savegame branch and keeps the constructor
        // defaults. loaded stays false until the end, and storeGameState writes nothing while it
        // is false, so a store attempted before the first load cannot replace the file with
        // defaults.
        ccMacros.CCLOGWARNING(TAG, "loadGameState begin");
        synchronized (GameState.class) {
            loaded = false;
            Map data = new HashMap();
            try {
                data = (Map) jsonMapper.readValue(new File(getSaveDirectory(), "GameState.json"), Map.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (data.size() > 0) {
                ccMacros.CCLOGWARNING(TAG, "loadGameState Found File - Unpacking data");

                try {
                    // Jackson reads JSON numbers with a fraction as Double and integers as Integer
                    // or Long, which is why the casts below use those boxes. The version written
                    // as 1.2F reads back as the double 1.2, narrows to the float 1.2F, and that
                    // float widened to double is slightly above 1.2, so the >= 1.2 check below
                    // passes for files written by storeGameState.
                    float loadedFileVersion = toFloat(data.get("gameStateFileVersion"));
                    if (loadedFileVersion >= 1.0) {
                        // Each cast expects its key to exist with the matching box type; a missing
                        // key or other type throws, the catch below logs it, and the fields
                        // assigned before the failing line keep their loaded values while later
                        // ones keep their defaults.
                        coop = (Boolean) data.get("isCoop");

                        setWave((Integer) data.get("wave"));
                        currentGameScene = (Integer) data.get("currentGameScene");
                        activeSubview = (Integer) data.get("activeSubview");
                        coins = (Double) data.get("coins");
                        jewels = (Double) data.get("jewels");
                        jewelsTransactions = (Double) data.get("jewelsTransactions");
                        setUnlockedHeroes((Integer) data.get("unlockedHeroes"));
                        blessingBonusAmount = (Double) data.get("blessingBonusAmount");
                        setTutorialsShown((Integer) data.get("tutorialsShown"));
                        setRank((Integer) data.get("rank"));
                        setSocialActionsTaken((Integer) data.get("socialActionsTaken"));
                        blessingDuration = (Integer) data.get("blessingDuration");
                        setShopFilterCharacterType((Integer) data.get("shopFilterCharacterType"));
                        tapjoyPopupUserRating = (Integer) data.get("tapjoyPopupUserRating");
                        setNextDailyReward((Integer) data.get("nextDailyReward"));
                        // These lists are taken as Jackson produced them, so their elements are
                        // the parsed values, such as Integer item IDs, with no further conversion.
                        ownedItems = (ArrayList) data.get("ownedItems");
                        overflowItems = (ArrayList) data.get("overflowItems");
                        playerSelectedHeroes = (ArrayList) data.get("playerSelectedHeroes");
                        // HeroStat and Quest entries come back as maps and are rebuilt through
                        // their Map constructors by the helpers below.
                        heroConsistentStats = parseHeroStats((ArrayList) data.get("heroConsistentStats"));
                        // Dates are stored as epoch milliseconds; toLong accepts both the Integer
                        // and the Long box that Jackson may produce for them.
                        lastShopReload = new Date(toLong(data.get("lastShopReload")));
                        rareShopItems = (ArrayList) data.get("rareShopItems");
                        activeQuests = parseQuests((ArrayList) data.get("activeQuests"));
                        stats = new Stats((Map) data.get("stats"));

                        settings = (Map) data.get("settings");
                        blessingStarted = new Date(toLong(data.get("blessingStarted")));
                        tapjoyPopupShownDate = new Date(toLong(data.get("tapjoyPopupShownDate")));
                        dailyRewardStarted = new Date(toLong(data.get("dailyRewardStarted")));

                    }

                    // The world key is read only from files at version 1.2 or later; older files
                    // keep the current world value.
                    if( loadedFileVersion >= 1.2 ) {
                        setWorld((Integer) data.get("world"));
                    }

                    // Handle Legacy Versions
                    if( loadedFileVersion <= 1.00 ) {
                        // For files at version 1.0 or below, jewelsTransactions is derived from
                        // the loaded jewel count, for example 12 jewels gives 11, and the rating
                        // is reset to 3.
                        setJewelsTransactions(jewels - 1);
                        setTapjoyPopupUserRating(3);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                ccMacros.CCLOGWARNING(TAG, "loadGameState No Savegame found.");
            }

            // The fallbacks below run whether or not a file was read, replacing fields that the
            // load left null or empty.
            if( overflowItems == null )
                overflowItems = new ArrayList(5);

            // Forces the bit of value 4 into the mask after every load, so no save file can clear
            // it.
            setUnlockedHeroes(unlockedHeroes | 4);

            if( lastShopReload == null )
                lastShopReload = new Date(0);
            if( tapjoyPopupShownDate == null )
                tapjoyPopupShownDate = new Date(0);
            if( dailyRewardStarted == null )
                dailyRewardStarted = new Date(0);

            if( activeQuests == null || activeQuests.size() == 0 ) {
                initActiveQuests();
            }

            if( stats == null ) {
                stats = Stats.node();
            }

            if( settings == null || settings.size() == 0 ) {
                settings = getDefaultSettings();
            }

            // A stored bonus of exactly 0 is replaced with 0.2, so a fresh or legacy save always
            // ends up with a nonzero bonus.
            if( blessingBonusAmount == 0.0 ) {
                blessingBonusAmount = 0.2F;
            }

            loaded = true;
        }
    }

    /**
     * Rebuilds one HeroStat per saved map in file order, and that order becomes the
     * ordinal-minus-one indexing used by getHeroStatByType; a null list throws
     * NullPointerException, which loadGameState's inner catch reports.
     */
    private static ArrayList parseHeroStats(ArrayList saved) {
        ArrayList heroStats = new ArrayList();
        for (int i = 0; i < saved.size(); ++i) {
            heroStats.add(new HeroStat((Map) saved.get(i)));
        }

        return heroStats;
    }

    /**
     * Rebuilds quests the same way; the list order becomes the slot order used by questCategoryFor
     * and replaceQuest.
     */
    private static ArrayList parseQuests(ArrayList saved) {
        ArrayList quests = new ArrayList();
        for (int i = 0; i < saved.size(); ++i) {
            quests.add(new Quest((Map) saved.get(i)));
        }

        return quests;
    }

    /**
     * Saves game state in json file.
     */
    public void storeGameState() {
        // Does nothing until loadGameState has finished. Numbers and lists go into a map that
        // jsonMapper writes; HeroStat, Quest and Stats objects are passed to Jackson as they
        // stand, and Date fields are written as milliseconds so loadGameState can rebuild them
        // through toLong.
        ccMacros.CCLOGWARNING(TAG, "storeGameState begin");
        synchronized (GameState.class) {
            if (loaded) {
                Map data = new HashMap();
                // loadGameState compares this version against 1.0 and 1.2, so a new version number
                // needs a matching branch there for any new keys.
                data.put("gameStateFileVersion", 1.2F);
                data.put("isCoop", isCoop());
                data.put("wave", wave);
                data.put("currentGameScene", currentGameScene);
                data.put("activeSubview", activeSubview);
                data.put("coins", coins);
                data.put("jewels", jewels);
                data.put("jewelsTransactions", jewelsTransactions);
                data.put("unlockedHeroes", unlockedHeroes);
                data.put("blessingBonusAmount", blessingBonusAmount);
                data.put("tutorialsShown", tutorialsShown);
                data.put("rank", rank);
                data.put("socialActionsTaken", socialActionsTaken);
                data.put("blessingDuration", blessingDuration);
                data.put("shopFilterCharacterType", shopFilterCharacterType);
                data.put("tapjoyPopupUserRating", tapjoyPopupUserRating);
                data.put("nextDailyReward", getNextDailyReward());
                data.put("world", getWorld());
                data.put("ownedItems", ownedItems);
                data.put("overflowItems", overflowItems);
                data.put("playerSelectedHeroes", playerSelectedHeroes);
                data.put("heroConsistentStats", heroConsistentStats);
                // getTime dereferences each Date; the constructor gives all four a value and
                // loadGameState always assigns or restores them, so they are non-null here.
                data.put("lastShopReload", lastShopReload.getTime());
                data.put("rareShopItems", rareShopItems);
                data.put("activeQuests", activeQuests);
                data.put("stats", stats);
                data.put("settings", settings);
                data.put("blessingStarted", blessingStarted.getTime());
                data.put("tapjoyPopupShownDate", tapjoyPopupShownDate.getTime());
                data.put("dailyRewardStarted", dailyRewardStarted.getTime());

                ccMacros.CCLOGWARNING(TAG, "storeGameState writeValue");

                try {
                    jsonMapper.writeValue(new File(getSaveDirectory(), "GameState.json"), data);
                } catch (JsonGenerationException e) {
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // After the JSON write, a registered game layer saves its own state; write
                // failures above are only logged and do not skip this call.
                if( mainGameLayer != null ) {
                    mainGameLayer.saveLayerState();
                }
            } else {
                ccMacros.CCLOGWARNING(TAG, "storeGameState aborting - not finished loading.");
            }
        }
    }

    /**
     * Jackson boxes a JSON integer as Integer when it fits and as Long otherwise: a stored 0 from
     * new Date(0) comes back as Integer, while current timestamps exceed the int range and come
     * back as Long. Any other type throws ClassCastException.
     */
    private long toLong(Object obj) {
        return (obj instanceof Long) ? ((Long) obj).longValue() : ((Integer) obj).intValue();
    }

    /**
     * Expects a Double, as Jackson produces for 1.2; a value without a fraction would come back as
     * Integer and throw ClassCastException, which loadGameState's inner catch reports.
     */
    private float toFloat(Object obj) {
        return (float) ((Double) obj).doubleValue();
    }

    /**
     * Resolves the app's private files directory from the cocos2d activity; save and load both use
     * GameState.json inside it.
     */
    public static File getSaveDirectory() {
        Context context = CCDirector.sharedDirector().getActivity();

        return new File(context.getFilesDir().getAbsolutePath());
    }


    public void togglePaused() {
        if (!paused) {
            paused = true;
        } else {
            paused = false;
        }
    }

    public void onNewGame() {
    }

    /**
     * Loads the save, then moves player slots off locked heroes, then picks the scene to restore.
     * restoringIngameScene is true only when the saved scene was 1, the value getStartScene treats
     * as the game layer. If bit 0x1000 of tutorialsShown is clear, the game is sent to wave 1 of
     * scene 1 whatever was saved.
     */
    public void onLoadFinished() {
        loadGameState();

        fixHeroSelections();

        restoringIngameScene = false;

        if ((currentGameScene != 0) && (currentGameScene == 1))
        {
            restoringIngameScene = true;
        }

        if ((tutorialsShown & 0x1000) == 0) {
            setWave(1);
            currentGameScene = 1;
        }

    }

    public void onStart() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /**
     * Hook for the free-sapphire offer accepted in CharacterSubView's popup; the offer wall is
     * outside this project, so there is nothing to open.
     */
    public void onEnterLoadout() {
    }

    /**
     * Returns the raw window-height ratio, without the 0.30 floor that the constructor applies to
     * scaleForDevice.
     */
    public float getScaleFactor() {
        return getGunnarScaleFactor();
    }

    /**
     * Scene 1 starts the game layer; every other value, including the default 0, opens the
     * loadout.
     */
    public CCScene getStartScene() {
        CCScene gameScene;
        if (currentGameScene == 1) {
            gameScene = GameLayer.createScene();
        } else {
            gameScene = LoadoutLayer.createScene();
        }
        return gameScene;
    }

    /**
     * Built on the first request and reused afterwards; setItemData can replace it.
     */
    public ItemData getItemData() {
        if (itemData == null) {
            itemData = ItemData.create();
        }
        return itemData;
    }

    public void setItemData(ItemData itemData) {
        this.itemData = itemData;
    }

    /**
     * Ratio of the window height to a base height of 475 on target platform 3 and 320 elsewhere;
     * for example a height of 950 on platform 3 gives 2.0. The constructor calls this, so winSize
     * must already be valid by then.
     */
    public float getGunnarScaleFactor() {
        CGSize s = CCDirector.sharedDirector().winSize();
        float defaultHeight = getTargetPlatform() == 3 ? 475f : 320f;
        return s.height / defaultHeight;
    }

    public float getScaleForDevice() {
        return scaleForDevice;
    }

    public float getDeviceScaleFactor() {
        return scaleForDevice;
    }

    public float getDeviceScale() {
        return getScaleForDevice();
    }

    /**
     * Points per base unit: 1 on a 320-high screen, 2 on a 640-high one.
     */
    public float getContentScale() {
        return getScaleForDevice();
    }

    /**
     * Art is drawn at twice the base size, so sprites show at half the device scale.
     */
    public float getSpriteScale() {
        // For example a device scale of 2.0 gives sprites a scale of 1.0.
        return 0.5f * getScaleForDevice();
    }

    public int getTargetPlatform() {
        return targetPlatform;
    }

    /**
     * Adds the waves of all earlier worlds to the current wave before passing the total to
     * GunnarExtensions.computeTierCount; in world 2 at wave 5 the argument is 5 + 40 = 45.
     */
    public int getTotalWaves() {
        return GunnarExtensions.computeTierCount(wave + getPreviousWavesTotal(world));
    }

    public String getCurrentMapName() {
        return mapName;
    }

    /**
     * Clamps the type into 1 to 4 before indexing, so All (0) or a negative value reads the
     * crossbowman's stats and anything above 4 reads the artilleryman's.
     */
    public HeroStat getHeroStatByType(int type) {
        type = MathUtils.clamp(type, GameState.HeroTypes.kTagHeroCrossbowman.ordinal(), GameState.HeroTypes.kTagHeroArtilleryman.ordinal());

        return (HeroStat) heroConsistentStats.get(type - 1);
    }

    public String getRankTitle() {
        // Returns the title for the current rank,
        // e.g. when the player's rank is 1 the corresponding title is "Peasant".
        String rankTitle = "";
        // Any rank outside 1 to 9 falls to the default branch and also shows as Peasant.
        switch (rank) {
            case kRankPeasant:
                rankTitle = "Peasant";
                break;

            case kRankKnight:
                rankTitle = "Knight";
                break;

            case kRankMarshal:
                rankTitle = "Marshal";
                break;

            case kRankFieldMarshal:
                rankTitle = "Field Marshal";
                break;

            case kRankHighConstable:
                rankTitle = "High Constable";
                break;

            case kRankViceroy:
                rankTitle = "Viceroy";
                break;

            case kRankKing:
                rankTitle = "King";
                break;

            case kRankOverlord:
                rankTitle = "Overlord";
                break;

            case kRankMaster:
                rankTitle = "Master";
                break;

            default:
                rankTitle = "Peasant";
                break;
        }

        return rankTitle;
    }

    /**
     * For example kRankMarshal (3) gives 8 and kRankMaster (9) gives 32, while a rank of 0 would
     * give -4.
     */
    public int getRankBonus() {
        // bonus of 4 per rank after the first
        return (int) ((rank - 1) * 4f);
    }

    /**
     * Grades come from the map statistics: timeMapPlayed divided by 60 must reach 2.0 with
     * accuracy above 0.6 for aplus; failing that, 1.5 gives a, 1.0 gives b and less gives c. For
     * example a timeMapPlayed of 150 gives 2.5, which is aplus at accuracy 0.7 but only a at 0.5.
     */
    public String getGradeName() {
        float minutesPlayed = (float) (getInstance().getStats().timeMapPlayed / 60.0);
        String grade = "c";
        if (minutesPlayed >= 2.0F && getInstance().getStats().accuracy > 0.6000000238418579) {
            grade = "aplus";
        } else if (minutesPlayed >= 1.5F) {
            grade = "a";
        } else if (minutesPlayed >= 1.0F) {
            grade = "b";
        }
        return grade;
    }

    /**
     * Scheduled by startCurrencyPurchase and unscheduled on entry, so it runs once per purchase.
     * The jewels were already deducted; this delivers the content for pendingCurrencyType and
     * casts pendingCurrencyData to the type that kind of purchase stores.
     */
    public void provideContentForCurrency(float dt) {
        CCScheduler.sharedScheduler().unschedule("provideContentForCurrency", this);
        if (pendingCurrencyType == GameState.kPurchaseTypeCoins) {
            // Adds straight to the field, so no coins event fires here; notifyJewelsSpent fires
            // the jewelswerespent event instead.
            coins += ((Integer) pendingCurrencyData).intValue();
            notifyJewelsSpent();
        } else if (pendingCurrencyType == GameState.kPurchaseTypeEquippableItem) {
            notifyJewelsSpent();
            promptEquip((EquippableItem) pendingCurrencyData);
        } else if (pendingCurrencyType == GameState.kPurchaseTypeCurrencyShop) {
            notifyJewelsSpent();
            CoinsItem coinsItem = (CoinsItem) pendingCurrencyData;
            // Both CoinsItem types handled below show an alert and return early, so the reset of
            // pendingCurrencyData and pendingCurrencyType at the end of the method does not run
            // for them; other CoinsItem types fall through to that reset.
            if (coinsItem.type == 0) {
                FlurryWrapper.logEvent("ShelfLayer - Bought Booster Pack");

                // The loadout layer is exited before the alert is added to the main menu layer at
                // z-order 3005, and the loadout subview must implement MenuConfirmProtocol for
                // this cast to succeed.
                InfoLayer alert = InfoLayer.create("You received a BOOSTER PACK!", mainLoadoutLayer, 5, (MenuConfirmProtocol) mainLoadoutLayer.subview);
                alert.showTitle("Purchase");
                alert.setIconFile(coinsItem.iconFile);
                ArrayList buttons = new ArrayList();
                buttons.add("OPEN");
                alert.addButtons(buttons);
                getInstance().mainLoadoutLayer.onExit();
                getInstance().getMainMenuLayer().addChild(alert, 3005);
                return;
            }
            if (coinsItem.type == 1) {
                FlurryWrapper.logEvent("ShelfLayer - Bought Rune of the Arcane");

                // Starts the blessing now with a duration of 1440 and a bonus of 1.0;
                // isBlessingActive and getBlessingRemainingTime read these values.
                getInstance().setBlessingStarted(new Date());
                getInstance().setBlessingDuration(1440);
                getInstance().setBlessingBonusAmount(1.0f);

                InfoLayer alert = InfoLayer.create(NSString.formatString("You received:\n%s\n", coinsItem.displayName), mainLoadoutLayer, 0, (MenuConfirmProtocol) mainLoadoutLayer.subview);
                alert.showTitle("Purchase");
                alert.setIconFile(coinsItem.iconFile);
                ArrayList buttons = new ArrayList();
                buttons.add("OK");
                alert.addButtons(buttons);
                getInstance().mainLoadoutLayer.onExit();
                getInstance().getMainMenuLayer().addChild(alert, 3005);
                return;
            }
        } else if (pendingCurrencyType == GameState.kPurchaseTypeQuests) {
            ((QuestsSubView) mainLoadoutLayer.subview).reloadShelf();
        } else if (pendingCurrencyType == GameState.kPurchaseTypeUnlockHero) {
            // ORs the hero's flag into the mask and saves at once, so the unlock is on disk even
            // if the app stops before the next save; the analytics calls after that record the
            // hero's name.
            int heroType = ((Integer) pendingCurrencyData).intValue();
            setUnlockedHeroes(ItemData.getHeroTypeFlag(heroType) | unlockedHeroes);
            getInstance().storeGameState();
            notifyJewelsSpent();

            Map<String, String> params = new HashMap<String, String>();
            params.put("Hero", NSString.formatString("%s", getHeroTypeName(heroType)));
            FlurryWrapper.logEventWithParams("CharacterSubView", params);

            EasyTracker easyTracker = EasyTracker.getInstance(CCDirector.sharedDirector().getActivity());
            easyTracker.send(MapBuilder
                            .createEvent("spend_sapphires",
                                    "unlocked_hero",
                                    getHeroTypeName(heroType), // Event label
                                    0L) // Event value
                            .build()
            );
        }
        // Reset for the next purchase; 0 equals kPurchaseTypeCoins, so the type alone does not
        // show whether a purchase is pending.
        pendingCurrencyData = null;
        pendingCurrencyType = 0;
    }

    /**
     * Deducts the cost at once through spendJewels, which does not clamp at zero, then schedules
     * provideContentForCurrency on the shared instance to run after 0.1 seconds. data must match
     * purchaseType the way provideContentForCurrency casts it.
     */
    public void startCurrencyPurchase(int cost, int purchaseType, Object data) {
        pendingCurrencyData = data;
        pendingCurrencyType = purchaseType;
        spendJewels(cost);

        CCScheduler.sharedScheduler().schedule("provideContentForCurrency", GameState.getInstance(), 0.1f, false);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeListeners.add(listener);
    }

    /**
     * Calls each listener directly rather than through PropertyChangeSupport, so events reach
     * listeners even when old and new values are equal, as every caller here passes them. The
     * source argument is ignored; the event's source is always this instance.
     */
    private void firePropertyChange(Object source, String propertyName, double oldValue, double newValue) {
        for (PropertyChangeListener listener : (List<PropertyChangeListener>) propertyChangeListeners) {
            listener.propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
        }
    }

    /**
     * Checks each of the fifteen slot positions, treating positions past the end of ownedItems as
     * -1, and returns true at the first item that findItemById resolves and isBetterForHero
     * approves for player one's hero. Overflow items are not checked.
     */
    public boolean hasEquippableItem() {
        boolean hasOne = false;
        for (int slotIdx = 0; slotIdx < 15; ++slotIdx) {
            int theItemID = (slotIdx < getInstance().ownedItems.size()) ? ((Integer) getInstance().ownedItems.get(slotIdx)).intValue() : -1;
            EquippableItem item = getItemData().findItemById(theItemID);
            if ((item != null) && getInstance().isBetterForHero(item, getPlayer1Hero())) {
                hasOne = true;
                break;
            }
        }

        return hasOne;
    }

    public void share(String text) {
        GunnarShareUtils.share("Battlebow", text);
    }

    /**
     * Sends the current coin and jewel values to listeners without changing them, so screens can
     * refresh their displays.
     */
    public void notifyCoinsAndJewels() {
        firePropertyChange(this, "coins", coins, coins);
        firePropertyChange(this, "jewels", jewels, jewels);
    }

    /**
     * Items with rarity below 1 are always available; rarer ones only when their ID is in
     * rareShopItems. Elements are read as Number because the list may have been loaded from JSON.
     */
    public boolean isItemAvailable(EquippableItem item) {
        boolean isAvailable = true;
        if (item.rarity >= 1.0f) {
            isAvailable = false;
            for (Number number : (ArrayList<Number>) rareShopItems) {
                if (number.intValue() == item.itemId) {
                    isAvailable = true;
                }
            }
        }
        return isAvailable;
    }

    /**
     * Returns false when the hero cannot use the item. Otherwise it compares with the item in the
     * hero's doll slot at item.itemType: a higher rank wins, and on equal rank a higher rarity
     * wins; if the slot's ID resolves to no item the candidate counts as better. For example
     * equipped rank 3 rarity 0 against candidate rank 3 rarity 1 gives true, and equal rank and
     * rarity gives false.
     */
    public boolean isBetterForHero(EquippableItem item, int character) {
        boolean isBetter = true;
        boolean isItemAvailable = item.isAvailableForHero(character);
        if (!isItemAvailable) {
            isBetter = false;
        } else {
            int equippedItemId = ((Integer) getInstance().getHeroStatByType(character).heroDoll.get(item.itemType)).intValue();
            EquippableItem equippedItem = getItemData().findItemById(equippedItemId);
            if (equippedItem != null) {
                isBetter = ((equippedItem.rank < item.rank) || ((equippedItem.rank == item.rank) && (equippedItem.rarity < item.rarity)));
            }
        }
        return isBetter;
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeListeners.remove(listener);
    }

    /**
     * If the item belongs to a hero who can use it, asks the player whether to equip it on that hero.
     * Otherwise puts the item into the bag and, for misc items, confirms that it was received.
     *
     * @param item EquippableItem
     */
    public void promptEquip(EquippableItem item) {
        // Items with equipSlot 1 never get the equip question; they go to the bag with an Item
        // received alert. Items whose character type is 0 or below, or whose hero cannot use them,
        // go to the bag with no alert, and into overflowItems when the bag is full. The loadout
        // subview is passed as the MenuConfirmProtocol argument of the YES/NO dialog.
        int heroType = item.getCharacterType();
        if ((heroType > 0) && item.isAvailableForHero(heroType) && (item.equipSlot != 1)) {
            ArrayList buttons = new ArrayList();
            buttons.add("NO");
            buttons.add("YES");
            ConfirmLayer alert = ConfirmLayer.create(NSString.formatString("Equip the %s\nwith this item?", getCapitalizedHeroName(heroType)), getInstance().mainLoadoutLayer, 3, (MenuConfirmProtocol) mainLoadoutLayer.subview);
            alert.addButtons(buttons);
            getInstance().mainLoadoutLayer.onExit();
            getInstance().getMainMenuLayer().addChild(alert, 3005);
        } else {
            getInstance().addItemToBag(item.itemId);
            if (item.equipSlot == 1) {
                ArrayList buttons = new ArrayList();
                buttons.add("OK");
                ConfirmLayer alert = ConfirmLayer.create(NSString.formatString("Item received:\n%s", item.itemName), getInstance().mainLoadoutLayer, 0, (MenuConfirmProtocol) mainLoadoutLayer.subview);
                alert.addButtons(buttons);
                getInstance().mainLoadoutLayer.onExit();
                getInstance().getMainMenuLayer().addChild(alert, 3005);
            }
        }
    }

    /**
     * varyType 0, 1 and 2 select the three weapons listed for each hero, in the same order as
     * projectileOrdinal, so a weapon variant and its projectile variant share the same pair of
     * arguments.
     */
    public static int weaponOrdinal(int hero, int varyType) {
        int ordinal = 0;
        // hero is a GameState.HeroTypes ordinal and varyType runs from 0 to 2; any other varyType,
        // or All, yields 0.
        switch (HERO_TYPES[hero]) {
            case kTagHeroCrossbowman:
                switch (varyType) {
                    case 0:
                        ordinal = GameLayer.WeaponTypes.kTagWeaponCrossbow.ordinal();
                        break;
                    case 1:
                        ordinal = GameLayer.WeaponTypes.kTagWeaponCrossbowSticky.ordinal();
                        break;
                    case 2:
                        ordinal = GameLayer.WeaponTypes.kTagWeaponCrossbowHeavy.ordinal();
                        break;
                }
                break;
            case kTagHeroArcheress:
                switch (varyType) {
                    case 0:
                        ordinal = GameLayer.WeaponTypes.kTagWeaponBow.ordinal();
                        break;
                    case 1:
                        ordinal = GameLayer.WeaponTypes.kTagWeaponBowBurning.ordinal();
                        break;
                    case 2:
                        ordinal = GameLayer.WeaponTypes.kTagWeaponBowSpread.ordinal();
                        break;
                }
                break;
            case kTagHeroSorceress:
                switch (varyType) {
                    case 0:
                        ordinal = GameLayer.WeaponTypes.kTagWeaponStaffLightning.ordinal();
                        break;
                    case 1:
                        ordinal = GameLayer.WeaponTypes.kTagWeaponStaffFireball.ordinal();
                        break;
                    case 2:
                        ordinal = GameLayer.WeaponTypes.kTagWeaponStaffPsychoBolt.ordinal();
                        break;
                }
                break;
            case kTagHeroArtilleryman:
                switch (varyType) {
                    case 0:
                        ordinal = GameLayer.WeaponTypes.kTagWeaponCannon.ordinal();
                        break;
                    case 1:
                        ordinal = GameLayer.WeaponTypes.kTagWeaponCannonGrenade.ordinal();
                        break;
                    case 2:
                        ordinal = GameLayer.WeaponTypes.kTagWeaponCannonBuckshot.ordinal();
                        break;
                }
                break;
            default:
                break;
        }
        return ordinal;
    }

    /**
     * Passes forWave through GunnarExtensions.expandIndex and subtracts the waves of every world
     * before forWorld; for world 1 the subtracted total is 20.
     */
    public int getRemainingWaves(int forWave, int forWorld) {
        return GunnarExtensions.expandIndex(forWave) - getPreviousWavesTotal(forWorld);
    }

    /**
     * Has every HeroStat in heroConsistentStats recompute its item stat sums.
     */
    public void updateHeroStats() {
        for (HeroStat heroStat : (ArrayList<HeroStat>) heroConsistentStats) {
            heroStat.updateItemStatsSum();
        }
    }

    /**
     * contains boxes the int, and remove is given Integer.valueOf so it removes that value rather
     * than the element at index deviceId. When the last device leaves, a running game layer is
     * marked finished under the GameLayer class lock.
     */
    public Boolean removePlayerDeviceId(int deviceId) {
        Boolean wasHere;

        if (playerDeviceIds.contains(deviceId)) {
            playerDeviceIds.remove(Integer.valueOf(deviceId));
            if (playerDeviceIds.size() <= 0) {
                ccMacros.CCLOGWARNING(TAG, "removePlayerDeviceId");
                synchronized (GameLayer.class) {
                    if ((mainGameLayer != null) && mainGameLayer.isRunning()) {
                        ccMacros.CCLOGWARNING(TAG, "calling buttonPausePressed");
                        mainGameLayer.markFinished();
                    }
                }
            }
            wasHere = true;
        } else {
            wasHere = false;
        }

        return wasHere;
    }

    /**
     * Returns the position of the last matching entry, or 0 when the ID is absent, so 0 is
     * returned both for the first device and for an unknown one.
     */
    public int indexOfPlayerDeviceId(int deviceId) {
        int index = 0;
        for (int i = 0; i < playerDeviceIds.size(); ++i) {
            if (deviceId == ((Integer) playerDeviceIds.get(i)).intValue()) {
                index = i;
            }
        }

        return index;
    }

    /**
     * Adds the ID only once; returns true when it was new and false for a duplicate.
     */
    public Boolean addPlayerDeviceId(int deviceId) {
        Boolean wasNotHere = false;

        if (!playerDeviceIds.contains(deviceId)) {
            playerDeviceIds.add(deviceId);
            wasNotHere = true;
        }

        return wasNotHere;
    }

    /**
     * HERO_TYPES[theClass] throws for values outside 0 to 4; since the switch covers all five
     * constants, the initial value is always overwritten.
     */
    public static String getHeroTypeName(int theClass) {
        String name = "crossbowman";

        switch (HERO_TYPES[theClass]) {
            case All:
                name = "all";
                break;
            case kTagHeroSorceress:
                name = "sorceress";
                break;
            case kTagHeroArcheress:
                name = "archeress";
                break;
            case kTagHeroCrossbowman:
                name = "crossbowman";
                break;
            case kTagHeroArtilleryman:
                name = "artilleryman";
                break;
        }

        return name;
    }

    /**
     * Upper-cases only the first letter, for example 2 gives "Archeress"; getHeroTypeName never
     * returns an empty name, so charAt(0) is always valid.
     */
    public static String getCapitalizedHeroName(int theClass) {
        String heroName = getHeroTypeName(theClass);

        char[] capped = heroName.toCharArray();
        capped[0] = Character.toUpperCase(heroName.charAt(0));

        return new String(capped);
    }

    /**
     * World 1 and world 3 get their own tracks; world 0, world 2 and any other value play
     * wardrumsarmageddon.
     */
    public int getSongNameForWorld() {
        int song = R.raw.wardrumsarmageddon;
        switch (getWorld()) {
            case 0:
                song = R.raw.wardrumsarmageddon;
                break;
            case 1:
                song = R.raw.collosalbattledrums;
                break;
            case 3:
                song = R.raw.bitingwinds;
                break;
        }

        return song;
    }

    // Default equipment of a hero, one item ID per doll slot.
    private ArrayList createHeroDoll(int theClass) {
        // Each doll has five slots indexed by item type, and 0 marks an empty slot, which
        // replaceHero and equipItem skip by acting only on IDs above 0. All or any unmatched
        // ordinal returns an empty list, on which a later get by item type would throw.
        ArrayList doll = new ArrayList();
        switch (HERO_TYPES[theClass]) {
            case kTagHeroCrossbowman:
                doll.add(3);
                doll.add(1);
                doll.add(0);
                doll.add(0);
                doll.add(0);
                break;

            case kTagHeroArcheress:
                doll.add(4);
                doll.add(1);
                doll.add(0);
                doll.add(0);
                doll.add(0);
                break;

            case kTagHeroSorceress:
                doll.add(2);
                doll.add(0);
                doll.add(0);
                doll.add(0);
                doll.add(0);
                break;

            case kTagHeroArtilleryman:
                doll.add(5);
                doll.add(61);
                doll.add(0);
                doll.add(0);
                doll.add(0);
                break;

            default:
                break;
        }

        return doll;
    }

    /**
     * Walks every player slot and puts the crossbowman into any slot whose hero's flag is missing
     * from unlockedHeroes; onLoadFinished calls it right after loading, so a loaded save cannot
     * leave a locked hero selected.
     */
    public void fixHeroSelections() {
        for (int i = 0; i < playerSelectedHeroes.size(); ++i) {
            int selectedHero = (Integer) playerSelectedHeroes.get(i);
            int heroFlagCheck = ItemData.getHeroTypeFlag(selectedHero);

            if (!((getUnlockedHeroes() & heroFlagCheck) != 0)) {
                playerSelectedHeroes.set(i, GameState.HeroTypes.kTagHeroCrossbowman.ordinal());
            }
        }

    }

    /**
     * Fills the lowest free slot and returns its index, or appends to overflowItems and returns -1
     * when every slot holds an item. The assert runs only when assertions are enabled; otherwise
     * an ID of 0 or below is stored as given.
     */
    public int addItemToBag(int theItemID) {
        assert (theItemID > 0) : "GameState: cannot put itemID Zero into bag.";

        int foundSlotIndex = getFreeBagSlot();

        if (foundSlotIndex >= 0) {
            ownedItems.set(foundSlotIndex, theItemID);
        } else {
            // Bag is full, so add item to overflow list.
            overflowItems.add(theItemID);
            foundSlotIndex = -1;
        }

        return foundSlotIndex;
    }

    /**
     * Indexes GameLayer.projectileTypes by ordinal, so an out-of-range ordinal throws; the rock
     * shares the Cannonball label, and unmatched types fall back to Arrow.
     */
    public static String projectileDisplayName(int projectileType) {
        String name;
        switch (GameLayer.projectileTypes[projectileType]) {
            case kTagProjectileTypeArrow:
                name = "Arrow";
                break;
            case kTagProjectileTypeBurningArrow:
                name = "Burning Arrow";
                break;
            case kTagProjectileTypeSpreadArrow:
                name = "Spread Arrow";
                break;
            case kTagProjectileTypeCannonball:
                name = "Cannonball";
                break;
            case kTagProjectileTypeGrenade:
                name = "Grenade";
                break;
            case kTagProjectileTypeBuckshot:
                name = "Buckshot";
                break;
            case kTagProjectileTypeBolt:
                name = "Bolt";
                break;
            case kTagProjectileTypeStickyBolt:
                name = "Sticky Bolt";
                break;
            case kTagProjectileTypeHeavyBolt:
                name = "Heavy Bolt";
                break;
            case kTagProjectileTypeLightning:
                name = "Lightning";
                break;
            case kTagProjectileTypeFireball:
                name = "Fireball";
                break;
            case kTagProjectileTypePsychoBolt:
                name = "Lurid Bolt";
                break;
            case kTagProjectileTypeLightningBall:
                name = "Lightningball";
                break;
            case kTagProjectileTypeRock:
                name = "Cannonball";
                break;
            default:
                name = "Arrow";
                break;
        }

        return name;
    }

    /**
     * Same lookup, returning the image base name; getProjectileIconPath puts Projectiles/ in front
     * of most of these.
     */
    public static String projectileImageName(int projectileType) {
        String name;
        switch (GameLayer.projectileTypes[projectileType]) {
            case kTagProjectileTypeArrow:
                name = "arrow";
                break;
            case kTagProjectileTypeBurningArrow:
                name = "arrow_burning";
                break;
            case kTagProjectileTypeSpreadArrow:
                name = "arrow_metal";
                break;
            case kTagProjectileTypeCannonball:
                name = "cannonball_bronze";
                break;
            case kTagProjectileTypeGrenade:
                name = "grenade";
                break;
            case kTagProjectileTypeBuckshot:
                name = "buckshot";
                break;
            case kTagProjectileTypeBolt:
                name = "bolt";
                break;
            case kTagProjectileTypeStickyBolt:
                name = "bolt_grenade";
                break;
            case kTagProjectileTypeHeavyBolt:
                name = "bolt_straight";
                break;
            case kTagProjectileTypeLightning:
                name = "lightning_beam_0";
                break;
            case kTagProjectileTypeFireball:
                name = "fireball";
                break;
            case kTagProjectileTypePsychoBolt:
                name = "psychobolt";
                break;
            case kTagProjectileTypeLightningBall:
                name = "lightning_ball_0";
                break;
            case kTagProjectileTypeRock:
                name = "cannonball";
                break;
            default:
                name = "arrow";
                break;
        }

        return name;
    }

    /**
     * Parallel to weaponOrdinal: the same hero and varyType pair gives the projectile the matching
     * weapon fires, with 0 for All or a varyType outside 0 to 2.
     */
    public static int projectileOrdinal(int hero, int varyType) {
        int ordinal = 0;
        switch (HERO_TYPES[hero]) {
            case kTagHeroCrossbowman:
                switch (varyType) {
                    case 0:
                        ordinal = GameLayer.ProjectileTypes.kTagProjectileTypeBolt.ordinal();
                        break;
                    case 1:
                        ordinal = GameLayer.ProjectileTypes.kTagProjectileTypeStickyBolt.ordinal();
                        break;
                    case 2:
                        ordinal = GameLayer.ProjectileTypes.kTagProjectileTypeHeavyBolt.ordinal();
                        break;
                }
                break;
            case kTagHeroArcheress:
                switch (varyType) {
                    case 0:
                        ordinal = GameLayer.ProjectileTypes.kTagProjectileTypeArrow.ordinal();
                        break;
                    case 1:
                        ordinal = GameLayer.ProjectileTypes.kTagProjectileTypeBurningArrow.ordinal();
                        break;
                    case 2:
                        ordinal = GameLayer.ProjectileTypes.kTagProjectileTypeSpreadArrow.ordinal();
                        break;
                }
                break;
            case kTagHeroSorceress:
                switch (varyType) {
                    case 0:
                        ordinal = GameLayer.ProjectileTypes.kTagProjectileTypeLightning.ordinal();
                        break;
                    case 1:
                        ordinal = GameLayer.ProjectileTypes.kTagProjectileTypeFireball.ordinal();
                        break;
                    case 2:
                        ordinal = GameLayer.ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal();
                        break;
                }
                break;
            case kTagHeroArtilleryman:
                switch (varyType) {
                    case 0:
                        ordinal = GameLayer.ProjectileTypes.kTagProjectileTypeCannonball.ordinal();
                        break;
                    case 1:
                        ordinal = GameLayer.ProjectileTypes.kTagProjectileTypeGrenade.ordinal();
                        break;
                    case 2:
                        ordinal = GameLayer.ProjectileTypes.kTagProjectileTypeBuckshot.ordinal();
                        break;
                }
                break;
            default:
                break;
        }
        return ordinal;
    }

    /**
     * Each hero has one melee weapon type; All returns 0, the first WeaponTypes ordinal.
     */
    public static int getMeleeWeaponType(int heroType) {
        int weaponType = 0;
        switch (HERO_TYPES[heroType]) {
            case kTagHeroSorceress:
                weaponType = GameLayer.WeaponTypes.kTagWeaponSwordSorceress.ordinal();
                break;
            case kTagHeroArcheress:
                weaponType = GameLayer.WeaponTypes.kTagWeaponSwordArcheress.ordinal();
                break;
            case kTagHeroCrossbowman:
                weaponType = GameLayer.WeaponTypes.kTagWeaponSwordCrossbowman.ordinal();
                break;
            case kTagHeroArtilleryman:
                weaponType = GameLayer.WeaponTypes.kTagWeaponAxeArtilleryman.ordinal();
                break;
            default:
                break;
        }
        return weaponType;
    }

    public static int getHeroMaxItems(int heroType) {
        int maxItems = 0;

        switch (HERO_TYPES[heroType]) {
            case kTagHeroArcheress:
                maxItems = 10;
                break;

            case kTagHeroSorceress:
                maxItems = 20;
                break;

            case kTagHeroArtilleryman:
                maxItems = 10;
                break;

            case kTagHeroCrossbowman:
                maxItems = 1;
                break;

            default:
                maxItems = 0;
                break;
        }

        return maxItems;
    }

    /**
     * varyType is compared with ProjectileTypes ordinals: lightning, spread arrow and buckshot use
     * dedicated icons under CharacterSubview, and every other type uses Projectiles/ plus its
     * image name, for example the fireball gives Projectiles/fireball.
     */
    public static String getProjectileIconPath(int varyType) {
        String path;
        String name = projectileImageName(varyType);

        if (varyType == GameLayer.ProjectileTypes.kTagProjectileTypeLightning.ordinal()) {
            path = "CharacterSubview/lightning_icon";
        } else if (varyType == GameLayer.ProjectileTypes.kTagProjectileTypeSpreadArrow.ordinal()) {
            path = "CharacterSubview/arrow_metal_icon";
        } else if (varyType == GameLayer.ProjectileTypes.kTagProjectileTypeBuckshot.ordinal()) {
            path = "CharacterSubview/buckshot_icon";
        } else {
            path = "Projectiles/" + name;
        }

        return path;
    }

    /**
     * The HUD icon of a weapon type: the icon of the projectile it fires.
     */
    public static String getWeaponImageName(int weaponType) {
        return getProjectileIconPath(Weapon.create(weaponType).projectileType);
    }

    /**
     * Builds a new map on every call, with sound at full volume, music below it, damage numbers
     * shown and normal aiming; loadGameState uses it whenever the saved settings are missing or
     * empty.
     */
    public Map getDefaultSettings() {
        Map defSettings = new HashMap();
        defSettings.put("kSettingSoundVolume", 1.0);
        defSettings.put("kSettingMusicVolume", 0.800000011920929);
        defSettings.put("kSettingDisplayDamageNumbers", true);
        defSettings.put("kSettingInverseAiming", false);
        return defSettings;
    }

    /**
     * Returns the index of the first -1 entry, or -1 if there is none; indexOf finds that same
     * first -1 because the loop stops there. For example [5, -1, 7, -1] gives 1.
     */
    public int getFreeBagSlot() {
        int resultIndex = -1;

        for (Integer itemIndex : (ArrayList<Integer>) ownedItems) {
            if (itemIndex.intValue() == -1) {
                resultIndex = ownedItems.indexOf(itemIndex);
                break;
            }
        }

        return resultIndex;
    }

    /**
     * Caps the shown level range at ten above the best hero, up to 60: a best level of 12 gives 22
     * and 55 gives 60.
     */
    public int getMaxLevelToShow() {
        return MathLib.min(getMaxHeroLevel() + 10, 60);
    }

    /**
     * Starts at 1, so an empty stats list still reports level 1.
     */
    public int getMaxHeroLevel() {
        int maxLevel = 1;
        for (HeroStat heroStat : (ArrayList<HeroStat>) heroConsistentStats) {
            maxLevel = MathLib.max(maxLevel, heroStat.lvl);
        }
        return maxLevel;
    }

    /**
     * Reads index 0, so playerSelectedHeroes must not be empty; the constructor gives it two
     * entries.
     */
    public int getPlayer1Hero() {
        return ((Integer) playerSelectedHeroes.get(0)).intValue();
    }

    /**
     * Fills the list only when it is null or empty, with four fixed opening quests: slots 0 and 1
     * in category 0 and slots 2 and 3 in category 1, matching questCategoryFor, so replaceQuest
     * later draws the same category for each slot.
     */
    public void initActiveQuests() {
        if ((activeQuests == null) || (activeQuests.size() == 0)) {
            activeQuests = new ArrayList(4);

            for (int i = 0; i < 4; ++i) {
                Quest quest = null;
                switch (i) {
                    case 0:
                        quest = Quest.questWithIndex(4, 0);
                        break;
                    case 1:
                        quest = Quest.questWithIndex(12, 0);
                        break;
                    case 2:
                        quest = Quest.questWithIndex(5, 1);
                        break;
                    case 3:
                        quest = Quest.questWithIndex(17, 1);
                        break;
                    default:
                        quest = createRandomQuest(questCategoryFor(i));
                        break;
                }
                activeQuests.add(quest);
            }
        }
    }

    /**
     * Slots 0 and 1 use category 0, and every later slot uses category 1.
     */
    private int questCategoryFor(int index) {
        int category = 0;

        if (index < 2) {
            category = 0;
        } else {
            category = 1;
        }

        return category;
    }

    /**
     * Draws candidates from randomQuestIndex until isQuestNew accepts one. Only active quests are
     * compared, so during replaceQuest the finished quest, still in its slot, also counts as
     * taken.
     */
    public Quest createRandomQuest(int category) {
        Quest quest = null;
        boolean isNew = false;
        int attempts = 0;
        // retry until the quest is not already active, giving up after 100 tries
        while (!isNew) {
            attempts += 1;

            // attempts exceeds 100 on the 101st draw, and that draw is returned even if it is
            // already active.
            quest = Quest.questWithIndex(randomQuestIndex(category), category);
            isNew = isQuestNew(quest) || (attempts > 100);
        }

        return quest;
    }

    /**
     * Two quests match only when both index and category agree.
     */
    private boolean isQuestNew(Quest candidate) {
        boolean isNew = true;

        for (Quest quest : (ArrayList<Quest>) activeQuests) {
            if ((quest.questIndex == candidate.questIndex)
                    && (quest.questCategory == candidate.questCategory)) {
                isNew = false;
            }
        }

        return isNew;
    }

    /**
     * Category 0 draws from 17 indices and category 1 from 28, by flooring a scaled CCRANDOM_0_1
     * value; any other category gets 0.
     */
    private int randomQuestIndex(int category) {
        int questIndex = 0;
        if (category == 0) {
            questIndex = (int) MathLib.floor(MathLib.CCRANDOM_0_1() * 17.0F);
        } else if (category == 1) {
            questIndex = (int) MathLib.floor(MathLib.CCRANDOM_0_1() * 28.0F);
        }

        return questIndex;
    }

    /**
     * Fires the jewelswerespent event with the current jewels as both values;
     * provideContentForCurrency sends it after deliveries.
     */
    public void notifyJewelsSpent() {
        firePropertyChange(this, "jewelswerespent", jewels, jewels);
    }

    /**
     * Starts at most one announcement: while mainGameLayer.isGameOver is true nothing new starts,
     * and the flag is set before the display so later calls wait in the queue. A quest whose count
     * equals totalCount is shown as complete, any other as an update. mainGameLayer must be set
     * whenever the queue has entries.
     */
    private void processAnnouncements() {
        if ((announcementQueue.size() > 0) && !getInstance().mainGameLayer.isGameOver) {
            Quest quest = (Quest) announcementQueue.get(0);
            announcementQueue.remove(0);

            getInstance().mainGameLayer.isGameOver = true;
            if (quest.count == quest.totalCount) {
                getInstance().mainGameLayer.showQuestComplete(quest);
            } else {
                getInstance().mainGameLayer.showQuestUpdate(quest);
            }
        }
    }

    /**
     * Clears the flag set by processAnnouncements and starts the next queued quest, if any.
     */
    public void onAnnouncementFinished() {
        mainGameLayer.isGameOver = false;
        if (announcementQueue.size() > 0) {
            processAnnouncements();
        }
    }

    /**
     * Passing -1 as the tag matches only quests whose specialTag is also -1.
     */
    public void advanceQuests(int questType, int killedEnemy, int killMethod, int killerHero) {
        advanceQuestsWithTag(questType, killedEnemy, killMethod, killerHero, -1);
    }

    /**
     * Advances every active quest whose type matches and whose other criteria either match or are
     * -1. A quest reaching totalCount pays gold and XP, joins accomplishedQuests, and after the
     * scan is counted in stats, replaced in its slot and queued for announcement; otherwise each
     * notifyAmount-th step queues an update, so notifyAmount must not be 0.
     */
    public void advanceQuestsWithTag(int questType, int killedEnemy, int killMethod, int killerHero, int requiredTag) {
        ArrayList finishedQuests = new ArrayList();
        for (Quest quest : (ArrayList<Quest>) activeQuests) {
            // -1 means the criterion is irrelevant for this quest
            if ((quest.questType == questType)
                    && ((quest.enemyType == -1) || (quest.enemyType == killedEnemy))
                    && ((quest.killType == -1) || (quest.killType == killMethod))
                    && ((quest.playerType == -1) || (quest.playerType == killerHero))
                    && ((quest.specialTag == -1) || (quest.specialTag == requiredTag))) {
                quest.count += 1;

                if (quest.count >= quest.totalCount) {
                    accomplishedQuests.add(quest);

                    finishedQuests.add(quest);
                    // Gold goes straight to the field, so listeners get no coins event from a
                    // quest reward.
                    coins += quest.goldReward;

                    // Handle Experience rewards
                    HeroStat player1Hero = getHeroStat(0);
                    // In co-op each player's hero gets three quarters of the reward, so an
                    // xpReward of 100 gives 75 to each; player two's hero comes from
                    // playerSelectedHeroes index 1.
                    if (isCoop()) {
                        HeroStat player2Hero = getHeroStat(1);

                        player1Hero.xp += quest.xpReward * 0.75F;
                        player2Hero.xp += quest.xpReward * 0.75F;
                    } else {
                        player1Hero.xp += quest.xpReward;
                    }
                } else {
                    if ((quest.count % quest.notifyAmount) == 0) {
                        announcementQueue.add(quest);
                        processAnnouncements();

                    }
                }
            }
        }


        // Replacement waits until the scan ends; indexOf finds the finished quest's slot so
        // replaceQuest draws from that slot's category.
        for (Quest finishedQuest : (ArrayList<Quest>) finishedQuests) {
            stats.questsFinished += 1;
            replaceQuest(activeQuests.indexOf(finishedQuest));

            announcementQueue.add(finishedQuest);
            processAnnouncements();
        }
    }

    /**
     * Resets the hero of type newHero to a fresh HeroStat and default doll. Equipped items with
     * IDs above 0 go back to the bag first, or to overflowItems when it is full, and findItemById
     * must resolve each of them. newHero must be an ordinal from 1 to 4, because heroIndex is used
     * without a clamp.
     */
    public void replaceHero(int newHero) {
        int heroIndex = newHero - 1;

        // remove all equipped items and throw them back into the bag.
        for (Integer dollEntry : (ArrayList<Integer>) getHeroStatByType(newHero).heroDoll) {
            int itemId = dollEntry.intValue();
            if (itemId > 0) {
                addItemToBag(getItemData().findItemById(itemId).itemId);
            }
        }

        heroConsistentStats.set(heroIndex, HeroStat.heroOfType(newHero));
        ((HeroStat) heroConsistentStats.get(heroIndex)).heroDoll = createHeroDoll(newHero);
    }

    /**
     * Uses the item's own hero when it names one who can use it, otherwise player one's hero.
     */
    public int resolveHeroFor(EquippableItem item) {
        int heroType = item.getCharacterType();
        if ((heroType > 0) && item.isAvailableForHero(heroType)) {
            return heroType;
        }

        return getInstance().getPlayer1Hero();
    }

    /**
     * Moves any item already in the item's doll slot to the bag, then writes the new ID into that
     * slot. This method does not touch the ownedItems slot the new item may have come from.
     */
    public void equipItem(EquippableItem item, int heroType) {
        HeroStat hero = getHeroStatByType(heroType);
        int equippedItemId = ((Integer) hero.heroDoll.get(item.itemType)).intValue();
        if (equippedItemId > 0) {
            addItemToBag(equippedItemId);
        }

        hero.heroDoll.set(item.itemType, item.itemId);
    }

    /**
     * index 0 is player one and 1 player two; the stored hero ordinal is clamped to 1 to 4 like in
     * getHeroStatByType.
     */
    public HeroStat getHeroStat(int index) {
        int heroType = ((Integer) playerSelectedHeroes.get(index)).intValue();
        heroType = MathUtils.clamp(heroType, GameState.HeroTypes.kTagHeroCrossbowman.ordinal(), GameState.HeroTypes.kTagHeroArtilleryman.ordinal());

        return (HeroStat) heroConsistentStats.get(heroType - 1);
    }

    /**
     * Moves to the next world once the wave number passes the current world's wave count, up to
     * world 3, then always sets the map name and background flag for the resulting world. For
     * example world 0 at wave 21 becomes world 1 at wave 0 on moraine, while at wave 20 it stays.
     * Only world 0 has an animated background.
     */
    public void advanceWorld() {
        if ((wave > getWorldAddWave()) && (world < 3)) {
            setWorld(world + 1);
            setWave(0);
        }

        setMapName(getMapNameForWorld(world));
        if (world == 0) {
            setMapHasAnimatedBackground(true);
        } else if (world == 1) {
            setMapHasAnimatedBackground(false);
        } else if (world == 2) {
            setMapHasAnimatedBackground(false);
        } else {
            setMapHasAnimatedBackground(false);
        }
    }

    /**
     * Any world other than 0 to 2 maps to snow.
     */
    public String getMapNameForWorld(int world) {
        String theMapName;
        switch (world) {
            case 0:
                theMapName = "canyon";
                break;
            case 1:
                theMapName = "moraine";
                break;
            case 2:
                theMapName = "castle";
                break;
            default:
                theMapName = "snow";
                break;
        }

        return theMapName;
    }

    /**
     * Worlds 0 to 3 have 20, 20, 26 and 28 waves; any other value gives 0.
     */
    public int getWorldWaveCount(int world) {
        int waves = 0;
        if (world == 0) {
            waves = 20;
        } else if (world == 1) {
            waves = 20;
        } else if (world == 2) {
            waves = 26;
        } else if (world == 3) {
            waves = 28;
        }

        return waves;
    }

    /**
     * Sums the wave counts of the worlds before the given one: world 3 gives 20 + 20 + 26 = 66,
     * and world 0 or a negative world gives 0.
     */
    public int getPreviousWavesTotal(int world) {
        int total = 0;
        for (int i = 0; i < world; ++i) {
            total += getWorldWaveCount(i);
        }

        return total;
    }

    public int getWorldLevelBonus(int forWave) {
        return getRemainingWaves(forWave, getWorld());
    }

    public int getWorldAddWave() {
        return getWorldWaveCount(getWorld());
    }

    public int getWorldAddPreviousWaves() {
        return getPreviousWavesTotal(getWorld());
    }

    public void onWorldSelected(int worldID) {
    }

    /**
     * Active while blessingDuration times 60 exceeds the amount GunnarDateUtils reports for unit
     * code 4 since blessingStarted; with the default start of new Date(0) and a duration of 0 it
     * is inactive.
     */
    public boolean isBlessingActive() {
        return (blessingDuration * 60 - elapsedUnits(blessingStarted, 4)) > 0;
    }

    /**
     * Adds blessingDuration times 60 to GunnarDateUtils.getSecondsUntil(blessingStarted) and
     * formats the absolute value as seconds in hh:mm:ss; for example 5025 gives 01:23:45.
     */
    public String getBlessingRemainingTime() {
        long blessingTimeLeft = MathLib.abs((blessingDuration * 60) + GunnarDateUtils.getSecondsUntil(blessingStarted));

        int hours = (int) (blessingTimeLeft / (60 * 60));
        int minutes = (int) ((blessingTimeLeft % (60 * 60)) / 60);
        int seconds = (int) ((blessingTimeLeft) % 60);

        return NSString.formatString("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Returns the time elapsed from the given date until now.
     *
     * @param date compare from this date
     * @param unit unit code understood by GunnarDateUtils.getDurationPart
     * @return elapsed time
     */
    long elapsedUnits(Date date, int unit) {
        return elapsedUnitsBetween(date, new Date(), unit);
    }

    /**
     * Returns the elapsed time between two dates for a given unit.
     *
     * @param date       compare from this date
     * @param otherDate  compare to this date
     * @param calendUnit unit code understood by GunnarDateUtils.getDurationPart
     * @return elapsed time between two dates
     */
    long elapsedUnitsBetween(Date date, Date otherDate, int calendUnit) {
        // The difference is otherDate minus date in milliseconds, so it is negative when otherDate
        // is earlier; converting it to the requested unit is left to
        // GunnarDateUtils.getDurationPart.
        long timeDiff = otherDate.getTime() - date.getTime();
        return GunnarDateUtils.getDurationPart(calendUnit, timeDiff);
    }


    public void onLaunch() {
    }

    public CCLayer getMainParentLayer() {
        return mainParentLayer;
    }

    public void setMainParentLayer(CCLayer mainParentLayer) {
        this.mainParentLayer = mainParentLayer;
    }

    public CCLayer getMainMenuLayer() {
        return mainMenuLayer;
    }

    public void setMainMenuLayer(CCLayer mainMenuLayer) {
        this.mainMenuLayer = mainMenuLayer;
    }

    public GameLayer getMainGameLayer() {
        return mainGameLayer;
    }

    public void setMainGameLayer(GameLayer mainGameLayer) {
        this.mainGameLayer = mainGameLayer;
    }

    public int getActiveSubview() {
        return activeSubview;
    }

    public void setActiveSubview(int activeSubview) {
        this.activeSubview = activeSubview;
    }

    public int getWorld() {
        return world;
    }

    public void setWorld(int world) {
        this.world = world;
    }

    public int getWave() {
        return wave;
    }

    public void setWave(int wave) {
        this.wave = wave;
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public int getCurrentGameScene() {
        return currentGameScene;
    }

    public void setCurrentGameScene(int currentGameScene) {
        this.currentGameScene = currentGameScene;
    }

    public boolean isMapHasAnimatedBackground() {
        return mapHasAnimatedBackground;
    }

    public void setMapHasAnimatedBackground(boolean mapHasAnimatedBackground) {
        this.mapHasAnimatedBackground = mapHasAnimatedBackground;
    }

    public double getCoins() {
        return coins;
    }

    public double getJewels() {
        return jewels;
    }

    /**
     * Every jewel change made through this setter, including addJewels and spendJewels, notifies
     * the listeners.
     */
    public void setJewels(double jewels) {
        this.jewels = jewels;
        firePropertyChange(this, "jewels", jewels, jewels);
    }

    public double getJewelsTransactions() {
        return jewelsTransactions;
    }

    public void setJewelsTransactions(double jewelsTransactions) {
        this.jewelsTransactions = jewelsTransactions;
    }

    /**
     * Every coin change made through this setter, including addCoins and spendCoins, notifies the
     * listeners; direct writes to the field do not.
     */
    public void setCoins(double coins) {
        this.coins = coins;
        firePropertyChange(this, "coins", coins, coins);
    }

    public void addCoins(int amount) {
        setCoins(coins + amount);
    }

    /**
     * Clamps at zero: spending 50 from 30 first sets -20 and fires an event, then sets 0 and fires
     * again.
     */
    public void spendCoins(double coinsAmount) {
        setCoins(coins - coinsAmount);
        if (coins < 0) {
            setCoins(0);
        }
    }

    public void addJewels(int amount) {
        setJewels(jewels + amount);
    }

    /**
     * Unlike spendCoins there is no clamp, so the jewel count can drop below zero.
     */
    public void spendJewels(int jewelsAmount) {
        setJewels(jewels - jewelsAmount);
    }

    public int getUnlockedHeroes() {
        return unlockedHeroes;
    }

    public void setUnlockedHeroes(int unlockedHeroes) {
        this.unlockedHeroes = unlockedHeroes;
    }

    public double getBlessingBonusAmount() {
        return this.blessingBonusAmount;
    }

    public void setBlessingBonusAmount(double blessingBonusAmount) {
        this.blessingBonusAmount = blessingBonusAmount;
    }

    public int getTutorialsShown() {
        return tutorialsShown;
    }

    public void setTutorialsShown(int tutorialsShown) {
        this.tutorialsShown = tutorialsShown;
    }

    /**
     * ORs the flag in, so marking the same flag twice changes nothing.
     */
    public void addTutorialShown(int tutorialFlag) {
        this.tutorialsShown |= tutorialFlag;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getNextDailyReward() {
        return nextDailyReward;
    }

    public void setNextDailyReward(int nextDailyReward) {
        this.nextDailyReward = nextDailyReward;
    }

    /**
     * Draws a new quest of the slot's category, not matching any active quest, and stores it in
     * that slot.
     */
    public void replaceQuest(int slot) {
        activeQuests.set(slot, createRandomQuest(questCategoryFor(slot)));
    }

    public boolean isAdsEnabled() {
        return false;
    }

    /**
     * Adds 86400 to the value GunnarDateUtils.getSecondsUntil returns for dailyRewardStarted.
     */
    public double getDailyRewardRemainingTimeInSeconds() {
        return 86400L + GunnarDateUtils.getSecondsUntil(dailyRewardStarted);
    }

    /**
     * Formats 23, 59 and 59 minus the parts GunnarDateUtils returns for unit codes 2, 1 and 0
     * since dailyRewardStarted.
     */
    public String getDailyRewardRemainingTime() {
        long hours = elapsedUnits(dailyRewardStarted, 2);
        long minutes = elapsedUnits(dailyRewardStarted, 1);
        long seconds = elapsedUnits(dailyRewardStarted, 0);

        return NSString.formatString("%02d:%02d:%02d", (23 - hours), (59 - minutes), (59 - seconds));
    }

    /**
     * Restarts the timer now and advances the reward index, wrapping after 4: 4 becomes 5 and then
     * 0.
     */
    public void resetDailyReward() {
        dailyRewardStarted = new Date();
        setNextDailyReward(getNextDailyReward() + 1);

        if (getNextDailyReward() >= 5) {
            setNextDailyReward(0);
        }
    }

    /**
     * Scans all items for one that passes the shop filters: its type must equal itemCategory
     * unless that is kShowAll or kShowRecommended; a nonzero shopFilterCharacterType must be able
     * to use it under the level filter; with character type 0 and the level filter on, some hero
     * must be able to use it; it must be on sale; and it must beat what the chosen hero wears. The
     * first such item ends the scan.
     */
    public boolean hasAvailableItemFor(int itemCategory) {
        int characterType = shopFilterCharacterType;

        boolean found = false;
        for (EquippableItem item : (ArrayList<EquippableItem>) getItemData().items) {
            if (((item.itemType != itemCategory) && (itemCategory != kShowAll) && (itemCategory != kShowRecommended))
                    || ((characterType != 0) && !item.isAvailableForHero(characterType, getInstance().getShopFilterLevelActive()))) {
                continue;
            }

            if (characterType == 0) {
                boolean isUsableByAnyHero = item.isUsableByAnyHero();
                if (shopFilterLevelActive && !isUsableByAnyHero) {
                    continue;
                }
            }

            if (!getInstance().isItemAvailable(item)) {
                // rare Shop item is not on sale
                continue;
            }

            // Without a hero filter the comparison uses the item's own hero or player one's,
            // through resolveHeroFor.
            int heroType = (characterType > 0) ? characterType : getInstance().resolveHeroFor(item);
            if (getInstance().isBetterForHero(item, heroType)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Rebuilds the list from scratch. Each item gets its own roll of 25 plus 100 times
     * CCRANDOM_0_1; items with rarity of 1 or less and items with equipSlot 1 are always added,
     * and rarer items only when the roll is above ItemData.getRarityChance for their rarity
     * truncated to an int.
     */
    public void reloadRareShop() {
        this.rareShopItems.clear();
        for (EquippableItem item : (ArrayList<EquippableItem>) getItemData().items) {
            float roll = 25.0F + MathLib.CCRANDOM_0_1() * 100.0F;
            // rare items only go on sale when the roll beats their rarity
            if (!(item.rarity <= 1.0F) && !(roll > ItemData.getRarityChance((int) item.rarity)) && item.equipSlot != 1) {
                continue;
            }
            this.rareShopItems.add(Integer.valueOf(item.itemId));
        }
        Date now = new Date();
        Date lastReload = this.lastShopReload;
        // Backdates lastShopReload by the unit-1 part of the time since the previous reload, taken
        // modulo 10, times 60000 milliseconds; a part of 23 leaves 3, so the new value lies 180000
        // ms before now.
        float offset = (float) (GunnarDateUtils.getDurationPart(1, now.getTime() - lastReload.getTime()) % 10L * -60000.0);
        this.lastShopReload = new Date(now.getTime() + (long) offset);
    }

    public void clearPlayerDeviceIds() {
        playerDeviceIds.clear();
    }

	/* Android stuff */

    public boolean isCoop() {
        return coop;
    }

    public void setCoop(boolean coop) {
        this.coop = coop;
    }

    public float getiPadScaleFactor() {
        return iPadScaleFactor;
    }

    public void setiPadScaleFactor(float iPadScaleFactor) {
        this.iPadScaleFactor = iPadScaleFactor;
    }

    public void setScaleForDevice(float scaleForDevice) {
        this.scaleForDevice = scaleForDevice;
    }

    public boolean isIPad() {
        return iPad;
    }

    public void setiPad(boolean iPad) {
        this.iPad = iPad;
    }

    public void setTargetPlatform(int targetPlatform) {
        this.targetPlatform = targetPlatform;
    }

    public String getHdSuffix() {
        return hdSuffix;
    }

    public void setHdSuffix(String hdSuffix) {
        this.hdSuffix = hdSuffix;
    }

    public String getiPadSuffix() {
        return iPadSuffix;
    }

    public void setiPadSuffix(String iPadSuffix) {
        this.iPadSuffix = iPadSuffix;
    }

    public boolean isRestoringIngameScene() {
        return restoringIngameScene;
    }

    public void setRestoringIngameScene(boolean restoringIngameScene) {
        this.restoringIngameScene = restoringIngameScene;
    }

    public Date getTapjoyPopupShownDate() {
        return tapjoyPopupShownDate;
    }

    public void setTapjoyPopupShownDate(Date tapjoyPopupShownDate) {
        this.tapjoyPopupShownDate = tapjoyPopupShownDate;
    }

    public boolean getTapjoyIsReachable() {
        return tapjoyIsReachable;
    }

    public void setTapjoyIsReachable(boolean tapjoyIsReachable) {
        this.tapjoyIsReachable = tapjoyIsReachable;
    }

    public int getShopFilterItemType() {
        return shopFilterItemType;
    }

    public void setShopFilterItemType(int shopFilterItemType) {
        this.shopFilterItemType = shopFilterItemType;
    }

    public Date getLastShopReload() {
        return lastShopReload;
    }

    public void setLastShopReload(Date lastShopReload) {
        this.lastShopReload = lastShopReload;
    }

    /**
     * rareShop is a separate list from rareShopItems; no method here fills it, and storeGameState
     * does not save it.
     */
    public ArrayList getRareShop() {
        return rareShop;
    }

    public void setRareShop(ArrayList rareShop) {
        this.rareShop = rareShop;
    }

    public int getShopFilterCharacterType() {
        return shopFilterCharacterType;
    }

    public void setShopFilterCharacterType(int shopFilterCharacterType) {
        this.shopFilterCharacterType = shopFilterCharacterType;
    }

    public boolean getShopFilterLevelActive() {
        return shopFilterLevelActive;
    }

    public void setShopFilterLevelActive(boolean shopFilterLevelActive) {
        this.shopFilterLevelActive = shopFilterLevelActive;
    }

    public ArrayList getActiveQuests() {
        return activeQuests;
    }

    public void setActiveQuests(ArrayList activeQuests) {
        this.activeQuests = activeQuests;
    }

    public ArrayList getAccomplishedQuests() {
        return accomplishedQuests;
    }

    public void setAccomplishedQuests(ArrayList accomplishedQuests) {
        this.accomplishedQuests = accomplishedQuests;
    }

    public ArrayList getPlayerSelectedHeroes() {
        return playerSelectedHeroes;
    }

    public void setPlayerSelectedHeroes(ArrayList playerSelectedHeroes) {
        this.playerSelectedHeroes = playerSelectedHeroes;
    }

    /**
     * Returns the live slot list rather than a copy; code writing to it must keep the -1 empty
     * marker that getFreeBagSlot and addItemToBag rely on.
     */
    public ArrayList getOwnedItems() {
        return ownedItems;
    }

    public void setOwnedItems(ArrayList ownedItems) {
        this.ownedItems = ownedItems;
    }

    public Stats getStats() {
        return stats;
    }

    public void setStats(Stats stats) {
        this.stats = stats;
    }

    public int getSocialActionsTaken() {
        return socialActionsTaken;
    }

    public void setSocialActionsTaken(int socialActionsTaken) {
        this.socialActionsTaken = socialActionsTaken;
    }

    public int getTapjoyPopupUserRating() {
        return tapjoyPopupUserRating;
    }

    public void setTapjoyPopupUserRating(int tapjoyPopupUserRating) {
        this.tapjoyPopupUserRating = tapjoyPopupUserRating;
    }

    public ArrayList getHeroConsistentStats() {
        return heroConsistentStats;
    }

    public void setHeroConsistentStats(ArrayList heroConsistentStats) {
        this.heroConsistentStats = heroConsistentStats;
    }

    public Map getSettings() {
        return settings;
    }

    public void setSettings(Map settings) {
        this.settings = settings;
    }

    public Date getBlessingStarted() {
        return blessingStarted;
    }

    public void setBlessingStarted(Date blessingStarted) {
        this.blessingStarted = blessingStarted;
    }

    public int getBlessingDuration() {
        return blessingDuration;
    }

    public void setBlessingDuration(int blessingDuration) {
        this.blessingDuration = blessingDuration;
    }

    public ArrayList getAnnouncementQueue() {
        return announcementQueue;
    }

    public void setAnnouncementQueue(ArrayList announcementQueue) {
        this.announcementQueue = announcementQueue;
    }

    public ArrayList getOverflowItems() {
        return overflowItems;
    }

    public void setOverflowItems(ArrayList overflowItems) {
        this.overflowItems = overflowItems;
    }
}
