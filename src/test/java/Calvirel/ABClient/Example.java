package Calvirel.ABClient;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: runs a session file (-Dsession=…) of "action [json args]" lines through Cordova's PluginManager,
 *  one call at a time, and prints each callback. Run it with: mvn -B test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {

   @Test
   public void runSession() throws Exception {
      CordovaHost host = new CordovaHost();
      for (String line : Files.readAllLines(Paths.get(System.getProperty("session", "src/test/resources/session.txt")))) {
         if (line.isBlank()) continue;
         String[] call = line.trim().split(" ", 2);
         System.out.println("> " + line);
         PluginResult result = host.exec(call[0], call.length > 1 ? call[1] : "[]");
         System.out.println("< callback " + CordovaHost.SERVICE + host.lastCallbackId + ": status " + PluginResult.StatusMessages[result.getStatus()] + ", message " + result.getMessage());
      }
      host.pluginManager.onDestroy();
   }
}
