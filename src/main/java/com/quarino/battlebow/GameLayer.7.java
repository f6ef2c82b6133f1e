package com.quarino.battlebow;

import com.badlogic.gdx.math.MathUtils;
import com.quarino.battlebow.ads.FlurryWrapper;
import com.quarino.battlebow.entity.AlphaSprite;
import com.quarino.battlebow.entity.AlphaSpriteBatchNode;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.hudelements.XPHudElement;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.items.ItemData;
import com.quarino.battlebow.labels.AnnounceLabel;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.utils.GunnarShareUtils;
import java.util.ArrayList;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.interval.CCTintTo;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

/**
 * Per-player HUD lists (floatingTexts, actionBarFills, ammoIcons, xpHudElements, effects3) are
 * indexed by player index, so their order must match players.
 */
public class GameLayer extends CCColorLayer implements MenuConfirmProtocol {
    protected AlphaSpriteBatchNode aimpointBatch;
    protected int countdown;
    protected boolean gameOver;
    protected boolean paused;
    protected Player player2;
    protected boolean runeActive;
    protected ArrayList players;
    protected ArrayList ammoIcons;
    protected boolean deathShared;
    protected CCLayer overlayLayer;
    protected boolean gameStarted;
    public boolean coopEnabled = false;
    protected int groundHeight;
    protected ArrayList enemies;
    protected int comboCount;
    protected float uiScale;
    protected ArrayList projectiles;
    protected ArrayList effects;
    protected ArrayList effects2;
    protected CCLayer uiLayer;
    protected ArrayList backgroundNodes;
    protected CCColorLayer backgroundLayer;
    protected ArrayList actionBarFills;
    protected CCSprite backgroundSprite;
    protected ArrayList xpHudElements;
    protected GameState gameState;
    protected ArrayList floatingTexts;
    protected CCBitmapFontAtlas hintLabel;
    protected Player player;
    public static final ccColor3B DEFAULT_COLOR = new ccColor3B(200, 0, 55);
    protected ArrayList effects3;
    public static final GameLayer$WeaponTypes[] weaponTypes = GameLayer$WeaponTypes.values();

    /**
     * Raises player i by at most one level per call. At level 60 or above, XP is zeroed instead of
     * gaining a level.
     */
    public void levelUp(int i) {
        Player p = (Player)this.players.get(i);
        HeroStat heroStat = GameState.getInstance().getHeroStat(i);
        if (heroStat.lvl < 60) {
            // xp needed to reach the next level
            float xpForLevel = (1000.0F * GunnarExtensions.calcMinScale((float)heroStat.lvl));
            // The comparison is strict, so XP exactly equal to the threshold does not level up.
            if (heroStat.xp > xpForLevel) {
                // Any excess XP carries over. For example, a threshold of 1500 with 1800 XP gives
                // the next level and leaves 300.
                heroStat.xp += 0 - xpForLevel;
                heroStat.lvl += 1;
                GameState.getInstance().getStats().levelGains += 1;
                if (heroStat.lvl == 10) {
                    FlurryWrapper.logEvent("Game_LevelUp_10");
                }
                int i2=0;
                // Unlocks are refreshed for every player, not only the one levelling, because a
                // shared hero type may unlock for both.
                for(int size = this.players.size(); i2 < size; i2++) {
                    Player player = (Player)this.players.get(i2);
                    HeroStat heroStat2 = GameState.getInstance().getHeroStat(i2);
                    boolean ammoUnlocked = heroStat2.updateUnlockedAmmo();
                    player.updateInventory();
                    if (ammoUnlocked) {
                        // On a new unlock the weapon button is pressed once. It is pressed a
                        // second time only if the gun still isn't the newest unlocked ammo's
                        // weapon, which is ordinal unlockedAmmo-1.
                        onWeaponButtonPressed(i2);
                        int currentUnlockedAmmo = heroStat2.unlockedAmmo;
                        if (GameState.weaponOrdinal(player.getHeroType(), currentUnlockedAmmo-1) != player.gun.weaponType) {
                            onWeaponButtonPressed(i2);
                        }
                    }
                }
                updateAmmoUnlocks();
                showLevelUpEffect(heroStat, p);
                if (this.players.size() > 1) {
                    // A shared hero type means both players gain the level, so the effect also
                    // plays on the partner.
                    if (this.player.getHeroType() == player2.getHeroType()) {
                        showLevelUpEffect(heroStat, i == 0 ? (Player)this.players.get(1) : (Player)this.players.get(0));
                    }
                }
                XPHudElement xpHudElement = (XPHudElement)this.xpHudElements.get(i);
                // Zeroing both values resets the bar until the scheduled updateXPBars refills it
                // 2.1 seconds later.
                xpHudElement.currentXp = 0;
                xpHudElement.maxXp = 0;
                if (this.players.size()>1) {
                    if (this.player.getHeroType() == player2.getHeroType()) {
                        XPHudElement xpO = (XPHudElement)this.xpHudElements.get(1);
                        xpO.currentXp = 0;
                        xpO.maxXp = 0;
                    }
                }
                schedule("updateXPBars",2.1f);
            }
        } else {
            heroStat.xp = 0;
        }
    }

