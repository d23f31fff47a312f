/*
 * Applies server sprite records to the local sprite table: create builds or rebuilds a sprite,
 * update applies a bit-masked set of changes, and move, updateHPMP and remove handle position,
 * vitals and removal. A record is read field by field from one segment, so every branch must
 * consume exactly the bytes its field carries, in order, for the rest of the segment to stay
 * aligned. update, move and remove skip the local role and unknown ids; updateHPMP does so only
 * when it looks the sprite up itself. After the fields are applied, the sprite is sent a command
 * with the mask of what changed.
 */
package shaft.sprite;

import com.tordetix.core.io.UASegment;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.util.Const;
import com.tordetix.core.world.GameSpriteManager;

import shaft.util.ConstEx;

/**
 * 移动信息
 */
public class MoveInfo {
	/**
	 * Each constant is a bit position in the update mask, not a flag value; bit n set means the
	 * payload for case n follows.
	 */
	public static final int MOVE_STATE = 0x0000;
	public static final int MOVE_BUFF = 0x0001;
	public static final int MOVE_MAP = 0x0002;//切换地图
	public static final int MOVE_HORSE = 0x0003;//升降马
	public static final int MOVE_OWNER = 0x0004;
	public static final int MOVE_LEVEL = 0x0005;//等级
	public static final int MOVE_FACE = 0x0006;
	public static final int MOVE_EQUIP = 0x0007;//更换装备
	public static final int MOVE_NAME = 0x0008;
	public static final int MOVE_TITLE = 0x0009;
	public static final int MOVE_TONGNAME = 0x000a;
	public static final int MOVE_CREDIT = 0x000b;
	public static final int MOVE_SPEED = 0x000c;
	public static final int MOVE_FACTION = 0x000d;
	public static final int MOVE_SHOW_NAME_STYLE = 0x000e;
	public static final int MOVE_TARGET = 0x000f;
	public static final int MOVE_FACE_CTN = 0x0010;
	public static final int MOVE_POINT = 0x0011;
	public static final int MOVE_VEHICLE_INFO = 0x0012;
	public static final int MOVE_WAPON_TYPE = 0x0013;
	public static final int MOVE_ATTACK = 0x0014;
	public static final int MOVE_FACTION_DUTY = 0x0015;
	public static final int MOVE_STOP_DIST = 0x0016;

	public static final void create(UASegment us) {
		int instanceId = us.readInt();
		byte spriteType = us.readByte();
		GameSpriteEx sprite = (GameSpriteEx) GameSpriteManager.getSprite(instanceId);
		// The local role is never rebuilt from server data: its record is read through into a
		// sprite nobody keeps, so the records after it in a list stay in step.
		boolean isRole = sprite == GameRole.role;
		// An existing sprite with this id is taken out of the pending removal list and destroyed
		// at once, so a fresh one is built from the record.
		if (sprite != null && !isRole) {
			GameSpriteManager.waitRemoveSprites.removeElement(sprite);
			GameSpriteManager.doDestorySprite(sprite);
			sprite = null;
		}
		short x = us.readShort();
		short y = us.readShort();
		int hp = us.readUnsignedByte();
		int mp = us.readUnsignedByte();
		switch (isRole ? -1 : spriteType){
			case Const.SPRITE_TYPE_PLAYER:
				sprite = new GameNetPlayer(instanceId);
				break;
			case Const.SPRITE_TYPE_NPC:
				sprite = new GameNpc(instanceId);
				GameNpc npc = (GameNpc) sprite;
				npc.questId = us.readInt();
				npc.defaultAnimateIndex = us.readUnsignedByte();
				// With the flag at 1, four blocking bytes follow and the NPC is positioned before
				// the view registers its block area.
				byte hasCos = us.readByte();
				if (hasCos == 1) {
					npc.antiData = new byte[4];
					for (int i = 0; i < npc.antiData.length; i++) {
	//					只接收阻塞的距离
						npc.antiData[i] = us.readByte();
					}
					sprite.setPosition(x, y);
					GameView.inst.registerAntiBlock(sprite);
				}
				break;
			case Const.SPRITE_TYPE_GATGER_UNIT:
				sprite = new GameGather(instanceId);
				((GameGather) sprite).questIds = us.readShorts();
				((GameGather) sprite).gatherTime = us.readInt();
				break;
			case Const.SPRITE_TYPE_EXIT:
				sprite = new GameExit(instanceId);
				break;
			case Const.SPRITE_TYPE_PET:
				sprite = new GamePet(instanceId);
			break;
			// Vehicles carry three extra bytes here: ride state, control type and layer index.
			case Const.SPRITE_TYPE_VEHICLE:
				sprite = new GameVehicle(instanceId);
				sprite.rideState = us.readByte();
				((GameVehicle) sprite).controlType = us.readByte();
				sprite.setLayerIndex(us.readByte());
				break;
			default:
				sprite = isRole ? new GameSpriteEx(spriteType) : new GameSpriteEx(spriteType, instanceId);
		}
		sprite.realX = x;
		sprite.realY = y;
		sprite.setPosition(x, y);
		sprite.hp = hp;
		sprite.mp = mp;
		// The create command receives the segment itself, ahead of the update mask that follows.
		sprite.sendCommand(Const.GAME_COMMAND_CREATE_SPRITE, us);
		// Any exception from the field update is swallowed, leaving the sprite with whatever
		// fields were applied before it.
		try {
			update(us, sprite, true);
		} catch (Exception e) {
		}
	}

