/*
 * Describes the shop's OAuth 1.0a endpoints to the Scribe library. The request-token and
 * access-token endpoints are both fetched with GET. The user is sent to the authorization address
 * with the request token's value substituted into its oauth_token parameter.
 */
package pl.pririvik.api;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;
import org.scribe.model.Verb;

public class PririvikApi extends DefaultApi10a {

    private static final String AUTHORIZE_URL = "https://www.retailer.example/api/oauth/authorize?oauth_token=%s";
    private static final String REQUEST_TOKEN_RESOURCE = "https://www.retailer.example/api/oauth/initiate";
    private static final String ACCESS_TOKEN_RESOURCE = "https://www.retailer.example/api/oauth/token";

    @Override
    public Verb getAccessTokenVerb() {
        return Verb.GET;
    }

    @Override
    public Verb getRequestTokenVerb() {
        return Verb.GET;
    }

    @Override
    public String getAuthorizationUrl(Token requestToken) {
        // The %s placeholder receives the raw token string; String.format applies no URL encoding.
        return String.format(AUTHORIZE_URL, requestToken.getToken());
    }

    @Override
    public String getAccessTokenEndpoint() {
        return ACCESS_TOKEN_RESOURCE;
    }

    @Override
    public String getRequestTokenEndpoint() {
        return REQUEST_TOKEN_RESOURCE;
    }
}
