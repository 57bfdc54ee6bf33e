/*
 * Stand-in for the key maker's EsIBankDevice: its SDK is not to be had and the key is a device, so this
 * is an in-memory software key, one per process, with only the members that JShcaEsStd calls.
 */
package com.excelsecu.slotapi;

import android.content.Context;

import com.excelsecu.ibankdevice.IBankDevice;
import com.excelsecu.ibankdevice.IBankDeviceCommon;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.gm.GMNamedCurves;
import org.spongycastle.asn1.gm.GMObjectIdentifiers;
import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.pkcs.CertificationRequestInfo;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.DigestInfo;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.encodings.PKCS1Encoding;
import org.spongycastle.crypto.engines.RSABlindedEngine;
import org.spongycastle.crypto.engines.SM2Engine;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.generators.RSAKeyPairGenerator;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECNamedDomainParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.ParametersWithID;
import org.spongycastle.crypto.params.RSAKeyGenerationParameters;
import org.spongycastle.crypto.signers.SM2Signer;
import org.spongycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.BigIntegers;

public class EsIBankDevice {
	public static final int ERR_NOT_CONNECTED = 0x0A000023;
	public static final int ERR_WRONG_PIN = 0x0A000024;
	public static final int ERR_PIN_LOCKED = 0x0A000025;
	public static final int ERR_NO_KEY = 0x0A00001B;
	public static final int ERR_NO_CERT = 0x0A00001C;
	public static final int ERR_BAD_DATA = 0x0A000010;
	public static final int EVENT_DONE = 1;
	private static final String DEFAULT_PIN = "12345678";
	private static final int MAX_RETRY = 6;
	private static final int PIN_SM2 = 5;
	private static final int ALG_SM2 = 3;
	private static final int USAGE_ENCRYPT = 4;
	private static final int SM3_WITH_SM2 = 0x80000006;
	private static final int SHA1_WITH_RSA = 0x80000002;
	private static final String[] RSA_DIGESTS = {"SHA-1", "SHA-256", "SHA-384", "SHA-512"};
	private static final byte[] SM2_ID = "1234567812345678".getBytes();
	private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters SM2_DOMAIN = new ECNamedDomainParameters(
			GMObjectIdentifiers.sm2p256v1, SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());
	private static EsIBankDevice device = null;

	private final SecureRandom random = new SecureRandom();
	private String mediaId = null;
	private boolean connected = false;
	private String[] pins;
	private int[] tries;
	private AsymmetricCipherKeyPair[] keys;
	private byte[][] certs;

	public static EsIBankDevice getInstance(Context context) {
		if (device == null)
			device = new EsIBankDevice();
		return device;
	}

	/**
	 * 连接设备，名称即介质号；名称不同即为另一把新设备
	 */
	public int connect(int type, byte[] name) {
		String sName = new String(name);
		if (!sName.equals(mediaId)) {
			mediaId = sName;
			pins = new String[] {DEFAULT_PIN, DEFAULT_PIN};
			tries = new int[2];
			keys = new AsymmetricCipherKeyPair[4];
			certs = new byte[4][];
		}
		connected = true;
		return 0;
	}

	public int disconnect() {
		int nRet = connected ? 0 : ERR_NOT_CONNECTED;
		connected = false;
		return nRet;
	}

	public int getDeviceInfo(IBankDeviceCommon.DeviceInfo info) {
		if (!connected)
			return ERR_NOT_CONNECTED;
		info.mediaId = mediaId;
		info.isDefaultPin = DEFAULT_PIN.equals(pins[1]);
		info.maxRetry = MAX_RETRY;
		info.retry = tries[1];
		return 0;
	}

	public int verifyPin(String pin, int pinType, IBankDevice.DeviceEventListener listener) {
		return report(listener, checkPin(pinType == PIN_SM2, pin));
	}

	public int changePin(String oldPin, String newPin, int pinType, IBankDevice.DeviceEventListener listener) {
		int nRet = checkPin(pinType == PIN_SM2, oldPin);
		if (nRet == 0)
			pins[pinType == PIN_SM2 ? 1 : 0] = newPin;
		return report(listener, nRet);
	}