    /**
     * Replaces each player's aimpoint list with 15 new sprites. Vertex z 800 keeps them behind the
     * HUD, which sits at 900 and above.
     */
    public void createAimpoints() {
        AlphaSprite alphaSprite;
        int j;
        for(Player p : (ArrayList<Player>) this.players) {
            p.setAimpoints(new ArrayList(15));
            for (j = 0; j < 15; j++) {
                alphaSprite = AlphaSprite.createFromFile("aimpoint.png");
                p.getAimpoints().add(alphaSprite);
                this.aimpointBatch.addChild(alphaSprite);
                alphaSprite.setVertexZ(800.0f);
                alphaSprite.setScale(0.5f * GameState.getInstance().getScaleForDevice());
                alphaSprite.setColor(GunnarExtensions.colorCream);
            }
        }

    }

    /**
     * floatingTexts holds the lifebar fills, so this flashes player i's life bar red and fades it
     * back to DEFAULT_COLOR over 0.5 seconds.
     */
    public void flashDamage(int i) {
        CCSprite hudSprite = (CCSprite)this.floatingTexts.get(i);
        hudSprite.setColor(ccColor3B.ccc3(255, 100, 100));
        hudSprite.runAction(CCTintTo.action(0.5f, ccColor3B.ccc3(DEFAULT_COLOR.r, DEFAULT_COLOR.g, DEFAULT_COLOR.b)));
    }

    public void finishedXPBarAnimation(float f) {
        int i = 0;
        // Unscheduling first makes this run once per scheduling.
        unschedule("finishedXPBarAnimation");
        // The overlay holds the XP bars built in buildHud.
        this.overlayLayer.setVisible(false);
        int size = this.players.size();

        while(true) {
            if (i < size) {
                // players sharing a hero type share one level-up
                if(this.players.size()==1) {
                    levelUp(i);
                } else if (i == 0 || !(player.getHeroType() == player2.getHeroType())) {
                    levelUp(i);
                }
                i++;
                continue;
            }
            break;
        }

    }

    /**
     * The life bar shrinks vertically with the health fraction. For example, 50 of 100 health with
     * uiScale 0.5 gives scaleY 0.5 * 0.465 = 0.2325.
     */
    public void updateHud() {
        int i = 0;
        for(int size = this.players.size(); i < size; i++) {
            CCSprite hudSprite = (CCSprite)this.floatingTexts.get(i);
            Player p1 = (Player)this.players.get(i);
            // The float cast makes this a float division, so partial health is not truncated.
            hudSprite.setScaleY((((float)p1.health)/p1.getMaxHealth()) * (0.93f * this.uiScale));
        }
        int currentKills = 0;
        // player2 is null outside coop, so only player one's kills count there. The label shows
        // the combined total.
        if(this.player2!=null) {
            currentKills += this.player2.getKills();
        }
        this.hintLabel.setString(CCFormatter.format("%d", new Object[]{Integer.valueOf(currentKills += this.player.getKills())}));
        updateRageRunes();
    }

