// Stand-in for Facebook's Graph "me" request: answers, on the main looper, the requested fields of the current profile for the current token, else null.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject obj, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        JSONObject me = me();
        // This stub sends no network request; the answer is taken when called, unlike Facebook's
        // Graph API call.
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse()));
    }

    private JSONObject me() {
        Profile profile = Profile.getCurrentProfile();
        if (accessToken != AccessToken.getCurrentAccessToken() || profile == null || !profile.id.equals(accessToken.userId)) return null;
        JSONObject me = new JSONObject();
        // Only the fields the profile holds are answered; others (email, picture) are left out, as for a missing permission.
        for (String field : parameters.getString("fields", "id,first_name,last_name").split(",")) {
            String name = field.trim().split("[.(]")[0];
            try {
                me.putOpt(name, name.equals("id") ? profile.id : name.equals("first_name") ? profile.firstName
                        : name.equals("last_name") ? profile.lastName : null);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return me;
    }
}
