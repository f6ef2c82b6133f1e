/*
 * Exercises the Equip tab with gamepad keys and finger drags, checking player 1's hero doll and
 * the bag in GameState. setUp launches the hub with the first sixteen tutorial bits shown and puts
 * one vest in the bag, so each test starts from the same first bag slot.
 */
package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.quarino.battlebow.items.InventoryItem;
import com.quarino.battlebow.items.InventorySlot;
import com.quarino.battlebow.loadout.EquipSubView;

import java.util.List;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 18-20: the Equip tab (equip, unequip, sell, switch the hero shown). */
@RunWith(RobolectricTestRunner.class)
public class EquipTest {
    /**
     * Android key codes for the D-pad directions, gamepad A and B, and the shoulder buttons L1 and
     * R1.
     */
    static final int DOWN = 20, RIGHT = 22, LEFT = 21, A = 96, B = 97, L1 = 102, R1 = 103;
    static final int VEST = 6, HUNTING_BOW = 4; // vest: type 2, any hero; bow: archeress only
    GameHarness game = new GameHarness();
    GameState gs;

    @Before
    public void setUp() throws Exception {
        game.launchHub(0xFFFF);
        gs = GameState.getInstance();
        gs.addItemToBag(VEST);
    }

    @After
    public void tearDown() { game.close(); }

    /**
     * The equipment list of the hero player 1 currently uses; index 0 is the weapon and index 2 is
     * the armour slot tested here.
     */
    private List<Integer> doll() { return gs.getHeroStatByType(gs.getPlayer1Hero()).heroDoll; }

    private InventoryItem shown(int itemId) {
        for (InventoryItem i : game.find(InventoryItem.class)) if (i.itemId == itemId) return i;
        throw new AssertionError("item " + itemId + " not shown");
    }

    private InventorySlot equipSlot(int slotId) {
        // Equip slots are the selected InventorySlots, so bag slots are skipped.
        for (InventorySlot s : game.find(InventorySlot.class)) if (s.selected && s.slotId == slotId) return s;
        throw new AssertionError("no equip slot " + slotId);
    }

    private void finger(int action, CGPoint p) {
        game.touch(action, p);
        // Each finger event gets 0.1 s of game time to be handled.
        game.run(0.1f);
    }

    /** Drags the item with the finger until its centre is over the slot's centre, then lets go. */
    private void drag(InventoryItem item, CCNode slot) {
        CGPoint start = game.centre(item);
        finger(MotionEvent.ACTION_DOWN, start);
        // A first small move of 8 points starts the drag before the long move.
        finger(MotionEvent.ACTION_MOVE, CGPoint.ccp(start.x, start.y + 8));
        game.run(0.2f);
        // The item follows the finger, so the end point is the start plus the remaining offset
        // between the slot's centre and the item's centre, measured after the item has lifted.
        CGPoint end = CGPoint.ccpAdd(start, CGPoint.ccpSub(game.centre(slot), game.centre(item)));
        finger(MotionEvent.ACTION_MOVE, end);
        finger(MotionEvent.ACTION_UP, end);
        // Half a second lets the drop and any rebuild of the view finish.
        game.run(0.5f);
    }

    @Test
    public void equipAndUnequipWithKeys() {
        game.tab(0);
        // Down leaves the tab bar for the Equip view; the menu lists sword, crossbow, then the bag.
        game.key(DOWN);
        game.key(RIGHT);
        game.key(RIGHT);
        game.key(A);
        // Two presses of RIGHT reach the vest, the first bag item; A equips it into doll slot 2
        // and empties bag slot 0, which then reads -1.
        assertEquals(VEST, (int) doll().get(2));
        assertEquals(-1, (int) gs.getOwnedItems().get(0));
        // Equipping armour loads its sound effect.
        assertTrue(MyAudioEngine.getInstance().loadedSounds.containsKey("SoundFX/EquipArmor3.wav"));

        // The rebuilt view lists the vest first; activating it takes it off into the bag.
        game.key(LEFT);
        game.key(LEFT);
        game.key(A);
        assertEquals(-1, (int) doll().get(2));
        assertEquals(VEST, (int) gs.getOwnedItems().get(0));

        // A weapon (type 0) can't leave its slot empty.
        game.key(RIGHT);
        game.key(RIGHT);
        game.key(A);
        // The crossbow, item 3, stays in the weapon slot.
        assertEquals(3, (int) doll().get(0));
    }

    @Test
    public void dragChecksSlotTypeAndHero() {
        gs.addItemToBag(HUNTING_BOW);
        game.tab(0);
        drag(shown(VEST), equipSlot(0)); // a vest in the weapon slot: refused
        assertEquals(3, (int) doll().get(0));
        assertEquals(VEST, (int) gs.getOwnedItems().get(0));
        drag(shown(HUNTING_BOW), equipSlot(0)); // the crossbowman can't use a bow
        assertEquals(3, (int) doll().get(0));

        // Dropped on the armour slot, the vest is accepted and leaves the bag.
        drag(shown(VEST), equipSlot(2));
        assertEquals(VEST, (int) doll().get(2));
        assertEquals(-1, (int) gs.getOwnedItems().get(0));
    }

    @Test
    public void sellBagItemWithKeys() {
        game.tab(0);
        game.key(DOWN);
        game.key(RIGHT);
        game.key(RIGHT);
        game.key(B);
        assertNotNull(game.label("Really sell Leather Vest"));
        game.press("NO");
        // NO keeps the 300 coins and the vest.
        assertEquals(300, gs.getCoins(), 0);
        assertEquals(VEST, (int) gs.getOwnedItems().get(0));

        // The rebuilt view selects its first item again.
        game.key(RIGHT);
        game.key(RIGHT);
        game.key(B);
        game.press("YES"); // 75% of 15, rounded
        // 300 + 11 = 311, and the coin label shows the new balance.
        assertEquals(311, gs.getCoins(), 0);
        assertEquals(-1, (int) gs.getOwnedItems().get(0));
        assertNotNull(game.label("311"));

        // The bag slot is empty now; the focus falls back on an equipped item, which can't be sold.
        game.key(B);
        assertNotNull(game.label("You can only sell"));
        game.press("OK");
        // Refusing the sale leaves the balance unchanged.
        assertEquals(311, gs.getCoins(), 0);
    }

    @Test
    public void switchHeroWithShoulderKeys() {
        game.tab(0);
        EquipSubView before = game.find(EquipSubView.class).get(0);
        game.key(DOWN);
        game.key(R1);
        // R1 moves to hero 2, which killCount then holds.
        assertEquals(2, gs.killCount);
        EquipSubView after = game.find(EquipSubView.class).get(0);
        // Switching heroes rebuilds the Equip view as a new instance.
        assertNotSame(before, after);
        List<Integer> doll2 = gs.getHeroStatByType(2).heroDoll;
        // The new view shows hero 2's weapon.
        assertNotNull(shown(doll2.get(0)));

        game.key(L1);
        game.key(L1); // from hero 1 back round to the last hero
        // From hero 1, L1 wraps to the last hero, whose number equals the hero count.
        assertEquals(gs.getHeroConsistentStats().size(), gs.killCount);
    }
}
