/*
 * The accessibility service behind the "a11y" recording method (R.xml.kl_record_service, the
 * kl_rec_service_* strings). While the person has switched it on in the system's accessibility
 * settings and the system keeps it bound, the app may use the microphone during a call, so
 * Tracker asks it to record the talk of a tracked call into the app's own file, which Rec then
 * uploads. It reads no screen content and acts on no event. enabled reads the system setting,
 * connected tells whether the service is bound now.
 */
package ru.elletix.app.calls;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import java.io.File;

/** Служба спец. возможностей для записи разговора своим микрофоном. */
public class KlRecordService extends AccessibilityService {

    /** Привязанный системой экземпляр; null — служба выключена или ещё не подключена. */
    private static volatile KlRecordService inst;
    private static MediaRecorder rec;
    private static String recFor;
    private static File recFile;

    /** Включена ли служба в системных настройках спец. возможностей. */
    static boolean enabled(Context c) {
        String on = Settings.Secure.getString(c.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (on == null || on.isEmpty()) return false;
        ComponentName me = new ComponentName(c, KlRecordService.class);
        for (String s : on.split(":")) {
            if (me.equals(ComponentName.unflattenFromString(s.trim()))) return true;
        }
        return false;
    }

    /** Привязана ли служба сейчас. */
    static boolean connected() { return inst != null; }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        inst = this;
    }

    @Override public boolean onUnbind(Intent intent) {
        if (inst == this) inst = null;
        stop(null);
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        if (inst == this) inst = null;
        stop(null);
        super.onDestroy();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) { }

    @Override public void onInterrupt() { }

    /** Начать запись разговора звонка localId (служба должна быть подключена). */
    static synchronized void record(Context c, String localId) {
        KlRecordService s = inst;
        if (s == null || rec != null || localId == null) return;
        File f = Rec.ownFile(c, localId);
        MediaRecorder m = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(s) : new MediaRecorder();
        try {
            m.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            m.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            m.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            m.setAudioSamplingRate(16000);
            m.setAudioEncodingBitRate(32000);
            m.setOutputFile(f.getPath());
            m.prepare();
            m.start();
            rec = m;
            recFor = localId;
            recFile = f;
        } catch (Exception e) {
            m.release();
            f.delete();
        }
    }

    /** Закончить запись звонка localId (null — любую). */
    static synchronized void stop(String localId) {
        if (rec == null || (localId != null && !localId.equals(recFor))) return;
        try {
            rec.stop();
        } catch (Exception e) {
            // запись без данных — файл негоден
            recFile.delete();
        }
        rec.release();
        rec = null;
        recFor = null;
        recFile = null;
    }
}
