/*
 * Offers JCE random bytes and symmetric encryption, and converts between a PKCS#7 EnvelopedData
 * and shcaP7structure fields. The static block registers a provider named AlderelJCE whose single
 * entry maps Cipher.SM4 to SpongyCastle's SM4 ECB class, so encrypt and decrypt can be called with
 * alg SM4 and that provider. Each public method catches every exception and returns null in its
 * place.
 */
package com.alderel;

import android.content.Context;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alderel.sm2utils.shcaP7structure;

import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.EncryptedContentInfo;
import org.spongycastle.asn1.cms.EnvelopedData;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.cms.KeyTransRecipientInfo;
import org.spongycastle.asn1.cms.RecipientIdentifier;
import org.spongycastle.asn1.cms.RecipientInfo;
import org.spongycastle.asn1.gm.GMObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.Certificate;

public class javasafeengine {
	/**
	 * Content-encryption algorithm that encodeEnveloper writes into every envelope, whatever the
	 * structure's symAlgoID holds.
	 */
	private static final ASN1ObjectIdentifier SM4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");
	private Context context = null;

	static {
		// Runs once when the class is initialised; Security.addProvider leaves an already
		// installed provider of the same name in place and returns -1.
		Security.addProvider(new Provider("AlderelJCE", "1.0", "Alderel SM4") {
			{
				put("Cipher.SM4", "org.spongycastle.jcajce.provider.symmetric.SM4$ECB");
			}
		});
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * 生成随机数
	 * @param len		长度
	 * @param alg		算法
	 * @param provider	提供者
	 * @return 随机数，失败返回null
	 */
	public byte[] random(int len, String alg, String provider) {
		try {
			// A negative len throws here and ends in null, as does an unknown algorithm or
			// provider name; a len of 0 gives an empty array.
			byte[] bRet = new byte[len];
			SecureRandom.getInstance(alg, provider).nextBytes(bRet);
			return bRet;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 对称加密
	 * @return 密文，失败返回null
	 */
	public byte[] encrypt(byte[] data, byte[] key, String alg, String provider) {
		return doCipher(Cipher.ENCRYPT_MODE, data, key, alg, provider);
	}

	/**
	 * 对称解密
	 * @return 明文，失败返回null
	 */
	public byte[] decrypt(byte[] data, byte[] key, String alg, String provider) {
		return doCipher(Cipher.DECRYPT_MODE, data, key, alg, provider);
	}

	/**
	 * The key spec carries alg as its algorithm name, and init gets no IV or parameters. A failed
	 * lookup, a rejected key length or bad padding on decryption all end in null.
	 */
	private byte[] doCipher(int mode, byte[] data, byte[] key, String alg, String provider) {
		try {
			Cipher cipher = Cipher.getInstance(alg, provider);
			cipher.init(mode, new SecretKeySpec(key, alg));
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 数字信封编码
	 * @param p7	数字信封组件
	 * @return PKCS#7 EnvelopedData的DER编码，失败返回null
	 */
	public byte[] encodeEnveloper(shcaP7structure p7) {
		if (p7 == null)
			return null;
		try {
			// The recipient is named by the issuer and serial number parsed from the DER bytes in
			// cert. asymAlgoID 1 selects the SM2 encryption identifier and any other value the RSA
			// one; symkeyCipher is stored unchanged as the encrypted key.
			KeyTransRecipientInfo recipient = new KeyTransRecipientInfo(
					new RecipientIdentifier(new IssuerAndSerialNumber(Certificate.getInstance(p7.cert))),
					new AlgorithmIdentifier(p7.asymAlgoID == 1 ? GMObjectIdentifiers.sm2encrypt : PKCSObjectIdentifiers.rsaEncryption),
					new DEROctetString(p7.symkeyCipher));
			EncryptedContentInfo content = new EncryptedContentInfo(CMSObjectIdentifiers.data,
					new AlgorithmIdentifier(SM4), new DEROctetString(p7.cipherText));
			// Has no originator info, exactly one recipient and no unprotected attributes.
			EnvelopedData enveloped = new EnvelopedData(null, new DERSet(new RecipientInfo(recipient)), content, (ASN1Set) null);
			return new ContentInfo(CMSObjectIdentifiers.envelopedData, enveloped).getEncoded(ASN1Encoding.DER);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 数字信封解码
	 * @param p7data	PKCS#7 EnvelopedData的DER编码
	 * @return 含对称密钥密文和数据密文的数字信封组件，失败返回null
	 */
	public shcaP7structure decodeEnveloper(byte[] p7data) {
		try {
			// Reads only the first recipient, which must be a key-transport recipient; otherwise
			// the conversion throws and null is returned.
			EnvelopedData enveloped = EnvelopedData.getInstance(ContentInfo.getInstance(p7data).getContent());
			KeyTransRecipientInfo recipient = KeyTransRecipientInfo.getInstance(
					RecipientInfo.getInstance(enveloped.getRecipientInfos().getObjectAt(0)).getInfo());
			// Only symkeyCipher and cipherText are filled; cert and the int fields keep their Java
			// defaults.
			shcaP7structure p7 = new shcaP7structure();
			p7.symkeyCipher = recipient.getEncryptedKey().getOctets();
			p7.cipherText = enveloped.getEncryptedContentInfo().getEncryptedContent().getOctets();
			return p7;
		} catch (Exception e) {
			return null;
		}
	}
}
