/*
 * Abstract base for the game world: it owns the current map, its view and the package that maps
 * are loaded from, forwards commands to the world script, and checks movement against map
 * collision. A map change needs setNextMap and gamePackage set first. loadMap then destroys
 * removable sprites, loads the map, builds a new view through setCurrentMap and drops the package.
 * cycle drives sprites and then quests each frame. Subclasses supply init and may override
 * spriteCanRemove and loadMapFinished.
 */
package com.tordetix.core.world;

import com.tordetix.core.animate.AnimateCache;
import com.tordetix.core.animate.IVMGameProcessor;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.map.GameMap;
import com.tordetix.core.map.GamePackage;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.mapview.MapData;
import com.tordetix.core.script.GTL;
import com.tordetix.core.script.VM;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.util.Const;
import com.tordetix.core.util.SysHashtable;
import com.tordetix.core.util.UAUtil;
import com.tordetix.core.util.XHashtable;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class GameWorld implements IVMGameProcessor {

    public GameMap currentMap;
    public GameView gameView;
    public byte[] pkgData = null;
    public GamePackage gamePackage;
    public boolean inLoading = false;
    public GTL gameWorldGtl;
    private int[] vmData;
    public int[][] mapCollisionBox = null;
    public int currentAreaId = -1;
    public int playerNextMap;
    public int playerNextX;
    public int playerNextY;
    public int playerNextMapInstanceId = -1;

    private XHashtable gameData = new SysHashtable();

    protected GameWorld() {
    }
    
    public abstract void init();
    
    public GameMap getCurrentMap() {
        return currentMap;
    }

    public void setCurrentMap(GameMap currentMap) {
        this.currentMap = currentMap;
        // The old view is destroyed before its replacement is created.
        if (gameView != null)
            gameView.destroy();
        gameView = GameMIDlet.inst.createGameView(this.currentMap);
        if (GameMIDlet.inst.getRole() != null) {
            GameMIDlet.inst.getRole().setMapId(this.currentMap.id);
        }
        UAUtil.clearDownloads();
        UAUtil.sendLoadingFinish(this.currentMap.id);
    }

    /**
     * Locks this world and then gameWorldGtl, which must be non-null; the world and the data go to
     * the script as temp VM objects on either side of the command.
     */
    public synchronized void sendCommand(int command, Object commandData) {
        synchronized (gameWorldGtl) {
            int[] params = {VM.makeTempObject(this), command, VM.makeTempObject(commandData)};
            gameWorldGtl.gtvm.callback("GameCommand", params);
        }
    }

    public void draw(Graphics g, int low, int high) throws Exception {
    }

    public XHashtable getHashtableData() {
        return gameData;
    }

    public void clear() {
        gamePackage = null;
        currentAreaId = -1;
        currentMap = null;
        if (gameView != null)
            gameView.destroy();
        gameView = null;
        GameSpriteManager.clear();
    }

    public void cycle() {
        GameSpriteManager.cycle();
        Quest.cycle();
        
    }

    /**
     * Returns how many unit moves in direct are free, probing at each distance i one strip just
     * past the box edge; e.g. step 3 with a hit at i 2 returns 1. Returns 0 without a map or for
     * an unknown direction. Only oldX and oldY locate the box.
     */
    public int collisionWorld(int x, int y, int w, int h, int direct, int step, int oldX, int oldY, boolean fly) {
        if (GameView.inst == null || GameView.inst.mapData == null || GameView.inst.mapData.map == null) {
            return 0;
        }
        byte mask = MapData.CELL_MASK_GROUND;
        if (fly) {
            mask = MapData.CELL_MASK_SKY;
        }
        boolean col;
        for (int i = 1; i <= step; i++) {
            switch (direct) {
                case Const.DIR_DOWN: {
                    // A strip one unit tall, i units below the box's bottom edge.
                    col = GameView.inst.mapData.collisionMap(oldX, oldY + h - 1 + i, w, 1, mask);
                    break;
                }
                case Const.DIR_RIGHT: {
                    col = GameView.inst.mapData.collisionMap(oldX + w - 1 + i, oldY, 1, h, mask);
                    break;
                }
                case Const.DIR_LEFT: {
                    col = GameView.inst.mapData.collisionMap(oldX - i, oldY, 1, h, mask);
                    break;
                }
                case Const.DIR_UP: {
                    col = GameView.inst.mapData.collisionMap(oldX, oldY - i, w, 1, mask);
                    break;
                }
                default: {
                    return 0;
                }
            }

            if (col) {
                return i - 1;
            }
        }
        return step;
    }

    public final void loadMap() {
        try {
            //remove sprite
            clearAllGameSprites();
            if (GameConfig.animateCacheType == 1) {
                AnimateCache.clearPendingReleaseAnimate();
            }
            // Only the low 4 bits of playerNextMap select the map in the package.
            currentMap = gamePackage.loadMap(playerNextMap & 0xF);
            setCurrentMap(currentMap);
            // The package is dropped here, so each loadMap needs gamePackage set again; any
            // exception during these steps is printed and swallowed.
            gamePackage = null;
            currentMap.owner = null;
            // Reset so getWorldCollisionBox builds new boxes for the new map size.
            mapCollisionBox = null;
            this.loadMapFinished();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * override this method to do some thing after new map was loaded
     */
    public void loadMapFinished(){

    }
    
    public final void clearAllGameSprites() {
        // Collected first because doDestorySprite removes from gameSprites, which would shift
        // indices under the loop.
        Vector needRemove = new Vector();
        int i;
        for (i = 0; i < GameSpriteManager.gameSprites.size(); i++) {
            com.tordetix.core.sprite.GameSprite gameSprite = (com.tordetix.core.sprite.GameSprite) GameSpriteManager.gameSprites.elementAt(i);
            if (spriteCanRemove(gameSprite)) {
                needRemove.addElement(gameSprite);
            }
        }

        for (i = 0; i < needRemove.size(); i++) {
            GameSpriteManager.doDestorySprite((com.tordetix.core.sprite.GameSprite) needRemove.elementAt(i));
        }
    }

    /**
     * Returning false keeps a sprite across map loads; the default removes every sprite.
     */
    public boolean spriteCanRemove(GameSprite sprite) {
        return true;
    }

    public void setNextMap(int nextMap, int nextMapInstanceId, int nextX, int nextY) {
        playerNextMap = nextMap;
        playerNextMapInstanceId = nextMapInstanceId;
        playerNextX = nextX;
        playerNextY = nextY;
    }

    public int[] getVMData() {
        return vmData;
    }

    public void setVMData(int[] vmData) {
        this.vmData = vmData;
    }

    /**
     * Builds, once per map, four boxes around the outside of the map as {x, y, width, height} for
     * directions 0 to 3, and returns null for any other value. Quarter-range bounds keep the width
     * and height subtraction from overflowing; e.g. the DOWN box starts at y = height - 1 and has
     * width MAX_VALUE / 4 - MIN_VALUE / 4.
     */
    private int[] getWorldCollisionBox(int direct) {
        int[] result = null;
        if (mapCollisionBox == null) {
            mapCollisionBox = new int[4][];
            mapCollisionBox[0] = new int[]{ //DOWN
                Integer.MIN_VALUE / 4, currentMap.height - 1, Integer.MAX_VALUE / 4, Integer.MAX_VALUE / 4
            };
            mapCollisionBox[1] = new int[]{ //RIGHT
                currentMap.width - 1, Integer.MIN_VALUE / 4, Integer.MAX_VALUE / 4, Integer.MAX_VALUE / 4
            };
            mapCollisionBox[2] = new int[]{ //LEFT
                Integer.MIN_VALUE / 4, Integer.MIN_VALUE / 4, 0, Integer.MAX_VALUE / 4
            };
            mapCollisionBox[3] = new int[]{ //TOP
                Integer.MIN_VALUE / 4, Integer.MIN_VALUE / 4, Integer.MAX_VALUE / 4, 0
            };
            for (int i = 0; i < mapCollisionBox.length; i++) {
                // Converts the stored right and bottom edges into width and height.
                mapCollisionBox[i][2] -= mapCollisionBox[i][0];
                mapCollisionBox[i][3] -= mapCollisionBox[i][1];
            }
        }
        switch (direct) {
            case 0:
            case 1:
            case 2:
            case 3: {
                result = mapCollisionBox[direct];
                break;
            }
        }
        return result;
    }
}
