/*
 * Sends one byte payload to a fixed TCP server and passes the first reply to a listener as Base64
 * text. sendAndReceive resolves the static address, tries to connect up to twice, writes through
 * sendMessage, reads at most twice, and returns one of the STATUS_ codes. The outputStream field
 * and the receiving flag are shared with sendMessage and stopReceiving, so sendMessage only writes
 * after sendAndReceive has connected.
 */
package teltano.lakoparkiraj.com.teltano.util.tcp;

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
    /**
     * Static, so every instance uses the same address, and a change here applies to all later
     * calls.
     */
    public static String serverIp = "192.168.0.102";
    public static int  serverPort = 4444;
    private OutputStream outputStream;
    private OnMessageReceived listener = null;
    private boolean receiving = false;
    public static int STATUS_SUCCESS = 0;
    public static int STATUS_ERROR = 1;
    public static int STATUS_DISCONNECTED = 2;
    public static int STATUS_TIMEOUT = 3;

    public TCPClient(OnMessageReceived listener) {
        this.listener = listener;
    }

    public int sendAndReceive(byte[] data){
        receiving=true;

        InetAddress serverAddr = null;
        try {
            serverAddr = InetAddress.getByName(serverIp);
        }catch(Exception e) {
            Log.e("TCP", "C: Error", e);
            return STATUS_ERROR;
        }
        InputStream inputStream;
        Socket socket = null;
        try {
            try {
                Log.e("TCP Client", "################# Connecting (IP:PORT): (" + serverAddr + ":" +serverPort+")");
                // at most two connection attempts
                int i = 0;
                // i sets the result: success sets it to 3 to leave the loop, while two
                // IOExceptions, or a timeout then an IOException, leave i at 2 with an unconnected
                // socket, which is reported as STATUS_DISCONNECTED below.
                while (i<2){
                    try {
                        //create a socket to make the connection with the server
                        Thread.sleep(200);
                        socket = new Socket();
                        socket.connect(new InetSocketAddress(serverAddr, serverPort), 2000);
                        Log.e("TCP Client", "################# Connecting - socket created");
                        i=3;
                    }catch (SocketTimeoutException ste){
                        Log.e("TCP Client", "################# SocketTimeoutException - try "+i);
                        // Two timeouts take i from 0 to 1 and then to 2, returning STATUS_TIMEOUT;
                        // an IOException followed by a timeout ends here too.
                        if(++i==2){
                            return STATUS_TIMEOUT;
                        }
                    }catch(IOException ioe){
                        Log.e("TCP Client", "################# Connecting - try "+i++);
                    }
                }
                if(socket==null){
                    return STATUS_ERROR;
                }
                if(!socket.isConnected() && i==2) {
                    return STATUS_DISCONNECTED;
                }else if(!socket.isConnected()){
                    return STATUS_ERROR;
                }else {
                    // A gate that never replies ends the read below after 2 s instead of blocking.
                    socket.setSoTimeout(2000);
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();

                    Thread.sleep(100);
                    // sendMessage logs write errors and does not rethrow, so the read loop still
                    // runs after a failed write.
                    sendMessage(data);
                    int count=0;
                    // count ends the loop after two passes of read plus 1 s sleep; with no
                    // listener, received bytes are dropped, and two reads of -1 still end in
                    // STATUS_SUCCESS.
                    while (receiving) {
                        byte[] buffer = new byte[1000];
                        // Blocks until the server sends data, closes the connection or the 2 s read
                        // timeout passes. A return of -1 is not handled apart from the count below.
                        int bytesRead = inputStream.read(buffer);
                        if(bytesRead>0) {
                            if (listener != null) {
                                // Only the bytes of this one read reach the listener, because
                                // receiving is cleared right after.
                                String msg = Base64.encodeToString(buffer, 0, bytesRead, Base64.DEFAULT);
                                listener.onMessage(msg);
                                Log.e("TCP Client", "################# Received message from GK");
                                receiving = false;
                            }
                        }
                        Thread.sleep(1000);
                        count++;
                        if(count==2) { stopReceiving(); }
                    }
                }
            }catch(Exception e){
                // Failures after connecting, a read timeout included, are reported as STATUS_ERROR.
                Log.e("TCP Client", "################# Error..."+e.getMessage());
                return STATUS_ERROR;
            }finally {
                if(socket!=null){
                    socket.close();
                }
                Log.e("TCP Client", "################# Disconnected.");
            }
        }catch(IOException e){
            // closing the socket failed
            Log.e("TCP", "C: Error", e);
            return STATUS_ERROR;
        }
        return STATUS_SUCCESS;
    }

    public void sendMessage(byte[] message) {
        if(outputStream!=null) {
            try {
                outputStream.write(message);
                outputStream.flush();
                Log.e("TCP Client", "################# Message sent");
            } catch (IOException e) {
                Log.e("TCP Client", "################# Error sending token: " + e.getMessage());
            }
        }
    }

    /**
     * Only clears the flag; a read already in progress still waits for data or its timeout.
     */
    public void stopReceiving() {
        Log.e("TCP Client", "################# Disconnecting...");
        receiving = false;
    }

    public interface OnMessageReceived {
        void onMessage(String message);
    }
}
