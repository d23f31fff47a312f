/*
 * Moves a tracking effect from its spawn point toward a target sprite, drawing a head and three
 * trailing afterimages. The constructor marks the target as tracked, sums trail spacings from
 * animation sizes and stacks all four positions on the start point. Each cycle steps the head
 * toward the target, lays the afterimages out behind it and advances the frame. Within 5 pixels it
 * runs the script callback if one is set, clears the target's tracker flag and destroys itself.
 */
package shaft.sprite;

import com.tordetix.core.image.PipAnimateSet;
import com.tordetix.core.util.MathUtil;
import com.tordetix.core.world.GameSpriteManager;

import javax.microedition.lcdui.Graphics;

/**
 * 跟踪器
 */
public class GameTrack extends GameSpriteEx {
	private int frame;
	private int position[] = new int[8];
	private int distanceArray[] = new int[3];
	private int allDistance = 0;
	private GameSpriteEx target;
	private boolean miss;
	private int speed;
	private PipAnimateSet animate;
	private int funcId;
	private int callBackData[];
	private int index;

	public GameTrack(GameSpriteEx target, int x, int y, boolean miss, int speed, PipAnimateSet animate, int funcId, int[] callBackData, int index) {
		super(110, 0);
		this.target = target;
		target.hasTracker = true;
		this.x = x;
		this.y = y;
		this.miss = miss;
		this.speed = speed;
		this.animate = animate;
		this.funcId = funcId;
		this.callBackData = callBackData;
		this.index = index;
		// Each pass adds a third of the third size entry of two neighbouring animations, so
		// distanceArray holds running trail offsets; with every entry at 30 it becomes {20, 40,
		// 60} and allDistance ends at 60.
		for (int i = 1; i < distanceArray.length + 1; i++) {
			allDistance += animate.getAnimateSize(index + i - 1)[2] / 3 + animate.getAnimateSize(index + i)[2] / 3;
			distanceArray[i - 1] += allDistance;
		}
//		表示残影
		for (int i = 0; i < position.length; i += 2) {
			position[i] = x;
			position[i + 1] = y;
		}
		canSelect = false;
		setShow(true);
	}

	public void cycle() {
		int targetX = target.getX();
		int targetY = target.getY();
//		miss表示是否为miss 
		if (miss) {
			targetX += 20;
			targetY += 20;
		}
		int distance = MathUtil.distance(x, y, targetX, targetY);
		if (distance < 5) {
			if (funcId != 0) {
//				到达目标后回调脚本函数
				target.vm.callback(funcId, callBackData);
			}
			target.hasTracker = false;
			GameSpriteManager.doDestorySprite(this);
			return;
		} else {
			// Raising distance to speed keeps stepCount at least 1, so the divisions below never
			// divide by zero; at distance 50 and speed 10 each step covers a fifth of the gap on
			// each axis.
			if (distance < speed) {
				distance = speed;
			}
//			stepCount表示到达目标所需的步数（距离除以速度），deltaX，deltaY为每步横向和纵向的位移
			int stepCount = distance / speed;
			int deltaX = (targetX - x) / stepCount;
			int deltaY = (targetY - y) / stepCount;
			// A step that truncates to 0 on both axes still moves one pixel toward the target.
			if (deltaX == 0 && deltaY == 0) {
				deltaX = targetX > x ? 1 : targetX < x ? -1 : 0;
				deltaY = targetY > y ? 1 : targetY < y ? -1 : 0;
			}

			x += deltaX;
			y += deltaY;

			// distance is reused as the length just moved, so each afterimage sits its trail
			// offset behind the head along the move direction.
			distance = MathUtil.distance(x, y, position[0], position[1]);
			position[0] = x;
			position[1] = y;
//其余残影沿移动方向的反方向依次排开
			for (int i = 2; i < position.length; i += 2) {
				position[i] = x - deltaX * distanceArray[((i - 2) / 2)] / distance;
				position[i + 1] = y - deltaY * distanceArray[((i - 2) / 2)] / distance;
			}
		}
		frame++;
		if (frame >= animate.getAnimateFrameCount(index))
			frame = 0;
	}

	public int[] getAnimateBox(int[] region) {
		region[0] = x;
		region[1] = y;
		region[2] = allDistance + 10;
		region[3] = allDistance + 10;
		return region;
	}

	public void draw(Graphics g, int screenX, int screenY) {
		// Drawing from the last afterimage down to index 0 puts the head on top.
		for (int i = 3; i >= 0; i--) {
			animate.drawAnimateFrame(g, index + i, frame, position[i * 2] - screenX, position[i * 2 + 1] - screenY);
		}
	}
}
