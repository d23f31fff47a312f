/*
 * Advances the loading animation by one frame for each message 112, which ProgressTask posts from
 * its timer thread, and then redraws the view.
 */
package com.torsaria.login.codec;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 负责刷新progress视图的handler类
 */
class LoadingHandler extends Handler{
	final LoadingView view;
	
	LoadingHandler(LoadingView v) {
		super();
		this.view = v;
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what)
		{
			case 112:
				Log.e("prog", "invilidate progressView!!!!!!!!!!");
				// frameIndex modulo 4 picks the frames in turn: indexes 0, 1, 2, 3 and 4 select
				// frame1, frame2, frame3, frame4 and frame1 again.
				switch(view.frameIndex % 4)
				{
					case 0:
						view.currentFrame = view.frame1;
						view.frameIndex++;
						break;
					case 1:
						view.currentFrame = view.frame2;
						view.frameIndex++;
						break;
					case 2:
						view.currentFrame = view.frame3;
						view.frameIndex++;
						break;
					case 3:
						view.currentFrame = view.frame4;

						view.frameIndex++;
						break;
				}
				view.invalidate();
				break;
		}
		super.handleMessage(msg);
	}

}
