/*
 * Opens a TCP socket for each distinct params object on a background thread and hands a connected
 * socket to a SocketThread. The public connect records the params by its string form so that
 * repeat calls are ignored, then the private connect either resolves the configured host or, in
 * debug mode, uses the debug address. On failure its finally block retries with each fixed IP in
 * turn, counting through curCon. Once those are spent it removes the entry and reports onFail on
 * the main thread, and every attempt also sends DNS and connect results to DataReport.
 */
package com.yy.android.udbopensdk.connect;

import android.os.Handler;
import android.os.Looper;

import com.yy.android.udbopensdk.UdbConfig;
import com.yy.android.udbopensdk.callback.ISocketCallBack;
import com.yy.android.udbopensdk.log.LogUtil;
import com.yy.android.udbopensdk.utils.CommonUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public enum SocketConnect {

    /**
     * This single shared instance means the map and the fallback counter are shared by every
     * caller.
     */
    INSTANCE;

    private static final String TAG = "SocketConnect";
    /**
     * Entries are keyed by params.toString(), so two params with equal strings count as the same
     * connection. An entry lasts until removeConnect, which this code calls itself only after
     * every address has failed.
     */
    private Map<String, ISocketParams> ConnectMap = new HashMap<>();

    private static final String releaseAddress = "socket-gateway.example";
    private static final int releasePort = 443;

    /**
     * Index of the next fixed IP to try. releaseIp and releasePorts are read at the same index, so
     * the two arrays must stay the same length.
     */
    private int curCon = 0;
    private static final String releaseIp[] = {"203.0.113.7", "203.0.113.8"};
    private static final int releasePorts[] = {443, 443};

    public void connect(final ISocketParams params, final ISocketCallBack iSocketCallBack) {
        if (!isContain(params)) {
            // Reset so that a new connection starts its fallback from the first fixed IP.
            curCon = 0;
            ConnectMap.put(params.toString(), params);
            // Runs off the calling thread, since resolving a host and opening a socket both block.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    connect(params, releaseAddress, releasePort, iSocketCallBack);
                }
            }).start();
        }
    }

    private void connect(final ISocketParams params, String addressP, int portP,
                         final ISocketCallBack iSocketCallBack) {
        Socket socket = null;
        // ret becomes false when the host could not be resolved; connectSuccess becomes false when
        // opening the socket threw IOException.
        Boolean ret = true;
        Boolean connectSuccess = true;
        String address = "";
        int port = 0;
        DataReport.Environment env = new DataReport.Environment();
        try {
            LogUtil.i(TAG, "connect");
            if (UdbConfig.INSTANCE.isDebug()) {
                port = UdbConfig.INSTANCE.getDebugPort();
                address = UdbConfig.INSTANCE.getDebugAddress();
                LogUtil.i(TAG, "socket.isConnected(test) , address = %s, port = %s", address, port);
                env.Append("Host Name", address);
                env.Append("IP[0]", address);
                socket = new Socket(address, port);
            } else {
                LogUtil.e(TAG, "socket.isConnected(online) , address = %s, port = %s", addressP, portP);
                env.Append("Host Name", addressP);
                // A leading letter marks a host name to resolve, while anything else, such as a
                // dotted IP, is used as it stands. Only the first resolved address is tried.
                if (firstIsChar(addressP)) {
                    InetAddress[] ip = InetAddress.getAllByName(addressP);
                    if (ip != null && ip.length > 0) {
                        address = ip[0].getHostAddress();
                        port = portP;
                    } else {
                        ret = false;
                    }
                } else {
                    address = addressP;
                    port = portP;
                }
                if (ret) {
                    env.Append("IP[0]", address);
                    socket = new Socket(address, port);

                    InetAddress ia = socket.getInetAddress();
                    LogUtil.e(TAG, "socket.isConnected(read_ipaddress!) , address = %s host=%s, port = %s",
                            ia.getHostName(), ia.getHostAddress(), portP);
                }
            }
            if (ret) {
                LogUtil.i(TAG, "socket.isConnected() = %s", socket.isConnected());
                SocketThread thread = new SocketThread(socket, params, iSocketCallBack);
                new Thread(thread).start();
            } else {
                // This onFail call runs on the worker thread, not on the main thread.
                if (iSocketCallBack != null) {
                    iSocketCallBack.onFail("socket connected error...");
                }
            }

        } catch (UnknownHostException e) {
            if (UdbConfig.INSTANCE.isDebug()) {
                LogUtil.e(TAG, "connect UnknownHostException: %s} ", UdbConfig.INSTANCE.getDebugAddress());
            }
            ret = false;

        } catch (IOException e) {
            LogUtil.e(TAG, "connect IOException: {%s}", e.getMessage());
            connectSuccess = false;
        } finally {
            LogUtil.i(TAG, "connect finally: success=%s",
                    socket != null && !socket.isConnected() && !UdbConfig.INSTANCE.isDebug()
                            && curCon < releaseIp.length);
            // Sent on every attempt, with result code 0 when resolution worked and -1 otherwise.
            DataReport.Report("DNS Resolve", "SocketConnect.connect()", ret.booleanValue() ? 0 : -1, "null", "0",
                    env.ToString());
            if (!connectSuccess) {
                DataReport.Environment env1 = new DataReport.Environment();
                env1.Append("local_ip", CommonUtils.getLocalIpAddress());
                env1.Append("mac_addr", CommonUtils.getImei());
                env1.Append("remote_ip", address);
                env1.Append("remote_port", port);
                env1.Append("exchange key time", 0);
                DataReport.Report("Connect", "SocketConnect.connect()", -2, "null", "0", env1.ToString());
            }
            // fall back to the next fixed IP
            if (socket == null && !UdbConfig.INSTANCE.isDebug() && curCon < releaseIp.length) {
                LogUtil.i(TAG, " connect , finally  ,connect field,try change next ip");
                // Retries run recursively on the same worker thread. Tracing a host that never
                // connects: the host attempt fails, curCon 0 tries releaseIp[0] and becomes 1, and
                // then releaseIp[1] is tried and curCon becomes 2. Since 2 is not below the length
                // 2, the next failure goes to the else branch, making three attempts in all.
                int curIndex = curCon;
                curCon++;
                connect(params, releaseIp[curIndex], releasePorts[curIndex], iSocketCallBack);
            } else if (socket == null) {
                // No address left: the entry goes, and the caller hears of it on the main thread
                // as SocketThread's callbacks are.
                removeConnect(params);
                if (iSocketCallBack != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            iSocketCallBack.onFail("socket connected error...");
                        }
                    });
                }
            }
        }
    }

    public static boolean firstIsChar(String str) {
        // An empty string throws StringIndexOutOfBoundsException here, and only ASCII letters
        // count as a character.
        char b = str.charAt(0);
        return (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z');
    }

    private boolean isContain(ISocketParams params) {
        String paramsString = params.toString();
        ISocketParams p = ConnectMap.get(paramsString);
        // Only the string key is checked; the stored params object itself is not compared.
        return p != null;
    }

    public void removeConnect(ISocketParams params) {
        String paramsString = params.toString();
        // Lets a later connect with the same params go ahead; removing an absent key does nothing.
        ConnectMap.remove(paramsString);
    }

}
