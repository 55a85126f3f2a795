/*
 * Asks the server whether the account behind the current token has accepted the recent terms and
 * privacy policy, and stores the answer in the session account.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpHeaders;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;

public class AccountAcceptedTermsRequest extends ChckoutRequestTemplateRequest {

    public AccountAcceptedTermsRequest(HttpRequestContext requestContext) {
        super(requestContext, "account/terms/accepted");
    }


    @Override
    protected Request createRequest(URI uri) {
        // The token goes URL-encoded into the query string of a GET under the /chckout/ base URL.
        Request request = Request.Get(uri + "?token=" + HttpUtils.urlEncode(getToken()));
        request.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_FORM_URLENCODED.toString());
        request.setHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.toString());

        return request;
    }


    @Override
    protected String getRestBaseUrl() {
        return getRequestContext().getServerBaseUrl() + "/chckout/";
    }


    /**
     * Joins the lines without separators, which JSON parsing tolerates, reads the boolean accepted
     * field, saves it on the session account and returns it as "true" or "false".
     */
    @Override
    protected String handleEntity(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        JsonObject jsonObject = new JsonParser().parse(sb.toString()).getAsJsonObject();

        boolean accepted = jsonObject.get("accepted").getAsBoolean();
        getApplication().getModel().getSession().getAccount().setRecentIxvezaTermsAndPrivacyPolicyAccepted(accepted);
        return String.valueOf(accepted);
    }


    @Override
    public ChckoutRequestTemplateRequest setToken(String token) {
        return super.setToken(token);
    }

}
