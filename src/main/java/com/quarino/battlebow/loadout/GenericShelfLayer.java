/*
 * Builds and runs a vertically scrolling shop shelf menu. Construction shows an "Opening"
 * placeholder, then schedules initShelfs once after 0.1 s and tick every 0.01 s. initShelfs
 * creates the shared label and sprite lists, builds either filtered equippable-item shelves or,
 * when the item-type filter is 6, two fixed sapphire-priced packs, and starts a short settling
 * scroll. Single-finger drags move the layer; tick supplies momentum, damping, clamping and the
 * pull toward a selected item. A near-stationary tap on a Buy button calls purchaseItem and a tap
 * on a shelf calls showCompareItems. Dialogs opened here report back through onConfirm, which
 * reads pendingItem and the numeric origin code given when the dialog was created.
 */
package com.quarino.battlebow.loadout;

import android.view.MotionEvent;

import com.badlogic.gdx.math.MathUtils;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.items.InventoryItem;
import com.quarino.battlebow.items.ItemDescription;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.loadout.coins.CoinsItem;
import com.quarino.battlebow.loadout.coins.CoinsSubView;
import com.quarino.battlebow.menu.CompareItemsLayer;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.cocos2d.config.ccMacros;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.menus.CCMenuManager;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.javolution.MathLib;

/**
 * Acts as the confirm delegate for the purchase dialogs it opens and listens to GameState property
 * changes so shelves rebuild after sapphires are spent.
 */
public class GenericShelfLayer extends CCMenu implements MenuConfirmProtocol, PropertyChangeListener
{
  /**
   * Log tag for the CCLOG calls; it is taken from CCMenu, so entries appear under that class's
   * simple name.
   */
  private static final String TAG = CCMenu.class.getSimpleName();
  
  CCSprite anchorSprite;
  protected CGRect bounds;
  protected ArrayList labels;
  protected ArrayList priceLabels;
  protected ArrayList buyLabels;
  protected ArrayList currencyIcons;
  protected ArrayList shelfSprites;
  protected ArrayList coinItems;
  /**
   * Scroll speed in points per second: cameraPhysics multiplies it by dt, updateVelocity damps it
   * each tick, and clampPosition zeroes its y part at either scroll limit.
   */
  CGPoint velocity;
  CGPoint lastTouch;
  CGPoint touchStart;
  /**
   * A non-zero y is an active pull target for the layer's y position; zero means no target. A
   * target of exactly y 0 therefore cannot be expressed.
   */
  CGPoint goalPosition;
  /**
   * Layer position from the previous tick, written by updateVelocity; while touching, the drag
   * velocity is derived from the difference to it.
   */
  CGPoint lastPosition;
  boolean touching;
  float touchDownTime;
  
  /**
   * The item awaiting a purchase answer: an EquippableItem for origin-1 dialogs or a CoinsItem for
   * origin-4 dialogs. onConfirm reads it only for origin 1 and finds coin packs by the dialog tag
   * instead.
   */
  Object pendingItem;
  
  public GenericShelfLayer()
  {
    setup();
  }
  
  /**
   * Runs from the constructor. The shelf lists stay null until the deferred initShelfs runs, so
   * clearShelves and buildItemShelves must not be called before then.
   */
  protected void setup()
  {
    setIsTouchEnabled(true);
    
    // Registers with the shared menu manager so this menu receives touch dispatch; onEnter and
    // onExit later add and remove it again as the layer enters and leaves the stage.
    CCMenuManager.sharedManager().addMenu(this);
    
    velocity = CGPoint.ccp(0.0F, 0.0F);
    lastTouch = CGPoint.ccp(0.0F, 0.0F);
    touchStart = CGPoint.ccp(0.0F, 0.0F);
    goalPosition = CGPoint.ccp(0.0F, 0.0F);
    
    resetLayout();
    
    addOpeningLabel();
    
    // initShelfs is deferred by 0.1 s and unschedules itself, so the build happens once; tick
    // keeps running every 0.01 s for scrolling.
    schedule("initShelfs", 0.1F);
    schedule("tick", 0.01F);
    
    createSelectionFrame();
  }
  
