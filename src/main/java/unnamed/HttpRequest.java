/*
 * Holds the settings of one HTTP request: the URL, the page that receives the result, and optional
 * parameters and body. The constructor used sets type and mode: URL only gives type 0 and mode 0,
 * with parameters gives type 1 and mode 0, and with a body gives type 1 and mode 1. Each instance
 * reads the EncodingType setting once, at construction. The remaining public fields start at zero,
 * null or false, and nothing in this class sets them afterwards.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public final class HttpRequest {
    public String url;
    public int type;
    public int state;
    public BasePage listener;
    public int mode;
    public byte[] body;
    public String[] params;
    public String[] responseHeaders;
    public int code;
    public boolean paged;
    public String cacheKey;
    public HttpConnection connection;
    public final String encodingType;
    public int requestType;
    public int protocol;

    public HttpRequest(String url, BasePage listener) {
        this.url = null;
        this.type = 0;
        this.state = 0;
        this.listener = null;
        this.mode = 0;
        this.body = null;
        this.params = null;
        this.responseHeaders = null;
        this.code = 0;
        this.paged = false;
        this.cacheKey = null;
        this.connection = null;
        this.encodingType = Utils.getConfig("EncodingType");
        this.url = url;
        this.listener = listener;
        this.mode = 0;
    }

    /**
     * params must not be null, since setParams reads its length.
     */
    public HttpRequest(String url, String[] params, BasePage listener) {
        this.url = null;
        this.type = 0;
        this.state = 0;
        this.listener = null;
        this.mode = 0;
        this.body = null;
        this.params = null;
        this.responseHeaders = null;
        this.code = 0;
        this.paged = false;
        this.cacheKey = null;
        this.connection = null;
        this.encodingType = Utils.getConfig("EncodingType");
        this.url = url;
        this.listener = listener;
        this.mode = 0;
        this.type = 1;
        this.setParams(params);
    }

    public HttpRequest(String url, byte[] body, String[] params, BasePage listener) {
        this.url = null;
        this.type = 0;
        this.state = 0;
        this.listener = null;
        this.mode = 0;
        this.body = null;
        this.params = null;
        this.responseHeaders = null;
        this.code = 0;
        this.paged = false;
        this.cacheKey = null;
        this.connection = null;
        this.encodingType = Utils.getConfig("EncodingType");
        this.url = url;
        // The body is copied, so later changes to the caller's array do not reach the request; a
        // null body leaves body null.
        if(body != null) {
            this.body = new byte[body.length];
            System.arraycopy(body, 0, this.body, 0, body.length);
        }

        this.listener = listener;
        this.mode = 1;
        this.type = 1;
        this.setParams(params);
    }

    /**
     * Copies the array itself, so the caller may reuse or change its own array; the strings in it
     * are shared.
     */
    private void setParams(String[] params) {
        this.params = new String[params.length];
        System.arraycopy(params, 0, this.params, 0, params.length);
    }
}
