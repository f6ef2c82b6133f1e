package com.quarino.battlebow;

import com.badlogic.gdx.math.MathUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.quarino.battlebow.ads.FlurryWrapper;
import com.quarino.battlebow.entity.AlphaSprite;
import com.quarino.battlebow.entity.AlphaSpriteBatchNode;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Entity;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.hudelements.XPHudElement;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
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
 * Implements MenuConfirmProtocol so the InfoLayer dialog it opens can call back into this layer.
 */
public class GameLayer extends CCColorLayer implements MenuConfirmProtocol {

  static private int[] slotIndices;
  private static int[] projectileTagMap;
  public static final ProjectileTypes[] _PROJECTILE_TYPES = ProjectileTypes.values();
  public static final WeaponTypes[] _WEAPON_TYPES = WeaponTypes.values();
  private static final String logTag = GameLayer.class.getSimpleName();
  public static final ccColor3B DEFAULT_COLOR = new ccColor3B(200, 0, 55);
  protected CCLayer overlayLayer;
  protected ArrayList snowSystems;
  protected CGPoint wind;
  protected CGPoint lastPoint;
  protected AlphaSpriteBatchNode enemyBatch;
  protected AlphaSpriteBatchNode projectileBatch;
  protected AlphaSpriteBatchNode effectBatch;
  protected AlphaSpriteBatchNode aimpointBatch;
  protected AlphaSpriteBatchNode explosionBatch;
  protected boolean paused;
  protected boolean isBossActive;
  protected int bossCount;
  protected float difficultyFactor;
  protected float elapsedTime;
  protected int groundHeight;
  protected int bonusEnemyCount;
  protected int difficulty;
  protected int spawnInterval;
  protected int countdown;
  protected boolean gameStarted;
  protected boolean gameOver;
  protected boolean isGameOver;
  protected boolean continuePending;
  protected CGPoint bottomCenter;
  protected float uiScale;
  protected int comboCount;
  protected boolean runeActive;
  protected float blessingXpBuffer;
  protected boolean fixedAim;
  protected boolean displayDamageNumbers;
  protected boolean deathShared;
  protected ArrayList enemies;
  protected ArrayList projectiles;
  protected ArrayList effects;
  protected ArrayList players;
  protected ArrayList effects2;
  protected Player player1;
  protected Player player2;
  protected CCLayer uiLayer;
  protected CCColorLayer backgroundLayer;
  protected CCBitmapFontAtlas hintLabel;
  protected CCBitmapFontAtlas countdownLabel;
  protected CCSprite backgroundSprite;
  protected GameState gameState;
  protected String currentLevelKey;
  protected ArrayList ammoIcons;
  protected ArrayList actionBarFills;
  protected ArrayList floatingTexts;
  protected ArrayList xpHudElements;
  protected ArrayList hudNodes;
  protected ArrayList effects3;
  protected ArrayList aimpointLists;
  protected ArrayList ammoSprites;
  protected ArrayList backgroundNodes;
  private boolean statsRecorded = false;
  private boolean hasExtraAmmo = false;
  public boolean coopEnabled = false;

  protected GameLayer(ccColor4B color) {
    super(color);
    initGame();
  }

  /**
   * Only player 0 decides hasExtraAmmo. ammoIcons needs at least as many entries as players.
   */
  private void updateAmmoUnlocks() {
    for (int i = 0; i < players.size(); i++) {
      int numAmmo = GameState.getInstance().getHeroStat(i).unlockedAmmo;
      CCSprite sprite = (CCSprite)ammoIcons.get(i);
      sprite.setVisible(false);
      if (i == 0) {
        hasExtraAmmo = numAmmo > 1;
      }
    }
  }

  private void applyStoredXp() {
    // indexOf ties each player to the HeroStat and HUD element at the same index, so players and
    // xpHudElements must share ordering.
    for (Player obj: (ArrayList<Player>)players){
      HeroStat heroStat = GameState.getInstance().getHeroStat(this.players.indexOf(obj));
      XPHudElement hudElement = (XPHudElement)this.xpHudElements.get(this.players.indexOf(obj));
      hudElement.currentXp = heroStat.xp;
      hudElement.maxXp = 0;
      heroStat.roundxp = 0;
    }
  }

