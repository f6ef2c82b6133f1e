package com.quarino.battlebow;

import com.badlogic.gdx.math.MathUtils;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Entity;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.entity.Projectile;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.labels.DamageLabel;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import java.util.ArrayList;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

/**
 * Giant class that handles the game
 *
 */
public class GameLayer extends CCColorLayer implements MenuConfirmProtocol {
    public static final GameLayer.ProjectileTypes[] projectileTypes = GameLayer.ProjectileTypes.values();
    public static final GameLayer.WeaponTypes[] weaponTypes = GameLayer.WeaponTypes.values();

    public static final ccColor3B DEFAULT_COLOR = new ccColor3B(200, 0, 55);

    protected int groundHeight;
    protected int countdown;

    protected ArrayList<Enemy> enemies;
    protected ArrayList<Projectile> projectiles;
    protected ArrayList<Entity> effects;

    protected ArrayList<Player> players;
    protected Player player1;
    protected Player player2;
    protected CCBitmapFontAtlas countdownLabel;
    protected GameState gameState;

    protected ArrayList actionBarFills;

    private Entity spawnGib(Enemy enemy, int index) {
        String resName = NSString.formatString("%s_gib", enemy.spriteName);
        // Gib velocity is ±300 horizontally and 25 ± 50 (-25 to 75) vertically.
        Entity gibEntity = spawnDebris(enemy.getPosition(), CGPoint.ccp(300 * MathLib.CCRANDOM_MINUS1_1(), 25 + (50 * MathLib.CCRANDOM_MINUS1_1())), enemy.getZOrder(), index, resName);
        gibEntity.sprite.setColor(enemy.sprite.getColor());
        gibEntity.setScale(enemy.scaleX());
        // The gib starts at a random height of up to a quarter of the enemy sprite's height.
        gibEntity.positionZ = (MathLib.CCRANDOM_0_1() * (enemy.sprite.contentSize().height / 4));;
        updateDepth(gibEntity, 0, 13, 100);
        return gibEntity;
    }

