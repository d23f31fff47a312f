/*
 * Holds the state of one script load that is waiting for its ETF data.
 */
package com.tordetix.core.script;

/**
 * A script load waiting for its ETF: the vm key handed out for it, the VM type asked for and when
 * the request began.
 */
public class LoadingGTLParam
{
	public int key;

	public long loadingStartTime;

	public byte vmType;

	public LoadingGTLParam(int key, long loadingStartTime, byte vmType)
	{
		this.key = key;
		this.vmType = vmType;
		this.loadingStartTime = loadingStartTime;
	}
}