  /**
   * Waves count the current wave plus the world add's previous waves. No bonus enemies appear
   * before wave 5, one at most before 10, and one more allowed per five waves up to wave 25, which
   * is uncapped.
   */
  private void generateWaveSpawns() {
    int bonusCount = MathUtils.b(MathUtils.a(1) * 6);
    this.bonusEnemyCount = bonusCount;
    int wave = GameState.getInstance().getWave() + GameState.getInstance().getWorldAddPreviousWaves();

    // Limit the bonus enemies by wave progress
    if (wave < 5) {
      this.bonusEnemyCount = 0;
    } else if (wave < 10) {
      this.bonusEnemyCount = MathUtils.clamp(this.bonusEnemyCount, 0, 1);
    } else if (wave < 15) {
      this.bonusEnemyCount = MathUtils.clamp(this.bonusEnemyCount, 0, 2);
    } else if (wave < 20) {
      this.bonusEnemyCount = MathUtils.clamp(this.bonusEnemyCount, 0, 3);
    } else if (wave < 25) {
      this.bonusEnemyCount = MathUtils.clamp(this.bonusEnemyCount, 0, 4);
    }

    // Clamp random indices across 9 slots
    for (int i = 0; i < 9; i++) {
      int raw = MathUtils.b(7.0f * MathUtils.random(1.0f));
      int bounded;
      if (wave < 10) {
        bounded = 0;
      } else if (wave < 20) {
        bounded = MathUtils.clamp(raw, 0, 3);
      } else if (wave < 40) {
        bounded = MathUtils.clamp(raw, 0, 4);
      } else {
        bounded = MathUtils.clamp(raw, 0, 5);
      }
      if (this.effects2.size() <= i) {
        this.effects2.add(bounded);
      } else {
        this.effects2.set(i, bounded);
      }
    }

    int raw = MathUtils.b(6.0f * MathUtils.random(1.0f));
    int d = (int)MathUtils.clamp(raw, 0.0f, 5.0f);
    this.difficulty = d;

    // The world's add wave uses fixed values
    if (GameState.getInstance().getWave() == GameState.getInstance().getWorldAddWave()) {
      this.difficulty = 2;
      this.bonusEnemyCount = 6;
    }

    switch (this.difficulty) {
      case 0:
        this.difficultyFactor = 2.0f;
        break;
      case 1:
      case 2:
        this.difficultyFactor = 0.5f;
        break;
      case 3:
        this.difficultyFactor = 0.3f;
        break;
      case 4:
        this.difficultyFactor = 0.2f;
        break;
      case 5:
        this.difficultyFactor = 0.2f;
        break;
      default:
        this.difficultyFactor = 0.5f;
        break;
    }

    // Must run after difficulty is final, because computeEnemyCount doubles the count for
    // difficulty 4 and halves it for 0.
    this.computeEnemyCount();
  }

  /**
   * The enemy count here is stored in spawnInterval. Example: totalWaves 20 is capped at 15, plus
   * 5 gives 20, plus a random 0..2, rounded to 20..22. Before progressed wave 5 it drops by 3.
   * Each later scaling truncates to int, so the order of the steps changes the result by a unit at
   * most.
   */
  private void computeEnemyCount() {
    float totalWaves = GameState.getInstance().getTotalWaves();
    float clampedWaves = MathLib.min(15.0f, (float)totalWaves);
    float baseCount = clampedWaves + 5.0f;
    float scaleDelta = MathUtils.random(1.0f) * 2.0f;
    float finalCount = baseCount + scaleDelta;
    int count = MathLib.round((float)finalCount);
    this.spawnInterval = count;

    int progressedWaves = GameState.getInstance().getWave() + GameState.getInstance().getWorldAddPreviousWaves();
    if (progressedWaves < 5) {
      this.spawnInterval -= 3;
    }

    if (this.gameState.isCoop()) {
      // Coop scales by about the square root of two, truncated, e.g. 20 becomes 28.
      this.spawnInterval = (int)((double)this.spawnInterval * 1.414);
    }

    int difficultyEasy = this.difficulty;
    if (difficultyEasy == 4) {
      this.spawnInterval = (int)((float)this.spawnInterval * 2.0f);
    } else if (difficultyEasy == 0) {
      this.spawnInterval = (int)((float)this.spawnInterval * 0.5f);
    }

    // Only the world add wave reaches this. That wave forces difficulty 2, so it never combines
    // with the difficulty 0 halving.
    if (GameState.getInstance().getWave() == GameState.getInstance().getWorldAddWave()) {
      this.spawnInterval = (int)((float)this.spawnInterval * 0.5f);
    }
  }

