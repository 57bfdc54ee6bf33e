/*
 * Mutable fields exchanged with javasafeengine's envelope encoding and decoding.
 */
package com.alderel.sm2utils;

/**
 * 数字信封组件
 */
public class shcaP7structure {
	public byte[] cert;
	public int asymAlgoID;
	public byte[] symkeyCipher;
	public int symAlgoID;
	public byte[] cipherText;
	public int retcode;
}
