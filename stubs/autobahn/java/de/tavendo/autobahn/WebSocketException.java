// Stands in for Autobahn's Android WebSocket client (de.tavendo.autobahn), which no registry serves.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

   public WebSocketException(String message) {
      super(message);
   }
}
