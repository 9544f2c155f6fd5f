/*
 * start saves the current audio mode and speakerphone state, requests focus, switches to
 * MODE_IN_COMMUNICATION, registers the proximity sensor if asked and available, then selects the
 * default device. stop undoes each of these in turn. The mRunning flag makes a repeated start or
 * stop a no-op. Set the focus listener before start, because start requests focus with it and stop
 * abandons focus with whatever listener is set at that moment.
 */
package com.obravex.mediasdk.stream.audio;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

import com.obravex.mediasdk.log.AMRTCLogger;

/**
 * 音频路由：扬声器 / 听筒切换，可选距离传感器（靠近时切到听筒），通话期间持有音频焦点。
 */
public class AMRTCAudioManager implements SensorEventListener {
    private static final String TAG = "AMRTCAudioManager";

    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE
    }

    /**
     * Told of every device change.
     */
    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice);
    }

    private final AudioManager mAudioManager;
    private final SensorManager mSensorManager;
    private AudioManagerEvents mEvents;
    private AudioManager.OnAudioFocusChangeListener mFocusListener;
    /**
     * The device start selects, and the one the proximity sensor returns to when the phone moves
     * away.
     */
    private AudioDevice mDefaultAudioDevice = AudioDevice.SPEAKER_PHONE;
    /**
     * Null until the first selectAudioDevice call.
     */
    private AudioDevice mSelectedAudioDevice;
    private boolean mRunning;
    /**
     * True while the sensor reads near. It stops setDefaultAudioDevice from switching away from
     * the earpiece while the phone is at the ear.
     */
    private boolean mNear;
    /**
     * Saved in start and written back in stop, together with mSavedSpeakerOn.
     */
    private int mSavedMode;
    private boolean mSavedSpeakerOn;

    private AMRTCAudioManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static AMRTCAudioManager create(Context context) {
        return new AMRTCAudioManager(context);
    }

    public void start(boolean enableProximity, AudioManagerEvents events) {
        AMRTCLogger.info(TAG, "start proximity " + enableProximity);
        // Returning here means a second start cannot save the in-call mode over the original one,
        // so stop still restores the state from before the call.
        if (mRunning) {
            return;
        }
        mRunning = true;
        mEvents = events;
        mSavedMode = mAudioManager.getMode();
        mSavedSpeakerOn = mAudioManager.isSpeakerphoneOn();
        mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // If there is no SensorManager or no proximity sensor, the sensor step is skipped and the
        // rest of start still runs.
        Sensor proximity = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (enableProximity && proximity != null) {
            mSensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // mEvents is already set at this point, so the initial selection is reported to the new
        // listener.
        selectAudioDevice(mDefaultAudioDevice);
    }

    public void stop() {
        AMRTCLogger.info(TAG, "stop");
        // Calling stop before start, or calling it twice, does nothing.
        if (!mRunning) {
            return;
        }
        mRunning = false;
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        mAudioManager.setSpeakerphoneOn(mSavedSpeakerOn);
        mAudioManager.setMode(mSavedMode);
        mAudioManager.abandonAudioFocus(mFocusListener);
        // Cleared last, so a selectAudioDevice call made after stop changes the speaker state but
        // notifies no one.
        mEvents = null;
    }

    /**
     * The device used when the call starts and when the phone moves away from the ear.
     */
    public void setDefaultAudioDevice(AudioDevice device) {
        mDefaultAudioDevice = device;
        // While the phone is near, only the stored default changes; it takes effect once the
        // sensor reports far.
        if (mRunning && !mNear) {
            selectAudioDevice(device);
        }
    }

    /**
     * Has no mRunning check, so it sets speakerphone and notifies mEvents (if any) even when the
     * manager is stopped. Only SPEAKER_PHONE turns the speaker on; EARPIECE turns it off.
     */
    public void selectAudioDevice(AudioDevice device) {
        AMRTCLogger.info(TAG, "select audio device " + device);
        mAudioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        mSelectedAudioDevice = device;
        if (mEvents != null) {
            mEvents.onAudioDeviceChanged(device);
        }
    }

    public AudioDevice getSelectedAudioDevice() {
        return mSelectedAudioDevice;
    }

    public void setAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener listener) {
        mFocusListener = listener;
    }

    /**
     * Near the ear the earpiece is used; away from it the default device comes back.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Near means the reading is below the sensor's maximum range. For example, with a maximum
        // of 5, a reading of 0 selects EARPIECE, and a reading of 5 is not below the maximum, so
        // it selects the default device.
        mNear = event.values[0] < event.sensor.getMaximumRange();
        selectAudioDevice(mNear ? AudioDevice.EARPIECE : mDefaultAudioDevice);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
