import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The gifts that levels open and the title's keys behind them. */
public class GiftTest {
    private RunningGame game;

    @After
    public void stopGame() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    private void startWithAllGifts() throws Exception {
        game = RunningGame.startAtTitle();
        game.openAllGifts();
    }

    private void startFireworks() throws Exception {
        startWithAllGifts();
        game.press('7');
        game.await("the fireworks", () -> game.number("currentScreen") == 5);
    }

    private Object imageSet(int set) throws Exception {
        return ((Object[]) game.screen.getClass().getField("imageSets").get(null))[set];
    }

    @Test
    public void levelsThreeAndFiveOpenStoryAndFireworksWhichTheTitleShowsAsNew() throws Exception {
        game = RunningGame.startAtTitle();
        int[] flags = game.ints("flagValues");
        game.startLevel();
        for (int level = 1; level <= 5; level++) {
            game.play(true);
            assertTrue(game.flag("levelWon"));
            // the gift's hint waits until the results are confirmed
            int hint = level == 3 ? 6 : level == 5 ? 7 : -1;
            assertEquals("level " + level, hint, game.number("pendingGiftHint"));
            assertEquals(level >= 3 ? 0 : -1, flags[14]);
            assertEquals(level >= 5 ? 0 : -1, flags[10]);
            assertEquals(-1, flags[8]);
            game.nextLevel();
        }
        assertEquals(1, flags[15]);
        assertEquals(1, flags[11]);

        game.abortToTitle();
        // items 9 (story) and 13 (fireworks) are opened gifts with the "new" badge, and keys
        Object[] items = (Object[]) game.get("itemImageSets");
        int[] badges = game.ints("itemNewFlags");
        int[][] keySlots = (int[][]) game.get("keySlots");
        assertSame(imageSet(31), items[3]);
        assertEquals(1, badges[3]);
        assertNotEquals(0, keySlots[3][0]);
        assertSame(imageSet(33), items[7]);
        assertEquals(1, badges[7]);
        assertNotEquals(0, keySlots[7][0]);
        // credits are still a closed box, with no key
        assertSame(imageSet(29), items[6]);
        assertEquals(0, badges[6]);
        assertEquals(0, keySlots[6][0]);

        // the first use clears "new"
        game.press('7');
        game.await("the fireworks", () -> game.number("currentScreen") == 5);
        assertEquals(0, flags[11]);
        game.press(RunningGame.RIGHT_SOFT);
        game.await("the title", () -> game.number("currentScreen") == -2);
        // held at the end of the tick: the title's items are set after its screen
        game.hold();
        assertEquals(0, game.ints("itemNewFlags")[7]);
        assertEquals(1, game.ints("itemNewFlags")[3]);
    }

    @Test
    public void storyKeyShowsTheStoryUntilConfirmed() throws Exception {
        startWithAllGifts();
        game.press('2');
        game.await("the story", () -> game.number("currentScreen") == 4);
        game.awaitDialogOpen();
        assertTrue(game.dialogText(), game.dialogText().startsWith("the story of"));
        assertEquals(0, game.ints("flagValues")[15]);
        game.press(RunningGame.FIRE);
        game.await("the title", () -> game.number("currentScreen") == -2);
    }

    @Test
    public void creditsScrollByThemselvesAndWithUpAndDownUntilRightSoft() throws Exception {
        startWithAllGifts();
        game.press('4');
        game.await("the credits", () -> game.number("currentScreen") == 1);
        // the screen is set before the credits' tree in the same tick, which still has the
        // title's treeOriginY: held at the end of that tick, they are built and scroll from 0
        game.hold();
        game.resume();
        game.await("the scroll", () -> game.number("treeOriginY") < -20);

        game.hold();
        int top = game.number("treeOriginY");
        game.press(RunningGame.UP);
        game.tick();
        assertEquals(top + 10 - 1, game.number("treeOriginY"));
        game.press(RunningGame.DOWN);
        game.tick();
        assertEquals(top - 2, game.number("treeOriginY"));
        game.resume();

        game.press(RunningGame.RIGHT_SOFT);
        game.await("the title", () -> game.number("currentScreen") == -2);
    }

