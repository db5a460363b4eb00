// Stands in for the server the plugin talks to, which can't be had: a plain WebSocket server
// (Java-WebSocket) that speaks the plugin's protocol and echoes every whole message back.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer extends WebSocketServer {

   /** The base64 text that the "SetPart" messages of each tbl have brought so far. */
   private final Map<String, StringBuilder> parts = new ConcurrentHashMap<>();

   public StandInServer(int port) {
      super(new InetSocketAddress("127.0.0.1", port));
      setReuseAddr(true);
   }

   public static void main(String[] args) {
      new StandInServer(Integer.parseInt(args[0])).run();
   }

   @Override
   public void onStart() {
      System.out.println("Stand-in server listening on ws://127.0.0.1:" + getPort());
   }

   @Override
   public void onOpen(WebSocket conn, ClientHandshake handshake) {
   }

   @Override
   public void onClose(WebSocket conn, int code, String reason, boolean remote) {
   }

   @Override
   public void onError(WebSocket conn, Exception ex) {
      ex.printStackTrace();
   }

   @Override
   public void onMessage(WebSocket conn, String message) {
      String whole = message;
      try {
         JSONObject json = new JSONObject(message);
         if (json.optString("msg").equals("SetPart")) {
            conn.send("SetPartOK");
            String tbl = json.getString("tbl");
            StringBuilder held = parts.computeIfAbsent(tbl, t -> new StringBuilder());
            JSONArray data = json.getJSONArray("Data");
            for (int i = 0; i < data.length(); i++) held.append(data.getJSONObject(i).getString("a"));
            if (!json.getString("EOD").equals("true")) return;
            parts.remove(tbl);
            byte[] zipped = Base64.getDecoder().decode(held.toString());
            whole = new String(new InflaterInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.UTF_8);
         }
      } catch (JSONException notJson) {
         // a plain message: echoed as it is
      } catch (IOException ex) {
         ex.printStackTrace();
         return;
      }
      conn.send(whole.length() < 1000 ? whole : compressed(whole));
   }

   /** {"Compression":true,"InflatedSize":N,"data":["…",…]}: the text deflated, base64, in pieces. */
   private static String compressed(String text) {
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (DeflaterOutputStream zip = new DeflaterOutputStream(out)) {
         zip.write(bytes);
      } catch (IOException ex) {
         throw new IllegalStateException(ex);
      }
      String b64 = Base64.getEncoder().encodeToString(out.toByteArray());
      JSONArray data = new JSONArray();
      for (int i = 0; i < b64.length(); i += 200) data.put(b64.substring(i, Math.min(b64.length(), i + 200)));
      try {
         return new JSONObject().put("Compression", true).put("InflatedSize", bytes.length).put("data", data).toString();
      } catch (JSONException ex) {
         throw new IllegalStateException(ex);
      }
   }
}
