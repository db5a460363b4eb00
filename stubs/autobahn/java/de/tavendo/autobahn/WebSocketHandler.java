// Stands in for Autobahn's Android WebSocket client (de.tavendo.autobahn), which no registry serves.
package de.tavendo.autobahn;

/** Callbacks of a WebSocketConnection; onClose's code: 1 normal, 2 cannot connect, 3 lost, 4 protocol error, 5 internal error. */
public class WebSocketHandler {

   public void onOpen() {
   }

   public void onClose(int code, String reason) {
   }

   public void onTextMessage(String payload) {
   }

   public void onRawTextMessage(byte[] payload) {
   }

   public void onBinaryMessage(byte[] payload) {
   }
}