    @Test
    public void randomLevelsHaveRandomSwitchesAndOpenNoGift() throws Exception {
        startWithAllGifts();
        int[] flags = game.ints("flagValues");
        // the story taken back, so that a gift level has one to give
        flags[14] = -1;
        game.press('3');
        game.awaitLevel("the random level");
        assertTrue(game.flag("randomLevels"));
        // a random level wakes the creature from level 1, where the score is still 0: the
        // machine comes up, and fire then only gives the hint about the score
        game.hold();
        for (int ticks = 0; game.number("machineSlot") == 0 || game.number("dialogSlot") != 0; ticks++) {
            assertTrue("no bubble machine", ticks < 20000);
            if (game.dialogOpen()) {
                game.press(RunningGame.FIRE);
            }
            game.tick();
        }
        game.press(RunningGame.FIRE);
        game.tick();
        assertEquals(13, game.number("dialogHintId"));
        assertEquals(0, count(3, 0));
        game.resume();
        // random levels can be lost: the game then starts again at level 1, random still
        for (int levels = 0; game.number("levelNumber") < 4; levels++) {
            assertTrue("level 4 not reached", levels < 30);
            assertTrue(game.number("leftBranchCount") >= 1 && game.number("leftBranchCount") <= 5);
            assertTrue(game.number("rightBranchCount") >= 1 && game.number("rightBranchCount") <= 5);
            game.play(true);
            if (!game.flag("levelWon")) {
                game.playAgain();
                continue;
            }
            game.awaitDialogOpen();
            assertTrue(game.dialogText(), game.dialogText().startsWith("random stage clear!"));
            assertEquals(-1, game.number("pendingGiftHint"));
            game.nextLevel();
        }
        assertEquals(-1, flags[14]);
    }

    @Test
    public void instantPlayStartsTheNextRunInLevelOne() throws Exception {
        startWithAllGifts();
        game.press('6');
        game.await("its hint", () -> game.number("dialogHintId") == 15);
        assertEquals(1, game.ints("flagValues")[8]);
        game.stop();

        game = RunningGame.start();
        game.await("level 1", () -> {
            assertNotEquals(2, game.number("currentScreen"));
            assertNotEquals(-2, game.number("currentScreen"));
            return game.number("currentScreen") == -1;
        });
        assertEquals(1, game.number("levelNumber"));
    }

    /** Counts the actors of a kind and subtype. */
    private int count(int kind, int subtype) {
        int n = 0;
        for (int slot = 0; slot < game.ints("actorKind").length; slot++) {
            n += game.ints("actorKind")[slot] == kind && game.ints("actorSubtype")[slot] == subtype ? 1 : 0;
        }
        return n;
    }

    @Test
    public void fireworksCarryATypedLetterInAndBurstItIntoItsShape() throws Exception {
        startFireworks();

        // two presses of 2 within 700 ms: b
        game.type("22");
        game.await("the letter", () -> "b".equals(game.get("titleText")));
        // held at the end of the tick: the letter and its walker come after the text
        game.hold();
        assertEquals(1, count(7, 'b'));
        int walker = 0;
        for (int slot = 0; slot < game.ints("actorKind").length; slot++) {
            if (game.ints("actorKind")[slot] == 1 && game.ints("actorPhase")[slot] == 10) {
                walker = slot;
            }
        }
        assertEquals(7, game.ints("actorKind")[game.ints("actorTarget")[walker]]);
        game.resume();

        // thrown, it falls off the screen and goes up as a rocket that bursts into 16 dots
        game.await("the rocket", () -> count(2, -2) == 1);
        game.await("the burst", () -> count(2, 1) == 16);
        game.press(RunningGame.RIGHT_SOFT);
        game.await("the title", () -> game.number("currentScreen") == -2);
    }

    @Test
    public void typingTheWordShowsItsLineInsteadOfLetters() throws Exception {
        startFireworks();
        // g r e, then e again once the first one is typed, t s
        game.type("47773");
        game.type("3");
        game.await("e", () -> "gre".equals(game.get("titleText")));
        game.type("3387777");
        game.await("the word", () -> game.flag("typingLocked"));
        assertEquals("greets", game.get("titleText"));
        // the typed letters are gone, the line's 16 letters drop in instead
        game.await("the line", () -> count(7, 'z') == 1);
        // held at the end of the tick: the line's first letter comes before the others
        game.hold();
        int letters = 0;
        for (int slot = 0; slot < game.ints("actorKind").length; slot++) {
            letters += game.ints("actorKind")[slot] == 7 ? 1 : 0;
        }
        assertEquals(16, letters);
        assertEquals(0, count(7, 'g') + count(7, 's'));
    }

