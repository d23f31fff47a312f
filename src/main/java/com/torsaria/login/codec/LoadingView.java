/*
 * Draws an animated indicator: one of four frame drawables centered over a square background. The
 * constructor loads the drawables by name and starts a daemon Timer whose ProgressTask posts a
 * message every 300 ms to LoadingHandler, which advances frameIndex, swaps currentFrame and
 * invalidates the view. showSuccess and showError only swap the background drawable, and the
 * change appears at the next draw. stopTimer ends the ticks, and startTimer builds a new timer and
 * task when needed.
 */
package com.torsaria.login.codec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.util.Timer;

/**
 * 加载视图类
 */
public class LoadingView extends View{


	/**
	 * Counts ticks; LoadingHandler takes it modulo 4 to pick the frame, and startTimer resets it
	 * to 0.
	 */
	int frameIndex = 0;
	
	/**
	 * currentFrame is frame1 until LoadingHandler handles the first tick.
	 */
	Drawable frame1,frame2,frame3,frame4,currentFrame = null;
	private Drawable smallBg;
	Drawable currentBg = null;
	private int frameWidth;  //顺风耳宽度
	private int bgWidth;//背景宽度
	/**
	 * Reused by every onDraw instead of allocating new rectangles each frame.
	 */
	private Rect frameRect = new Rect();
	private Rect bgRect = new Rect();
	private Timer timer;
	private ProgressTask timerTask;
	/**
	 * Created with the view, so its messages are handled on the thread that constructed the view.
	 */
	final Handler handler = new LoadingHandler(this);
	private Context context;
	
	public LoadingView(Context context) {
		super(context);
		this.context = context;
	
		loadResources();
	}
	
	
	private void loadResources()
	{
		//顺风耳图片
		frame1 = context.getResources().getDrawable(context.getResources().getIdentifier("b1", "drawable", context.getPackageName()));
		frame2 = context.getResources().getDrawable(context.getResources().getIdentifier("b2", "drawable", context.getPackageName()));
		frame3 = context.getResources().getDrawable(context.getResources().getIdentifier("b3", "drawable", context.getPackageName()));
		frame4 = context.getResources().getDrawable(context.getResources().getIdentifier("b4", "drawable", context.getPackageName()));
		currentFrame = frame1;
		
		//背景图片
		smallBg = context.getResources().getDrawable(context.getResources().getIdentifier("wplogin_window_small_bg", "drawable", context.getPackageName()));
		
		// Intrinsic widths set both sides of the square rectangles drawn in onDraw; a drawable
		// with no intrinsic size reports -1.
		frameWidth = frame1.getIntrinsicWidth();
		bgWidth = smallBg.getIntrinsicWidth();
		
		Log.e("prog", frameWidth+"-----"+bgWidth);
		
		//启动timer动画定时器
		startTimer();
		
	}
	
	/**
	 * 显示成功状态
	 */
	public void showSuccess()
	{
		// The new background shows at the next draw, since nothing here calls invalidate.
		smallBg = context.getResources().getDrawable(context.getResources().getIdentifier("wplogin_window_small_success_bg", "drawable", context.getPackageName()));
	}
	
	/**
	 * 显示错误状态
	 */
	public void showError()
	{
		smallBg = context.getResources().getDrawable(context.getResources().getIdentifier("wplogin_window_small_error_bg", "drawable", context.getPackageName()));
	}
	
	
	public int getFrameWidth()
	{
		// Lazily loads the first frame when the width is still 0.
		if(frameWidth == 0)
		{
			if(frame1 == null)
			{
				frame1 = context.getResources().getDrawable(context.getResources().getIdentifier("b1", "drawable", context.getPackageName()));
			}
			frameWidth = frame1.getIntrinsicWidth();
		}
		return frameWidth;
	}
	
	//定时器任务开始
	public void startTimer()
	{
		if(timer == null)
		{
			// A daemon timer, so it does not keep the process alive.
			timer = new Timer(true);
		}

		// A task that is still scheduled is reused, and Timer rejects scheduling the same
		// TimerTask twice, so calling this while running throws IllegalStateException; call
		// stopTimer first, since the constructor has already started it.
		if(timerTask == null)
		{
			timerTask = new ProgressTask(this);
		}
		
		// Restarts the cycle at frame1.
		if(frameIndex != 0)
		{
			frameIndex = 0;
		}
		
		//每0.3s刷新一次
		timer.schedule(timerTask, 0 ,300);
	}
	
	public void stopTimer()
	{
		if(timer != null)
		{
			timer.cancel();
			// A cancelled timer and its task cannot be scheduled again: startTimer makes new ones.
			timer = null;
			timerTask = null;
			Log.e("prog", "stop timer!!!!!!!!!!!!!");
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		//计算顺风耳框的大小
		frameRect.set(0, 0, frameWidth, frameWidth);
		// Centers the frame square in the view: a 200-pixel-wide view with a 60-pixel frame gives
		// a left offset of 70, and the height is handled the same way.
		frameRect.offset((this.getWidth() - frameWidth)/2, (this.getHeight() -frameWidth)/2);
		//顺风耳背景的矩形
		bgRect.set(0, 0, bgWidth, bgWidth);
		bgRect.offset((this.getWidth() - bgWidth)/2, (this.getHeight() - bgWidth)/2);
		// The background is read at each draw, so a smallBg swapped by showSuccess or showError
		// appears here.
		currentBg = smallBg;
		
		currentFrame.setBounds(frameRect);
		currentBg.setBounds(bgRect);
		
		// The background is drawn first, so the frame is painted on top of it.
		currentBg.draw(canvas);
		currentFrame.draw(canvas);
		
		
	}

	
}
