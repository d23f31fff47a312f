/*
 * Draws a tile map with its layered map NPCs and game sprites, and finds walkable routes over the
 * map's path grid. moveMap sets the static camera (viewX, viewY, showWidth, showHeight) around the
 * role. cycle rebuilds the depth-sorted yOrder list and culls it against that camera. draw then
 * paints the ground tiles, hands the sorted list to the subclass's drawYOrder, and finally draws
 * pending items on top. Ground tiles take one of three routes: cached OpenGL batches, a wrapping
 * background image that only redraws newly exposed tiles, or direct per-tile drawing.
 * searchPathAStar labels a reusable cost grid through a growable ring queue, then optimizePath
 * straightens the route with line-of-sight checks; anti-block sprites carve openings into the
 * collision data.
 */
package com.tordetix.core.mapview;

import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.map.GameMap;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.util.Const;
import com.tordetix.core.util.MathUtil;
import com.tordetix.core.world.GameConfig;
import com.tordetix.core.world.GameSpriteManager;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameView {
    /**
     * Reassigned by every constructor call, so it refers to the most recently built view.
     */
    public static GameView inst;
    public MapData mapData;

    /** 像素坐标系的大小 */
    public static int viewWidth, viewHeight, showWidth, showHeight;

    /**
     * When false, no map NPC counts as animated. drawStillMapNpc bakes every one into the
     * background at frame 0, and drawSingleAnimNPC takes its repaint-only path for all of them.
     */
    public static boolean showMapNpcAnimate = true;
    /**
     * Flat records of four shorts each: a type (0 for a sprite, 100 plus the layer index for a map
     * cell), the index within that source, the depth key, and x. The sort breaks ties in the depth
     * key by x.
     */
    protected short[] yOrder;

    /**
     * Holds a record capacity after initYOrderData, but a count of shorts (four per record) after
     * updateYOrder; that is why updateYOrder shifts it right by 2 to get record counts.
     */
    protected int yOrderCount;
    /**
     * Shared scratch rectangle {x, y, w, h}. Sprite culling and checkMultiAnimNPCInView both
     * overwrite it, so its contents only last until the next such call.
     */
    protected int[] box = new int[4];

    /**
     * Shell sort gaps. The first eight grow by roughly 2.3x; from 1577 on each is about 2.25 times
     * the previous one.
     */
    public static int[] sortTable = {1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316, 1035711, 2330349};

    /**
     * Camera top-left in map pixels, written by moveMap. It goes negative to centre a map that is
     * smaller than the shown area.
     */
    public static int viewX, viewY;
    /**
     * Screen offset at which the buffered background image is blitted, read as this.vx/this.vy in
     * drawMap. It is separate from the vx/vy parameters, which are camera positions.
     */
    public int vx, vy;
    /**
     * Neighbour steps as {dx, dy, cost}. A straight step costs 2 and a diagonal costs 3, so a
     * diagonal weighs 1.5 straight steps.
     */
    private static final byte PATH_FIND[][] = {
            {-1, 0, 2},
            {1, 0, 2},
            {0, -1, 2},
            {0, 1, 2},
            {-1, -1, 3},
            {1, -1, 3},
            {-1, 1, 3},
            {1, 1, 3}
    };

    /**
     * Screen-space rectangles {x, y, w, h} that animated map NPCs painted this frame. Overlapping
     * entries are merged, so the rectangles never overlap at the moment one is added.
     */
    protected Vector mapNpcDirtyData = new Vector();
    /**
     * Tile window (inclusive start and end, columns and rows) currently painted into the wrapping
     * background image. drawMap compares it with the new window to redraw only the exposed strips.
     */
    private int oldStartTileX;
    private int oldEndX;
    private int oldStartTileY;
    private int oldEndY;

    /**
     * Reused result of getMapNpcDirtyList; it holds shared references into mapNpcDirtyData, so it
     * is only valid until the next call.
     */
    private Vector curDirtyList = new Vector();

    /**
     * Per path tile: 0 means not reached, -1 means blocked, and a positive value is the best cost
     * found so far. The start tile is 1.
     */
    private short[][] pathLen;
    /**
     * Never written, so it stays all zero; copying it over each row resets pathLen before a
     * search.
     */
    private short[] pathLenInit;
    /**
     * Ring queue of packed nodes (x << 16 | y), grown in place by searchPathAStar when it fills.
     */
    private int[] openNodes;

    /**
     * Zoom factor used only in OpenGL mode; showWidth/showHeight are the view size divided by it.
     */
    public static float scale = 1;
    /**地图前景oepngl用的格子紫醒的大小*/
    private int openglMapGridSize;
    /**地图前景oepngl用的格子缓存的图,只在scene2d模式下用*/
    private GLGraphics openglMapGridPaint[][];

    /**
     * Drawn after the ground and the y-ordered objects in draw, so its items land above both.
     */
    public static PendingDrawItem pendingItem = new PendingDrawItem();

    /**
     * inst is set before anything else so that code reached through the rest of the constructor
     * already sees this view.
     */
    public GameView(GameMap map) {
        inst = this;
        mapData = new MapData(map);
        initYOrderData();

        pathLen = new short[mapData.pathTileYCount][mapData.pathTileXCount];
        pathLenInit = new short[mapData.pathTileXCount];
        // Shift binds looser than +, so this is (rows + columns) * 16. For example, 40 rows and 30
        // columns give 1120 slots.
        int traceSize = mapData.pathTileYCount + mapData.pathTileXCount << 4;
        openNodes = new int[traceSize];
    }

    /**
     * Only OpenGL mode owns GPU-side objects here: each cached 10x10-tile ground batch and the
     * mini map are released. In the software path nothing is freed.
     */
    public void destroy() {
        if (Canvas.openglMode) {
            if (openglMapGridPaint != null) {
                for (int i = 0; i < openglMapGridPaint.length; i++) {
                    for (int j = 0; j < openglMapGridPaint[i].length; j++) {
                        openglMapGridPaint[i][j].destroy();
                    }
                }
            }
            if (mapData != null && MapData.miniMap != null) {
                MapData.miniMap.destroy();
            }
        }
    }

    /**
     * Ignored outside OpenGL mode. For example, with viewWidth 800 and scale 1.5 the shown width
     * is ceil(533.3) = 534 map pixels. The camera is then re-centred for the new size.
     */
    public static void setScale(float newValue) {
        if (Canvas.openglMode) {
            scale = newValue;
            showWidth = (int) Math.ceil(viewWidth / scale);
            showHeight = (int) Math.ceil(viewHeight / scale);
            moveMap();
        }
    }

    /**
     * Does nothing until both the role and a current map exist. The order of the clamps matters:
     * first to 0, then to the far edge, and last the centring when the map is smaller than the
     * shown area.
     */
    public static void moveMap() {
        if (GameMIDlet.inst.getRole() == null || GameMIDlet.inst.getWorld().getCurrentMap() == null) {
            return;
        }
        viewX = (short) (GameMIDlet.inst.getRole().getX() - showWidth / 2);
        // The extra 50 lifts the camera, so the role sits 50 pixels below the centre of the shown
        // area.
        viewY = (short) (GameMIDlet.inst.getRole().getY() - showHeight / 2 - 50);

        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }

        // Negative when the map is smaller than the shown area. The mask followed by the short
        // cast keeps that sign for values within short range.
        int vxmax = (short) ((GameMIDlet.inst.getWorld().getCurrentMap().width - showWidth) & 0xffff);
        int vymax = (short) ((GameMIDlet.inst.getWorld().getCurrentMap().height - showHeight) & 0xffff);

        if (viewX > vxmax) {
            viewX = vxmax;
        }
        if (viewY > vymax) {
            viewY = vymax;
        }

        // Centres a small map. For example, a map 400 wide with showWidth 480 gives vxmax -80 and
        // viewX -40, leaving a 40-pixel margin on each side.
        if (vxmax < 0) {
            viewX = (short) (vxmax / 2);
        }
        if (vymax < 0) {
            viewY = (short) (vymax / 2);
        }
    }

    /**
     * Rebuilds the draw order each tick. It culls against viewX/viewY, so the camera fields should
     * already be current.
     */
    public void cycle(int vx, int vy) {
        MapData.miniMap.cycle();
        updateYOrder();
    }

    /**
     * Y轴排序缓冲初期化.
     */
    public void initYOrderData() {
        int tmpLength = mapData.map.layerData.length;
        yOrderCount = 0;
        for (int i = 0; i < tmpLength; i++) {
            yOrderCount += mapData.map.layerData[i].size();
        }
        // Capacity is all map cells across every layer, plus the current sprites, plus 100 spare
        // records, at four shorts per record.
        yOrderCount += GameSpriteManager.gameSprites.size() + 100;
        yOrder = new short[yOrderCount << 2];
    }

    /**
     * 描画处理
     *
     * @param g     GraphicsBuffer
     * @param vx    画面左上座標X（地图）
     * @param vy    画面左上座標Y（地图）
     */
    public void draw(Graphics g, int vx, int vy) {
        // The clip normally covers the whole view. When the map is narrower or shorter than the
        // view, vx is negative (see moveMap), so mx = -vx puts the clip over the map alone; for
        // example vx -40 clips from screen x 40 across the map width.
        int mx = 0;
        int my = 0;
        int mw = viewWidth;
        int mh = viewHeight;

        if (viewWidth > mapData.getMapWidth()) {
            mx = -vx;
            mw = mapData.getMapWidth();
        }
        if (viewHeight > mapData.getMapHeight()) {
            my = -vy;
            mh = mapData.getMapHeight();
        }

        if (!Canvas.openglMode) {
            g.setClip(mx, my, mw, mh);
        }

        // The scale is set only for the map and y-ordered passes and reset to 1 at the end, so
        // anything drawn after draw returns is unscaled.
        if (Canvas.openglMode) {
            ((GLGraphics) g).setScale(scale);
        }
        //地図描画
        if (mapData.map != null) {
            drawMap(g, vx, vy);
        }

        // Uses the records updateYOrder built during the last cycle, so anything that moved since
        // then draws in its old order.
        drawYOrder(g, vx, vy);

        if (!Canvas.openglMode) {
            g.setClip(0, 0, viewWidth, viewHeight);
        }

        // Uses the role's isInSky state; the role must exist by the time draw runs.
        pendingItem.drawPendingItems(g, GameMIDlet.inst.getRole().isInSky(), false);

        if (Canvas.openglMode) {
            ((GLGraphics) g).setScale(1);
        }
    }

    public boolean needYOrder() {
        return true;
    }

    protected abstract void drawYOrder(Graphics g, int vx, int vy);


    /**
     * Returns null when either end is off the grid, when start equals target, when the target tile
     * lacks mapFlag, or when the target is never reached. Otherwise it returns the optimised path,
     * which excludes the start and ends at the target. It is synchronized because every call
     * reuses the same pathLen and openNodes buffers.
     */
    public synchronized short[][] searchPathAStar(int fromx, int fromy, int tox, int toy, byte mapFlag) {
        if (fromx < 0 || fromx >= mapData.pathTileXCount
                || fromy < 0 || fromy >= mapData.pathTileYCount
                || tox < 0 || tox >= mapData.pathTileXCount
                || toy < 0 || toy >= mapData.pathTileYCount
                || fromx == tox && fromy == toy) {
            return null;
        }
        // A tile counts as walkable when its collision byte shares at least one bit with mapFlag.
        if ((mapData.mapCollisonData[toy][tox] & mapFlag) == 0) {
            return null;
        }

        for (int i = 0; i < mapData.pathTileYCount; i++) {
            System.arraycopy(pathLenInit, 0, pathLen[i], 0, mapData.pathTileXCount);
        }

        int maxPathTrace = openNodes.length;
        int openedStart = 0;
        int openedEnd = 1;
        boolean traceOK = false;

        pathLen[fromy][fromx] = 1;
        // Packing x into the high 16 bits assumes that coordinates fit in 16 bits; they are
        // unpacked with the same masks.
        openNodes[0] = (fromx << 16 | fromy);

        // trace the path.
        while (openedStart != openedEnd) {
            // Pops from the front of the ring. The cost read here is the tile's current best,
            // which may be lower than when the tile was queued.
            int tx = (openNodes[openedStart] >> 16) & 0xffff;
            int ty = openNodes[openedStart] & 0xffff;
            int tLen = pathLen[ty][tx];
            if (++openedStart >= maxPathTrace) {
                openedStart = 0;
            }

            // The search stops as soon as the target is popped, not when the queue empties.
            if (tx == tox && ty == toy) {
                traceOK = true;
                break;
            }
            // search a path which toward the destination tile.
            for (int i = 0; i < 8; i++) {
                byte[] p = PATH_FIND[i];
                int x = tx + p[0];
                int y = ty + p[1];
                int dist = p[2];
                if (x >= 0 && x < mapData.pathTileXCount && y >= 0 && y < mapData.pathTileYCount) {
                    short t = pathLen[y][x];
                    // A tile is relaxed when it is unreached or a cheaper cost arrives, so a tile
                    // can be queued more than once. Blocked tiles hold -1, which fails both tests,
                    // so they are never looked at again.
                    if (t == 0 || t > tLen + dist) {
                        // Collision is tested only on first contact. A tile that is already
                        // labelled has passed this test before.
                        if (t == 0 && (mapData.mapCollisonData[y][x] & mapFlag) == 0) {
                            pathLen[y][x] = -1;
                        } else {
                            pathLen[y][x] = (short) (tLen + dist);
                            // A step whose dx and dy each point toward the target, or are zero,
                            // goes on the front of the queue and is expanded next. Other steps go
                            // on the back. This drives the search toward the target first.
                            if ((y - ty) * (toy - ty) >= 0 && (x - tx) * (tox - tx) >= 0){
                                // 朝向目标的节点插入队首，优先检查
                                if (--openedStart < 0) {
                                    openedStart = maxPathTrace - 1;
                                }

                                openNodes[openedStart] = (x << 16 | y);
                            } else {
                                openNodes[openedEnd] = (x << 16 | y);
                                if (++openedEnd >= maxPathTrace) {
                                    openedEnd = 0;
                                }
                            }

                            // 扩展
                            if (openedEnd == openedStart) {
                                // Full means end and start have met, from either side. The buffer
                                // grows by half: [0, end) stays in place and the [start, old
                                // length) run moves to the tail, so ring order is kept. e.g. 1120
                                // slots grow to 1680.
                                int newLen = maxPathTrace * 3 / 2;
                                int[] newarr = new int[newLen];
                                System.arraycopy(openNodes, 0, newarr, 0, openedEnd);
                                int remain = maxPathTrace - openedStart;
                                System.arraycopy(openNodes, openedStart, newarr, newLen - remain, remain);
                                openedStart = newLen - remain;
                                maxPathTrace = newLen;
                                openNodes = newarr;
                            }
                        }
                    }
                }
            }
        }

        // Stays null when the queue ran empty without reaching the target.
        short[][] ret = null;
        if (traceOK) {
            int len = pathLen[toy][tox];
            ret = new short[len][2];
            // 遍历去ret中倒排一下
            int retp = len - 1;
            // Walks back from the target, each time to a neighbour whose cost plus the step cost is
            // at most this cost (costs only fall, so the tile that set this cost always is one),
            // filling ret from the end. The start tile is never stored.
            while (tox != fromx || toy != fromy) {
                ret[retp][0] = (short) tox;
                ret[retp][1] = (short) toy;
                retp--;
                for (int i = 0; i < 8; i++) {
                    byte[] p = PATH_FIND[i];
                    int x = tox + p[0];
                    int y = toy + p[1];
                    int dist = p[2];
                    if (x >= 0 && x < mapData.pathTileXCount && y >= 0 && y < mapData.pathTileYCount) {
                        if (pathLen[y][x] > 0 && pathLen[y][x] <= len - dist) {
                            tox = x;
                            toy = y;
                            len = pathLen[y][x];
                            break;
                        }
                    }
                }
            }
            // Keeps only the filled tail. e.g. from (0,0) to (2,0) the target holds 5, so ret has
            // 5 rows, two get filled, and path is (1,0), (2,0).
            short[][] path = new short[ret.length - retp - 1][2];
            System.arraycopy(ret, retp + 1, path, 0, path.length);
            return optimizePath(path, mapFlag);
        }
        return ret;
    }

    /**
     * 获取地图跟其他精灵的Y坐标排序
     */
    protected void updateYOrder() {
        // Builds yOrder in drawing order as separately sorted segments. Layers 0 and 1 come first,
        // unsorted. Sprites and layer 2 are sorted together, then layers 3 and 4 are added
        // unsorted, then layer 5 is sorted on its own, and layer 6 is appended last. Only cells
        // and sprites whose boxes meet the camera are added.
        int yOrderPoint = 0;

        int mapH = mapData.map.height;
        int layerNum = mapData.map.layerData.length;
        // 0 - 1 normal map
        for (int c = 0; c < 2; c++) {
            int cellLen = mapData.map.layerData[c].size();
            for (int i = 0; i < cellLen; i++) {
                short[] data = (short[]) mapData.map.layerData[c].elementAt(i);
                if (mapNPCInScreen(data)) {
                    short x = data[1];
                    short y = data[2];
                    // The type 100 + c lets the drawing side tell map cells apart from sprites
                    // (type 0) and know which layer to read them from.
                    yOrder[yOrderPoint++] = (short) (c + 100);
                    yOrder[yOrderPoint++] = (short) i;
                    // The key offsets each layer by whole map heights around layer 2. For example,
                    // with mapH 1000, a layer-2 cell at y 300 keys 300 and a layer-3 cell at y 100
                    // keys 1100. Only equal layers interleave by y.
                    yOrder[yOrderPoint++] = (short) (y + (c - 2) * mapH);
                    yOrder[yOrderPoint++] = x;
                }
            }
        }

        // Layers 0 and 1 stay before this point and are left out of the sort, so they always
        // precede sprites.
        int landStart = yOrderPoint; // save the starting position for sort.

        // sprites
        int spriteCount = GameSpriteManager.gameSprites.size();
        {
            for (int c = 0; c < spriteCount; c++) {
                IYorder iYorder = (IYorder) GameSpriteManager.gameSprites.elementAt(c);
                box = iYorder.getAnimateBox(box);
                if (MathUtil.rectIntersect(box[0], box[1], box[2], box[3], viewX, viewY, showWidth,showHeight)) {
                    yOrder[yOrderPoint++] = 0;
                    yOrder[yOrderPoint++] = (short) c;
                    // Sprites use their own layer index in the same formula. A sprite on layer 2
                    // therefore sorts by y among layer-2 cells, for example in front of a tree
                    // whose base is higher on screen.
                    yOrder[yOrderPoint++] = (short) (iYorder.getY() + (iYorder.getLayerIndex() - 2 ) * mapH);
                    yOrder[yOrderPoint++] = (short) iYorder.getX();
                }
            }
        }

        // 2 - bmpcenter normal map
        {
            int c = 2;
            int cellLen = mapData.map.layerData[c].size();
            for (int i = 0; i < cellLen; i++) {
                short[] data = (short[]) mapData.map.layerData[c].elementAt(i);
                if (mapNPCInScreen(data)) {
                    short x = data[1];
                    short y = data[2];
                    // 102 equals c + 100 for this layer, the same type that the other loops
                    // compute.
                    yOrder[yOrderPoint++] = (short) (102); //save mapCellType in this one
                    yOrder[yOrderPoint++] = (short) i;
                    yOrder[yOrderPoint++] = (short) (y + (c - 2) * mapH);
                    yOrder[yOrderPoint++] = x;
                }
            }
        }

        yOrderCount = yOrderPoint;
        // Sorts sprites and layer-2 cells as one segment: it starts at record landStart/4 and
        // holds (count - landStart)/4 records.
        sort(yOrder, landStart >> 2, (yOrderCount - landStart) >> 2);

        // 3 - 4 normal map
        for (int c = 3; c < 5; c++) {
            int cellLen = mapData.map.layerData[c].size();
            for (int i = 0; i < cellLen; i++) {
                short[] data = (short[]) mapData.map.layerData[c].elementAt(i);
                if (mapNPCInScreen(data)) {
                    short x = data[1];
                    short y = data[2];
                    yOrder[yOrderPoint++] = (short) (c + 100);
                    yOrder[yOrderPoint++] = (short) i;
                    yOrder[yOrderPoint++] = (short) (y + (c - 2) * mapH);
                    yOrder[yOrderPoint++] = x;
                }
            }
        }

        // Layers 3 and 4 sit between the two sorted segments without being sorted themselves.
        landStart = yOrderPoint; // save the starting position for sort.

        // 5
        {
            int c = 5;
            int cellLen = mapData.map.layerData[c].size();
            for (int i = 0; i < cellLen; i++) {
                short[] data = (short[]) mapData.map.layerData[c].elementAt(i);
                if (mapNPCInScreen(data)) {
                    short x = data[1];
                    short y = data[2];
                    yOrder[yOrderPoint++] = (short) (105); //save mapCellType in this one
                    yOrder[yOrderPoint++] = (short) i;
                    // 用于解决 置顶图层 人物在所有图层以下的问题
                    yOrder[yOrderPoint++] = (short) (y + 3 * mapH);
                    yOrder[yOrderPoint++] = x;
                }
            }
        }

        yOrderCount = yOrderPoint;
        // Sorts only the layer-5 segment. yOrderCount is set here, before the layer-6 entries are
        // written after it.
        sort(yOrder, landStart >> 2, (yOrderCount - landStart) >> 2);
        // 6
        if (layerNum > 6) {
            int c = 6;
            int cellLen = mapData.map.layerData[c].size();
            for (int i = 0; i < cellLen; i++) {
                short[] data = (short[]) mapData.map.layerData[c].elementAt(i);
                if (mapNPCInScreen(data)) {
                    short x = data[1];
                    short y = data[2];
                    yOrder[yOrderPoint++] = (short) (c + 100);
                    yOrder[yOrderPoint++] = (short) i;
                    // 用于解决 置顶图层 人物在所有图层以下的问题
                    yOrder[yOrderPoint++] = (short) (y + 4 * mapH);
                    yOrder[yOrderPoint++] = x;
                }
            }
        }
    }

    /**
     * data is {animate id, x, y, frame or group index}. An id of -1 marks a group of child
     * animations whose index into multiAnimNPCs is data[3]; otherwise data[3] is the current
     * frame.
     */
    protected final boolean mapNPCInScreen(short[] data) {
        boolean inView = false;
        int animateId = data[0];
        int aniSetId = 0;
        if (animateId == -1) {
            short[][] cData = (short[][]) mapData.map.multiAnimNPCs.elementAt(data[3]);

            inView = checkMultiAnimNPCInView(cData);

        } else {
            // The animation size gives a box offset from the NPC's anchor, so the anchor position
            // is added before testing against the camera.
            int[] box = MapData.mapNpcAnimateSet[aniSetId].getAnimateSize(data[0]);
            inView = MathUtil.rectIntersect(box[0] + data[1], box[1] + data[2], box[2], box[3], viewX, viewY, showWidth, showHeight);
        }
        return inView;
    }

    /**
     * Returns true as soon as any child's box meets the camera, and false for an empty group. Each
     * child is {animate id, x, y}.
     */
    protected final boolean checkMultiAnimNPCInView(short[][] childrenData){
        boolean inView = false;
        for (int ci = 0; ci < childrenData.length; ci++) {
            box = MapData.mapNpcAnimateSet[0].getAnimateBox(box, childrenData[ci][0]);
            box[0] += childrenData[ci][1];
            box[1] += childrenData[ci][2];
            inView = MathUtil.rectIntersect(box[0], box[1], box[2], box[3], viewX, viewY, showWidth, showHeight);
            if (inView) {
                break;
            }
        }
        return inView;
    }

    /**
     * @param itemsCount count of items to be sort.
     */
    protected final void sort(short[] items, int start, int itemsCount) {
        // temp holds the record being inserted while larger records shift up by one gap.
        short[] temp = new short[4];
        int t, h, id, id1, id2;
        int n = itemsCount;
        // Picks the starting gap. It starts at index 7 (gap 701) and moves up while the next gap
        // is at most n/9. For n = 100 it stays at 701, and gaps of 701, 301 and 132 do no work.
        // For n = 9000 it stops at 1577.
        for (t = 7; t < 17 && sortTable[t] <= n / 9; t++);

        for (; t >= 0; t--) {
            h = sortTable[t];
            for (int i = h; i < n; i++) {
                id = (i + start) << 2;
                System.arraycopy(items, id, temp, 0, 4);
                int j = i - h;
                // Records compare by depth key and then by x, so the result is ascending by key
                // with ties broken left to right. The order among equal records is not preserved.
                for (; j >= 0 &&
                        ((items[((j + start) << 2) + 2] - temp[2] == 0) ? items[((j + start) << 2) + 3] - temp[3] : items[((j + start) << 2) + 2] - temp[2]) > 0; j -= h) {
                    id1 = ((j + h + start) << 2);
                    id2 = ((j + start) << 2);
                    System.arraycopy(items, id2, items, id1, 4);
                }
                // insert this item.
                id = ((j + h + start) << 2);
                System.arraycopy(temp, 0, items, id, 4);
            }
        }
    }

    /**
     * Converts box from map to screen space and pads it by 8 pixels on every side. For example,
     * (100, 50, 32, 32) with a camera at (40, 10) becomes (52, 32, 48, 48). The caller's box is
     * changed in place.
     */
    protected final void addMapNpcDirtyData(int[] box, int viewX, int viewY) {
        box[0] -= viewX + 8;
        box[1] -= viewY + 8;
        box[2] += 16;
        box[3] += 16;

        int size = mapNpcDirtyData.size();
        for (int i = 0; i < size; i++) {
            int[] tmp = (int[]) mapNpcDirtyData.elementAt(i);
            // Only the first overlapping rectangle absorbs the box. Any other rectangle that the
            // merged result now overlaps stays separate.
            if (MathUtil.rectIntersect(tmp, box)) {
                MathUtil.mergeBox(tmp, box);
                return;
            }
        }
        // Copies the box because callers pass a scratch array that they overwrite later.
        int[] arr = new int[4];
        System.arraycopy(box, 0, arr, 0, 4);
        mapNpcDirtyData.addElement(arr);
    }

    /**
     * Every child uses animation set 0 and shares the npcBox scratch array.
     */
    protected final void drawMultiAnimNPC(int layerIndex, short[][] nData, int[] npcBox, Graphics g, int viewX, int viewY) {
        int aniSetId = 0;
        for (int i = 0; i < nData.length; i++) {
            drawSingleAnimNPC(layerIndex, aniSetId, nData[i], npcBox, g, viewX, viewY);
        }
    }

    /**
     * npcBox is scratch space that receives the animation box. It is changed in place and
     * converted to screen space on the dirty-list path.
     */
    protected final void drawSingleAnimNPC(int layerIndex, int aniSetId, short[] data, int[] npcBox, Graphics g, int viewX, int viewY) {
        // In OpenGL mode there is no background buffer to keep, so every NPC simply draws and
        // advances its frame.
        if (Canvas.openglMode) {
            drawMapNpc(g, viewX, viewY, data, true);
            return;
        }
        int animateId = data[0];
        int[] animateBox = MapData.mapNpcAnimateSet[aniSetId].getAnimateBox(npcBox, animateId);
        animateBox[0] += data[1];
        animateBox[1] += data[2];

        // 静态的NPC已画在背景缓冲中，只需在脏区域内重画
        boolean simplePaint = !showMapNpcAnimate
                || (MapData.mapNpcAnimateSet[aniSetId].getAnimateFrameCount(animateId) <= 1 && mapData.useImageBuffer);

        // A still NPC is already in the background buffer. It only needs repainting inside
        // rectangles that animated NPCs drew over this frame, and its frame never advances.
        if (simplePaint) {
            // Layer-0 still NPCs are never repainted here.
            if (layerIndex != 0) {
                Vector drawData = getMapNpcDirtyList(animateBox, viewX, viewY);
                if (drawData != null) {
                    int size = drawData.size() - 1;
                    for (int j = 0; j <= size; j++) {
                        int[] r = (int[]) drawData.elementAt(j);
                        // Dirty rectangles are padded, so one can extend past the bottom of the
                        // view; its height is trimmed before use.
                        if (r[1] + r[3] > viewHeight) {
                            r[3] = viewHeight - r[1];
                        }
                        g.setClip(r[0], r[1], r[2], r[3]);
                        drawMapNpc(g, viewX, viewY, data, false);
                    }
                    g.setClip(0, 0, viewWidth, viewHeight);
                }
            }
        } else {
            // Animated NPCs record where they painted so that still NPCs on later passes can
            // repaint over that area.
            addMapNpcDirtyData(animateBox, viewX, viewY);
            drawMapNpc(g, viewX, viewY, data, true);
        }
    }

    /**
     * Draws the ground layer. In OpenGL mode it uses cached batches. Otherwise it uses the
     * wrapping background image when one exists, or draws tile by tile as a fallback.
     */
    protected final void drawMap(Graphics g, int vx, int vy) {
        if (Canvas.openglMode) {
            if (openglMapGridPaint == null) {
                // The batch grid is built once, on first draw, with each batch covering 10x10
                // tiles. For example, tileWidth 32 gives 320-pixel batches, and a map 1000 wide
                // needs ceil(1000/320) = 4 columns of them.
                openglMapGridSize = mapData.tileWidth * 10;
                int tx = (mapData.map.width + openglMapGridSize - 1) / openglMapGridSize;
                int ty = (mapData.map.height + openglMapGridSize - 1) / openglMapGridSize;
                openglMapGridPaint = new GLGraphics[ty][tx];
                for (int i = 0; i < ty; i++) {
                    for (int j = 0; j < tx; j++) {
                        GLGraphics gg = new GLGraphics();

                        // Tiles are recorded at absolute map positions, so the batches can be
                        // replayed under a single translate.
                        for (int ti = i * 10; ti < i * 10 + 10 && ti < mapData.tileYCount; ti++) {
                            Object lineData = mapData.mapDataBuffer[ti];
                            int y = ti * mapData.tileHeight;
                            for (int tj = j * 10; tj < j * 10 + 10 && tj < mapData.tileXCount; tj++) {
                                int x = tj * mapData.tileWidth;
                                drawMapTile(gg, x, y, tj, lineData);
                            }
                        }
                        openglMapGridPaint[i][j] = gg;
                    }
                }
            }
            GLGraphics gg = (GLGraphics) g;

            // The translate moves map coordinates to screen space, and it is undone after the
            // loop.
            gg.translate(-vx, -vy);

            // For example, with vx 650, showWidth 480 and a grid of 320, startX is 2 and endX is
            // (480 + 650 + 319)/320 = 4, so batch columns 2 and 3 are drawn.
            int startX = vx / openglMapGridSize;
            int startY = vy / openglMapGridSize;
            int endX = (showWidth + vx + openglMapGridSize - 1) / openglMapGridSize;
            int endY = (showHeight + vy + openglMapGridSize - 1) / openglMapGridSize;

            if (startX < 0) {
                startX = 0;
            }
            if (startY < 0) {
                startY = 0;
            }
            if (endX > openglMapGridPaint[0].length) {
                endX = openglMapGridPaint[0].length;
            }
            if (endY > openglMapGridPaint.length) {
                endY = openglMapGridPaint.length;
            }
            for (int i = startY; i < endY; i++) {
                for (int j = startX; j < endX; j++) {
                    gg.drawBatch(openglMapGridPaint[i][j]);
                }
            }
            gg.translate(vx, vy);
            return;
        }

        // 表示高速化
        if (mapData.useImageBuffer && mapData.bgImg != null) {
            // The background image is a wrapping tile buffer. Tile i lands at column i % bgCellW,
            // so any bgCellW consecutive columns fit without overlap.
            int startTileX = vx / mapData.tileWidth;
            int endTileX = startTileX + mapData.bgCellW - 1;
            int startTileY = vy / mapData.tileHeight;
            int endTileY = startTileY + mapData.bgCellH - 1;

            // The first use clears the buffer to black and paints the whole window, which sets the
            // old window for the incremental updates below.
            if (mapData.isFirstBgImage) {
                mapData.isFirstBgImage = false;
                mapData.bgGraphics.setColor(Const.CL_BLACK);
                mapData.bgGraphics.setClip(0, 0, mapData.bgWidth, mapData.bgHeight);
                mapData.bgGraphics.fillRect(0, 0, mapData.bgWidth, mapData.bgHeight);
                drawCellMap(startTileX, startTileY, endTileX, endTileY);

                oldStartTileX = startTileX;
                oldEndX = endTileX;
                oldStartTileY = startTileY;
                oldEndY = endTileY;
            }

            // bgImg 画面更新
            if (oldStartTileX != startTileX) {
                // Moving left redraws from the new start up to the old start, capped at the new
                // end. Moving right redraws from the old end plus one, at least the new start. For
                // example, an old window of 10..24 moved to 12..26 redraws only columns 25 and 26.
                int sx, ex;
                if (startTileX < oldStartTileX) {
                    sx = startTileX;
                    ex = oldStartTileX - 1;
                    if (ex > endTileX) {
                        ex = endTileX;
                    }
                } else {
                    // A jump wider than the buffer makes sx at least the new start, so only tiles
                    // in the new window are drawn.
                    sx = oldEndX + 1;
                    ex = endTileX;
                    if (sx < startTileX) {
                        sx = startTileX;
                    }
                }
                drawCellMap(sx, oldStartTileY, ex, oldEndY);

                oldStartTileX = startTileX;
                oldEndX = endTileX;
            }
            if (oldStartTileY != startTileY) {
                // Columns were already updated above, so the row strip spans the updated old
                // column range.
                int sy, ey;
                if (startTileY < oldStartTileY) {
                    sy = startTileY;
                    ey = oldStartTileY - 1;
                    if (ey > endTileY) {
                        ey = endTileY;
                    }
                } else {
                    sy = oldEndY + 1;
                    ey = endTileY;
                    if (sy < startTileY) {
                        sy = startTileY;
                    }
                }
                drawCellMap(oldStartTileX, sy, oldEndX, ey);

                oldStartTileY = startTileY;
                oldEndY = endTileY;
            }

            // 画面表示
            int startMapX = vx % mapData.bgWidth;
            // The camera offsets taken modulo the buffer size locate the view inside the wrapping
            // image. When the end is not past the start, the view wraps around that axis and is
            // drawn in two pieces per axis.
            int endMapX = (viewWidth + vx) % mapData.bgWidth;
            int startMapY = vy % mapData.bgHeight;
            int endMapY = (viewHeight + vy) % mapData.bgHeight;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // These cases cover no wrap, a wrap in y, a wrap in x, and a wrap in both, which needs
            // four clipped blits. The saved clip is restored between blits so that each clipRect
            // starts from the caller's clip.
            if (endMapX > startMapX) {
                if (endMapY > startMapY) {
                    // No wrap, so a single blit shifted by the in-buffer offset covers the view.
                    g.drawImage(mapData.bgImg, -startMapX + this.vx, -startMapY + this.vy, 0);
                } else {
                    // The top piece runs to the bottom edge of the buffer and the rest comes from
                    // the buffer's top.
                    g.clipRect(this.vx, this.vy, viewWidth, mapData.bgHeight - startMapY);
                    g.drawImage(mapData.bgImg, -startMapX + this.vx, -startMapY + this.vy, 0);
                    g.setClip(clipX, clipY, clipW, clipH);
                    g.clipRect(this.vx, (mapData.bgHeight - startMapY) + this.vy, viewWidth, endMapY);
                    g.drawImage(mapData.bgImg, -startMapX + this.vx, (mapData.bgHeight - startMapY) + this.vy, 0);
                }
            } else {
                if (endMapY > startMapY) {
                    g.clipRect(this.vx, this.vy, mapData.bgWidth - startMapX, viewHeight);
                    g.drawImage(mapData.bgImg, -startMapX + this.vx, -startMapY + this.vy, 0);
                    g.setClip(clipX, clipY, clipW, clipH);
                    g.clipRect((mapData.bgWidth - startMapX) + this.vx, this.vy, endMapX, viewHeight);
                    g.drawImage(mapData.bgImg, (mapData.bgWidth - startMapX) + this.vx, -startMapY + this.vy, 0);
                } else {
                    // For example, with bgWidth 512, vx 400 and viewWidth 240, startMapX is 400
                    // and endMapX is 128. The left piece is 112 wide from buffer x 400, and the
                    // right piece is 128 wide from buffer x 0, placed at screen x 112.
                    g.clipRect(this.vx, this.vy, mapData.bgWidth - startMapX, mapData.bgHeight - startMapY);
                    g.drawImage(mapData.bgImg, -startMapX + this.vx, -startMapY + this.vy, 0);
                    g.setClip(clipX, clipY, clipW, clipH);
                    g.clipRect((mapData.bgWidth - startMapX) + this.vx, this.vy, endMapX, mapData.bgHeight - startMapY);
                    g.drawImage(mapData.bgImg, (mapData.bgWidth - startMapX) + this.vx, -startMapY + this.vy, 0);
                    g.setClip(clipX, clipY, clipW, clipH);
                    g.clipRect(this.vx, (mapData.bgHeight - startMapY) + this.vy, mapData.bgWidth - startMapX, endMapY);
                    g.drawImage(mapData.bgImg, -startMapX + this.vx, (mapData.bgHeight - startMapY) + this.vy, 0);
                    g.setClip(clipX, clipY, clipW, clipH);
                    g.clipRect((mapData.bgWidth - startMapX) + this.vx, (mapData.bgHeight - startMapY) + this.vy, endMapX,
                            endMapY);
                    g.drawImage(mapData.bgImg, (mapData.bgWidth - startMapX) + this.vx, (mapData.bgHeight - startMapY) + this.vy, 0);
                }
            }
            g.setClip(clipX, clipY, clipW, clipH);
        } else {
            drawMapNoBuffer(g, vx, vy);
        }
    }

    /**
     * Turns box into screen space, the same space as the dirty rectangles, changing the caller's
     * array. It then returns the overlapping rectangles, or null when there are none.
     */
    private Vector getMapNpcDirtyList(int[] box, int viewX, int viewY) {
        box[0] -= viewX;
        box[1] -= viewY;

        int size = mapNpcDirtyData.size();

        // The list is shared, so a result is only valid until the next call.
        curDirtyList.removeAllElements();
        for (int i = 0; i < size; i++) {
            int[] dirty = (int[]) mapNpcDirtyData.elementAt(i);
            if (MathUtil.rectIntersect(box, dirty)) {
                curDirtyList.addElement(dirty);
            }
        }

        return curDirtyList.size() == 0 ? null : curDirtyList;
    }

    /**
     * The animation frame lives in data[3] of the map data itself, so advancing it persists
     * between draws.
     */
    private void drawMapNpc(Graphics g, int viewX, int viewY, short[] data, boolean changeFrame) {
        int animateId = data[0];
        int x = data[1] - viewX;
        int y = data[2] - viewY;
        int frame = data[3];
        int aniSetId = 0;
        MapData.mapNpcAnimateSet[aniSetId].drawAnimateFrame(g, animateId, frame, x, y);
        // The frame wraps to 0 once it reaches the animation length.
        if (changeFrame) {
            frame++;
            if (frame >= MapData.mapNpcAnimateSet[aniSetId].getAnimateLength(animateId)) {
                frame = 0;
            }
            data[3] = (short) frame;
        }
    }

    /**
     * Each entry is {buffer x, y, w, h, map x, y, w, h}. The buffer part and the map part grow in
     * step, so later code can clip in the buffer and cull in the map at once.
     */
    private void mergeMapNpcDrawBox(Vector drawData, int x, int y, int tileX, int tileY) {
        // 如果有一个包含了当前的瓦片的box，则直接舍弃
        int count = drawData.size();
        // A tile that overlaps an existing box is already covered by it and is dropped.
        boolean includeFound = false;
        for (int i = 0; i < count; i++) {
            int[] data = (int[]) drawData.elementAt(i);
            if (MathUtil.rectIntersect(data[0], data[1], data[2], data[3], x, y, mapData.tileWidth, mapData.tileHeight)) {
                includeFound = true;
                break;
            }
        }
        if (!includeFound) {
            // 寻找到可以融合的box，或者一样高，左右相邻
            boolean mergeFound = false;
            for (int i = 0; i < count; i++) {
                int[] data = (int[]) drawData.elementAt(i);
                // The first box whose right edge meets this tile and whose top is at or above it
                // grows by one tile width. Failing that, a box whose bottom edge meets it and
                // whose left is at or before it grows by one tile height.
                if (data[0] + data[2] == x && data[1] <= y) {
                    data[2] += mapData.tileWidth;
                    data[6] += mapData.tileWidth;
                    mergeFound = true;
                } else if (data[1] + data[3] == y && data[0] <= x) {
                    data[3] += mapData.tileHeight;
                    data[7] += mapData.tileHeight;
                    mergeFound = true;
                }
                if (mergeFound) {
                    break;
                }
            }
            if (!mergeFound) {
                // Starts a new one-tile box: the buffer rectangle first, then the matching map
                // rectangle.
                drawData.addElement(
                        new int[]{x, y, mapData.tileWidth, mapData.tileHeight,
                                mapData.tileWidth * tileX, mapData.tileHeight * tileY,
                                mapData.tileWidth, mapData.tileHeight});
            }
        }
    }

    /**
     * Redraws the tiles in the inclusive range into the background buffer. It then repaints still
     * NPCs over those tiles, because new tile pixels cover whatever NPCs had been baked in there.
     */
    private void drawCellMap(int startX, int startY, int endX, int endY) {
        Vector mapNpcDrawData = new Vector();
        for (int j = startY; j <= endY; j++) {
            if (j >= 0 && j < mapData.tileYCount && !mapData.mapDataBufferReleased) {
                Object lineData = mapData.mapDataBuffer[j];
                // The row modulo bgCellH gives the tile's wrapped slot in the buffer.
                int sy = j % mapData.bgCellH * mapData.tileHeight;
                for (int i = startX; i <= endX; i++) {
                    if (i >= 0 && i < mapData.tileXCount) {
                        int sx = i % mapData.bgCellW * mapData.tileWidth;
                        drawMapTile(mapData.bgGraphics, sx, sy, i, lineData);
                        mergeMapNpcDrawBox(mapNpcDrawData, sx, sy, i, j);
                    }
                }
            }
        }

        // The offset (buffer x minus map x) moves map positions into the buffer. For example, tile
        // column 20 with tileWidth 32 and bgCellW 15 sits at buffer x 160 against map x 640, which
        // gives an offset of -480.
        for (int i = 0; i < mapNpcDrawData.size(); i++) {
            int[] data = (int[]) mapNpcDrawData.elementAt(i);
            for (int j = 0; j < GameConfig.LAYER_CNT; j++) {
                drawStillMapNpc(mapData.bgGraphics, mapData.map.layerData[j],
                        data[4], data[5], data[6], data[7],
                        data[0] - data[4], data[1] - data[5]);
            }
        }
    }

    /**
     * Draws frame 0 of each still NPC in one layer whose box meets the map rectangle, placed in
     * the buffer through the offset. Outside OpenGL mode the drawing is clipped to that buffer
     * rectangle.
     */
    private void drawStillMapNpc(
            Graphics g, Vector npcsByLayer,
            int mapBoxX, int mapBoxY, int mapBoxWidth, int mapBoxHeight,
            int offsetX, int offsetY) {
        if (!Canvas.openglMode) {
            g.setClip(mapBoxX + offsetX, mapBoxY + offsetY, mapBoxWidth, mapBoxHeight);
        }
        int[] box = new int[4];
        for (int i = 0; i < npcsByLayer.size(); i++) {
            // Layer vectors may also hold sprite objects; those are skipped.
            if (npcsByLayer.elementAt(i) instanceof IYorder) {
                continue;
            }
            short[] npcData = (short[]) npcsByLayer.elementAt(i);
            int animateId = npcData[0];
            int aniSetId = 0;
            if (animateId == -1) {
                short[][] cData = (short[][]) mapData.map.multiAnimNPCs.elementAt(npcData[3]);
                for (int ci = 0; ci < cData.length; ci++) {
                    animateId = cData[ci][0];

                    // Multi-frame animations are left out of the buffer while animation is on,
                    // since drawSingleAnimNPC draws them every frame.
                    if (MapData.mapNpcAnimateSet[aniSetId].getAnimateFrameCount(animateId) > 1 && showMapNpcAnimate) {
                        continue;
                    }

                    box = MapData.mapNpcAnimateSet[aniSetId].getAnimateBox(box, animateId);
                    box[0] += cData[ci][1];
                    box[1] += cData[ci][2];
                    boolean inView = MathUtil.rectIntersect(box[0], box[1], box[2], box[3], mapBoxX, mapBoxY, mapBoxWidth, mapBoxHeight);
                    if (inView) {
                        MapData.mapNpcAnimateSet[aniSetId].drawAnimateFrame(g, animateId, 0, cData[ci][1] + offsetX, cData[ci][2] + offsetY);
                    }
                }
            } else {
                // 多帧动画不画进缓冲
                if (MapData.mapNpcAnimateSet[aniSetId].getAnimateFrameCount(animateId) > 1 && showMapNpcAnimate) {
                    continue;
                }
                box = MapData.mapNpcAnimateSet[aniSetId].getAnimateBox(box, animateId);
                box[0] += npcData[1];
                box[1] += npcData[2];
                if (MathUtil.rectIntersect(box[0], box[1], box[2], box[3], mapBoxX, mapBoxY, mapBoxWidth, mapBoxHeight)) {
                    MapData.mapNpcAnimateSet[aniSetId].drawAnimateFrame(g, animateId, 0, npcData[1] + offsetX, npcData[2] + offsetY);
                }
            }
        }
        // Restores the full clip for whichever surface g is, either the background buffer or the
        // screen.
        if (mapData.useImageBuffer) {
            if (!Canvas.openglMode) {
                g.setClip(0, 0, mapData.bgWidth, mapData.bgHeight);
            }
        } else {
            if (!Canvas.openglMode) {
                g.setClip(0, 0, viewWidth, viewHeight);
            }
        }
    }

    protected void drawMapTile(Graphics g, int x, int y, int tileX, Object lineData) {
        if (!mapData.mapDataBufferReleased) {
            // Each tile is one int packing up to three stacked images. Bits 22-31 hold the base
            // image, bits 11-21 the second, and bits 0-10 the third. Each stores a landform image
            // index, a 2-bit transform and a frame number plus one, so zero fields mean empty.
            int cc = ((int[]) lineData)[tileX];
            // 每个瓦片最多三层：地形图集、翻转、帧号
            if ((cc & ~0x3fffff) == 0) {
                return;
            }
            // For example, cc = 1<<29 | 2<<27 | 5<<22 gives image set 1, transform 2 and frame 4.
            // The mask after the shift drops sign extension from the top bit.
            int lfid = (cc >> 29) & 0x7;
            int trans = (cc >> 27) & 0x3;
            int fid = ((cc >> 22) & 0x1f) - 1;
            mapData.landformImages[lfid].drawFrame(g, fid, x, y, trans);

            // The second image is only checked when the base one exists, and the third only when
            // the second exists.
            if ((cc & 0x3ff800) != 0) {
                lfid = (cc >> 18) & 0xf;
                trans = (cc >> 16) & 0x3;
                fid = ((cc >> 11) & 0x1f) - 1;
                mapData.landformImages[lfid].drawFrame(g, fid, x, y, trans);

                if ((cc & 0x7ff) != 0) {
                    lfid = (cc >> 7) & 0xf;
                    trans = (cc >> 5) & 0x3;
                    fid = (cc & 0x1f) - 1;
                    mapData.landformImages[lfid].drawFrame(g, fid, x, y, trans);
                }
            }
        }
    }

    /**
     * Draws only the tiles the view covers, each placed at its map position minus the camera.
     */
    private void drawMapNoBuffer(Graphics g, int viewX, int viewY) {
        int startX = mapData.getTileX(viewX);
        int startY = mapData.getTileY(viewY);

        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }

        // The +1 makes the end exclusive while still covering a partly visible last tile; it is
        // capped at the map size.
        int endX = Math.min(mapData.tileXCount, mapData.getTileX(viewWidth + viewX) + 1);
        int endY = Math.min(mapData.tileYCount, mapData.getTileY(viewHeight + viewY) + 1);

        for (int i = startY; i < endY; i++) {
            if (i >= 0 && i < mapData.tileYCount && !mapData.mapDataBufferReleased) {
                Object lineData = mapData.mapDataBuffer[i];
                for (int j = startX; j < endX; j++) {
                    if (j >= 0 && j < mapData.tileXCount) {
                        int x = mapData.tileWidth * j - viewX;
                        int y = mapData.tileHeight * i - viewY;
                        drawMapTile(g, x, y, j, lineData);
                    }
                }
            }
        }
    }

    /**
     * Works in two passes. First it keeps the tile where each straight run begins, plus the last
     * tile. Then it drops intermediate points while a straight line from a kept point to the point
     * two ahead stays walkable.
     */
    private short[][] optimizePath(short[][] path, byte mapFlag) {
        if (path != null) {
            Vector optPath = new Vector();
            int oldDx = 0;
            int oldDy = 0;
            // For example, (1,0), (2,0), (3,0), (3,1) has steps (-1,0), (-1,0) and (0,-1). It
            // keeps (1,0) and (3,0), adds (3,1), and gives (1,0), (3,0), (3,1).
            for (int i = 0; i < path.length - 1; i++) {
                int dx = path[i][0] - path[i + 1][0];
                int dy = path[i][1] - path[i + 1][1];
                if (dx != oldDx || dy != oldDy) {
                    oldDx = dx;
                    oldDy = dy;
                    optPath.addElement(path[i]);
                }
            }
            // The target always stays, whatever the direction of the last step.
            optPath.addElement(path[path.length - 1]);
            for (int i = 0; i < optPath.size() - 2; i++) {
                // j-- and j++ cancel, so j stays at i + 2. Each removal at i + 1 shifts the next
                // point into that slot, and the inner loop ends at the first blocked line or when
                // fewer points remain.
                for (int j = i + 2; j < optPath.size(); j--) {
                    short[] p1 = (short[]) optPath.elementAt(i);
                    short[] p2 = (short[]) optPath.elementAt(j++);
                    if (availablePath(p1[0], p1[1], p2[0], p2[1], mapFlag)) {
                        optPath.removeElementAt(i + 1);
                    } else {
                        break;
                    }
                }
            }
            short[][] newPath = new short[optPath.size()][];
            optPath.copyInto(newPath);
            return newPath;
        }
        return null;
    }

    /**
     * Tests that every cell touched by the segment between the two cell centres shares a bit with
     * mapFlag.
     */
    private boolean availablePath(int x1, int y1, int x2, int y2, byte mapFlag) {
        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        int dy = y2 - y1;
        int dx = x2 - x1;
        for (int x = minX; x <= maxX; x++) {
            // Every cell the line between the two cell centres touches: in each column, the rows
            // from where it enters to where it leaves (doubled coordinates keep centres whole).
            int xa = Math.max(2 * x, 2 * minX + 1) - 2 * x1 - 1;
            int xb = Math.min(2 * x + 2, 2 * maxX + 1) - 2 * x1 - 1;
            // A vertical segment (dx 0) checks one column from the start row to the end row.
            int ya = dx == 0 ? 2 * y1 + 1 : ((2 * y1 + 1) * dx + xa * dy) / dx;
            int yb = dx == 0 ? 2 * y2 + 1 : ((2 * y1 + 1) * dx + xb * dy) / dx;
            for (int y = Math.min(ya, yb) / 2; y <= Math.max(ya, yb) / 2; y++) {
                if ((mapData.mapCollisonData[y][x] & mapFlag) == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Set once any sprite has carved its block, which lets refreshCollisionData skip a rebuild
     * when nothing was changed.
     */
    private boolean hasAntiBlock = false;

    /**
     * The sprite's anti-block is {dx, dy, width, height} in path tiles relative to the sprite's
     * tile. Width and height are read as unsigned bytes.
     */
    public void registerAntiBlock(GameSprite sprite) {
        byte[] antiBlock = sprite.getAntiBlock();
        int x = sprite.getX() / mapData.pathTileWidth;
        int y = sprite.getY() / mapData.pathTileHeight;
        mapData.eraseCollision(antiBlock[0] + x, antiBlock[1] + y, antiBlock[2] & 0xff, antiBlock[3] & 0xff);
        hasAntiBlock = true;
    }

    /**
     * Rebuilds collision from the map and then re-applies every sprite's carve-out, so openings
     * left by sprites that have moved or gone are reset.
     */
    public void refreshCollisionData() {
        if (!hasAntiBlock) {
            return;
        }
        hasAntiBlock = false;
        mapData.rebuildMapCollisionData();
        for (int i = 0; i < GameSpriteManager.gameSprites.size(); i++) {
            GameSprite gameSprite = (GameSprite) GameSpriteManager.gameSprites.elementAt(i);
            if (gameSprite.getAntiBlock() != null) {
                registerAntiBlock(gameSprite);
            }
        }
    }
}
