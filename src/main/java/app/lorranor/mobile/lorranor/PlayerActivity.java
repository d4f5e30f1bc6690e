/*
 * Plays a user-chosen list of audio files through a native decoder, with per-ear parameters and
 * live drawing handled in native code. Picking a list in PlayListActivity sets nextAction to INIT,
 * and performNextAction then calls playbackFile, which opens the file natively and starts one
 * AudioPlayerTask per track. That task reads PCM from the native layer into a shared direct
 * buffer, writes it to an AudioTrack and reports seconds back to the UI. When the task finishes or
 * is cancelled, it calls performNextAction again, and the value of nextAction at that moment picks
 * the next step. The activity also stores play time in a local database, uploads changed hearing
 * settings to the MyHealth service, and pauses during incoming calls.
 */
package app.lorranor.mobile.lorranor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.lorranor.mobile.lorranor.common.Configuration;
import app.lorranor.mobile.lorranor.common.DBHelper;
import app.lorranor.mobile.lorranor.common.DialogHelper;
import app.lorranor.mobile.lorranor.common.EarType;
import app.lorranor.mobile.lorranor.common.Information;
import app.lorranor.mobile.lorranor.common.SupportUtils;
import app.lorranor.mobile.lorranor.models.MyUserInfo;

import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kr.co.pelvetro.myhealth.v1.MyHealth;
import kr.co.pelvetro.myhealth.v1.MyHealthUtils;
import kr.co.pelvetro.myhealth.v1.domain.User;
import kr.co.pelvetro.myhealth.v1.function.Success;

import retrofit2.HttpException;

import static app.lorranor.mobile.lorranor.common.Constants.DB_HISTORY;
import static app.lorranor.mobile.lorranor.common.Constants.PLAYER_DECODING_FINISH;
import static app.lorranor.mobile.lorranor.common.Constants.PLAYER_FILEOPEN_SUCCEED;
import static app.lorranor.mobile.lorranor.common.Constants.PLAYER_REQUEST_CODE;
import static app.lorranor.mobile.lorranor.common.Constants.PLAYER_SAMPLE_RATE;

/**
 * Playback state is held in fields that several threads share: the buttons, the phone listener and
 * the background task all read and write nextAction, isPause and currentPlayPosition, and the list
 * itself is the static PlayListActivity.selectedFileList.
 */
public class PlayerActivity extends BottomMenuListenerActivity {

    private static final String TAG = PlayerActivity.class.getSimpleName();

    /**
     * Each value tells performNextAction what to do when a task ends or is cancelled. BTN_NEXT and
     * BTN_PREV come from the buttons, NEXT from a track ending normally, END from passing the last
     * file or from a reset, and INIT from a newly picked list.
     */
    enum ACTION {
        STOP,
        NEXT,
        PREV,
        END,
        BTN_NEXT,
        BTN_PREV,
        INIT
    }

    AudioTrack audioTrack;

    int samplingRate = PLAYER_SAMPLE_RATE;

    /**
     * Byte count asked for in allocateJniBuffer; the buffer itself keeps the capacity it had on
     * first allocation.
     */
    private int jniBufferSize;
    /**
     * Direct buffer that readBuffer fills in native code. One buffer is reused for every track and
     * is cleared before each read.
     */
    private ByteBuffer jniBuffer;

    /**
     * Index into selectedFileList. Next and previous wrap around it, and a new pass or a new list
     * resets it to 0.
     */
    private int currentPlayPosition;

    private AudioPlayerTask audioPlayerTask;
    private String currentPositionFilePath;
    /**
     * Copied from the list size in onActivityResult. It bounds the wrap-around and the count of
     * consecutive open failures allowed.
     */
    private int selectedFileCount;
    /**
     * Counts open failures in a row. A successful open resets it to 0.
     */
    private int playErrorCount;
    /**
     * Set by the pause button and the phone listener, and polled by the task loop. While it is
     * true, no samples are decoded.
     */
    private boolean isPause;
    private boolean isRepeat;
    private boolean isShuffle;
    /**
     * True only when a ringing call paused running playback, so returning to idle resumes only
     * playback that the call itself paused.
     */
    private boolean isCall;

    /**
     * Left as NEXT by default, so a task that ends normally advances to the following file.
     */
    ACTION nextAction = ACTION.NEXT;

    /**
     * Track length in milliseconds, read from file metadata. It sets the progress maximum, ends
     * the decode loop early, and gives the play time stored in the NEXT case.
     */
    long currentDurationMs;

    // MyHealthAPI
    private MyHealth mMyHealthService = null;

    /**
     * Filled just before an upload. The email-like username, not the display name, becomes the
     * name of the stored record.
     */
    private String userName = null, userEmail = null;

    /**
     * History database opened at version 1; performNextAction writes play time to it after each
     * finished track.
     */
    DBHelper dbHelper;

