/*
 * Static list of panel items shared by every GamePanel instance, kept sorted by ascending layer.
 * cycle and draw handle only items whose config[0] lies in [priority_a, priority_b). cycle runs
 * last to first so items may remove items while cycling; draw runs in layer order and is skipped
 * while show is false unless priority_a is at least 100.
 */
package shaft.world;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GamePanel {
    private static Vector itemList;
    public static boolean show;
    public static int callFunctionId;
    public static int keyFunctionId;
    public static int touchFunctionId;
    
    static {
        itemList = new Vector();
        show =  true;
    }
    
    public GamePanel() {
    }
    
    public void cycle(int priority_a, int priority_b) {
        // 从后到前
        for (int i = itemList.size() - 1; i >= 0; i--) {
        	GamePanelItem item = (GamePanelItem) itemList.elementAt(i);
            if (item.config[0] >= priority_a && item.config[0] < priority_b) {
                item.cycle();
                // If the cycled item removed items, the index is clamped so the next read stays in
                // range.
                if (i >= itemList.size()) {
                    i = itemList.size() - 1;
                }
            }
        }
    }
    
    public void draw(Graphics g, int priority_a, int priority_b) {
        // UI CALL FUNCTION不显示或者游戏中显示的操作hander
        if (show || priority_a >= 100) {
        	for (int i = 0; i < itemList.size(); i++) {
                GamePanelItem item = (GamePanelItem) itemList.elementAt(i);
                if (item.config[0] >= priority_a && item.config[0] < priority_b) {
                	item.draw(g);
                }
            }
        }
    }
    
    /**
     * Re-sorts by layer with a selection pass; only a strictly smaller layer is moved forward, so
     * items with equal layers keep their relative order.
     */
    public void addItem(GamePanelItem item) {
        itemList.addElement(item);
        item.show = true;
        // 排序
        int count = itemList.size();
        for (int i = 0; i < count; i++) {
        	GamePanelItem minLayer = (GamePanelItem) itemList.elementAt(i);
            for (int j = i; j < count; j++) {
                GamePanelItem tmpLayer = (GamePanelItem) itemList.elementAt(j);
                if (tmpLayer.layer < minLayer.layer) {
                    minLayer = tmpLayer;
                }
            }
            int index = itemList.indexOf(minLayer);
            if (index > i) {
                itemList.removeElementAt(index);
                itemList.insertElementAt(minLayer, i);
            }
        }
    }
    
    /**
     * The list is static, so this empties it for every instance.
     */
    public void clear() {
        itemList.removeAllElements();
    }
    
    public void removeItem(GamePanelItem item) {
        itemList.removeElement(item);
    }
    
    /**
     * Removes every item with that id; the decrement re-checks the element shifted into slot i.
     */
    public void removeItem(int itemId) {
        for (int i = 0; i < itemList.size(); i++) {
        	 GamePanelItem item = (GamePanelItem) itemList.elementAt(i);
            if (item.id == itemId)
                itemList.removeElementAt(i--);
        }
    }
    
    /**
     * Returns the first match in layer order, or null.
     */
    public GamePanelItem getItem(int itemId) {
        for (int i = 0; i < itemList.size(); i++) {
        	 GamePanelItem item = (GamePanelItem) itemList.elementAt(i);
            if (item.id == itemId)
                return item;
        }
        return null;
    }

}
