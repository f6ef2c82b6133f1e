/*
 * Runs the loadout equip screen as a cocos2d menu whose menu items are draggable item sprites.
 * buildLayout places five equip slots around the hero portrait, fifteen bag slots, an optional
 * overflow slot, a description panel and stat rows. Equip slots carry selected and slotId
 * (heroDoll position); bag slots carry locked and slotType (ownedItems index). bagItemSprites,
 * itemSlots and menuItems must be kept in step. Drags, keys and dialog answers write heroDoll,
 * ownedItems and overflowItems in GameState, then either resync views in place or rebuild the
 * subview through showSubview, with killCount carrying the hero and spawnCount the selection.
 */
package com.quarino.battlebow.loadout;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.HeroStat;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.items.InventoryItem;
import com.quarino.battlebow.items.InventorySlot;
import com.quarino.battlebow.items.ItemData;
import com.quarino.battlebow.items.ItemDescription;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.ease.CCEaseIn;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.config.ccMacros;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuManager;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.javolution.MathLib;

public class EquipSubView extends CCMenu implements MenuConfirmProtocol {
    private static final String logTag = EquipSubView.class.getSimpleName();
    private ArrayList bagItemSprites;//keeps track of the items in the bag for ease of access
    /**
     * The current ItemDescription node; its parent is the description frame that showItemDetails
     * builds and refreshDescription clears and refills.
     */
    private CCNode itemDescription;
    private CCLabelBMFont titleLabel;
    /**
     * Value labels in equipStatsLabelValues order; refreshStatLabels uses each label's list index
     * to pick the stat it shows.
     */
    private ArrayList statLabels;
    /**
     * Highlight over the focused item's slot; hidden when focus is cleared, when the focused item
     * starts a drag, and on deselect.
     */
    private CCSprite markFrame;
    /**
     * Portrait whose position anchors the equip slots, stat rows, lock icon and description frame.
     */
    private CCSprite characterSprite;
    private CCSprite lockIcon;
    /**
     * Every slot view in build order: five equip slots, fifteen bag slots, then the overflow slot
     * if one was built; drop tests in ccTouchesEnded walk it in this order.
     */
    private ArrayList itemSlots;
    /**
     * Item under the current touch, set in ccTouchesBegan and cleared when the touch ends.
     */
    private InventoryItem touchedItem;
    /**
     * Touch-down point in GL coordinates, the base for the drag threshold in ccTouchesMoved.
     */
    private CGPoint touchStartPoint;
    /**
     * Previous touch point in GL coordinates, used to move a dragged item by per-event deltas.
     */
    private CGPoint lastTouchPoint;
    /**
     * Item whose details are shown and that the sell prompt acts on.
     */
    private InventoryItem focusedItem;
    /**
     * True from the drag threshold in ccTouchesMoved until the touch ends; switchCharacterButton
     * and toggleSellButton do nothing while it is set.
     */
    private boolean isDragging;
    /**
     * Stays null when overflowItems was empty at build time.
     */
    private InventorySlot overflowSlot;
    /**
     * 1-based hero index; heroConsistentStats is read at currentHero - 1.
     */
    private int currentHero;


    /**
     * The view sits at the origin with anchor (0,0), so child positions computed from winSize map
     * directly to screen positions.
     */
    public EquipSubView()
    {
        super();

        setAnchorPoint(0,0);
        setPosition(CGPoint.zero());

        buildLayout();

    }

    /**
     * Sell price for a value, at least 5 and rounded: 40 gives 0.75 * 40 = 30, 33 gives 24.75
     * which rounds to 25, and 4 gives 3, raised to 5.
     */
    private float scaleValue(float value)
    {
        return MathLib.round(MathLib.max(5.0f,0.75F * value));
    }

    /**
     * Creates a new EquipSubView with items to be manipulated for all the heroes
     * @return a new EquipSubView Instance
     */
    public static EquipSubView create()
    {
        return new EquipSubView();

    }


    /**
     * Types 0, 1 and 2 each have their own effect; type 3 and every other type share the ring
     * effect.
     */
    private void playEquipSound(EquippableItem item)
    {
        if(item.itemType == 0)
        {
            MyAudioEngine.getInstance().playEffect("SoundFX/EquipWeapon6.wav", 4);
        }
        else if(item.itemType == 1)
        {
            MyAudioEngine.getInstance().playEffect("SoundFX/EquipWeapon2.wav", 4);
        }
        else if(item.itemType == 2)
        {
            MyAudioEngine.getInstance().playEffect("SoundFX/EquipArmor3.wav", 4);
        }
        else if(item.itemType == 3)
        {
            MyAudioEngine.getInstance().playEffect("SoundFX/EquipRingEffect.wav", 4);
        }
        else
        {
            MyAudioEngine.getInstance().playEffect("SoundFX/EquipRingEffect.wav", 4);
        }

    }

    /**
     * Returns the sprite sitting in the equip slot with this slotId, or null when that slot is
     * empty.
     */
    private InventoryItem findEquippedItem(int itemType)
    {
        for(Iterator iter = bagItemSprites.iterator(); iter.hasNext();)
        {
            InventoryItem item = (InventoryItem) iter.next();
            if(item.slot.selected && item.slot.slotId == itemType)
                return item;
        }
        return null;
    }

    /**
     * Returns the sprite sitting in the bag slot with this slotType (ownedItems index), or null
     * when that slot is empty.
     */
    private InventoryItem findBagItem(int bagSpaceType)
    {
        for(Iterator iter = bagItemSprites.iterator(); iter.hasNext();)
        {
            InventoryItem item = (InventoryItem) iter.next();
            if(item.slot.locked && item.slot.slotType == bagSpaceType)
                return item;
        }
        return null;
    }

    /**
     * Returns the equip slot view with this slotId; slot views stay in itemSlots even when empty.
     */
    private InventorySlot findSlot(int index)
    {
        for(Iterator iter = itemSlots.iterator(); iter.hasNext();)
        {
            InventorySlot slot = (InventorySlot) iter.next();
            if(slot.selected && slot.slotId == index)
                return slot;
        }

        return null;
    }

    /**
     * Returns the menuItems index a direction key moves to, or -1 or -2 when no move is possible,
     * which keyWillReachEndOfMenu turns into 1 and -1. Key codes follow the labels below: 19 up,
     * 20 down, 21 left, 22 right. Equip and overflow items step through menuItems one entry at a
     * time; bag items move on the five-column grid given by slotType. A target that is disabled or
     * invisible yields a sentinel instead of an index.
     */
    private int getItemInDirection(int directionKeyPressed)
    {
        InventoryItem item;
        InventorySlot slot;
        int nextIndex;
        int currentIndex = menuItems.indexOf(selectedItem);
        if (currentIndex == -1)
            currentIndex = 0;

        // When the selection is not in menuItems, navigation starts from the first item.
        // layoutOwnedItems sets slot.locked on bag slots, so an unlocked slot means an equip or
        // overflow item is selected.
        slot = ((InventoryItem) menuItems.get(currentIndex)).slot;
        if (!slot.locked)// currently no bag item is selected
        {
            switch (directionKeyPressed) {
                case 19:// up
                case 21:// left
                    nextIndex = currentIndex - 1;
                    // Moving back from the first item reports -2, the start of the menu.
                    if(nextIndex < 0) return -2;
                    if (!((CCMenuItem) menuItems.get(nextIndex)).isEnabled() || !((CCMenuItem) menuItems.get(nextIndex)).getVisible())
                        nextIndex = -2;

                    return nextIndex;

                case 20:// down
                case 22:// right
                    nextIndex = currentIndex + 1;
                    // Clamping keeps the index in range, so down or right on the last item returns
                    // the same index. An enabled, visible neighbour is taken at once; otherwise
                    // the grid logic below runs from that neighbour.
                    nextIndex = MathLib.min(nextIndex, menuItems.size() - 1);
                    if (((CCMenuItem) menuItems.get(nextIndex)).isEnabled() && ((CCMenuItem) menuItems.get(nextIndex)).getVisible())
                        return nextIndex;

                    // continue from there with the bag grid navigation
                    currentIndex = nextIndex;
                    break;

                default:
                    break;

            }
        }

        int bagSpace = ((InventoryItem) menuItems.get(currentIndex)).slot.slotType;
        ccMacros.CCLOGWARNING(logTag, "getItemInDirection - bagIndex: " + bagSpace);

        switch (directionKeyPressed) {
            case 19:// up
                // The top bag row has no row above, so the move steps back bagSpace + 1 entries:
                // bag slot 2 at index 10 gives 10 - 3 = 7.
                if (bagSpace < 5)
                {
                    nextIndex = bagSpace + 1;
                    nextIndex = currentIndex - nextIndex;
                } else {
                    // Lower rows look for the item five slot types earlier, directly above in the
                    // grid; if that bag slot is empty the move falls back to five entries back in
                    // menuItems.
                    item = findBagItem(bagSpace - 5);
                    if (item == null) {
                        nextIndex = currentIndex - 5;
                    } else {
                        nextIndex = menuItems.indexOf(item);
                    }
                }

                if(nextIndex < 0) return -2;
                if (!((CCMenuItem) menuItems.get(nextIndex)).isEnabled() || !((CCMenuItem) menuItems.get(nextIndex)).getVisible())
                    nextIndex = -2;

                return nextIndex;

            case 20:// down
                // Down looks for the item five slot types later, for example type 3 looks for type
                // 8; if none exists it moves five entries ahead, and the clamp keeps the result on
                // the last menu item.
                item = findBagItem(bagSpace + 5);
                if (item == null) {
                    nextIndex = currentIndex + 5;
                } else {
                    nextIndex = menuItems.indexOf(item);
                }
                nextIndex = MathLib.min(nextIndex, menuItems.size() - 1);

                // A blocked down, left or right move reports -1, while a blocked up move above
                // reports -2.
                if (!((CCMenuItem) menuItems.get(nextIndex)).isEnabled() || !((CCMenuItem) menuItems.get(nextIndex)).getVisible())
                    nextIndex = -1;

                return nextIndex;

            case 21:// left
                nextIndex = currentIndex - 1;

                if(nextIndex < 0) return -2;
                if (!((CCMenuItem) menuItems.get(nextIndex)).isEnabled() || !((CCMenuItem) menuItems.get(nextIndex)).getVisible())
                    nextIndex = -1;

                return nextIndex;

            case 22:// right
                nextIndex = currentIndex + 1;
                nextIndex = MathLib.min(nextIndex, menuItems.size() - 1);

                if (!((CCMenuItem) menuItems.get(nextIndex)).isEnabled() || !((CCMenuItem) menuItems.get(nextIndex)).getVisible())
                    nextIndex = -1;

                return nextIndex;

            default:
                return -1;
        }
    }

