/*
 * Watches a SharedPreferences file. When a key starting with "IABTCF_" changes, it schedules the
 * EventRecorder's tcfTask with a delay of 500.
 */
package com.google.android.gms.internal.measurement;

import android.content.SharedPreferences;

import measurement.EventRecorder;

/** Kind 1: schedules the recorder's TCF task when a TCF preference changes. */
public final class TcfPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final EventRecorder recorder;

    public TcfPreferenceListener(EventRecorder recorder, int kind) {
        this.recorder = recorder;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // The null check comes first so a null key cannot throw. Keys without the prefix are
        // ignored.
        if (key != null && key.startsWith("IABTCF_")) {
            recorder.tcfTask.schedule(500L);
        }
    }
}