  /**
   * aValue is the tapped button's tag, which is an index into coinItems in pack mode or an item id
   * in item mode. If the balance is too small, a NO/YES dialog with origin 2 offers more currency.
   * Otherwise a default-button dialog with origin 1 (item) or 4 (pack) asks for confirmation and
   * stores the item in pendingItem.
   */
  public void purchaseItem(int aValue)
  {
    // Filter type 6 is the coin-pack shelf built by buildCoinShelves, where button tags equal
    // CoinsItem.index and therefore the list position.
    if (GameState.sharedState().getShopFilterItemType() == 6)
    {
      CoinsItem coinItem = (CoinsItem)coinItems.get(aValue);
      
      boolean showNotEnough;
      String currencyName = "Gold";
      // Sapphire prices are checked against jewels and gold prices against coins. The test is
      // strictly greater, so a price equal to the balance is affordable: a price of 11 with 11
      // jewels goes to the buy dialog, and with 10 jewels it goes to the "Not enough" dialog.
      if (coinItem.currencyType == CoinsSubView.sapphireItemType)
      {
        currencyName = "Sapphires";
        if (coinItem.price > GameState.sharedState().getJewels()) {
          showNotEnough = true;
        } else
          showNotEnough = false;
      }
      else
      {
        if (coinItem.price > GameState.sharedState().getCoins()) {
          showNotEnough = true;
        } else {
          showNotEnough = false;
        }
        
      }
      
      // The button order is NO then YES, so onConfirm treats answer 1 as accepting the offer to
      // get more currency.
      if (showNotEnough)
      {
        ArrayList buttons = new ArrayList();
        buttons.add("NO");
        buttons.add("YES");
        
        ConfirmLayer newLayer = ConfirmLayer.create(NSString.formatString("Not enough %s.\n Get more %s?", new Object[] { currencyName, currencyName }), GameState.sharedState().mainLoadoutLayer, 2, this);
        newLayer.addButtons(buttons);
        
        // The main loadout layer is taken off stage while the dialog is shown; onConfirm calls
        // onEnter on it as its first step to restore it.
        GameState.sharedState().mainLoadoutLayer.onExit();
        GameState.sharedState().getMainMenuLayer().addChild(newLayer, 3005);
      }
      else {
        ConfirmLayer newLayer = ConfirmLayer.create(NSString.formatString("Really buy %s\nfor %.0f %s?", new Object[] { coinItem.title, Float.valueOf(coinItem.price), currencyName }), GameState.sharedState().mainLoadoutLayer, 4, this);
        newLayer.showDefaultButtons();
        // The pack index travels with the dialog and comes back as kConfirmEventTag, which
        // onConfirm uses to look the pack up in coinItems.
        newLayer.tagValue = coinItem.index;
        GameState.sharedState().mainLoadoutLayer.onExit();
        GameState.sharedState().getMainMenuLayer().addChild(newLayer, 3005);
        pendingItem = coinItem;
      }
    } else {
      // Item mode: aValue is an item id and must resolve through findItemById, because eq is
      // dereferenced without a null check. currencyType 1 means sapphires; any other value is paid
      // in gold.
      EquippableItem eq = GameState.sharedState().getItemData().findItemById(aValue);
      
      boolean showNotEnough;
      String currencyName = "Gold";
      if (eq.currencyType == 1)
      {
        currencyName = "Sapphires";
        if (eq.price > GameState.sharedState().getJewels()) {
          showNotEnough = true;
        } else
          showNotEnough = false;
      }
      else
      {
        if (eq.price > GameState.sharedState().getCoins()) {
          showNotEnough = true;
        } else {
          showNotEnough = false;
        }
        
      }
      
      if (showNotEnough)
      {
        ArrayList buttons = new ArrayList();
        buttons.add("NO");
        buttons.add("YES");
        
        ConfirmLayer newLayer = ConfirmLayer.create(NSString.formatString("Not enough %s.\n Get more %s?", new Object[] { currencyName, currencyName }), GameState.sharedState().mainLoadoutLayer, 2, this);
        newLayer.addButtons(buttons);
        
        GameState.sharedState().mainLoadoutLayer.onExit();
        GameState.sharedState().getMainMenuLayer().addChild(newLayer, 3005);
      }
      else
      {
        ConfirmLayer newLayer = ConfirmLayer.create(NSString.formatString("Really buy %s\nfor %.0f %s?", new Object[] { eq.itemName, Float.valueOf(eq.price), currencyName }), GameState.sharedState().mainLoadoutLayer, 1, this);
        newLayer.showDefaultButtons();
        GameState.sharedState().mainLoadoutLayer.onExit();
        GameState.sharedState().getMainMenuLayer().addChild(newLayer, 3005);
        pendingItem = eq;
      }
    }
  }
  
  /**
   * Chooses the hero to judge against: the shop's hero filter, or, when it is 0 or negative, the
   * hero GameState resolves for the item. It then shows the arrow only when the item is better for
   * that hero.
   */
  public void refreshEquipState(InventoryItem aItem, EquippableItem aEquip)
  {
    int targetHero = GameState.sharedState().getShopFilterCharacterType();
    if (targetHero <= 0) {
      targetHero = GameState.sharedState().resolveHeroFor(aEquip);
    }
    
    if (GameState.sharedState().isBetterForHero(aEquip, targetHero)) {
      aItem.showArrow();
    } else {
      aItem.hideArrow();
    }
  }
  
  /**
   * Handles the answer from every dialog this layer creates. "kConfirmEventIndex" carries the
   * origin code passed to ConfirmLayer.create (1 item buy, 2 not enough currency, 4 pack buy), and
   * answer 1 is treated as yes.
   */
  @Override
  public void onConfirm(Map userData)
  {
    // Undoes the onExit done when the dialog opened; it runs first so the loadout layer is back on
    // stage for every answer, including the early return below.
    GameState.sharedState().mainLoadoutLayer.onEnter();
    
    int answer = ((Integer)userData.get("kConfirmEventAnswer")).intValue();
    int origin = ((Integer)userData.get("kConfirmEventIndex")).intValue();
    
    if (origin == 1)
    {
      if (answer == 1)
      {
        // Sapphire-priced items go through startCurrencyPurchase with kind 1. Gold items are paid
        // on the spot with spendCoins and then offered for equipping.
        if (((EquippableItem)pendingItem).currencyType == 1)
        {
          GameState.sharedState().startCurrencyPurchase((int)((EquippableItem)pendingItem).price, 1, (EquippableItem)pendingItem);
        }
        else
        {
          GameState.sharedState().spendCoins(((EquippableItem)pendingItem).price);
          EquippableItem eq = (EquippableItem)pendingItem;
          GameState.sharedState().promptEquip(eq);
        }
        
      }
      
    }
    else if (origin == 2)
    {
      // Accepting the not-enough offer switches the loadout to the coins subview.
      if (answer == 1)
      {
        GameState.sharedState().mainLoadoutLayer.showSubview(LoadoutLayer.menuButtonTags.kTagMenuButtonCoins.ordinal());
        // Returns before refreshCurrencyShelves, because nothing was spent on this path.
        return;
      }
    } else if (origin == 4)
    {
      if (answer == 1)
      {
        int tag = ((Integer)userData.get("kConfirmEventTag")).intValue();
        CoinsItem item = (CoinsItem)coinItems.get(tag);
        // The jewel balance is checked again at confirmation time, with the same
        // price-equals-balance-is-enough rule as purchaseItem. If the check fails, nothing is
        // bought.
        if (GameState.sharedState().getJewels() >= item.price) {
          GameState.sharedState().startCurrencyPurchase((int)item.price, 2, item);
        }
      }
    }
    
    // Reached for origins 1 and 4 and for a "no" on origin 2, so the coin and jewel counters
    // reflect any spending.
    refreshCurrencyShelves();
  }
  
