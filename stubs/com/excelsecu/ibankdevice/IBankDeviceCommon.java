/* Stand-in for the key maker's SDK (not to be had): only the device information that JShcaEsStd reads. */
package com.excelsecu.ibankdevice;

public class IBankDeviceCommon {
	public static class DeviceInfo {
		public boolean isDefaultPin;
		public String mediaId;
		public int maxRetry;
		public int retry;
	}
}
