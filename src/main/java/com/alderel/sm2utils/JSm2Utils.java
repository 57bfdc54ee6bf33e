/*
 * Converts SM2 values between raw byte layouts and DER SEQUENCEs. A signature r||s becomes
 * SEQUENCE{r, s}, and a ciphertext 04||x||y||C3||C2 converts both ways with SEQUENCE{x, y, C3,
 * C2}, using 32-byte coordinates and C3. Each method returns null on any exception, including null
 * input.
 */
package com.alderel.sm2utils;

import java.math.BigInteger;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.BigIntegers;

public class JSm2Utils {
	/**
	 * SM2签名值r||s转为ASN.1编码
	 * @param sign	r||s
	 * @return DER编码的SEQUENCE{r, s}，失败返回null
	 */
	public static byte[] toAsn1EncodeWithSM2Sign(byte[] sign) {
		try {
			// Splits at half the length and reads both halves as unsigned. For example, 64 bytes
			// give a 32-byte r and a 32-byte s; an odd length puts the extra byte in s.
			int nLen = sign.length / 2;
			return new DERSequence(new ASN1Encodable[] {
					new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(sign, 0, nLen))),
					new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(sign, nLen, sign.length)))}).getEncoded();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * SM2密文04||x||y||C3||C2转为ASN.1编码
	 * @param cipher	前置0x04的密文
	 * @return DER编码的SEQUENCE{x, y, C3, C2}，失败返回null
	 */
	public static byte[] toAsn1EncodeWithSM2Cipher(byte[] cipher) {
		try {
			// Uses fixed offsets: byte 0 is skipped without checking, x is bytes 1–32, y is 33–64,
			// C3 is 65–96 and C2 is the rest.
			return new DERSequence(new ASN1Encodable[] {
					new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(cipher, 1, 33))),
					new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(cipher, 33, 65))),
					new DEROctetString(Arrays.copyOfRange(cipher, 65, 97)),
					new DEROctetString(Arrays.copyOfRange(cipher, 97, cipher.length))}).getEncoded();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * ASN.1编码的SM2密文转为04||x||y||C3||C2
	 * @param der	DER编码的SEQUENCE{x, y, C3, C2}
	 * @return 前置0x04的密文，失败返回null
	 */
	public static byte[] toAsn1DecodeWithSM2Cipher(byte[] der) {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(der);
			// Each coordinate is left-padded to 32 bytes, and a longer value throws, giving null.
			// C3 and C2 are copied at whatever length they have.
			return Arrays.concatenate(new byte[][] {new byte[] {0x04},
					BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue()),
					BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()),
					ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets(),
					ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets()});
		} catch (Exception e) {
			return null;
		}
	}
}
