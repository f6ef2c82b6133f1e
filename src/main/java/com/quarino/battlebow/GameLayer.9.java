package com.quarino.battlebow;

import com.badlogic.gdx.a.a;
import com.quarino.battlebow.entity.AlphaSpriteBatchNode;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.entity.Projectile;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.labels.QuestUpdateLabel;
import com.quarino.battlebow.loadout.LoadoutLayer;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.utils.GunnarShareUtils;
import java.util.ArrayList;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

/**
 * Main game layer: each tick moves players, projectiles and enemies, resolves hits, and hosts the
 * pause, resume and quest overlays. It passes itself to ConfirmLayer.create as the
 * MenuConfirmProtocol delegate for those dialogs.
 */
public class GameLayer extends CCColorLayer implements MenuConfirmProtocol {
    /**
     * Cached once, because values() builds a new array on every call.
     */
    public static final WeaponTypes[] weaponTypes = WeaponTypes.values();
    private static final String logTag = GameLayer.class.getSimpleName();
    public static final ccColor3B DEFAULT_COLOR = new ccColor3B(200, 0, 55);

    protected AlphaSpriteBatchNode enemyBatch;
    protected int bossCount;
    protected int bonusEnemyCount;
    protected int spawnInterval;
    protected boolean gameStarted;
    protected boolean isGameOver;
    protected boolean deathShared;
    protected ArrayList enemies;
    protected ArrayList projectiles;
    protected ArrayList players;
    protected Player player1;
    protected Player player2;
    protected GameState gameState;
    public boolean coopEnabled = false;
    protected String currentLevelKey;
    protected ArrayList actionBarFills;
    protected ArrayList floatingTexts;
    protected ArrayList xpHudElements;

