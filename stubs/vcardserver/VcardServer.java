// Stand-in for the vCard server (a server that can't be had here): a small HTTPS server on
// 127.0.0.1 that serves the download, revoke and UUID-lookup exchanges for real, with DH key
// agreement, AES-CBC and SHA-256, on the cards its caller adds and the revocations it records.
package vcardserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class VcardServer implements Closeable {

    /**
     * A card the server issues. Names are hex of their ASCII text (14 bytes), the site code 4 hex
     * digits, the data hex with its byte length in the first 2 bytes, the key 16 bytes of hex.
     */
    public static final class Card {
        final String confName, name, siteCode, options, data, key;

        public Card(String confName, String name, String siteCode, String options, String data, String key) {
            this.confName = confName;
            this.name = name;
            this.siteCode = siteCode;
            this.options = options;
            this.data = data;
            this.key = key;
        }
    }

    private static final char[] PASSWORD = "vcardserver".toCharArray();

    private final Map<String, Card> cards = new ConcurrentHashMap<>();
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();
    /** access token -> the UUIDs whose download it completed */
    private final Map<String, Set<String>> downloads = new ConcurrentHashMap<>();
    /** UUID or access token -> session key of the exchange under way */
    private final Map<String, byte[]> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final KeyStore keyStore;
    private final ServerSocket serverSocket;

    public VcardServer() throws Exception {
        // a self-signed certificate for 127.0.0.1, made by the JDK's keytool
        File dir = Files.createTempDirectory("vcardserver").toFile();
        File store = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0)
            throw new IllegalStateException("keytool failed");
        keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        store.delete();
        dir.delete();

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        serverSocket = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));

        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (Exception e) {
                    // closed
                }
            }
        }, "vcardserver");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * What a client passes as host: 127.0.0.1 and the port.
     */
    public String host() {
        return "127.0.0.1:" + serverSocket.getLocalPort();
    }

    /**
     * A TLS context that trusts this server's certificate, as a device trusts its CA.
     */
    public SSLContext clientContext() throws GeneralSecurityException {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        try {
            trusted.load(null, null);
        } catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
        trusted.setCertificateEntry("server", keyStore.getCertificate("server"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        return tls;
    }

    public void addCard(String uuid, Card card) {
        cards.put(uuid, card);
    }

    /**
     * Records a revocation; the next revoke exchange of the card's holder reports it.
     */
    public void revoke(String uuid) {
        revoked.add(uuid);
    }

    @Override
    public void close() {
        try {
            serverSocket.close();
        } catch (Exception e) {
            // already closed
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // headers are not used
            }
            String target = requestLine.split(" ")[1];
            String body;
            int status = 200;
            try {
                body = answer(target);
            } catch (Exception e) {
                status = 400;
                body = "{}";
            }
            if (body == null) {
                status = 404;
                body = "{}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            // the client went away
        }
    }

    /**
     * Routes by the JSON in the target: the download's UUID, the revoke's AccessToken, and the
     * lookup's query values when there is no JSON.
     */
    private String answer(String target) throws Exception {
        int json = target.indexOf('{');
        if (json < 0)
            return lookUp(URLDecoder.decode(target, "UTF-8"));
        // a '+' in the JSON is Base64's
        JSONObject request = new JSONObject(URLDecoder.decode(target.substring(json).replace("+", "%2B"), "UTF-8"));
        if (request.has("UUID")) {
            String uuid = request.getString("UUID");
            if (request.has("PublicKey"))
                return downloadStart(uuid, request.getString("PublicKey"));
            return downloadNext(uuid, open(uuid, request));
        }
        String token = request.getString("AccessToken");
        if (request.has("PublicKey"))
            return revokeStart(token, request.getString("PublicKey"));
        return revokeNext(token, open(token, request));
    }

    /**
     * Values of the query, in order: phone, configuration name, site name, email. The card whose
     * configuration name is the one asked for answers with its UUID.
     */
    private String lookUp(String target) throws JSONException {
        String[] parts = target.substring(target.indexOf('?') + 1).split("&");
        if (parts.length < 4)
            return null;
        String confName = parts[1].substring(parts[1].lastIndexOf('=') + 1);
        for (Map.Entry<String, Card> card : cards.entrySet()) {
            if (ascii(card.getValue().confName).trim().equals(confName.trim()))
                return new JSONObject().put("UUID", card.getKey()).put("ServerName", host()).toString();
        }
        return null;
    }

    private String downloadStart(String uuid, String clientKey) throws Exception {
        byte[] session = new byte[16];
        String serverKey = agree(clientKey, session);
        sessions.put(uuid, session);
        Card card = cards.get(uuid);
        JSONObject inner = new JSONObject();
        if (card == null || revoked.contains(uuid)) {
            inner.put("StatusCode", "1");
        } else {
            inner.put("StatusCode", "0").put("OperationType", "0")
                    .put("ConfName", card.confName).put("VCardName", card.name)
                    .put("Options", card.options).put("SiteCode", card.siteCode).put("VCardData", card.data)
                    .put("keyType", "0").put("CurrentReadWriteKey", card.key)
                    .put("ShouldchangeCurrentReadWriteKey", "0").put("ShouldchangeCurrentWriteKey", "0");
        }
        return seal(session, inner).put("PublicKey", serverKey).toString();
    }

    /**
     * Steps 2 and 3 of a download: the server answers with the client's status, or 10 when the
     * client's data does not match its hash. A completed download is recorded under the access
     * token that step 3 carries.
     */
    private String downloadNext(String uuid, JSONObject inner) throws Exception {
        byte[] session = sessions.get(uuid);
        String status = inner == null ? "10" : inner.getString("StatusCode");
        if (inner != null && inner.has("AccessToken")) {
            sessions.remove(uuid);
            if (status.equals("0"))
                downloads.computeIfAbsent(inner.getString("AccessToken"), t -> ConcurrentHashMap.newKeySet()).add(uuid);
        }
        return seal(session, new JSONObject().put("OperationType", "0").put("StatusCode", status)).toString();
    }

    private String revokeStart(String token, String clientKey) throws Exception {
        byte[] session = new byte[16];
        String serverKey = agree(clientKey, session);
        sessions.put(token, session);
        String status = downloads.containsKey(token) ? "0" : "1";
        return seal(session, new JSONObject().put("StatusCode", status)).put("PublicKey", serverKey).toString();
    }

    /**
     * Step 2 answers which of the listed UUIDs of this holder are revoked; step 3, carrying a
     * StatusCode, confirms that the holder deleted them.
     */
    private String revokeNext(String token, JSONObject inner) throws Exception {
        byte[] session = sessions.get(token);
        JSONObject answer = new JSONObject().put("StatusCode", inner == null ? "10" : "0");
        if (inner != null) {
            Set<String> held = downloads.getOrDefault(token, new HashSet<>());
            List<String> listed = uuids(inner.getJSONArray("UUIDList"));
            listed.retainAll(held);
            listed.retainAll(revoked);
            if (inner.has("StatusCode")) {
                sessions.remove(token);
                held.removeAll(listed);
            } else {
                JSONArray list = new JSONArray();
                for (int i = 0; i < listed.size(); i++)
                    list.put(new JSONObject().put(String.valueOf(i + 1), listed.get(i)));
                answer.put("UUIDList", list);
            }
        }
        return seal(session, answer).toString();
    }

    private static List<String> uuids(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getJSONObject(i).getString(String.valueOf(i + 1)));
        return list;
    }

    /**
     * DH in the client's group; the session key is the first 16 bytes of the SHA-256 of the
     * shared secret. Returns the server's public key as hex.
     */
    private String agree(String clientKeyHex, byte[] session) throws GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance("DH");
        DHPublicKey clientKey = (DHPublicKey) factory.generatePublic(new X509EncodedKeySpec(hex(clientKeyHex)));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(clientKey.getParams());
        KeyPair pair = generator.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(pair.getPrivate());
        agreement.doPhase(clientKey, true);
        System.arraycopy(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), 0, session, 0, 16);
        return hex(pair.getPublic().getEncoded());
    }

    /**
     * The inner JSON of a request, or null when it does not match its DataHash.
     */
    private JSONObject open(String id, JSONObject request) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessions.get(id), "AES"), new IvParameterSpec(hex(request.getString("IV"))));
        byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(request.getString("Data")));
        if (!Arrays.equals(MessageDigest.getInstance("SHA-256").digest(plain), hex(request.getString("DataHash"))))
            return null;
        return new JSONObject(new String(plain, StandardCharsets.US_ASCII));
    }

    private JSONObject seal(byte[] session, JSONObject inner) throws Exception {
        byte[] plain = inner.toString().getBytes(StandardCharsets.US_ASCII);
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(session, "AES"), new IvParameterSpec(iv));
        return new JSONObject()
                .put("Data", Base64.getEncoder().encodeToString(cipher.doFinal(plain)))
                .put("IV", hex(iv))
                .put("DataHash", hex(MessageDigest.getInstance("SHA-256").digest(plain)));
    }

    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    private static String ascii(String hex) {
        return new String(hex(hex), StandardCharsets.US_ASCII);
    }
}
