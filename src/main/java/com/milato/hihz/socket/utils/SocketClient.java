/*
 * Keeps one TCP connection to a fixed host and port and reports its state to an Android Handler
 * with numeric message codes. connect() opens the socket on a pooled thread, then starts a receive
 * loop whose reader depends on the current ProtocolManager type and, except for YZ, a 9-second
 * heartbeat. sendMessage queues each write on the same pool, and writeLock serializes the writes.
 * Peer end of stream, send IOExceptions, one socket error and a heartbeat that finds the socket
 * closed all call scheduleReconnect, which retries connect up to five times at ten-second
 * intervals and then posts 277. disconnect() sets isManualClose so none of these paths reconnect,
 * and a later connect() clears it.
 */
package com.milato.hihz.socket.utils;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.milato.hihz.common.Config;
import com.milato.hihz.protocol.IDeviceProtocol;
import com.milato.hihz.protocol.ProtocolManager;
import com.milato.hihz.utils.HelpUtils;
import com.milato.hihz.utils.LogUtils;
import com.milato.hihz.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.simple.eventbus.EventBus;

/**
 * TCP 客户端（线程安全，支持心跳+自动重连）
 */
public class SocketClient {
    private final String TAG = "SocketClient";

    // ------------------- 核心配置 -------------------
    private final String host;
    private final int port;
    /**
     * Milliseconds passed to Socket.connect; the three-argument constructor uses 5000.
     */
    private final int connectTimeout;
    /**
     * Receives codes 275 (connected, non-YZ), 277 (reconnects exhausted), 278 (complete HZ frame),
     * 4098 (status text) and 4099 (connected).
     */
    private final Handler handler;

    // ------------------- 连接资源（线程安全） -------------------
    private Socket socket;
    private OutputStream dataOutputStream;
    /**
     * One pool runs the connect task, every queued write and the long-lived receive loop, so a
     * blocked read does not hold up sends.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Recreated on every startHeartbeat, because stopHeartbeat shuts the previous one down for
     * good.
     */
    private ScheduledExecutorService heartbeatExecutor;
    private ScheduledFuture<?> heartbeatTask;

    // ------------------- 重连配置 -------------------
    private static final int MAX_RECONNECT_ATTEMPTS = 5;
    private static final long RECONNECT_INTERVAL = 10_000;
    /**
     * Counts reconnects scheduled since the last successful connect or disconnect; only those two
     * reset it.
     */
    private int reconnectAttempts = 0;

    // ------------------- 状态管理 -------------------
    private final Object writeLock = new Object();
    /**
     * Set after a successful connect and cleared only by disconnect; the receive loop runs while
     * it is true.
     */
    private volatile boolean isRunning;
    /**
     * True from connect() until the worker either succeeds or fails, so a second connect() in that
     * window returns at once.
     */
    private volatile boolean isConnecting;
    /**
     * Checked by every reconnect path; disconnect sets it and connect clears it.
     */
    private volatile boolean isManualClose;

    // ------------------- 心跳配置 -------------------
    private static final long HEARTBEAT_INTERVAL = 9000; // 心跳间隔（毫秒）

    // ------------------- 构造方法 -------------------
    public SocketClient(String host, int port, Handler handler) {
        this(host, port, handler, 5000);
    }

    public SocketClient(String host, int port, Handler handler, int connectTimeout) {
        this.host = host;
        this.port = port;
        this.handler = handler;
        this.connectTimeout = connectTimeout;
        this.reconnectAttempts = 0;
        this.isManualClose = false;
        this.isRunning = false;
        this.isConnecting = false;
    }

