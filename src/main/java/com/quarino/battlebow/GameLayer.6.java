package com.quarino.battlebow;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.math.MathUtils;
import com.quarino.battlebow.entity.AlphaSpriteBatchNode;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Entity;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.hudelements.HudNode;
import com.quarino.battlebow.labels.AnnounceLabel;
import com.quarino.battlebow.labels.QuestUpdateLabel;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import java.util.ArrayList;
import java.util.Iterator;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

/**
 * Main gameplay layer for one or two players: it owns input, enemies, projectiles, effects and the
 * HUD, and answers confirm dialogs.
 */
public class GameLayer extends CCColorLayer implements MenuConfirmProtocol
{
	/**
	 * Cached once because values() returns a new array on every call, and fireWeapon reads it on
	 * every shot.
	 */
	public static final WeaponTypes[] weaponTypes = WeaponTypes.values();
    private static final String logTag = GameLayer.class.getSimpleName();

	public static final ccColor3B crimsonColor = new ccColor3B(200, 0, 55);

	protected CCLayer overlayLayer;
    protected ArrayList snowSystems;
    protected AlphaSpriteBatchNode enemyBatch;
    protected AlphaSpriteBatchNode effectBatch;
    protected AlphaSpriteBatchNode explosionBatch;
    protected AlphaSpriteBatchNode projectileBatch;
    protected CGPoint wind;
    protected boolean paused;
    protected boolean isGameOver;
    protected CCBitmapFontAtlas countdownLabel;
    protected CGPoint lastPoint;
    protected ArrayList effects2;
    protected ArrayList players;
    
    protected ArrayList effects;
    protected ArrayList enemies;
    protected int countdown;
    protected CCLayer uiLayer;
    protected ArrayList projectiles;
    protected CCSprite backgroundSprite;
    protected boolean deathShared;
    protected GameState gameState;
    protected AlphaSpriteBatchNode aimpointBatch;
    protected String currentLevelKey;
    protected ArrayList ammoIcons;

    protected boolean isBossActive;
    protected int bossCount;
    protected int groundHeight;

    protected ArrayList actionBarFills;
    protected int comboCount;
    protected ArrayList floatingTexts;
    protected ArrayList xpHudElements;
    protected boolean gameOver;  

    protected Player player1;
    protected Player player2;
    protected ArrayList effects3;
    protected float difficultyFactor;
	protected ArrayList hudNodes;
	protected ArrayList aimpointLists;
	protected ArrayList ammoSprites;
	protected CGPoint bottomCenter;
	protected ArrayList backgroundNodes;
	protected boolean continuePending;


    public void fireWeapon(CGPoint point, int playerIndex)
    {
        Player player = (Player) players.get(playerIndex);
        if (player.getPlayerState() != 1 && player.getPlayerState() != 5)
        {
            player.gun.triggerHeld = false;
            player.setTapPosition(point);
            spawnProjectiles(point, player.playerIndex);
            player.gun.reloadTimer = 0.0F;
            player.setPlayerState(2);
            player.displayFrame("_shoot_0");
            player.animFrame = 0;
            onWeaponFired(playerIndex);
            // triggerHeld is cleared above and set again only while the player still holds the
            // touch and the gun is not chargeable, or on a gamepad; that re-arm keeps automatic
            // fire going while the finger or stick is held.
            if (player.isTouched() && (!player.gun.chargeable || player.isUsingGamepad()))
                player.gun.triggerHeld = true;
            // Counts projectiles rather than trigger pulls: a gun firing 3 projectiles adds 3.
            player.setShotsFired(player.getShotsFired() + player.gun.projectileCount);

            // Firing sound depends on the current weapon type
            switch (access$2100()[weaponTypes[player.gun.weaponType].ordinal()])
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
            // The rage sound plays in addition to the weapon sound, not instead of it.
            if (player.getRageTimer() > 0)
                MyAudioEngine.getInstance().playEffect("SoundFX/RageEffect.wav", 6);
        }
    }

    public void setAimpointsColor(ccColor3B color, int playerIndex)
    {
        Player player = (Player) players.get(playerIndex);
        // Sprites are recolored only when the color changes, so the stored aimpoint color must
        // always match what the sprites show; hideAimpoints keeps both on cream.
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
        // Unscheduled first so the announcement fires only once; quests are shown only while the
        // game is not over.
        unschedule("announceGetReady");

        ccColor3B color = GunnarExtensions.colorLime;
        addChild(AnnounceLabel.create("GET READY", "GentiumGunnarShadow30.fnt", color), 3000);
               
        if (!isGameOver )
        	showActiveQuests();
    }

