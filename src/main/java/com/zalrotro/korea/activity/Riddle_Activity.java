/*
 * Runs a timed riddle quiz. Each riddle is read as a fixed-size record from a data file in the
 * app's files directory. The answer's syllables are mixed with random filler syllables on a 14-key
 * keyboard, and the player taps keys to fill the answer cells. The typed answer is checked
 * automatically once it reaches the answer's length. The result animation's end callback is what
 * loads the next riddle after a correct answer or a revealed one. Hint points are spent and
 * persisted through RelayPointStore, and the riddle position is persisted through AppSettings.
 * When the player leaves after more than five checks, an interstitial ad is shown if one has
 * loaded.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.ResourceIds;
import com.zalrotro.korea.phone.zigzagia.R;
import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.storage.RelayPointStore;
import com.zalrotro.korea.util.TtsHelper;
import com.zalrotro.korea.util.ViewCleaner;
import com.zalrotro.korea.util.WordDataHelper;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The hidden answer, the keyboard contents and the typed progress are kept in parallel fields.
 * typedAnswer, keyStack and stackTop must stay in step: the stack holds the pressed key indices in
 * order, and its depth equals the typed length.
 */
public class Riddle_Activity extends Activity {

    /**
     * Holds the 19 initial consonants in the Unicode order used to compose Hangul syllables, so
     * the quotient computed in getInitial indexes them directly.
     */
    private static final char[] HANGUL_INITIALS =
            {'\u3131', '\u3132', '\u3134', '\u3137', '\u3138', '\u3139', '\u3141', '\u3142', '\u3143', '\u3145',
            '\u3146', '\u3147', '\u3148', '\u3149', '\u314a', '\u314b', '\u314c', '\u314d', '\u314e'};

    private CountDownTimer countDownTimer;
    private ProgressBar progressBar;
    private ImageButton backButton;
    private LinearLayout miniButtonLayout;
    private LinearLayout keyboardLayout;
    private ImageButton okButton;
    private ImageButton hintButton;
    private ImageButton soundButton;
    private ImageButton clearButton;
    private ImageButton restartButton;
    private ImageButton finishButton;
    private TextView inputText;
    private TextView pointText;
    private TextView scoreText;
    private ImageView answerCheck;
    private String answer = "";
    private String question = "";
    private int answerLength = 0;
    private String typedAnswer = "";
    /**
     * Has room for ten cells, but initViews binds only indices 0 to 8. loadRiddle therefore skips
     * answers longer than nine syllables.
     */
    private final TextView[] answerCells = new TextView[10];
    /**
     * The 14 on-screen keys. Their order matches keyIds, and shuffledSyllables gives the label of
     * each key.
     */
    private final TextView[] keyCells = new TextView[14];
    private final String[] shuffledSyllables = new String[14];
    /**
     * Stack of pressed key indices. Pushes pre-increment stackTop, so entries live from index 1
     * upward and stackTop 0 means nothing is pressed.
     */
    private final int[] keyStack = new int[14];
    /**
     * The initial consonant of each answer syllable, shown as the hint.
     */
    private final char[] answerInitials = new char[10];
    private int correctCount = 0;
    /**
     * Length of the round in one-second timer ticks; it is also the progress bar maximum.
     * initViews raises it to 100.
     */
    private int timeLimit = 60;
    private int elapsedTicks = 0;
    private int points = 0;
    private int stackTop = 0;
    /**
     * 1 means sound and speech are on, 0 means off; the sound button toggles it with (soundOn + 1)
     * % 2.
     */
    private int soundOn = 0;
    private MediaPlayer mediaPlayer;
    private int riddleIndex = 0;
    /**
     * Set after the OK button checks an answer so repeated presses are ignored. It is cleared when
     * the result animation ends or when any key is tapped.
     */
    private boolean busy = false;
    private boolean lastCorrect = false;
    private boolean fileLoaded = false;
    /**
     * Used only until readRiddleFromFile first opens the file and replaces it with the file length
     * divided by the 107-byte record size.
     */
    private int riddleCount = 515;

