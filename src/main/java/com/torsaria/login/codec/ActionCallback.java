/*
 * No-argument callback that the dialog views' listeners are given.
 */
package com.torsaria.login.codec;

/**
 * 事件接口
 */
public interface ActionCallback
{
	public void perform();
}
