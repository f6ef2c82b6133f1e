/*
 * Extends the tiled menu so two players can share one screen. Each input device is registered as a
 * player, and each player keeps its own selected index in selectedIndices and its own selection
 * frame drawn in its colour. Before a key is handled, updateSelectedItem points selectedItem and
 * currentPlayer at the pressing device's player, so the inherited navigation moves that player's
 * cursor, and setSelectedItem stores the result back. updateSelectionFrame then redraws every
 * frame, using selectedItem and selectionFrame as loop cursors.
 */
package com.quarino.battlebow.menu;

import android.view.KeyEvent;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;

import java.util.ArrayList;

import org.cocos2d.config.ccMacros;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuTiles;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class MenuMultiplayer extends CCMenuTiles {

	private static final String logTag = MenuMultiplayer.class.getSimpleName();
	protected ArrayList frames;
	/**
	 * Index of the player whose device sent the latest key; setSelectedItem writes into this
	 * player's slot.
	 */
	protected int currentPlayer = 0;
	/**
	 * Holds one menu-item index per player and is filled with four zeros when the first item is
	 * added.
	 */
	protected ArrayList selectedIndices = new ArrayList(4);

	protected MenuMultiplayer(CCMenuItem... items) {
		super(items);
	}

	public static MenuMultiplayer create() {
		return new MenuMultiplayer((CCMenuItem[]) null);
	}

	private void updateSelectedItem(final KeyEvent event) {
		if (selectedIndices.size() > 0) {
			// register new player
			GameState.getInstance().addPlayerDeviceId(event.getDeviceId());
			// Registering the device first lets this lookup find it; the resulting index must fall
			// within selectedIndices, whose four slots cover indices 0 to 3.
			final int playerIndex = GameState.getInstance().indexOfPlayerDeviceId(event.getDeviceId());
			ccMacros.CCLOGWARNING(logTag, "updateSelectedItem, playerIndex: " + playerIndex);
			selectedItem = menuItems.get((int) selectedIndices.get(playerIndex));
			selectedItem.eventTag = playerIndex;
			currentPlayer = playerIndex;
		}
	}

	@Override
	public CCNode addItem(final CCMenuItem menuItem, final int z, final int aTag) {
		final CCNode node = super.addItem(menuItem, z, aTag);
		// frames must already exist; with its two entries, only the first addItem call inserts the
		// four zero slots, because afterwards a size of 4 is no longer below 2.
		if (selectedIndices.size() < frames.size()) {
			for (int i = 0; i < 4; i++) {
				selectedIndices.add(i, 0);
			}
		}
		return node;
	}

	@Override
	public boolean ccKeyDown(final int keyCode, final KeyEvent event) {
		// Switches to the pressing device's player before the inherited key handling moves the
		// selection.
		updateSelectedItem(event);
		return super.ccKeyDown(keyCode, event);
	}

	@Override
	protected void createSelectionFrames() {
		frames = new ArrayList(2);
		// Creates two frames, one for each player, at index 0 and 1.
		for (int i = 0 ; i < 2; i++) {
			frames.add(createSelectionFrame());
		}
	}

	@Override
	public void deselectMenuItem() {
		if (selectionFrame != null) {
			// Hides the four corner sprites, tagged 0 to 3, of every frame; afterwards
			// selectionFrame points at the last frame.
			for (int i = 0; i < frames.size(); i++) {
				selectionFrame = (CCNode) frames.get(i);
				for (int t = 0; t < 4; t++) {
					CCSprite sprite = (CCSprite) selectionFrame.getChildByTag(t);
					sprite.setVisible(false);
				}
			}
		}
	}

	@Override
	public int keyWillReachEndOfMenu(int keyCode, KeyEvent event) {
		int reachedEnd = 0;
		updateSelectedItem(event);
		// Only while currentPlayer is 0 can a direction key report the menu's end: a direction of
		// -1 yields 1, -4 yields -1, and anything else yields 0.
		if (currentPlayer <= 0 && selectedItem != null && isDirectionKey(keyCode)) {
			int direction = getItemInDirection(keyCode);
			if (direction == -1) {
				reachedEnd = 1;
			} else if (direction == -4) {
				reachedEnd = -1;
			}
		}
		return reachedEnd;
	}

	@Override
	public void setSelectedItem(final CCMenuItem aItem) {
		selectedItem = aItem;
		// Stores the chosen item's index into the current player's slot before redrawing.
		if (currentPlayer >= 0) {
			selectedIndices.set(currentPlayer, menuItems.indexOf(selectedItem));
		}
		updateSelectionFrame();
	}

	@Override
	public void updateSelectionFrame() {
		if (	selectedItem != null &&
				selectionFrame != null &&
				selectedIndices != null &&
				frames != null &&
				selectedIndices.size() > 0 &&
				frames.size() > 0) {

			// Colour and offset carry over between iterations: frame 0 is red with no offset, and
			// frame 1 is lime shifted 3 to the right, so two frames on the same item do not fully
			// overlap.
			ccColor3B color = GunnarExtensions.colorRed;
			CGPoint offset = CGPoint.zero();
			for (int i = 0; i < frames.size(); i++) {
				selectionFrame = (CCNode) frames.get(i);
				// selectedItem is reused as a cursor, so after the loop it holds the last player's
				// item until updateSelectedItem resets it on the next key.
				selectedItem = menuItems.get((int) selectedIndices.get(i));

				if (i == 1) {
					color = GunnarExtensions.colorLime;
					offset = CGPoint.ccp(3, 0);
				} else if (i == 2) {
					color = GunnarExtensions.colorOrange;
					offset = CGPoint.ccp(0, 3);
				} else if (i == 3) {
					color = GunnarExtensions.colorCyan;
					offset = CGPoint.ccp(3, 3);
				}

				selectionFrame.setPosition(selectedItem.getPosition());

				CGSize itemSize = selectedItem.contentSize();
				itemSize.width *= selectedItem.scaleX();
				itemSize.height *= selectedItem.scaleY();
				for (int t = 0; t < 4; t++) {
					CCSprite childSprite = (CCSprite) selectionFrame.getChildByTag(t);
					childSprite.setVisible(true);
					childSprite.setColor(color);
					// Corners are placed relative to the item's anchor; for a 100x50 item at scale
					// 1 with a centred anchor of (50, 25) pixels, tags 0 to 3 land at (-50, 25),
					// (50, 25), (-50, -25) and (50, -25), and they are flipped to face outward.
					switch (t) {
						case 0:
							childSprite.setPosition(CGPoint.ccp(
									-1 * selectedItem.getAnchorPointInPixels().x * selectedItem.scaleX(),
									itemSize.height + -1 * selectedItem.getAnchorPointInPixels().y * selectedItem.scaleY())
							);
							break;
						case 1:
							childSprite.setPosition(CGPoint.ccp(
									itemSize.width + -1 * selectedItem.getAnchorPointInPixels().x * selectedItem.scaleX(),
									itemSize.height + -1 * selectedItem.getAnchorPointInPixels().y * selectedItem.scaleY())
							);
							childSprite.setFlipX(true);
							break;
						case 2:
							childSprite.setPosition(CGPoint.ccp(
									-1 * selectedItem.getAnchorPointInPixels().x * selectedItem.scaleX(),
									-1 * selectedItem.getAnchorPointInPixels().y * selectedItem.scaleY()));
							childSprite.setFlipY(true);
							break;
						case 3:
							childSprite.setPosition(CGPoint.ccp(
										itemSize.width + -1 * selectedItem.getAnchorPointInPixels().x * selectedItem.scaleX(),
										-1 * selectedItem.getAnchorPointInPixels().y * selectedItem.scaleY())
							);
							childSprite.setFlipX(true);
							childSprite.setFlipY(true);
							break;
					}

					// The player's offset is added on top of the corner position just set.
					childSprite.setPosition(CGPoint.ccpAdd(childSprite.getPosition(), offset));
				}
			}
		}
	}
}
