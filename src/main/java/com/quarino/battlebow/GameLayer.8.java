package com.quarino.battlebow;

import com.quarino.battlebow.entity.AlphaSpriteBatchNode;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.hudelements.HudNode;
import com.quarino.battlebow.loadout.LoadoutLayer;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.TreasureLayer;
import java.util.ArrayList;
import java.util.Date;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.particlesystem.CCParticleSystem;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class GameLayer extends CCColorLayer implements MenuConfirmProtocol {

    protected ArrayList players, enemies, effects;

    protected ArrayList actionBarFills, ammoIcons, ammoSprites, effects3, hudNodes, snowSystems;

    protected float uiScale;

    protected CGPoint wind, lastPoint;

    private static final String logTag = GameLayer.class.getSimpleName();

    protected String currentLevelKey;

    public static final WeaponTypes[] weaponTypes = WeaponTypes.values();

    protected CCBitmapFontAtlas hintLabel, countdownLabel;
    protected int bossCount;
    protected boolean fixedAim;
    protected boolean displayDamageNumbers;

    protected Player player1, player2;

    protected CCSprite backgroundSprite;
    protected GameState gameState;
    protected CCLayer uiLayer;
    protected CCColorLayer backgroundLayer;
    protected boolean gameStarted;

    public void addAmmoDisplay(int index) {

        CGPoint plateOffsetSource = CGPoint.ccpMult(CGPoint.ccp(5.0f, 5.0f), GameState.getInstance().getContentScale());

        clearTrailList(index);
        ((HudNode) hudNodes.get(index)).value = 1.0f;

        CCSprite uiBar = (CCSprite) ammoIcons.get(index);
        Player p = (Player) players.get(index);

        // horrible positioning code
        CCSprite plate = CCSprite.sprite("Shop/ammo_plate.png");
        plate.setScale(GameState.getInstance().getSpriteScale() * 0.6f);
        plate.setAnchorPoint(CGPoint.ccp(0, 0));
        CGPoint offSet = CGPoint.ccp(0, 0);
        if (index == 0) {
            offSet = CGPoint.ccp(0, 0);
        } else {
            // The second player's plate is right-aligned with its bar. With a plate 120 wide and a
            // bar 200 wide, the offset is 80, so the right edges line up.
            offSet = CGPoint.ccp(-1.0f * plate.contentSize().width * plate.scaleX() + uiBar.contentSize().width * uiBar.scaleX(), 0);
        }
        // The plate sits the bar's scaled height plus a 5-point (content-scaled) gap above the
        // bar's position. Only the y part of plateOffsetSource is used.
        plate.setPosition(CGPoint.ccp(uiBar.getPosition().x + offSet.x, uiBar.getPosition().y + plateOffsetSource.y + uiBar.contentSize().height * uiBar.scaleY() + offSet.y));
        uiLayer.addChild(plate, 100);
        plate.setVertexZ(900);
        ((ArrayList) ammoSprites.get(index)).add(plate);

        CCSprite gunTexture = CCSprite.sprite(NSString.formatString("%s.png", GameState.getWeaponImageName(p.gun.weaponId)));
        gunTexture.setScale(GameState.getInstance().getSpriteScale() * 1.0f);
        gunTexture.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
        gunTexture.setRotation(90);
        gunTexture.setPosition(CGPoint.ccp(plate.getPosition().x + plate.contentSize().width * plate.scaleX() * 0.5f, plate.getPosition().y + plate.contentSize().height * plate.scaleY() * 0.5f));
        uiLayer.addChild(gunTexture, 101);
        gunTexture.setVertexZ(901);
        ((ArrayList) ammoSprites.get(index)).add(gunTexture);
    }

    public int countLivingEnemies() {
        int sum = 0;
        // An empty list gives 0.
        for (Enemy e : (ArrayList<Enemy>) enemies) {
            if (e.getEnemyState() != 11) {
                sum += 1;
            }
        }
        return sum;
    }

    public void updateRageRunes() {
        Player p;
        for (int i = 0; i < players.size(); i++) {
            p = (Player) players.get(i);
            ArrayList runes = (ArrayList) effects3.get(i);
            for (CCSprite sp : (ArrayList<CCSprite>) runes) {
                // Runes count from 1, and rune n lights at n/6 of full rage. For example, rune 3
                // lights at 50. An active rage timer lights all of them. indexOf finds the first
                // match, so each sprite must appear only once.
                int index = runes.indexOf(sp) + 1;
                if (p.getRageTimer() > 0 || p.getRage() >= index / 6.0f * 100.0f) {
                    sp.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("rage_rune.png"));
                } else {
                    sp.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("rage_rune_inactive.png"));
                }
                if (p.getRageTimer() > 0) {
                    sp.setColor(GunnarExtensions.colorRed);
                } else {
                    sp.setColor(GunnarExtensions.colorWhite);
                }
            }
        }
    }

    /**
     * Occurs when the player survives a wave and enters the next.
     */
    public void advanceWave() {

        this.gameStarted = false;
        this.bossCount = 0;

        // The wave is bumped first, so from here on wave - 1 is the wave that was just survived.
        // rollDiceForLoot depends on this when it compares against getWorldAddWave.
        GameState.getInstance().setWave(GameState.getInstance().getWave() + 1);

        if (GameState.getInstance().getWave() == 5) {
            ccMacros.CCLOG(GameLayer.logTag, "Tapjoy - actionComplete: reached wave 5");
        }

        for (Player p : (ArrayList<Player>) players) {
            GameState.getInstance().advanceQuests(1, -1, -1, p.getHeroType());

            // Only living players move roundxp into xp and reset it. A dead player's roundxp is
            // left untouched.
            if (p.health > 0) {
                // add the xp earned for this wave (dead players don't)
                HeroStat stats = GameState.getInstance().getHeroStat(p.playerIndex);
                stats.xp += stats.roundxp;
                stats.roundxp = 0;
            }
        }

        GameState.getInstance().getStats().mapWaves += 1;
        if ((GameState.getInstance().getWave() - 1) == GameState.getInstance().getWorldAddWave()) {
            GameState.getInstance().getStats().demonlordKills += 1;
        }

        // show loot (if you won)
        this.schedule("rollDiceForLoot", 1);

        // at a small delay, animate the XP bars to great things!
        this.schedule("updateXPBars", 1.5f);

        // and after 3 seconds, start the new wave!
        this.schedule("beginNextWave", 3.0f);

        // save the game state
        GameState.getInstance().storeGameState();

        // At most one tutorial is shown per wave: the first unseen one in the order 0x80, 0x100,
        // 0x2000. Its flag is set before it is shown, so it never repeats.
        if ((GameState.getInstance().getTutorialsShown() & 0x80) == 0) {
            GameState.getInstance().addTutorialShown(128);
            showTutorial(11);
        } else if ((GameState.getInstance().getTutorialsShown() & 0x100) == 0) {
            GameState.getInstance().addTutorialShown(256);
            showTutorial(12);
        } else if ((GameState.getInstance().getTutorialsShown() & 0x2000) == 0) {
            GameState.getInstance().addTutorialShown(8192);
            showTutorial(15);
        }
    }

    public void updateWind() {

        // Worlds 0 and 2 never get wind. Every other world reads snowSystems, wind and lastPoint
        // here, so all three must exist by then.
        if (GameState.getInstance().getWorld() != 0 && GameState.getInstance().getWorld() != 2) {
            // There is a 15% chance per call of a new target. Its strength is 0.2 with 30% odds, 0
            // with 7% (10% of the remaining 70%), and full 100 * device scale otherwise. The
            // direction is a coin flip.
            if (MathLib.CCRANDOM_0_1() < 0.15f) {
                float i = 1.0f;
                if (MathLib.CCRANDOM_0_1() < 0.3f) {
                    i = 0.2f;
                } else if (MathLib.CCRANDOM_0_1() < 0.1f) {
                    i = 0.0f;
                }
                if (MathLib.CCRANDOM_0_1() < 0.5f) {
                    lastPoint = CGPoint.ccp(i * 100 * GameState.getInstance().getScaleForDevice(), 0);
                } else {
                    lastPoint = CGPoint.ccp(i * -100 * GameState.getInstance().getScaleForDevice(), 0);
                }
            }
            // Gravity and emission are only rewritten while the wind is still moving. Once it
            // settles, the particle systems keep their last settings.
            if (this.lastPoint.x != this.wind.x) {
                // Each call closes 30% of the remaining gap. Going from 0 toward 100, the wind is
                // 30, then 51, then 65.7. Once it is within 10 it snaps to the target.
                this.wind.x += (this.lastPoint.x - this.wind.x) * 0.3f;
                if (MathLib.abs((int) this.lastPoint.x - this.wind.x) < 10.0f) {
                    // After this, wind and lastPoint are the same object. That holds up in this
                    // class because lastPoint is only ever replaced with a new ccp, never changed
                    // in place.
                    this.wind = lastPoint;
                }

                int j = 0;
                int i = (int) (-15.0f * GameState.getInstance().getContentScale());
                float f = 1.8f;

                if (GameState.getInstance().getWorld() == 1) {
                    i = (int) (-25.0f * GameState.getInstance().getContentScale());
                    j = 3;
                    f = 2.0f;
                } else {
                    j = 10;
                }

                // The index assumes the order from createSnowSystems: overhead first, then the
                // left emitter, then the right one. The left emitter only runs while the wind
                // blows right (x > 0), and the right one only while it blows left.
                int index = 0;
                for (CCParticleSystem p : (ArrayList<CCParticleSystem>) snowSystems) {
                    p.setGravity(CGPoint.ccpAdd(CGPoint.ccpMult(wind, f), CGPoint.ccp(0, i)));
                    if (index == 0) {
                        p.setEmissionRate(j);
                    } else if (index == 1) {
                        if (wind.x <= 0) {
                            p.setEmissionRate(0);
                        }
                        else {
                            p.setEmissionRate(j);
                        }
                    } else if (index == 2) {
                        if (wind.x >= 0) {
                            p.setEmissionRate(0);
                        }
                        else {
                            p.setEmissionRate(j);
                        }
                    }
                    index++;
                }
            }
        }
    }

    public void updateSnowVisibility() {

        if (GameState.getInstance().getWorld() != 3 && GameState.getInstance().getWorld() != 1) {
            // worlds without weather particles only stop existing ones
            if (this.snowSystems != null) {
                for (CCParticleSystem p : (ArrayList<CCParticleSystem>) this.snowSystems) {
                    p.stopSystem();
                }
            }
        } else {
            // The old systems are removed with cleanup before new ones are built, so repeated
            // calls never stack emitters.
            if (this.snowSystems != null) {
                for (CCParticleSystem p : (ArrayList<CCParticleSystem>) this.snowSystems) {
                    p.removeFromParentAndCleanup(true);
                }
                this.snowSystems = null;
                this.createSnowSystems();
            } else {
                this.createSnowSystems();
            }
        }
    }

    public void createSnowSystems() {
        // updateWind depends on the order of the three add calls below.
        this.snowSystems = new ArrayList<CCParticleSystem>(3);

        CGSize size = CCDirector.sharedDirector().winSize();

        CCParticleSystem rainParticles = new GunnarParticleSnow(300);
        this.addChild(rainParticles, 2050);
        rainParticles.setVertexZ(900);
        rainParticles.setPositionType(2);
        rainParticles.setPosition(CGPoint.ccp(size.width / 2, size.height * 1.3f));
        rainParticles.setPosVar(CGPoint.ccp(size.width / 2, size.height));
        rainParticles.setSpeed(150.0f);

        CCParticleSystem sideParticles = new GunnarParticleSnow(50);
        // The side emitters start silent, and updateWind turns them on by wind direction. World 1
        // overrides this below with a rate of 1.
        sideParticles.emissionRate = 0;
        this.addChild(sideParticles, 2050);
        sideParticles.setVertexZ(900);
        sideParticles.setPositionType(2);
        sideParticles.setPosition(CGPoint.ccp(size.width * -.3f, size.height * 0.6f));
        sideParticles.setPosVar(CGPoint.ccp(0, size.height / 2));
        sideParticles.setSpeed(100.0f);
        sideParticles.setSpeedVar(50.0f);
        sideParticles.setAngle(-20.0f);
        sideParticles.setAngleVar(20.0f);

        CCParticleSystem sideParticles2 = new GunnarParticleSnow(50);
        sideParticles2.emissionRate = 0;
        this.addChild(sideParticles2, 2050);
        sideParticles2.setVertexZ(900);
        sideParticles2.setPositionType(2);
        sideParticles2.setPosition(CGPoint.ccp(size.width * 1.3f, size.height * 0.6f));
        sideParticles2.setPosVar(CGPoint.ccp(0, size.height / 2));
        sideParticles2.setSpeed(100.0f);
        sideParticles2.setSpeedVar(50.0f);
        sideParticles2.setAngle(-160.0f);
        sideParticles2.setAngleVar(20.0f);

        if (GameState.getInstance().getWorld() == 1) {
            rainParticles.setTexture(CCTextureCache.sharedTextureCache().addImage("Environment/leafparticle.png"));
            sideParticles.setTexture(CCTextureCache.sharedTextureCache().addImage("Environment/leafparticle.png"));
            sideParticles2.setTexture(CCTextureCache.sharedTextureCache().addImage("Environment/leafparticle.png"));
            rainParticles.startSize = 25.0f;
            rainParticles.startSizeVar = 6.0f;
            sideParticles.startSize = 25.0f;
            sideParticles.startSizeVar = 6.0f;
            sideParticles2.startSize = 25.0f;
            sideParticles2.startSizeVar = 6.0f;
            rainParticles.setSpeed(0);
            sideParticles.setSpeed(0);
            sideParticles2.setSpeed(0);
            rainParticles.emissionRate = 1;
            sideParticles.emissionRate = 1;
            sideParticles2.emissionRate = 1;

            rainParticles.life = 4.5f;
            sideParticles.life = 6.5f;
            sideParticles2.life = 6.5f;
        }

        // Scaling comes after the world-specific values so both variants are scaled. A content
        // scale of 1 halves sizes and speeds, and 2 leaves them as they are. World 1's zero speeds
        // stay at zero.
        float sc = 0.5f * GameState.getInstance().getContentScale();
        rainParticles.setStartSize(rainParticles.getStartSize() * sc);
        rainParticles.setStartSizeVar(rainParticles.getStartSizeVar() * sc);
        sideParticles.setStartSize(sideParticles.getStartSize() * sc);
        sideParticles.setStartSizeVar(sideParticles.getStartSizeVar() * sc);
        sideParticles2.setStartSize(sideParticles2.getStartSize() * sc);
        sideParticles2.setStartSizeVar(sideParticles2.getStartSizeVar() * sc);

        rainParticles.setSpeed(rainParticles.getSpeed() * sc);
        rainParticles.setSpeedVar(rainParticles.getSpeedVar() * sc);
        sideParticles.setSpeed(sideParticles.getSpeed() * sc);
        sideParticles.setSpeedVar(sideParticles.getSpeedVar() * sc);
        sideParticles2.setSpeed(sideParticles2.getSpeed() * sc);
        sideParticles2.setSpeedVar(sideParticles2.getSpeedVar() * sc);

        this.snowSystems.add(rainParticles);
        this.snowSystems.add(sideParticles);
        this.snowSystems.add(sideParticles2);

        this.schedule("updateSnowAfterFirstSpawn", 0.3f);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        gameState.setCurrentGameScene(1);
        gameState.onStart();

        // Same one-tutorial rule as in advanceWave: 0x1000 first, then 0x40.
        if ((GameState.getInstance().getTutorialsShown() & 0x1000) == 0) {
            GameState.getInstance().addTutorialShown(4096);
            showTutorial(16);
        } else if ((GameState.getInstance().getTutorialsShown() & 0x40) == 0) {
            GameState.getInstance().addTutorialShown(64);
            showTutorial(10);
        }

        // reset players weapon states and actions
        for (Player p : (ArrayList<Player>) players) {
            p.gun.isCharging = false;
            p.setTouched(false);
            p.tapTouch = -1;
            hideAimpoints(p.playerIndex);
        }

        // Unboxing a missing setting throws a NullPointerException, so both keys must be present
        // in settings.
        fixedAim = (Boolean) gameState.settings.get("kSettingInverseAiming");
        displayDamageNumbers = (Boolean) GameState.getInstance().settings.get("kSettingDisplayDamageNumbers");
    }

    @Override
    public void onExit() {
        super.onExit();
    }

    public void updateBowCharge() {
        CCSprite actionBarFill;
        Player player;

        float actionbarValue = 0.0f;
        for (int i = 0; i < players.size(); i++) {
            actionBarFill = (CCSprite) actionBarFills.get(i);
            player = (Player) players.get(i);

            if (!player.gun.hasSpecialAbility) {
                if (player.gun.isCharging) {
                    if (player.gun.chargeDuration > 0.4f) {
                        actionbarValue = MathLib.min(
                                player.gun.chargeTimer / player.gun.chargeDuration, 1.0f);
                        actionBarFill.setColor(GunnarExtensions.colorWhite);
                    } else {
                        // Short charges start the bar at half. With a duration of 0.3, a timer of
                        // 0.1 gives 0.5 + 0.5 * 0.333 = 0.667.
                        actionbarValue = 0.5f + (0.5f * MathLib.min(
                                player.gun.chargeTimer / player.gun.chargeDuration, 1.0f));
                    }
                } else {
                    actionbarValue = 0.0f;
                }
            } else {
                // weapon special ability
                if (player.gun.isCharging) {
                    actionbarValue = (0.5f * MathLib.min(
                            player.gun.chargeTimer / player.gun.chargeDuration, 1.0f));
                    if (player.gun.chargeTimer >= player.gun.chargeDuration) {
                        // The second half of the bar fills from chargeDuration to
                        // specialChargeDuration. With chargeDuration 1 and specialChargeDuration
                        // 3, a timer of 2 gives 0.5 + 0.5 * 0.5 = 0.75. specialChargeDuration must
                        // be larger than chargeDuration.
                        actionbarValue += (0.5f * MathLib.min(
                                (player.gun.chargeTimer - player.gun.chargeDuration) / (player.gun.specialChargeDuration - player.gun.chargeDuration), 1.0f));

                        switch (weaponSwitchMap()[weaponTypes[player.gun.typeIndex].ordinal()]) {
                            default:
                                break;
                            case 1:
                            case 2:
                            case 3:
                                break;
                            case 4:
                            case 5:
                            case 6:
                                // This check must run before the colour is set to white below. On
                                // the first frame past chargeDuration the fill is still yellow, so
                                // the draw sound plays once and not on every later frame.
                                if (GunnarExtensions.colorsEqual(actionBarFill.getColor(), GunnarExtensions.colorYellow)) {
                                    MyAudioEngine.getInstance().playEffect(
                                            "SoundFX/BowDraw.wav",
                                            1);
                                }
                                break;
                        }
                        actionBarFill.setColor(GunnarExtensions.colorWhite);

                    } else {
                        actionBarFill.setColor(GunnarExtensions.colorYellow);
                    }
                } else {
                    actionbarValue = 0.0f;
                }
            }

            if (player.health <= 0) {
                // dead players show an empty bar
                actionbarValue = 0.0f;
            }
            // Bar width is uiScale times a value in 0..1.
            actionBarFill.setScaleX(uiScale * actionbarValue);
        }
    }

    /**
     * Both bosses use the same tag, 9, and z 2000. The sprite frames are loaded before the batch
     * node is built from the matching texture.
     */
    protected AlphaSpriteBatchNode createBossNode() {
        AlphaSpriteBatchNode bossNode;
        if (GameState.getInstance().getWorld() == 3) {
            CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("ogreboss.plist");
            bossNode = AlphaSpriteBatchNode.createFromFile("ogreboss.png");
            this.addChild(bossNode, 2000, 9);
        } else {
            CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("bulldemon_midboss.plist");
            bossNode = AlphaSpriteBatchNode.createFromFile("bulldemon_midboss.png");
            this.addChild(bossNode, 2000, 9);
        }
        return bossNode;
    }

    protected boolean isBossWave() {
        // Boss waves are 4, 9, 14 and so on. The wave > 0 guard is needed for wave -1, because (-1
        // - 4) % 5 is 0 in Java.
        return GameState.getInstance().getWave() > 0 && (GameState.getInstance().getWave() - 4) % 5 == 0;
    }

    public void replaceSceneWithLoadout(float delta) {

        // unload what we don't need anymore
        GameState gameState = GameState.getInstance();
        // The GameState references are dropped before the scene is replaced.
        gameState.setMainGameLayer(null);
        gameState.setMainParentLayer(null);

        CCDirector.sharedDirector().replaceScene(LoadoutLayer.create());

    }

    public void rollDiceForLoot(float delta) {
        // Unscheduling first makes each schedule call roll only once.
        unschedule("rollDiceForLoot");
        // Loot drops when the roll beats 60 - rankBonus. With a rank bonus of 10, half of all
        // rolls drop loot. Finishing the world's add wave forces a roll of 100.
        float chance = 100.0f * MathLib.CCRANDOM_0_1();

        if ((GameState.getInstance().getWave() - 1) == GameState.getInstance().getWorldAddWave()) {
            chance = 100;
        }

        if (chance > 60 - GameState.getInstance().getRankBonus()) {
            // Touches are cleared before any popup can appear. player2 is optional.
            this.player1.setTouched(false);
            if (this.player2 != null) {
                this.player2.setTouched(false);
            }
            // found -SOME- loot! dice roll 1
            if (100 * MathLib.CCRANDOM_0_1() < GameState.getInstance().missCount + 20) {
                GameState.getInstance().missCount = 0;

                // found some gems... yay!
                int gems = 2 + MathLib.round(MathLib.CCRANDOM_0_1());
                GameState.getInstance().addJewels(gems);

                InfoLayer infoLayer = InfoLayer.create3(
                        CCFormatter.format("You found %d Sapphires", gems),
                        this, 1, this);
                infoLayer.showTitle("Sapphires Found");

                CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("Shop/CoinPacks.plist");
                CCSpriteSheet spriteSheet = CCSpriteSheet.spriteSheet("Shop/CoinPacks.png");
                CCSprite coinPacks = CCSprite.sprite("sapphire_pack_small.png", true);
                coinPacks.setAnchorPoint(CGPoint.zero());
                spriteSheet.addChild(coinPacks);
                spriteSheet.setContentSize(coinPacks.contentSize());

                infoLayer.setIconNode(spriteSheet);

                ArrayList labels = new ArrayList();
                labels.add("OK");
                infoLayer.addButtons(labels);

                // The layer leaves the running state while the popup is shown. In cocos2d this
                // pauses its scheduled callbacks, including the pending next-wave start.
                this.onExit();
                GameState.getInstance().getMainMenuLayer().addChild(infoLayer, 3005);
                infoLayer.setVertexZ(990);
            } else {
                GameState.getInstance().missCount += 10;
                //found some treasure
                float treasureChance = 100.0f * MathLib.CCRANDOM_0_1();

                if ((GameState.getInstance().getWave() - 1) == GameState.getInstance().getWorldAddWave()) {
                    treasureChance = 100.0f;
                }

                boolean foundItem = false;
                if (treasureChance > 50) {
                    foundItem = true;
                    // add an item!
                    if (this.getRandomItem() == null) {
                        // nothing for you my friend!
                        foundItem = false;

                        ccMacros.CCLOG(GameLayer.logTag, "Did NOT find an item.");
                    } else {
                        ArrayList foundItems = new ArrayList(2);
                        foundItems.add(this.getRandomItem());
                        foundItems.add(this.getRandomItem());
                        if (MathLib.CCRANDOM_0_1() > 0.5f) {
                            foundItems.add(this.getRandomItem());
                        }

                        // The item-only path passes 0 gold.
                        TreasureLayer treasureLayer = TreasureLayer.create(foundItems, 0, this, 1, this);

                        this.onExit();
                        GameState.getInstance().getMainMenuLayer().addChild(treasureLayer, 3005);
                        treasureLayer.setVertexZ(990);
                    }
                }

                if (foundItem == false) {
                    // found gold? or a rare rune?
                    float roll2 = 100.0f * MathLib.CCRANDOM_0_1();

                    // A 10% roll, and only when no blessing is already running.
                    if (roll2 > 90 && GameState.getInstance().isBlessingActive() == false) {
                        // gives 20% bonus on xp for anything, for 6 minutes
                        GameState.getInstance().blessingStarted = new Date();
                        GameState.getInstance().setBlessingDuration(6);
                        GameState.getInstance().setBlessingBonusAmount(0.2f);

                        // found a rune! joy!
                        InfoLayer infoLayer = InfoLayer.create3(CCFormatter.format("You found: Magic Rune of Wisdom\n+20%% XP bonus for %d minutes", 6), this, 1, this);
                        infoLayer.showTitle("Rune Found");
                        infoLayer.setIconFile("CharacterSubview/rune_wisdom.png");

                        ArrayList labels = new ArrayList();
                        labels.add("OK");
                        infoLayer.addButtons(labels);

                        this.onExit();
                        GameState.getInstance().getMainMenuLayer().addChild(infoLayer, 3005);
                        infoLayer.setVertexZ(990);
                    } else {
                        // no rune but gold!
                        int gold = 0;
                        // Gold is 140 to 219, and silver is 20 to 51.
                        if (roll2 > 40) {
                            // gather some golds!
                            gold = (int) (140 + (80.0f * MathLib.CCRANDOM_0_1()));
                        } else {
                            // or some silver
                            gold = (int) (20 + (32.0f * MathLib.CCRANDOM_0_1()));
                        }

                        // adjust the gold for how far you've played the game!
                        gold *= (1.0f + MathLib.min(1.0f, (GameState.getInstance().getTotalWaves() / 10.0f)));

                        ArrayList foundItems = new ArrayList(2);
                        foundItems.add(this.getRandomItem());
                        foundItems.add(this.getRandomItem());
                        if (MathLib.CCRANDOM_0_1() > 0.5f) {
                            foundItems.add(this.getRandomItem());
                        }

                        TreasureLayer treasureLayer = TreasureLayer.create(foundItems, gold, this, 1, this);

                        this.onExit();
                        GameState.getInstance().getMainMenuLayer().addChild(treasureLayer, 3005);
                        treasureLayer.setVertexZ(990);
                    }
                }
            }
        }
    }

}
