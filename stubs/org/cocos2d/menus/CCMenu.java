// Stand-in for the game's gamepad-aware cocos2d-android CCMenu: items live in
// menuItems (apart from children); a targeted, swallowing touch handler that hit-tests items in
// world space; registered with the project's CCMenuManager while running; D-pad/gamepad keys move
// the selection and confirm keys activate the selected item.
package org.cocos2d.menus;

import android.view.KeyEvent;
import android.view.MotionEvent;
import java.util.ArrayList;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.protocols.MenuManagerProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class CCMenu extends CCLayer implements MenuManagerProtocol {
    public enum MenuState { kMenuStateWaiting, kMenuStateTrackingTouch }

    protected MenuState state = MenuState.kMenuStateWaiting;
    protected CCMenuItem selectedItem;
    protected ArrayList<CCMenuItem> menuItems = new ArrayList<CCMenuItem>();
    protected CCNode selectionFrame;
    public int orderHeight;
    public boolean isLoopingMenu;
    private boolean enabled = true;
    private Boolean verticallyAligned = false;
    private int lastIndex;

    public CCMenu() { this((CCMenuItem[]) null); }

    protected CCMenu(CCMenuItem... items) {
        CGSize s = CCDirector.sharedDirector().winSize();
        setPosition(s.width / 2, s.height / 2);
        setIsTouchEnabled(true);
        createSelectionFrames();
        if (items != null) {
            for (CCMenuItem item : items) {
                addChild(item, item.getZOrder(), item.getTag());
                menuItems.add(item);
            }
        }
    }

    public static CCMenu menu() { return new CCMenu(); }

    public static CCMenu menu(CCMenuItem... items) { return new CCMenu(items); }

    public CCNode addItem(CCMenuItem item) { return addItem(item, item.getZOrder()); }

    public CCNode addItem(CCMenuItem item, int z) { return addItem(item, z, item.getTag()); }

    public CCNode addItem(CCMenuItem item, int z, int tag) {
        addChild(item, z, tag);
        menuItems.add(item);
        return this;
    }

    /** Centres the items in a column around the menu origin, padding 5. */
    public void alignItemsVertically() {
        float padding = 5, height = -padding;
        for (CCMenuItem item : menuItems) height += item.getContentSize().height * item.getScaleY() + padding;
        float y = height / 2;
        for (CCMenuItem item : menuItems) {
            float h = item.getContentSize().height * item.getScaleY();
            item.setPosition(0, y - h / 2);
            y -= h + padding;
        }
    }

    /** Centres the items in a row around the menu origin. */
    public void alignItemsHorizontally(float padding) {
        float width = -padding;
        for (CCMenuItem item : menuItems) width += item.getContentSize().width * item.getScaleX() + padding;
        float x = -width / 2;
        for (CCMenuItem item : menuItems) {
            float w = item.getContentSize().width * item.getScaleX();
            item.setPosition(x + w / 2, 0);
            x += w + padding;
        }
    }

    public void setIsEnabled(boolean b) { enabled = b; }

    public boolean getIsEnabled() { return enabled; }

    public void setOrderHeight(int h) {
        orderHeight = h;
        if (isRunning()) CCMenuManager.sharedManager().orderMenus();
    }

    public CCMenuItem getSelectedItem() { return selectedItem; }

    public void setSelectedItem(CCMenuItem item) { selectedItem = item; }

    @Override
    public void onEnter() {
        super.onEnter();
        CCMenuManager.sharedManager().addMenu(this);
    }

    @Override
    public void onExit() {
        CCMenuManager.sharedManager().removeMenu(this);
        super.onExit();
    }

    @Override
    protected void registerWithTouchDispatcher() {
        CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, Integer.MIN_VALUE + 1, true);
    }

    /** The first visible, enabled item of menuItems under the touch, tested in the item's own space. */
    protected CCMenuItem itemForTouch(MotionEvent e) {
        CGPoint p = CCDirector.sharedDirector().convertToGL(CGPoint.ccp(e.getX(), e.getY()));
        for (CCMenuItem item : menuItems) {
            if (item.getVisible() && item.isEnabled()) {
                CGSize s = item.getContentSize();
                if (CGRect.containsPoint(CGRect.make(0, 0, s.width, s.height), item.convertToNodeSpace(p))) return item;
            }
        }
        return null;
    }

    @Override
    public boolean ccTouchesBegan(MotionEvent e) {
        if (state != MenuState.kMenuStateWaiting || !visible_ || !enabled) return false;
        CCMenuItem item = itemForTouch(e);
        if (item == null) return false;
        selectedItem = item;
        item.selected();
        state = MenuState.kMenuStateTrackingTouch;
        return true;
    }

    @Override
    public boolean ccTouchesMoved(MotionEvent e) {
        if (state != MenuState.kMenuStateTrackingTouch) return false;
        CCMenuItem item = itemForTouch(e);
        if (item != selectedItem) {
            if (selectedItem != null) selectedItem.unselected();
            selectedItem = item;
            if (item != null) item.selected();
        }
        return true;
    }

    @Override
    public boolean ccTouchesEnded(MotionEvent e) {
        if (state != MenuState.kMenuStateTrackingTouch) return false;
        state = MenuState.kMenuStateWaiting;
        if (selectedItem != null) {
            selectedItem.unselected();
            if (itemForTouch(e) == selectedItem) selectedItem.activate();
        }
        return true;
    }

    @Override
    public boolean ccTouchesCancelled(MotionEvent e) {
        if (state != MenuState.kMenuStateTrackingTouch) return false;
        state = MenuState.kMenuStateWaiting;
        if (selectedItem != null) selectedItem.unselected();
        return true;
    }

    /** Makes selectionFrame: a node with four hidden corner sprites tagged 0..3 (TL, TR, BL, BR). */
    protected CCNode createSelectionFrame() {
        CCNode frame = CCNode.node();
        for (int t = 0; t < 4; t++) {
            CCSprite corner = CCSprite.sprite("CharacterSubview/selection_bracket.png");
            corner.setVisible(false);
            frame.addChild(corner, 0, t);
        }
        addChild(frame, 1000);
        selectionFrame = frame;
        return frame;
    }

    protected void createSelectionFrames() { createSelectionFrame(); }

    protected void activateSelectedItem() {
        if (selectedItem != null) {
            selectedItem.unselected();
            selectedItem.activate();
        }
        state = MenuState.kMenuStateWaiting;
    }

    protected void activateAlternateSelectedItem() {}

    protected void selectNextMenuItem() { selectStep(1); }

    protected void selectPreviousMenuItem() { selectStep(-1); }

    private void selectStep(int d) {
        int i = nextSelectable(menuItems.indexOf(selectedItem), d);
        if (i < 0 && isLoopingMenu) i = nextSelectable(d > 0 ? -1 : menuItems.size(), d);
        if (i >= 0) doSelectItem(i);
    }

    /** The next enabled, visible item index from i in direction d, or -1 at the end. */
    private int nextSelectable(int i, int d) {
        for (i += d; i >= 0 && i < menuItems.size(); i += d) {
            CCMenuItem item = menuItems.get(i);
            if (item.isEnabled() && item.getVisible()) return i;
        }
        return -1;
    }

    public boolean isDirectionKey(int keyCode) {
        return keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    public boolean ccKeyDown(int keyCode, KeyEvent event) {
        if (!enabled || !visible_) return false;
        boolean vertical = Boolean.TRUE.equals(verticallyAligned);
        if (keyCode == (vertical ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_LEFT)) {
            selectPreviousMenuItem();
            return true;
        }
        if (keyCode == (vertical ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_RIGHT)) {
            selectNextMenuItem();
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_START:
                activateSelectedItem();
                return true;
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
                activateAlternateSelectedItem();
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                updateSelectionFrame();
                return true;
            default:
                return false;
        }
    }

    public boolean ccKeyUp(int keyCode, KeyEvent event) { return false; }

    /** 1 or -1 when the key would leave the menu after or before it (CCMenuManager then switches menus), else 0. */
    public int keyWillReachEndOfMenu(int keyCode, KeyEvent event) {
        if (selectedItem == null || !isDirectionKey(keyCode)) return 0;
        boolean vertical = Boolean.TRUE.equals(verticallyAligned);
        int i = menuItems.indexOf(selectedItem);
        if (keyCode == (vertical ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_RIGHT)) {
            return isLoopingMenu || nextSelectable(i, 1) >= 0 ? 0 : 1;
        }
        if (keyCode == (vertical ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_LEFT)) {
            return isLoopingMenu || nextSelectable(i, -1) >= 0 ? 0 : -1;
        }
        return keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
    }

    public void deselectMenuItem() {
        if (selectedItem != null) {
            selectedItem.unselected();
            int i = menuItems.indexOf(selectedItem);
            if (i >= 0) lastIndex = i;
        }
        if (selectionFrame != null) {
            for (int t = 0; t < 4; t++) selectionFrame.getChildByTag(t).setVisible(false);
        }
        selectedItem = null;
    }

    public int getSize() { return menuItems.size(); }

    public Boolean getVerticallyAligned() { return verticallyAligned; }

    public void setVerticallyAligned(Boolean b) { verticallyAligned = b; }

    /** Re-selects the last remembered item. */
    public void doSelectItem() {
        if (!menuItems.isEmpty()) doSelectItem(Math.min(lastIndex, menuItems.size() - 1));
    }

    /** Selects item i; an out-of-range i (CCMenuTiles passes negative markers) is ignored. */
    public void doSelectItem(int i) {
        if (i < 0 || i >= menuItems.size()) return;
        if (selectedItem != null) selectedItem.unselected();
        CCMenuItem item = menuItems.get(i);
        lastIndex = i;
        setSelectedItem(item);
        item.selected();
        updateSelectionFrame();
    }

    /** Places the four corners around the selected item and shows them. */
    public void updateSelectionFrame() {
        if (selectedItem == null || selectionFrame == null) return;
        CGSize s = selectedItem.getContentSize();
        for (int t = 0; t < 4; t++) {
            CCSprite corner = (CCSprite) selectionFrame.getChildByTag(t);
            corner.setPosition(selectionFrame.convertToNodeSpace(
                    selectedItem.convertToWorldSpace(t % 2 == 0 ? 0 : s.width, t < 2 ? s.height : 0)));
            corner.setFlipX(t % 2 == 1);
            corner.setFlipY(t >= 2);
            corner.setVisible(true);
        }
    }
}
