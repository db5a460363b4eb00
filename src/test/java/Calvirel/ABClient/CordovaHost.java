/*
 * Runs the plugin as an app would. Cordova's PluginManager holds it, exec hands it an action with
 * a fresh callback id, and a proxy web view queues each result the plugin sends. exec then takes
 * results off that queue until the one with its own id turns up. The host's context is the
 * Robolectric application, and its thread pool runs any work the plugin hands off.
 */
package Calvirel.ABClient;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Proxy;
import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.RuntimeEnvironment;

/** Plays the Cordova host's part: Cordova's own PluginManager holds the plugin as plugin.xml registers it,
 *  and a CordovaWebView hands on each callback, as an app's shell would. */
class CordovaHost implements CordovaInterface {

   /**
    * The service name the plugin is registered under; it is also the prefix of every callback id.
    */
   static final String SERVICE = "AutobahnClient";

   final ExecutorService threadPool = Executors.newCachedThreadPool();
   /**
    * Pairs of callback id and result, filled from whichever thread the plugin answers on.
    */
   final BlockingQueue<Map.Entry<String, PluginResult>> callbacks = new LinkedBlockingQueue<>();
   final PluginManager pluginManager;
   /**
    * Counts the calls so far; Example reads it to print the id of the last call.
    */
   int lastCallbackId;

   CordovaHost() {
      CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
            new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
               // sendPluginResult takes the result first and the callback id second; every other
               // web view method is ignored and gives null.
               if (method.getName().equals("sendPluginResult")) callbacks.add(new SimpleEntry<>((String) args[1], (PluginResult) args[0]));
               return null;
            });
      // With onload false, PluginManager builds the plugin only when the first exec reaches it.
      pluginManager = new PluginManager(webView, this, List.of(new PluginEntry(SERVICE, "Calvirel.ABClient.AutobahnClient", false)));
   }

   /** Calls the plugin as cordova.exec(ok, fail, "AutobahnClient", action, args) does, and waits for the callback. */
   PluginResult exec(String action, String args) throws InterruptedException {
      // Ids run AutobahnClient1, AutobahnClient2 and so on, so each call waits for its own answer.
      String callbackId = SERVICE + ++lastCallbackId;
      pluginManager.exec(SERVICE, action, callbackId, args);
      // A result for any other id, such as a late one from an earlier call, is dropped; each wait
      // lasts up to 60 seconds.
      for (Map.Entry<String, PluginResult> callback; (callback = callbacks.poll(60, TimeUnit.SECONDS)) != null; ) {
         if (callback.getKey().equals(callbackId)) return callback.getValue();
      }
      // Reached only when 60 seconds pass with no result at all.
      throw new AssertionError("no callback for " + action);
   }

   @Override public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) { }

   @Override public void setActivityResultCallback(CordovaPlugin plugin) { }

   @Override public AppCompatActivity getActivity() { return null; }

   /**
    * The Robolectric application, so system services the plugin looks up are the shadowed ones the
    * tests drive.
    */
   @Override public Context getContext() { return RuntimeEnvironment.getApplication(); }

   @Override public Object onMessage(String id, Object data) { return null; }

   @Override public ExecutorService getThreadPool() { return threadPool; }

   @Override public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) { }

   @Override public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) { }

   /**
    * Every permission counts as granted, so no permission request is ever made.
    */
   @Override public boolean hasPermission(String permission) { return true; }
}
