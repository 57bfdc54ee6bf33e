/*
 * Drives JShcaEsStd under Robolectric through connection, device info, PIN checks and changes,
 * PKCS#10 generation, signing, certificate storage, envelopes and key removal. Each test opens a
 * key under its own name and expects the default PIN with no failed tries. Signatures and requests
 * are checked independently with JCA or SpongyCastle against certificates from a lazily made RSA
 * issuer.
 */
package com.alderel.jshcaesstd;

import static org.junit.Assert.*;

import com.alderel.shcaesdeviceinfo.shcaEsDeviceInfo;
import com.alderel.sm2utils.shcaP7structure;
import com.excelsecu.security.EsUtils;
import com.excelsecu.slotapi.EsIBankDevice;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.gm.GMNamedCurves;
import org.spongycastle.asn1.gm.GMObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.encodings.PKCS1Encoding;
import org.spongycastle.crypto.engines.RSABlindedEngine;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ParametersWithID;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.signers.SM2Signer;
import org.spongycastle.crypto.util.PublicKeyFactory;
import org.spongycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.spongycastle.util.BigIntegers;
import org.spongycastle.util.encoders.Base64;

@RunWith(RobolectricTestRunner.class)
public class JShcaEsStdTest {
	/**
	 * Default user PIN of a freshly opened key, as job1 checks through isDefaultPin.
	 */
	private static final String PIN = "12345678";
	private static final String DN = "CN=Tester,O=Alderel,C=CN";
	private static final byte[] DATA = "数字信封 envelope".getBytes(StandardCharsets.UTF_8);
	/**
	 * Created on the first issue call and reused for every later certificate, including job10's
	 * certificate over its own public key.
	 */
	private static KeyPair issuer = null;
	private JShcaEsStd sdk;

	private void open(String name) {
		sdk = JShcaEsStd.getIntence(RuntimeEnvironment.getApplication());
		// Every test reaches this call first, directly or through saveDoubleCert, before it
		// touches sdk.
		assertEquals(0, sdk.connect(1, name));
	}

