/*
 * Runs the game screen: it forwards GameView events to sound effects, achievements and the online
 * leaderboard, and drives the shared animator list from a background timing thread. onCreate loads
 * the local high score from the "PATTERN" preferences into GameModel and loads three sounds whose
 * order gives the indices used everywhere: 0 correct, 1 wrong, 2 game over. After connecting,
 * loadScores requests the player's leaderboard entry, and onResult folds it into the shown rank
 * and into GameModel's high score. The flags gameRunning and destroyed are shared with the timing
 * thread and decide when it exits.
 */
package com.brarato.patternmatching;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseGameActivity implements GameView.GameViewListener, ResultCallback<com.google.android.gms.games.c.j.b>{
    private static final int RC_LEADERBOARD_UI = 8765;
    GameView gameView;
    /**
     * Latest stream id returned by soundPool.play for each sound, indexed like soundIds.
     */
    private int[] playingStreams;
    boolean destroyed;
    /**
     * Read by the timing thread on each pass; when it is false the thread ends, and onResume or
     * onGameStarted starts a new one.
     */
    boolean gameRunning;
    /**
     * Handed to gameView in onCreate; updateAnimators advances every entry on the main thread.
     */
    List<AnimatorHolder> animators = new ArrayList<>();
    SoundPool soundPool;
    int[] soundIds;
    Thread timerThread;
    /**
     * Consecutive placements, counted toward the spree achievement at 20.
     */
    int streak = 0;

    /**
     * The player's leaderboard score from the last onResult, 0 before one arrives;
     * onScoreSubmitted posts only scores above it.
     */
    long onlineScore;

    // Achievements already unlocked in this session
    boolean quickFingersUnlocked;
    boolean closeOneUnlocked;
    boolean onASpreeUnlocked;
    boolean seeAllColorsUnlocked;
    boolean nervousUnlocked;

    /**
     * Each loop sleeps about 10 ms, measures the real time since the last pass and posts it to the
     * main thread, so a 12 ms pass advances every animator by 12 ms.
     */
    private void startTimerThread() {
        // A Handler built without a looper argument binds to the calling thread's looper, here the
        // main thread, where the posted updates run.
        final Handler h = new Handler();
        Runnable r = new Runnable(){
            private long lastTime = System.currentTimeMillis();
            @Override
            public void run() {
                while(!destroyed) {
                    try {
                        Thread.sleep(10l);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!gameRunning) {
                        lastTime = System.currentTimeMillis();
                        break;
                    }
                    long t = System.currentTimeMillis();
                    // Copied into a final local so that each posted runnable keeps its own
                    // interval.
                    final long elapsed = t - lastTime;
                    lastTime = t;

                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            updateAnimators(elapsed);
                        }
                    });
                }
            }
        };
        timerThread = new Thread(r);
        timerThread.start();
    }

    public void updateAnimators(long elapsed) {
        // Checked again on the main thread because a post queued before onPause may run after
        // gameRunning has turned false.
        if (gameRunning) {
            for (int i = 0; i < animators.size(); i++) {
                animators.get(i).animator.update(elapsed);
            }
        }
    }

    @Override
    public void onCellPlaced(long playTime, long timeLeft) {
        streak++;
        playingStreams[0] = soundPool.play(soundIds[0], 1, 1, 1, 0, 1);
        if (isConnected()) {
            // Each flag limits an unlock to one call per activity instance; times at or below
            // 1000 ms qualify.
            if (playTime <= 1000 && !quickFingersUnlocked) {
                Games.g.a(apiClient, getString(R.string.achievement_quick_fingers));
                quickFingersUnlocked = true;
            }
            if (timeLeft <= 1000 && !closeOneUnlocked) {
                Games.g.a(apiClient, getString(R.string.achievement_close_one));
                closeOneUnlocked = true;
            }
            // Fires on exactly the twentieth consecutive placement; the flag stops a repeat unlock
            // later in the same session.
            if (streak == 20 && !onASpreeUnlocked) {
                Games.g.a(apiClient, getString(R.string.achievement_on_a_spree));
                onASpreeUnlocked = true;
            }
            if (GameModel.getInstance().getRound() == 360 && !seeAllColorsUnlocked) {
                Games.g.a(apiClient, getString(R.string.achievement_see_all_the_colors));
                seeAllColorsUnlocked = true;
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        super.onConnected(bundle);
        loadScores();

        gameView.setConnected(true);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Update-required failures show a toast; sign-in-required and resolution-required ones
        // stay silent, and any other code shows the raw result.
        if (result.c() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            Toast.makeText(this, "Please update Google Play Services!", Toast.LENGTH_LONG).show();
        } else if (result.c() != ConnectionResult.SIGN_IN_REQUIRED &&
                result.c() != ConnectionResult.RESOLUTION_REQUIRED) {
            Toast.makeText(this, "onConnectionFailed: " + result.toString(), Toast.LENGTH_LONG).show();
        }

        // Lets only one resolution start at a time; onActivityResult clears the flag for
        // REQUEST_RESOLVE_ERROR. When result.a() is false the flag stays true, which also keeps
        // BaseGameActivity.onStart from calling apiClient.b().
        if (!resolvingError) {
            resolvingError = true;
            if (result.a()) {
                try {
                    result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    //Try again
                    apiClient.b();
                }
            }
            else {
                resolvingError = true;
            }

            onSignInChanged();
        }
    }

    @Override
    public void onResult(com.google.android.gms.games.c.j.b result) {
        if (result.c() != null) {
            gameView.setOnlineRank(result.c().c());
            onlineScore = result.c().e();
            // setHighScore only raises the stored value, so a lower online score leaves the local
            // best unchanged.
            GameModel.getInstance().setHighScore((int)onlineScore);
        }
        else {
            // A null entry from result.c() shows the not-ranked text instead of a rank.
            gameView.setOnlineRank(getString(R.string.not_ranked));
        }
    }

    @Override
    public void onScoreSubmitted(int score) {
        // Skips the network call unless the score beats the last known online score; the local
        // save below runs either way.
        if (isConnected() && onlineScore < score) {
            // The tag passed is "SC" followed by the score, for example "SC420".
            Games.i.a(apiClient, getString(R.string.leaderboard_highscore), score, "SC" + score).a(new ResultCallback<com.google.android.gms.games.c.j.c>() {
                @Override
                public void onResult(com.google.android.gms.games.c.j.c result) {
                    result.a();
                    // Reloads once the submission is done, so the shown rank reflects it.
                    loadScores();
                }
            });
        }
        saveHighScore();
    }

    @Override
    public void onLeaderboardClicked() {
        if (isConnected()) {
            // Opens the leaderboard screen and requests fresh scores at once, so the rank in
            // gameView is refreshed.
            Intent i = Games.i.a(apiClient, getString(R.string.leaderboard_highscore), 2, 0);
            startActivityForResult(i, RC_LEADERBOARD_UI);
            loadScores();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        super.onConnectionSuspended(cause);
        gameView.setConnected(apiClient.d());
    }

    @Override
    public void onControllerClicked() {
        // Toggles sign-in: while apiClient.d() is true a click signs out, otherwise it calls
        // apiClient.b().
        if (apiClient.d()) {
            signOut();
        }
        else {
            apiClient.b();
        }

    }

    @Override
    public void onMiss() {
        playingStreams[1] = soundPool.play(soundIds[1], 1, 1, 1, 0, 1);
        // With -1, the next placement brings streak back to 0 rather than 1.
        streak = -1;
    }

    @Override
    public void onGameStarted() {
        gameRunning = true;
        startTimerThread();
    }

    @Override
    public void onGameOver() {
        playingStreams[2] = soundPool.play(soundIds[2], 1, 1, 1, 0, 1);
        // A game over resets the streak, so a spree cannot carry into the next game.
        streak = 0;
    }

    @Override
    public void onTapSpam() {
        if (!nervousUnlocked && isConnected()) {
            Games.g.a(apiClient, getString(R.string.achievement_nervous));
            nervousUnlocked = true;
        }
    }

    @Override
    public void onSignInChanged() {
        gameView.setConnected(apiClient.d());
    }

    public void saveHighScore() {
        SharedPreferences prefs = getSharedPreferences("PATTERN", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("HIGHSCORE", GameModel.getInstance().getHighScore());
        editor.apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            // Clears the guard set in onConnectionFailed first, so that later failures can start a
            // new resolution.
            resolvingError = false;
            if (resultCode == RESULT_OK) {
                // apiClient.b() is called only when both apiClient.e() and apiClient.d() are
                // false.
                if (!apiClient.e() && !apiClient.d()) {
                    apiClient.b();
                }
            }
        }
        else {
            switch (resultCode) {
                case 10001: //reconnect required
                    apiClient.c();
                    break;
            }
            Log.d("GAMESPA","Request: " + requestCode + " Result: " + resultCode);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViewStub and findViewById can find its views; the base
        // onCreate already ran initViewStub before this layout existed.
        setContentView(R.layout.activity_main);
        initViewStub();
        gameView = findViewById(R.id.view);
        gameView.setListener(this);
        gameView.setAnimatorStorage(animators);
        gameView.setOnlineRank("Offline");

        SharedPreferences prefs = getSharedPreferences("PATTERN", MODE_PRIVATE);
        // Local best from a previous run; GameModel keeps it only if it is higher than what it
        // already holds.
        GameModel.getInstance().setHighScore(prefs.getInt("HIGHSCORE", 0));

        // SoundPool.Builder is available from API 21; older devices use the constructor with the
        // music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_UNKNOWN)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            soundPool = new SoundPool.Builder().setMaxStreams(10).setAudioAttributes(attrs).build();
        }
        else {
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The order here fixes the indices used by onCellPlaced (0), onMiss (1) and onGameOver
        // (2).
        soundIds = new int[] {
                soundPool.load(this, R.raw.correct, 1),
                soundPool.load(this, R.raw.wrong, 1),
                soundPool.load(this, R.raw.gameover, 1)
        };
        playingStreams = new int[soundIds.length];
    }

    @Override
    protected void onDestroy() {
        if (soundPool != null) {
            for (int id: soundIds) {
                if (id != -1)
                    soundPool.unload(id);
            }
            soundPool.release();
            soundPool = null;
        }
        // Lets a live timing thread leave its loop on its next pass.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        gameView.pause();
        // With this false, the timing thread ends its loop on its next pass.
        gameRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PATTERN", "onResume called, connected:" + apiClient.d());
        gameView.setConnected(apiClient.d());
        gameView.resume();
        // Timing resumes only when the model is ready; otherwise a thread started below exits on
        // its first pass.
        gameRunning = GameModel.getInstance().isReady();
        // Starts a thread only when none is alive, so resuming does not add a second loop.
        if (timerThread == null || !timerThread.isAlive())
            startTimerThread();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persists the high score each time the activity stops.
        saveHighScore();
    }

    public void loadScores() {
        // The result arrives in onResult, since this activity is passed as the callback.
        Games.i.b(apiClient, getString(R.string.leaderboard_highscore), 2, 0).a(this);
    }
}
