// Stand-in for the pay sign server behind https://cfg.paysign.example (/alisign/v3, /wxsign/v3)
// and https://zf.paysign.example (/alisign), served on 127.0.0.1:443. It
// decodes the request's value (URL-encoded Base64 of key=value pairs) and answers with the order,
// signed with an RSA key of its own. A request without payPrice or paySubject gets 400 and no body.
// The HTTPS key store is the one named by javax.net.ssl.keyStore (made at build time).
package com.brilavan.paysign;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PaySignServer {
    private final KeyPair signKey;
    private final HttpsServer https;

    public PaySignServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        signKey = generator.generateKeyPair();

        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
    }

    public void stop() {
        https.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            String answer = answer(exchange.getRequestURI().getPath(), decode(exchange.getRequestURI().getRawQuery()));
            byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /** The key=value pairs of the query's value parameter. */
    static Map<String, String> decode(String rawQuery) {
        Map<String, String> request = new HashMap<>();
        if (rawQuery == null || !rawQuery.startsWith("value=")) {
            return request;
        }
        String value = URLDecoder.decode(rawQuery.substring("value=".length()), StandardCharsets.UTF_8);
        String text = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                request.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return request;
    }

    private String answer(String path, Map<String, String> request) throws Exception {
        String price = request.get("payPrice");
        String subject = request.get("paySubject");
        if (price == null || price.isEmpty() || subject == null || subject.isEmpty()) {
            return null;
        }
        int fen = Integer.parseInt(price);
        String amount = String.format("%d.%02d", fen / 100, fen % 100);
        String body = request.getOrDefault("payBody", subject);
        String tradeNo = request.getOrDefault("userdata", "");
        if (path.equals("/alisign/v3")) {
            String bizContent = "{\"out_trade_no\":" + quote(tradeNo) + ",\"total_amount\":" + quote(amount)
                    + ",\"subject\":" + quote(subject) + ",\"body\":" + quote(body) + "}";
            String order = "app_id=" + request.get("appid") + "&biz_content=" + encode(bizContent)
                    + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
                    + System.currentTimeMillis() / 1000 + "&version=1.0";
            return order + "&sign=" + encode(sign(order));
        }
        if (path.equals("/alisign")) {
            String page = "https://zf.paysign.example/h5pay?out_trade_no=" + encode(tradeNo)
                    + "&total_fee=" + amount + "&subject=" + encode(subject) + "&body=" + encode(body)
                    + "&return_url=" + encode(request.getOrDefault("return_url", ""))
                    + "&show_url=" + encode(request.getOrDefault("show_url", ""));
            return page + "&sign=" + encode(sign(page));
        }
        if (path.equals("/wxsign/v3")) {
            String fields = "appid=" + request.get("appid") + "&noncestr=" + UUID.randomUUID().toString().replace("-", "")
                    + "&package=Sign=WXPay&partnerid=" + request.get("pid")
                    + "&prepayid=wx" + request.getOrDefault("tradeId", "") + "&timestamp=" + System.currentTimeMillis() / 1000;
            StringBuilder json = new StringBuilder("{");
            for (String pair : fields.split("&")) {
                int eq = pair.indexOf('=');
                json.append(quote(pair.substring(0, eq))).append(':').append(quote(pair.substring(eq + 1))).append(',');
            }
            return json.append("\"sign\":").append(quote(sign(fields))).append('}').toString();
        }
        return null;
    }

    private String sign(String text) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signKey.getPrivate());
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
