/*
 * Wraps a single EsIBankDevice handle, created once per process through getIntence, so that
 * callers can connect to a device, check and change PINs, generate PKCS#10 requests, sign, store
 * and read certificates, and open digital envelopes. Nearly every public method forwards to one
 * device call or a short chain of them, stores the returned code in the shared static
 * gLastErrorCode, and returns either that code or a result that is null whenever the code is
 * nonzero. Certificates and P10 requests leave as Base64 text, and SM2 signatures are re-encoded
 * through JSm2Utils. Envelope methods pair a device-side asymmetric operation on a symmetric key
 * with the SM4 encrypt or decrypt and the envelope encode or decode helpers inherited from
 * javasafeengine.
 */
package com.alderel.jshcaesstd;

import android.annotation.SuppressLint;
import android.content.Context;

import com.excelsecu.ibankdevice.IBankDevice;
import com.excelsecu.ibankdevice.IBankDeviceCommon;
import com.excelsecu.security.EsUtils;
import com.excelsecu.slotapi.EsIBankDevice;
import com.alderel.javasafeengine;
import com.alderel.shcaesdeviceinfo.shcaEsDeviceInfo;
import com.alderel.sm2utils.JSm2Utils;
import com.alderel.sm2utils.shcaP7structure;

import java.io.ByteArrayOutputStream;

import org.spongycastle.util.encoders.Base64;

public class JShcaEsStd  extends javasafeengine {
	/**
	 * Singleton returned by getIntence; it stays null until the first call.
	 */
	private static JShcaEsStd   sdk = null;
	/**
	 * Static handle assigned by the private constructor, which runs only through getIntence, so
	 * every instance method works on this one device object.
	 */
	private static EsIBankDevice esDevice = null;
	/**
	 * Return code of the most recent wrapped device call, shared by all callers of the singleton
	 * and read back through getLastErrorCode.
	 */
	private static int gLastErrorCode = 0;

	/**
	 * The first call builds the instance and hands it the context; every later call returns that
	 * same object and ignores the context it is given.
	 */
	public static JShcaEsStd getIntence(Context context)
	  {
		if (sdk == null){
			sdk =new JShcaEsStd(context);
			sdk.setContext(context);
			return sdk;
		}

		return sdk;
	  }
	private JShcaEsStd(Context con){
		esDevice = EsIBankDevice.getInstance(con);
	}
	/**
	 * 连接设备
	 * @param type 连接的方式，见@EsIBankDevice
	 * @param sn 连接设备的name或device，code
	 * @return 错误代码
	 */
	public int connect(int type, String sn) {
		// The name or code is turned into bytes with the platform default charset before it goes
		// to the device.
		int nRet = esDevice.connect(type,sn.getBytes());
		gLastErrorCode = nRet;
		return nRet;
	}

	/**
	 *  断开USB设备
	 * @return
	 */
	public int disconnect() {
		int nRet = esDevice.disconnect();
		gLastErrorCode = nRet;
		return nRet;
	}

	/**
	 * 获取设备信息
	 * @param type 连接的方式，见@EsIBankDevice
	 * @param sn 设备序列号，与设备介质号不一致时返回null
	 * @return
	 */
	public shcaEsDeviceInfo getDeviceInfo(int type, String sn){
        IBankDeviceCommon.DeviceInfo deviceInfo = new IBankDeviceCommon.DeviceInfo();
        int nRet = esDevice.getDeviceInfo(deviceInfo);
		gLastErrorCode = nRet;
		// Null covers two cases: a device error, or a media id that differs from sn when compared
		// case-insensitively (so "ab12" matches "AB12"). On a mismatch gLastErrorCode stays 0,
		// which lets a caller tell the two cases apart.
		if (nRet != 0 || !sn.equalsIgnoreCase(deviceInfo.mediaId))
        	return null;
		// Only the default-PIN flag, media id, maximum retry count and retry count are copied into
		// the returned object.
		shcaEsDeviceInfo devInfo = new shcaEsDeviceInfo();
		devInfo.isDefaultPin  = deviceInfo.isDefaultPin; //是不是默认密码
		devInfo.sn            = deviceInfo.mediaId; 	//序列号
		devInfo.maxRetry      = deviceInfo.maxRetry;    //最大的PIN尝试次数
		devInfo.retryCount    = deviceInfo.retry;       //PIN已尝试的次数
		return devInfo;
	}

