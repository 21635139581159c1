package com.calmetra.wmc.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.utils.ImageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Handler to execute and manage HTTP/HTTPS GET/POST requests
 */
public class ONMHttpClient
{

    /**
     * HTTP response
     */
    private InputStream answer;
    /**
     * proxy URL
     */
    private String proxyURL;
    /**
     * SSL factory
     */
    private SSLSocketFactory sslSocketFactory;
    /**
     * redirect handler
     */
    private RedirectHandler redirectHandler;
    /**
     * HTTP request in progress
     */
    private HttpRequestBase httpRequest;
    /**
     * HTTP client in progress
     */
    private DefaultHttpClient httpClient;
    /**
     * max number of retries
     */
    private int maxRetries = 0;

    private static final String TAG = "ONMHttpClient";

    /**
     * Class constructor
     * 
     * @param maxNumberOfRetries
     *            Maximum number of retries
     */
    public ONMHttpClient(int maxNumberOfRetries) {
        // This value is used only to extend the attempt count after a NullPointerException.
        maxRetries = maxNumberOfRetries;
        answer = null;
        proxyURL = null;
        sslSocketFactory = null;
        redirectHandler = null;
        httpRequest = null;
        httpClient = null;
    }

    /**
     * set proxy to use in requests
     * 
     * @param pURL
     *            proxy URL
     */
    public void setProxyURL(String pURL) {
        proxyURL = pURL;
    }

    /**
     * set SSL factory
     * 
     * @param sslFactory
     *            SSL factory
     */
    public void setSSLSocketFactory(SSLSocketFactory sslFactory) {
        sslSocketFactory = sslFactory;
    }

    /**
     * set redirect handler
     * 
     * @param redHandler
     *            Redirect handler
     */
    public void setRedirectHandler(RedirectHandler redHandler) {
        redirectHandler = redHandler;
    }

    /**
     * send a GET request
     * 
     * @param url
     *            The request URL string
     * @return The HTTP status code
     */
    public int doGet(String url) {
        // Method 0 selects GET in execute.
        return execute(HttpHelper.GET, url, null, null);
    }

    /**
     * send a GET request
     * 
     * @param url
     *            The request URL string
     * @param parameters
     *            The parameters as name/value pairs.
     * @return The HTTP status code
     */
    public int doGet(String url, List<NameValuePair> parameters) {
        return execute(HttpHelper.GET, url, parameters, null);
    }

    /**
     * send a GET request
     * 
     * @param url
     *            The request URL string
     * @param parameters
     *            The URL parameters as name/value pairs.
     * @param headers
     *            The request headers as name/value pairs.
     * @return The HTTP status code
     */
    public int doGet(String url, List<NameValuePair> parameters, List<NameValuePair> headers) {
        return execute(HttpHelper.GET, url, parameters, headers);
    }

    /**
     * send a POST request
     * 
     * @param url
     *            The request URL string
     * @return The HTTP status code
     */
    public int doPost(String url) {
        // Method 1 selects POST in execute.
        return execute(HttpHelper.POST, url, null, null);
    }

    /**
     * send a POST request
     * 
     * @param url
     *            The request URL string
     * @param parameters
     *            The URL parameters as name/value pairs.
     * @return The HTTP status code
     */
    public int doPost(String url, List<NameValuePair> parameters) {
        // For POST, the parameters are sent as a form body, not as URL query parameters.
        return execute(HttpHelper.POST, url, parameters, null);
    }

    /**
     * send a POST request
     * 
     * @param url
     *            The request URL string
     * @param parameters
     *            The body parameters as name/value pairs.
     * @param headers
     *            The request headers as name/value pairs.
     * @return The HTTP status code
     */
    public int doPost(String url, List<NameValuePair> parameters, List<NameValuePair> headers) {
        return execute(HttpHelper.POST, url, parameters, headers);
    }

    /**
     * get HTTP response
     * 
     * @return response
     */
    public InputStream getAnswer() {
        return answer;
    }

