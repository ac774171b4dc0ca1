/*
 * Holds the engine's state in static fields and works on it along a few paths. init loads the
 * current state's data file, "/d" followed by the state number (state 2 reads "/d2"), into the
 * tile size, frame table, loading animation, map, text slots, values and script, then draws the
 * map buffer. The script's drawing calls do not paint: they record commands into the active one of
 * two command buffers. presentLayer later replays the front buffer layer by layer and empties it,
 * and draw lays the message box and soft-key labels over the screen. Text slots share one fixed
 * char buffer, and each slot's width is cached.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The engine's shared state: the game's data, the view, the texts and the drawing of a frame.
class GameData {
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    /**
     * The most commands one buffer holds in a frame; record drops any beyond this.
     */
    private static final int MAX_COMMANDS = 512;

    /**
     * Ints per recorded command: kind, layer, x, y, width, height, argument, colour, then the
     * clip's x, y, width and height.
     */
    private static final int COMMAND_SIZE = 12;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public short cellWidth;

    public short cellHeight;

    // The game's data
    public static int gameState = 0;

    /**
     * The state's script bytes, read last by load.
     */
    public static byte[] script;

    public static int tileWidth;

    public static int tileHeight;

    public static int maxThreads;

    public static int maxObjects;

    public static int localVarCount;

    public static int defaultSaveSize;

    public static int saveSize;

    public static FrameTable frameTable;

    /**
     * One byte per tile, row by row, mapWidth tiles to a row; redrawMap reads each byte unsigned,
     * as an index into the tile sheet.
     */
    public static byte[] mapData;

    public static int mapWidth;

    public static int mapHeight;

    public static int mapSize;

    public static int mapPixelWidth;

    public static int mapPixelHeight;

    /**
     * All text slots end to end; a slot shorter than its room ends at a zero char.
     */
    public static char[] textBuffer;

    /**
     * Holds the slot count plus one entries and starts at 0, so slot i has room for
     * textOffsets[i+1] - textOffsets[i] chars.
     */
    public static int[] textOffsets;

    // The width of each text slot, -1 where the slot has changed since it was measured.
    public static int[] textState;

    /**
     * load sets this only while it is still null, so the values of the first state loaded are
     * kept, and a later state's values are read but dropped.
     */
    public static int[] globalValues;

    public static Image[] images;

    /**
     * The tile sheet: tiles tileWidth by tileHeight, numbered left to right and then down.
     */
    private static Image tiles;

    // Threads
    public static int currentThread = -1;

    public static int rootThread;

    // Drawing
    public static boolean redraw = false;

    public static boolean renderEnabled = true;

    public static boolean screenDirty;

    public static int colorRed = 255;

    public static int colorGreen = 255;

    public static int colorBlue = 255;

    public static int bgRed;

    public static int bgGreen;

    public static int bgBlue;

    public static boolean bgColorSet;

    /**
     * The transform for frames drawn next; each command records it, and presentLayer restores it
     * before FrameTable.drawFrame reads this field.
     */
    public static int drawTransform;

    /**
     * The layer stamped on each recorded command; prepareFrame resets it to 0.
     */
    public static int drawLayer;

    /**
     * The script's clip in view coordinates; record applies it only to view commands that are not
     * the background.
     */
    public static int clipX;

    public static int clipY;

    public static int clipWidth;

    public static int clipHeight;

    public static boolean clipEnabled;

    public static boolean clipApplied;

    /**
     * Indexes into commands: presentLayer plays the front buffer, and record writes the active
     * one.
     */
    public static int frontBuffer = 0;

    public static int backBuffer = 1;

    private static int activeBuffer = 1;

    /**
     * Two command lists, each MAX_COMMANDS commands of COMMAND_SIZE ints.
     */
    private static int[][] commands = new int[2][MAX_COMMANDS * COMMAND_SIZE];

    /**
     * The String or Image of each command, at the same index as its ints.
     */
    private static Object[][] commandRefs = new Object[2][MAX_COMMANDS];

    private static int[] commandCount = new int[2];

    /**
     * Set by draw; presentLayer draws with it, so draw must have run first.
     */
    private static Graphics graphics;

    // View and camera
    public static int scale = 1;

    public static int screenWidth;

    public static int screenHeight;

    public static int viewWidth;

    public static int viewHeight;

    /**
     * Where the view sits on the screen; record adds marginLeft and marginTop to view coordinates.
     */
    public static int marginLeft;

    public static int marginTop;

    public static int marginRight;

    public static int marginBottom;

    public static int alignedViewWidth;

    public static int alignedViewHeight;

    public static int viewTilesX;

    public static int viewTilesY;

    /**
     * The map buffer's size in tiles; redrawMap fills at most this many tiles.
     */
    public static int bufferTilesX;

    public static int bufferTilesY;

    public static int bufferWidth;

    public static int bufferHeight;

    public static int halfViewWidth;

    public static int halfViewHeight;

    /**
     * Half the view in 1/128 pixel units, the unit of centerX, centerY and the scroll limits.
     */
    public static int halfViewWidthFixed;

    public static int halfViewHeightFixed;

    /**
     * The range in 1/128 pixel units that drawAt clamps the view's centre to.
     */
    public static int scrollMinX;

    public static int scrollMaxX;

    public static int scrollMinY;

    public static int scrollMaxY;

    public static int centerX;

    public static int centerY;

    /**
     * The view's top-left in map pixels.
     */
    public static int cameraX;

    public static int cameraY;

    /**
     * Set by drawAt once the camera leaves the tile the map buffer starts at.
     */
    public static boolean redrawNeeded;

    public static boolean redrawLocked;

    public static boolean imageLoading;

    /**
     * Offscreen image of the tiles around the camera, created by resizeViewport; its top-left is
     * map pixel mapBufferX, mapBufferY.
     */
    private static Image mapBuffer;

    private static int mapBufferX;

    private static int mapBufferY;

    public static boolean clearBorders;

    public static int borderLeft;

    public static int borderTop;

    public static int borderRight;

    public static int borderBottom;

    public static int borderRed;

    public static int borderGreen;

    public static int borderBlue;

    // Loading screen
    public static boolean loading = false;

    public static boolean progressVisible;

    public static int progress = -1;

    public static boolean clearBackground = true;

    public static int backgroundRed;

    public static int backgroundGreen;

    public static int backgroundBlue;

    public static boolean showAnimation;

    public static FrameTable animation;

    public static int animFirstFrame;

    public static int animFrameCount;

    public static int animFrameStep;

    public static int animX;

    public static int animY;

    public static boolean animLoop;

    public static boolean showProgressBar = true;

    public static int barLeft = 20;

    public static int barRight = 20;

    public static int barBottom = 20;

    public static int barHeight = 8;

    public static int barPadding = 2;

    public static boolean barFillBackground = true;

    public static int barBackgroundRed = 64;

    public static int barBorderRed = 255;

    public static int barBorderGreen = 255;

    public static int barBorderBlue = 255;

    public static int barEmptyRed = 0;

    public static int barFillRed = 0;

    public static int barFillGreen = 200;

    public static int barFillBlue = 0;

    // Messages and soft keys
    public static boolean messageActive;

    public static String messageText = "";

    public static int messageX;

    public static int messageY;

    public static int messageType;

    public static int messageColor;

    public static int messageDelay;

    public static boolean messageModal;

    /**
     * draw hides the message at the start of the next frame it draws.
     */
    public static boolean closeRequested;

    public static String noticeText;

    public static String leftLabel;

    public static String rightLabel;

    public static boolean labelsChanged;

    // State, phone and sound
    public static long notifyBlockUntil = 0;

    public static int keyMapId = 0;

    public static int soundLoopCount = 1;

    // Stored by the script, read by nothing else
    public static String captionText;

    public static String statusText;

    public static int stateFlag;

    public static int scriptParam;

    public static byte renderMode;

    public static boolean eventPending;

    public static int eventType;

    public static int eventArg;

    public static int eventValue;

    public static int cursorX;

    public static int cursorY;

    public static boolean focusMode;

    public static int focusId;

    public static int offscreenUpdate;

    /**
     * Resolved from the jar's root when the name starts with a slash; returns null when the
     * resource is missing.
     */
    public static InputStream openResource(String name) {
        return GameData.class.getResourceAsStream(name);
    }

    // A little-endian int, as every number in the engine's files.
    public static int readInt(InputStream in) throws IOException {
        // Byte i is shifted left by 8*i, so the bytes 0x01 0x02 0x00 0x00 give 0x0201 = 513, and
        // the fourth byte holds the sign bit.
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            // A short stream throws rather than yielding a partial value.
            if (b < 0) {
                throw new IOException("end of data");
            }
            value |= b << (8 * i);
        }
        return value;
    }

    /**
     * Any failure, a missing resource included, yields the fallback; load passes null, so the
     * frame image and the tile sheet can be null.
     */
    public static Image createImage(String name, Image missing) {
        try {
            return Image.createImage(openResource(name));
        } catch (Exception e) {
            return missing;
        }
    }

    public static void init() {
        loading = true;
        try {
            // A failed load stops the screen's loop, yet the back buffer and the map are still
            // prepared below.
            load(openResource("/d" + gameState));
        } catch (Exception e) {
            e.printStackTrace();
            GameScreen.running = false;
        }
        // The back buffer is made only once, at the view size of the first load, and kept across
        // reloads.
        if (GameScreen.backBuffer == null) {
            GameScreen.backBuffer = Image.createImage(viewWidth, viewHeight);
        }
        // Does nothing until resizeViewport has made the map buffer.
        redrawMap();
        loading = false;
        redraw = true;
    }

    public static void reload() {
        // The flag is cleared before loading, so a switchState made while reloading stays pending.
        GameScreen.pendingReload = false;
        init();
        ScriptThread.init();
    }

    // Reads the data of a state (formats in README.md).
    static void load(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        tileWidth = readInt(in);
        tileHeight = readInt(in);
        maxThreads = readInt(in);
        maxObjects = readInt(in);
        localVarCount = readInt(in);
        defaultSaveSize = readInt(in);
        // The frame count comes first; each frame is six ints, so 3 frames take 18 ints.
        int[] frames = new int[readInt(in) * 6];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = readInt(in);
        }
        // The loading animation uses the same frames, cut from "/f.png".
        frameTable = new FrameTable(createImage("/f.png", null), frames);
        animation = frameTable;
        animFirstFrame = readInt(in);
        animFrameCount = readInt(in);
        animFrameStep = readInt(in);
        animX = readInt(in);
        animY = readInt(in);
        animLoop = readInt(in) != 0;
        // A frame count of zero turns the loading animation off.
        showAnimation = animFrameCount > 0;
        mapWidth = readInt(in);
        mapHeight = readInt(in);
        // Derived sizes: a map 20 by 15 tiles of 16 by 16 pixels is 320 by 240 pixels.
        mapSize = mapWidth * mapHeight;
        mapPixelWidth = mapWidth * tileWidth;
        mapPixelHeight = mapHeight * tileHeight;
        mapData = new byte[mapSize];
        in.readFully(mapData);
        tiles = createImage("/t.png", null);
        // Each slot's room is read as a length and summed into offsets: lengths 4 and 6 give
        // offsets 0, 4, 10. Widths start at -1, so textWidth measures each slot on first use.
        int slots = readInt(in);
        textOffsets = new int[slots + 1];
        textState = new int[slots];
        for (int i = 0; i < slots; i++) {
            textOffsets[i + 1] = textOffsets[i] + readInt(in);
            textState[i] = -1;
        }
        textBuffer = new char[textOffsets[slots]];
        // One unsigned byte per char, so text from the file holds only codes 0 to 255.
        for (int i = 0; i < textBuffer.length; i++) {
            textBuffer[i] = (char) in.readUnsignedByte();
        }
        int[] values = new int[readInt(in)];
        for (int i = 0; i < values.length; i++) {
            values[i] = readInt(in);
        }
        if (globalValues == null) {
            globalValues = values;
        }
        script = new byte[readInt(in)];
        // readFully throws EOFException when the file holds fewer script bytes than its length
        // says.
        in.readFully(script);
        in.close();
    }

    /**
     * Only records the state; the load happens in reload, and redraw stays false until init has
     * finished.
     */
    public static void switchState(int state) {
        gameState = state;
        redraw = false;
        GameScreen.pendingReload = true;
    }

    // Runs one frame of the script and shows what it drew.
    public static void draw(Graphics g) {
        graphics = g;
        ScriptThread.updateAll();
        // Resets the clip to the whole screen, so the overlay below is not cut by a clip left from
        // earlier drawing.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        if (closeRequested) {
            messageActive = false;
            closeRequested = false;
        }
        if (messageActive) {
            // The box pads the text by 4 pixels on each side: text 40 pixels wide gives a box 48
            // wide. Type 0 draws the text alone; any other type draws it in a box filled with the
            // background colour and outlined in the message colour.
            int w = font.stringWidth(messageText) + 8;
            int h = font.getHeight() + 8;
            if (messageType != 0) {
                g.setColor(bgRed, bgGreen, bgBlue);
                g.fillRect(messageX - w / 2, messageY - h / 2, w, h);
                g.setColor(messageColor);
                g.drawRect(messageX - w / 2, messageY - h / 2, w - 1, h - 1);
            }
            g.setColor(messageColor);
            // The text's top sits half a font height above messageY, so the text is centred on it.
            g.drawString(messageText, messageX, messageY - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            // A non-modal message counts down one per drawn frame, and a delay of 30 hides it
            // after 30 frames; a delay of 0 or less never runs out.
            if (!messageModal && messageDelay > 0 && --messageDelay == 0) {
                messageActive = false;
            }
        }
        g.setColor(0xffffff);
        if (leftLabel != null) {
            g.drawString(leftLabel, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightLabel != null) {
            g.drawString(rightLabel, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (labelsChanged) {
            clearBorders = true;
            labelsChanged = false;
        }
    }

    // Starts a frame: the view's background goes first, under all that the threads draw.
    public static void prepareFrame() {
        // A new background colour also becomes the border colour once, after which the flag is
        // cleared.
        if (bgColorSet) {
            borderRed = bgRed;
            borderGreen = bgGreen;
            borderBlue = bgBlue;
            clearBorders = true;
            bgColorSet = false;
        }
        drawLayer = 0;
        // Kind 0 at the view's origin: the background colour and the map buffer. Recorded first on
        // layer 0, it is replayed before everything else on that layer.
        record(0, false, 0, 0, 0, 0, 0, backgroundColor(), null);
    }

    public static void setActiveBuffer(int buffer) {
        activeBuffer = buffer;
        // Empties the buffer, so a frame's recording starts from no commands.
        commandCount[buffer] = 0;
    }

    // Draws the front buffer's commands layer by layer, each layer in the order it was drawn.
    public static void presentLayer(int first, int last) {
        int[] c = commands[frontBuffer];
        // Scans every command once per layer. Commands on layers outside first..last are not drawn
        // and are lost, since the count is reset at the end.
        for (int layer = first; layer <= last; layer++) {
            for (int i = 0; i < commandCount[frontBuffer]; i++) {
                int p = i * COMMAND_SIZE;
                if (c[p + 1] != layer) {
                    continue;
                }
                Graphics g = graphics;
                int x = c[p + 2];
                int y = c[p + 3];
                g.setClip(c[p + 8], c[p + 9], c[p + 10], c[p + 11]);
                g.setColor(c[p + 7]);
                Object ref = commandRefs[frontBuffer][i];
                switch (c[p]) {
                    // Background: fills the view, then draws the map buffer shifted by the
                    // camera's distance from the buffer's origin. A camera at 37 with the buffer
                    // at 32 draws it 5 pixels left.
                    case 0:
                        g.fillRect(x, y, viewWidth, viewHeight);
                        if (mapBuffer != null && mapSize > 0) {
                            g.drawImage(mapBuffer, x + mapBufferX - cameraX, y + mapBufferY - cameraY, TOP_LEFT);
                        }
                        break;
                    case 1:
                        drawTransform = c[p + 6];
                        frameTable.drawFrame(g, c[p + 4], x, y);
                        break;
                    case 2:
                        g.setFont(font);
                        g.drawString((String) ref, x, y, TOP_LEFT);
                        break;
                    case 6:
                        g.fillRect(x, y, c[p + 4], c[p + 5]);
                        break;
                    case 7:
                        // One pixel less each way, so the outline covers exactly w by h pixels.
                        g.drawRect(x, y, c[p + 4] - 1, c[p + 5] - 1);
                        break;
                    case 8:
                        g.drawImage((Image) ref, x, y, TOP_LEFT);
                        break;
                }
            }
        }
        commandCount[frontBuffer] = 0;
    }

    private static void record(int kind, boolean screen, int x, int y, int w, int h, int arg, int color, Object ref) {
        int i = commandCount[activeBuffer];
        // Once a buffer holds 512 commands, further ones that frame are dropped without notice.
        if (i == MAX_COMMANDS) {
            return;
        }
        int[] c = commands[activeBuffer];
        int p = i * COMMAND_SIZE;
        c[p] = kind;
        c[p + 1] = drawLayer;
        c[p + 2] = x;
        c[p + 3] = y;
        c[p + 4] = w;
        c[p + 5] = h;
        c[p + 6] = arg;
        c[p + 7] = color;
        // Screen commands keep their coordinates and clip to the whole screen.
        c[p + 8] = 0;
        c[p + 9] = 0;
        c[p + 10] = screenWidth;
        c[p + 11] = screenHeight;
        // A view command moves by the margins and clips to the view. With marginLeft 10, viewWidth
        // 100 and a clip at x 20, 200 wide, the clip starts at 10 + 20 = 30 and is min(100, 220) -
        // 30 + 10 = 80 wide, so it stops at the view's right edge at 110. A negative clipX clamps
        // only the left edge.
        if (!screen) {
            c[p + 2] += marginLeft;
            c[p + 3] += marginTop;
            // the view, and within it the clip that the script set; the background fills the whole view
            boolean clip = clipEnabled && kind != 0;
            c[p + 8] = marginLeft + (clip ? Math.max(clipX, 0) : 0);
            c[p + 9] = marginTop + (clip ? Math.max(clipY, 0) : 0);
            c[p + 10] = Math.min(viewWidth, clip ? clipX + clipWidth : viewWidth) - c[p + 8] + marginLeft;
            c[p + 11] = Math.min(viewHeight, clip ? clipY + clipHeight : viewHeight) - c[p + 9] + marginTop;
            clipApplied |= clip;
        }
        commandRefs[activeBuffer][i] = ref;
        commandCount[activeBuffer] = i + 1;
    }

    /**
     * 0xRRGGBB; each part must lie in 0..255, since none is masked.
     */
    private static int currentColor() {
        return (colorRed << 16) | (colorGreen << 8) | colorBlue;
    }

    private static int backgroundColor() {
        return (bgRed << 16) | (bgGreen << 8) | bgBlue;
    }

    // size: in percent, frames are drawn at their own size; transform: as Sprite's transforms.
    public static void setDrawParams(int size, int transform) {
        // Only the transform is kept; it applies to every frame drawn after it.
        drawTransform = transform;
    }

    public static void drawFrame(boolean screen, int frame, int x, int y) {
        // The frame's index goes in the width field, and its colour is not used.
        record(1, screen, x, y, frame, 0, drawTransform, 0, null);
    }

    public static void drawText(boolean screen, int mode, int x, int y, int hAlign, int vAlign, int slot, int color) {
        int w = textWidth(slot);
        int h = textHeight(slot);
        // hAlign 1 centres and 2 right-aligns: text 30 wide at x 100 with hAlign 1 starts at 85;
        // vAlign works the same way with the height.
        x -= hAlign == 1 ? w >> 1 : hAlign == 2 ? w : 0;
        y -= vAlign == 1 ? h >> 1 : vAlign == 2 ? h : 0;
        // Mode 3 takes the current colour, any other mode the given one. The text is read out when
        // recorded, so a later setText does not change this command.
        record(2, screen, x, y, w, h, 0, mode == 3 ? currentColor() : color, getText(slot));
    }

    // 6 filled, 7 outlined in the current colour, 13 filled with the background colour.
    public static void fillShape(boolean screen, int mode, int x, int y, int w, int h) {
        int color = mode == 13 ? backgroundColor() : currentColor();
        // Modes other than 7 and 13 also fill in the current colour.
        record(mode == 7 ? 7 : 6, screen, x, y, w, h, 0, color, null);
    }

    public static void drawImage(boolean screen, int index, int x, int y) {
        record(8, screen, x, y, 0, 0, 0, 0, images[index]);
    }

    // Centres the camera on a world position, within the map.
    public static void drawAt(int x, int y) {
        // World pixels become 1/128 units (x 100 is 12800) and are clamped to the scroll range;
        // the camera is the centre less half the view, shifted back. With halfViewWidthFixed
        // 11264, x 100 gives camera x 12.
        centerX = Math.max(Math.min(x << 7, scrollMaxX), scrollMinX);
        centerY = Math.max(Math.min(y << 7, scrollMaxY), scrollMinY);
        cameraX = (centerX - halfViewWidthFixed) >> 7;
        cameraY = (centerY - halfViewHeightFixed) >> 7;
        // The buffer is only flagged for redrawing here; redrawMap is not called.
        if (cameraX < mapBufferX || cameraX >= mapBufferX + tileWidth
                || cameraY < mapBufferY || cameraY >= mapBufferY + tileHeight) {
            redrawNeeded = true;
        }
    }

    // After the viewport changed: the margins become borders and the map buffer takes the new size.
    public static void resizeViewport() {
        borderLeft = marginLeft;
        borderTop = marginTop;
        borderRight = marginRight;
        borderBottom = marginBottom;
        clearBorders = true;
        // The clip goes back to the whole view; the new buffer is blank until redrawMap fills it.
        clipWidth = viewWidth;
        clipHeight = viewHeight;
        mapBuffer = Image.createImage(bufferWidth, bufferHeight);
    }

    // Draws the tiles from the camera's tile on into the map buffer, one tile more than the view each way.
    public static void redrawMap() {
        // Until resizeViewport has run, or with no tile sheet, there is nothing to draw into or
        // from.
        if (mapBuffer == null || tiles == null) {
            return;
        }
        Graphics g = mapBuffer.getGraphics();
        // The buffer's origin snaps to the tile holding the camera's top-left: camera x 37 with
        // 16-pixel tiles gives tile 2, at pixel 32.
        int tx = cameraX / tileWidth;
        int ty = cameraY / tileHeight;
        mapBufferX = tx * tileWidth;
        mapBufferY = ty * tileHeight;
        // Background first, so cells beyond the map's right or bottom edge stay in the background
        // colour.
        g.setColor(bgRed, bgGreen, bgBlue);
        g.fillRect(0, 0, bufferWidth, bufferHeight);
        int columns = tiles.getWidth() / tileWidth;
        for (int y = 0; y < bufferTilesY && ty + y < mapHeight; y++) {
            for (int x = 0; x < bufferTilesX && tx + x < mapWidth; x++) {
                int tile = mapData[tx + x + (ty + y) * mapWidth] & 0xff;
                // Tile n sits at column n % columns and row n / columns: with 8 columns, tile 10
                // is at column 2, row 1.
                g.drawRegion(tiles, (tile % columns) * tileWidth, (tile / columns) * tileHeight, tileWidth, tileHeight,
                        0, x * tileWidth, y * tileHeight, TOP_LEFT);
            }
        }
    }

    public static String getText(int slot) {
        // Ends at the first zero char or at the slot's end, so a full slot needs no terminator.
        int end = textOffsets[slot];
        while (end < textOffsets[slot + 1] && textBuffer[end] != 0) {
            end++;
        }
        return new String(textBuffer, textOffsets[slot], end - textOffsets[slot]);
    }

    public static void setText(int slot, String text) {
        int pos = textOffsets[slot];
        // Text longer than the slot is cut to its room; a terminator is written only where room is
        // left.
        for (int i = 0; i < text.length() && pos < textOffsets[slot + 1]; i++) {
            textBuffer[pos++] = text.charAt(i);
        }
        if (pos < textOffsets[slot + 1]) {
            textBuffer[pos] = 0;
        }
        textState[slot] = -1;
    }

    public static int textLength(int slot) {
        return getText(slot).length();
    }

    public static int textWidth(int slot) {
        // The width is measured once and reused until setText marks the slot -1 again.
        if (textState[slot] == -1) {
            textState[slot] = font.stringWidth(getText(slot));
        }
        return textState[slot];
    }

    public static int textHeight(int slot) {
        // Text is one line, so every slot is one font height.
        return font.getHeight();
    }

    // 0: 1 where slots a and b hold the same text; 1: appends b to a; 2: appends the number to a.
    public static int textOperation(int operation, int a, int b, int number) {
        switch (operation) {
            case 0:
                return getText(a).equals(getText(b)) ? 1 : 0;
            case 1:
                // Goes through setText, so the result is cut to slot a's room and the length
                // returned is the length after cutting: with room 5, "abc" plus "def" gives
                // "abcde" and 5.
                setText(a, getText(a) + getText(b));
                return textLength(a);
            case 2:
                // The number is added in decimal: "ab" and 12 give "ab12". Any operation other
                // than 0, 1 or 2 returns 0.
                setText(a, getText(a) + number);
                return textLength(a);
        }
        return 0;
    }

    // Shows the loading screen at once, while a save or load keeps the thread busy.
    public static void showProgress(int percent) {
        progress = percent;
        // Draws a frame at once, with loading set while it draws, but only when progress is
        // visible and the screen exists.
        if (progressVisible && CGame.screen != null) {
            loading = true;
            CGame.screen.renderFrame();
            loading = false;
        }
    }

    public static void showNotice(String text) {
        messageText = text;
        messageType = 1;
        messageColor = 0xffffff;
        messageDelay = 30;
        messageModal = false;
        // A non-modal notice, boxed, in white and centred on the screen, which draw hides after 30
        // frames.
        messageX = screenWidth >> 1;
        messageY = screenHeight >> 1;
        messageActive = true;
    }

    // Hands the text to the phone (a URL to open or a number to call); the pause that follows is not the user's.
    public static void handleCommand(String command) {
        notifyBlockUntil = System.currentTimeMillis() + 3000;
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served, so the game loop is stopped; a failed request is printed and the game goes
            // on.
            if (CGame.instance.platformRequest(command)) {
                GameScreen.running = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
