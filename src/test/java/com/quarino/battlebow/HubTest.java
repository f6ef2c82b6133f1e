package com.quarino.battlebow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HubTest {
    GameHarness game = new GameHarness();

    @After
    public void tearDown() { game.close(); }

    @Test
    public void explore() throws Exception {
        game.launchHub(0xffff);
        game.run(2);
        StringBuilder out = new StringBuilder("Running scene:\n");
        GameHarness.dump(game.scene(), "  ", out);
        System.out.println(out);
        System.out.println("active=" + GameState.getInstance().getActiveSubview());
    }
}
