import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Simple sprite container: an image plus optional per-frame trimming bounds and
 * the offsets/velocity/animation state used by the game-specific logic.
 */
public final class Sprite {

    public Image image;
    /**
     * When null, the whole image is one frame and frameIndex is ignored.
     */
    public int[][] frameBounds;   // {offsetX, offsetY, width, height} per frame

    public int tickDelay = 20;
    public int animTick;
    public int currentFrame;
    public int offsetX;
    public int offsetY;
    public int velocityX;
    public int velocityY;

    public static int clipWidth = GameCanvas.screenWidth;
    public static int clipHeight = GameCanvas.screenHeight;

    /** Shallow copy, used when only the frame bounds should differ. */
    private Sprite copy() {
        Sprite sprite = new Sprite();
        sprite.image = this.image;
        sprite.frameBounds = this.frameBounds;
        sprite.tickDelay = this.tickDelay;
        sprite.animTick = this.animTick;
        sprite.currentFrame = this.currentFrame;
        sprite.offsetX = this.offsetX;
        sprite.offsetY = this.offsetY;
        sprite.velocityX = this.velocityX;
        sprite.velocityY = this.velocityY;
        return sprite;
    }

    /** Loads a sprite image, falling back to a blank image on failure. */
    public static Sprite loadSprite(String name) {
        Sprite sprite = new Sprite();
        try {
            sprite.image = Image.createImage(GameCanvas.resourcePrefix + name + ".png");
        } catch (Exception e) {
            sprite.image = GameMidlet.blankImage;
        }
        return sprite;
    }

    /** Returns a copy of {@code source} using the supplied per-frame bounds. */
    public static Sprite withFrames(Sprite source, int[][] frameBounds) {
        Sprite sprite = source.copy();
        sprite.frameBounds = frameBounds;
        return sprite;
    }

    /** Draws the sprite (or a single trimmed frame) at the given screen position. */
    public final void drawSprite(Graphics g, int x, int y, int anchor, int frameIndex) {
        if (this.image == null || (this.frameBounds != null && frameIndex >= this.frameBounds.length)) {
            return;
        }

        if (this.frameBounds == null) {
            g.drawImage(this.image, x, y, anchor);
            return;
        }

        // resolve the anchor into a top-left corner of the frame bounds
        if ((anchor & 2) != 0) {
            y -= this.frameHeight(frameIndex) >> 1;
        } else if ((anchor & 32) != 0) {
            y -= this.frameHeight(frameIndex);
        }

        if ((anchor & 1) != 0) {
            x -= this.frameWidth(frameIndex) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= this.frameWidth(frameIndex);
        }

        // The clip limits drawing to one frame of the sheet. The image is shifted so that the
        // frame's own offset lands at (x, y).
        g.setClip(x, y, this.frameWidth(frameIndex), this.frameHeight(frameIndex));
        g.drawImage(this.image, x - this.frameBounds[frameIndex][0],
                y - this.frameBounds[frameIndex][1], Graphics.TOP | Graphics.LEFT);
        // Resets the clip to the full screen rather than restoring the previous clip, so callers
        // must not rely on an earlier clip surviving.
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    private int frameWidth(int frameIndex) {
        return this.frameBounds == null ? this.image.getWidth()
                : this.frameBounds[frameIndex][2];
    }

    public final int frameHeight(int frameIndex) {
        return this.frameBounds == null ? this.image.getHeight()
                : this.frameBounds[frameIndex][3];
    }

    public final int getWidth() {
        return this.frameWidth(this.currentFrame);
    }

    public final int getHeight() {
        return this.frameHeight(this.currentFrame);
    }
}
