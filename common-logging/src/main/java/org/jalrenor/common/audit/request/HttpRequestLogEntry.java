/*
 * Holds the details of one HTTP request for logging. They are filled in through chained setters,
 * and every one of them returns the same instance. Timing works by calling start() to record the
 * current epoch millis and later stop() to store the difference as the duration; duration(...) can
 * also set it directly. Unknown Long values stay null, while status defaults to 0.
 */
package org.jalrenor.common.audit.request;

import org.jalrenor.common.ClockUtils;

@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
public class HttpRequestLogEntry {

    private String method;
    private String path;
    private String query;
    private String requestUri;
    private String scheme;
    private String remoteAddress;
    private String username;
    private String protocol;
    private String userAgent;
    // Primitive, so it reads 0 until status(...) is called; RequestLogger writes any value that is
    // not above 0 as "0".
    private int    status;
    private Long requestContentLength;
    private Long responseContentLength;
    private Long duration;
    // Null until start() is called, and while it is null, stop() leaves duration untouched.
    private Long startTime;

    public String getMethod() {
        return method;
    }

    public HttpRequestLogEntry method(String method) {
        this.method = method;
        return this;
    }

    public String getPath() {
        return path;
    }

    public HttpRequestLogEntry path(String path) {
        this.path = path;
        return this;
    }

    public String getQuery() {
        return query;
    }

    public HttpRequestLogEntry query(String query) {
        this.query = query;
        return this;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public HttpRequestLogEntry requestUri(String requestUri) {
        this.requestUri = requestUri;
        return this;
    }

    public String getScheme() {
        return scheme;
    }

    public HttpRequestLogEntry scheme(String scheme) {
        this.scheme = scheme;
        return this;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public HttpRequestLogEntry remoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public HttpRequestLogEntry username(String username) {
        this.username = username;
        return this;
    }

    public String getProtocol() {
        return protocol;
    }

    public HttpRequestLogEntry protocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public HttpRequestLogEntry userAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public HttpRequestLogEntry status(int status) {
        this.status = status;
        return this;
    }

    public Long getRequestContentLength() {
        return requestContentLength;
    }

    public HttpRequestLogEntry requestContentLength(Long contentLength) {
        this.requestContentLength = contentLength;
        return this;
    }

    public Long getResponseContentLength() {
        return responseContentLength;
    }

    public HttpRequestLogEntry responseContentLength(Long contentLength) {
        this.responseContentLength = contentLength;
        return this;
    }

    public Long getDuration() {
        return duration;
    }

    public HttpRequestLogEntry duration(Long duration) {
        this.duration = duration;
        return this;
    }

    // Each call overwrites the start time, so only the latest start() counts for the next stop().
    public HttpRequestLogEntry start() {
        this.startTime = ClockUtils.epochMillis();
        return this;
    }

    public HttpRequestLogEntry stop() {
        if (this.startTime != null) {
            // Difference of the two epochMillis() readings, which overwrites any value given to
            // duration(...); for example, a start at 1000 and a stop at 1250 give 250. Calling
            // stop() again measures from the same start.
            this.duration = ClockUtils.epochMillis() - this.startTime;
        }
        return this;
    }

    @Override
    public String toString() {
        // Null fields print as "null" and status always prints, for example "https GET /items
        // 200", or "null null null 0" for an empty entry.
        return String.join(" ", scheme, method, path, "" + status);
    }
}
