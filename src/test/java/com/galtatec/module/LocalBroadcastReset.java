package com.galtatec.module;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Gives each test's application a fresh LocalBroadcastManager. The manager is a process-wide
 * singleton, and Robolectric runs many applications in one process: without this, the BLE
 * receivers of earlier tests' ConnectionManagers stay registered and answer each module packet too.
 */
public class LocalBroadcastReset implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
