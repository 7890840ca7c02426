package com.velvaro.BorderlandsTPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 5-6: movies, music and sounds, with the media halted and restored by the lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameMediaTest.RecordingSoundPool.class)
public class GameMediaTest {

    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<UE3JavaApp> controller;
    private UE3JavaApp game;

    @Before
    public void setUp() throws Exception {
        TestSupport.acceptSignature(RuntimeEnvironment.getApplication());
        TestSupport.clearEngineLog();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(UE3JavaApp.class,
                new Intent(RuntimeEnvironment.getApplication(), UE3JavaApp.class)).setup();
        game = controller.get();
        TestSupport.clearEngineLog();
    }

    /** A file of the game's content folder on external storage, known to the media player when it has a duration. */
    private static String file(String path, int duration) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "BorderlandsTPS/" + path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        if (duration > 0) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
        return file.getPath();
    }

    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int logged(String call) throws Exception {
        int count = 0;
        for (String line : TestSupport.engineCalls()) {
            count += line.equals(call) ? 1 : 0;
        }
        return count;
    }

    private ViewGroup content() {
        return game.findViewById(android.R.id.content);
    }

    @Test
    public void moviesPlayOnTheirSurfaceAndEndReported() throws Exception {
        game.JavaCallback_StartVideo("Missing");
        assertFalse(game.JavaCallback_IsMoviePlaying());
        assertEquals(1, logged("NativeCallback_MovieFinished"));

        file("Movies/Intro.m4v", 2000);
        int views = content().getChildCount();
        game.JavaCallback_StartVideo("Intro");
        assertTrue(game.JavaCallback_IsMoviePlaying());
        idleFor(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) content().getChildAt(views)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ((Thread) ReflectionHelpers.getField(game, "MoviePrepareThread")).join(5000);
        ShadowMediaPlayer movie = shadowOf(players.get(0));
        assertEquals(State.STARTED, movie.getState());
        idleFor(2000);
        assertEquals(2, logged("NativeCallback_MovieFinished"));
        assertEquals(State.END, movie.getState());
        assertEquals(views, content().getChildCount());
        assertFalse(game.JavaCallback_IsMoviePlaying());

        game.JavaCallback_StopVideo();
        game.JavaCallback_StopVideo();
        assertEquals(1, logged("NativeCallback_nvsiInitWrapper 1"));

        game.JavaCallback_StartVideo("Intro");
        assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(game.JavaCallback_IsMoviePlaying());
        assertEquals(3, logged("NativeCallback_MovieFinished"));
    }

    @Test
    public void songLoopsFollowsVolumeAndLifecycleAndStops() throws Exception {
        file("Music/Theme.mp3", 60000);
        game.JavaCallback_PlaySong("Theme");
        idleFor(0);
        MediaPlayer song = players.get(0);
        assertEquals(State.STARTED, shadowOf(song).getState());
        assertTrue(song.isLooping());
        game.JavaCallback_UpdateMusicVolume(0.5f);
        idleFor(0);
        assertEquals(0.5f, shadowOf(song).getLeftVolume(), 0);

        controller.pause();
        assertEquals(State.PAUSED, shadowOf(song).getState());
        ShadowChoreographer.setPaused(true); // the resumed game's frames come with idled time, as on a device
        controller.resume();
        assertEquals(State.STARTED, shadowOf(song).getState());

        game.JavaCallback_StopSong();
        game.JavaCallback_UpdateMusicVolume(0);
        game.JavaCallback_PlaySong("Theme");
        idleFor(0);
        assertEquals(State.END, shadowOf(song).getState());
        assertEquals(1, players.size());
    }

    @Test
    public void soundsLoadFromStorageAndPlaySilentUntilTheVolumeIsSet() throws Exception {
        assertEquals(0, game.JavaCallback_LoadSoundFile("Missing"));
        String path = file("Audio/Shot.wav", 0);
        int id = game.JavaCallback_LoadSoundFile("Shot");
        int stream = game.JavaCallback_PlaySound(id, true);
        game.JavaCallback_PlaySound(id, false);
        game.JavaCallback_SetVolume(stream, 0.5f);
        game.JavaCallback_StopSound(stream);
        game.JavaCallback_UnloadSoundID(id);
        RecordingSoundPool pool = (RecordingSoundPool) shadowOf((SoundPool) ReflectionHelpers.getField(game, "GSoundPool"));
        assertEquals(List.of(new Playback(id, 0, 0, 0, -1, 1), new Playback(id, 0, 0, 0, 0, 1)), pool.getPathPlaybacks(path));
        assertEquals(List.of("volume " + stream + " 0.5 0.5", "stop " + stream, "unload " + id), pool.calls);
    }

    /** Robolectric's SoundPool loads any path and drops stop, volume and unload; this one refuses missing files, as Android does, and records the rest. */
    @Implements(SoundPool.class)
    public static class RecordingSoundPool extends ShadowSoundPool {
        final List<String> calls = new ArrayList<>();

        @Implementation
        protected int load(String path, int priority) {
            return new File(path).exists() ? super.load(path, priority) : 0;
        }

        @Implementation
        protected void setVolume(int stream, float left, float right) {
            calls.add("volume " + stream + " " + left + " " + right);
        }

        @Implementation
        protected void stop(int stream) {
            calls.add("stop " + stream);
        }

        @Implementation
        protected boolean unload(int id) {
            calls.add("unload " + id);
            return true;
        }
    }
}