    //Surface
    SurfaceView surfaceViewLeft;
    SurfaceHolder surfaceHolderLeft;
    SurfaceHolder.Callback callbackLeft;
    SurfaceView surfaceViewRight;
    SurfaceHolder surfaceHolderRight;
    SurfaceHolder.Callback callbackRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // 설정값 전송
        initializeMyHealthAPI();

        // Views must exist before initializeEnvironment and the callbacks below touch them.
        initializeUI();
        initializeEnvironment();

        // Allocates the shared decode buffer before any AudioPlayerTask can read into it.
        initializePlayer();

        // Lets other code that holds the Configuration singleton reset this player and return to
        // ear selection through performPlayerInit(false).
        Configuration.getInstance().playerStatus = new PlayerStatus() {
            @Override
            public void initializePlayer() {
                performPlayerInit(false);
            }
        };

        dbHelper = new DBHelper(getApplicationContext(), DB_HISTORY, null, 1);

        // Must run before setupNativeParameter, which reads the leftInfo and rightInfo that
        // Configuration holds.
        Configuration.getInstance().calculateInformation();

        // Passes both ears' parameters to the native decoder before any file is opened.
        setupNativeParameter();

        //전화관련
        phoneCallingManager = new PhoneCallingManager(this);

        // Registers for call-state changes; onDestroy unregisters the same listener with
        // LISTEN_NONE.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneCallingManager, PhoneStateListener.LISTEN_CALL_STATE);
    }
    /**
     * False when there is no task and while a task is pending or finished, so callers only pause,
     * resume or cancel a task that is decoding.
     */
    private boolean currentTaskRunning(){
        return audioPlayerTask!= null && audioPlayerTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Reads the first stored settings record and compares it with the local Configuration. Only
     * when they differ does it fetch the user and upload a new record. Failures of the read and of
     * the upload go to errorHandler.
     */
    private void initializeMyHealthAPI() {
        // MyHealth 서비스 생성
        mMyHealthService = MyHealthUtils.createService(getApplicationContext(),
                MyHealthApplication.MY_SERVICE_NAME, MyHealthApplication.MY_SERVICE_SECRET);

        // 기존 설정값들 가져옴
        mMyHealthService.findResources(MyHealthApplication.MY_RESOURCE_NAME, "1",
                new Success<List<Map<String, Object>>>() {
                    @Override
                    public void onSuccess(List<Map<String, Object>> maps) {
                        // An empty result list means nothing is compared and nothing is uploaded.
                        if (!maps.isEmpty()) {
                            Map<String, Object> item = maps.get(0);

                            // Numbers arrive as Double and are truncated to int for the comparison
                            // below, so a stored 1000.0 matches a local 1000.
                            Double rightFrequency = (Double) item.get("rightFrequency");
                            Double leftFrequency = (Double) item.get("leftFrequency");
                            Double leftLevel = (Double) item.get("leftLevel");
                            Double rightLevel = (Double) item.get("rightLevel");
                            int earType = ((Double) item.get("earType")).intValue();
                            // Ear types map as BOTH 0, LEFT 1, RIGHT 2, NONE 3. The value stays -1
                            // only if the local type matches none of them.
                            int configEarType = -1;

                            if(Configuration.getInstance().getEarType() == EarType.BOTH) {
                                configEarType = 0;
                            } else if (Configuration.getInstance().getEarType() == EarType.LEFT) {
                                configEarType = 1;
                            } else if (Configuration.getInstance().getEarType() == EarType.RIGHT) {
                                configEarType = 2;
                            } else if (Configuration.getInstance().getEarType() == EarType.NONE) {
                                configEarType = 3;
                            }

                            // Any single difference triggers an upload. For example, a stored
                            // earType of 0 with local LEFT (1) uploads even when every frequency
                            // and level matches.
                            boolean update = (configEarType != earType
                                    || Configuration.getInstance().getLeftLorranorFreq() != leftFrequency.intValue()
                                    || Configuration.getInstance().getRightLorranorFreq() != rightFrequency.intValue()
                                    || Configuration.getInstance().getLeftBoostValue() != leftLevel.intValue()
                                    || Configuration.getInstance().getRightBoostValue() != rightLevel.intValue());

                            if (update) {
                                // The user is fetched first because the record is named after the
                                // user's username.
                                mMyHealthService.getCurrentUser(new Success<User>() {
                                    @Override
                                    public void onSuccess(User user) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The record is built on the UI thread; showToast
                                                // also posts there, so it works from either thread.
                                                userName = user.getName();
                                                userEmail = user.getUsername();

                                                // 이어폰타입 입력
                                                long type = -1;

                                                if(Configuration.getInstance().getEarType() == EarType.BOTH) {
                                                    type = 0;
                                                } else if (Configuration.getInstance().getEarType() == EarType.LEFT) {
                                                    type = 1;
                                                } else if (Configuration.getInstance().getEarType() == EarType.RIGHT) {
                                                    type = 2;
                                                } else if (Configuration.getInstance().getEarType() == EarType.NONE) {
                                                    type = 3;
                                                }

                                                // 서버에 저장할 정보
                                                ArrayList<MyUserInfo> entity = new ArrayList<>();
                                                // Values come from the current local Configuration
                                                // and are cast to long, so the upload replaces the
                                                // remote values with the local ones.
                                                MyUserInfo userInfo = new MyUserInfo();
                                                userInfo.setName(userEmail);
                                                userInfo.setLeftFrequency((long) Configuration.getInstance().getLeftLorranorFreq());
                                                userInfo.setRightFrequency((long) Configuration.getInstance().getRightLorranorFreq());
                                                userInfo.setLeftLevel((long) Configuration.getInstance().getLeftBoostValue());
                                                userInfo.setRightLevel((long) Configuration.getInstance().getRightBoostValue());
                                                userInfo.setEarType(type);

                                                entity.add(userInfo);

                                                // Sends a list of one record. Success shows a
                                                // confirmation toast, and failure goes to the shared
                                                // errorHandler.
                                                mMyHealthService.insertResource(MyHealthApplication.MY_RESOURCE_NAME, entity, new Success<Object>() {
                                                    @Override
                                                    public void onSuccess(Object o) {
                                                        showToast("성공적으로 데이터가 저장되었습니다.");
                                                    }
                                                }, errorHandler, null);
                                            }
                                        });
                                    }
                                }, new kr.co.pelvetro.myhealth.v1.function.Error() {
                                    // A failed user lookup shows a generic error toast and skips
                                    // the upload.
                                    @Override
                                    public void onError(Throwable error) {
                                        showToast("에러가 발생하였습니다.");
                                        error.printStackTrace();
                                    }
                                }, null);
                            }
                        }
                    }
                }, errorHandler);

    }

    /**
     * Posts to the UI thread, so MyHealth callbacks can call it from any thread.
     */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PlayerActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    ImageButton btnOpenPlayList;
    ImageButton btnPrev;
    ImageButton btnNext;
    ToggleButton btnRepeat;
    ToggleButton btnRandom;
    ImageButton btnPlay;
    ImageButton btnPause;
    TextView tvCurrentDuration;
    TextView tvFileName;
    ProgressBar progressBar;
    TextView leftFrequencyInfo;
    TextView rightFrequencyInfo;

    private void initializeUI() {
        btnOpenPlayList = findViewById(R.id.btn_player_openplaylist);
        btnOpenPlayList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen list comes back through onActivityResult under the same request code.
                startActivityForResult(new Intent(PlayerActivity.this, PlayListActivity.class), PLAYER_REQUEST_CODE);
            }
        });
        btnPlay = findViewById(R.id.btn_player_play);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any list is picked, the transport buttons do nothing.
                if (PlayListActivity.selectedFileList == null) {
                    return;
                }
                // After END, this restarts the list at position 0. Setting NEXT first means
                // playbackFileThread does not reshuffle on this restart.
                if (nextAction.equals(ACTION.END)) {
                    nextAction = ACTION.NEXT;
                    playbackFile();
                }
                // In every other case only the pause flag clears, and the decode loop resumes
                // reading.
                isPause = false;
                togglePlayButton(true);
            }
        });
        btnPause = findViewById(R.id.btn_player_pause);
        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayListActivity.selectedFileList == null) {
                    return;
                }
                // The task stays alive; its loop just stops decoding until isPause clears.
                isPause = true;
                togglePlayButton(false);
            }
        });
        btnNext = findViewById(R.id.btn_player_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayListActivity.selectedFileList == null) {
                    return;
                }
                // Cancelling makes onCancelled run performNextAction with BTN_NEXT. The cancelled
                // loop leaves nextAction untouched, and onProgressUpdate stops resetting it once
                // the task is cancelled.
                nextAction = ACTION.BTN_NEXT;
                audioPlayerTask.cancel(true);
            }
        });
        btnPrev = findViewById(R.id.btn_player_prev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayListActivity.selectedFileList == null) {
                    return;
                }
                // Same path as next, but BTN_PREV steps back one file and wraps to the last.
                nextAction = ACTION.BTN_PREV;
                audioPlayerTask.cancel(true);
            }
        });
        btnRepeat = findViewById(R.id.btn_player_repeat);
        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read only in the END case of performNextAction, where it decides whether the
                // list plays again.
                if (btnRepeat.isChecked()) {
                    isRepeat = true;
                } else {
                    isRepeat = false;
                }
            }
        });
        btnRandom = findViewById(R.id.btn_player_random);
        btnRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read only when a pass over the list starts (INIT or END), so toggling it
                // mid-list takes effect on the next pass.
                if (btnRandom.isChecked()) {
                    isShuffle = true;
                } else {
                    isShuffle = false;
                }
            }
        });
        tvCurrentDuration = findViewById(R.id.tv_player_currentduration);
        tvFileName = findViewById(R.id.tv_player_name);
        progressBar = findViewById(R.id.progress_player_duration);
        // Placeholder range; updateProgressDuration resets the maximum to the track length in
        // seconds.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        leftFrequencyInfo = findViewById(R.id.tv_player_leftinfo);
        // Shows "[LEFT] " followed by the frequency and "Hz", using the frequency held in
        // Configuration when the UI is built.
        leftFrequencyInfo.setText(
                String.format("[LEFT] " + Configuration.getInstance().leftInfo.lorranorFreq + "%s", "Hz")
        );
        leftFrequencyInfo.setTextColor(0x55543200);
        rightFrequencyInfo = findViewById(R.id.tv_player_rightinfo);
        rightFrequencyInfo.setText(
                String.format("[RIGHT] " + Configuration.getInstance().rightInfo.lorranorFreq + "%s", "Hz")
        );
        rightFrequencyInfo.setTextColor(0x55543200);

        surfaceViewLeft = findViewById(R.id.sv_palyer_left);
        surfaceHolderLeft = surfaceViewLeft.getHolder();
        // Each surfaceChanged, including the first one after creation, hands the current Surface
        // to native code. Creation and destruction are not acted on.
        callbackLeft = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                initSurfaceLeft(surfaceHolderLeft.getSurface());
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        };

        // The right-hand surface gets a matching callback, and drawing waits until both surfaces
        // are valid.
        surfaceHolderLeft.addCallback(callbackLeft);

        surfaceViewRight = findViewById(R.id.sv_palyer_right);
        surfaceHolderRight = surfaceViewRight.getHolder();
        callbackRight = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                initSurfaceRight(surfaceHolderRight.getSurface());
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        };

        surfaceHolderRight.addCallback(callbackRight);
    }

    /**
     * Sets the default state: no task, first position, not paused, repeat on, shuffle off.
     * resetInitUI calls it again on reset.
     */
    private void initializeEnvironment() {
        audioPlayerTask = null;
        selectedFileCount = 0;
        isPause = false;
        isRepeat = true;
        isShuffle = false;
        isCall = false;
        currentPlayPosition = 0;
        playErrorCount = 0;
        currentDurationMs = 0L;
    }

    private void initializePlayer() {
        // Bytes per second of 16-bit stereo: rate × 2 bytes × 2 channels × 1 second. At a rate of
        // 44100 this is 176400 bytes.
        allocateJniBuffer(samplingRate * 2 * 2 * 1);
    }

    /**
     * Allocates only once; later calls change jniBufferSize but keep the first buffer.
     */
    private void allocateJniBuffer(int size) {
        jniBufferSize = size;
        if (jniBuffer == null) {
            jniBuffer = ByteBuffer.allocateDirect(jniBufferSize);
        }
    }

    /**
     * Central dispatcher. It runs from onCancelled and onPostExecute on the UI thread, from
     * onActivityResult, and from startPlayer after a failed open.
     */
    private void performNextAction() {
        switch (nextAction) {
            case BTN_NEXT:
                // With 3 files, next from position 2 wraps to 0.
                currentPlayPosition++;
                if (currentPlayPosition >= selectedFileCount) {
                    currentPlayPosition = 0;
                }
                playbackFile();
                break;
            case BTN_PREV:
                // With 3 files, previous from position 0 wraps to 2.
                currentPlayPosition--;
                if (currentPlayPosition < 0) {
                    currentPlayPosition = selectedFileCount - 1;
                }
                playbackFile();
                break;
            // A normal end first records play time, rounded to the nearest minute by adding 30 s
            // before dividing: 185 s becomes 215/60 = 3, and 149 s becomes 179/60 = 2. The record
            // is saved with the current frequencies and boost values.
            case NEXT:
                // 시간측정
                // 총 재생시간
                long playTimeSec = currentDurationMs/1000;

                // DB에 해당 정보 저장
                dbHelper.updatePlayTime(SupportUtils.getTodayString(), (int) (playTimeSec+30)/60,
                        Configuration.getInstance().getLeftLorranorFreq(), (int) Configuration.getInstance().getLeftBoostValue(),
                        Configuration.getInstance().getRightLorranorFreq(), (int) Configuration.getInstance().getRightBoostValue());

                currentPlayPosition++;
                // Passing the last file switches to END and runs performNextAction again after a
                // 500 ms sleep, which then repeats the list or stops.
                if (currentPlayPosition >= selectedFileCount) {
                    currentPlayPosition = 0;
                    nextAction = ACTION.END;

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                performNextAction();
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.run();

                } else {
                    playbackFile();
                }
                break;
            case PREV:
                currentPlayPosition--;
                if (currentPlayPosition >= selectedFileCount) {
                    currentPlayPosition = 0;
                } else {
                    playbackFile();
                }
                break;
            // With repeat on, playback restarts from position 0, and playbackFileThread reshuffles
            // because nextAction is still END. With repeat off, the UI returns to the stopped
            // state and isPlayerOn clears.
            case END:
                if (isRepeat) {
                    playbackFile();
                } else {
                    btnPause.setVisibility(View.GONE);
                    btnPlay.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    Configuration.getInstance().isPlayerOn = false;
                }
                break;
            // A new list always starts from its first entry, after an optional shuffle.
            case INIT:
                currentPlayPosition = 0;
                playbackFile();
                break;
        }
    }

    private void playbackFile() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                playbackFileThread();
            }
        });
        thread.run();
    }

    private synchronized void playbackFileThread() {
        // With shuffle on, the shared static list is reshuffled when a pass over it starts, so
        // currentPlayPosition indexes the new order.
        if (nextAction == ACTION.INIT || nextAction == ACTION.END) {
            shufflePlayList();
        }

        // The list is null after performPlayerInit or goPerformPlayerInit cleared it. A cancelled
        // task's follow-up action then starts nothing.
        if (PlayListActivity.selectedFileList == null) {
            return;
        }

        // Stored so that startPlayer can read this track's duration after the task starts.
        currentPositionFilePath = PlayListActivity.selectedFileList.get(currentPlayPosition).filePath;

        startPlayer(currentPositionFilePath);
    }

    private void shufflePlayList() {
        if (isShuffle) {
            Collections.shuffle(PlayListActivity.selectedFileList);
        }
    }

    /**
     * Opens the file natively. On success it replaces any running task with a new one and updates
     * the buttons, duration and file name. On failure it skips ahead or stops.
     */
    private boolean startPlayer(String filepath) {
        boolean rv = true;

        // openMediaFile returns 1 on success; any other value counts an error and moves on to the
        // following file, until every file of the list has failed in a row.
        if (openMediaFile(filepath) == PLAYER_FILEOPEN_SUCCEED) {
            playErrorCount = 0;
            try {
                // createPlayTask cancels a still-running previous task before the new one is
                // created.
                createPlayTask();
                startPlayTask();
                togglePlayButton(true);
                updateProgressDuration(currentPositionFilePath);
                rv = true;

                // Shows the part of the path after the last slash. With no slash the index is -1,
                // so the whole path is shown.
                int slashIndex = filepath.lastIndexOf("/");

                tvFileName.setText(filepath.substring(slashIndex + 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With 3 files that all fail to open, the counts go 1 and 2 with skips to the next
            // file; the third failure stops playback in the END state.
            playErrorCount++;
            if (playErrorCount >= selectedFileCount) {
                playErrorCount = 0;
                nextAction = ACTION.END;
                togglePlayButton(false);
                return rv;
            }
            // Reuses the NEXT path, which advances and wraps into END after the last file.
            nextAction = ACTION.NEXT;
            performNextAction();
            rv = true;
        }

        return rv;
    }

    /**
     * Cancels a running task first, so two tasks never write to the shared jniBuffer at the same
     * time from this path.
     */
    private void createPlayTask() throws Exception {
        if (audioPlayerTask != null) {
            if (audioPlayerTask.getStatus() == AsyncTask.Status.RUNNING) {
                audioPlayerTask.cancel(true);
            }
        }

        try {
            audioPlayerTask = new AudioPlayerTask();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("create AudioPlayerTask fail.");
        }
    }

    /**
     * Any start failure is rethrown as one generic message, which startPlayer catches and prints.
     */
    private void startPlayTask() throws Exception {
        try {
            executeAsyncTask(audioPlayerTask);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("start AudioPlayerTask fail.");
        }
    }

    /**
     * On KitKat and later, plain execute uses the serial executor, so a new task begins only after
     * a cancelled one leaves doInBackground. Between Honeycomb and KitKat the thread pool is used
     * instead.
     */
    private void executeAsyncTask(AsyncTask<Void, Integer, Void> task) {
        // doInBackground ignores its arguments; the three nulls only fill the varargs.
        Void[] params = new Void[]{null, null, null};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            task.execute(params);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    /**
     * For a track of 185400 ms, the duration label reads "03:05" and the progress maximum becomes
     * 185.
     */
    private void updateProgressDuration(String filepath) {
        try {
            currentDurationMs = getDuration(filepath);

            // Minutes wrap at 60, so durations of an hour or more show only minutes past the hour.
            String durationTime = formatMinutesSeconds(currentDurationMs);
            TextView tvDuration = findViewById(R.id.tv_player_duration);
            tvDuration.setText(durationTime);

            TextView tvCurrentDuration = findViewById(R.id.tv_player_currentduration);
            tvCurrentDuration.setText("00:00");

            // ms -> s
            progressBar.setMax((int) (currentDurationMs / 1000L));
            progressBar.setProgress(0);
        } catch (Exception e) {
            e.printStackTrace();
            // An unknown length never ends the track early.
            currentDurationMs = 0L;
        }
    }

    /**
     * SimpleDateFormat treats the milliseconds as a date, read in UTC so that no zone offset is
     * added to them.
     */
    private static String formatMinutesSeconds(long milliseconds) {
        // 65000 ms formats as "01:05". 3725000 ms formats as "02:05", because the hour is dropped.
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(milliseconds);
    }

    /**
     * One task plays one track. It ends either by running out of data or reaching the duration
     * limit, which sets NEXT, or by cancellation, which keeps the caller's action. Either way, a
     * callback on the UI thread then calls performNextAction.
     */
    private class AudioPlayerTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Stays true across tracks; only the no-repeat END case sets it back to false.
            Configuration.getInstance().isPlayerOn = true;

            // Each task creates its own stereo 16-bit streaming track at the minimum buffer size
            // and releases it when the loop exits.
            int bufferSize = AudioTrack.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);

            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplingRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

            audioTrack.play();

            // Resets position and limit so that native code fills the buffer from the start.
            jniBuffer.clear();

            int durationCount = 0;
            int timeSec = 0;
            int readSamples = 0;
            int prevTimeSec = 0;

            while (readSamples != PLAYER_DECODING_FINISH) {
                // Clears the pause flag so the next track does not start paused, then exits
                // without touching nextAction.
                if (isCancelled()) {
                    isPause = false;
                    break;
                }

                // While paused, the loop keeps checking for cancellation but decodes nothing, so
                // the position in the file holds.
                if (isPause) {
                    continue;
                }

                // Returns the number of frames decoded into jniBuffer, or PLAYER_DECODING_FINISH
                // once the file is exhausted.
                readSamples = readBuffer(jniBuffer);

                // Copies the whole direct buffer into a heap buffer, whose backing array the
                // byte-array AudioTrack.write call needs.
                ByteBuffer tempBuffer = ByteBuffer.allocate(jniBuffer.capacity());

                jniBuffer.rewind();
                tempBuffer.put(jniBuffer);
                jniBuffer.rewind();
                tempBuffer.flip();

                if (readSamples > 0) {
                    // readSamples counts stereo 16-bit frames, so bytes = frames * 2 bytes * 2
                    // channels; 1000 frames write 4000 bytes.
                    audioTrack.write(tempBuffer.array(), 0, readSamples * 2 * 2);

                    jniBuffer.clear();
                    durationCount += readSamples;
                    // Elapsed seconds come from the frames written so far. At 44100 Hz, 441000
                    // frames make 10 s.
                    timeSec = durationCount / samplingRate;

                    // Ends one second before the metadata length. For 185400 ms this limit is 185
                    // - 1 = 184 s. With an unknown length of 0 the limit is -1, which is never
                    // reached.
                    if (timeSec == currentDurationMs / 1000L - 1) {
                        readSamples = PLAYER_DECODING_FINISH;
                        break;
                    } else {
                        publishProgress(timeSec);
                    }

                    // A progress update is also published each time the whole second changes.
                    if(timeSec != prevTimeSec) {
                        publishProgress(timeSec);
                        prevTimeSec = timeSec;
                    }
                }
            }

            // Only a natural end sets NEXT; a cancelled run leaves the action its canceller chose.
            if (readSamples == PLAYER_DECODING_FINISH) {
                nextAction = ACTION.NEXT;
            }

            audioTrack.stop();
            audioTrack.release();

            return null;
        }

        /**
         * Runs on the UI thread. Values are elapsed whole seconds, in the same units as the
         * progress maximum.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Any tick at or below max minus one resets nextAction to NEXT, unless the task was
            // cancelled for an action that the user asked for.
            if (!isCancelled() && progressBar.getMax() - 1 >= values[0]) {
                nextAction = ACTION.NEXT;
            }

            progressBar.setProgress(values[0]);
            // Converts seconds back to milliseconds for the shared mm:ss formatter, so 65 shows as
            // "01:05".
            String currentDurationTime = formatMinutesSeconds(1000 * values[0]);
            tvCurrentDuration.setText(currentDurationTime);

            // Skips native drawing until both surfaces exist and are valid, for example before
            // their first surfaceChanged.
            if (surfaceHolderLeft.getSurface().isValid() && surfaceHolderRight.getSurface().isValid()) {
                drawSurface();
            }
        }

        /**
         * Called on the UI thread after a cancelled doInBackground returns. It carries out the
         * action set by the button, reset or new list that caused the cancel.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            performNextAction();
        }

        /**
         * Normal completion; nextAction is NEXT here unless something set another value during
         * playback.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            performNextAction();
        }
    }

    /**
     * Exactly one of play and pause is visible: true shows pause, meaning playback is on.
     */
    private void togglePlayButton(boolean on) {
        if (on) {
            btnPlay.setVisibility(View.GONE);
            btnPause.setVisibility(View.VISIBLE);
        } else {
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the metadata duration in milliseconds. A missing duration key makes
     * Long.parseLong(null) throw a NumberFormatException, which is rethrown with one generic
     * message.
     */
    private long getDuration(String filePath) throws Exception {
        long duration = 0L;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        try {
            mediaMetadataRetriever.setDataSource(filePath);
            // 음악시간
            String playDuration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // 문자를 Long 형태로 변경
            duration = Long.parseLong(playDuration);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("extract duration from file fail.");
        } finally {
            // The retriever is released on success and on failure alike.
            mediaMetadataRetriever.release();
        }

        return duration;
    }

    /**
     * Clears the toggles, labels and playback state. initializeEnvironment then turns isRepeat
     * back on even though the repeat toggle shows unchecked.
     */
    private void resetInitUI() {
        togglePlayButton(false);
        btnRepeat.setChecked(false);
        btnRandom.setChecked(false);
        tvFileName.setText("");
        TextView tvDuration = findViewById(R.id.tv_player_duration);
        tvDuration.setText("00:00");
        tvCurrentDuration.setText("00:00");
        initializeEnvironment();
    }

    /**
     * Stops playback and drops the list. It then goes either to ear selection (false) or closes
     * this screen (true).
     */
    private void performPlayerInit(boolean shouldFinish) {
        if (audioPlayerTask != null) {
            if (audioPlayerTask.getStatus() == AsyncTask.Status.RUNNING) {
                // With END and repeat on, the later onCancelled calls playbackFile, which returns
                // at once because the list is set to null just below.
                isRepeat = true;
                nextAction = ACTION.END;
                audioPlayerTask.cancel(true);
                audioPlayerTask = null;
            }
        }

        // Clearing and then nulling the static list makes every transport button and
        // playbackFileThread treat the player as having no list.
        if (PlayListActivity.selectedFileList != null) {
            PlayListActivity.selectedFileList.clear();
            PlayListActivity.selectedFileList = null;
        }

        resetInitUI();

        // Ear selection opens without a transition animation.
        if (!shouldFinish) {
            startActivity(new Intent(PlayerActivity.this, EarSelectionActivity.class));
            overridePendingTransition(0, 0);
        } else {
            finish();
        }
    }

    /**
     * Confirming runs a full reset and returns to ear selection; declining only closes the dialog.
     */
    private void retryFrequencyMeasurementDialog() {
        DialogHelper.showDialog(PlayerActivity.this,
                "주파수선택을 다시 하시겠습니까?",
                null,
                "예",
                "아니오",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performPlayerInit(false);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
    }

    /**
     * Stops playback and drops the list the same way as performPlayerInit, but leaves the UI as it
     * is and neither navigates nor finishes.
     */
    public void goPerformPlayerInit() {
        if (audioPlayerTask != null) {
            if (audioPlayerTask.getStatus() == AsyncTask.Status.RUNNING) {
                isRepeat = true;
                nextAction = ACTION.END;
                audioPlayerTask.cancel(true);
                audioPlayerTask = null;
            }
        }

        if (PlayListActivity.selectedFileList != null) {
            PlayListActivity.selectedFileList.clear();
            PlayListActivity.selectedFileList = null;
        }

        overridePendingTransition(0, 0);
    }

    /**
     * Only the second menu button is handled here, by asking before a reset; every other button
     * goes to the base class.
     */
    @Override
    public void menuOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_menu2:
                retryFrequencyMeasurementDialog();
                break;
            default:
                super.menuOnClick(v);
                break;
        }
    }

    /**
     * Back asks first; confirming resets the player and finishes this activity.
     */
    @Override
    public void onBackPressed() {
        DialogHelper.showDialog(PlayerActivity.this,
                "앱을 종료하시겠습니까?",
                null,
                "예",
                "아니오",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performPlayerInit(true);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PLAYER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // PlayListActivity fills the static list before returning RESULT_OK; its size
                // bounds wrapping and the failure count.
                selectedFileCount = PlayListActivity.selectedFileList.size();
                nextAction = ACTION.INIT;
                // Without a running task, INIT starts at once; otherwise the cancel leads
                // onCancelled to run INIT.
                if (!currentTaskRunning()) {
                    performNextAction();
                } else {
                    audioPlayerTask.cancel(true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                // The pending message is shown once and then cleared.
                if (!PlayListActivity.callbackMessage.equals("")) {
                    Toast.makeText(getApplicationContext(), PlayListActivity.callbackMessage, Toast.LENGTH_SHORT).show();
                    PlayListActivity.callbackMessage = "";
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        currentMenu = R.id.btn_menu3;
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Stops call-state callbacks, which would otherwise keep reaching this activity after it is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneCallingManager, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    // 전화 수신 시 일시정지
    PhoneCallingManager phoneCallingManager;
    /**
     * Pauses playback while the phone rings and resumes it when the line goes idle. Off-hook is
     * ignored, so answering keeps the pause.
     */
    public class PhoneCallingManager extends PhoneStateListener {

        PlayerActivity playerActivity;
        PhoneCallingManager(PlayerActivity playerActivity){
            this.playerActivity = playerActivity;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Resumes only when the pause came from a ringing call and a task is still decoding.
            if(state == TelephonyManager.CALL_STATE_IDLE) {
                if(playerActivity.currentTaskRunning() && isCall) {
                    playerActivity.isPause=false;
                    isCall=false;
                }
            } else if(state == TelephonyManager.CALL_STATE_RINGING) {
                // With no running task there is nothing to pause, and isCall stays false.
                if(playerActivity.currentTaskRunning()) {
                    playerActivity.isPause=true;
                    isCall=true;
                }
            }
        }
    }

    /**
     * Single hook that lets outside code reset the player; onCreate installs an implementation
     * that calls performPlayerInit(false).
     */
    public interface PlayerStatus {
        void initializePlayer();
    }

    // MyHealth관련 에러 처리
    private kr.co.pelvetro.myhealth.v1.function.Error errorHandler = new kr.co.pelvetro.myhealth.v1.function.Error() {
        // Field initializers run before onCreate, so this handler exists when
        // initializeMyHealthAPI passes it. Timeouts and HTTP errors show a toast; other errors are
        // only logged.
        @Override
        public void onError(Throwable error) {
            error.printStackTrace();

            if (error instanceof SocketTimeoutException) {
                showToast("인터넷연결상태를 확인해주세요.");
            } else if (error instanceof HttpException) {
                showToast("서버 에러");
            } else {
                error.printStackTrace();
                Log.e("jdoe error", String.valueOf(error.getMessage()));
            }
        }
    };

    /**
     * Sends each ear's frequency band, bin range and boost settings to native code. This must
     * happen before openMediaFile, since decoding uses them.
     */
    private void setupNativeParameter() {
        Information leftInfo = Configuration.getInstance().leftInfo;

        setParamLeft(leftInfo.lorranorFreq,
                leftInfo.lowFreq,
                leftInfo.highFreq,
                leftInfo.lowBin,
                leftInfo.highBin,
                leftInfo.binCount);

        setBoostParamLeft(leftInfo.leftBoostLowBin,
                leftInfo.leftBoostHighBin,
                leftInfo.rightBoostLowBin,
                leftInfo.rightBoostHighBin,
                leftInfo.leftBoostValue,
                leftInfo.rightBoostValue);

        Information rightInfo = Configuration.getInstance().rightInfo;

        setParamRight(rightInfo.lorranorFreq,
                rightInfo.lowFreq,
                rightInfo.highFreq,
                rightInfo.lowBin,
                rightInfo.highBin,
                rightInfo.binCount);

        setBoostParamRight(rightInfo.leftBoostLowBin,
                rightInfo.leftBoostHighBin,
                rightInfo.rightBoostLowBin,
                rightInfo.rightBoostHighBin,
                rightInfo.leftBoostValue,
                rightInfo.rightBoostValue);
    }

    /**
     * NDK
     */
    static {
        // Loads the native library when the class loads, before any of the native methods below
        // can be called.
        System.loadLibrary("mp3lame");
    }

    /**
     * Result is compared with PLAYER_FILEOPEN_SUCCEED in startPlayer.
     */
    public native int openMediaFile(String filePath);
    /**
     * Fills the given direct buffer and returns a frame count or PLAYER_DECODING_FINISH.
     */
    public native static int readBuffer(ByteBuffer buffer);
    public native void closeMediaFile();
    public native void setParamLeft(int lorranorFreq, int lowFreq, int highFreq, int lowBin, int highBin, int HPSBinCount);
    public native void setParamRight(int lorranorFreq, int lowFreq, int highFreq, int lowBin, int highBin, int HPSBinCount);
    public native void setBoostParamLeft(int leftBoostLowFreqBin, int leftBoostHighFreqBin, int rightBoostLowFreqBin, int rightBoostHighFreqBin, double leftBoostValue, double rightBoostValue);
    public native void setBoostParamRight(int leftBoostLowFreqBin, int leftBoostHighFreqBin, int rightBoostLowFreqBin, int rightBoostHighFreqBin, double leftBoostValue, double rightBoostValue);
    /**
     * Called from surfaceChanged with the current Surface of each view, so native drawing targets
     * the latest surface.
     */
    public native void initSurfaceLeft(Surface surface);
    public native void initSurfaceRight(Surface surface);
    public native void drawSurface();
    public native void destroySurface();
    public native void drawTest();
    public native static int readSpectrum(ByteBuffer samplePerSec);
}