    protected void playLevelSounds()
    {
        MyAudioEngine cDAudioManager = MyAudioEngine.getInstance();
        cDAudioManager.clearLoadListener();
        cDAudioManager.loadEffect("SoundFX/LevelupEffect.wav",3);
        cDAudioManager.loadEffect("SoundFX/FiendHurt2.wav",0);
    }


    public void hideAimpoints(int playerIndex)
    {
    	Player mPlayer = (Player) players.get(playerIndex);
        
    	ArrayList mTempStore = mPlayer.getAimpoints();
        for (Iterator iterator = mTempStore.iterator(); iterator.hasNext();)
        {
            CCSprite ccs = (CCSprite)iterator.next();
            ccs.setVisible(false);
            ccs.setColor(GunnarExtensions.colorCream);
        }
        
        mPlayer.setAimpointColor(GunnarExtensions.colorCream);
    }
    
    public void showQuestUpdate(Quest quest)
    {
        QuestUpdateLabel lbl;
        // Produces two lines, e.g. "name\nProgress: 3/10".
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

        // Enemy types 5 and 9 never break into gibs.
        if(enemy.enemyType == 5 || enemy.enemyType == 9)
            return;
        int n = 0;
        // Five gibs: index 0 once, index 1 twice, then two that are each 2 or 3 at random.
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
            if(enemy.enemyType == 2 && gibIndex > 1)
                gib.bounciness = 0.1F;
        }