    /**
     * Builds every child in dependency order. addTitle runs before addCharacterPortrait, which
     * reads titleLabel's height. addCharacterPortrait runs before the slot builders,
     * showItemDetails and addStatRows, because it creates bagItemSprites and characterSprite,
     * which they use; its lockIcon must exist before refreshCharacterPortrait. The sync and
     * refresh calls then bring the views in line with GameState, and doSelectItem restores the
     * saved selection.
     */
    private void buildLayout()
    {
        // killCount carries the hero shown by this view across rebuilds;
        // switchCharacterInDirection and switchCharacterButton write it. Zero falls back to player
        // one's hero.
        currentHero = GameState.getInstance().killCount;

        if(currentHero == 0) currentHero = GameState.getInstance().getPlayer1Hero();

        CGSize winSize = CCDirector.sharedDirector().winSize();
        CCSprite background = CCSprite.sprite("Shop/stone_background.png");

        background.setAnchorPoint(CGPoint.ccp(0,0));
        background.setPosition(CGPoint.ccp(0,0));

        //autoscale bg to appropriate dimensions
        background.setScaleX(winSize.width / background.contentSize().width);
        background.setScaleY(winSize.height / background.contentSize().height);

        addChild(background,0,7);

        // Created hidden; setFocusedItem moves it onto a slot and shows it. Its (0,0) anchor
        // matches the slots' anchor, so copying a slot's position aligns the two.
        markFrame = CCSprite.sprite("Loadout/item_markframe.png");
        markFrame.setVisible(false);
        markFrame.setAnchorPoint(CGPoint.ccp(0,0));
        markFrame.setScale(GameState.getInstance().getScaleForDevice() * 0.5F);

        addChild(markFrame,10);

        // Sized for the five equip and fifteen bag slots that populateBagItems and
        // layoutOwnedItems add.
        itemSlots = new ArrayList(20);

        String plistName = NSString.formatString("Shop/items.plist");
        // Loads the item sprite frames that later spriteFrameByName lookups, as in
        // syncEquippedItems and refreshOverflowSlot, resolve against.
        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(plistName);

        CoinsShelf coinsShelf = CoinsShelf.create();
        // The coin shelf is tagged 2 so that onConfirm can find it with getChildByTag and update
        // its label after a sale.
        addChild(coinsShelf,3,2);

        addChild(JewelsShelf.create(), 3, 11);

        addTitle();

        addCharacterPortrait();

        populateBagItems();

        // Builds the description frame below the portrait before anything is focused;
        // refreshDescription later reuses this frame through itemDescription's parent.
        showItemDetails(-1);

        layoutOwnedItems();

        layoutOverflowItem();

        addStatRows();

        addControlsHint();

        refreshCharacterPortrait();

        syncEquippedItems();

        updateSlotColors();

        refreshStatLabels();

        setIsTouchEnabled(true);

        setOrderHeight(50);
        // Restores the menu index that the action which last rebuilt this subview saved in
        // spawnCount.
        doSelectItem(GameState.getInstance().spawnCount);

    }

    /**
     * Creates a half-transparent white arrow that bobs down by 30% of its scaled height and back,
     * forever, each half taking 0.25 seconds with ease-in rate 2. It is added with tag 8, which
     * removeArrowChildren looks for when a touch ends; the caller positions it.
     */
    private CCSprite createCursorArrow()
    {
        CCSprite arrow = CCSprite.sprite("Loadout/loadout_arrow.png");
        arrow.setScale(GameState.getInstance().getScaleForDevice() * 0.5F);
        arrow.setColor(GunnarExtensions.colorWhite);
        arrow.setAnchorPoint(CGPoint.ccp(0,0));
        arrow.setOpacity(126);

        CCMoveBy up = CCMoveBy.action(0.25F,CGPoint.ccp(0,-0.3F * arrow.getContentSize().height * arrow.getScaleY()));
        // A CCFiniteTimeAction which will be used to execute a ease action.
        CCFiniteTimeAction ease = CCEaseIn.action(up,2.0F);
        // the reversed ease returns the cursor to its original position
        arrow.runAction(CCRepeatForever.action(CCSequence.actions(ease.copy(),ease.reverse())));

        addChild(arrow,10,8);
        return arrow;
    }

    /**
     * Swaps the portrait texture to currentHero's image in place and resets the texture rect to
     * the new texture's full size, so portraits of different sizes are not cut to the old rect. A
     * locked hero gets the lock icon and a gray tint.
     */
    private void refreshCharacterPortrait()
    {
        String portraitImg = NSString.formatString("%s%s", "character_", GameState.getHeroTypeName(currentHero));

        String spriteName = "CharacterSubview/" + portraitImg + ".png";
        CCTexture2D spriteTexture = CCTextureCache.sharedTextureCache().addImage(spriteName);

        characterSprite.setTexture(spriteTexture);
        CGRect rect = CGRect.zero();
        rect.size = spriteTexture.getContentSize();

        characterSprite.setTextureRect(rect);

        int heroFlag = ItemData.getHeroTypeFlag(currentHero);
        // getHeroTypeFlag gives the hero's bit; ANDing it with the unlocked-heroes mask is
        // non-zero only when that bit is set.
        if((heroFlag & GameState.getInstance().getUnlockedHeroes()) != 0)
        {
            lockIcon.setVisible(false);
            characterSprite.setColor(GunnarExtensions.colorWhite);
        }
        else
        {
            lockIcon.setVisible(true);
            characterSprite.setColor(GunnarExtensions.colorMediumGray);
        }
    }

    /**
     * Adds a slot sprite at anchorPoint under parent and, for a non-null item, an item sprite
     * linked both ways to that slot, snapped onto it and one z-level above it. slotId, slotType,
     * selected and locked are set by the callers that need them.
     */
    Map createItemSlot(EquippableItem item, CGPoint anchorPoint, CCNode parent)
    {
        InventorySlot itemSpaceSprite = InventorySlot.create("Shop/ShelfItemSpace.png");
        itemSpaceSprite.setScale(0.5F * GameState.getInstance().getDeviceScale());
        itemSpaceSprite.setPosition(anchorPoint);
        itemSpaceSprite.setAnchorPoint(CGPoint.ccp(0,0));
        parent.addChild(itemSpaceSprite,4);

        InventoryItem itemSprite = null;
        if(item != null)
        {
            itemSprite = InventoryItem.create(item);

            itemSprite.slot = itemSpaceSprite;
            itemSpaceSprite.holdingItem = itemSprite;
            itemSprite.snapToSlot();
            parent.addChild(itemSprite,5);
        }

        // kItemSprite maps to null for an empty slot, so callers must check it before use.
        Map returnValues = new HashMap();
        returnValues.put("kItemSpaceSprite",itemSpaceSprite);
        returnValues.put("kItemSprite",itemSprite);
        return returnValues;
    }

    /**
     * To show the item description, place it on the screen somewhere (over the screen component on the side)
     * also shows the arrow if the item is better (than currently equipped)
     * @param itemId the id of the Equippabele Item in GameState's ItemData to view
     */
    public void showItemDetails(int itemId)
    {

        CGPoint btnBorder = CGPoint.make(34,34);
        btnBorder.x *= GameState.getInstance().getScaleForDevice();
        btnBorder.y *= GameState.getInstance().getScaleForDevice();
        if(GameState.getInstance().isIPad()) btnBorder.x += 20;

        CGPoint btnMargins = CGPoint.make(36,15);

        EquippableItem item = GameState.getInstance().getItemData().findItemById(itemId);

        CGSize winSize = CCDirector.sharedDirector().winSize();
        //add the shelf background

        CCSprite descriptionFrame = CCSprite.sprite("Shop/ShelfBackground.png");
        descriptionFrame.setScale(GameState.getInstance().getScaleForDevice() * 0.5F);

        // Both placements center the frame horizontally and put its top just below the portrait's
        // bottom edge; the gap is 10 units on iPad and 1 otherwise.
        if(GameState.getInstance().isIPad())
            descriptionFrame.setPosition(CGPoint.ccp(winSize.width / 2 - descriptionFrame.contentSize().width * descriptionFrame.getScaleX() * 0.5F,
                    characterSprite.getPosition().y - characterSprite.contentSize().height * characterSprite.getScaleY() - 10 - descriptionFrame.contentSize().height * descriptionFrame.getScaleY()));
        else
        descriptionFrame.setPosition(CGPoint.ccp(winSize.width / 2 - descriptionFrame.contentSize().width * descriptionFrame.getScaleX() * 0.5F,
                characterSprite.getPosition().y - characterSprite.contentSize().height * characterSprite.getScaleY() - 1 - descriptionFrame.contentSize().height * descriptionFrame.getScaleY()));

        descriptionFrame.setAnchorPoint(CGPoint.ccp(0,0));
        addChild(descriptionFrame,4);

        // The description is scaled by 1.8, so its height budget is divided by 1.8 to fit the
        // frame after scaling: a frame 240 units tall gives (240 - 4 * 15) / 1.8 = 100.
        ItemDescription itemDescription = ItemDescription.create(item,(int)((descriptionFrame.contentSize().height - 4 * btnMargins.y) / 1.8F));
        itemDescription.setPosition(CGPoint.ccp(btnMargins.x,descriptionFrame.contentSize().height - btnMargins.y));
        itemDescription.setAnchorPoint(CGPoint.ccp(0,0));
        itemDescription.setScale(1.8f);

        descriptionFrame.addChild(itemDescription,0);

        this.itemDescription = itemDescription;

        // A lime arrow on the frame marks an item that isBetterForHero judges better for the
        // current hero.
        if(item != null && GameState.getInstance().isBetterForHero(item, currentHero))
        {
            addEquipArrow(descriptionFrame);
        }
    }

