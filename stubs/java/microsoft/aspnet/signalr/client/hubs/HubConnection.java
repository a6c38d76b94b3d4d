/*
 * Stand-in for the SignalR Java client (not served by any registry these machines reach): a hub
 * connection over one long HTTP/1.0 stream. start() opens GET <url>connect?hub=<hub>&<queryString>
 * on a background thread; every line that comes is one message {"M":"<event>","A":[<arguments>]}
 * for the hub's handlers. stop() closes the socket. When the stream ends, for any reason, the
 * closed callback runs.
 */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.StateChangedCallback;

public class HubConnection {
    private final String url;
    private final String queryString;
    private final Logger logger;
    private HubProxy proxy;
    private ErrorCallback errorCallback;
    private StateChangedCallback stateChangedCallback;
    private Runnable closedCallback;
    private ConnectionState state = ConnectionState.Disconnected;
    private volatile Socket socket;
    private volatile boolean stopRequested;

    public HubConnection(String url, String queryString, boolean useDefaultUrl, Logger logger) {
        this.url = useDefaultUrl ? url + "signalr/" : url;
        this.queryString = queryString;
        this.logger = logger;
    }

    public HubProxy createHubProxy(String hubName) {
        // Only the latest proxy is kept and gets messages here, unlike the real client, which
        // keeps one proxy for each hub name.
        proxy = new HubProxy(hubName);
        return proxy;
    }

    public void error(ErrorCallback callback) {
        errorCallback = callback;
    }

    public void stateChanged(StateChangedCallback callback) {
        stateChangedCallback = callback;
    }

    public void closed(Runnable callback) {
        closedCallback = callback;
    }

    public SignalRFuture<Void> start() {
        final SignalRFuture<Void> future = new SignalRFuture<>();
        stopRequested = false;
        setState(ConnectionState.Connecting);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(future);
            }
        }, "signalr-" + proxy.getHubName());
        thread.setDaemon(true);
        thread.start();
        return future;
    }

    private void receive(SignalRFuture<Void> future) {
        try {
            // The real client's negotiate step and transport choice are skipped; one plain GET
            // carries the hub name and query string.
            URL connectUrl = new URL(url + "connect?hub=" + URLEncoder.encode(proxy.getHubName(), "UTF-8") + "&" + queryString);
            // A plain socket, on port 80 by default, means https URLs get no TLS here, unlike the
            // real client.
            socket = new Socket(connectUrl.getHost(), connectUrl.getPort() == -1 ? 80 : connectUrl.getPort());
            OutputStream request = socket.getOutputStream();
            request.write(("GET " + connectUrl.getFile() + " HTTP/1.0\r\nHost: " + connectUrl.getAuthority() + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            request.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String status = reader.readLine();
            if (status == null || !status.matches("HTTP/1\\.\\d 200.*")) {
                throw new IOException("Hub connect answered: " + status);
            }
            while (!reader.readLine().isEmpty()) {
                // headers
            }
            setState(ConnectionState.Connected);
            future.setResult(null);
            String line;
            while (!stopRequested && (line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    onMessage(JsonParser.parseString(line).getAsJsonObject());
                }
            }
        } catch (Exception e) {
            if (!stopRequested) {
                onError(e);
            }
        } finally {
            closeSocket();
            setState(ConnectionState.Disconnected);
            if (closedCallback != null) {
                closedCallback.run();
            }
        }
    }

    private void onMessage(JsonObject message) {
        JsonArray arguments = message.getAsJsonArray("A");
        JsonElement[] args = new JsonElement[arguments == null ? 0 : arguments.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = arguments.get(i);
        }
        try {
            proxy.invokeEvent(message.get("M").getAsString(), args);
        } catch (Exception e) {
            onError(e);
        }
    }

    private void onError(Throwable error) {
        logger.log("Error: " + error, LogLevel.Critical);
        if (errorCallback != null) {
            errorCallback.onError(error);
        }
    }

    private void setState(ConnectionState newState) {
        ConnectionState oldState;
        synchronized (this) {
            oldState = state;
            state = newState;
        }
        logger.log("State " + oldState + " -> " + newState, LogLevel.Information);
        if (stateChangedCallback != null) {
            stateChangedCallback.stateChanged(oldState, newState);
        }
    }

    public void stop() {
        stopRequested = true;
        closeSocket();
    }

    private void closeSocket() {
        Socket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                logger.log("Closing: " + e, LogLevel.Information);
            }
        }
    }

    public void disconnect() {
        stop();
    }
}