  /**
   * The alternate activation opens the comparison view for the selected item instead of buying it;
   * the tag is an item id in item mode. The menu returns to waiting even when nothing was
   * selected.
   */
  @Override
  protected void activateAlternateSelectedItem()
  {
    ccMacros.CCLOGINFO(TAG, "activateAlternateSelectedItem");
    
    if (selectedItem != null)
    {
      selectedItem.unselected();
      selectedItem.activate();
      
      showCompareItems(selectedItem.getTag());
    }
    
    state = CCMenu.MenuState.kMenuStateWaiting;
  }
  
  /**
   * Normal activation of a selected Buy button starts the purchase flow with the button's tag,
   * using the same path as a tap in ccTouchesEnded.
   */
  @Override
  protected void activateSelectedItem()
  {
    ccMacros.CCLOGINFO(TAG, "activateSelectedItem");
    
    if (selectedItem != null)
    {
      selectedItem.unselected();
      selectedItem.activate();
      
      purchaseItem(selectedItem.getTag());
      
      ccMacros.CCLOGINFO(TAG, "activateSelectedItem - activated!");
    }
    
    state = CCMenu.MenuState.kMenuStateWaiting;
  }
  
  /**
   * Empty here; setup and clearShelves call it before the labels are added and the shelves are
   * built.
   */
  public void resetLayout() {}
  
  /**
   * Ignored in pack mode. It compares the tapped item with the item the filtered hero currently
   * wears in the same slot and opens a CompareItemsLayer only when the item is available to that
   * hero and the worn item resolves.
   */
  public void showCompareItems(int aTag)
  {
    if (GameState.sharedState().getShopFilterItemType() != 6)
    {
      int heroType = GameState.sharedState().getShopFilterCharacterType();
      EquippableItem aEquip = GameState.sharedState().getItemData().findItemById(aTag);
      // The false argument asks isAvailableForHero for availability without the level flag that
      // buildItemShelves passes from the shop filter.
      if ((aEquip != null) && (aEquip.isAvailableForHero(heroType, false)))
      {
        // heroDoll maps an item type to the id of the item equipped in that slot, and that id
        // becomes the base side of the comparison.
        int itemId = ((Integer)GameState.sharedState().getHeroStatByType(heroType).heroDoll.get(aEquip.itemType)).intValue();
        EquippableItem base = GameState.sharedState().getItemData().findItemById(itemId);
        if (base != null)
        {
          GameState.sharedState().mainLoadoutLayer.onExit();
          
          CompareItemsLayer newLayer = CompareItemsLayer.create(base, aEquip, this, 0, this);
          GameState.sharedState().getMainMenuLayer().addChild(newLayer, 3005);
        }
        
      }
      
    }
  }
  
  /**
   * Adds a placeholder with tag 13 that initShelfs removes once the real shelves are built.
   */
  public void addOpeningLabel()
  {
    CCLabelBMFont openingLabel = CCLabelBMFont.create("Opening", "GentiumGunnarShadow30.fnt");
    openingLabel.setScale(0.75F * GameState.sharedState().getScaleForDevice());
    openingLabel.setAnchorPoint(CGPoint.ccp(0.5F, 1.0F));
    
    // The label hangs by its top centre 50 scaled units below the anchor sprite's bottom edge. For
    // example, with the anchor at y 600, height 100, scaleY 1 and device scale 1, the label's top
    // sits at 450. Without an anchor sprite it keeps its default position.
    if (anchorSprite != null) {
      openingLabel.setPosition(CGPoint.ccp(anchorSprite.getPosition().x, anchorSprite.getPosition().y - anchorSprite.getContentSize().height * anchorSprite.getScaleY() - 50.0F * GameState.sharedState().getScaleForDevice()));
    }
    addChild(openingLabel, 3, 13);
  }
  
  /**
   * Called from tick only while no finger is down. It integrates velocity into position, then, if
   * a goal is set, replaces velocity with a spring toward it that takes effect on the next tick.
   */
  public void cameraPhysics(float dt)
  {
    // Caps each axis at 4000 points per second before moving, so at a 0.01 s tick the layer moves
    // at most 40 points per axis.
    velocity = CGPoint.ccpClamp(velocity, CGPoint.ccp(-4000.0F, -4000.0F), CGPoint.ccp(4000.0F, 4000.0F));
    
    setPosition(CGPoint.ccpAdd(getPosition(), CGPoint.ccpMult(velocity, dt)));
    
    // Pull the layer towards the goal position of the selected item
    if (goalPosition.y != 0.0F)
    {
      // The spring speed is four times the remaining distance. For example, with the goal at y 300
      // and the layer at 200, velocity becomes 400 and the layer moves 4 points on a 0.01 s tick.
      velocity = CGPoint.ccp(0.0F, goalPosition.y - getPosition().y);
      velocity.y *= 4.0F;
      if (MathLib.abs(velocity.y) > 100.0F) {
        velocity.y = MathUtils.clamp(velocity.y, -4000.0F, 4000.0F);
      } else {
        // Once the distance falls below 25 points (speed 100 or less), the goal is cleared. The
        // small velocity already set still applies and then decays through updateVelocity.
        goalPosition = CGPoint.zero();
      }
    }
  }
  
