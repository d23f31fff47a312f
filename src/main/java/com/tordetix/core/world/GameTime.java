/*
 * Tracks elapsed client time since start and estimates the current server time from the last value
 * the server sent plus the local time passed since then.
 */
package com.tordetix.core.world;

import com.tordetix.core.entry.GameMain;

import java.util.Date;

public class GameTime {

    public static long appStartTime = GameMain.getCurrentTime();

    public static int getTimeStamp() {
        long now = getSafeTime();
        // If the clock moved back before the start, the start moves to now, so the stamp returns 0
        // instead of a negative value.
        if (now < appStartTime) {
            appStartTime = now;
        }
        return (int) (now - appStartTime);
    }

    public static int serverTime;
    public static long lastSyncServerTime, firstSyncServerTime, firstSyncClientTime;
    public static boolean emulatorDetected = false;

    /**
     * 设置当前的服务器时间
     *
     * @param time 当前服务器的时间戳
     */
    public static void setServerTime(int time) {

        if (firstSyncServerTime == 0) {
            firstSyncServerTime = time;
            firstSyncClientTime = System.currentTimeMillis();
        } else {
            long localChange = (System.currentTimeMillis() - firstSyncClientTime);
            long serverChange = (time - firstSyncServerTime);
            // Example: 100000 ms local and 50000 server since the first sync differ by 50000, over
            // 40000, so the flag is set if the previous sync was under 40000 ms ago; a difference
            // below 40000 clears it.
            if (localChange - serverChange > 40000 && System.currentTimeMillis() - lastSyncServerTime < 40000) {
                emulatorDetected = true;
            } else if (localChange - serverChange < 40000) {
                emulatorDetected = false;
            }
        }
        lastSyncServerTime = getSafeTime();
        serverTime = time;
    }

    /**
     * 得到当前的服务器时间
     */
    public static int getServerTime() {
        return serverTime + (int) (getSafeTime() - lastSyncServerTime);
    }

    public static long getSafeTime() {
        return emulatorDetected ? (new Date()).getTime() : System.currentTimeMillis();
    }
}
