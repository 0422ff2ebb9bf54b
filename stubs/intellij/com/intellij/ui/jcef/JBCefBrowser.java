// Stand-in for the IntelliJ Platform (not the real API): a JCEF browser that prints and keeps the URLs and scripts it gets.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;
import org.cef.browser.CefBrowser;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JBCefBrowser implements Disposable {
    /** Stand-in only: every URL loaded by any browser. */
    public static final List<String> loadedUrls = new CopyOnWriteArrayList<>();
    /** Stand-in only: every script executed by any browser. */
    public static final List<String> executedScripts = new CopyOnWriteArrayList<>();

    /** Stand-in only: the component a browser shows (ContentManager prints it as "JCEF browser"). */
    public static final class BrowserComponent extends JPanel {
    }

    private final BrowserComponent component = new BrowserComponent();
    private volatile String url;
    private final CefBrowser cefBrowser = new CefBrowser() {
        @Override
        public void executeJavaScript(String code, String url, int line) {
            executedScripts.add(code);
            System.out.println("[stand-in] JCEF executeJavaScript " + code);
        }

        @Override
        public String getURL() {
            return url;
        }

        @Override
        public void stopLoad() {
        }

        @Override
        public void close(boolean force) {
        }
    };

    /** Like the IDE where JCEF is off or unsupported (registry key ide.browser.jcef.enabled=false), creating a browser fails. */
    public JBCefBrowser() {
        if ("false".equals(System.getProperty("ide.browser.jcef.enabled"))) {
            throw new IllegalStateException("JCEF is not supported in this environment");
        }
    }

    public JComponent getComponent() {
        return component;
    }

    public void loadURL(String url) {
        this.url = url;
        loadedUrls.add(url);
        System.out.println("[stand-in] JCEF loadURL " + url);
    }

    public CefBrowser getCefBrowser() {
        return cefBrowser;
    }

    @Override
    public void dispose() {
    }
}