    /**
     * convert the response to a string
     * 
     * @param response
     *            HTTP/HTTPS response(stream)
     * @return converted string
     */
    public String convertToString(InputStream response) {
        String retVal = null;
        StringBuffer result = null;
        String line = null;
        if (response != null) {
            try {
                final BufferedReader buffer = new BufferedReader(new InputStreamReader(response), 8192);
                result = new StringBuffer();
                // readLine strips line terminators, so "a\nb" becomes "ab".
                while ((line = buffer.readLine()) != null) {
                    result.append(line);
                }
                retVal = result.toString();
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                        "convertToString: " + retVal);
            } catch (OutOfMemoryError e) {
                System.gc();
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG,
                        "convertToString: " + e.getMessage());
            } catch (Exception e) {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG,
                        "convertToString: " + e.getMessage());
            } finally {
                try {
                    response.close();
                } catch (Exception e) {
                    ReportManagerAPI.log(LogLevel.LL_ERROR, TAG,
                            "convertToString: " + e.getMessage());
                }
            }
        }
        // Returns null for a null stream or any read failure. The stream is always closed, so it
        // cannot be read a second time.
        return retVal;
    }

    /**
     * convert the response to bitmap image
     * 
     * @param response
     *            HTTP/HTTPS response(stream)
     * @return The bitmap image
     */
    public Bitmap convertToBitmap(InputStream response) {
        Bitmap bitmap = null;
        if (response != null) {
            try {
                // Returns null if the data cannot be decoded. Only OutOfMemoryError is caught
                // here, so other exceptions reach the caller after the stream is closed.
                bitmap = BitmapFactory.decodeStream(response);
            } catch (OutOfMemoryError e) {
                System.gc();
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG,
                        "convertToBitmap: " + e.getMessage());
            } finally {
                try {
                    response.close();
                } catch (Exception e) {
                    ReportManagerAPI.log(LogLevel.LL_ERROR, TAG,
                            "convertToBitmap: " + e.getMessage());
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns the downscaled image from the HTTP response
     * 
     * @param response
     *            the HTTP response
     * @param targetSize
     *            the target size
     * @return The downscaled bitmap image
     */
    public Bitmap convertToBitmap(InputStream response, int targetSize) {
        Bitmap bitmap = null;
        if (response != null) {
            try {
                // Unlike the single-argument variant, this one also catches exceptions and returns
                // null for them.
                bitmap = ImageUtils.decodeBitmap(response, targetSize);
            } catch (Exception e) {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG,
                        "convertToBitmap " + e.getMessage());
            } catch (OutOfMemoryError e) {
                System.gc();
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG,
                        "convertToBitmap " + e.getMessage());
            } finally {
                try {
                    response.close();
                } catch (Exception e) {
                    ReportManagerAPI.log(LogLevel.LL_ERROR, TAG,
                            "convertToBitmap " + e.getMessage());
                }
            }
        }
        return bitmap;
    }

    /**
     * shutdown connection
     */
    public void shutdown() {
        if (null != httpRequest) {
            // The request is aborted before the manager shuts down, so a blocked execute is
            // interrupted. Setting the fields to null makes repeated calls do nothing.
            httpRequest.abort();
            httpRequest = null;
        }
        if (null != httpClient) {
            final ClientConnectionManager connMgr = httpClient.getConnectionManager();
            if (null != connMgr) {
                connMgr.shutdown();
            }
            httpClient = null;
        }
    }

    /* ***************************************************************** */
    /* PROTECTED */
    /* ***************************************************************** */

    /**
     * Execute a request
     * 
     * @param method
     *            Method: 0 for GET or 1 for POST
     * @param url
     *            Request URL string
     * @param parameters
     *            URL parameters
     * @param headers
     *            HTTP Headers
     * @return HTTP Status code, -2 for an invalid URL or -3 for a failed request
     */
    protected int execute(int method, String url, List<NameValuePair> parameters, List<NameValuePair> headers) {
        int retVal = -1;
        // clean previous response
        answer = null;
        // step 1: be sure all previous connections are closed!!
        shutdown();
        try {
            final URI uri = convertToURI(url);
            URI proxyURI = null;
            // A null proxyURL gives a null URI, which means no proxy is set. A proxy must pass the
            // same scheme and port checks as the request URL.
            proxyURI = convertToURI(proxyURL);
            // step 2: send request
            int numberOfRetries = HttpHelper.REQUESTS_MAX_ATTEMPS;

            // This guarantees at least one attempt even if the configured attempt count is zero or
            // negative.
            if (numberOfRetries <= 0) {
                numberOfRetries = 1;
            }
            for (int requestTry = 0; requestTry < numberOfRetries; requestTry++) {
                // HTTP params
                final HttpParams httpParameters = new BasicHttpParams();
                // set HTTP version
                HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
                // set charset
                HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
                // set user agent
                HttpProtocolParams.setUserAgent(httpParameters, HttpHelper.USER_AGENT);
                // activate the expect continue semantics
                HttpProtocolParams.setUseExpectContinue(httpParameters, true);
                // The same limit applies to connecting and to each blocking read.
                HttpConnectionParams.setConnectionTimeout(httpParameters, HttpHelper.TIMEOUT_MS);
                HttpConnectionParams.setSoTimeout(httpParameters, HttpHelper.TIMEOUT_MS);

                // registers schemes for both HTTP/HTTPS 
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), HttpHelper.PORT_HTTP));
                // support SSL connections
                if (null != sslSocketFactory) {
                    schemeRegistry.register(new Scheme("https", sslSocketFactory, HttpHelper.PORT_HTTPS));
                } else {
                    // The default factory is stored in the field, so later calls and retries keep
                    // reusing it.
                    sslSocketFactory = SSLSocketFactory.getSocketFactory();
                    schemeRegistry.register(new Scheme("https", sslSocketFactory, HttpHelper.PORT_HTTPS));
                }
                if (requestTry != 0) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "execute " + "Retrying... [#" + requestTry + "] -" + uri);
                }
                // Each attempt builds a new connection manager and client, because the previous
                // ones were shut down in the finally block.
                final ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
                // create HTTP client
                httpClient = new DefaultHttpClient(ccm, httpParameters);
                // set credentials and the redirect handler
                httpClient.getCredentialsProvider().setCredentials(new AuthScope("203.0.113.10", 80), new UsernamePasswordCredentials("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER"));
                // Redirects are followed with the supplied handler, or with the library default if
                // none was set.
                HttpClientParams.setRedirecting(httpClient.getParams(), true);
                if (null != redirectHandler) {
                    httpClient.setRedirectHandler(redirectHandler);
                } else {
                    httpClient.setRedirectHandler(new DefaultRedirectHandler());
                }
                // set the proper request
                switch (method) {
                    case HttpHelper.GET:
                        httpRequest = createGetRequest(uri, parameters, headers);
                        httpRequest.setParams(httpParameters);
                        break;
                    case HttpHelper.POST:
                        httpRequest = createPostRequest(uri, parameters, headers);
                        httpRequest.setParams(httpParameters);
                        break;
                    default:
                        // This is thrown outside the inner try, so it skips all retries and the
                        // outer catch returns -3.
                        throw new MethodNotSupportedException("Unsuported method ID:[" + method + "]");
                }
                HttpResponse response = null;
                // proxy settings
                if (null != proxyURI) {
                    // A port of -1 (none given) lets HttpHost fall back to the scheme default.
                    final HttpHost proxyHost = new HttpHost(proxyURI.getHost(), proxyURI.getPort(), proxyURI.getScheme());
                    final HttpParams params = httpClient.getParams();
                    params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "execute " + "Proxy Host:[" + proxyURI.toString() + "]");
                }
                try {
                    // execute request
                    long start = System.currentTimeMillis();
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "execute " + "Send request to [" + httpRequest.getURI().toString() + "]");
                    response = httpClient.execute(httpRequest);
                    // The status is recorded before the body is read, so a failure while buffering
                    // still ends with -3.
                    retVal = response.getStatusLine().getStatusCode();
                    // calculate request time
                    start = System.currentTimeMillis() - start;
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "execute " + "Got response [" + retVal + "] in [" + start + "][ms] from [" + httpRequest.getURI().toString() + "]");
                    final HttpEntity entity = response.getEntity();
                    if (null != entity) {
                        try {
                            // The entity is buffered so the body can still be read through
                            // getAnswer after the connection manager is shut down.
                            HttpEntity bufEntity = new BufferedHttpEntity(entity);
                            InputStream stream = bufEntity.getContent();
                            // fill request respond
                            if (null != stream) {
                                try { // wrap response in a buffer
                                    answer = new BufferedInputStream(stream, 8192);
                                    stream.close();
                                } catch (Exception e) {
                                    ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "execute " + e.getMessage());
                                }
                            }
                        } finally {
                            // Consuming the original entity releases its connection even when
                            // reading the buffered copy fails.
                            entity.consumeContent();
                        }
                    }
                    // Any status line ends the loop, so 4xx and 5xx responses are returned as they
                    // are and never retried.
                    return retVal;
                } catch (NullPointerException e) {
                    retVal = HttpHelper.SC_ERROR;
                    ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "execute " + e.getMessage());
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "execute " + "Failed... [#" + requestTry + "] -" + uri);
                    // allow additional attempts after a null pointer failure
                    if ((maxRetries > 0) && (numberOfRetries == Math.max(HttpHelper.REQUESTS_MAX_ATTEMPS, 1))) {
                        numberOfRetries += maxRetries;
                    }
                    try {
                        httpRequest.abort();
                    } catch (Exception ex) {
                        // ignored
                    }
                } catch (Exception e) {
                    // Other exceptions are retried only within the original
                    // HttpHelper.REQUESTS_MAX_ATTEMPS bound, and the last failure leaves -3 as the
                    // result.
                    retVal = HttpHelper.SC_ERROR;
                    ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "execute " + e.getMessage());
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "execute " + "Failed... [#" + requestTry + "] -" + uri);
                } catch (Error error) {
                    // Errors, including OutOfMemoryError, are caught and handled like failed
                    // attempts.
                    retVal = HttpHelper.SC_ERROR;
                    ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "execute " + error.getMessage());
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "execute " + "Failed... [#" + requestTry + "] -" + uri);
                } finally {
                    // This runs even after the return above, so the connection is always shut
                    // down. The body survives only because the entity was buffered into memory
                    // first.
                    shutdown();
                }
            }
        } catch (MalformedURLException e) {
            // -2 is returned only for URL problems found before any request is sent.
            retVal = HttpHelper.SC_NOT_VALID_URI;
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "execute " + e.getMessage());
            e.printStackTrace();
        } catch (URISyntaxException e) {
            retVal = HttpHelper.SC_NOT_VALID_URI;
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "execute " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            retVal = HttpHelper.SC_ERROR;
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "execute " + e.getMessage());
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * create a GET request
     * 
     * @param uri
     *            The request URI
     * @param parameters
     *            The URL parameters as name/value pairs.
     * @param headers
     *            The request headers as name/value pairs.
     * @return The request
     */
    protected HttpRequestBase createGetRequest(URI uri, List<NameValuePair> parameters,
            List<NameValuePair> headers) {
        HttpGet httpGet;
        // set params in URL
        final String query = uri.getQuery();
        String targetURI = uri.toString();
        if ((null != parameters) && (parameters.size() > 0)) {
            final StringBuilder builder = new StringBuilder(targetURI);
            int i = 0;
            if (null == query) {
                i = 0;
            } else {
                i = 1;
            }
            for (final NameValuePair pair : parameters) {
                if (i == 0) {
                    builder.append("?");
                    // The one-argument encode uses the platform default charset and turns spaces
                    // into '+'. A null name or value throws, and execute reports that as -3.
                    builder.append(URLEncoder.encode(pair.getName()));
                    builder.append("=");
                    builder.append(URLEncoder.encode(pair.getValue()));
                } else {
                    builder.append("&");
                    builder.append(URLEncoder.encode(pair.getName()));
                    builder.append("=");
                    builder.append(URLEncoder.encode(pair.getValue()));
                }
                i++;
            }
            targetURI = builder.toString();
        }
        // set request headers
        httpGet = new HttpGet(targetURI);
        if ((null != headers) && (headers.size() > 0)) {
            for (final NameValuePair pair : headers) {
                // setHeader replaces earlier values, so for a duplicate header name only the last
                // one is sent.
                httpGet.setHeader(pair.getName(), pair.getValue());
            }
        }
        return httpGet;
    }

    /**
     * create a POST request
     * 
     * @param uri
     *            The request URI
     * @param parameters
     *            The body parameters as name/value pairs.
     * @param headers
     *            The request headers as name/value pairs.
     * @return the request
     */
    protected HttpRequestBase createPostRequest(URI uri, List<NameValuePair> parameters,
            List<NameValuePair> headers) {
        // set the POST method
        final String targetURI = uri.toString();
        final HttpPost httpPost = new HttpPost(targetURI);
        // set the body message (parameters)
        if ((null != parameters) && (parameters.size() > 0)) {
            try {
                // Parameters go into a UTF-8 form body, not the URL. If the encoding fails, the
                // POST is sent without a body.
                final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
                entity.setContentEncoding(HTTP.UTF_8);
                httpPost.setEntity(entity);
            } catch (UnsupportedEncodingException e) {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "createPostRequest " + e.getMessage());
            }
        }
        // set the header message (headers)
        if ((null != headers) && (headers.size() > 0)) {
            for (final NameValuePair pair : headers) {
                httpPost.setHeader(pair.getName(), pair.getValue());
            }
        }
        return httpPost;
    }

    /**
     * convert an URL string to a valid URI
     * 
     * @param url
     *            The URL string
     * @return The URI object
     * @throws MalformedURLException
     * @throws URISyntaxException
     */
    public static URI convertToURI(String url) throws URISyntaxException, MalformedURLException {
        URI uri = null;
        // A null url returns null instead of throwing.
        if (null != url) {
            final URL tmpURL = new URL(url);
            // obtain the final URL
            try {
                uri = tmpURL.toURI();
            } catch (URISyntaxException e) {
                uri = new URI(tmpURL.getProtocol(), null, tmpURL.getHost(), tmpURL.getPort(), tmpURL.getPath(), tmpURL.getQuery(), null);
            }
            String protocol = uri.getScheme();
            if (protocol == null) {
                throw new URISyntaxException(url, "URL scheme may not be null");
            }
            boolean valid_protocol = false;
            valid_protocol |= protocol.equalsIgnoreCase("http");
            valid_protocol |= protocol.equalsIgnoreCase("https");
            if (!valid_protocol) {
                throw new URISyntaxException(url, "Invalid URL scheme:[" + protocol + "]");
            }
            String host = uri.getHost();
            if (host == null) {
                throw new URISyntaxException(url, "URL host may not be null");
            }
            // path check
            String path = uri.getPath();
            if (null == path) {
                throw new URISyntaxException(url, "URL path may not be null");
            }
            // check http port
            int port = uri.getPort();
            // A port of -1 means none was given. An explicit port is accepted only if it equals
            // HttpHelper.PORT_HTTP or HttpHelper.PORT_HTTPS for its scheme.
            if (port != -1) {
                if (protocol.equalsIgnoreCase("http") && (port != HttpHelper.PORT_HTTP)) {
                    throw new URISyntaxException(url, "Invalid URL http port:[" + port + "]");
                }
                if (protocol.equalsIgnoreCase("https") && (port != HttpHelper.PORT_HTTPS)) {
                    throw new URISyntaxException(url, "Invalid URL https port:[" + port + "]");
                }
            }
            String query = uri.getQuery();
            if (null == query) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "createURI " + "URI:[" + protocol + "][" + host + "][" + port + "][" + path + "][]");
            } else {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "createURI " + "URI:[" + protocol + "][" + host + "][" + port + "][" + path + "][" + query + "]");
            }
        }
        return uri;
    }

    /**
     * Creates an SSL socket factory that validates certificates and host names with the platform defaults
     * @return the SSL socket factory
     */
	public static SSLSocketFactory createSslSocketFactory()
			throws GeneralSecurityException, IOException {

		return SSLSocketFactory.getSocketFactory();
	}
	
}