    /**
     * Add an indicator for the equip slot, where this item wants to go
     * @param item the dragged item
     */
    public void positionArrowOverSlot(InventoryItem item)
    {
        // Only items the current hero may use get an arrow; it goes over each equip slot whose
        // slotId equals the item's type.
        EquippableItem itemData = GameState.getInstance().getItemData().findItemById(item.itemId);

        if(itemData.isAvailableForHero(currentHero))
        {
            for(Iterator iter = itemSlots.iterator(); iter.hasNext();)
            {
                InventorySlot slot = (InventorySlot) iter.next();
                if(slot.selected && slot.slotId == itemData.itemType)
                {
                    //no arrow for the overflow item when the target slot is occupied
                    if(overflowSlot != null && item == overflowSlot.holdingItem && slot.holdingItem != null)
                        break;

                    //add an arrow here
                    CCSprite arrow = createCursorArrow();

                    // First centers the arrow on the slot, then raises it by half its scaled
                    // height so that it hovers over the slot's upper half and bobs down toward its
                    // center.
                    arrow.setPosition(CGPoint.ccp(slot.getPosition().x + slot.getContentSize().width * slot.getScaleX() * 0.5F - arrow.getContentSize().width * arrow.getScaleX() * 0.5F,slot.getPosition().y + slot.getContentSize().height * slot.getScaleY() * 0.5F - arrow.getContentSize().height * arrow.getScaleY() * 0.5F));
                    arrow.setPosition(CGPoint.ccpAdd(arrow.getPosition(),CGPoint.ccp(0,arrow.getContentSize().height * 0.5F * arrow.getScaleY())));
                }
            }
        }
    }

    /**
     * Updates one sprite's marks for currentHero: a better-item arrow from isBetterForHero and a
     * cancel mark when the hero cannot use the item. It then asks the loadout layer to refresh its
     * menu buttons. Both marks depend on the hero, so they must be refreshed after a hero switch.
     */
    public void refreshItemState(InventoryItem menuItem, EquippableItem item)
    {
        if(GameState.getInstance().isBetterForHero(item,currentHero)) menuItem.showArrow();
        else menuItem.hideArrow();

        if(!item.isAvailableForHero(currentHero)) menuItem.showCancelMark();
        else menuItem.hideCancelMark();
        GameState.getInstance().mainLoadoutLayer.updateMenuButtons();
    }

    /**
     * Stores the selected item based on the InventorySlot given (equipped or bag item)
     * @param slot the slot in which the hero doll or bag item lies
     * @param itemId the id of the item to store
     */
    public void storeSlotItem(InventorySlot slot, int itemId)
    {
        // Writes the id into the persistent model: equip slots into the current hero's heroDoll at
        // slotId, bag slots into ownedItems at slotType. A slot with neither flag set writes
        // nothing, and callers pass -1 to mark a slot as emptied.
        if(slot.selected)// equipped item
        {
            HeroStat heroStat = (HeroStat)GameState.getInstance().getHeroConsistentStats().get(currentHero - 1);
            heroStat.heroDoll.set(slot.slotId,itemId);
        }
        else if(slot.locked)// item in bag
        {
            GameState.getInstance().getOwnedItems().set(slot.slotType,itemId);
        }
    }

    // MenuConfirmProtocol
    @Override
    public void onConfirm(Map event)
    {
        // Re-enables the loadout layer, which toggleSellButton and onEnter disable with onExit
        // before showing a dialog.
        GameState.getInstance().mainLoadoutLayer.onEnter();

        int eventAnswer = ((Integer)event.get("kConfirmEventAnswer")).intValue();
        int eventIndex = ((Integer)event.get("kConfirmEventIndex")).intValue();
        boolean overflowItemSold = false;

        ccMacros.CCLOGWARNING(logTag,"The answer was:" + eventAnswer);

        // Index 0 is the sell prompt from toggleSellButton. The index-1 notice and onEnter's index
        // -1 tutorial only reach the rebuild below.
        if(eventIndex == 0)// item sell
        {
            if(eventAnswer == 1)
            {
                EquippableItem item = GameState.getInstance().getItemData().findItemById(focusedItem.itemId);

                // The sale credits scaleValue(maxDurability), the same price the prompt showed: an
                // item with durability 40 pays 30 coins.
                GameState.getInstance().setCoins(GameState.getInstance().getCoins() + scaleValue(item.maxDurability));
                CoinsShelf coinsShelf = (CoinsShelf)getChildByTag(2);
                if(coinsShelf != null)
                    coinsShelf.updateCoinsLabel(true);

                int bagSpaceType;
                // The overflow slot shows the head of overflowItems, so selling it removes index
                // 0. A bag item's ownedItems entry becomes -1, which keeps the list's length and
                // the other slots' indices unchanged.
                if(focusedItem.slot == overflowSlot)
                {
                    GameState.getInstance().getOverflowItems().remove(0);
                    overflowItemSold = true;
                }
                else
                {
                    bagSpaceType = focusedItem.slot.slotType;
                    GameState.getInstance().getOwnedItems().set(bagSpaceType,-1);
                }

                // Both references point at the sold sprite, which the sync calls below remove or
                // reuse, so they are cleared first.
                focusedItem = null;
                touchedItem = null;

                markFrame.setVisible(false);
                refreshCharacterPortrait();
                syncEquippedItems();
                syncOwnedItems();
                refreshOverflowSlot();
                updateSlotColors();
                refreshStatLabels();
                refreshDescription();
            }
        }

        // After an overflow sale, refreshOverflowSlot has put the next overflow item into the same
        // sprite, so that sprite takes the focus.
        if(overflowItemSold && GameState.getInstance().getOverflowItems().size() > 0)
        {
            setFocusedItem(overflowSlot.holdingItem);
        }


        // The whole subview is then rebuilt from GameState; spawnCount keeps the selection index
        // for the new view.
        GameState.getInstance().spawnCount = menuItems.indexOf(selectedItem);
        GameState.getInstance().mainLoadoutLayer.showSubview(LoadoutLayer.menuButtonTags.kTagMenuButtonEquip.ordinal());
        CCMenuManager.sharedManager().switchMenu(1);
    }

    /**
     * Adds a lime arrow turned 180 degrees near the frame's bottom-right corner, 30 units in from
     * the right edge and up from the bottom. It is a child of the frame, so refreshDescription's
     * removeAllChildren also removes it.
     */
    public void addEquipArrow(CCSprite descriptionFrame)
    {
        //arrow
        CGPoint arrowBorders = CGPoint.make(30.0f,30.0f);
        CCSprite arrow = CCSprite.sprite("Loadout/loadout_arrow.png");
        arrow.setColor(GunnarExtensions.colorLime);
        arrow.setAnchorPoint(CGPoint.ccp(0,1));
        arrow.setOpacity(200);
        arrow.setRotation(180);
        arrow.setPosition(CGPoint.ccp(descriptionFrame.contentSize().width - arrowBorders.x,0 + arrowBorders.y));
        descriptionFrame.addChild(arrow,1);
    }

    /**
     * Issues the equip/unequip action for the selected item.
     */
    @Override
    protected void activateSelectedItem()
    {
        ccMacros.CCLOGINFO(logTag, "activateSelectedItem");
        if(selectedItem != null)
        {
            selectedItem.unselected();
            selectedItem.activate();

            // Equipped items of types 0 and 1 stay in place, matching the drag rule that keeps
            // those equip slots filled; other equipped items go through sellSelectedItem, and bag
            // or overflow items go through equipSelectedItem.
            InventoryItem menuItem = (InventoryItem)selectedItem;
            if(menuItem.slot.selected)
            {
                EquippableItem item = GameState.getInstance().getItemData().findItemById(menuItem.itemId);
                if(item.itemType == 0 || item.itemType == 1)
                {
                    return;
                }
                sellSelectedItem();
            }
            else
            {
                equipSelectedItem();
            }

        ccMacros.CCLOGINFO(logTag, "activateSelectedItem - activated!");
		}
		// Puts the menu back into its waiting state so the next key or touch is handled.
		state = CCMenu.MenuState.kMenuStateWaiting;
    }

    /**
     * Draws a fixed key legend. With anchor (1,0), its right edge sits half its scaled width in
     * from the screen's right edge and its bottom half its scaled height above the screen's
     * bottom.
     */
    public void addControlsHint()
    {
        CGSize s = CCDirector.sharedDirector().winSize();
        final CCLabelBMFont controlLabel = CCLabelBMFont.create("L - Previous Character\nR - Next Character\nB - Sell Item\nA - Equip Item", "GentiumGunnar30.fnt");
        controlLabel.setScale(GameState.getInstance().getScaleForDevice() * 0.5F);
        controlLabel.setPosition(CGPoint.ccp(s.width - controlLabel.getContentSize().width * 0.5F * controlLabel.getScaleX(), controlLabel.getContentSize().height * 0.5F * controlLabel.getScaleY()));
        controlLabel.setAnchorPoint(CGPoint.ccp(1,0));
        controlLabel.setColor(GunnarExtensions.colorWhite);
        addChild(controlLabel,6);
    }

