/*
 * Loads three raw sound resources into one shared SoundPool and plays them by the IDs that load
 * returns. init must run before playSound, because the pool is null until then.
 */
package com.meldabex.urbanworld.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.meldabex.urbanworld.R;

public class UWSound {

    private static SoundPool soundPool;

    public static int LIGHT;
    public static int CLOSE;
    public static int CLICK;

    public static void init(Context context) {

        // At most two sounds play at once.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);

        LIGHT = soundPool.load(context, R.raw.city_light, 1);
        CLOSE = soundPool.load(context, R.raw.close2, 2);
        CLICK = soundPool.load(context, R.raw.metric_click_alt, 3);

    }

    public static void playSound(final int soundID) {

        soundPool.play(soundID, 1, 1, 1, 0, 1f);
    }
}
