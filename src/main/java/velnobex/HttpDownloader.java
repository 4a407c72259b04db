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
   * lastModified starts at time 0, which hasLastModified treats as no date. The provider and
   * handler property are registered on every construction.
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
   * a final response is usable; stringholder receives the final URL, boolholder is cleared on 404.
   */
  private boolean fetchWithRedirects(String s, CrawlSettings crawlsettings, Settings settings, BoolHolder boolholder, StringHolder stringholder, Project project)
  {
    boolean flag = true;
    int i = 0;
    int j = 0;
    int k = 0;
    try
    {
      connected = false;
      stringholder.value = s;
      if (!prepareConnection(s, crawlsettings, settings, project))
        return false;
      do
      {
        // Loop exits only through break; every continue starts another attempt on the connection
        // made ready by the step before.
        if (scheme == 1 || scheme == 2)
        {
          MathUtils n = new MathUtils();
          // What follows the post marker is sent as the body of the POST.
          if (splitPostQuery(s, n.textHolder) == 1)
          {
            HttpURLConnection httpurlconnection = httpConn != null ? httpConn : httpsConn;
            httpurlconnection.setDoOutput(true);
            httpurlconnection.getOutputStream().write(n.textHolder.value.getBytes());
          }
          if (httpConn != null)
          {
            httpConn.connect();
            connected = true;
            responseCode = httpConn.getResponseCode();
          } else
          {
            httpsConn.connect();
            connected = true;
            responseCode = httpsConn.getResponseCode();
          }
          if (responseCode == HttpURLConnection.HTTP_OK)
          {
            i = 1;
            break;
          }
          if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
          {
            boolholder.value = false;
            i = 0;
            logHttpError(s, responseCode, project);
            break;
          }
          if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM)
          {
            boolean flag4;
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
            {
              // A 302 is followed only when link following is on, a 301 always; both stop after 10
              // hops (j counts hops).
              if (settings.isFollowLinks() && j < 10)
                flag4 = true;
              else
                flag4 = false;
            } else
            if (j < 10)
              flag4 = true;
            else
              flag4 = false;
            if (flag4)
            {
              String s1;
              if (httpConn != null)
                s1 = httpConn.getHeaderField("Location");
              else
                s1 = httpsConn.getHeaderField("Location");
              if (s1 != null)
              {
                // Location may be relative, so it is resolved against the directory of the current
                // URL before reconnecting.
                PathUtils r = new PathUtils();
                String s3 = r.getDirectoryUrl(s);
                s = r.resolveRelativePath(s1, s3, s, project);
                // The previous connection is closed before a new one is opened for the redirect
                // target.
                if (httpConn != null)
                  httpConn.disconnect();
                else
                  httpsConn.disconnect();
                if (!prepareConnection(s, crawlsettings, settings, project))
                {
                  i = 0;
                  break;
                }
                j++;
              } else
              {
                i = 0;
                break;
              }
              continue;
            }
            i = 0;
            logHttpError(s, responseCode, project);
            break;
          }
          if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_PROXY_AUTH)
          {
            boolean flag4;
            // At most two auth retries (k counts them); a third 401 or 407 is logged as an error.
            if (k < 2)
              flag4 = true;
            else
              flag4 = false;
            if (flag4)
            {
              // The answered connection can't take another header, so a new one is opened; it
              // carries the credentials that prepareConnection sets.
              if (httpConn != null)
                httpConn.disconnect();
              else
                httpsConn.disconnect();
              if (!prepareConnection(s, crawlsettings, settings, project))
              {
                i = 0;
                break;
              }
              if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                setAuthorization(crawlsettings.getUsername(), crawlsettings.getPassword());
              else
                setProxyAuthorization(settings.getUsername(), settings.getPassword());
              k++;
              continue;
            }
            i = 0;
            logHttpError(s, responseCode, project);
            break;
          }
          i = 0;
          logHttpError(s, responseCode, project);
          break;
        }
        if (scheme == 4)
        {
          ftpConn.connect();
          connected = true;
          i = 1;
          break;
        }
        // Scheme 8 needs no network connection; transfer and loadHeaders read the local path
        // instead.
        if (scheme == 8)
        {
          connected = true;
          i = 1;
          break;
        }
      } while (true);
      if (i == 0)
      {
        flag = false;
      } else
      {
        if (scheme == 1 || scheme == 2)
          if (httpConn != null)
            stringholder.value = httpConn.getURL().toString();
          else
            stringholder.value = httpsConn.getURL().toString();
      }
    }
    catch(UnknownHostException e)
    {
      logError(e.getMessage() + " (" + s + ")", project);
      flag = false;
    }
    catch(MalformedURLException e)
    {
      logError(e.getMessage() + " (" + s + ")", project);
      flag = false;
    }
    catch(FileNotFoundException e)
    {
      boolholder.value = false;
      logHttpError(s, HttpURLConnection.HTTP_NOT_FOUND, project);
      flag = false;
    }
    catch(IOException e)
    {
      logError(e.getMessage() + " (" + s + ")", project);
      flag = false;
    }
    return flag;
  }

  private boolean prepareConnection(String s, CrawlSettings crawlsettings, Settings settings, Project project)
  {
    boolean flag = true;
    try
    {
      connected = false;
      if (scheme == 8)
        return true;
      // http.agent is a JVM-wide system property, so it is set before openConnection for every
      // request.
      String s1 = userAgentFor(crawlsettings.agentType, crawlsettings.agentVersion, crawlsettings.userAgent);
      setUserAgent(s1);
      url = new URL(s);
      httpConn = null;
      httpsConn = null;
      // Any other scheme opens no connection and only gets the settings below that apply to it.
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
        if (settings.isProxyEnabled())
        {
          setProxy(true, settings.getProxyHost(), settings.getProxyPort());
          if (settings.getUsername().length() > 0 && settings.getPassword().length() > 0)
            setProxyAuthorization(settings.getUsername(), settings.getPassword());
        } else
        {
          setProxy(false, "", "");
        }
        if (crawlsettings.getUsername().length() != 0 && crawlsettings.getPassword().length() != 0)
          setAuthorization(crawlsettings.getUsername(), crawlsettings.getPassword());
        if (httpConn != null)
          httpConn.setUseCaches(settings.isLocalOnly());
        else
          httpsConn.setUseCaches(settings.isLocalOnly());
        // setFollowRedirects is static and affects all connections in the JVM; redirects are
        // handled in fetchWithRedirects instead.
        if (httpConn != null)
          HttpURLConnection.setFollowRedirects(false);
        else
          HttpsURLConnection.setFollowRedirects(false);
        int i;
        // A "?wcpost." or "?wclogin." marker switches the request to POST; everything else uses
        // GET.
        if ((i = splitPostQuery(s, new MathUtils().textHolder)) == 0)
        {
          if (httpConn != null)
            httpConn.setRequestMethod("GET");
          else
            httpsConn.setRequestMethod("GET");
        } else
        if (i == 1)
          if (httpConn != null)
            httpConn.setRequestMethod("POST");
          else
            httpsConn.setRequestMethod("POST");
      } else
      if (scheme == 4)
        if (settings.isProxyEnabled())
        {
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
      logError(e.getMessage() + " (" + s + ")", project);
      flag = false;
    }
    catch(MalformedURLException e)
    {
      logError(e.getMessage() + " (" + s + ")", project);
      flag = false;
    }
    catch(IOException e)
    {
      logError(e.getMessage() + " (" + s + ")", project);
      flag = false;
    }
    catch(Exception e)
    {
      logError(e.getMessage() + " (" + s + ")", project);
      flag = false;
    }
    return flag;
  }

  /**
   * HTTP and HTTPS connections are disconnected; an FTP session ends when its input is closed.
   */
  private void closeConnection()
  {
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
   * Copies the resource to local path s1. Returns false on skip, stop or error, and true on a full
   * copy or when checkCache reports the file unchanged.
   */
  private boolean transfer(String s, String s1, int i, Project project, BoolHolder boolholder, BoolHolder boolholder1,
                            long l)
  {
    boolean flag = true;
    boolean flag1 = false;
    boolean flag2 = false;
    long l1 = 0L;
    DataOutputStream dataoutputstream = null;
    try
    {
      MathUtils n = new MathUtils();
      PathUtils r = new PathUtils();
      reportState(4, s, i, project);
      status = checkCache(s, s1, i, project, l, n.flagHolder);
      // checkCache returns 0 to download, 1 to skip (failure), and 2 when the local copy stands
      // (success without transfer).
      if (status == 0)
      {
        DataInputStream datainputstream;
        if (scheme == 1)
          datainputstream = new DataInputStream(httpConn.getInputStream());
        else
        if (scheme == 2)
          datainputstream = new DataInputStream(httpsConn.getInputStream());
        else
        if (scheme == 4)
          datainputstream = new DataInputStream(ftpConn.getInputStream());
        else
        if (scheme == 8)
          return project.copyFile(r.stripScheme(s), s1);
        else
          return false;
        int j = 0;
        // Creates the directories for s1 before FileOutputStream opens the file.
        project.makeDirectory(s1);
        dataoutputstream = new DataOutputStream(new FileOutputStream(s1));
        MathUtils n1 = new MathUtils();
        MathUtils n2 = new MathUtils();
        computeBufferSizes(n1.intHolder, n2.intHolder, project);
        byte abyte0[] = new byte[n1.intHolder.value];
        // Each chunk checks for a stop first, so no further bytes are written after a stop.
        while ((j = datainputstream.read(abyte0, 0, abyte0.length)) != -1) 
        {
          if (project.isStopped())
          {
            flag2 = true;
            break;
          }
          if (Project.isEnabled())
          {
            flag1 = true;
            break;
          }
          // The pause between chunks throttles the transfer; see computeBufferSizes for the
          // values.
          if (n2.intHolder.value != 0)
            WCClass.sleepMillis(n2.intHolder.value);
          dataoutputstream.write(abyte0, 0, j);
          l1 += j;
          reportProgress(j, l1, i, project);
        }
        dataoutputstream.close();
        dataoutputstream = null;
        // A stop sets boolholder1; the other abort clears boolholder. Either way the partial file
        // is deleted, so no truncated copy remains.
        if (flag2 || flag1)
        {
          if (flag2)
            boolholder1.value = true;
          else
          if (flag1)
            boolholder.value = false;
          deleteFile(s1);
          flag = false;
        } else
        {
          // The file time is set only after close, so the final write cannot overwrite it.
          if (hasLastModified(lastModified))
            setFileTime(s1, lastModified);
          // contentLength becomes the size actually written, replacing the header value.
          contentLength = fileLength(s1);
          flag = true;
        }
      } else
      if (status == 1)
        flag = false;
      else
      if (status == 2)
        flag = true;
    }
    catch(UnknownHostException e)
    {
      logError(e.getMessage() + " (" + s + ")", project);
      flag = false;
    }
    catch(MalformedURLException e)
    {
      logError(e.getMessage() + " (" + s + ")", project);
      flag = false;
    }
    catch(IOException e)
    {
      logError(e.getMessage() + " (" + s + ")", project);
      flag = false;
      // A transfer broken off leaves no partial copy and no open file.
      if (dataoutputstream != null)
        try
        {
          dataoutputstream.close();
          deleteFile(s1);
        }
        catch(IOException e1)
        {
        }
    }
    return flag;
  }

  public final boolean download(String s, String s1, int i, Project project, boolean flag, BoolHolder boolholder,
                                 BoolHolder boolholder1, long l, String s2, Settings settings, StringHolder stringholder)
  {
    boolean flag1 = false;
    boolean flag2 = false;
    // With minimum-size mode 2, an existing local file is kept without any network access and
    // reported as status 2.
    if (project.options.getMinSize() == 2 && fileExists(s1))
    {
      File file = new File(s1);
      contentLength = file.length();
      status = 2;
      return true;
    }
    new PathUtils();
    // The scheme is fixed here from the starting URL and stays the same across redirects.
    scheme = PathUtils.schemeCode(s);
    flag1 = fetchWithRedirects(s, project.options, settings, boolholder, stringholder, project);
    if (!flag1)
      return false;
    flag2 = transfer(s, s1, i, project, boolholder, boolholder1, l);
    closeConnection();
    return flag2;
  }

  public final int probeContentType(String s, Project project, Settings settings)
  {
    int i = 0;
    new PathUtils();
    scheme = PathUtils.schemeCode(s);
    MathUtils n = new MathUtils();
    MathUtils n1 = new MathUtils();
    new MathUtils();
    if (!fetchWithRedirects(s, project.options, settings, n.flagHolder, n1.textHolder, project))
      return 0;
    String s1 = null;
    if (scheme == 1 || scheme == 2)
      if (httpConn != null)
        s1 = httpConn.getContentType();
      else
        s1 = httpsConn.getContentType();
    else
    if (scheme == 4)
      s1 = ftpConn.getContentType();
    // A response without a type, and a local file, give type 0.
    if (s1 == null)
      s1 = "";
    i = contentTypeCode(s1, project.options);
    closeConnection();
    return i;
  }

  /**
   * Writes JVM-wide proxy properties. The http or https keys are chosen by whether httpConn is
   * set, so this must run after openConnection.
   */
  private void setProxy(boolean flag, String s, String s1)
  {
    Properties properties = System.getProperties();
    if (httpConn != null)
    {
      properties.put("http.proxySet", flag ? "true" : "false");
      if (flag)
      {
        properties.put("http.proxyHost", s);
        properties.put("http.proxyPort", s1);
      }
    } else
    {
      properties.put("https.proxySet", flag ? "true" : "false");
      if (flag)
      {
        properties.put("https.proxyHost", s);
        properties.put("https.proxyPort", s1);
      }
    }
  }

  private static void setFtpProxy(boolean flag, String s, String s1)
  {
    Properties properties = System.getProperties();
    properties.put("ftp.proxySet", flag ? "true" : "false");
    if (flag)
    {
      properties.put("ftp.proxyHost", s);
      properties.put("ftp.proxyPort", s1);
    }
  }

  private static void setUserAgent(String s)
  {
    Properties properties = System.getProperties();
    properties.put("http.agent", s);
  }

  /**
   * Sends Basic credentials. Does nothing when either part is empty. A connected connection is
   * closed before the header is set and reopened after; a failed reconnect is ignored.
   */
  private void setAuthorization(String s, String s1)
  {
    Base64Encoder base64encoder = new Base64Encoder();
    if (s.length() == 0 || s1.length() == 0)
      return;
    String s2 = "Basic " + base64encoder.encode(s + ":" + s1);
    boolean flag = connected;
    if (connected)
      if (httpConn != null)
        httpConn.disconnect();
      else
        httpsConn.disconnect();
    if (httpConn != null)
      httpConn.setRequestProperty("Authorization", s2);
    else
      httpsConn.setRequestProperty("Authorization", s2);
    if (flag)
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

  private void setProxyAuthorization(String s, String s1)
  {
    Base64Encoder base64encoder = new Base64Encoder();
    if (s.length() == 0 || s1.length() == 0)
      return;
    String s2 = "Basic " + base64encoder.encode(s + ":" + s1);
    boolean flag = connected;
    if (connected)
      if (httpConn != null)
        httpConn.disconnect();
      else
        httpsConn.disconnect();
    if (httpConn != null)
      httpConn.setRequestProperty("Proxy-Authorization", s2);
    else
      httpsConn.setRequestProperty("Proxy-Authorization", s2);
    if (flag)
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

  public final int getResultCode()
  {
    return resultCode;
  }

  public final int getResponseCode()
  {
    return responseCode;
  }

  public final int getErrorCode()
  {
    return errorCode;
  }

  /**
   * Decides whether to download. Sets boolholder when the content is text and s1 is type 1.
   */
  private int checkCache(String s, String s1, int i, Project project, long l, BoolHolder boolholder)
  {
    PathUtils r = new PathUtils();
    MathUtils n = new MathUtils();
    MathUtils n1 = new MathUtils();
    MathUtils n2 = new MathUtils();
    CrawlSettings crawlsettings = project.options;
    int j = r.getTypeCode(s1, false, project, null);
    if (!loadHeaders(s, n.flagHolder, n1.intHolder, n2.textHolder, project.options))
    {
      boolholder.value = j == 1;
      if (crawlsettings.getMinSize() != 1 && (!boolholder.value || crawlsettings.getMinDepth() != 2))
        return 1;
      return 0;
    }
    boolholder.value = n.flagHolder.value && j == 1;
    // Project mode 4, or a text page with minimum depth 2, is always downloaded, skipping the size
    // and change checks.
    if (project.getMode() == 4 || boolholder.value && crawlsettings.getMinDepth() == 2)
    {
      reportState(0, s, i, project);
      return 0;
    }
    // In preview, anything not of type 1 counts as present and is not fetched.
    if (project.isPreview() && j != 1)
      return 2;
    if (j != 1)
    {
      if (!CrawlSettings.isAlwaysEnabled())
      {
        logTooLarge(s, contentLength, project);
        resultCode = 4;
        return 1;
      }
      boolean flag1 = !CrawlSettings.isAlwaysEnabled();
      if (flag1)
      {
        logTooSmall(s, contentLength, project);
        resultCode = 5;
        return 1;
      }
      if (!n.flagHolder.value)
      {
        if (!crawlsettings.checkMaxAge(contentLength))
        {
          logTooLarge(s, contentLength, project);
          resultCode = 4;
          return 1;
        }
        if (!crawlsettings.checkMinAge(contentLength))
        {
          logTooSmall(s, contentLength, project);
          resultCode = 5;
          return 1;
        }
      }
    }
    if (!crawlsettings.acceptsResource(project))
      return 1;
    // Mode 0 treats the file as unchanged only when sizes match and the dates match or no date was
    // sent. Example: l 0, local 2048 bytes, server 2048 bytes, no Last-Modified, gives 2.
    if (crawlsettings.getMinSize() == 0)
    {
      File file1;
      if ((file1 = new File(s1)).exists())
      {
        Date date;
        date = new Date(file1.lastModified());
        long l1 = l;
        // A caller-supplied size of 0 falls back to the local file's length.
        if (l1 == 0L)
          l1 = file1.length();
        boolean flag2 = !hasLastModified(lastModified) || lastModified.equals(date);
        if (l1 == contentLength && flag2)
        {
          reportState(2, s, i, project);
          return 2;
        }
      }
    } else
    if (crawlsettings.getMinSize() == 2 && fileExists(s1))
    {
      reportState(2, s, i, project);
      return 2;
    }
    reportState(0, s, i, project);
    return 0;
  }

  /**
   * Reads length, date and type from the response. Each holder may be null and is then skipped. A
   * length of -1 (unknown) is stored as 0, so 0 means unknown or empty.
   */
  private boolean loadHeaders(String s, BoolHolder boolholder, IntHolder intholder, StringHolder stringholder, CrawlSettings crawlsettings)
  {
    String s1 = "";
    contentLength = 0L;
    if (boolholder != null)
      boolholder.value = false;
    if (scheme == 1 || scheme == 2)
    {
      if (httpConn != null)
        contentLength = httpConn.getContentLength();
      else
        contentLength = httpsConn.getContentLength();
      if (contentLength == -1L)
        contentLength = 0L;
      if (httpConn != null)
        lastModified = new Date(httpConn.getLastModified());
      else
        lastModified = new Date(httpsConn.getLastModified());
      if (httpConn != null)
        s1 = httpConn.getContentType();
      else
        s1 = httpsConn.getContentType();
      // A response without a Content-Type counts as no text and type 0.
      if (s1 == null)
        s1 = "";
      if (boolholder != null)
        boolholder.value = s1.indexOf("text/") != -1;
      if (intholder != null)
        intholder.value = contentTypeCode(s1, crawlsettings);
    } else
    if (scheme == 4)
    {
      contentLength = ftpConn.getContentLength();
      if (contentLength == -1L)
        contentLength = 0L;
      lastModified = new Date(ftpConn.getLastModified());
      s1 = ftpConn.getContentType();
      if (s1 == null)
        s1 = "";
      if (boolholder != null)
        boolholder.value = s1.indexOf("text/") != -1;
      if (intholder != null)
        intholder.value = contentTypeCode(s1, crawlsettings);
    } else
    if (scheme == 8)
    {
      // For local files, the size and time come from the file itself.
      PathUtils r = new PathUtils();
      File file = new File(r.stripScheme(s));
      contentLength = file.length();
      lastModified = new Date(file.lastModified());
    }
    return true;
  }

  private static boolean fileExists(String s)
  {
    File file = new File(s);
    return file.exists();
  }

  private static boolean deleteFile(String s)
  {
    File file = new File(s);
    return file.delete();
  }

  private static boolean hasLastModified(Date date)
  {
    // a time of 0 means the server sent no modification date
    if (date != null && date.getTime() == 0L)
      return false;
    return true;
  }

  private static boolean setFileTime(String s, Date date)
  {
    File file = new File(s);
    return file.setLastModified(date.getTime());
  }

  private static long fileLength(String s)
  {
    File file = new File(s);
    return file.length();
  }

  private boolean reportState(int i, String s, int j, Project project)
  {
    String s1 = Project.formatSize(contentLength, true);
    String s2 = "";
    switch(i)
    {
    case 0:
      s2 = "Downloading...";
      break;

    case 2:
      s2 = "Unchanged";
      break;

    case 4:
      s2 = "Opening...";
      break;

    default:
      s2 = "";
      break;
    }
    project.notifyStatus(s, s1, s2, j, 8 - 1);
    return true;
  }

  /**
   * Skipped when the length is 0, which avoids division by zero. Example: 512000 of 1024000 bytes
   * gives "50 %". The min caps at 100 when more arrives than declared.
   */
  private boolean reportProgress(int i, long l, int j, Project project)
  {
    long l1;
    if ((l1 = getContentLength()) != 0L)
    {
      long l2 = (l * 100L) / l1;
      l2 = Math.min(l2, 100L);
      project.notifyStatus("", "", l2 + " %", j, 1 + 3);
      project.notifyProgress(i);
    }
    return true;
  }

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
   * Maps a MIME type to a type bit; s must not be null. Example: "text/html; charset=utf-8" splits
   * into "text" and "html". Without '/', the subtype is empty. Unknown major types give 0.
   */
  private static int contentTypeCode(String s, CrawlSettings crawlsettings)
  {
    int i = 0;
    String s1 = s;
    String s2 = "";
    int j = s.indexOf('/');
    if (j != -1)
    {
      s2 = s1.substring(j + 1);
      s1 = s1.substring(0, j);
    }
    int k = s2.indexOf(';');
    if (k != -1)
      s2 = s2.substring(0, k);
    if (s1.compareToIgnoreCase("text") == 0)
    {
      if (crawlsettings.isPageFile(s2))
        i = 1;
      else
      if (s2.compareToIgnoreCase("plain") == 0)
        i = 128;
      else
        i = 1;
    } else
    if (s1.compareToIgnoreCase("image") == 0)
    {
      i = 2;
      crawlsettings.isImageFile(s2);
    } else
    if (s1.compareToIgnoreCase("audio") == 0)
    {
      i = 8;
      crawlsettings.isAudioFile(s2);
    } else
    if (s1.compareToIgnoreCase("video") == 0)
    {
      i = 16;
      crawlsettings.isVideoFile(s2);
    } else
    if (s1.compareToIgnoreCase("application") == 0)
    {
      if (s2.compareToIgnoreCase("zip") == 0 || s2.compareToIgnoreCase("x-zip-compressed") == 0)
        i = 256;
      else
      if (crawlsettings.isDocumentFile(s2))
        i = 128;
      else
      if (s2.compareToIgnoreCase("x-javascript") == 0)
        i = 32;
      else
        i = 64;
    }
    return i;
  }

  /**
   * Buffer size and per-chunk pause come from the thread limit, clamped to 1..10. Example: limit 4
   * gives 4096 bytes and 10 + 6000/50 = 130 ms. Limit 10 gives 10240 bytes and 10 ms. Limit 0
   * clamps to 1: 1024 bytes, 190 ms.
   */
  private static void computeBufferSizes(IntHolder intholder, IntHolder intholder1, Project project)
  {
    int i = project.getThreadLimit();
    int j = Math.min(Math.max(i, 1), 10);
    intholder.value = j * 1024;
    intholder1.value = 10 + ((10 - j) * 1000) / 50;
  }

  private static int splitPostQuery(String s, StringHolder stringholder)
  {
    int i = 0;
    int j = 0;
    j = s.indexOf("?wcpost.");
    if (j != -1)
    {
      stringholder.value = s.substring(j + "?wcpost.".length());
      i = 1;
    } else
    {
      j = s.indexOf("?wclogin.");
      if (j != -1)
      {
        stringholder.value = s.substring(j + "?wclogin.".length());
        i = 1;
      } else
      {
        stringholder.value = "";
        i = 0;
      }
    }
    return i;
  }

  private static boolean logError(String s, Project project)
  {
    return project.appendLog(0 + 4, "  Error - " + s);
  }

  /**
   * Also records the code in errorCode for getErrorCode.
   */
  private boolean logHttpError(String s, int i, Project project)
  {
    errorCode = i;
    return project.appendLog(0 + 4, "  Error (HTTP code " + Integer.toString(i) + ") - '" + s + "'");
  }

  private static boolean logTooSmall(String s, long l, Project project)
  {
    return project.appendLog(0 + 4, "  File '" + s + "' (size " + Project.formatSize(l, false) + ") is too small");
  }

  private static boolean logTooLarge(String s, long l, Project project)
  {
    return project.appendLog(0 + 4, "  File '" + s + "' (size " + Project.formatSize(l, false) + ") exceeds the limit");
  }

  URL url;
  HttpURLConnection httpConn;
  HttpsURLConnection httpsConn;
  FtpURLConnection ftpConn;
  long contentLength;
  Date lastModified;
  int status;
  int errorCode;
  int responseCode;
  int resultCode;
  int scheme;
  boolean connected;
}
