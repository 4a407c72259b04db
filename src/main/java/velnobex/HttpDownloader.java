/*
 * Downloads one resource per call over HTTP, HTTPS or FTP, or copies it from a local path,
 * choosing the route from a scheme code taken from the address. download sets the scheme, then
 * fetchWithRedirects opens the connection through prepareConnection and handles 301/302 and
 * 401/407 replies itself. transfer asks checkCache whether to fetch, skip or keep the file,
 * streams the body to disk, and closeConnection ends the session. The live connection, scheme,
 * content length, Last-Modified date and result codes sit in instance fields shared by every step,
 * so calls on one instance must not overlap. Proxy, user agent and redirect settings are written
 * as JVM-wide system properties or static flags.
 */
package velnobex;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import sun.net.www.protocol.ftp.FtpURLConnection;

/**
* Download utility<br>
*/
public final class HttpDownloader
{

  /**
   * Starts with no Last-Modified date, since time 0 is what hasLastModified reads as absent, with
   * status 200 and scheme 0. The provider registration and the protocol handler property change
   * process-wide state on every construction, not only state of this instance.
   */
  public HttpDownloader()
  {
    lastModified = new Date(0);
    errorCode = 0;

    responseCode = HttpURLConnection.HTTP_OK;
    resultCode = 0;
    scheme = 0;
    connected = false;
    Security.addProvider(new Provider());
    System.setProperty("java.protocol.handler.pkgs", "javax.net.ssl");
  }

