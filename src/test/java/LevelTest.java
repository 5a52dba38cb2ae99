import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A level: switches, walkers and loads, clovers, the creature and the machine, results, pause. */
public class LevelTest {
    private RunningGame game;

    @After
    public void stopGame() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void levelWipesInAndEachSwitchTurnsWithTheKeyDrawnUnderIt() throws Exception {
        game = RunningGame.startAtTitle();
        game.press(RunningGame.FIRE);
        game.await("the wipe", () -> game.number("currentScreen") == 6);
        game.awaitLevel("the level");
        assertEquals(1, game.number("phase"));
        game.await("the first hint", () -> game.number("dialogHintId") == 2);

        // level 1 has one switch a side: slot 0 (key 1) and slot 5 (key 3)
        int[][] keySlots = (int[][]) game.get("keySlots");
        int left = keySlots[0][0];
        int right = keySlots[5][0];
        assertEquals(0, keySlots[1][0]);
        game.awaitDialogOpen();
        game.hold();
        game.press(RunningGame.FIRE);
        for (int ticks = 0; game.number("dialogSlot") != 0; ticks++) {
            assertTrue("the hint did not close", ticks < 1000);
            game.tick();
        }
        int[] switchStates = game.ints("nodeSwitchState");
        int leftLabel = switchStates[left];
        int rightLabel = switchStates[right];
        game.press('1');
        game.tick();
        assertEquals(1 - leftLabel, switchStates[left]);
        assertEquals(rightLabel, switchStates[right]);
        assertEquals(left, game.number("flippedSwitch"));
        // the back buffer was redrawn with it
        assertFalse(game.flag("dirty"));
        game.press('3');
        game.tick();
        assertEquals(1 - leftLabel, switchStates[left]);
        assertEquals(1 - rightLabel, switchStates[right]);
        // a switch key of a longer level does nothing here
        game.press('4');
        game.tick();
        assertEquals(1 - leftLabel, switchStates[left]);
        assertEquals(1 - rightLabel, switchStates[right]);
        game.resume();

        // the walkers drop onto the tree and their load swings it
        int root = game.number("rootNode");
        game.await("a walker home", () -> game.number("collectedCount") > 0);
        game.await("a swing", () -> game.ints("nodeAngle")[root] != 0);
        assertTrue(game.ints("nodeLoad")[root] > 0);
    }

    @Test
    public void wonLevelsScoreTheirWalkersSetTheRecordAndLeadToTheNext() throws Exception {
        game = RunningGame.startAtTitle();
        game.startLevel();
        int walkers = game.number("walkerTotal");
        game.play(true);
        assertEquals(3, game.number("currentScreen"));
        assertTrue(game.flag("levelWon"));
        assertEquals(walkers, game.number("collectedCount"));
        game.awaitDialogOpen();
        String results = game.dialogText();
        assertTrue(results, results.contains("stage 1"));
        assertTrue(results, results.contains("100% = " + 10 * walkers));
        assertTrue(results, results.contains("new score: " + 10 * walkers));
        assertTrue(results, results.contains("new record!"));
        assertEquals(10 * walkers, game.number("newScore"));
        assertEquals(10 * walkers, game.ints("flagValues")[4]);
        int perfect = game.number("filledLives") == game.number("maxLives") ? 1 : 0;
        assertEquals(perfect, game.number("perfectFlag"));
        int lives = game.number("filledLives");

        // fire goes on to level 2 with that score, a clover more for a perfect level
        game.nextLevel();
        assertEquals(2, game.number("levelNumber"));
        assertEquals(10 * walkers, game.number("score"));
        assertEquals(lives + perfect, game.number("filledLives"));
        int score = game.number("score");
        int more = game.number("walkerTotal");
        game.play(true);
        assertTrue(game.flag("levelWon"));
        assertEquals(score + 2 * 10 * more, game.number("newScore"));
        assertEquals(game.number("newScore"), game.ints("flagValues")[4]);
    }