  /**
   * Player order here is the index used for hero stats and XP HUD elements. player1 is always
   * present, and player2 only in coop. The list is reused on later calls, not reallocated.
   */
  private void createPlayers() {
    this.player1 = Player.playerWithIndex(0);
    this.addChild(this.player1, 2015, 1);
    this.player1.sprite.setVertexZ(801.0f);

    if (this.gameState.isCoop()) {
      this.player2 = Player.playerWithIndex(1);
      this.addChild(this.player2, 2015, 1);
      this.player2.sprite.setVertexZ(801.0f);
    }

    if (this.players == null) {
      this.players = new ArrayList(2);
    } else {
      this.players.clear();
    }

    this.players.add(this.player1);
    if (this.gameState.isCoop()) {
      this.players.add(this.player2);
    }
  }

  /**
   * The ground uses tag 5, which spawnBoss reads and resetRound removes. X scale is deviceScale *
   * 0.5, while setScaleY then replaces Y with screen height over a 1024 reference (1080 on
   * platform 3). Example: height 768 gives scaleY 0.75.
   */
  private void createGround() {
    CGSize size = CCDirector.sharedDirector().winSize();
    String groundPath = "Environment/" + this.gameState.getMapName() + "_ground" + this.gameState.getHdSuffix() + ".png";

    AlphaSprite ground = AlphaSprite.createFromFile(groundPath);

    if (GameState.getInstance().getTargetPlatform() != 3) {
      ground.setScale(GameState.getInstance().getDeviceScale() * 0.5f);
      float scaleFactor = (float)(size.height / 1024.0);
      ground.setScaleY(scaleFactor * 1.0f);
    } else {
      ground.setScale(GameState.getInstance().getDeviceScale() * 0.5f);
      float scaleFactor = (float)(size.height / 1080.0);
      ground.setScaleY(scaleFactor * 1.0f);
    }

    ground.setAnchorPoint(org.cocos2d.types.CGPoint.ccp(0.5f, 0));
    ground.setPosition(org.cocos2d.types.CGPoint.ccp(size.width / 2.0f, 0));
    this.addChild(ground, 10, 5);
    ground.setVertexZ(10.0f);

    // groundHeight is the on-screen height, truncated to int.
    float groundHeight = ground.getContentSize().getHeight() * ground.getScaleY();
    this.groundHeight = (int)groundHeight;
    this.backgroundNodes.add(ground);
  }

