/*
 * Wraps each response body so that reading it adds the bytes to a shared DownloadProgress. The
 * interceptor only swaps the body; CountingBody resets the count and records the length when it is
 * created. It then lazily builds one buffered source whose reads add to bytesRead, so the count
 * only grows as the caller actually consumes the body.
 */
package download;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Network interceptor that counts the response body's bytes into a DownloadProgress as they are
 * read.
 */
public final class ProgressInterceptor implements Interceptor {
    private final DownloadProgress progress;

    public ProgressInterceptor(DownloadProgress progress) {
        this.progress = progress;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        ResponseBody body = response.body();
        if (body == null) {
            return response;
        }
        // The response is returned unchanged apart from its body; no bytes are read here.
        return response.newBuilder().body(new CountingBody(body, progress)).build();
    }

    private static final class CountingBody extends ResponseBody {
        private final ResponseBody body;
        private final DownloadProgress progress;
        private BufferedSource source;

        CountingBody(ResponseBody body, DownloadProgress progress) {
            this.body = body;
            this.progress = progress;
            // Each wrapped response restarts the count on the shared progress object; a
            // contentLength of -1 from the body keeps DownloadProgress's meaning of an unknown
            // length.
            progress.bytesRead = 0;
            progress.contentLength = body.contentLength();
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @NonNull
        @Override
        public BufferedSource source() {
            // The source is built once and cached, so repeated source() calls share one buffer and
            // bytes are not counted twice.
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    @Override
                    public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                        long read = super.read(sink, byteCount);
                        // A result of -1 marks the end of the stream and is not added.
                        if (read != -1) {
                            progress.bytesRead += read;
                        }
                        return read;
                    }
                });
            }
            return source;
        }
    }
}
