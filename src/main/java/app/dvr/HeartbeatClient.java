/*
 * Keeps a heartbeat TCP connection to the camera host and passes the status it reports on to the
 * UI. start() connects on the single-thread executor and starts receiveTask on a new thread. It
 * then writes "send SocketHB" every 2 seconds. receiveTask gathers lines up to the status line
 * that follows the 3020 command, and parseReceiveData sends that status to a Handler and to the
 * static listener. Both loops share the socket field and the volatile running flag, and each one
 * closes the socket and sets it to null in its finally block.
 */
package app.dvr;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garvevel.cckit.CCKit;

import app.gallery.OnPathSelectedListener;
import model.ParsedResponse;
import util.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HeartbeatClient {
    /**
     * Raw WeakReference that is cast to Handler where it is used, so this client does not keep the
     * handler alive; when it is null or cleared, the Handler path is skipped.
     */
    public WeakReference handlerRef;

    /**
     * Static, so one listener is shared by every instance; it receives the raw status string.
     */
    public static OnPathSelectedListener statusListener;
    /**
     * Written by the executor thread and read by the receive thread; either side's finally block
     * may close it and set it to null.
     */
    public Socket socket;

    /**
     * Single thread, so the task of a second start() call waits until the first task's send loop
     * has ended.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile so that the false written by stop() is seen by both the sending and the receiving
     * threads.
     */
    public volatile boolean running = true;

    public Runnable receiveTask=new Runnable() {
        @Override
        public void run() {
            InputStream inputStream = null;
            BufferedReader reader = null;
            try {
                // Works only because start() launches this task after connect() has succeeded.
                inputStream = socket.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                while (running) {
                    String line = null;
                    // Cleared for each message, so each parse sees only the lines of one reply.
                    sb.delete(0, sb.length());
                    boolean findTag = false;
                    // collect lines until the status line that follows the 3020 command
                    while ((line = reader.readLine()) != null) {
                        Logger.info("Heartbeat receive line:" + line);
                        // readLine() drops line terminators, so lines are joined directly, e.g.
                        // "<Cmd>3020</Cmd>" followed by "<Status>1</Status>" becomes one string.
                        sb.append(line);
                        if (line.contains("<Cmd>3020</Cmd>")) {
                            findTag = true;
                            // Skips the <Status> test for the command line itself, so only a
                            // status that comes after the command ends the gathering.
                            continue;
                        }
                        // If the stream ends first, readLine() returns null and whatever was
                        // gathered is still parsed.
                        if (findTag && line.contains("<Status>")) {
                            break;
                        }
                    }
                    Logger.info("Heartbeat receive SocketHB");
                    parseReceiveData(sb.toString());
                    Thread.sleep(2000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IoUtils.close(reader);
                IoUtils.close(inputStream);
                IoUtils.close(socket);
                socket = null;
            }
        }
    };

    public static void setStatusListener(OnPathSelectedListener listener) {
        statusListener = listener;
    }

    public void parseReceiveData(String data) {
        Logger.warn("Heartbeat parseReceiveData:\n" + data);
        // Cuts off any text before the command: at index 6 the data is kept from character 6
        // onward; index 0 already starts there, and -1 leaves the data unchanged.
        int index = data.indexOf("<Cmd>3020</Cmd>");
        if (index > 0) {
            data = data.substring(index);
            Logger.warn("Heartbeat parseReceiveData" + "\n" +
                    "index:" + index + "\n" +
                    "data:" + "\n" + data);
        }

        ParsedResponse response = ResponseParser.parse(data);
        // Only replies whose parsed command is "3020" are forwarded.
        if ("3020".equals(response.cmd)) {
            if (handlerRef != null && handlerRef.get() != null) {
                Handler handler = (Handler) handlerRef.get();
                Bundle bundle = new Bundle();
                bundle.putString("status", response.status);
                Message msg = handler.obtainMessage();
                msg.what = 3020;
                // The status must be decimal integer text; otherwise parseInt throws, and the
                // receive loop's catch ends the loop.
                msg.arg1 = Integer.parseInt(response.status);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
            // Called on the receive thread, not on the handler's thread.
            if (statusListener != null) {
                Logger.warn("Heartbeat notifyStatus:" + response.status);
                statusListener.onPathSelected(response.status);
            }
        }
    }

    public void start() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                OutputStream outputStream = null;
                try {
                    socket = new Socket();
                    // The host is the part of the camera address before the first colon, e.g.
                    // "host:80" gives "host"; the port is fixed and the connect timeout is 5000
                    // ms. If connect fails, the IOException is caught and the receiver is never
                    // started.
                    socket.connect(new InetSocketAddress(CCKit.getCameraAddress().split(":")[0], 3333), 5000);
                    // Started only after the connection exists, so getInputStream() in the task
                    // succeeds.
                    new Thread(receiveTask).start();

                    outputStream = socket.getOutputStream();
                    // A failed write throws IOException, which ends the loop and closes the
                    // socket.
                    while (running && outputStream != null) {
                        outputStream.write("send SocketHB".getBytes());
                        outputStream.flush();
                        Logger.info("Heartbeat send SocketHB");
                        Thread.sleep(2000);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.close(outputStream);
                    IoUtils.close(socket);
                    socket = null;
                }
            }
        });
    }

    /**
     * Only clears the flag: the socket stays open and the executor keeps running, and each loop
     * exits when it next checks running.
     */
    public void stop() {
        running = false;
    }
}
