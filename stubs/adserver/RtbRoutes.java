/*
 * Stand-in for the RTB ad server (not part of the SDK): the routes the RTB SDK
 * (tech.jalvalor.cracklertbsdk) calls on LocalAdServer. getBid/v3 takes the gzipped, AES-encrypted
 * bid request and answers an encrypted bid built from it: price from the floor (no bid, 204, when
 * the floor is above MAX_PRICE), size from the banner sizes, HTML or VAST markup by ad unit
 * ("video" in the unit id asks for VAST, "wrapper" for a VAST wrapper, "nomedia" for VAST without
 * media). logger/v2 takes the encrypted error logs. Tracker GETs (/t/, /vast/) are answered and
 * recorded by LocalAdServer; /media/ serves the video, end card and icon the answers point at.
 */
package adserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class RtbRoutes {
    /** The key the SDK's AesEncryptor/AesDecryptor use. */
    static final byte[] KEY = "AES_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8);
    /** The highest price this server bids. */
    public static final double MAX_PRICE = 100.0;

    private final String base;
    private final AtomicInteger bids = new AtomicInteger();
    private final AtomicBoolean failNextBid = new AtomicBoolean();
    /** Every decrypted bid request, in order. */
    public final List<JSONObject> bidRequests = new CopyOnWriteArrayList<>();
    /** Every decrypted error log entry, in order. */
    public final List<JSONObject> errorLogs = new CopyOnWriteArrayList<>();

    private RtbRoutes(String base) {
        this.base = base;
    }

    /** Adds the RTB routes to the server and returns them. */
    public static RtbRoutes install(LocalAdServer server) {
        RtbRoutes routes = new RtbRoutes(server.baseUrl());
        server.route("/getBid/v3", routes::bid)
                .route("/logger/v2", routes::logs)
                .route("/t/", r -> text("ok"))
                .route("/vast/inline", r -> new LocalAdServer.Response(200, "application/xml",
                        routes.inlineVast(query(r.uri, "u"), false).getBytes(StandardCharsets.UTF_8)))
                .route("/vast/", r -> text("ok"))
                .route("/landing", r -> new LocalAdServer.Response(200, "text/html", "<html>landing</html>".getBytes(StandardCharsets.UTF_8)))
                .route("/media/", routes::media);
        return routes;
    }

    /** A test's own switch: the next bid request gets a server error (500). */
    public void failNextBid() {
        failNextBid.set(true);
    }

    private LocalAdServer.Response bid(LocalAdServer.Request request) throws Exception {
        if (failNextBid.getAndSet(false)) {
            return new LocalAdServer.Response(500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
        }
        JSONObject bidRequest = new JSONObject(decrypt(unzip(request.body)));
        bidRequests.add(bidRequest);
        JSONObject imp = bidRequest.getJSONObject("imp");
        String format = String.valueOf(request.header("Ad-Format-Type"));
        String unit = imp.optString("tagid");
        double floor = imp.optDouble("bidfloor", 0.0);
        if (floor > MAX_PRICE) {
            return new LocalAdServer.Response(204, "text/plain", new byte[0]);
        }
        int width = 320;
        int height = 480;
        JSONObject banner = imp.optJSONObject("banner");
        if (banner != null) {
            width = banner.getInt("w");
            height = banner.getInt("h");
        } else if (format.equals("native")) {
            width = 300;
            height = 250;
        }
        int id = bids.incrementAndGet();
        double price = Math.min(MAX_PRICE, Math.round((floor + 0.5) * 100) / 100.0);
        String adm;
        if (unit.contains("nomedia")) {
            adm = "<VAST version=\"4.0\"><Ad id=\"" + id + "\"><InLine><AdSystem>local</AdSystem>"
                    + "<Error>" + base + "vast/error?code=[ERRORCODE]&amp;u=" + unit + "</Error>"
                    + "<Creatives><Creative><Linear><Duration>00:00:10</Duration><MediaFiles/></Linear></Creative>"
                    + "</Creatives></InLine></Ad></VAST>";
        } else if (unit.contains("wrapper")) {
            adm = "<VAST version=\"4.0\"><Ad id=\"" + id + "\"><Wrapper><AdSystem>local</AdSystem>"
                    + "<VASTAdTagURI>" + base + "vast/inline?u=" + unit + "</VASTAdTagURI>"
                    + "<Impression>" + base + "vast/wrapper-impression?u=" + unit + "</Impression>"
                    + "<Creatives><Creative><Linear><TrackingEvents>"
                    + "<Tracking event=\"start\">" + base + "vast/wrapper-start?u=" + unit + "</Tracking>"
                    + "</TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>";
        } else if (unit.contains("video")) {
            adm = inlineVast(unit, true);
        } else {
            adm = "<html><head><script src=\"mraid.js\"></script></head><body style=\"margin:0\">"
                    + "<a href=\"" + base + "landing?u=" + unit + "\"><div style=\"width:" + width + "px;height:" + height
                    + "px;background:#0a6;color:#fff\">" + format + " ad " + id + " at " + price + " USD</div></a></body></html>";
        }
        String t = base + "t/";
        String q = "?u=" + unit + "&bid=" + id;
        JSONObject answer = new JSONObject()
                .put("winner_price", price)
                .put("winner_ad_markup", adm)
                .put("winner_curr", "USD")
                .put("winner_demand_partner", "LB")
                .put("creative_width", width)
                .put("creative_height", height)
                .put("click_url", t + "click" + q)
                .put("imp_url", t + "imp" + q)
                .put("q1_url", t + "q1" + q)
                .put("q2_url", t + "q2" + q)
                .put("q3_url", t + "q3" + q)
                .put("q4_url", t + "q4" + q)
                .put("exp_time", 3600)
                .put("log_flag", 1)
                .put("rwd_url", t + "rwd" + q)
                .put("viewability_url", t + "view" + q)
                .put("custom_params", new JSONObject().put("offline_ad_storage_size", 50));
        return new LocalAdServer.Response(200, "text/plain", encrypt(answer.toString()).getBytes(StandardCharsets.UTF_8));
    }

    /** A VAST InLine with an MP4 media file, all tracking events, a companion end card and an icon. */
    private String inlineVast(String unit, boolean withVerification) {
        String v = base + "vast/";
        String q = "?u=" + unit;
        StringBuilder events = new StringBuilder();
        for (String e : new String[] {"creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
                "mute", "unmute", "pause", "resume", "skip", "closeLinear"}) {
            events.append("<Tracking event=\"").append(e).append("\">").append(v).append(e).append(q).append("</Tracking>");
        }
        return "<VAST version=\"4.0\"><Ad id=\"" + unit + "\"><InLine><AdSystem>local</AdSystem><AdTitle>" + unit + "</AdTitle>"
                + "<Impression>" + v + "impression" + q + "</Impression>"
                + "<Error>" + v + "error?code=[ERRORCODE]&amp;u=" + unit + "</Error>"
                + (withVerification ? "<AdVerifications><Verification vendor=\"local\"><JavaScriptResource apiFramework=\"omid\">"
                        + base + "media/verify.js</JavaScriptResource><VerificationParameters>u=" + unit
                        + "</VerificationParameters></Verification></AdVerifications>" : "")
                + "<Creatives><Creative><Linear skipoffset=\"00:00:05\"><Duration>00:00:10</Duration>"
                + "<TrackingEvents>" + events + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough>" + base + "landing" + q + "</ClickThrough>"
                + "<ClickTracking>" + v + "click" + q + "</ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" bitrate=\"500\" width=\"320\" height=\"240\">"
                + base + "media/video.mp4</MediaFile></MediaFiles>"
                + "<Icons><Icon program=\"AdChoices\" width=\"20\" height=\"20\">"
                + "<StaticResource creativeType=\"image/png\">" + base + "media/icon.png</StaticResource>"
                + "<IconClicks><IconClickThrough>" + base + "landing" + q + "</IconClickThrough>"
                + "<IconClickTracking>" + v + "iconclick" + q + "</IconClickTracking></IconClicks>"
                + "<IconViewTracking>" + v + "iconview" + q + "</IconViewTracking></Icon></Icons>"
                + "</Linear></Creative>"
                + "<Creative><CompanionAds><Companion width=\"320\" height=\"480\">"
                + "<StaticResource creativeType=\"image/png\">" + base + "media/endcard.png</StaticResource>"
                + "<TrackingEvents><Tracking event=\"creativeView\">" + v + "companionview" + q + "</Tracking></TrackingEvents>"
                + "<CompanionClickThrough>" + base + "landing" + q + "</CompanionClickThrough>"
                + "<CompanionClickTracking>" + v + "companionclick" + q + "</CompanionClickTracking>"
                + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
    }

    private LocalAdServer.Response logs(LocalAdServer.Request request) throws Exception {
        JSONArray entries = new JSONArray(decrypt(unzip(request.body)));
        for (int i = 0; i < entries.length(); i++) {
            errorLogs.add(entries.getJSONObject(i));
        }
        return text("ok");
    }

    private LocalAdServer.Response media(LocalAdServer.Request request) throws Exception {
        String path = request.uri;
        if (path.contains(".mp4")) {
            // The smallest MP4: one file-type box
            byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
            return new LocalAdServer.Response(200, "video/mp4", ftyp);
        }
        if (path.contains(".png")) {
            BufferedImage image = new BufferedImage(path.contains("icon") ? 20 : 320, path.contains("icon") ? 20 : 480,
                    BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return new LocalAdServer.Response(200, "image/png", out.toByteArray());
        }
        if (path.contains(".js")) {
            return new LocalAdServer.Response(200, "application/javascript", "// verification".getBytes(StandardCharsets.UTF_8));
        }
        return new LocalAdServer.Response(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static LocalAdServer.Response text(String body) {
        return new LocalAdServer.Response(200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String query(String uri, String name) {
        int q = uri.indexOf('?');
        if (q < 0) {
            return "";
        }
        for (String pair : uri.substring(q + 1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static byte[] unzip(byte[] body) throws Exception {
        if (body.length < 2 || (body[0] & 0xff) != 0x1f || (body[1] & 0xff) != 0x8b) {
            return body;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return LocalAdServer.readAll(in);
        }
    }

    /** The SDK's wire form: Base64(IV + AES/CBC/PKCS5Padding(text)). */
    static String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[16 + sealed.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(sealed, 0, all, 16, sealed.length);
        return Base64.getEncoder().encodeToString(all);
    }

    static String decrypt(byte[] body) throws Exception {
        byte[] all = Base64.getDecoder().decode(new String(body, StandardCharsets.UTF_8).trim());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(all, 0, 16));
        return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }
}
