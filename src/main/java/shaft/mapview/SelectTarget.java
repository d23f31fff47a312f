/*
 * Picks targets for the role from GameSpriteManager.gameSprites. findConllsionTarget returns the
 * first exit or NPC whose collision box overlaps the role's box. findNearTarget and findNextTarget
 * score each sprite by its distance to the role plus its decDistance, and keep only those under
 * GameConfigEx.autoSelectDistance that checkTarget accepts. findNearTarget takes the closest of
 * these, and findNextTarget steps through them in sorted order. checkTarget holds the selection
 * rules for each sprite type, and GameSpriteEx.cycle also calls it to decide whether a head name
 * is shown.
 */
package shaft.mapview;

import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.mapview.AutoTarget;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.util.Const;
import com.tordetix.core.util.MathUtil;
import com.tordetix.core.world.GameSpriteManager;
import com.tordetix.core.world.Quest;

import shaft.sprite.GameExit;
import shaft.sprite.GameGather;
import shaft.sprite.GameNpc;
import shaft.sprite.GameRole;
import shaft.sprite.GameSpriteEx;
import shaft.world.GameConfigEx;

public class SelectTarget extends AutoTarget {
    /**
     * 拾取碰撞范围内的目标。
     *
     * @return 碰撞范围内的目标，若无则返回null。 返回第一个碰撞目标。
     */
    @Override
    public GameSprite findConllsionTarget() {
        GameSpriteEx gs = null;
        // tgtBox is reused for every sprite, while the role's box is read once before the loop.
        int[] tgtBox = new int[4];
        int[] roleBox = new int[4];
        GameMIDlet.inst.getRole().getCollisionBox(roleBox, false);
        for (int i = 0; i < GameSpriteManager.gameSprites.size(); i++) {
            gs = (GameSpriteEx) GameSpriteManager.gameSprites.elementAt(i);
            // Only exits and NPCs are tested; canSelect and checkTarget are not consulted, so
            // exits count here even though they are never selectable.
            if (!(gs instanceof GameExit)
                    && !(gs instanceof GameNpc)) {
                continue;
            }
            tgtBox = gs.getCollisionBox(tgtBox, true);
            if (gs instanceof GameExit) {
                // An exit's box height is forced to 40 before the overlap test, whatever its own
                // collision box holds.
                tgtBox[3] = 40;
            }
            if (MathUtil.rectIntersect(roleBox[0], roleBox[1], roleBox[2],
                    roleBox[3], tgtBox[0], tgtBox[1], tgtBox[2], tgtBox[3])) {
                // List order settles ties: the sprite earliest in gameSprites wins.
                return gs;
            }
        }
        return null;
    }

    /**
     * 拾取距离角色最近的可选目标。
     */
    @Override
    public GameSprite findNearTarget(boolean autoList) {
        // Only sprites strictly closer than autoSelectDistance can win; if none qualifies,
        // targetIndex stays -1 and null is returned.
        int minDistance = GameConfigEx.autoSelectDistance;
        int targetIndex = -1;
        GameSpriteEx role = (GameSpriteEx) GameMIDlet.inst.getRole();
        int roley = role.getY();
        int size = GameSpriteManager.gameSprites.size();
        for (int i = 0; i < size; i++) {
            GameSpriteEx gs = (GameSpriteEx) GameSpriteManager.gameSprites
                    .elementAt(i);
            // The role and its pet are never picked here.
            if (gs == GameMIDlet.inst.getRole() || gs == role.getPet()) {
                continue;
            }
            if (gs instanceof GameExit) {
                continue;
            }
            // decDistance shifts the ranking: with autoSelectDistance 200, a sprite 120 away with
            // decDistance 100 scores 220 and is dropped, while one 150 away with decDistance 0 is
            // kept.
            int distance = MathUtil.distance(role.getX(), roley, gs.getX(), gs
                    .getY())
                    + gs.decDistance;
            // Strict less-than keeps the earlier sprite on equal scores, and checkTarget runs only
            // for sprites that already beat the current best.
            if (distance < minDistance && checkTarget(gs) != null) {
                minDistance = distance;
                targetIndex = i;
            }
        }
        return (targetIndex == -1 ? null
                : (GameSpriteEx) GameSpriteManager.gameSprites
                        .elementAt(targetIndex));
    }

