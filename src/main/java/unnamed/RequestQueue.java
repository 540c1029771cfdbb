/*
 * Runs HTTP requests one at a time on a background worker thread. Requests come from a static
 * Vector that outlives any single worker instance. Each step is reported to the request's listener
 * as a ResponseData whose kind changes: 11 at the start, 8 before each connection, 9 after the
 * headers, then 1, 2, 3 or 13 at the end. enqueue starts the worker when first needed and places
 * each request in the queue by its type. The cancel methods remove queued entries and mark the
 * in-flight request with state 3, which execute checks after reading the headers. execute
 * connects, directly or through a WAP gateway, sends any POST body, reads the headers and body,
 * repeats on carrier WML pages and gunzips an encoded body, while run turns any error into the
 * final kind.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Per-request state lives in instance fields. The queue, its lock and the type 5 timer are static,
 * so they survive when enqueue replaces a stuck worker.
 */
public final class RequestQueue
  implements Runnable
{
  /**
   * Pending requests in run order, with index 0 running next. run, removeMatching and insertAt all
   * lock queueLock before touching it.
   */
  private static Vector queue;
  /**
   * Monitor for the queue; insertAt notifies it to wake a worker waiting in run.
   */
  private static Object queueLock = new Object();
  /**
   * The request being executed, or null when idle; the cancel methods read it from other threads.
   */
  private HttpRequest current;
  private HttpRequest pending;
  private ResponseData response;
  /**
   * Count of WML pages seen for the current request; readBody allows two and fails on the third.
   */
  private int redirectCount;
  /**
   * Start time of the current request, or 0 when idle; enqueue treats a value more than a minute
   * old as a stuck worker.
   */
  private long lastActive;
  /**
   * Cleared by enqueue on a stuck worker, so its loop ends after its current pass.
   */
  private boolean running = true;
  /**
   * True only while a POST body is being written and closed.
   */
  public boolean uploading;
  /**
   * Result code to report with kind 13; it is set before an IOException is thrown and cleared by
   * run once handed over.
   */
  private String errorCode;
  public boolean decodeFailed;
  private static RequestQueue instance;
  private static boolean useGateway = true;
  /**
   * Time a type 5 request was first seen at the queue head, or 0 when none is waiting.
   */
  private static long throttleStart;

  /**
   * Worker loop: takes a request, runs it through execute and maps each exception to the
   * listener's final kind. It then clears the per-request fields so the next pass takes a new
   * request.
   */
  public final void run() {
    while (this.running)
    {
      if (this.current == null) {
        synchronized (queueLock) {
          if (queue.size() <= 0) {
            try {
              // Sleeps until insertAt adds a request; continue re-checks the queue after waking.
              queueLock.wait();
              continue;
            }
            catch (Exception e) {
            }
          }
          else {
            // Peeks without removing, so a throttled type 5 request keeps its place at the head.
            this.pending = ((HttpRequest)queue.firstElement());
            // Requests of type 5 are held back until a second has passed
            if (this.pending.requestType == 5) {
              if (throttleStart == 0L)
                throttleStart = System.currentTimeMillis();
              // This continue loops straight back while the lock is held, polling until the second
              // is up. For example, a request first seen at 0 ms starts on the first pass after
              // 1000 ms.
              if (System.currentTimeMillis() - throttleStart <= 1000L)
                continue;
              throttleStart = 0L;
            }
            this.current = this.pending;
            this.pending = null;
            queue.removeElementAt(0);
          }
        }
      }
      // Set before execute so enqueue can measure how long this request has been running.
      this.lastActive = System.currentTimeMillis();
      if (this.running) {
        Toast.resetProgressTimer(this.lastActive);
      }
      try {
        execute();
        Thread.yield();
      }
      catch (CancelledException cancelled) {
        // Listener exceptions are swallowed in each handler so a failing listener cannot end the
        // worker loop.
        try {
          this.response.kind = 3;
          this.current.listener.handleRequest(this.response);
        }
        catch (Exception e) {
        }
      }
      catch (IOException ioError) {
        try {
          this.response.kind = 13;
          this.response.resultCode = this.errorCode; this.errorCode = null;
          this.current.listener.handleRequest(this.response);
        }
        catch (Exception e) {
        }
      }
      catch (Exception error) {
        try {
          this.response.kind = 2;
          this.current.listener.handleRequest(this.response);
        }
        catch (Exception e) {
        }
      }
      // Back to idle; a lastActive of 0 stops enqueue from treating the worker as stuck.
      this.lastActive = 0L;
      this.response = null;
      this.current = null;
    }
  }

  /**
   * Runs the current request and reports success as kind 1; failures leave as exceptions for run
   * to report. The loop opens a new connection when the headers could not be read or when readBody
   * finds a carrier WML page.
   */
  private void execute() throws Exception {
    try {
      BasePage listener = this.current.listener;
      // Each request gets its own count of carrier WAP pages.
      this.redirectCount = 0;
      this.response = new ResponseData();
      this.response.parent = this.current;
      this.response.code = this.current.code;
      this.response.requestType = this.current.requestType;

      // Type 100 requests are never sent: the plain Exception makes run report kind 2.
      if (this.current.requestType == 100) {
        throw new Exception();
      }
      this.response.cacheKey = this.current.cacheKey;

      // Kind 11 is not sent for paged or already cancelled requests.
      if ((!this.current.paged) && (this.current.state != 3)) {
        this.response.kind = 11;
        this.current.listener.handleRequest(this.response);
      }

      boolean retry = true;
      // Starts true so the first pass sends kind 8; after a failed header read the next attempt
      // reconnects without sending kind 8.
      boolean headersRead = true;
      while (retry) {
        if (headersRead) {
          this.response.kind = 8;
          listener.handleRequest(this.response);
        }
        HttpRequest request = this.current;
        request.url = Utils.urlEncode(request.url);
        if (useGateway) {
          // Route through the WAP gateway, passing the real host in X-Online-Host
          int pathStart = request.url.indexOf('/', "http://".length());
          StringBuffer proxyUrl;
          proxyUrl = new StringBuffer(Utils.getConfig("GatewayUrl"));
          proxyUrl.append(request.url.substring(pathStart));
          // The final true asks for timeout exceptions on this connection.
          request.connection = ((HttpConnection)Connector.open(proxyUrl.toString(), Connector.READ_WRITE, true));
          request.connection.setRequestProperty("X-Online-Host", request.url.substring("http://".length(), pathStart));
        }
        else {
          request.connection = ((HttpConnection)Connector.open(request.url, Connector.READ_WRITE, true));
        }
        // Headers have to be set before the output stream is opened or the response code is read,
        // since either step moves the connection out of setup state.
        applyHeaders(request);
        // Mode 1 sends the body as an XML POST; other modes keep the connection's default GET.
        if (request.mode == 1) {
          request.connection.setRequestMethod("POST");
          request.connection.setRequestProperty("Content-Type", "application/xml");
          OutputStream output = request.connection.openOutputStream();
          output.write(request.body);
          this.uploading = true;
          output.close();
          this.uploading = false;
        }
        int responseCode = request.connection.getResponseCode();
        // Any other status is stored in response.responseCode. ConnectionNotFoundException is an
        // IOException, so the listener gets kind 13.
        if ((responseCode != HttpConnection.HTTP_OK) && (responseCode != HttpConnection.HTTP_PARTIAL)) {
          this.response.responseCode = responseCode;
          request.connection.close();
          throw new ConnectionNotFoundException();
        }
        headersRead = readHeaders(request, this.response);
        // state 3 is set from other threads by the cancel methods. Here it ends the request as
        // kind 3.
        if (this.current.state == 3) {
          throw new CancelledException();
        }

        // Only a successful header read moves on to kind 9 and the body; otherwise retry stays
        // true and the loop reconnects.
        if (headersRead) {
          this.response.kind = 9;
          listener.handleRequest(this.response);
          retry = readBody();

          // Closed here because the next pass replaces request.connection.
          if (this.current.connection != null) {
            this.current.connection.close();
            this.current.connection = null;
          }
        }
      }
      this.response.kind = 1;
      // Any Encoding-Type header value triggers decompression, not only gzip. For example, a
      // Content-Length of 500 with 480 bytes read fails with result code 9701 before decoding
      // starts.
      if ((this.response.body != null) && (this.response.encodingType != null)) {
        if (this.response.contentLength != this.response.body.length) { this.errorCode = "9701";
          throw new IOException(); }
        try {
          this.response.body = GzipUtil.decompress(this.response.body);
        }
        catch (Exception e) {
          this.decodeFailed = true;
          this.errorCode = "-1";
          throw new IOException();
        }
      }
      this.current.listener.handleRequest(this.response);
    }
    finally
    {
      // Closes the connection on every exit path, including exceptions thrown in the middle of a
      // read.
      if (this.current.connection != null) {
        this.current.connection.close();
        this.current.connection = null;
      }
    }
  }

  /**
   * Sets the fixed client headers, the saved cookie, the gzip request and any per-request headers
   * while the connection is still in setup state. request.encodingType must be non-null, since
   * equals is called on it.
   */
  private static void applyHeaders(HttpRequest request) throws IOException
  {
    HttpConnection connection = request.connection;
    connection.setRequestProperty("Client-Agent", Utils.getVersionString());
    connection.setRequestProperty("user-id", RmsStore.getInstance().getUser().token);
    Utils.buildSignature();
    connection.setRequestProperty("ClientHash", Utils.buildSignature());
    // Utils.cookie holds the last Set-Cookie value seen by readHeaders, so each request sends the
    // latest one.
    if (Utils.cookie != null) connection.setRequestProperty("Cookie", Utils.cookie);
    connection.setRequestProperty("APIVersion", "1.0.0");
    if ((request.encodingType.equals("true")) && (request.requestType != 1)) 
    	connection.setRequestProperty("encoding-type", "gzip");
    
    // params holds name/value pairs of extra request headers
    int i;
    // Pairs are sent only when request.type is 1. With an odd length the last name has no value
    // and is skipped; for example, length 5 gives two pairs from indices 0 to 3.
    if (request.type == 1) {
      i = request.params.length / 2;
      for (int j = 0; j < i; j++)
    	 connection.setRequestProperty(request.params[(j << 1)], request.params[((j << 1) + 1)]);
  	}
  }

  /**
   * Copies response headers into data and updates the shared cookie and server message. It returns
   * false only when reading Content-Type throws; the connection is then closed and cleared so
   * execute reconnects.
   */
  private static boolean readHeaders(HttpRequest request, ResponseData data) throws IOException
  {
    String message;
    HttpConnection connection = request.connection;
    try {
      data.contentType = connection.getHeaderField("Content-Type");
    } catch (Exception e) {
      connection.close();
      request.connection = null;
      return false;
    }
    data.resultCode = connection.getHeaderField("result-code");
    data.cookie = connection.getHeaderField("Set-Cookie");
    data.encodingType = connection.getHeaderField("Encoding-Type");
    data.requestUrl = connection.getHeaderField("Request-URL");

    if (((message = connection.getHeaderField("x-result-msg")) != null) && (!"".equals(message)))
    {
      // A non-empty x-result-msg is decoded from base64 as UTF-8 text and stored for the login
      // screen.
      LoginScreen.serverErrorMessage = new String(Utils.base64Decode(message), "utf-8");
    }
    if (data.cookie != null) Utils.cookie = data.cookie;

    // A missing or non-numeric Content-Length makes parseInt throw, which run reports as kind 2.
    data.contentLength = Integer.parseInt(connection.getHeaderField("Content-Length"));
    if (request.responseHeaders != null) {
      // Each entry lines up by index with request.responseHeaders. Absent headers stay null.
      data.headerValues = new String[request.responseHeaders.length];
      for (int i = 0; i < request.responseHeaders.length; i++)
    	data.headerValues[i] = connection.getHeaderField(request.responseHeaders[i]);
    }
    return true;
  }

  /**
   * Reads the whole body, then uses the content type to decide whether execute must send the
   * request again, returning true to retry. The body goes into response.body only when no retry
   * follows.
   */
  private boolean readBody() throws IOException
  {
    InputStream input = null;
    ByteArrayOutputStream output = null;
    boolean retry;
    try {
      // response.buffer and response.length hold the latest chunk, so once the read loop ends
      // length is -1.
      this.response.buffer = new byte[1024]; input = this.current.connection.openInputStream();
      output = new ByteArrayOutputStream();
      if (input != null) {
        while ((this.response.length = input.read(this.response.buffer)) != -1) {
          output.write(this.response.buffer, 0, this.response.length);
          output.flush();
        }
      }
      // A WAP page from the carrier is discarded and the request is sent again
      if ((this.response.contentType != null) && (this.response.contentType.indexOf("wml") != -1)) {
        // Accepted WML types may repeat twice, with redirectCount going from 0 to 1 to 2, and a
        // third WML page fails with 9901. Any other content type containing wml fails at once.
        if ((!this.response.contentType.startsWith("text/vnd.wap.wml") && !this.response.contentType.startsWith("application/vnd.wap.wmlc"))
            || (this.redirectCount >= 2)) {
          this.errorCode = "9901";
          throw new ConnectionNotFoundException();
        }
        // A cancelled request stops retrying, and its body is kept as the response body.
        if (this.current.state != 3) { this.redirectCount += 1; retry = true;
        } else {
          this.redirectCount = 0; retry = false;
        }
      }
      else {
        retry = false;
      }

      if (!retry) {
        this.response.body = output.toByteArray();
      }
    }
    finally
    {
      if (output != null) output.close();
      if (input != null) input.close();
    }

    return retry;
  }

  /**
   * Returns true only when the in-flight request is an unfinished type 3 with the same code,
   * protocol and url. The caller then drops the new request instead of queueing it. Queued types
   * 2, 5 and 6 are always removed, and queued type 3 entries are removed when code and protocol
   * match.
   */
  public static boolean cancelDuplicate(HttpRequest request) {
    boolean cancelled = false;
    if (instance != null) {
      // Queued entries are removed under the lock before the in-flight request is checked.
      removeMatching(-1, request);
      cancelled = markCancelled(-1, request);
    }
    return cancelled;
  }

  /**
   * Removes queued type 1, 2, 5 and 6 requests whose protocol equals key and cancels an in-flight
   * type 1, 2 or 5 request with that protocol. A key of -1 falls back to the no-key rules.
   */
  public static void cancelAt(int key) {
    if (instance != null) {
      removeMatching(key, null);
      markCancelled(key, null);
    }
  }

  /**
   * Cancels the in-flight request whatever its type, and execute notices state 3 after the
   * headers. It does not check instance, so it needs a worker already created by enqueue.
   */
  public static void cancelCurrent() {
    // Read once: the worker clears current and response when a request ends.
    HttpRequest current = instance.current;
    ResponseData response = instance.response;
    if (current != null) {
      current.state = 3;
      if (response != null)
        response.kind = 3;
    }
  }

  /**
   * With a key, cancels an in-flight request of type 1, 2 or 5 with that protocol; with -1, one of
   * type 2, 5 or 6. It returns true only for the type 3 match.
   */
  private static boolean markCancelled(int key, HttpRequest request) {
    boolean matched = false;
    // Read once: the worker clears current and response when a request ends.
    HttpRequest current = instance.current;
    ResponseData response = instance.response;
    if (current != null) {
      if (key != -1) {
        if (((current.requestType == 1) || (current.requestType == 2) || (current.requestType == 5)) && (current.protocol == key)) {
          current.state = 3;
          if (response != null)
            response.kind = 3;
        }
      }
      else if ((current.requestType == 2) || (current.requestType == 5) || (current.requestType == 6)) {
        current.state = 3;
        if (response != null)
          response.kind = 3;
      }
      else if ((current.requestType == 3) && 
        (request != null) && (request.code == current.code) && (request.protocol == current.protocol) && (current.url != null) && (request.url != null) && (current.url.equals(request.url)) && (response != null) && (response.kind != 1))
      {
        // The matching in-flight request keeps running, but its response is relabeled with
        // request type 2 rather than being cancelled.
        response.requestType = 2;
        matched = true;
      }
    }

    return matched;
  }

  /**
   * Type 1 entries are removed only by key, types 2, 5 and 6 by key or all of them when key is -1,
   * and type 3 only by code and protocol when there is no key. Other types stay queued.
   */
  private static void removeMatching(int key, HttpRequest request)
  {
    synchronized (queueLock) {
      if (queue != null) {
        int i = 0;
        while (i < queue.size()) {
          HttpRequest queued = (HttpRequest)queue.elementAt(i);
          boolean remove = false;

          switch (queued.requestType)
          {
          case 1:
            if ((key != -1) && (key == queued.protocol)) {
              remove = true;
            }
            break;
          case 2:
          case 5:
          case 6:
            if (((key != -1) && (key == queued.protocol)) || (key == -1)) {
              remove = true;
            }
            break;
          case 3:
            if ((key == -1) && (request != null) && (queued.code == request.code) && (queued.protocol == request.protocol)) {
              remove = true;
            }
            break;
          default:
            break;
          }
          // The index advances only when nothing was removed, because a removal shifts the next
          // element into slot i.
          if (remove) {
            queue.removeElement(queued);
          }
          else {
            i++;
          }
        }
      }
    }
  }

  public static void enqueue(HttpRequest request)
  {
    if (instance == null) {
      instance = new RequestQueue();
      // The queue is created with the first worker and kept by later ones, so requests waiting
      // behind a stuck worker still run.
      queue = new Vector();
      new Thread(instance).start();
    }
    // Replace a worker that has been stuck on one request for over a minute
    else if ((instance.lastActive != 0L) && (System.currentTimeMillis() - instance.lastActive > 60000L)) {
      // Both steps happen before instance is replaced, because cancelCurrent reads the static
      // instance and must reach the old worker.
      instance.running = false;
      cancelCurrent();
      try {
        // Closing its connection can make the old worker's blocking call throw, which ends its
        // current pass.
        if ((instance.current != null) && (instance.current.connection != null)) instance.current.connection.close(); 
        }
      catch (IOException e) {
        e.printStackTrace();
      }
      instance = new RequestQueue();
      new Thread(instance).start();
    }
    dispatch(request);
  }

  /**
   * Types 0 and 3 go to the tail, and type 1 goes before the first queued type 3. Types 2, 4, 5, 6
   * and 100 go to the head unless cancelDuplicate finds a matching type 3 in flight. Other types
   * are dropped.
   */
  private static void dispatch(HttpRequest request)
  {
    switch (request.requestType)
    {
    case 0:
    case 3:
      insertAt(request, -1);
      break;
    case 1:
      int i = 0;
      if (queue != null) {
        while (i < queue.size()) {
          HttpRequest queued = (HttpRequest)queue.elementAt(i);
          // For example, a queue of types [0, 3, 3] becomes [0, 1, 3, 3]; with no type 3 queued,
          // the request goes last.
          if (queued.requestType == 3) {
            insertAt(request, i);
            return;
          }
          i++;
        }
        insertAt(request, -1);
        return;
      }
      break;
    case 2:
    case 4:
    case 5:
    case 6:
    case 100:
      if (!cancelDuplicate(request)) {
        // Head insertion makes the newest of these requests run next, ahead of older queued ones.
        insertAt(request, 0);
        return;
      }
      break;
    default:
      break;
    }
  }

  /**
   * A negative index appends; any other index inserts at that position. Either way, notify wakes
   * the worker if it is waiting in run.
   */
  private static void insertAt(HttpRequest request, int index)
  {
    synchronized (queueLock) {
      if (index < 0) {
        queue.addElement(request);
        queueLock.notify();
      } else {
        queue.insertElementAt(request, index);
        queueLock.notify();
      }
    }
  }

  /**
   * Null until the first enqueue; after a stall it returns the replacement worker.
   */
  public static RequestQueue getInstance()
  {
    return instance;
  }
}
