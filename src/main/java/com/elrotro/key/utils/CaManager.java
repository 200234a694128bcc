/*
 * Calls the certificate service over SOAP using the envelope and transport that AbsCaManager
 * builds, where the constructor's nameSpace is both the XML namespace and the transport address.
 * Each call builds a SoapObject named after the remote method and attaches it to the shared
 * envelope. It then posts it with the action nameSpace/methodName and scans the response
 * properties by name. enrollCert chooses between two remote methods and packs the results into a
 * map, while pickupCert returns the signed certificate buffer directly.
 */
package com.elrotro.key.utils;

import android.content.Context;

import com.elrotro.key.bean.UserInfo;

import java.io.IOException;
import java.util.HashMap;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.transport.HttpResponseException;
import org.xmlpull.v1.XmlPullParserException;

public class CaManager extends AbsCaManager {



    /**
     * 构造函数
     *
     * @param nameSpace   服务名称空间
     * @param accountHash 设备绑定令牌
     * @param mContext    上下文
     */
    public CaManager(String nameSpace, String accountHash, Context mContext) {
        super(nameSpace, accountHash, mContext);
    }


    @Override
    public HashMap<String, String> enrollCert(String certReqBuf, UserInfo userInfo, String passCode,
                                              String certReqChallenge, String algType, int DS)
            throws HttpResponseException, IOException, XmlPullParserException {
        String certSignBuf = "", certKmcRep1 = "", certSignBufKmc = "";
        HashMap<String, String> hashMap;
        // The AA path runs when algType is "1" or passCode is the literal "passCodeMode", both
        // compared case-insensitively; a null algType or passCode simply fails that test.
        if ("1".equalsIgnoreCase(algType) || "passCodeMode".equalsIgnoreCase(passCode)) {
            hashMap = new HashMap<String, String>();
            String methodName = "enrollCertAA";
            String soapAction = nameSpace + "/" + methodName;
            String json = "";
            // Validity is fixed at 365, and SM2 requests (DS 2) also send kmcClientVersion, so for
            // DS 2 the json reads {'certValidity':'365','kmcClientVersion':'20101201'}.
            if (DS == 2) {
                json = "{'certValidity':'" + 365 + "','kmcClientVersion':'" + 20101201 + "'}";
            } else {
                json = "{'certValidity':'" + 365 + "'}";
            }
            // 指定WebService的命名空间和调用的方法名
            SoapObject rpc = new SoapObject(nameSpace, methodName);
            // 设置需调用WebService接口需要传入的参数
            PropertyInfo properties = new PropertyInfo();
            // userInfo goes in as a PropertyInfo typed as UserInfo, whereas the plain enrollCert
            // branch adds the object directly by name.
            properties.setName("userInfo");
            properties.setType(UserInfo.class);
            properties.setValue(userInfo);
            rpc.addProperty(properties);
            rpc.addProperty("certReqBuf", certReqBuf);
            rpc.addProperty("accountHash", accountHash);
            rpc.addProperty("aaCheckPoint", certReqChallenge);
            rpc.addProperty("passCode", passCode);
            rpc.addProperty("json", json);
            envelope.bodyOut = rpc;
            // 调用
            try {
                envelope.setOutputSoapObject(rpc);
                transport.call(soapAction, envelope);
                SoapObject so = (SoapObject) envelope.getResponse();
                // Names are matched case-insensitively, and a later duplicate overwrites an
                // earlier one; any field absent from the response stays an empty string.
                for (int j = 0; j < so.getPropertyCount(); j++) {
                    PropertyInfo pi = new PropertyInfo();
                    so.getPropertyInfo(j, pi);
                    if (pi.getName().equalsIgnoreCase("certSignBuf")) {
                        certSignBuf = pi.getValue().toString();
                    } else if (pi.getName().equalsIgnoreCase("certKmcRep1")) {
                        certKmcRep1 = pi.getValue().toString();
                    } else if (pi.getName().equalsIgnoreCase("certSignBufKmc")) {
                        certSignBufKmc = pi.getValue().toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // In this branch any failure, whether network or parsing, comes back as a map
                // holding only "error" with the exception message instead of being thrown.
                hashMap.clear();
                hashMap.put("error", e.getMessage());
                return hashMap;
            }
            // From here the result map depends on DS. A DS of 2 replaces the map with
            // Helper.initRep(certKmcRep1) and adds ds and certSignBufKmc, 1 only adds ds "1", and
            // any other value adds no ds key. Every successful AA result carries "error" mapped to
            // null, plus certSignBuf.
            hashMap.clear();
            if (DS == 2) {//SM2
                hashMap = Helper.initRep(certKmcRep1);
                hashMap.put("ds", "2");
                hashMap.put("certSignBufKmc", certSignBufKmc);
            } else if (DS == 1) {
                //RSA
                hashMap.put("ds", "1");
            }
            hashMap.put("error", null);
            hashMap.put("certSignBuf", certSignBuf);
        } else {
            // The plain enrollCert call has no try/catch, so transport and parse failures reach
            // the caller as exceptions, and this branch adds no "error" key itself.
            String methodName = "enrollCert";
            String soapAction = nameSpace + "/" + methodName;
            String json = "{'certValidity':'" + 365 + "'}";
            // 指定WebService的命名空间和调用的方法名
            SoapObject rpc = new SoapObject(nameSpace, methodName);
            // 设置需调用WebService接口需要传入的参数
            rpc.addProperty("userInfo", userInfo);
            rpc.addProperty("certReqBuf", certReqBuf);
            rpc.addProperty("certReqChallenge", certReqChallenge);
            rpc.addProperty("accountHash", accountHash);
            rpc.addProperty("json", json);
            envelope.bodyOut = rpc;
            envelope.setOutputSoapObject(rpc);
            transport.call(soapAction, envelope);
            SoapObject so = (SoapObject) envelope.getResponse();
            for (int j = 0; j < so.getPropertyCount(); j++) {
                PropertyInfo pi = new PropertyInfo();
                so.getPropertyInfo(j, pi);
                if (pi.getName().equalsIgnoreCase("certSignBuf")) {
                    certSignBuf = pi.getValue().toString();
                } else if (pi.getName().equalsIgnoreCase("certKmcRep1")) {
                    certKmcRep1 = pi.getValue().toString();
                } else if (pi.getName().equalsIgnoreCase("certSignBufKmc")) {
                    certSignBufKmc = pi.getValue().toString();
                }
            }
            // Unlike the AA path, this result always starts from Helper.initRep(certKmcRep1),
            // whatever DS is, with both signed buffers added.
            hashMap = Helper.initRep(certKmcRep1);
            hashMap.put("certSignBuf", certSignBuf);
            hashMap.put("certSignBufKmc", certSignBufKmc);
        }
        return hashMap;
    }

    /**
     * @param certReqChallenge
     * @param certPin
     * @return String certSignBuf
     * @throws HttpResponseException
     * @throws IOException
     * @throws XmlPullParserException
     */

    @Override
    public String pickupCert(String certReqChallenge, String certPin)
            throws HttpResponseException, IOException, XmlPullParserException {
        // Returns an empty string if the response has no certSignBuf property; failures propagate
        // as the declared exceptions.
        String certSignBuf = "";
        String methodName = "pickupCert";
        String soapAction = nameSpace + "/" + methodName;
        // 指定WebService的命名空间和调用的方法名
        SoapObject rpc = new SoapObject(nameSpace, methodName);
        // 设置需调用WebService接口需要传入的参数
        rpc.addProperty("certPin", certPin);
        rpc.addProperty("certReqChallenge", certReqChallenge);
        rpc.addProperty("accountHash", accountHash);
        rpc.addProperty("json", null);
        envelope.bodyOut = rpc;
        envelope.setOutputSoapObject(rpc);
        transport.call(soapAction, envelope);
        SoapObject so = (SoapObject) envelope.getResponse();
        for (int j = 0; j < so.getPropertyCount(); j++) {
            PropertyInfo pi = new PropertyInfo();
            so.getPropertyInfo(j, pi);
            if (pi.getName().equalsIgnoreCase("certSignBuf")) {
                certSignBuf = pi.getValue().toString();
            }
        }
        return certSignBuf;
    }


    @Override
    protected HashMap<String, String> renewCert(String certSn, String passCode)
            throws Exception {
        return null;
    }

    @Override
    protected String revokeCert(String certSn, String reason, String appCertRep)
            throws Exception {
        return null;
    }

}