	/**
	 * 生成RSAPKCS10请求
	 * @param dn     基于LDAP UTF8编码规则 的DN格式
	 * @param pin	 密码
	 * @param moduleLen   秘钥长度:1024、2048
	 * @return
	 */
	public String genRSAPKCS10(String dn,String pin,int moduleLen)
	{
		int nRet = 0;
		String sRet = null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Only 1024 selects type 1; 2048 and any other length, such as 4096, fall through to type
		// 2.
		int inType = 1;
		if(moduleLen==1024)
			inType = 1;
		else if(moduleLen==2048)
			inType = 2;
		else
			inType = 2;

	    // The device fills in the index of the key it generated; the index is not used after the
	    // call.
	    int[] keyindex = new int[1];
	    // The SM2 variant below makes the same call but passes true, type 3, 1 and a different
	    // algorithm constant; the raw request bytes are collected in bout.
	    nRet = esDevice.generateCompleteP10(pin, dn, false, inType,3, -2147483646, keyindex, bout);
        gLastErrorCode = nRet;
        if(nRet == 0)
        {
            // The raw bytes from the device are Base64-encoded, so a successful call yields a text
            // request and a failed one yields null.
            byte[] bP10 = Base64.encode(bout.toByteArray());
			sRet = new String(bP10);
        }
        return sRet;
	}

	/**
	 * 验证用户密码
	 * @param rsaPin
	 * @return
	 */
	public int verifyUserPinInRSA(String rsaPin){
        // Checks the PIN under PIN type 1; the listener only prints each event's type and code to
        // standard output.
        int nRet = esDevice.verifyPin(
				  rsaPin,
                  1,
                  new IBankDevice.DeviceEventListener() {

                      @SuppressLint("DefaultLocale")
					@Override
                      public void onDeviceEvent(int eventType, int eventCode) {
                          String msg = String.format(
                                  "eventType=%d,eventCode=%d",
						  eventType, eventCode);
						  System.out.println(msg);
                      }
                  });
		gLastErrorCode = nRet;
		return nRet;
	}

	/**
	 * 验证用户密码
	 * @param sm2Pin
	 * @return
	 */
	public int verifyUserPinInSM2(String sm2Pin)
	{
		int nRet = -1;
	    // Uses PIN type 5, the same type that changeUserPinInSM2 passes to the device.
	    nRet = esDevice.verifyPin(
				  sm2Pin,
                  5,
                  new IBankDevice.DeviceEventListener() {

                      @SuppressLint("DefaultLocale")
					@Override
                      public void onDeviceEvent(int eventType, int eventCode) {
                          String msg = String.format(
                                  "eventType=%d,eventCode=%d",
						  eventType, eventCode);
						  System.out.println(msg);
                      }
                  });
	    gLastErrorCode = nRet;
	    return nRet;
	}
	/**
	 * Delegates to the SM2 check, so the generic entry verifies the type-5 PIN.
	 */
	public int verifyUserPin(String pin)
	{
		return verifyUserPinInSM2(pin);
	}
	/**
	 * 生成国密P10
	 * @param dn
	 * @param pin
	 * @return
	 */
	public String genSM2PKCS10(String dn,String pin)
	{
		int nRet = 0;
		String sRet = null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

	    int[] keyindex = new int[1];
	    nRet = esDevice.generateCompleteP10(pin, dn,true, 3,1, -2147483642, keyindex, bout);
        gLastErrorCode = nRet;
        if(nRet == 0)
        {
            byte[] bP10 = Base64.encode(bout.toByteArray());
			sRet = new String(bP10);
        }
        return sRet;
	}
	/**
	 * RSA签名
	 * @param oridata
	 * @param pin
	 * @return
	 */
	public byte[] doRSASignature(byte[] oridata , String pin){
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Uses the same algorithm constant that the three-argument overload picks for algoid 3.
		// The input is handed to the device unchanged, and the raw signature bytes are returned
		// only on success.
		int nRet = esDevice.signHashValue(
						  pin,
                          -2147483646,
                          oridata,
						  buffer,
                          new IBankDevice.DeviceEventListener() {

                              @SuppressLint("DefaultLocale")
							@Override
                              public void onDeviceEvent(int eventType, int eventCode) {
                                  String msg = String.format(
                                          "eventType=%d,eventCode=%d",
								  eventType, eventCode);
								  System.out.println(msg);
                              }
                          });
		gLastErrorCode = nRet;
		byte[] bRet = null;
		if(nRet == 0)
		{
			bRet = buffer.toByteArray();
		}
		return bRet;
	}