    private void updateEnemies(float dt) {
        ArrayList<Enemy> trash = new ArrayList<>();
        Enemy element;
        for (Enemy anEnemy : enemies) {
            element = anEnemy;
            // get a total timespan
            element.lifetime += dt;
            // update pulse life
            element.pulseOffset += dt;
            element.move(dt);
            // update position, velocity from acceleration, push velocity
            element.applyPhysics(dt);
            // update with the color
            element.updateColors(dt);

            // advance the attack animation
            if (element.getEnemyState() == 6) {
                // Get the current animation
                ArrayList animArray = (ArrayList) element.anims.get(element.playingAnim);
                // This is how long the current frame lasts. pulseOffset is reset on each advance,
                // so every frame waits its own listed time.
                float kEnemyFrame = (Float) animArray.get(element.animFrame);

                if (element.pulseOffset > kEnemyFrame) {
                    // advance to next frame
                    element.pulseOffset = 0;
                    element.animFrame++;
                    if (element.animFrame < animArray.size()) {

                        String modifier = "";
                        if (element.playingAnim == 0) modifier = "_slash_";
                        element.displayFrame(CCFormatter.format("%s%d", modifier, element.animFrame));
                    }

                    // was the last frame reached
                    if (element.animFrame >= animArray.size()) {

                        // was the last frame displayed?
                        if (element.enemyType == 5) {
                            element.setEnemyState(9);
                            // The rest lasts 1.5 to 3.5 s.
                            element.stateTimer = 1.5f + 2.0f * MathUtils.random(1.0f);
                            element.displayFrame("_rest_0");
                        } else {
                            element.setEnemyState(3);
                            element.playAnimation(element.animation1, true);
                        }

                    } else {
                        // have we reached the point for attacking/damage?
                        if (element.animFrame + 1 >= animArray.size()) {
                            // The hit lands only if the target is still within detectionRange on
                            // the last frame, so a player who moves away during the wind-up takes
                            // no damage. Distance is measured from a point a quarter of the scaled
                            // sprite height below the sprite's position, the same point used to
                            // start the attack.
                            if (CGPoint.ccpDistance(element.targetPlayer.getPosition(), CGPoint.ccp(element.sprite.getPosition().x, (float)(element.sprite.getPosition().y - 0.25 * (double) element.contentSize.height * (double) element.getScale()))) < element.detectionRange) {

                                // Grab player;
                                Player kPlayer = element.targetPlayer;

                                // Deal contact damage
                                damagePlayer(kPlayer, element.contactDamage);
                                updateBowCharge();

                                // A type-specific attack voice plays 40% of the time.
                                if (MathUtils.random(1.0f) > 0.6f) {
                                    switch (element.enemyType) {
                                        case 1:
                                            MyAudioEngine.sharedEngine().playEffect("SoundFX/FiendHurt2.wav", 0);
                                            break;
                                        case 2:
                                            MyAudioEngine.sharedEngine().playEffectAtVolume("SoundFX/HarpyAttack2.wav", 0, 0.5f);
                                            break;
                                        case 3:
                                        case 4:
                                            float kItem = MathUtils.random(1.0f);
                                            MyAudioEngine kAudio;
                                            if (kItem < 0.3f) {
                                                kAudio = MyAudioEngine.sharedEngine();
                                                kAudio.playEffect("SoundFX/BulldemonAttack.wav", 0);
                                            } else if (kItem < 0.6f) {
                                                kAudio = MyAudioEngine.sharedEngine();
                                                kAudio.playEffect("SoundFX/BulldemonRun.wav", 0);
                                            } else {
                                                kAudio = MyAudioEngine.sharedEngine();
                                                kAudio.playEffect("SoundFX/BulldemonRun2.wav", 0);
                                            }
                                            break;
                                    }
                                }

                                // Types 6–9 roar 80% of the time. The impact sound below always
                                // plays, on channel 3.
                                if (MathLib.CCRANDOM_0_1() > 0.2f) {
                                    float kRoar;
                                    MyAudioEngine kAudio2;
                                    switch (element.enemyType) {
                                        case 6:
                                        case 8:
                                            kRoar = MathLib.CCRANDOM_0_1();
                                            if (kRoar < 0.25f) {
                                                kAudio2 = MyAudioEngine.sharedEngine();
                                                kAudio2.playEffect("SoundFX/snowdemon_attack_01.wav", 0);
                                            } else if (kRoar < 0.5f) {
                                                kAudio2 = MyAudioEngine.sharedEngine();
                                                kAudio2.playEffect("SoundFX/snowdemon_attack_02.wav", 0);
                                            } else if (kRoar < 0.75f) {
                                                kAudio2 = MyAudioEngine.sharedEngine();
                                                kAudio2.playEffect("SoundFX/snowdemon_attack_03.wav", 0);
                                            } else {
                                                kAudio2 = MyAudioEngine.sharedEngine();
                                                kAudio2.playEffect("SoundFX/snowdemon_attack_04.wav", 0);
                                            }
                                            break;
                                        case 7:
                                        case 9:
                                            kAudio2 = MyAudioEngine.sharedEngine();
                                            kAudio2.playEffect("SoundFX/ogre_attack_02.wav", 0);
                                    }
                                }

                                if (element.enemyType == 3 || element.enemyType == 4) {
                                    MyAudioEngine kAudio3;
                                    if (MathUtils.random(1.0f) < 0.5f) {
                                        kAudio3 = MyAudioEngine.sharedEngine();
                                        kAudio3.playEffect("SoundFX/BulldemonHit.wav", 3);
                                    } else {
                                        kAudio3 = MyAudioEngine.sharedEngine();
                                        kAudio3.playEffect("SoundFX/BulldemonHit2.wav", 3);
                                    }
                                } else if (element.enemyType == 5) {
                                    MyAudioEngine kAudio4 = MyAudioEngine.sharedEngine();
                                    kAudio4.playEffect("SoundFX/EndbossPunch.wav", 3);
                                } else if (element.enemyType == 6 || element.enemyType == 8) {
                                    float kSnow = MathLib.CCRANDOM_0_1();
                                    if (kSnow < 0.33f) {
                                        MyAudioEngine.sharedEngine().playEffect("SoundFX/bite_3.wav", 3);
                                    } else if (kSnow < 0.66f) {
                                        MyAudioEngine.sharedEngine().playEffect("SoundFX/bite_4.wav", 3);
                                    } else {
                                        MyAudioEngine.sharedEngine().playEffect("SoundFX/bite_5.wav", 3);
                                    }
                                } else {
                                    float kRandom = MathUtils.random(1.0f);
                                    if (kRandom < 0.2f) {
                                        MyAudioEngine.sharedEngine().playEffect("SoundFX/MeleeAttackEcho.wav", 3);
                                    } else if (kRandom < 0.4f) {
                                        MyAudioEngine.sharedEngine().playEffect("SoundFX/Bite1.wav", 3);
                                    } else if (kRandom < 0.6f) {
                                        MyAudioEngine.sharedEngine().playEffect("SoundFX/Bite2.wav", 3);
                                    } else if (kRandom < 0.8f) {
                                        MyAudioEngine.sharedEngine().playEffect("SoundFX/FiendHit.wav", 3);
                                    } else {
                                        MyAudioEngine.sharedEngine().playEffect("SoundFX/FiendHit2.wav", 3);
                                    }
                                }
                            }
                        }

                    }
                }

            }


            // have we reached a player that we can attack
            if (element.getEnemyState() != 11 &&
                    element.getEnemyState() != 5 &&
                    element.targetPlayer != null &&
                    element.targetPlayer.getPlayerState() != 5 &&
                    CGPoint.ccpDistance(element.targetPlayer.getPosition(), CGPoint.ccp(element.sprite.getPosition().x, (float) (element.sprite.getPosition().y - 0.25 * (double) element.contentSize.height * (double) element.getScale()))) < element.detectionRange
                    && element.pulseOffset > element.scaleFactor + element.hitFlashTimer) {

                element.setEnemyState(6);
                element.displayFrame("_slash_0");
                element.animFrame = 0;
                element.playingAnim = 0;
                // pulseOffset is both the attack cooldown and the per-frame animation timer in
                // state 6, so it is reset when the attack starts.
                element.pulseOffset = 0.0f;
                // This gives a random offset of up to ±30% of scaleFactor. The next attack waits
                // until pulseOffset exceeds scaleFactor plus this offset. Example: with
                // scaleFactor 2, the gap is 1.4 to 2.6 s.
                element.hitFlashTimer = element.scaleFactor * 0.3f * MathLib.CCRANDOM_MINUS1_1();
            }


            // if dead, check if bound enemies have died
            if (element.getEnemyState() == 11) {
                // follow the entity the enemy is pinned to
                if (element.physicsState == 1 &&
                        element.attachedEntity != null) {
                    // Update position
                    element.setPosition(CGPoint.ccpAdd(element.attachedEntity.getPosition(), element.spawnPoint));
                }

                // remove once the attached entity is gone
                if (element.attachedEntity != null &&
                        element.attachedEntity.entityState == 1
                        ) {
                    // mark for deletion
                    trash.add(element);
                    // An enemy can also pass the maxLife check below in the same frame and be
                    // added to trash twice. removeAll drops every occurrence, so duplicates are
                    // harmless.
                    removeChild(element, true);
                    element.sprite.removeFromParentAndCleanup(true);
                }

                if (element.lifetime > element.maxLife) {
                    // mark for deletion
                    trash.add(element);
                    removeChild(element, true);
                    element.sprite.removeFromParentAndCleanup(true);
                    // Enemies pinned to this one see entityState 1 through the check above and are
                    // removed on a later pass.
                    element.entityState = 1;
                } else if (element.lifetime > element.maxLife - 5.0f) { // fade out
                    // This fade runs only in the last 5 seconds of maxLife. Example: with 2.5 s
                    // left, fade is 128 and kFade2 is 0.5, so opacity is 135 + min(64, 120) = 199.
                    // Opacity stays between 135 and 255 and never reaches 0 here.
                    int fade = (int) (256 * ((element.maxLife - element.lifetime) / 5.0f));
                    float kFade2 = fade / 256.0f;
                    // don't fade too much in beginning
                    element.sprite.setOpacity((int) (135.0 + MathLib.min(0.5 * (double) fade, 120.0)));
                    // Red falls to 30% of tintColor while green and blue fall to 50%, so the
                    // corpse drifts toward a cooler, darker tint as kFade2 goes from 1 to 0.
                    element.sprite.setColor(new ccColor3B((int) (0.3f * element.tintColor.r + 0.7 * (double) kFade2 * (double) element.tintColor.r), (int) (0.5f * element.tintColor.g + 0.5 * (double) kFade2 * (double) element.tintColor.g), (int) (0.5f * element.tintColor.b + 0.5 * (double) kFade2 * (double) element.tintColor.b)));
                }


            }

            // Sync with sprite

            element.copyValuesToSprite();

            if (element.getEnemyState() != 1 &&
                    !element.behindGround) {
                // Dead enemies use no offset. Living ones are offset by half their scaled height.
                // Enemies in state 1 or behind the ground get a fixed depth of 9.
                float negativeVertex = (element.getEnemyState() == 11 ? 0.0f : 0.5f * element.contentSize.height * element.getScale());
                updateDepth(element, MathUtils.b(negativeVertex), 13, 100);
            } else {
                element.setVertexZ(9.0f);
            }


            // update shadow
            if (element.shadowSprite != null) {
                // The shadow shows only when the enemy is not above groundHeight minus 20
                // device-scaled units.
                if (!element.behindGround && !element.isAboveGround((int) (this.groundHeight - 20.0f * GameState.sharedState().getScaleForDevice()))) {
                    element.shadowSprite.setVisible(true);
                } else {
                    element.shadowSprite.setVisible(false);
                }

                // Shadow scale is 2 at positionZ 0 and shrinks by 0.01 per unit, clamped to
                // 1.25–2. Example: positionZ 50 at device scale 1 gives 1.5. Type 1 is then
                // reduced to 80%, giving 1.0 to 1.6.
                element.shadowSprite.setScale(MathUtils.clamp(2.0f - 0.01f * element.positionZ * GameState.sharedState().getScaleForDevice(), 1.25f, 2.0f));
                if (element.enemyType == 1) {
                    element.shadowSprite.setScale(element.shadowSprite.getScale() * 0.8f);
                }
            }
        }


        // clean up dead enemies
        enemies.removeAll(trash);
        projectiles.removeAll(trash);
    }


