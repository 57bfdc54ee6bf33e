/* Stand-in for the key maker's SDK (not to be had): only the listener that JShcaEsStd passes. */
package com.excelsecu.ibankdevice;

public interface IBankDevice {
	interface DeviceEventListener {
		void onDeviceEvent(int eventType, int eventCode);
	}
}
