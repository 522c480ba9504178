/*
 * Client for the current user's profile requests. Each call resolves the app context, the
 * ApiClient and a fresh UserApi service, and takes the user id from the default preferences.
 * Results arrive asynchronously through UserCallback, except in uploadAvatar, which chains an
 * upload into a logo update and reports nothing back.
 */
package com.syronor.knowction;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syronor.knowction.http.UserBean;
import com.syronor.knowction.http.bean.HttpResult;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * The logged-in user's profile on the server: read, update and upload the avatar.
 */
public class UserService {

    /**
     * Created eagerly when the class loads; the class keeps no per-user state, so one instance
     * serves every caller.
     */
    private static final UserService instance = new UserService();

    public static UserService getInstance() {
        return instance;
    }

    public interface UserCallback {
        void onSuccess(UserBean bean);

        void onError(String errorMsg);
    }

    private Context context() {
        return AppContext.getInstance().getContext();
    }

    private ApiClient client() {
        return ApiClient.getInstance(context());
    }

    private UserApi api() {
        return client().createService(UserApi.class);
    }

    /**
     * Read on each call, so a change of logged-in user applies to the next request.
     */
    private String userId() {
        return CommonUtils.getPrefString(context(), UserPrefKeys.userId);
    }

    public void fetchUserInfo(UserCallback callback) {
        fetchUserProfile(userId(), callback);
    }

    /**
     * The user's fields come from "user"; sciences, the counts and the evaluation list from the top level.
     */
    public void fetchUserProfile(String username, final UserCallback callback) {
        client().enqueue(api().getUserByUsername(username), new ApiClient.ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(HttpResult<JsonObject> result) {
                // The "user" object is changed in place: every other top-level key is copied into
                // it, overwriting any key of the same name. Data
                // {"user":{"nickName":"a"},"sciences":[..]} becomes
                // {"nickName":"a","sciences":[..]} before Gson maps it to UserBean.
                JsonObject user = result.getData().getAsJsonObject("user");
                for (Map.Entry<String, JsonElement> entry : result.getData().entrySet()) {
                    if (!"user".equals(entry.getKey())) user.add(entry.getKey(), entry.getValue());
                }
                callback.onSuccess(new Gson().fromJson(user, UserBean.class));
            }

            @Override
            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }
        });
    }

    /**
     * An empty argument leaves that field as it is on the server.
     */
    public void updateUserInfo(String logo, String nickname, String description, String email, String school, final UserCallback callback) {
        // Arguments reach updateUser in the order nickname, description, logo, email, school,
        // which differs from this method's parameter order.
        client().enqueue(api().updateUser(userId(), nickname, description, logo, email, school), new ApiClient.ResultCallback<Object>() {
            @Override
            public void onSuccess(HttpResult<Object> result) {
                // No profile comes back, so success passes null; callers must fetch again to get
                // fresh data.
                callback.onSuccess(null);
            }

            @Override
            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }
        });
    }

    /**
     * Uploads the image file, then sets the returned address as the user's logo.
     */
    public void uploadAvatar(String path) {
        File file = new File(path);
        // Sent as a multipart part named "file" with type image/jpeg, whatever the file's real
        // format.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file));
        client().enqueue(api().upload(part), new ApiClient.ResultCallback<String>() {
            @Override
            public void onSuccess(HttpResult<String> result) {
                // The returned address becomes the logo; this second request has no callback, so
                // its outcome is not reported.
                client().enqueue(api().updateUserLogo(userId(), result.getData()), null);
            }

            @Override
            public void onError(String errorMsg) {
                Logger.error("UserService", "upload avatar failed: " + errorMsg);
            }
        });
    }
}