    public void hideBar(int i) {
        if(!((Player)this.players.get(i)).gun.depleted) {
            CCSprite hudSprite = (CCSprite)this.actionBarFills.get(i);
            hudSprite.setScaleX(0.0f);
        }
    }

    /**
     * Every counter here (countdown, rage timers, timeMapPlayed) moves by one per call, not by
     * elapsed time.
     */
    public void gameLogic(float f) {

        if(this.gameStarted) {
            if(countLivingEnemies()==0) {
                advanceWave();
            }
        }

        if (this.gameOver) {
            // Setting the scene to 0 below makes this block run only once per game over.
            // deathShared separately keeps the share call to one.
            if (this.gameState.getCurrentGameScene()!=0) {
                if (!this.deathShared) {
                    GunnarShareUtils.onGameOver();
                    this.deathShared = true;
                }

                AnnounceLabel announceLabel = AnnounceLabel.createWithOffset("YOU ARE DEAD", "GentiumGunnarShadow30.fnt", GunnarExtensions.colorRed, CGPoint.ccp(0.0f, 0.0f), 1.0f, 15.0f);
                addChild(announceLabel, 3000);
                this.gameState.setCurrentGameScene(0);
                CCAction action = CCTintTo.action(3.0f, ccColor3B.ccc3(GunnarExtensions.colorBlush.r, GunnarExtensions.colorBlush.g, GunnarExtensions.colorBlush.b));
                // The tag lets this tint action be found by tag later. backgroundNodes must hold
                // at least two nodes.
                action.setTag(12);
                ((CCNode)this.backgroundNodes.get(1)).runAction(action);
                schedule("createContinueLabel",1.5f);
            }
        } else if (GameState.getInstance().isCoop()) {
            // The coop countdown only ticks while the game is not over.
            if(this.countdown>0) {
                this.countdown -= 1;
                updateCountdownLabel();
            }
        }

        for(Player p : (ArrayList<Player>) this.players) {
            if(p.getRageTimer()>0) {
                p.setRageTimer(p.getRageTimer()-1);
                // A timer that just reached zero clears that player's aimpoints and refreshes the
                // runes once.
                if(p.getRageTimer()==0) {
                    clearAimpointList(p.playerIndex);
                    updateRageRunes();
                }
            }
        }
        // While the blessing lasts, this flag alternates between ticks. "RUNE ENDED" shows only on
        // a tick that finds the flag set and the blessing over.
        if(this.runeActive) {
            this.runeActive = false;
            if(!GameState.getInstance().isBlessingActive()) {
                addChild(AnnounceLabel.create("RUNE ENDED", "GentiumGunnarShadow30.fnt", GunnarExtensions.colorLime), 3000);
            }
        } else {
            if(GameState.getInstance().isBlessingActive()) {
                this.runeActive = true;
            }
        }

        updateWind();
        GameState.getInstance().getStats().timeMapPlayed += 1;

    }

    public ArrayList getEnemies() {
        return this.enemies;
    }

    public float getGroundHeight() {
        return (float)this.groundHeight;
    }

    public Player getPlayer() {
        return this.player;
    }

    public Player getPlayer2() {
        return player2;
    }

    public int getPlayerEnemyWall() {
        return this.comboCount;
    }

    public ArrayList getPlayers() {
        return this.players;
    }