	private static PKCS10CertificationRequest p10(String b64) throws Exception {
		// The SDK returns requests as Base64 text; each request is decoded and its subject must
		// equal DN.
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.decode(b64));
		assertEquals(new X500Name(DN), req.getSubject());
		return req;
	}

	/** 测试用RSA签发者为公钥签发证书 */
	private static String issue(SubjectPublicKeyInfo key) throws Exception {
		if (issuer == null)
			issuer = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The serial is taken from System.nanoTime. Validity runs from now for 86,400,000 ms,
		// which is 24 hours.
		return Base64.toBase64String(new X509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(System.nanoTime()),
				new Date(), new Date(System.currentTimeMillis() + 86400000L), new X500Name(DN), key)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())).getEncoded());
	}

	private static boolean rsaVerify(PKCS10CertificationRequest req, String alg, byte[] sig) throws Exception {
		Signature verifier = Signature.getInstance(alg);
		verifier.initVerify(new JcaPKCS10CertificationRequest(req).getPublicKey());
		verifier.update(DATA);
		return verifier.verify(sig);
	}

	private static boolean sm2Verify(PKCS10CertificationRequest req, final byte[] data, byte[] der, boolean isHash) throws Exception {
		// For a hash, the override ignores what SM2Signer passes in and returns the captured bytes
		// as e. The signature is then checked against the given hash directly, not against SM3
		// over Z and the message.
		SM2Signer signer = !isHash ? new SM2Signer() : new SM2Signer() {
			@Override
			protected BigInteger calculateE(byte[] message) {
				return new BigInteger(1, data);
			}
		};
		// The user ID 1234567812345678 must match the one used when signing, or verification
		// fails.
		signer.init(false, new ParametersWithID(PublicKeyFactory.createKey(req.getSubjectPublicKeyInfo()), "1234567812345678".getBytes()));
		// der must be a DER SEQUENCE of r and s, so the SDK's signatures are expected in that
		// form.
		ASN1Sequence rs = ASN1Sequence.getInstance(der);
		return signer.verifySignature(data, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue(), ASN1Integer.getInstance(rs.getObjectAt(1)).getValue());
	}

	/** 签名证书、加密证书和以签名证书加密的加密私钥，如CA所发 */
	private String[] saveDoubleCert(String name) throws Exception {
		open(name);
		// The signing certificate covers the key's own SM2 request key, while the encryption pair
		// is generated here in software.
		String signCert = issue(p10(sdk.genSM2PKCS10(DN, PIN)).getSubjectPublicKeyInfo());
		X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(new ECDomainParameters(sm2.getCurve(), sm2.getG(), sm2.getN()), new SecureRandom()));
		AsymmetricCipherKeyPair pair = generator.generateKeyPair();
		String encCert = issue(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pair.getPublic()));
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		// d is padded to exactly 32 bytes before encryption; a non-zero return fails the test.
		assertEquals(0, EsUtils.asymEncrypt(Base64.decode(signCert),
				BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD()), blob));
		assertEquals(0, sdk.saveSM2DoubleCert(PIN, signCert, encCert, Base64.toBase64String(blob.toByteArray())));
		return new String[] {signCert, encCert};
	}

	/** 对端以RSA公钥封装的数字信封 */
	private byte[] rsaEnvelope(SubjectPublicKeyInfo key, String cert) throws Exception {
		// Uses a fresh 16-byte key on each call. It is encrypted with PKCS#1 v1.5 to the given RSA
		// key and used for SM4 through the AlderelJCE provider; asymAlgoID stays 0.
		byte[] symKey = new byte[16];
		new SecureRandom().nextBytes(symKey);
		PKCS1Encoding rsa = new PKCS1Encoding(new RSABlindedEngine());
		rsa.init(true, PublicKeyFactory.createKey(key));
		shcaP7structure p7 = new shcaP7structure();
		p7.cert = Base64.decode(cert);
		p7.symkeyCipher = rsa.processBlock(symKey, 0, symKey.length);
		p7.cipherText = sdk.encrypt(DATA, symKey, "SM4", "AlderelJCE");
		return sdk.encodeEnveloper(p7);
	}

	@Test
	public void job1_connectReadInfoDisconnect() {
		open("SN-1");
		// Looks up with a lower-case serial yet expects the connected key's info, so the lookup is
		// expected to ignore case.
		shcaEsDeviceInfo info = sdk.getDeviceInfo(1, "sn-1");
		assertEquals("SN-1", info.sn);
		assertTrue(info.isDefaultPin);
		assertEquals(6, info.maxRetry);
		assertEquals(0, sdk.disconnect());
	}

	@Test
	public void job2_verifyUserPins() {
		open("SN-2");
		assertEquals(0, sdk.verifyUserPin(PIN));
		assertEquals(0, sdk.verifyUserPinInRSA(PIN));
		assertEquals(0, sdk.verifyUserPinInSM2(PIN));
	}

	@Test
	public void job3_changePins() {
		open("SN-3");
		// One changePin call must change both the SM2 and the RSA PIN, as the next two
		// verifications check. Both PINs are then set back one at a time.
		assertEquals(0, sdk.changePin(PIN, "87654321"));
		assertEquals(0, sdk.verifyUserPinInSM2("87654321"));
		assertEquals(0, sdk.verifyUserPinInRSA("87654321"));
		assertFalse(sdk.getDeviceInfo(1, "SN-3").isDefaultPin);
		assertEquals(0, sdk.changeUserPinInSM2("87654321", PIN));
		assertEquals(0, sdk.changeUserPinInRSA("87654321", PIN));
		assertEquals(0, sdk.verifyUserPinInRSA(PIN));
		assertEquals(0, sdk.verifyUserPinInSM2(PIN));
	}

	@Test
	public void job4_genRSAPKCS10ForEachModuleLength() throws Exception {
		open("SN-4");
		// Pairs of requested and expected modulus bits; a request for 4096 is expected to come
		// back as a 2048-bit key.
		int[][] lengths = {{1024, 1024}, {2048, 2048}, {4096, 2048}};
		for (int[] len : lengths) {
			PKCS10CertificationRequest req = p10(sdk.genRSAPKCS10(DN, PIN, len[0]));
			assertEquals(len[1], ((RSAKeyParameters) PublicKeyFactory.createKey(req.getSubjectPublicKeyInfo())).getModulus().bitLength());
			assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo())));
		}
	}

	@Test
	public void job5_genSM2PKCS10() throws Exception {
		open("SN-5");
		PKCS10CertificationRequest req = p10(sdk.genSM2PKCS10(DN, PIN));
		assertEquals(GMObjectIdentifiers.sm2p256v1, req.getSubjectPublicKeyInfo().getAlgorithm().getParameters());
		// The signed message is the DER CertificationRequestInfo, checked with Z and SM3 because
		// isHash is false.
		assertTrue(sm2Verify(req, req.toASN1Structure().getCertificationRequestInfo().getEncoded(), req.getSignature(), false));
	}

	@Test
	public void job6_doRSASignatureMapsAlgoid() throws Exception {
		open("SN-6");
		PKCS10CertificationRequest req = p10(sdk.genRSAPKCS10(DN, PIN, 1024));
		// Without an algoid, the signature is expected to verify as SHA1withRSA over the SHA-1
		// digest.
		assertTrue(rsaVerify(req, "SHA1withRSA", sdk.doRSASignature(MessageDigest.getInstance("SHA-1").digest(DATA), PIN)));
		String[] digests = {"SHA-1", "SHA-256", "SHA-384", "SHA-512", "SHA-1"};
		for (int algoid = 3; algoid <= 7; algoid++) {
			// algoid 3 to 7 map to SHA-1, SHA-256, SHA-384, SHA-512 and SHA-1 again. For example,
			// algoid 5 takes digests[2], SHA-384, and is verified as SHA384withRSA.
			String digest = digests[algoid - 3];
			byte[] sig = sdk.doRSASignature(MessageDigest.getInstance(digest).digest(DATA), PIN, algoid);
			assertTrue(rsaVerify(req, digest.replace("-", "") + "withRSA", sig));
		}
	}

	@Test
	public void job7_doSM2SignMessageAndHash() throws Exception {
		open("SN-7");
		PKCS10CertificationRequest req = p10(sdk.genSM2PKCS10(DN, PIN));
		// The message signature is checked with Z and SM3; the hash signature is checked with the
		// SHA-256 value used as e directly.
		assertTrue(sm2Verify(req, DATA, sdk.doSM2SignMessage(DATA, PIN), false));
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
		assertTrue(sm2Verify(req, hash, sdk.doSM2Signature(hash, PIN), true));
	}

	@Test
	public void job8_saveAndReadRSASignatureCert() throws Exception {
		open("SN-8");
		String cert = issue(p10(sdk.genRSAPKCS10(DN, PIN, 1024)).getSubjectPublicKeyInfo());
		assertEquals(0, sdk.saveRSASignatureCert(PIN, cert));
		assertEquals(cert, sdk.readRSASignatureCert());
	}

	@Test
	public void job9_saveSM2DoubleCertAndReadBoth() throws Exception {
		String[] certs = saveDoubleCert("SN-9");
		assertEquals(certs[0], sdk.readSM2SignatureCert());
		assertEquals(certs[1], sdk.readSM2EncryptCert());
	}

	@Test
	public void job10_SM2EnveloperOpensOnTheKey() throws Exception {
		String encCert = saveDoubleCert("SN-10")[1];
		// Envelopes DATA to the saved SM2 encryption certificate. The result must be a ContentInfo
		// of type envelopedData that opens with PIN back to DATA.
		byte[] p7 = sdk.doEncSM2Enveloper(DATA, encCert);
		assertEquals(CMSObjectIdentifiers.envelopedData, ContentInfo.getInstance(p7).getContentType());
		assertArrayEquals(DATA, sdk.doDecSM2Enveloper(PIN, p7));
		// A certificate for the issuer's RSA key is expected to be refused, giving null and a
		// non-zero last error code.
		assertNull(sdk.doEncSM2Enveloper(DATA, issue(SubjectPublicKeyInfo.getInstance(issuer.getPublic().getEncoded()))));
		assertNotEquals(0, sdk.getLastErrorCode());
	}

	@Test
	public void job11_decRSAEnvelopersWithEncryptAndSignKeys() throws Exception {
		open("SN-11");
		SubjectPublicKeyInfo signKey = p10(sdk.genRSAPKCS10(DN, PIN, 1024)).getSubjectPublicKeyInfo();
		// The device object is used directly to make an RSA encryption key pair and write its
		// certificate, with the same algorithm and usage arguments in both calls.
		EsIBankDevice device = EsIBankDevice.getInstance(RuntimeEnvironment.getApplication());
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		assertEquals(0, device.generateCompleteP10(PIN, DN, false, 2, 4, 0x80000002, new int[1], bout));
		SubjectPublicKeyInfo encKey = new PKCS10CertificationRequest(bout.toByteArray()).getSubjectPublicKeyInfo();
		String encCert = issue(encKey);
		assertEquals(0, device.writeCertificate(Base64.decode(encCert), PIN, 2, 4));
		assertEquals(encCert, sdk.readRSAEncryptCert());
		// An envelope to the encryption key opens with doDecRSAEnveloper; one to the genRSAPKCS10
		// signing key opens with doDecRSAEnveloperEx.
		assertArrayEquals(DATA, sdk.doDecRSAEnveloper(PIN, rsaEnvelope(encKey, encCert)));
		assertArrayEquals(DATA, sdk.doDecRSAEnveloperEx(PIN, rsaEnvelope(signKey, issue(signKey))));
	}

	@Test
	public void job12_detroyKeyPairs() throws Exception {
		saveDoubleCert("SN-12");
		// Makes an RSA signing key so that detroyRSASignCert has one to remove.
		assertNotNull(sdk.genRSAPKCS10(DN, PIN, 1024));
		assertEquals(0, sdk.detroySM2SignCert(PIN));
		assertEquals(0, sdk.detroySM2EncryptCert(PIN));
		assertEquals(0, sdk.detroyRSASignCert(PIN, 1024));
		assertNull(sdk.readSM2SignatureCert());
		assertNull(sdk.readSM2EncryptCert());
		assertNull(sdk.doSM2SignMessage(DATA, PIN));
		assertNull(sdk.doRSASignature(new byte[20], PIN));
		assertNotEquals(0, sdk.detroySM2SignCert(PIN));
	}

	@Test
	public void job13_getLastErrorCode() {
		open("SN-13");
		// The last error code must follow the most recent call: first the wrong PIN's code, then 0
		// after a success.
		int nRet = sdk.verifyUserPin("00000000");
		assertNotEquals(0, nRet);
		assertEquals(nRet, sdk.getLastErrorCode());
		assertEquals(0, sdk.verifyUserPin(PIN));
		assertEquals(0, sdk.getLastErrorCode());
	}

	@Test
	public void wrongPinUsesATryAndLocksOnlyItsFamily() {
		open("SN-R1");
		assertEquals(EsIBankDevice.ERR_WRONG_PIN, sdk.verifyUserPinInSM2("bad"));
		// One wrong SM2 try gives retryCount 1, and a correct PIN resets it to 0.
		assertEquals(1, sdk.getDeviceInfo(1, "SN-R1").retryCount);
		assertEquals(0, sdk.verifyUserPinInSM2(PIN));
		assertEquals(0, sdk.getDeviceInfo(1, "SN-R1").retryCount);
		// Six wrong tries reach job1's maxRetry of 6. After that even the right SM2 PIN is refused
		// as locked and SM2 requests fail, while the RSA PIN still verifies.
		for (int i = 0; i < 6; i++)
			assertEquals(EsIBankDevice.ERR_WRONG_PIN, sdk.verifyUserPinInSM2("bad"));
		assertEquals(EsIBankDevice.ERR_PIN_LOCKED, sdk.verifyUserPinInSM2(PIN));
		assertNull(sdk.genSM2PKCS10(DN, PIN));
		assertEquals(0, sdk.verifyUserPinInRSA(PIN));
	}

	@Test
	public void changePinChangesTheSM2PinFirst() {
		open("SN-R2");
		// With the RSA PIN already changed, changePin is expected to report a wrong PIN. It should
		// still leave the SM2 PIN changed and the RSA PIN as it was.
		assertEquals(0, sdk.changeUserPinInRSA(PIN, "11112222"));
		assertEquals(EsIBankDevice.ERR_WRONG_PIN, sdk.changePin(PIN, "87654321"));
		assertEquals(0, sdk.verifyUserPinInSM2("87654321"));
		assertEquals(0, sdk.verifyUserPinInRSA("11112222"));
	}

	@Test
	public void saveSM2DoubleCertWithoutEncryptPartsSavesTheSignCert() throws Exception {
		open("SN-R3");
		String signCert = issue(p10(sdk.genSM2PKCS10(DN, PIN)).getSubjectPublicKeyInfo());
		// A null encryption certificate and blob still store the signing certificate, and no
		// encryption certificate can then be read.
		assertEquals(0, sdk.saveSM2DoubleCert(PIN, signCert, null, null));
		assertEquals(signCert, sdk.readSM2SignatureCert());
		assertNull(sdk.readSM2EncryptCert());
	}

	@Test
	public void otherSerialAndDisconnectedKeyGiveNothing() {
		open("SN-R4");
		// An unknown serial gives null info without setting an error code.
		assertNull(sdk.getDeviceInfo(1, "SN-OTHER"));
		assertEquals(0, sdk.getLastErrorCode());
		assertEquals(0, sdk.disconnect());
		// After disconnect, each call is expected to fail, leaving ERR_NOT_CONNECTED as the last
		// error code.
		assertEquals(EsIBankDevice.ERR_NOT_CONNECTED, sdk.verifyUserPin(PIN));
		assertNull(sdk.getDeviceInfo(1, "SN-R4"));
		assertNull(sdk.genSM2PKCS10(DN, PIN));
		assertNull(sdk.readRSASignatureCert());
		assertEquals(EsIBankDevice.ERR_NOT_CONNECTED, sdk.getLastErrorCode());
	}
}