    // ------------------- 连接管理 -------------------
    public synchronized void connect() {
        handleError("socket 连接");
        // A connected socket only blocks a new attempt when no reconnect is pending: with
        // reconnectAttempts at 2, a posted retry still goes ahead and replaces the socket.
        if (isConnecting || (isConnected() && reconnectAttempts == 0)) {
            handleError("连接已在进行中: isConnected = " + isConnected() + "isConnecting = " + isConnecting);
            return;
        }
        isManualClose = false;
        isConnecting = true;

        // The blocking connect runs off the caller's thread; flags and reconnectAttempts are
        // updated from this worker.
        executor.execute(() -> {
            try {
                // 1. 初始化连接
                if (socket != null) {
                    // Closing makes the old receive thread's blocking read throw, and the new
                    // socket assignment then fails its socket == ownSocket test, so it exits.
                    socket.close(); // 结束旧连接及其接收线程
                }
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), connectTimeout);
                handleError("Socket连接成功");

                // For YZ no 275 is sent, but sendConnectSuccess still posts 4099 below.
                if (handler != null && !ProtocolManager.get().getCurrentType().equals(IDeviceProtocol.Type.YZ)) {
                    handleError("Socket连接成功 发送handler");
                    handler.sendEmptyMessage(275); // socket 连接成功
                }

                dataOutputStream = socket.getOutputStream();
                isRunning = true;
                isConnecting = false;
                // Resetting here gives every later disconnection a fresh budget of five
                // reconnects.
                reconnectAttempts = 0;

                // 2. 启动通信线程
                startReceiveThread();

                sendConnectSuccess();

                // 3. 启动心跳
                if (!ProtocolManager.get().getCurrentType().equals(IDeviceProtocol.Type.YZ)) {
                    startHeartbeat();
                }

            } catch (Exception e) {
                isConnecting = false;
                handleError("连接失败: " + e.getMessage());
                scheduleReconnect();
            }
        });
    }

    // ------------------- 消息发送 -------------------
    public synchronized void sendMessage(byte[] msg) {
        if (!isConnected()) {
            handleError("连接未建立");
            return;
        }
        executor.execute(() -> {
            synchronized (writeLock) {
                if (!isConnected()) {
                    handleError("发送时连接已断开");
                    return;
                }
                try {
                    dataOutputStream.write(msg);
                    dataOutputStream.flush();
                    LogUtils.d(TAG, "发送成功，长度：" + msg.length);
                } catch (IOException e) {
                    handleError("发送失败: " + e.getMessage());
                    if(!isManualClose){
                        scheduleReconnect();
                    }
                } catch (Exception e) {
                    handleError("发送失败: " + e.getMessage());
                }
            }
        });
    }

    // ------------------- 接收线程 -------------------
    private void startReceiveThread() {
        Runnable receiveThread = new Runnable() {
            InputStream mInputStream = null;
            DataInputStream dataInputStream = null;
            byte[] buffer = new byte[10 * 1024];
            byte[] pipeArray = new byte[4];
            byte[] cacheArray = new byte[1];
            // Captured when the runnable is built, right after connect assigned the new socket, so
            // the loop can tell when a later connect or disconnect has replaced it.
            final Socket ownSocket = socket;

            @Override
            public void run() {
                // The outer loop reacquires the input stream after a read method throws, and
                // keeps going until disconnect clears isRunning, the socket is replaced, or the
                // stream ends.
                while (isRunning && socket == ownSocket) {
                    // A missing or closed socket skips the read and returns to the loop test,
                    // which ends the loop once the socket is replaced or isRunning is cleared.
                    if (!isRunning || socket == null || socket.isClosed()) {
                        continue;
                    }
                    try {
                        // 重置流
                        mInputStream = socket.getInputStream();
                        dataInputStream = new DataInputStream(mInputStream);

                        // The protocol type is checked when reading starts. Each reader returns
                        // only at end of stream, which ends this thread.
                        if (isRunning && socket != null && !socket.isClosed()) {
                            if (ProtocolManager.get().getCurrentType().equals(IDeviceProtocol.Type.YZ)) {

                                yzReceiveMsg(mInputStream);

                            } else if (ProtocolManager.get().getCurrentType().equals(IDeviceProtocol.Type.SGK)) {
                                sgkReceiveMsg(mInputStream);
                            }else {
                                hzReceiveMsg(dataInputStream, buffer, pipeArray, cacheArray);
                            }
                            // 读到流末尾：对端已关闭连接
                            if (!isManualClose) {
                                scheduleReconnect();
                            }
                            // Returning rather than looping leaves a freshly connected socket to
                            // the receive thread that connect starts.
                            return;
                        }
                    } catch (SocketException e) { // 捕获 Socket 异常
                        LogUtils.e("SocketClient", "Output Error: " + e.getMessage());
                        // Only this message schedules a reconnect; a "Socket closed" error caused
                        // by disconnect or by a replacing connect just falls back to the loop
                        // test, which then fails.
                        if (e.getMessage().contains("Socket is not connected")) {
                            if(!isManualClose){
                                scheduleReconnect();
                            }
                            LogUtils.e("SOCKET_ERROR---", "Socket is not connected，执行断开操作");
                        }
                    }
                    catch (IOException e) {
                        // The loop then fetches the stream again and restarts the reader, so any
                        // partly assembled HZ frame is dropped.
                        LogUtils.e(TAG, "IO 异常（可能是网络波动）: " + e.getMessage());
                    } catch (Exception e) {
                        LogUtils.e(TAG, "未知异常: " + e.getMessage());
                    }
                }
            }
        };
        executor.execute(receiveThread);
    }

    /**
     * Assembles frames byte by byte: a 4-byte "ABBC" header, 4 more bytes, a 4-byte body length at
     * offsets 8 to 11, then the body. n is 0 while hunting for the header, and m counts the bytes
     * stored in buffer.
     */
    private void hzReceiveMsg(DataInputStream dataInputStream, byte[] buffer, byte[] pipeArray, byte[] cacheArray) throws IOException {
        int n = 0;
        int m = 0;
        int validLength = 0;
        while (dataInputStream.read(cacheArray) != -1) {

            if (n != 0) {
                buffer[m++] = cacheArray[0];
                // Once the 12-byte header is complete, the length is read and capped so header
                // plus body fits the 10240-byte buffer, which allows at most 10228 body bytes.
                if (m == 12) {//包的指定位置标识包的总长度
                    byte[] intByteArray = new byte[4];
                    System.arraycopy(buffer, 8, intByteArray, 0, 4);
                    validLength = HelpUtils.byteArrayToInt(intByteArray);
                    if (validLength < 0 || validLength > buffer.length - 12) {
                        LogUtils.e(TAG, "包长度无效: " + validLength);
                        // A bad length drops the bytes gathered so far, and the header hunt
                        // resumes with the next byte read.
                        n = 0;
                        m = 0;
                        validLength = 0;
                    }
                }
                if (m >= 12) {
                    // With a body length of 50 the frame is sent when m reaches 62. A length of 0
                    // completes at m == 12, in the same pass that read the length.
                    if (m == (validLength + 12)) {//包的指定位置标识包的总长度
                        byte[] frameByte = new byte[m];
                        System.arraycopy(buffer, 0, frameByte, 0, m);
                        Message msg = new Message();
                        msg.what = 278; // 收到完整数据包
                        msg.obj = frameByte;

                        if (handler != null)
                            handler.sendMessage(msg);

                        // m is left as it is; the next header match sets it back to 4 before
                        // anything else is stored.
                        n = 0;
                    }
                }
            } else {
                n = 1;
                // pipeArray is a sliding window of the last four bytes; for example, after reading
                // x,A,B,B,C it holds A,B,B,C and matches.
                for (int i = 1; i < 4; i++) {//筛选. 自定义包的标识,
                    pipeArray[i - 1] = pipeArray[i];
                }
                pipeArray[3] = cacheArray[0];
                if (pipeArray[0] == 'A' && pipeArray[1] == 'B' && pipeArray[2] == 'B' && pipeArray[3] == 'C') {
                    System.arraycopy(pipeArray, 0, buffer, 0, 4);
                    m = 4;
                    validLength = 0;
                } else {
                    // 未匹配到包头，继续查找
                    n = 0;
                    m = 0;
                    validLength = 0;
                }
            }
        }
    }

    /**
     * Each read is decoded and posted on its own, one EventBus post per read, so the posts follow
     * TCP read boundaries rather than any message framing.
     */
    private void yzReceiveMsg(InputStream mInputStream) throws IOException {
        byte[] buffer = new byte[4096]; // 缓冲区大小
        int bytesRead;
        while ((bytesRead = mInputStream.read(buffer)) != -1) {
            if (bytesRead > 0) {
                byte[] received = new byte[bytesRead];
                System.arraycopy(buffer, 0, received, 0, bytesRead);
                String temp = new String(received, StandardCharsets.UTF_8);
                LogUtils.e("socket---",temp);
                EventBus.getDefault().post(StringUtils.stringEmpty(temp, ""), "HZ000120");

            }
        }
    }

    /**
     * Received data is only decoded and logged; nothing is forwarded to the handler or EventBus.
     */
    private void sgkReceiveMsg(InputStream mInputStream) throws IOException {
        byte[] buffer = new byte[4096]; // 缓冲区大小
        int bytesRead;
        while ((bytesRead = mInputStream.read(buffer)) != -1) {
            if (bytesRead > 0) {
                byte[] received = new byte[bytesRead];
                System.arraycopy(buffer, 0, received, 0, bytesRead);
                String temp = new String(received, StandardCharsets.UTF_8);
                LogUtils.e("socket---",temp);
            }
        }
    }

    // ------------------- 心跳机制 -------------------
    private void startHeartbeat() {
        // Cancels any earlier task and executor, so a reconnect never leaves two heartbeat timers
        // running.
        stopHeartbeat();//防止重复创建

        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
        // An initial delay of 0 sends the first heartbeat at once, then one every 9000 ms after
        // each run finishes.
        heartbeatTask = heartbeatExecutor.scheduleWithFixedDelay(() -> {
            // isConnected stays true after the peer closes, so this branch catches only local
            // closes; peer closes are noticed by the receive loop.
            if (isConnected()) {
                sendMessage(heartData()); // 发送心跳
            } else {
                handleError("心跳检测到连接断开");
                // Cancels the very task that is running; no further runs follow.
                stopHeartbeat();
                if(!isManualClose){
                    scheduleReconnect();
                }
            }
        }, 0, HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void stopHeartbeat() {
        // 停止心跳任务并关闭线程池
        if (heartbeatTask != null && !heartbeatTask.isCancelled()) {
            heartbeatTask.cancel(true);
        }
        if (heartbeatExecutor != null && !heartbeatExecutor.isShutdown()) {
            heartbeatExecutor.shutdownNow();
        }
    }

    /**
     * Builds an HZ-format frame: "ABBC", the int 11, the JSON byte length and the UTF-8 JSON. A
     * 60-byte JSON gives a 72-byte frame. ByteBuffer writes both ints big-endian.
     */
    private byte[] heartData() {
        try {
            int msgId = 1;
            String type = "date_time";

            Map<String, Object> hashMap = new HashMap<>();
            hashMap.put("token", Config.DVR_SESSION);
            hashMap.put("msg_id", msgId);
            hashMap.put("type", type);
            ByteBuffer msgIdBytes = ByteBuffer.allocate(4);
            msgIdBytes.putInt(11); // 心跳消息编号
            byte[] msgByte = msgIdBytes.array();

            String jsonStr = new Gson().toJson(hashMap);
            LogUtils.e(TAG, jsonStr);
            byte[] jsonByte = jsonStr.getBytes(StandardCharsets.UTF_8);

            int contentLen = jsonByte.length;
            ByteBuffer allByte = ByteBuffer.allocate(4);
            allByte.putInt(contentLen);
            byte[] allIntByte = allByte.array();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] frontByte = new byte[]{'A', 'B', 'B', 'C'};
            bos.write(frontByte);
            bos.write(msgByte);
            bos.write(allIntByte);
            bos.write(jsonByte);
            return bos.toByteArray();
        } catch (Exception e) {
            // Thrown inside the scheduled task, this would stop all further heartbeat runs, as
            // scheduleWithFixedDelay suppresses later executions after an exception.
            throw new RuntimeException(e);
        }
    }

    // ------------------- 重连机制 -------------------
    private synchronized void scheduleReconnect() {
        if (isManualClose) {
            LogUtils.d(TAG, "手动关闭不重连");
            return;
        }
        if (reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
            reconnectAttempts++;
            LogUtils.d(TAG, "计划第" + reconnectAttempts + "次重连...");
            // Runs connect on the handler's thread after 10 s. The isManualClose check covers a
            // disconnect made while the retry was waiting.
            handler.postDelayed(() -> {
                if (!isManualClose) connect();
            }, RECONNECT_INTERVAL);
        } else {
            handleError("超过最大重连次数");
            // Reached on the sixth call after five unsuccessful retries, since only a successful
            // connect resets the count.
            handler.sendEmptyMessage(277); // 连接失败
        }
    }

    // ------------------- 辅助方法 -------------------
    private void sendConnectSuccess() {
        Message msg = new Message();
        msg.what = 4099; // 连接成功
        // Goes to the Message overload below, which posts to the handler and writes nothing to the
        // socket.
        sendMessage(msg);
    }

    /**
     * Every call, including the informational ones like "socket 连接", posts the text as a 4098
     * message.
     */
    private void handleError(String error) {
        LogUtils.e(TAG, error);

        Message msg = new Message();
        msg.what = 4098; // socket 状态/错误信息
        msg.obj = error;
        sendMessage(msg);
    }

    /**
     * Handler-only delivery; returns without doing anything when no handler was given.
     */
    private void sendMessage(Message msg) {
        if (handler != null) handler.sendMessage(msg);
    }

    public boolean isConnected() {
        // Socket.isConnected stays true once connected, so this reports false only before
        // connecting or after a local close, not after the peer hangs up.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public synchronized void disconnect() {
        LogUtils.d(TAG,"socket 关闭");
        // Set before anything is closed, so the errors the close provokes in the receive and send
        // paths do not schedule reconnects.
        isManualClose = true;
        isRunning = false;
        isConnecting = false;
        reconnectAttempts = 0;

        stopHeartbeat();
        try {
            if (dataOutputStream != null) {
                dataOutputStream.close();
                dataOutputStream = null;
            }
            if (socket != null) {
                socket.close();
                // Clearing the field makes the receive loop's socket == ownSocket test fail,
                // ending that thread.
                socket = null;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "关闭连接异常：" + e.getMessage());
        }
    }

    public void close() {
        disconnect();
    }

}
