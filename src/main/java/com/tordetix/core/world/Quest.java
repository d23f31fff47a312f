package com.tordetix.core.world;

import com.tordetix.core.script.VM;
import com.tordetix.core.util.Const;

import java.util.Hashtable;

/**
 * The role's quests by id, with their state (0 not taken, 1 under way, 2 done), and the game
 * events quests may wait for. setEventMask flags events (bits, e.g. 2 the role's position was
 * sent, 32 a game script opened); once a cycle the flagged bits go to the world script as
 * "GameCommand" {0, GAME_COMMAND_WORLD_QUEST_ACTION, Integer(bits)}.
 */
public class Quest {
	private static Hashtable quests = new Hashtable();
	private static int eventMask;
	private static VM gameWorldVM;

	public int id;
	public int state;

	public Quest(int id) {
		this.id = id;
	}

	/** The quest of that id; when there is none, a new one when create is set, else null. */
	public static Quest findQuest(int questId, boolean create) {
		Integer key = new Integer(questId);
		Quest quest = (Quest) quests.get(key);
		if (quest == null && create) {
			quest = new Quest(questId);
			quests.put(key, quest);
		}
		return quest;
	}

	public static void setEventMask(int mask) {
		eventMask |= mask;
	}

	public static void setGameWorldVM(VM vm) {
		gameWorldVM = vm;
	}

	public static void cycle() {
		if (eventMask != 0 && gameWorldVM != null) {
			int mask = eventMask;
			eventMask = 0;
			gameWorldVM.callback(Const.CALLBACK_GAME_COMMAND,
					new int[] {0, Const.GAME_COMMAND_WORLD_QUEST_ACTION, VM.makeTempObject(new Integer(mask))});
		}
	}

	public static void clear() {
		quests.clear();
		eventMask = 0;
	}
}
