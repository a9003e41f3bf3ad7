package com.duowan.mobile.netroid.request;

import com.duowan.mobile.netroid.AuthFailureError;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.Request;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose answer is a JSON object: a GET, or a POST of the given JSON body. An empty
 * answer gives null; an answer that is no JSON object ends in onError.
 */
public class JsonObjectRequest extends Request<JSONObject> {
    private final JSONObject mRequestBody;

    public JsonObjectRequest(String url, JSONObject jsonRequest, Listener<JSONObject> listener) {
        super(jsonRequest == null ? 0 : POST, url, listener);
        mRequestBody = jsonRequest;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=UTF-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            return mRequestBody == null ? null : mRequestBody.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AuthFailureError(e.getMessage());
        }
    }

    @Override
    protected JSONObject parseNetworkResponse(NetworkResponse response) throws NetroidError {
        try {
            String json = new String(response.data, response.charset).trim();
            return json.length() == 0 ? null : new JSONObject(json);
        } catch (UnsupportedEncodingException e) {
            throw new NetroidError(e);
        } catch (JSONException e) {
            throw new NetroidError(e);
        }
    }
}