    /**
     * Tests every live projectile against every enemy and applies the per-type hit response.
     * Projectiles are removed from the scene right away, but they stay in the projectiles list
     * until the end, so loop indices never shift during the pass.
     */
    public void resolveCollisions()
    {
        final ArrayList enemiesToRemove = new ArrayList();
        final ArrayList projectilesToDelete = new ArrayList();
        ArrayList burningProjectiles = new ArrayList();
        ArrayList burningEnemies = new ArrayList();
        int i;
        for (i = 0; i < projectiles.size(); i++) {
            final Projectile projectile = (Projectile) this.projectiles.get(i);
            if (projectile.physicsState != 1
                    && projectile.entityState != 2
                    && projectile.bounces > 0) {
                int k = 0;
                boolean b1 = true;
                for (int j = 0; j < this.enemies.size(); j++) {
                    final Enemy enemy = (Enemy) this.enemies.get(j);
                    if (enemy.getEnemyState() != 11) {
                        if (enemy.getEnemyState() != 1 || enemy.lifetime >= 0.5) {
                            if (!enemy.behindGround) {
                                // The projectile test is repeated for each enemy because an
                                // earlier hit in this pass can set physicsState 1, set entityState
                                // 2 or zero its bounces. Once that happens it hits no further
                                // enemy this frame.
                                if (projectile.physicsState != 1
                                        && projectile.entityState != 2
                                        && projectile.bounces > 0) {
                                    final CGRect boundingBox2 = enemy.sprite.getBoundingBox();
                                    // Shrinks the enemy box by its ratios on both sides, so it
                                    // stays centred. With a width of 100 and a ratio of 0.2, the
                                    // origin moves 20 right and the width becomes 60.
                                    boundingBox2.origin = CGPoint.ccpAdd(boundingBox2.origin, CGPoint.ccp(boundingBox2.size.width * enemy.hitboxHeightRatio, boundingBox2.size.height * enemy.bodyYRatio));
                                    boundingBox2.size.width *= 1.0f - 2.0f * enemy.hitboxHeightRatio;
                                    boundingBox2.size.height *= 1.0f - 2.0f * enemy.bodyYRatio;
                                    if (enemy.getScaleX() / this.gameState.getScaleForDevice() > 0.8f) {
                                        // For enemies scaled above 0.8 of the device scale, the
                                        // box is raised by three quarters of its height and
                                        // halved. A 100-high box becomes 50 high and starts 75 up.
                                        boundingBox2.origin = CGPoint.ccpAdd(boundingBox2.origin, CGPoint.ccp(0.0f, boundingBox2.size.height * 0.75f));
                                        boundingBox2.size.height *= 0.5f;
                                    }
                                    if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeLightning.ordinal()) {
                                        // Lightning has no box. It hits when the enemy position
                                        // lies within one box width of the segment from
                                        // tempPosition to the current position.
                                        b1 = this.isNearSegment(projectile.getPosition(), projectile.tempPosition, enemy.sprite.getPosition(), boundingBox2.size.width);
                                    } else {
                                        final CGRect boundingBox3 = projectile.sprite.getBoundingBox();
                                        // The projectile box is anchored at the projectile
                                        // position plus half of the sprite box origin, then scaled
                                        // by the projectile's own scale.
                                        boundingBox3.origin = CGPoint.ccpAdd(projectile.getPosition(), CGPoint.ccpMult(boundingBox3.origin, 0.5f));
                                        boundingBox3.size.width *= projectile.getScaleX();
                                        boundingBox3.size.height *= projectile.getScaleY();
                                        b1 = CGRect.intersects(boundingBox2, boundingBox3);
                                    }
                                    if (b1) {
                                        this.dealProjectileDamage(enemy, projectile);
                                        // A shot counts as hit only on the first enemy it touches.
                                        // projectile.index must be a valid index into players.
                                        if (projectile.hitCount == 0) {
                                            final Player player = (Player) this.players.get(projectile.index);
                                            player.setShotsHit(player.getShotsHit() + 1);
                                        }
                                        ++projectile.hitCount;
                                        if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeArrow.ordinal() || projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeSpreadArrow.ordinal()) {
                                            if (projectile.bounces > 0) {
                                                enemy.setPushVelocity(projectile.velocity);
                                                enemy.isNewVelocity = true;
                                            }
                                            if (enemy.hitPoints > 0) {
                                                projectile.friction = 0.05f;
                                                projectile.bounces = 0;
                                                if (projectile.exploded) {
                                                    projectile.maxLife = projectile.lifetime + 3.0f;
                                                    projectile.entityState = 2;
                                                } else {
                                                    projectile.physicsState = 1;
                                                    projectile.target = enemy;
                                                    projectile.previousPosition = CGPoint.ccpSub(projectile.getPosition(), enemy.sprite.getPosition());
                                                }
                                            } else if (enemy.hitPoints <= 0) {
                                                if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeArrow.ordinal() && projectile.hitCount < 2) {
                                                    // Only a plain arrow's first hit can pass through a
                                                    // kill, because hitCount was already raised and
                                                    // below 2 means first. The cast truncates: 3 bounces
                                                    // become 0 (from 0.9), which also ends further hits,
                                                    // while 4 become 1.
                                                    projectile.bounces = (int) (projectile.bounces * 0.3f);
                                                    final CGPoint mult = CGPoint.ccpMult(projectile.velocity, 0.85f);
                                                    projectile.velocity = mult;
                                                    projectile.isNewVelocity = true;
                                                } else {
                                                    projectile.physicsState = 1;
                                                    projectile.target = enemy;
                                                    projectile.previousPosition = CGPoint.ccpSub(projectile.getPosition(), enemy.sprite.getPosition());
                                                    enemy.setPushVelocity(CGPoint.ccpMult(projectile.velocity, 1.0f));
                                                    enemy.setPushVelocityZ(200.0f * GameState.getInstance().getScaleForDevice());
                                                    enemy.accelerationZ = enemy.gravityAcceleration;
                                                    enemy.isNewVelocity = true;
                                                    enemy.velocityDamping = 1.0f;
                                                }
                                            }
                                            if (projectile.physicsState == 1) {
                                                if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeArrow.ordinal()) {
                                                    String frameJpg = "Projectiles/arrow_stuck.png";
                                                    // Half of the stuck plain arrows show the broken
                                                    // texture, and of those about half are mirrored. b1
                                                    // is reused here as the flip flag; it is recomputed
                                                    // before the next enemy.
                                                    if (MathLib.CCRANDOM_0_1() > 0.5f) {
                                                        if (MathLib.CCRANDOM_0_1() < 0.5f) {
                                                            b1 = true;
                                                        } else {
                                                            b1 = false;
                                                        }
                                                        projectile.sprite.setFlipX(b1);
                                                        frameJpg = "Projectiles/arrow_stuck_broken.png";
                                                    }
                                                    String formattedString = CCFormatter.format(frameJpg);
                                                    final CCTexture2D addImage = CCTextureCache.sharedTextureCache().addImage(formattedString);
                                                    projectile.sprite.setTexture(addImage);
                                                } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeSpreadArrow.ordinal()) {
                                                    String frameJpg = "Projectiles/arrow_metal_stuck.png";
                                                    String formattedString2 = CCFormatter.format(frameJpg);
                                                    final CCTexture2D addImage2 = CCTextureCache.sharedTextureCache().addImage(formattedString2);
                                                    projectile.sprite.setTexture(addImage2);
                                                }
                                            }
                                            MyAudioEngine.getInstance().playEffect("SoundFX/Hit1.wav",2);
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeBurningArrow.ordinal()) {
                                            enemy.setPushVelocity(projectile.velocity);
                                            enemy.isNewVelocity = true;
                                            // Burning projectiles and their enemies go into two
                                            // lists at the same positions; the fire is spawned
                                            // only after the loops. The projectile is left out of
                                            // the scene and queued for deletion at once.
                                            burningProjectiles.add(projectile);
                                            burningEnemies.add(enemy);
                                            this.removeChild(projectile, true);
                                            projectile.entityState = 1;
                                            projectilesToDelete.add(projectile);
                                            MyAudioEngine.getInstance().playEffect("SoundFX/ArrowBurningHitShort.wav",2);
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeCannonball.ordinal()) {
                                            // The push direction is the projectile velocity plus
                                            // the enemy-from-projectile direction scaled to the
                                            // same speed, halved.
                                            final CGPoint normalize = CGPoint.ccpNormalize(CGPoint.ccpSub(enemy.getPosition(), projectile.getPosition()));
                                            final float ccpLength = CGPoint.ccpLength(projectile.velocity);
                                            final CGPoint ccpAdd = CGPoint.ccpAdd(projectile.velocity, CGPoint.ccpMult(normalize, ccpLength));
                                            enemy.setPushVelocity(CGPoint.ccpMult(ccpAdd, 0.5f));
                                            enemy.setPushVelocityZ(200.0f * GameState.getInstance().getScaleForDevice());
                                            if (enemy.behaviorType != 3) {
                                                enemy.accelerationZ = enemy.gravityAcceleration;
                                            }
                                            enemy.isNewVelocity = true;
                                            if (enemy.hitPoints > 0) {
                                                projectile.bounces = 0;
                                                projectile.rotDamping = 0.2f;
                                                projectile.velocityDamping = 0.2f;
                                                // The velocity is reversed and halved here, then
                                                // reflected around the hit normal and halved again.
                                                // A ball moving at 400 rebounds at 100, since the
                                                // reflection keeps the length.
                                                projectile.velocity = CGPoint.ccpMult(projectile.velocity, -0.5f);
                                                // reflect the reversed velocity around the hit normal
                                                projectile.velocity = CGPoint.ccpMult(CGPoint.ccpSub(CGPoint.ccpMult(CGPoint.ccpMult(normalize, CGPoint.ccpDot(projectile.velocity, normalize)), 2.0f), projectile.velocity), 0.5f);
                                                projectile.isNewVelocity = true;
                                                enemy.setEnemyState(5);
                                                enemy.stateTimer = 0.5f;
                                                MyAudioEngine.getInstance().playEffect("SoundFX/CannonballHit.wav",2);
                                            } else {
                                                this.explodeEnemy(enemy);
                                            }
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeGrenade.ordinal()) {
                                            this.spawnExplosion(projectile.getPosition(), CGPoint.ccp(0.0f, 0.0f), (int) projectile.positionZ, "Effects/explosion", "explosion_black");
                                            if (enemy.hitPoints <= 0) {
                                                this.explodeEnemy(enemy);
                                            } else {
                                                enemy.setPushVelocity(CGPoint.ccpMult(projectile.velocity, 1.0f));
                                                enemy.isNewVelocity = true;
                                            }
                                            this.applyBlast(projectile.spawnIndex, projectile.getPosition(), projectile.timer, 200.0f, projectile.spin, projectile.index, projectile.typeOrdinal);
                                            this.removeChild(projectile, true);
                                            projectile.entityState = 1;
                                            projectilesToDelete.add(projectile);
                                            MyAudioEngine.getInstance().playEffect("SoundFX/Explosion1.wav",2);
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeBuckshot.ordinal()) {
                                            this.removeChild(projectile, true);
                                            projectile.entityState = 1;
                                            projectilesToDelete.add(projectile);
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeBolt.ordinal()) {
                                            projectile.bounces = 0;
                                            projectile.physicsState = 1;
                                            projectile.target = enemy;
                                            projectile.previousPosition = CGPoint.ccpSub(projectile.getPosition(), enemy.sprite.getPosition());
                                            final CCTexture2D addImage3 = CCTextureCache.sharedTextureCache().addImage("Projectiles/bolt_stuck.png");
                                            projectile.sprite.setTexture(addImage3);
                                            MyAudioEngine.getInstance().playEffect("SoundFX/Hit2.wav",2);
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeHeavyBolt.ordinal()) {
                                            if (enemy.hitPoints <= 0) {
                                                enemy.setPushVelocity(CGPoint.ccpMult(projectile.velocity, 0.5f));
                                                enemy.setPushVelocityZ(200.0f * GameState.getInstance().getScaleForDevice());
                                                enemy.accelerationZ = enemy.gravityAcceleration;
                                                enemy.isNewVelocity = true;
                                                enemy.velocityDamping = 1.0f;
                                            } else {
                                                enemy.setPushVelocity(CGPoint.ccpMult(projectile.velocity, 0.2f));
                                                enemy.isNewVelocity = true;
                                            }
                                            projectile.bounces = 0;
                                            projectile.physicsState = 1;
                                            projectile.target = enemy;
                                            projectile.previousPosition = CGPoint.ccpSub(projectile.getPosition(), enemy.sprite.getPosition());
                                            MyAudioEngine.getInstance().playEffect("SoundFX/Hit4.wav",2);
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeStickyBolt.ordinal()) {
                                            projectile.bounces = 0;
                                            projectile.maxLife = projectile.lifetime + 1.0f;
                                            projectile.physicsState = 1;
                                            projectile.target = enemy;
                                            projectile.previousPosition = CGPoint.ccpSub(projectile.getPosition(), enemy.sprite.getPosition());
                                            MyAudioEngine.getInstance().playEffect("SoundFX/Hit2.wav",2);
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeLightning.ordinal()) {
                                            if (projectile.bounces > 0 && projectile.hit) {
                                                this.spawnLightningBall(enemy, projectile.index);
                                                int n2 = 0;
                                                for (final Enemy enemy2 : (ArrayList<Enemy>) this.enemies) {
                                                    // The chain reaches at most two other enemies within
                                                    // 150 units times the device scale, skipping enemies
                                                    // in states 11 and 1. It fires only while the bolt
                                                    // still has bounces and its hit flag is set.
                                                    if (enemy2 != enemy && enemy2.getEnemyState() != 11 && enemy2.getEnemyState() != 1 && CGPoint.ccpLength(CGPoint.ccpSub(enemy.getPosition(), enemy2.getPosition())) < 150.0f * this.gameState.getScaleForDevice()) {
                                                        this.launchProjectile(enemy, enemy2, projectile.index);
                                                        ++n2;
                                                    }
                                                    if (n2 >= 2) {
                                                        break;
                                                    }
                                                }
                                            }
                                            // Zeroing the bounces is deferred until every enemy
                                            // has been checked. One lightning bolt can strike
                                            // every enemy it overlaps in this pass, but none in
                                            // later frames.
                                            k = 1;
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeFireball.ordinal()) {
                                            this.spawnAnimatedDebrisFull(projectile.getPosition(), CGPoint.ccp(0.0f, 0.0f), (int) projectile.positionZ, "explosion", "circularhit", 3, 1.0f, 0.06666667f, true).sprite.setColor(ccColor3B.ccc3(255, 212, 170));
                                            enemy.setPushVelocity(projectile.velocity);
                                            enemy.isNewVelocity = true;
                                            this.applyBlastToEnemies(projectile.spawnIndex, projectile.getPosition(), projectile.timer, 100.0f, projectile.spin, projectile.index, projectile.typeOrdinal, false);
                                            this.removeChild(projectile, true);
                                            projectile.entityState = 1;
                                            projectilesToDelete.add(projectile);
                                            MyAudioEngine.getInstance().playEffect("SoundFX/FireballHit.wav",2);
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal()) {
                                            this.spawnAnimatedDebrisFull(projectile.getPosition(), CGPoint.ccp(0.0f, 0.0f), (int) projectile.positionZ, "explosion", "circularhit", 3, 0.7f, 0.06666667f, true).sprite.setColor(GunnarExtensions.colorLightMagenta);
                                            this.applyBlastToEnemies(projectile.spawnIndex, projectile.getPosition(), projectile.timer, 100.0f, projectile.spin, projectile.index, projectile.typeOrdinal, false);
                                            projectile.bounces = 0;
                                            this.removeChild(projectile, true);
                                            projectile.entityState = 1;
                                            projectilesToDelete.add(projectile);
                                            MyAudioEngine.getInstance().playEffect("SoundFX/SorceressPsychoboltHit.wav",2);
                                        }
                                        // A projectile stuck in a large enemy lives two more
                                        // seconds from now.
                                        if (projectile.physicsState == 1 && enemy.getScale() > 0.6 * GameState.getInstance().getScaleForDevice()) {
                                            projectile.maxLife = projectile.lifetime + 2.0f;
                                        }
                                        // A projectile can be queued for deletion twice in one
                                        // pass. removeAll below drops every occurrence, so that is
                                        // harmless.
                                        if (enemy.hitPoints <= 0 && this.isProjectileHitting(projectile, enemy)) {
                                            projectilesToDelete.add(projectile);
                                            this.removeChild(projectile, true);
                                        }
                                        // Dead enemies that are not retreating get one extra step
                                        // in the same frame as the killing hit.
                                        if (enemy.hitPoints <= 0 && !enemy.isRetreating) {
                                            this.stepEnemy(enemy);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (k != 0) {
                    projectile.bounces = 0;
                }
            }
        }
        // Pairs each burning projectile with the enemy stored at the same position. Both lists
        // must always be added to together.
        for (final Projectile projectile2 : (ArrayList<Projectile>) burningProjectiles) {
            this.spawnFireProjectile((Enemy) burningEnemies.get(burningProjectiles.indexOf(projectile2)), projectile2.index, projectile2);
        }
        burningProjectiles.clear();
        burningEnemies.clear();
        // Deletions are applied only after iteration, so neither loop sees the lists change size.
        this.projectiles.removeAll(projectilesToDelete);
        this.enemies.removeAll(enemiesToRemove);
    }
    public void setEnemies(ArrayList arrayList)
    {
        this.enemies = arrayList;
    }
    public void setPlayer(Player player1) {
        this.player1 = player1;
    }
    public void setPlayer2(Player player2) {
        this.player2 = player2;
    }
    public void setPlayers(ArrayList arrayList) {
        this.players = arrayList;
    }
    public void showGameRestored(float n) {
        // Unscheduled first so the scheduled callback runs once.
        this.unschedule("showGameRestored");
        final ArrayList list = new ArrayList();
        list.add("Exit");
        list.add("Continue");
        // Button order fixes the indices the delegate receives: Exit is 0 and Continue is 1, which
        // is preselected.
        final ConfirmLayer create = ConfirmLayer.create(CCFormatter.format("Game Resumed"), this, 0, this);
        create.addButtons(list);
        create.selectButton(1);
        // onExit is called on this layer directly, while it stays attached, before the dialog is
        // placed on the main menu layer above the game overlays.
        this.onExit();
        GameState.getInstance().getMainMenuLayer().addChild(create, 3005);
        create.setVertexZ(990.0f);
    }
    public void showInitialLoadout(final float n)
    {
        // One-shot callback. pushScene keeps this scene underneath, so popping the loadout scene
        // returns here.
        this.unschedule("showInitialLoadout");
        final CCScene pushScene = LoadoutLayer.createScene();
        CCDirector.sharedDirector().pushScene(pushScene);
    }
    public void spawnEnemy(float n)
    {
        final CGSize winSize = CCDirector.sharedDirector().winSize();
        final int pickEnemyType = this.pickEnemyType(this.bonusEnemyCount);
        AlphaSpriteBatchNode alphaSpriteBatchNode = null;
        // Types 4 and 9 get their own batch node. The same test is repeated below to choose the
        // parent; if the two tests ever disagree, alphaSpriteBatchNode is null when the sprite is
        // added.
        if (pickEnemyType == 4 || pickEnemyType == 9) {
            alphaSpriteBatchNode = this.createBossNode();
        }
        final Enemy enemy = Enemy.create(pickEnemyType);
        this.enemies.add(enemy);
        enemy.setScale(0.5f * this.gameState.getScaleForDevice());
        // Child tag 5 must exist and be a CCSprite, since its height is used as the spawn line.
        final CCSprite sprite = (CCSprite)this.getChildByTag(5);
        final float bound = 1.0f;
        final float a2 = a.a(bound);
        final float x = winSize.width * a2;
        final float height = sprite.getContentSize().height;
        final double scaleY = sprite.getScaleY();
        final double height2 = enemy.sprite.getContentSize().height;
        final double mScale = 1.0 * enemy.getScaleY();
        // The enemy stands at the top edge of the tag-5 sprite minus its own scaled height. With a
        // 200-high ground at scale 1 and a 100-high enemy at scale 0.5, y is 150.
        enemy.setPosition(CGPoint.ccp(x, (float)(height * scaleY - height2 * mScale)));
        this.addChild(enemy, 15, 2);
        enemy.copyValuesToSprite();
        if (pickEnemyType == 4 || pickEnemyType == 9) {
            alphaSpriteBatchNode.addChild(enemy.sprite);
        } else {
            this.enemyBatch.addChild(enemy.sprite);
        }
        enemy.sprite.setVertexZ(9.0f);
        if (a.a(bound) < 0.5f) {
            enemy.sprite.setFlipX(true);
        }
        this.applyEnemyTier(enemy);
        enemy.shadowSprite = CCSprite.sprite("shadow.png");
        enemy.addChild(enemy.shadowSprite);
        enemy.shadowSprite.setVertexZ(9.0f);
        enemy.shadowSprite.setPosition(CGPoint.ccp(0.0f, enemy.startYOffset * enemy.sprite.getContentSize().height));
        enemy.shadowSprite.setOpacity(126);
        enemy.shadowSprite.setScale(2.0f);
        enemy.shadowSprite.setVisible(false);
        if (pickEnemyType == 4 || pickEnemyType == 9) {
            // Boss types get a shadow four times the normal 2x scale.
            enemy.shadowSprite.setScale(8.0f);
        }
        // Counts every spawn, not just bosses. When the count reaches a multiple of spawnInterval,
        // spawning stops and the game counts as started. A spawnInterval of 0 throws on the
        // modulo.
        ++this.bossCount;
        if (this.bossCount % this.spawnInterval == 0) {
            this.unschedule("spawnEnemy");
            this.gameStarted = true;
        }
    }
    public void pauseGame()
    {
        ccMacros.CCLOGWARNING(logTag, "inside buttonPausePressed. Pausing Game!");
        // The share hook fires only on the first pause of this layer; later pauses skip it.
        if (!this.deathShared) {
            GunnarShareUtils.onGamePaused();
            this.deathShared = true;
        }
        final ArrayList list = new ArrayList();
        list.add("Exit");
        // Exit is index 0 and Resume is index 1, which is preselected.
        list.add("Resume");
        final ConfirmLayer create = ConfirmLayer.create(CCFormatter.format("You will keep all loot\nand XP on exit."), this, 0, this);
        create.showTitle("Game Paused");
        create.addButtons(list);
        create.enableMenu(0.0f);
        create.selectButton(1);
        this.onExit();
        GameState.getInstance().getMainMenuLayer().addChild(create, 3005);
        create.setVertexZ(990.0f);
    }
    public void tick(float timeStep) {
        // Frames longer than half a second are replaced with 0.1 s, so 0.8 becomes 0.1. Steps up
        // to 0.5 s pass unchanged.
        if (timeStep > 0.5f) {
            // clamp overly long frames
            ccMacros.CCLOGWARNING(logTag,"GameLayer: WARNING: HIGH TIMESTEP!!!!!!!!!!!!");
            timeStep = 0.1f;
        }
        // Movement runs before collisions, so hits are tested on this frame's positions. Debris
        // and HUD follow, so they show the result.
        this.updatePlayers(timeStep);
        this.updateProjectiles(timeStep);
        this.updateEnemies(timeStep);
        this.resolveCollisions();
        this.updateDebris(timeStep);
        this.updateRealtimeHud(timeStep);
        // Setting coopEnabled requests one pause after the next full update. The flag is cleared
        // first so the pause opens only once.
        if (coopEnabled) {
            coopEnabled = false;
            pauseGame();
        }
    }
    public void showActiveQuests() {
        // Sets isGameOver before the overlay is built.
        this.isGameOver = true;
        String substring = "";
        // Builds one line per active quest, each ending in a newline. With no quests, only the
        // header is shown.
        for (final Object quest : GameState.getInstance().getActiveQuests()) {
            substring = CCFormatter.format("%s%s\n", substring, ((Quest) quest).questName);
        }
        final QuestUpdateLabel questUpdate = QuestUpdateLabel.createQuestUpdate(CCFormatter.format("Active Quests:\n\n%s", substring), "GentiumGunnar20.fnt", GunnarExtensions.colorDarkGray, CGPoint.ccp(0.0f, 0.0f), 0.5f);
        questUpdate.setBackground("Shop/ShelfBackgroundHigh.png");
        // Placed at z 3000, below the dialogs that go on the main menu layer at 3005.
        this.addChild(questUpdate, 3000);
    }

}