    @Test
    public void lostCloversEndTheGameAndFireStartsAgainAtLevelOne() throws Exception {
        game = RunningGame.startAtTitle();
        game.startLevel();
        // the tolerance of the tree narrows from 3 to 1 over the first three levels
        assertEquals(3, game.number("imbalanceTolerance"));
        game.winLevel();
        game.await("the tolerance of level 2", () -> game.number("imbalanceTolerance") == 2);
        game.winLevel();
        game.await("the tolerance of level 3", () -> game.number("imbalanceTolerance") == 1);

        int root = game.number("rootNode");
        int[] loads = game.ints("nodeLoad");
        int checked = 0;
        game.hold();
        for (int ticks = 0; game.number("currentScreen") == -1; ticks++) {
            assertTrue("no game over", ticks < 10000);
            int lives = game.number("filledLives");
            if (game.dialogOpen()) {
                game.press(RunningGame.FIRE);
            } else {
                // the left side settles and grows heavy; a clover goes only when the sides
                // pass the tolerance, so after one went the right settles too until they are
                // back within it
                game.steer(true, game.flag("overTolerance"));
            }
            int[] phases = game.ints("actorPhase").clone();
            game.tick();
            if (game.number("filledLives") < lives) {
                // a clover went when the sides differed past the tolerance, and the load queued
                // to drop left both sides even as the check saw them
                int[] queued = game.ints("nodePendingDrops");
                int[] side = game.ints("nodeSide");
                int[] kind = game.ints("nodeType");
                int left = loads[game.ints("nodeLeftChild")[root]] >> 8;
                int right = loads[game.ints("nodeRightChild")[root]] >> 8;
                for (int node = 0; node < kind.length; node++) {
                    if (kind[node] == 2) {
                        left -= side[node] == 0 ? queued[node] : 0;
                        right -= side[node] == 0 ? 0 : queued[node];
                    }
                }
                // The tick runs two frames, and walkers may land after the check: a sitter adds
                // a unit to its side, and a grabber queues its platform's whole load. since
                // counts the frames after the check's own, whose walkers moved after the check.
                int since = 14 - game.number("imbalanceCooldown");
                int unit = game.number("loadPerActor") >> 8;
                int[] now = game.ints("actorPhase");
                int maybeLeft = 0;
                int maybeRight = 0;
                boolean grabbed = false;
                for (int slot = 0; slot < now.length; slot++) {
                    if (phases[slot] == 4 || phases[slot] == 8 || now[slot] != 4 && now[slot] != 8) {
                        continue;
                    }
                    // a grabber counts its frames since it landed, a sitter does not: one that
                    // landed in this tick after a check in the first frame came after it
                    if (now[slot] == 8) {
                        grabbed |= game.ints("actorTimer")[slot] <= since;
                    } else if (side[game.ints("actorTarget")[slot]] == 0) {
                        maybeLeft += unit;
                    } else {
                        maybeRight += unit;
                    }
                }
                if (since == 1) {
                    left -= maybeLeft;
                    right -= maybeRight;
                    maybeLeft = 0;
                    maybeRight = 0;
                }
                if (!grabbed) {
                    checked++;
                    assertTrue(left + " against " + right, left - right <= maybeLeft && right - left <= maybeRight);
                }
                assertTrue(game.flag("overTolerance"));
            }
        }
        game.resume();
        assertTrue("no clover's loss could be checked", checked > 0);
        assertEquals(3, game.number("currentScreen"));
        assertFalse(game.flag("levelWon"));
        assertEquals(0, game.number("filledLives"));
        assertEquals("game over\nlevel 3\n", game.lines("gameOverLines", 2));

        game.playAgain();
        assertEquals(1, game.number("levelNumber"));
        assertEquals(0, game.number("score"));
        assertEquals(3, game.number("filledLives"));
    }

    @Test
    public void bubbleFromTheMachineCarriesTheCreatureAway() throws Exception {
        game = RunningGame.startAtTitle();
        game.startLevel();
        game.winLevel();
        assertTrue(game.number("score") > 0);

        game.hold();
        for (int ticks = 0; game.number("creaturesCaught") == 0; ticks++) {
            assertTrue("no creature caught", ticks < 20000);
            int creature = game.number("creatureSlot");
            if (game.number("currentScreen") == 3) {
                // a level that ended before: on to the next one, or back to level 2
                game.resume();
                if (game.flag("levelWon")) {
                    game.nextLevel();
                } else {
                    game.playAgain();
                    game.winLevel();
                }
                game.hold();
            } else if (game.dialogOpen()) {
                game.press(RunningGame.FIRE);
            } else if (creature != 0 && willMeet(creature)) {
                game.press(RunningGame.FIRE);
            } else if (creature != 0) {
                // without a creature the walkers are left to fall, which wakes one
                game.steer(true, true);
            }
            game.tick();
        }
        // the bubble holds the creature and rises with it until it leaves the screen
        int creature = game.number("creatureSlot");
        assertEquals(7, game.ints("actorPhase")[creature]);
        int bubble = 0;
        for (int slot = 1; slot < game.ints("actorKind").length; slot++) {
            if (game.ints("actorKind")[slot] == 3 && game.ints("actorTarget")[slot] == creature) {
                bubble = slot;
            }
        }
        assertNotEquals(0, bubble);
        game.resume();
        game.await("the creature gone", () -> game.number("creatureSlot") == 0);
        assertEquals(1, game.number("creaturesCaught"));
    }

