/*
 * Checks Utils.sha1 against fixed uppercase hex digests, then checks that PririvikVolleyAPI builds
 * its URL, user and password from the stored OAuth token and secret. The password is recomputed
 * here from the nonce and timestamp read back from the URL's query.
 */
package pl.pririvik.api;

import android.net.Uri;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import pl.mm.MMOAuth;
import pl.mm.Utils;
import pl.pririvik.PririvikTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class PririvikVolleyAPITest extends PririvikTestBase {

    @Test
    public void sha1AndBasicAuthPassword() throws Exception {
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", Utils.sha1("abc"));
        assertEquals("009FAA5F08E81E3CB86AD4CC35988A43DF7AAD3A", Utils.sha1("pririvik518"));

        Utils.getPrefs(context).edit().putString(MMOAuth.PREF_KEY_TOKEN, "tok")
                .putString(MMOAuth.PREF_KEY_SECRET, "sekret").commit();
        PririvikVolleyAPI api = new PririvikVolleyAPI(context, "user");
        // The built URL carries the nonce and timestamp as query parameters, which the password
        // check below reads back.
        Uri url = Uri.parse(api.url);
        assertEquals("www.retailer.example", url.getHost());
        assertEquals("/api/mobile/user", url.getPath());
        assertEquals("https://www.retailer.example/api/mobile/user", api.simpleUrl);
        assertEquals("tok", api.user);
        // The signed text is nonce, timestamp and the stored secret joined by underscores.
        String signed = url.getQueryParameter("nonce") + "_" + url.getQueryParameter("timestamp") + "_sekret";
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(signed.getBytes(StandardCharsets.UTF_8));
        // Lowercase hex padded to 40 digits: BigInteger drops leading zero bytes, so a digest
        // starting with 0x00 would print only 38 digits without the padding.
        assertEquals(String.format("%040x", new BigInteger(1, digest)), api.password);
        // every call gets a new nonce, so a new password
        assertNotEquals(api.password, new PririvikVolleyAPI(context, "user").password);
    }
}
