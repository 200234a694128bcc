// Stand-in for the CA server (HttpUrl.URL, ".../warriors"): a loopback HTTP server answering the app's JSON
// requests, with its own CA (BouncyCastle) that issues certificates from PKCS#10 requests and checks PKCS#7
// signatures. Its records are added through its Java methods; the SOAP side is SoapService at /soap.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CaServer {
    private static final String BASE = "/warriors";
    private static final String APK_PATH = "/download/ukey.apk";
    private static final String FACE_PATH = "/smrz/verify/saveFaceVerify";

    private final Provider bc = new BouncyCastleProvider();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer http;
    private ExecutorService pool;
    private KeyPair caKey;
    private X509CertificateHolder caCert;

    // what the server holds; serial numbers are kept as lower-case hex
    private final Map<String, X509CertificateHolder> issued = new HashMap<>();
    private final Map<String, Map<String, String>> enrollInfos = new HashMap<>();
    private final Map<String, Map<String, String>> services = new HashMap<>();
    private final Map<String, String> qrCodes = new HashMap<>();
    private final Map<String, String[]> signRequests = new HashMap<>(); // uuid -> {originalText, certSn}
    private final Map<String, String> loginTickets = new HashMap<>();
    private final Map<String, String> verified = new LinkedHashMap<>();
    private final Map<String, String> opened = new LinkedHashMap<>();
    private final List<Map<String, Object>> operations = new ArrayList<>();
    private final List<Map<String, Object>> faceRecords = new ArrayList<>();
    private final Map<String, Map<String, Object>> replies = new HashMap<>();
    private int newestCode, newestNeed;
    private String newestTips, newestMessage;
    private byte[] apk;

    /** A request refused with a message for the user. */
    private static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    /** Makes the CA key and certificate, then listens on 127.0.0.1 at a free port. */
    public synchronized void start() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048, random);
        caKey = gen.generateKeyPair();
        X500Name name = new X500Name("CN=UKey Stand-in CA, O=elrotro");
        Instant now = Instant.now();
        caCert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date.from(now.minus(1, ChronoUnit.DAYS)),
                Date.from(now.plus(3650, ChronoUnit.DAYS)), name, caKey.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .build(signer());

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext(BASE, this::handle);
        http.createContext(APK_PATH, this::download);
        http.createContext(FACE_PATH, this::handle);
        http.createContext("/soap", new SoapService(this));
        http.start();
    }

    public synchronized void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String url() {
        return root() + BASE;
    }

    public String soapUrl() {
        return root() + "/soap";
    }

    // ---- records added by whoever starts the server ----

    public synchronized void addEnrollInfo(String enrollInfoId, Map<String, String> userInfo) {
        enrollInfos.put(enrollInfoId, new LinkedHashMap<>(userInfo));
    }

    public synchronized void addServiceForApp(String serviceForAppId, Map<String, String> userInfo) {
        services.put(serviceForAppId, new LinkedHashMap<>(userInfo));
    }

    public synchronized void putQrCodeData(String qrCodeUuid, String json) {
        qrCodes.put(qrCodeUuid, json);
    }

    public synchronized void addSignatureRequest(String signatureUuid, String originalText, String certSn) {
        signRequests.put(signatureUuid, new String[]{originalText, certSn});
    }

    public synchronized void addLoginTicket(String qrTicketUuid, String loginNonce) {
        loginTickets.put(qrTicketUuid, loginNonce);
    }

    /** isNeedUpdate: 1 optional, 2 forced, offered to clients older than versionCode. */
    public synchronized void setNewestVersion(int versionCode, int isNeedUpdate, String tips, String updateMessage, byte[] apk) {
        newestCode = versionCode;
        newestNeed = isNeedUpdate;
        newestTips = tips;
        newestMessage = updateMessage;
        this.apk = apk;
    }

    /** Tests: the path (under BASE) is answered with this reply instead of its own; null gives its own again. */
    public synchronized void setReply(String path, Map<String, Object> reply) {
        if (reply == null) replies.remove(path);
        else replies.put(path, new LinkedHashMap<>(reply));
    }

    // ---- what happened ----

    /** The saved operation records, oldest first (copies). */
    public synchronized List<Map<String, Object>> operations() {
        return copies(operations);
    }

    /** The face check records the app reported, oldest first (copies). */
    public synchronized List<Map<String, Object>> faceRecords() {
        return copies(faceRecords);
    }

    private static List<Map<String, Object>> copies(List<Map<String, Object>> records) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> record : records) list.add(new LinkedHashMap<>(record));
        return list;
    }

    /** Accepted signatures: signatureUuid or qrTicketUuid -> the signer's serial (lower-case hex). */
    public synchronized Map<String, String> verified() {
        return new LinkedHashMap<>(verified);
    }

    /** Services opened through /apk/app/enroll: serviceForAppId -> certSn. */
    public synchronized Map<String, String> openedServices() {
        return new LinkedHashMap<>(opened);
    }

    public synchronized boolean isIssued(String sn) {
        return sn != null && issued.containsKey(sn.toLowerCase());
    }

    /** Issues a certificate for the request's subject and key, valid 365 days, and records it. */
    public byte[] issueCert(byte[] csrDer) throws Exception {
        Instant now = Instant.now();
        return issueCert(csrDer, now, now.plus(365, ChronoUnit.DAYS));
    }

    /** The same with a given validity (tests: an expired certificate, or one shorter than 365 days). */
    public synchronized byte[] issueCert(byte[] csrDer, Instant notBefore, Instant notAfter) throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(csrDer);
        need(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(bc)
                .build(csr.getSubjectPublicKeyInfo())), "证书请求签名无效");
        BigInteger sn = new BigInteger(64, random).setBit(63);
        X509CertificateHolder cert = new X509v3CertificateBuilder(caCert.getSubject(), sn, Date.from(notBefore),
                Date.from(notAfter), csr.getSubject(), csr.getSubjectPublicKeyInfo())
                .build(signer());
        issued.put(sn.toString(16), cert);
        return cert.getEncoded();
    }

    private ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(caKey.getPrivate());
    }

    private static void need(boolean ok, String message) throws Refused {
        if (!ok) throw new Refused(message);
    }

    /** A string value of the request, null when missing or JSON null. */
    private static String s(JsonObject req, String key) {
        JsonElement e = req.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^" + BASE, "");
            JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8)).getAsJsonObject();
            reply.put("isOk", true);
            if (!answer(path, req, reply)) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
        } catch (Refused e) {
            reply.clear();
            reply.put("isOk", false);
            reply.put("message", e.getMessage());
        } catch (Exception e) {
            reply.clear();
            reply.put("isOk", false);
            reply.put("message", "请求处理失败：" + e);
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(UTF_8));
    }

    private void download(HttpExchange ex) throws IOException {
        byte[] body;
        synchronized (this) {
            body = apk;
        }
        if (body == null) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, "application/vnd.android.package-archive", body);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getRequestBody().close();
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Fills the reply for one endpoint; false for an unknown path. */
    private synchronized boolean answer(String path, JsonObject req, Map<String, Object> r) throws Exception {
        if (replies.containsKey(path)) {
            r.clear();
            r.putAll(replies.get(path));
            return true;
        }
        switch (path) {
            case "/apk/cert/genCertByStaff":
                certReply(req, r, "证书申请成功");
                return true;
            case "/apk/cert/genCertByEnrollInfoId":
                need(enrollInfos.containsKey(s(req, "enrollInfoId")), "注册信息不存在");
                certReply(req, r, "证书申请成功");
                return true;
            case "/apk/cert/genCertByServiceForAppId":
                need(services.containsKey(s(req, "serviceForAppId")), "应用服务信息不存在");
                certReply(req, r, "证书申请成功");
                return true;
            case "/apk/cert/updateCert":
                need(isIssued(s(req, "certSn")), "证书不存在，无法更新");
                certReply(req, r, "证书更新成功");
                return true;
            case "/apk/cert/getUserByEnrollInfoId":
                r.put("message", "获取成功");
                r.put("userInfo", found(enrollInfos.get(s(req, "enrollInfoId")), "注册信息不存在"));
                return true;
            case "/apk/cert/getUserByServiceForAppId":
                r.put("message", "获取成功");
                r.put("userInfo", found(services.get(s(req, "serviceForAppId")), "应用服务信息不存在"));
                return true;
            case "/apk/qrCode/getData":
                r.put("message", "获取成功");
                r.put("qrCodeData", found(qrCodes.get(s(req, "qrCodeUuid")), "二维码数据不存在"));
                return true;
            case "/apk/app/enroll": {
                String serviceId = s(req, "serviceForAppId"), sn = s(req, "certSn");
                need(services.containsKey(serviceId), "应用服务信息不存在");
                need(isIssued(sn), "证书不存在，无法开通应用");
                opened.put(serviceId, sn);
                r.put("message", "应用开通成功");
                return true;
            }
            case "/apk/signature/getOriginalText": {
                String[] sr = found(signRequests.get(s(req, "signatureUuid")), "签名请求不存在");
                r.put("message", "获取成功");
                r.put("originalText", sr[0]);
                if (sr[1] != null) r.put("certSn", sr[1]);
                return true;
            }
            case "/apk/signature/saveSignedData": {
                String uuid = s(req, "signatureUuid"), sentSn = s(req, "certSn");
                String[] sr = found(signRequests.get(uuid), "签名请求不存在");
                String sn = verify(s(req, "signedData"), sr[0]);
                need(sentSn == null || sn.equalsIgnoreCase(sentSn), "证书序列号与签名证书不一致");
                need(sr[1] == null || sn.equalsIgnoreCase(sr[1]), "签名证书不是指定的证书");
                verified.put(uuid, sn);
                r.put("message", "签名成功");
                return true;
            }
            case "/apk/sso/verifyMobileKeyLogonData": {
                String uuid = s(req, "qrTicketUuid");
                String nonce = found(loginTickets.get(uuid), "登录请求不存在");
                verified.put(uuid, verify(s(req, "signedData"), nonce));
                r.put("message", "登录成功");
                return true;
            }
            case "/apk/operationRecord/saveOperation": {
                Map<String, Object> op = fields(req);
                op.put("lastUpdated", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
                operations.add(op);
                r.put("message", "保存成功");
                return true;
            }
            case FACE_PATH:
                faceRecords.add(fields(req));
                r.put("message", "保存成功");
                return true;
            case "/apk/operationRecord/searchOperation":
                r.put("message", "获取成功");
                r.put("operationList", search(req));
                return true;
            case "/apk/version/check": {
                // the app sends its version name ("1.0.0") as versionCode: its leading number is compared
                int sent = Integer.parseInt(s(req, "versionCode").split("\\.")[0].trim());
                int need = sent < newestCode ? newestNeed : 0;
                r.put("message", need == 0 ? "已是最新版本" : "发现新版本");
                r.put("isNeedUpdate", need);
                if (need != 0) {
                    r.put("tips", newestTips);
                    r.put("updateMessage", newestMessage);
                    r.put("apkUrl", root() + APK_PATH);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** The request's keys, each value as text. */
    private static Map<String, Object> fields(JsonObject req) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (String key : req.keySet()) fields.put(key, s(req, key));
        return fields;
    }

    private static <T> T found(T value, String message) throws Refused {
        need(value != null, message);
        return value;
    }

    private void certReply(JsonObject req, Map<String, Object> r, String message) throws Exception {
        String csr = s(req, "csr");
        need(csr != null, "缺少证书请求");
        byte[] cert = issueCert(Base64.getMimeDecoder().decode(csr));
        r.put("message", message);
        r.put("certEncoded", Base64.getEncoder().encodeToString(cert));
    }

    /** The device's records (and the certificate's, when certSn is sent), newest first, paged by max and offset. */
    private List<Map<String, Object>> search(JsonObject req) {
        String device = s(req, "deviceUuid"), sn = s(req, "certSn");
        int max = req.get("max").getAsInt(), skip = req.get("offset").getAsInt();
        List<Map<String, Object>> page = new ArrayList<>();
        for (int i = operations.size() - 1; i >= 0 && page.size() < max; i--) {
            Map<String, Object> op = operations.get(i);
            if (device == null || !device.equals(op.get("deviceUuid"))) continue;
            if (sn != null && !sn.isEmpty() && !sn.equalsIgnoreCase((String) op.get("certSn"))) continue;
            if (skip-- > 0) continue;
            page.add(op);
        }
        return page;
    }

    /** Checks an attached PKCS#7 signature over the expected text by a certificate this CA issued; answers its serial. */
    private String verify(String signedData, String expected) throws Exception {
        need(signedData != null, "缺少签名数据");
        CMSSignedData cms;
        try {
            cms = new CMSSignedData(Base64.getMimeDecoder().decode(signedData));
        } catch (CMSException | IllegalArgumentException e) {
            throw new Refused("签名数据格式错误");
        }
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> certs = cms.getCertificates().getMatches(signer.getSID());
        need(!certs.isEmpty(), "签名数据中没有签名证书");
        X509CertificateHolder cert = certs.iterator().next();
        String sn = cert.getSerialNumber().toString(16);
        need(issued.containsKey(sn) && cert.isSignatureValid(
                new JcaContentVerifierProviderBuilder().setProvider(bc).build(caCert)), "签名证书不是本CA签发");
        boolean valid;
        try {
            valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(bc).build(cert));
        } catch (CMSException e) {
            valid = false;
        }
        need(valid, "签名验证失败");
        Object content = cms.getSignedContent() == null ? null : cms.getSignedContent().getContent();
        need(content instanceof byte[] && Arrays.equals((byte[]) content, expected.getBytes(UTF_8)), "签名原文不一致");
        return sn;
    }
}