    /**
     * Whether a bubble blown now meets the creature as it drops straight down onto a node; the
     * key acts in the next tick, with the angle the machine shows now. Either order of the two in
     * a tick must give a hit.
     */
    private boolean willMeet(int creature) {
        int machine = game.number("machineSlot");
        int target = game.ints("actorTarget")[creature];
        if (machine == 0 || game.ints("actorPhase")[creature] != 1 || game.number("score") <= 0) {
            return false;
        }
        int x = game.ints("nodeX")[target];
        int top = game.ints("nodeY")[target] - game.ints("nodeStemLength")[target];
        int timer = game.ints("actorTimer")[creature];
        int speed = game.ints("actorVelY")[creature];
        int angle = game.number("aimAngle");
        int vx = ((Short) game.call("cos", angle) * game.ints("tuningValues")[13]) >> 9;
        int vy = -(((Short) game.call("sin", angle) * game.ints("tuningValues")[13]) >> 9);
        int bx = game.ints("actorX")[machine] << 8;
        int by = game.ints("actorY")[machine] << 8;
        for (int t = 1; by >= 0; t++) {
            boolean hit = false;
            for (int n = 0; n < 6; n++) {
                bx += vx / 6;
                by += vy / 6;
                boolean before = inBubble(bx, by, x, Math.min(top + (((timer + t - 1) * speed) >> 2), top + game.ints("nodeStemLength")[target]));
                boolean after = inBubble(bx, by, x, Math.min(top + (((timer + t) * speed) >> 2), top + game.ints("nodeStemLength")[target]));
                hit |= before && after;
            }
            if (hit) {
                // still dropping then
                return ((timer + t) * speed >> 2) < game.ints("nodeStemLength")[target];
            }
        }
        return false;
    }

    private static boolean inBubble(int bx, int by, int x, int y) {
        return x >= (bx >> 8) + 1 && y + 7 >= (by >> 8) + 1 && x <= (bx >> 8) + 14 && y + 7 <= (by >> 8) + 14;
    }

    @Test
    public void pauseMenuResumesAndItsAbortReturnsToTheTitleThatOffersToContinue() throws Exception {
        game = RunningGame.startAtTitle();
        game.startLevel();
        game.winLevel();

        // right soft pauses: frameCount stands still until left soft resumes
        game.press(RunningGame.RIGHT_SOFT);
        game.await("the pause menu", () -> game.flag("pauseMenuOpen"));
        int frame = game.number("frameCount");
        RunningGame.pause(100);
        assertEquals(frame, game.number("frameCount"));
        game.press(RunningGame.LEFT_SOFT);
        game.await("the level to go on", () -> !game.flag("pauseMenuOpen") && game.number("frameCount") > frame);

        // so does the program being hidden
        game.call("hideNotify");
        game.await("the pause menu", () -> game.flag("pauseMenuOpen"));
        // its right action asks whether to abort, and the confirm goes to the title
        game.press(RunningGame.RIGHT_SOFT);
        game.await("the question", () -> game.number("dialogHintId") == 19);
        game.awaitDialogOpen();
        game.press(RunningGame.LEFT_SOFT);
        game.await("the title", () -> game.number("currentScreen") == -2);

        // which asks to go on from level 2
        game.press(RunningGame.FIRE);
        game.await("the offer", () -> game.number("dialogHintId") == 17);
        game.awaitDialogOpen();
        assertTrue(game.dialogText(), game.dialogText().contains("level 2?"));
        game.press(RunningGame.LEFT_SOFT);
        game.awaitLevel("level 2");
        assertEquals(2, game.number("levelNumber"));
    }
}