	/**
	 * RSA签名
	 * @param oridata	待签名数据
	 * @param pin		验证码
	 * @param algoid	签名算法标识，取值3、4、5、6，其他值按3处理
	 * @return
	 */
	public byte[] doRSASignature(byte[] oridata, String pin, int algoid){
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	    // This default survives any algoid outside 3 to 6, so algoid 7 signs exactly as algoid 3
	    // does.
	    int tAlgoId = -2147483646;
	    if(algoid == 3)
	    	tAlgoId = -2147483646;
	    else if(algoid == 4)
	    	tAlgoId = -2147483645;
	    else if(algoid == 5)
	    	tAlgoId = -2147483644;
	    else if(algoid == 6)
	    	tAlgoId = -2147483643;

		int nRet = esDevice.signHashValue(
						  pin,
                          tAlgoId,
                          oridata,
						  buffer,
                          new IBankDevice.DeviceEventListener() {

                              @SuppressLint("DefaultLocale")
							@Override
                              public void onDeviceEvent(int eventType, int eventCode) {
                                  String msg = String.format(
                                          "eventType=%d,eventCode=%d",
								  eventType, eventCode);
								  System.out.println(msg);
                              }
                          });
		gLastErrorCode = nRet;
		byte[] bRet = null;
		if(nRet == 0)
		{
			bRet = buffer.toByteArray();
		}
		return bRet;
	}
	/**
	 * 国密签名，此函数为直接签名源文
	 * @param oridata
	 * @param pin
	 * @return
	 */
	public byte[] doSM2SignMessage(byte[] oridata,String pin){
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    // Passes the message itself and the charset name "UTF-8" to the device. The raw signature
	    // output is then re-encoded by JSm2Utils into the ASN.1 form that is returned.
	    int nRet = esDevice.signMessage(
				         "UTF-8",
				         pin,
                         -2147483642,
                         oridata,
				         buffer,
                         new IBankDevice.DeviceEventListener() {

                             @SuppressLint("DefaultLocale")
							@Override
                             public void onDeviceEvent(int eventType, int eventCode) {
                                 String msg = String.format(
                                         "eventType=%d,eventCode=%d",
								  eventType, eventCode);
								  System.out.println(msg);
                             }
                         });
	    gLastErrorCode = nRet;
	    byte[] bRet = null;
		if(nRet == 0)
		{
			bRet = JSm2Utils.toAsn1EncodeWithSM2Sign(buffer.toByteArray());
		}
	    return bRet;
	}

