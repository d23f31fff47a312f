/*
 * Keeps every live sprite both in a list, which cycle walks each frame, and in a table keyed by
 * instance id for lookups. Destruction is deferred: requestDestorySprite only queues a sprite. The
 * next cycle destroys the queued sprites whose canRemoved is true before updating the rest, so no
 * sprite is removed while the list is being walked.
 */
package com.tordetix.core.world;

import com.tordetix.core.mapview.GameView;
import com.tordetix.core.sprite.GameSprite;

import java.util.Hashtable;
import java.util.Vector;

public class GameSpriteManager {

    public static Vector gameSprites = new Vector();
    public static Vector waitRemoveSprites = new Vector();
    public static Hashtable gsTableByInstId = new Hashtable();

    public static void clear() {
        gsTableByInstId.clear();
        gameSprites.removeAllElements();
    }

    public static void cycle() {
        checkAndRemoveSprite();
        for (int i = 0; i < gameSprites.size(); i++) {
            com.tordetix.core.sprite.GameSprite gs = (com.tordetix.core.sprite.GameSprite) gameSprites.elementAt(i);
            gs.cycle();
        }
    }

    public static com.tordetix.core.sprite.GameSprite getSprite(int instanceId) {
        return (com.tordetix.core.sprite.GameSprite) gsTableByInstId.get(new Integer(instanceId));
    }

    public static void requestDestorySprite(com.tordetix.core.sprite.GameSprite gameSprite) {
        if (gameSprite != null) {
            // No duplicate check, so a sprite requested twice is queued twice.
            waitRemoveSprites.addElement(gameSprite);
        }
    }
    
    public static void doDestorySprite(com.tordetix.core.sprite.GameSprite gameSprite) {
        if (gameSprite != null) {
            // Unlinks the sprite from its owner and from its own followers before it leaves the
            // containers.
            if (gameSprite.followOwner != null) {
                gameSprite.followOwner.removeFollower(gameSprite);
            }
            gameSprite.removeAllFollowers();
            gameSprites.removeElement(gameSprite);
            gsTableByInstId.remove(new Integer(gameSprite.getInstanceId()));
            // Collision data is rebuilt only for sprites that have an anti-block, and only when a
            // view exists.
            if (gameSprite.getAntiBlock() != null && GameView.inst != null) {
                GameView.inst.refreshCollisionData();
            }
            gameSprite.destroy();
        }    
    }

    /**
     * Destroys the waiting sprites that can be removed; the others keep waiting.
     */
    public static void checkAndRemoveSprite() {
        int count = waitRemoveSprites.size();
        if (count != 0) {
            // Sprites are partitioned first and the queue replaced by the rest afterwards, so
            // destroying does not disturb the loop over waitRemoveSprites.
            Vector canRemove = new Vector();
            Vector restSprite = new Vector();
                for (int i = 0; i < count; i++) {
                    com.tordetix.core.sprite.GameSprite gameSprite = (com.tordetix.core.sprite.GameSprite) waitRemoveSprites.elementAt(i);
                    if (gameSprite.canRemoved()) {
                        canRemove.addElement(gameSprite);
                    } else {
                        restSprite.addElement(gameSprite);
                    }
                }
                count = canRemove.size();
                for (int i = 0; i < count; i++) {
                    doDestorySprite((GameSprite) canRemove.elementAt(i));
                }
                waitRemoveSprites = restSprite;
        }
    }

    public static void addSprite(com.tordetix.core.sprite.GameSprite gameSprite) {
        gameSprites.addElement(gameSprite);
        // A second sprite with the same instance id replaces the table entry, while both stay in
        // the list.
        gsTableByInstId.put(new Integer(gameSprite.getInstanceId()), gameSprite);
    }
}
