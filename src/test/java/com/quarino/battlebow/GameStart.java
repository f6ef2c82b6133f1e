/*
 * Starts the game for a manual look instead of checking anything: it can load a save file, runs
 * the game for a number of seconds and prints the scene tree it ends on.
 */
package com.quarino.battlebow;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: `mvn test -Dtest=GameStart [-Dstart.seconds=N] [-Dstart.save=GameState.json]`.
 * Launches MainActivity under Robolectric, lets the game run, and prints the running scene.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() throws Exception {
        String save = System.getProperty("start.save", "");
        // An empty start.save means no save file, so launch gets null and starts a first run;
        // otherwise the whole file is passed in as UTF-8 text.
        GameHarness game = new GameHarness().launch(save.isEmpty() ? null
                : new String(Files.readAllBytes(Paths.get(save)), StandardCharsets.UTF_8));
        game.run(Float.parseFloat(System.getProperty("start.seconds", "10")));
        StringBuilder out = new StringBuilder("Running scene:\n");
        GameHarness.dump(game.scene(), "  ", out);
        System.out.println(out);
    }
}
