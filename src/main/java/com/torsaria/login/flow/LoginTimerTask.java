/*
 * Fires once on LoginTask's Timer thread, setting timeoutElapsed, which waitForTimeout polls.
 */
package com.torsaria.login.flow;

import java.util.TimerTask;

class LoginTimerTask extends TimerTask {
	final LoginTask owner;

	LoginTimerTask(LoginTask task) {
		super();
		this.owner = task;
	}

	// 计时结束后登录流程才继续
	@Override
	public void run() {
		owner.timeoutElapsed = true;
	}
}
