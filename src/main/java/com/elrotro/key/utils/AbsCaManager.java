package com.elrotro.key.utils;

import android.content.Context;
import android.text.TextUtils;

import com.elrotro.key.bean.UserInfo;

import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Base class for SOAP calls to the certificate service. One envelope and one transport are created
 * per instance and reused by every call, so calls on the same instance share that state.
 */
public abstract class AbsCaManager {

    /**
     * These stay "" rather than null when the constructor gets an empty or null value.
     */
    protected String nameSpace="", accountHash="";

    /**
     * soap 协议
     */
    protected SoapSerializationEnvelope envelope = null;

    protected HttpTransportSE transport = null;

    /**
     * 初始化构造函数
     *
     * @param nameSpace   服务名称空间
     * @param accountHash 设备绑定令牌
     * @param mContext    上下文
     */
    protected AbsCaManager(String nameSpace, String accountHash, Context mContext) {
        if (!TextUtils.isEmpty(nameSpace)) {
            this.nameSpace = nameSpace;
        }
        if (!TextUtils.isEmpty(accountHash)) {
            this.accountHash = accountHash;
        }

        // Uses a SOAP 1.1 envelope for all requests.
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.encodingStyle = "UTF-8";
        // The endpoint is the raw nameSpace argument, so the namespace string also serves as the
        // service address.
        transport = new HttpTransportSE(nameSpace);
    }

    /**
     * -------------------证书操作------------------------------*
     */

    /**
     * 服务端证书申请
     *
     * @param certReqBuf       证书请求
     * @param userInfo         UserInfo
     * @param passCode         密码因子
     * @param certReqChallenge 挑战码
     * @param algType          申请方式
     * @param DS               证书算法类型
     *                         2—SM2
     *                         1—RSA
     * @return HashMap<String, String>：
     * @throws Exception
     */
    protected abstract HashMap<String, String> enrollCert(String certReqBuf, UserInfo userInfo,
                                                          String passCode, String certReqChallenge, String algType, int DS) throws Exception;

    /**
     * 服务端证书领取
     *
     * @param certReqChallenge 挑战码
     * @param certPin          证书PIN
     * @return String：certSignBuf
     * @throws Exception
     */
    protected abstract String pickupCert(String certReqChallenge, String certPin)
            throws Exception;

    /**
     * 服务端证书续期
     *
     * @param certSn   证书序列号
     * @param passCode 密码因子
     * @return HashMap<String, String>：
     * @throws Exception
     */
    protected abstract HashMap<String, String> renewCert(String certSn,
                                                         String passCode) throws Exception;

    /**
     * 服务端证书废除
     *
     * @param certSn     证书序列号
     * @param reason     废除原因
     * @param appCertRep CertInfo 表示
     * @return String
     * @throws Exception
     */
    protected abstract String revokeCert(String certSn, String reason,
                                         String appCertRep) throws Exception;

}
