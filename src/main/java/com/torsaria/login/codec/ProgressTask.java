/*
 * Runs on the timer thread at each tick and posts message 112, so frame changes happen on the
 * view's handler.
 */
package com.torsaria.login.codec;

import android.os.Message;

import java.util.TimerTask;

/**
 * progress背景更换任务类
 */
class ProgressTask extends TimerTask{
	final LoadingView view;
	ProgressTask(LoadingView view)
	{
		super();
		this.view = view;
	}
	
	@Override
	public void run() {
		Message message = new Message();
		
		message.what = 112;
		view.handler.sendMessage(message);
	}
	
}
