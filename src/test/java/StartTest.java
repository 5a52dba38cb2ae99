/*
 * Drives the whole program through the RunningGame harness: each test starts it, presses keys, and
 * waits on or reads its fields by name to check the screens from first start to the title and the
 * settings saved between starts. Tests that need a first start call clearStore before start, while
 * the restart test stops one run and starts another to read back what the first run saved. hold,
 * press, tick and resume let a test step single ticks, and the After method stops whatever run is
 * still held in the shared field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.After;
import org.junit.Test;

/** The screens from the start to the title, the title's keys and what is saved between starts. */
public class StartTest {
    /**
     * The run under test, shared with stopGame; it is null when there is nothing left to stop.
     */
    private RunningGame game;

    @After
    public void stopGame() throws Exception {
        // A test whose program has already ended sets the field to null so no second stop is
        // attempted.
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void firstStartRunsLanguageListSplashIntroAndLoadingToTheTitle() throws Exception {
        // Wipes what is saved between starts, so this start counts as the first and opens the
        // language list, screen 9 with hint 18.
        RunningGame.clearStore();
        game = RunningGame.start();
        game.await("the language list", () -> game.number("currentScreen") == 9 && game.number("dialogHintId") == 18);
        game.awaitDialogOpen();
        assertTrue(game.dialogText().contains("deutsch"));

        // pressed while held: press would return only after the tick of the key, the splash's
        game.hold();
        game.press('1');
        game.resume();
        game.await("the splash", () -> game.number("currentScreen") == -3);
        // Key '1' stores 1 in flag 18 and makes texts the very same array as row 1 of textTable,
        // which assertSame checks by identity.
        assertEquals(1, game.ints("flagValues")[18]);
        assertSame(((String[][]) game.get("textTable"))[1], game.get("texts"));
        game.await("the intro", () -> game.number("currentScreen") == 2);

        // on the first launch fire leaves the intro only once the poem is fully shown
        game.press(RunningGame.FIRE);
        // Checked at once after the first fire: the intro, screen 2, stays up while the poem is
        // still revealing.
        assertEquals(2, game.number("currentScreen"));
        game.await("the end of the poem", () -> game.number("introRevealHeight") >= 196);
        game.press(RunningGame.FIRE);
        // From here the tree rises until treeOriginY reaches 35 - 208 / 2, that is 35 - 104 = -69.
        game.await("the title", () -> game.number("currentScreen") == -2);

        // the tree rises into place and every item has its image set
        game.await("the tree in place", () -> game.number("treeOriginY") == 35 - 208 / 2);
        // items 6 to 13
        for (int i = 0; i < 8; i++) {
            assertNotNull(((Object[]) game.get("itemImageSets"))[i]);
        }
        // The first key slot's second entry must hold 10 once the title is up.
        assertEquals(10, ((int[][]) game.get("keySlots"))[0][1]);
    }

    @Test
    public void titleKeysOpenAboutAndLanguageListAndTheSoftKeysEndTheProgram() throws Exception {
        game = RunningGame.startAtTitle();

        // a key with nothing behind it
        game.press('9');
        // A key that does nothing changes no field, so a fixed pause replaces await and the test
        // then checks that no dialog slot is taken and the title is still shown.
        RunningGame.pause(100);
        assertEquals(0, game.number("dialogSlot"));
        assertEquals(-2, game.number("currentScreen"));

        game.press('1');
        game.awaitDialogOpen();
        // The dialog text is passed as the failure message, so a wrong about text shows in the
        // report.
        assertTrue(game.dialogText(), game.dialogText().contains("version 1.0.0"));
        game.press(RunningGame.FIRE);
        game.await("the about text to close", () -> game.number("dialogSlot") == 0);

        game.press('8');
        game.await("the language list", () -> game.number("dialogHintId") == 18);
        game.awaitDialogOpen();
        game.press('2');
        // Compared with == so that only the same row array of textTable counts, not an equal copy.
        game.await("German", () -> game.get("texts") == ((String[][]) game.get("textTable"))[2]);
        game.await("the title", () -> game.number("currentScreen") == -2 && game.number("dialogSlot") == 0);
        assertEquals(2, game.ints("flagValues")[18]);

        // right soft asks whether to leave, left soft then ends the game loop
        game.press(RunningGame.RIGHT_SOFT);
        game.await("the question", () -> game.number("dialogHintId") == 16);
        game.awaitDialogOpen();
        game.press(RunningGame.LEFT_SOFT);
        // The game loop's thread is read from a static field by reflection; the join is bounded at
        // ten seconds so a loop that never ends fails the test instead of hanging it.
        Thread loop = (Thread) game.midlet.getClass().getField("gameThread").get(null);
        loop.join(10000);
        assertFalse(loop.isAlive());
        assertTrue(game.flag("exitGame"));
        // The loop has ended, so stopGame must not stop this run again.
        game = null;
    }

    @Test
    public void restartReadsBackLanguageLaunchCountAndPauseMenuSettings() throws Exception {
        RunningGame.clearStore();
        game = RunningGame.start();
        // Waits for any dialog slot rather than a screen number, then key '3' selects row 3 of
        // textTable.
        game.await("the language list", () -> game.number("dialogSlot") != 0);
        game.awaitDialogOpen();
        game.press('3');
        game.await("the intro", () -> game.number("currentScreen") == 2);
        game.await("the end of the poem", () -> game.number("introRevealHeight") >= 196);
        game.press(RunningGame.FIRE);
        game.await("the title", () -> game.number("currentScreen") == -2);
        game.startLevel();

        // the pause menu's keys turn sound and vibration off
        game.press(RunningGame.RIGHT_SOFT);
        game.await("the pause menu", () -> game.flag("pauseMenuOpen"));
        game.press('*');
        game.press('#');
        assertEquals(0, game.ints("flagValues")[2]);
        assertEquals(0, game.ints("flagValues")[16]);
        // The first run ends here; the next start reads back only what this run saved.
        game.stop();

        game = RunningGame.start();
        // no language list on the second start: the splash leads to the intro
        game.await("the intro", () -> {
            // The assertion runs on every poll, so the test fails if screen 9 appears even once
            // before the intro.
            assertNotEquals(9, game.number("currentScreen"));
            return game.number("currentScreen") == 2;
        });
        int[] saved = game.ints("flagValues");
        assertEquals(3, saved[18]);
        // After two starts flag 0 reads 2.
        assertEquals(2, saved[0]);
        assertEquals(0, saved[2]);
        assertEquals(0, saved[16]);
        assertSame(((String[][]) game.get("textTable"))[3], game.get("texts"));
    }

    @Test
    public void loadingBarLoadsOneImageSetATickThenShowsTheScreenItWasAskedFor() throws Exception {
        game = RunningGame.startEnglish();
        game.await("the intro", () -> game.number("currentScreen") == 2);
        game.await("the end of the poem", () -> game.number("introRevealHeight") >= 196);
        // While held, nothing moves on until the test calls tick, so each loading step can be
        // counted.
        game.hold();
        game.press(RunningGame.FIRE);
        game.tick();
        assertEquals(8, game.number("currentScreen"));
        assertEquals(-2, game.number("screenAfterLoad"));
        assertEquals(1, game.number("loadProgress"));
        // one image set a tick, the first in the tick of the key, then the screen that asked
        for (int loaded = 2; loaded <= game.ints("requiredImageSets").length; loaded++) {
            game.tick();
            assertEquals(8, game.number("currentScreen"));
            assertEquals(loaded, game.number("loadProgress"));
        }
        game.tick();
        assertEquals(-2, game.number("currentScreen"));
        game.resume();
        int[] sets = (int[]) game.get("titleImageSets");
        // assertEquals on two arrays compares identity here, so the title's list must be the
        // required list itself.
        assertEquals(sets, game.get("requiredImageSets"));
        Object[] imageSets = (Object[]) game.screen.getClass().getField("imageSets").get(null);
        for (int set : sets) {
            assertTrue((Boolean) imageSets[set].getClass().getField("loaded").get(imageSets[set]));
        }
    }

    @Test
    public void replaceCharFillsEveryPlaceholderAndLeavesTheRest() throws Exception {
        game = RunningGame.startEnglish();
        // Every placeholder is replaced, not only the first.
        assertEquals("level 7, again 7!", game.call("replaceChar", 0x251e, "level \u251e, again \u251e!", "7"));
        assertEquals("no placeholder", game.call("replaceChar", 0x251e, "no placeholder", "7"));
        // A string made only of the placeholder, with an empty replacement, leaves the empty
        // string.
        assertEquals("", game.call("replaceChar", 0x2537, "\u2537", ""));
    }

    @Test
    public void isqrtGivesTheFloorOfTheRoot() throws Throwable {
        game = RunningGame.start();
        MethodType type = MethodType.methodType(int.class, int.class);
        // isqrt is looked up on the screen's superclass through publicLookup, so it must be public
        // and static there.
        Class<?> canvas = game.screen.getClass().getSuperclass();
        // one below a square, where the guesses turn back up; a square; a large value
        for (int value : new int[] {3, 9, 1 << 30}) {
            // The expected roots are 1 for 3, 3 for 9 and 32768 for 1 << 30.
            assertEquals("isqrt " + value, (int) Math.sqrt(value),
                    (int) MethodHandles.publicLookup().findStatic(canvas, "isqrt", type).invoke(value));
        }
    }
}
