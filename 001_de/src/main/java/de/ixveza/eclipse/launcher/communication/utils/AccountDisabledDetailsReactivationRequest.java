/*
 * Fetches the disabled and deletion dates of the account behind a token and writes them into an
 * Account set beforehand with setAccount. handleResponseStatus inspects a 400 reply for two known
 * error types and, if one matches, marks the account as not disabled, so handleEntity skips
 * parsing. Otherwise the JSON dates are copied to the account and the model's terms flags are
 * updated.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.ixveza.eclipse.launcher.model.Account;
import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;

public class AccountDisabledDetailsReactivationRequest extends ChckoutRequestTemplateRequest {

    /**
     * Error type the server sends in a 400 body when the account is not disabled.
     */
    private final String TYPED_EXCEPTION = "ACCOUNT_NOT_DISABLED";
    /**
     * Set by handleResponseStatus; once true, handleEntity returns null without reading the body.
     */
    private boolean accountNotDisabled;
    private Account account;


    public AccountDisabledDetailsReactivationRequest(HttpRequestContext requestContext) {
        super(requestContext, "account/accountDisabledDetails");
    }


    @Override
    protected Request createRequest(URI uri) {
        Request request = Request.Get(uri + "?token=" + HttpUtils.urlEncode(getToken()));
        request.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_FORM_URLENCODED.toString());
        request.setHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.toString());

        return request;
    }


    @Override
    protected String getRestBaseUrl() {
        return getRequestContext().getServerBaseUrl() + "/chckout/";
    }


    @Override
    protected void handleResponseStatus(int statusCode, String reasonPhrase, HttpEntity entity) throws IOException {
        if (statusCode == HttpStatus.SC_BAD_REQUEST) {
            // The \A delimiter makes the whole body one token; an empty body is treated as an
            // empty JSON object.
            Scanner scanner = new Scanner(entity.getContent()).useDelimiter("\\A");
            String next = scanner.hasNext() ? scanner.next() : "{}";
            String errorType = new JsonParser().parse(next).getAsJsonObject().get("errorType").getAsString();
            // Not disabled also clears termsDeclined in the model, while an invalid token only
            // sets the flag; any other 400 or status goes to the default handling.
            if (TYPED_EXCEPTION.equals(errorType)) {
                getApplication().getModel().setTermsDeclined(false);
                this.accountNotDisabled = true;
                return;
            }
            if ("INVALID_TOKEN".equals(errorType)) {
                this.accountNotDisabled = true;
                return;
            }
        }
        super.handleResponseStatus(statusCode, reasonPhrase, entity);
    }


    @Override
    protected String handleEntity(BufferedReader reader) throws IOException {
        if (this.accountNotDisabled) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        JsonObject jsonObject = new JsonParser().parse(sb.toString()).getAsJsonObject();

        // Dates arrive as ISO date-time strings, and parsing into LocalDate keeps only the date
        // part; a JSON null leaves the account's current value unchanged.
        JsonElement deleteDateEle = jsonObject.get("deleteDate");
        if (!deleteDateEle.isJsonNull()) {
            this.account.setDeleteDate(LocalDate.parse(deleteDateEle.getAsString(), DateTimeFormatter.ISO_DATE_TIME));
        }

        JsonElement disabledDateEle = jsonObject.get("disabledDate");
        if (!disabledDateEle.isJsonNull()) {
            this.account.setDisabledDate(LocalDate.parse(disabledDateEle.getAsString(), DateTimeFormatter.ISO_DATE_TIME));
            // A disabled account counts as having declined the terms, and reporting of terms
            // updates is turned off.
            getApplication().getModel().setTermsDeclined(true);
            getApplication().getModel().setReportTermsUpdate(false);
        }

        return null;
    }


    @Override
    public ChckoutRequestTemplateRequest setToken(String token) {
        return super.setToken(token);
    }


    /**
     * Must be called before execution, since handleEntity writes to this account.
     */
    public void setAccount(Account account) {
        this.account = account;
    }
}