    /**
     * Steps currentHero by direction, wrapping around the heroConsistentStats list. It saves the
     * result in killCount and rebuilds the subview; buildLayout reads killCount back.
     */
    public void switchCharacterInDirection(int direction)
    {
        ccMacros.CCLOGWARNING(logTag, "switchCharacterInDirection: " + direction + " character: " + currentHero);
        currentHero += direction;

        // With four heroes, -1 from hero 1 gives 0, which wraps to 4, and +1 from hero 4 gives 5,
        // which wraps to 1.
        if(currentHero < 1)
        {
            currentHero = GameState.getInstance().getHeroConsistentStats().size();
        }
        else if(currentHero > GameState.getInstance().getHeroConsistentStats().size())
        {
            currentHero = 1;
        }

        GameState.getInstance().killCount = currentHero;
        ccMacros.CCLOGWARNING(logTag, "switchCharacterInDirection:  character is now: " + currentHero);

        MyAudioEngine.getInstance().playEffectWithVolume("SoundFX/ButtonMediumPressed.wav", 0,0.7F);

        GameState.getInstance().spawnCount = menuItems.indexOf(selectedItem);
        GameState.getInstance().mainLoadoutLayer.showSubview(LoadoutLayer.menuButtonTags.kTagMenuButtonEquip.ordinal());
        CCMenuManager.sharedManager().switchMenu(1);

    }

    /**
     * marks the given item as focused (interesting for description purposes and selling)
     * @param item the item to focus
     */
    public void setFocusedItem(InventoryItem item)
    {
        // Ignores null items, items without a slot and calls made before markFrame exists.
        // Otherwise it moves markFrame onto the item's slot and rebuilds the description for the
        // item.
        if(item != null && item.slot != null && markFrame != null)
        {
            markFrame.setPosition(item.slot.getPosition());
            markFrame.setVisible(true);

            focusedItem = item;

            refreshDescription();
        }
    }

    /**
     * Removes and cleans up children tagged 8, the bobbing cursor arrows that createCursorArrow
     * makes during a drag.
     */
    public void removeArrowChildren()
    {
        CCNode child;
        for(int i = 0; i < children_.size(); i++)
        {
            child = children_.get(i);
            if(child.getTag() == 8)
            {
                removeChild(child,true);
            }
        }
    }

    /**
     * Maps keys to actions and returns true only for keys it handled. D-pad keys move the
     * selection through getItemInDirection. The numeric codes come in pairs, one pair each for
     * activate, previous hero, next hero and the sell prompt; Enter also activates.
     */
    @Override
    public boolean ccKeyDown(int keyCode, KeyEvent event) {
        boolean success = false;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_UP:
                selectUp();
                success = true;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                selectDown();
                success = true;
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                selectPreviousMenuItem();
                success = true;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                selectNextMenuItem();
                success = true;
                break;

            case KeyEvent.KEYCODE_ENTER:
            case 96:
            case 108:
                activateSelectedItem();
                success = true;
                break;

            case 102:
            case 104:
                switchCharacterInDirection(-1);
                success = true;
                break;

            case 103:
            case 105:
                switchCharacterInDirection(1);
                success = true;
                break;

            case 97:
            case 109:
                toggleSellButton(this);
                success = true;
                break;
        }

