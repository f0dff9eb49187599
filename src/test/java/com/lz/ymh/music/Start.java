package com.lz.ymh.music;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the host and creates MainActivity as Android does. Prints the URL its
 * WebView loaded and what the AssetServer returns for it, then plays the page's part with the
 * bridge calls given in the calls property (separated by ';', each "bridge method args..."),
 * printing each return value and each JavaScript call the activity sent to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    PageHost page = PageHost.start();
    String url = page.loadedUrl();
    System.out.println("WebView loaded " + url);
    Object[] response = PageHost.fetch(url);
    System.out.println("AssetServer answered " + response[0] + ":\n"
        + new String((byte[]) response[1], StandardCharsets.UTF_8));
    page.settle(200);
    int shown = print(page, 0);
    for (String call : System.getProperty("calls", "").split(";")) {
      String[] words = call.trim().split("\\s+");
      if (words.length < 2) continue;
      String[] args = java.util.Arrays.copyOfRange(words, 2, words.length);
      Object result = page.call(words[0], words[1], args);
      System.out.println("> " + call.trim() + "\n< " + result);
      page.settle(Long.getLong("settleMs", 1500));
      shown = print(page, shown);
    }
    page.controller.pause().stop().destroy();
  }

  private static int print(PageHost page, int from) {
    for (int i = from; i < page.js.size(); i++) System.out.println("page <- " + page.js.get(i));
    return page.js.size();
  }
}
