/*
 * Stand-in for the ad server's core routes (not part of the SDK): the mediation core's config
 * (core/config), in-house ads (core/inhouse) and error log (core/log). The answers are the JSON
 * files beside this class with the requesting app and country filled in, sealed in the envelope
 * the core reads: {"data": Base64(12-byte IV + AES-GCM ciphertext and tag), "key": Base64(AES key)},
 * with a fresh key per reply.
 */
package adserver;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CoreRoutes {
    /** How the next config and in-house replies are sealed; only a test sets anything but OK. */
    public enum Mode { OK, EMPTY, BAD_TAG }

    public volatile Mode mode = Mode.OK;

    private final SecureRandom random = new SecureRandom();

    /** Adds the core's routes to {@code server}. */
    public LocalAdServer install(LocalAdServer server) {
        return server
                .route("/core/config", request -> sealed(request, "core-config.json"))
                .route("/core/inhouse", request -> sealed(request, "core-inhouse.json"))
                .route("/core/log", request -> new LocalAdServer.Response(200, "text/plain", new byte[0]));
    }

    private LocalAdServer.Response sealed(LocalAdServer.Request request, String file) throws Exception {
        Map<String, String> query = query(request.uri);
        String json = new String(Files.readAllBytes(find(file).toPath()), StandardCharsets.UTF_8)
                .replace("${APP}", query.getOrDefault("app", "app"))
                .replace("${CC}", query.getOrDefault("country", "default").toUpperCase());
        String envelope;
        if (mode == Mode.EMPTY) {
            envelope = "{\"data\":\"\",\"key\":\"\"}";
        } else {
            byte[] key = new byte[16];
            byte[] iv = new byte[12];
            random.nextBytes(key);
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
            byte[] payload = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, payload, 0, iv.length);
            System.arraycopy(sealed, 0, payload, iv.length, sealed.length);
            if (mode == Mode.BAD_TAG) {
                payload[payload.length - 1] ^= 1;
            }
            envelope = "{\"data\":\"" + Base64.getEncoder().encodeToString(payload)
                    + "\",\"key\":\"" + Base64.getEncoder().encodeToString(key) + "\"}";
        }
        return new LocalAdServer.Response(200, "application/json", envelope.getBytes(StandardCharsets.UTF_8));
    }

    /** The JSON files ship in stubs/adserver; tests and examples run from the project root. */
    private static File find(String name) {
        return new File(System.getProperty("user.dir"), "stubs/adserver/" + name);
    }

    private static Map<String, String> query(String uri) throws Exception {
        Map<String, String> params = new HashMap<>();
        int q = uri.indexOf('?');
        if (q < 0) {
            return params;
        }
        for (String pair : uri.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
