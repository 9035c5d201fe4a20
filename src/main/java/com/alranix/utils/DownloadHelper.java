/*
 * Opens an HTTP request for one byte range of a resource and returns its body as a stream. request
 * must be called first, and getData reads from the connection it leaves open only after it returns
 * OK. Reading the stream and disconnecting are then left to the caller.
 */
package com.alranix.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class DownloadHelper {
  public static final int OK           = 0;
  public static final int INVAL_URI    = 1;
  public static final int BAD_RESOURCE = 2;
  private String            mUri      = null;
  private long              mRangeBegin;
  /**
   * Inclusive end offset: the header bytes=begin-end covers both ends, so a range of 0 to 99 asks
   * for 100 bytes.
   */
  private long              mRangeEnd;
  private HttpURLConnection mConn     = null;

  /**
   * 构造方法
   * @param uri
   * @param rangeBegin
   * @param rangeEnd
   */
  public DownloadHelper(String uri, long rangeBegin, long rangeEnd) {
    mUri        = uri;
    mRangeBegin = rangeBegin;
    mRangeEnd   = rangeEnd;
  }

  /**
   * 请求数据
   * @param timeout
   */
  public int request(int timeout) {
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
    // Locale.US keeps the digits ASCII whatever the device locale is.
    String range = String.format(Locale.US, "bytes=%d-%d", mRangeBegin, mRangeEnd);
    mConn.addRequestProperty("Range", range);
    mConn.setReadTimeout(timeout);
    mConn.setConnectTimeout(timeout);
    try {
      mConn.connect();
      // Only 206 Partial Content counts as success; a 200 would mean the server ignored Range and
      // is sending the whole file.
      if (mConn.getResponseCode() == 206) {
        return OK;
      }
    } catch (IOException e) {
      
    }
    // Reached on a non-206 status or an I/O error, so a failed request releases its connection
    // here.
    mConn.disconnect();
    return BAD_RESOURCE;
  }

  /**
   * 获取下载数据
   * @return
   */
  public InputStream getData() {
    InputStream is = null;
    try {
      is = mConn.getInputStream();
    } catch (IOException e) {
      // A read failure gives null instead of an exception.
      return null;
    }
    return is;
  }
}