  /**
   * Opens the connection and follows redirects and auth challenges by hand. Returns true only once
   * a final response is usable; finalUrl receives the final URL, retry is cleared on 404.
   */
  private boolean fetchWithRedirects(String address, CrawlSettings options, Settings settings, BoolHolder retry, StringHolder finalUrl, Project project)
  {
    // usable ends as 1 only on a 200 reply or a completed FTP or local connect; every other exit
    // leaves it 0, and that decides the result when no exception occurs.
    boolean ok = true;
    int usable = 0;
    // redirects and authRetries are counted apart, so one request may use up to 10 redirects and
    // up to 2 auth retries.
    int redirects = 0;
    int authRetries = 0;
    try
    {
      connected = false;
      finalUrl.value = address;
      // The first connection is built here too; a false return has already been logged by
      // prepareConnection.
      if (!prepareConnection(address, options, settings, project))
        return false;
      do
      {
        // Each pass sends one request; continue starts over with the connection prepareConnection
        // just built, and every other outcome leaves through break.
        if (scheme == 1 || scheme == 2)
        {
          MathUtils post = new MathUtils();
          // What follows the post marker is sent as the body of the POST.
          if (splitPostQuery(address, post.textHolder) == 1)
          {
            // prepareConnection leaves only one of the two set, so the non-null one is the live
            // request. setDoOutput must precede getOutputStream, and the body goes out before
            // connect because getOutputStream opens the connection itself.
            HttpURLConnection connection = httpConn != null ? httpConn : httpsConn;
            connection.setDoOutput(true);
            connection.getOutputStream().write(post.textHolder.value.getBytes());
          }
          if (httpConn != null)
          {
            httpConn.connect();
            connected = true;
            // responseCode keeps the last status, so getResponseCode can still report it after
            // download returns.
            responseCode = httpConn.getResponseCode();
          } else
          {
            httpsConn.connect();
            connected = true;
            responseCode = httpsConn.getResponseCode();
          }
          if (responseCode == HttpURLConnection.HTTP_OK)
          {
            usable = 1;
            break;
          }
          if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
          {
            retry.value = false;
            usable = 0;
            logHttpError(address, responseCode, project);
            break;
          }
          if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM)
          {
            boolean again;
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
            {
              // A 302 is followed only when link following is on, a 301 always; both stop after 10
              // hops.
              if (settings.isFollowLinks() && redirects < 10)
                again = true;
              else
                again = false;
            } else
            if (redirects < 10)
              again = true;
            else
              again = false;
            if (again)
            {
              String location;
              if (httpConn != null)
                location = httpConn.getHeaderField("Location");
              else
                location = httpsConn.getHeaderField("Location");
              if (location != null)
              {
                // Location is resolved against the directory of the current address so relative
                // targets work; address then names the target for logging, the next
                // prepareConnection and finalUrl.
                PathUtils parts = new PathUtils();
                String directory = parts.getDirectoryUrl(address);
                address = parts.resolveRelativePath(location, directory, address, project);
                if (httpConn != null)
                  httpConn.disconnect();
                else
                  httpsConn.disconnect();
                if (!prepareConnection(address, options, settings, project))
                {
                  usable = 0;
                  break;
                }
                // Counted only after a successful prepare, so the eleventh redirect reply ends in
                // a logged error.
                redirects++;
              } else
              {
                // A redirect without a Location header ends the fetch without a log entry.
                usable = 0;
                break;
              }
              continue;
            }
            usable = 0;
            logHttpError(address, responseCode, project);
            break;
          }
          if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_PROXY_AUTH)
          {
            boolean again;
            // At most two auth retries; a third 401 or 407 is logged as an error.
            if (authRetries < 2)
              again = true;
            else
              again = false;
            if (again)
            {
              // The answered connection can't take another header, so a new one is opened; it
              // carries the credentials that prepareConnection sets.
              if (httpConn != null)
                httpConn.disconnect();
              else
                httpsConn.disconnect();
              if (!prepareConnection(address, options, settings, project))
              {
                usable = 0;
                break;
              }
              // The challenge picks the header: 401 sends the site credentials from options, 407
              // the proxy credentials from settings. Empty names or passwords make these calls do
              // nothing, and the retry repeats the plain request.
              if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                setAuthorization(options.getUsername(), options.getPassword());
              else
                setProxyAuthorization(settings.getUsername(), settings.getPassword());
              // Example: three 401 replies in a row give two retries, then a logged error for the
              // third.
              authRetries++;
              continue;
            }
            usable = 0;
            logHttpError(address, responseCode, project);
            break;
          }
          // Any other status, such as 500 or 304, is logged and ends the loop.
          usable = 0;
          logHttpError(address, responseCode, project);
          break;
        }
        if (scheme == 4)
        {
          // FTP has no status to check; a connect that does not throw counts as usable.
          ftpConn.connect();
          connected = true;
          usable = 1;
          break;
        }
        if (scheme == 8)
        {
          // A local path opens nothing here; loadHeaders and transfer read the file directly.
          connected = true;
          usable = 1;
          break;
        }
      } while (true);
      if (usable == 0)
      {
        ok = false;
      } else
      {
        // Redirects were followed by hand, so the connection URL is the last resolved address.
        if (scheme == 1 || scheme == 2)
          if (httpConn != null)
            finalUrl.value = httpConn.getURL().toString();
          else
            finalUrl.value = httpsConn.getURL().toString();
      }
    }
    catch(UnknownHostException e)
    {
      // UnknownHostException, MalformedURLException and FileNotFoundException all extend
      // IOException, so their handlers must stay above the general one to take effect.
      logError(e.getMessage() + " (" + address + ")", project);
      ok = false;
    }
    catch(MalformedURLException e)
    {
      logError(e.getMessage() + " (" + address + ")", project);
      ok = false;
    }
    catch(FileNotFoundException e)
    {
      // A missing resource reported by exception is handled like a 404 reply: no retry, and code
      // 404 is logged.
      retry.value = false;
      logHttpError(address, HttpURLConnection.HTTP_NOT_FOUND, project);
      ok = false;
    }
    catch(IOException e)
    {
      logError(e.getMessage() + " (" + address + ")", project);
      ok = false;
    }
    return ok;
  }

  /**
   * Builds a fresh connection for address without connecting it, applying user agent, proxy,
   * credentials, caching and request method. Returns false after logging when the URL can't be
   * parsed or opened, or when the cast to the scheme's connection type fails.
   */
  private boolean prepareConnection(String address, CrawlSettings options, Settings settings, Project project)
  {
    boolean ok = true;
    try
    {
      connected = false;
      if (scheme == 8)
        return true;
      // The agent goes into the JVM-wide http.agent property before the connection is opened.
      String agent = userAgentFor(options.agentType, options.agentVersion, options.userAgent);
      setUserAgent(agent);
      url = new URL(address);
      // Clearing both keeps at most one of them non-null, which every later httpConn != null test
      // relies on to pick the live connection.
      httpConn = null;
      httpsConn = null;
      // Scheme 1, 2 or 4 must match the URL's protocol; otherwise the cast throws
      // ClassCastException, which the last handler below turns into a false return.
      if (scheme == 1)
        httpConn = (HttpURLConnection)url.openConnection();
      else
      if (scheme == 2)
        httpsConn = (HttpsURLConnection)url.openConnection();
      else
      if (scheme == 4)
        ftpConn = (FtpURLConnection)url.openConnection();
      if (scheme == 1 || scheme == 2)
      {
        // setProxy picks the http or https properties by which connection was just assigned, so it
        // must run after the assignment.
        if (settings.isProxyEnabled())
        {
          setProxy(true, settings.getProxyHost(), settings.getProxyPort());
          if (settings.getUsername().length() > 0 && settings.getPassword().length() > 0)
            setProxyAuthorization(settings.getUsername(), settings.getPassword());
        } else
        {
          setProxy(false, "", "");
        }
        // Site credentials are attached only when both name and password are non-empty.
        if (options.getUsername().length() != 0 && options.getPassword().length() != 0)
          setAuthorization(options.getUsername(), options.getPassword());
        if (httpConn != null)
          httpConn.setUseCaches(settings.isLocalOnly());
        else
          httpsConn.setUseCaches(settings.isLocalOnly());
        // setFollowRedirects is static and affects every connection of that class in the JVM;
        // turning it off lets fetchWithRedirects count and resolve redirects itself.
        if (httpConn != null)
          HttpURLConnection.setFollowRedirects(false);
        else
          HttpsURLConnection.setFollowRedirects(false);
        int postMode;
        // Only the presence of a marker matters here; the body is extracted again and written out
        // in fetchWithRedirects.
        if ((postMode = splitPostQuery(address, new MathUtils().textHolder)) == 0)
        {
          if (httpConn != null)
            httpConn.setRequestMethod("GET");
          else
            httpsConn.setRequestMethod("GET");
        } else
        if (postMode == 1)
          if (httpConn != null)
            httpConn.setRequestMethod("POST");
          else
            httpsConn.setRequestMethod("POST");
      } else
      if (scheme == 4)
        if (settings.isProxyEnabled())
        {
          // FTP uses its own proxy properties, but the same proxy credentials as HTTP.
          setFtpProxy(true, settings.getFtpProxyHost(), settings.getFtpProxyPort());
          if (settings.getUsername().length() > 0 && settings.getPassword().length() > 0)
            setProxyAuthorization(settings.getUsername(), settings.getPassword());
        } else
        {
          setFtpProxy(false, "", "");
        }
    }
    catch(UnknownHostException e)
    {
      logError(e.getMessage() + " (" + address + ")", project);
      ok = false;
    }
    catch(MalformedURLException e)
    {
      logError(e.getMessage() + " (" + address + ")", project);
      ok = false;
    }
    catch(IOException e)
    {
      logError(e.getMessage() + " (" + address + ")", project);
      ok = false;
    }
    catch(Exception e)
    {
      // Catches anything else, the failed cast included, so the caller gets false instead of an
      // exception.
      logError(e.getMessage() + " (" + address + ")", project);
      ok = false;
    }
    return ok;
  }

  /**
   * HTTP and HTTPS connections are disconnected; an FTP session ends when its input is closed.
   */
  private void closeConnection()
  {
    // Only the connection matching the current scheme is closed, and clearing connected stops
    // setAuthorization from reconnecting it.
    if (scheme == 1 && httpConn != null)
      httpConn.disconnect();
    if (scheme == 2 && httpsConn != null)
      httpsConn.disconnect();
    if (scheme == 4 && ftpConn != null)
      try
      {
        ftpConn.getInputStream().close();
      }
      catch(IOException e)
      {
      }
    connected = false;
  }

  /**
   * Copies the resource to localPath. Returns false on skip, stop or error, and true on a full
   * copy or when checkCache reports the file unchanged.
   */
  private boolean transfer(String address, String localPath, int threadId, Project project, BoolHolder retry, BoolHolder skip,
                            long sizeBefore)
  {
    boolean ok = true;
    // stopped and aborted record why the copy loop ended early; written is the byte total already
    // on disk, used for the percentage.
    boolean aborted = false;
    boolean stopped = false;
    long written = 0L;
    DataOutputStream output = null;
    try
    {
      MathUtils textPage = new MathUtils();
      PathUtils parts = new PathUtils();
      reportState(4, address, threadId, project);
      // status stays readable through getStatus: 0 means download, 1 refused (returns false), 2
      // already current (returns true without copying). checkCache also refreshes contentLength
      // and lastModified from the headers.
      status = checkCache(address, localPath, threadId, project, sizeBefore, textPage.flagHolder);
      if (status == 0)
      {
        DataInputStream input;
        if (scheme == 1)
          input = new DataInputStream(httpConn.getInputStream());
        else
        if (scheme == 2)
          input = new DataInputStream(httpsConn.getInputStream());
        else
        if (scheme == 4)
          input = new DataInputStream(ftpConn.getInputStream());
        else
        if (scheme == 8)
          return project.copyFile(parts.stripScheme(address), localPath);
        else
          return false;
        int count = 0;
        // Creates the directories for localPath before FileOutputStream opens the file.
        project.makeDirectory(localPath);
        // An existing file at localPath is overwritten from the start.
        output = new DataOutputStream(new FileOutputStream(localPath));
        MathUtils bufferSize = new MathUtils();
        MathUtils pause = new MathUtils();
        // Buffer size and per-chunk pause both follow the project's thread limit.
        computeBufferSizes(bufferSize.intHolder, pause.intHolder, project);
        byte buffer[] = new byte[bufferSize.intHolder.value];
        while ((count = input.read(buffer, 0, buffer.length)) != -1) 
        {
          // Stop and abort are checked after a chunk is read but before it is written, so that
          // chunk is dropped; the file is deleted below anyway.
          if (project.isStopped())
          {
            stopped = true;
            break;
          }
          if (Project.isEnabled())
          {
            aborted = true;
            break;
          }
          if (pause.intHolder.value != 0)
            WCClass.sleepMillis(pause.intHolder.value);
          output.write(buffer, 0, count);
          written += count;
          reportProgress(count, written, threadId, project);
        }
        // Nulling output marks it closed, so the IOException handler will not close it a second
        // time.
        output.close();
        output = null;
        // A stop sets skip; the other abort clears retry. Either way the partial file
        // is deleted, so no truncated copy remains.
        if (stopped || aborted)
        {
          if (stopped)
            skip.value = true;
          else
          if (aborted)
            retry.value = false;
          deleteFile(localPath);
          ok = false;
        } else
        {
          // Giving the file the server's date lets a later mode-0 check in checkCache find it
          // unchanged.
          if (hasLastModified(lastModified))
            setFileTime(localPath, lastModified);
          // contentLength becomes the byte count actually on disk, which getContentLength reports
          // from then on.
          contentLength = fileLength(localPath);
          ok = true;
        }
      } else
      if (status == 1)
        ok = false;
      else
      if (status == 2)
        ok = true;
    }
    catch(UnknownHostException e)
    {
      logError(e.getMessage() + " (" + address + ")", project);
      ok = false;
    }
    catch(MalformedURLException e)
    {
      logError(e.getMessage() + " (" + address + ")", project);
      ok = false;
    }
    catch(IOException e)
    {
      logError(e.getMessage() + " (" + address + ")", project);
      ok = false;
      // A transfer broken off leaves no partial copy and no open file.
      if (output != null)
        try
        {
          output.close();
          deleteFile(localPath);
        }
        catch(IOException e1)
        {
        }
    }
    return ok;
  }

  /**
   * Returns true when the file was fetched or is already current, and false on failure or skip;
   * retry and skip tell the caller whether to try again. finalUrl receives the address the content
   * finally came from.
   */
  public final boolean download(String address, String localPath, int threadId, Project project, boolean lastAttempt, BoolHolder retry,
                                 BoolHolder skip, long sizeBefore, String parentPath, Settings settings, StringHolder finalUrl)
  {
    boolean fetched = false;
    boolean copied = false;
    // Example: getMinSize() is 2 and localPath exists, so status becomes 2, contentLength the
    // file's length, and nothing is opened.
    if (project.options.getMinSize() == 2 && fileExists(localPath))
    {
      File file = new File(localPath);
      contentLength = file.length();
      status = 2;
      return true;
    }
    // scheme must be set before fetchWithRedirects, since prepareConnection and every later step
    // branch on it.
    scheme = PathUtils.schemeCode(address);
    fetched = fetchWithRedirects(address, project.options, settings, retry, finalUrl, project);
    if (!fetched)
      return false;
    copied = transfer(address, localPath, threadId, project, retry, skip, sizeBefore);
    // The connection is closed only on this path, after a fetch that returned true.
    closeConnection();
    return copied;
  }

  /**
   * Opens the address as a download would, but reads only the Content-Type and returns its type
   * bit, or 0 when the fetch fails. retry and finalUrl are throwaway holders here.
   */
  public final int probeContentType(String address, Project project, Settings settings)
  {
    int code = 0;
    scheme = PathUtils.schemeCode(address);
    MathUtils retry = new MathUtils();
    MathUtils finalUrl = new MathUtils();
    if (!fetchWithRedirects(address, project.options, settings, retry.flagHolder, finalUrl.textHolder, project))
      return 0;
    String contentType = null;
    if (scheme == 1 || scheme == 2)
      if (httpConn != null)
        contentType = httpConn.getContentType();
      else
        contentType = httpsConn.getContentType();
    else
    if (scheme == 4)
      contentType = ftpConn.getContentType();
    // A response without a type, and a local file, give type 0.
    if (contentType == null)
      contentType = "";
    // The code is computed before the connection is closed.
    code = contentTypeCode(contentType, project.options);
    closeConnection();
    return code;
  }

  /**
   * Writes JVM-wide properties, so the proxy applies to every later connection of the same
   * protocol in the process. When disabled, only proxySet is cleared and earlier host and port
   * values stay.
   */
  private void setProxy(boolean enabled, String host, String port)
  {
    Properties properties = System.getProperties();
    if (httpConn != null)
    {
      properties.put("http.proxySet", enabled ? "true" : "false");
      if (enabled)
      {
        properties.put("http.proxyHost", host);
        properties.put("http.proxyPort", port);
      }
    } else
    {
      properties.put("https.proxySet", enabled ? "true" : "false");
      if (enabled)
      {
        properties.put("https.proxyHost", host);
        properties.put("https.proxyPort", port);
      }
    }
  }

  /**
   * Same pattern as setProxy, for the ftp properties.
   */
  private static void setFtpProxy(boolean enabled, String host, String port)
  {
    Properties properties = System.getProperties();
    properties.put("ftp.proxySet", enabled ? "true" : "false");
    if (enabled)
    {
      properties.put("ftp.proxyHost", host);
      properties.put("ftp.proxyPort", port);
    }
  }

  private static void setUserAgent(String agent)
  {
    Properties properties = System.getProperties();
    properties.put("http.agent", agent);
  }

  /**
   * Adds a Basic Authorization header from user:password in Base64, and does nothing if either
   * part is empty. A connection already connected is disconnected first and connected again once
   * the header is set; a failed reconnect is ignored and connected is left as it was.
   */
  private void setAuthorization(String user, String password)
  {
    Base64Encoder encoder = new Base64Encoder();
    if (user.length() == 0 || password.length() == 0)
      return;
    String credentials = "Basic " + encoder.encode(user + ":" + password);
    boolean wasConnected = connected;
    if (connected)
      if (httpConn != null)
        httpConn.disconnect();
      else
        httpsConn.disconnect();
    if (httpConn != null)
      httpConn.setRequestProperty("Authorization", credentials);
    else
      httpsConn.setRequestProperty("Authorization", credentials);
    if (wasConnected)
      try
      {
        if (httpConn != null)
          httpConn.connect();
        else
          httpsConn.connect();
      }
      catch(IOException e)
      {
        return;
      }
  }

  /**
   * Works like setAuthorization but sets Proxy-Authorization, for 407 replies and proxy setup.
   */
  private void setProxyAuthorization(String user, String password)
  {
    Base64Encoder encoder = new Base64Encoder();
    if (user.length() == 0 || password.length() == 0)
      return;
    String credentials = "Basic " + encoder.encode(user + ":" + password);
    boolean wasConnected = connected;
    if (connected)
      if (httpConn != null)
        httpConn.disconnect();
      else
        httpsConn.disconnect();
    if (httpConn != null)
      httpConn.setRequestProperty("Proxy-Authorization", credentials);
    else
      httpsConn.setRequestProperty("Proxy-Authorization", credentials);
    if (wasConnected)
      try
      {
        if (httpConn != null)
          httpConn.connect();
        else
          httpsConn.connect();
      }
      catch(IOException e)
      {
        return;
      }
  }

  public final long getContentLength()
  {
    return contentLength;
  }

  public final int getStatus()
  {
    return status;
  }

  /**
   * Keeps the last value set: 4 after a too-large refusal, 5 after a too-small one, 0 before
   * either.
   */
  public final int getResultCode()
  {
    return resultCode;
  }

  public final int getResponseCode()
  {
    return responseCode;
  }

  /**
   * Last code passed to logHttpError, including 404 for a FileNotFoundException; 0 if none was
   * logged.
   */
  public final int getErrorCode()
  {
    return errorCode;
  }

  /**
   * Decides whether to download. Sets textPage when the content is text and localPath is type 1.
   */
  private int checkCache(String address, String localPath, int threadId, Project project, long sizeBefore, BoolHolder textPage)
  {
    PathUtils parts = new PathUtils();
    MathUtils text = new MathUtils();
    MathUtils typeCode = new MathUtils();
    MathUtils contentType = new MathUtils();
    CrawlSettings options = project.options;
    // Paths of type 1 skip the size checks below and are the only ones textPage can flag.
    int type = parts.getTypeCode(localPath, false, project, null);
    if (!loadHeaders(address, text.flagHolder, typeCode.intHolder, contentType.textHolder, project.options))
    {
      textPage.value = type == 1;
      if (options.getMinSize() != 1 && (!textPage.value || options.getMinDepth() != 2))
        return 1;
      return 0;
    }
    textPage.value = text.flagHolder.value && type == 1;
    // Mode 4, or a text page when getMinDepth() is 2, is always downloaded, before any size,
    // filter or freshness check.
    if (project.getMode() == 4 || textPage.value && options.getMinDepth() == 2)
    {
      reportState(0, address, threadId, project);
      return 0;
    }
    // In preview, only type-1 paths are downloaded; the rest return 2 as if unchanged, without
    // size checks.
    if (project.isPreview() && type != 1)
      return 2;
    if (type != 1)
    {
      if (!CrawlSettings.isAlwaysEnabled())
      {
        logTooLarge(address, contentLength, project);
        resultCode = 4;
        return 1;
      }
      boolean tooSmall = !CrawlSettings.isAlwaysEnabled();
      if (tooSmall)
      {
        logTooSmall(address, contentLength, project);
        resultCode = 5;
        return 1;
      }
      // Size limits apply only to non-text content and use the header length, which is 0 when the
      // server sent none.
      if (!text.flagHolder.value)
      {
        if (!options.checkMaxFileSize(contentLength))
        {
          logTooLarge(address, contentLength, project);
          resultCode = 4;
          return 1;
        }
        if (!options.checkMinFileSize(contentLength))
        {
          logTooSmall(address, contentLength, project);
          resultCode = 5;
          return 1;
        }
      }
    }
    // acceptsResource can still refuse after the size checks; that refusal returns 1 without a log
    // entry here.
    if (!options.acceptsResource(project))
      return 1;
    // Mode 0 treats the file as unchanged only when sizes match and the dates match or no date was
    // sent. Example: sizeBefore 0, local 2048 bytes, server 2048 bytes, no Last-Modified, gives 2.
    if (options.getMinSize() == 0)
    {
      File file;
      if ((file = new File(localPath)).exists())
      {
        Date localDate;
        localDate = new Date(file.lastModified());
        long localSize = sizeBefore;
        if (localSize == 0L)
          localSize = file.length();
        boolean sameDate = !hasLastModified(lastModified) || lastModified.equals(localDate);
        if (localSize == contentLength && sameDate)
        {
          reportState(2, address, threadId, project);
          return 2;
        }
      }
    } else
    if (options.getMinSize() == 2 && fileExists(localPath))
    {
      // Mode 2 keeps any existing file, whatever its size or date.
      reportState(2, address, threadId, project);
      return 2;
    }
    // Every path that downloads reports Downloading... first.
    reportState(0, address, threadId, project);
    return 0;
  }

  private boolean loadHeaders(String address, BoolHolder isText, IntHolder typeCode, StringHolder contentTypeText, CrawlSettings options)
  {
    String contentType = "";
    // Reset first, so a scheme with no branch below leaves length 0 and isText false.
    contentLength = 0L;
    if (isText != null)
      isText.value = false;
    if (scheme == 1 || scheme == 2)
    {
      if (httpConn != null)
        contentLength = httpConn.getContentLength();
      else
        contentLength = httpsConn.getContentLength();
      // -1 marks an unknown length; mapping it to 0 makes reportProgress skip percentages and
      // gives the size checks 0.
      if (contentLength == -1L)
        contentLength = 0L;
      // getLastModified gives 0 when the header is missing, producing the Date(0) that
      // hasLastModified treats as absent.
      if (httpConn != null)
        lastModified = new Date(httpConn.getLastModified());
      else
        lastModified = new Date(httpsConn.getLastModified());
      if (httpConn != null)
        contentType = httpConn.getContentType();
      else
        contentType = httpsConn.getContentType();
      // A response without a Content-Type counts as no text and type 0.
      if (contentType == null)
        contentType = "";
      if (isText != null)
        isText.value = contentType.indexOf("text/") != -1;
      if (typeCode != null)
        typeCode.value = contentTypeCode(contentType, options);
    } else
    if (scheme == 4)
    {
      contentLength = ftpConn.getContentLength();
      if (contentLength == -1L)
        contentLength = 0L;
      lastModified = new Date(ftpConn.getLastModified());
      contentType = ftpConn.getContentType();
      if (contentType == null)
        contentType = "";
      if (isText != null)
        isText.value = contentType.indexOf("text/") != -1;
      if (typeCode != null)
        typeCode.value = contentTypeCode(contentType, options);
    } else
    if (scheme == 8)
    {
      // A local file supplies its own size and date; text and type stay as reset.
      PathUtils parts = new PathUtils();
      File file = new File(parts.stripScheme(address));
      contentLength = file.length();
      lastModified = new Date(file.lastModified());
    }
    return true;
  }

  private static boolean fileExists(String path)
  {
    File file = new File(path);
    return file.exists();
  }

  private static boolean deleteFile(String path)
  {
    File file = new File(path);
    return file.delete();
  }

  private static boolean hasLastModified(Date date)
  {
    // a time of 0 means the server sent no modification date
    if (date != null && date.getTime() == 0L)
      return false;
    return true;
  }

  private static boolean setFileTime(String path, Date date)
  {
    File file = new File(path);
    return file.setLastModified(date.getTime());
  }

  private static long fileLength(String path)
  {
    File file = new File(path);
    return file.length();
  }

  /**
   * States 0, 2 and 4 map to a status text sent with the formatted contentLength; any other state
   * sends empty text.
   */
  private boolean reportState(int state, String address, int threadId, Project project)
  {
    String size = Project.formatSize(contentLength, true);
    String text = "";
    switch(state)
    {
    case 0:
      text = "Downloading...";
      break;

    case 2:
      text = "Unchanged";
      break;

    case 4:
      text = "Opening...";
      break;

    default:
      text = "";
      break;
    }
    project.notifyStatus(address, size, text, threadId, 7);
    return true;
  }

  private boolean reportProgress(int count, long written, int threadId, Project project)
  {
    long length;
    // A length of 0 means unknown, so nothing is reported and the division never sees zero.
    if ((length = getContentLength()) != 0L)
    {
      long percent = (written * 100L) / length;
      // Caps the value when more bytes arrive than announced. Example: written 1500 of length 1000
      // gives 150, shown as 100 %.
      percent = Math.min(percent, 100L);
      project.notifyStatus("", "", percent + " %", threadId, 4);
      project.notifyProgress(count);
    }
    return true;
  }

  /**
   * Picks a fixed agent string by agentType, inserts agentVersion/1000 for types 2 to 4, returns
   * customAgent for type 5 and a plain default for any other value.
   */
  private static String userAgentFor(int agentType, int agentVersion, String customAgent)
  {
    String agent = null;
    switch(agentType)
    {
    case 0:
      agent = "VelnoBex_for_Mac/2.0";
      break;

    case 1:
      agent = "Anonymous";
      break;

    case 2:
      // The version is stored times 1000. Example: agentVersion 5500 gives "MSIE 5.5", 4000
      // gives "4.0".
      agent = "Mozilla/4.0 (compatible; MSIE " + Double.toString(agentVersion / 1000D) + ";)";
      break;

    case 3:
      // Example: type 3 with 4750 gives Mozilla/4.75 [en] (Windows; I).
      agent = "Mozilla/" + Double.toString(agentVersion / 1000D) + " [en] (Windows; I)";
      break;

    case 4:
      agent = "Mozilla/4.0 (Windows;) Opera " + Double.toString(agentVersion / 1000D) + " [en]";
      break;

    case 5:
      agent = customAgent;
      break;

    default:
      agent = "Mozilla/4.0";
      break;
    }
    return agent;
  }

  /**
   * Maps a MIME type to a type bit; contentType must not be null. Example: "text/html; charset=utf-8" splits
   * into "text" and "html". Without '/', the subtype is empty. Unknown major types give 0.
   */
  private static int contentTypeCode(String contentType, CrawlSettings options)
  {
    int code = 0;
    String mainType = contentType;
    String subType = "";
    int slash = contentType.indexOf('/');
    if (slash != -1)
    {
      subType = mainType.substring(slash + 1);
      mainType = mainType.substring(0, slash);
    }
    int semicolon = subType.indexOf(';');
    if (semicolon != -1)
      subType = subType.substring(0, semicolon);
    if (mainType.compareToIgnoreCase("text") == 0)
    {
      // isPageFile is checked first, so a subtype counted as a page keeps code 1 even when it is
      // plain.
      if (options.isPageFile(subType))
        code = 1;
      else
      if (subType.compareToIgnoreCase("plain") == 0)
        code = 128;
      else
        code = 1;
    } else
    if (mainType.compareToIgnoreCase("image") == 0)
    {
      code = 2;
      options.isImageFile(subType);
    } else
    if (mainType.compareToIgnoreCase("audio") == 0)
    {
      code = 8;
      options.isAudioFile(subType);
    } else
    if (mainType.compareToIgnoreCase("video") == 0)
    {
      code = 16;
      options.isVideoFile(subType);
    } else
    if (mainType.compareToIgnoreCase("application") == 0)
    {
      // Zip types come first, then document subtypes as 128, x-javascript as 32, and every other
      // application subtype as 64.
      if (subType.compareToIgnoreCase("zip") == 0 || subType.compareToIgnoreCase("x-zip-compressed") == 0)
        code = 256;
      else
      if (options.isDocumentFile(subType))
        code = 128;
      else
      if (subType.compareToIgnoreCase("x-javascript") == 0)
        code = 32;
      else
        code = 64;
    }
    return code;
  }

  /**
   * Clamps the thread limit to 1 to 10; the buffer is that many KB and the pause passed to
   * sleepMillis is 10 plus 20 per step below 10. Example: limit 3 gives 3072 bytes and 150; a
   * limit of 0 or less acts as 1, giving 1024 and 190; 10 or more gives 10240 and 10.
   */
  private static void computeBufferSizes(IntHolder bufferSize, IntHolder pause, Project project)
  {
    int limit = project.getThreadLimit();
    int clamped = Math.min(Math.max(limit, 1), 10);
    bufferSize.value = clamped * 1024;
    pause.value = 10 + ((10 - clamped) * 1000) / 50;
  }

  private static int splitPostQuery(String address, StringHolder postData)
  {
    int result = 0;
    int marker = 0;
    marker = address.indexOf("?wcpost.");
    if (marker != -1)
    {
      postData.value = address.substring(marker + "?wcpost.".length());
      result = 1;
    } else
    {
      marker = address.indexOf("?wclogin.");
      if (marker != -1)
      {
        postData.value = address.substring(marker + "?wclogin.".length());
        result = 1;
      } else
      {
        postData.value = "";
        result = 0;
      }
    }
    return result;
  }

  private static boolean logError(String message, Project project)
  {
    return project.appendLog(4, "  Error - " + message);
  }

  private boolean logHttpError(String address, int code, Project project)
  {
    // Records the code for getErrorCode before writing the log line.
    errorCode = code;
    return project.appendLog(4, "  Error (HTTP code " + Integer.toString(code) + ") - '" + address + "'");
  }

  private static boolean logTooSmall(String address, long size, Project project)
  {
    return project.appendLog(4, "  File '" + address + "' (size " + Project.formatSize(size, false) + ") is too small");
  }

  private static boolean logTooLarge(String address, long size, Project project)
  {
    return project.appendLog(4, "  File '" + address + "' (size " + Project.formatSize(size, false) + ") exceeds the limit");
  }

  URL url;
  /**
   * After prepareConnection at most one of httpConn and httpsConn is non-null; the methods pick
   * between them by testing httpConn.
   */
  HttpURLConnection httpConn;
  HttpsURLConnection httpsConn;
  FtpURLConnection ftpConn;
  /**
   * Set from the headers by loadHeaders, from the written file after a transfer, or from the local
   * file in the shortcut in download; 0 means unknown.
   */
  long contentLength;
  Date lastModified;
  /**
   * Result of checkCache, 0, 1 or 2, or 2 from the shortcut in download.
   */
  int status;
  int errorCode;
  int responseCode;
  int resultCode;
  /**
   * Code from PathUtils.schemeCode: 1, 2 and 4 select the HTTP, HTTPS and FTP connection types, 8
   * a local path.
   */
  int scheme;
  /**
   * True once connect has been called on the current connection; setAuthorization uses it to
   * decide whether to reconnect.
   */
  boolean connected;
}
