/*
 * Runs one request/response exchange over an already connected socket on a worker thread: first a
 * plaintext key exchange, then an encrypted request whose reply is parsed through the
 * ISocketParams and delivered to the ISocketCallBack on the main thread. In both directions each
 * message is framed by a 4-byte little-endian body length, and incoming bytes collect in repBuf,
 * with repIndex as the fill level, until that length is met. The phases must run in this order
 * because encrypt and decrypt only use a cipher once doExchangeKey has set exchangeKeyResult.
 * Whatever the outcome, run reports the connect and send stages to DataReport, removes the params
 * from SocketConnect and closes the socket.
 */
package com.yy.android.udbopensdk.connect;

import android.os.Handler;
import android.os.Looper;

import com.yy.android.udbopensdk.callback.ISocketCallBack;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.log.LogUtil;
import com.yy.android.udbopensdk.parser.UdbProtoParser;
import com.yy.android.udbopensdk.utils.CommonUtils;
import com.yy.android.udbopensdk.utils.EncryptCipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SocketThread implements Runnable {

    private static final String TAG = "SocketThread";
    /**
     * Bytes asked for per read call, and the step that resizeBuffer rounds new capacities up to.
     */
    private static final int EACH_READ_SIZE = 1024;
    /**
     * Blocking read timeout in ms; a read that waits longer throws SocketTimeoutException, which
     * run reports as a failure.
     */
    private static final int TIME_OUT = 15000;
    /**
     * Size of the little-endian length prefix on every frame; the length it holds excludes these 4
     * bytes.
     */
    private static final int HEAD_SIZE_LEN = 4;

    private Socket socket;
    private ISocketParams socketParams;
    private ISocketCallBack iSocketCallBack;
    private ConnectorUtils connector;
    private ConnectorUtils.ExchangeKeyResult exchangeKeyResult;

    /**
     * Holds one incoming frame, header included; only the first repIndex bytes are valid.
     */
    private byte[] repBuf = new byte[MAX_BUFFER];
    private int repIndex = 0;

    /**
     * Shared by all instances and only ever raised, so a buffer grown by one instance sets the
     * starting size of later ones, up to the 2 MiB cap in resizeBuffer.
     */
    private static int MAX_BUFFER = 2048;
    private Handler handler; //目标更换为主线程执行
    /**
     * Wall-clock limit in ms for each polling wait in run; the two waits are timed separately
     * because begin_mills is reset before the second.
     */
    public static long MAX_INTERVAL = 30 * 1000;


    public SocketThread(Socket socket, ISocketParams socketParams, ISocketCallBack iSocketCallBack) {
        this.socket = socket;
        this.socketParams = socketParams;
        this.iSocketCallBack = iSocketCallBack;
        this.connector = new ConnectorUtils();
        // Callbacks are posted to the main looper, so they can run after run() has already closed
        // the socket.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        OutputStream os = null;
        InputStream is = null;
        Boolean isTimeout = false;
        Boolean exchange_key_success =false;
        Boolean sendRequestSuccess =false;
        long begin_mills = System.currentTimeMillis();
        long cur_mills = System.currentTimeMillis();
        try {
            //写请求交换密钥
            //设置读取超时时间
            socket.setSoTimeout(TIME_OUT);
            socket.setTcpNoDelay(true);
            os = socket.getOutputStream();

            byte[] req = connector.getExchangeKeyReq();
            // The key-exchange request goes out in plain text, framed with its length.
            byte[] sendData = getWriteData(req);
            LogUtil.i(TAG, " sendData length = %s", sendData.length);
            os.write(sendData);
            os.flush();

            //读取交换密钥回包
            while (true) {
                is = socket.getInputStream();
                // available() does not block; while it is zero the loop only checks the deadline
                // and polls again at once.
                int ipStreamLen = is.available();
                if (ipStreamLen > 0) {
                    LogUtil.i(TAG, " ipStream size = %s", ipStreamLen);
                    // readStream blocks until a whole frame arrives or the stream ends; at end of
                    // stream it returns false and this loop keeps polling until the deadline.
                    boolean isBreak = readStream(is, false);
                    if (isBreak)
                        break;
                }
                cur_mills = System.currentTimeMillis();
                if (cur_mills - begin_mills > MAX_INTERVAL) {
                    isTimeout = true;
                    break;
                }
            }
            // The caller hears of the timeout; the finally block still reports, removes the connect
            // entry and closes the socket.
            if (isTimeout || repBuf == null || repIndex <= 0) {
                repIndex = 0;
                repBuf = null;
                networkTimeout(iSocketCallBack);
                LogUtil.i(TAG, " finish  run ");
                return;
            }

            //得到交换密钥回包的proto数据部分
            byte[] exchangeData = getProtoData();

            //与服务器交换密钥
            exchangeKeyResult = connector.doExchangeKey(exchangeData);
            // Only an err of UNKNOWN counts as success here; any other code, or a null result,
            // ends the run as a failure.
            if (exchangeKeyResult == null || exchangeKeyResult.err != ConnectReporter.ConnectErr.UNKNOWN) {
                repIndex = 0;
                repBuf = null;
                transMsgFail(iSocketCallBack, "exchange key fail");
                LogUtil.i(TAG, " finish  run ");
                return;
            }
            exchange_key_success = true;
            //切换为加密通道后还是需要重置缓存
            repIndex = 0;
            repBuf = null;
            // A fresh buffer at the current MAX_BUFFER size, so the encrypted reply's header is
            // read from offset 0.
            repBuf = new byte[MAX_BUFFER];
            LogUtil.i(TAG, "parser result != null");

            //获取请求字节数据
            byte[] request = socketParams.getReqByteData();
            //向服务器写请求所需数据（有加密要求）
            byte[] sendDataRequest = getWriteData(request);
            os = socket.getOutputStream();
            // The whole frame, length header included, is encrypted.
            os.write(encrypt(sendDataRequest));
            os.flush();
            sendRequestSuccess =true;

            LogUtil.i(TAG, "server = %s, sendDataRequest length = %s ", socket.getInetAddress().getHostAddress(),sendDataRequest.length);
            // Restarts the clock so the reply wait gets its own MAX_INTERVAL.
            begin_mills = System.currentTimeMillis();
            while (true) {
                is = socket.getInputStream();
                int repStreamLen = is.available();
                if (repStreamLen > 0) {
                    LogUtil.i(TAG, " repStreamLen size = %s", repStreamLen);
                    // With true, each chunk is decrypted in place before it is appended, so
                    // doReadAck reads the length header as plaintext.
                    boolean isBreak = readStream(is, true);
                    if (isBreak)
                        break;
                }
                cur_mills = System.currentTimeMillis();
                if (cur_mills - begin_mills > MAX_INTERVAL) {
                    isTimeout = true;
                    LogUtil.e(TAG, " connect too long ,no data back remote_ip[" + CommonUtils.GetPeerIP(socket) + ":"+CommonUtils.GetPeerPort(socket)+"]");
                    DataReport.Environment timeOut_env = new DataReport.Environment();
                    timeOut_env.Append("local_ip", CommonUtils.getLocalIpAddress());
                    timeOut_env.Append("mac_addr", CommonUtils.getImei());
                    timeOut_env.Append("remote_ip", CommonUtils.GetPeerIP(socket));
                    timeOut_env.Append("remote_port",CommonUtils.GetPeerPort(socket));
                    DataReport.Report("OnTimeout", "SocketThread.run()",0, socketParams.getClass().toString(),"0",timeOut_env.ToString());
                    break;
                }
            }
            if (isTimeout) {
                networkTimeout(iSocketCallBack);
            } else {
                handleResult();
            }
            repIndex = 0;
            repBuf = null;
            LogUtil.i(TAG, " finish  run ");
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            transMsgFail(iSocketCallBack, "SocketTimeoutException:" + e.getMessage());
            LogUtil.i(TAG, " SocketTimeoutException :" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            transMsgFail(iSocketCallBack, "IOException:" + e.getMessage());
            LogUtil.i(TAG, " IOException :" + e.getMessage());

        } catch (Exception e) {
            transMsgFail(iSocketCallBack, "Exception:" + e.getMessage());
            e.printStackTrace();
            LogUtil.i(TAG, " IOException :" + e.getMessage());
        } finally {
            // Runs on every path, including the early returns inside the try block.
            DataReport.Environment exchange_key_env = new DataReport.Environment();
            exchange_key_env.Append("local_ip", CommonUtils.getLocalIpAddress());
            exchange_key_env.Append("mac_addr", CommonUtils.getImei());
            exchange_key_env.Append("remote_ip", CommonUtils.GetPeerIP(socket));
            exchange_key_env.Append("remote_port",CommonUtils.GetPeerPort(socket));
            // Difference of the last two timestamps taken; once the exchange succeeded,
            // begin_mills was reset, so this no longer measures the key exchange alone.
            exchange_key_env.Append("exchange key time",cur_mills-begin_mills);
            // Connect is reported as -1 when the key exchange did not finish; the SendRequest
            // stage is reported only after a successful exchange.
            if(!exchange_key_success){
                DataReport.Report("Connect","SocketThread.run()",-1, socketParams.getClass().toString(), "0",exchange_key_env.ToString());
            }else{
                DataReport.Report("Connect","SocketThread.run()",0, socketParams.getClass().toString(),"0",exchange_key_env.ToString());
                DataReport.Environment sendRequest_env =new DataReport.Environment();
                sendRequest_env.Append("local_ip", CommonUtils.getLocalIpAddress());
                sendRequest_env.Append("mac_addr", CommonUtils.getImei());
                sendRequest_env.Append("remote_ip", CommonUtils.GetPeerIP(socket));
                sendRequest_env.Append("remote_port",CommonUtils.GetPeerPort(socket));
                if(!sendRequestSuccess){
                    DataReport.Report("SendRequest","SocketThread.run()",-1,socketParams.getClass().toString(),"0",sendRequest_env.ToString());
                }else{
                    DataReport.Report("SendRequest","SocketThread.run()",0,socketParams.getClass().toString(),"0",sendRequest_env.ToString());
                }
            }
            // The entry is removed whatever the outcome, before the streams are closed.
            SocketConnect.INSTANCE.removeConnect(socketParams);
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every branch posts one callback.
     */
    private void handleResult() {
        byte[] reqData = getProtoData();
        UdbProtoParser.TransMsgAck ack = socketParams.parseResultAck(reqData);
        // An unparsable ack yields the generic "parse data fail" message.
        if (ack == null) {
            transMsgError(iSocketCallBack);
            return;
        }
        if (ack.result == UdbProtoParser.TransMsgAck.Result.SUCCESS) { //服务器处理数据成功
            UdbProtoParser.UdbProto resultData = socketParams.parseResultData(ack);
            if (resultData != null) {
                IUdbResult iUdbResult = socketParams.transResultData(resultData);
                if (iUdbResult != null) {
                    transMsgSuc(iSocketCallBack, iUdbResult);
                } else {
                    transMsgFail(iSocketCallBack, "Parse Error ");
                }
            } else {
                transMsgError(iSocketCallBack);
            }
        } else {
            // A server-side failure reaches the caller as the name of its Result constant.
            transMsgFail(iSocketCallBack, ack.result);
        }
    }

    private void transMsgSuc(final ISocketCallBack iSocketCallBack, final IUdbResult iUdbResult) {
        LogUtil.i(TAG, " reqData length ,== null %s  ", iUdbResult == null);
        LogUtil.i(TAG, " ISocketCallBack  ,== null %s  ", iSocketCallBack == null);
        final long start = System.currentTimeMillis();

        if (iSocketCallBack != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.i(TAG, " doCallBack  ,time: %s  ", System.currentTimeMillis() - start);
                    // getAccountData runs on the main thread, inside the posted task.
                    iSocketCallBack.onResult(iUdbResult, socketParams.getAccountData(iUdbResult));
                }
            });
        }
    }

    private void transMsgError(final ISocketCallBack iSocketCallBack) {
        if (iSocketCallBack != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    iSocketCallBack.onFail("parse data fail");
                }
            });
        }
    }

    private void networkTimeout(final ISocketCallBack iSocketCallBack) {
        if (iSocketCallBack != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    iSocketCallBack.onFail("request timeout!");
                }
            });
        }
    }


    private void transMsgFail(final ISocketCallBack iSocketCallBack, final UdbProtoParser.TransMsgAck.Result result) {
        if (iSocketCallBack != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    iSocketCallBack.onFail(result.name());
                }
            });
        }
    }

    private void transMsgFail(final ISocketCallBack iSocketCallBack, final String str) {
        if (iSocketCallBack != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    iSocketCallBack.onFail(str);
                }
            });
        }
    }

    private byte[] getProtoData() {
        byte[] exchangeData = null;
        // Fewer bytes than the header gives null; exactly 4 bytes gives an empty array.
        if (repIndex - HEAD_SIZE_LEN < 0) {
            return exchangeData;
        }
        exchangeData = new byte[repIndex - HEAD_SIZE_LEN];
        System.arraycopy(repBuf, HEAD_SIZE_LEN, exchangeData, 0, repIndex - HEAD_SIZE_LEN);
        return exchangeData;
    }

    private boolean doReadAck(byte[] readStream, int ipStreamLen) throws IOException {
        // Grows the buffer first so the chunk fits after the repIndex bytes already held.
        resizeBuffer(repIndex + ipStreamLen);
        System.arraycopy(readStream, 0, repBuf, repIndex, ipStreamLen);
        repIndex += ipStreamLen;

        // Re-read from the start of the frame on every chunk; repBuf is never smaller than 2048
        // bytes, so the four reads stay in bounds.
        int len = getLittleEndianInt(repBuf, 0); //包体长度（不含包头），小端字节序
        LogUtil.i(TAG, "  head length = %s , Index = %s", len, repIndex);
        resizeBuffer(Math.max(len, ipStreamLen));
        // Example: a header of 100 completes the frame once 104 bytes are gathered; at any other
        // count this returns false and the caller keeps reading.
        return (repIndex == len + HEAD_SIZE_LEN);
    }

    private void resizeBuffer(int len) throws IOException {
        // Against this instance's own buffer: another instance may have grown MAX_BUFFER since.
        boolean resize = len > repBuf.length;


        if (resize) {
            // The cap is 2,097,152 bytes; the IOException ends run through its IOException branch
            // with "too large buffer size".
            if (len > 2 * 1024 * 1024) {
                LogUtil.i(TAG, "Expect " + len + " bytes buffer size. maybe OOM. give up");
                throw new IOException("too large buffer size");
            }
            // Rounds up by a whole extra block: len 2500 gives (2 + 1) * 1024 = 3072, and len 3072
            // gives 4096.
            int newMaxSize = (len / EACH_READ_SIZE + 1) * EACH_READ_SIZE;
            byte[] buffer = new byte[newMaxSize];
            // Only the valid repIndex bytes are carried over; the rest of the new array is zero.
            System.arraycopy(repBuf, 0, buffer, 0, repIndex);
            repBuf = buffer;
            MAX_BUFFER = Math.max(MAX_BUFFER, newMaxSize);
        }

    }

    /**
     * 接收数据流
     *
     * @param inStream
     * @param needDecry
     * @return 读到完整的包时为 true
     * @throws Exception
     */
    public boolean readStream(InputStream inStream, boolean needDecry) throws Exception {
        boolean result = false;
        byte[] buffer = new byte[EACH_READ_SIZE];
        int len = -1;
        // Each read blocks for up to TIME_OUT and returns at most 1024 bytes.
        while ((len = inStream.read(buffer)) != -1) {
            LogUtil.i(TAG, " readStream ");
            if (needDecry) {
                decrypt(buffer, 0, len);
            }
            // Returns as soon as a frame completes, leaving any later bytes unread in the stream.
            if (doReadAck(buffer, len)) {
                result = true;
                return result;
            }
        }
        LogUtil.i(TAG, " before return ");
        // Reached only when the stream ends before a frame completes.
        return result;
    }

    private byte[] getWriteData(byte[] data) {
        int length = data.length;
        LogUtil.i(TAG, " getWriteData length = %s ", length);
        ByteBuffer b = ByteBuffer.allocate(HEAD_SIZE_LEN);
        b.order(ByteOrder.LITTLE_ENDIAN);
        // Example: a 5-byte payload gets the header 05 00 00 00, giving 9 bytes in all.
        b.putInt(length);
        ((Buffer) b).flip();
        byte[] sendData = new byte[length + HEAD_SIZE_LEN];
        System.arraycopy(b.array(), 0, sendData, 0, HEAD_SIZE_LEN);
        System.arraycopy(data, 0, sendData, HEAD_SIZE_LEN, length);
        return sendData;
    }

    /**
     * 小端序处理
     * @param b
     * @param offset
     * @return
     */
    public static int getLittleEndianInt(final byte[] b, final int offset) {
        int i = 0;
        // Masks stop sign extension, since a byte 0xFF would otherwise become -1 and set every
        // higher bit. Example: bytes 10 01 00 00 give 0x0110 = 272; a top byte of 0x80 or more
        // gives a negative int.
        i |= b[0 + offset] & 0xFF;
        i |= b[1 + offset] << 8 & 0xFF00;
        i |= b[2 + offset] << 16 & 0xFF0000;
        i |= b[3 + offset] << 24 & 0xFF000000;
        return i;
    }

    /**
     * 将请求数据加密
     */
    protected byte[] encrypt(byte[] data) {
        if (exchangeKeyResult != null) {
            EncryptCipher cipher = exchangeKeyResult.cipher;
            if (cipher != null) {
                LogUtil.i(TAG, " encrypt  begin ");
                // With no cipher yet, the data is returned unchanged.
                return cipher.encrypt(data);
            }
        }
        return data;
    }

    /**
     * 将回包解密
     */
    protected void decrypt(byte[] data, int offset, int len) {
        if (exchangeKeyResult != null) {
            EncryptCipher cipher = exchangeKeyResult.cipher;
            if (cipher != null) {
                // Decrypts in place within data from offset for len bytes.
                cipher.decrypt(data, offset, len);
            }
        }
    }
}
