package com.milato.hihz.support;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body and reports how much of it has been written.
 */
public class FileRequestBody extends RequestBody {

    public interface FileCallback {
        void onLoading(long total, long progress);
    }

    private final RequestBody mBody;
    private final FileCallback mCallback;

    public FileRequestBody(RequestBody body, FileCallback callback) {
        mBody = body;
        mCallback = callback;
    }

    @Override
    public MediaType contentType() {
        return mBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            long written = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                mCallback.onLoading(total, written);
            }
        });
        mBody.writeTo(counting);
        counting.flush();
    }
}
