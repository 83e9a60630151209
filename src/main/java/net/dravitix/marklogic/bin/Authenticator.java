/*
 * Builds HTTP Authorization header values from a WWW-Authenticate challenge. The constructor
 * parses the challenge once into lowercase-named parameters and records whether it is Digest. Each
 * answer call returns "Basic base64(user:password)" for a non-Digest challenge. For Digest it
 * computes HA1 = md5(user:realm:password) and HA2 = md5(method:uri) and combines them with the
 * nonce. Because answer is synchronized, concurrent requests get distinct, increasing nonce
 * counts.
 */
package net.dravitix.marklogic.bin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers a server's WWW-Authenticate challenge, Digest (MD5, qop auth) or Basic, with the user
 * and password bytes of a form. NioClient keeps one per server address, so the digest nonce count
 * goes up with every request that reuses the challenge.
 */
public class Authenticator {
    /**
     * Group 1 is the name, group 2 a quoted value and group 3 an unquoted value ending at
     * whitespace or a comma. For example, realm="a b", qop=auth yields realm=a b and qop=auth.
     */
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,]*))");
    /**
     * Shared by every instance to make the client nonces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final boolean digest;
    private final Map<String, String> params = new HashMap<>();
    /**
     * Incremented before use, so the first answered request sends nc=00000001.
     */
    private int nonceCount = 0;

    public Authenticator(byte[] wwwAuthenticateValue) {
        // ISO-8859-1 maps each byte to exactly one char, so no header byte is lost or rejected.
        String challenge = new String(wwwAuthenticateValue, StandardCharsets.ISO_8859_1).trim();
        // The scheme test ignores case; any challenge not starting with "Digest" is answered as
        // Basic.
        digest = challenge.regionMatches(true, 0, "Digest", 0, 6);
        for (Matcher m = PARAM.matcher(challenge); m.find();) {
            // Names are lowercased so the later lookups of "realm", "nonce", "opaque" and "qop"
            // match whatever case the server used. If a name repeats, the last value wins.
            params.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        }
    }

    /**
     * The Authorization header value for one request.
     *
     * @param uri the request target as written in the request line
     */
    synchronized String answer(String method, String uri, byte[] user, byte[] password) {
        if (!digest) {
            return "Basic " + Base64.getEncoder().encodeToString(join(user, bytes(":"), password));
        }
        String realm = params.get("realm"), nonce = params.get("nonce"), opaque = params.get("opaque");
        // The user and password stay raw bytes and are joined around the UTF-8 ":realm:"
        // separator, so their own encoding is hashed unchanged.
        String ha1 = md5(join(user, bytes(":" + realm + ":"), password));
        // The uri must be exactly the one written in the request line, or the server's HA2 will
        // not match.
        String ha2 = md5(bytes(method + ":" + uri));
        StringBuilder sb = new StringBuilder("Digest username=\"")
                .append(new String(user, StandardCharsets.UTF_8)).append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", algorithm=MD5");
        // A challenge without qop gets the older response md5(HA1:nonce:HA2), with no nc or
        // cnonce.
        if (params.get("qop") == null) {
            sb.append(", response=\"").append(md5(bytes(ha1 + ":" + nonce + ":" + ha2))).append('"');
        } else {
            // nc is eight lowercase hex digits, so the tenth request sends 0000000a. Whatever qop
            // list the server offered, the answer always uses qop=auth. The cnonce is the random
            // long in hex, without leading zeros.
            String nc = String.format("%08x", ++nonceCount), cnonce = Long.toHexString(RANDOM.nextLong());
            sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce)
                    .append("\", response=\"")
                    .append(md5(bytes(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2))).append('"');
        }
        // When the server sent opaque, it is echoed back unchanged.
        if (opaque != null) {
            sb.append(", opaque=\"").append(opaque).append('"');
        }
        return sb.toString();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] join(byte[] a, byte[] b, byte[] c) {
        // The result is a new array of a, b and c in order, and the inputs are not changed.
        byte[] r = new byte[a.length + b.length + c.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        System.arraycopy(c, 0, r, a.length + b.length, c.length);
        return r;
    }

    private static String md5(byte[] data) {
        try {
            // The digest is returned as 32 lowercase hex chars, as Digest authentication expects.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is wrapped unchecked.
            throw new IllegalStateException(e);
        }
    }
}