    /**
     * Steps through the candidates in sorted order. It returns the one after oldTarget, wraps to
     * the first after the last, and returns the first when oldTarget is not a candidate. Unlike
     * findNearTarget, the role's pet can be picked here.
     */
    @Override
    public GameSprite findNextTarget(GameSprite oldTarget) {
        int minDistance = GameConfigEx.autoSelectDistance;
        int targetIndex = -1;
        GameSpriteEx role = (GameSpriteEx) GameMIDlet.inst.getRole();
        int roley = role.getY();
        int size = GameSpriteManager.gameSprites.size();

        // orders 中按 (距离, 精灵索引) 成对存放候选目标
        int p = 0;
        // Each sprite adds at most one pair, so twice the sprite count is enough room.
        int[] orders = new int[GameSpriteManager.gameSprites.size() * 2];
        int oldTargetIndex = -1;
        for (int i = 0; i < size; ++i) {
            GameSpriteEx gs = (GameSpriteEx) GameSpriteManager.gameSprites
                    .elementAt(i);
            if (gs == GameMIDlet.inst.getRole() || gs instanceof GameExit) {
                continue;
            }
            if (gs == oldTarget)
                oldTargetIndex = i;
            int distance = MathUtil.distance(role.getX(), roley, gs.getX(), gs
                    .getY())
                    + gs.decDistance;
            if (distance < minDistance && checkTarget(gs) != null) {
                orders[p++] = distance;
                orders[p++] = i;
            }
        }
        // p counts ints, so halving it gives the number of candidate pairs.
        int count = (p >> 1);
        if (count > 0) {
            sort(orders, count);
            // If oldTarget is in the list but is not a candidate, no pair matches and the first
            // stays.
            targetIndex = orders[1];
            // Example: after sorting, orders holds (30,5),(50,2),(70,8). If oldTarget is at index
            // 2, the match is pair 1, which is not the last, so orders[5] = 8 is chosen. If
            // oldTarget is at index 8, the match is the last pair and the pick wraps to orders[1]
            // = 5.
            if (oldTargetIndex != -1) {
                for (int i = 0; i < p; i += 2) {
                    if (orders[i + 1] == oldTargetIndex) {
                        if ((i >> 1) < count - 1) {
                            targetIndex = orders[i + 3];
                            break;
                        } else {
                            targetIndex = orders[1];
                            break;
                        }
                    }
                }
            } else {
                targetIndex = orders[1];
            }
        }

        return (targetIndex == -1 ? null
                : (GameSpriteEx) GameSpriteManager.gameSprites
                        .elementAt(targetIndex));
    }

    /**
     * 检查目标是否可选择。
     */
    @Override
    public GameSprite checkTarget(GameSprite target) {
        // Returns the same sprite when it is selectable and null otherwise; a selectable sprite
        // whose type has no case in the switch is returned unchanged.
        GameSpriteEx result = (GameSpriteEx) target;
        // 若为不可选目标，则返回null。
        if (result == null || !result.canSelect) {
            result = null;
        } else {
            switch (result.getType()) {
            case Const.SPRITE_TYPE_PLAYER:
                // 若玩家与角色不处于同一地图，则返回null。
                if ((GameRole.role.getMapId() != result.getMapId())
                        || (GameRole.role.getMapInstanceId() != result
                                .getMapInstanceId())) {
                    result = null;
                    break;
                }
                // A dead player is rejected only when canAttack is set; a dead player without
                // canAttack stays selectable.
                if (result.canAttack && result.die) {
                    result = null;
                }
                break;
            case Const.SPRITE_TYPE_NPC:
                // 若为中立的NPC或者已死亡，则返回null。
                if (result.faction == 0 || result.die) {
                    result = null;
                }
                break;
            case Const.SPRITE_TYPE_GATGER_UNIT:
                // 若没有可用的任务，则返回null。
                short[] questIds = ((GameGather) result).questIds;
                // A gather unit with no questIds array is rejected, while an empty array leaves it
                // selectable.
                if (questIds == null) {
                    result = null;
                    break;
                }
                // Every entry other than -1 must name a quest that findQuest returns, with a state
                // that is neither 0 nor 2. One failing entry rejects the unit, and checking the
                // remaining entries does not undo that.
                for (int i = 0; i < questIds.length; ++i) {
                    switch (questIds[i]) {
                    case -1:
                        break;
                    default:
                        Quest quest = Quest.findQuest(questIds[i], false);
                        if (quest == null
                                || quest.state == 2 || quest.state == 0) {
                            result = null;
                        }
                        break;
                    }
                }
                break;
            case Const.SPRITE_TYPE_PET:
                // 须与角色处于同一地图。
                if ((GameRole.role.getMapId() != result.getMapId())
                        || (GameRole.role.getMapInstanceId() != result
                                .getMapInstanceId())) {
                    result = null;
                }
                break;
            case Const.SPRITE_TYPE_VEHICLE:
                // 须与角色处于同一地图，且不是角色当前乘坐的载具。
                if ((GameRole.role.getMapId() != result.getMapId())
                        || (GameRole.role.getMapInstanceId() != result
                                .getMapInstanceId())) {
                    result = null;
                } else if (GameRole.role.vehicle == result) {
                    result = null;
                }
                break;
            }
        }

        return result;
    }
}