    private void performMeleeAttack(int comboLevel, int playerIndex) {

        Player kPlayer = (Player) players.get(playerIndex);
        boolean kDamage = false;
        int kMaxHits = 0;


        for (Enemy element : enemies) {
            // Enemies in state 5 are skipped, and state 5 is the recovery state set below. An
            // enemy just hit cannot be hit again until its stateTimer runs out.
            if (element.getEnemyState() == 11 ||
                    element.getEnemyState() == 5 ||
                    element.getEnemyState() == 1
                    ) {
                continue;
            }

            float kDistance = CGPoint.ccpDistance(kPlayer.getPosition(), element.sprite.getPosition());

            if (element.behaviorType == 4) {
                // For behaviorType 4, 1.1 × detectionRange is subtracted from the distance, so
                // these enemies can be hit from farther away.
                kDistance -= element.detectionRange * 1.1f;
            }

            if (kDistance < kPlayer.meleeWeapon.range && isMeleeInRange(kPlayer, element)) {
                kDamage = true;

                // spawn effect
                Entity kEffect = spawnAnimatedDebris(CGPoint.ccpMult(CGPoint.ccpAdd(element.getPosition(), kPlayer.getPosition()), 0.5f), CGPoint.ccp(0.0f, 0.0f), (int) element.positionZ, "explosion", "elliptichit", 3, 1.5f);
                kEffect.sprite.setColor(ccColor3B.ccc3(255, 255, 100));

                // transition to recovery state
                if (element.enemyType != 5) {
                    // Type 5 never enters recovery, so melee hits do not interrupt it.
                    element.setEnemyState(5);
                    element.stateTimer = 0.3f;
                }

                HeroStat hero = GameState.sharedState().getHeroStat(playerIndex);
                if (comboLevel == 0) {
                    element.setPushVelocity(CGPoint.ccpAdd(element.velocity, CGPoint.ccp(0.0f, 300.0f * GameState.sharedState().getDeviceScale())));
                    element.setPushVelocityZ(250.0f * GameState.sharedState().getDeviceScale());

                    dealDamage(element, kPlayer.meleeWeapon.damage, playerIndex, hero.itemStatsSum.meleeCritChance, GameLayer.ProjectileTypes.kTagDeathTypeMelee.ordinal());
                } else {
                    element.setPushVelocity(CGPoint.ccpAdd(element.velocity, CGPoint.ccp(0.0f, 150.0f * GameState.sharedState().getDeviceScale())));
                    element.setPushVelocityZ(50.0f * GameState.sharedState().getDeviceScale());

                    float kCombo = 1.0f;
                    // The sorceress's second combo hit deals 1.8× damage, truncated to int.
                    if (comboLevel == 1 && kPlayer.getHeroType() == GameState.HeroTypes.kTagHeroSorceress.ordinal()) {
                        kCombo = 1.8f;
                    }
                    dealDamage(element, (int) (kCombo * kPlayer.meleeWeapon.damage), playerIndex, hero.itemStatsSum.meleeCritChance, GameLayer.ProjectileTypes.kTagDeathTypeMelee.ordinal());
                }

                // let gravity suck the enemy down
                element.isNewVelocity = true;
                if (element.behaviorType != 3) {
                    element.accelerationZ = element.gravityAcceleration;
                }

                if (element.hitPoints <= 0) {
                    stepEnemy(element);
                }

                kMaxHits++;


                // the first combo hit reaches every enemy in range
                if (kMaxHits >= kPlayer.meleeWeapon.maxHits && comboLevel != 0) {
                    break;

                }

                kDamage = true;
            }
        }

        if (kDamage) {


            if (comboLevel == 0) {
                // The quest advances once per opening swing, however many enemies it hit.
                GameState.sharedState().advanceQuestsWithTag(0x6, -1, -1, kPlayer.getHeroType(), 1);
            }


            // Only the mapped weapon kinds 14–17 make a hit sound. Other weapons are silent.
            switch (weaponTypeSwitchTable()[weaponTypes[kPlayer.meleeWeapon.weaponType].ordinal()]) {
                default:
                    break;

                case 14:
                case 16:
                    if (ccMacros.CCRANDOM_0_1() < 0.5f) {
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/SwordSlice.wav", 1);
                    } else {
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/SwordSlice2.wav", 1);
                    }
                    break;

                case 15:
                    if (ccMacros.CCRANDOM_0_1() < 0.5f) {
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/AxeHit.wav", 1);
                    } else {
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/AxeHit2.wav", 1);
                    }
                    break;

                case 17:
                    if (ccMacros.CCRANDOM_0_1() < 0.5f) {
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/StaffHit.wav", 1);
                    } else {
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/StaffHit3.wav", 1);
                    }
                    break;
            }

        } else {
            CGPoint kTextPosition = CGPoint.ccpAdd(kPlayer.getPosition(), CGPoint.ccpMult(CGPoint.ccp(10.0f * ccMacros.CCRANDOM_MINUS1_1(), 40.0f + 10.0f * ccMacros.CCRANDOM_MINUS1_1()), GameState.sharedState().getDeviceScale()));
            this.addChild(DamageLabel.createDamage("MISSED", "GentiumGunnar20.fnt", GunnarExtensions.colorWhite, kTextPosition, 0.3f), 3000);


            switch (weaponTypeSwitchTable()[weaponTypes[kPlayer.meleeWeapon.weaponType].ordinal()]) {
                case 14:
                case 16:
                    MyAudioEngine.sharedEngine().playEffect("SoundFX/SwordSmallMiss.wav", 1);
                    break;
                case 15:
                    MyAudioEngine.sharedEngine().playEffect("SoundFX/AxeMiss.wav", 1);
                    break;
                case 17:
                    MyAudioEngine.sharedEngine().playEffect("SoundFX/StaffMiss.wav", 1);
                    break;

                default:
                    break;
            }

        }
    }


