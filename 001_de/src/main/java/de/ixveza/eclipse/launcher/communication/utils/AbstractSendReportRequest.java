/*
 * Base for requests that POST a report built by the subclass as a form-urlencoded UTF-8 body and
 * ignore what the server sends back.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHeaders;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public abstract class AbstractSendReportRequest extends RequestTemplate<Void> {

    protected AbstractSendReportRequest(HttpRequestContext requestContext, String restUrlPattern) {
        super(requestContext, restUrlPattern);
    }


    protected abstract String createReportContent();


    @Override
    protected Request createRequest(URI uri) {
        Request request = Request.Post(uri);
        request.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_FORM_URLENCODED.toString());

        // A null or empty report still sends the POST with the form content type header, just
        // without a body.
        String errorReport = createReportContent();
        if (!StringUtils.isNullOrEmpty(errorReport)) {
            StringEntity entity = new StringEntity(errorReport, StandardCharsets.UTF_8);
            entity.setContentType(ContentType.APPLICATION_FORM_URLENCODED.toString());
            request.body(entity);
        }

        return request;
    }


    @Override
    protected Void handleEmptyResponse() {
        return null;
    }


    /**
     * Reads the reply to its end and discards it; an empty reply likewise yields null.
     */
    @Override
    protected Void handleEntity(BufferedReader reader) throws IOException {
        IOUtils.get().exhaust(reader);
        return null;
    }
}
