package com.elleno.http;

import com.elleno.net.NetBaseRes;
import com.elleno.net.NetClient;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Response of a Net2Request: reads status, headers and body from the Apache HttpResponse.
 * The body stream is opened once and kept, and a gzip body (requested by Net2Client) is inflated.
 */
public class Net2Response extends NetBaseRes {

    private HttpUriRequest request;
    private HttpResponse response;
    private InputStream stream;
    private boolean aborted;

    public Net2Response(int status, HttpUriRequest request, HttpResponse response) {
        super(status);
        this.request = request;
        this.response = response;
    }

    public HttpUriRequest getRequest() {
        return request;
    }

    public void setRequest(HttpUriRequest request) {
        this.request = request;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public void setResponse(HttpResponse response) {
        this.response = response;
        this.stream = null;
    }

    @Override
    public Object getLink() {
        return request != null ? request.getURI() : null;
    }

    @Override
    public boolean hasResultHeader() {
        return response != null && status == NetClient.REQ_DONE
                && response.getFirstHeader(NetClient.HEADER_X_CODE) != null;
    }

    @Override
    public int getResultCode() {
        if (response == null || status != NetClient.REQ_DONE) return NetClient.REQ_ERROR;
        Header header = response.getFirstHeader(NetClient.HEADER_X_CODE);
        if (header == null) return 0;
        try {
            return Integer.parseInt(header.getValue().trim());
        } catch (Exception e) {
            return NetClient.REQ_ERROR;
        }
    }

    @Override
    public String getResultMessage() {
        if (response == null || status != NetClient.REQ_DONE) return null;
        return getHeaderValue(NetClient.HEADER_X_MESSAGE);
    }

    @Override
    public String getHeaderValue(String name) {
        if (response == null) return null;
        Header header = response.getFirstHeader(name);
        return header != null ? header.getValue() : null;
    }

    @Override
    public String[] getHeaderGroup(String name) {
        if (response == null) return null;
        Header[] group = response.getHeaders(name);
        if (group == null || group.length == 0) return null;
        String[] values = new String[group.length];
        for (int i = 0; i < group.length; i++) {
            values[i] = group[i].getValue();
        }
        return values;
    }

    @Override
    public int getStatusCode() {
        if (response == null || response.getStatusLine() == null) return NetClient.REQ_ERROR;
        return response.getStatusLine().getStatusCode();
    }

    @Override
    public InputStream getInputStream() {
        if (stream != null) return stream;
        if (response == null) return null;
        HttpEntity entity = response.getEntity();
        if (entity == null) return null;
        try {
            InputStream in = entity.getContent();
            if (in == null) return null;
            Header encoding = entity.getContentEncoding();
            if (encoding != null && encoding.getValue() != null
                    && encoding.getValue().toLowerCase().contains(NetClient.ENCODING_GZIP)) {
                in = new GZIPInputStream(in);
            }
            stream = in;
        } catch (Exception e) {
            NetClient.log.d("get inputstream error", e);
        }
        return stream;
    }

    @Override
    public void reset() {
        consume();
        this.status = NetClient.REQ_NONE;
        this.request = null;
        this.response = null;
        this.stream = null;
        this.aborted = false;
    }

    @Override
    public void abort() {
        if (aborted) return;
        aborted = true;
        if (request != null) {
            try {
                request.abort();
            } catch (Exception e) {
                NetClient.log.d("abort error", e);
            }
        }
    }

    @Override
    public boolean isAborted() {
        return aborted;
    }

    @Override
    public void consume() {
        try {
            if (stream != null) {
                stream.close();
            } else if (response != null && response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        } catch (Exception e) {
            NetClient.log.d("consume error", e);
        }
    }
}
