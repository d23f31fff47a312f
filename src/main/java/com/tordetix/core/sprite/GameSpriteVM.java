/*
 * Static helpers that act on a GameSprite passed in by the caller, either setting its fields or
 * delegating to it and its chase object; the class keeps no state of its own. Attached animate
 * players join the sprite's animates list. Standalone players go into the shared static map
 * GameSeparateAnimate.animates under their key. All three play methods return that key. Forced
 * waypoints are cleared through the chase before new ones are appended, and clearing them first
 * moves the sprite to the last stored point.
 */
package com.tordetix.core.sprite;

import com.tordetix.core.animate.AnimatePlayer;
import com.tordetix.core.animate.IAnimateCallback;
import com.tordetix.core.image.ImageSet;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.util.MathUtil;
import com.tordetix.core.world.GameSpriteManager;

public class GameSpriteVM {
	
	public static void setAnimateShow(GameSprite mGameSprite, String name, boolean _isShown) {
		if(_isShown) {
			mGameSprite.showAnimate(name);
		} else {
			mGameSprite.hideAnimate(name);
		}
	}
	
	/**
	 * A null or empty array counts as ready; the loop returns false at the first name the sprite
	 * has no animate for.
	 */
	public static boolean animateReady(GameSprite mGameSprite, String[] names) {
		for(int index = 0; names != null && index < names.length; index ++) {
			if(!mGameSprite.hasAnimate(names[index])) {
				return false;
			}
		}
		
		return true;
	}
	
	public static int[] getPos(GameSprite mGameSprite) {
		return new int[]{mGameSprite.getX(), mGameSprite.getY()};
	}
	
	public static int playAttachAnimate(GameSprite mGameSprite, AnimatePlayer _animatePlayer, int _anchor, int _order) {
		_animatePlayer.setAnchor(_anchor);
		_animatePlayer.setOrder(_order);
		_animatePlayer.setShown(true);
		mGameSprite.animates.addElement(_animatePlayer);
		return _animatePlayer.getKey();
	}
	
	/**
	 * Storing under an existing key replaces that entry, so reusing a key overwrites the earlier
	 * standalone animation instead of adding a second one.
	 */
	public static int playStandalone(AnimatePlayer _animatePlayer,int x,int y,int playtype,int tick,boolean check) {
		_animatePlayer.setShown(true);
		_animatePlayer.setOffset(x, y);
		_animatePlayer.setPlayType(playtype);
		_animatePlayer.setFilterTick(tick);
		_animatePlayer.setLastCheck(check);
		GameSeparateAnimate.animates.put(new Integer(_animatePlayer.getKey()),_animatePlayer);
		return _animatePlayer.getKey();
	}
	
	public static int playStandalone(AnimatePlayer _animatePlayer,int x,int y,int index, int playType,int callBackIndex,IAnimateCallback callBackParams,Object data) {
		_animatePlayer.setShown(true);
		_animatePlayer.setOffset(x, y);
		_animatePlayer.setAnimate(index,playType,callBackIndex,callBackParams,data);
		GameSeparateAnimate.animates.put(new Integer(_animatePlayer.getKey()),_animatePlayer);
		return _animatePlayer.getKey();
	}
	
	public static void setWaypointAnimate(GameSprite mGameSprite, int _moveAnimate, int _stopAnimate, int _chaseMoveAnimate, int _chaseStopAnimate, int _pendingStopAnimate, int _chasePendingStopAnimate) {
		mGameSprite.moveAnimateIndex = _moveAnimate;
		mGameSprite.stopAnimateIndex = _stopAnimate;
		mGameSprite.chaseMoveAnimateIndex = _chaseMoveAnimate;
		mGameSprite.chaseStopAnimateIndex = _chaseStopAnimate;
		mGameSprite.pendingStopAnimateIndex = _pendingStopAnimate;
		mGameSprite.chasePendingStopAnimateIndex = _chasePendingStopAnimate;
	}

	
	/**
	 * A non-null _image must be an ImageSet or the cast throws ClassCastException; a null image
	 * also drops _imageIndex, passing null for both.
	 */
	public static void addHeadString(GameSprite mGameSprite, String _str, int _color,Object _image,int[] _imageIndex) {
		if(_image == null){
			mGameSprite.addHeadString(_str, _color, null, null);
		} else {
			mGameSprite.addHeadString(_str, _color, (ImageSet)_image, _imageIndex);
		}
	}
	
	
	/**
	 * The old chase is cleared in every case, so without a GameView instance the sprite ends with
	 * no chase and false is returned. A negative speed becomes the sprite's own speed, and -1 goes
	 * where a target instance id would.
	 */
	public static boolean vm_sprite_start_chase_position(GameSprite mGameSprite, int _distanceAllow, int _targetX, int _targetY, int _speed, int[] _callbackPara, boolean _always) {
		boolean find = false;
        mGameSprite.chase.clearChase();
        if (GameView.inst != null) {
        	if(_speed < 0) {
        		_speed = mGameSprite.getSpeed();
        	}
            find = mGameSprite.chase.startChase(mGameSprite.getX(), mGameSprite.getY(), _targetX, _targetY, _distanceAllow, _speed, -1, _callbackPara, _always);
        }

        return find;
	}
	
