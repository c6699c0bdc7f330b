/*
 * Volley request that hands back the raw response body as bytes and keeps no cached copy.
 */
package br.com.jalvimex.tools;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

public class ByteVolleyRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> mListener;

    public Map<String, String> responseHeaders;

    public ByteVolleyRequest(int method, String url, Response.Listener<byte[]> listener,

                             Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        // this request would never use cache.
        setShouldCache(false);
        mListener = listener;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Volley parses on a worker thread before delivering, so these headers are already set by
        // the time the listener receives the body.
        responseHeaders = response.headers;
        // The body bytes pass through unchanged, and the cache headers are still parsed for the
        // entry Volley expects.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

}
