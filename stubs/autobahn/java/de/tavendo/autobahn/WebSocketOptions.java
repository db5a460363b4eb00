// Stands in for Autobahn's Android WebSocket client (de.tavendo.autobahn), which no registry serves.
package de.tavendo.autobahn;

/** Settings of a WebSocketConnection: it honours raw text, TCP no-delay and the connect timeout; the rest are kept. */
public class WebSocketOptions {

   boolean receiveTextMessagesRaw;
   boolean validateIncomingUtf8;
   boolean maskClientFrames;
   int     maxMessagePayloadSize;
   int     maxFramePayloadSize;
   boolean tcpNoDelay;
   int     socketReceiveTimeout;
   int     socketConnectTimeout;

   public void setReceiveTextMessagesRaw(boolean enabled) { receiveTextMessagesRaw = enabled; }

   public void setValidateIncomingUtf8(boolean enabled) { validateIncomingUtf8 = enabled; }

   public void setMaskClientFrames(boolean enabled) { maskClientFrames = enabled; }

   public void setMaxMessagePayloadSize(int size) { maxMessagePayloadSize = size; }

   public void setMaxFramePayloadSize(int size) { maxFramePayloadSize = size; }

   public void setTcpNoDelay(boolean enabled) { tcpNoDelay = enabled; }

   public void setSocketReceiveTimeout(int timeoutMs) { socketReceiveTimeout = timeoutMs; }

   public void setSocketConnectTimeout(int timeoutMs) { socketConnectTimeout = timeoutMs; }
}