	public static final void updateHPMP(GameSpriteEx actor, int instanceId, int hp, int mp) {
		if (actor == null) {
			actor = (GameSpriteEx) GameSpriteManager.getSprite(instanceId);
			if (actor == GameRole.role)
				return;
			if (actor == null) {
				return;
			}
		}
		actor.hp = hp;
		actor.mp = mp;
		actor.sendCommand(ConstEx.GAME_COMMAND_MOVE_INFO_HPMP, null);
	}

	public static final void update(UASegment us) {
		int instanceId = us.readInt();
		GameSpriteEx sprite = (GameSpriteEx) GameSpriteManager.getSprite(instanceId);
		if(sprite == GameRole.role){
			return;
		}
		if (sprite == null) {
			return;
		}
		update(us, sprite, false);
	}

	public static final void update(UASegment us, GameSpriteEx sprite, boolean isCreate) {
		int mask = us.readInt();
		// Bits are visited from 0 upward, which fixes the order payloads must appear in; mask
		// 0x2021 reads state, then level, then faction.
		for (int n = 0; n < 32; n++) {
			if (((mask >> n) & 1) == 0) {
				continue;
			}
			switch (n) {
			case MOVE_STATE:
				sprite.battleState = us.readInt();
				break;
			case MOVE_FACTION:
				sprite.faction = us.readByte();
				break;
			case MOVE_MAP: {
				short mapId = us.readShort();
				int instanceId = us.readInt();
				sprite.setMapId(mapId);
				sprite.setMapInstanceId(instanceId);
				// During create the map is set without showing the sprite.
				if(!isCreate)
					sprite.setShow(true);
				break;
			}
			case MOVE_HORSE: {
				byte actionType = us.readByte();
				if (actionType == 1) {
					int animateDetailId = us.readShort() & 0xffff;
					String ep = animateDetailId + ".ep";
					// The slot name is the low five bits of the id: id 37 equips 37.ep into slot
					// 5.
					String en = (animateDetailId & 0x1f) + "";
					sprite.rideState = us.readByte();
					sprite.state = GameSpriteEx.STATE_RIDE;
					sprite.equip(en, ep);
				} else if (actionType == 2) {
					byte slot = us.readByte();
					sprite.unequip(slot + "");
					sprite.rideState = 0;
					sprite.state = GameSpriteEx.STATE_NORMAL;
				} else if (actionType == 3) {
					int horseAnimateId = us.readShort() & 0xffff;
					byte rideState = us.readByte();
					sprite.upHorse(horseAnimateId + ".ak", rideState);
					sprite.state = GameSpriteEx.STATE_RIDE;
				} else if (actionType == 4) {
					sprite.downHorse();
					sprite.state = GameSpriteEx.STATE_NORMAL;
				}
				break;
			}// 升/降马
			case MOVE_OWNER: {
				// Only a pet reads an owner id under this bit, and becomes both follower and pet
				// of that owner when the owner is known.
				if (sprite.getType() == Const.SPRITE_TYPE_PET) {
					int instanceId = us.readInt();
					GameSpriteEx owner = (GameSpriteEx) GameSpriteManager.getSprite(instanceId);
					if (owner != null) {
						owner.addFollower((GamePet) sprite);
						owner.setPet((GamePet) sprite);
					}
				}
				break;
			}
			case MOVE_LEVEL:
				sprite.level = us.readShort();
				break;
			case MOVE_FACE: {
				int animateId = us.readShort();
				sprite.requestAnimate("body", (animateId) + ".ak");
				sprite.sendCommand(ConstEx.GAME_COMMAND_SPRITE_AK, new Integer(animateId));

				break;
			}
			case MOVE_EQUIP: {
				// Slots 0 to 23 are cleared first so the list that follows replaces the outfit; id
				// 100 goes into slot 4 as 100.ep.
				for (int i = 0; i < 24; i++) {
//					0~23
					sprite.unequip(i + "");
				}
				int num = us.readByte();
				for (int i = 0; i < num; i++) {
//					获取所有装备
					int equipId = us.readShort();
					// 加上扩充名(.ep)
					String ep = equipId + ".ep";
					String en = (equipId & 0x1f) + "";
					sprite.equip(en, ep);
				}
				break;
			}
			case MOVE_NAME: {
				String newName = us.readString();
				sprite.setName(newName);
				break;
			}
			case MOVE_SPEED:// 改变速度
			{
				int speed = us.readShort();
				sprite.setSpeed(speed);
			}
				break;
			case MOVE_SHOW_NAME_STYLE: {
				byte newWhoTitleStyle = us.readByte();
				sprite.showHeadingStyle = newWhoTitleStyle;
				// Only style 2 turns the head text on; other styles leave its current setting.
				if (newWhoTitleStyle == 2) {
					sprite.setHeadStringShow(true);
				}
			}
				break;
			case MOVE_TARGET:
//				设定追击目标
				if (sprite.followOwner != null) {
					sprite.followOwner.removeFollower(sprite);
				}
				int targetInstanceId = us.readInt();
				sprite.chase.clearChase();
				GameSprite target = GameSpriteManager.getSprite(targetInstanceId);
				if (target != null) {
					if (sprite instanceof GamePet) {
						target.addFollower(sprite);
					} else {
						sprite.chase.startChase(sprite.getX(), sprite.getY(), target.getX(), target.getY(), sprite.chaseStopDist, sprite.getSpeed(), target.getInstanceId(), null, true);
					}
				}
				break;
			case MOVE_FACE_CTN: {
				int ctn = us.readInt();
				sprite.requestAnimate("body", (ctn) + ".ctn");
				break;
			}
			case MOVE_POINT: {
				int x = us.readShort();
				int y = us.readShort();
//				加入路径点
				sprite.addWayPoint(x, y, false, 0, 0, sprite.getSpeed(), -1);
				break;
			}
			case MOVE_VEHICLE_INFO: {
				int mainRiderId = us.readInt();
				int subRiderId = us.readInt();
				GameVehicle car = (GameVehicle) sprite;
				// An id of -1 takes down whoever holds that hook; any other id is looked up and
				// hung on hook 0 or 1.
				if (mainRiderId == -1) {
					car.carrierDown(0);
				} else {
//					主挂点
					car.carrierUp((GameSpriteEx) GameSpriteManager.getSprite(mainRiderId), 0);
				}
				if (subRiderId == -1) {
					car.carrierDown(1);
				} else {
//					副挂点
					car.carrierUp((GameSpriteEx) GameSpriteManager.getSprite(subRiderId), 1);
				}
				break;
			}
			case MOVE_WAPON_TYPE:
				sprite.weaponType = us.readByte();
				break;
			case MOVE_ATTACK:
				sprite.attackFollow = us.readByte();
				break;
			case MOVE_STOP_DIST:
				sprite.chaseStopDist = us.readShort();
				sprite.chase.chaseDistanceAllow = sprite.chaseStopDist;
				break;
			default:
				// Bits with no case here are handed on with the segment, so their handler must
				// read their payload for later bits to line up.
				sprite.sendCommand(ConstEx.GAME_COMMAND_MOVE_INFO, new Object[] { new Integer(n), us });
			}
		}

		// The mask tells listeners which fields this record carried.
		if (isCreate) {
			sprite.sendCommand(Const.GAME_COMMAND_CREATE_SPRITE_OK, new Integer(mask));
		} else {
			sprite.sendCommand(ConstEx.GAME_COMMAND_MOVE_INFO_CHANGE, new Integer(mask));
		}
	}

