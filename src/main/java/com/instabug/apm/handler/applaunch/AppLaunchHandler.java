/*
 * Declares session-scoped app launch operations: add a launch and get its row id, read one
 * session's launches, clear all launches, or delete one session's launches.
 */
package com.instabug.apm.handler.applaunch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.AppLaunchModel;

import java.util.List;

public interface AppLaunchHandler {

    long addLaunch(String sessionId, AppLaunchModel launchModel);

    @Nullable
    List getLaunches(String sessionId);

    void clearLaunches();

    void removeSessionLaunches(@NonNull String sessionId, boolean countAppLaunch);

}