    private void handlePlayerDeath(Player dyingPlayer) {
        // A revive happens only when the countdown has run out. Setting it to -1 keeps a stale
        // countdown from being shown or reused.
        if (countdown <= 0) {


            if (countdownLabel != null) {
                countdownLabel.setVisible(false);
            }

            countdown = -1;

            // In co-op, the surviving partner pays half its health for the revive. If player1 is
            // the dying player outside co-op, the halving is overwritten by the next line.
            Player kPlayer = player1;
            if (gameState.isCoop() && kPlayer == dyingPlayer) {
                kPlayer = player2;
            }

            kPlayer.health = (int) (kPlayer.health * 0.5f);
            // Example: with max health 100, the revived player starts with 30.
            dyingPlayer.health = (int) (dyingPlayer.getMaxHealth() * 0.3f);
            dyingPlayer.setPlayerState(0);
            dyingPlayer.sprite.setOpacity(255);
            dyingPlayer.sprite.setVertexZ(801.0f);

            // Charge is cleared so a charge held before death does not carry over into the revive.
            dyingPlayer.gun.chargeTime = 0.0f;
            dyingPlayer.meleeWeapon.chargeTime = 0.0f;

            dyingPlayer.displayFrame("_stand");

            updateHud();
        }
    }


    private void fireProjectiles(CGPoint cgPoint, int playerIndex) {
        int kAngleJitter;

        Player kPlayer = (Player) players.get(playerIndex);
        float kCharge = 1.0f;
        if (kPlayer.gun.chargeable) {
            // The ratio is capped at 1. The "_fast" sprites and full bow damage need exactly 1.0,
            // which only chargeTime ≥ maxChargeTime produces.
            kCharge = MathLib.min(kPlayer.gun.chargeTime / kPlayer.gun.maxChargeTime, 1.0f);
        }

        String kFile = "Projectiles/" + GameState.projectileName(kPlayer.gun.projectileType);
        kAngleJitter = 0;

        switch (projectileTypeSwitchTable()[projectileTypes[kPlayer.gun.projectileType].ordinal()]) {
            case 1:
                if (kCharge == 1.0f) {
                    kFile = "Projectiles/arrow_fast";
                }
                break;
            case 3:
                if (kCharge == 1.0f) {
                    kFile = "Projectiles/arrow_metal_fast";
                }
                break;
            case 4:
                // rotVelocity is 1500 to 2300 in magnitude with a random sign. Cases 5 and 6 use
                // 2000 to 3000.
                kAngleJitter = (int) (1500 + 800 * MathLib.CCRANDOM_0_1());
                if (MathLib.CCRANDOM_0_1() < 0.5) {
                    kAngleJitter *= -1;
                }
                break;
            case 5:
                kAngleJitter = (int) (2000 + 1000 * MathLib.CCRANDOM_0_1());
                if (MathLib.CCRANDOM_0_1() < 0.5) {
                    kAngleJitter *= -1;
                }
                break;
            case 6:
                kAngleJitter = (int) (2000 + 1000 * MathLib.CCRANDOM_0_1());
                if (MathLib.CCRANDOM_0_1() < 0.5) {
                    kAngleJitter *= -1;
                }
                break;
            default:
                break;
        }

        for (int i = 0; i < kPlayer.gun.projectileCount; i++) {
            Projectile projectile = Projectile.create(kPlayer.gun.projectileType);


            // Lightning types get no sprite here, yet the lightning branch below reads
            // projectile.sprite. Projectile.create must therefore supply one for those types.
            if (projectile.typeOrdinal != ProjectileTypes.kTagProjectileTypeLightning.ordinal() && projectile.typeOrdinal != ProjectileTypes.kTagProjectileTypeLightningBall.ordinal()) {
                projectile.sprite = CCSprite.sprite(CCFormatter.format("%s.png", kFile));
                projectile.addChild(projectile.sprite);
            }

            projectiles.add(projectile);
            projectile.setScale(projectile.scale);
            projectile.setPosition(kPlayer.getGunPosition());
            addChild(projectile, 2000, 0x4);

            float kAngleOffset = 0.0f;
            if (kPlayer.gun.projectileCount > 1) {
                // This spreads shots evenly within ±15 degrees. Example: 3 projectiles get -10, 0
                // and +10. The outer shots never reach ±15.
                kAngleOffset = (-1.0f + 2.0f * ((i + 0.5f) / kPlayer.gun.projectileCount)) * 15.0f;
            }
            CGPoint kAimVector = computeAimVector(cgPoint, kPlayer.playerIndex, kAngleOffset);

            float kSpeed = kPlayer.gun.speed;
            float kDamage = kPlayer.gun.damage;

            if (kPlayer.gun.chargeable) {
                kSpeed *= kCharge;

                if (kPlayer.gun.weaponType == WeaponTypes.kTagWeaponBow.ordinal() || kPlayer.gun.weaponType == WeaponTypes.kTagWeaponBowSpread.ordinal() || kPlayer.gun.weaponType == WeaponTypes.kTagWeaponBowBurning.ordinal()) {
                    // A partial charge costs twice. Example: damage 10 at half charge gives 10 ×
                    // 0.5 × 0.8 = 4, while full charge gives 10.
                    kDamage *= kCharge;
                    if (kCharge != 1.0f) {
                        kDamage *= 0.8f;
                    }

                }
            }

            projectile.pierces = kPlayer.gun.pierces;
            projectile.flags = kPlayer.gun.flags;
            projectile.index = playerIndex;
            projectile.velocity = CGPoint.ccpMult(kAimVector, kSpeed);
            projectile.isNewVelocity = true;

            projectile.setRotation(GunnarExtensions.getAngleFromPoint(kAimVector));

            // Angular speed
            projectile.rotVelocity = kAngleJitter;
            // The charged damage is stored in bounces, truncated toward zero, so 4.8 becomes 4.
            projectile.bounces = (int) kDamage;
            projectile.spawnIndex = kPlayer.gun.spawnIndex;
            projectile.timer = kPlayer.gun.timer;
            // This overwrites the typeOrdinal set by Projectile.create. The sprite check above
            // used the value from create.
            projectile.typeOrdinal = kPlayer.gun.projectileType;

            // spin starts as the raw ranged crit chance. The block below turns it into 2 or 0 only
            // when spawnIndex > 0.
            projectile.spin = GameState.sharedState().getHeroStat(playerIndex).itemStatsSum.rangedCritChance;

            if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeLightning.ordinal()) {
                projectile.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
                projectile.sprite.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));

