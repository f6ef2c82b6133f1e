package com.quarino.battlebow;

import com.badlogic.gdx.math.MathUtils;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.entity.Projectile;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.hudelements.HudNode;
import com.quarino.battlebow.hudelements.XPHudElement;
import com.quarino.battlebow.menu.GradeLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.utils.GunnarShareUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCPropertyAction;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.particlesystem.CCParticleSystem;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class GameLayer extends CCColorLayer implements MenuConfirmProtocol {
    public static final WeaponTypes[] weaponTypes = WeaponTypes.values();
    protected CCLayer overlayLayer;
    protected ArrayList snowSystems;
    protected CGPoint wind;
    protected float elapsedTime;
    protected boolean gameOver;
    protected float uiScale;
    protected boolean deathShared;
    protected ArrayList enemies;
    protected ArrayList projectiles;
    protected ArrayList players;
    protected Player player2;
    protected CCSprite backgroundSprite;
    protected GameState gameState;
    protected ArrayList actionBarFills;
    protected ArrayList xpHudElements;
    protected ArrayList hudNodes;
    protected ArrayList effects3;
    protected ArrayList aimpointLists;
    private boolean hasExtraAmmo = false;

    public void updatePlayers(float delta) {
        Iterator iterator = this.players.iterator();
        while (iterator.hasNext()) {
            Player player2 = (Player) iterator.next();
            player2.gun.elapsed += delta;
            player2.meleeWeapon.elapsed += delta;
            player2.setTimeSinceMeleeAttack(player2.getTimeSinceMeleeAttack() + delta);
            if (player2.getPlayerState() == 1 && (player2.meleeState == 1 || player2.meleeState == 2)) {
                ArrayList arrayList = (ArrayList) player2.anims.get(player2.getMeleeDirection());
                float attackSpeed = GameState.getInstance().getHeroStat(player2.playerIndex).itemStatsSum.speedMultiplier;
                // The melee timer is not reset between frames, so each entry is a time since the
                // attack started. It is scaled by speedMultiplier, e.g. entry 0.2 with multiplier
                // 0.5 advances after 0.1 s.
                if (player2.getTimeSinceMeleeAttack() > ((Float) arrayList.get(player2.animFrame)).floatValue() * attackSpeed) {
                    player2.animFrame++;
                    if (player2.animFrame < arrayList.size()) {
                        String str = "";
                        if (player2.getMeleeDirection() == 1) {
                            str = "_slash_r_";
                        } else if (player2.getMeleeDirection() == 3) {
                            str = "_slash_l_";
                        } else if (player2.getMeleeDirection() == 0) {
                            str = "_slash_u_";
                        } else if (player2.getMeleeDirection() == 2) {
                            str = "_block_";
                        }
                        player2.displayFrame(CCFormatter.format("%s%d", str, Integer.valueOf(player2.animFrame)));
                    }
                    if (player2.animFrame >= arrayList.size()) {
                        handleTouchedGun(player2);
                        player2.setPlayerState(0);
                        player2.meleeState = 0;
                        player2.displayFrame("_stand");
                    } else if (player2.animFrame + 1 >= arrayList.size()) {
                        player2.meleeState = 2;
                        performMeleeAttack(player2.getMeleeDirection(), player2.playerIndex);
                        // Direction 2 plays the block frames, so a block never plays the rage
                        // sound.
                        if (player2.getRageTimer() > 0 && player2.getMeleeDirection() != 2) {
                            MyAudioEngine.getInstance().playEffect("SoundFX/RageEffect.wav", 6);
                        }
                    }
                }
            } else if (player2.getPlayerState() == 3) {
                // Frames for this state come from anim list 2 and are not scaled by attack speed.
                ArrayList arrayList2 = (ArrayList) player2.anims.get(2);
                if (player2.getTimeSinceMeleeAttack() > ((Float) arrayList2.get(player2.animFrame)).floatValue()) {
                    player2.animFrame++;
                    if (player2.animFrame < arrayList2.size()) {
                        player2.displayFrame(CCFormatter.format("%s%d", "_block_", Integer.valueOf(player2.animFrame)));
                    } else if (player2.animFrame >= arrayList2.size()) {
                        if (!player2.gun.drawn) {
                            handleTouchedGun(player2);
                        }
                        player2.setPlayerState(0);
                        player2.meleeState = 0;
                        player2.displayFrame("_stand");
                    }
                }
            } else if (player2.getPlayerState() == 4) {
                ArrayList arrayList3 = (ArrayList) player2.anims.get(5);
                if (player2.getTimeSinceMeleeAttack() > ((Float) arrayList3.get(player2.animFrame)).floatValue()) {
                    player2.animFrame++;
                    if (player2.animFrame < arrayList3.size()) {
                        player2.displayFrame(CCFormatter.format("%s%d", "_hurt_", Integer.valueOf(player2.animFrame)));
                    } else if (player2.animFrame >= arrayList3.size()) {
                        handleTouchedGun(player2);
                        player2.setPlayerState(0);
                        player2.meleeState = 0;
                        player2.displayFrame("_stand");
                    }
                }
            } else if (player2.getPlayerState() == 2) {
                ArrayList arrayList4 = (ArrayList) player2.anims.get(4);
                // The bounds check comes first so the frame index never passes the list. The state
                // ends on gun cooldown, not on the last frame.
                if (player2.animFrame < arrayList4.size() && player2.gun.elapsed > ((Float) arrayList4.get(player2.animFrame)).floatValue()) {
                    player2.animFrame++;
                    player2.displayFrame(player2.animFrame < arrayList4.size() ? CCFormatter.format("_shoot_%d", Integer.valueOf(player2.animFrame)) : "_stand");
                }
                if (player2.gun.elapsed > player2.gun.cooldown) {
                    player2.setPlayerState(0);
                    player2.displayFrame("_stand");
                    player2.animFrame = 0;
                }
            }
            // Without holdToAim, a drawn bow fires as soon as the cooldown has passed on touch, or
            // on shoot press with a gamepad. With holdToAim, a touch shot picks its first argument
            // by quickShotThreshold.
            if (!player2.gun.holdToAim) {
                if (player2.gun.drawn) {
                    updateBowCharge();
                }
                if (!player2.gun.drawn || player2.gun.elapsed <= player2.gun.cooldown) {
                    continue;
                } else if (!player2.isUsingGamepad()) {
                    fireWeapon(player2.getTapPosition(), player2.playerIndex);
                } else if (player2.isShootPressed()) {
                    fireWeapon(player2.getTapPosition(), player2.playerIndex);
                }
            } else if (player2.gun.drawn) {
                updateBowCharge();
                if (player2.gun.elapsed <= player2.gun.cooldown) {
                    continue;
                } else if (!player2.isTouched() || player2.isUsingGamepad()) {
                    if (player2.isShootPressed()) {
                        fireWeapon(player2.getTapPosition(), player2.playerIndex);
                    }
                } else if (player2.gun.elapsed > player2.gun.quickShotThreshold) {
                    fireWeapon(GunnarExtensions.colorMaroon, player2.playerIndex);
                } else {
                    fireWeapon(GunnarExtensions.colorOrange, player2.playerIndex);
                }
            }
        }
    }

    /**
     * Projectiles to drop are gathered in a separate list and removed after the loop, because
     * removing from this.projectiles while iterating it would throw
     * ConcurrentModificationException.
     */
    public void updateProjectiles(float delta) {
        ArrayList arrayList = new ArrayList();
        CGSize win = CCDirector.sharedDirector().winSize();
        Iterator iterator = this.projectiles.iterator();
        while (iterator.hasNext()) {
            Projectile projectile = (Projectile) iterator.next();
            projectile.lifetime += delta;
            if (projectile.physicsState == 1) {
                if (projectile.target != null) {
                    // A stuck projectile keeps previousPosition as its offset from the target
                    // sprite, so it moves with the target.
                    projectile.setPosition(CGPoint.ccpAdd(projectile.target.sprite.getPosition(), projectile.previousPosition));
                }
                if (projectile.target.entityState == 1) {
                    arrayList.add(projectile);
                    removeChild(projectile, true);
                }
            } else {
                projectile.applyWind(this.wind);
                projectile.applyPhysics(delta);
                projectile.updateAnim(delta);
            }
            // Rocks slower than 100 lose acceleration and get damping 0.05, so they come to rest.
            if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeRock.ordinal() && CGPoint.ccpLength(projectile.velocity) < 100.0f) {
                projectile.acceleration = CGPoint.ccp(0.0f, 0.0f);
                projectile.velocityDamping = 0.05f;
            }
            if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeStickyBolt.ordinal()) {
                // A stuck sticky bolt explodes once its lifetime passes maxLife, unless its target
                // is behind ground. The maxLife check further down removes it in the same tick, so
                // the blast fires only once.
                if (projectile.physicsState == 1 && projectile.lifetime > projectile.maxLife && !((Enemy) projectile.target).behindGround) {
                    spawnExplosion(projectile.getPosition(), CGPoint.ccp(0.0f, 0.0f), (int) projectile.positionZ, "Effects/explosion", "explosion_black");
                    applyBlast(projectile.spawnIndex, projectile.getPosition(), projectile.timer, 200.0f, projectile.spin, projectile.index, projectile.typeOrdinal);
                    MyAudioEngine.getInstance().playEffect("SoundFX/Explosion1.wav", 2);
                }
            } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal()) {
                // The spawn index grows with lifetime, e.g. bounces 2 and lifetime 1 gives 2 +
                // 2*1*5 = 12.
                projectile.spawnIndex = (int) (projectile.bounces + (projectile.bounces * projectile.lifetime * 5.0f));
                // Scale grows from scale to at most three times scale. With scale 1 it is 1.75 at
                // lifetime 0.5 and reaches the cap at about 1.33.
                projectile.setScale(MathUtils.clamp((projectile.lifetime * projectile.scale * 1.5f) + projectile.scale, projectile.scale, projectile.scale * 3.0f));
            } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeFire.ordinal() && projectile.flags > 0) {
                // drag serves as a per-second timer here, and flags counts the damage ticks left.
                // For example, flags 3 gives three hits about one second apart.
                projectile.drag += delta;
                if (projectile.drag > 1.0f) {
                    projectile.flags--;
                    projectile.drag = 0.0f;
                    dealDamage((Enemy) projectile.target, projectile.pierces, projectile.index, projectile.spin, projectile.typeOrdinal);
                }
            }
            if (projectile.physicsState == 1) {
                if (projectile.target != null) {
                    if (!((Enemy) projectile.target).behindGround) {
                        // A stuck projectile is drawn 5 units in front of its target, or at the
                        // same depth when the target is behind ground.
                        projectile.sprite.setVertexZ(projectile.target.sprite.getVertexZ() + 5.0f);
                    } else {
                        projectile.sprite.setVertexZ(projectile.target.sprite.getVertexZ());
                    }
                }
            } else if (!projectile.behindGround) {
                if (projectile.entityState != 2) {
                    float scaleForDevice = GameState.getInstance().getScaleForDevice() * 200.0f;
                    // Projectiles with no bounces left get a zero depth offset. The others get 200
                    // times the device scale.
                    if (projectile.bounces <= 0) {
                        scaleForDevice = 0.0f;
                    }
                    updateDepth(projectile, (int) scaleForDevice, 13, 100);
                }
            } else {
                projectile.setVertexZ(9.0f);
            }
            // Drop projectiles that left the screen (with a margin) or outlived their lifetime
            if (!GunnarExtensions.isPointInBounds(CGPoint.ccp(-300.0f, -300.0f), CGPoint.ccp(win.width + 300.0f, win.height + 300.0f), projectile.getPosition())) {
                arrayList.add(projectile);
                removeChild(projectile, true);
            } else if (projectile.lifetime > projectile.maxLife) {
                arrayList.add(projectile);
                removeChild(projectile, true);
            }
        }
        this.projectiles.removeAll(arrayList);
    }

    public void updateRealtimeHud(float delta) {
        Iterator iterator = this.hudNodes.iterator();
        while (iterator.hasNext()) {
            HudNode hudNode = (HudNode) iterator.next();
            if (hudNode.value > 0.0f) {
                hudNode.value -= delta;
                if (hudNode.value <= 0.0f) {
                    // Only nodes still above zero are counted down, so the trail is cleared once,
                    // when the value crosses zero.
                    clearTrailList(this.hudNodes.indexOf(hudNode));
                }
            }
        }
    }

    /**
     * This is a one-shot callback that unschedules itself first. On a 480x320 window the emitter
     * sits at (240, 416) with an x spread of 960.
     */
    public void updateSnowAfterFirstSpawn(float dt) {
        unschedule("updateSnowAfterFirstSpawn");
        CGSize sz = CCDirector.sharedDirector().winSize();
        CCParticleSystem snowSystem = (CCParticleSystem) snowSystems.get(0);
        snowSystem.setPosition(CGPoint.ccp(sz.width / 2.0f, sz.height * 1.3f));
        snowSystem.setPosVar(CGPoint.ccp(sz.width * 2.0f, 0.0f));
    }

    /**
     * This is a one-shot callback. The share prompt appears with about a 25% chance, at most once
     * per layer. Tutorial 14 is shown once, guarded by bit 512 of the shown-tutorials mask.
     */
    public void updateXPBars(float dt) {
        unschedule("updateXPBars");
        if (!this.deathShared && ccMacros.CCRANDOM_0_1() > 0.75f) {
            GunnarShareUtils.promptShare();
            this.deathShared = true;
        }
        if ((GameState.getInstance().getTutorialsShown() & 512) == 0 && this.hasExtraAmmo) {
            GameState.getInstance().addTutorialShown(512);
            showTutorial(14);
        }
        boolean maxed = false;
        for (int i = 0; i < this.players.size(); i++) {
            XPHudElement element = (XPHudElement) this.xpHudElements.get(i);
            HeroStat stat = GameState.getInstance().getHeroStat(i);
            int maxXpForLevel = (int) (1000.0f * GunnarExtensions.calcMinScale((float) stat.lvl));
            // With one player, bars are skipped at level 60. With two, they are skipped only when
            // both are at 60, so the overlay stays hidden only if every player is maxed.
            if (this.players.size() == 1 && i == 0 && stat.lvl >= 60) {
                maxed = true;
                break;
            }
            if (this.players.size() == 2) {
                if (i == 0 && stat.lvl >= 60) {
                    maxed = true;
                }
                if (i == 1) {
                    if (stat.lvl >= 60 && maxed) {
                        break;
                    } else {
                        maxed = false;
                    }
                }
            }
            CCSprite bar1 = (CCSprite) element.items.get(0);
            CCSprite bar2 = (CCSprite) element.items.get(1);
            // The old-progress bar stops at 98% of full width while the new one can reach 100%.
            // For example, 500 of 1000 XP gives half of uiScale.
            float percent1 = MathLib.min(((float) element.currentXp) / ((float) maxXpForLevel), 0.98f);
            bar1.setScaleX(this.uiScale * percent1);
            bar2.setScaleX(MathLib.min(((float) stat.xp) / ((float) maxXpForLevel), 1.0f) * this.uiScale);
            String append = element.maxXp > 0 ? CCFormatter.format("(Extra +%d)", Integer.valueOf(element.maxXp)) : "";
            CCBitmapFontAtlas xpAmountText = (CCBitmapFontAtlas) element.items.get(3);
            // The text shows XP gained since the last update and is blanked when nothing was
            // gained. The extra suffix appears once, because maxXp is reset to 0 below.
            xpAmountText.setString(CCFormatter.format("+%d XP %s", Integer.valueOf(stat.xp - element.currentXp), append));
            if (stat.xp == element.currentXp) {
                xpAmountText.setString("");
            }
            element.currentXp = stat.xp;
            element.maxXp = 0;
            // After 0.5 s the old bar grows to the new bar's width over 0.2 s. That finishes well
            // before the 2 s finishedXPBarAnimation callback.
            bar1.runAction(CCSequence.actions(CCDelayTime.action_3(0.5f), CCPropertyAction.action(0.2f, "setScaleX", bar1.getScaleX(), bar2.getScaleX()), CCDelayTime.action_3(0.3f)));
        }
        schedule("finishedXPBarAnimation", 2.0f);
        if (!maxed) {
            this.overlayLayer.setVisible(true);
        }
    }

    public boolean isGameOver() {
        return this.gameOver;
    }

    public void showGradeLayer() {
        GradeLayer gradeLayer = GradeLayer.create4("", this, 17, this);
        gradeLayer.setTitle("Stats");
        ArrayList arrayList = new ArrayList();
        arrayList.add("OK");
        gradeLayer.addButtons(arrayList);
        // The layer leaves via onExit before the grade layer is attached to the main menu layer at
        // z 3005.
        onExit();
        GameState.getInstance().getMainMenuLayer().addChild(gradeLayer, 3005);
        gradeLayer.setVertexZ(990.0f);
    }

    /**
     * Player data is written to GameLayer.json in the save directory. Failures are only printed,
     * so callers cannot tell whether the save succeeded.
     */
    public void saveLayerState() {
        try {
            GameState.getInstance().jsonMapper.writeValue(new File(GameState.getSaveDirectory(), "GameLayer.json"), buildPlayerMap());
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }
}
