package com.hp.hpflow.util;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart entity that reports, after every write, how many bytes of the body have been written
 * so far.
 */
public class CustomMultiPartEntity extends MultipartEntity {

    public static interface ProgressListener {
        void transferred(long num);
    }

    public ProgressListener listener;

    public CustomMultiPartEntity(HttpMultipartMode mode, ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream));
    }

    /**
     * The count is cumulative, so the listener can compare it with getContentLength().
     */
    private class CountingOutputStream extends FilterOutputStream {

        private long mTransferred = 0;

        public CountingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            mTransferred += len;
            listener.transferred(mTransferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            mTransferred++;
            listener.transferred(mTransferred);
        }
    }
}
