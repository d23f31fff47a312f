/*
 * One panel entry: offset, kind code, payload and packed parameters.
 */
package shaft.world;

class GamePanelItemData {
	int x;
	int y;
	byte type;
	Object data;
	int subData;
}
