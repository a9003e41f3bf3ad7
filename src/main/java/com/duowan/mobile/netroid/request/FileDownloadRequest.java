package com.duowan.mobile.netroid.request;

import com.duowan.mobile.netroid.Delivery;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Downloads a file to the given path, reporting the progress. The bytes go to "path.tmp" first,
 * which is renamed when complete; a download that was paused, cancelled or broken off resumes
 * from the bytes already in that file.
 */
public class FileDownloadRequest extends Request<Void> {
    private final File mStoreFile;

    private final File mTemporaryFile;

    public FileDownloadRequest(String storeFilePath, String url) {
        super(0, url, null);
        mStoreFile = new File(storeFilePath);
        mTemporaryFile = new File(storeFilePath + ".tmp");
    }

    /** Asks only for the bytes after those already downloaded. */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Range", "bytes=" + mTemporaryFile.length() + "-");
        return headers;
    }

    @Override
    public byte[] handleResponse(HttpResponse response, Delivery delivery) throws IOException {
        HttpEntity entity = response.getEntity();
        // 206: the server sends the rest of the file; 200: it sends it all again.
        boolean append = response.getStatusLine().getStatusCode() == 206;
        long downloadedSize = append ? mTemporaryFile.length() : 0;
        long fileSize = entity.getContentLength() < 0 ? -1 : downloadedSize + entity.getContentLength();
        InputStream in = entity.getContent();
        FileOutputStream out = new FileOutputStream(mTemporaryFile, append);
        try {
            byte[] buffer = new byte[8 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (isCanceled()) {
                    return null;
                }
                out.write(buffer, 0, count);
                downloadedSize += count;
                delivery.postDownloadProgress(this, fileSize, downloadedSize);
            }
        } finally {
            out.close();
            in.close();
        }
        if (fileSize >= 0 && downloadedSize != fileSize) {
            throw new IOException("download broken off at " + downloadedSize + " of " + fileSize);
        }
        if (!mTemporaryFile.renameTo(mStoreFile)) {
            throw new IOException("cannot move the download to " + mStoreFile);
        }
        return null;
    }

    @Override
    protected Void parseNetworkResponse(NetworkResponse response) throws NetroidError {
        return null;
    }
}
