/*
 * Keeps a bounded table of equipment resource names with a priority each, deciding whether a part
 * may be equipped. add raises the priority on reuse and, when full, evicts the lowest-priority
 * entry after unequipping it from every GameSpriteEx owner that AnimateCache lists. remove drops
 * an entry once no owner holds it. cacheCount must stay equal to the number of entries.
 */
package shaft.world;

import com.tordetix.core.animate.AnimateCache;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import shaft.sprite.GameSpriteEx;

public class EquipManager {
	/**
	 * Also sizes the table at class load; changing it later only moves the eviction threshold.
	 */
	public static int cacheMax = 100;
	public static int cacheCount = 0;

	private static Hashtable cache = new Hashtable(cacheMax);
//装备表
//cache :resourceName ,priority
//返回：TRUE 可以装备该部件
//返回：FALSE 不可以装备该部件

	public static boolean add(String name, int level) {
		// For a known name the priority becomes one above the stored value unless the new one is
		// higher: stored 5, add 3 gives 6; add 8 gives 8. Known names always return true.
		Integer lv = (Integer) cache.get(name);
		if (lv != null) { //已存在
			if (lv.intValue() >= level) {
				level = lv.intValue() + 1;
			}
			cache.put(name, new Integer(level));
			return true;
		} else if (cacheCount >= cacheMax) { //资源控制表中没有，查找优先级最低的缓存
			//过滤优先级
			String miniLevelName = null;
			// When full, the new name replaces the lowest entry only if its level is strictly
			// greater: lowest 2 with level 2 returns false.
			int miniLevel = 1000;
			Enumeration keys = cache.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				Integer tmpLevel = (Integer) cache.get(key);
				if (tmpLevel.intValue() < miniLevel) {
					miniLevel = tmpLevel.intValue();
					miniLevelName = key;
				}
			}
			if (level > miniLevel) { //优先级大于底层的优先级 可以替换
				Vector owners = AnimateCache.getResourceOwner(miniLevelName);
				for (int i = 0; owners != null && i < owners.size(); i++) {
					Object obj = owners.elementAt(i);
					if (obj instanceof GameSpriteEx) {
						GameSpriteEx sprite = (GameSpriteEx) obj;
						String partName = sprite.getPartName(miniLevelName); //部位Name
						sprite.unequip(partName); //卸装
					}
				}
				if (cacheCount >= cacheMax) {
					cache.remove(miniLevelName);
					cacheCount--;
				}
				cache.put(name, new Integer(level));
				cacheCount++;
				return true;
			} else {
				return false;
			}
		} else {
			cache.put(name, new Integer(level));
			cacheCount++;
			return true;
		}
	}

	/**
	 * Called once the sprite has released the resource: the entry is dropped when no owner holds
	 * it any more.
	 */
	public static void remove(String name) {
		// Unknown names are ignored and entries still owned by some sprite are kept.
		Integer lv = (Integer) cache.get(name);
		if (lv != null) {
			Vector owners = AnimateCache.getResourceOwner(name);
			if (owners == null || owners.size() == 0) {
				cache.remove(name);
				cacheCount--;
			}
		}
	}
}
