/*
 * Downloads one HTTP resource into a local file, with an optional login check, retries, progress
 * reporting and conditional requests. Subclasses fix R to their own type so the fluent setters
 * return it through request(). execute checks the login and repeats super.execute until it
 * succeeds or the retry count runs out; handleResponse records Last-Modified, Content-Length and
 * ETag, and handleEntity streams the body to the file through download. The Last-Modified and ETag
 * saved from one response become the If-Modified-Since and If-None-Match headers of the next
 * request made with the same object.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.CopyDataProgressCallback;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.ProgressCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.DateUtils;

public abstract class AbstractDownloadToFileRequest<R extends AbstractDownloadToFileRequest<R>> extends RequestTemplate<Void> {

    private File                  localFile;
    private boolean               loginRequired;
    private int                   retries;
    private CopyDataProgressCallback callback;
    /**
     * Server Last-Modified of the current response in epoch milliseconds, or -1 when the header is
     * absent or unparseable.
     */
    private long                  timeStamp;
    /**
     * Content-Length of the current response, or -1 when absent or not a number; passed to the
     * copy and to the progress callback.
     */
    private long                  length;
    private String                accept;
    /**
     * -1 sends no If-Modified-Since, -2 means use the local file's modification time, any other
     * value is epoch milliseconds; see getLastModified.
     */
    private long                  lastModified = -1;
    private String                eTag;


    public AbstractDownloadToFileRequest(HttpRequestContext requestContext, String url) {
        super(requestContext, url);
    }


    /**
     * Adds each header only when its value is set; DateUtils.formatDate writes the HTTP date form,
     * so a resolved lastModified becomes a standard If-Modified-Since value.
     */
    @Override
    protected Request createRequest(URI uri) {
        Request request = Request.Get(uri);

        String accept = getAccept();
        if (accept != null) {
            request.setHeader(HttpHeaders.ACCEPT, accept);
        }

        if (this.eTag != null) {
            request.setHeader(HttpHeaders.IF_NONE_MATCH, this.eTag);
        }

        long lastModified = getLastModified();
        if (lastModified != -1) {
            request.setHeader(HttpHeaders.IF_MODIFIED_SINCE, DateUtils.formatDate(new Date(lastModified)));
        }

        return request;
    }


    @Override
    public Void execute() throws IOException {
        // Checked once before any attempt, so a missing login fails at once instead of using up
        // retries.
        if (isLoginRequired() && !getApplication().isSessionLoggedIn()) {
            throw new IOException("Cannot download without being logged in");
        }

        for (;;) {
            try {
                return super.execute();
            }
            catch (Exception e) {
                // retries counts total attempts and is consumed on the object itself: with 3,
                // failures leave 2, then 1, and the third failure is thrown; with 0 or 1 only one
                // attempt is made.
                int currentRetries = getRetries();
                if (--currentRetries < 1) {
                    LogManager.get().log(Level.FINE, "Problem occured while trying to download file from URL {0}. No more retry-attempts left, giving up.", createRequestUri());
                    throw e;
                }

                LogManager.get().log(Level.FINE, "Problem occured while trying to download file from URL {0}. Retrying to download, {1} attempts left.", createRequestUri(), currentRetries);
                setRetries(currentRetries);
            }
        }
    }


    @Override
    protected Void handleResponse(HttpResponse response, Charset charset) throws IOException, URISyntaxException {
        // timeStamp and length are filled in before super.handleResponse runs, since download
        // reads both.
        Header lastModifiedHeader = response.getFirstHeader(HttpHeaders.LAST_MODIFIED);
        Date parsedDate = lastModifiedHeader == null ? null : DateUtils.parseDate(lastModifiedHeader.getValue());
        this.timeStamp = parsedDate == null ? -1 : parsedDate.getTime();

        try {
            Header contentLengthHeader = response.getFirstHeader(HttpHeaders.CONTENT_LENGTH);
            this.length = contentLengthHeader == null ? -1 : Long.parseLong(contentLengthHeader.getValue());
        }
        catch (NumberFormatException e) {
            LogManager.get().log(Level.FINEST, "Failed to parse Content-Length header", e);
            this.length = -1;
        }

        super.handleResponse(response, charset);
        // Storing the server time makes the next execute send it as If-Modified-Since, replacing
        // the -2 local-file mode.
        if (isTimestampSet()) {
            setLastModified(this.timeStamp);
        }

        Header etagHeader = response.getFirstHeader(HttpHeaders.ETAG);
        if (etagHeader != null) {
            this.eTag = etagHeader.getValue();
        }

        return null;
    }


    private boolean isTimestampSet() {
        return this.timeStamp != -1L;
    }


    /**
     * On any failure the rest of the body is read and dropped before rethrowing; an error while
     * draining is attached as suppressed, so the original cause stays the one thrown.
     */
    @Override
    protected Void handleEntity(InputStream content, Charset charset) throws IOException {

        InputStream in = null;

        try {
            in = new BufferedInputStream(content);
            return download(in);
        }
        catch (Exception ex) {
            if (in != null) {
                try {
                    IOUtils.get().exhaust(in);
                }
                catch (Exception ex1) {
                    ex.addSuppressed(ex1);
                }
            }

            throw ex;
        }

    }


    /**
     * Only the byte-stream form is supported, since the body is written to the file unchanged.
     */
    @Override
    protected Void handleEntity(BufferedReader reader) throws IOException {
        throw new UnsupportedOperationException();
    }


    /**
     * Reports progress 0 before and 1 after the copy, with a length of -1 when it is unknown. A
     * failed copy deletes the partial file so no truncated file remains; only after success is the
     * file's modification time set to the server's Last-Modified, which setUseIfModifiedSince can
     * compare against later.
     */
    private Void download(final InputStream in) throws IOException {
        CopyDataProgressCallback downloadProgressCallback = getCallback();
        if (downloadProgressCallback != null) {
            downloadProgressCallback.progress(0, 0, this.length, null);
        }

        final String url = createRequestUri();
        getApplication().log(Level.FINER, "Downloading {0}", url);

        boolean success = false;
        try {
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(getLocalFile()))) {
                IOUtils.get().copy(in, out, this.length, downloadProgressCallback);
            }
            success = true;
        }
        finally {
            if (!success) {
                getLocalFile().delete();
                getApplication().log(Level.WARNING, "Download of {0} did not succeed. Deleting File.", url);
            }
        }

        if (isTimestampSet()) {
            getLocalFile().setLastModified(this.timeStamp);
        }

        if (downloadProgressCallback != null) {
            downloadProgressCallback.progress(1, this.length, this.length, null);
        }

        getApplication().log(Level.FINER, "Download finished: {0}", url);

        return null;
    }


    public File getLocalFile() {
        return this.localFile;
    }


    public R setLocalFile(File localFile) {
        this.localFile = localFile;
        return request();
    }


    public boolean isLoginRequired() {
        return this.loginRequired;
    }


    public R setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
        return request();
    }


    public int getRetries() {
        return this.retries;
    }


    public R setRetries(int retries) {
        this.retries = retries;
        return request();
    }


    public CopyDataProgressCallback getCallback() {
        return this.callback;
    }


    /**
     * A plain ProgressCallback is wrapped, so download can always call the
     * CopyDataProgressCallback form.
     */
    public R setCallback(ProgressCallback callback) {
        if (!(callback instanceof CopyDataProgressCallback)) {
            this.callback = new CopyDataProgressCallback(callback);
        }
        else {
            this.callback = (CopyDataProgressCallback) callback;
        }
        return request();
    }


    public String getAccept() {
        return this.accept;
    }


    public R setAccept(String accept) {
        this.accept = accept;
        return request();
    }


    public String getETag() {
        return this.eTag;
    }


    public boolean usesIfNoneMatch() {
        return this.eTag != null;
    }


    public R setETag(String eTag) {
        this.eTag = eTag;
        return request();
    }


    /**
     * Resolves the -2 mode at call time: the local file's modification time if it exists as a
     * regular file, otherwise -1, meaning no conditional header.
     */
    public long getLastModified() {
        /* -2 means: take the modification time of the existing local file */
        if (this.lastModified == -2L) {
            if (getLocalFile() != null && getLocalFile().isFile()) {
                return getLocalFile().lastModified();
            }
            return -1L;
        }

        return this.lastModified;
    }


    public boolean usesIfModifiedSince() {
        return getLastModified() != -1L;
    }


    public R setLastModified(long lastModified) {
        this.lastModified = lastModified;
        return request();
    }


    public R setUseIfModifiedSince() {
        this.lastModified = -2L;
        return request();
    }


    /**
     * The unchecked cast holds as long as each subclass names itself as R.
     */
    protected final R request() {
        @SuppressWarnings("unchecked")
        R request = (R) this;

        return request;
    }
}
