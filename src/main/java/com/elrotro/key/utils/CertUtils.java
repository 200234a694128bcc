/*
 * Keeps the device's RSA certificates and their PIN-encrypted private keys in one private
 * SharedPreferences file, and signs with them. Issuing happens in two steps: getCSRString creates
 * a key pair, parks the encrypted private key under a name derived from the public modulus and
 * returns the CSR. insertCert then matches the issued certificate to that parked key by the same
 * modulus and files both under the serial. The comma-joined serial list gives install order and
 * drives the last-certificate and lock-filtered lists. initESA must run before any key generation
 * or signing.
 */
package com.elrotro.key.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import cn.esa.topesa.Certificate;

import com.elrotro.key.view.Config;
import com.kingggg.utils.SharedPreferenceUtils;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 证书库。"cert_store"中: "sns" 已安装证书的序列号(按安装顺序), "cert_"+sn 证书(Base64 DER),
 * "key_"+sn 私钥(PIN加密的PKCS#8, Base64), "pending_"+模数 未装证书的私钥, "lock_"+sn 锁定,
 * "type_"+sn 证书类型。错误次数在"error_count"中，键为sn。
 */
public class CertUtils {
    private static final String STORE = "cert_store";
    /**
     * Key of the comma-joined serial list; insertCert appends a serial only if it is absent, so
     * the list has no duplicates.
     */
    private static final String SNS = "sns";
    // 向CA申请的有效期 (certValidity 365)
    private static final long CERT_VALIDITY_MILLIS = 365L * 24 * 60 * 60 * 1000;
    /**
     * Shared Bouncy Castle provider, null until initESA runs; getCSRString and p7SignData pass it
     * to every JCA and builder call.
     */
    private static Provider bc;

    /**
     * Must run before getCSRString or p7SignData; calling it again only replaces the provider
     * object.
     */
    public static void initESA(Context context) {
        bc = new BouncyCastleProvider();
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * Returns a mutable ArrayList because callers add and remove serials. The empty check matters
     * because splitting "" yields one empty element: "" gives [] while "A1,B2" gives [A1, B2].
     */
    private static List<String> sns(SharedPreferences sp) {
        String sns = sp.getString(SNS, "");
        return sns.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(sns.split(",")));
    }

    private static byte[] decode(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }

    /**
     * NO_WRAP keeps stored values on one line; decode uses DEFAULT, which also accepts
     * line-wrapped input.
     */
    private static String encode(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    // 私钥按公钥模数找回
    private static String pendingKey(SubjectPublicKeyInfo spki) throws IOException {
        // The modulus is written as lowercase hex with no leading zeros. The CSR key pair and the
        // issued certificate carry the same public key, so both sides derive the same entry name.
        return "pending_" + RSAPublicKey.getInstance(spki.parsePublicKey()).getModulus().toString(16);
    }

    /**
     * 新RSA 2048密钥对，私钥以pin加密保存，返回CN=name的PKCS#10请求(Base64 DER)
     */
    public static String getCSRString(Context context, String name, String pin) {
        // Steps: a new 2048-bit pair, a CSR with subject CN=name signed SHA256withRSA, then the
        // private key wrapped as PBES2 with AES-256-CBC under pin. Any failure ends as
        // IllegalStateException, including the null provider before initESA.
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", bc);
            generator.initialize(2048);
            KeyPair kp = generator.generateKeyPair();
            byte[] csr = new JcaPKCS10CertificationRequestBuilder(
                    new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, name).build(), kp.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(kp.getPrivate()))
                    .getEncoded();
            byte[] key = new JcaPKCS8EncryptedPrivateKeyInfoBuilder(kp.getPrivate())
                    .build(new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
                            .setProvider(bc).build(pin.toCharArray()))
                    .getEncoded();
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a later insertCert in the same process sees the entry. Each call adds
            // one more pending entry, which stays until a certificate with that modulus is
            // installed.
            store(context).edit()
                    .putString(pendingKey(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded())), encode(key))
                    .apply();
            return encode(csr);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 安装CA返回的证书(Base64 DER)，配上公钥相同的待用私钥
     */
    public static void insertCert(Context context, String certEncoded) {
        try {
            // The pending name comes from the certificate's public key and the serial from the
            // Certificate class; both entries are then filed under that serial.
            byte[] der = decode(certEncoded);
            String pending = pendingKey(new X509CertificateHolder(der).getSubjectPublicKeyInfo());
            String sn = new Certificate(der).serialNumber();
            SharedPreferences sp = store(context);
            List<String> sns = sns(sp);
            // Reinstalling a serial that is already listed keeps its original position and
            // overwrites its entries.
            if (!sns.contains(sn)) {
                sns.add(sn);
            }
            // If no pending key matches, getString returns null, and putString with null removes
            // any key_ entry for this serial. All changes go through one editor, so they are
            // applied together.
            sp.edit().putString("cert_" + sn, encode(der))
                    .putString("key_" + sn, sp.getString(pending, null))
                    .remove(pending)
                    .putString(SNS, TextUtils.join(",", sns))
                    .apply();
        } catch (IOException e) {
            // Only an IOException from certificate parsing is wrapped; other runtime exceptions
            // pass through unchanged.
            throw new IllegalArgumentException(e);
        }
    }

    private static Certificate loadCert(SharedPreferences sp, String sn) {
        return new Certificate(decode(sp.getString("cert_" + sn, "")));
    }

    /**
     * Returns the last certificate in install order, or null when nothing is installed.
     */
    public static Certificate getLastCert(Context context) {
        SharedPreferences sp = store(context);
        List<String> sns = sns(sp);
        return sns.isEmpty() ? null : loadCert(sp, sns.get(sns.size() - 1));
    }

    public static boolean isCertExist(Context context) {
        return !sns(store(context)).isEmpty();
    }

    // locked为null时全部，否则只取锁定状态相同的
    private static List<Certificate> certList(Context context, Boolean locked) {
        SharedPreferences sp = store(context);
        List<Certificate> list = new ArrayList<>();
        for (String sn : sns(sp)) {
            // locked is unboxed only after the null check, which short-circuits, so a null filter
            // never throws; each serial rereads its lock_ flag.
            if (locked == null || locked == checkCertIsLock(context, sn)) {
                list.add(loadCert(sp, sn));
            }
        }
        return list;
    }

    // 未锁定的证书
    public static List<Certificate> getAllNormalCertList(Context context) {
        return certList(context, false);
    }

    // 全部已安装证书，含锁定的
    public static List<Certificate> getNoDeleteCertList(Context context) {
        return certList(context, null);
    }

    public static List<Certificate> getIsLockCertList(Context context) {
        return certList(context, true);
    }

    /**
     * Drops the serial from the list and removes its cert_ and key_ entries; lock_, type_ and the
     * error count are left as they are. An unknown serial leaves the list unchanged.
     */
    public static void deleteCert(Context context, String sn) {
        SharedPreferences sp = store(context);
        List<String> sns = sns(sp);
        sns.remove(sn);
        sp.edit().remove("cert_" + sn).remove("key_" + sn).putString(SNS, TextUtils.join(",", sns)).apply();
    }

    /**
     * Values are compared with Config.IS_PERSON and IS_COMPANY in getCertTypeStr, where any other
     * value maps to an empty label.
     */
    public static void setCertType(Context context, String sn, String type) {
        store(context).edit().putString("type_" + sn, type).apply();
    }

    /**
     * Returns "" when no type was ever set.
     */
    public static String getCertType(Context context, String sn) {
        return store(context).getString("type_" + sn, "");
    }

    public static String getCertTypeStr(Context context, String sn) {
        String type = getCertType(context, sn);
        return Config.IS_PERSON.equals(type) ? "个人证书" : Config.IS_COMPANY.equals(type) ? "单位证书" : "";
    }

    /**
     * Stored in the separate error_count file, keyed by serial, outside cert_store;
     * getCertPWDErrorCount reads 0 when nothing was saved.
     */
    public static void saveCertPWDErrorCount(Context context, String sn, int count) {
        SharedPreferenceUtils.saveInteger(context, "error_count", sn, count);
    }

    public static int getCertPWDErrorCount(Context context, String sn) {
        return SharedPreferenceUtils.getInteger(context, "error_count", sn, 0);
    }

    /**
     * A lock is a true lock_ flag; unLockCert removes the flag rather than storing false, and an
     * absent flag reads as unlocked.
     */
    public static void setCertIsLock(Context context, String sn) {
        store(context).edit().putBoolean("lock_" + sn, true).apply();
    }

    public static void unLockCert(Context context, String sn) {
        store(context).edit().remove("lock_" + sn).apply();
    }

    public static boolean checkCertIsLock(Context context, String sn) {
        return store(context).getBoolean("lock_" + sn, false);
    }

    /**
     * True once notAfter is in the past; a certificate that is not yet valid still counts as
     * unexpired.
     */
    public static boolean checkCertIsExpire(Certificate cert) {
        return cert.notAfter().before(new Date());
    }

    // time如"2030-01-31 23:59:59"
    public static boolean checkPersonIsExpire(String time) {
        // Parses with the default time zone and locale. An unparseable string, including "",
        // returns false, so it counts as unexpired. For example, "2021-01-01 08:00:00" is past,
        // giving true.
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    // 有效期短于申请的365天的证书，启动时更新
    public static boolean checkCertIsExpireForBug(Certificate cert) {
        // Compares the issued span with 365 days, which is 31,536,000,000 ms; the L in the
        // constant keeps that product in long. A certificate valid from 2020-01-01 to 2021-01-01
        // spans 366 days, so it is not flagged; one valid for 364 days is.
        return cert.notAfter().getTime() - cert.notBefore().getTime() < CERT_VALIDITY_MILLIS;
    }

    /**
     * PKCS#7(CMS) SHA256withRSA签名，含原文(UTF-8)和签名证书，Base64
     */
    public static String p7SignData(Context context, Certificate cert, String data, String pin) {
        // The certificate and the encrypted key are both read by the certificate's serial, so cert
        // must have been installed through insertCert. Decryption follows the algorithm parameters
        // stored with the key, so pin must be the one given to getCSRString.
        try {
            SharedPreferences sp = store(context);
            String sn = cert.serialNumber();
            X509CertificateHolder holder = new X509CertificateHolder(decode(sp.getString("cert_" + sn, "")));
            PrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfo(decode(sp.getString("key_" + sn, "")))
                    .decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(bc)
                            .build(pin.toCharArray()));
            // Rebuilds a JCA PrivateKey from the decrypted PKCS#8 bytes so the JCA content signer
            // can use it.
            PrivateKey key = KeyFactory.getInstance("RSA", bc).generatePrivate(new PKCS8EncodedKeySpec(info.getEncoded()));
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(bc).build())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(key), holder));
            // Attaching the signer's certificate lets a verifier check the signature without
            // looking the certificate up.
            generator.addCertificate(holder);
            // true encapsulates the UTF-8 data in the output, making the signature attached rather
            // than detached; failures such as a decryption error become IllegalStateException.
            return encode(generator.generate(
                    new CMSProcessableByteArray(data.getBytes(StandardCharsets.UTF_8)), true).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
