/*
 * Game world that switches the world script VM on or off, resets role state and position after a
 * map load, and decides which sprites may be removed.
 */
package shaft.world;

import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.util.Const;
import com.tordetix.core.world.GameWorld;
import com.tordetix.core.world.Quest;

import shaft.sprite.GameNetPlayer;
import shaft.sprite.GamePet;
import shaft.sprite.GameRole;
import shaft.sprite.RoleControl;
import shaft.util.ConstEx;

public class GameWorldEx extends GameWorld{
	public static boolean isServerBattle;
	public static GamePet pet;
	public GamePanel gamePanel = new GamePanel();
	
	@Override
	public void init()
	{
	}
	/**
	 * True loads the "game_world" VM and gives its gtvm to Quest; false clears both.
	 */
	public void setGtl(boolean flag)
	{
		if (flag) {
			gameWorldGtl = GTLManager.getVMGame("game_world");
			Quest.setGameWorldVM(gameWorldGtl.gtvm);
		} else {
			gameWorldGtl = null;
			Quest.setGameWorldVM(null);
		}
	}
	@Override
	public void loadMapFinished()
	{
		GameRole gameRole=GameRole.role;
		if(gameRole!=null)
		{
			RoleControl.instance.clearTarget();
			gameRole.chase.clearChase();
			gameRole.setMapId(currentMap.id);
			gameRole.setMapInstanceId(this.playerNextMapInstanceId);
			RoleControl.instance.clearTarget();		
			// A playerNextX of 0 leaves the role where it is, so a target at x 0 is not applied.
			if(GameMIDlet.inst.getWorld().playerNextX!=0){
				GameMIDlet.inst.getRole().setPosition(GameMIDlet.inst.getWorld().playerNextX, GameMIDlet.inst.getWorld().playerNextY);
			}
			// The follow point is taken after the position change so it matches the new spot,
			// before the path-finding command is sent with the map id.
			RoleControl.followX = RoleControl.instance.sprite.getX();
			RoleControl.followY = RoleControl.instance.sprite.getY();
			sendCommand(ConstEx.GAME_COMMAND_SPRITE_FIND_PATH, new Integer(currentMap.id));
		}
	}
	/**
	 * Returns true for any sprite except the role and kept net players; kept players are hidden
	 * and marked out of view instead.
	 */
	@Override
	public  boolean spriteCanRemove(GameSprite sprite)
	{
		int type=sprite.getType();
		// type 1: net player, type 0: own role
		if(type==Const.SPRITE_TYPE_PLAYER&&((GameNetPlayer)sprite).keep)
		{
			sprite.setOutView(true);
			sprite.setShow(false);
		}
		else if(type!=Const.SPRITE_TYPE_ROLE)
		{
			return true;
		}	
		return false;
	}
}