  /**
   * The text is chosen by world and player count. Any other world leaves body and title empty.
   */
  private void showLevelCompleteDialog() {
    ArrayList buttons = new ArrayList();
    buttons.add("Continue");

    String body = "";
    String title = "";

    if (GameState.getInstance().getWorld() == 2) {
      if (this.players.size() == 1) {
        body = "You have beaten the Demonlord and\nhis foul army of abominations.\nThe lands are once again free\nfrom chaos and death.\nYou are a true HERO!\nTales will be told of your\nmighty deeds.\n\nBut you sense a new evil...\nDeep underneath, something is\nrecovering his strength...";
        title = "GLORIOUS DEFENDER";
      } else {
        body = "You have beaten the Demonlord and\nhis foul army of abominations.\nThe lands are once again free\nfrom chaos and death.\nYou are true HEROES!\nTales will be told of your\nmighty deeds.\n\nBut you sense a new evil...\nDeep underneath, something is\nrecovering his strength...";
        title = "GLORIOUS DEFENDERS";
      }
    } else if (GameState.getInstance().getWorld() == 0 || GameState.getInstance().getWorld() == 1) {
      if (this.players.size() == 1) {
        body = "You have beaten the Boss and\nhis army of demons in this land.\nDanger has been averted,\nbut other lands are sinking\ninto chaos at this moment!\nGo on, hero...\ndefend what is dear to you.";
        title = "STAGE CLEARED";
      } else {
        body = "You have beaten the Boss and\nhis army of demons in this land.\nDanger has been averted,\nbut other lands are sinking\ninto chaos at this moment!\nGo on, heroes...\ndefend what is dear to you.";
        title = "STAGE CLEARED";
      }
    } else if (GameState.getInstance().getWorld() == 3) {
      if (this.players.size() == 1) {
        body = "You have beaten the Ogre Boss and\nhis horde of ugly beasts.\nThe mountains are free from\nthe absurd horror.\nNow it is your duty to protect\nthe villages from future attacks.\n";
        title = "CONGRATULATIONS";
      } else {
        body = "You have beaten the Ogre Boss and\nhis horde of ugly beasts.\nThe mountains are free from\nthe absurd horror.\nNow it is your duty to protect\nthe villages from future attacks.\n";
        title = "CONGRATULATIONS";
      }
    }

    InfoLayer dialog = InfoLayer.create3(body, this, 3, this);
    dialog.showTitle(title);

    String portraitName = NSString.formatString("%s%s", "portrait_", GameState.getHeroName(this.player1.getHeroType()));
    String spritePath = "CharacterSubview/" + portraitName + ".png";
    CCNode iconContainer = CCNode.node();

    CCSprite iconSprite1 = CCSprite.sprite(spritePath);
    iconSprite1.setAnchorPoint(org.cocos2d.types.CGPoint.ccp(0, 0));
    iconSprite1.setFlipX(true);
    iconSprite1.setColor(GunnarExtensions.colorAmber);
    iconContainer.addChild(iconSprite1);
    iconContainer.setContentSize(iconSprite1.contentSize());

    if (this.players.size() > 1) {
      String secondPath = "CharacterSubview/" + NSString.formatString("%s%s", "portrait_", GameState.getHeroName(this.player2.getHeroType())) + ".png";
      CCSprite iconSprite2 = CCSprite.sprite(secondPath);
      iconContainer.addChild(iconSprite2);
      iconSprite2.setAnchorPoint(org.cocos2d.types.CGPoint.ccp(0, 0));
      iconSprite2.setFlipX(true);
      iconSprite2.setColor(GunnarExtensions.colorAmber);
      iconSprite2.setPosition(org.cocos2d.types.CGPoint.ccp(iconSprite1.contentSize().width, 0));
      iconContainer.setContentSize(CGSize.make(iconSprite1.contentSize().width * 2.0f, iconSprite1.contentSize().height));
    }

    iconContainer.setScale(0.5f * GameState.getInstance().getScaleForDevice());
    dialog.setIconNode(iconContainer);
    dialog.addButtons(buttons);

    this.onExit();
    GameState.getInstance().getMainMenuLayer().addChild(dialog, 3005);
    dialog.setVertexZ(990.0f);

    Map eventData = new HashMap(); 
    eventData.put("Hero info", NSString.formatString("Hero %s at level %d. Coop: %s", GameState.getHeroName(this.player1.getHeroType()), GameState.getInstance().getHeroStat(0).lvl, Boolean.toString(GameState.getInstance().isCoop())));

    // World numbers start at 0, so world 2 is logged as boss number 3.
    String formatted = CCFormatter.format("Game - Beaten Beaten Boss number %d", GameState.getInstance().getWorld() + 1);
    FlurryWrapper.logEventWithParams(formatted, eventData);
  }


