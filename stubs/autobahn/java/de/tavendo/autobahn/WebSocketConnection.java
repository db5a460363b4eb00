// Stands in for Autobahn's Android WebSocket client (de.tavendo.autobahn), which no registry serves:
// it hands each connection on to Java-WebSocket's client, and calls the handler from that client's thread.
package de.tavendo.autobahn;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection {

   private volatile WebSocketClient client;

   /** Starts connecting to wsUri and returns; the handler hears how it goes. */
   public void connect(String wsUri, final WebSocketHandler handler, final WebSocketOptions options) throws WebSocketException {
      URI uri;
      try {
         uri = new URI(wsUri);
      } catch (URISyntaxException e) {
         throw new WebSocketException(e.getMessage());
      }
      if (uri.getHost() == null || !uri.getScheme().matches("wss?")) {
         throw new WebSocketException("not a WebSocket url: " + wsUri);
      }
      client = new WebSocketClient(uri, new Draft_6455(), null, options.socketConnectTimeout) {
         private boolean opened;

         @Override
         public void onOpen(ServerHandshake handshake) {
            opened = true;
            handler.onOpen();
         }

         @Override
         public void onMessage(String message) {
            if (options.receiveTextMessagesRaw) handler.onRawTextMessage(message.getBytes(StandardCharsets.UTF_8));
            else handler.onTextMessage(message);
         }

         @Override
         public void onMessage(ByteBuffer bytes) {
            byte[] payload = new byte[bytes.remaining()];
            bytes.get(payload);
            handler.onBinaryMessage(payload);
         }

         @Override
         public void onClose(int code, String reason, boolean remote) {
            int status = 1;  // normal
            if (!opened) status = 2;  // cannot connect
            else if (code == CloseFrame.ABNORMAL_CLOSE) status = 3;  // connection lost
            else if (code == CloseFrame.PROTOCOL_ERROR) status = 4;
            else if (code == CloseFrame.UNEXPECTED_CONDITION) status = 5;  // internal error
            handler.onClose(status, reason);
         }

         @Override
         public void onError(Exception ex) {
         }
      };
      client.setTcpNoDelay(options.tcpNoDelay);
      client.connect();
   }

   public boolean isConnected() {
      WebSocketClient current = client;
      return current != null && current.isOpen();
   }

   public void sendTextMessage(String payload) {
      client.send(payload);
   }

   /** Closes the connection and returns once the handler has heard of it. */
   public void disconnect() {
      WebSocketClient current = client;
      if (current == null) return;
      try {
         current.closeBlocking();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }
}