                projectile.setScaleX(0.8f * gameState.getScaleForDevice());

                // The beam is anchored at its bottom, so tempPosition is its far end: the gun
                // position plus the aim direction scaled by the sprite's scaled height.
                CGPoint position = CGPoint.ccpMult(kAimVector, projectile.sprite.getContentSize().height * projectile.getScaleY());
                projectile.tempPosition = CGPoint.ccpAdd(projectile.getPosition(), position);

                projectile.hit = true;
            } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeBuckshot.ordinal()) {
                // factor is 1 for the middle shot and near 0 at the edges. Example: with 3 shots,
                // the factors are 1/3, 1, 1/3. Middle speed is 0.8 to 1.2 times base, and edge
                // speed is about 0.67 to 0.8. A single shot gets factor 1.
                float factor = 1.0f - MathLib.abs(-1.0f + 2.0f * ((i + 0.5f) / kPlayer.gun.projectileCount));
                projectile.velocity = CGPoint.ccpMult(projectile.velocity, factor * 0.4f * MathLib.CCRANDOM_0_1() + (0.6f + 0.2f * factor));
            } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal()) {
                // Psycho bolts fly at a third of normal speed, scaled for the device.
                projectile.velocity = CGPoint.ccpMult(projectile.velocity, 0.33333334f * GameState.sharedState().getScaleForDevice());
            }

            if (projectile.spawnIndex > 0) {
                if (rollChance(projectile.spin)) {
                    projectile.spin = 2;
                } else {
                    projectile.spin = 0.0f;
                }
            }

        }
    }


}
