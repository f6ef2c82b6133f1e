/*
 * Runs the battle scene of the game. Enemies spawn in waves, and one or two heroes shoot, swing
 * melee weapons and level up. initGame loads the sprite sheets, builds the HUD and the players,
 * and schedules three callbacks: tick every 0.01 s, gameLogic every second and spawnEnemy at the
 * wave's spawn interval. Each tick calls updatePlayers, updateProjectiles, updateEnemies,
 * resolveCollisions, updateDebris and updateRealtimeHud in that order, so hits are checked against
 * positions moved earlier in the same frame. Input handlers only set player fields such as
 * triggerHeld, the tap position or the melee direction, and the tick acts on them. Dialogs go onto
 * the shared menu layer after onExit, and onConfirm calls onEnter and then acts on the dialog
 * index.
 */
package com.quarino.battlebow;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.math.MathUtils;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.quarino.battlebow.ads.FlurryWrapper;
import com.quarino.battlebow.entity.AlphaSprite;
import com.quarino.battlebow.entity.AlphaSpriteBatchNode;
import com.quarino.battlebow.entity.Debris;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Entity;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.entity.Projectile;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.hudelements.HudNode;
import com.quarino.battlebow.hudelements.XPHudElement;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.items.ItemData;
import com.quarino.battlebow.labels.AnnounceLabel;
import com.quarino.battlebow.labels.DamageLabel;
import com.quarino.battlebow.labels.QuestUpdateLabel;
import com.quarino.battlebow.loadout.LoadoutLayer;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.GradeLayer;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.TreasureLayer;
import com.quarino.battlebow.menu.TutorialLayer;
import com.quarino.battlebow.utils.GunnarShareUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFuncBT;
import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCPropertyAction;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCTintTo;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.particlesystem.CCParticleSystem;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccBlendFunc;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

/**
 * Main gameplay layer for one or two players: it owns input, enemies, projectiles, effects and the
 * HUD, and answers confirm dialogs.
 * <p>
 * Main game layer: each tick moves players, projectiles and enemies, resolves hits, and hosts the
 * pause, resume and quest overlays. It passes itself to ConfirmLayer.create as the
 * MenuConfirmProtocol delegate for those dialogs.
 * <p>
 * Per-player HUD lists (lifebarFills, actionBarFills, ammoIcons, xpHudElements, rageRunes) are
 * indexed by player index, so their order must match players.
 * <p>
 * Implements MenuConfirmProtocol so the InfoLayer dialog it opens can call back into this layer.
 */
public class GameLayer extends CCColorLayer implements MenuConfirmProtocol {

  /**
   * Six named player states. The rest of the class compares getPlayerState() with int literals,
   * not with these constants. startMelee sets 1 for a swing and 3 for a block, fireWeapon sets 2,
   * and updatePlayers sets 0 when each animation ends, so reordering these names changes none of
   * that code.
   */
  public enum PlayerStates {
      kTagPlayerIdle,
      kTagPlayerSlashing,
      kTagPlayerShooting,
      kTagPlayerBlocking,
      kTagPlayerHurt,
      kTagPlayerDead
  }

  /**
   * Projectile kinds plus two death causes. A projectile stores its kind as typeOrdinal, and the
   * code compares that with ordinal(). fireProjectiles switches on ordinal() + 1, so its case 1 is
   * the plain arrow and case 4 the cannonball; inserting or reordering constants shifts both.
   * Melee hits pass kTagDeathTypeMelee as their type, which lets dealDamage and the quest tracking
   * tell sword kills from shots.
   */
  public enum ProjectileTypes {
      kTagProjectileTypeArrow,
      kTagProjectileTypeBurningArrow,
      kTagProjectileTypeSpreadArrow,

      kTagProjectileTypeCannonball,
      kTagProjectileTypeGrenade,
      kTagProjectileTypeBuckshot,

      kTagProjectileTypeBolt,
      kTagProjectileTypeStickyBolt,
      kTagProjectileTypeHeavyBolt,

      kTagProjectileTypeLightning,
      kTagProjectileTypeFireball,
      kTagProjectileTypePsychoBolt,

      kTagProjectileTypeLightningBall,
      kTagProjectileTypeFire,
      kTagProjectileTypeRock,

      kTagDeathTypeFall,
      kTagDeathTypeMelee
  }

  /**
   * Weapon kinds, indexed by gun.type and meleeWeapon.type. The sound switches use ordinal() + 1:
   * case 1 is the plain crossbow, 13 the slingshot, 14 and 16 the two swords, 15 the axe and 17
   * the sorceress sword. onWeaponButtonPressed only cycles through types 0 to 12.
   */
  public enum WeaponTypes {
      kTagWeaponCrossbow,
      kTagWeaponCrossbowSticky,
      kTagWeaponCrossbowHeavy,
      kTagWeaponBow,
      kTagWeaponBowBurning,
      kTagWeaponBowSpread,
      kTagWeaponCannon,
      kTagWeaponCannonGrenade,
      kTagWeaponCannonBuckshot,
      kTagWeaponStaffLightning,
      kTagWeaponStaffFireball,
      kTagWeaponStaffPsychoBolt,
      kTagWeaponSlingshot,
      kTagWeaponSwordArcheress,
      kTagWeaponAxeArtilleryman,
      kTagWeaponSwordCrossbowman,
      kTagWeaponSwordSorceress
  }

  static private int[] slotIndices;
  private static int[] projectileTagMap;
  /**
   * values() returns a new array on every call, so the class keeps cached arrays for lookups by
   * ordinal. weaponTypes and projectileTypes further down hold the same contents.
   */
  public static final ProjectileTypes[] _PROJECTILE_TYPES = ProjectileTypes.values();
  public static final WeaponTypes[] _WEAPON_TYPES = WeaponTypes.values();
  private static final String logTag = GameLayer.class.getSimpleName();
  /**
   * Resting tint of each life bar fill. buildHud applies it, and flashDamage tints the bar back to
   * it after a hit.
   */
  public static final ccColor3B DEFAULT_COLOR = new ccColor3B(200, 0, 55);
  /**
   * Parent of the XP bar sprites built in buildHud. updateXPBars makes it visible and
   * finishedXPBarAnimation hides it again.
   */
  protected CCLayer overlayLayer;
  /**
   * Three particle systems in a fixed order: index 0 falls from above the screen, 1 enters from
   * the left and 2 from the right. updateWind switches emitters by these indices.
   */
  protected ArrayList snowSystems;
  /**
   * Current horizontal wind. updateWind eases it toward lastPoint once per gameLogic second, and
   * updateProjectiles applies it to every projectile still in flight.
   */
  protected CGPoint wind;
  /**
   * Target wind picked at random in updateWind; it is not a touch position.
   */
  protected CGPoint lastPoint;
  /**
   * Batch node for regular enemy sprites. spawnEnemy moves types 4 and 9 to a separate batch from
   * createBossNode, and spawnBoss makes its own batch.
   */
  protected AlphaSpriteBatchNode enemyBatch;
  /**
   * Built from the enemy sheet with room for 500 sprites. spawnDebris adds gib sprites here, so
   * gib frames must come from that same sheet.
   */
  protected AlphaSpriteBatchNode projectileBatch;
  protected AlphaSpriteBatchNode effectBatch;
  /**
   * Parent of every aim dot that createAimpoints makes.
   */
  protected AlphaSpriteBatchNode aimpointBatch;
  /**
   * Parent of the animated explosion and hit-effect sprites from spawnExplosion and
   * spawnAnimatedDebrisFull. Children of a batch node must share its texture, so those frames must
   * come from the explosion sheet loaded in initGame.
   */
  protected AlphaSpriteBatchNode explosionBatch;
  /**
   * initGame sets this to true, and processTap only handles taps while it is true.
   */
  protected boolean paused;
  protected boolean pauseOnRelease;
  /**
   * Enemies spawned this wave, bosses included. spawnEnemy stops spawning when the count reaches a
   * multiple of waveEnemyCount, and advanceWave resets it to 0.
   */
  protected int spawnedCount;
  /**
   * Seconds between spawnEnemy calls, chosen from difficulty in generateWaveSpawns. applyEnemyTier
   * also scales regular enemies' hit points by difficultyFactor / 0.5.
   */
  protected float difficultyFactor;
  /**
   * Frame-time accumulator for updateDebris. When it passes 0.2 s it resets and allows one depth
   * refresh for every piece of debris.
   */
  protected float elapsedTime;
  /**
   * Height of the ground in points, computed in createGround as content height times Y scale.
   * Shadows and getGroundHeight use it.
   */
  protected int groundHeight;
  /**
   * Starts as either 0 or 6, because MathUtils.random(1) with an int argument returns 0 or 1.
   * generateWaveSpawns then clamps it by wave, and pickEnemyType uses the result as the case that
   * selects the enemy mix.
   */
  protected int bonusEnemyCount;
  /**
   * Rolled from 0 to 5 every wave. It sets the spawn interval, doubles or halves the enemy count
   * and scales regular enemies' hit points.
   */
  protected int difficulty;
  /**
   * Enemies to spawn this wave. computeEnemyCount sets it, and applyEnemyTier replaces it with 1
   * to 3 on boss waves.
   */
  protected int waveEnemyCount;
  /**
   * Coop respawn countdown in gameLogic seconds. -1 hides the label, 0 shows the respawn prompt
   * and a positive value shows the number.
   */
  protected int countdown;
  /**
   * Set once spawnEnemy has finished the wave's spawns. gameLogic only checks for a cleared wave
   * while this is true, so the wave cannot end before its enemies have appeared.
   */
  protected boolean gameStarted;
  /**
   * Set by damagePlayer when no player is left with health above zero. gameLogic then shows the
   * death announcement, and the input handlers stop respawning.
   */
  protected boolean gameOver;
  /**
   * Set by showActiveQuests. announceGetReady checks it, so the quest list is shown once per
   * layer.
   */
  protected boolean isGameOver;
  /**
   * True once createContinueLabel has shown the continue prompt. From then on the A button or a
   * tap by a dead player records stats and opens the grade screen.
   */
  protected boolean continuePending;
  protected CGPoint bottomCenter;
  /**
   * HUD scale: half the device scale, times 0.8 in coop. Bar widths and heights are multiples of
   * it; a full life bar is 0.93 × uiScale tall.
   */
  protected float uiScale;
  /**
   * 80 points times the device scale; the class itself only returns it from getPlayerEnemyWall.
   */
  protected int playerEnemyWall;
  /**
   * Remembers whether a blessing was active at the previous gameLogic second, so the end of a
   * blessing is announced once.
   */
  protected boolean runeActive;
  /**
   * Fractional blessing XP carried from kill to kill until at least one whole point can be paid
   * out.
   */
  protected float blessingXpBuffer;
  /**
   * Read from settings in onEnter. When true, bottom aiming in computeAimVector measures the
   * direction from the touch to the gun instead of from the gun to the touch.
   */
  protected boolean fixedAim;
  protected boolean displayDamageNumbers;
  /**
   * Makes the share prompt appear once per layer. pauseGame, gameLogic's game over branch and
   * updateXPBars each check it and set it.
   */
  protected boolean shareShown;
  protected ArrayList<Enemy> enemies;    // An array of all enemies currently in the game.
  protected ArrayList<Projectile> projectiles;
  protected ArrayList<Entity> effects;    // An array of all other sprites in the game (debris etc.).
  /**
   * Index 0 is player1 and index 1 is player2. Hero stats, devices and all per-player HUD lists
   * are read with the same index.
   */
  protected ArrayList<Player> players;
  /**
   * Nine tier values rolled each wave in generateWaveSpawns. applyEnemyTier reads the entry at
   * enemyType - 1.
   */
  protected ArrayList<Integer> enemyTiers;
  protected Player player1;
  protected Player player2;
  protected CCLayer uiLayer;
  protected CCColorLayer backgroundLayer;
  protected CCBitmapFontAtlas killCountLabel;
  protected CCBitmapFontAtlas countdownLabel;
  protected CCSprite pauseButton;
  protected GameState gameState;
  /**
   * Map name that was last loaded. refreshMapIfChanged compares it, ignoring case, with the
   * current map name to detect a map change.
   */
  protected String currentLevelKey;
  /**
   * Per-player weapon switch buttons. Taps on them are tested in processTap, and their visibility
   * follows the ammo unlocks.
   */
  protected ArrayList<CCSprite> ammoIcons;
  /**
   * Per-player action bar fills. Their X scale shows the weapon's cooldown or charge.
   */
  protected ArrayList<CCSprite> actionBarFills;
  /**
   * Per-player life bar fills. Their Y scale shows health as a share of max health.
   */
  protected ArrayList<CCSprite> lifebarFills;
  /**
   * Per-player XP HUD elements. items holds the fill, the preview, the frame and the label in that
   * order.
   */
  protected ArrayList xpHudElements;
  /**
   * Two timers, one per player slot. addAmmoDisplay sets a slot to 1 s, and updateRealtimeHud
   * clears that slot's weapon plate when the time runs out.
   */
  protected ArrayList hudNodes;
  /**
   * Per player, six rage rune sprites. updateRageRunes lights one rune for each sixth of the 100
   * rage points.
   */
  protected ArrayList rageRunes;
  /**
   * Per player, the rotating rage glow sprites that chargeRage adds. clearAimpointList removes
   * them when rage ends or the player dies.
   */
  protected ArrayList<ArrayList<CCSprite>> aimpointLists;
  /**
   * Per player, the weapon plate and gun picture shown by addAmmoDisplay. clearTrailList removes
   * them.
   */
  protected ArrayList ammoSprites;
  /**
   * In the normal build order, index 0 is the background from addBackground and index 1 the ground
   * from createGround. gameLogic tints index 1 at game over.
   */
  protected ArrayList backgroundNodes;
  /**
   * Makes recordRoundStats add this round's numbers to the totals only once, however many exit
   * paths call it.
   */
  private boolean statsRecorded = false;
  /**
   * True when player 1 has more than one ammo type unlocked. updateXPBars uses it to show the
   * weapon-change tutorial.
   */
  private boolean hasExtraAmmo = false;
  /**
   * Set by markFinished. tick clears it and opens the pause dialog after its next full update.
   */
  public boolean pauseRequested = false;

  public static final WeaponTypes[] weaponTypes = WeaponTypes.values();

  public static final ProjectileTypes[] projectileTypes = ProjectileTypes.values();
  public static final ccColor3B colorCrimson = new ccColor3B(200, 0, 55);
  protected int score;
  protected ArrayList particles;
  protected CCLayer contentLayer;
  protected ArrayList labels;
  public static final ccColor3B crimsonColor = new ccColor3B(200, 0, 55);

  /**
   * Passes the background color to the color layer and runs initGame, so the layer is fully built
   * and scheduled when the constructor returns. createScene calls it with a dark red.
   */
  protected GameLayer(ccColor4B color) {
    super(color);
    initGame();
  }

  private void updateAmmoUnlocks() {
    // The weapon switch button is only shown when a hero has more than one ammo type. With a
    // single type there is nothing to cycle through.
    for (int i = 0; i < players.size(); i++) {
      int numAmmo = GameState.getInstance().getHeroStat(i).unlockedAmmo;
      CCSprite sprite = ammoIcons.get(i);
      sprite.setVisible(numAmmo > 1);
      // Only player 1 sets hasExtraAmmo, which gates the weapon-change tutorial.
      if (i == 0) {
        hasExtraAmmo = numAmmo > 1;
      }
    }
  }

  private void applyStoredXp() {
    for (Player player: players){
      // indexOf gives the player's slot, so the hero stat and the HUD element match the order in
      // players.
      HeroStat heroStat = GameState.getInstance().getHeroStat(this.players.indexOf(player));
      XPHudElement hudElement = (XPHudElement)this.xpHudElements.get(this.players.indexOf(player));
      // The bar starts from the stored XP, so the first updateXPBars only shows XP earned from now
      // on.
      hudElement.currentXp = heroStat.xp;
      hudElement.maxXp = 0;
      // Round XP that was never banked in advanceWave is dropped when a new layer starts.
      heroStat.roundxp = 0;
    }
  }

  private void generateWaveSpawns() {
    // MathUtils.random(1) with an int argument returns 0 or 1, so the raw value is either 0 or 6
    // before the wave clamps below.
    this.bonusEnemyCount = MathUtils.round(MathUtils.random(1) * 6);
    // Wave progress counts the waves of earlier worlds too, so a later world starts with the
    // larger caps.
    int wave = GameState.getInstance().getWave() + GameState.getInstance().getWorldAddPreviousWaves();

    // Limit the bonus enemies by wave progress
    if (wave < 5) {
      this.bonusEnemyCount = 0;
    } else if (wave < 10) {
      this.bonusEnemyCount = MathUtils.clamp(this.bonusEnemyCount, 0, 1);
    } else if (wave < 15) {
      // Example: at wave 12 a raw 6 is clamped to 2. From wave 25 on no clamp applies, and the
      // value stays 0 or 6.
      this.bonusEnemyCount = MathUtils.clamp(this.bonusEnemyCount, 0, 2);
    } else if (wave < 20) {
      this.bonusEnemyCount = MathUtils.clamp(this.bonusEnemyCount, 0, 3);
    } else if (wave < 25) {
      this.bonusEnemyCount = MathUtils.clamp(this.bonusEnemyCount, 0, 4);
    }

    // Clamp random indices across 9 slots
    for (int i = 0; i < 9; i++) {
      // raw ranges from 0 to 7. Because it is rounded, 0 and 7 each come up half as often as the
      // values in between.
      int raw = MathUtils.round(7.0f * MathUtils.random(1.0f));
      int bounded;
      // Before wave 10 every tier is 0; later the cap rises to 3, then 4 and then 5. Example: a
      // raw 7 at wave 45 becomes 5, and at wave 15 it becomes 3.
      if (wave < 10) {
        bounded = 0;
      } else if (wave < 20) {
        bounded = MathUtils.clamp(raw, 0, 3);
      } else if (wave < 40) {
        bounded = MathUtils.clamp(raw, 0, 4);
      } else {
        bounded = MathUtils.clamp(raw, 0, 5);
      }
      // The list grows on the first call and is overwritten in place afterwards, so it always
      // holds nine entries.
      if (this.enemyTiers.size() <= i) {
        this.enemyTiers.add(bounded);
      } else {
        this.enemyTiers.set(i, bounded);
      }
    }

    // round(6u) gives 0 and 6 with half the odds of 1 to 5. After the clamp below, 5 comes up a
    // quarter of the time and 0 one twelfth of the time.
    int raw = MathUtils.round(6.0f * MathUtils.random(1.0f));
    this.difficulty = (int)MathUtils.clamp(raw, 0.0f, 5.0f);

    // The world's add wave uses fixed values
    if (GameState.getInstance().getWave() == GameState.getInstance().getWorldAddWave()) {
      this.difficulty = 2;
      this.bonusEnemyCount = 6;
    }

    // The interval is 2 s for difficulty 0, 0.5 s for 1 and 2, 0.3 s for 3, and 0.2 s for 4 and 5.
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

    // Must run after difficulty is final, because computeEnemyCount doubles or halves the count
    // from it.
    this.computeEnemyCount();
  }

  /**
   * The enemy count is stored in waveEnemyCount. Example: totalWaves 20 is capped at 15, plus
   * 5 gives 20, plus a random 0..2, rounded to 20..22. Before progressed wave 5 it drops by 3.
   * Each later scaling truncates to int, so the order of the steps changes the result by a unit at
   * most.
   */
  private void computeEnemyCount() {
    float totalWaves = GameState.getInstance().getTotalWaves();
    float clampedWaves = MathLib.min(15.0f, totalWaves);
    float baseCount = clampedWaves + 5.0f;
    float scaleDelta = MathUtils.random(1.0f) * 2.0f;
    float finalCount = baseCount + scaleDelta;
    int count = MathLib.round(finalCount);
    this.waveEnemyCount = count;

    int progressedWaves = GameState.getInstance().getWave() + GameState.getInstance().getWorldAddPreviousWaves();
    if (progressedWaves < 5) {
      this.waveEnemyCount -= 3;
    }

    // Coop multiplies by 1.414 and truncates: 20 becomes 28.
    if (this.gameState.isCoop()) {
      this.waveEnemyCount = (int)((double)this.waveEnemyCount * 1.414);
    }

    int currentDifficulty = this.difficulty;
    // Difficulty 4 doubles the count and difficulty 0 halves it. Example: 21 at difficulty 0
    // becomes 10.
    if (currentDifficulty == 4) {
      this.waveEnemyCount = (int)((float)this.waveEnemyCount * 2.0f);
    } else if (currentDifficulty == 0) {
      this.waveEnemyCount = (int)((float)this.waveEnemyCount * 0.5f);
    }

    // The add wave halves the count once more, on top of any halving for difficulty.
    if (GameState.getInstance().getWave() == GameState.getInstance().getWorldAddWave()) {
      this.waveEnemyCount = (int)((float)this.waveEnemyCount * 0.5f);
    }
  }

  private void createPlayers() {
    this.player1 = Player.playerWithIndex(0);
    // Both heroes are added with z order 2015 and tag 1.
    this.addChild(this.player1, 2015, 1);
    // A vertexZ of 801 places the hero in front of the depth band of about 13 to 113 that
    // updateDepth gives enemies and effects.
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

    // player1 must be index 0 and player2 index 1, because hero stats, HUD lists and device
    // indices are all read by position.
    this.players.add(this.player1);
    if (this.gameState.isCoop()) {
      this.players.add(this.player2);
    }
  }

  private void createGround() {
    CGSize size = CCDirector.sharedDirector().winSize();
    // Path is built from the map name and the platform's HD suffix, for example
    // Environment/<map>_ground<suffix>.png.
    String groundPath = "Environment/" + this.gameState.getMapName() + "_ground" + this.gameState.getHdSuffix() + ".png";

    AlphaSprite ground = AlphaSprite.createFromFile(groundPath);

    // Platform 3 divides the screen height by 1080 and the others by 1024, so the ground fills the
    // same share of the screen height either way. Example: a 768-point-tall screen on another
    // platform gives a Y scale of 0.75.
    if (GameState.getInstance().getTargetPlatform() != 3) {
      ground.setScale(GameState.getInstance().getDeviceScale() * 0.5f);
      float scaleFactor = (float)(size.height / 1024.0);
      ground.setScaleY(scaleFactor * 1.0f);
    } else {
      ground.setScale(GameState.getInstance().getDeviceScale() * 0.5f);
      float scaleFactor = (float)(size.height / 1080.0);
      ground.setScaleY(scaleFactor * 1.0f);
    }

    // Anchored at the bottom center and placed at the middle of the bottom screen edge, so the
    // ground grows upward from the screen bottom.
    ground.setAnchorPoint(CGPoint.ccp(0.5f, 0));
    ground.setPosition(CGPoint.ccp(size.width / 2.0f, 0));
    // Tag 5 is how spawnEnemy and spawnBoss find the ground to place enemies, and how resetRound
    // removes it.
    this.addChild(ground, 10, 5);
    ground.setVertexZ(10.0f);

    // Example: a ground 300 points tall at Y scale 0.75 gives a groundHeight of 225.
    this.groundHeight = (int)(ground.getContentSize().getHeight() * ground.getScaleY());
    this.backgroundNodes.add(ground);
  }

  private void showLevelCompleteDialog() {
    ArrayList buttons = new ArrayList();
    buttons.add("Continue");

    String body = "";
    String title = "";

    // Text and title depend on the world and on solo or coop. Any world other than 0 to 3 leaves
    // both strings empty.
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

    // Dialog index 3 makes onConfirm return to the loadout screen once the player confirms.
    InfoLayer dialog = InfoLayer.create(body, this, 3, this);
    dialog.showTitle(title);

    // The portrait file name is portrait_ followed by the hero type name, loaded from
    // CharacterSubview.
    String portraitName = NSString.formatString("%s%s", "portrait_", GameState.getHeroTypeName(this.player1.getHeroType()));
    String spritePath = "CharacterSubview/" + portraitName + ".png";
    CCNode iconContainer = CCNode.node();

    CCSprite portrait = CCSprite.sprite(spritePath);
    portrait.setAnchorPoint(CGPoint.ccp(0, 0));
    portrait.setFlipX(true);
    portrait.setColor(GunnarExtensions.colorAmber);
    iconContainer.addChild(portrait);
    iconContainer.setContentSize(portrait.contentSize());

    // In coop the second portrait sits right of the first, and the container is widened to two
    // portraits so the dialog lays both out.
    if (this.players.size() > 1) {
      String secondPath = "CharacterSubview/" + NSString.formatString("%s%s", "portrait_", GameState.getHeroTypeName(this.player2.getHeroType())) + ".png";
      CCSprite secondPortrait = CCSprite.sprite(secondPath);
      iconContainer.addChild(secondPortrait);
      secondPortrait.setAnchorPoint(CGPoint.ccp(0, 0));
      secondPortrait.setFlipX(true);
      secondPortrait.setColor(GunnarExtensions.colorAmber);
      secondPortrait.setPosition(CGPoint.ccp(portrait.contentSize().width, 0));
      iconContainer.setContentSize(CGSize.make(portrait.contentSize().width * 2.0f, portrait.contentSize().height));
    }

    iconContainer.setScale(0.5f * GameState.getInstance().getScaleForDevice());
    dialog.setIconNode(iconContainer);
    dialog.addButtons(buttons);

    // onExit pauses this layer's scheduled callbacks and actions while the dialog is open.
    // onConfirm calls onEnter to resume them.
    this.onExit();
    GameState.getInstance().getMainMenuLayer().addChild(dialog, 3005);
    dialog.setVertexZ(990.0f);

    // Logs an analytics event with the hero, its level and the coop flag.
    Map eventData = new HashMap(); 
    eventData.put("Hero info", NSString.formatString("Hero %s at level %d. Coop: %s", GameState.getCapitalizedHeroName(this.player1.getHeroType()), GameState.getInstance().getHeroStat(0).lvl, Boolean.toString(GameState.getInstance().isCoop())));

    // The world number is shown 1-based in the event name.
    String formatted = CCFormatter.format("Game - Beaten Beaten Boss number %d", GameState.getInstance().getWorld() + 1);
    FlurryWrapper.logEventWithParams(formatted, eventData);
  }


  private void resetRound() {
    // Wind is cleared so projectiles on the new map start without drift.
    this.wind = CGPoint.zero();
    // Tags 3 and 5 are the background and the ground, removed here so the new map's versions
    // replace them.
    this.removeChildByTag(3, true);
    this.removeChildByTag(5, true);
    this.backgroundNodes.clear();
    this.addBackground();
    this.createGround();
    // enemies is still null during initGame's first map check, so entity cleanup is skipped then.
    if (this.enemies != null) {
      this.removeAllEntities();
    }
  }

  private void removeAllEntities() {
    // Every entity is a child of this layer while its sprite lives in a batch node, so both must
    // be detached.
    Iterator<Enemy> enemyIterator = this.enemies.iterator();
    while (enemyIterator.hasNext()) {
      Enemy enemy = enemyIterator.next();
      this.removeChild(enemy, true);
      enemy.sprite.removeFromParentAndCleanup(true);
    }

    Iterator<Projectile> projectileIterator = this.projectiles.iterator();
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

    // These are the rage glow sprites. Each sublist is emptied but kept, so index lookups by
    // player stay valid.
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

    // Removes the weapon plates, again keeping the per-player sublists.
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

    // Emptying the batch nodes also removes any children the lists above did not reach.
    this.enemyBatch.removeAllChildren(true);
    this.projectileBatch.removeAllChildren(true);
    this.explosionBatch.removeAllChildren(true);
    this.effectBatch.removeAllChildren(true);
    this.projectileBatch.removeAllChildren(true);
    // The lists are cleared last, after every loop above has finished iterating them.
    this.enemies.clear();
    this.projectiles.clear();
    this.effects.clear();
  }

