package de.ixveza.platform.analytics.impl.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.ixveza.platform.analytics.UsageEvent;
import de.ixveza.platform.analytics.UsageSender;
import de.ixveza.platform.analytics.impl.UsageSynchronizationFailureException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * Sends the event data to the internet.  The event is sent synchronously so the thread does not
 * return until the send completes.  This class can be overriden to support custom behavior.
 */
public class SimpleUsageSender<T extends UsageEvent> implements UsageSender<T> {


    /**
     * 60 seconds, value for read timeout
     */
    public static final int DEFAULT_READ_TIMEOUT = (int) TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS);
    /**
     * 4 seconds, value for connect timeout
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = (int) TimeUnit.MILLISECONDS.convert(4, TimeUnit.SECONDS);
    /**
     * 12 seconds, value for connection request timeout
     */
    public static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT = (int) TimeUnit.MILLISECONDS.convert(12, TimeUnit.SECONDS);

    /**
     * HTTP client
     */
    private CloseableHttpClient client;

    /**
     * Json interpreter
     */
    private Gson gson;

    public SimpleUsageSender() {
        this.client = buildClient();
        this.gson = new GsonBuilder().create();
    }

    /**
     * Creates a closable http client
     * @return the client
     */
    protected CloseableHttpClient buildClient() {
        CredentialsProvider credProvider = customCredentialsProvider();

        HttpClientBuilder clientBuilder = HttpClients.custom();
        clientBuilder.setRedirectStrategy(new PlatformRedirectStrategy()); //handle 308's

        clientBuilder.setMaxConnPerRoute(100);
        clientBuilder.setMaxConnTotal(200);

        SocketConfig defaultSocketConfig = SocketConfig.copy(SocketConfig.DEFAULT)
            .setSoTimeout(DEFAULT_READ_TIMEOUT)
            .setTcpNoDelay(true).build();
        clientBuilder.setDefaultSocketConfig(defaultSocketConfig);

        RequestConfig.Builder requestConfigBuilder = RequestConfig.copy(RequestConfig.DEFAULT);
        requestConfigBuilder.setSocketTimeout(DEFAULT_READ_TIMEOUT);
        requestConfigBuilder.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        requestConfigBuilder.setConnectionRequestTimeout(DEFAULT_CONNECTION_REQUEST_TIMEOUT);
        customizeRequestConfig(requestConfigBuilder);
        clientBuilder.setDefaultRequestConfig(requestConfigBuilder.build());

        if (credProvider != null) {
            clientBuilder.setDefaultCredentialsProvider(credProvider);
        }
        return clientBuilder.build();
    }

    /**
     * @param requestConfigBuilder can be customized by children
     * @return by default returns the input argument
     */
    public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
        return requestConfigBuilder;
    }

    /**
     * @return when sending a request, allows to overwrite the default credentials provider.
     * Returns null by default
     */
    public CredentialsProvider customCredentialsProvider() {
        return null;
    }

    @Override
    public void sendUsageEvents(List<T> eventsToSend,
                                String userId,
                                String userEmail) throws UsageSynchronizationFailureException {
        try {
            HttpPost httpPost = new HttpPost(createRequestUri());
            setEntity(eventsToSend, userId, userEmail, httpPost);
            setHeader(httpPost);
            try (CloseableHttpResponse response = client.execute(httpPost)) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode >= 300) {
                    throw new UsageSynchronizationFailureException("Found status " + statusCode + " code but expected status code to be less than 300.");
                }
            }
        } catch (URISyntaxException | IOException e) {
            throw new UsageSynchronizationFailureException("Failed to send usage events.", e);
        }
    }

    /**
     * Sets the body of a POST request
     * @param eventsToSend the usage events
     * @param userId current user id
     * @param userEmail current user email
     * @param httpPost current POST request
     */
    protected void setEntity(List<T> eventsToSend, String userId, String userEmail, HttpPost httpPost) {
        StringEntity entity = new StringEntity(createJson(eventsToSend, userId, userEmail), StandardCharsets.UTF_8);
        entity.setContentType(ContentType.APPLICATION_JSON.toString());
        httpPost.setEntity(entity);
    }

    /**
     * Sets the header of a POST request
     * @param httpPost current POST request
     */
    protected void setHeader(HttpPost httpPost) {
        httpPost.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
    }

    /**
     * Generates the json sent to the backend.
     * @param events the usage events
     * @param userId current user id
     * @param email current user email
     * @return the json
     */
    protected String createJson(List<T> events, String userId, String email) {
        JsonArray array = new JsonArray();
        for (UsageEvent launcherEvent : events) {
            JsonObject object = new JsonObject();
            if (email != null && !"".equals(email)) {
                object.addProperty("email", email);
            }
            if (userId != null && !"".equals(userId)) {
                object.addProperty("identifier", userId);
            }
            object.addProperty("event", launcherEvent.eventId());
            object.addProperty("version", launcherEvent.productVersion());
            object.addProperty("value", launcherEvent.payload());
            array.add(object);
        }
        return gson.toJson(array);
    }

    /**
     * @return creates the request target
     * @throws URISyntaxException if url is not valid
     */
    protected URI createRequestUri() throws URISyntaxException {
        return new URI("https://marketplace.example/rest/statistics/launcher/usage");
    }
}
