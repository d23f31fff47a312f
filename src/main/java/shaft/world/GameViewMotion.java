/*
 * Moves the camera along a list of points, interpolating between neighbours over per-segment
 * times, and on reaching the last point clears GameViewEx.motion and runs a script callback.
 */
package shaft.world;

import com.tordetix.core.script.VM;

public class GameViewMotion 
{
	private int index;
	private int[] x;
	private int[] y;
	private int[] time;
	private int callBackId;
	public VM vm;
	private long lastTime;
	public int viewX;
	public int viewY;
	public GameViewMotion(int[] x, int[] y, int[] time,int callBackId,VM vm)
	{
		this.x=x;
		this.y=y;
		this.time=time;
		this.callBackId=callBackId;
		this.vm=vm;
		lastTime=System.currentTimeMillis();
		viewX=x[0];
		viewY=y[0];
	}
	public void calculate()
	{
		int disTime=(int)(System.currentTimeMillis()-lastTime);
		if(disTime>=time[index])
		{
			if(index==time.length-1)
			{
				if(vm!=null)
				{
					end();
				}
			}
			else
			{
				index++;
				viewX=x[index];
				viewY=y[index];
				lastTime=System.currentTimeMillis();
			}
		}
		else
		{
			// time[index] is the time from point index to the next: from x 0 to 200 over 1000 ms,
			// 250 ms in gives viewX 50.
			viewX=x[index]+(x[index+1]-x[index])*disTime/time[index];
			viewY=y[index]+(y[index+1]-y[index])*disTime/time[index];
		}
	}
	public void end()
	{
		// Clearing the static field stops draw and updateYOrder from using this motion.
		GameViewEx.motion=null;
		if(vm!=null&&callBackId>0)
		{
			vm.callback(callBackId, null);
		}
	}
}