  private void resetRound() {
    this.wind = CGPoint.zero();
    // Old tagged nodes are removed before addBackground and createGround add new ones, so repeated
    // resets do not stack grounds.
    this.removeChildByTag(3, true);
    this.removeChildByTag(5, true);
    this.backgroundNodes.clear();
    this.addBackground();
    this.createGround();
    // enemies may still be null on the first reset, before any entity lists exist.
    if (this.enemies != null) {
      this.removeAllEntities();
    }
  }
  /**
   * Each entity is detached from this layer and its sprite from its batch. Lists are cleared only
   * after the loops finish, so the iterators never see a modification. The outer aimpoint and ammo
   * lists keep their per-player inner lists, which are left empty.
   */
  private void removeAllEntities() {
    Iterator<Enemy> enemyIterator = this.enemies.iterator();
    while (enemyIterator.hasNext()) {
      Enemy enemy = enemyIterator.next();
      this.removeChild(enemy, true);
      enemy.sprite.removeFromParentAndCleanup(true);
    }

    Iterator<Entity> projectileIterator = this.projectiles.iterator();
    while (projectileIterator.hasNext()) {
      Entity projectile = projectileIterator.next();
      this.removeChild(projectile, true);
      projectile.sprite.removeFromParentAndCleanup(true);
    }

    Iterator<Entity> effectIterator = this.effects.iterator();
    while (effectIterator.hasNext()) {
      Entity effect = effectIterator.next();
      this.removeChild(effect, true);
      effect.sprite.removeFromParentAndCleanup(true);
    }

    Iterator<ArrayList<CCSprite>> aimpointListIterator = this.aimpointLists.iterator();
    while (aimpointListIterator.hasNext()) {
      ArrayList<CCSprite> spriteList = aimpointListIterator.next();
      Iterator<CCSprite> spriteIterator = spriteList.iterator();
      while (spriteIterator.hasNext()) {
        CCSprite aimSprite = spriteIterator.next();
        aimSprite.removeFromParentAndCleanup(true);
      }
      spriteList.clear();
    }

    Iterator<ArrayList<CCSprite>> ammoListIterator = this.ammoSprites.iterator();
    while (ammoListIterator.hasNext()) {
      ArrayList<CCSprite> spriteList = ammoListIterator.next();
      Iterator<CCSprite> spriteIterator = spriteList.iterator();
      while (spriteIterator.hasNext()) {
        CCSprite ammoSprite = spriteIterator.next();
        ammoSprite.removeFromParentAndCleanup(true);
      }
      spriteList.clear();
    }

    this.enemyBatch.removeAllChildren(true);
    this.projectileBatch.removeAllChildren(true);
    this.explosionBatch.removeAllChildren(true);
    this.effectBatch.removeAllChildren(true);
    this.projectileBatch.removeAllChildren(true);
    this.enemies.clear();
    this.projectiles.clear();
    this.effects.clear();
  }

  /**
   * The label is built once, on first use. If several players are in state 5, the last one in the
   * list positions it.
   */
  private void updateCountdownLabel() {
    if (this.countdownLabel == null) {
      this.countdownLabel = CCBitmapFontAtlas.bitmapFontAtlas("0", "GentiumGunnarShadow30.fnt");
      this.countdownLabel.setScale(0.8f * GameState.getInstance().getScaleForDevice());
      this.countdownLabel.setColor(GunnarExtensions.colorYellow);
      this.countdownLabel.setOpacity(230);
      this.uiLayer.addChild(this.countdownLabel, 100);
      this.countdownLabel.setVertexZ(900.0f);
    }

    Iterator<Player> iterator = this.players.iterator();
    while (iterator.hasNext()) {
      Player player = iterator.next();
      if (player.getPlayerState() == 5) {
        CGPoint pos = player.getPosition();
        float offsetY = pos.y + 40.0f * GameState.getInstance().getScaleForDevice();
        CGPoint target = org.cocos2d.types.CGPoint.ccp(pos.x, offsetY);
        this.countdownLabel.setPosition(target);
      }
    }

    // A negative countdown hides the label, zero shows the respawn prompt at half scale, and a
    // positive count shows the number at full scale.
    if (this.countdown < 0) {
      this.countdownLabel.setVisible(false);
    } else if (this.countdown == 0) {
      this.countdownLabel.setString("(Press A to\nRespawn)");
      this.countdownLabel.setScale(0.5f * GameState.getInstance().getScaleForDevice());
      this.countdownLabel.setVisible(true);
    } else {
      String formatted = CCFormatter.format("%d", this.countdown);
      this.countdownLabel.setString(formatted);
      this.countdownLabel.setScale(1.0f * GameState.getInstance().getScaleForDevice());
      this.countdownLabel.setVisible(true);
    }
  }