	/**
	 * 在槽内生成新密钥对（删除原证书），输出以其签名的PKCS#10请求
	 */
	public int generateCompleteP10(String pin, String dn, boolean isSM2, int asymAlg, int usage, int algId,
			int[] keyIndex, ByteArrayOutputStream out) {
		int nRet = checkPin(isSM2, pin);
		if (nRet != 0)
			return nRet;
		try {
			AsymmetricCipherKeyPairGenerator generator = isSM2 ? new ECKeyPairGenerator() : new RSAKeyPairGenerator();
			generator.init(isSM2 ? new ECKeyGenerationParameters(SM2_DOMAIN, random)
					: new RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, asymAlg == 1 ? 1024 : 2048, 80));
			AsymmetricCipherKeyPair pair = generator.generateKeyPair();
			CertificationRequestInfo info = new CertificationRequestInfo(new X500Name(dn),
					SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pair.getPublic()), new DERSet());
			byte[] bInfo = info.getEncoded();
			byte[] bSign;
			if (isSM2) {
				BigInteger[] rs = sm2Sign(pair.getPrivate(), bInfo, false);
				bSign = new DERSequence(new ASN1Encodable[] {new ASN1Integer(rs[0]), new ASN1Integer(rs[1])}).getEncoded();
			} else
				bSign = rsaSign(pair.getPrivate(), algId, MessageDigest.getInstance(RSA_DIGESTS[algId - SHA1_WITH_RSA]).digest(bInfo));
			AlgorithmIdentifier sigAlg = isSM2 ? new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3) : rsaSignature(algId);
			out.write(new CertificationRequest(info, sigAlg, new DERBitString(bSign)).getEncoded());
			keyIndex[0] = slot(isSM2, usage);
			keys[keyIndex[0]] = pair;
			certs[keyIndex[0]] = null;
		} catch (Exception e) {
			return ERR_BAD_DATA;
		}
		return 0;
	}

	/**
	 * 签名摘要：RSA为DigestInfo的PKCS#1 v1.5签名，SM2为r||s
	 */
	public int signHashValue(String pin, int algId, byte[] hash, ByteArrayOutputStream out,
			IBankDevice.DeviceEventListener listener) {
		boolean isSM2 = algId == SM3_WITH_SM2;
		int nRet = checkKey(isSM2, 1, pin);
		try {
			if (nRet == 0)
				out.write(isSM2 ? rawSign(sm2Sign(keys[2].getPrivate(), hash, true)) : rsaSign(keys[0].getPrivate(), algId, hash));
		} catch (Exception e) {
			nRet = ERR_BAD_DATA;
		}
		return report(listener, nRet);
	}

	/**
	 * SM2签名原文（默认ID，Z值后SM3），输出r||s
	 */
	public int signMessage(String charset, String pin, int algId, byte[] message, ByteArrayOutputStream out,
			IBankDevice.DeviceEventListener listener) {
		int nRet = checkKey(true, 1, pin);
		if (nRet == 0)
			out.writeBytes(rawSign(sm2Sign(keys[2].getPrivate(), message, false)));
		return report(listener, nRet);
	}

	public int writeCertificate(byte[] cert, String pin, int asymAlg, int usage) {
		int nRet = checkPin(asymAlg == ALG_SM2, pin);
		if (nRet == 0)
			certs[slot(asymAlg == ALG_SM2, usage)] = cert;
		return nRet;
	}

	/**
	 * 读证书，family 1为RSA、2为SM2
	 */
	public int readCertificate(int usage, int family, ByteArrayOutputStream out) {
		if (!connected)
			return ERR_NOT_CONNECTED;
		byte[] cert = certs[slot(family == 2, usage)];
		if (cert == null)
			return ERR_NO_CERT;
		out.writeBytes(cert);
		return 0;
	}

	/**
	 * 导入SM2加密密钥对：blob为以SM2签名密钥加密的私钥密文C1C3C2
	 */
	public int importKeyPairSKF(String pin, int asymAlg, int usage, int flag, byte[] blob) {
		int nRet = checkKey(true, 1, pin);
		if (nRet != 0)
			return nRet;
		try {
			BigInteger d = new BigInteger(1, decrypt(true, keys[2].getPrivate(), blob));
			keys[3] = new AsymmetricCipherKeyPair(new ECPublicKeyParameters(SM2_DOMAIN.getG().multiply(d).normalize(), SM2_DOMAIN),
					new ECPrivateKeyParameters(d, SM2_DOMAIN));
		} catch (Exception e) {
			return ERR_BAD_DATA;
		}
		return 0;
	}

	public int asymDecrypt(String pin, int asymAlg, int usage, byte[] data, ByteArrayOutputStream out) {
		boolean isSM2 = asymAlg == ALG_SM2;
		int nRet = checkKey(isSM2, usage, pin);
		if (nRet != 0)
			return nRet;
		try {
			out.write(decrypt(isSM2, keys[slot(isSM2, usage)].getPrivate(), data));
		} catch (Exception e) {
			return ERR_BAD_DATA;
		}
		return 0;
	}

	public int removeKeypair(int asymAlg, int usage, int flag) {
		if (!connected)
			return ERR_NOT_CONNECTED;
		int nSlot = slot(asymAlg == ALG_SM2, usage);
		if (keys[nSlot] == null)
			return ERR_NO_KEY;
		keys[nSlot] = null;
		certs[nSlot] = null;
		return 0;
	}

	private static int slot(boolean isSM2, int usage) {
		return (isSM2 ? 2 : 0) + (usage == USAGE_ENCRYPT ? 1 : 0);
	}

	private static int report(IBankDevice.DeviceEventListener listener, int nRet) {
		listener.onDeviceEvent(EVENT_DONE, nRet);
		return nRet;
	}

	private int checkPin(boolean isSM2, String pin) {
		if (!connected)
			return ERR_NOT_CONNECTED;
		int nPin = isSM2 ? 1 : 0;
		if (tries[nPin] >= MAX_RETRY)
			return ERR_PIN_LOCKED;
		if (!pins[nPin].equals(pin)) {
			tries[nPin]++;
			return ERR_WRONG_PIN;
		}
		tries[nPin] = 0;
		return 0;
	}

	private int checkKey(boolean isSM2, int usage, String pin) {
		int nRet = checkPin(isSM2, pin);
		if (nRet == 0 && keys[slot(isSM2, usage)] == null)
			nRet = ERR_NO_KEY;
		return nRet;
	}

	private static AlgorithmIdentifier rsaSignature(int algId) {
		return new DefaultSignatureAlgorithmIdentifierFinder().find(RSA_DIGESTS[algId - SHA1_WITH_RSA].replace("-", "") + "WITHRSA");
	}

	private static byte[] rsaSign(CipherParameters key, int algId, byte[] hash) throws Exception {
		PKCS1Encoding rsa = new PKCS1Encoding(new RSABlindedEngine());
		rsa.init(true, key);
		byte[] bInfo = new DigestInfo(new DefaultDigestAlgorithmIdentifierFinder().find(rsaSignature(algId)), hash).getEncoded();
		return rsa.processBlock(bInfo, 0, bInfo.length);
	}

	private static BigInteger[] sm2Sign(CipherParameters key, final byte[] data, boolean isHash) {
		SM2Signer signer = !isHash ? new SM2Signer() : new SM2Signer() {
			@Override
			protected BigInteger calculateE(byte[] message) {
				return new BigInteger(1, data);
			}
		};
		signer.init(true, new ParametersWithID(key, SM2_ID));
		return signer.generateSignature(data);
	}

	private static byte[] rawSign(BigInteger[] rs) {
		return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, rs[0]), BigIntegers.asUnsignedByteArray(32, rs[1]));
	}

	private static byte[] decrypt(boolean isSM2, CipherParameters key, byte[] in) throws Exception {
		if (!isSM2) {
			PKCS1Encoding rsa = new PKCS1Encoding(new RSABlindedEngine());
			rsa.init(false, key);
			return rsa.processBlock(in, 0, in.length);
		}
		SM2Engine engine = new SM2Engine();
		engine.init(false, key);
		byte[] c1c2c3 = Arrays.concatenate(new byte[] {0x04}, Arrays.copyOfRange(in, 0, 64),
				Arrays.copyOfRange(in, 96, in.length), Arrays.copyOfRange(in, 64, 96));
		return engine.processBlock(c1c2c3, 0, c1c2c3.length);
	}
}
