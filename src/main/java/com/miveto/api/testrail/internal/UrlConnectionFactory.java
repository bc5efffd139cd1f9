/*
 * Opens a URLConnection for a URL string; malformed URLs surface as IOException.
 */
package com.miveto.api.testrail.internal;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class UrlConnectionFactory {
  
  public URLConnection getUrlConnection(String url) throws IOException {
    return new URL(url).openConnection();
  }

}
