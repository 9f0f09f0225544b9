/*
 * Sends WebDAV requests over one OkHttpClient and turns the answers into exceptions or DavResource
 * lists. create builds the client with timeouts, redirects, optional Basic authentication and
 * optional certificate settings. Every request then goes through request(), which may attach the
 * credentials up front, and through execute(), which throws on transport errors and on non-2xx
 * statuses. list sends a PROPFIND and parses the multistatus XML: it keeps only propstat blocks
 * with a 200 status, maps known DAV properties to DavResource fields, and stores the rest by local
 * name as custom properties. get returns the live response stream to its caller, while the other
 * calls close their responses themselves.
 */
package com.sollavex.filemanager.webdav;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A small WebDAV client over OkHttp: PROPFIND (depth 0/1), GET (with extra headers such as Range),
 * PUT (optionally with "Expect: 100-continue"), MKCOL, DELETE, MOVE and COPY. Any status outside
 * 2xx becomes a WebDavException carrying it; transport errors become a WebDavException with
 * status 0 and the error as cause. Authentication is HTTP Basic.
 */
public class WebDavClient {
    private static final MediaType XML = MediaType.parse("application/xml; charset=utf-8");

    /**
     * Asks the server for all of its properties.
     */
    private static final String PROPFIND_ALLPROP =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>";
    /**
     * Asks for a fixed set of DAV properties only; it is used when list is called with allProp
     * false.
     */
    private static final String PROPFIND_PROPS =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:prop>"
                    + "<D:resourcetype/><D:getcontentlength/><D:getlastmodified/><D:getcontenttype/>"
                    + "<D:displayname/><D:creationdate/><D:getetag/></D:prop></D:propfind>";

    private final OkHttpClient http;
    /**
     * The value of the Basic Authorization header, or null when no user name was given.
     */
    private final String credentials;
    /**
     * Read on each request, so it affects every request built after it is set.
     */
    private boolean preemptive;

    private WebDavClient(OkHttpClient http, String credentials) {
        this.http = http;
        this.credentials = credentials;
    }

