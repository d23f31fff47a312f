/*
 * Integer codes for unit states; the values are not contiguous, so compare against these constants
 * rather than a range. Codes 26 to 30 are marked as effect-only, not character states.
 */
package shaft.util;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// 新的状态
public class UnitStates {
	public static final int STATE_FLYING                  		= 14;	// Flying
	public static final int STATE_TRANSFORM                   	= 15;	// Tranform
	public static final int STATE_CHAOS                 		= 26;	// Chaos : 非角色状态,但是特效需要
	public static final int STATE_DUMB                    		= 27;	// Dumb : 非角色状态,但是特效需要
	public static final int STATE_FAINT                   		= 28;	// Faint : 非角色状态,但是特效需要
	public static final int STATE_FROZEN               		    = 29;	// Frozen : 非角色状态,但是特效需要
	public static final int STATE_SLEEP               		    = 30;	// Sleep : 非角色状态,但是特效需要
}
