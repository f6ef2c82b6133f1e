package com.quarino.battlebow;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.entity.Projectile;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.TutorialLayer;
import java.util.ArrayList;
import java.util.Iterator;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCTintTo;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.ccBlendFunc;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class GameLayer extends CCColorLayer implements MenuConfirmProtocol {
    /**
     * values() builds a new array on each call, so the arrays are cached once.
     */
    public static final ProjectileTypes[] projectileTypes = ProjectileTypes.values();
    public static final WeaponTypes[] weaponTypes = WeaponTypes.values();
    public static final ccColor3B colorCrimson = new ccColor3B(200, 0, 55);
    protected CCLayer overlayLayer;
    protected boolean paused;
    protected int score;
    protected float difficultyFactor;
    protected int difficulty;
    protected int spawnInterval;
    protected boolean gameOver;
    protected boolean continuePending;
    protected float uiScale;
    protected ArrayList enemies;
    protected ArrayList<Projectile> projectiles;
    protected ArrayList particles;
    protected ArrayList<Player> players;
    protected ArrayList<Integer> effects2;
    protected Player player1;
    protected Player player2;
    protected CCLayer contentLayer;
    protected CCSprite backgroundSprite;
    protected GameState gameState;
    protected ArrayList<CCSprite> ammoIcons;
    protected ArrayList<CCSprite> actionBarFills;
    protected ArrayList<CCSprite> floatingTexts;
    protected ArrayList labels;
    protected ArrayList<ArrayList<CCSprite>> aimpointLists;

    private boolean processTap(MotionEvent motionEvent) {
        int actionIndex = motionEvent.getActionIndex();
        int pointerId = motionEvent.getPointerId(actionIndex);
        // Taps are acted on only while paused is true. Otherwise the event is still reported as
        // consumed.
        if (this.paused) {
            ccMacros.CCLOGINFO("processTap", motionEvent.toString());
            CGPoint screenPoint = CGPoint.ccp(motionEvent.getX(actionIndex), motionEvent.getY(actionIndex));
            CGPoint touchPoint = CCDirector.sharedDirector().convertToGL(screenPoint);
            Player player = this.player1;
            boolean rightSide = false;
            // In co-op, the right half of the screen belongs to player 2. The same test picks the
            // ammo icon below, and the two must stay in sync.
            if (this.gameState.isCoop() && ((double) touchPoint.x) > ((double) CCDirector.sharedDirector().winSize().width) / 2.0d) {
                player = this.player2;
            }
            CCSprite ammoIcon = this.ammoIcons.get(0);
            if (this.gameState.isCoop() && ((double) touchPoint.x) > ((double) CCDirector.sharedDirector().winSize().width) / 2.0d) {
                ammoIcon = (CCSprite) this.ammoIcons.get(1);
                rightSide = true;
            }
            CGRect boundingBox = ammoIcon.getBoundingBox();
            if (ammoIcon.getVisible() && CGRect.containsPoint(boundingBox, touchPoint)) {
                onWeaponButtonPressed(rightSide ? 1 : 0);
            } else {
                CGRect backgroundBox = this.backgroundSprite.getBoundingBox();
                backgroundBox.size.width = (float) (((double) backgroundBox.size.width) * 1.5d);
                backgroundBox.size.height = (float) (((double) backgroundBox.size.height) * 1.5d);
                // A tap on a dead player either finishes the round, when the game is over and a
                // continue is pending, or runs the death handling once.
                if (player.health <= 0) {
                    if (this.gameOver) {
                        if (this.continuePending) {
                            recordRoundStats();
                            GameState.getInstance().storeGameState();
                            showGradeLayer();
                        }
                    } else {
                        handlePlayerDeath(player);
                    }
                } else if (!player.isTouched()) {
                    player.tapTouch = pointerId;
                    player.setTouched(true);
                    player.setUsingGamepad(false);
                    // A trigger already held, for example from a gamepad, keeps its accumulated
                    // attack time.
                    if (!player.gun.triggerHeld) {
                        player.gun.attackTimer = 0.0f;
                    }
                    player.setTapPosition(touchPoint);
                    player.setTapBeganPosition(touchPoint);
                    // A tap below the gun height plus a 30-point scaled margin switches the player
                    // to aiming from below.
                    if (player.getTapPosition().y < player.getGunPosition().y + (30.0f * GameState.getInstance().getScaleForDevice())) {
                        player.setUsingBottomAiming(true);
                    } else {
                        player.setUsingBottomAiming(false);
                    }
                    player.setAimVector(computeAimVector(touchPoint, player.playerIndex, 0.0f));
                    showAimPoints(player.playerIndex);
                    player.touchBeganTimestamp = SystemClock.uptimeMillis();
                    player.gun.triggerHeld = true;
                    // A non-chargeable weapon fires at once only once its cooldown has elapsed.
                    // Otherwise only the charge display is refreshed.
                    if (!player.gun.chargeable && player.gun.attackTimer > player.gun.attackCooldown) {
                        fireWeapon(touchPoint, player.playerIndex);
                    } else {
                        updateBowCharge();
                    }
                }
            }
        }
        return true;
    }

    private void chargeRage(int amount, int playerIndex) {
        int rotation;
        String spriteName;
        Player player = this.players.get(playerIndex);
        if (player.getRageTimer() <= 0) {
            HeroStat heroStat = GameState.getInstance().getHeroStat(playerIndex);
            // Rage grows only while no frenzy is running, by max(3, rageBonus * max(3, amount /
            // levelScale)). With amount 12, level scale 2 and rageBonus 1.5 the gain is 9. A
            // rageBonus of 0 still gives 3, and the int cast drops fractions, so rage 40 plus 7.5
            // becomes 47.
            player.setRage((int) (((float) player.getRage()) + MathLib.max(3.0f, heroStat.itemStatsSum.rageBonus * MathLib.max(3.0f, (((float) amount) * 1.0f) / GunnarExtensions.calcLevelScale((float) heroStat.lvl)))));
        }
        CGPoint headPoint = CGPoint.ccp(player.getHeadPosition().x, player.getHeadPosition().y - ((player.sprite.getContentSize().height * 0.3f) * player.getScaleY()));
        // Reaching 100 starts an 18-tick frenzy and resets rage to 0. Adding rage is skipped while
        // the timer runs, so this cannot retrigger until it ends.
        if (player.getRage() >= 100 && player.getRageTimer() <= 0) {
            player.setRageTimer(18);
            player.setRage(0);
            // 770 and 1 are GL_SRC_ALPHA and GL_ONE, which makes the glow sprites blend
            // additively.
            ccBlendFunc additiveBlend = new ccBlendFunc(770, 1);
            int index = 0;
            while (index < 2) {
                if (index == 1) {
                    spriteName = "Effects/radial_light_fill.png";
                    rotation = -360;
                } else {
                    spriteName = "Effects/radial_light.png";
                    rotation = 360;
                }
                CCSprite sprite = CCSprite.sprite(spriteName);
                sprite.setScale(GameState.getInstance().getDeviceScale() * 0.8f);
                sprite.setPosition(headPoint);
                addChild(sprite, 2900, 10);
                sprite.setVertexZ(900.0f);
                sprite.setBlendFunc(additiveBlend);
                sprite.setOpacity(220);
                if (index == 1) {
                    sprite.setFlipX(true);
                }
                sprite.runAction(CCRepeatForever.action(CCRotateBy.action(12.0f, (float) rotation)));
                // The frenzy glow sprites go into the same per-player list as the aim markers, so
                // they are tracked and cleared together with them.
                this.aimpointLists.get(playerIndex).add(sprite);
                index++;
            }
            CCSprite sprite2 = CCSprite.sprite("Effects/radial_highlight.png");
            sprite2.setScale(GameState.getInstance().getDeviceScale() * 0.8f);
            sprite2.setPosition(headPoint);
            addChild(sprite2, 2900, 10);
            sprite2.setVertexZ(900.0f);
            sprite2.runAction(CCRepeatForever.action(CCRotateBy.action(26.0f, -360.0f)));
            sprite2.setBlendFunc(additiveBlend);
            sprite2.setOpacity(220);
            this.aimpointLists.get(playerIndex).add(sprite2);
        }
    }

    private void applyEnemyTier(Enemy enemy) {
        // enemyType is 1-based here. Type n reads effects2[n - 1], so effects2 needs an entry for
        // every enemy type that reaches this method.
        int intValue = this.effects2.get(enemy.enemyType - 1).intValue();
        // On difficulty 0 the stored tier is ignored and every enemy gets tier 6, which only
        // recolors it.
        if (this.difficulty == 0) {
            intValue = 6;
        }
        enemy.jumpAttempts = intValue;
        if (enemy.enemyType == 1) {
            switch (intValue) {
                case 0:
                case 1:
                case 2:
                    enemy.sprite.setColor(GunnarExtensions.colorWhite);
                    break;
                case 3:
                    enemy.sprite.setColor(GunnarExtensions.colorGold);
                    enemy.chargeSpeed *= 0.8f;
                    enemy.hitPoints = (int) (((float) enemy.hitPoints) * 1.2f);
                    break;
                case 4:
                    enemy.sprite.setColor(GunnarExtensions.colorMint);
                    enemy.chargeSpeed *= 1.2f;
                    enemy.hitPoints = (int) (((float) enemy.hitPoints) * 0.9f);
                    enemy.contactDamage = (int) (((float) enemy.contactDamage) * 0.9f);
                    break;
                case 5:
                    enemy.sprite.setColor(GunnarExtensions.colorRose);
                    enemy.chargeSpeed *= 1.5f;
                    enemy.scaleFactor *= 0.7f;
                    enemy.contactDamage = (int) (((float) enemy.contactDamage) * 0.7f);
                    break;
                case 6:
                    enemy.sprite.setColor(GunnarExtensions.colorHotPink);
                    break;
            }
        } else if (enemy.enemyType == 2) {
            switch (intValue) {
                case 0:
                case 1:
                case 2:
                    enemy.sprite.setColor(GunnarExtensions.colorWhite);
                    break;
                case 3:
                    enemy.sprite.setColor(GunnarExtensions.colorOrchid);
                    enemy.chargeSpeed *= 0.8f;
                    enemy.hitPoints = (int) (((float) enemy.hitPoints) * 1.2f);
                    break;
                case 4:
                    enemy.sprite.setColor(GunnarExtensions.colorIvory);
                    enemy.chargeSpeed *= 1.2f;
                    enemy.contactDamage = (int) (((float) enemy.contactDamage) * 0.8f);
                    enemy.hitPoints = (int) (((float) enemy.hitPoints) * 0.8f);
                    enemy.setScale(enemy.getScale() * 0.8f);
                    enemy.receivePushFactor *= 1.5f;
                    break;
                case 5:
                    enemy.sprite.setColor(GunnarExtensions.colorSlate);
                    enemy.chargeSpeed *= 1.5f;
                    enemy.hitPoints = (int) (((float) enemy.hitPoints) * 0.6f);
                    enemy.scaleFactor *= 0.7f;
                    enemy.contactDamage = (int) (((float) enemy.contactDamage) * 0.7f);
                    break;
                case 6:
                    enemy.sprite.setColor(GunnarExtensions.colorTan);
                    break;
            }
        } else if (enemy.enemyType == 3) {
            switch (intValue) {
                case 0:
                case 1:
                case 2:
                    enemy.sprite.setColor(GunnarExtensions.colorWhite);
                    break;
                case 3:
                    enemy.sprite.setColor(GunnarExtensions.colorIvory);
                    break;
                case 4:
                    enemy.sprite.setColor(GunnarExtensions.colorLavender);
                    enemy.chargeSpeed *= 0.5f;
                    enemy.hitPoints = (int) (((float) enemy.hitPoints) * 1.5f);
                    break;
                case 5:
                    enemy.sprite.setColor(GunnarExtensions.colorRose);
                    enemy.chargeSpeed *= 1.5f;
                    enemy.hitPoints = (int) (((float) enemy.hitPoints) * 0.8f);
                    break;
                case 6:
                    enemy.sprite.setColor(GunnarExtensions.colorMagenta);
                    break;
            }
        }
        // The tint is captured after tier coloring, so it holds the tier color. Types other than 1
        // to 3 keep whatever color the sprite already had.
        enemy.tintColor = enemy.sprite.getColor();
        // The boss multipliers stack on top of the tier multipliers above. Hit points 100 become
        // 2000, then drop to 1000 past wave 10 and to 660 past wave 30.
        if (isBossWave()) {
            if (enemy.behaviorType != 4) {
                enemy.setScale(enemy.getScale() * 1.5f);
                enemy.pushRadius = (int) (((float) enemy.pushRadius) * 1.25f);
                enemy.detectionRange = (int) (((float) enemy.detectionRange) * 1.3f);
                enemy.chargeSpeed *= 0.7f;
                enemy.scaleFactor *= 2.5f;
                enemy.contactDamage = (int) (((float) enemy.contactDamage) * 1.5f);
                enemy.receivePushFactor *= 0.2f;
                enemy.receivePushZFactor = 0.0f;
                enemy.scoreValue *= 10;
                enemy.hitPoints *= 20;
            } else if (enemy.enemyType == 8) {
                enemy.setScale(enemy.getScale() * 1.2f);
                enemy.pushRadius = (int) (((float) enemy.pushRadius) * 1.2f);
                enemy.detectionRange = (int) (((float) enemy.detectionRange) * 1.2f);
            }
            // The wave count includes waves from previous worlds. spawnInterval is a layer-wide
            // field, so each boss enemy processed overwrites it.
            int wave = GameState.getInstance().getWave() + GameState.getInstance().getWorldAddPreviousWaves();
            if (wave > 30) {
                this.spawnInterval = 3;
                enemy.hitPoints = (int) (((float) enemy.hitPoints) * 0.33f);
            } else if (wave > 10) {
                this.spawnInterval = 2;
                enemy.hitPoints = (int) (((float) enemy.hitPoints) * 0.5f);
            } else {
                this.spawnInterval = 1;
            }
        } else {
            // This is taken after the tier changes, so the score ratio below reflects only
            // difficulty scaling. It must be nonzero, or the ratio becomes infinite or NaN.
            int oldHitPoints = enemy.hitPoints;
            // A difficultyFactor of 0.5 leaves hit points unchanged, and 0.75 gives 1.5x.
            // Difficulty 4 and 0 then halve the result again.
            enemy.hitPoints = (int) (((float) enemy.hitPoints) * (this.difficultyFactor / 0.5f));
            if (this.difficulty == 4) {
                enemy.hitPoints = (int) (((float) enemy.hitPoints) * 0.5f);
            } else if (this.difficulty == 0) {
                enemy.setScale(enemy.getScale() * 1.1f);
                enemy.pushRadius = (int) (((float) enemy.pushRadius) * 1.05f);
                enemy.hitPoints = (int) (((float) enemy.hitPoints) * 0.5f);
            }
            float baseScore = (float) enemy.scoreValue;
            // Score follows a third of the hit point change. 100 hp scaled to 150 gives a ratio of
            // 1.5, (1.5 + 2) / 3 = 1.167, so a score of 30 becomes 35.
            enemy.scoreValue = (int) (baseScore * (((((float) enemy.hitPoints) / ((float) oldHitPoints)) + 2.0f) / 3.0f));
        }
        // Wave scaling always runs last, after tier, boss and difficulty adjustments.
        scaleEnemyForWave(enemy);
    }

    private boolean rollChance(float factor) {
        // The chance in percent is 5 + (factor - 1) * 50. A factor of 1 gives 5%, 1.5 gives 30%,
        // and 0.9 or lower never succeeds.
        return ccMacros.CCRANDOM_0_1() * 100.0f < (5.0f + (((factor - 1.0f) * 100.0f) * 0.5f)) * 1.0f;
    }

    private void startMelee(int direction, int playerIndex) {
        Player player = this.players.get(playerIndex);
        // States 1 and 5 are not interrupted by a new melee action.
        if (player.getPlayerState() == 1 || player.getPlayerState() == 5) {
            return;
        }
        // Starting melee releases the ranged trigger, so the gun stops firing.
        player.gun.triggerHeld = false;
        player.setTimeSinceMeleeAttack(0.0f);
        player.meleeWeapon.attackTimer = 0.0f;
        player.setPlayerState(1);
        player.setMeleeDirection(direction);
        player.meleeState = 1;
        if (direction == 1) {
            player.displayFrame("_slash_r_0");
        } else if (direction == 3) {
            player.displayFrame("_slash_l_0");
        } else if (direction == 0) {
            player.displayFrame("_slash_u_0");
        } else {
            player.displayFrame("_block_0");
            player.setPlayerState(3);
            player.meleeState = 0;
        }
        player.animFrame = 0;
    }

    private void stepEnemy(Enemy enemy) {
        enemy.playDeathSound();
    }

    private void hitEnemyWithProjectiles(Enemy enemy) {
        Iterator<Projectile> it = this.projectiles.iterator();
        while (it.hasNext()) {
            Projectile next = it.next();
            if (isProjectileHitting(next, enemy)) {
                // Hit projectiles are only made invisible and given zero life. The list is not
                // modified during this iteration.
                next.sprite.setOpacity(0);
                next.maxLife = 0.0f;
            }
        }
    }

    /**
     * Each tutorial calls onExit() on this layer before adding its overlay to the main menu layer
     * above the game. Unknown ids do nothing.
     */
    private void showTutorial(int tutorialId) {
        if (tutorialId == 10) {
            ArrayList buttons = new ArrayList();
            buttons.add("OK");
            TutorialLayer layer = TutorialLayer.createWithListener(CCFormatter.format("Ranged Combat\n\nUse the Left Analog Stick to aim and hold A shoot.\n"), this, 10, this);
            layer.showTitle("Tutorial");
            layer.addButtons(buttons);
            layer.dimAroundRectWithColor(CGRect.zero(), ccColor4B.ccc4(255, 144, 0, 90));
            onExit();
            GameState.getInstance().getMainMenuLayer().addChild(layer, 3005);
            layer.setVertexZ(990.0f);
            updateHud();
        } else if (tutorialId == 11) {
            ArrayList buttons2 = new ArrayList();
            buttons2.add("OK");
            // CCFormatter.format treats the text as a format string, so %% prints a single percent
            // sign.
            InfoLayer infoLayer = InfoLayer.create3(CCFormatter.format("Melee Combat\n\nY: Pushes enemies away and causes minor damage.\nX or B: Inflicts massive damage on your enemies.\nR: Blocks enemy attacks and absorbs 90%% of the damage."), this, 11, this);
            infoLayer.setIcon("Tutorial/crossbowman_meleecombat_gamestick.png", GameState.getInstance().getDeviceScale() * 0.5f);
            infoLayer.addButtons(buttons2);
            onExit();
            GameState.getInstance().getMainMenuLayer().addChild(infoLayer, 3005);
            infoLayer.setVertexZ(990.0f);
            updateHud();
        } else if (tutorialId == 12) {
            // The health bar is given its display scale first, so the highlighted rectangle below
            // matches the bar's drawn size.
            CCSprite healthBar = this.floatingTexts.get(0);
            healthBar.setScaleY(this.uiScale * 0.93f);
            ArrayList buttons3 = new ArrayList();
            buttons3.add("More");
            TutorialLayer layer2 = TutorialLayer.createWithListener(CCFormatter.format("Health Bar\n\nWhen this bar reaches zero, you die.\n"), this, 12, this);
            layer2.showTitle("Tutorial");
            layer2.addButtons(buttons3);
            float margin = 25.0f * GameState.getInstance().getDeviceScale();
            float x = healthBar.getPosition().x - margin;
            float y = healthBar.getPosition().y - margin;
            float width = (healthBar.getContentSize().width * healthBar.getScaleX()) + (margin * 2.0f);
            float height = healthBar.getContentSize().getHeight();
            // The lit rectangle is the bar's scaled size grown by the margin on every side. With a
            // 25-point margin, a 200-point bar gives a 250-point-wide cutout.
            layer2.dimAroundRect(CGRect.make(x, y, width, (healthBar.getScaleY() * height) + (margin * 2.0f)));
            onExit();
            GameState.getInstance().getMainMenuLayer().addChild(layer2, 3005);
            layer2.setVertexZ(990.0f);
            updateHud();
        } else if (tutorialId == 13) {
            // The action bar is shown full so the highlighted area shows the whole bar.
            this.actionBarFills.get(0).setScaleX(this.uiScale * 1.0f);
            ArrayList buttons4 = new ArrayList();
            buttons4.add("OK");
            TutorialLayer layer3 = TutorialLayer.createWithListener(CCFormatter.format("Action Bar\n\nThe action bar displays the\nprogress of the current attack.\nBelow the bar are the Runes of Rage,\nwhich charge up when taking damage.\nWhen they are fully charged, your character will\ngo into a frenzy and inflict critical damage."), this, 13, this);
            layer3.showTitle("Tutorial");
            layer3.addButtons(buttons4);
            CCSprite actionBar = this.actionBarFills.get(0);
            float margin2 = 20.0f * GameState.getInstance().getDeviceScale();
            float x2 = actionBar.getPosition().x - margin2;
            float y2 = actionBar.getPosition().y - margin2;
            float width2 = (actionBar.getContentSize().width * actionBar.getScaleX()) + (margin2 * 2.0f);
            float height2 = actionBar.getContentSize().height;
            layer3.dimAroundRect(CGRect.make(x2, y2, width2, (actionBar.getScaleY() * height2) + (margin2 * 2.0f)));
            onExit();
            GameState.getInstance().getMainMenuLayer().addChild(layer3, 3005);
            layer3.setVertexZ(990.0f);
            updateBowCharge();
        } else if (tutorialId == 14) {
            this.ammoIcons.get(0).setVisible(true);
            ArrayList buttons5 = new ArrayList();
            buttons5.add("OK");
            TutorialLayer layer4 = TutorialLayer.createWithListener(CCFormatter.format("Change Attack\n\nPress L to cycle through all attacks.\nEach character can unlock a total of 3 attacks."), this, 14, this);
            layer4.showTitle("Tutorial");
            layer4.addButtons(buttons5);
            layer4.dimAroundRectWithColor(CGRect.zero(), ccColor4B.ccc4(255, 144, 0, 90));
            onExit();
            GameState.getInstance().getMainMenuLayer().addChild(layer4, 3005);
            layer4.setVertexZ(990.0f);
            updateAmmoUnlocks();
        } else if (tutorialId == 15) {
            ArrayList buttons6 = new ArrayList();
            buttons6.add("OK");
            InfoLayer infoLayer2 = InfoLayer.create3(CCFormatter.format("Melee Combat\n\nBlocking attacks increases your rage\njust as fast as when not blocking an attack.\nUse this to your advantage and wait with your\ncounterattack until you are enraged."), this, 15, this);
            CCSprite sprite = CCSprite.sprite("Tutorial/crossbowman_meleecombat_gamestick.png");
            sprite.setScale(GameState.getInstance().getDeviceScale() * 0.5f);
            infoLayer2.setIconNode(sprite);
            infoLayer2.addButtons(buttons6);
            onExit();
            GameState.getInstance().getMainMenuLayer().addChild(infoLayer2, 3005);
            infoLayer2.setVertexZ(990.0f);
            updateHud();
        } else if (tutorialId == 16) {
            ArrayList buttons7 = new ArrayList();
            buttons7.add("PLAY");
            InfoLayer infoLayer3 = InfoLayer.create3(CCFormatter.format("A gate to hell has opened. Devilish creatures\nare rising from the abyss, looking to clear\noff all life from our world.\nSavaging armies of fiends are wreaking\nhavoc on countless villages.\nWill you be able to defend against the\nneverending rush of demons and slay\ntheir leader, the Demonlord?"), this, 16, this);
            CCSprite sprite2 = CCSprite.sprite("Environment/canyon_background-1920.png");
            // Only a 450 by 140 region of the background texture is used as the icon. The scale is
            // capped at 1.2 on large devices.
            sprite2.setTextureRect(CGRect.make(550.0f, 0.0f, 450.0f, 140.0f));
            sprite2.setScale(MathLib.min(1.2f, GameState.getInstance().getDeviceScale() * 0.7f));
            sprite2.setColor(GunnarExtensions.colorLightPink);
            infoLayer3.setIconNode(sprite2);
            infoLayer3.showTitle("INTRODUCTION");
            infoLayer3.addButtons(buttons7);
            onExit();
            GameState.getInstance().getMainMenuLayer().addChild(infoLayer3, 3005);
            infoLayer3.setVertexZ(990.0f);
            updateHud();
        }
    }

    private void onWeaponButtonPressed(int playerIndex) {
        MyAudioEngine.getInstance().playEffectWithVolume("SoundFX/ButtonPressed.wav", 1, 1.0f);
        CCSprite icon = this.ammoIcons.get(playerIndex);
        Player player = this.players.get(playerIndex);
        icon.setColor(ccColor3B.ccc3(127, 127, 255));
        icon.runAction(CCTintTo.action(0.2f, ccColor3B.ccc3(255, 255, 255)));
        hideBar(playerIndex);
        hideAimpoints(player.playerIndex);
        player.gun.attackTimer = 0.0f;
        // Inventory order and duplicates do not matter, because types are scanned in ascending
        // order. Entries outside crossbow to 12 are never chosen, and with no match the current
        // gun stays.
        boolean found = false;
        // Pick the next inventory weapon of a higher type, in type order.
        for (int type = WeaponTypes.kTagWeaponCrossbow.ordinal(); type <= 12; type++) {
            Iterator<Integer> it = player.getInventory().iterator();
            while (it.hasNext()) {
                Integer next = it.next();
                // Both sides unbox the Integer, so a null inventory entry would throw here.
                if (type == next && next > player.gun.weaponType) {
                    player.gun = player.giveWeaponOfType(next);
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        if (!found) {
            // Otherwise pick the first available weapon type.
            for (int type = WeaponTypes.kTagWeaponCrossbow.ordinal(); type <= 12; type++) {
                Iterator<Integer> it2 = player.getInventory().iterator();
                while (it2.hasNext()) {
                    Integer next2 = it2.next();
                    if (type == next2) {
                        player.gun = player.giveWeaponOfType(next2);
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        addAmmoDisplay(playerIndex);
        handleTouchedGun(player);
    }
}