        // Type 2 also gets an extra gib of index 4, and its index 2 and 3 gibs barely bounce.
        if(enemy.enemyType == 2)
            spawnGib(enemy, 4);
        // The enemy is not removed here; it is hidden, its maxLife zeroed and it is marked as
        // retreating.
        enemy.sprite.setOpacity(0);
        if(enemy.shadowSprite != null)
            enemy.shadowSprite.setVisible(false);
        enemy.maxLife = 0.0F;
        enemy.isRetreating = true;
        enemy.playGibSound();
    }

    public void beginNextWave(float dt)
    {
        // Unscheduled first so this runs once per wave; spawnEnemy is rescheduled at the
        // difficultyFactor interval.
        unschedule("beginNextWave");
        generateWaveSpawns();
        schedule("spawnEnemy", difficultyFactor);
        
        // The wave equal to the world's add-wave spawns the boss; any later wave ends the level.
        if (GameState.getInstance().getWave() == GameState.getInstance().getWorldAddWave())
        	spawnBoss();
        else if (GameState.getInstance().getWave() > GameState.getInstance().getWorldAddWave())
        	showLevelCompleteDialog();
        
        CGSize cgs = CCDirector.sharedDirector().winSize();
        int lvl = GameState.getInstance().getHeroStat(0).lvl;
        // In co-op the higher hero level of the two is compared.
        if (gameState.isCoop())
        	lvl = MathLib.max(lvl,gameState.getHeroStat(1).lvl);

        ccColor3B color = GunnarExtensions.colorRed;
        // Hero level above the total wave count shows lime, equal shows yellow, below shows red;
        // e.g. level 12 against 10 is lime. Only the ENEMY LEVEL label uses this color.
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
        // gameState must be assigned before any later step reads it.
        gameState = GameState.getInstance();
        gameState.setMainGameLayer(this);
        gameState.updateHeroStats();

        CGSize cgs = CCDirector.sharedDirector().winSize();
        countdown = -1;
        wind = CGPoint.zero();
        lastPoint = CGPoint.zero();
        

        // Both lists must exist before addBackground and createPlayers add to them.
        backgroundNodes = new ArrayList(2);
        players = new ArrayList(2);
        
        // The world advances before the map name is read, so the background and map key belong to
        // the new world.
        gameState.advanceWorld();
                
        currentLevelKey = GameState.getInstance().getMapName();
        refreshMapIfChanged(false);

        addBackground();
              
        createGround();

        // Scaled by device; a scale of 2 gives 160.
        comboCount = (int)(80F * gameState.getScaleForDevice());
          
        floatingTexts = new ArrayList(2);
        actionBarFills = new ArrayList(2);
    
        ammoIcons = new ArrayList(2);
        xpHudElements = new ArrayList(2);
                      
        // Per-player lists hold one entry for index 0 and one for index 1; clearAimpointList and
        // clearTrailList index into them.
        effects3 = new ArrayList(2);
        effects3.add(new ArrayList(6));
        effects3.add(new ArrayList(6));
        buildHud();

        bottomCenter = CGPoint.ccp(cgs.width / 2.0F, 0.0F);
        aimpointLists = new ArrayList(2);
        aimpointLists.add(new ArrayList(3));
        aimpointLists.add(new ArrayList(3));
        ammoSprites = new ArrayList(2);
        ammoSprites.add(new ArrayList(2));
        ammoSprites.add(new ArrayList(2));
        hudNodes = new ArrayList(2);
        hudNodes.add(HudNode.create());
        hudNodes.add(HudNode.create());
        
        createPlayers();
        applyStoredXp(); 

        enemies = new ArrayList(30);
        projectiles = new ArrayList(30);
        effects = new ArrayList(30);

        String enemyFileName = "demons";
        if (GameState.getInstance().getWorld() == 3)
        	enemyFileName = "snow_enemies";
        
        // Sprite frames must be in the cache before batches and sprites use them. World 3 uses the
        // snow sheet, others the demon sheet.
        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames((new StringBuilder(enemyFileName)).append(".plist").toString());
        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("Effects/lightning_fx.plist");
        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("Effects/explosion.plist");
        
        enemyBatch = AlphaSpriteBatchNode.createFromFileWithCapacity((new StringBuilder(enemyFileName)).append(".png").toString(), 80);
        // Draw order: background 0, shadows 1400, projectiles 1500, explosions 1600, enemies 2000,
        // aimpoints 2500, announcements 3000.
        addChild(enemyBatch, 2000);

        explosionBatch = AlphaSpriteBatchNode.createFromFileWithCapacity("Effects/explosion.png", 30);
        addChild(explosionBatch, 1600);
        
        // Projectiles use the same texture as the enemies, with room for 500 sprites.
        projectileBatch = AlphaSpriteBatchNode.createFromFileWithCapacity((new StringBuilder(enemyFileName)).append(".png").toString(), 500);
        addChild(projectileBatch, 1500);
        
        effectBatch = AlphaSpriteBatchNode.createFromFileWithCapacity("shadow.png", 80);
        addChild(effectBatch, 1400);

        
        aimpointBatch = AlphaSpriteBatchNode.createFromFileWithCapacity("aimpoint.png", 30);
        addChild(aimpointBatch, 2500);

        createAimpoints();
        updateRageRunes();
        updateAmmoUnlocks();

        effects2 = new ArrayList(6);
    
        
        generateWaveSpawns();

        schedule("spawnEnemy", difficultyFactor);
        schedule("tick", 0.01F);
        schedule("gameLogic", 1.0F);

        // Called directly so the first enemy appears without waiting one full spawn interval.
        spawnEnemy(0.1F);
        
        updateSnowVisibility();
        
        paused = true;
        deathShared = false;
        MyMusicPlayer.getInstance().playMusic(GameState.getInstance().getSongNameForWorld());
        
		if (gameState.isRestoringIngameScene())
		{
			restoreSavedGame();
			schedule("showGameRestored", 0.03F);
		}
		

		if (GameState.getInstance().getWave() == GameState.getInstance().getWorldAddWave())
			spawnBoss();
		
		// Input is enabled last, so no event arrives before players and lists exist.
		setIsTouchEnabled(true);
		setIsKeyEnabled(true);
		setIsControllerEnabled(true);
    }

	public void clearAimpointList(int playerIndex)
	{
	       ArrayList list = (ArrayList)aimpointLists.get(playerIndex);
	        CCSprite spr;
	        // The loop's update step removes the sprite fetched in its body; the list is then
	        // emptied so it holds no detached sprites.
	        for (Iterator iterator = (Iterator)list.iterator(); iterator.hasNext(); spr.removeFromParentAndCleanup(true))
	            spr = (CCSprite)iterator.next();

	        list.clear();
	}
	
	@Override
	@SuppressLint("InlinedApi")
	public boolean ccGenericMotion(MotionEvent event){
		// Hover enter, move and exit events are ignored; only other generic motion aims.
		Boolean removeHover = event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_HOVER_MOVE || event.getAction() == MotionEvent.ACTION_HOVER_EXIT;
		if(!removeHover)
		{							
        	float tapPointX = event.getX();
        	// Screen y is negated so up is positive, and y is then clamped at 0, so the aim never
        	// points below the horizontal.
        	float tapPointY = -event.getY();
        	CGPoint vector = CGPoint.ccp(tapPointX,tapPointY);
        	
            vector = CGPoint.ccp(vector.x, MathLib.max(0.0F, vector.y));
            vector = CGPoint.ccpNormalize(vector);
            vector = CGPoint.ccpMult(vector, 1f);

            MathUtils.clamp((float) (1.0 * MathLib.toDegrees(CGPoint.ccpToAngle(vector))), 5.0F, 175.0F);

            GameState.getInstance().addPlayerDeviceId(event.getDeviceId());
            // Unregistered or extra devices are clamped into the valid player range, so input from
            // a third controller drives the last player instead of indexing past the list.
            int playerIndex = MathUtils.clamp(GameState.getInstance().indexOfPlayerDeviceId(event.getDeviceId()), 0, players.size() - 1);

            Player player = (Player) players.get(playerIndex);
            
            // The unit aim vector is added to the gun position, giving a tap point one unit away
            // from the gun in the aim direction.
            CGPoint aimVector = CGPoint.ccpAdd(vector,player.getGunPosition());

            // Stick deflection outside the dead zone aims; releasing it ends the aim
            if (MathLib.abs(tapPointX) > 0.3f || MathLib.abs(tapPointY) > 0.3f) {
            	player.setTouched(true);
                player.gun.triggerHeld =  true;
                player.setTapPosition(aimVector);
                player.setUsingGamepad(true);

                if (!player.isTouched()) {
                    if (!player.gun.triggerHeld) {
                        player.gun.reloadTimer = 0f;
                    }
                    if (!player.gun.chargeable  && player.gun.reloadTimer > player.gun.reloadTime)
                        fireWeapon(aimVector, player.playerIndex);
                    else
                    	updateBowCharge();
                }
                player.setAimVector(vector);
                showAimPoints(player.playerIndex);
            } else if (player.isTouched()){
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

        GameState.getInstance().addPlayerDeviceId(event.getDeviceId());
        int playerIndex = MathUtils.clamp(GameState.getInstance().indexOfPlayerDeviceId(event.getDeviceId()), 0, players.size() - 1);
        
    	Player player = (Player)players.get(playerIndex);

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
			// A dead player's A press goes to the death handling; a living player's A press only
			// marks shoot as pressed, and ccKeyUp clears it.
			if (player.health <= 0)
    		{
    			if (gameOver)
    			{
    				// continuePending is set by createContinueLabel and cleared here, so after
    				// game over only the first A press records stats, stores state and opens the
    				// grade layer.
    				if (continuePending)
    				{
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
		// Volume keys return false so the system still changes the volume; every other key is
		// consumed.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_MUTE:
			return false;
		default:	
			break;
    	}
    	return true;
    }
	
    @Override
    public boolean ccKeyUp(int keyCode, KeyEvent event)
    {
        // Unlike ccKeyDown, the device is not registered here; the index is only clamped.
        int playerId = GameState.getInstance().indexOfPlayerDeviceId(event.getDeviceId());
        int playerIndex = MathUtils.clamp(playerId, 0, players.size() - 1);

        Player player = (Player)players.get(playerIndex);

        switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_MUTE:
			return false;
		case KeyEvent.KEYCODE_BUTTON_A:  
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

    	// A tap is processed only when the event carries at least one pointer.
    	return ev.getPointerCount() > 0 ? processTap(ev) : true;
    }
    
    @Override
    public boolean ccTouchesCancelled(MotionEvent event)
    {
        return true;
    }


    @Override
    public boolean ccTouchesEnded(MotionEvent ev)
    {

    	// On multi-touch, the action index selects the finger that lifted, not the first pointer.
    	int pointerIndex = ev.getActionIndex();
        int pointerId = ev.getPointerId(pointerIndex);
        float touchX = ev.getX(pointerIndex);
        float touchY = ev.getY(pointerIndex);
        CGPoint convertedToGLPosition = CGPoint.ccp(touchX, touchY);
        CGPoint retreatLocation = CCDirector.sharedDirector().convertToGL(convertedToGLPosition);

        Player player = player1;

        if (gameState.isCoop() && player2.tapTouch == pointerId)
        	player = player2;
        
        CGRect backgroundRect = backgroundSprite.getBoundingBox();
        // Width and height grow by half while the origin stays put, so the hit area extends only
        // to the right and upward.
        backgroundRect.size.width *= 1.5f;
        backgroundRect.size.height *= 1.5f;
        
        
        // A release while isBossActive is set pauses the game if it lands inside the background
        // bounds; the flag is cleared on every release either way.
        if (isBossActive)
        {
        	isBossActive = false;
        	 if (CGRect.containsPoint(backgroundRect, retreatLocation))
            {
        		pauseGame();
        		return true;
            }
        }
        
        	isBossActive = false;
        
        if (player.isTouched() && player.tapTouch == pointerId) {
        	
            // tapTouch is reset to -1 only in co-op, where it picks which player a pointer belongs
            // to.
            if (gameState.isCoop()) {
                if (player2.tapTouch == pointerId) {
                	player = player2;
                    
                    player2.tapTouch = -1;
                } else {
                    player1.tapTouch = -1;
                }
            }

            hideAimpoints(player.playerIndex);

            player.setTapPosition(retreatLocation);
            player.setTouched(false);

            convertedToGLPosition = CCDirector.sharedDirector().convertToGL(convertedToGLPosition);

            CGPoint touchOffset = CGPoint.ccpSub(convertedToGLPosition, player.getTapBeganPosition());

            float elapsedTime = (SystemClock.uptimeMillis() - player.touchBeganTimestamp) * 0.001F;

            float distance = CGPoint.ccpLength(touchOffset);
            float speed = distance / elapsedTime;

            // A short, fast swipe triggers a melee attack in its direction
            if (speed > (300.0f / GameState.getInstance().getiPadScaleFactor()) && distance > (10f / GameState.getInstance().getiPadScaleFactor()) && elapsedTime < 0.2) {
                int direction = 0;
                // Direction codes: a mostly horizontal swipe gives 1 to the right and 3 to the
                // left; a mostly vertical swipe gives 2 downward (negative GL y) and stays 0
                // upward.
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
        // Read by the A button in ccKeyDown once the player is dead and the game is over.
        continuePending = true;
        CGSize cgs = CCDirector.sharedDirector().winSize();
        
        CCBitmapFontAtlas lbl = CCBitmapFontAtlas.bitmapFontAtlas("(Press A to continue)", "GentiumGunnarShadow30.fnt");
        lbl.setPosition(CGPoint.ccp(cgs.width / 2.0F, cgs.height * 0.05F));
        lbl.setColor(ccColor3B.ccc3(200, 200, 200));
        lbl.setScale(0.6F * GameState.getInstance().getScaleForDevice());
        uiLayer.addChild(lbl, 5, 11);
        lbl.setVertexZ(905F);

    }

    protected void addBackground()
    {
        CGSize cgs = CCDirector.sharedDirector().winSize();
        CCNode BackgroundNode = createBackground();
        float scale;
        if (GameState.getInstance().getTargetPlatform()!=3){
            scale = GameState.getInstance().getDeviceScale() * .5f;
            BackgroundNode.setScale(scale);        
        }
        else
        {
            BackgroundNode.setScale(GameState.getInstance().getDeviceScale() * .5f);
            // Screens narrower than 0.625 width to height, e.g. 1080x1920 at 0.5625, stretch Y to
            // height/480*0.5: 1920/480*0.5 = 2.0.
            if (cgs.width / cgs.height < 0.625 ){
            	BackgroundNode.setScaleY(cgs.height / 480F * 0.5f );
            }
        }
        // Anchored top-center at the top edge, so any excess height is cut off at the bottom.
        BackgroundNode.setAnchorPoint(CGPoint.ccp(0.5F, 1.0F));
        BackgroundNode.setPosition(CGPoint.ccp(cgs.width / 2.0F, cgs.height));
        this.addChild(BackgroundNode, 0, 3);
        backgroundNodes.add(BackgroundNode);
    }
	public void clearTrailList(int playerIndex){
    	ArrayList spriteList = (ArrayList)ammoSprites.get(playerIndex);
	       
	        for (Iterator iterator = (Iterator)spriteList.iterator(); iterator.hasNext();)
	        {
	            ((CCSprite)iterator.next()).removeFromParentAndCleanup(true);
	        }

	        spriteList.clear();
	}
	   public void doFadeUpdateMap(Object data)
	    {
	        ArrayList buttonList = new ArrayList();
	        buttonList.add("Retreat");
	        ConfirmLayer confirmLayer = ConfirmLayer.create( CCFormatter.format("\"They are too many!\n RETREAT...\""), this, 2, this);
	        confirmLayer.addButtons(buttonList);
	        // onExit runs before the round is reset; the confirm layer goes on the main menu
	        // layer, which must exist.
	        onExit();
	        GameState.getInstance().getMainMenuLayer().addChild(confirmLayer, 3005);
	        confirmLayer.setVertexZ(990F);
	        resetRound();
	    }
	protected CCNode createBackground()
    {
        CCNode backgroundNode;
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
            // The head sprite loops three frames at 0.5 s each, a 1.5 s cycle.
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

}
