/*
 * Drives the plugin through a CordovaHost, which returns each call's callback result, against a
 * local StandInServer that echoes whole messages back, so most tests write with send and read the
 * echo with listen. Before each test a fresh server starts on a free port; after it, the plugin is
 * destroyed before the server stops. JUnit 4 makes a new instance for each test, so each test also
 * gets its own host and plugin. Helpers build the one-URL argument that start takes, open a
 * connection, and poll for conditions that change on other threads.
 */
package Calvirel.ABClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.apache.cordova.PluginResult;
import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubs.StandInServer;

/** Each job of the plugin, called as an app calls it, through Cordova's PluginManager, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AutobahnClientTest {

   /**
    * getStatus returns the ordinal of the status enum, so expected statuses are kept as ordinals
    * too.
    */
   private static final int OK = PluginResult.Status.OK.ordinal();
   private static final int ERROR = PluginResult.Status.ERROR.ordinal();

   private final CordovaHost host = new CordovaHost();
   private StandInServer server;

   @Before
   public void startServer() throws Exception {
      server = newServer();
   }

   @After
   public void stopAll() throws Exception {
      // The plugin is destroyed first so that it closes its own connection before the server goes
      // away.
      host.pluginManager.onDestroy();
      server.stop();
   }

   private static StandInServer newServer() throws InterruptedException {
      // Port 0 lets the system pick a free port; getPort reads 0 until the server has bound, which
      // the loop waits for.
      StandInServer started = new StandInServer(0);
      started.start();
      while (started.getPort() <= 0) Thread.sleep(10);
      return started;
   }

   private static String url(StandInServer to) {
      // start takes a JSON array whose only element is the URL.
      return "[\"ws://127.0.0.1:" + to.getPort() + "\"]";
   }

   /** Starts the plugin towards a server; send waits until it is connected. */
   private void connect(StandInServer to) throws Exception {
      host.exec("start", url(to));
      // Only "0" shows the send went out, so the steps after this can count on an open connection.
      assertEquals("0", host.exec("send", "[\"hi\"]").getMessage());
   }

   /**
    * getMessage gives the result as Cordova encodes it for the page, so number answers compare as
    * plain digits; tests that expect text read getStrMessage instead.
    */
   private String call(String action, String args) throws Exception {
      return host.exec(action, args).getMessage();
   }

   private static String errorMessage(PluginResult result) throws Exception {
      // Errors come back as the text of a JSON object whose ErrorMessage key holds the reason.
      return new JSONObject(result.getStrMessage()).getString("ErrorMessage");
   }

   private static void await(BooleanSupplier condition) throws InterruptedException {
      // Up to 100 tries 50 ms apart, about five seconds; the final assert makes a condition that
      // is still false fail the test.
      for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
      assertTrue(condition.getAsBoolean());
   }

   @Test
   public void testAnswersTestOk() throws Exception {
      PluginResult result = host.exec("test", "[]");
      assertEquals(OK, result.getStatus());
      assertEquals("TEST OK", result.getStrMessage());
   }

   @Test
   public void startConnectsOnceAndMovesToAnotherUrl() throws Exception {
      // The first start answers "1" at once, and the send after it waits for the handshake.
      assertEquals("1", call("start", url(server)));
      assertEquals("0", call("send", "[\"hi\"]"));
      WebSocket first = server.getConnections().iterator().next();
      // Starting again with the same URL must keep the open connection: after 300 ms the server
      // still has one, and it is the same socket.
      call("start", url(server));
      Thread.sleep(300);
      assertEquals(1, server.getConnections().size());
      assertSame(first, server.getConnections().iterator().next());

      StandInServer other = newServer();
      // Starting with another URL drops the old connection and opens one to the new server.
      call("start", url(other));
      await(() -> server.getConnections().isEmpty() && other.getConnections().size() == 1);
      // The second server is stopped here because the cleanup after each test only stops the
      // first.
      other.stop();
   }

   @Test
   public void sendShortTextGoesOutUnchanged() throws Exception {
      connect(server);
      // The argument is a JSON array holding the text {"msg":"ping é"}; under 1000 characters, the
      // server echoes it uncompressed.
      assertEquals("0", call("send", "[\"{\\\"msg\\\":\\\"ping \\u00e9\\\"}\"]"));
      assertEquals("{\"msg\":\"ping \u00e9\"}", host.exec("listen", "[]").getStrMessage());
   }

   @Test
   public void sendLongJsonGoesInPartsThatTheServerJoinsAndComesBackInflated() throws Exception {
      // 4004 characters of base64: four whole parts and a short last one
      StringBuilder text = new StringBuilder();
      // The fixed seed gives the same text on every run.
      Random random = new Random(7);
      String json;
      do {
         text.append((char) ('a' + random.nextInt(26)));
         json = new JSONObject().put("tbl", "notes").put("cred", "key").put("clientID", "7").put("userID", "ann").put("text", text).toString();
      } while (MemZip.Deflate(json, 0).length() < 4004);
      assertEquals(4004, MemZip.Deflate(json, 0).length());

      connect(server);
      // A longer timeout covers the exchange of several parts, each of which the server answers
      // with SetPartOK.
      call("setTimeout", "[\"3000\"]");
      // JSONArray escapes the JSON text so it arrives as a single string argument.
      assertEquals("0", call("send", new org.json.JSONArray().put(json).toString()));
      // The server inflates the joined parts and, the whole being 1000 characters or more, returns
      // it deflated in pieces, so this equality shows the plugin inflating the reply.
      assertEquals(json, host.exec("listen", "[]").getStrMessage());
   }

   @Test
   public void sendWithoutConnectionAnswersErrors() throws Exception {
      // A short timeout makes the failing sends below answer quickly.
      call("setTimeout", "[\"600\"]");
      // No start has been called yet, so there is no server to send to.
      PluginResult noServer = host.exec("send", "[\"hi\"]");
      assertEquals(ERROR, noServer.getStatus());
      assertTrue(errorMessage(noServer).endsWith("failed. Please, try again"));

      connect(server);
      // The short non-JSON "hi" is accepted, but 1000 characters that are not JSON are refused.
      PluginResult notJson = host.exec("send", "[\"" + "x".repeat(1000) + "\"]");
      assertEquals(ERROR, notJson.getStatus());

      server.stop(1000);
      // The pause gives the plugin time to see the server's close before the next send.
      Thread.sleep(500);
      PluginResult refused = host.exec("send", "[\"hi\"]");
      assertEquals(ERROR, refused.getStatus());
      JSONObject error = new JSONObject(refused.getStrMessage());
      assertEquals("Error", error.getString("message"));
      assertTrue(error.getString("ErrorMessage").startsWith("Connection Failed: "));
      assertEquals("AutobahnClient.Send", error.getString("Method"));
   }

   @Test
   public void listenAnswersTheNextJsonMessageOnceThenTimesOut() throws Exception {
      connect(server);
      call("setTimeout", "[\"600\"]");
      call("send", "[\"{\\\"n\\\":1}\"]");
      assertEquals("{\"n\":1}", host.exec("listen", "[]").getStrMessage());
      PluginResult timedOut = host.exec("listen", "[]");
      // A listen that times out still answers OK; only its ErrorMessage tells of the timeout.
      assertEquals(OK, timedOut.getStatus());
      assertEquals("No reply from PP Listener. Timeout expired", errorMessage(timedOut));
   }

   @Test
   public void listenAnswersWhenTheServerCloses() throws Exception {
      connect(server);
      call("setTimeout", "[\"600\"]");
      server.getConnections().forEach(connection -> connection.close(1000, "bye"));
      // The server closes with code 1000 and reason "bye", and listen reports the close with that
      // reason after a semicolon.
      assertEquals("Normal; bye", errorMessage(host.exec("listen", "[]")));
   }

   @Test
   public void stopAndOnDestroyDisconnectAndSendConnectsAgain() throws Exception {
      connect(server);
      assertEquals("0", call("stop", "[]"));
      await(() -> server.getConnections().isEmpty());
      assertEquals("0", call("getStatus", "[]"));

      // After stop, send without a new start connects again to the last URL.
      assertEquals("0", call("send", "[\"hi\"]"));
      assertEquals(1, server.getConnections().size());
      host.pluginManager.onDestroy();
      await(() -> server.getConnections().isEmpty());
   }

   @Test
   public void accelerometerEventsDriveTheStatusAndStopAnIdleConnection() throws Exception {
      // The plugin's context is this same Robolectric application, so its sensor listener
      // registers on this shadowed SensorManager.
      SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
      Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
      shadowOf(sensors).addSensor(accelerometer);
      // An accelerometer event with three zero values is enough; the tests only need the event to
      // arrive.
      SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[3]).build();

      assertEquals("0", call("getStatus", "[]"));
      connect(server);
      assertEquals("1", call("getStatus", "[]"));
      shadowOf(sensors).sendSensorEventToListeners(event);
      // Status 0 before connecting, 1 once connected, 2 after an accelerometer event.
      assertEquals("2", call("getStatus", "[]"));

      call("setTimeout", "[\"100\"]");
      // The 300 ms wait is longer than the 100 ms timeout, so the next event finds the connection
      // idle and the plugin closes it.
      Thread.sleep(300);
      shadowOf(sensors).sendSensorEventToListeners(event);
      await(() -> server.getConnections().isEmpty());
      assertEquals("0", call("getStatus", "[]"));
      // stop still answers "0" when nothing is connected.
      assertEquals("0", call("stop", "[]"));
   }

   @Test
   public void setTimeoutSetsWhatGetTimeoutAnswers() throws Exception {
      assertEquals("0", call("setTimeout", "[\"250\"]"));
      // getTimeout answers a number, read as float so either number form compares equal to 250.
      assertEquals(250, Float.parseFloat(call("getTimeout", "[]")), 0);
      // A timeout that is not a number makes the plugin refuse the action.
      assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.exec("setTimeout", "[\"soon\"]").getStatus());
   }

   @Test
   public void unknownActionsAndMissingArgsAreRefused() throws Exception {
      assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.exec("fly", "[]").getStatus());
      // start with no URL fails reading its first argument, and PluginManager turns that
      // JSONException into the JSON_EXCEPTION status.
      assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), host.exec("start", "[]").getStatus());
   }

   @Test
   public void memZipDeflatesAndInflatesBack() {
      String text = "MemZip MemZip MemZip MemZip";
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      byte[] zipped = MemZip.Deflate(bytes);
      assertArrayEquals(bytes, MemZip.Inflate(zipped, bytes.length));
      // Inflating with a smaller size gives only that many leading bytes, here the first 6.
      assertArrayEquals(Arrays.copyOf(bytes, 6), MemZip.Inflate(zipped, 6));
      // The string form of Deflate returns base64 without line breaks; Inflate with -1 gives the
      // whole text back.
      assertArrayEquals(bytes, MemZip.Inflate(Base64.decode(MemZip.Deflate(text, 0), Base64.NO_WRAP), -1));
      // Bytes that are not deflate data inflate to null.
      assertNull(MemZip.Inflate(new byte[] {1, 2, 3, 4}, 10));
   }
}
