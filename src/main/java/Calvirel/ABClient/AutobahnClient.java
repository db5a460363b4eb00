/*
 * Bridges Cordova JavaScript calls to one Autobahn WebSocket connection. `execute` dispatches each
 * action name. `start` connects on a pool thread. `Send` waits for the connection, then sends the
 * text as is or, if it is long, as deflated Base64 parts wrapped in JSON. Incoming text goes
 * through the handler into `MessageReceived`, which stores the latest reply in `ReceivedMessage`;
 * `listen` polls that field every 200 ms and clears it. `onClose` raises `DisconnectFlag` with a
 * status and reason, which `listen` and `Send` report. An accelerometer listener registered by
 * `start` moves the status to RUNNING and stops the connection after `TIMEOUT` ms without an
 * `execute` call.
 */
package Calvirel.ABClient;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;
import de.tavendo.autobahn.WebSocketOptions;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One connection, one pending message and one disconnect state are shared by all callers, and are
 * touched from the Cordova thread, pool threads and the WebSocket callbacks.
 */
public class AutobahnClient extends CordovaPlugin implements SensorEventListener {
   

    static final String TAG    = "ABClient";

    /**
     * Status codes returned to JavaScript by `getStatus` and `start`.
     */
    public static int STOPPED        = 0;
    public static int STARTING       = 1;
    public static int RUNNING        = 2;
    public static int ERROR_FAILED_TO_START = 3;

    private CallbackContext callBackContext;
    int     status;
    /**
     * Milliseconds. This one limit sets both the listen/send wait, counted in 200 ms polls (30000
     * / 200 = 150 polls), and the idle time after which the sensor callback stops the connection.
     */
    public int TIMEOUT = 30000;

    /**
     * Refreshed on every `execute` call; `onSensorChanged` compares it with the current time.
     */
    long    lastAccessTime;
    long    timestamp = 0;
    Sensor  mSensor;
    private SensorManager sensorManager;

    WebSocketConnection  WSConnection   = new WebSocketConnection();
    WebSocketOptions     ConnectionSettings;
    String               ConnectionString;
    private WebSocketHandler WSHandler;
    /**
     * An empty string means no message is pending. It is volatile because the WebSocket handler
     * writes it while pool threads poll it.
     */
    volatile String      ReceivedMessage = "";
    /**
     * Set by `onClose` and cleared by the first waiter (`listen` or `Send`) that reports the
     * close.
     */
    volatile boolean     DisconnectFlag;
    String               DisconnectStatus;
    String               DisconnectReason;

    private int          BrickSize        = 200;
    private int          BricksArraySize  = 5;
    /**
     * 200 * 5 = 1000 characters. Text of at least this length is compressed and sent in parts of
     * up to 1000 Base64 characters, each split into 200-character bricks.
     */
    private int          maxPayloadLen    = BrickSize * BricksArraySize;


    public AutobahnClient() {
      setStatus(STOPPED);

      // These options are built once here and passed to every connect call.
      ConnectionSettings = new WebSocketOptions();
      ConnectionSettings.setReceiveTextMessagesRaw(false);
      ConnectionSettings.setValidateIncomingUtf8(false);
      ConnectionSettings.setMaskClientFrames(false);
      ConnectionSettings.setMaxMessagePayloadSize(1048576);  //1M
      ConnectionSettings.setMaxFramePayloadSize(1048576);    //1M
      ConnectionSettings.setTcpNoDelay(false);
      ConnectionSettings.setSocketReceiveTimeout(10000);
      ConnectionSettings.setSocketConnectTimeout(10000);

      ConnectionString = "";
      DisconnectFlag   = false;

      // A single handler serves every connection made by `start`.
      WSHandler = new WebSocketHandler() {

        @Override
        public void onOpen() {
            Log.d(TAG,"WSHandler: onOpen");
        }

        @Override
        public void onTextMessage(String payload) {
            Log.d(TAG,"TextMessage: " + payload);
            MessageReceived(payload);
        }

        @Override
        public void onRawTextMessage(byte[] payload) {
            Log.d(TAG,"RawTextMessage: ");
        }

        @Override
        public void onBinaryMessage(byte[] payload) {
            Log.d(TAG,"BinaryMessage: ");
        }

        @Override
        public void onClose(int code, String reason) {
          DisconnectReason = reason;
          // Close codes 1 to 5 map to text. Any other code keeps the earlier `DisconnectStatus`,
          // which is "OK" after `start` or the text of a previous close.
          switch (code) {
            case 1 : DisconnectStatus = "Normal"; break;
            case 2 : DisconnectStatus = "Connection Failed"; break;
            case 3 : DisconnectStatus = "Connection Lost"; break;
            case 4 : DisconnectStatus = "Protocol Error"; break;
            case 5 : DisconnectStatus = "Internal Error"; break;
          }
          DisconnectFlag = true;
          Log.d(TAG,"? WSHandler.onClose: " + DisconnectStatus + ", " + reason);
        }
      };

    }


