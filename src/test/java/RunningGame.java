import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

/**
 * The packaged suite started in MicroEmulator without a window, the way the emulator starts it,
 * driven by key codes and read through GameScreen's public fields. The suite's classes come from
 * the emulator's class loader, so they are reached by reflection.
 */
final class RunningGame {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    final Object midlet;
    final Object screen;
    private final Thread loop;
    private final Semaphore gate = new Semaphore(0);
    private boolean held;

    private RunningGame(Object midlet) throws Exception {
        this.midlet = midlet;
        this.screen = midlet.getClass().getField("screen").get(null);
        this.loop = (Thread) midlet.getClass().getField("gameThread").get(null);
    }

    /** Deletes the record stores, so that the next start is a first start. */
    static void clearStore() {
        File[] suites = Config.getConfigPath().listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] stores = suites[i].listFiles();
            for (int j = 0; stores != null && j < stores.length; j++) {
                stores[j].delete();
            }
        }
    }

    /** The bytes of every file under the emulator's configuration, the record stores among them. */
    private static Map<Path, byte[]> storeFiles() throws IOException {
        Map<Path, byte[]> files = new HashMap<>();
        Path root = Config.getConfigPath().toPath();
        if (Files.isDirectory(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                    files.put(path, Files.readAllBytes(path));
                }
            }
        }
        return files;
    }

    /** Puts the files back as they were before a start: the ones that start made are deleted. */
    private static void restore(Map<Path, byte[]> before) throws IOException {
        for (Path path : storeFiles().keySet()) {
            if (!before.containsKey(path)) {
                Files.delete(path);
            }
        }
        for (Map.Entry<Path, byte[]> file : before.entrySet()) {
            Files.write(file.getKey(), file.getValue());
        }
    }

    /**
     * Starts the suite; the game thread is running when this returns. The emulator keeps a
     * MIDlet context per thread that starts one, so each start has a thread of its own.
     */
    static RunningGame start() throws Exception {
        for (int attempt = 1; ; attempt++) {
            Map<Path, byte[]> before = storeFiles();
            final Object[] midlet = new Object[1];
            Thread starter = new Thread(() -> {
                Headless.main(new String[] {"--rms", "file", System.getProperty("suite.jar", "target/treetown.jar")});
                midlet[0] = MIDletBridge.getCurrentMIDlet();
            });
            starter.start();
            starter.join();
            RunningGame game = new RunningGame(midlet[0]);
            // The emulator finds images through its current MIDlet, which it sets only after the
            // MIDlet's constructor, where this game starts its thread. A thread that reaches the
            // font first finds none and stops on it (up to 3 times in the some 23 starts of one run);
            // such a start is made again, on the store as it was before it: the failed start has
            // already counted a launch.
            game.await("the splash to end", () -> !game.loop.isAlive()
                    || game.number("currentScreen") != -4 && game.number("currentScreen") != -3);
            if (game.loop.isAlive() || attempt == 3) {
                // 2 ms ticks instead of 30, so that the tests wait less; level 1's first hint
                // comes at frameCount frameRate / 2, which 2 still reaches
                game.set("frameRate", 2);
                return game;
            }
            restore(before);
        }
    }

    /** Starts on an empty store and picks English, the first language, on the language list. */
    static RunningGame startEnglish() throws Exception {
        clearStore();
        RunningGame game = start();
        game.await("the language list", () -> game.number("currentScreen") == 9 && game.number("dialogSlot") != 0);
        game.awaitDialogOpen();
        game.press('0');
        return game;
    }

    /** From an empty store to the title: English, the intro let run until fire is allowed. */
    static RunningGame startAtTitle() throws Exception {
        RunningGame game = startEnglish();
        game.await("the intro", () -> game.number("currentScreen") == 2);
        game.await("the end of the poem", () -> game.number("introRevealHeight") >= 196);
        game.press(FIRE);
        game.await("the title", () -> game.number("currentScreen") == -2);
        return game;
    }

    /** From the title into the level that fire starts. */
    void startLevel() {
        press(FIRE);
        awaitLevel("the level");
    }

    /** On the results of a won level: confirms them, and a gift's hint, up to the next level. */
    void nextLevel() {
        int level = number("levelNumber");
        for (int presses = 0; number("levelNumber") == level; presses++) {
            if (presses > 10) {
                throw new AssertionError("fire did not lead on from level " + level);
            }
            awaitDialogOpen();
            await("the results' delay", () -> number("frameCount") > number("resultsKeyDelay"));
            press(FIRE);
        }
        awaitLevel("the next level");
    }

    /** From a level or its results through the pause menu's abort back to the title. */
    void abortToTitle() {
        press(RIGHT_SOFT);
        await("the pause menu", () -> flag("pauseMenuOpen"));
        press(RIGHT_SOFT);
        await("the question", () -> number("dialogHintId") == 19);
        awaitDialogOpen();
        press(LEFT_SOFT);
        await("the title", () -> number("currentScreen") == -2);
    }

    /** Wins the level and goes on to the next one. */
    void winLevel() {
        play(true);
        nextLevel();
    }

    /** On the game over screen: fire, once its delay is over, starts again at level 1. */
    void playAgain() {
        await("the delay", () -> number("frameCount") > number("resultsKeyDelay"));
        press(FIRE);
        awaitLevel("level 1");
    }

    /** Waits for a level to run: past its wipe, which sets phase 1. */
    void awaitLevel(String what) {
        await(what, () -> number("currentScreen") == -1 && number("phase") == 1);
    }

    /** Types keys one after another. */
    void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** On the title: the code typed twice, which opens every gift. */
    void openAllGifts() {
        type("*##*");
        awaitDialogOpen();
        press(FIRE);
        await("the message to close", () -> number("dialogSlot") == 0);
        type("*##*");
        await("the title", () -> number("currentScreen") == -2 && ints("flagValues")[12] >= 0);
    }

    /**
     * Plays the level tick by tick until it ends, confirming its hints. With houses set, a switch
     * that points at a side with no room left is flipped when the other side has room; without,
     * a switch is flipped away from room, so that walkers miss their houses.
     */
    void play(boolean houses) {
        hold();
        for (int ticks = 0; number("currentScreen") == -1; ticks++) {
            if (ticks > 50000) {
                resume();
                throw new AssertionError("the level did not end");
            }
            if (dialogOpen()) {
                press(FIRE);
            } else {
                steer(houses, houses);
            }
            tick();
        }
        resume();
    }

    /**
     * Presses the key of the first switch that the rule of play wants flipped, if any: towards
     * room where houses is set for its chain (keySlots rows 0 to 4 the left, 5 to 9 the right), away
     * from it where not.
     */
    void steer(boolean leftHouses, boolean rightHouses) {
        int[][] keySlots = (int[][]) get("keySlots");
        int[] switchStates = ints("nodeSwitchState");
        char[] keys = (char[]) get("slotKeyIcons");
        for (int i = 0; i < keySlots.length; i++) {
            int node = keySlots[i][0];
            if (node == 0) {
                continue;
            }
            // label 1 walks to the first child, 0 to the second
            int to = switchStates[node] == 1 ? ints("nodeLeftChild")[node] : ints("nodeRightChild")[node];
            int other = switchStates[node] == 1 ? ints("nodeRightChild")[node] : ints("nodeLeftChild")[node];
            boolean houses = i < 5 ? leftHouses : rightHouses;
            if (room(to) != houses && room(other) == houses) {
                press(keyOf(keys[keySlots[i][1]]));
                return;
            }
        }
    }

    /** The key code of a key icon: 0 to 9 for the number keys, 10 for '*', 11 for '#'. */
    static int keyOf(int icon) {
        return icon < 10 ? '0' + icon : icon == 10 ? '*' : '#';
    }

    private boolean room(int node) {
        switch (ints("nodeType")[node]) {
            case 1:
                return room(ints("nodeLeftChild")[node]) || room(ints("nodeRightChild")[node]);
            case 2:
                return ints("nodeLoad")[node] + number("loadPerActor") <= ints("nodeMaxLoad")[node];
            default:
                return false;
        }
    }

    Object get(String name) {
        try {
            return screen.getClass().getField(name).get(screen);
        } catch (Exception e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    int number(String name) {
        return ((Number) get(name)).intValue();
    }

    int[] ints(String name) {
        return (int[]) get(name);
    }

    boolean flag(String name) {
        return (Boolean) get(name);
    }

    void set(String name, Object value) {
        try {
            screen.getClass().getField(name).set(screen, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /**
     * A short press of one key, as the device reports it: pressed, then released. It reaches the
     * game between two ticks, so that one tick sees it: while held, the next; else the game is
     * held for it, and this returns once the tick that saw it has ended (or the game with it).
     */
    void press(int keyCode) {
        boolean running = !held;
        if (running) {
            hold();
        }
        int tick = number("tickCount");
        call("keyPressed", keyCode);
        call("keyReleased", keyCode);
        if (running) {
            resume();
            // the held tick ends, then the tick of the key
            await("the tick of the key", () -> number("tickCount") - tick >= 2 || !loop.isAlive());
        }
    }

    /**
     * Calls a method of the screen by name. Method handles, not Method.invoke: the accessor
     * classes that reflection generates could not be loaded beside the emulator's class loader.
     */
    Object call(String name, Object... args) {
        try {
            for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        return MethodHandles.lookup().unreflect(m).bindTo(screen).invokeWithArguments(args);
                    }
                }
            }
        } catch (Throwable e) {
            throw new IllegalStateException(name, e);
        }
        throw new IllegalArgumentException(name);
    }

    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " on screen " + number("currentScreen"));
            }
            pause(1);
        }
    }

    /** Whether a dialog is open and has finished opening, so that it takes keys. */
    boolean dialogOpen() {
        int slot = number("dialogSlot");
        return slot != 0 && ints("actorPhase")[slot] == 0 && ints("actorTimer")[slot] > number("animLength");
    }

    void awaitDialogOpen() {
        await("an open dialog", this::dialogOpen);
    }

    /** The text of the open dialog, its lines joined. */
    String dialogText() {
        return lines("dialogLines", 0);
    }

    /** The lines of a text laid out into lines with its metrics in textMetrics[row]. */
    String lines(String field, int row) {
        String[] lines = (String[]) get(field);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ((int[][]) get("textMetrics"))[row][1]; i++) {
            text.append(lines[i]).append('\n');
        }
        return text.toString();
    }

    /**
     * Holds the game thread at the end of its next tick. Each tick ends in serviceRepaints, which
     * waits for the paint that the emulator's event thread runs; a task queued on that thread
     * that waits at a gate keeps the paint, and so the game thread, waiting.
     */
    void hold() {
        block();
        await("the game thread to wait", this::waiting);
        held = true;
    }

    /**
     * While held: lets the game run to its next paint, and holds it again. A level in phase 1
     * paints every other tick, so there this is two ticks.
     */
    void tick() {
        int tick = number("tickCount");
        // queued behind the paint that the game thread waits for
        block();
        gate.release();
        await("a tick", () -> number("tickCount") != tick && waiting());
    }

    /**
     * The event thread waits at the gate, and the game thread for a paint queued after it. Every
     * event before the gate has run, so a paint still to come is behind it; the game thread may
     * still read WAITING for a moment once the paint before the gate has woken it.
     */
    private boolean waiting() {
        Object events = eventDispatcher();
        synchronized (events) {
            return gate.hasQueuedThreads() && loop.getState() == Thread.State.WAITING
                    && field(events, "scheduledPaintEvent") != null;
        }
    }

    private Object eventDispatcher() {
        try {
            return field(midlet.getClass().getField("display").get(null), "eventDispatcher");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** Lets the held game thread run on, once the event thread has left the gate. */
    void resume() {
        held = false;
        gate.release();
        await("the gate to open", () -> !gate.hasQueuedThreads());
    }

    private void block() {
        try {
            ((Display) midlet.getClass().getField("display").get(null)).callSerially(gate::acquireUninterruptibly);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the game loop and waits for the MIDlet's thread to finish. */
    void stop() throws Exception {
        set("exitGame", true);
        gate.release(1000);
        loop.join(10000);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