  private void updateCountdownLabel() {
    // Created on first use and parented to the UI layer, which keeps it above the game layer's
    // depth band.
    if (this.countdownLabel == null) {
      this.countdownLabel = CCBitmapFontAtlas.bitmapFontAtlas("0", "GentiumGunnarShadow30.fnt");
      this.countdownLabel.setScale(0.8f * GameState.getInstance().getScaleForDevice());
      this.countdownLabel.setColor(GunnarExtensions.colorYellow);
      this.countdownLabel.setOpacity(230);
      this.uiLayer.addChild(this.countdownLabel, 100);
      this.countdownLabel.setVertexZ(900.0f);
    }

    // The label follows each player in state 5, 40 points above them. If both players are in that
    // state, the later one in the list sets the position.
    Iterator<Player> iterator = this.players.iterator();
    while (iterator.hasNext()) {
      Player player = iterator.next();
      if (player.getPlayerState() == 5) {
        CGPoint pos = player.getPosition();
        float offsetY = pos.y + 40.0f * GameState.getInstance().getScaleForDevice();
        CGPoint target = CGPoint.ccp(pos.x, offsetY);
        this.countdownLabel.setPosition(target);
      }
    }

    // A negative countdown hides the label, 0 shows the two-line respawn prompt at half scale, and
    // a positive value shows the number at full scale.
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
    // World 3 uses type 9, world 2 uses type 5, and every other world uses type 4 with the
    // mid-boss sheet.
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

    // Frames must be in the frame cache before the batch and the enemy sprite are built from them.
    CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(new StringBuilder(String.valueOf(spriteName)).append(".plist").toString());
    AlphaSpriteBatchNode batch = AlphaSpriteBatchNode.createFromFile(new StringBuilder(String.valueOf(spriteName)).append(".png").toString());
    // The boss batch is tagged 9 and drawn at z order 2000, like the regular enemy batch.
    this.addChild(batch, 2000, 9);

    Enemy enemy = new Enemy(enemyType);
    this.enemies.add(enemy);
    // 1.2 times the device scale; pushRadius grows by 1.8 and is truncated to int.
    enemy.setScale(1.2f * this.gameState.getDeviceScale());
    enemy.pushRadius = (int)((float)enemy.pushRadius * 1.8f);
    // Type 4 gets triple hit points, a longer detection range and zero push factors, so hits do
    // not knock it back.
    if (enemyType == 4) {
      enemy.hitPoints = (int)((float)enemy.hitPoints * 3.0f);
      enemy.detectionRange = (int)((float)enemy.detectionRange * 1.8f);
      enemy.receivePushFactor = 0.0f;
      enemy.receivePushZFactor = 0.0f;
    }

    // Tag 5 is the ground added in createGround.
    CCSprite groundSprite = (CCSprite)this.getChildByTag(5);
    float offsetX = size.width * MathLib.CCRANDOM_0_1();
    float groundHeight = groundSprite.contentSize().height;
    float posY = groundSprite.scaleY() * groundHeight;
    float bossHeight = enemy.sprite.contentSize().height;
    // The boss is placed at the top of the ground minus 0.8 of its scaled height. Example: ground
    // top at 225 and a boss 200 points tall at Y scale 1.2 gives y = 225 - 192 = 33.
    float adjustY = posY - 0.8f * bossHeight * enemy.scaleY();

    enemy.setPosition(CGPoint.ccp(offsetX, adjustY));
    this.addChild(enemy, 15, 2);
    enemy.copyValuesToSprite();
    batch.addChild(enemy.sprite);
    enemy.sprite.setVertexZ(9.0f);

    if (MathLib.CCRANDOM_0_1() < 0.5f) {
      enemy.sprite.setFlipX(true);
    }

    // Bosses get wave scaling but not applyEnemyTier, so they keep their sheet colors and no tier
    // changes apply.
    this.scaleEnemyForWave(enemy);

    // The shadow starts hidden; updateEnemies shows it once the boss is in front of the ground and
    // low enough.
    enemy.shadowSprite = CCSprite.sprite("shadow.png");
    enemy.addChild(enemy.shadowSprite);
    enemy.shadowSprite.setVertexZ(9.0f);
    enemy.shadowSprite.setPosition(CGPoint.ccp(0, enemy.startYOffset * enemy.sprite.contentSize().height));
    enemy.shadowSprite.setOpacity(126);
    enemy.shadowSprite.setScale(4.0f);
    enemy.shadowSprite.setVisible(false);

    // The boss counts toward spawnedCount. Example: with waveEnemyCount 10 and the boss spawned
    // first, spawning stops after nine regular enemies.
    this.spawnedCount++;

    // Switches to boss music and plays the matching entrance sound for types 4, 5 and 9.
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
    // Guards against adding the round's stats twice, since game over and exit can both reach this
    // method.
    if (this.statsRecorded) {
      return;
    }

    this.statsRecorded = true;
    // Accuracy is rebuilt as the average of the players' ratios. kills is added to, not reset.
    this.gameState.getStats().accuracy = 0.0;
    double shotsHit = 0.0;
    double shotsFired = 0.0;

    Iterator<Player> iterator = this.players.iterator();
    while (iterator.hasNext()) {
      Player player = iterator.next();
      this.gameState.getStats().kills += (double)player.getKills();
      // Dividing by at least 1 gives a player with no shots an accuracy of 0 instead of dividing
      // by zero. Example: 30 hits from 40 shots gives 0.75; in coop, 0.75 and 0.5 average to
      // 0.625.
      double accuracyRatio = (float)player.getShotsHit() / MathLib.max((float)player.getShotsFired(), 1.0);
      this.gameState.getStats().accuracy += accuracyRatio;
      shotsFired += (double)player.getShotsFired();
      shotsHit += (double)player.getShotsHit();
    }

    // Normalize accuracy and update totals
    this.gameState.getStats().accuracy = this.gameState.getStats().accuracy / (double)this.players.size();
    // Round numbers are added to the lifetime totals, and mapWaves is added to totalWaves.
    this.gameState.getStats().totalKills += this.gameState.getStats().kills;
    this.gameState.getStats().totalShotsFired += MathLib.max(shotsFired, 0.0);
    this.gameState.getStats().totalShotsHit += MathLib.max(shotsHit, 0.0);
    this.gameState.getStats().timePlayed += this.gameState.getStats().timeMapPlayed;
    this.gameState.getStats().totalWaves += this.gameState.getStats().mapWaves;
  }

  private void returnToLoadout() {
    // Releases the loaded sound effects before the scene is replaced.
    MyAudioEngine.getInstance().releaseAllEffects();
    // Closes the timed analytics event that started with the game.
    FlurryWrapper.endTimedEvent("startNewGame");
    this.recordRoundStats();
    GameState.getInstance().storeGameState();
    // The scene swap is scheduled instead of done inline, so replaceScene runs from the scheduler
    // after the current dialog callback has returned.
    this.schedule("replaceSceneWithLoadout", 0.01f);
    return;
  }

  private Map buildPlayerMap() {
    // In solo, player2 is null and is stored as a null value under its key.
    HashMap map = new HashMap();
    map.put("player", this.player1);
    map.put("player2", this.player2);
    return map;
  }

