package com.syvemex.common.util.tcp;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TCPClient {

    public static int statusOk = 0;
    public static int statusNotConnected = 2;
    public static int statusTimeout = 3;
    public static int statusError = 1;

    private boolean waitingForReply = false;
    public static String serverIp = "192.168.0.102";
    public static int serverPort = 4444;
    private boolean keepConnected = true;
    private OutputStream outputStream;
    private OnMessageReceived listener = null;

    public TCPClient(OnMessageReceived listener) {
        this.listener = listener;
    }

    /**
     * Opens a fresh socket per call, sends the token once and waits for a single reply. Returns
     * statusOk even when no reply came; a read that fails or times out after connecting gives
     * statusError.
     */
    public int sendAndReceive(byte[] token) {
        Socket socket = null;

        waitingForReply = true;
        InetAddress serverAddr;
        try {
            serverAddr = InetAddress.getByName(serverIp);
            Log.e("TCP Client", "################# Connecting (IP:PORT): (" + serverAddr + ":" + serverPort + ")");

            int i = 0;
            try {
                // At most two connect attempts, each preceded by a 200 ms pause and bounded by a
                // 2000 ms connect timeout.
                while (i < 2) {
                    try {
                        Thread.sleep(200);
                        socket = new Socket();
                        socket.connect(new InetSocketAddress(serverAddr, serverPort), 2000);
                        socket.setSoTimeout(2000);
                        i = 2;
                        Log.e("TCP Client", "################# Connecting - socket created");

                    } catch (SocketTimeoutException e) {
                        Log.e("TCP Client", "################# SocketTimeoutException - try " + i);
                        i++;
                        // A timeout on the second attempt returns statusTimeout without reaching
                        // the finally below, so that socket is not closed here.
                        if (i == 2) {
                            return statusTimeout;
                        }
                    } catch (IOException e) {
                        Log.e("TCP Client", "################# Connecting - try " + i);
                        i++;
                    }
                }

                if (socket == null) {
                    return statusError;
                }

                // Reached when both attempts failed with other IO errors: i is then 2 and the
                // result is statusNotConnected.
                if (!socket.isConnected()) {
                    if (i == 2) {
                        return statusNotConnected;
                    }
                    return statusError;
                }

                outputStream = socket.getOutputStream();
                InputStream inputStream = socket.getInputStream();

                Thread.sleep(100);
                sendBytes(token);

                // Gives up after the second poll if no reply has arrived
                int counter = 0;
                // Reads block until data, end of stream, an error or the 2000 ms read timeout; a
                // closed stream yields -1 and the loop keeps polling until the counter stops it.
                while (this.waitingForReply) {
                    byte[] buff = new byte[1000];
                    int retval = inputStream.read(buff);

                    // The Base64 text covers only the retval bytes actually read, not the whole
                    // 1000-byte buffer.
                    if (retval > 0 && listener != null) {
                        String fText = Base64.encodeToString(buff, 0, retval, Base64.DEFAULT);
                        listener.onMessage(fText);
                        Log.e("TCP Client", "################# Received message from GK");
                        waitingForReply = false;
                        keepConnected = true;
                    }

                    Thread.sleep(1000);
                    counter++;
                    // After two one-second pauses without a reply, disconnect clears
                    // waitingForReply and ends the loop.
                    if (counter == 2) {
                        disconnect();
                    }
                }

            } catch (Exception e) {
                Log.e("TCP Client", "################# Error..." + e.getMessage());
                return statusError;
            } finally {
                //the socket must be closed. It is not possible to reconnect to this socket
                // after it is closed, which means a new socket instance has to be created.
                if (socket != null) {
                    socket.close();
                }

                Log.e("TCP Client", "################# Disconnected.");
            }
        } catch (Exception e) {
            Log.e("TCP", "C: Error", e);
            return statusError;
        }
        return statusOk;
    }

    //Writes the token to the output stream of the current connection
    public void sendBytes(byte[] token) {
        // Without a connection from sendAndReceive the token is silently dropped; write errors are
        // only logged.
        if (outputStream != null) {
            try {
                outputStream.write(token);
                outputStream.flush();
                Log.e("TCP Client", "################# Message sent");
            } catch (IOException e) {
                Log.e("TCP Client", "################# Error sending token: " + e.getMessage());
            }
        }
    }

    //Stops waiting for a reply; the socket itself is closed by sendAndReceive
    public void disconnect() {
        Log.e("TCP Client", "################# Disconnecting...");
        // Only flags are cleared; a read already blocked in sendAndReceive is not interrupted by
        // this.
        keepConnected = false;
        waitingForReply = false;
    }

    //Receives each reply as a Base64 encoded string
    public interface OnMessageReceived {
        public void onMessage(String message);
    }
}