    /**
     * @param username   null or empty for no authentication
     * @param ignoreCert accept any server certificate and host name (self-signed servers)
     * @param timeoutMs  connect, read and write timeout
     */
    public static WebDavClient create(String username, String password, boolean ignoreCert, long timeoutMs) {
        // Credentials.basic encodes "user:password" in Base64 behind "Basic "; a null password is
        // sent as empty.
        final String credentials = (username == null || username.isEmpty()) ? null
                : Credentials.basic(username, password == null ? "" : password);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .followRedirects(true);
        if (credentials != null) {
            builder.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) {
                    // One try with the credentials; a second 401 is returned to the caller.
                    if (credentials.equals(response.request().header("Authorization"))) {
                        return null;
                    }
                    // OkHttp calls this on a 401 and retries with the returned request.
                    return response.request().newBuilder().header("Authorization", credentials).build();
                }
            });
        }
        if (ignoreCert) {
            try {
                X509TrustManager trustAll = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                builder.sslSocketFactory(ssl.getSocketFactory(), trustAll);
                builder.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            } catch (Exception e) {
                throw new IllegalStateException("TLS setup failed", e);
            }
        }
        // The header value is passed on so that request() can send it before any challenge when
        // preemptive mode is on.
        return new WebDavClient(builder.build(), credentials);
    }

    /**
     * When on, the credentials go with every request instead of only after a 401 (needed for
     * uploads, whose body cannot be sent twice).
     */
    public void setPreemptiveAuthentication(boolean preemptive) {
        this.preemptive = preemptive;
    }

    /**
     * Request.Builder.url rejects malformed URLs with IllegalArgumentException, which is turned
     * into a WebDavException here.
     */
    private Request.Builder request(String url) throws WebDavException {
        try {
            Request.Builder b = new Request.Builder().url(url);
            if (preemptive && credentials != null) {
                b.header("Authorization", credentials);
            }
            return b;
        } catch (IllegalArgumentException e) {
            throw new WebDavException("Invalid URL: " + url, e);
        }
    }

    /**
     * On success the caller owns the open response and must close it.
     */
    private Response execute(Request request) throws WebDavException {
        Response response;
        try {
            response = http.newCall(request).execute();
        } catch (IOException e) {
            throw new WebDavException(request.method() + " " + request.url() + " failed", e);
        }
        if (!response.isSuccessful()) {
            int code = response.code();
            String message = response.message();
            // Closed before throwing, because no caller ever sees a failed response to close it.
            // For example, a 404 becomes a WebDavException with code 404 and a message of method,
            // URL, code and reason.
            response.close();
            throw new WebDavException(request.method() + " " + request.url() + ": " + code + " " + message, code);
        }
        return response;
    }

    private void executeAndClose(Request request) throws WebDavException {
        execute(request).close();
    }

    public List<DavResource> list(String url, int depth) throws WebDavException {
        return list(url, depth, true);
    }

    /**
     * Depth 0 describes the resource itself; depth 1, per WebDAV, also lists its immediate
     * children.
     */
    public List<DavResource> list(String url, int depth, boolean allProp) throws WebDavException {
        RequestBody body = RequestBody.create(XML, allProp ? PROPFIND_ALLPROP : PROPFIND_PROPS);
        Request req = request(url).method("PROPFIND", body).header("Depth", String.valueOf(depth)).build();
        Response response = execute(req);
        try {
            ResponseBody rb = response.body();
            if (rb == null) {
                return new ArrayList<>();
            }
            return parseMultistatus(rb.byteStream());
        } catch (WebDavException e) {
            throw e;
        } catch (Exception e) {
            // XML and I/O failures while parsing are reported as an invalid answer, with the
            // original error as the cause.
            throw new WebDavException("Invalid PROPFIND response from " + url, e);
        } finally {
            // Runs on every path, including the early return for a missing body.
            response.close();
        }
    }

    public void createDirectory(String url) throws WebDavException {
        // MKCOL is sent without a body.
        executeAndClose(request(url).method("MKCOL", null).build());
    }

    public void delete(String url) throws WebDavException {
        executeAndClose(request(url).delete().build());
    }

    public void move(String sourceUrl, String destinationUrl, boolean overwrite) throws WebDavException {
        // Per WebDAV, Overwrite "F" makes the server refuse when the destination exists, and "T"
        // lets it replace the destination.
        executeAndClose(request(sourceUrl).method("MOVE", null)
                .header("Destination", destinationUrl)
                .header("Overwrite", overwrite ? "T" : "F").build());
    }

    public void copy(String sourceUrl, String destinationUrl, boolean overwrite) throws WebDavException {
        executeAndClose(request(sourceUrl).method("COPY", null)
                .header("Destination", destinationUrl)
                .header("Overwrite", overwrite ? "T" : "F").build());
    }

    public InputStream get(String url) throws WebDavException {
        return get(url, null);
    }

    /**
     * The returned stream holds the response; closing it releases the connection.
     */
    public InputStream get(String url, Map<String, String> headers) throws WebDavException {
        // Extra headers replace any header of the same name. For example, a Range header leads to
        // a 206 answer, which counts as 2xx and is accepted.
        Request.Builder b = request(url).get();
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                b.header(h.getKey(), h.getValue());
            }
        }
        Response response = execute(b.build());
        ResponseBody body = response.body();
        if (body == null) {
            response.close();
            throw new WebDavException("Empty response body: " + url, response.code());
        }
        // The response is left open on purpose; closing the returned stream releases it.
        return body.byteStream();
    }

    /**
     * Streams in to url. contentLength below 0 sends the body chunked.
     */
    public void put(String url, final InputStream in, String contentType, boolean expectContinue,
                    final long contentLength) throws WebDavException {
        final MediaType type = contentType == null ? null : MediaType.parse(contentType);
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return type;
            }

            @Override
            public long contentLength() {
                // A length of -1 makes OkHttp send the body chunked.
                return contentLength;
            }

            @Override
            public boolean isOneShot() {
                // Marks the body as one that cannot be written a second time, since the stream can
                // be read only once.
                return true;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = Okio.source(in);
                // Drains the stream into the request; the stream is not closed here, so the caller
                // still owns it.
                sink.writeAll(source);
            }
        };
        Request.Builder b = request(url).put(body);
        if (expectContinue) {
            // The client then waits for the server's 100 before sending the body, which lets the
            // server refuse, for example with 401 or 413, before any data goes out.
            b.header("Expect", "100-continue");
        }
        executeAndClose(b.build());
    }

    // ---- PROPFIND answer ----

    private static List<DavResource> parseMultistatus(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required: without it getElementsByTagNameNS finds nothing and
        // getLocalName returns null.
        f.setNamespaceAware(true);
        f.setExpandEntityReferences(false);
        DocumentBuilder db = f.newDocumentBuilder();
        // External entities and DTDs are resolved to nothing.
        db.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Document doc = db.parse(in);
        List<DavResource> result = new ArrayList<>();
        // Matches response elements at any depth in the document, whatever prefix the server uses
        // for the DAV namespace.
        NodeList responses = doc.getElementsByTagNameNS("DAV:", "response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            String href = null;
            long length = 0;
            Date modified = null;
            boolean directory = false;
            String contentType = null;
            Map<String, String> custom = new HashMap<>();

            for (Node n = response.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() != Node.ELEMENT_NODE) continue;
                // Only the first href of a response is used.
                if ("href".equals(n.getLocalName()) && href == null) {
                    href = n.getTextContent().trim();
                } else if ("propstat".equals(n.getLocalName())) {
                    Element propstat = (Element) n;
                    // Propstat blocks with another status, such as 404 for properties the server
                    // lacks, are skipped. This keeps their empty elements from overwriting values.
                    if (!isOkPropstat(propstat)) continue;
                    NodeList props = propstat.getElementsByTagNameNS("DAV:", "prop");
                    for (int p = 0; p < props.getLength(); p++) {
                        for (Node v = props.item(p).getFirstChild(); v != null; v = v.getNextSibling()) {
                            if (v.getNodeType() != Node.ELEMENT_NODE) continue;
                            String name = v.getLocalName();
                            String text = v.getTextContent() == null ? null : v.getTextContent().trim();
                            boolean dav = "DAV:".equals(v.getNamespaceURI());
                            if (dav && "getcontentlength".equals(name)) {
                                try {
                                    // A missing or non-numeric length leaves the value at 0;
                                    // Long.parseLong throws NumberFormatException for null as well
                                    // as for bad text.
                                    length = Long.parseLong(text);
                                } catch (NumberFormatException ignore) {
                                }
                            } else if (dav && "getlastmodified".equals(name)) {
                                modified = parseDate(text);
                            } else if (dav && "resourcetype".equals(name)) {
                                // A resourcetype that contains a DAV collection element marks a
                                // folder.
                                directory = ((Element) v).getElementsByTagNameNS("DAV:", "collection").getLength() > 0;
                            } else if (dav && "getcontenttype".equals(name)) {
                                contentType = text;
                            } else if (!dav || !isStandardProp(name)) {
                                // Properties from other namespaces, and DAV properties not in the
                                // standard list, are stored by local name. Equal local names from
                                // two namespaces therefore overwrite each other, and the last one
                                // wins. For example, a vendor "favorite" property with text "1"
                                // becomes customProps "favorite" = "1".
                                custom.put(name, text);
                            }
                        }
                    }
                }
            }
            // A response without an href is left out of the result.
            if (href != null) {
                result.add(new DavResource(href, length, modified, directory, contentType, custom));
            }
        }
        return result;
    }

    private static boolean isOkPropstat(Element propstat) {
        NodeList status = propstat.getElementsByTagNameNS("DAV:", "status");
        // A propstat without a status is treated as valid.
        if (status.getLength() == 0) return true;
        String s = status.item(0).getTextContent();
        // A status line such as "HTTP/1.1 200 OK" contains " 200" and passes.
        return s != null && s.contains(" 200");
    }

    private static boolean isStandardProp(String name) {
        // These standard DAV properties are dropped rather than kept as custom ones.
        switch (name) {
            case "creationdate":
            case "displayname":
            case "getcontentlanguage":
            case "getetag":
            case "lockdiscovery":
            case "supportedlock":
            case "quota-used-bytes":
            case "quota-available-bytes":
                return true;
            default:
                return false;
        }
    }

    private static Date parseDate(String text) {
        if (text == null) return null;
        // Tries the HTTP date form used for getlastmodified first, then ISO 8601 with a literal Z,
        // then ISO 8601 with a numeric offset such as +0100.
        String[] patterns = {"EEE, dd MMM yyyy HH:mm:ss zzz", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssZ"};
        for (String pattern : patterns) {
            // A new formatter is made on each try because SimpleDateFormat is not thread-safe.
            // Locale.US keeps day and month names parsing in English whatever the device's locale.
            SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
            // GMT applies where the pattern carries no zone of its own, as with the literal 'Z'
            // form.
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return fmt.parse(text);
            } catch (ParseException ignore) {
            }
        }
        // Text that matches none of the patterns gives null, the same as a missing date.
        return null;
    }
}
