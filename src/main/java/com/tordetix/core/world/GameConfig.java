/*
 * Holds process-wide engine settings as static fields, most of them mutable so other code can
 * change them at run time. Its methods build strings that identify the client, its channel and the
 * device. The getters that read application properties fall back to fixed values when the MIDlet
 * has no such property.
 */
package com.tordetix.core.world;

import android.os.Build;

import com.tordetix.android.Platform;
import com.tordetix.core.animate.AnimatePlayer;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.image.ImageSet;

import java.util.Hashtable;

public class GameConfig {

    /*
     * 图层序号
     */
    public static final int LAYER_BASEGROUND_INDEX = 0;
    public static final int LAYER_MASKGROUND_INDEX = 1;
    public static final int LAYER_LAND_INDEX = 2;
    public static final int LAYER_ROOF_INDEX = 3;
    public static final int LAYER_SKYFLOOR_INDEX = 4;
    public static final int LAYER_FLY_INDEX = 5;
    /**
     * Not final, and it starts at 7, above the highest layer index listed here (5).
     */
    public static int LAYER_CNT = 7;
    public static final int MILLIS_PRE_UPDATE = 80;
    public static final int AVERAGE_PARA = 1000;
    public static final int AVERAGE_LIMIT = 3;
    /**
     * Starts equal to MILLIS_PRE_UPDATE (80).
     */
    public static int averageMillis = 80;
    public static int animateCacheType = 0;
    public static Hashtable needCacheVm = new Hashtable();
    public static int numberImageIndex = 0, flyNumberIndex = 0, flyNumberBlockCount = 12;
    public static int spriteFlyingStringDelay = 2, spritePlayAnimateDelay = 2;
    public static int netplayerShowMaxCount = 20;
    public static int keepGoingDistance = 0;
    public static boolean keyBoard = false;
    public static int keyBoardHeight;
    public static int draw3DStringLevel = 0;
    public static boolean initializing = false;
    public static int COLLISION_MAX_STEP = 10, COLLISION_STEP_ADD = 1;
    public static boolean MAP_DATA_BUFFER_OPTIMIZE = false;
    public static AnimatePlayer[] clientAnimates;
    public static AnimatePlayer[] specialAnimates;
    public static ImageSet numberImage;
    public static boolean compressHk = false;
    public static boolean bufferUIComponents = false;

    /**
     * Only stores the level; the code that reads draw3DStringLevel decides what it does.
     */
    public static void vm_world_set_3dstring_level(int level) {
        draw3DStringLevel = level;
    }

    public static String getChannelCode() {
        String code = GameMIDlet.inst.getAppProperty("ChannelCode");
        if (code == null) {
            code = "CCCCADEK";
        }
        return code;
    }

    public static String getUIModel() {
        return "Android";
    }

    public static String getModel() {
        return "Android";
    }

    public static String getJVMCode() {
        // Joins device model and Android release with a dash, then a space and the value from
        // Platform.getGLVersion; e.g. model M and release 9 give "M-9 " followed by that value.
        return Build.MODEL + "-" + Build.VERSION.RELEASE + " " + Platform.getGLVersion();
    }

    public static String getClientVersion() {
        String ver = GameMIDlet.inst.getAppProperty("MIDlet-Version");
        if (ver == null) {
            ver = "3.5";
        }
        return ver;
    }
}