	/**
	 * The target's position is read once, here. A null target is dereferenced only when
	 * GameView.inst exists.
	 */
	public static boolean startChaseSprite(GameSprite mGameSprite, int _distanceAllow, int _speed, GameSprite _targetSprite, int[] _callbackPara, boolean _always) {
        boolean find = false;
        mGameSprite.chase.clearChase();
        if (GameView.inst != null) {
        	if(_speed < 0) {
        		_speed = mGameSprite.getSpeed();
        	}
            find = mGameSprite.chase.startChase(mGameSprite.getX(), mGameSprite.getY(), _targetSprite.getX(), _targetSprite.getY(), _distanceAllow, _speed, _targetSprite.getInstanceId(), _callbackPara, _always);
        }

        return find;
	}
	
	public static void setDir(GameSprite mGameSprite, int _dir) {
		mGameSprite.setDir(_dir);
		mGameSprite.setAnimateDir(_dir);
	}
	
	/**
	 * An unknown id or an unchanged direction changes nothing. While the sprite moves, only the
	 * animate direction turns and the movement direction stays; animateChanged runs only when
	 * _setAnimate is true.
	 */
	public static void adjustAnimateDir(GameSprite mGameSprite, int _targetInstanceId, boolean _setAnimate) {
		GameSprite targetSprite = GameSpriteManager.getSprite(_targetInstanceId);
		if(targetSprite != null) {
			int newDir = MathUtil.calulateDir(mGameSprite.getX(), mGameSprite.getY(), targetSprite.getX(), targetSprite.getY(), mGameSprite.dir4);
			if (newDir != mGameSprite.getDir())
	        {
	            if (!mGameSprite.getMove())
	            {
	            	mGameSprite.setDir(newDir);
	            }
	            mGameSprite.setAnimateDir(newDir);
	            if(_setAnimate)
	            {
	            	mGameSprite.animateChanged();
	            }
	        }
		}		
	}
	
	/**
	 * Any negative value, such as DIR_NONE (-1), falls back to the sprite's current direction.
	 */
	public static void setAnimateDir(GameSprite mGameSprite, int _animateDir) {
		if(_animateDir < 0) {
			mGameSprite.setAnimateDir(mGameSprite.getDir());
		} else {			
	    	mGameSprite.setAnimateDir(_animateDir);
		}		
	}
	
	/**
	 * Only the first call records a point; while leavingPosition is non-null, later calls keep it.
	 */
	public static void setLeavingPos(GameSprite mGameSprite) {
		if(mGameSprite.leavingPosition == null) {
			mGameSprite.leavingPosition = new int[2];
			mGameSprite.leavingPosition[0] = mGameSprite.getX();
			mGameSprite.leavingPosition[1] = mGameSprite.getY();
		}
	}
			
	/**
	 * The status map serves as a set, each status stored with the same Integer as key and value,
	 * so a test is a non-null lookup and a duplicate add keeps one entry.
	 */
	public static boolean vm_sprite_test_status(GameSprite mGameSprite, int _status) {
		return mGameSprite.status.get(new Integer(_status)) != null;
	}
	
	public static void vm_sprite_add_status(GameSprite mGameSprite, int _status) {
		Integer tmp = new Integer(_status);
		mGameSprite.status.put(tmp, tmp);
	}

	public static void vm_sprite_remove_status(GameSprite mGameSprite, int _status) {
		mGameSprite.status.remove(new Integer(_status));
	}
	
	public static void vm_sprite_clear_status(GameSprite mGameSprite) {
		mGameSprite.status.clear();
	}
	
	public static void setForceWayPoint(GameSprite mGameSprite, boolean _hasReturnPoint, int _forceSpeed, int _returnX, int _returnY, int[] _wayPointList) {
		mGameSprite.chase.clearForceWayPoint();
		// Reads (x, y) pairs; length >> 1 drops an odd trailing value, so [10, 20, 30, 40, 50]
		// yields (10, 20) and (30, 40).
		for(int i = 0; i < _wayPointList.length >> 1; i ++) {
			mGameSprite.forceWayPointList.addElement(new int[]{_wayPointList[i << 1], _wayPointList[(i << 1) + 1]});
		}
		if(_hasReturnPoint) {
			mGameSprite.forceWayPointList.addElement(new int[]{_returnX, _returnY});
		}
		
		mGameSprite.forceWayPointSpeed = _forceSpeed;
		mGameSprite.forceWayPointMode = true;
	}
	
	public static void clearForceWayPoint(GameSprite mGameSprite) {
		// The position comes from the last point, which is the return point when one was appended,
		// before chase.clearForceWayPoint runs; an empty list leaves the sprite in place.
		if(mGameSprite.forceWayPointList.size() > 0) {
			int[] returnPoint = (int[])mGameSprite.forceWayPointList.lastElement();
			mGameSprite.setPosition(returnPoint[0], returnPoint[1]);
		}
		mGameSprite.chase.clearForceWayPoint();
	}
	
}