    // Returns the initial consonant of a precomposed Hangul syllable
    private static char getInitial(char ch) {
        // 588 is 21 vowels times 28 finals, the number of syllables per initial. For example, '나'
        // (0xB098) gives 0x498 = 1176, and 1176 / 588 = 2, which selects ㄴ. A character below
        // 0xAC00 or beyond the syllable block yields an index outside the array and throws.
        int initialIndex = (ch - 0xAC00) / 588;
        return HANGUL_INITIALS[initialIndex];
    }

    /**
     * Reports RESULT_OK to the caller and plays the slide transition while the activity closes.
     */
    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
        this.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
    }

    /**
     * Event 1 and unknown events both map to the silent clip, 2 plays the warning before time runs
     * out, and 3 plays the wrong-answer sound. Nothing plays while soundOn is not 1.
     */
    private void playSound(int event) {
        if (this.soundOn != 1) return;

        int resId;
        switch (event) {
            case 1: resId = R.raw.nosound; break;
            case 2: resId = R.raw.ding; break;
            case 3: resId = R.raw.bomb; break;
            default: resId = R.raw.nosound; break;
        }

        try {
            // A new sound is dropped while the previous one still plays. Otherwise the old player
            // is released and replaced by a fresh one for the chosen resource.
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(this, resId);
                mediaPlayer.setLooping(false);
                mediaPlayer.start();
            }
        } catch (Exception e) {
            // Errors from the player are logged and swallowed, so a failed sound never interrupts
            // the game.
            e.printStackTrace();
        }
    }

    /**
     * Index 1 is the idle key background and index 2 is the background of a pressed key.
     */
    private final int[] cellBackgrounds = {
            R.drawable.null_null,
            R.drawable.n_img_puzzle_cell01,
            R.drawable.n_img_cell_blue01
    };

    // mode 0 pops the last pressed key, otherwise pushes keyIndex
    private void updateKeyStack(int keyIndex, int mode) {
        if (mode == 0) {
            // The backspace handler passes keyStack[stackTop] as keyIndex, so the most recently
            // pressed key is restored and made clickable again. On an empty stack, stackTop is 0
            // and keyStack[0] is 0, so key 0 is reset and stackTop stays at 0.
            this.keyCells[keyIndex].setBackgroundResource(cellBackgrounds[1]);
            this.keyCells[keyStack[stackTop]].setClickable(true);
            keyStack[stackTop] = 0;
            stackTop--;
            if (stackTop < 0) stackTop = 0;
        } else {
            // The key is disabled after being pressed, which stops the same syllable from being
            // entered twice until it is popped.
            stackTop++;
            keyStack[stackTop] = keyIndex;
            this.keyCells[keyIndex].setBackgroundResource(cellBackgrounds[2]);
            this.keyCells[keyIndex].setClickable(false);
        }
    }

    /**
     * initViews sets this to true. In hard mode the score shows the riddle position instead of the
     * count of correct answers, and the timer's end shows the restart/finish buttons instead of
     * closing.
     */
    private boolean hardMode = false;

    /**
     * Called from the OK button and automatically from a key tap once the typed length equals
     * answerLength. Input that is empty after trimming is ignored and does not count as a play.
     */
    private void checkAnswer(String input) {
        String inputText = input.trim();
        if (inputText.length() < 1) return;
        int resId;
        // Counts every check, right or wrong. More than five checks allow the interstitial to be
        // shown on exit.
        playCount++;
        // The typed text and the key stack are reset before branching, so both outcomes start the
        // next attempt from an empty entry.
        typedAnswer = "";
        stackTop = 0;
        if (inputText.equals(answer)) {
            lastCorrect = true;
            this.inputText.setText(question);
            resId = R.drawable.word_true;
            correctCount++;
            if (hardMode) {
                scoreText.setText(String.valueOf(riddleIndex));
            } else {
                scoreText.setText(String.valueOf(correctCount));
            }

            // Clearing both flags lets the hint and reveal buttons be used again on the next
            // riddle.
            hintRevealed = false;
            clearUsed = false;
        } else {
            lastCorrect = false;
            resId = R.drawable.word_false;
            playSound(3);

            // On a wrong answer every key is re-enabled and the stack is zeroed, so the player
            // retypes the whole answer.
            for (int i = 0; i < 14; i++) {
                keyCells[i].setBackgroundResource(cellBackgrounds[1]);
                keyCells[i].setClickable(true);
                keyStack[i] = 0;
            }

            // If the hint was bought, the cells go back to showing the initials instead of blanks,
            // so the paid hint is not lost.
            if (hintRevealed) {
                for (int i = 0; i < answerLength; i++) {
                    answerCells[i].setText(String.valueOf(answerInitials[i]));
                }
            } else {
                for (int i = 0; i < answerLength; i++) {
                    answerCells[i].setText("");
                }
            }
        }

        // The result image is cleared before the new one is set. animateAnswerResult then loads
        // the next riddle only if lastCorrect is true.
        answerCheck.setImageBitmap(null);
        answerCheck.setImageResource(resId);
        animateAnswerResult();
    }

    /**
     * Labels for riddle categories, filled from resources in initViews. readRiddleFromFile indexes
     * it by the type digit in each record.
     */
    private String[] riddleTypes = new String[5];

    /**
     * Prepares the next riddle. It picks filler syllables, advances to the next record whose
     * answer fits in nine cells, then overwrites the first answerLength filler slots with the
     * answer's syllables. The 14 keys are sorted so the answer's syllables are not in their
     * original positions.
     */
    private void loadRiddle() {
        String[] allSyllables = {"각", "나", "대", "론", "물", "바", "수", "이", "자", "차", "통", "포", "화", "가", "농", "도", "마", "비", "상", "아", "지", "정"};

        inputText.setVisibility(View.VISIBLE);

        ArrayList<String> randomSyllables = new ArrayList<>();
        // subList(0, 21) takes only the first 21 of the 22 listed syllables. After shuffling, the
        // first 14 become filler key labels.
        randomSyllables.addAll(Arrays.asList(allSyllables).subList(0, 21));
        Collections.shuffle(randomSyllables);

        for (int i = 0; i < 14; i++) {
            this.shuffledSyllables[i] = randomSyllables.get(i);
            keyStack[i] = 0;
        }

        for (int i = 0; i < 9; i++) {
            this.answerCells[i].setVisibility(View.GONE);
        }

        // Skip riddles whose answer does not fit into the answer cells
        answerLength = 10;
        while (answerLength > 9) {
            int index = riddleIndex;
            if (hardMode) {
                // The index is stored before it is incremented, so the saved position is one
                // behind the displayed record. Reopening or restarting then re-reads the stored
                // value, increments it, and shows the same riddle again.
                AppSettings.setRiddleGameAddr(index);
            } else {
                AppSettings.setRiddleAddr(index);
            }
            riddleIndex++;

            // readRiddleFromFile may wrap riddleIndex back to 1, so the loop keeps reading within
            // the file.
            readRiddleFromFile();

            answerLength = answer.length();
        }
        inputText.setText(question);
        try {
            for (int i = 0; i < answerLength; i++) {
                // Answer syllables replace fillers at the same positions, so with a 4-syllable
                // answer, keys 0 to 3 come from the answer and keys 4 to 13 stay random. A filler
                // may still repeat an answer syllable.
                shuffledSyllables[i] = answer.substring(i, i + 1).trim();
                answerInitials[i] = getInitial(shuffledSyllables[i].charAt(0));
                answerCells[i].setVisibility(View.VISIBLE);
                answerCells[i].setText("");
            }
            // Sorting the 14 labels mixes the answer's syllables among the fillers. Key order is
            // then by string order, not by their place in the answer.
            Arrays.sort(shuffledSyllables);
            for (int i = 0; i < 14; i++) {
                this.keyCells[i].setText(shuffledSyllables[i]);
                this.keyCells[i].setClickable(true);
                this.keyCells[i].setBackgroundResource(cellBackgrounds[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.getApplicationContext(), "-411-", Toast.LENGTH_LONG).show();
        }

        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(this, R.anim.grid_random_start_fade);
        (this.keyboardLayout).setLayoutAnimation(animation);
        this.keyboardLayout.setLayoutAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg0) {
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationStart(Animation arg0) {
            }

        });
    }

    /**
     * Holds the loaded ad until it is dismissed or fails to show, after which it is set to null so
     * it is not shown twice.
     */
    private InterstitialAd interstitialAd;
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, this.getResources().getString(R.string.admob_page_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        interstitialAd = null;
                    }
                    @Override
                    public void onAdImpression() {}


                });

            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAd = null;
            }
        });
    }

    /**
     * Incremented in checkAnswer. Every exit path shows the interstitial only when this exceeds 5.
     */
    private int playCount = 0;

    /**
     * Binds views and reads saved state. riddleTypes and soundOn must be set before
     * readRiddleFromFile, because that method indexes riddleTypes by the record's type and speaks
     * the question only when soundOn is 1.
     */
    private void initViews() {
        soundButton = findViewById(R.id.g_dic_sound);

        if (AppSettings.isUseSound()) {
            soundOn = 1;
            soundButton.setBackgroundResource(R.drawable.n_sound_on);
        } else {
            soundOn = 0;
            soundButton.setBackgroundResource(R.drawable.n_sound_off);
        }

        pointText = findViewById(R.id.g_ib_hint);
        // The point balance shared through RelayPointStore; the hint and reveal buttons spend it.
        points = RelayPointStore.getRelayPoint();
        pointText.setText(String.valueOf(points));

        riddleTypes = getResources().getStringArray(R.array.riddle_type);

        RelativeLayout rlProblem = findViewById(R.id.g_rl_problem);
        LinearLayout buttonLayout = findViewById(R.id.g_dic_bottom);
        int colorIndex = AppSettings.getStartColor();
        // The stored start color is reduced modulo an array length, so any stored value picks an
        // entry that repeats in a cycle.
        colorIndex %= ResourceIds.drawableIds.length;
        int colorId = ResourceIds.colorIds[colorIndex];

        rlProblem.setBackgroundResource(colorId);
        buttonLayout.setBackgroundResource(colorId);

        backButton = findViewById(R.id.g_ib_keyboard_key_back);
        hintButton = findViewById(R.id.g_ib_keyboard_key_hint);
        clearButton = findViewById(R.id.g_ib_keyboard_key_clear);

        answerCheck = findViewById(R.id.answercheck);
        inputText = findViewById(R.id.g_tv_keyboard_input);
        scoreText = findViewById(R.id.score);

        // Forces hard mode and a 100-tick round, and resumes from the hard-mode riddle address.
        // The soft-mode branches elsewhere are not reached from here.
        hardMode = true;
        this.timeLimit = 100;
        riddleIndex = AppSettings.getRiddleGameAddr();
        scoreText.setText(String.valueOf(riddleIndex));
        // Reads the stored record once so question and answer are filled before loadRiddle
        // advances to the next record.
        readRiddleFromFile();

        keyCells[0] = findViewById(R.id.g_ib_keyboard_key_0);
        keyCells[1] = findViewById(R.id.g_ib_keyboard_key_1);
        keyCells[2] = findViewById(R.id.g_ib_keyboard_key_2);
        keyCells[3] = findViewById(R.id.g_ib_keyboard_key_3);
        keyCells[4] = findViewById(R.id.g_ib_keyboard_key_4);

        keyCells[5] = findViewById(R.id.g_ib_keyboard_key_5);
        keyCells[6] = findViewById(R.id.g_ib_keyboard_key_6);
        keyCells[7] = findViewById(R.id.g_ib_keyboard_key_7);
        keyCells[8] = findViewById(R.id.g_ib_keyboard_key_8);
        keyCells[9] = findViewById(R.id.g_ib_keyboard_key_9);

        keyCells[10] = findViewById(R.id.g_ib_keyboard_key_10);
        keyCells[11] = findViewById(R.id.g_ib_keyboard_key_11);
        keyCells[12] = findViewById(R.id.g_ib_keyboard_key_12);
        keyCells[13] = findViewById(R.id.g_ib_keyboard_key_13);

        answerCells[0] = findViewById(R.id.keyboard0);
        answerCells[1] = findViewById(R.id.keyboard1);
        answerCells[2] = findViewById(R.id.keyboard2);

        answerCells[3] = findViewById(R.id.keyboard3);
        answerCells[4] = findViewById(R.id.keyboard4);
        answerCells[5] = findViewById(R.id.keyboard5);

        answerCells[6] = findViewById(R.id.keyboard6);
        answerCells[7] = findViewById(R.id.keyboard7);
        answerCells[8] = findViewById(R.id.keyboard8);

        okButton = findViewById(R.id.g_ib_ok);
        miniButtonLayout = findViewById(R.id.mini_button);
        keyboardLayout = findViewById(R.id.g_ib_keyboard);

        finishButton = findViewById(R.id.ib_finish);
        restartButton = findViewById(R.id.ib_restart);
        progressBar = findViewById(R.id.g_pb_keyboard_limited_time);
        // Must follow the timeLimit assignment above, so the bar's maximum matches the number of
        // ticks in a round.
        progressBar.setMax(timeLimit);
    }

    /**
     * Used by the shared key click handler to turn a view id back into a key index.
     */
    private final int[] keyIds = {
            R.id.g_ib_keyboard_key_0,
            R.id.g_ib_keyboard_key_1,
            R.id.g_ib_keyboard_key_2,
            R.id.g_ib_keyboard_key_3,
            R.id.g_ib_keyboard_key_4,
            R.id.g_ib_keyboard_key_5,
            R.id.g_ib_keyboard_key_6,
            R.id.g_ib_keyboard_key_7,
            R.id.g_ib_keyboard_key_8,
            R.id.g_ib_keyboard_key_9,
            R.id.g_ib_keyboard_key_10,
            R.id.g_ib_keyboard_key_11,
            R.id.g_ib_keyboard_key_12,
            R.id.g_ib_keyboard_key_13
    };

    // Each record is 107 bytes: question 0-79, answer 80-99, type code at 106
    private void readRiddleFromFile() {
        String filePath = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/wordDir/riddle.dat";
        byte[] buffer = new byte[107];
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(filePath, "r")) {
            if (!fileLoaded) {
                fileLoaded = true;
                // The record count is taken once per activity from the file length; a partial
                // record at the end is dropped by integer division.
                riddleCount = (int) randomAccessFile.length() / 107;
            }

            if (riddleIndex > (riddleCount -1)) {
                // Past the last record the index wraps to 1, so record 0 is never shown after a
                // wrap.
                riddleIndex = 1;
            }
            long offset = (long) riddleIndex * buffer.length;
            randomAccessFile.seek(offset);
            randomAccessFile.read(buffer, 0, 107);

            question = WordDataHelper.decodeKsc5601Range(buffer, 0, 79).trim();
            // The two-space padding is added before speech, and the type label is appended after
            // it, so only the padded question is spoken.
            question = "  " + question + "  ";

            answer = WordDataHelper.decodeKsc5601Range(buffer, 80, 99).trim();
            // Only the text before the first semicolon counts as the answer.
            answer = answer.split(";")[0];

            String typeCode = WordDataHelper.decodeKsc5601Range(buffer, 106, 106);

            if (soundOn == 1) {
                TtsHelper.speak(question, 1.0f, 1);
            }

            // A non-numeric type code throws here and skips the label, but question and answer are
            // already set.
            int type = Integer.parseInt(typeCode);
            question = "  " + question + "  [" + riddleTypes[type] + "]  ";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Called once per second by the countdown timer. It advances the progress bar up to timeLimit.
     * With timeLimit 100, the warning sound plays on tick 90, ten ticks before the bar is full.
     */
    private void onTimerTick() {
        if (elapsedTicks < timeLimit) {
            progressBar.setProgress(++elapsedTicks);
            if (elapsedTicks == timeLimit - 10) {
                playSound(2);
            }
        }
    }

    /**
     * Set when the full answer has been revealed, so that reveal cannot be bought twice for the
     * same riddle.
     */
    private boolean clearUsed = false;
    /**
     * Set by the hint or reveal button. It blocks another hint and makes a wrong answer restore
     * the initials.
     */
    private boolean hintRevealed = false;

    /**
     * Shows every syllable of the answer and treats the riddle as solved, so the animation's end
     * loads the next one. correctCount is not incremented.
     */
    private void revealAnswer() {
        for (int i = 0; i < answerLength; i++) {
            answerCells[i].setText(answer.substring(i, i + 1).trim());
        }

        lastCorrect = true;
        typedAnswer = "";
        stackTop = 0;

        hintRevealed = false;
        clearUsed = false;

        if (hardMode) {
            scoreText.setText(String.valueOf(riddleIndex));
        } else {
            scoreText.setText(String.valueOf(correctCount));
        }

        // The result image is cleared, so the appear animation only sets the pause before the next
        // riddle.
        answerCheck.setImageBitmap(null);
        animateAnswerResult();
    }

    /**
     * The animation end is where busy is released and, after a correct or revealed answer, where
     * loadRiddle runs. The next riddle therefore waits until the result has been displayed.
     */
    private void animateAnswerResult() {
        Animation animation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.appear);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                try {
                    answerCheck.setVisibility(View.VISIBLE);
                    if (lastCorrect) {
                        inputText.setText(question);
                        inputText.setSelected(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                busy = false;
                answerCheck.setVisibility(View.INVISIBLE);
                inputText.setSelected(false);
                if (lastCorrect) {
                    loadRiddle();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        answerCheck.startAnimation(animation);
    }

    /**
     * Shows the interstitial when at least six checks were made and an ad is loaded, then finishes
     * with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if (playCount > 5) {
            if (interstitialAd != null) {
                interstitialAd.show(this);
            }
        }
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        // The title feature and window attributes are set before setContentView, because feature
        // requests must come before the content view is created.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);

        super.onCreate(savedInstance);
        this.setContentView(R.layout.riddle_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars());
            }
        } else {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }
        // The ad starts loading early so it may be ready by the time the player leaves.
        loadAd();

        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
        initViews();

        // An empty player is created so that the first playSound call has an object to query and
        // release before creating the real one.
        mediaPlayer = new MediaPlayer();
        progressBar.setMax(timeLimit);
        loadRiddle();

        // Runs for timeLimit seconds and calls onTimerTick every second. This handler creates the
        // timer; the restart handler starts it.
        countDownTimer = new CountDownTimer((timeLimit * 1000L), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                onTimerTick();
            }
            @Override
            public void onFinish() {
                // In hard mode, running out of time hides the keyboard and OK button and shows the
                // finish and restart buttons. Otherwise the activity closes, with an ad first when
                // more than five checks were made.
                if (hardMode) {
                    keyboardLayout.setVisibility(View.INVISIBLE);
                    okButton.setVisibility(View.GONE);
                    miniButtonLayout.setVisibility(View.VISIBLE);
                } else {
                    if (playCount > 5) {
                        if (interstitialAd != null) {
                            interstitialAd.show(Riddle_Activity.this);
                        }
                    }
                    finishWithResult();
                }
            }
        };

        // Backspace. It pops the last pressed key, then blanks the last filled cell and removes
        // the last syllable from typedAnswer.
        backButton.setOnClickListener(view -> {
            updateKeyStack(keyStack[stackTop], 0);
            try {
                if (typedAnswer.length() > 0) {
                    answerCells[typedAnswer.length() - 1].setText("");
                    typedAnswer = typedAnswer.substring(0, typedAnswer.length() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        okButton.setOnClickListener(view -> {
            // busy stops a second check from starting while the result animation is still running.
            if (busy) return;
            checkAnswer(typedAnswer);
            busy = true;
        });

        finishButton.setOnClickListener(view -> {
            if (playCount > 5) {
                if (interstitialAd != null) {
                    interstitialAd.show(this);
                }
            }
            finishWithResult();
        });

        // Restores the play controls, restarts the countdown from tick 0, and resumes from the
        // saved riddle address. loadRiddle then advances past it.
        restartButton.setOnClickListener(view -> {
            okButton.setVisibility(View.VISIBLE);
            keyboardLayout.setVisibility(View.VISIBLE);
            miniButtonLayout.setVisibility(View.GONE);
            elapsedTicks = 0;

            if (countDownTimer != null) {
                countDownTimer.start();
            }

            correctCount = 0;
            if (hardMode) {
                riddleIndex = AppSettings.getRiddleGameAddr();
                scoreText.setText(String.valueOf(riddleIndex));
            } else {
                riddleIndex = AppSettings.getRiddleAddr();
                scoreText.setText(String.valueOf(correctCount));
            }

            loadRiddle();
        });

        // Spends 2 points to reveal the whole answer, once per riddle. Both flags are set, so the
        // 1-point hint is blocked for the rest of the riddle.
        clearButton.setOnClickListener(view -> {
            if (clearUsed) return;
            if (points < 2) {
                WordDataHelper.makeToast(getString(R.string.needpause), Toast.LENGTH_SHORT).show();
                return;
            }
            // The new balance is saved through RelayPointStore and shown before the answer
            // appears.
            hintRevealed = true;
            clearUsed = true;
            points -= 2;
            RelayPointStore.setRelayPoint(points);
            pointText.setText(String.valueOf(points));

            WordDataHelper.makeToast(getString(R.string.usetwopoint), Toast.LENGTH_SHORT).show();
            revealAnswer();
        });

        // Spends 1 point to show each answer syllable's initial consonant, once per riddle. With
        // no points a toast is shown instead.
        hintButton.setOnClickListener(view -> {
            if (hintRevealed) return;
            if (points < 1) {
                WordDataHelper.makeToast(getString(R.string.needpause), Toast.LENGTH_SHORT).show();
                return;
            } else {
                hintRevealed = true;
                points -= 1;
                RelayPointStore.setRelayPoint(points);
                pointText.setText(String.valueOf(points));
            }
            for (int i = 0; i < answerLength; i++) {
                answerCells[i].setText(String.valueOf(answerInitials[i]));
            }
        });

        // Toggles sound and saves the choice in AppSettings, so initViews restores it the next
        // time the activity opens.
        soundButton.setOnClickListener(view -> {
            this.soundOn = ((soundOn + 1) % 2);
            if (soundOn == 1) {
                soundButton.setBackgroundResource(R.drawable.n_sound_on);
                AppSettings.setUseSound(true);
            } else {
                soundButton.setBackgroundResource(R.drawable.n_sound_off);
                AppSettings.setUseSound(false);
            }
        });

        // All 14 keys share one handler that finds the key's index by matching the view id against
        // keyIds.
        for (int i = 0; i < 14; i++) {
            keyCells[i].setOnClickListener(view -> {
                inputText.setVisibility(View.VISIBLE);
                // Caps the stack depth, so stackTop + 1 stays within the 14-slot keyStack.
                if (stackTop > 9) return;

                busy = false;
                int keyIndex = 0;

                for (int j = 0; j < keyIds.length; j++) {
                    if (view.getId() == keyIds[j]) {
                        updateKeyStack(j, 1);
                        keyIndex = j;
                    }
                }

                // The syllable goes into the next empty cell, whose index is the current typed
                // length, and is appended to typedAnswer.
                answerCells[typedAnswer.length()].setText(shuffledSyllables[keyIndex]);
                typedAnswer += shuffledSyllables[keyIndex];

                // The answer is checked once the typed length reaches answerLength, without
                // pressing OK.
                if (answerLength == typedAnswer.length()) {
                    checkAnswer(typedAnswer);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {

        // Timer callbacks and the media player are released here, so no tick or sound runs after
        // the activity is gone.
        ViewCleaner.clean(getWindow().getDecorView());
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key follows the same ad-then-finish path as onBackPressed. Returning true
            // consumes the key event.
            case KeyEvent.KEYCODE_BACK:
                if (playCount > 5) {
                    if (interstitialAd != null) {
                        interstitialAd.show(this);
                    }
                }
                finishWithResult();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