    /**
     * Makes up to 20 draws. If none passes, the last looked-up item is returned, which may be null
     * or one that failed the filters.
     */
    public EquippableItem getRandomItem() {
        EquippableItem equippableItem = null;
        for(int i = 0; i < 20; i++) {
            // MathUtils.random(int) is inclusive, so ids range from 0 to items.size()-1.
            int rIt = MathUtils.random(GameState.getInstance().getItemData().items.size()-1);
            equippableItem = GameState.getInstance().getItemData().findItemById(rIt);
            if(equippableItem!=null) {
                // An item qualifies while its required level is at most 10 above the tier count
                // for the current wave.
                if (equippableItem.requiredLevel - 10 <= GunnarExtensions.computeTierCount(GameState.getInstance().getWave())) {
                    if(equippableItem.equipSlot!=1) {
                        // The roll is 0 to 100 and must not exceed the rarity's percent. A percent
                        // of 25 passes about a quarter of the time.
                        float zRarity = MathLib.CCRANDOM_0_1() * 100.0f;
                        // right after a world was added only rare items qualify, otherwise roll against the rarity
                        if (!(GameState.getInstance().getWave()-1 == GameState.getInstance().getWorldAddWave() ? equippableItem.rarity >= 2 : zRarity > ItemData.getProbabilityPercent((int) equippableItem.rarity))) {
                            continue;
                        }
                        return equippableItem;
                    } else {
                        continue;
                    }
                }
            }
        }
        return equippableItem;
    }

    /**
     * Any wave not listed keeps type 6, in every world.
     */
    protected int pickEnemyType(int wavecount) {
        int i = 6;
        if(GameState.getInstance().getWorld()==3) {
            switch(wavecount) {
                case 1:
                    i = 6+MathLib.round(MathLib.CCRANDOM_0_1() * 1.0f);
                    break;
                case 2:
                    i=7;
                    break;
                case 3:
                case 5:
                case 6:
                    i=6+MathLib.round(MathLib.CCRANDOM_0_1() * 1.0f);
                    break;
                default:

            }
        } else {
            switch(wavecount) {
                case 0:
                    i=1;
                    break;
                case 1:
                    i = 1+MathLib.round(MathLib.CCRANDOM_0_1() * 1.0f);
                    break;
                case 2:
                    i=2;
                    break;
                case 3:
                    i=2+MathLib.round(MathLib.CCRANDOM_0_1() * 1.0f);
                    break;
                case 4:
                    i=3;
                    break;
                case 5:
                    i = MathLib.CCRANDOM_0_1() < 0.5f ? 1 : 3;
                    break;
                case 6:
                    // Rounding rand*2 gives 1 at about 25%, 2 at about 50% and 3 at about 25%.
                    i = 1+MathLib.round(MathLib.CCRANDOM_0_1() * 2.0f);
                    break;
                default:
                    break;

            }
        }
        if (isBossWave()) {
            // On a boss wave the boss type replaces the pick about 34% of the time, and always on
            // wave 4. The boss type is 8 in world 3 and 4 elsewhere.
            return (MathLib.CCRANDOM_0_1() > 0.66f || GameState.getInstance().getWave() == 4) ? GameState.getInstance().getWorld()==3 ? 8 : 4 : i;
        }
        return i;
    }