  private void restoreSavedGame() {
    Map data = new HashMap();
    // Reads the file written by saveLayerState. A parse, mapping or I/O error is printed and
    // leaves data as an empty map.
    try {
      File saveFile = new File(GameState.getSaveDirectory(), "GameLayer.json");
      data = GameState.getInstance().jsonMapper.readValue(saveFile, Map.class);
    } catch (JsonParseException e) {
      e.printStackTrace();
    } catch (JsonMappingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // A missing or empty save ends here, and the players keep their fresh values.
    if (data.size() <= 0) {
      return;
    }

    // Builds temporary players from the saved maps and copies the values they restore into the
    // live players.
    Player savedPlayer1 = new Player((Map)data.get("player"));
    Player savedPlayer2 = new Player((Map)data.get("player2"));
    // A saved max health of zero or less counts as no saved player, and nothing is restored.
    if (savedPlayer1.getMaxHealth() > 0) {
      this.player1.loadRestoreValuesFrom(savedPlayer1);
      if (savedPlayer2 != null && this.player2 != null) {
        this.player2.loadRestoreValuesFrom(savedPlayer2);
      }

      // Refreshes the bars, then refreshMapIfChanged(false) advances the world and rebuilds the
      // round at once if the saved map differs.
      this.updateHud();
      this.refreshMapIfChanged(false);
    }

  }

    private int dealDamage( Enemy enemy, int baseDamage, final int playerIndex, final float spin, final int typeOrdinal )
    {
        // Zero damage, an enemy already at zero hit points and an enemy in state 11 all return 0
        // without any effect.
        if( baseDamage == 0 ) { return 0; }
        if( enemy.hitPoints <= 0 ) { return 0; }
        if( enemy.getEnemyState() == 11 ) { return 0; }
            Player player = players.get( playerIndex );
            // While the player's rage timer runs every hit crits. Otherwise a crit needs a spin
            // above 1 and a successful rollChance.
            final boolean isRaging = player.getRageTimer() > 0;
            // Example: a spin of 1.2 gives rollChance a 15% chance; a spin of 1 or less never
            // crits.
            final boolean crit = isRaging || (spin > 1.0 && rollChance( spin ));
            if( isRaging )
            {
                // Rage multiplies damage by 1.66 plus up to 10% more at random: 100 becomes 166 to
                // 175.
                baseDamage = (int) (baseDamage * 1.66f + baseDamage * 0.1f * MathLib.CCRANDOM_0_1());
            }
            else if( crit )
            {
                // A normal crit multiplies by 1.33 plus up to 10% more at random: 100 becomes 133
                // to 142.
                baseDamage = (int) (baseDamage * 1.33f + baseDamage * 0.1f * MathLib.CCRANDOM_0_1());
            }

            // takeDamage returns the hit points it removed. Zero or less means the hit was
            // absorbed, which shows ABSORBED below.
            int removedHitPoints = enemy.takeDamage( baseDamage, playerIndex );
            final HeroStat stat = GameState.sharedState().getHeroStat( playerIndex );
            // Only sword hits and psycho bolts can heal the player, and never when the enemy is
            // type 5.
            final boolean meleeKill = typeOrdinal == ProjectileTypes.kTagDeathTypeMelee.ordinal() 
            			|| typeOrdinal == ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal();
			// HEAL ME
			if( !(enemy.enemyType == 5) && meleeKill && stat.itemStatsSum.damageMultiplier > 1f
					&& player.health < player.getMaxHealth() )
			{
				// Heals 3% of the removed hit points times how far damageMultiplier exceeds 1,
				// rounded. Example: 200 removed with a multiplier of 1.5 heals round(200 × 0.03 ×
				// 0.5) = 3.
				float chance = 0.03f;
				int addhp = MathLib.round( removedHitPoints * chance * (stat.itemStatsSum.damageMultiplier - 1) );
				player.health += addhp;
				// Healing never pushes health past max health.
				player.health = MathLib.min( player.health, player.getMaxHealth() );
				updateHud();
				// A heal that rounds to 0 shows no label.
				if( addhp > 0 )
				{
					final CGPoint dp = CGPoint.ccpAdd( player.getPosition(), CGPoint.ccpMult(
							CGPoint.ccp( 30 + 10 * MathLib.CCRANDOM_MINUS1_1(), 10 * MathLib.CCRANDOM_MINUS1_1() ),
							GameState.sharedState().getScaleForDevice() ) );
					final DamageLabel dmgLabel = DamageLabel.createDamage( CCFormatter.format( "+%d", addhp ),
							"GentiumGunnar20.fnt", GunnarExtensions.HEAL_COLOR, dp, 0.5f );
					addChild( dmgLabel, 3000 );
				}
			}

            // On a kill, arrows and bolts stuck in the enemy are faded out first, so they
            // disappear with the body.
            if( enemy.hitPoints <= 0 )
            {
				hitEnemyWithProjectiles( enemy );
				
				if( enemy.enemyType == 1 )
				{
					// Type 1 corpses get their shadow moved to 0.2 of the usual offset.
					enemy.shadowSprite.setPosition( CGPoint.ccp( 0, enemy.startYOffset * 0.2f * enemy.sprite.getContentSize().height ) );
				}

				// Passes 0 when the enemy was in the air (positionZ above 0) at the kill and -1
				// otherwise. The quest code receives it with the enemy type, damage type and hero
				// type.
				int jumpeDFlag = enemy.positionZ > 0 ? 0 : -1 ;
				GameState.sharedState().advanceQuestsWithTag( 0, enemy.enemyType, typeOrdinal, player.getHeroType(), jumpeDFlag );
            }

            // Numbers follow the damage-number setting, but ABSORBED always shows so the player
            // sees that a hit did nothing.
            if( displayDamageNumbers || removedHitPoints <= 0 )
            {
                CGPoint dp = CGPoint.ccpAdd( enemy.sprite.getPosition(), CGPoint.ccpMult( 
                        			CGPoint.ccp( 10 * MathLib.CCRANDOM_MINUS1_1(), 10 * MathLib.CCRANDOM_MINUS1_1() ),
                					GameState.sharedState().getScaleForDevice() ) );
				if( removedHitPoints <= 0 )
				{
					DamageLabel dmgLabel = DamageLabel.createDamage( CCFormatter.format( "ABSORBED" ),
							"GentiumGunnar20.fnt", GunnarExtensions.DAMAGE_COLOR, dp, 0.5f );
					addChild( dmgLabel, 3000 );
				}
                else if( crit )
				{
					ccColor3B critColor = isRaging ? GunnarExtensions.CRIT_COLOR : GunnarExtensions.CRIT_COLOR;
					// CRIT is drawn 16 scaled points above the number and fades faster, at 0.3
					// against 0.5.
					DamageLabel critLabel = DamageLabel.createDamage( "CRIT", "GentiumGunnar20.fnt", critColor,
							CGPoint.ccpAdd( dp, CGPoint.ccp( 0,16*GameState.sharedState().getDeviceScale() ) ), 0.3f );
					addChild( critLabel, 3000 );
					// Shows the boosted damage asked for, not the hit points actually removed.
					DamageLabel dmgLabel = DamageLabel.createDamage( CCFormatter.format( "%d", baseDamage ),
							"GentiumGunnar20.fnt", critColor, dp, 0.5f );
					addChild( dmgLabel, 3000 );
				}
				else
				{
					DamageLabel dmgLabel = DamageLabel.createDamage( CCFormatter.format( "%d", baseDamage ),
							"GentiumGunnar20.fnt", GunnarExtensions.DAMAGE_COLOR, dp, 0.5f );
					addChild( dmgLabel, 3000 );
				}
			}
			// Callers get the removed hit points; a blast or melee hit uses the enemy's hit points
			// afterwards to decide on a death.
			return removedHitPoints;
	}

	private int dealProjectileDamage(Enemy enemy, Projectile projectile)
	{
		// fireProjectiles stores the shot's damage in bounces, the owner in index and the crit
		// chance in spin, so this passes them through unchanged.
		return dealDamage( enemy, projectile.bounces, projectile.index, projectile.spin, projectile.typeOrdinal );
	}

    private Entity spawnDebris( CGPoint position, CGPoint velocity, int depth, int frameIndex, String debrisType )
	{
		Debris debris = Debris.create();
		debris.spriteName = debrisType;

		// Starts on frame 0 of the debris name; displayFrame below picks the real piece.
		debris.sprite = AlphaSprite.createFromFrame( NSString.formatString( "%s_%d.png", debris.spriteName, 0 ), true );

		// Gibs live in the projectile batch, which shares the enemy sheet, so gib frames must come
		// from that sheet.
		projectileBatch.addChild( debris.sprite );

		// Added to effects so updateDebris moves it, rests it and removes it.
		effects.add( debris );

		debris.setScale( gameState.getDeviceScale() * 0.5f );
		debris.setPosition( position );
		// Tag 6 marks debris among this layer's children.
		addChild( debris, depth, 6 );
		
		if( MathLib.CCRANDOM_0_1() < 0.5f )
		{
			debris.sprite.setFlipX( true );
		}

		// The frame suffix _N selects which gib piece is shown.
		final String frame = NSString.formatString( "_%d", frameIndex );
		debris.displayFrame( frame );
		// Velocity is given in unscaled points and multiplied by the device scale here.
		debris.velocity = CGPoint.ccpMult( velocity, GameState.sharedState().getDeviceScale() );
		debris.isNewVelocity = true;
		debris.maxVelocity = 500 * GameState.sharedState().getDeviceScale();
		// Spin is between 200 and 600 degrees per second, with a random sign.
		debris.rotVelocity = MathLib.max( 200f, MathLib.CCRANDOM_0_1() * 600 );
		if( MathLib.CCRANDOM_0_1() > 0.5f )
			debris.rotVelocity *= -1;
		debris.rotDamping = 0.8f;
		debris.positionZ = 10;

		// Vertical launch speed is -400 to 400 times the scale, plus 100, so most pieces hop
		// upward.
		debris.velocityZ = MathLib.CCRANDOM_MINUS1_1() * 400 * GameState.sharedState().getDeviceScale() + 100;
		debris.accelerationZ = debris.gravityAcceleration;
		debris.friction = 0.005f;

		// Lives 50 to 55 seconds unless it falls below the screen first.
		debris.maxLife = 50 + MathLib.CCRANDOM_0_1() * 5;

		updateDepth(debris, 0, 13, 100);
		return debris;	}

	private Entity spawnExplosion(CGPoint position, CGPoint velocity, int depth, String explosionType, String spriteName)
	{
		Debris debris = Debris.create();
		debris.spriteName = spriteName;
		
		debris.sprite = AlphaSprite.createFromFrame( NSString.formatString( "%s_%d.png", debris.spriteName, 0 ), true );
		explosionBatch.addChild( debris.sprite );

		effects.add( debris );

		debris.setScale( 0.8f * gameState.getDeviceScale() );
		debris.setPosition( position );
		addChild( debris, depth, 8 );
		
		if( MathLib.CCRANDOM_0_1() < 0.5f )
		{
			debris.sprite.setFlipX( true );
		}
		
		// Five frames at 15 per second play for one third of a second, and maxLife 0.4 removes the
		// sprite just after the last frame.
		float rate = 1f/15;
		int numberOfFrames = 5;
		
		ArrayList<CCSpriteFrame> frames = new ArrayList<CCSpriteFrame>();
		for( int i = 0; i < numberOfFrames; ++i )
		{
			frames.add( CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName( NSString.formatString( "%s_%d.png", spriteName, i ) ) );
		}

		final CCAnimation explodeAnimation = CCAnimation.animation( "explode", rate, frames );
		final CCAction explodeAction = CCAnimate.action( explodeAnimation, false );

		debris.sprite.runAction( explodeAction );
		
		// Unlike spawnDebris, the velocity is not multiplied by the device scale.
		debris.velocity = velocity;
		debris.isNewVelocity = true;
		debris.maxVelocity = 500;
		debris.setRotation( MathLib.CCRANDOM_MINUS1_1() * 360 ); // always random rotation start
		debris.rotDamping = 0.8f;
		debris.positionZ = 10;

		// Drifts upward or downward at -25 to 75 times the scale, with no gravity, since
		// accelerationZ is 0.
		debris.velocityZ = GameState.sharedState().getDeviceScale() * (25 + MathLib.CCRANDOM_MINUS1_1() * 50);
		debris.accelerationZ = 0;
		debris.friction = 0.005f;

		debris.maxLife = 0.4f;

		// An offset of one screen height adds 100 to the depth, so explosions sort in front of
		// entities at the same height.
		updateDepth(debris, (int)(CCDirector.sharedDirector().winSize().height * 1), 13, 100);
		return debris;
	}

	private Entity spawnAnimatedDebris(CGPoint position, CGPoint velocity, int depth, String explosionType, String spriteName, int frames, float scale)
	{
		// Plays forward at 15 frames per second.
		return spawnAnimatedDebrisFull( position, velocity, depth, explosionType, spriteName, frames, scale, 1f/15, false );
	}

	private Entity spawnAnimatedDebrisFull(CGPoint position, CGPoint velocity, int depth, String explosionType, String spriteName, int numberOfFrames, float scale, float rate, boolean reverse )	
	{
		Debris debris = Debris.create();
		debris.spriteName = spriteName;
		
		debris.sprite = AlphaSprite.createFromFrame( CCFormatter.format( "%s_%d.png", debris.spriteName, 0 ), true );
		explosionBatch.addChild( debris.sprite );

		effects.add( debris );

		debris.setScale( gameState.getDeviceScale() * scale );
		debris.setPosition( position );
		addChild( debris, depth, 8 );
		
		if( ccMacros.CCRANDOM_0_1() < 0.5f )
		{
			debris.sprite.setFlipX( true );
		}
		
		ArrayList<CCSpriteFrame> frames = new ArrayList<CCSpriteFrame>();
		// Reverse builds the frame list from the last frame to the first, so the effect plays
		// backward.
		if( !reverse )
		{
			for( int i = 0; i < numberOfFrames; ++i )
				frames.add( CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName( CCFormatter.format( "%s_%d.png", spriteName, i ) ) );
		}
		else
		{
			for( int i = numberOfFrames - 1; i >= 0; --i )
				frames.add( CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName( CCFormatter.format( "%s_%d.png", spriteName, i ) ) );
		}

		CCAnimation explodeAnimation = CCAnimation.animation( "explode", rate, frames );

		final CCAction explodeAction = CCAnimate.action( explodeAnimation, false );

		debris.sprite.runAction( explodeAction );
		
		debris.velocity = velocity;
		debris.isNewVelocity = true;
		debris.maxVelocity = 500;
		debris.setRotation( ccMacros.CCRANDOM_MINUS1_1() * 360 ); // always random rotation start
		debris.rotDamping = 0.8f;
		debris.positionZ = 10;

		// No Z velocity or Z acceleration is set here, so both keep whatever Debris.create gave
		// them.
		debris.friction = 0.005f;

		// Lives exactly as long as the animation: 3 frames at 1/15 s last 0.2 s.
		debris.maxLife = numberOfFrames * rate;

		updateDepth(debris, (int)(CCDirector.sharedDirector().winSize().height * 1), 13, 100);
		return debris;
	}

	public static CCScene createScene()
    {
        final CCScene scene = CCScene.node();
        final GameLayer layer = new GameLayer( ccColor4B.ccc4( 120, 0, 0, 255 ) );

        final CCLayer menuParentLayer = CCLayer.node();
        final CCLayer menuLayer = CCLayer.node();

        // The menu layers are registered in the game state before the layer tree is built; dialogs
        // are later added to menuLayer.
        GameState.sharedState().setMainParentLayer( menuParentLayer );
        GameState.sharedState().setMainMenuLayer( menuLayer );

        scene.addChild( menuParentLayer );
        // The game layer goes in before menuLayer, so at equal z order the menus draw on top.
        menuParentLayer.addChild( layer );
        menuParentLayer.addChild( menuLayer );

        return scene;
    }

    private CGPoint computeAimVector( CGPoint location, int playerIndex, float angleOffset )
    {
        final Player player = players.get( playerIndex );
        CGPoint direction;     // Direction vector
        // Bottom aiming switches on only when the touch is more than 30 scaled points below the
        // gun, and off only when it is more than 30 points above. The 60-point band in between
        // keeps the mode from flickering. Example: gun at y 100, scale 1: a touch at 75 keeps the
        // current mode, and one at 65 switches to bottom aiming.
        if( !player.isUsingBottomAiming() )
        {
            if( location.y < player.getGunPosition().y - 30 * GameState.sharedState().getScaleForDevice() )
                player.setUsingBottomAiming( true );
        }
        else
        {
            if( location.y > player.getGunPosition().y + 30 * GameState.sharedState().getScaleForDevice() )
                player.setUsingBottomAiming( false );
        }

        if( player.isUsingBottomAiming() )
        {
            if( !fixedAim )
            {
                // The curve divisor is 300 in solo and 100 in coop, so in coop the lift falls off
                // faster with horizontal distance.
                float atan = 300f;
                if( gameState.isCoop() )
                {
                    atan = 100f;
                }
                // extra lifts the touch by up to 30 scaled points, shrinking with the square of
                // the horizontal distance from the gun. Example, solo at scale 1: 60 points away
                // gives 30 - 3600/300 = 18; in coop it gives 30 - 36, clamped to 0.
                float extra = (float) MathLib.max( 0, -1 * MathLib.pow( (location.x - player.getGunPosition().x)
                                                                        , 2 ) / atan + 30 * GameState.sharedState().getScaleForDevice() );

                // Measures from a point level with the gun's x at height 10 to the lifted touch,
                // which is kept at least 10 high. The angle is clamped to 0 to 180 degrees so
                // shots never point down, and angleOffset then spreads multi-shot weapons.
                direction = CGPoint.ccpForAngle( (float) MathLib.toRadians( MathUtils.clamp( (float) ( 1 *
                                                                                           MathLib.toDegrees( CGPoint.ccpToAngle(
                        CGPoint.ccpSub( CGPoint.ccp( location.x, MathLib.max( extra + location.y, 10
                                                                                                 * GameState.sharedState()
                                        .getScaleForDevice
                                                                                                         () ) ),
                                      CGPoint.ccp( player
                                                           .getGunPosition().x,
                                                   10 * GameState
                                                           .sharedState().getScaleForDevice() )
                        ) ) ) ), 0, 180 ) + angleOffset ) );
            }
            else
            {
                // Fixed aim drags like a slingshot. The target is kept at or below the gun, and
                // the vector runs from target to gun, so pulling down and left aims up and right.
                CGPoint target = CGPoint.ccp( location.x, MathLib.min( player.getGunPosition().y, location.y ) );
                direction = CGPoint.ccpForAngle( (float) MathLib.toRadians( MathUtils.clamp( (float) ( 1 *
                                                                                           MathLib.toDegrees( CGPoint.ccpToAngle( CGPoint.ccpSub( player.getGunPosition()
                        , target ) ) ) ),
                                                                                 0, 180 ) + angleOffset ) );
            }
        }
        else
        {
            // Normal aiming raises the touch to at least the gun's height and aims from the gun
            // toward it, clamped to 0 to 180 degrees.
            direction = CGPoint.ccpForAngle( (float) MathLib.toRadians( MathUtils.clamp( (float) ( 1 *
                                                                                       MathLib.toDegrees
                    (CGPoint.ccpToAngle
                            (CGPoint.ccpSub(CGPoint.ccp(location.x, MathLib.max(player.getGunPosition().y,location
                                    .y)), player.getGunPosition()))))
                    , 0 , 180) + angleOffset ));
        }
        // ccpForAngle returns a unit vector; callers multiply it by speed or by screen distance.
        return direction;
    }

    
	private void updateDebris(float dt)
	{
		ArrayList toRemove = new ArrayList();
		CGSize stageSize = CCDirector.sharedDirector().winSize();
		boolean isBriefDebrisUpdate = false;
		
		// Depth refresh runs at most every 0.2 s, so not every piece is re-sorted on every frame.
		elapsedTime += dt;
		if(elapsedTime > 0.2)
		{
			elapsedTime = 0.0f;
			isBriefDebrisUpdate = true;
		}

		for( Iterator it = effects.iterator(); it.hasNext(); )
		{
			// Every entry in effects comes from the spawn methods, which create Debris, so the
			// cast holds.
			Debris debris = (Debris) it.next();

			debris.lifetime += dt;
			
			if(debris.lifetime > debris.maxLife)
			{
				toRemove.add(debris);
				debris.sprite.removeFromParentAndCleanup(true);
				removeChild(debris,true);
				// entityState 1 tells other code the entity is gone; for example, updateEnemies
				// drops corpses attached to it.
				debris.entityState = 1;
			}
			
			// Resting debris (state 2) skips physics and depth work from now on.
			if(debris.entityState == 2)
			{
				continue;
			}
			
			debris.applyPhysics(dt);
			debris.copyValuesToSprite();

			if(isBriefDebrisUpdate)
			{
				// Only plain Debris can hide behind the ground. Subclasses always get a depth
				// refresh.
				if (debris.getClass( ) == Debris.class)
				{
					if(!debris.behindGround)
					{
						if(debris.entityState != 2)
						{ 
							updateDepth(debris, 0, 13, 100); 
						}
					}
					else
					{
						// 9 is just behind the ground's vertexZ of 10, so the piece is hidden by
						// the ground.
						debris.setVertexZ(9.0f);
					}
				}
				else
				{
					if(debris.entityState != 2)
					{ 
						updateDepth(debris, 0, 13, 100); 
					}
				}
			}
			float deviceScale = GameState.sharedState().getDeviceScale();
			float check = 10 * deviceScale;
			// A piece at ground level whose vertical and ground speeds are both under 10 scaled
			// points per second is set to rest.
			if( debris.positionZ >= 0 && debris.positionZ < 1 && MathLib.abs( debris.velocityZ ) < check && CGPoint.ccpLength( debris.velocity ) < check )
			{
				debris.entityState = 2; // resting: skipped by the physics updates from now on
			}

			// Remove debris below screen
			if( debris.positionZ < -1 * stageSize.height )
			{
				// Pieces that drop more than one screen height below ground level are removed.
				toRemove.add( debris );
				debris.sprite.removeFromParentAndCleanup(true);
				removeChild(debris,true);
				debris.entityState = 1;
			}
		}

		// Removal waits until after the loop, so the iterator over effects is not disturbed.
		effects.removeAll(toRemove);
	}

	
    private void applyBlast( float roll, CGPoint position, float range, float velocity, float spin, int index, int typeOrdinal )
	{
		// withDying true means enemies killed by the blast burst into gibs instead of only playing
		// a death sound.
		applyBlastToEnemies( roll, position, range, velocity, spin, index, typeOrdinal, true );
	}

    private void applyBlastToEnemies( float roll, CGPoint position, float range, float velocity, float spin, int index, int typeOrdinal, boolean withDying )
	{
		for( int j = 0; j < enemies.size(); j++ )
		{
			final Enemy e = enemies.get(j);
			// Enemies in state 11 or state 1 are not affected by blasts.
			if( e.getEnemyState() == 11 || e.getEnemyState() == 1 ) continue;
			// Range is a plain distance from the blast center to the enemy position.
			if(CGPoint.ccpDistance(position, e.getPosition()) < range)
			{
				if( e.getEnemyState() == 3 )
				{
					// Enemies in state 3 are switched to state 5 for 0.2 s.
					e.setEnemyState( 5 );
					e.stateTimer = 0.2f;
				}
				// Random upward push of up to 250.
				e.setPushVelocityZ( 250 * ccMacros.CCRANDOM_0_1() );
				// The blast's damage value is truncated to int and runs through the same crit and
				// heal rules as direct hits.
				dealDamage( e, (int) roll, index, spin, typeOrdinal );
				if( e.hitPoints <= 0 )
				{
					if( withDying )
    				{
						// explodeEnemy gibs and hides the enemy, except for types 5 and 9, which
						// it leaves unchanged.
						explodeEnemy( e );
					}
					else
					{
						stepEnemy( e );
					}
				}
				// The push is the enemy's own velocity plus a unit vector away from the blast
				// center times the velocity argument. Example: an enemy 50 points right of the
				// center with velocity 200 gains +200 in x.
				CGPoint pushVelo = CGPoint.ccpAdd( e.velocity, CGPoint.ccpMult(
						CGPoint.ccpNormalize( CGPoint.ccpSub( e.getPosition(), position ) ),
						velocity ) );
				e.setPushVelocity( pushVelo );
				e.isNewVelocity = true;
				// behaviorType 3 keeps its Z acceleration; all others are pulled back down by
				// gravity.
				if( e.behaviorType != 3 )
				{
					e.accelerationZ = e.gravityAcceleration;
				}
					
			}
		}
	}

    private void handleTouchedGun( Player player )
    {
        // If the finger is still down, the trigger is held again with the timer restarted, so
        // firing resumes after a swing or hurt animation.
        if( player.isTouched() )
		{
			player.gun.triggerHeld = true;
			player.gun.elapsed = 0f;
		}
    }

    
	private void damagePlayer( Player player, int roll )
	{
		if( player.getPlayerState() == 3 )
		{
			// Being hit in state 3 (the block state from startMelee) advances tag 6 quests with
			// flag 2.
			GameState.sharedState().advanceQuestsWithTag( 6, -1, -1, player.getHeroType(), 2 );
		}

		// Every hit deals at least 1/40 of max health. Example: with 200 max health a roll of 2
		// becomes 5.
		roll = (int) MathLib.max(roll, player.getMaxHealth() / 40f );

		// receiveDamage returns the health actually removed, which can be less than the roll.
		final int removedHitPoints = player.receiveDamage( roll );
		if( displayDamageNumbers )
		{
			final CGPoint dp = CGPoint.ccpAdd( player.getPosition(), CGPoint.ccpMult( CGPoint.ccp( 10
					* ccMacros.CCRANDOM_MINUS1_1(), 10
					* ccMacros.CCRANDOM_MINUS1_1() ), GameState.sharedState().getDeviceScale() ) );
			if( removedHitPoints > 0 )
			{
				final DamageLabel dmgLabel = DamageLabel.createDamage(
						CCFormatter.format( "%d", removedHitPoints ),
						"GentiumGunnar20.fnt", GunnarExtensions.PLAYER_DAMAGE_COLOR, dp, 0.5f );
				addChild( dmgLabel, 3000 );
			}
			// Hits taken in state 3 also show BLOCKED, 16 scaled points above the number.
			if( player.getPlayerState() == 3 )
			{
				DamageLabel blockedLabel = DamageLabel.createDamage( "BLOCKED", "GentiumGunnar20.fnt", GunnarExtensions.DAMAGE_COLOR,
						CGPoint.ccpAdd( dp, CGPoint.ccp( 0, 16*GameState.sharedState().getDeviceScale() ) ), 0.3f );
				addChild( blockedLabel, 3000 );
			}
		}

		// Rage charges from the raised roll, not from the health removed, so blocked hits charge
		// rage as much as unblocked ones.
		chargeRage( roll, player.playerIndex );

		updateHud();

		// Flashes the life bar red; flashDamage fades it back to DEFAULT_COLOR.
		flashDamage( player.playerIndex );

		if( player.health <= 0 )
		{
			// A dead player loses their rage glow.
			clearAimpointList( player.playerIndex );
			if( GameState.sharedState().isCoop() )
			{
				// Coop ends only when both players are down. Otherwise a 12-second respawn
				// countdown starts, which gameLogic counts down.
				if( player1.health <= 0 && player2.health <= 0 )
				{
					gameOver = true;
				}
				else
				{
					countdown = 12;
					updateCountdownLabel();
				}
			}
			else
			{
				gameOver = true;
			}
		}
		if( gameOver )
		{
			// updateXPBars runs after 1.5 s, so the bars animate behind the death announcement.
			this.schedule( "updateXPBars", 1.5f );
		}
	}

	private boolean isMeleeInRange( Player player, Enemy enemy )
	{
		// Reach is based on the player's scaled sprite width; performMeleeAttack limits the
		// distance separately by splashRadius.
		final CGSize gunContentSize = player.sprite.getContentSize();
		
		final float width = gunContentSize.width * player.getScaleX();
		
		switch( player.getMeleeDirection() )
		{
		// Direction 0, the upward swing, hits enemies within a third of the width on either side.
		// Example: a width of 120 reaches 40 points each way.
		case 0:
			if( MathLib.abs( player.getPosition().x - enemy.getPosition().x ) < width / 3f )
			{
				return true;
			}
			break;
		// Direction 1 hits anything right of a point width/8 behind the player: with a width of
		// 120, from 15 points left of the player onward.
		case 1:
			if( (player.getPosition().x - width / 8f) < enemy.getPosition().x )
			{
				return true;
			}
			break;
		// Direction 2 is the block, which never hits.
		case 2:
			return false;
		// Direction 3 mirrors direction 1 to the left.
		case 3:
			if( (width / 8f + player.getPosition().x) > enemy.getPosition().x )
			{
				return true;
			}
			break;
		}
		return false;
	}

	
	private boolean isProjectileHitting( Projectile projectile, Enemy enemy ) 
    {
        // True only for arrows, spread arrows, bolts and heavy bolts that are stuck in this enemy
        // (target set when they stuck).
        final boolean arrowHit = projectile.target == enemy
                                 && ( projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeArrow.ordinal()
                                      || projectile.typeOrdinal ==
                                         ProjectileTypes.kTagProjectileTypeSpreadArrow
                                                 .ordinal()
                                      || projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeBolt.ordinal()
                                      || projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeHeavyBolt
                                                 .ordinal() );

        if( arrowHit )
        {
			final CCSprite sprite = projectile.target.sprite;
            
            // Only shafts above the enemy's sprite position count as hitting it.
            if( projectile.getPosition().y > sprite.getPosition().y )
			{
				return true;
			}
		}
		return false;
	}

	private boolean isNearSegment(CGPoint start, CGPoint end, CGPoint point, float distance)
	{
		boolean ret = false;
		// Used for lightning, whose segment runs from the projectile to tempPosition, and is
		// tested against the enemy's box width.
		CGPoint delta = CGPoint.ccpSub(end, start);
		delta = CGPoint.ccpMult(delta, 0.1f);
		CGPoint sample = CGPoint.ccp(start.x, start.y);
		// Samples 10 points from start in steps of a tenth of the segment, up to start + 0.9 *
		// (end - start). end itself is never tested.
		for(int i = 0; i < 10; i++)
		{	
			if(CGPoint.ccpDistance(point, sample) < distance)
			{
				ret = true;
				break;
			}
			sample = CGPoint.ccpAdd(sample, delta);
		}
		return ret;
	}

	private boolean refreshMapIfChanged(boolean fade)
	{
		boolean refreshed = false;
		
		// advanceWorld runs on every call, even when the map stays the same.
		GameState.sharedState().advanceWorld();

		// Comparing names, ignoring case, decides whether anything is rebuilt; currentLevelKey is
		// updated first so the next call sees the new map.
		if(!currentLevelKey.equalsIgnoreCase(GameState.sharedState().getCurrentMapName()))
		{
			refreshed = true;
			currentLevelKey = GameState.sharedState().getCurrentMapName();		
			updateSnowVisibility();	

			if(fade)
			{
				backgroundLayer.setVisible(true);
				// The black layer starts at opacity 1, fades to full over 1.5 s, runs
				// doFadeUpdateMap while the screen is dark, then fades out over 2 s.
				backgroundLayer.setOpacity(1);
				backgroundLayer.setColor(GunnarExtensions.FADE_COLOR);
				CCSequence seq = CCSequence.actions(CCFadeTo.action(1.5f, 255), CCCallFuncN.action(this, "doFadeUpdateMap"), 
												CCFadeTo.action(2, 0));
				backgroundLayer.runAction(seq);										
			}
			else
			{
				// Without a fade the round is rebuilt at once.
				resetRound();
			}
		}
		return refreshed;
	}

    private Entity spawnGib(Enemy enemy, int index) {
        // Gib frames are named after the enemy sprite, for example <sprite>_gib_0.png; they must
        // exist in the enemy sheet that projectileBatch uses.
        String resName = NSString.formatString("%s_gib", enemy.spriteName);
        // Pieces fly up to 300 points sideways and -25 to 75 points vertically, before device
        // scaling in spawnDebris, starting at the enemy's z order.
        Entity gibEntity = spawnDebris(enemy.getPosition(), CGPoint.ccp(300 * MathLib.CCRANDOM_MINUS1_1(), 25 + (50 * MathLib.CCRANDOM_MINUS1_1())), enemy.getZOrder(), index, resName);
        // The piece takes the enemy's tint, so gibs match the tier color.
        gibEntity.sprite.setColor(enemy.sprite.getColor());
        gibEntity.setScale(enemy.scaleX());
        // Starts at a random height up to a quarter of the enemy's sprite height.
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
            // move sets the walking velocity; applyPhysics then integrates it together with the
            // push velocity.
            element.move(dt);
            // update position, velocity from acceleration, push velocity
            element.applyPhysics(dt);
            // update with the color
            element.updateColors(dt);

            // advance the attack animation
            if (element.getEnemyState() == 6) {
                // Get the current animation
                ArrayList animArray = (ArrayList) element.anims.get(element.playingAnim);
                // Each animation is a list of Float frame durations; animFrame indexes the
                // duration of the frame on screen.
                float kEnemyFrame = (Float) animArray.get(element.animFrame);

                // pulseOffset counts time since the last frame change, so each frame stays up for
                // its own duration.
                if (element.pulseOffset > kEnemyFrame) {
                    // advance to next frame
                    element.pulseOffset = 0;
                    element.animFrame++;
                    if (element.animFrame < animArray.size()) {

                        String modifier = "";
                        // Animation 0 uses frames named _slash_N; other animations use a bare
                        // number.
                        if (element.playingAnim == 0) modifier = "_slash_";
                        element.displayFrame(CCFormatter.format("%s%d", modifier, element.animFrame));
                    }

                    // was the last frame reached
                    if (element.animFrame >= animArray.size()) {

                        // was the last frame displayed?
                        if (element.enemyType == 5) {
                            // Type 5 rests for 1.5 to 3.5 seconds after an attack before it can
                            // attack again. Other types go to state 3 and loop their walk
                            // animation.
                            element.setEnemyState(9);
                            element.stateTimer = 1.5f + 2.0f * MathUtils.random(1.0f);
                            element.displayFrame("_rest_0");
                        } else {
                            element.setEnemyState(3);
                            element.playAnimation(element.loopAnimation, true);
                        }

                    } else {
                        // have we reached the point for attacking/damage?
                        if (element.animFrame + 1 >= animArray.size()) {
                            // Damage lands on the second-to-last frame, and only if the target is
                            // still within detectionRange of a point a quarter of the scaled
                            // height below the sprite center.
                            if (CGPoint.ccpDistance(element.targetPlayer.getPosition(), CGPoint.ccp(element.sprite.getPosition().x, (float)(element.sprite.getPosition().y - 0.25 * (double) element.contentSize.height * (double) element.getScale()))) < element.detectionRange) {

                                // Grab player;
                                Player kPlayer = element.targetPlayer;

                                // Deal contact damage
                                damagePlayer(kPlayer, element.contactDamage);
                                // Redraws the charge bars, since updateBowCharge sets every
                                // player's bar to 0 while their health is 0 or below.
                                updateBowCharge();

                                // A 40% chance of an attack cry for types 1 to 4.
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

                                // An 80% chance of a roar for types 6 to 9, picked at random among
                                // the variants.
                                if (MathLib.CCRANDOM_0_1() > 0.2f) {
                                    float kRoar;
                                    MyAudioEngine kAudio;
                                    switch (element.enemyType) {
                                        case 6:
                                        case 8:
                                            kRoar = MathLib.CCRANDOM_0_1();
                                            if (kRoar < 0.25f) {
                                                kAudio = MyAudioEngine.sharedEngine();
                                                kAudio.playEffect("SoundFX/snowdemon_attack_01.wav", 0);
                                            } else if (kRoar < 0.5f) {
                                                kAudio = MyAudioEngine.sharedEngine();
                                                kAudio.playEffect("SoundFX/snowdemon_attack_02.wav", 0);
                                            } else if (kRoar < 0.75f) {
                                                kAudio = MyAudioEngine.sharedEngine();
                                                kAudio.playEffect("SoundFX/snowdemon_attack_03.wav", 0);
                                            } else {
                                                kAudio = MyAudioEngine.sharedEngine();
                                                kAudio.playEffect("SoundFX/snowdemon_attack_04.wav", 0);
                                            }
                                            break;
                                        case 7:
                                        case 9:
                                            kAudio = MyAudioEngine.sharedEngine();
                                            kAudio.playEffect("SoundFX/ogre_attack_02.wav", 0);
                                    }
                                }

                                // A hit sound always plays when the blow lands, chosen by enemy
                                // type.
                                if (element.enemyType == 3 || element.enemyType == 4) {
                                    MyAudioEngine kAudio;
                                    if (MathUtils.random(1.0f) < 0.5f) {
                                        kAudio = MyAudioEngine.sharedEngine();
                                        kAudio.playEffect("SoundFX/BulldemonHit.wav", 3);
                                    } else {
                                        kAudio = MyAudioEngine.sharedEngine();
                                        kAudio.playEffect("SoundFX/BulldemonHit2.wav", 3);
                                    }
                                } else if (element.enemyType == 5) {
                                    MyAudioEngine.sharedEngine().playEffect("SoundFX/EndbossPunch.wav", 3);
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

                // An attack starts when neither enemy nor target is in the excluded states, the
                // target is in range and pulseOffset has passed scaleFactor plus the jitter in
                // hitFlashTimer. scaleFactor therefore works as the attack cooldown that
                // applyEnemyTier scales.
                element.setEnemyState(6);
                element.displayFrame("_slash_0");
                element.animFrame = 0;
                element.playingAnim = 0;
                element.pulseOffset = 0.0f;
                // Jitter of ±30% of scaleFactor staggers the next attack. Example: scaleFactor 2
                // gives a wait of 1.4 to 2.6 s, counted from the last attack frame.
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
                    // removeAll drops every occurrence, so an enemy put in trash by both checks is
                    // still removed cleanly.
                    removeChild(element, true);
                    element.sprite.removeFromParentAndCleanup(true);
                }

                if (element.lifetime > element.maxLife) {
                    // mark for deletion
                    trash.add(element);
                    // Corpses are removed once lifetime passes maxLife; explodeEnemy sets maxLife
                    // 0 for gibbed enemies.
                    removeChild(element, true);
                    element.sprite.removeFromParentAndCleanup(true);
                    element.entityState = 1;
                } else if (element.lifetime > element.maxLife - 5.0f) { // fade out
                    // This fade runs only in the last 5 seconds of maxLife. Example: with 2.5 s
                    // left, fade is 128 and fadeFraction is 0.5, so opacity is 135 + min(64, 120)
                    // = 199. Opacity stays between 135 and 255 and never reaches 0 here.
                    int fade = (int) (256 * ((element.maxLife - element.lifetime) / 5.0f));
                    float fadeFraction = fade / 256.0f;
                    // don't fade too much in beginning
                    element.sprite.setOpacity((int) (135.0 + MathLib.min(0.5 * (double) fade, 120.0)));
                    // Red falls to 30% of tintColor while green and blue fall to 50%, so the
                    // corpse drifts toward a cooler, darker tint as fadeFraction goes from 1 to 0.
                    element.sprite.setColor(new ccColor3B((int) (0.3f * element.tintColor.r + 0.7 * (double) fadeFraction * (double) element.tintColor.r), (int) (0.5f * element.tintColor.g + 0.5 * (double) fadeFraction * (double) element.tintColor.g), (int) (0.5f * element.tintColor.b + 0.5 * (double) fadeFraction * (double) element.tintColor.b)));
                }


            }

            // Sync with sprite

            element.copyValuesToSprite();

            if (element.getEnemyState() != 1 &&
                    !element.behindGround) {
                // Enemies outside state 11 sort as if half their scaled height lower, state 11
                // enemies use their position as it is, and both use the usual 13 to 113 depth
                // band.
                float negativeVertex = (element.getEnemyState() == 11 ? 0.0f : 0.5f * element.contentSize.height * element.getScale());
                updateDepth(element, MathUtils.round(negativeVertex), 13, 100);
            } else {
                // State 1 and behind-ground enemies sit at vertexZ 9, hidden by the ground at 10.
                element.setVertexZ(9.0f);
            }


            // update shadow
            if (element.shadowSprite != null) {
                // The shadow shows only when the enemy is in front of the ground and not above
                // groundHeight minus 20 scaled points.
                if (!element.behindGround && !element.isAboveGround((int) (this.groundHeight - 20.0f * GameState.sharedState().getScaleForDevice()))) {
                    element.shadowSprite.setVisible(true);
                } else {
                    element.shadowSprite.setVisible(false);
                }

                // The shadow shrinks as the enemy rises: scale 2 at positionZ 0, reaching the 1.25
                // minimum at positionZ 75 on scale 1.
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

        // updatePlayers passes the melee direction as comboLevel, so 0 is the upward swing and 1
        // the right-side swing.
        Player kPlayer = players.get(playerIndex);
        boolean kDamage = false;
        int kMaxHits = 0;


        for (Enemy element : enemies) {
            // Enemies in states 11, 5 and 1 cannot be hit by melee.
            if (element.getEnemyState() == 11 ||
                    element.getEnemyState() == 5 ||
                    element.getEnemyState() == 1
                    ) {
                continue;
            }

            float kDistance = CGPoint.ccpDistance(kPlayer.getPosition(), element.sprite.getPosition());

            // behaviorType 4 enemies can be reached from further away. Example: detectionRange 100
            // makes the measured distance 110 shorter.
            if (element.behaviorType == 4) {
                kDistance -= element.detectionRange * 1.1f;
            }

            // An enemy must be within splashRadius and on the swing's side as judged by
            // isMeleeInRange.
            if (kDistance < kPlayer.meleeWeapon.splashRadius && isMeleeInRange(kPlayer, element)) {
                kDamage = true;

                // spawn effect
                Entity kEffect = spawnAnimatedDebris(CGPoint.ccpMult(CGPoint.ccpAdd(element.getPosition(), kPlayer.getPosition()), 0.5f), CGPoint.ccp(0.0f, 0.0f), (int) element.positionZ, "explosion", "elliptichit", 3, 1.5f);
                kEffect.sprite.setColor(ccColor3B.ccc3(255, 255, 100));

                // transition to recovery state
                if (element.enemyType != 5) {
                    // Every type but 5 is staggered in state 5 for 0.3 s.
                    element.setEnemyState(5);
                    element.stateTimer = 0.3f;
                }

                HeroStat hero = GameState.sharedState().getHeroStat(playerIndex);
                if (comboLevel == 0) {
                    // The upward swing launches the enemy with 300 up and 250 in Z, times the
                    // device scale, and deals base weapon damage.
                    element.setPushVelocity(CGPoint.ccpAdd(element.velocity, CGPoint.ccp(0.0f, 300.0f * GameState.sharedState().getDeviceScale())));
                    element.setPushVelocityZ(250.0f * GameState.sharedState().getDeviceScale());

                    dealDamage(element, kPlayer.meleeWeapon.damage, playerIndex, hero.itemStatsSum.meleeCritChance, GameLayer.ProjectileTypes.kTagDeathTypeMelee.ordinal());
                } else {
                    // Side swings push less, 150 up and 50 in Z.
                    element.setPushVelocity(CGPoint.ccpAdd(element.velocity, CGPoint.ccp(0.0f, 150.0f * GameState.sharedState().getDeviceScale())));
                    element.setPushVelocityZ(50.0f * GameState.sharedState().getDeviceScale());

                    float kCombo = 1.0f;
                    // The sorceress's right-side swing deals 1.8 times the weapon damage.
                    if (comboLevel == 1 && kPlayer.getHeroType() == GameState.HeroTypes.kTagHeroSorceress.ordinal()) {
                        kCombo = 1.8f;
                    }
                    // Melee crits use the hero's meleeCritChance as the spin value in dealDamage.
                    dealDamage(element, (int) (kCombo * kPlayer.meleeWeapon.damage), playerIndex, hero.itemStatsSum.meleeCritChance, GameLayer.ProjectileTypes.kTagDeathTypeMelee.ordinal());
                }

                // let gravity suck the enemy down
                element.isNewVelocity = true;
                if (element.behaviorType != 3) {
                    element.accelerationZ = element.gravityAcceleration;
                }

                // stepEnemy only plays the death sound; the body stays as a corpse.
                if (element.hitPoints <= 0) {
                    stepEnemy(element);
                }

                kMaxHits++;


                // the first combo hit reaches every enemy in range
                if (kMaxHits >= kPlayer.meleeWeapon.summonCount && comboLevel != 0) {
                    // Side swings stop after summonCount hits, while the upward swing reaches
                    // every enemy in range.
                    break;

                }

                kDamage = true;
            }
        }

        if (kDamage) {


            if (comboLevel == 0) {
                // An upward swing that hits advances tag 6 quests with flag 1.
                GameState.sharedState().advanceQuestsWithTag(0x6, -1, -1, kPlayer.getHeroType(), 1);
            }


            // Hit sounds depend on the melee weapon; any other weapon value plays nothing.
            switch (weaponTypes[kPlayer.meleeWeapon.type].ordinal() + 1) {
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
            // A swing that hits nothing shows MISSED above the player and a miss sound.
            CGPoint kTextPosition = CGPoint.ccpAdd(kPlayer.getPosition(), CGPoint.ccpMult(CGPoint.ccp(10.0f * ccMacros.CCRANDOM_MINUS1_1(), 40.0f + 10.0f * ccMacros.CCRANDOM_MINUS1_1()), GameState.sharedState().getDeviceScale()));
            this.addChild(DamageLabel.createDamage("MISSED", "GentiumGunnar20.fnt", GunnarExtensions.colorWhite, kTextPosition, 0.3f), 3000);


            switch (weaponTypes[kPlayer.meleeWeapon.type].ordinal() + 1) {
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
        // Acts only when the respawn countdown is 0 or below; while it is still positive, a tap or
        // A press does nothing.
        if (countdown <= 0) {


            if (countdownLabel != null) {
                countdownLabel.setVisible(false);
            }

            // -1 hides the countdown until the next death sets it again.
            countdown = -1;

            Player kPlayer = player1;
            if (gameState.isCoop() && kPlayer == dyingPlayer) {
                kPlayer = player2;
            }

            // The partner pays half their current health and the revived player returns with 30%
            // of max. Example: the partner drops from 80 to 40, and a hero with 200 max comes back
            // with 60.
            kPlayer.health = (int) (kPlayer.health * 0.5f);
            dyingPlayer.health = (int) (dyingPlayer.getMaxHealth() * 0.3f);
            // State 0, full opacity and the hero's usual vertexZ put the hero back in play.
            dyingPlayer.setPlayerState(0);
            dyingPlayer.sprite.setOpacity(255);
            dyingPlayer.sprite.setVertexZ(801.0f);

            // Both weapon timers restart, so the revived player cannot fire or swing until the
            // cooldowns pass.
            dyingPlayer.gun.elapsed = 0.0f;
            dyingPlayer.meleeWeapon.elapsed = 0.0f;

            dyingPlayer.displayFrame("_stand");

            updateHud();
        }
    }


    private void fireProjectiles(CGPoint aimPoint, int playerIndex) {
        int kAngleJitter;

        Player kPlayer = players.get(playerIndex);
        float kCharge = 1.0f;
        // Charge is the share of the cooldown that has passed, capped at 1. Example: 0.5 s into a
        // 1 s cooldown gives 0.5.
        if (kPlayer.gun.chargeable) {
            kCharge = MathLib.min(kPlayer.gun.elapsed / kPlayer.gun.cooldown, 1.0f);
        }

        String kFile = "Projectiles/" + GameState.projectileImageName(kPlayer.gun.projectileType);
        kAngleJitter = 0;

        // Uses the projectile ordinal + 1. A full charge swaps in the fast arrow picture for
        // arrows (case 1) and spread arrows (case 3). Cannonballs, grenades and buckshot (cases 4
        // to 6) get a random spin of about 1500 to 3000 degrees per second with a random sign.
        switch (projectileTypes[kPlayer.gun.projectileType].ordinal() + 1) {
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

        for (int i = 0; i < kPlayer.gun.shotCount; i++) {
            Projectile projectile = Projectile.create(kPlayer.gun.projectileType);


            // Lightning types get no sprite here.
            if (projectile.typeOrdinal != ProjectileTypes.kTagProjectileTypeLightning.ordinal() && projectile.typeOrdinal != ProjectileTypes.kTagProjectileTypeLightningBall.ordinal()) {
                projectile.sprite = CCSprite.sprite(CCFormatter.format("%s.png", kFile));
                projectile.addChild(projectile.sprite);
            }

            projectiles.add(projectile);
            projectile.setScale(projectile.scale);
            projectile.setPosition(kPlayer.getGunPosition());
            // Projectiles are children with z order 2000 and tag 4.
            addChild(projectile, 2000, 0x4);

            float kAngleOffset = 0.0f;
            if (kPlayer.gun.shotCount > 1) {
                // Spreads shots evenly across ±15 degrees. Example: three shots get -10, 0 and +10
                // degrees.
                kAngleOffset = (-1.0f + 2.0f * ((i + 0.5f) / kPlayer.gun.shotCount)) * 15.0f;
            }
            CGPoint kAimVector = computeAimVector(aimPoint, kPlayer.playerIndex, kAngleOffset);

            float kSpeed = kPlayer.gun.range;
            float kDamage = kPlayer.gun.damage;

            // A chargeable weapon loses speed with partial charge, and a bow also loses damage
            // plus 20% more. Example: half charge on 40 damage gives 20 × 0.8 = 16.
            if (kPlayer.gun.chargeable) {
                kSpeed *= kCharge;

                if (kPlayer.gun.type == WeaponTypes.kTagWeaponBow.ordinal() || kPlayer.gun.type == WeaponTypes.kTagWeaponBowSpread.ordinal() || kPlayer.gun.type == WeaponTypes.kTagWeaponBowBurning.ordinal()) {
                    kDamage *= kCharge;
                    if (kCharge != 1.0f) {
                        kDamage *= 0.8f;
                    }

                }
            }

            // Gun stats are carried in projectile fields: pierces holds ammo, flags holds
            // burstCount, bounces the damage, spawnIndex the explosion damage, timer the explosion
            // radius and spin the crit chance.
            projectile.pierces = kPlayer.gun.ammo;
            projectile.flags = kPlayer.gun.burstCount;
            projectile.index = playerIndex;
            projectile.velocity = CGPoint.ccpMult(kAimVector, kSpeed);
            projectile.isNewVelocity = true;

            projectile.setRotation(GunnarExtensions.getAngleFromPoint(kAimVector));

            // Angular speed
            projectile.rotVelocity = kAngleJitter;
            projectile.bounces = (int) kDamage;
            projectile.spawnIndex = kPlayer.gun.explosionDamage;
            projectile.timer = kPlayer.gun.explosionRadius;
            projectile.typeOrdinal = kPlayer.gun.projectileType;

            projectile.spin = GameState.sharedState().getHeroStat(playerIndex).itemStatsSum.rangedCritChance;

            if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeLightning.ordinal()) {
                // Lightning is anchored at its base. tempPosition marks the far end of the beam
                // for isNearSegment, and hit allows a single chain reaction.
                projectile.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
                projectile.sprite.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));

                projectile.setScaleX(0.8f * gameState.getScaleForDevice());

                CGPoint position = CGPoint.ccpMult(kAimVector, projectile.sprite.getContentSize().height * projectile.getScaleY());
                projectile.tempPosition = CGPoint.ccpAdd(projectile.getPosition(), position);

                projectile.hit = true;
            } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeBuckshot.ordinal()) {
                // Middle pellets fly faster. With three pellets, the middle one gets 0.8 to 1.2 of
                // the speed and the edge ones 0.67 to 0.8.
                float factor = 1.0f - MathLib.abs(-1.0f + 2.0f * ((i + 0.5f) / kPlayer.gun.shotCount));
                projectile.velocity = CGPoint.ccpMult(projectile.velocity, factor * 0.4f * MathLib.CCRANDOM_0_1() + (0.6f + 0.2f * factor));
            } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal()) {
                // Psycho bolts fly at a third of the speed, times the device scale.
                projectile.velocity = CGPoint.ccpMult(projectile.velocity, 0.33333334f * GameState.sharedState().getScaleForDevice());
            }

            // Shots with explosion damage roll their crit once now. spin becomes 2, which gives
            // each blast hit a 55% crit roll in dealDamage, or 0, which never crits.
            if (projectile.spawnIndex > 0) {
                if (rollChance(projectile.spin)) {
                    projectile.spin = 2;
                } else {
                    projectile.spin = 0.0f;
                }
            }

        }
    }

    private boolean processTap(MotionEvent motionEvent) {
        int actionIndex = motionEvent.getActionIndex();
        int pointerId = motionEvent.getPointerId(actionIndex);
        // Taps are only handled while paused is true.
        if (this.paused) {
            ccMacros.CCLOGINFO("processTap", motionEvent.toString());
            CGPoint screenPoint = CGPoint.ccp(motionEvent.getX(actionIndex), motionEvent.getY(actionIndex));
            CGPoint touchPoint = CCDirector.sharedDirector().convertToGL(screenPoint);
            Player player = this.player1;
            boolean rightSide = false;
            // In coop, taps on the right half of the screen belong to player 2.
            if (this.gameState.isCoop() && ((double) touchPoint.x) > ((double) CCDirector.sharedDirector().winSize().width) / 2.0d) {
                player = this.player2;
            }
            CCSprite ammoIcon = this.ammoIcons.get(0);
            if (this.gameState.isCoop() && ((double) touchPoint.x) > ((double) CCDirector.sharedDirector().winSize().width) / 2.0d) {
                ammoIcon = this.ammoIcons.get(1);
                rightSide = true;
            }
            CGRect boundingBox = ammoIcon.getBoundingBox();
            // A tap on a visible weapon button switches weapons and starts no aim.
            if (ammoIcon.getVisible() && CGRect.containsPoint(boundingBox, touchPoint)) {
                onWeaponButtonPressed(rightSide ? 1 : 0);
            } else {
                CGRect pauseBox = this.pauseButton.getBoundingBox();
                pauseBox.size.width = (float) (((double) pauseBox.size.width) * 1.5d);
                pauseBox.size.height = (float) (((double) pauseBox.size.height) * 1.5d);
                // A dead player's tap either opens the grade screen, once the continue prompt is
                // up after game over, or tries to respawn.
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
                    // The timer only restarts when the trigger was not already held, so a charge
                    // in progress is kept.
                    if (!player.gun.triggerHeld) {
                        player.gun.elapsed = 0.0f;
                    }
                    player.setTapPosition(touchPoint);
                    player.setTapBeganPosition(touchPoint);
                    // The starting aim mode comes from whether the touch is below the gun plus 30
                    // scaled points; computeAimVector adds hysteresis afterwards.
                    if (player.getTapPosition().y < player.getGunPosition().y + (30.0f * GameState.getInstance().getScaleForDevice())) {
                        player.setUsingBottomAiming(true);
                    } else {
                        player.setUsingBottomAiming(false);
                    }
                    player.setAimVector(computeAimVector(touchPoint, player.playerIndex, 0.0f));
                    showAimPoints(player.playerIndex);
                    // The start time lets ccTouchesEnded measure how fast the finger moved and
                    // detect a swipe.
                    player.touchBeganTimestamp = SystemClock.uptimeMillis();
                    player.gun.triggerHeld = true;
                    // A non-charging weapon that is off cooldown fires at once. Otherwise only the
                    // bar is redrawn, and updatePlayers fires later.
                    if (!player.gun.chargeable && player.gun.elapsed > player.gun.cooldown) {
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
        // Rage does not build while a rage is active.
        if (player.getRageTimer() <= 0) {
            HeroStat heroStat = GameState.getInstance().getHeroStat(playerIndex);
            // Gain is max(3, rageBonus × max(3, amount / level scale)). Example: 30 damage, a
            // level scale of 2 and rageBonus 1 gives 15; a rageBonus of 0 still gives the minimum
            // of 3.
            player.setRage((int) (((float) player.getRage()) + MathLib.max(3.0f, heroStat.itemStatsSum.rageBonus * MathLib.max(3.0f, (((float) amount) * 1.0f) / GunnarExtensions.calcLevelScale((float) heroStat.lvl)))));
        }
        CGPoint headPoint = CGPoint.ccp(player.getHeadPosition().x, player.getHeadPosition().y - ((player.sprite.getContentSize().height * 0.3f) * player.getScaleY()));
        // At 100 points rage starts for 18 gameLogic seconds and the meter resets.
        if (player.getRage() >= 100 && player.getRageTimer() <= 0) {
            player.setRageTimer(18);
            player.setRage(0);
            // Additive blending makes the glow sprites brighten what is behind them.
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
                // Glows are stored in aimpointLists, so clearAimpointList removes them when rage
                // ends or the player dies.
                this.aimpointLists.get(playerIndex).add(sprite);
                index++;
            }
            CCSprite highlight = CCSprite.sprite("Effects/radial_highlight.png");
            highlight.setScale(GameState.getInstance().getDeviceScale() * 0.8f);
            highlight.setPosition(headPoint);
            addChild(highlight, 2900, 10);
            highlight.setVertexZ(900.0f);
            // A third layer turns the other way and slower, one turn per 26 s.
            highlight.runAction(CCRepeatForever.action(CCRotateBy.action(26.0f, -360.0f)));
            highlight.setBlendFunc(additiveBlend);
            highlight.setOpacity(220);
            this.aimpointLists.get(playerIndex).add(highlight);
        }
    }

    private void applyEnemyTier(Enemy enemy) {
        // enemyType is 1-based here. Type n reads enemyTiers[n - 1], so enemyTiers needs an entry
        // for every enemy type that reaches this method.
        int tier = this.enemyTiers.get(enemy.enemyType - 1).intValue();
        // Difficulty 0 always uses tier 6.
        if (this.difficulty == 0) {
            tier = 6;
        }
        // The tier is also stored in jumpAttempts.
        enemy.jumpAttempts = tier;
        if (enemy.enemyType == 1) {
            // Types 1 to 3 get a tint and stat changes per tier. Example: type 1 at tier 3 turns
            // gold with 20% more hit points and 80% of its charge speed. Other types keep their
            // colors.
            switch (tier) {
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
            switch (tier) {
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
            switch (tier) {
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
        // The tint is saved so the corpse fade in updateEnemies can darken from it.
        enemy.tintColor = enemy.sprite.getColor();
        if (isBossWave()) {
            if (enemy.behaviorType != 4) {
                // Boss-wave enemies grow by 1.5, hit 1.5 times as hard, take 20 times the hit
                // points and give 10 times the score.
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
            // The wave count includes waves from previous worlds. waveEnemyCount is a layer-wide
            // field, so each boss enemy processed overwrites it.
            int wave = GameState.getInstance().getWave() + GameState.getInstance().getWorldAddPreviousWaves();
            // Example: at wave 35 the 20-fold hit points are cut to a third, about 6.6 times the
            // base, and at wave 15 to half.
            if (wave > 30) {
                this.waveEnemyCount = 3;
                enemy.hitPoints = (int) (((float) enemy.hitPoints) * 0.33f);
            } else if (wave > 10) {
                this.waveEnemyCount = 2;
                enemy.hitPoints = (int) (((float) enemy.hitPoints) * 0.5f);
            } else {
                this.waveEnemyCount = 1;
            }
        } else {
            int oldHitPoints = enemy.hitPoints;
            // Hit points scale by difficultyFactor / 0.5. Example: 100 hit points give 400 at
            // difficulty 0 (then halved to 200), 60 at difficulty 3 and 40 at difficulty 4 (then
            // halved to 20).
            enemy.hitPoints = (int) (((float) enemy.hitPoints) * (this.difficultyFactor / 0.5f));
            if (this.difficulty == 4) {
                enemy.hitPoints = (int) (((float) enemy.hitPoints) * 0.5f);
            } else if (this.difficulty == 0) {
                enemy.setScale(enemy.getScale() * 1.1f);
                enemy.pushRadius = (int) (((float) enemy.pushRadius) * 1.05f);
                enemy.hitPoints = (int) (((float) enemy.hitPoints) * 0.5f);
            }
            float baseScore = (float) enemy.scoreValue;
            // Score follows a third of the hit point change. Example: hit points doubled give (2 +
            // 2) / 3, so a score of 30 becomes 40.
            enemy.scoreValue = (int) (baseScore * (((((float) enemy.hitPoints) / ((float) oldHitPoints)) + 2.0f) / 3.0f));
        }
        // Wave scaling comes last, so it multiplies the tier and difficulty values.
        scaleEnemyForWave(enemy);
    }

    private boolean rollChance(float factor) {
        // Percent chance is 5 + 50 × (factor - 1). Factor 1 gives 5%, 1.2 gives 15%, 2 gives 55%,
        // and 0.9 or less is never true.
        return ccMacros.CCRANDOM_0_1() * 100.0f < (5.0f + (((factor - 1.0f) * 100.0f) * 0.5f)) * 1.0f;
    }

    private void startMelee(int direction, int playerIndex) {
        Player player = this.players.get(playerIndex);
        // A new swing cannot start during a swing (state 1) or in state 5.
        if (player.getPlayerState() == 1 || player.getPlayerState() == 5) {
            return;
        }
        // Releasing the trigger stops updatePlayers from firing during the swing.
        player.gun.triggerHeld = false;
        player.setTimeSinceMeleeAttack(0.0f);
        player.meleeWeapon.elapsed = 0.0f;
        player.setPlayerState(1);
        player.setMeleeDirection(direction);
        player.meleeState = 1;
        // Directions 1, 3 and 0 start right, left and upward slash frames. Any other value, in
        // practice 2, starts a block in state 3 with meleeState 0, which never deals damage.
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
        // Only plays the death sound; the body and its removal are handled by updateEnemies.
        enemy.playDeathSound();
    }

    private void hitEnemyWithProjectiles(Enemy enemy) {
        Iterator<Projectile> it = this.projectiles.iterator();
        while (it.hasNext()) {
            Projectile next = it.next();
            if (isProjectileHitting(next, enemy)) {
                // Invisible stuck shafts with maxLife 0 are removed by updateProjectiles on its
                // next pass.
                next.sprite.setOpacity(0);
                next.maxLife = 0.0f;
            }
        }
    }

    private void showTutorial(int tutorialId) {
        // Ids 10 to 16 each open a dialog that sends its id back to onConfirm; only 12 chains on,
        // to 13.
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
            ArrayList buttons = new ArrayList();
            buttons.add("OK");
            InfoLayer infoLayer = InfoLayer.create(CCFormatter.format("Melee Combat\n\nY: Pushes enemies away and causes minor damage.\nX or B: Inflicts massive damage on your enemies.\nR: Blocks enemy attacks and absorbs 90%% of the damage."), this, 11, this);
            infoLayer.setIcon("Tutorial/crossbowman_meleecombat_gamestick.png", GameState.getInstance().getDeviceScale() * 0.5f);
            infoLayer.addButtons(buttons);
            onExit();
            GameState.getInstance().getMainMenuLayer().addChild(infoLayer, 3005);
            infoLayer.setVertexZ(990.0f);
            updateHud();
        } else if (tutorialId == 12) {
            // Fills the health bar while its tutorial is shown; updateHud at the end restores the
            // real value.
            CCSprite healthBar = this.lifebarFills.get(0);
            healthBar.setScaleY(this.uiScale * 0.93f);
            ArrayList buttons = new ArrayList();
            buttons.add("More");
            TutorialLayer layer = TutorialLayer.createWithListener(CCFormatter.format("Health Bar\n\nWhen this bar reaches zero, you die.\n"), this, 12, this);
            layer.showTitle("Tutorial");
            layer.addButtons(buttons);
            // Dims everything except a rectangle around the bar, padded by 25 scaled points.
            float margin = 25.0f * GameState.getInstance().getDeviceScale();
            float x = healthBar.getPosition().x - margin;
            float y = healthBar.getPosition().y - margin;
            float width = (healthBar.getContentSize().width * healthBar.getScaleX()) + (margin * 2.0f);
            float height = healthBar.getContentSize().getHeight();
            layer.dimAroundRect(CGRect.make(x, y, width, (healthBar.getScaleY() * height) + (margin * 2.0f)));
            onExit();
            GameState.getInstance().getMainMenuLayer().addChild(layer, 3005);
            layer.setVertexZ(990.0f);
            updateHud();
        } else if (tutorialId == 13) {
            // Shows a full action bar for its tutorial; updateBowCharge restores it.
            this.actionBarFills.get(0).setScaleX(this.uiScale * 1.0f);
            ArrayList buttons = new ArrayList();
            buttons.add("OK");
            TutorialLayer layer = TutorialLayer.createWithListener(CCFormatter.format("Action Bar\n\nThe action bar displays the\nprogress of the current attack.\nBelow the bar are the Runes of Rage,\nwhich charge up when taking damage.\nWhen they are fully charged, your character will\ngo into a frenzy and inflict critical damage."), this, 13, this);
            layer.showTitle("Tutorial");
            layer.addButtons(buttons);
            CCSprite actionBar = this.actionBarFills.get(0);
            float margin = 20.0f * GameState.getInstance().getDeviceScale();
            float x = actionBar.getPosition().x - margin;
            float y = actionBar.getPosition().y - margin;
            float width = (actionBar.getContentSize().width * actionBar.getScaleX()) + (margin * 2.0f);
            float height = actionBar.getContentSize().height;
            layer.dimAroundRect(CGRect.make(x, y, width, (actionBar.getScaleY() * height) + (margin * 2.0f)));
            onExit();
            GameState.getInstance().getMainMenuLayer().addChild(layer, 3005);
            layer.setVertexZ(990.0f);
            updateBowCharge();
        } else if (tutorialId == 14) {
            // Shows the weapon button for the tutorial; updateAmmoUnlocks then sets its real
            // visibility.
            this.ammoIcons.get(0).setVisible(true);
            ArrayList buttons = new ArrayList();
            buttons.add("OK");
            TutorialLayer layer = TutorialLayer.createWithListener(CCFormatter.format("Change Attack\n\nPress L to cycle through all attacks.\nEach character can unlock a total of 3 attacks."), this, 14, this);
            layer.showTitle("Tutorial");
            layer.addButtons(buttons);
            layer.dimAroundRectWithColor(CGRect.zero(), ccColor4B.ccc4(255, 144, 0, 90));
            onExit();
            GameState.getInstance().getMainMenuLayer().addChild(layer, 3005);
            layer.setVertexZ(990.0f);
            updateAmmoUnlocks();
        } else if (tutorialId == 15) {
            ArrayList buttons = new ArrayList();
            buttons.add("OK");
            InfoLayer infoLayer = InfoLayer.create(CCFormatter.format("Melee Combat\n\nBlocking attacks increases your rage\njust as fast as when not blocking an attack.\nUse this to your advantage and wait with your\ncounterattack until you are enraged."), this, 15, this);
            CCSprite sprite = CCSprite.sprite("Tutorial/crossbowman_meleecombat_gamestick.png");
            sprite.setScale(GameState.getInstance().getDeviceScale() * 0.5f);
            infoLayer.setIconNode(sprite);
            infoLayer.addButtons(buttons);
            onExit();
            GameState.getInstance().getMainMenuLayer().addChild(infoLayer, 3005);
            infoLayer.setVertexZ(990.0f);
            updateHud();
        } else if (tutorialId == 16) {
            ArrayList buttons = new ArrayList();
            buttons.add("PLAY");
            InfoLayer infoLayer = InfoLayer.create(CCFormatter.format("A gate to hell has opened. Devilish creatures\nare rising from the abyss, looking to clear\noff all life from our world.\nSavaging armies of fiends are wreaking\nhavoc on countless villages.\nWill you be able to defend against the\nneverending rush of demons and slay\ntheir leader, the Demonlord?"), this, 16, this);
            CCSprite sprite = CCSprite.sprite("Environment/canyon_background-1920.png");
            // Shows a 450 by 140 crop of the canyon background as the intro picture.
            sprite.setTextureRect(CGRect.make(550.0f, 0.0f, 450.0f, 140.0f));
            sprite.setScale(MathLib.min(1.2f, GameState.getInstance().getDeviceScale() * 0.7f));
            sprite.setColor(GunnarExtensions.colorLightPink);
            infoLayer.setIconNode(sprite);
            infoLayer.showTitle("INTRODUCTION");
            infoLayer.addButtons(buttons);
            onExit();
            GameState.getInstance().getMainMenuLayer().addChild(infoLayer, 3005);
            infoLayer.setVertexZ(990.0f);
            updateHud();
        }
    }

    private void onWeaponButtonPressed(int playerIndex) {
        MyAudioEngine.getInstance().playEffectWithVolume("SoundFX/ButtonPressed.wav", 1, 1.0f);
        CCSprite icon = this.ammoIcons.get(playerIndex);
        Player player = this.players.get(playerIndex);
        // The button flashes blue and tints back to white over 0.2 s.
        icon.setColor(ccColor3B.ccc3(127, 127, 255));
        icon.runAction(CCTintTo.action(0.2f, ccColor3B.ccc3(255, 255, 255)));
        hideBar(playerIndex);
        hideAimpoints(player.playerIndex);
        // Switching weapons restarts the cooldown, so the new weapon cannot fire at once.
        player.gun.elapsed = 0.0f;
        boolean found = false;
        // Pick the next inventory weapon of a higher type, in type order.
        for (int type = WeaponTypes.kTagWeaponCrossbow.ordinal(); type <= 12; type++) {
            Iterator<Integer> it = player.getInventory().iterator();
            while (it.hasNext()) {
                Integer next = it.next();
                // Example: with an inventory of {0, 3, 5}, gun type 3 switches to 5, and gun type
                // 5 finds nothing higher and wraps to 0 below.
                if (type == next && next > player.gun.type) {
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
                Iterator<Integer> it = player.getInventory().iterator();
                while (it.hasNext()) {
                    Integer next = it.next();
                    if (type == next) {
                        player.gun = player.giveWeaponOfType(next);
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        // Shows the new weapon's plate for one second.
        addAmmoDisplay(playerIndex);
        // A finger still down keeps aiming with the new weapon.
        handleTouchedGun(player);
    }


	public void showAimPoints(int playerIndex)
	{
		Player player = players.get(playerIndex);
		// Dead players keep their dots hidden.
		if (player.health > 0)
		{
			CGSize s = CCDirector.sharedDirector().winSize();

			Iterator i = player.getAimpoints().iterator();
			CCSprite aimpoint;

			while (i.hasNext())
			{
				aimpoint = (CCSprite) i.next();
				aimpoint.setVisible(true);
				// Dot i sits i/15 of the screen height from the gun along the aim vector, so the
				// 15 dots span 14/15 of the screen height.
				aimpoint.setPosition(CGPoint.ccpAdd(player.getGunPosition(), CGPoint.ccpMult(player.getAimVector(), (float) player.getAimpoints().indexOf(aimpoint) / 15 * s.height)));
				aimpoint.setRotation(GunnarExtensions.getAngleFromPoint(player.getAimVector()));
			}
		}
	}



	public void awardKillXp(int playerIndex, int weaponLevel)
	{
		Player player = players.get(playerIndex);
		// The kill counts even at the level cap; only XP is skipped there.
		player.setKills(player.getKills() + 1);

		updateHud();

		HeroStat heroStat = GameState.getInstance().getHeroStat(playerIndex);

		// add kill xp to round xp if below the level cap
		if (heroStat.lvl < 60)
		{
			// XP multiplier is 1 + 0.1 × (total waves - hero level), clamped to 0.1 to 2. Example:
			// 20 waves at level 15 gives 1.5.
			float mult = (0.1f * (GameState.getInstance().getTotalWaves() - heroStat.lvl) + 1f);
			mult = MathUtils.clamp(mult, 0.100000000f, 2.00000006f);

			// The wave bonus grows from 1 to 2 over the first 60 total waves. Example: 20 waves
			// gives 1.33, so 1.5 becomes 2.0, and weapon level 10 earns 20 points.
			float waveBonus = MathLib.min(1f, GameState.getInstance().getTotalWaves() / 60f);
			waveBonus = 1.0f +  waveBonus * 1;

			mult = mult * waveBonus;

			// Every kill below the cap gives at least 1 point.
			int points = (int) MathLib.max((int) (mult * weaponLevel), 1f);

			if (GameState.getInstance().isBlessingActive())
			{
				// The blessing pays out only once the bonus fraction reaches 1. Example: a 0.2
				// bonus on 3 points stores 0.6; the next 3 points bring it to 1.2, which rounds to
				// 1 extra point.
				blessingXpBuffer += points * GameState.getInstance().getBlessingBonusAmount();
				if (blessingXpBuffer >= 1f)
				{
					blessingXpBuffer = MathLib.round(blessingXpBuffer);
					points += blessingXpBuffer;
					XPHudElement xpHud = (XPHudElement) xpHudElements.get(playerIndex);
					// The XP label shows the bonus as Extra.
					xpHud.maxXp += blessingXpBuffer;
					blessingXpBuffer = 0;
				}

			}

			// Points wait in roundxp until advanceWave banks them, and only for players still
			// alive.
			heroStat.roundxp += points;
		}
	}







	public void handleTouch(MotionEvent touchEvent)
	{
		Player player;
		int count = touchEvent.getPointerCount();
		for (int i = 0; i < count; i++)
		{
			CGPoint p = CGPoint.ccp(touchEvent.getX(i), touchEvent.getY(i));
			CGPoint glPoint = CCDirector.sharedDirector().convertToGL(p);
			player = player1;
			// In coop, a pointer whose id matches player 2's tapTouch moves player 2's aim; any
			// other pointer is checked against player 1.
			if (gameState.isCoop() && player2.tapTouch == touchEvent.getPointerId(i))
			{
				player = player2;
			}

			// Only the pointer that began the player's tap updates the aim.
			if (player.isTouched() && player.tapTouch == touchEvent.getPointerId(i))
			{
				player.setTapPosition(glPoint);
				player.setAimVector(computeAimVector(CCDirector.sharedDirector().convertToGL(p), player.playerIndex, 0f));
				showAimPoints(player.playerIndex);
			}
		}
	}






	public void showLevelUpEffect(HeroStat hstats, Player player)
	{
		CGSize s = CCDirector.sharedDirector().winSize();
		// Labels appear over the player at half and 0.4 of the screen height.
		CGPoint labelPos = CGPoint.ccp(player.getPosition().x, s.height / 2);
		AnnounceLabel announceLabel = AnnounceLabel.createAnnounceLabel(
		                                CCFormatter.format("LEVEL UP!"),
		                                "GentiumGunnarShadow30.fnt",
		                                GunnarExtensions.colorLime,
		                                labelPos,
		                                1.0f);
		addChild(announceLabel, 3000);

		labelPos = CGPoint.ccp(labelPos.x, s.height * 0.4f);

		announceLabel = AnnounceLabel.createAnnounceLabel(
		                  CCFormatter.format("%d", hstats.lvl),
		                  "GentiumGunnarShadow30.fnt",
		                  GunnarExtensions.colorLime,
		                  labelPos,
		                  1.0f);
		addChild(announceLabel, 3000);





		CGPoint fxPos = CGPoint.ccp(player.getHeadPosition().x, player.getPosition().y - 0.4f * player.sprite.getContentSize().height * player.getScaleY());
		ccBlendFunc additiveBlend = new ccBlendFunc(770,1);

		// light column
		CCSprite lightColumn = CCSprite.sprite("Effects/levelup_light.png");
		lightColumn.setScale(GameState.getInstance().getDeviceScale() * 1.0f);
		lightColumn.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
		lightColumn.setPosition(fxPos);
		addChild(lightColumn, 2900);
		lightColumn.setVertexZ(900);
		// The light column grows to 6 times its height in 0.5 s, waits 1.6 s and removes itself.
		lightColumn.runAction(
		  CCSequence.actions(
		    CCPropertyAction.action(0.5f, "setScaleY", lightColumn.getScaleY(), lightColumn.getScaleY() * 6.0f),
		    CCDelayTime.action(1.6f),
		    CCCallFuncBT.action(lightColumn, "removeFromParentAndCleanup")
		  )
		);
		// It also slides down by 10% of the hero's scaled height.
		lightColumn.runAction(CCMoveBy.action(0.5f, CGPoint.ccp(0, -0.1f * player.sprite.getContentSize().height * player.getScale())));
		// hack the blend func
		lightColumn.setBlendFunc(additiveBlend);
		lightColumn.setOpacity(220);


		// radial light (flash)


		fxPos = CGPoint.ccp(player.getHeadPosition().x, player.getHeadPosition().y - 0.3f * player.sprite.getContentSize().height * player.getScaleY());
		CCSprite glow;
		// two layers
		for (int i = 0; i < 2; i++)
		{
			String name = "Effects/radial_light.png";
			if (i == 1)
			{
				name = "Effects/radial_light_fill.png";
			}
			glow = CCSprite.sprite(name);
			glow.setScale(GameState.getInstance().getDeviceScale() * 0.200f);
			glow.setPosition(fxPos);
			addChild(glow, 2900, 10);
			glow.setVertexZ(900);

			// hack the blend func
			glow.setBlendFunc(additiveBlend);
			glow.setOpacity(220);
			int rotDir = 360;
			if (i == 1)
			{
				rotDir = -360;
				glow.setFlipX(true);
			}
			glow.runAction(CCRepeatForever.action(CCRotateBy.action(12f, rotDir)));
			float scl = 14.0f;

			// Each glow grows to 14 times its base scale in 1 s, then removes itself along with
			// its endless rotation.
			glow.runAction(CCSequence.actions(CCPropertyAction.action(1.0f, "setScale", glow.getScaleY(), scl * 0.200f * GameState.getInstance().getDeviceScale()),
			                                 (CCCallFuncBT.action(glow, "removeFromParentAndCleanup"))
			                                ));
			// Fades in over 0.25 s and out over 0.75 s while it grows.
			glow.setOpacity(0);
			glow.runAction(CCSequence.actions(CCFadeIn.action(0.25f), CCFadeOut.action(0.75f)));
		}

		MyAudioEngine.getInstance().playEffectWithVolume("SoundFX/LevelupEffect.wav", 3, 2.0f);
	}

	public void showQuestComplete(Quest quest)
	{
		String note;
		// Shows the quest name and both rewards in one label.
		note = CCFormatter.format("Quest Accomplished\n%s\n\nRewards:\n%d XP\n%d Gold", quest.questName, quest.xpReward, quest.goldReward);


		QuestUpdateLabel questLabel = QuestUpdateLabel.createQuestUpdate(note,  "GentiumGunnar20.fnt", GunnarExtensions.colorBurgundy, CGPoint.ccp(0, 0), 0.5f);
		questLabel.setBackground("Shop/ShelfBackgroundHigh.png");
		this.addChild(questLabel, 3000);
	}


	protected void scaleEnemyForWave(Enemy enemy)
	{
		int wave = GameState.getInstance().getTotalWaves();
		float scale;
		// calcLevelScale gives the base multiplier for the total wave count.
		scale = GunnarExtensions.calcLevelScale((float) wave);

		// wave / 60 is integer division, so the extra factor is 1 below 60 waves, 4 from 60 to 119
		// and 8 at 120.
		scale *= MathLib.max(1.0f, wave / 60 * 4f);

		// Damage and hit points never drop below 1.
		enemy.contactDamage = (int) MathLib.max((enemy.contactDamage * scale), 1);

		enemy.hitPoints = (int) MathLib.max((scale * enemy.hitPoints), 1);

		// tougher enemies in coop
		if (gameState.isCoop())
		{
			// Compound assignment truncates back to int: 10 becomes 14.
			enemy.contactDamage *= 1.414f;
			enemy.hitPoints *= 1.414f;
			enemy.scoreValue *= 1.414f;
		}

		// soften the first waves
		int globalWave = GameState.getInstance().getWave() + GameState.getInstance().getWorldAddPreviousWaves();
		if (globalWave < 5)
		{
			// The first four waves halve damage and cut hit points to 60%, and wave 4 halves hit
			// points again.
			enemy.contactDamage = (int) MathLib.max(1, enemy.contactDamage * 0.5f);
			enemy.hitPoints = (int) MathLib.max(1, enemy.hitPoints * 0.6f);
			if (GameState.getInstance().getWave() == 4)
			{
				enemy.hitPoints = (int) MathLib.max(1, enemy.hitPoints * 0.5f);
			}
		}
		else if (globalWave < 7)
		{
			// top limit
			enemy.contactDamage = (int) MathLib.min(enemy.contactDamage, 2f);
		}

		// save hp for healthbar calcs
		enemy.maxHitPoints = enemy.hitPoints;
	}

	public void spawnLightningBall(Enemy mob, int playerIndex)
	{
		Projectile p = Projectile.create(ProjectileTypes.kTagProjectileTypeLightningBall.ordinal());
		projectiles.add(p);
		// The scale is the average of the projectile's own scale and the enemy's, with an extra
		// 1.5 for types 5 and 9.
		p.setScale((p.scale + mob.getScale()) / 2); // add a little bit of enemy scale...

		if (mob.enemyType == 5 || mob.enemyType == 9) {
			p.setScale(p.getScale() * 1.5f);
		}

		p.setPosition(mob.getPosition());
		addChild(p, 2000, 4);

		p.index = playerIndex;

		// A bounces value of 0 means the ball deals no damage; resolveCollisions skips it.
		p.bounces = 0;
		// zap-ey rotation
		p.setRotation(MathLib.CCRANDOM_MINUS1_1() * 360f);
		int rotationRate = (int) (1500f + 800 * MathLib.CCRANDOM_0_1());
		p.rotVelocity = MathLib.CCRANDOM_0_1() < 0.5f ? rotationRate * -1 : rotationRate;


		// physicsState 1 with a target keeps the ball on the enemy, and the ball is removed when
		// the enemy's entityState becomes 1.
		p.physicsState = 1;
		p.target = mob;
	}

	public void spawnFireProjectile(Enemy mob, int playerIndex, Projectile refProjectile)
	{
		Projectile extraProjectile = Projectile.create(ProjectileTypes.kTagProjectileTypeFire.ordinal());
		projectiles.add(extraProjectile);
		extraProjectile.setScale((extraProjectile.scale + mob.getScale()) / 2); // add a little bit of enemy scale...

		if (mob.enemyType == 5) {
			extraProjectile.setScale(extraProjectile.getScale() * 1.5f);
		}
		if (mob.enemyType == 4 || mob.enemyType == 9) {
			extraProjectile.setScale(extraProjectile.getScale() * 1.8f);
		}



		extraProjectile.setPosition(mob.getPosition());
		extraProjectile.sprite.setOpacity(180);

		extraProjectile.sprite.setFlipX(MathLib.CCRANDOM_0_1() < 0.5f);

		addChild(extraProjectile, 2000, 4);
		extraProjectile.index = playerIndex;
		// Damage over time: pierces is the damage per tick, flags the ticks left and drag the
		// one-second tick timer. Example: ammo 5 and burstCount 3 burn for 5 a second over about 3
		// seconds.
		extraProjectile.pierces = refProjectile.pierces;
		extraProjectile.flags = refProjectile.flags;
		extraProjectile.drag = 0.0f ;
		// Lives as many seconds as it has ticks.
		extraProjectile.maxLife = refProjectile.flags;
		extraProjectile.bounces = 0;
		extraProjectile.physicsState = 1;
		extraProjectile.target = mob;
	}


	public void launchProjectile(Enemy mob, Enemy target, int playerIndex)
	{
		Player p = players.get(playerIndex);
		Projectile projectile = Projectile.create(p.gun.projectileType);
		projectiles.add(projectile);
		projectile.setScale(projectile.scale);

		projectile.setPosition(mob.sprite.getPosition());
		addChild(projectile, 2000, 4);

		CGPoint diff = CGPoint.ccpSub(target.sprite.getPosition(), mob.sprite.getPosition());
		// Velocity is the full vector to the target times the gun's range, not a unit direction.
		float speed = p.gun.range;

		// Chain hits deal half the gun's damage, and nothing if the target is in state 11.
		float bounces = p.gun.damage * 0.5f;

		projectile.index = playerIndex;
		projectile.velocity = (CGPoint.ccpMult(diff, speed));
		projectile.isNewVelocity = true;
		projectile.setRotation(GunnarExtensions.getAngleFromPoint(diff));
		projectile.rotVelocity = 0;
		projectile.bounces = (int) bounces;

		if (target.getEnemyState() == 11)
		{
			projectile.bounces = 0;
		}
		projectile.typeOrdinal = p.gun.projectileType;


		// stretch the projectile from the source enemy to the target
		projectile.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
		projectile.sprite.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
		projectile.setScaleX(0.4f * gameState.getDeviceScale());
		// A distance of 300 points gives a Y scale of 1.
		projectile.setScaleY(CGPoint.ccpLength(CGPoint.ccpSub(target.sprite.getPosition(), mob.sprite.getPosition())) / 300f);
		projectile.tempPosition = target.sprite.getPosition();

		projectile.maxLife *= 1.5f;
		// A hitCount of 1 keeps chain hits out of the player's shots-hit count.
		projectile.hitCount = 1;

		return;
	}



	public void updateDepth(Entity entity, int offset, int min, int range)
	{
		CGSize s = CCDirector.sharedDirector().winSize();

		// Depth grows as an entity moves down the screen. Example: on a 640-point screen at y 160
		// with offset 0, depth is 480/640 × 100 + 13 = 88.
		float newDepth = (s.height - entity.getPosition().y + offset) / s.height * range + min;

		// Changes of 2 or less are ignored, so small moves keep the old depth.
		if (MathLib.abs(entity.sprite.getVertexZ() - newDepth) > 2)
		{
			entity.sprite.setVertexZ(newDepth);
		}
	}



	@Override
	public void onConfirm(Map payload)
	{
		// Every dialog answer resumes the layer first, which also reruns onEnter's tutorial checks
		// and input reset.
		onEnter();
		// resume
		int answer = (Integer) payload.get("kConfirmEventAnswer");
		int index = (Integer) payload.get("kConfirmEventIndex");
		ccMacros.CCLOGWARNING(logTag, "The answer was:" + answer);
		if (index == 0)
		{
			// The pause and restore dialogs put Exit first, so answer 0 returns to the loadout.
			if (answer == 0)
			{
				returnToLoadout();
			}
		}
		else if (index == 3)
		{
			// Index 3 (level complete) and index 17 (grade screen) leave to the loadout whatever
			// the answer.
			returnToLoadout();
		}
		else if (index == 12)
		{
			// The health bar tutorial (12) leads into the action bar tutorial (13).
			showTutorial(13);
		}
		else if (index == 17)
		{
			returnToLoadout();
		}

		return;
	}


    public void fireWeapon(CGPoint point, int playerIndex)
    {
        Player player = players.get(playerIndex);
        // A shot cannot be fired during a swing (state 1) or in state 5.
        if (player.getPlayerState() != 1 && player.getPlayerState() != 5)
        {
            player.gun.triggerHeld = false;
            player.setTapPosition(point);
            fireProjectiles(point, player.playerIndex);
            // The cooldown restarts after the shot; updatePlayers ends the shoot animation when it
            // passes.
            player.gun.elapsed = 0.0F;
            player.setPlayerState(2);
            player.displayFrame("_shoot_0");
            player.animFrame = 0;
            onWeaponFired(playerIndex);
            // Weapons that don't charge, and gamepad play, keep the trigger held for auto-fire; a
            // touch-charged weapon waits for the next charge.
            if (player.isTouched() && (!player.gun.chargeable || player.isUsingGamepad()))
                player.gun.triggerHeld = true;
            // Each pellet or arrow counts as a shot fired, so a three-arrow spread adds 3.
            player.setShotsFired(player.getShotsFired() + player.gun.shotCount);

            // Firing sound depends on the current weapon type
            switch (weaponTypes[player.gun.type].ordinal() + 1)
            {
            case 1:
                MyAudioEngine.getInstance().playEffect("SoundFX/CrossbowShootNormalBolt.wav", 1);
                break;
            case 2:
                MyAudioEngine.getInstance().playEffect("SoundFX/CrossbowShoot.wav", 1);
                break;
            case 3:
                MyAudioEngine.getInstance().playEffect("SoundFX/CrossbowShootHeavyBolts.wav", 1);
                break;
            case 4:
                MyAudioEngine.getInstance().playEffect("SoundFX/BowShoot4.wav", 1);
                break;
            case 5:
                MyAudioEngine.getInstance().playEffect("SoundFX/BowShootBurning.wav", 1);
                break;
            case 6:
                MyAudioEngine.getInstance().playEffect("SoundFX/BowShoot4.wav", 1);
                break;
            case 7:
                MyAudioEngine.getInstance().playEffect("SoundFX/CannoHeavyShoot1.wav", 1);
                break;
            case 8:
                MyAudioEngine.getInstance().playEffect("SoundFX/CannonShoot1.wav", 1);
                break;
            case 9:
                MyAudioEngine.getInstance().playEffect("SoundFX/CannonShoot2.wav", 1);
                break;
            case 10:
                MyAudioEngine.getInstance().playEffect("SoundFX/SorceressLightning.wav", 1);
                break;
            case 11:
                MyAudioEngine.getInstance().playEffect("SoundFX/FireballShoot.wav", 1);
                break;
            case 12:
                MyAudioEngine.getInstance().playEffect("SoundFX/SorceressShootShort.wav", 1);
                break;
            default:
                break;
            }
            // Raging shots add an extra sound.
            if (player.getRageTimer() > 0)
                MyAudioEngine.getInstance().playEffect("SoundFX/RageEffect.wav", 6);
        }
    }

    // fireWeapon has already released the trigger and restarted the timer; the shot empties the
    // charge bar.
    private void onWeaponFired(int playerIndex)
    {
        hideBar(playerIndex);
    }

    public void setAimpointsColor(ccColor3B color, int playerIndex)
    {
        Player player = players.get(playerIndex);
        // Recolors only when the color changes, not on every frame.
        if (!GunnarExtensions.colorsEqual(color, player.getAimpointColor()))
        {
            for (Iterator iterator = player.getAimpoints().iterator(); iterator.hasNext();)
            {
                ((CCSprite) iterator.next()).setColor(color);
            }
            player.setAimpointColor(color);
        }
    }

    public void announceGetReady(float dt)
    {
        // Unschedules itself, so the announcement runs once.
        unschedule("announceGetReady");

        ccColor3B color = GunnarExtensions.colorLime;
        addChild(AnnounceLabel.create("GET READY", "GentiumGunnarShadow30.fnt", color), 3000);
               
        // isGameOver is set by showActiveQuests, so the quest list is shown only once.
        if (!isGameOver )
        	showActiveQuests();
    }

    protected void playLevelSounds()
    {
        MyAudioEngine audioEngine = MyAudioEngine.getInstance();
        // Loads the level-up and fiend sounds ahead of use.
        audioEngine.clearLoadListener();
        audioEngine.loadEffect("SoundFX/LevelupEffect.wav",3);
        audioEngine.loadEffect("SoundFX/FiendHurt2.wav",0);
    }


    public void hideAimpoints(int playerIndex)
    {
    	Player player = players.get(playerIndex);
        
    	ArrayList aimpoints = player.getAimpoints();
        for (Iterator iterator = aimpoints.iterator(); iterator.hasNext();)
        {
            CCSprite aimpoint = (CCSprite)iterator.next();
            aimpoint.setVisible(false);
            // Resets the dots to cream, so the next aim starts from the idle color.
            aimpoint.setColor(GunnarExtensions.colorCream);
        }
        
        player.setAimpointColor(GunnarExtensions.colorCream);
    }

    
    public void showQuestUpdate(Quest quest)
    {
        QuestUpdateLabel lbl;
        // Shows progress as count/total under the quest name.
        String str = CCFormatter.format("%s\nProgress: %d/%d", new Object[] {
            quest.questName, Integer.valueOf(quest.count), Integer.valueOf(quest.totalCount)
        });
        ccColor3B color = GunnarExtensions.colorKhaki;
        CGPoint spawnPoint = CGPoint.ccp(0.0F,0.0F);
        float scale = .5f;
        lbl= QuestUpdateLabel.createQuestUpdate(str, "GentiumGunnar20.fnt", color, spawnPoint, scale);
        addChild(lbl, 3000);
    }

    
	public void explodeEnemy(Enemy enemy)
    {

        // Types 5 and 9 never burst into gibs.
        if(enemy.enemyType == 5 || enemy.enemyType == 9)
            return;
        int n = 0;
        // Five pieces: pieces 0, 1 and 1, then two that are randomly 2 or 3.
        for(; n < 5; n++)
        {
        	int gibIndex=1;
            switch(n)
            {
            case 0:
                gibIndex = 0;
                break;

            case 1:
                gibIndex = 1;
                break;

            case 2:
            	gibIndex = 1;
                break;

            case 3:
                if(MathLib.CCRANDOM_0_1() > 0.5F)
                	gibIndex = 3;
                else
                	gibIndex = 2;
                break;

            case 4:
            	if(MathLib.CCRANDOM_0_1() > 0.5F)
                	gibIndex = 3;
                else
                	gibIndex = 2;
                break;
            }
            Entity gib = spawnGib(enemy, gibIndex);
            if(MathLib.CCRANDOM_0_1() > 0.5F)
                gib.sprite.setFlipX(true);
            // For type 2, pieces 2 and 3 barely bounce, and an extra piece 4 is added below.
            if(enemy.enemyType == 2 && gibIndex > 1)
                gib.bounciness = 0.1F;
        }

        if(enemy.enemyType == 2)
            spawnGib(enemy, 4);
        enemy.sprite.setOpacity(0);
        if(enemy.shadowSprite != null)
            enemy.shadowSprite.setVisible(false);
        // maxLife 0 makes updateEnemies remove the body on its next pass once it is in state 11.
        // isRetreating stops resolveCollisions from playing a death sound as well.
        enemy.maxLife = 0.0F;
        enemy.isRetreating = true;
        enemy.playGibSound();
    }

    public void beginNextWave(float dt)
    {
        // Unschedules itself. generateWaveSpawns must run before schedule, since difficultyFactor
        // is the interval.
        unschedule("beginNextWave");
        generateWaveSpawns();
        schedule("spawnEnemy", difficultyFactor);
        
        // The world's add wave brings its boss; any later wave shows the level complete dialog.
        if (GameState.getInstance().getWave() == GameState.getInstance().getWorldAddWave())
        	spawnBoss();
        else if (GameState.getInstance().getWave() > GameState.getInstance().getWorldAddWave())
        	showLevelCompleteDialog();
        
        CGSize cgs = CCDirector.sharedDirector().winSize();
        int lvl = GameState.getInstance().getHeroStat(0).lvl;
        // In coop, the higher of the two levels is compared.
        if (gameState.isCoop())
        	lvl = MathLib.max(lvl,gameState.getHeroStat(1).lvl);

        // The enemy level is red when above the hero level, yellow when equal and lime when below.
        // Example: hero 12 against 12 total waves is yellow.
        ccColor3B color = GunnarExtensions.colorRed;
        if (lvl > GameState.getInstance().getTotalWaves())
        	color = GunnarExtensions.colorLime;
        else if (lvl == GameState.getInstance().getTotalWaves())
        	color = GunnarExtensions.colorYellow;
        
        addChild(AnnounceLabel.createAtPosition(CCFormatter.format("WAVE %d", new Object[] {
                Integer.valueOf(GameState.getInstance().getWave())
            }), "GentiumGunnarShadow30.fnt", GunnarExtensions.colorRed,  CGPoint.ccp(cgs.width / 2.0F, cgs.height * 0.7F), 1.0F), 3000);
        addChild(AnnounceLabel.createAtPosition(CCFormatter.format("ENEMY LEVEL %d", new Object[] {
                Integer.valueOf(GameState.getInstance().getTotalWaves())
            }), "GentiumGunnarShadow30.fnt", color,  CGPoint.ccp(cgs.width / 2.0F, cgs.height * 0.6F), 0.8F), 3000);
    }

    protected void initGame()
    {
        playLevelSounds();
        gameState = GameState.getInstance();
        // Registers this layer so other code can reach it through the game state.
        gameState.setMainGameLayer(this);
        gameState.updateHeroStats();

        CGSize cgs = CCDirector.sharedDirector().winSize();
        countdown = -1;
        wind = CGPoint.zero();
        lastPoint = CGPoint.zero();
        

        backgroundNodes = new ArrayList(2);
        players = new ArrayList(2);
        
        // Advances the world, then compares maps; a changed map rebuilds before the HUD exists.
        gameState.advanceWorld();
                
        currentLevelKey = GameState.getInstance().getMapName();
        refreshMapIfChanged(false);

        addBackground();
              
        createGround();

        playerEnemyWall = (int)(80F * gameState.getScaleForDevice());
          
        lifebarFills = new ArrayList(2);
        actionBarFills = new ArrayList(2);
    
        ammoIcons = new ArrayList(2);
        xpHudElements = new ArrayList(2);
                      
        // Two rune lists exist before buildHud fills them, even in solo.
        rageRunes = new ArrayList(2);
        rageRunes.add(new ArrayList(6));
        rageRunes.add(new ArrayList(6));
        buildHud();

        bottomCenter = CGPoint.ccp(cgs.width / 2.0F, 0.0F);
        // Two sublists each, so player index 1 is always valid.
        aimpointLists = new ArrayList(2);
        aimpointLists.add(new ArrayList(3));
        aimpointLists.add(new ArrayList(3));
        ammoSprites = new ArrayList(2);
        ammoSprites.add(new ArrayList(2));
        ammoSprites.add(new ArrayList(2));
        hudNodes = new ArrayList(2);
        hudNodes.add(HudNode.create());
        hudNodes.add(HudNode.create());
        
        // Players are created after the HUD, so updateHud can read the bars.
        createPlayers();
        applyStoredXp(); 

        enemies = new ArrayList(30);
        projectiles = new ArrayList(30);
        effects = new ArrayList(30);

        // World 3 uses the snow enemy sheet; its texture also feeds projectileBatch.
        String enemyFileName = "demons";
        if (GameState.getInstance().getWorld() == 3)
        	enemyFileName = "snow_enemies";
        
        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames((new StringBuilder(enemyFileName)).append(".plist").toString());
        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("Effects/lightning_fx.plist");
        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("Effects/explosion.plist");
        
        enemyBatch = AlphaSpriteBatchNode.createFromFileWithCapacity((new StringBuilder(enemyFileName)).append(".png").toString(), 80);
        addChild(enemyBatch, 2000);

        explosionBatch = AlphaSpriteBatchNode.createFromFileWithCapacity("Effects/explosion.png", 30);
        addChild(explosionBatch, 1600);
        
        // The projectile batch shares the enemy sheet, so gib frames come from it.
        projectileBatch = AlphaSpriteBatchNode.createFromFileWithCapacity((new StringBuilder(enemyFileName)).append(".png").toString(), 500);
        addChild(projectileBatch, 1500);
        
        effectBatch = AlphaSpriteBatchNode.createFromFileWithCapacity("shadow.png", 80);
        addChild(effectBatch, 1400);

        
        aimpointBatch = AlphaSpriteBatchNode.createFromFileWithCapacity("aimpoint.png", 30);
        addChild(aimpointBatch, 2500);

        // Aim dots need the players, so this comes after createPlayers.
        createAimpoints();
        updateRageRunes();
        updateAmmoUnlocks();

        // The tier list must exist before generateWaveSpawns fills it.
        enemyTiers = new ArrayList(6);
    
        
        generateWaveSpawns();

        // spawnEnemy, tick and gameLogic are scheduled before the first spawn.
        schedule("spawnEnemy", difficultyFactor);
        schedule("tick", 0.01F);
        schedule("gameLogic", 1.0F);

        // The first enemy appears at once, without waiting one interval.
        spawnEnemy(0.1F);
        
        updateSnowVisibility();
        
        paused = true;
        shareShown = false;
        MyMusicPlayer.getInstance().playMusic(GameState.getInstance().getSongNameForWorld());
        
		// A saved game restores players and map, then shows the resume dialog 0.03 s later.
		if (gameState.isRestoringIngameScene())
		{
			restoreSavedGame();
			schedule("showGameRestored", 0.03F);
		}
		

		// At the add wave the boss spawns right away, even on a fresh start.
		if (GameState.getInstance().getWave() == GameState.getInstance().getWorldAddWave())
			spawnBoss();
		
		// Input is enabled last, once every field is ready.
		setIsTouchEnabled(true);
		setIsKeyEnabled(true);
		setIsControllerEnabled(true);
    }

	public void clearAimpointList(int playerIndex)
	{
	       // Removes the glow sprites from the scene and empties the list.
	       ArrayList list = aimpointLists.get(playerIndex);
	        CCSprite spr;
	        for (Iterator iterator = list.iterator(); iterator.hasNext(); spr.removeFromParentAndCleanup(true))
	            spr = (CCSprite)iterator.next();

	        list.clear();
	}

	
	@Override
	@SuppressLint("InlinedApi")
	public boolean ccGenericMotion(MotionEvent event){
		// Hover events are ignored; only controller motion aims.
		Boolean removeHover = event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_HOVER_MOVE || event.getAction() == MotionEvent.ACTION_HOVER_EXIT;
		if(!removeHover)
		{							
        	float tapPointX = event.getX();
        	// Y is negated so pushing the stick up gives positive y, as screen aiming does.
        	float tapPointY = -event.getY();
        	CGPoint vector = CGPoint.ccp(tapPointX,tapPointY);
        	
            // Downward deflection is clamped to 0, then the vector is made unit length.
            vector = CGPoint.ccp(vector.x, MathLib.max(0.0F, vector.y));
            vector = CGPoint.ccpNormalize(vector);
            vector = CGPoint.ccpMult(vector, 1f);

            MathUtils.clamp((float) (1.0 * MathLib.toDegrees(CGPoint.ccpToAngle(vector))), 5.0F, 175.0F);

            // The device is registered, and its index is clamped into the players range, so a
            // third controller drives the last player.
            GameState.getInstance().addPlayerDeviceId(event.getDeviceId());
            int playerIndex = MathUtils.clamp(GameState.getInstance().indexOfPlayerDeviceId(event.getDeviceId()), 0, players.size() - 1);

            Player player = players.get(playerIndex);
            
            // The tap position becomes a point one unit from the gun in the aim direction.
            CGPoint aimVector = CGPoint.ccpAdd(vector,player.getGunPosition());

            // Stick deflection outside the dead zone aims; releasing it ends the aim
            if (MathLib.abs(tapPointX) > 0.3f || MathLib.abs(tapPointY) > 0.3f) {
            	// Outside the 0.3 dead zone the stick holds the trigger and aims.
            	player.setTouched(true);
                player.gun.triggerHeld =  true;
                player.setTapPosition(aimVector);
                player.setUsingGamepad(true);

                if (!player.isTouched()) {
                    if (!player.gun.triggerHeld) {
                        player.gun.elapsed = 0f;
                    }
                    if (!player.gun.chargeable  && player.gun.elapsed > player.gun.cooldown)
                        fireWeapon(aimVector, player.playerIndex);
                    else
                    	updateBowCharge();
                }
                // The unit stick vector is used as the aim direction as it is.
                player.setAimVector(vector);
                showAimPoints(player.playerIndex);
            } else if (player.isTouched()){
            	// Letting go of the stick hides the dots and releases the aim.
            	hideAimpoints(player.playerIndex);
            	player.setTapPosition(aimVector);
            	player.setTouched(false);
            	
            }
        }      
		return true;
    }

	@Override
	public boolean ccKeyDown(int keyCode, KeyEvent event)
    {
        ccMacros.CCLOGWARNING(logTag, "GameLayer ccKeyDown: " + event.toString());

        // Registers the controller so its index matches the motion events.
        GameState.getInstance().addPlayerDeviceId(event.getDeviceId());
        int playerIndex = MathUtils.clamp(GameState.getInstance().indexOfPlayerDeviceId(event.getDeviceId()), 0, players.size() - 1);
        
    	Player player = players.get(playerIndex);

    	// B swings right, Y up, R1 and R2 block, X swings left, Start and Select pause, L1 and L2
    	// switch weapons, and A shoots or respawns.
    	switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_B:
			startMelee(1, playerIndex);
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
			startMelee(0, playerIndex);
			break;
        case KeyEvent.KEYCODE_BUTTON_R1:
		case KeyEvent.KEYCODE_BUTTON_R2:
			startMelee(2, playerIndex);
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			startMelee(3, playerIndex);
			break;
		case KeyEvent.KEYCODE_BUTTON_START:
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			pauseGame();
			break;
		case KeyEvent.KEYCODE_BUTTON_L1:
		case KeyEvent.KEYCODE_BUTTON_L2:
			onWeaponButtonPressed(playerIndex);
			break;
		case KeyEvent.KEYCODE_BUTTON_A:       
			if (player.health <= 0)
    		{
    			if (gameOver)
    			{
    				if (continuePending)
    				{
    					// Clearing the flag keeps another A press from opening a second grade
    					// screen.
    					continuePending = false;
		                recordRoundStats();
		                GameState.getInstance().storeGameState();
		                showGradeLayer();
    				}
    				return true;
    			}
    			
    			handlePlayerDeath(player);
    		}
			else
				player.setShootPressed(true); 		
    		
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_MUTE:
			// Volume keys return false so the system handles them.
			return false;
		default:	
			break;
    	}
    	return true;
    }

	
    @Override
    public boolean ccKeyUp(int keyCode, KeyEvent event)
    {
        // Key-up does not register devices; a key released on an unknown device maps through the
        // clamp.
        int playerId = GameState.getInstance().indexOfPlayerDeviceId(event.getDeviceId());
        int playerIndex = MathUtils.clamp(playerId, 0, players.size() - 1);

        Player player = players.get(playerIndex);

        switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_MUTE:
			return false;
		case KeyEvent.KEYCODE_BUTTON_A:  
			// Releasing A stops the gamepad's auto-fire.
			player.setShootPressed(false);
    		break;
    	default:
			break;
    	}

        return true;
    }

    @Override
    public boolean ccTouchesBegan(MotionEvent ev)
    {

    	// A touch event with no pointers is accepted without processing.
    	return ev.getPointerCount() > 0 ? processTap(ev) : true;
    }

    
    @Override
    public boolean ccTouchesCancelled(MotionEvent event)
    {
        // Cancelled touches are ignored, so the aim stays until a release.
        return true;
    }


    @Override
    public boolean ccTouchesEnded(MotionEvent ev)
    {

    	int pointerIndex = ev.getActionIndex();
        int pointerId = ev.getPointerId(pointerIndex);
        float touchX = ev.getX(pointerIndex);
        float touchY = ev.getY(pointerIndex);
        CGPoint convertedToGLPosition = CGPoint.ccp(touchX, touchY);
        CGPoint touchLocation = CCDirector.sharedDirector().convertToGL(convertedToGLPosition);

        Player player = player1;

        // In coop, the pointer decides the player, the same way as in handleTouch.
        if (gameState.isCoop() && player2.tapTouch == pointerId)
        	player = player2;
        
        // The pause hit area is enlarged by half in each direction.
        CGRect pauseRect = pauseButton.getBoundingBox();
        pauseRect.size.width *= 1.5f;
        pauseRect.size.height *= 1.5f;
        
        
        // A release while pauseOnRelease is set pauses the game if it lands inside the enlarged
        // pause button bounds; the flag is cleared on every release either way.
        if (pauseOnRelease)
        {
        	pauseOnRelease = false;
        	 if (CGRect.containsPoint(pauseRect, touchLocation))
            {
        		pauseGame();
        		return true;
            }
        }
        
        	pauseOnRelease = false;
        
        // Only the pointer that started the tap ends it.
        if (player.isTouched() && player.tapTouch == pointerId) {
        	
            // Clearing tapTouch frees the player to take a new finger.
            if (gameState.isCoop()) {
                if (player2.tapTouch == pointerId) {
                	player = player2;
                    
                    player2.tapTouch = -1;
                } else {
                    player1.tapTouch = -1;
                }
            }

            hideAimpoints(player.playerIndex);

            player.setTapPosition(touchLocation);
            player.setTouched(false);

            // Converts the raw point, which now matches touchLocation.
            convertedToGLPosition = CCDirector.sharedDirector().convertToGL(convertedToGLPosition);

            CGPoint touchOffset = CGPoint.ccpSub(convertedToGLPosition, player.getTapBeganPosition());

            // Time since the touch began, in seconds.
            float elapsedTime = (SystemClock.uptimeMillis() - player.touchBeganTimestamp) * 0.001F;

            float distance = CGPoint.ccpLength(touchOffset);
            float speed = distance / elapsedTime;

            // A short, fast swipe triggers a melee attack in its direction
            if (speed > (300.0f / GameState.getInstance().getiPadScaleFactor()) && distance > (10f / GameState.getInstance().getiPadScaleFactor()) && elapsedTime < 0.2) {
                // Example: 40 points in 0.1 s is 400 per second, so it counts as a swipe. A
                // horizontal swipe picks right (1) or left (3), a downward one blocks (2) and an
                // upward one stays 0, the upward swing.
                int direction = 0;
                if (MathLib.abs(touchOffset.x) > MathLib.abs(touchOffset.y)) {
                    direction = touchOffset.x > 0 ? 1 : 3;
                } else {
                    if (touchOffset.y < 0) {
                        direction = 2;
                    }
                }
                startMelee(direction, player.playerIndex);
            }
        }

        return true;
    }

    @Override
    public boolean ccTouchesMoved(MotionEvent ev)
    {
    	handleTouch(ev);
        return true;
    }

    @Override
    public void cleanup()
    {
        super.cleanup();
    }

    public void createContinueLabel(float dt)
    {
        unschedule("createContinueLabel");
        // A dead player's next tap or A press opens the grade screen.
        continuePending = true;
        CGSize cgs = CCDirector.sharedDirector().winSize();
        
        CCBitmapFontAtlas lbl = CCBitmapFontAtlas.bitmapFontAtlas("(Press A to continue)", "GentiumGunnarShadow30.fnt");
        lbl.setPosition(CGPoint.ccp(cgs.width / 2.0F, cgs.height * 0.05F));
        lbl.setColor(ccColor3B.ccc3(200, 200, 200));
        lbl.setScale(0.6F * GameState.getInstance().getScaleForDevice());
        // Tag 11 on the UI layer.
        uiLayer.addChild(lbl, 5, 11);
        lbl.setVertexZ(905F);

    }

    protected void addBackground()
    {
        CGSize cgs = CCDirector.sharedDirector().winSize();
        CCNode backgroundNode = createBackground();
        float scale;
        // On platform 3, screens narrower than 0.625 width to height have their background height
        // fitted to the screen.
        if (GameState.getInstance().getTargetPlatform()!=3){
            scale = GameState.getInstance().getDeviceScale() * .5f;
            backgroundNode.setScale(scale);        
        }
        else
        {
            backgroundNode.setScale(GameState.getInstance().getDeviceScale() * .5f);
            if (cgs.width / cgs.height < 0.625 ){
            	backgroundNode.setScaleY(cgs.height / 480F * 0.5f );
            }
        }
        // Anchored at the top center and placed at the top of the screen; tag 3 lets resetRound
        // remove it.
        backgroundNode.setAnchorPoint(CGPoint.ccp(0.5F, 1.0F));
        backgroundNode.setPosition(CGPoint.ccp(cgs.width / 2.0F, cgs.height));
        this.addChild(backgroundNode, 0, 3);
        backgroundNodes.add(backgroundNode);
    }

	public void clearTrailList(int playerIndex){
    	ArrayList spriteList = (ArrayList)ammoSprites.get(playerIndex);
	       
	        for (Iterator iterator = spriteList.iterator(); iterator.hasNext();)
	        {
	            ((CCSprite)iterator.next()).removeFromParentAndCleanup(true);
	        }

	        // The list is kept and reused for the next plate.
	        spriteList.clear();
	}

	   public void doFadeUpdateMap(Object data)
	    {
	        ArrayList buttonList = new ArrayList();
	        buttonList.add("Retreat");
	        // Index 2 is not handled in onConfirm, so the dialog only resumes the game.
	        ConfirmLayer confirmLayer = ConfirmLayer.create( CCFormatter.format("\"They are too many!\n RETREAT...\""), this, 2, this);
	        confirmLayer.addButtons(buttonList);
	        onExit();
	        GameState.getInstance().getMainMenuLayer().addChild(confirmLayer, 3005);
	        confirmLayer.setVertexZ(990F);
	        // Rebuilds the map while the screen is dark and the dialog is up.
	        resetRound();
	    }

	protected CCNode createBackground()
    {
        CCNode backgroundNode;
        // Animated maps use the current map name for the frame list and the map name for files;
        // the top sprite cycles three frames every 0.5 s.
        if (GameState.getInstance().isMapHasAnimatedBackground())
        {
            CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(CCFormatter.format("Environment/%s_background-1920.plist", new Object[] {
                GameState.getInstance().getCurrentMapName()
            }));
            backgroundNode = AlphaSpriteBatchNode.createFromFile("Environment/" + GameState.getInstance().getMapName() + "_background-1920.png");
            CCSprite headSprite = CCSprite.sprite((new StringBuilder()).append(GameState.getInstance().getMapName()).append("_background_0-1920.png").toString(), true);
            headSprite.setAnchorPoint(CGPoint.ccp(0.5F, 1.0F));
            backgroundNode.addChild(headSprite, 0, 100);
            backgroundNode.setAnchorPoint(CGPoint.ccp(0.5F, 0.5F));
            backgroundNode.setPosition(CGPoint.ccp(0.0F, 0.0F));
            ArrayList animFrames = new ArrayList();
            for (int i = 0; i < 3; i++)
                animFrames.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(CCFormatter.format("%s_background_%d-1920.png", new Object[] {
                    GameState.getInstance().getCurrentMapName(), Integer.valueOf(i)
                })));

            headSprite.runAction(CCRepeatForever.action(CCAnimate.action(CCAnimation.animation("burn", 0.5F, animFrames), true)));
        } else
        {
            backgroundNode = CCSprite.sprite((new StringBuilder("Environment/")).append(CCFormatter.format("%s_background-1920.png", new Object[] {
                GameState.getInstance().getMapName()
            })).toString());
        }
        return backgroundNode;
    }

    public void levelUp(int i) {
        Player p = this.players.get(i);
        HeroStat heroStat = GameState.getInstance().getHeroStat(i);
        // Hero levels stop at 60, where XP is reset to 0 instead.
        if (heroStat.lvl < 60) {
            // xp needed to reach the next level
            float xpForLevel = (1000.0F * GunnarExtensions.calcMinScale((float)heroStat.lvl));
            // At most one level per call; the leftover XP carries over.
            if (heroStat.xp > xpForLevel) {
                heroStat.xp += 0 - xpForLevel;
                heroStat.lvl += 1;
                GameState.getInstance().getStats().levelGains += 1;
                if (heroStat.lvl == 10) {
                    FlurryWrapper.logEvent("Game_LevelUp_10");
                }
                int j=0;
                // Every player updates unlocks. A new ammo type switches weapons, and a second
                // press moves to the newest if needed.
                for(int size = this.players.size(); j < size; j++) {
                    Player player = this.players.get(j);
                    HeroStat playerStat = GameState.getInstance().getHeroStat(j);
                    boolean ammoUnlocked = playerStat.updateUnlockedAmmo();
                    player.updateInventory();
                    if (ammoUnlocked) {
                        onWeaponButtonPressed(j);
                        int currentUnlockedAmmo = playerStat.unlockedAmmo;
                        if (GameState.weaponOrdinal(player.getHeroType(), currentUnlockedAmmo-1) != player.gun.type) {
                            onWeaponButtonPressed(j);
                        }
                    }
                }
                updateAmmoUnlocks();
                showLevelUpEffect(heroStat, p);
                // In coop with the same hero type, both heroes show the effect and both bars
                // reset.
                if (this.players.size() > 1) {
                    if (this.player1.getHeroType() == player2.getHeroType()) {
                        showLevelUpEffect(heroStat, i == 0 ? this.players.get(1) : this.players.get(0));
                    }
                }
                XPHudElement xpHudElement = (XPHudElement)this.xpHudElements.get(i);
                xpHudElement.currentXp = 0;
                xpHudElement.maxXp = 0;
                if (this.players.size()>1) {
                    if (this.player1.getHeroType() == player2.getHeroType()) {
                        XPHudElement secondXpHud = (XPHudElement)this.xpHudElements.get(1);
                        secondXpHud.currentXp = 0;
                        secondXpHud.maxXp = 0;
                    }
                }
                // updateXPBars runs again after 2.1 s and can call levelUp again, so several
                // levels are gained one after another.
                schedule("updateXPBars",2.1f);
            }
        } else {
            heroStat.xp = 0;
        }
    }

    public void createAimpoints() {
        AlphaSprite alphaSprite;
        int j;
        for(Player p : this.players) {
            p.setAimpoints(new ArrayList(15));
            // 15 dots per player, drawn at vertexZ 800, just behind the hero at 801.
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
     * Flashes player i's life bar fill red and fades it back to DEFAULT_COLOR over 0.5 seconds.
     */
    public void flashDamage(int i) {
        CCSprite hudSprite = this.lifebarFills.get(i);
        hudSprite.setColor(ccColor3B.ccc3(255, 100, 100));
        hudSprite.runAction(CCTintTo.action(0.5f, ccColor3B.ccc3(DEFAULT_COLOR.r, DEFAULT_COLOR.g, DEFAULT_COLOR.b)));
    }

    public void finishedXPBarAnimation(float f) {
        int i = 0;
        unschedule("finishedXPBarAnimation");
        // Hides the XP bars before the level checks.
        this.overlayLayer.setVisible(false);
        int size = this.players.size();

        while(true) {
            if (i < size) {
                // players sharing a hero type share one level-up
                if(this.players.size()==1) {
                    levelUp(i);
                } else if (i == 0 || !(player1.getHeroType() == player2.getHeroType())) {
                    levelUp(i);
                }
                i++;
                continue;
            }
            break;
        }

    }

    public void updateHud() {
        int i = 0;
        for(int size = this.players.size(); i < size; i++) {
            CCSprite hudSprite = this.lifebarFills.get(i);
            Player player = this.players.get(i);
            // Example: 150 of 200 health gives 0.75 × 0.93 × uiScale.
            hudSprite.setScaleY((((float)player.health)/player.getMaxHealth()) * (0.93f * this.uiScale));
        }
        int currentKills = 0;
        // The label shows both players' kills added together.
        if(this.player2!=null) {
            currentKills += this.player2.getKills();
        }
        this.killCountLabel.setString(CCFormatter.format("%d", new Object[]{Integer.valueOf(currentKills += this.player1.getKills())}));
        updateRageRunes();
    }

    public void hideBar(int i) {
        // A depleted gun keeps its bar as it is.
        if(!this.players.get(i).gun.depleted) {
            CCSprite hudSprite = this.actionBarFills.get(i);
            hudSprite.setScaleX(0.0f);
        }
    }

    public void gameLogic(float f) {

        if(this.gameStarted) {
            // Only after spawning is done does a cleared field end the wave.
            if(countLivingEnemies()==0) {
                advanceWave();
            }
        }

        if (this.gameOver) {
            // Setting the scene to 0 below makes this block run only once per game over.
            // shareShown separately keeps the share call to one.
            if (this.gameState.getCurrentGameScene()!=0) {
                if (!this.shareShown) {
                    GunnarShareUtils.onGameOver();
                    this.shareShown = true;
                }

                // The tint on index 1, the ground, takes 3 s; the continue prompt shows after 1.5
                // s.
                AnnounceLabel announceLabel = AnnounceLabel.createWithOffset("YOU ARE DEAD", "GentiumGunnarShadow30.fnt", GunnarExtensions.colorRed, CGPoint.ccp(0.0f, 0.0f), 1.0f, 15.0f);
                addChild(announceLabel, 3000);
                this.gameState.setCurrentGameScene(0);
                CCAction action = CCTintTo.action(3.0f, ccColor3B.ccc3(GunnarExtensions.colorBlush.r, GunnarExtensions.colorBlush.g, GunnarExtensions.colorBlush.b));
                action.setTag(12);
                ((CCNode)this.backgroundNodes.get(1)).runAction(action);
                schedule("createContinueLabel",1.5f);
            }
        } else if (GameState.getInstance().isCoop()) {
            // In coop, the respawn countdown drops by one each second.
            if(this.countdown>0) {
                this.countdown -= 1;
                updateCountdownLabel();
            }
        }

        for(Player p : this.players) {
            // The rage timer runs in seconds; at 0 the glows go and the runes dim.
            if(p.getRageTimer()>0) {
                p.setRageTimer(p.getRageTimer()-1);
                if(p.getRageTimer()==0) {
                    clearAimpointList(p.playerIndex);
                    updateRageRunes();
                }
            }
        }
        // The flag is set while the blessing lasts. "RUNE ENDED" shows on the first tick that finds
        // the flag set and the blessing over.
        if(this.runeActive) {
            if(!GameState.getInstance().isBlessingActive()) {
                this.runeActive = false;
                addChild(AnnounceLabel.create("RUNE ENDED", "GentiumGunnarShadow30.fnt", GunnarExtensions.colorLime), 3000);
            }
        } else {
            if(GameState.getInstance().isBlessingActive()) {
                this.runeActive = true;
            }
        }

        // Wind changes once a second; time played is counted in seconds.
        updateWind();
        GameState.getInstance().getStats().timeMapPlayed += 1;

    }

    public ArrayList getEnemies() {
        // Returns the live list, so callers that change it change what the tick iterates.
        return this.enemies;
    }

    public float getGroundHeight() {
        return (float)this.groundHeight;
    }

    public Player getPlayer() {
        return this.player1;
    }

    public Player getPlayer2() {
        return player2;
    }

    public int getPlayerEnemyWall() {
        return this.playerEnemyWall;
    }

    public ArrayList getPlayers() {
        return this.players;
    }

    public EquippableItem getRandomItem() {
        EquippableItem equippableItem = null;
        // Up to 20 random item ids are tried.
        for(int i = 0; i < 20; i++) {
            int itemId = MathUtils.random(GameState.getInstance().getItemData().items.size()-1);
            equippableItem = GameState.getInstance().getItemData().findItemById(itemId);
            if(equippableItem!=null) {
                // An item qualifies when its required level minus 10 is at most the tier count for
                // this wave.
                if (equippableItem.requiredLevel - 10 <= GunnarExtensions.computeTierCount(GameState.getInstance().getWave())) {
                    // Slot 1 items are never dropped.
                    if(equippableItem.equipSlot!=1) {
                        // The roll is 0 to 100 and must exceed the rarity's percent. A percent of
                        // 25 passes about three quarters of the time.
                        float rarityRoll = MathLib.CCRANDOM_0_1() * 100.0f;
                        // right after a world was added only rare items qualify, otherwise roll against the rarity
                        if (!(GameState.getInstance().getWave()-1 == GameState.getInstance().getWorldAddWave() ? equippableItem.rarity >= 2 : rarityRoll > ItemData.getProbabilityPercent((int) equippableItem.rarity))) {
                            continue;
                        }
                        return equippableItem;
                    } else {
                        continue;
                    }
                }
            }
        }
        // After 20 tries, the last item looked up is returned as it is, or null if none was found.
        return equippableItem;
    }

    protected int pickEnemyType(int wavecount) {
        int i = 6;
        if(GameState.getInstance().getWorld()==3) {
            // In world 3 the value picks types 6 or 7; any value not listed keeps 6.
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
                // Other worlds mix types 1 to 3 by bonus value. Example: 2 gives only type 2, and
                // 6 gives 1, 2 or 3.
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
                    i = 1+MathLib.round(MathLib.CCRANDOM_0_1() * 2.0f);
                    break;
                default:
                    break;

            }
        }
        // On boss waves a third of spawns, or every spawn on wave 4, is type 8 in world 3 and type
        // 4 elsewhere.
        if (isBossWave()) {
            return (MathLib.CCRANDOM_0_1() > 0.66f || GameState.getInstance().getWave() == 4) ? GameState.getInstance().getWorld()==3 ? 8 : 4 : i;
        }
        return i;
    }

    public void buildHud() {
        // The lists are cleared, so a rebuild does not keep stale bars.
        this.lifebarFills.clear();
        this.actionBarFills.clear();
        this.ammoIcons.clear();
        this.xpHudElements.clear();
        CGSize s = CCDirector.sharedDirector().winSize();
        // Coop uses 80% of the HUD scale so both sets of bars fit.
        float scale = (GameState.getInstance().isCoop() ? 0.8f : 1.0f);
        this.uiScale = 0.5f * GameState.getInstance().getScaleForDevice() * scale;
        this.uiLayer = CCLayer.node();
        this.uiLayer.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
        addChild(this.uiLayer, 3000);
        this.pauseButton = CCSprite.sprite("HUD/button_pause.png");
        this.pauseButton.setPosition(CGPoint.ccp(0.0f, 0.0f));
        this.pauseButton.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
        this.pauseButton.setScale(0.5f * GameState.getInstance().getScaleForDevice());
        // The pause button is built but hidden; ccTouchesEnded still tests its enlarged bounds.
        this.pauseButton.setVisible(false);
        this.uiLayer.addChild(this.pauseButton, 100);
        this.pauseButton.setVertexZ(900.0f);
        this.overlayLayer = CCLayer.node();
        this.overlayLayer.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
        this.overlayLayer.setPosition(CGPoint.ccp(0.0f, 0.0f));
        this.uiLayer.addChild(this.overlayLayer, 100);
        this.overlayLayer.setVisible(false);
        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("HUD/rage_runes.plist");
        AlphaSpriteBatchNode runeBatch = AlphaSpriteBatchNode.createFromFileWithCapacity("HUD/rage_runes.png", 12);
        this.uiLayer.addChild(runeBatch, 2500);
        // One set of bars in solo, two in coop.
        int playerSlots = GameState.getInstance().isCoop() ? 2 : 1;
        for(int i = 0; i < playerSlots; i++) {
            CCSprite lifebarBackground = AlphaSprite.createFromFile("HUD/lifebar_background.png");
            lifebarBackground.setScale(this.uiScale);
            // Player 1's bars hug the left edge and player 2's the right edge.
            if(i==0) {
                lifebarBackground.setPosition(CGPoint.ccp(((lifebarBackground.getContentSize().width * lifebarBackground.getScaleX())/2.0f), 60.0f * GameState.getInstance().getScaleForDevice()));
            } else {
                lifebarBackground.setPosition(CGPoint.ccp(s.width - ((lifebarBackground.getContentSize().width * lifebarBackground.getScaleX())/2.0f), 60.0f * GameState.getInstance().getScaleForDevice()));
            }
            lifebarBackground.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
            this.uiLayer.addChild(lifebarBackground, 0);
            lifebarBackground.setVertexZ(900.0f);
            CCSprite lifebarFill = AlphaSprite.createFromFile("HUD/lifebar_fill.png");
            lifebarFill.setScaleX(this.uiScale);
                lifebarFill.setScaleY(1.0f * this.uiScale);

            lifebarFill.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
            // The fill sits 40 × uiScale above the background; scaling Y from the bottom shows
            // health.
            lifebarFill.setPosition(CGPoint.ccp(lifebarBackground.getPosition().x, lifebarBackground.getPosition().y + (40.0f * this.uiScale)));
            lifebarFill.setColor(DEFAULT_COLOR);
            this.uiLayer.addChild(lifebarFill, 1);
            lifebarFill.setVertexZ(901.0f);
            CCSprite lifebarFrame = CCSprite.sprite("HUD/lifebar_frame.png");
            lifebarFrame.setPosition(lifebarBackground.getPosition());
            lifebarFrame.setAnchorPoint(lifebarFill.getAnchorPoint());
            lifebarFrame.setScale(this.uiScale);
            this.uiLayer.addChild(lifebarFrame, 2);
            lifebarFrame.setVertexZ(902.0f);
            CCSprite actionBarFill = AlphaSprite.createFromFile("HUD/actionbar_fill.png");
            actionBarFill.setScaleX(1.0f * this.uiScale);
            actionBarFill.setScaleY(this.uiScale);
            actionBarFill.setAnchorPoint(CGPoint.ccp(0.0f, 0.5f));
            if(i==0) {
                // The action bar is anchored on its left, so scaling X fills it from left to
                // right.
                actionBarFill.setPosition(CGPoint.ccp(lifebarBackground.getPosition().x + pauseButton.getContentSize().width * pauseButton.getScaleX(), GameState.getInstance().getScaleForDevice() * 0.7f * 60.0f / 2.0f));
            } else {
                actionBarFill.setPosition(CGPoint.ccp(lifebarBackground.getPosition().x - (actionBarFill.getContentSize().width * actionBarFill.getScaleX()), GameState.getInstance().getScaleForDevice() * 0.7f * 60.0f / 2.0f));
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
            CCSprite weaponButton = CCSprite.sprite("HUD/button_switchweapon.png");
            weaponButton.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
            weaponButton.setScale(0.5f * GameState.getInstance().getScaleForDevice());
            if(i==0) {
                weaponButton.setPosition(CGPoint.ccp(5.0f, lifebarFrame.getPosition().y + ((lifebarFrame.getContentSize().height * lifebarFrame.getScaleY()) + (5.0f))));
            }else {
                weaponButton.setPosition(CGPoint.ccp(s.width - (5.0f) - (weaponButton.getContentSize().width * weaponButton.getScaleX()), lifebarFrame.getPosition().y + ((lifebarFrame.getContentSize().height * lifebarFrame.getScaleY()) + (5.0f))));
            }
            this.uiLayer.addChild(weaponButton, 100);
            weaponButton.setVertexZ(900.0f);
            CCSprite xpBarFill = AlphaSprite.createFromFile("HUD/xpbar_fill.png");
            xpBarFill.setScale(this.uiScale);
            xpBarFill.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
            // The XP bar is centered at half the width in solo and at a quarter and three quarters
            // in coop.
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
            // The fill starts half wide; updateXPBars sets its real width.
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
            xpFrame.setPosition(CGPoint.ccp(xpBarFill.getPosition().x - (4.0f * xpFrame.getScale()), xpBarFill.getPosition().y));
            this.overlayLayer.addChild(xpFrame, 0);
            xpFrame.setVertexZ(899.0f);
            CCBitmapFontAtlas xpLabel = CCBitmapFontAtlas.bitmapFontAtlas("+30", "GentiumGunnar19.fnt");
            xpLabel.setPosition(CGPoint.ccp(xpBarFill.getPosition().x, xpBarFill.getPosition().y - (3.0f * GameState.getInstance().getScaleForDevice())));
            xpLabel.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
            xpLabel.setScale(MathLib.min(1.0f, 0.7f * GameState.getInstance().getScaleForDevice()));
            this.overlayLayer.addChild(xpLabel, 3);
            xpLabel.setVertexZ(900.0f);
            // items holds the fill, preview, frame and label; updateXPBars reads indices 0, 1 and
            // 3.
            XPHudElement xpHudElement = XPHudElement.create();
            xpHudElement.items.add(xpBarFill);
            xpHudElement.items.add(xpbarFillPreview);
            xpHudElement.items.add(xpFrame);
            xpHudElement.items.add(xpLabel);
            // rage runes lined up next to the action bar frame
            for (int rune = 0; rune < 6; rune++) {
                CCSprite rageTorch = AlphaSprite.createFromFrame("rage_rune.png", true);
                rageTorch.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
                rageTorch.setScale(0.4f * GameState.getInstance().getScaleForDevice());
                // Rune k sits k + 2 rune widths, spaced by 1.2, right of the action bar frame,
                // below it.
                rageTorch.setPosition(CGPoint.ccp(actionBarFrame.getPosition().x + (rune + 2) * 1.2f * rageTorch.getContentSize().width * rageTorch.getScaleX(), (actionBarFrame.getPosition().y - ((actionBarFrame.getContentSize().height * actionBarFrame.getScaleY()) * 0.17f)) - (rageTorch.getContentSize().height * rageTorch.getScaleY())));
                runeBatch.addChild(rageTorch, 1);
                rageTorch.setVertexZ(900.0f);
                ((ArrayList) this.rageRunes.get(i)).add(rageTorch);
            }
            // updateHud and flashDamage read lifebarFills by player index.
            this.lifebarFills.add(lifebarFill);
            this.actionBarFills.add(actionBarFill);
            this.ammoIcons.add(weaponButton);
            this.xpHudElements.add(xpHudElement);

        }

        // A black layer, invisible at first, at z 5000 that refreshMapIfChanged fades for map
        // changes.
        this.backgroundLayer = CCColorLayer.node(new ccColor4B(0, 0, 0, 0));
        addChild(this.backgroundLayer, 5000, 0);
        this.backgroundLayer.setVisible(false);
        this.backgroundLayer.setVertexZ(990.0f);
        // The kill count is set by updateHud. It is bottom-right in solo and centered in coop.
        this.killCountLabel = CCBitmapFontAtlas.bitmapFontAtlas("0", "GentiumGunnarShadow30.fnt");
        this.killCountLabel.setPosition(CGPoint.ccp(s.width, 3.0f * GameState.getInstance().getScaleForDevice()));
        this.killCountLabel.setAnchorPoint(CGPoint.ccp(1.0f, 0.0f));
        this.killCountLabel.setScale(0.6f * GameState.getInstance().getScaleForDevice());
        this.killCountLabel.setColor(GunnarExtensions.colorYellow);
        this.killCountLabel.setOpacity(164);
        this.uiLayer.addChild(this.killCountLabel, 100);
        this.killCountLabel.setVertexZ(900.0f);
        if (GameState.getInstance().isCoop()) {
            this.killCountLabel.setPosition(CGPoint.ccp(s.width / 2.0f, this.killCountLabel.getPosition().y));
        }
    }

    public void markFinished() {
        // Asks tick to pause after its next update.
        this.pauseRequested = true;
    }

    public void addAmmoDisplay(int index) {

        CGPoint plateOffsetSource = CGPoint.ccpMult(CGPoint.ccp(5.0f, 5.0f), GameState.getInstance().getContentScale());

        clearTrailList(index);
        ((HudNode) hudNodes.get(index)).value = 1.0f;

        CCSprite uiBar = ammoIcons.get(index);
        Player p = players.get(index);

        // horrible positioning code
        CCSprite plate = CCSprite.sprite("Shop/ammo_plate.png");
        plate.setScale(GameState.getInstance().getSpriteScale() * 0.6f);
        plate.setAnchorPoint(CGPoint.ccp(0, 0));
        CGPoint offSet = CGPoint.ccp(0, 0);
        // Player 2's plate is right-aligned with its button.
        if (index == 0) {
            offSet = CGPoint.ccp(0, 0);
        } else {
            offSet = CGPoint.ccp(-1.0f * plate.contentSize().width * plate.scaleX() + uiBar.contentSize().width * uiBar.scaleX(), 0);
        }
        // The plate sits just above the button, with a 5-point gap times the content scale.
        plate.setPosition(CGPoint.ccp(uiBar.getPosition().x + offSet.x, uiBar.getPosition().y + plateOffsetSource.y + uiBar.contentSize().height * uiBar.scaleY() + offSet.y));
        uiLayer.addChild(plate, 100);
        plate.setVertexZ(900);
        ((ArrayList) ammoSprites.get(index)).add(plate);

        CCSprite gunTexture = CCSprite.sprite(NSString.formatString("%s.png", GameState.getWeaponImageName(p.gun.type)));
        gunTexture.setScale(GameState.getInstance().getSpriteScale() * 1.0f);
        gunTexture.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
        // The gun picture is turned 90 degrees and centered on the plate.
        gunTexture.setRotation(90);
        gunTexture.setPosition(CGPoint.ccp(plate.getPosition().x + plate.contentSize().width * plate.scaleX() * 0.5f, plate.getPosition().y + plate.contentSize().height * plate.scaleY() * 0.5f));
        uiLayer.addChild(gunTexture, 101);
        gunTexture.setVertexZ(901);
        ((ArrayList) ammoSprites.get(index)).add(gunTexture);
    }

    public int countLivingEnemies() {
        int sum = 0;
        for (Enemy e : enemies) {
            // Enemies in state 11 do not count as living.
            if (e.getEnemyState() != 11) {
                sum += 1;
            }
        }
        return sum;
    }

    public void updateRageRunes() {
        Player p;
        for (int i = 0; i < players.size(); i++) {
            p = players.get(i);
            ArrayList runes = (ArrayList) rageRunes.get(i);
            for (CCSprite sp : (ArrayList<CCSprite>) runes) {
                int index = runes.indexOf(sp) + 1;
                // Rune k lights once rage reaches k/6 of 100: three runes at 50. During rage all
                // are lit and red.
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

        // Stops the cleared-wave check until spawnEnemy starts the next wave.
        this.gameStarted = false;
        this.spawnedCount = 0;

        GameState.getInstance().setWave(GameState.getInstance().getWave() + 1);

        if (GameState.getInstance().getWave() == 5) {
            ccMacros.CCLOG(GameLayer.logTag, "Tapjoy - actionComplete: reached wave 5");
        }

        for (Player p : players) {
            // Every player advances tag 1 quests for the wave.
            GameState.getInstance().advanceQuests(1, -1, -1, p.getHeroType());

            if (p.health > 0) {
                // add the xp earned for this wave (dead players don't)
                HeroStat stats = GameState.getInstance().getHeroStat(p.playerIndex);
                // Round XP is banked only by players alive at the wave's end.
                stats.xp += stats.roundxp;
                stats.roundxp = 0;
            }
        }

        GameState.getInstance().getStats().mapWaves += 1;
        // The wave after the add wave counts a boss kill.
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

        // Tutorials use bit flags, so each is shown once; one per wave, in the order 11, 12, 15.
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

        // Worlds 0 and 2 have no wind.
        if (GameState.getInstance().getWorld() != 0 && GameState.getInstance().getWorld() != 2) {
            // A 15% chance each second of a new target wind. 30% of targets are a breeze at 0.2
            // strength, about 7% are calm and the rest are full strength, blowing left or right.
            if (MathLib.CCRANDOM_0_1() < 0.15f) {
                float strength = 1.0f;
                if (MathLib.CCRANDOM_0_1() < 0.3f) {
                    strength = 0.2f;
                } else if (MathLib.CCRANDOM_0_1() < 0.1f) {
                    strength = 0.0f;
                }
                if (MathLib.CCRANDOM_0_1() < 0.5f) {
                    // The target is ±100 points times the device scale times the strength.
                    lastPoint = CGPoint.ccp(strength * 100 * GameState.getInstance().getScaleForDevice(), 0);
                } else {
                    lastPoint = CGPoint.ccp(strength * -100 * GameState.getInstance().getScaleForDevice(), 0);
                }
            }
            if (this.lastPoint.x != this.wind.x) {
                // Moves 30% of the gap each second and snaps once within 10. Example: from 0
                // toward 100 it goes 30, 51, 65.7, 76, 83.2, 88.2, 91.8, then snaps.
                this.wind.x += (this.lastPoint.x - this.wind.x) * 0.3f;
                if (MathLib.abs((int) this.lastPoint.x - this.wind.x) < 10.0f) {
                    this.wind = lastPoint;
                }

                int emissionRate = 0;
                // Particles fall at -15 per second times the content scale, and at -25 in world 1.
                int gravityY = (int) (-15.0f * GameState.getInstance().getContentScale());
                float windFactor = 1.8f;

                if (GameState.getInstance().getWorld() == 1) {
                    gravityY = (int) (-25.0f * GameState.getInstance().getContentScale());
                    emissionRate = 3;
                    windFactor = 2.0f;
                } else {
                    emissionRate = 10;
                }

                int index = 0;
                for (CCParticleSystem p : (ArrayList<CCParticleSystem>) snowSystems) {
                    // Particle gravity is the wind times the factor plus the fall speed.
                    p.setGravity(CGPoint.ccpAdd(CGPoint.ccpMult(wind, windFactor), CGPoint.ccp(0, gravityY)));
                    // The top emitter always runs; a side emitter runs only when the wind blows
                    // away from its edge.
                    if (index == 0) {
                        p.setEmissionRate(emissionRate);
                    } else if (index == 1) {
                        if (wind.x <= 0) {
                            p.setEmissionRate(0);
                        }
                        else {
                            p.setEmissionRate(emissionRate);
                        }
                    } else if (index == 2) {
                        if (wind.x >= 0) {
                            p.setEmissionRate(0);
                        }
                        else {
                            p.setEmissionRate(emissionRate);
                        }
                    }
                    index++;
                }
            }
        }
    }

    public void updateSnowVisibility() {

        // Worlds other than 1 and 3 only stop existing particles.
        if (GameState.getInstance().getWorld() != 3 && GameState.getInstance().getWorld() != 1) {
            // worlds without weather particles only stop existing ones
            if (this.snowSystems != null) {
                for (CCParticleSystem p : (ArrayList<CCParticleSystem>) this.snowSystems) {
                    p.stopSystem();
                }
            }
        } else {
            // Worlds 1 and 3 rebuild the systems, so the texture fits the world.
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
        this.snowSystems = new ArrayList<CCParticleSystem>(3);

        CGSize size = CCDirector.sharedDirector().winSize();

        CCParticleSystem rainParticles = new GunnarParticleSnow(300);
        this.addChild(rainParticles, 2050);
        rainParticles.setVertexZ(900);
        rainParticles.setPositionType(2);
        // The main emitter sits at 1.3 screen heights, spread across the screen.
        rainParticles.setPosition(CGPoint.ccp(size.width / 2, size.height * 1.3f));
        rainParticles.setPosVar(CGPoint.ccp(size.width / 2, size.height));
        rainParticles.setSpeed(150.0f);

        CCParticleSystem leftParticles = new GunnarParticleSnow(50);
        leftParticles.emissionRate = 0;
        this.addChild(leftParticles, 2050);
        leftParticles.setVertexZ(900);
        leftParticles.setPositionType(2);
        leftParticles.setPosition(CGPoint.ccp(size.width * -.3f, size.height * 0.6f));
        leftParticles.setPosVar(CGPoint.ccp(0, size.height / 2));
        leftParticles.setSpeed(100.0f);
        leftParticles.setSpeedVar(50.0f);
        leftParticles.setAngle(-20.0f);
        leftParticles.setAngleVar(20.0f);

        CCParticleSystem rightParticles = new GunnarParticleSnow(50);
        rightParticles.emissionRate = 0;
        this.addChild(rightParticles, 2050);
        rightParticles.setVertexZ(900);
        rightParticles.setPositionType(2);
        rightParticles.setPosition(CGPoint.ccp(size.width * 1.3f, size.height * 0.6f));
        rightParticles.setPosVar(CGPoint.ccp(0, size.height / 2));
        rightParticles.setSpeed(100.0f);
        rightParticles.setSpeedVar(50.0f);
        rightParticles.setAngle(-160.0f);
        rightParticles.setAngleVar(20.0f);

        // World 1 uses leaves with no speed and one per second.
        if (GameState.getInstance().getWorld() == 1) {
            rainParticles.setTexture(CCTextureCache.sharedTextureCache().addImage("Environment/leafparticle.png"));
            leftParticles.setTexture(CCTextureCache.sharedTextureCache().addImage("Environment/leafparticle.png"));
            rightParticles.setTexture(CCTextureCache.sharedTextureCache().addImage("Environment/leafparticle.png"));
            rainParticles.startSize = 25.0f;
            rainParticles.startSizeVar = 6.0f;
            leftParticles.startSize = 25.0f;
            leftParticles.startSizeVar = 6.0f;
            rightParticles.startSize = 25.0f;
            rightParticles.startSizeVar = 6.0f;
            rainParticles.setSpeed(0);
            leftParticles.setSpeed(0);
            rightParticles.setSpeed(0);
            rainParticles.emissionRate = 1;
            leftParticles.emissionRate = 1;
            rightParticles.emissionRate = 1;

            rainParticles.life = 4.5f;
            leftParticles.life = 6.5f;
            rightParticles.life = 6.5f;
        }

        // Sizes and speeds are scaled by half the content scale.
        float sc = 0.5f * GameState.getInstance().getContentScale();
        rainParticles.setStartSize(rainParticles.getStartSize() * sc);
        rainParticles.setStartSizeVar(rainParticles.getStartSizeVar() * sc);
        leftParticles.setStartSize(leftParticles.getStartSize() * sc);
        leftParticles.setStartSizeVar(leftParticles.getStartSizeVar() * sc);
        rightParticles.setStartSize(rightParticles.getStartSize() * sc);
        rightParticles.setStartSizeVar(rightParticles.getStartSizeVar() * sc);

        rainParticles.setSpeed(rainParticles.getSpeed() * sc);
        rainParticles.setSpeedVar(rainParticles.getSpeedVar() * sc);
        leftParticles.setSpeed(leftParticles.getSpeed() * sc);
        leftParticles.setSpeedVar(leftParticles.getSpeedVar() * sc);
        rightParticles.setSpeed(rightParticles.getSpeed() * sc);
        rightParticles.setSpeedVar(rightParticles.getSpeedVar() * sc);

        this.snowSystems.add(rainParticles);
        this.snowSystems.add(leftParticles);
        this.snowSystems.add(rightParticles);

        // Moves the main emitter after 0.3 s.
        this.schedule("updateSnowAfterFirstSpawn", 0.3f);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        // Runs on every resume too, since onConfirm calls onEnter.
        gameState.setCurrentGameScene(1);
        gameState.onStart();

        // The intro shows first, then the ranged tutorial on a later entry.
        if ((GameState.getInstance().getTutorialsShown() & 0x1000) == 0) {
            GameState.getInstance().addTutorialShown(4096);
            showTutorial(16);
        } else if ((GameState.getInstance().getTutorialsShown() & 0x40) == 0) {
            GameState.getInstance().addTutorialShown(64);
            showTutorial(10);
        }

        // reset players weapon states and actions
        for (Player p : players) {
            p.gun.triggerHeld = false;
            p.setTouched(false);
            p.tapTouch = -1;
            hideAimpoints(p.playerIndex);
        }

        // Both settings must be present as Booleans, since a missing key would fail the unboxing.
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
            actionBarFill = actionBarFills.get(i);
            player = players.get(i);

            if (!player.gun.chargeable) {
                if (player.gun.triggerHeld) {
                    // Slow weapons fill with the cooldown. Faster ones, at 0.4 s or less, show 0.5
                    // to 1, so the bar never looks empty.
                    if (player.gun.cooldown > 0.4f) {
                        actionbarValue = MathLib.min(
                                player.gun.elapsed / player.gun.cooldown, 1.0f);
                        actionBarFill.setColor(GunnarExtensions.colorWhite);
                    } else {
                        actionbarValue = 0.5f + (0.5f * MathLib.min(
                                player.gun.elapsed / player.gun.cooldown, 1.0f));
                    }
                } else {
                    actionbarValue = 0.0f;
                }
            } else {
                // weapon special ability
                if (player.gun.triggerHeld) {
                    // Charged weapons fill the first half, in yellow, during the cooldown, and the
                    // second half, in white, up to drawStrength. Example: cooldown 1, drawStrength
                    // 2 and 1.5 s held give 0.5 + 0.25 = 0.75.
                    actionbarValue = (0.5f * MathLib.min(
                            player.gun.elapsed / player.gun.cooldown, 1.0f));
                    if (player.gun.elapsed >= player.gun.cooldown) {
                        actionbarValue += (0.5f * MathLib.min(
                                (player.gun.elapsed - player.gun.cooldown) / (player.gun.drawStrength - player.gun.cooldown), 1.0f));

                        switch (weaponTypes[player.gun.type].ordinal() + 1) {
                            default:
                                break;
                            case 1:
                            case 2:
                            case 3:
                                break;
                            case 4:
                            case 5:
                            case 6:
                                // The bow draw sound plays once, on the frame the bar turns from
                                // yellow to white.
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
            actionBarFill.setScaleX(uiScale * actionbarValue);
        }
    }

    protected AlphaSpriteBatchNode createBossNode() {
        AlphaSpriteBatchNode bossNode;
        // World 3 uses the ogre sheet and others the mid-boss sheet, both tagged 9.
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
        // Waves 4, 9, 14 and so on; wave 0 never counts.
        return GameState.getInstance().getWave() > 0 && (GameState.getInstance().getWave() - 4) % 5 == 0;
    }

    public void replaceSceneWithLoadout(float delta) {

        // unload what we don't need anymore
        GameState gameState = GameState.getInstance();
        // The layers are dropped from the game state before the scene is replaced.
        gameState.setMainGameLayer(null);
        gameState.setMainParentLayer(null);

        CCDirector.sharedDirector().replaceScene(LoadoutLayer.createScene());

    }

    public void rollDiceForLoot(float delta) {
        unschedule("rollDiceForLoot");
        // A roll of 0 to 100.
        float chance = 100.0f * MathLib.CCRANDOM_0_1();

        // The wave after the add wave always gives loot.
        if ((GameState.getInstance().getWave() - 1) == GameState.getInstance().getWorldAddWave()) {
            chance = 100;
        }

        // Loot needs the roll to beat 60 minus the rank bonus. Example: a bonus of 10 gives a 50%
        // chance.
        if (chance > 60 - GameState.getInstance().getRankBonus()) {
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

                InfoLayer infoLayer = InfoLayer.create(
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

                this.onExit();
                GameState.getInstance().getMainMenuLayer().addChild(infoLayer, 3005);
                infoLayer.setVertexZ(990);
            } else {
                GameState.getInstance().missCount += 10;
                //found some treasure
                float treasureChance = 100.0f * MathLib.CCRANDOM_0_1();

                // After the boss the item roll is also guaranteed.
                if ((GameState.getInstance().getWave() - 1) == GameState.getInstance().getWorldAddWave()) {
                    treasureChance = 100.0f;
                }

                boolean foundItem = false;
                // Half of the loot is items.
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

                        TreasureLayer treasureLayer = TreasureLayer.create(foundItems, 0, this, 1, this);

                        this.onExit();
                        GameState.getInstance().getMainMenuLayer().addChild(treasureLayer, 3005);
                        treasureLayer.setVertexZ(990);
                    }
                }

                if (foundItem == false) {
                    // found gold? or a rare rune?
                    float lootRoll = 100.0f * MathLib.CCRANDOM_0_1();

                    // A 10% chance of a six-minute rune with 20% bonus XP, if no blessing is
                    // running.
                    if (lootRoll > 90 && GameState.getInstance().isBlessingActive() == false) {
                        // gives 20% bonus on xp for anything, for 6 minutes
                        GameState.getInstance().blessingStarted = new Date();
                        GameState.getInstance().setBlessingDuration(6);
                        GameState.getInstance().setBlessingBonusAmount(0.2f);

                        // found a rune! joy!
                        InfoLayer infoLayer = InfoLayer.create(CCFormatter.format("You found: Magic Rune of Wisdom\n+20%% XP bonus for %d minutes", 6), this, 1, this);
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
                        // Gold is 140 to 220, or 20 to 52 as silver.
                        if (lootRoll > 40) {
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

    public void resolveCollisions()
    {
        final ArrayList enemiesToRemove = new ArrayList();
        final ArrayList projectilesToDelete = new ArrayList();
        ArrayList burningProjectiles = new ArrayList();
        ArrayList burningEnemies = new ArrayList();
        int i;
        for (i = 0; i < projectiles.size(); i++) {
            final Projectile projectile = this.projectiles.get(i);
            // Stuck projectiles, resting ones and those with no damage left skip collisions.
            if (projectile.physicsState != 1
                    && projectile.entityState != 2
                    && projectile.bounces > 0) {
                int lightningStruck = 0;
                boolean collided = true;
                for (int j = 0; j < this.enemies.size(); j++) {
                    final Enemy enemy = this.enemies.get(j);
                    if (enemy.getEnemyState() != 11) {
                        // Enemies in state 11 or behind the ground, and state 1 enemies younger
                        // than 0.5 s, cannot be hit.
                        if (enemy.getEnemyState() != 1 || enemy.lifetime >= 0.5) {
                            if (!enemy.behindGround) {
                                // The projectile test is repeated for each enemy because an
                                // earlier hit in this pass can set physicsState 1, set entityState
                                // 1 or 2 or zero its bounces. Once that happens it hits no further
                                // enemy this frame.
                                if (projectile.physicsState != 1
                                        && projectile.entityState != 1
                                        && projectile.entityState != 2
                                        && projectile.bounces > 0) {
                                    final CGRect enemyBox = enemy.sprite.getBoundingBox();
                                    // The hitbox is trimmed on both sides. Example: a 100 by 200
                                    // box with ratios 0.2 and 0.1 becomes 60 by 160.
                                    enemyBox.origin = CGPoint.ccpAdd(enemyBox.origin, CGPoint.ccp(enemyBox.size.width * enemy.hitboxHeightRatio, enemyBox.size.height * enemy.bodyYRatio));
                                    enemyBox.size.width *= 1.0f - 2.0f * enemy.hitboxHeightRatio;
                                    enemyBox.size.height *= 1.0f - 2.0f * enemy.bodyYRatio;
                                    // Bigger enemies use a band 0.75 up the box and half its
                                    // height.
                                    if (enemy.getScaleX() / this.gameState.getScaleForDevice() > 0.8f) {
                                        enemyBox.origin = CGPoint.ccpAdd(enemyBox.origin, CGPoint.ccp(0.0f, enemyBox.size.height * 0.75f));
                                        enemyBox.size.height *= 0.5f;
                                    }
                                    if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeLightning.ordinal()) {
                                        // Lightning tests the enemy's center against its beam,
                                        // using the box width as reach.
                                        collided = this.isNearSegment(projectile.getPosition(), projectile.tempPosition, enemy.sprite.getPosition(), enemyBox.size.width);
                                    } else {
                                        final CGRect projectileBox = projectile.sprite.getBoundingBox();
                                        // The projectile box is built from half its origin, at the
                                        // projectile's position.
                                        projectileBox.origin = CGPoint.ccpAdd(projectile.getPosition(), CGPoint.ccpMult(projectileBox.origin, 0.5f));
                                        projectileBox.size.width *= projectile.getScaleX();
                                        projectileBox.size.height *= projectile.getScaleY();
                                        collided = CGRect.intersects(enemyBox, projectileBox);
                                    }
                                    if (collided) {
                                        this.dealProjectileDamage(enemy, projectile);
                                        // Only a projectile's first hit counts toward accuracy.
                                        if (projectile.hitCount == 0) {
                                            final Player player = this.players.get(projectile.index);
                                            player.setShotsHit(player.getShotsHit() + 1);
                                        }
                                        ++projectile.hitCount;
                                        // Arrows push; a survivor pins the arrow, a kill lets a
                                        // plain arrow pass through once at 30% damage and 85%
                                        // speed. Example: 40 becomes 12.
                                        if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeArrow.ordinal() || projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeSpreadArrow.ordinal()) {
                                            if (projectile.bounces > 0) {
                                                enemy.setPushVelocity(projectile.velocity);
                                                enemy.isNewVelocity = true;
                                            }
                                            if (enemy.hitPoints > 0) {
                                                projectile.friction = 0.05f;
                                                projectile.bounces = 0;
                                                if (projectile.exploded) {
                                                    // Exploded arrows fall and rest for 3 s instead of
                                                    // sticking.
                                                    projectile.maxLife = projectile.lifetime + 3.0f;
                                                    projectile.entityState = 2;
                                                } else {
                                                    projectile.physicsState = 1;
                                                    projectile.target = enemy;
                                                    projectile.previousPosition = CGPoint.ccpSub(projectile.getPosition(), enemy.sprite.getPosition());
                                                }
                                            } else if (enemy.hitPoints <= 0) {
                                                if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeArrow.ordinal() && projectile.hitCount < 2) {
                                                    projectile.bounces = (int) (projectile.bounces * 0.3f);
                                                    projectile.velocity = CGPoint.ccpMult(projectile.velocity, 0.85f);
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
                                            // Stuck arrows switch to their stuck picture.
                                            if (projectile.physicsState == 1) {
                                                if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeArrow.ordinal()) {
                                                    String texturePath = "Projectiles/arrow_stuck.png";
                                                    // Half of the stuck plain arrows show the broken
                                                    // texture, and of those about half are mirrored.
                                                    // collided is reused here as the flip flag; it is
                                                    // recomputed before the next enemy.
                                                    if (MathLib.CCRANDOM_0_1() > 0.5f) {
                                                        if (MathLib.CCRANDOM_0_1() < 0.5f) {
                                                            collided = true;
                                                        } else {
                                                            collided = false;
                                                        }
                                                        projectile.sprite.setFlipX(collided);
                                                        texturePath = "Projectiles/arrow_stuck_broken.png";
                                                    }
                                                    projectile.sprite.setTexture(CCTextureCache.sharedTextureCache().addImage(CCFormatter.format(texturePath)));
                                                } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeSpreadArrow.ordinal()) {
                                                    projectile.sprite.setTexture(CCTextureCache.sharedTextureCache().addImage(CCFormatter.format("Projectiles/arrow_metal_stuck.png")));
                                                }
                                            }
                                            MyAudioEngine.getInstance().playEffect("SoundFX/Hit1.wav",2);
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeBurningArrow.ordinal()) {
                                            // Burning arrows vanish; their fire is spawned after
                                            // both loops.
                                            enemy.setPushVelocity(projectile.velocity);
                                            enemy.isNewVelocity = true;
                                            burningProjectiles.add(projectile);
                                            burningEnemies.add(enemy);
                                            this.removeChild(projectile, true);
                                            projectile.entityState = 1;
                                            projectilesToDelete.add(projectile);
                                            MyAudioEngine.getInstance().playEffect("SoundFX/ArrowBurningHitShort.wav",2);
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeCannonball.ordinal()) {
                                            // Cannonballs push by half the sum of velocity and
                                            // normal times speed, and a survivor is staggered 0.5
                                            // s.
                                            final CGPoint hitNormal = CGPoint.ccpNormalize(CGPoint.ccpSub(enemy.getPosition(), projectile.getPosition()));
                                            final float speed = CGPoint.ccpLength(projectile.velocity);
                                            final CGPoint push = CGPoint.ccpAdd(projectile.velocity, CGPoint.ccpMult(hitNormal, speed));
                                            enemy.setPushVelocity(CGPoint.ccpMult(push, 0.5f));
                                            enemy.setPushVelocityZ(200.0f * GameState.getInstance().getScaleForDevice());
                                            if (enemy.behaviorType != 3) {
                                                enemy.accelerationZ = enemy.gravityAcceleration;
                                            }
                                            enemy.isNewVelocity = true;
                                            if (enemy.hitPoints > 0) {
                                                projectile.bounces = 0;
                                                projectile.rotDamping = 0.2f;
                                                projectile.velocityDamping = 0.2f;
                                                projectile.velocity = CGPoint.ccpMult(projectile.velocity, -0.5f);
                                                // reflect the reversed velocity around the hit normal
                                                projectile.velocity = CGPoint.ccpMult(CGPoint.ccpSub(CGPoint.ccpMult(CGPoint.ccpMult(hitNormal, CGPoint.ccpDot(projectile.velocity, hitNormal)), 2.0f), projectile.velocity), 0.5f);
                                                projectile.isNewVelocity = true;
                                                enemy.setEnemyState(5);
                                                enemy.stateTimer = 0.5f;
                                                MyAudioEngine.getInstance().playEffect("SoundFX/CannonballHit.wav",2);
                                            } else {
                                                this.explodeEnemy(enemy);
                                            }
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeGrenade.ordinal()) {
                                            // Grenades explode, damaging all in range with the
                                            // explosion damage and radius.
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
                                            // Buckshot pellets stop at the first enemy.
                                            this.removeChild(projectile, true);
                                            projectile.entityState = 1;
                                            projectilesToDelete.add(projectile);
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeBolt.ordinal()) {
                                            // Bolts stick in the enemy.
                                            projectile.bounces = 0;
                                            projectile.physicsState = 1;
                                            projectile.target = enemy;
                                            projectile.previousPosition = CGPoint.ccpSub(projectile.getPosition(), enemy.sprite.getPosition());
                                            projectile.sprite.setTexture(CCTextureCache.sharedTextureCache().addImage("Projectiles/bolt_stuck.png"));
                                            MyAudioEngine.getInstance().playEffect("SoundFX/Hit2.wav",2);
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeHeavyBolt.ordinal()) {
                                            // Heavy bolts fling a killed enemy and nudge a
                                            // survivor.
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
                                            // Sticky bolts explode 1 s after sticking, in
                                            // updateProjectiles.
                                            projectile.bounces = 0;
                                            projectile.maxLife = projectile.lifetime + 1.0f;
                                            projectile.physicsState = 1;
                                            projectile.target = enemy;
                                            projectile.previousPosition = CGPoint.ccpSub(projectile.getPosition(), enemy.sprite.getPosition());
                                            MyAudioEngine.getInstance().playEffect("SoundFX/Hit2.wav",2);
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeLightning.ordinal()) {
                                            // Only the first contact spawns a ball and chains to
                                            // up to two enemies within 150 points.
                                            if (projectile.bounces > 0 && projectile.hit) {
                                                this.spawnLightningBall(enemy, projectile.index);
                                                int chainCount = 0;
                                                for (final Enemy otherEnemy : this.enemies) {
                                                    if (otherEnemy != enemy && otherEnemy.getEnemyState() != 11 && otherEnemy.getEnemyState() != 1 && CGPoint.ccpLength(CGPoint.ccpSub(enemy.getPosition(), otherEnemy.getPosition())) < 150.0f * this.gameState.getScaleForDevice()) {
                                                        this.launchProjectile(enemy, otherEnemy, projectile.index);
                                                        ++chainCount;
                                                    }
                                                    if (chainCount >= 2) {
                                                        break;
                                                    }
                                                }
                                            }
                                            // The beam's damage is removed only after the enemy
                                            // loop, so it hits every enemy along it this frame.
                                            lightningStruck = 1;
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeFireball.ordinal()) {
                                            this.spawnAnimatedDebrisFull(projectile.getPosition(), CGPoint.ccp(0.0f, 0.0f), (int) projectile.positionZ, "explosion", "circularhit", 3, 1.0f, 0.06666667f, true).sprite.setColor(ccColor3B.ccc3(255, 212, 170));
                                            enemy.setPushVelocity(projectile.velocity);
                                            enemy.isNewVelocity = true;
                                            // Fireballs blast without gibbing.
                                            this.applyBlastToEnemies(projectile.spawnIndex, projectile.getPosition(), projectile.timer, 100.0f, projectile.spin, projectile.index, projectile.typeOrdinal, false);
                                            this.removeChild(projectile, true);
                                            projectile.entityState = 1;
                                            projectilesToDelete.add(projectile);
                                            MyAudioEngine.getInstance().playEffect("SoundFX/FireballHit.wav",2);
                                        } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal()) {
                                            this.spawnAnimatedDebrisFull(projectile.getPosition(), CGPoint.ccp(0.0f, 0.0f), (int) projectile.positionZ, "explosion", "circularhit", 3, 0.7f, 0.06666667f, true).sprite.setColor(GunnarExtensions.colorLightMagenta);
                                            // The psycho bolt's blast damage grows with flight
                                            // time, set in updateProjectiles.
                                            this.applyBlastToEnemies(projectile.spawnIndex, projectile.getPosition(), projectile.timer, 100.0f, projectile.spin, projectile.index, projectile.typeOrdinal, false);
                                            projectile.bounces = 0;
                                            this.removeChild(projectile, true);
                                            projectile.entityState = 1;
                                            projectilesToDelete.add(projectile);
                                            MyAudioEngine.getInstance().playEffect("SoundFX/SorceressPsychoboltHit.wav",2);
                                        }
                                        // A stuck shaft on a big enemy lasts 2 more seconds.
                                        if (projectile.physicsState == 1 && enemy.getScale() > 0.6 * GameState.getInstance().getScaleForDevice()) {
                                            projectile.maxLife = projectile.lifetime + 2.0f;
                                        }
                                        // A kill removes arrows and bolts stuck in the enemy.
                                        if (enemy.hitPoints <= 0 && this.isProjectileHitting(projectile, enemy)) {
                                            projectilesToDelete.add(projectile);
                                            this.removeChild(projectile, true);
                                        }
                                        // Gibbed enemies skip the death sound.
                                        if (enemy.hitPoints <= 0 && !enemy.isRetreating) {
                                            this.stepEnemy(enemy);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (lightningStruck != 0) {
                    projectile.bounces = 0;
                }
            }
        }
        // Fire is spawned on the enemy each burning arrow hit.
        for (final Projectile burning : (ArrayList<Projectile>) burningProjectiles) {
            this.spawnFireProjectile((Enemy) burningEnemies.get(burningProjectiles.indexOf(burning)), burning.index, burning);
        }
        burningProjectiles.clear();
        burningEnemies.clear();
        // Removal waits until all tests are done.
        this.projectiles.removeAll(projectilesToDelete);
        this.enemies.removeAll(enemiesToRemove);
    }

    public void setEnemies(ArrayList enemies)
    {
        // The list must hold only Enemy objects, since loops cast them.
        this.enemies = enemies;
    }

    public void setPlayer(Player player1) {
        this.player1 = player1;
    }

    public void setPlayer2(Player player2) {
        this.player2 = player2;
    }

    public void setPlayers(ArrayList players) {
        this.players = players;
    }

    public void showGameRestored(float dt) {
        this.unschedule("showGameRestored");
        final ArrayList buttons = new ArrayList();
        buttons.add("Exit");
        buttons.add("Continue");
        // Index 0 makes Exit (answer 0) leave for the loadout; Continue is selected.
        final ConfirmLayer confirmLayer = ConfirmLayer.create(CCFormatter.format("Game Resumed"), this, 0, this);
        confirmLayer.addButtons(buttons);
        confirmLayer.enableMenu(0.0f);
        confirmLayer.selectButton(1);
        this.onExit();
        GameState.getInstance().getMainMenuLayer().addChild(confirmLayer, 3005);
        confirmLayer.setVertexZ(990.0f);
    }

    public void showInitialLoadout(final float dt)
    {
        this.unschedule("showInitialLoadout");
        // Pushes the loadout scene over this one.
        CCDirector.sharedDirector().pushScene(LoadoutLayer.createScene());
    }

    public void spawnEnemy(float dt)
    {
        final CGSize winSize = CCDirector.sharedDirector().winSize();
        // The type comes from the wave's bonus value.
        final int enemyType = this.pickEnemyType(this.bonusEnemyCount);
        AlphaSpriteBatchNode bossBatch = null;
        // Types 4 and 9 get their own batch node. The same test is repeated below to choose the
        // parent; if the two tests ever disagree, bossBatch is null when the sprite is
        // added.
        if (enemyType == 4 || enemyType == 9) {
            bossBatch = this.createBossNode();
        }
        final Enemy enemy = Enemy.create(enemyType);
        this.enemies.add(enemy);
        // Half the device scale.
        enemy.setScale(0.5f * this.gameState.getScaleForDevice());
        final CCSprite sprite = (CCSprite)this.getChildByTag(5);
        final float bound = 1.0f;
        final float x = winSize.width * MathUtils.random(bound);
        final float height = sprite.getContentSize().height;
        final double scaleY = sprite.getScaleY();
        final double enemyHeight = enemy.sprite.getContentSize().height;
        final double enemyScaleY = 1.0 * enemy.getScaleY();
        // The enemy starts below the ground top by its own height. Example: ground top 225 and a
        // 100-point-tall enemy at scale 0.5 gives y 175.
        enemy.setPosition(CGPoint.ccp(x, (float)(height * scaleY - enemyHeight * enemyScaleY)));
        this.addChild(enemy, 15, 2);
        enemy.copyValuesToSprite();
        if (enemyType == 4 || enemyType == 9) {
            bossBatch.addChild(enemy.sprite);
        } else {
            this.enemyBatch.addChild(enemy.sprite);
        }
        enemy.sprite.setVertexZ(9.0f);
        if (MathUtils.random(bound) < 0.5f) {
            enemy.sprite.setFlipX(true);
        }
        // Tier and wave scaling are applied after placement.
        this.applyEnemyTier(enemy);
        enemy.shadowSprite = CCSprite.sprite("shadow.png");
        enemy.addChild(enemy.shadowSprite);
        enemy.shadowSprite.setVertexZ(9.0f);
        enemy.shadowSprite.setPosition(CGPoint.ccp(0.0f, enemy.startYOffset * enemy.sprite.getContentSize().height));
        enemy.shadowSprite.setOpacity(126);
        // The shadow is 2 wide, and 8 for types 4 and 9.
        enemy.shadowSprite.setScale(2.0f);
        enemy.shadowSprite.setVisible(false);
        if (enemyType == 4 || enemyType == 9) {
            enemy.shadowSprite.setScale(8.0f);
        }
        // Counts every spawn, not just bosses. When the count reaches a multiple of waveEnemyCount,
        // spawning stops and the game counts as started. A waveEnemyCount of 0 throws on the
        // modulo.
        ++this.spawnedCount;
        if (this.spawnedCount % this.waveEnemyCount == 0) {
            this.unschedule("spawnEnemy");
            this.gameStarted = true;
        }
    }

    public void pauseGame()
    {
        ccMacros.CCLOGWARNING(logTag, "inside buttonPausePressed. Pausing Game!");
        if (!this.shareShown) {
            GunnarShareUtils.onGamePaused();
            this.shareShown = true;
        }
        final ArrayList buttons = new ArrayList();
        buttons.add("Exit");
        buttons.add("Resume");
        // Index 0 with Resume selected, so Exit is answer 0.
        final ConfirmLayer confirmLayer = ConfirmLayer.create(CCFormatter.format("You will keep all loot\nand XP on exit."), this, 0, this);
        confirmLayer.showTitle("Game Paused");
        confirmLayer.addButtons(buttons);
        confirmLayer.enableMenu(0.0f);
        confirmLayer.selectButton(1);
        this.onExit();
        GameState.getInstance().getMainMenuLayer().addChild(confirmLayer, 3005);
        confirmLayer.setVertexZ(990.0f);
    }

    public void tick(float timeStep) {
        // Example: a 0.8 s stall advances the game by only 0.1 s.
        if (timeStep > 0.5f) {
            // clamp overly long frames
            ccMacros.CCLOGWARNING(logTag,"GameLayer: WARNING: HIGH TIMESTEP!!!!!!!!!!!!");
            timeStep = 0.1f;
        }
        this.updatePlayers(timeStep);
        this.updateProjectiles(timeStep);
        this.updateEnemies(timeStep);
        this.resolveCollisions();
        this.updateDebris(timeStep);
        this.updateRealtimeHud(timeStep);
        // pauseRequested asks for one pause after the next full update. The flag is cleared first
        // so the pause opens only once.
        if (pauseRequested) {
            pauseRequested = false;
            pauseGame();
        }
    }

    public void showActiveQuests() {
        this.isGameOver = true;
        String questLines = "";
        for (final Object quest : GameState.getInstance().getActiveQuests()) {
            // Lists every active quest name.
            questLines = CCFormatter.format("%s%s\n", questLines, ((Quest) quest).questName);
        }
        final QuestUpdateLabel questUpdate = QuestUpdateLabel.createQuestUpdate(CCFormatter.format("Active Quests:\n\n%s", questLines), "GentiumGunnar20.fnt", GunnarExtensions.colorDarkGray, CGPoint.ccp(0.0f, 0.0f), 0.5f);
        questUpdate.setBackground("Shop/ShelfBackgroundHigh.png");
        this.addChild(questUpdate, 3000);
    }

    public void updatePlayers(float delta) {
        Iterator iterator = this.players.iterator();
        while (iterator.hasNext()) {
            Player player = (Player) iterator.next();
            // The timers grow every frame; firing, swinging or switching resets them.
            player.gun.elapsed += delta;
            player.meleeWeapon.elapsed += delta;
            player.setTimeSinceMeleeAttack(player.getTimeSinceMeleeAttack() + delta);
            if (player.getPlayerState() == 1 && (player.meleeState == 1 || player.meleeState == 2)) {
                // anims is indexed by melee direction: 2 is also the block, 4 the shot and 5 hurt.
                ArrayList frameTimes = (ArrayList) player.anims.get(player.getMeleeDirection());
                // The hero's speed multiplier scales frame times, so 1.2 makes swings 20% slower.
                float attackSpeed = GameState.getInstance().getHeroStat(player.playerIndex).itemStatsSum.speedMultiplier;
                if (player.getTimeSinceMeleeAttack() > ((Float) frameTimes.get(player.animFrame)).floatValue() * attackSpeed) {
                    player.animFrame++;
                    if (player.animFrame < frameTimes.size()) {
                        String framePrefix = "";
                        if (player.getMeleeDirection() == 1) {
                            framePrefix = "_slash_r_";
                        } else if (player.getMeleeDirection() == 3) {
                            framePrefix = "_slash_l_";
                        } else if (player.getMeleeDirection() == 0) {
                            framePrefix = "_slash_u_";
                        } else if (player.getMeleeDirection() == 2) {
                            framePrefix = "_block_";
                        }
                        player.displayFrame(CCFormatter.format("%s%d", framePrefix, Integer.valueOf(player.animFrame)));
                    }
                    if (player.animFrame >= frameTimes.size()) {
                        handleTouchedGun(player);
                        player.setPlayerState(0);
                        player.meleeState = 0;
                        player.displayFrame("_stand");
                    } else if (player.animFrame + 1 >= frameTimes.size()) {
                        player.meleeState = 2;
                        performMeleeAttack(player.getMeleeDirection(), player.playerIndex);
                        if (player.getRageTimer() > 0 && player.getMeleeDirection() != 2) {
                            MyAudioEngine.getInstance().playEffect("SoundFX/RageEffect.wav", 6);
                        }
                    }
                }
            } else if (player.getPlayerState() == 3) {
                ArrayList frameTimes = (ArrayList) player.anims.get(2);
                if (player.getTimeSinceMeleeAttack() > ((Float) frameTimes.get(player.animFrame)).floatValue()) {
                    player.animFrame++;
                    if (player.animFrame < frameTimes.size()) {
                        player.displayFrame(CCFormatter.format("%s%d", "_block_", Integer.valueOf(player.animFrame)));
                    } else if (player.animFrame >= frameTimes.size()) {
                        // A block that ends with the trigger released can resume aiming.
                        if (!player.gun.triggerHeld) {
                            handleTouchedGun(player);
                        }
                        player.setPlayerState(0);
                        player.meleeState = 0;
                        player.displayFrame("_stand");
                    }
                }
            } else if (player.getPlayerState() == 4) {
                ArrayList frameTimes = (ArrayList) player.anims.get(5);
                if (player.getTimeSinceMeleeAttack() > ((Float) frameTimes.get(player.animFrame)).floatValue()) {
                    player.animFrame++;
                    if (player.animFrame < frameTimes.size()) {
                        player.displayFrame(CCFormatter.format("%s%d", "_hurt_", Integer.valueOf(player.animFrame)));
                    } else if (player.animFrame >= frameTimes.size()) {
                        handleTouchedGun(player);
                        player.setPlayerState(0);
                        player.meleeState = 0;
                        player.displayFrame("_stand");
                    }
                }
            } else if (player.getPlayerState() == 2) {
                ArrayList frameTimes = (ArrayList) player.anims.get(4);
                // The shot animation steps by gun timer, and ends when the cooldown passes.
                if (player.animFrame < frameTimes.size() && player.gun.elapsed > ((Float) frameTimes.get(player.animFrame)).floatValue()) {
                    player.animFrame++;
                    player.displayFrame(player.animFrame < frameTimes.size() ? CCFormatter.format("_shoot_%d", Integer.valueOf(player.animFrame)) : "_stand");
                }
                if (player.gun.elapsed > player.gun.cooldown) {
                    player.setPlayerState(0);
                    player.displayFrame("_stand");
                    player.animFrame = 0;
                }
            }
            // Auto weapons fire when held past cooldown: touch fires at once, while a gamepad
            // needs A.
            if (!player.gun.holdToAim) {
                if (player.gun.triggerHeld) {
                    updateBowCharge();
                }
                if (!player.gun.triggerHeld || player.gun.elapsed <= player.gun.cooldown) {
                    continue;
                } else if (!player.isUsingGamepad()) {
                    fireWeapon(player.getTapPosition(), player.playerIndex);
                } else if (player.isShootPressed()) {
                    fireWeapon(player.getTapPosition(), player.playerIndex);
                }
            } else if (player.gun.triggerHeld) {
                updateBowCharge();
                if (player.gun.elapsed <= player.gun.cooldown) {
                    continue;
                } else if (!player.isTouched() || player.isUsingGamepad()) {
                    if (player.isShootPressed()) {
                        fireWeapon(player.getTapPosition(), player.playerIndex);
                    }
                } else if (player.gun.elapsed > player.gun.quickShotThreshold) {
                    setAimpointsColor(GunnarExtensions.colorMaroon, player.playerIndex);
                } else {
                    setAimpointsColor(GunnarExtensions.colorOrange, player.playerIndex);
                }
            }
        }
    }

    public void updateProjectiles(float delta) {
        ArrayList toRemove = new ArrayList();
        CGSize win = CCDirector.sharedDirector().winSize();
        Iterator iterator = this.projectiles.iterator();
        while (iterator.hasNext()) {
            Projectile projectile = (Projectile) iterator.next();
            projectile.lifetime += delta;
            if (projectile.physicsState == 1) {
                // Stuck projectiles follow their target by the offset stored at impact.
                if (projectile.target != null) {
                    projectile.setPosition(CGPoint.ccpAdd(projectile.target.sprite.getPosition(), projectile.previousPosition));
                }
                // They are removed when their target is gone.
                if (projectile.target != null && projectile.target.entityState == 1) {
                    toRemove.add(projectile);
                    removeChild(projectile, true);
                }
            } else {
                // Flying projectiles drift with the wind.
                projectile.applyWind(this.wind);
                projectile.applyPhysics(delta);
                projectile.updateAnim(delta);
            }
            // Slow rocks stop accelerating and slow down.
            if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeRock.ordinal() && CGPoint.ccpLength(projectile.velocity) < 100.0f) {
                projectile.acceleration = CGPoint.ccp(0.0f, 0.0f);
                projectile.velocityDamping = 0.05f;
            }
            if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeStickyBolt.ordinal()) {
                // Sticky bolts explode when their life runs out; the lifetime check then removes
                // them.
                if (projectile.physicsState == 1 && projectile.lifetime > projectile.maxLife && !((Enemy) projectile.target).behindGround) {
                    spawnExplosion(projectile.getPosition(), CGPoint.ccp(0.0f, 0.0f), (int) projectile.positionZ, "Effects/explosion", "explosion_black");
                    applyBlast(projectile.spawnIndex, projectile.getPosition(), projectile.timer, 200.0f, projectile.spin, projectile.index, projectile.typeOrdinal);
                    MyAudioEngine.getInstance().playEffect("SoundFX/Explosion1.wav", 2);
                }
            } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal()) {
                // Blast damage grows with flight time. Example: 20 damage after 0.4 s becomes 60.
                projectile.spawnIndex = (int) (projectile.bounces + (projectile.bounces * projectile.lifetime * 5.0f));
                // The bolt grows from 1 to 3 times its scale; after 0.5 s it is 1.75 times.
                projectile.setScale(MathUtils.clamp((projectile.lifetime * projectile.scale * 1.5f) + projectile.scale, projectile.scale, projectile.scale * 3.0f));
            } else if (projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeFire.ordinal() && projectile.flags > 0) {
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
                        // Stuck projectiles draw just in front of their target.
                        projectile.sprite.setVertexZ(projectile.target.sprite.getVertexZ() + 5.0f);
                    } else {
                        projectile.sprite.setVertexZ(projectile.target.sprite.getVertexZ());
                    }
                }
            } else if (!projectile.behindGround) {
                if (projectile.entityState != 2) {
                    float depthOffset = GameState.getInstance().getScaleForDevice() * 200.0f;
                    // A flying projectile with damage sorts 200 points lower.
                    if (projectile.bounces <= 0) {
                        depthOffset = 0.0f;
                    }
                    updateDepth(projectile, (int) depthOffset, 13, 100);
                }
            } else {
                projectile.setVertexZ(9.0f);
            }
            // Drop projectiles that left the screen (with a margin) or outlived their lifetime
            if (!GunnarExtensions.isPointInBounds(CGPoint.ccp(-300.0f, -300.0f), CGPoint.ccp(win.width + 300.0f, win.height + 300.0f), projectile.getPosition())) {
                toRemove.add(projectile);
                removeChild(projectile, true);
            } else if (projectile.lifetime > projectile.maxLife) {
                toRemove.add(projectile);
                removeChild(projectile, true);
            }
        }
        this.projectiles.removeAll(toRemove);
    }

    public void updateRealtimeHud(float delta) {
        Iterator iterator = this.hudNodes.iterator();
        while (iterator.hasNext()) {
            HudNode hudNode = (HudNode) iterator.next();
            // Plates fade out when their timer passes 0.
            if (hudNode.value > 0.0f) {
                hudNode.value -= delta;
                if (hudNode.value <= 0.0f) {
                    clearTrailList(this.hudNodes.indexOf(hudNode));
                }
            }
        }
    }

    public void updateSnowAfterFirstSpawn(float dt) {
        unschedule("updateSnowAfterFirstSpawn");
        CGSize sz = CCDirector.sharedDirector().winSize();
        CCParticleSystem snowSystem = (CCParticleSystem) snowSystems.get(0);
        snowSystem.setPosition(CGPoint.ccp(sz.width / 2.0f, sz.height * 1.3f));
        // Widens the spread to twice the screen width.
        snowSystem.setPosVar(CGPoint.ccp(sz.width * 2.0f, 0.0f));
    }

    public void updateXPBars(float dt) {
        unschedule("updateXPBars");
        // A 25% chance to prompt a share, once.
        if (!this.shareShown && ccMacros.CCRANDOM_0_1() > 0.75f) {
            GunnarShareUtils.promptShare();
            this.shareShown = true;
        }
        // The weapon-change tutorial appears once player 1 has extra ammo.
        if ((GameState.getInstance().getTutorialsShown() & 512) == 0 && this.hasExtraAmmo) {
            GameState.getInstance().addTutorialShown(512);
            showTutorial(14);
        }
        boolean maxed = false;
        for (int i = 0; i < this.players.size(); i++) {
            XPHudElement element = (XPHudElement) this.xpHudElements.get(i);
            HeroStat stat = GameState.getInstance().getHeroStat(i);
            int maxXpForLevel = (int) (1000.0f * GunnarExtensions.calcMinScale((float) stat.lvl));
            // Solo stops at 60; coop stops only when both are at 60.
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
            CCSprite fillBar = (CCSprite) element.items.get(0);
            CCSprite previewBar = (CCSprite) element.items.get(1);
            // The fill is capped at 98%, so the bar never looks full.
            float fillPercent = MathLib.min(((float) element.currentXp) / ((float) maxXpForLevel), 0.98f);
            fillBar.setScaleX(this.uiScale * fillPercent);
            previewBar.setScaleX(MathLib.min(((float) stat.xp) / ((float) maxXpForLevel), 1.0f) * this.uiScale);
            String append = element.maxXp > 0 ? CCFormatter.format("(Extra +%d)", Integer.valueOf(element.maxXp)) : "";
            CCBitmapFontAtlas xpAmountText = (CCBitmapFontAtlas) element.items.get(3);
            // The label shows XP earned since the last snapshot; if there is none, it is blank.
            xpAmountText.setString(CCFormatter.format("+%d XP %s", Integer.valueOf(stat.xp - element.currentXp), append));
            if (stat.xp == element.currentXp) {
                xpAmountText.setString("");
            }
            element.currentXp = stat.xp;
            element.maxXp = 0;
            // The fill grows to the preview after 0.5 s.
            fillBar.runAction(CCSequence.actions(CCDelayTime.action(0.5f), CCPropertyAction.action(0.2f, "setScaleX", fillBar.getScaleX(), previewBar.getScaleX()), CCDelayTime.action(0.3f)));
        }
        // finishedXPBarAnimation then levels up.
        schedule("finishedXPBarAnimation", 2.0f);
        if (!maxed) {
            this.overlayLayer.setVisible(true);
        }
    }

    public boolean isGameOver() {
        return this.gameOver;
    }

    public void showGradeLayer() {
        // Index 17 returns to the loadout.
        GradeLayer gradeLayer = GradeLayer.create("", this, 17, this);
        gradeLayer.showTitle("Stats");
        ArrayList buttons = new ArrayList();
        buttons.add("OK");
        gradeLayer.addButtons(buttons);
        onExit();
        GameState.getInstance().getMainMenuLayer().addChild(gradeLayer, 3005);
        gradeLayer.setVertexZ(990.0f);
    }

    public void saveLayerState() {
        try {
            // Saves the players to the file restoreSavedGame reads; errors are printed.
            GameState.getInstance().jsonMapper.writeValue(new File(GameState.getSaveDirectory(), "GameLayer.json"), buildPlayerMap());
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