	/**
	 * 国密签名、此函数为用户已求摘要后的hash值
	 * @param oridata
	 * @param pin
	 * @return
	 */
	public byte[] doSM2Signature(byte[] oridata,String pin){
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    // Same algorithm constant as doSM2SignMessage, but signHashValue is given the caller's
	    // bytes as an already computed digest; the result is re-encoded to ASN.1 in the same way.
	    int nRet = esDevice.signHashValue(
	    				  pin,
                          -2147483642,
                          oridata,
				          buffer,
				          new IBankDevice.DeviceEventListener() {

                              @SuppressLint("DefaultLocale")
							@Override
                              public void onDeviceEvent(int eventType, int eventCode) {
                                  String msg = String.format(
                                          "eventType=%d,eventCode=%d",
								  eventType, eventCode);
								  System.out.println(msg);
                              }
                          });
	    gLastErrorCode = nRet;
	    byte[] bRet = null;
		if(nRet == 0)
		{
			bRet = JSm2Utils.toAsn1EncodeWithSM2Sign(buffer.toByteArray());
		}
	    return bRet;
	}

	/**
	 * 保存rsa签名证书
	 * @param pin
	 * @param rsaCert
	 * @return
	 */
	public int saveRSASignatureCert(String pin,String rsaCert){
	    int nRet = -1;
        // If the decoded certificate is null, the device is never called and -1 is recorded and
        // returned.
        byte[] bCert = Base64.decode(rsaCert);
        if(bCert!=null)
        	nRet = esDevice.writeCertificate(bCert,pin,2,1);

        gLastErrorCode = nRet;
        return nRet;
	}

	/**
	 * 保存sm2签名证书
	 * @param pin
	 * @param signatureCert
	 * @return
	 */
	private int saveSM2SignatureCert(String pin,String signatureCert){
		int nRet = -1;
        byte[] bCert = Base64.decode(signatureCert);
        if(bCert != null){
        	// The SM2 signature certificate is written with the pair (3,1), while the RSA
        	// signature certificate uses (2,1).
        	nRet = esDevice.writeCertificate(bCert,pin,3,1);
        }
        gLastErrorCode = nRet;
        return nRet;

	}

	/**
	 * 保存sm2加密证书和私钥密文
	 * @param pin
	 * @param encryptCert
	 * @param encryptPrikeyCipher
	 * @return
	 */
	private int importSM2EncryptPrikeyAndCert(String pin,String encryptCert,String encryptPrikeyCipher){
		int nRet = -1;

		// The key-pair ciphertext is imported first, and the encryption certificate is written
		// under (3,4) only after the import succeeds. The final code is recorded by
		// saveSM2DoubleCert.
		nRet = esDevice.importKeyPairSKF(pin,3,1,-1,Base64.decode(encryptPrikeyCipher));
		gLastErrorCode = nRet;
		if(nRet==0)
		{
			nRet = esDevice.writeCertificate(Base64.decode(encryptCert),pin,3,4);
		}

		return nRet;
	}
	/**
	 * 保存国密双证书
	 * @param pin
	 * @param signatureCert
	 * @param encryptCert
	 * @param encryptPrikeyCipher
	 * @return
	 */
	public int saveSM2DoubleCert(String pin,String signatureCert,String encryptCert,String encryptPrikeyCipher){
		int nRet = -1;
        // The signature certificate is always written first. The encryption key and certificate
        // follow only when that write succeeds and both encryption strings are non-null, so
        // passing a null encryptCert returns just the signature write's code.
        nRet = saveSM2SignatureCert(pin,signatureCert);
        if(nRet == 0 && encryptCert!=null && encryptPrikeyCipher!=null)
        	nRet = importSM2EncryptPrikeyAndCert(pin,encryptCert,encryptPrikeyCipher);
        gLastErrorCode = nRet;
        return nRet;
	}