    public void buildHud() {
        // Clearing first keeps a rebuild from appending a second set of per-player elements.
        this.floatingTexts.clear();
        this.actionBarFills.clear();
        this.ammoIcons.clear();
        this.xpHudElements.clear();
        CGSize s = CCDirector.sharedDirector().winSize();
        float scale = (GameState.getInstance().isCoop() ? 0.8f : 1.0f);
        // For example, device scale 2 in coop gives 0.5 * 2 * 0.8 = 0.8.
        this.uiScale = 0.5f * GameState.getInstance().getScaleForDevice() * scale;
        this.uiLayer = CCLayer.node();
        this.uiLayer.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
        addChild(this.uiLayer, 3000);
        // This sprite stays hidden, but its width offsets player one's action bar, so it must
        // exist before the loop.
        this.backgroundSprite = CCSprite.sprite("HUD/button_pause.png");
        this.backgroundSprite.setPosition(CGPoint.ccp(0.0f, 0.0f));
        this.backgroundSprite.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
        this.backgroundSprite.setScale(0.5f * GameState.getInstance().getScaleForDevice());
        this.backgroundSprite.setVisible(false);
        this.uiLayer.addChild(this.backgroundSprite, 100);
        this.backgroundSprite.setVertexZ(900.0f);
        this.overlayLayer = CCLayer.node();
        this.overlayLayer.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
        this.overlayLayer.setPosition(CGPoint.ccp(0.0f, 0.0f));
        this.uiLayer.addChild(this.overlayLayer, 100);
        this.overlayLayer.setVisible(false);
        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("HUD/rage_runes.plist");
        // The capacity of 12 covers 6 runes for each of up to two players.
        AlphaSpriteBatchNode ragerune_batch = AlphaSpriteBatchNode.createFromFileWithCapacity("HUD/rage_runes.png", 12);
        this.uiLayer.addChild(ragerune_batch, 2500);
        int playerSlots = GameState.getInstance().isCoop() ? 2 : 1;
        for(int i = 0; i < playerSlots; i++) {
            CCSprite floatingTex = AlphaSprite.createFromFile("HUD/lifebar_background.png");
            floatingTex.setScale(this.uiScale);
            // Player one's elements anchor to the left edge and player two's mirror them on the
            // right.
            if(i==0) {
                floatingTex.setPosition(CGPoint.ccp(((floatingTex.getContentSize().width * floatingTex.getScaleX())/2.0f), 60.0f * GameState.getInstance().getScaleForDevice()));
            } else {
                floatingTex.setPosition(CGPoint.ccp(s.width - ((floatingTex.getContentSize().width * floatingTex.getScaleX())/2.0f), 60.0f * GameState.getInstance().getScaleForDevice()));
            }
            floatingTex.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
            this.uiLayer.addChild(floatingTex, 0);
            floatingTex.setVertexZ(900.0f);
            CCSprite lifebarFill = AlphaSprite.createFromFile("HUD/lifebar_fill.png");
            lifebarFill.setScaleX(this.uiScale);
                lifebarFill.setScaleY(1.0f * this.uiScale);

            lifebarFill.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
            lifebarFill.setPosition(CGPoint.ccp(floatingTex.getPosition().x, floatingTex.getPosition().y + (40.0f * this.uiScale)));
            lifebarFill.setColor(DEFAULT_COLOR);
            this.uiLayer.addChild(lifebarFill, 1);
            lifebarFill.setVertexZ(901.0f);
            CCSprite lifebarFrame = CCSprite.sprite("HUD/lifebar_frame.png");
            lifebarFrame.setPosition(floatingTex.getPosition());
            lifebarFrame.setAnchorPoint(lifebarFill.getAnchorPoint());
            lifebarFrame.setScale(this.uiScale);
            this.uiLayer.addChild(lifebarFrame, 2);
            lifebarFrame.setVertexZ(902.0f);
            CCSprite actionBarFill = AlphaSprite.createFromFile("HUD/actionbar_fill.png");
            actionBarFill.setScaleX(1.0f * this.uiScale);
            actionBarFill.setScaleY(this.uiScale);
            actionBarFill.setAnchorPoint(CGPoint.ccp(0.0f, 0.5f));
            if(i==0) {
                // Both branches use the same height: device scale * 0.7 * 60 / 2.
                actionBarFill.setPosition(CGPoint.ccp(floatingTex.getPosition().x + backgroundSprite.getContentSize().width * backgroundSprite.getScaleX(), GameState.getInstance().getScaleForDevice() * 0.7f * 60.0f / 2.0f));
            } else {
                actionBarFill.setPosition(CGPoint.ccp(floatingTex.getPosition().x - (actionBarFill.getContentSize().width * actionBarFill.getScaleX()), GameState.getInstance().getScaleForDevice() * 0.7f * 60.0f / 2.0f));
            }
            this.uiLayer.addChild(actionBarFill, 1);
            actionBarFill.setVertexZ(901.0f);
            AlphaSprite actionBarFrame = AlphaSprite.createFromFile("HUD/actionbar_frame.png");
            actionBarFrame.setScaleX(1.0f * this.uiScale);
            actionBarFrame.setScaleY(this.uiScale);
            actionBarFrame.setAnchorPoint(CGPoint.ccp(0.0f, 0.5f));
            actionBarFrame.setPosition(CGPoint.ccpAdd(actionBarFill.getPosition(), CGPoint.ccp((-20.5f * GameState.getInstance().getScaleForDevice()) * scale, (2.5f * GameState.getInstance().getScaleForDevice()) * scale)));
            this.uiLayer.addChild(actionBarFrame, 2, 7);
            actionBarFrame.setVertexZ(903.0f);
            CCSprite hudSprite2 = CCSprite.sprite("HUD/button_switchweapon.png");
            hudSprite2.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
            hudSprite2.setScale(0.5f * GameState.getInstance().getScaleForDevice());
            if(i==0) {
                hudSprite2.setPosition(CGPoint.ccp(5.0f, lifebarFrame.getPosition().y + ((lifebarFrame.getContentSize().height * lifebarFrame.getScaleY()) + (5.0f))));
            }else {
                hudSprite2.setPosition(CGPoint.ccp(s.width - (5.0f) - (hudSprite2.getContentSize().width * hudSprite2.getScaleX()), lifebarFrame.getPosition().y + ((lifebarFrame.getContentSize().height * lifebarFrame.getScaleY()) + (5.0f))));
            }
            this.uiLayer.addChild(hudSprite2, 100);
            hudSprite2.setVertexZ(900.0f);
            CCSprite xpBarFill = AlphaSprite.createFromFile("HUD/xpbar_fill.png");
            xpBarFill.setScale(this.uiScale);
            xpBarFill.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
            if(i==0) {
                if(playerSlots==1) {
                    xpBarFill.setPosition(CGPoint.ccp(s.width * 0.5f, 180.0f * GameState.getInstance().getScaleForDevice()));
                } else {
                    xpBarFill.setPosition(CGPoint.ccp(s.width * 0.25f, 180.0f * GameState.getInstance().getScaleForDevice()));
                }
            } else {
                xpBarFill.setPosition(CGPoint.ccp(s.width * 0.75f, 180.0f * GameState.getInstance().getScaleForDevice()));
            }
            // center the xp bar on its anchor position
            xpBarFill.setPosition(CGPoint.ccp(xpBarFill.getPosition().x - ((xpBarFill.getContentSize().width * xpBarFill.getScaleX()) * 0.5f), xpBarFill.getPosition().y));
            this.overlayLayer.addChild(xpBarFill, 2);
            xpBarFill.setVertexZ(901.0f);
            // Halving scaleX comes after positioning. The preview and frame copy the unhalved
            // scaleY, so they keep full width.
            xpBarFill.setScaleX(xpBarFill.getScaleX() * 0.5f);
            CCSprite xpbarFillPreview = AlphaSprite.createFromFile("HUD/xpbar_fillpreview.png");
            xpbarFillPreview.setScale(xpBarFill.getScaleY());
            xpbarFillPreview.setAnchorPoint(xpBarFill.getAnchorPoint());
            xpbarFillPreview.setPosition(xpBarFill.getPosition());
            this.overlayLayer.addChild(xpbarFillPreview, 1);
            xpbarFillPreview.setVertexZ(900.0f);
            xpbarFillPreview.setOpacity(164);
            CCSprite xpFrame = AlphaSprite.createFromFile("HUD/xpbar_background.png");
            xpFrame.setScale(xpBarFill.getScaleY());
            xpFrame.setAnchorPoint(xpBarFill.getAnchorPoint());
            // The frame sits 4 scaled units left of the fill so it surrounds it.
            xpFrame.setPosition(CGPoint.ccp(xpBarFill.getPosition().x - (4.0f * xpFrame.getScale()), xpBarFill.getPosition().y));
            this.overlayLayer.addChild(xpFrame, 0);
            xpFrame.setVertexZ(899.0f);
            CCBitmapFontAtlas xpLabel = CCBitmapFontAtlas.bitmapFontAtlas("+30", "GentiumGunnar19.fnt");
            xpLabel.setPosition(CGPoint.ccp(xpBarFill.getPosition().x, xpBarFill.getPosition().y - (3.0f * GameState.getInstance().getScaleForDevice())));
            xpLabel.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
            xpLabel.setScale(MathLib.min(1.0f, 0.7f * GameState.getInstance().getScaleForDevice()));
            this.overlayLayer.addChild(xpLabel, 3);
            xpLabel.setVertexZ(900.0f);
            XPHudElement xpHudElement = XPHudElement.create();
            xpHudElement.items.add(xpBarFill);
            xpHudElement.items.add(xpbarFillPreview);
            xpHudElement.items.add(xpFrame);
            xpHudElement.items.add(xpLabel);
            // rage runes lined up next to the action bar frame
            for (int i2 = 0; i2 < 6; i2++) {
                CCSprite rageTorch = AlphaSprite.createFromFrame("rage_rune.png", true);
                rageTorch.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
                rageTorch.setScale(0.4f * GameState.getInstance().getScaleForDevice());
                // Runes start 2 rune widths past the frame, spaced 1.2 widths apart. For width w,
                // rune 0 sits at 2.4w and rune 1 at 3.6w.
                rageTorch.setPosition(CGPoint.ccp(actionBarFrame.getPosition().x + (i2 + 2) * 1.2f * rageTorch.getContentSize().width * rageTorch.getScaleX(), (actionBarFrame.getPosition().y - ((actionBarFrame.getContentSize().height * actionBarFrame.getScaleY()) * 0.17f)) - (rageTorch.getContentSize().height * rageTorch.getScaleY())));
                ragerune_batch.addChild(rageTorch, 1);
                rageTorch.setVertexZ(900.0f);
                ((ArrayList) this.effects3.get(i)).add(rageTorch);
            }
            // updateHud and flashDamage read the life bar fills from floatingTexts by player
            // index.
            this.floatingTexts.add(lifebarFill);
            this.actionBarFills.add(actionBarFill);
            this.ammoIcons.add(hudSprite2);
            this.xpHudElements.add(xpHudElement);

        }

        this.backgroundLayer = CCColorLayer.node(new ccColor4B(0, 0, 0, 0));
        // This is a fully transparent, hidden layer above everything else at z 5000.
        addChild(this.backgroundLayer, 5000, 0);
        this.backgroundLayer.setVisible(false);
        this.backgroundLayer.setVertexZ(990.0f);
        // hintLabel shows the kill count, set by updateHud. It is bottom-right in solo and
        // centered in coop.
        this.hintLabel = CCBitmapFontAtlas.bitmapFontAtlas("0", "GentiumGunnarShadow30.fnt");
        this.hintLabel.setPosition(CGPoint.ccp(s.width, 3.0f * GameState.getInstance().getScaleForDevice()));
        this.hintLabel.setAnchorPoint(CGPoint.ccp(1.0f, 0.0f));
        this.hintLabel.setScale(0.6f * GameState.getInstance().getScaleForDevice());
        this.hintLabel.setColor(GunnarExtensions.colorYellow);
        this.hintLabel.setOpacity(164);
        this.uiLayer.addChild(this.hintLabel, 100);
        this.hintLabel.setVertexZ(900.0f);
        if (GameState.getInstance().isCoop()) {
            this.hintLabel.setPosition(CGPoint.ccp(s.width / 2.0f, this.hintLabel.getPosition().y));
        }
    }

    public void markFinished() {
        this.coopEnabled = true;
    }
}
