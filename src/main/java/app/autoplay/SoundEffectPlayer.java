/*
 * Plays short sound resources through one SoundPool, loading each resource the first time it is
 * asked for. A resource that is not loaded yet is queued by its sample id together with its volume
 * and rate. The load-complete listener then plays it and removes the entry. Playback goes through
 * a PlayTask AsyncTask.
 */
package app.autoplay;

import android.content.Context;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.util.SparseIntArray;

public class SoundEffectPlayer {

    /**
     * Built with up to 10 simultaneous streams; the second and third constructor arguments are the
     * stream type and source quality.
     */
    private final SoundPool soundPool;

    /**
     * Maps resource id to SoundPool sample id. A missing key reads as 0, which playSoundAtVolume
     * takes to mean not loaded.
     */
    private final SparseIntArray soundIds = new SparseIntArray();

    /** Volume and rate requested for each sample id that is still loading. */
    private final SparseArray<float[]> pendingPlays = new SparseArray<>();

    private final Context context;

    public SoundEffectPlayer(Context context) {
        this.context = context;
        soundPool = new SoundPool(10, 3, 5);
    }

    public void playSound(int soundID) {
        playSoundAtVolume(soundID, 1.0f, 1.0f);
    }

    /**
     * Note the argument order (rate, then volume); the queued array and PlayTask both store volume
     * first. A soundID of 0 is ignored.
     */
    public void playSoundAtVolume(int soundID, final float rate, final float volume) {
        if (soundID == 0) {
            return;
        }

        final int soundId = soundIds.get(soundID);

        if (soundId != 0) {
            new PlayTask(soundPool, soundId, volume, rate).execute();
        } else {
            // Not loaded yet: play as soon as the sample has finished loading
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    float[] pending;
                    synchronized (pendingPlays) {
                        pending = pendingPlays.get(sampleId);
                        pendingPlays.remove(sampleId);
                    }
                    if (sampleId != 0 && pending != null) {
                        new PlayTask(soundPool, sampleId, pending[0], pending[1]).execute();
                    }
                }
            });

            // load and the pendingPlays insert share the lock the listener takes, so the listener
            // cannot read the entry before it exists.
            synchronized (pendingPlays) {
                int sampleId = soundPool.load(context, soundID, 1);
                soundIds.put(soundID, sampleId);
                pendingPlays.put(sampleId, new float[] {volume, rate});
            }
        }
    }

    private static class PlayTask extends AsyncTask<Void, Integer, Boolean> {
        private SoundPool soundPool;

        private int soundId;

        private float volume, rate;

        public PlayTask(SoundPool soundPool, int soundId, float volume, float rate) {
            this.soundPool = soundPool;
            this.soundId = soundId;
            this.volume = volume;
            this.rate = rate;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // SoundPool.play returns a stream id of 0 on failure, so the task result is true only
            // when playback started. Equal left and right volume, priority 0, no loop.
            return soundPool.play(soundId, volume, volume, 0, 0, rate) != 0;
        }
    }
}