        return success;
    }

    @Override
    public boolean ccTouchesBegan(MotionEvent event)
    {
        // Only single-pointer touches are handled; with more pointers nothing happens and false is
        // returned.
        int count = event.getPointerCount();
        boolean handled = false;
        switch (count)
        {
            case 1:
                CGSize s = CCDirector.sharedDirector().winSize();
                CGPoint location = CGPoint.ccp(event.getX(), event.getY());
                location = CCDirector.sharedDirector().convertToGL(location);

                // Both points start at the touch-down location: touchStartPoint for the drag
                // threshold and lastTouchPoint for the first drag delta.
                touchStartPoint = location;
                lastTouchPoint = location;
                touchedItem = null;

                // The band of menuHeight at the top of the screen belongs to the loadout menu, so
                // touches there never pick up an item.
                if(location.y < (s.height - GameState.getInstance().mainLoadoutLayer.menuHeight))
                {
                    CGRect touchRect;
                    for(Iterator iter = bagItemSprites.iterator(); iter.hasNext();)
                    {
                        InventoryItem item = (InventoryItem) iter.next();
                        // World bounding boxes compare sprites with the screen-space touch. The
                        // first visible sprite hit in bagItemSprites order wins and is focused at
                        // once, so a tap alone selects an item for the description and the sell
                        // prompt.
                        touchRect = GunnarExtensions.getWorldBoundingBox(item);
                        if(CGRect.containsPoint(touchRect, location))
                        {
                            if(item.getVisible())
                            {
                                touchedItem = item;
                                setFocusedItem(touchedItem);
                                handled = true;
                                break;
                            }

                        }
                    }
                }

                break;
        }

        return handled;
    }

    /**
     * A drag released below the menu band is tried as a drop; any other ending sends the touched
     * item back to its slot. Drag state and cursor arrows are cleared in every case, and the touch
     * is always consumed.
     */
    @Override
    public boolean ccTouchesEnded(MotionEvent event)
    {
        //used only for item dragging

        CGSize s = CCDirector.sharedDirector().winSize();
        CGPoint touchLocation = CGPoint.ccp(event.getX(),event.getY());
        CGPoint convertedLocation = CCDirector.sharedDirector().convertToGL(touchLocation);

        if(convertedLocation.y < (s.height - GameState.getInstance().mainLoadoutLayer.menuHeight))
        {
            if(isDragging)
            {
                // Puts the dragged item back from z-order 6 to the normal item level 5.
                touchedItem.getParent().reorderChild(touchedItem,5);
                CGPoint itemPos = touchedItem.getPosition();
                // The drop point is the item's center, its bottom-left position plus half its
                // scaled size, so a drop counts when the item's middle is over a slot.
                itemPos = CGPoint.ccpAdd(itemPos,CGPoint.ccp(touchedItem.contentSize().width * 0.5F * touchedItem.getScaleX(),touchedItem.contentSize().height * 0.5F * touchedItem.getScaleY()));
                EquippableItem item = GameState.getInstance().getItemData().findItemById(touchedItem.itemId);

                boolean itemPlaced = false;
                for(Iterator iter = itemSlots.iterator(); iter.hasNext();)
                {
                    InventorySlot slot = (InventorySlot)iter.next();

                    CGRect slotRect = GunnarExtensions.getWorldBoundingBox(slot);

                    // Only the first visible slot under the center counts; the trailing break ends
                    // the search even for an invalid move, which then sends the item home.
                    if(CGRect.containsPoint(slotRect,itemPos) && slot.getVisible())
                    {
                        //do we have a valid move

                        //bag space to equip slot
                        boolean moveValid = true;
                        // Dropping onto an equip slot needs that slot's slotId to equal the item's
                        // type and the current hero to be allowed the item.
                        if(slot.selected)
                        {
                            //check if the equipslot is correct for the item
                            if(slot.slotId != item.itemType)
                                moveValid = false;
                            else if(!item.isAvailableForHero(currentHero)) moveValid = false;

                        }//equip slot valid


                        //equip slot to bagspace
                        if(touchedItem.slot.selected)
                        {
                            // When an equipped item goes to an occupied slot, the occupant swaps
                            // into the vacated equip slot, so it too must match that slot's type
                            // and be usable by the hero.
                            if(slot.holdingItem != null)
                            {
                                EquippableItem occupyingItem = GameState.getInstance().getItemData().findItemById(slot.holdingItem.itemId);

                                if(touchedItem.slot.slotId != occupyingItem.itemType)
                                    moveValid = false;
                                else if(!occupyingItem.isAvailableForHero(currentHero)) moveValid = false;

                            }
                            else //item types 0 and 1 can't leave their equip slot empty
                            {
                                if(item.itemType == 0 || item.itemType == 1)
                                    moveValid = false;
                            }

                        }//bag space valid

                        //nothing can be dropped onto the overflow slot
                        if(slot == overflowSlot)
                            moveValid = false;

                        //the overflow item can only go to an empty slot
                        if(touchedItem.slot == overflowSlot && slot.holdingItem != null)
                            moveValid = false;


                        // A valid move either swaps with the occupant or vacates the source slot,
                        // then places the dragged item; each change goes through storeSlotItem so
                        // that GameState matches the views.
                        if(moveValid)
                        {
                            InventoryItem menuItem;
                            if(slot.holdingItem != null)
                            {
                                // The occupant takes the dragged item's old slot and is stored
                                // there; the target slot is then cleared and stored as -1, and it
                                // is filled again just below.
                                slot.holdingItem.slot = touchedItem.slot;
                                slot.holdingItem.slot.holdingItem = slot.holdingItem;

                                //store the item
                                storeSlotItem(slot.holdingItem.slot,slot.holdingItem.itemId);
                                slot.holdingItem.animateToSlot();

                                menuItem = slot.holdingItem;
                                slot.holdingItem = null;
                                storeSlotItem(slot,-1);
                            }
                            else
                            {
                                touchedItem.slot.holdingItem = null;
                                storeSlotItem(touchedItem.slot,-1);
                                menuItem = null;
                            }

                            // The dragged overflow item was the head of overflowItems, so it
                            // leaves that list once placed.
                            if(touchedItem.slot == overflowSlot)
                                GameState.getInstance().getOverflowItems().remove(0);

                            touchedItem.slot = slot;//slot is the new slot
                            slot.holdingItem = touchedItem;

                            //store the item
                            storeSlotItem(slot,touchedItem.itemId);

                            //now mark the dragged item as focused
                            setFocusedItem(touchedItem);

                            //now sync the statuses of all the items
                            refreshBagItemStates();

                            // The swapped-out item is refreshed on its own, since it may now sit
                            // in an equip slot, which refreshBagItemStates does not visit.
                            if(menuItem != null)
                                refreshItemState(menuItem,GameState.getInstance().getItemData().findItemById(menuItem.itemId));

                            itemPlaced = true;
                            break;
                        }// valid move

                        //only the first slot under the item counts
                        break;
                    }
                }//placed item

                // Stops the lift-up scale action and resets the drag enlargement to the normal
                // half device scale. A placed item snaps onto its new slot at once; a refused one
                // animates back.
                touchedItem.stopAllActions();
                touchedItem.setScale(GameState.getInstance().getDeviceScale() * 0.5F);
                if(!itemPlaced)
                {
                    touchedItem.animateToSlot();
                }
                else
                    touchedItem.snapToSlot();

                // The item's arrow was hidden when the drag started, so its marks are recomputed
                // for where it now sits.
                refreshItemState(touchedItem,item);

                if(itemPlaced)
                {//short audio for movement
                    playEquipSound(item);
                }
                touchedItem = null;

                // Refreshes stat labels, slot colors and the overflow slot, which may now show the
                // next overflow item or be hidden.
                refreshStatLabels();
                updateSlotColors();

                refreshOverflowSlot();

            }
        }

        // Reached for taps and for drags released in the menu band, where touchedItem is still
        // set; the item is scaled back and returned to its slot.
        if(touchedItem != null)
        {
            touchedItem.stopAllActions();
            touchedItem.setScale(GameState.getInstance().getDeviceScale() * 0.5F);
            touchedItem.animateToSlot();
        }


        touchedItem = null;

        isDragging = false;

        removeArrowChildren();
		return true;
	}

    @Override
    public boolean ccTouchesMoved(MotionEvent event)
    {
        int count = event.getPointerCount();
        switch (count)
        {
            case 1:

                CGPoint location = CGPoint.ccp(event.getX(), event.getY());
                location = CCDirector.sharedDirector().convertToGL(location);

                // A drag starts once the finger is more than 5 / iPadScaleFactor away from the
                // touch-down point while an item is held; with a factor of 2 that is 2.5 units.
                if(CGPoint.ccpLength(CGPoint.ccpSub(location,touchStartPoint)) > 5 / GameState.getInstance().getiPadScaleFactor() && touchedItem != null && !isDragging)
                {
                    isDragging = true;

                    // push equip item out of place, make it jump a bit
                    touchedItem.setPosition(CGPoint.ccp(touchedItem.getPosition().x, location.y + touchedItem.contentSize().height * touchedItem.getScaleY() * 0.3F / GameState.getInstance().getDeviceScale()));
                    // Z-order 6 keeps the dragged item above the other items at 5 and the slots at
                    // 4.
                    touchedItem.getParent().reorderChild(touchedItem,6);
                    if(focusedItem == touchedItem)
                        markFrame.setVisible(false);

                    touchedItem.hideArrow();

                    // Shows a cursor arrow over the equip slot that fits the item;
                    // removeArrowChildren clears it when the touch ends.
                    positionArrowOverSlot(touchedItem);
                    // Grows the item from its normal 0.5 to 0.7 of device scale over 0.08 seconds;
                    // ccTouchesEnded stops this action and resets the scale.
                    touchedItem.runAction(CCScaleTo.action(0.08F, 0.7F * GameState.getInstance().getDeviceScale()));

                }
                else if(isDragging && touchedItem != null)
                {
                    // Moves the item by the finger's change since the previous event, so the
                    // offset from the lift-up jump is kept while dragging.
                    CGPoint moveDelta = CGPoint.ccpSub(location,lastTouchPoint);
                    lastTouchPoint = CGPoint.ccp(event.getX(), event.getY());
                    lastTouchPoint = CCDirector.sharedDirector().convertToGL(lastTouchPoint);

                    CGPoint newPos = CGPoint.ccpAdd(touchedItem.getPosition(), moveDelta);
                    touchedItem.setPosition(newPos);
                }
                break;
        }

        return true;
    }

    /**
     * Lays out the five equip slots of the current hero beside the character portrait,
     * each with its equipped item.
     */
    public void populateBagItems()
    {
        CCSprite referencePortrait = characterSprite;
        // The first slot position is the portrait's bottom-left corner: the portrait's anchor is
        // (0,1), so its position is its top-left.
        CGPoint currentItemPos = CGPoint.ccp(referencePortrait.getPosition().x,referencePortrait.getPosition().y - referencePortrait.contentSize().height * referencePortrait.getScaleY());

        int bagSpacesStartPos = 0;
        for(int i = 0; i < 5; i++)
        {
            // Heroes are 1-based, so the stats list is read at currentHero - 1.
            HeroStat states = (HeroStat)GameState.getInstance().getHeroConsistentStats().get(currentHero - 1);
            int itemId = ((Integer)states.heroDoll.get(i)).intValue();

            EquippableItem item = GameState.getInstance().getItemData().findItemById(itemId);

            if(i == 3)
            {
                //slots 3 and 4 go to the right of the portrait
                currentItemPos = CGPoint.ccp(referencePortrait.getPosition().x + referencePortrait.contentSize().width * referencePortrait.getScaleX(), referencePortrait.getPosition().y - referencePortrait.contentSize().height * referencePortrait.getScaleY());
            }

            Map returnInfo = createItemSlot(item,currentItemPos,this);
            InventoryItem itemSprite = (InventoryItem)returnInfo.get("kItemSprite");
            InventorySlot slot = (InventorySlot)returnInfo.get("kItemSpaceSprite");
            slot.slotId = i;
            slot.selected = true;

            if(i < 3)//slots 0 to 2 go to the left of the portrait
            {
                // Left-hand slots shift left by one slot width to sit beside the portrait, and the
                // item snaps again to follow its slot.
                slot.setPosition(CGPoint.ccpSub(slot.getPosition(),CGPoint.ccp(slot.contentSize().width * slot.getScaleX(),0)));
                if(itemSprite != null)
                    itemSprite.snapToSlot();
            }
            // Each slot goes one slot height higher, so slots 0 to 2 stack upward on the left and
            // slots 3 and 4 on the right.
            currentItemPos = CGPoint.ccp(currentItemPos.x,currentItemPos.y + slot.contentSize().height * slot.getScaleY());

            itemSlots.add(slot);
            if(itemSprite != null)
            {
                bagItemSprites.add(itemSprite);
                // Menu order comes from insertion. Slots 0 to 2 go to the front, which reverses
                // them; slots 3 and 4 then go in at the position after them. With all five filled
                // the order is 2, 1, 0, 4, 3, ahead of the bag items that layoutOwnedItems appends
                // later.
                if(i <= 2)
                    menuItems.add(0,itemSprite);
                else if(i <= 4)
                {
                    if(bagSpacesStartPos == 0)
                        bagSpacesStartPos = menuItems.size();
                    menuItems.add(bagSpacesStartPos,itemSprite);
                }
                else
                    menuItems.add(itemSprite);
            }

        }
    }

    @Override
    public void deselectMenuItem()
    {
        // Hides the focus frame together with the menu's own deselection.
        if(markFrame != null)
            markFrame.setVisible(false);

        super.deselectMenuItem();
    }

    /**
     * Lays out fifteen bag slots as three rows of five, centered horizontally near the bottom of
     * the screen. Slots are first placed relative to (0,0), with rows going downward. All sprites
     * and slots are then shifted by the position computed for nodeLayer, which serves only this
     * arithmetic and is never added to the scene.
     */
    public void layoutOwnedItems()
    {
        CGPoint ownedItemsPadding = CGPoint.make(34,10);
        ownedItemsPadding.x *= GameState.getInstance().getScaleForDevice();
        ownedItemsPadding.y *= GameState.getInstance().getScaleForDevice();

        if(GameState.getInstance().isIPad())
        {
            ownedItemsPadding.x += 30;
            ownedItemsPadding.y += 10;
        }


        CGPoint currentItemPos = CGPoint.ccp(0,0);

        CCNode nodeLayer = CCNode.node();

        ArrayList masterItems = new ArrayList(10* 3);
        InventorySlot slot = null;
        int ownedItems = 3 * 5;
        for(int i = 0; i < ownedItems; i++)
        {
            int itemId;
            // Bag slots past the end of ownedItems are built with id -1.
            if(i < GameState.getInstance().getOwnedItems().size())
                itemId = ((Integer)GameState.getInstance().getOwnedItems().get(i)).intValue();
            else
                itemId = -1;

            EquippableItem item = GameState.getInstance().getItemData().findItemById(itemId);

            Map returnInfo = createItemSlot(item,currentItemPos,this);
            InventoryItem itemSprite = (InventoryItem)returnInfo.get("kItemSprite");
            slot = (InventorySlot)returnInfo.get("kItemSpaceSprite");
            if(itemSprite != null)
            {
                bagItemSprites.add(itemSprite);
                menuItems.add(itemSprite);
            }

            // slotType is the slot's ownedItems index, which storeSlotItem, findBagItem,
            // syncOwnedItems and the grid navigation rely on.
            slot.slotType = i;
            slot.locked = true;

            itemSlots.add(slot);

            if(item != null)
                refreshItemState(itemSprite,item);

            // After every fifth slot except the last, the next row starts at x 0, one slot height
            // lower.
            if(((i + 1) % 5) == 0 && i < ownedItems - 1)
            {
                currentItemPos = CGPoint.ccp(0, currentItemPos.y - slot.contentSize().height * slot.getScaleY());
            }
            else
                currentItemPos = CGPoint.ccp(currentItemPos.x + slot.contentSize().width * slot.getScaleX(), currentItemPos.y);

            if(itemSprite != null)
                masterItems.add(itemSprite);
            masterItems.add(slot);
        }

        // After the last slot, currentItemPos is (5 widths, -2 heights), so the size is five
        // widths by -2 + 4 = 2 heights. The position below then puts the top row 2 heights above
        // ownedItemsPadding.y and the bottom row at it.
        nodeLayer.setContentSize(CGSize.make(currentItemPos.x, currentItemPos.y + slot.contentSize().height * slot.getScaleY() * 4));

        CGSize s = CCDirector.sharedDirector().winSize();

        if(GameState.getInstance().isIPad())
            nodeLayer.setPosition(CGPoint.ccp(s.width / 2 - nodeLayer.contentSize().width / 2,ownedItemsPadding.y + nodeLayer.contentSize().height));
        else
            nodeLayer.setPosition(CGPoint.ccp(s.width / 2 - nodeLayer.contentSize().width / 2,ownedItemsPadding.y + nodeLayer.contentSize().height));

        // Sprites and slots shift by the same offset, which keeps each sprite aligned with the
        // slot it was snapped to.
        for(Iterator iter = masterItems.iterator(); iter.hasNext();)
        {
            CCNode locItem = (CCNode)iter.next();
            locItem.setPosition(CGPoint.ccpAdd(locItem.getPosition(),nodeLayer.getPosition()));
        }
    }

    /**
     * Builds the overflow slot near the top-right, below the menu band, only when overflowItems is
     * non-empty, and shows the list's first item there. A red label tagged 109 sits above the
     * slot, and refreshOverflowSlot rewrites it with the count.
     */
    public void layoutOverflowItem()
    {
        CGPoint overflowPadding = CGPoint.make(100,60);
        overflowPadding.x *= GameState.getInstance().getScaleForDevice();
        overflowPadding.y *= GameState.getInstance().getScaleForDevice();
        if(GameState.getInstance().isIPad()) overflowPadding.x += 20;

        if(GameState.getInstance().getOverflowItems().size() > 0)
        {
            CCNode tempItem = CCNode.node();
            int itemId = ((Integer)GameState.getInstance().getOverflowItems().get(0)).intValue();

            EquippableItem item = GameState.getInstance().getItemData().findItemById(itemId);

            Map returnInfo = createItemSlot(item,CGPoint.ccp(0,0),this);
            InventoryItem itemSprite = (InventoryItem)returnInfo.get("kItemSprite");
            InventorySlot slot = (InventorySlot)returnInfo.get("kItemSpaceSprite");
            bagItemSprites.add(itemSprite);
            menuItems.add(itemSprite);

            itemSlots.add(slot);

            CGSize s = CCDirector.sharedDirector().winSize();

            // tempItem is added only to carry this position; the sprite, slot and label all take
            // their positions from it.
            tempItem.setPosition(CGPoint.ccp(s.width - overflowPadding.x - itemSprite.contentSize().width * itemSprite.getScaleX(), s.height - overflowPadding.y - GameState.getInstance().mainLoadoutLayer.menuHeight - slot.contentSize().height * slot.getScaleY()));
            addChild(tempItem,4);

            CCLabelBMFont currentItemOverflowLabel = CCLabelBMFont.create("Overflow","GentiumGunnar19.fnt");
            currentItemOverflowLabel.setScale(GameState.getInstance().getDeviceScale() * 0.5F);
            currentItemOverflowLabel.setPosition(tempItem.getPosition());

            currentItemOverflowLabel.setPosition(CGPoint.ccpAdd(currentItemOverflowLabel.getPosition(),CGPoint.ccp(slot.contentSize().width * slot.getScaleX() * 0.5F,2 + slot.contentSize().height * slot.getScaleY())));
            currentItemOverflowLabel.setAnchorPoint(CGPoint.ccp(0.5F,0));//middle-bottom
            currentItemOverflowLabel.setColor(GunnarExtensions.colorRed);
            // Tag 109 is how refreshOverflowSlot finds the label to update or remove it.
            addChild(currentItemOverflowLabel,10,109);

            itemSprite.setPosition(CGPoint.ccpAdd(itemSprite.getPosition(),tempItem.getPosition()));
            slot.setPosition(CGPoint.ccpAdd(slot.getPosition(),tempItem.getPosition()));

            this.overflowSlot = slot;

            refreshOverflowSlot();
        }
    }

    /**
     * Rebuilds the description for focusedItem inside the frame from showItemDetails, found as the
     * parent of the current itemDescription. Nothing happens while nothing is focused.
     */
    public void refreshDescription()
    {
        if(focusedItem != null)
        {
            CGPoint btnMargins = CGPoint.make(36,15);
            final EquippableItem item = GameState.getInstance().getItemData().findItemById(focusedItem.itemId);

            CCSprite descriptionFrame = (CCSprite)itemDescription.getParent();
            if(descriptionFrame != null)
                descriptionFrame.removeChild(itemDescription,true);
            // Clearing all children also drops the old better-item arrow, so the arrow is added
            // again only if it still applies.
            descriptionFrame.removeAllChildren(true);


            ItemDescription itemDescription = ItemDescription.create(item,(int)((descriptionFrame.contentSize().height - 4 * btnMargins.y) / 1.8F));
            itemDescription.setPosition(CGPoint.ccp(btnMargins.x,descriptionFrame.contentSize().height - btnMargins.y));
            itemDescription.setAnchorPoint(CGPoint.ccp(0,0));
            itemDescription.setScale(1.8F);

            descriptionFrame.addChild(itemDescription,0);

            this.itemDescription = itemDescription;

            if(item != null && GameState.getInstance().isBetterForHero(item,currentHero))
            {
                addEquipArrow(descriptionFrame);
            }

            final HeroStat stats = GameState.getInstance().getHeroStatByType(currentHero);
            // The level labels turn red when the current hero's level is below the item's required
            // level.
            if(stats.lvl < item.requiredLevel)
            {
                itemDescription.levelLabel.setColor(GunnarExtensions.colorRed);
                itemDescription.levelValueLabel.setColor(GunnarExtensions.colorRed);
            }
        }
    }

    /**
     * Makes the overflow slot show the head of overflowItems, reusing its sprite by swapping the
     * display frame and id, or creating a sprite when the slot is empty, and updates the label to
     * the count. When the list is empty, the slot is hidden and its label and sprite are removed
     * from the scene and from both lists.
     */
    public void refreshOverflowSlot()
    {
        if(GameState.getInstance().getOverflowItems().size() > 0)
        {
            int itemId = ((Integer)GameState.getInstance().getOverflowItems().get(0)).intValue();
            EquippableItem item = GameState.getInstance().getItemData().findItemById(itemId);

            InventoryItem overflowItem = this.overflowSlot.holdingItem;
            InventorySlot slot = this.overflowSlot;
            if(overflowItem == null)
            {
                overflowItem = InventoryItem.create(item);
                overflowItem.slot = slot;
                slot.holdingItem = overflowItem;

                overflowItem.snapToSlot();
                addChild(overflowItem,5);
                bagItemSprites.add(overflowItem);
                menuItems.add(overflowItem);
            }
            else
            {
                CCSpriteFrame itemFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(NSString.formatString("%s.png", item.spriteName));
                overflowItem.itemSprite.setDisplayFrame(itemFrame);

                overflowItem.itemId = item.itemId;

                slot.holdingItem = overflowItem;
            }

            //update the counter
            CCNode overflowCounter = getChildByTag(109);

            if(overflowCounter != null)
                ((CCLabelBMFont)overflowCounter).setString(NSString.formatString("Overflow (%d)",GameState.getInstance().getOverflowItems().size()));
        }
        else if(overflowSlot != null)
        {
            CCNode overflowCounter = getChildByTag(109);
            if(overflowCounter != null)
                removeChildByTag(109,true);
            overflowSlot.setVisible(false);

            InventoryItem overflowItem = overflowSlot.holdingItem;
            if(overflowItem != null)
            {
                overflowSlot.holdingItem = null;
                bagItemSprites.remove(overflowItem);
                menuItems.remove(overflowItem);
                overflowItem.removeFromParentAndCleanup(true);
            }

        }
    }

    /**
     * Hangs the title from just below the menu band at the top center with anchor (0.5,1);
     * addCharacterPortrait places the portrait below it using its scaled height.
     */
    public void addTitle()
    {
        CGSize winSize = CCDirector.sharedDirector().winSize();

        titleLabel = CCLabelBMFont.create("LOADOUT", "GentiumGunnarShadow30.fnt");
        titleLabel.setScale(1.0F * GameState.getInstance().getScaleForDevice());
        titleLabel.setAnchorPoint(CGPoint.ccp(0.5f,1));
        titleLabel.setPosition(CGPoint.ccp(winSize.width / 2,winSize.height - GameState.getInstance().mainLoadoutLayer.menuHeight));

        addChild(titleLabel,3);
    }

    /**
     * Recomputes the current hero's itemStatsSum, then writes each label according to the stat
     * kind at its index in equipStatsLabelValues.
     */
    public void refreshStatLabels()
    {
        HeroStat states = (HeroStat)GameState.getInstance().getHeroConsistentStats().get(currentHero - 1);
        states.updateItemStatsSum();

        CCLabelBMFont valueLabel;
        for(Iterator iter = statLabels.iterator(); iter.hasNext();)
        {
            valueLabel = (CCLabelBMFont) iter.next();
            switch(LoadoutLayer.equipStatsLabelValues[statLabels.indexOf(valueLabel)])
            {
                case kTagEquipStatsDamage:
                    valueLabel.setString(NSString.formatString("%d",states.itemStatsSum.damage));
                    break;
                case kTagEquipStatsRangedDamage:
                    valueLabel.setString(NSString.formatString("%d",states.itemStatsSum.rangedDamage));
                    break;
                case kTagEquipStatsDefense:
                    // Defense is shown through toPercentOffset with no decimals.
                    valueLabel.setString(NSString.formatString("%.0f",GunnarExtensions.toPercentOffset(states.itemStatsSum.defense)));
                    break;
                case kTagEquipStatsLevel:
                    valueLabel.setString(NSString.formatString("Lvl %d",states.lvl));
                    break;
            }
        }
    }

    /**
     * Builds four stat rows inside the portrait's lower-left area. Icons and value labels for
     * three stats run side by side from the bottom-left, and the level label sits on its own line
     * above them. It reads characterSprite, so it must run after addCharacterPortrait.
     */
    public void addStatRows()
    {
        assert characterSprite != null;

        statLabels = new ArrayList(3);

        CGPoint statRowMargins = CGPoint.make(12.0f,12.0f);
        CGPoint statRowLabelOffset = CGPoint.make(3.0f,1.0f);
        statRowMargins = CGPoint.ccpMult(statRowMargins, GameState.getInstance().getScaleForDevice());
        statRowLabelOffset = CGPoint.ccpMult(statRowLabelOffset, GameState.getInstance().getScaleForDevice());

        CGPoint startPos = CGPoint.ccp(characterSprite.getPosition().x + statRowMargins.x,characterSprite.getPosition().y - characterSprite.contentSize().height * characterSprite.getScaleY() + statRowMargins.y);

        CCSprite statsIcon;
        CCLabelBMFont valueLabel;
        for(int i = 0; i < 4; i++)
        {
            String spritename = "";
            switch(LoadoutLayer.equipStatsLabelValues[i])
            {
                case kTagEquipStatsDamage:
                    spritename = "statsicon_melee";
                    break;
                case kTagEquipStatsRangedDamage:
                    spritename = "statsicon_ranged";
                    break;
                case kTagEquipStatsDefense:
                    spritename = "statsicon_defense";
                    break;
            }

            String path = "CharacterSubview/" + spritename + ".png";

            // The level row has no icon, so the path built for it above is never loaded.
            if(i != LoadoutLayer.equipStatsLabels.kTagEquipStatsLevel.ordinal())// the level has no icon
            {
                statsIcon = CCSprite.sprite(path);
                statsIcon.setScale(GameState.getInstance().getScaleForDevice() * 0.5F);
                statsIcon.setAnchorPoint(CGPoint.ccp(0,0));
                statsIcon.setPosition(startPos);

                //tint our gray icon here
                statsIcon.setColor(GunnarExtensions.colorCream);

                startPos = CGPoint.ccp(startPos.x + statsIcon.contentSize().width * statsIcon.getScaleX(),startPos.y);
                addChild(statsIcon,3);
            }


            // add the stats value
            valueLabel = CCLabelBMFont.create("1.234","GentiumGunnar19.fnt");
            valueLabel.setScale(GameState.getInstance().getScaleForDevice() * 0.5F);
            valueLabel.setAnchorPoint(CGPoint.ccp(0,0));
            if(i == LoadoutLayer.equipStatsLabels.kTagEquipStatsLevel.ordinal())
            {
                // The level label goes back to the left margin and up by 1.2 label heights, which
                // starts a second line.
                startPos = CGPoint.ccp(characterSprite.getPosition().x + statRowMargins.x,characterSprite.getPosition().y - characterSprite.contentSize().height * characterSprite.getScaleY() + statRowMargins.y + 1.2f * valueLabel.contentSize().height * valueLabel.getScaleY());
            }
            valueLabel.setPosition(startPos);
            // The next icon starts after this label's width plus a small offset. The label still
            // holds its placeholder text here, so that text's width sets the spacing.
            startPos = CGPoint.ccp(startPos.x + valueLabel.contentSize().width * valueLabel.getScaleX() + statRowLabelOffset.x,startPos.y);
            statLabels.add(valueLabel);
            addChild(valueLabel,3);
        }

        // Replaces the placeholder texts with real values.
        refreshStatLabels();

    }

    /**
     * Return 1 if getItemInDirection reports -1 for the key,
     * -1 if it reports -2, else 0.
     * @param directionKey the pressed key code
     * @param event the key event
     * @return the end-of-menu state
     */
    @Override
    public int keyWillReachEndOfMenu(int directionKey, KeyEvent event)
    {
        int validity = 0;

        // Only direction keys with a current selection are checked; any other key reports 0.
        if(selectedItem != null && isDirectionKey(directionKey))
        {
            int atEnd = getItemInDirection(directionKey);

            if(atEnd == -1)
                validity = 1;
            else if(atEnd == -2)
                validity = -1;
        }

        return validity;
    }

    /**
     * Tints each slot whose item the current hero cannot use dark red (170,0,0). All other slots,
     * including empty ones, return to white, which clears tints left from a previous hero.
     */
    public void updateSlotColors()
    {
        InventorySlot slot;
        for(Iterator iter = itemSlots.iterator(); iter.hasNext();)
        {
            slot = (InventorySlot) iter.next();
            if(slot.holdingItem != null)
            {
                EquippableItem item = GameState.getInstance().getItemData().findItemById(slot.holdingItem.itemId);
                if(!item.isAvailableForHero(currentHero)) slot.setColor(ccColor3B.ccc3(170,0,0));
                else slot.setColor(GunnarExtensions.colorWhite);
            }
            else slot.setColor(GunnarExtensions.colorWhite);
        }
    }

    /**
     * Brings the five equip-slot sprites in line with the current hero's heroDoll. Ids above zero
     * that resolve to an item get a sprite, either reused by swapping its frame and id or created
     * in the slot. Any other id removes the slot's sprite from the scene and from bagItemSprites
     * and menuItems.
     */
    public void syncEquippedItems()
    {
        InventoryItem equippedItem;
        for(int i = 0 ; i < 5; i++)
        {
            HeroStat heroStats = (HeroStat)GameState.getInstance().getHeroConsistentStats().get(currentHero - 1);
            int slottedItemId = ((Integer)heroStats.heroDoll.get(i)).intValue();

            EquippableItem heroItem = GameState.getInstance().getItemData().findItemById(slottedItemId);

            if (slottedItemId > 0) // if there is an item in the slot...
            {
                if (heroItem != null)//try and find it
                {
                    // findSlot finds the slot because populateBagItems built equip slots for all
                    // five slotIds, filled or not.
                    equippedItem = findEquippedItem(i);
                    InventorySlot slot = findSlot(i);

                    // if this slot doesn't yet have a view representation of the item,
                    // create it!
                    if(equippedItem == null)
                    {
                        // New sprites are appended to the end of menuItems, not inserted in the
                        // populateBagItems order.
                        equippedItem = InventoryItem.create(heroItem);
                        equippedItem.slot = slot;
                        slot.holdingItem = equippedItem;
                        //place it immediately above the slot
                        equippedItem.snapToSlot();
                        addChild(equippedItem,5);
                        bagItemSprites.add(equippedItem);
                        menuItems.add(equippedItem);
                    }
                    else
                    {
                        CCSpriteFrame itemFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(NSString.formatString("%s.png", heroItem.spriteName));
                        equippedItem.itemSprite.setDisplayFrame(itemFrame);

                        equippedItem.itemId = heroItem.itemId;

                        slot.holdingItem = equippedItem;
                    }

                }

            }
            else // find a view item that might have to be removed
            {
                equippedItem = findEquippedItem(i);
                if(equippedItem != null)
                {
                    equippedItem.slot.holdingItem = null;
                    bagItemSprites.remove(equippedItem);
                    menuItems.remove(equippedItem);
                    equippedItem.removeFromParentAndCleanup(true);
                }
            }
        }
    }

    /**
     * Brings bag-slot sprites in line with ownedItems, read at each slot's slotType, in the same
     * way syncEquippedItems does for the doll, and refreshes each remaining item's marks.
     */
    public void syncOwnedItems()
    {
        //bring the item sprites of all bag slots in line with the owned items

        InventoryItem bagItem;

        InventorySlot slot;
        for(Iterator iter = itemSlots.iterator(); iter.hasNext();)
        {
            slot = (InventorySlot) iter.next();


            if(slot.locked)
            {
                int bagItemIndex = slot.slotType;

                int itemInBagId = ((Integer)GameState.getInstance().getOwnedItems().get(bagItemIndex)).intValue();
                EquippableItem item = GameState.getInstance().getItemData().findItemById(itemInBagId);

                // Entries set to -1 after a sale or move take the removal branch, since only ids
                // above zero count as items.
                if (itemInBagId > 0) // if there is an item in the slot...
                {
                    if (item != null)//try and find it
                    {
                        bagItem = findBagItem(bagItemIndex);

                        // if this slot doesn't yet have a view representation of the item,
                        // create it!
                        if(bagItem == null)
                        {

                            bagItem = InventoryItem.create(item);
                            bagItem.slot = slot;

                            slot.holdingItem = bagItem;

                            bagItem.snapToSlot();

                            addChild(bagItem,5);
                            bagItemSprites.add(bagItem);
                            menuItems.add(bagItem);
                        }
                        else
                        {

                            CCSpriteFrame itemFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(NSString.formatString("%s.png", item.spriteName));
                            bagItem.itemSprite.setDisplayFrame(itemFrame);

                            bagItem.itemId = item.itemId;
                        }

                        //let's update the state of the item
                        refreshItemState(bagItem,item);

                    }

                }
                else // find a view item that might have to be removed
                {
                    bagItem = findBagItem(bagItemIndex);
                    if(bagItem != null)
                    {
                        bagItem.slot.holdingItem = null;
                        bagItemSprites.remove(bagItem);
                        menuItems.remove(bagItem);
                        bagItem.removeFromParentAndCleanup(true);
                    }
                }
            }
        }
    }

    /**
     * Re-runs refreshItemState for the sprite in each filled bag slot, without creating or
     * removing sprites; ccTouchesEnded calls it after every drop.
     */
    public void refreshBagItemStates()
    {
        InventorySlot slot;
        for(Iterator iter = itemSlots.iterator(); iter.hasNext();)
        {
            slot = (InventorySlot) iter.next();


            if(slot.locked)
            {
                int bagItemIndex = slot.slotType;
                int itemInBagId = ((Integer)GameState.getInstance().getOwnedItems().get(bagItemIndex)).intValue();

                EquippableItem item = GameState.getInstance().getItemData().findItemById(itemInBagId);

                if (itemInBagId > 0) // if there is an item in the slot...
                {
                    if (item != null)//try and find it
                    {
                        InventoryItem bagItem = findBagItem(bagItemIndex);
                        refreshItemState(bagItem,item);
                    }

                }
            }
        }
    }

    /**
     * Shows the loadout tutorial once, and only while the loadout layer is running. Bit 2 of
     * tutorialsShown is set before the dialog appears, so later entries skip it.
     */
    @Override
    public void onEnter() {
        super.onEnter();

        if(GameState.getInstance().mainLoadoutLayer.isRunning())
        {
            if((GameState.getInstance().getTutorialsShown() & 2) == 0)
            {
                //InfoLayer Description Panel
                GameState.getInstance().addTutorialShown(2);

                ArrayList buttonTitles = new ArrayList();
                buttonTitles.add("OK");

                // The loadout layer is disabled while the dialog shows; this view is the dialog's
                // listener, and onConfirm re-enables the layer.
                GameState.getInstance().mainLoadoutLayer.onExit();

                InfoLayer newInfoLayer = InfoLayer.create(NSString.formatString("Loadout\n\nIn this view you can equip all characters.\nTo equip an item, press A.\n\nSome items can only be equipped by\ncertain classes, or require a minimum level.\nItems in your bag that are marked red\ncannot be equipped by the current character."),
                        GameState.getInstance().mainLoadoutLayer, -1, this);

                newInfoLayer.showTitle("Tutorial");
                newInfoLayer.addButtons(buttonTitles);

                GameState.getInstance().getMainMenuLayer().addChild(newInfoLayer,3005);
            }
        }
    }

    /**
     * Creates bagItemSprites, which every later slot builder appends to, and the portrait sprite,
     * tagged with the hero index. The lock icon is centered horizontally on the portrait near its
     * lower part; refreshCharacterPortrait decides whether it shows.
     */
    public void addCharacterPortrait()
    {
        bagItemSprites = new ArrayList(5);

        CGSize s = CCDirector.sharedDirector().winSize();

        String portraitImg = NSString.formatString("%s%s", "character_", GameState.getHeroTypeName(currentHero));

        CCSprite characterSprite = CCSprite.sprite("CharacterSubview/" + portraitImg.toString() + ".png");
        characterSprite.setScale(GameState.getInstance().getDeviceScale() * 0.5F);
        characterSprite.setAnchorPoint(CGPoint.ccp(0,1));
        // The portrait is anchored top-left, centered horizontally and placed below the menu band
        // and the title's scaled height.
        characterSprite.setPosition(CGPoint.ccp(s.width / 2 - characterSprite.contentSize().width * 0.5F * characterSprite.getScaleX(),s.height - GameState.getInstance().getDeviceScale() * 2 - GameState.getInstance().mainLoadoutLayer.menuHeight - titleLabel.contentSize().height * titleLabel.getScaleY()));

        characterSprite.setTag(currentHero);

        addChild(characterSprite,3,currentHero);

        this.characterSprite = characterSprite;

        //class lock icon
        this.lockIcon = CCSprite.sprite("CharacterSubview/lock_icon.png");
        lockIcon.setScale(0.4F * GameState.getInstance().getDeviceScale());
        lockIcon.setAnchorPoint(CGPoint.ccp(0,0));
        lockIcon.setPosition(CGPoint.ccp(characterSprite.getPosition().x + characterSprite.contentSize().width * characterSprite.getScaleX() * 0.5F - lockIcon.contentSize().width * lockIcon.getScaleX() * 0.5F,characterSprite.getPosition().y - characterSprite.contentSize().height * characterSprite.getScaleY() * 0.8F + lockIcon.contentSize().height * lockIcon.getScaleY() * 0.5F));
        addChild(lockIcon,14);

    }

    /**
     * Takes the selected equipped item off the hero: its doll entry is cleared through
     * storeSlotItem, its id goes to GameState.addItemToBag, and the subview is rebuilt. Items
     * outside equip slots are ignored.
     */
    protected void sellSelectedItem()
    {
        InventoryItem menuItem = (InventoryItem) selectedItem;
        if(menuItem.slot.selected)
        {
            if(menuItem.slot == overflowSlot)
                GameState.getInstance().getOverflowItems().remove(0);
            else
                storeSlotItem(menuItem.slot,-1);

            GameState.getInstance().addItemToBag(menuItem.itemId);

            GameState.getInstance().spawnCount = menuItems.indexOf(selectedItem);
            GameState.getInstance().mainLoadoutLayer.showSubview(LoadoutLayer.menuButtonTags.kTagMenuButtonEquip.ordinal());
            CCMenuManager.sharedManager().switchMenu(1);

        }
    }

    /**
     * For a bag or overflow item the current hero may use, removes it from its source (the head of
     * overflowItems, or -1 in ownedItems), passes it to GameState.equipItem, plays its sound and
     * rebuilds the subview. Items the hero cannot use are ignored.
     */
    protected void equipSelectedItem()
    {
        InventoryItem menuItem = (InventoryItem) selectedItem;
        if(!menuItem.slot.selected)
        {
            EquippableItem item = GameState.getInstance().getItemData().findItemById(menuItem.itemId);
            if(item.isAvailableForHero(currentHero))
            {

                if(menuItem.slot == overflowSlot)
                    GameState.getInstance().getOverflowItems().remove(0);
                else
                {
                    int bagSpaceType = menuItem.slot.slotType;
                    GameState.getInstance().getOwnedItems().set(bagSpaceType,-1);
                }

                // The selection index is saved before the rebuild so that the new view reselects
                // the same position.
                GameState.getInstance().spawnCount = menuItems.indexOf(selectedItem);
                GameState.getInstance().equipItem(item, currentHero);

                //short audio for equip effect
                playEquipSound(item);

                GameState.getInstance().mainLoadoutLayer.showSubview(LoadoutLayer.menuButtonTags.kTagMenuButtonEquip.ordinal());
                CCMenuManager.sharedManager().switchMenu(1);
            }
        }
    }

    /**
     * These wrappers pass getItemInDirection's result, an index or a -1 or -2 sentinel, straight
     * to doSelectItem.
     */
    protected void selectUp()
    {
        doSelectItem(getItemInDirection(19));
    }

    @Override
    protected void selectNextMenuItem()
    {
        doSelectItem(getItemInDirection(22));
    }

    @Override
    protected void selectPreviousMenuItem()
    {
        doSelectItem(getItemInDirection(21));
    }

    /**
     * Switches to the hero in the sender's tag without a rebuild, refreshing the portrait, equip
     * sprites, bag marks, slot colors, stats and description in place.
     */
    public void switchCharacterButton(Object sender)
    {
        if(!isDragging)
        {
            CCMenuItem menuItem = (CCMenuItem) sender;

            MyAudioEngine.getInstance().playEffectWithVolume("SoundFX/ButtonMediumPressed.wav", 0,0.7F);

            currentHero = menuItem.getTag();
            GameState.getInstance().killCount = currentHero;

            // An equipped focus is dropped because the equip slots now show another hero's items;
            // a focused bag item stays focused.
            if(focusedItem != null && focusedItem.slot.selected)
            {
                focusedItem = null;
                markFrame.setVisible(false);
            }

            refreshCharacterPortrait();
            syncEquippedItems();
            syncOwnedItems();
            updateSlotColors();
            refreshStatLabels();
            refreshDescription();
        }
    }

    protected void selectDown()
    {
        doSelectItem(getItemInDirection(20));
    }

    /**
     * Opens a dialog. For a focused bag or overflow item it asks, with index 0, to sell the item
     * for scaleValue(maxDurability) gold, and onConfirm acts on that answer. Otherwise an index-1
     * notice says that an item must be selected first or that equipped items cannot be sold.
     */
    public void toggleSellButton(Object sender)
    {
        if(!isDragging)
        {

            if(focusedItem != null && (focusedItem.slot.locked || focusedItem.slot == overflowSlot))
            {

                EquippableItem item = GameState.getInstance().getItemData().findItemById(focusedItem.itemId);

                float sellPrice = scaleValue(item.maxDurability);

                ArrayList answersTitles = new ArrayList();
                answersTitles.add("NO");
                answersTitles.add("YES");

                // The loadout layer is disabled while the dialog shows; onConfirm calls its
                // onEnter again.
                GameState.getInstance().mainLoadoutLayer.onExit();
                ConfirmLayer newConfirmLayer = ConfirmLayer.create(NSString.formatString("Really sell %s\n for %.0f Gold?", item.itemName, sellPrice),
                        GameState.getInstance().mainLoadoutLayer, 0, this);
                newConfirmLayer.addButtons(answersTitles);

                GameState.getInstance().getMainMenuLayer().addChild(newConfirmLayer, 3005);

            }
            else
            {
                ArrayList answersTitles = new ArrayList();
                answersTitles.add("OK");

                String message;
                if(focusedItem == null)
                    message = "Please select the item\nyou want to sell.";
                else
                    message = "You can only sell\n unequipped items.";

                GameState.getInstance().mainLoadoutLayer.onExit();
                ConfirmLayer newConfirmLayer = ConfirmLayer.create(NSString.formatString(message), GameState.getInstance().mainLoadoutLayer, 1, this);
                newConfirmLayer.addButtons(answersTitles);

                GameState.getInstance().getMainMenuLayer().addChild(newConfirmLayer,3005);
            }
        }
    }

    /**
     * Stands in markFrame for the menu's selection frame: the four frame children tagged 0 to 3
     * are hidden and the selected item is focused, so keyboard selection and focus always point at
     * the same item.
     */
    @Override
    public void updateSelectionFrame()
    {
        for(int i = 0; i < 4; i++)
        {
            CCSprite arrow = (CCSprite)selectionFrame.getChildByTag(i);
            arrow.setVisible(false);
        }

        setFocusedItem((InventoryItem) selectedItem);

    }
}