  private void spawnBoss() {
    CGSize size = CCDirector.sharedDirector().winSize();

    String spriteName;
    int enemyType;
    if (GameState.getInstance().getWorld() == 3) {
      spriteName = "ogreboss";
      enemyType = 9;
    } else if (GameState.getInstance().getWorld() == 2) {
      spriteName = "demonlord";
      enemyType = 5;
    } else {
      spriteName = "bulldemon_midboss";
      enemyType = 4;
    }

    // Frames must be in the cache before the batch and the Enemy sprite that draws from it are
    // created.
    CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(new StringBuilder(String.valueOf(spriteName)).append(".plist").toString());
    AlphaSpriteBatchNode batch = AlphaSpriteBatchNode.createFromFile(new StringBuilder(String.valueOf(spriteName)).append(".png").toString());
    this.addChild(batch, 2000, 9);

    Enemy enemy = new Enemy(enemyType);
    this.enemies.add(enemy);
    enemy.setScale(1.2f * this.gameState.getDeviceScale());
    enemy.pushRadius = (int)((float)enemy.pushRadius * 1.8f);
    // Only the midboss (type 4) gets triple hit points, a wider detection range and no push
    // response.
    if (enemyType == 4) {
      enemy.hitPoints = (int)((float)enemy.hitPoints * 3.0f);
      enemy.detectionRange = (int)((float)enemy.detectionRange * 1.8f);
      enemy.receivePushFactor = 0.0f;
      enemy.receivePushZFactor = 0.0f;
    }

    // Depends on createGround having added the ground under tag 5; without it, groundSprite is
    // null here.
    CCSprite groundSprite = (CCSprite)this.getChildByTag(5);
    float offsetX = (float)size.width * MathLib.CCRANDOM_0_1();
    float groundHeight = groundSprite.contentSize().height;
    float posY = (float)groundSprite.scaleY() * (float)groundHeight;
    float bossHeight = enemy.sprite.contentSize().height;
    // Places the boss so 80% of its scaled height sinks below the ground top. Example: ground 200
    // high at scaleY 0.75 gives 150, and a boss 100 high at scaleY 1.2 gives 150 - 96 = 54.
    float adjustY = posY - 0.8f * (float)bossHeight * enemy.scaleY();

    enemy.setPosition(org.cocos2d.types.CGPoint.ccp((float)offsetX, (float)adjustY));
    this.addChild(enemy, 15, 2);
    // Copies position and scale onto the sprite before it joins the batch, so it never draws at
    // defaults.
    enemy.copyValuesToSprite();
    batch.addChild(enemy.sprite);
    enemy.sprite.setVertexZ(9.0f);

    // Faces either way with even odds.
    if ((float)MathLib.CCRANDOM_0_1() < 0.5f) {
      enemy.sprite.setFlipX(true);
    }

    this.scaleEnemyForWave(enemy);

    enemy.shadowSprite = CCSprite.sprite("shadow.png");
    enemy.addChild(enemy.shadowSprite);
    enemy.shadowSprite.setVertexZ(9.0f);
    enemy.shadowSprite.setPosition(org.cocos2d.types.CGPoint.ccp(0, enemy.startYOffset * enemy.sprite.contentSize().height));
    enemy.shadowSprite.setOpacity(126);
    enemy.shadowSprite.setScale(4.0f);
    enemy.shadowSprite.setVisible(false);

    // Counts every boss spawned, including repeats.
    this.bossCount++;

    int type = enemy.enemyType;
    if (type == 4) {
      // Switch to boss music and play sound
      MyMusicPlayer.getInstance().playMusic(R.raw.ogreboss);
      MyAudioEngine.getInstance().playEffect("SoundFX/BulldemonRun.wav", 0);
    } else if (type == 5) {
      MyMusicPlayer.getInstance().playMusic(R.raw.endbossingame);
      MyAudioEngine.getInstance().playEffect("SoundFX/EndbossHumm.wav", 0);
    } else if (type == 9) {
      MyMusicPlayer.getInstance().playMusic(R.raw.ogreboss);
      MyAudioEngine.getInstance().playEffect("SoundFX/ogre_attack_02.wav", 0);
    }
  }