    @Test
    public void multiTapCyclesAKeysLettersAndStarCancelsThenDeletes() throws Exception {
        startFireworks();

        // five presses of 7 wrap round p q r s to p, and another key types it
        game.type("777778");
        assertTrue(game.flag("charPending"));
        assertEquals(8, game.number("charRow"));
        assertEquals("p", game.get("titleText"));
        // star drops the pending t, then the p
        game.press('*');
        assertEquals("p", game.get("titleText"));
        game.press('*');
        assertEquals("", game.get("titleText"));
        // after the 700 ms that a delete starts, a key starts a pending letter of its own, which
        // is typed once its 700 ms are over
        RunningGame.pause(800);
        game.press('9');
        RunningGame.pause(300);
        assertEquals("", game.get("titleText"));
        game.await("the deadline", () -> "w".equals(game.get("titleText")));
    }

    @Test
    public void burstsAreTheLettersShapeOrARing() throws Exception {
        startFireworks();
        game.type("222");
        game.await("c", () -> "c".equals(game.get("titleText")));
        // key 0 launches the typed text
        game.press('0');
        assertEquals(shape(2), burst(2));
        // fire alone a ring of sparks
        game.press(RunningGame.FIRE);
        List<String> ring = burst(-1);
        assertEquals(16, ring.size());
    }

    /** The offsets of letter shape k, in letterDotOffsets' groups of letterDotCounts[k] points. */
    private List<String> shape(int k) {
        byte[] offsets = (byte[]) game.get("letterDotOffsets");
        short[] lengths = (short[]) game.get("letterDotCounts");
        int first = 0;
        for (int i = 0; i < k; i++) {
            first += lengths[i];
        }
        List<String> points = new ArrayList<String>();
        for (int i = first; i < first + lengths[k]; i++) {
            points.add(offsets[2 * i] + "," + offsets[2 * i + 1]);
        }
        Collections.sort(points);
        return points;
    }

    /**
     * Holds the game at the tick a rocket bursts and gives the new particles' directions, in
     * units of 180 with y upward: a dot's speed may have slowed once in its first tick.
     */
    private List<String> burst(int subtype) {
        game.hold();
        for (int ticks = 0; count(2, subtype) == 0; ticks++) {
            assertTrue("no burst", ticks < 5000);
            game.tick();
        }
        List<String> points = new ArrayList<String>();
        for (int slot = 0; slot < game.ints("actorKind").length; slot++) {
            if (game.ints("actorKind")[slot] == 2 && game.ints("actorSubtype")[slot] == subtype) {
                points.add(Math.round(game.ints("actorVelX")[slot] / 180f) + "," + Math.round(-game.ints("actorVelY")[slot] / 180f));
            }
        }
        game.resume();
        Collections.sort(points);
        return points;
    }

    @Test
    public void titleCodesOpenEveryGiftAndShowTheRecordsCode() throws Exception {
        game = RunningGame.startAtTitle();
        // no record yet: three stars show nothing
        game.type("***");
        RunningGame.pause(100);
        assertEquals(0, game.number("dialogSlot"));

        game.type("*##*");
        game.awaitDialogOpen();
        assertEquals("holy ketchup!\n \n", game.dialogText());
        game.press(RunningGame.FIRE);
        game.await("the message to close", () -> game.number("dialogSlot") == 0);
        game.type("*##*");
        game.await("the title rebuilt", () -> game.number("currentScreen") == -2 && game.ints("itemNewFlags")[4] == 1);
        for (int flag = 6; flag <= 14; flag += 2) {
            assertEquals(0, game.ints("flagValues")[flag]);
            assertEquals(1, game.ints("flagValues")[flag + 1]);
        }

        game.startLevel();
        game.play(true);
        int record = game.ints("flagValues")[4];
        // on the results the pause menu's heading is text 35, "paused"
        game.press(RunningGame.RIGHT_SOFT);
        game.await("the pause menu", () -> game.flag("pauseMenuOpen"));
        assertEquals("paused", ((String[]) game.get("menuItems"))[0]);
        game.press(RunningGame.LEFT_SOFT);
        game.await("the results again", () -> !game.flag("pauseMenuOpen"));
        game.abortToTitle();
        game.type("###");
        game.awaitDialogOpen();
        assertTrue(game.dialogText().startsWith("magic key:\n" + Integer.toString(Integer.toString(record).hashCode(), 24)));
    }
}
