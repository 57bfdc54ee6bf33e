/*
 * Plain public-field holder for the device details that getDeviceInfo returns.
 */
package com.alderel.shcaesdeviceinfo;

/**
 * 设备信息
 */
public class shcaEsDeviceInfo {
	public boolean isDefaultPin;
	public String sn;
	public int maxRetry;
	public int retryCount;
}
