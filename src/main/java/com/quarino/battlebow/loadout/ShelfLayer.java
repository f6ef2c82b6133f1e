/*
 * Declares a shelf layer with a static factory; all of its behavior comes from GenericShelfLayer.
 */
package com.quarino.battlebow.loadout;

import com.quarino.battlebow.menu.MenuConfirmProtocol;

public class ShelfLayer extends GenericShelfLayer implements MenuConfirmProtocol {

    public static ShelfLayer create() {
        return new ShelfLayer();
    }
}
