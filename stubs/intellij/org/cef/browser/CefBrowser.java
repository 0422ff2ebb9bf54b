// Stand-in for the IntelliJ Platform (not the real API): JCEF's browser handle (see JBCefBrowser for the records).
package org.cef.browser;

public interface CefBrowser {
    void executeJavaScript(String code, String url, int line);

    String getURL();

    void stopLoad();

    void close(boolean force);
}
