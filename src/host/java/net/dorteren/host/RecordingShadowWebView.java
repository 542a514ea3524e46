package net.dorteren.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the bridge evaluates (ShadowWebView only keeps the last one). */
@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {
  public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    SCRIPTS.add(script);
    super.evaluateJavascript(script, callback);
  }
}
