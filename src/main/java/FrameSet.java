/*
 * Loads numbered animation frames for a named image set and caches them in the static
 * GameCanvas.imageSets slots. getFrames returns a slot's cached frames, or builds a new FrameSet
 * through loadFrameSet. loadFrameSet tries loose PNG resources first and falls back to the
 * names/packEntries index of data.pak. The instance accessors load lazily by finding their own
 * slot, and they substitute GameMidlet.blankImage for frames that are absent.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame set is a sequence of images loaded on demand from either a packaged
 * archive (<code>data.pak</code>) or a set of individually named files.
 */
public final class FrameSet {

    /** Cached frame images for this set. */
    public Image[] frames;
    /** File names inside the packaged archive. */
    public static String[] names = new String[0];
    /** Offset and length of each named entry inside the packaged archive. */
    public static int[][] packEntries = new int[0][];

    public int shownFrame;
    public boolean loaded;
    /**
     * When this is set, packed frames are decoded from this byte array at the packEntries offset
     * and length; when it is null, each frame is read from the data.pak resource instead.
     */
    public static byte[] packData;

    /** Returns the frame set with the given index, loading it on first use. */
    public static Image[] getFrames(int imageSetIndex) {
        // Only the object that getFrames stores has loaded set, so a slot is built once until
        // unload clears it.
        if (GameCanvas.imageSets[imageSetIndex].loaded) {
            return GameCanvas.imageSets[imageSetIndex].frames;
        }

        // This replaces the slot's object rather than filling it in. A FrameSet instance that
        // triggered the load therefore keeps loaded == false, and the accessors below keep the
        // returned array in their own frames field.
        GameCanvas.imageSets[imageSetIndex] = loadFrameSet(GameCanvas.imageSetNames[imageSetIndex]);
        GameCanvas.imageSets[imageSetIndex].loaded = true;
        return GameCanvas.imageSets[imageSetIndex].frames;
    }

    private static FrameSet loadFrameSet(String baseName) {
        String frameName;
        int frameCount = 0;

        // A set holds at most 30 frames, and each name is the base name plus the index padded to
        // two digits. For example, base "hero" tries hero00.png up to hero29.png.
        Image[] frames = new Image[30];
        FrameSet frameSet = new FrameSet();

        int i;
        for (i = 0; i < frames.length; ++i) {
            try {
                // Loading stops at the first missing or undecodable file, so frames must be
                // numbered from 00 without gaps. With only hero00 and hero02 present, the set has
                // one frame.
                frames[i] = Image.createImage(GameCanvas.resourcePrefix + baseName
                        + (i < 10 ? "0" + i : new StringBuffer().append("").append(i).toString()) + ".png");
                ++frameCount;
            } catch (Exception e) {
                break;
            }
        }

        // The packed index is searched only when index 00 could not be loaded as a loose file.
        if (frameCount == 0) {
            for (i = 0; i < frames.length; ++i) {
                frameName = baseName + (i < 10 ? "0" + i : new StringBuffer().append("").append(i).toString());
                boolean loadedFromIndex = false;

                for (int j = 0; j < names.length; ++j) {
                    if (frameName.equals(names[j])) {
                        loadedFromIndex = true;

                        if (packData != null) {
                            try {
                                frames[i] = Image.createImage(packData,
                                        packEntries[j][0], packEntries[j][1]);
                            } catch (Exception e) {
                                frames[i] = GameMidlet.blankImage;
                            }
                        } else {
                            frames[i] = GameMidlet.readImage("data.pak",
                                    packEntries[j][0], packEntries[j][1]);
                        }

                        // A decode failure ends the name search without advancing frameCount,
                        // which ends the set below.
                        if (frames[i] == GameMidlet.blankImage) {
                            break;
                        }
                        ++frameCount;
                    }
                }

                // Stops at the first name absent from the index or frame that failed to decode,
                // so packed frames must also be numbered without gaps.
                if (frameCount <= i || !loadedFromIndex) {
                    break;
                }
            }
        }

        // The array is trimmed to the frames actually loaded. A set where nothing was found
        // becomes one blank frame, so it still reports a length of 1.
        if (frameCount > 0) {
            frameSet.frames = new Image[frameCount];
            for (i = 0; i < frameCount; ++i) {
                frameSet.frames[i] = frames[i];
            }
        } else {
            frameSet.frames = new Image[1];
            frameSet.frames[0] = GameMidlet.blankImage;
        }

        return frameSet;
    }

    /** Releases the cached frames so they can be garbage collected. */
    public final void unload() {
        // Clearing loaded makes the next getFrames call for a slot holding this object reload it
        // from resources.
        this.frames = null;
        this.loaded = false;
    }

    public final int getFrameWidth(int frameIndex) {
        if (!this.loaded) {
            // This finds this object's slot by identity. If getFrames has already replaced the
            // slot, there is no match and the frames assigned earlier are used as they stand.
            for (int i = 0; i < GameCanvas.imageSets.length; ++i) {
                if (GameCanvas.imageSets[i] == this) {
                    this.frames = getFrames(i);
                    break;
                }
            }
        }

        int width = 0;
        // An absent frame array or an index past the end reports blankImage's size instead of
        // throwing.
        if (this.frames == null || frameIndex >= this.frames.length) {
            width = GameMidlet.blankImage.getWidth();
        } else {
            width = this.frames[frameIndex].getWidth();
        }

        return width;
    }

    public final int getFrameHeight(int frameIndex) {
        if (!this.loaded) {
            for (int i = 0; i < GameCanvas.imageSets.length; ++i) {
                if (GameCanvas.imageSets[i] == this) {
                    this.frames = getFrames(i);
                    break;
                }
            }
        }

        int height = 0;
        if (this.frames == null || frameIndex >= this.frames.length) {
            height = GameMidlet.blankImage.getHeight();
        } else {
            height = this.frames[frameIndex].getHeight();
        }

        return height;
    }

    public final Image getFrame(int frameIndex) {
        if (!this.loaded) {
            for (int i = 0; i < GameCanvas.imageSets.length; ++i) {
                if (GameCanvas.imageSets[i] == this) {
                    this.frames = getFrames(i);
                    break;
                }
            }
        }

        Image frame = GameMidlet.blankImage;
        if (this.frames != null && frameIndex < this.frames.length) {
            frame = this.frames[frameIndex];
        }

        return frame;
    }

    public final void drawFrame(Graphics g, int x, int y, int anchor, int flip, int frameIndex) {
        if (!this.loaded) {
            for (int i = 0; i < GameCanvas.imageSets.length; ++i) {
                if (GameCanvas.imageSets[i] == this) {
                    this.frames = getFrames(i);
                    break;
                }
            }
        }

        // Blank placeholders left by failed loads are skipped rather than drawn.
        if (this.frames == null || frameIndex >= this.frames.length
                || this.frames[frameIndex] == GameMidlet.blankImage) {
            return;
        }

        // A nonzero flip draws the frame half the set further on, where the offset is half the
        // count rounded up. With 6 frames, flipped frame 1 draws frame 4. With 5 frames the offset
        // is 3, so flipped frame 2 asks for index 5 and nothing is drawn.
        if (flip == 0) {
            g.drawImage(this.frames[frameIndex], x, y, anchor);
        } else {
            this.drawFrame(g, x, y, anchor, 0, frameIndex + (this.frames.length + 1 >> 1));
        }
    }
}
