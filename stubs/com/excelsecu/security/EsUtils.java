/* Stand-in for the key maker's EsUtils (its SDK is not to be had): SM2 encryption to the key of a certificate. */
package com.excelsecu.security;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.crypto.engines.SM2Engine;
import org.spongycastle.crypto.params.ParametersWithRandom;
import org.spongycastle.crypto.util.PublicKeyFactory;

public class EsUtils {
	public static final int ERR_BAD_CERT = 0x0A00002B;

	/**
	 * SM2加密到X.509证书的公钥，输出C1(x||y)||C3||C2
	 * @return 0成功，证书不可用时返回ERR_BAD_CERT
	 */
	public static int asymEncrypt(byte[] cert, byte[] data, ByteArrayOutputStream out) {
		try {
			SM2Engine engine = new SM2Engine();
			engine.init(true, new ParametersWithRandom(
					PublicKeyFactory.createKey(Certificate.getInstance(cert).getSubjectPublicKeyInfo()), new SecureRandom()));
			byte[] c1c2c3 = engine.processBlock(data, 0, data.length);
			out.write(c1c2c3, 1, 64);
			out.write(c1c2c3, c1c2c3.length - 32, 32);
			out.write(c1c2c3, 65, c1c2c3.length - 97);
			return 0;
		} catch (Exception e) {
			return ERR_BAD_CERT;
		}
	}
}
