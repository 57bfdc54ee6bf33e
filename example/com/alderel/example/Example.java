/*
 * Runs one pass over a key from the command line and prints each result. args[0] names the device,
 * args[1] is the PIN given to every call that takes one, args[2] is the request's subject DN and
 * args[3] is the message. A null signature prints the last error code in place of Base64.
 */
package com.alderel.example;

import android.app.Application;

import com.alderel.jshcaesstd.JShcaEsStd;
import com.alderel.shcaesdeviceinfo.shcaEsDeviceInfo;

import org.spongycastle.util.encoders.Base64;

/**
 * 示例：连接设备、读取设备信息、验证密码、生成SM2 PKCS#10请求、SM2签名、断开
 * 参数：设备名 密码 DN 消息
 */
public class Example {
	public static void main(String[] args) {
		JShcaEsStd sdk = JShcaEsStd.getIntence(new Application());
		System.out.println("connect: " + sdk.connect(1, args[0]));
		shcaEsDeviceInfo info = sdk.getDeviceInfo(1, args[0]);
		System.out.println("getDeviceInfo: " + (info == null ? "null"
				: "sn=" + info.sn + " isDefaultPin=" + info.isDefaultPin + " retry=" + info.retryCount + "/" + info.maxRetry));
		System.out.println("verifyUserPin: " + sdk.verifyUserPin(args[1]));
		System.out.println("genSM2PKCS10: " + sdk.genSM2PKCS10(args[2], args[1]));
		// getBytes uses the platform default charset, so the bytes signed for a non-ASCII message
		// depend on it.
		byte[] bSign = sdk.doSM2SignMessage(args[3].getBytes(), args[1]);
		System.out.println("doSM2SignMessage: " + (bSign == null ? "error " + sdk.getLastErrorCode() : Base64.toBase64String(bSign)));
		System.out.println("disconnect: " + sdk.disconnect());
	}
}