  /**
   * Claims only single-pointer touches outside the strip of height bottomBarHeight at the top of
   * the screen; in GL coordinates y grows upward. It records the start and last points that the
   * move and end handlers use.
   */
  @Override
  public boolean ccTouchesBegan(MotionEvent event)
  {
    boolean processed = false;
    
    CGSize s = CCDirector.sharedDirector().winSize();
    CGPoint touchPoint = CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getX(), event.getY()));
    
    // Multi-finger touches and touches in that top strip are not claimed.
    if ((touchPoint.y < s.height - GameState.sharedState().mainLoadoutLayer.bottomBarHeight) && (event.getPointerCount() == 1))
    {
      touching = true;
      touchStart = touchPoint;
      touchDownTime = event.getDownTime();
      lastTouch = touchPoint;
      
      processed = true;
    }
    
    return processed;
  }
  
  /**
   * Any release ends dragging. A release within 20 / iPadScaleFactor points of the start (10
   * points when the factor is 2) outside the top strip counts as a tap. Buy buttons are hit-tested
   * before shelves, because each button lies inside its shelf.
   */
  @Override
  public boolean ccTouchesEnded(MotionEvent event)
  {
    boolean processed = false;
    
    touching = false;
    CGSize s = CCDirector.sharedDirector().winSize();
    CGPoint touchPoint = CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getX(), event.getY()));
    
    // A touch that barely moved counts as a tap on a button or a shelf
    if ((CGPoint.ccpLength(CGPoint.ccpSub(touchPoint, touchStart)) < 20.0F / GameState.sharedState().getiPadScaleFactor()) && (touchPoint.y < s.height - GameState.sharedState().mainLoadoutLayer.bottomBarHeight))
    {
      // Each hit rectangle keeps the node's bounding-box size scaled by the device factor, and its
      // origin is moved to the world position of the node's local (0,0). Hidden items are skipped,
      // and the first hit ends the search.
      if (menuItems != null) {
        for (Object entry : menuItems)
        {
          CCMenuItem item = (CCMenuItem)entry;
          CGRect originRect = item.getBoundingBox();
          originRect.size.width *= GameState.sharedState().getScaleForDevice();
          originRect.size.height *= GameState.sharedState().getScaleForDevice();
          originRect.origin = item.convertToWorldSpace(0.0F, 0.0F);
          
          if ((CGRect.containsPoint(originRect, touchPoint)) && (item.getVisible()))
          {
            purchaseItem(item.getTag());
            
            return true;
          }
        }
      }
      
      // Shelf rectangles scale by getDeviceScale rather than getScaleForDevice. A shelf hit opens
      // the comparison for the item id stored as the shelf's tag.
      if (shelfSprites != null) {
        for (Object entry : shelfSprites)
        {
          CCSprite item = (CCSprite)entry;
          CGRect originRect = item.getBoundingBox();
          originRect.size.width *= GameState.sharedState().getDeviceScale();
          originRect.size.height *= GameState.sharedState().getDeviceScale();
          originRect.origin = item.convertToWorldSpace(0.0F, 0.0F);
          
          if ((CGRect.containsPoint(originRect, touchPoint)) && (item.getVisible()))
          {
            showCompareItems(item.getTag());
            
            return true;
          }
        }
      }
    }
    
    // Still false here, so a tap that hits nothing and a drag release are both reported as not
    // processed.
    return processed;
  }
  
  /**
   * Moves the layer by the finger's movement since the last event. The touch is consumed even when
   * no drag is active, and multi-finger events are consumed without moving.
   */
  @Override
  public boolean ccTouchesMoved(MotionEvent event)
  {
    if (!touching) {
      return true;
    }
    
    switch (event.getPointerCount())
    {
    case 1: 
      CGPoint touchPoint = CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getX(), event.getY()));
      
      CGPoint delta = CGPoint.ccpSub(touchPoint, lastTouch);
      
      lastTouch = touchPoint;
      
      // The full 2D delta is applied, but clampPosition then forces x back to 0 and keeps y within
      // the scroll limits, so dragging only scrolls vertically.
      setPosition(CGPoint.ccpAdd(getPosition(), delta));
      clampPosition();
      
      break;
    }
    
    return true;
  }
  
  /**
   * Clamps the layer, lifts it by 10% of the screen height, and starts it moving down at 1500
   * points per second so tick animates it back.
   */
  public void scrollToBottom()
  {
    CGSize size = CCDirector.sharedDirector().winSize();
    clampPosition();
    float posX = getPosition().x;
    float posY = getPosition().y;
    
    setPosition(CGPoint.ccp(posX, posY + size.height * 0.1F));
    
    // With 0.01 s ticks and 0.87 decay per tick, this velocity carries the layer about 15 / 0.13 ≈
    // 115 points before stopping, unless clampPosition stops it earlier at y 0.
    velocity = CGPoint.make(0.0F, -1500.0F);
  }
  
  /**
   * Rebuilds the shelves for the current filters. The label and sprite lists must already exist
   * from initShelfs. coinItems is not cleared and is reused by the pack shelves.
   */
  public void clearShelves()
  {
    // Removes every child, including the shelves and any selection frame attached to a button, so
    // the lists below hold only detached nodes until they are emptied.
    removeAllChildren(true);
    
    resetLayout();
    
    labels.clear();
    priceLabels.clear();
    buyLabels.clear();
    menuItems.clear();
    currencyIcons.clear();
    shelfSprites.clear();
    
    deselectMenuItem();
    
    // Dispatches to buildCoinShelves in pack mode, so one call covers both shelf kinds.
    buildItemShelves();
  }
  
  /**
   * Creates the fixed pack list with two entries. Each entry's index equals its list position,
   * which is the key used by button tags, purchaseItem and onConfirm.
   */
  public void createCoinPacks()
  {
    coinItems = new ArrayList(20);
    
    for (int i = 0; i < 2; i++)
    {
      CoinsItem item = CoinsItem.create();
      item.index = i;
      item.category = "CoinPacks";
      item.purchased = false;
      // The shared defaults are gold currency and price text "Sapphires"; both cases below
      // overwrite the currency to sapphires and set the price and text.
      item.currencyType = CoinsSubView.coinItemType;
      item.priceText = "Sapphires";
      item.amount = 0;
      item.highlighted = false;
      switch (i)
      {
      case 0: 
        item.imageName = "Loadout/boosterchest_closed.png";
        item.title = "Booster Pack\nRandom Items:\n1 Legendary, 1 Epic, 1 Surprise\n(worth up to 6,000 G)";
        item.currencyType = CoinsSubView.sapphireItemType;
        item.price = 11.0F;
        item.priceText = "11";
        break;
      
      case 1: 
        item.imageName = "CharacterSubview/rune_arcane.png";
        item.title = "Rune of the Arcane\n200% XP Bonus\nfor 24 hours";
        item.currencyType = CoinsSubView.sapphireItemType;
        item.price = 5.0F;
        item.priceText = "5";
        item.displayName = "Rune of the Arcane";
      }
      // What provideContentForCurrency reads: the pack type (0 booster, 1 rune) and its icon.
      item.type = i;
      item.iconFile = item.imageName;
      
      coinItems.add(item);
    }
  }
  
  /**
   * Lays out one shelf per coin pack from the top down, in the same layout as buildItemShelves. It
   * adds each Buy button to menuItems, tagged with the pack index, and sets bounds to the
   * scrollable height.
   */
  public void buildCoinShelves()
  {
    CGSize size = CCDirector.sharedDirector().winSize();
    
    GameState gameState = GameState.sharedState();
    
    // Only spacing.y is used here: a 4-unit gap between shelves.
    CGPoint spacing = CGPoint.ccp(28.0F, 4.0F);
    spacing.x *= gameState.getDeviceScale();
    
    CGPoint padding = CGPoint.ccp(40.0F, 30.0F);
    // Horizontal padding shrinks with the scale factor, while the vertical padding stays 30.
    padding.x /= GameState.sharedState().getScaleFactor();
    
    bounds = CGRect.make(0.0F, 0.0F, size.width, size.height * 2.0F);
    
    CCSprite shelfSprite = null;
    
    int ypos = 0;
    int itemCount = 0;
    float shelfHeight = 0.0F;
    
    // The first shelf's top starts 160 device-scaled points below the screen top, and ypos grows
    // downward from there; the int cast truncates at each step.
    ypos = (int)(gameState.getDeviceScale() * 160.0F);
    
    bounds = CGRect.make(0.0F, 0.0F, size.width, size.height * 2.0F);
    for (Iterator iterator = coinItems.iterator(); iterator.hasNext();)
    {
      CoinsItem item = (CoinsItem)iterator.next();
      
      CCLabelBMFont label = CCLabelBMFont.create(item.title, "GentiumGunnar30.fnt");
      label.setScale(0.8F);
      
      shelfSprite = CCSprite.sprite("Shop/ShelfBackground.png");
      shelfSprite.setScale(0.75F * gameState.getDeviceScale());
      shelfSprite.setPosition(CGPoint.ccp(size.width * 0.5F, size.height - ypos));
      shelfSprite.setAnchorPoint(CGPoint.ccp(0.5F, 1.0F));
      addChild(shelfSprite, 4);
      
      // Each shelf advances ypos by its scaled height plus 4. For example, a content height of 200
      // at scale 0.75 adds 154, so two shelves move ypos 160 → 314 → 468.
      shelfHeight = shelfSprite.contentSize().height * shelfSprite.scaleY() + spacing.y;
      ypos = (int)(ypos + shelfHeight);
      
      CCSprite bow = CCSprite.sprite("Shop/ShelfItemSpace.png");
      bow.setScale(1.26F);
      bow.setPosition(CGPoint.ccp(padding.x, shelfSprite.contentSize().height / 2.0F));
      bow.setAnchorPoint(CGPoint.ccp(0.0F, 0.5F));
      // The slot sprite is invisible in pack mode and serves only as the frame that centres the
      // pack image.
      bow.setOpacity(0);
      shelfSprite.addChild(bow, 0);
      
      CCSprite coin = CCSprite.sprite(item.imageName);
      coin.setPosition(CGPoint.ccp(bow.contentSize().width / 2.0F, bow.contentSize().height / 2.0F));
      coin.setAnchorPoint(CGPoint.ccp(0.5F, 0.5F));
      coin.setScale(0.8F);
      bow.addChild(coin, 0);
      
      // The first pack's image is drawn at 0.8 × 0.6 = 0.48 scale. The titles of both packs are
      // reduced to 0.8 × 0.63 = 0.504.
      if (itemCount == 0)
      {
        coin.setScale(coin.getScale() * 0.6F);
        label.setScale(label.getScale() * 0.63F);
      }
      else if (itemCount == 1)
      {
        label.setScale(label.getScale() * 0.63F);
      }
      
      // With a (0,0) anchor, this y puts the label's top edge padding.y below the shelf's top. The
      // label starts two horizontal paddings to the right of the slot width.
      label.setPosition(CGPoint.ccp(bow.contentSize().width + padding.x * 2.0F, shelfSprite.contentSize().height - 1.0F * padding.y - label.contentSize().height * label.scaleY()));
      label.setAnchorPoint(CGPoint.ccp(0.0F, 0.0F));
      label.setColor(GunnarExtensions.colorBlack);
      labels.add(label);
      shelfSprite.addChild(label, 0);
      
      // Every pack shelf shows the sapphire icon, whatever the pack's currencyType.
      CCSprite currencyIcon = CCSprite.sprite(NSString.formatString("Shop/sapphire.png"));
      currencyIcon.setPosition(CGPoint.ccp(shelfSprite.contentSize().width - padding.x, shelfSprite.contentSize().height - padding.y));
      currencyIcon.setAnchorPoint(CGPoint.ccp(1.0F, 1.0F));
      currencyIcons.add(currencyIcon);
      shelfSprite.addChild(currencyIcon, 0);
      currencyIcon.setScale(1.0F);
      
      CCLabelBMFont priceLabel = CCLabelBMFont.create(NSString.formatString("%.0f", new Object[] { Float.valueOf(item.price) }), "GentiumGunnar19.fnt");
      priceLabel.setPosition(CGPoint.ccp(shelfSprite.contentSize().width - 6.0F - currencyIcon.contentSize().width * currencyIcon.scaleX() - padding.x, currencyIcon.getPosition().y));
      priceLabel.setAnchorPoint(CGPoint.ccp(1.0F, 1.0F));
      priceLabel.setScale(2.0F / GameState.sharedState().getDeviceScale());
      priceLabel.setColor(GunnarExtensions.colorBlack);
      priceLabels.add(priceLabel);
      shelfSprite.addChild(priceLabel, 0);
      
      CCSprite buttonSprite = CCSprite.sprite("Shop/short_button.png");
      
      CCSprite buttonSelected = CCSprite.sprite("Shop/short_button.png");
      buttonSelected.setColor(GunnarExtensions.colorCyan);
      CCMenuItemSprite buyButton = CCMenuItemSprite.item(buttonSprite, buttonSelected);
      buyButton.setScale(1.0F);
      buyButton.setPosition(CGPoint.ccp(shelfSprite.contentSize().width - padding.x, padding.y + buyButton.contentSize().height * buyButton.scaleY() / 2.0F));
      buyButton.setAnchorPoint(CGPoint.ccp(1.0F, 0.5F));
      // The tag is the pack's list index, which purchaseItem uses to fetch the pack from
      // coinItems.
      buyButton.setTag(item.index);
      menuItems.add(buyButton);
      shelfSprite.addChild(buyButton, 0);
      
      CCLabelBMFont buyLabel = CCLabelBMFont.create(NSString.formatString("Buy"), "GentiumGunnar20.fnt");
      buyLabel.setScale(1.0F);
      buyLabel.setPosition(CGPoint.ccp(buyButton.contentSize().width / 2.0F, buyButton.contentSize().height / 2.0F));
      buyLabel.setAnchorPoint(CGPoint.ccp(0.5F, 0.5F));
      buyLabel.setColor(GunnarExtensions.colorBlack);
      buyLabels.add(buyLabel);
      buyButton.addChild(buyLabel, 1);
      
      itemCount++;
    }
    
    // Bounds are the final ypos plus one more shelf height. For the two-shelf example above, 468 +
    // 154 = 622. clampPosition uses this value as the scroll limit.
    bounds.size.height = (shelfHeight + ypos);
  }
  
  /**
   * In item mode it walks the item catalogue and skips anything the filters reject. Each remaining
   * item gets a shelf tagged with its id, holding its icon, description, price and a Buy button
   * also tagged with the id.
   */
  public void buildItemShelves()
  {
    CGSize size = CCDirector.sharedDirector().winSize();
    
    GameState gameState = GameState.sharedState();
    
    CGPoint spacing = CGPoint.ccp(28.0F, 4.0F);
    spacing.x *= GameState.sharedState().getScaleForDevice();
    
    CGPoint padding = CGPoint.make(40.0F, 30.0F);
    padding.x /= GameState.sharedState().getScaleFactor();
    
    bounds = CGRect.make(0.0F, 0.0F, size.width, size.height * 2.0F);
    
    CCSprite shelfSprite = null;
    
    int ypos = 0;
    int itemCount = 0;
    float shelfHeight = 0.0F;
    
    // A filter type of 6 means the pack shelf, built by buildCoinShelves instead.
    if (gameState.getShopFilterItemType() != 6)
    {
      ypos = (int)(GameState.sharedState().getScaleForDevice() * 160.0F);
      
      // An item passes the first filter only if its type matches the type filter (-1 and 5 accept
      // every type), it is available to the filtered hero when one is set, and its required level
      // is at or below the show cap.
      for (EquippableItem item : (ArrayList<EquippableItem>)GameState.sharedState().getItemData().items)
      {
        // Skip items that do not match the current shop filters
        if (((item.itemType != gameState.getShopFilterItemType()) && (gameState.getShopFilterItemType() != -1) && (gameState.getShopFilterItemType() != 5)) || ((gameState.getShopFilterCharacterType() != 0) && (!item.isAvailableForHero(gameState.getShopFilterCharacterType(), GameState.sharedState().getShopFilterLevelActive()))) || (item.requiredLevel > GameState.sharedState().getMaxLevelToShow()))
        {
          continue;
        }

        // Only when no hero is filtered: with the level filter active, items no hero can use are
        // skipped. isUsableByAnyHero also drives the red level text below, and it stays false when
        // a hero is filtered.
        boolean isUsableByAnyHero = false;
        if (gameState.getShopFilterCharacterType() == 0)
        {
          isUsableByAnyHero = item.isUsableByAnyHero();
          
          if (GameState.sharedState().getShopFilterLevelActive()) {
            if (!isUsableByAnyHero) {
              continue;
            }
          }
          else if (item.requiredLevel > GameState.sharedState().getMaxLevelToShow()) {
            continue;
          }
        }
        // Type filter 5 keeps only items that are better than what the chosen or resolved hero
        // has, using the same hero choice as refreshEquipState.
        if (gameState.isItemAvailable(item))
        {

          if (gameState.getShopFilterItemType() == 5)
          {
            int heroType = gameState.getShopFilterCharacterType();
            if (heroType <= 0) {
              heroType = gameState.resolveHeroFor(item);
            }
            if (!gameState.isBetterForHero(item, heroType)) {
              continue;
            }
          }

          // Only the first displayed item's sprite sheet plist is added to the frame cache, before
          // any icon is created.
          if (itemCount == 0)
          {
            String pListName = NSString.formatString("Shop/%s.plist", new Object[] { item.spriteSheetName });
            CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(pListName);
          }
          
          itemCount++;
          
          String background = "Shop/ShelfBackground.png";
          
          ItemDescription description = ItemDescription.create(item);
          description.setScale(2.0F);
          
          float labelHeight = description.getContentSize().height * description.getScaleY();
          // A description taller than 65 points at scale 2 gets the tall shelf background.
          if (labelHeight > 65.0F)
          {
            background = "Shop/ShelfBackgroundHigh.png";
          }
          
          // Level text turns red when the filtered hero's level is below the item's required
          // level, or, with no hero filter, when no hero can use the item.
          boolean levelOutOfReach = false;
          if (gameState.getShopFilterCharacterType() > 0) {
            levelOutOfReach = gameState.getHeroStatByType(gameState.getShopFilterCharacterType()).lvl < item.requiredLevel;
          } else {
            levelOutOfReach = !isUsableByAnyHero;
          }
          if (levelOutOfReach)
          {
            description.levelLabel.setColor(GunnarExtensions.colorRed);
            description.levelValueLabel.setColor(GunnarExtensions.colorRed);
          }
          
          shelfSprite = CCSprite.sprite(background);
          shelfSprite.setScale(0.75F * gameState.getDeviceScale());
          shelfSprite.setPosition(CGPoint.ccp(size.width * 0.5F, size.height - ypos));
          shelfSprite.setAnchorPoint(CGPoint.ccp(0.5F, 1.0F));
          shelfSprites.add(shelfSprite);
          addChild(shelfSprite, 4);
          
          // The shelf tag is the item id, which ccTouchesEnded passes to showCompareItems.
          shelfSprite.setTag(item.itemId);
          shelfHeight = shelfSprite.getContentSize().height * shelfSprite.getScaleY() + spacing.y;
          ypos = (int)(ypos + shelfHeight);
          
          CCSprite bow = CCSprite.sprite("Shop/ShelfItemSpace.png");
          bow.setScale(1.26F);
          bow.setPosition(CGPoint.ccp(padding.x, shelfSprite.getContentSize().height / 2.0F));
          bow.setAnchorPoint(CGPoint.ccp(0.0F, 0.5F));
          shelfSprite.addChild(bow, 0);
          
          InventoryItem weapon = InventoryItem.create(item);
          weapon.setScale(1.0F);
          weapon.setPosition(CGPoint.ccp(bow.getContentSize().width / 2.0F, bow.getContentSize().height / 2.0F));
          weapon.setAnchorPoint(CGPoint.ccp(0.5F, 0.5F));
          
          bow.addChild(weapon, 0);
          // Must run after the icon is created, because it toggles the icon's better-item arrow.
          refreshEquipState(weapon, item);
          
          description.setPosition(CGPoint.ccp(bow.getContentSize().width * bow.getScaleX() + padding.x + 4.0F, shelfSprite.getContentSize().height - 0.5F * padding.y));
          description.setAnchorPoint(CGPoint.ccp(0.0F, 0.0F));
          labels.add(description);
          shelfSprite.addChild(description, 0);
          

          String coin = "coin.png";
          
          // currencyType 1 shows the sapphire icon; all other values show the gold coin, matching
          // the price check in purchaseItem.
          if (item.currencyType == 1)
          {
            coin = "sapphire.png";
          }
          
          CCSprite currencyIcon = CCSprite.sprite(NSString.formatString("Shop/%s", new Object[] { coin }));
          currencyIcon.setPosition(CGPoint.ccp(shelfSprite.getContentSize().width - padding.x, shelfSprite.getContentSize().height - padding.y));
          currencyIcon.setAnchorPoint(CGPoint.ccp(1.0F, 1.0F));
          currencyIcons.add(currencyIcon);
          shelfSprite.addChild(currencyIcon, 0);
          currencyIcon.setScale(1.0F);
          
          CCLabelBMFont priceLabel = CCLabelBMFont.create(NSString.formatString("%.0f", new Object[] { Float.valueOf(item.price) }), "GentiumGunnar19.fnt");
          priceLabel.setPosition(CGPoint.ccp(shelfSprite.getContentSize().width - 3.0F - currencyIcon.getContentSize().width * currencyIcon.getScaleX() - padding.x, currencyIcon.getPosition().y));
          priceLabel.setAnchorPoint(CGPoint.ccp(1.0F, 1.0F));
          priceLabel.setScale(1.0F);
          priceLabel.setColor(GunnarExtensions.colorBlack);
          priceLabels.add(priceLabel);
          shelfSprite.addChild(priceLabel, 0);
          
          CCSprite buttonSprite = CCSprite.sprite("Shop/short_button.png");
          
          CCSprite buttonSelected = CCSprite.sprite("Shop/short_button.png");
          buttonSelected.setColor(GunnarExtensions.colorCyan);
          CCMenuItemSprite buyButton = CCMenuItemSprite.item(buttonSprite, buttonSelected);
          buyButton.setScale(1.0F);
          buyButton.setPosition(CGPoint.ccp(shelfSprite.getContentSize().width - padding.x, padding.y + buyButton.getContentSize().height * buyButton.getScaleY() / 2.0F));
          buyButton.setAnchorPoint(CGPoint.ccp(1.0F, 0.5F));
          // The button tag is the item id, which purchaseItem resolves through findItemById.
          buyButton.setTag(item.itemId);
          menuItems.add(buyButton);
          shelfSprite.addChild(buyButton, 0);
          
          CCLabelBMFont buyLabel = CCLabelBMFont.create(NSString.formatString("Buy"), "GentiumGunnar20.fnt");
          buyLabel.setScale(1.0F);
          buyLabel.setPosition(CGPoint.ccp(buyButton.getContentSize().width / 2.0F, buyButton.getContentSize().height / 2.0F));
          buyLabel.setAnchorPoint(CGPoint.ccp(0.5F, 0.5F));
          buyLabel.setColor(GunnarExtensions.colorBlack);
          buyLabels.add(buyLabel);
          buyButton.addChild(buyLabel, 1);
        }
      }
      // If no item passes the filters, shelfHeight stays 0 and bounds are just the 160-point
      // starting offset.
      bounds.size.height = (shelfHeight + ypos);

    }
    else
    {

      buildCoinShelves();
    }
  }
  
  // Keeps the layer inside the scrollable bounds
  public void clampPosition()
  {
    // Does nothing until a build has set bounds. The upper limit is bounds height minus the screen
    // height, the lower limit is y 0, and x is always reset to 0.
    CGSize size = CCDirector.sharedDirector().winSize();
    
    CGPoint pos = getPosition();
    if (bounds != null)
    {
      // The first test uses the layer's current world offset and caps y at bounds height − screen
      // height. With bounds of 622 and a 768-point screen that cap is −146, which the next test
      // raises to 0, so content shorter than the screen stays at y 0.
      if (convertToWorldSpace(bounds.origin.x, bounds.origin.y).y + size.height > bounds.size.height)
      {
        pos.y = (bounds.size.height - size.height);
        velocity = CGPoint.ccp(velocity.x, 0.0F);
      }
      // Hitting either limit zeroes the vertical velocity, so momentum and the goal spring stop at
      // the edge.
      if (pos.y < 0.0F)
      {
        pos.y = 0.0F;
        velocity = CGPoint.ccp(velocity.x, 0.0F);
      }
      
      pos.x = 0.0F;
      setPosition(pos);
    }
  }
  
  /**
   * Runs once, 0.1 s after construction. It removes the "Opening" placeholder (tag 13), creates
   * the per-shelf lists and the pack list that every builder and clearShelves depend on, builds,
   * and then starts the settling scroll.
   */
  public void initShelfs(float dt)
  {
    unschedule("initShelfs");
    
    GameState.sharedState().onNewGame();
    

    removeChildByTag(13, true);
    
    labels = new ArrayList(50);
    

    priceLabels = new ArrayList(50);
    buyLabels = new ArrayList(50);
    currencyIcons = new ArrayList(50);
    shelfSprites = new ArrayList(50);
    

    createCoinPacks();
    
    // Builds for whatever shop filters GameState holds at this moment; later filter changes take
    // effect through clearShelves.
    buildItemShelves();
    scrollToBottom();
    
    setVerticallyAligned(true);
    setOrderHeight(10);
  }
  
  /**
   * Finds the coin and jewel counters among this layer's siblings by tags 2 and 11 and refreshes
   * them. It needs a parent, and those tags must belong to a CoinsShelf and a JewelsShelf for the
   * casts to hold.
   */
  public void refreshCurrencyShelves()
  {
    CoinsShelf coinsShelf = (CoinsShelf)getParent().getChildByTag(2);
    if (coinsShelf != null) {
      coinsShelf.updateCoinsLabel(true);
    }
    
    JewelsShelf jewelsShelf = (JewelsShelf)getParent().getChildByTag(11);
    if (jewelsShelf != null) {
      jewelsShelf.updateJewelCount(true);
    }
  }
  
  /**
   * The property listener and menu-manager registration are tied to being on stage; onExit removes
   * both, so jewel-spend rebuilds only happen while the layer is shown.
   */
  @Override
  public void onEnter()
  {
    super.onEnter();
    
    GameState.sharedState().addPropertyChangeListener(this);
    CCMenuManager.sharedManager().addMenu(this);
  }
  
  @Override
  public void onExit()
  {
    super.onExit();
    
    GameState.sharedState().removePropertyChangeListener(this);
    CCMenuManager.sharedManager().removeMenu(this);
  }
  

  /**
   * Rebuilds all shelves and refreshes the counters whenever GameState reports "jewelswerespent",
   * compared without regard to case.
   */
  @Override
  public void propertyChange(PropertyChangeEvent event)
  {
    if (event.getPropertyName().equalsIgnoreCase("jewelswerespent"))
    {

      clearShelves();
      refreshCurrencyShelves();
    }
  }
  
  /**
   * While a finger is down the drag alone moves the layer. Otherwise physics and clamping run.
   * updateVelocity always runs last, so a drag's speed is ready as momentum on release.
   */
  public void tick(float dt)
  {
    if (!touching)
    {
      cameraPhysics(dt);
      clampPosition();
    }
    
    updateVelocity(dt);
  }
  
  public void tickSeconds(float dt) {}
  
  /**
   * Attaches the shared selection frame to the selected menu item and places its four corner
   * sprites. It then sets goalPosition so the item's shelf is pulled toward 70% of the screen
   * height.
   */
  @Override
  public void updateSelectionFrame()
  {
    if ((selectedItem != null) && (selectionFrame != null))
    {
      selectionFrame.removeFromParentAndCleanup(false);
      selectedItem.addChild(selectionFrame, 100, 0);
      
      CGSize itemSize = selectedItem.contentSize();
      selectionFrame.setPosition(CGPoint.ccp(itemSize.width, itemSize.height * 0.5F));
      

      // Corner children are tagged 0–3: top-left, top-right mirrored in x, bottom-left mirrored in
      // y, and bottom-right mirrored in both. Each is offset by the item's anchor point in pixels
      // times its scale.
      for (int j = 0; j < 4; j++)
      {
        CCSprite sprite = (CCSprite)selectionFrame.getChildByTag(j);
        sprite.setVisible(true);
        

        switch (j)
        {
        case 0: 
          sprite.setPosition(CGPoint.ccp(-1.0F * selectedItem.getAnchorPointInPixels().x * selectedItem.scaleX(), itemSize.height + -1.0F * selectedItem.getAnchorPointInPixels().y * selectedItem.scaleY()));
          break;
        case 1: 
          sprite.setPosition(CGPoint.ccp(itemSize.width + -1.0F * selectedItem.getAnchorPointInPixels().x * selectedItem.scaleX(), itemSize.height + -1.0F * selectedItem.getAnchorPointInPixels().y * selectedItem.scaleY()));
          sprite.setFlipX(true);
          break;
        case 2: 
          sprite.setPosition(CGPoint.ccp(-1.0F * selectedItem.getAnchorPointInPixels().x * selectedItem.scaleX(), -1.0F * selectedItem.getAnchorPointInPixels().y * selectedItem.scaleY()));
          
          sprite.setFlipY(true);
          break;
        case 3: 
          sprite.setPosition(CGPoint.ccp(itemSize.width + -1.0F * selectedItem.getAnchorPointInPixels().x * selectedItem.scaleX(), -1.0F * selectedItem.getAnchorPointInPixels().y * selectedItem.scaleY()));
          
          sprite.setFlipX(true);
          sprite.setFlipY(true);
        }
      }
      
      // The parent of each Buy button built here is its shelf, and the goal is the layer y that
      // puts that shelf's y at 0.7 × screen height. For example, a shelf at 900 on a 768-point
      // screen gives −(900 − 537.6) = −362.4, which clampPosition may still limit.
      goalPosition = CGPoint.ccp(0.0F, (selectedItem.getParent().getPosition().y - CCDirector.sharedDirector().winSize().height * 0.7F) * -1.0F);
      

      ccMacros.CCLOGWARNING(TAG, "goalPosition is: " + goalPosition.y + " item position: " + selectedItem.getParent().getPosition().y + " this position: " + getPosition().y);
    }
  }
  
  /**
   * Sets the drag speed while touching, then damps every tick, so released momentum fades at 0.87
   * per tick.
   */
  public void updateVelocity(float dt)
  {
    if (touching)
    {
      // The speed is the position change times 1000 × dt. For example, a 5-point move in a 0.01 s
      // tick gives 50, and the damping below makes it 43.5 points per second.
      velocity = CGPoint.ccpMult(CGPoint.ccpSub(getPosition(), lastPosition), 1000.0F * dt);
    }
    

    // Applied every tick, including right after a drag speed is computed and while the goal spring
    // is active.
    velocity = CGPoint.ccpMult(velocity, 0.87F);
    lastPosition = getPosition();
  }
}