	public static final void move(int instanceId, short x, short y, boolean isJump) {
		GameSpriteEx sprite = (GameSpriteEx)GameSpriteManager.getSprite(instanceId);
		if(sprite == GameRole.role || sprite == null){
			return;
		}
		// For the vehicle the local role rides, the role is moved along with it, unless the role
		// steers it from the main hook, in which case the server position is ignored.
		if (sprite.getType() == Const.SPRITE_TYPE_VEHICLE && sprite == GameRole.role.vehicle) {
			if (GameRole.role.vehicle.controlType == GameVehicle.CONTROL_USER && GameRole.role.vehicle.hookRoleMain) {
				return;
			}
			// 是当前主角在当飞行器上，需要移动player
			GameRole.role.setPosition(x, y);
		}
		sprite.realX = x;
		sprite.realY = y;
		// When this sprite is the one RoleControl follows on the same map instance, the follow
		// point tracks its new position.
		if (RoleControl.followId == sprite.getInstanceId() && RoleControl.instance.sprite.getMapId() == sprite.getMapId() && RoleControl.instance.sprite.getMapInstanceId() == sprite.getMapInstanceId()) {
			RoleControl.followX = x;
			RoleControl.followY = y;
		}
		// A jump places the sprite at once; otherwise the point is queued as a waypoint and walked
		// at the sprite's speed.
		if (isJump) {
			sprite.setPosition(x, y);
		} else {
			sprite.addWayPoint(x, y, false, 0, 0, sprite.getSpeed(), -1);
		}
	}

	public static final void remove(int instanceId) {
		GameSpriteEx sprite = (GameSpriteEx) GameSpriteManager.getSprite(instanceId);
		if(sprite == GameRole.role){
			return;
		}
		if (sprite == null) {
			return;
		}
		// The sprite is told first, then destruction is requested through the manager.
		sprite.sendCommand(ConstEx.GAME_COMMAND_REMOVE_SPRITE, null);

		GameSpriteManager.requestDestorySprite(sprite);
	}
}