	/**
	 * 读取Rsa签名证书
	 * @return
	 */
	public String readRSASignatureCert()
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    // The read methods differ only in the slot pair they pass; each one Base64-encodes the
	    // stored bytes or returns null on a nonzero code.
	    int nRet = esDevice.readCertificate
	               (3,
	    		    1,
	                buffer);
	    gLastErrorCode = nRet;
	    String sCert = null;
		if(nRet == 0)
		{
		    sCert = new String(Base64.encode(buffer.toByteArray()));
		    return sCert;
		}
		return sCert;
	}

	/**
	 * 读取Rsa加密证书
	 * @return
	 */
	public String readRSAEncryptCert()
	{
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    int nRet = esDevice.readCertificate
	    		   (4,
	    			1,
	                buffer);
	    gLastErrorCode = nRet;
	    String sCert = null;
		if(nRet == 0)
		{
		    sCert = new String(Base64.encode(buffer.toByteArray()));
		    return sCert;
		}
		return sCert;
	}

	/**
	 * 读国密签名证书
	 * @return
	 */
	public String readSM2SignatureCert()
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    int nRet = esDevice.readCertificate(1, 2, buffer);
	    gLastErrorCode = nRet;
	    String sCert = null;
		if(nRet == 0)
		{
		    sCert = new String(Base64.encode(buffer.toByteArray()));
		    return sCert;
		}
		return sCert;
	}

	/**
	 * 读取国密加密证书
	 * @return
	 */
	public String readSM2EncryptCert() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRet = esDevice.readCertificate(4, 2, buffer);
		gLastErrorCode = nRet;
		String sCert = null;
		if (nRet == 0) {
			sCert = new String(Base64.encode(buffer.toByteArray()));
			return sCert;
		}
		return sCert;
	}
	 /**
	 * 修改密码，包括国密、RSA密码、
	 * @param oldPin
	 * @param newPin
	 */
	public int changePin(String oldPin, String newPin){
		int nRet = -1;
  	    // The SM2 PIN is changed first, and the RSA PIN only if that succeeds. If the RSA change
  	    // then fails, the SM2 PIN already holds newPin and the RSA error code is returned.
  	    nRet = changeUserPinInSM2(oldPin,newPin);
        if(nRet==0)
        {
            nRet = changeUserPinInRSA(oldPin,newPin);
        }

        return nRet;
	}

	/**
	 * 国密密码修改
	 * @param oldPin
	 * @param newPin
	 * @return
	 */
	public int changeUserPinInSM2(String oldPin,String newPin)
	{
		int nRet = -1;
	    // Changes the PIN under type 5, the same type used by verifyUserPinInSM2.
	    nRet =  esDevice.changePin(
	    		      oldPin,
                      newPin,
                      5,
			          new IBankDevice.DeviceEventListener() {

                          @SuppressLint("DefaultLocale")
						@Override
                          public void onDeviceEvent(int eventType, int eventCode) {
                              String msg = String.format(
                                      "eventType=%d,eventCode=%d",
							  eventType, eventCode);
							  System.out.println(msg);
                          }
                      });
		gLastErrorCode = nRet;
		return nRet;
	}

	/**
     * RSA密码修改
     * @param oldPin
     * @param newPin
     * @return
     */
    public int changeUserPinInRSA(String oldPin,String newPin)
    {
        int nRet = -1;
        nRet =  esDevice.changePin(
        				oldPin,
                        newPin,
                        1,
		                new IBankDevice.DeviceEventListener() {

                            @SuppressLint("DefaultLocale")
							@Override
                            public void onDeviceEvent(int eventType, int eventCode) {
                                String msg = String.format(
                                        "eventType=%d,eventCode=%d",
							  eventType, eventCode);
							  System.out.println(msg);
                            }
                        });
        // 第一种PIN类型修改失败时改用另一种
        if(nRet != 0)
        {
            nRet =  esDevice.changePin(
            			oldPin,
                        newPin,
                        2,
			            new IBankDevice.DeviceEventListener() {

                            @SuppressLint("DefaultLocale")
							@Override
                            public void onDeviceEvent(int eventType, int eventCode) {
                                String msg = String.format(
                                        "eventType=%d,eventCode=%d",
							  eventType, eventCode);
							  System.out.println(msg);
                            }
                        });
        }
        // Records the code of whichever attempt ran last: the first one when it succeeded,
        // otherwise the type-2 retry.
        gLastErrorCode = nRet;
        return nRet;
    }

    /*************************************** 下面为国密加密 ***************************************/
    /**
     * SM2算法将数据进行加密
     * @param cert		SM2 加密证书
     * @param oridata	要加密的数据
     * @return 返回前置0x04的密文
     */
    private byte[] doSM2AsyEncrypt(byte[] cert, byte[] oridata)
    {
    	byte[] bRet = null;
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    	int nRet = -1;
    	// Encrypts in software with the public key from the given certificate; the device is not
    	// involved.
    	nRet = EsUtils.asymEncrypt(cert,oridata,buffer);
    	gLastErrorCode = nRet;
    	if(nRet == 0)
    	{
    		byte[] tmp = buffer.toByteArray();
    		// Adds one leading 0x04 byte to the output, so a 96-byte result from asymEncrypt
    		// becomes 97 bytes. doDecSM2Enveloper strips this byte again before decrypting.
    		bRet = new byte[tmp.length+1];
    		bRet[0] = 0x04;

    		for (int i=0; i<tmp.length; i++) {
    			bRet[i+1] = tmp[i];
			}
    		return bRet;
    	}

		return bRet;
    }

    /**
     * 国密生成加密数据组件
     * @param certB64	证书Base64格式
     * @return shcaP7structure
     */
    private shcaP7structure generateKeyWithEPK_SM2(byte[] oridata, int symAlgId,String certB64){
    	shcaP7structure p7 = new shcaP7structure();
    	// Sixteen random bytes from SHA1PRNG on the SUN provider become the SM4 key. That key is
    	// encrypted under the certificate and also used to encrypt the data.
    	byte[] bRan = random(16,"SHA1PRNG", "SUN");
    	p7.cert = Base64.decode(certB64);
    	p7.asymAlgoID = 1;

    	byte[] tmp_symkeyCipher = doSM2AsyEncrypt(p7.cert,bRan);
    	// If the asymmetric encryption fails, null is returned, and doEncSM2Enveloper passes that
    	// null on to encodeEnveloper.
    	if(tmp_symkeyCipher==null)
    		return null;
    	// The prefixed ciphertext is wrapped into ASN.1 by JSm2Utils before it is stored in the
    	// envelope structure.
    	p7.symkeyCipher = JSm2Utils.toAsn1EncodeWithSM2Cipher(tmp_symkeyCipher);
    	p7.symAlgoID = 11;
    	p7.cipherText = encrypt(oridata,bRan, "SM4", "AlderelJCE");
    	p7.retcode = 0;
    	return p7;
    }

    /*国密数字信封接口*/
    public byte[] doEncSM2Enveloper(byte[] inputData,String certB64) {
        byte[] bRet = null;
        shcaP7structure p7 = generateKeyWithEPK_SM2(inputData,11,certB64);
        bRet = encodeEnveloper(p7);
        return bRet;
    }

    public byte[] doDecSM2Enveloper(String pin,byte[] p7data)
    {
    	byte[] bRet = null;
    	shcaP7structure p7 = decodeEnveloper(p7data);
    	// The ASN.1-wrapped key ciphertext is unwrapped, and the one-byte prefix added on the
    	// encryption side is then removed. When the unwrapped value has one byte or fewer, nothing
    	// is copied and null goes to the device.
    	byte[] tmp_symkeyCipher = JSm2Utils.toAsn1DecodeWithSM2Cipher(p7.symkeyCipher);
    	byte[] except_symkeyCipher = null;
    	// 去掉首字节
    	if(tmp_symkeyCipher.length > 1)
    	{
    		except_symkeyCipher = new byte[tmp_symkeyCipher.length-1];
    		for (int i=1; i<tmp_symkeyCipher.length; i++)
    		{
    			except_symkeyCipher[i-1] = tmp_symkeyCipher[i];
    		}
    	}

    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Decrypts with the pair (3,4), the same pair under which importSM2EncryptPrikeyAndCert
		// writes the encryption certificate.
		int nRet = esDevice.asymDecrypt(
							 pin,
		                     3,
		                     4,
		                     except_symkeyCipher,
		                     buffer);
		gLastErrorCode = nRet;
		if(nRet == 0)
		{
			byte[] bSymKey = buffer.toByteArray();
			// The bytes recovered by the device are used directly as the SM4 key for the
			// envelope's ciphertext.
			bRet = decrypt(p7.cipherText,bSymKey, "SM4", "AlderelJCE");
		}
		return bRet;
    }

	public byte[] doDecRSAEnveloper(String pin,byte[] p7data)
    {
    	byte[] bRet = null;
    	shcaP7structure p7 = decodeEnveloper(p7data);
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    	int asymAlgType = -1;
    	// A 256-byte key ciphertext is the size produced by a 2048-bit RSA modulus, so it selects
    	// type 2, matching the 2048 mapping in genRSAPKCS10. Any other size, such as 128 bytes,
    	// selects type 1.
    	if(p7.symkeyCipher.length == 256)
    	    asymAlgType = 2;
        else
    	    asymAlgType = 1;

    	// Decrypts under usage 4; doDecRSAEnveloperEx is identical apart from passing usage 1.
    	// Both decrypt the data with SM4.
    	int nRet = esDevice.asymDecrypt(pin, asymAlgType, 4,p7.symkeyCipher,buffer);
    	gLastErrorCode = nRet;
    	if(nRet == 0)
    	{
    		byte[] bSymKey = buffer.toByteArray();
    		bRet = decrypt(p7.cipherText,bSymKey, "SM4", "AlderelJCE");
    	}
    	return bRet;
    }

    public byte[] doDecRSAEnveloperEx(String pin,byte[] p7data)
    {
    	byte[] bRet = null;
    	shcaP7structure p7 = decodeEnveloper(p7data);
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    	int asymAlgType = -1;
    	if(p7.symkeyCipher.length == 256)
    	    asymAlgType = 2;
    	else
    		asymAlgType = 1;
    	int nRet = esDevice.asymDecrypt(pin, asymAlgType, 1,p7.symkeyCipher,buffer);

    	gLastErrorCode = nRet;
    	if(nRet == 0)
    	{
    		byte[] bSymKey = buffer.toByteArray();
    		bRet = decrypt(p7.cipherText,bSymKey, "SM4", "AlderelJCE");
    	}
    	return bRet;
    }

    private int detroyKeyPairAndCert(int asymAlg,int usage)
    {
    	int nRet = -1;

    	// Removes the key pair for the given algorithm and usage, always passing the fixed third
    	// argument 48.
    	nRet = esDevice.removeKeypair(asymAlg,usage,48);

    	gLastErrorCode = nRet;
    	return nRet;
    }

    public int detroySM2SignCert(String pin)
    {
    	// The pin argument is not passed on; removal is driven only by the (3,1) pair, and the
    	// encryption variant below uses (3,4).
    	return detroyKeyPairAndCert(3,1);
    }

    public int detroySM2EncryptCert(String pin)
    {
    	return detroyKeyPairAndCert(3,4);
    }

    public int detroyRSASignCert(String pin,int moduleLen)
    {
    	// Maps 1024 to type 1 and every other length to type 2, as genRSAPKCS10 does, then removes
    	// the pair under usage 3.
    	int inType = 1;
		if(moduleLen==1024)
			inType = 1;
		else
			inType = 2;
    	return detroyKeyPairAndCert(inType,3);
    }

    /**
     * Reports the code stored by the latest wrapped call from any caller, so it should be read
     * right after the call of interest.
     */
    public int getLastErrorCode(){
    	return gLastErrorCode;
    }

}
