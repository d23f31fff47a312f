package com.tordetix.core.script;

/**
 * A script load waiting for its ETF: the vm key handed out for it and when the request began.
 */
public class LoadingGTLParam
{
	public int key;

	public long loadingStartTime;

	public LoadingGTLParam(int key, long loadingStartTime)
	{
		this.key = key;
		this.loadingStartTime = loadingStartTime;
	}
}
