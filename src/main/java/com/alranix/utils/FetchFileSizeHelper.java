/*
 * Finds a remote file's total length by asking for only its first byte and reading the total from
 * the Content-Range reply. request resets the size, connects with Range bytes=0-0, requires status
 * 206 and parses the header. getFileSize then returns that length, or 0 if the last request
 * failed.
 */
package com.alranix.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件大小获取器
 * 用HTTP Range
 */
public class FetchFileSizeHelper {
  public static final int OK           = 0;
  public static final int INVAL_URI    = 1;
  public static final int BAD_RESOURCE = 2;
  private HttpURLConnection mConn      = null;
  private long              mFileSize  = 0;
  private String            mUri       = null;

  /**
   * 构造方法
   * @param uri
   */
  public FetchFileSizeHelper(String uri) {
    mUri = uri;
  }

  /**
   * 请求数据
   * @param timeout
   */
  public int request(int timeout) {
    mFileSize = 0;
    URL url = null;
    try {
      url = new URL(mUri);
    } catch (MalformedURLException e) {
      return INVAL_URI;
    }
    try {
      mConn = (HttpURLConnection)url.openConnection();
    } catch (IOException e) {
      return BAD_RESOURCE;
    }
    // Asks for a single byte, byte 0, so almost no body is transferred.
    mConn.addRequestProperty("Range", "bytes=0-0");
    mConn.setReadTimeout(timeout);
    mConn.setConnectTimeout(timeout);
    try {
      mConn.connect();
      // Only a partial 206 reply carries the Content-Range total; a plain 200 is rejected.
      if (mConn.getResponseCode() != 206) {
        mConn.disconnect();
        return BAD_RESOURCE;
      }
    } catch (IOException e) {
      mConn.disconnect();
      return BAD_RESOURCE;
    }
    String              cr = mConn.getHeaderField("Content-Range");
    // Only the header is needed, so the connection and its reply are released here.
    mConn.disconnect();
    // For a header of "bytes 0-0/12345" the pattern captures 12345; a total given as * (length
    // unknown) doesn't match and yields BAD_RESOURCE.
    Pattern             ps = Pattern.compile("bytes \\d+\\-\\d+\\/(\\d+)");
    Matcher             ms = ps.matcher(cr);
    if (ms.matches()) {
      // The group is all digits, but a total above Long.MAX_VALUE would still throw
      // NumberFormatException.
      mFileSize = Long.parseLong(ms.group(1));
      return OK;
    } else {
      return BAD_RESOURCE;
    }
  }

  /**
   * 获取文件大小
   * @return
   */
  public long getFileSize() {
    return mFileSize;
  }
}