  private void recordRoundStats() {
    // Guards against adding the round's totals twice. Nothing in this class resets the flag.
    if (this.statsRecorded) {
      return;
    }

    this.statsRecorded = true;
    this.gameState.getStats().accuracy = 0.0;
    double shotsHit = 0.0;
    double shotsFired = 0.0;

    Iterator<Player> iterator = this.players.iterator();
    while (iterator.hasNext()) {
      Player player = iterator.next();
      this.gameState.getStats().kills += (double)player.getKills();
      // The divisor of at least 1 makes a player with no shots score 0 instead of dividing by
      // zero. Example: 6/10 and 3/5 average to 0.6.
      double accuracyRatio = (float)player.getShotsHit() / MathLib.max((float)player.getShotsFired(), 1.0);
      this.gameState.getStats().accuracy += accuracyRatio;
      shotsFired += (double)player.getShotsFired();
      shotsHit += (double)player.getShotsHit();
    }

    // Normalize accuracy and update totals
    this.gameState.getStats().accuracy = this.gameState.getStats().accuracy / (double)this.players.size();
    this.gameState.getStats().totalKills += this.gameState.getStats().kills;
    this.gameState.getStats().totalShotsFired += MathLib.max(shotsFired, 0.0);
    this.gameState.getStats().totalShotsHit += MathLib.max(shotsHit, 0.0);
    this.gameState.getStats().timePlayed += this.gameState.getStats().timeMapPlayed;
    this.gameState.getStats().totalWaves += this.gameState.getStats().mapWaves;
  }

  private void returnToLoadout() {
    MyAudioEngine.getInstance().releaseAllEffects();
    FlurryWrapper.endTimedEvent("startNewGame");
    // Stats are recorded before storeGameState so the saved state includes them.
    this.recordRoundStats();
    GameState.getInstance().storeGameState();
    // The scene is swapped from a scheduled selector shortly after, not from inside this call.
    this.schedule("replaceSceneWithLoadout", 0.01f);
    return;
  }

  /**
   * The "player2" entry is null outside coop.
   */
  private Map buildPlayerMap() {
    HashMap map = new HashMap();
    map.put("player", this.player1);
    map.put("player2", this.player2);
    return map;
  }

  /**
   * Read or parse failures only print and leave the map empty, which restores nothing. Values are
   * applied only when the saved first player has positive max health. player2 is restored only
   * when this round has one, that is, in coop.
   */
  private void restoreSavedGame() {
    Map data = new HashMap();
    try {
      File saveFile = new File(GameState.getSaveDirectory(), "GameLayer.json");
      data = (Map)GameState.getInstance().jsonMapper.readValue(saveFile, Map.class);
    } catch (JsonParseException e) {
      e.printStackTrace();
    } catch (JsonMappingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    if (data.size() <= 0) {
      return;
    }

    Player savedPlayer1 = new Player((Map)data.get("player"));
    Player savedPlayer2 = new Player((Map)data.get("player2"));
    if (savedPlayer1.getMaxHealth() > 0) {
      this.player1.loadRestoreValuesFrom(savedPlayer1);
      if (savedPlayer2 != null && this.player2 != null) {
        this.player2.loadRestoreValuesFrom(savedPlayer2);
      }

      this.updateHud();
      this.refreshMapIfChanged(false);
    }

  }

}