    @Override
    public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) {

      PluginResult             pr;     // Plugin Result
      PluginResult.Status      pStat;  // Plugin Status
      String                   response;
      int                      i;
      float                    f;
      boolean                  success = true;

      // Every action counts as activity, which keeps the sensor heartbeat from stopping the
      // connection.
      lastAccessTime = System.currentTimeMillis();
      pStat = PluginResult.Status.OK;

      try {

        if (action.equals("getStatus")) {
          i = getStatus();
          pr = new PluginResult(pStat, i);
          callbackContext.sendPluginResult(pr);
        }

        else if (action.equals("start")) {
          // Returns STARTING right after the connect is scheduled, or the current status if
          // already connected to the same URL.
          i = this.start(args.get(0).toString());
          pr = new PluginResult(pStat, i);
          callbackContext.sendPluginResult(pr);
        }

        else if (action.equals("stop")) {
          this.stop();
          pr = new PluginResult(pStat, 0);
          callbackContext.sendPluginResult(pr);
        }

        else if (action.equals("listen")) {
          Log.d(TAG,"LISTEN");
          // The wait runs on a pool thread so the plugin thread is not blocked for up to `TIMEOUT`
          // ms.
          cordova.getThreadPool().execute(new Runnable() {
            public void run() {
              try {
                // With the default 30000 ms this allows 150 polls of 200 ms each.
                int timeout = TIMEOUT / 200;
                int ct = 0;
                while ((ct < timeout) && (!IsMessageReceived())) {
                  Thread.sleep(200);

                  // A close ends the wait early. It is reported with OK status but carries an
                  // error JSON from `MakeErrorMessage`, so JavaScript must check the message
                  // field.
                  if (DisconnectFlag) {
                    DisconnectFlag = false;
                    Log.d(TAG, DisconnectStatus + "; " + DisconnectReason);
                    PluginResult pr = new PluginResult (PluginResult.Status.OK, MakeErrorMessage (DisconnectStatus + "; " + DisconnectReason, "AutobahnClient.Listen"));
                    callbackContext.sendPluginResult(pr);
                    return;
                  }

                  ct++;
                }
              } 
              catch (Exception ex) {
                PluginResult pr = new PluginResult (PluginResult.Status.ERROR, ex.getMessage());
                callbackContext.sendPluginResult(pr);
                callbackContext.success();

              }

              // The reply is cleared once handed over, so the next listen waits for a new message.
              if (IsMessageReceived()) {
                PluginResult pr = new PluginResult (PluginResult.Status.OK, ReceivedMessage);
                ReceivedMessage = "";  // Clear received message
                callbackContext.sendPluginResult(pr);
              }
              else {
                PluginResult pr = new PluginResult (PluginResult.Status.OK, MakeErrorMessage("No reply from PP Listener. Timeout expired", "AutobahnClient.Listen"));
                callbackContext.sendPluginResult(pr);
              }
            
            }
          });
        }

        else if (action.equals("send")) {
          // `Send` runs on the calling thread and can block while it waits for a connection.
          response = this.Send(args.getString(0));
          if (response.equals("OK")) {
            pr = new PluginResult(pStat, 0);
            callbackContext.sendPluginResult(pr);
          }
          else {
            pr = new PluginResult(PluginResult.Status.ERROR, MakeErrorMessage(response, "AutobahnClient.Send"));
            callbackContext.sendPluginResult(pr);
            success = false;
          }
        }

        else if (action.equals("test")) {
          response = "TEST OK"; 
          pr = new PluginResult(pStat, response);
          callbackContext.sendPluginResult(pr);
        }

        else if (action.equals("setTimeout")) {
          try {
            // The timeout arrives as a string of milliseconds.
            int Timeout = Integer.parseInt(args.getString(0));
            setTimeout(Timeout);
            pr = new PluginResult(pStat, 0);
            callbackContext.sendPluginResult(pr);
          }
          catch (NumberFormatException ex) {
            pStat = PluginResult.Status.INVALID_ACTION;
            ex.printStackTrace();
            success = false;
          }
         catch (org.json.JSONException json) {
            pStat = PluginResult.Status.JSON_EXCEPTION;
            json.printStackTrace();
            success = false;
          }
        }

        else if (action.equals("getTimeout")) {
          f = getTimeout();
          pr = new PluginResult(pStat, f);
          callbackContext.sendPluginResult(pr);
          success = false;
        }

        else {
          pr = new PluginResult(PluginResult.Status.INVALID_ACTION);
          callbackContext.sendPluginResult(pr);
          success = false;
        }

      }
      catch (final org.json.JSONException json) {
        pr = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
        callbackContext.sendPluginResult(pr);
        success = false;
      }

      return success;
    }

    @Override
    public void onDestroy() {
      this.stop();
    }


    /**
     * When already connected to the same URL this does nothing. When connected to a different URL
     * it disconnects first, then reconnects as if unconnected.
     */
    public int start(String AnURL) { 
      Log.d(TAG,"? Start");

      if (WSConnection.isConnected()) {
        Log.d(TAG,"? Already connected, do nothing");
        if ((AnURL.equals(ConnectionString)) || (AnURL == ConnectionString)) return status;
        else WSConnection.disconnect();
      }

      Log.d(TAG,"? Not connected, connect.");
      // The sensor listener is registered again on every connect, with this plugin as the
      // listener.
      sensorManager = (SensorManager) cordova.getContext().getSystemService(Context.SENSOR_SERVICE);
      mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
      setStatus(STARTING);
      // The disconnect state is reset before connecting so that an old close is not reported for
      // the new attempt.
      DisconnectFlag   = false;
      DisconnectStatus = "OK";
      DisconnectReason = "";
      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          try {
            WSConnection.connect(AnURL, WSHandler, ConnectionSettings);
            // `ConnectionString` is updated only if `connect` does not throw, so a failed URL is
            // not reused by `Send`'s reconnect.
            ConnectionString = AnURL;
          } 
          catch (WebSocketException ex) {
              Log.d(TAG,ex.toString());
          }
        }
      });

      return status;
    }



    public boolean IsMessageReceived() {
      return ReceivedMessage.length() > 0;
    }


    /**
     * Returns "OK" on success, otherwise error text that `execute` wraps with `MakeErrorMessage`.
     */
    public String Send(String AData) {
      Log.d(TAG,"? Send");
      String              strFmt;
      String              strAtom;
      String              strTbl;
      String              strEOD;
      int                 ptr;
      int                 ct;
      String              Result = "OK";
      String              b64Data ;

      int timeout = TIMEOUT / 200;

      //if Connection.closed. try to connect
      if (!WSConnection.isConnected()) {
        Log.d(TAG,"? Connection.closed. Try to connect...");
        try {
          Thread.sleep(1000);
          if (WSConnection.isConnected()) Log.d(TAG,"? Connected");
          else {
            Log.d(TAG,"? Re-Connect..");
            start(ConnectionString);
          }
        }
        catch (Exception ex) {Log.d(TAG,"? Connect crashed. " + ex.getMessage());}
      }

      // Polls every 200 ms until connected, until a close is reported, or until about `TIMEOUT` ms
      // have passed.
      while (!WSConnection.isConnected()) {
        try {
          Log.d(TAG,"? Waiting for connection...");
          Thread.sleep(200); 
          if (DisconnectFlag) {
            DisconnectFlag = false;
            Log.d(TAG, "? "+ DisconnectStatus + ": " + DisconnectReason);
            return DisconnectStatus + ": " + DisconnectReason;
          }    
          timeout--;
          if (timeout <= 0) {
            Log.d(TAG,"? Timeout expired");
            return "Connection to the Pocket PAM server failed. Please, try again";
          }
        }
        catch (Exception ex) {Log.d(TAG,ex.getMessage());}
      }

      //Split Data
      if (AData.length() < maxPayloadLen) {
        Log.d(TAG,"? Send message...");
        WSConnection.sendTextMessage(AData);
      }
      else {
        try {
          byte[] dataBytes = AData.getBytes("UTF-8");

          byte[] ZipData = MemZip.Deflate(dataBytes);

          b64Data = android.util.Base64.encodeToString(ZipData, android.util.Base64.NO_WRAP);
          ct = b64Data.length();

          // The original text must parse as a JSON object with string fields tbl, cred, clientID
          // and userID, which are copied into every part message.
          JSONObject joData = (JSONObject)new JSONTokener(AData).nextValue();

          int ptrData = 0;
          boolean EOD;
          String  part;

          // Example: 2500 Base64 characters give parts 0–1000, 1000–2000 and 2000–2500, and only
          // the last has EOD "true". Each part is preceded by a 200 ms pause.
          while (ptrData < ct) {
            Thread.sleep(200);

            //Form next package
            EOD = false;
            // When ptrData + 1000 equals the length exactly, the else branch runs, so that final
            // full-size part is still marked EOD.
            if (ptrData+maxPayloadLen < ct) {
              part = b64Data.substring(ptrData,ptrData+maxPayloadLen);
            }
            else {
              part = b64Data.substring(ptrData);
              EOD = true;
            }
            ptrData += maxPayloadLen;

            if (part.length() > 0) {
              try {
                //Prepare meta-data
                strTbl = joData.getString("tbl");
                if (EOD) strEOD = "true"; else strEOD = "false";

                //Form Message
                strFmt  = "{\"msg\": \"SetPart\"," +
                                  "\"tbl\": " + JSONObject.quote(strTbl) + "," +
                                  "\"EOD\": \"" + strEOD        + "\"," +
                                  "\"Data\": [";

                ptr = 0;
                // Example: a 450-character part gives bricks of 200, 200 and 50. The last brick
                // closes the Data array with "}],".
                while (ptr < part.length()) {
                  if (ptr + BrickSize < part.length()) strAtom = "{\"a\":\"" + part.substring(ptr,ptr+BrickSize) + "\"},";
                  else                                 strAtom = "{\"a\":\"" + part.substring(ptr) + "\"}],";
                  strFmt += strAtom;
                  ptr += BrickSize;
                }

                strFmt += "\"cred\": " + JSONObject.quote(joData.getString("cred"))     + "," +
                                  "\"clientID\": " + JSONObject.quote(joData.getString("clientID")) + "," +
                                  "\"userID\": " + JSONObject.quote(joData.getString("userID"))   + "}";

                WSConnection.sendTextMessage(strFmt);
              }
              catch (Exception ex) {
                // A failure partway through returns an error after the earlier parts have already
                // gone out.
                return "ERROR: " + ex.getMessage();
              }
            }
          }
        }
        catch (Exception ex) {
          // Failures before or between parts, such as encoding, JSON parsing or an interrupted
          // sleep, return only "ERROR".
          Result = "ERROR";
        }

      }

      return Result;
    }


    /**
     * Called from the handler's `onTextMessage` for each incoming text frame. The newest payload
     * overwrites any reply not yet collected by `listen`.
     */
    public void MessageReceived(String APayload) {
      JSONArray            jaData;
      JSONObject           joData;
      int                  ct;
      int                  srcCount;
      byte[]               zipData;
      byte[]               inflatedData;
      String               strData;

      try {
        //Check if received message is a compressed wrapper in the format {"Compression":true, "InflatedSize":12345, "data":[ ... ]
        joData = (JSONObject)new JSONTokener(APayload).nextValue();
        // A payload that does not parse to a JSON object fails the cast and is dropped silently by
        // the empty catch.
        if (joData.isNull("Compression")) {
          if (!APayload.equals("SetPartOK")) {
            ReceivedMessage = APayload;
          }
        }
        else {
          //Extract B64 Data
          jaData  = (JSONArray)joData.get("data");
          srcCount = joData.getInt("InflatedSize");
          strData = "";
          for (ct = 0; ct < jaData.length(); ct++) strData += (String)jaData.get(ct);

          //Inflate received data
          zipData = android.util.Base64.decode(strData, android.util.Base64.NO_WRAP);
          // A null return on inflate failure makes the `String` constructor throw, so the message
          // is dropped by the catch.
          inflatedData = MemZip.Inflate(zipData,srcCount);

          //Set ReceivedMessage
          ReceivedMessage = new String(inflatedData, "UTF-8");
        }
      }
      catch (Exception ex) {

      }

    }



    /**
     * The disconnect runs on a pool thread, but the status becomes STOPPED immediately, so sensor
     * events stop marking the status RUNNING.
     */
    public void stop() { 
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
              Log.d(TAG,"? Stop");
              if (WSConnection.isConnected()) WSConnection.disconnect();
          }
      });
      setStatus(STOPPED);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

      // Each accelerometer event while not stopped sets RUNNING, even before the connect finishes,
      // and calls `stop` once the time since the last `execute` exceeds `TIMEOUT`.
      if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && status != STOPPED) {
        // Get time of access
        timestamp = System.currentTimeMillis();
        // Set status
        setStatus(RUNNING);
        // Stop if timeout expired
        if (timestamp-lastAccessTime > TIMEOUT) {
          stop();
        }
      }
    }



    public int getStatus() {
      return status;
    }


    public void setTimeout(int timeout) {
        this.TIMEOUT=timeout;
    }
  
    /**
     * Returns the integer milliseconds widened to float.
     */
    public float getTimeout() {
        return this.TIMEOUT;
    }


    private void setStatus(int status){
      this.status = status;
    }

    /**
     * Builds {"message":"Error","ErrorMessage":…,"Method":…}, or returns an empty string if
     * building the JSON fails.
     */
    private String MakeErrorMessage(String AMessage, String AMethod) {
      String msg = "";
      JSONObject objErrorMessage = new JSONObject();
      try {
        objErrorMessage.put("message", "Error");
        objErrorMessage.put("ErrorMessage", AMessage);
        objErrorMessage.put("Method", AMethod);
        msg = objErrorMessage.toString();
      }
      catch (Exception ex) {
        Log.d(TAG,"Crash in MakeErrorMessage");
      }
      return msg;
    }
}
