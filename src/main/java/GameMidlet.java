/*
 * Starts the game. The constructor stores itself and the Display in static fields, creates the
 * GameScreen, makes it current and runs it on its own thread, so the lifecycle methods are empty.
 * blankImage is the fallback for failed image loads, and FrameSet compares against it by identity.
 * The helpers read resources under GameCanvas.resourcePrefix, either whole or as an offset/length
 * slice.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point for a 2D Java ME game built on GameCanvas / GameScreen.
 */
public class GameMidlet extends MIDlet {

    public static Display display;
    public static GameMidlet midlet;
    public static Thread gameThread;
    public static GameScreen screen;
    public static Image blankImage;

    public static void main(String[] args) { }

    static {
        try {
            // This is created once, so every failed load returns the same object and == checks
            // against it work.
            blankImage = Image.createImage(8, 8);
        } catch (Exception ignored) { }
    }

    public GameMidlet() {
        midlet = this;
        display = Display.getDisplay(this);
        screen = new GameScreen();
        // The screen is both the thread body and the current displayable, and the thread starts
        // only after setCurrent.
        gameThread = new Thread(screen);
        display.setCurrent(screen);
        gameThread.start();
    }

    public final void startApp() { }
    public final void pauseApp() { }
    public final void destroyApp(boolean condition) { }

    /** Reads a whole resource into memory. */
    public static byte[] loadResource(String name) {
        InputStream in;
        byte[] buf;
        int length;

        try {
            if (name == null) {
                return null;
            }
            in = Runtime.getRuntime().getClass()
                    .getResourceAsStream(GameCanvas.resourcePrefix + name);
            if (in == null) {
                return null;
            }
            // The size is measured by skipping, so only the first 100000 bytes of a larger
            // resource are returned. The stream is reopened because skipping consumed it.
            length = (int) in.skip(100000);
            in.close();
            if (length < 1) {
                return null;
            }

            in = Runtime.getRuntime().getClass()
                    .getResourceAsStream(GameCanvas.resourcePrefix + name);
            buf = new byte[length];
            int total = 0;
            // read may return fewer bytes than asked, so this loops. At end of stream, total drops
            // by one before the break, and the unread tail of buf stays zero.
            do {
                int read = in.read(buf, total, buf.length - total);
                total += read;
                if (read == -1) {
                    break;
                }
            } while (total < buf.length);
            in.close();
            return buf;
        } catch (Exception ignored) { }

        return null;
    }

    /** Reads a raw byte range out of a resource and decodes it as an image. */
    public static Image readImage(String fileName, int offset, int size) {
        DataInputStream in;
        byte[] data;

        try {
            in = new DataInputStream(Runtime.getRuntime().getClass()
                    .getResourceAsStream(GameCanvas.resourcePrefix + fileName));
            // skipBytes and readFully go on after a short skip or read; a resource that ends
            // early throws, falling back to blankImage.
            in.skipBytes(offset);
            data = new byte[size];
            in.readFully(data);
            in.close();
            return Image.createImage(data, 0, data.length);
        } catch (Exception ignored) { }

        return blankImage;
    }

    /** Reads a raw byte range out of a resource. */
    public byte[] readFile(String fileName, int offset, int size) {
        DataInputStream in;
        byte[] data;

        try {
            in = new DataInputStream(Runtime.getRuntime().getClass()
                    .getResourceAsStream(GameCanvas.resourcePrefix + fileName));
            // This slices the resource the same way as readImage, but returns the raw bytes, or
            // null on any failure instead of a placeholder.
            in.skipBytes(offset);
            data = new byte[size];
            in.readFully(data);
            in.close();
            return data;
        } catch (Exception ignored) { }

        return null;
    }
}
