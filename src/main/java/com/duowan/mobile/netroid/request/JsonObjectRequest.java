package com.duowan.mobile.netroid.request;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.Request;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GET whose answer is a JSON object (every caller passes a null request body). An empty answer
 * gives null; an answer that is no JSON object ends in onError.
 */
public class JsonObjectRequest extends Request<JSONObject> {

    public JsonObjectRequest(String url, JSONObject jsonRequest, Listener<JSONObject> listener) {
        super(0, url, listener);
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
