/*
 * Runs a timed Hangul word-chain puzzle. A background PuzzleThread builds a chain of up to three
 * unused dictionary words, each starting with the previous word's last character after
 * applyInitialSoundRule. roundHandler or nextRoundTimer then calls advanceRound on the main
 * thread, which turns that chain into list rows and a 24-cell letter grid. Grid taps build
 * inputMsg and checkWord marks matching rows, while wrong entries and answer timeouts add misses;
 * solving every row starts the bonus count-up, which leads to the next round. A third miss offers
 * a rewarded ad that clears the misses, or calls endGame, which saves progress and opens the
 * ranking screen through relayLauncher. usedWordFlags, mirrored in a bookmark file, keeps words
 * from repeating, and per-dictionary level, score, round and misses are packed into AppSettings
 * strings.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.ZalrotroApplication;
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
import java.util.Random;

/**
 * Fields are shared by the main thread and the PuzzleThread worker: drawingWords writes
 * chainCount, randomIdx, chainLetterCount and usedWordFlags, which advanceRound and the result
 * callback read on the main thread.
 */
public class RelayZigzag_Activity extends AppCompatActivity {

	// Initial consonants in Hangul syllable order
	private static final char[] consonants = new char[]{'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ',
            'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'};

	/**
	 * Read by playSound and passed to WordDataHelper.playSound; mChecksound holds the same setting
	 * as a boolean, and the sound button flips both.
	 */
	private	int soundOn;	// sound on (1) / off (0)
	/**
	 * Set when a rewarded ad pays out and not cleared anywhere in this class, so checkRewardOrEnd
	 * offers the ad at most once per activity, and a later dismissal does not end the game.
	 */
	private	boolean			rewardGranted = false;
	boolean			rewardRequesting;
    /**
     * Null until a load succeeds and again once the ad is shown or fails to show; the result
     * callback shows it only when it is non-null.
     */
    private InterstitialAd	interstitialAd;
    /**
     * Loaded only after MobileAds initializes, which needs a nonzero ad setting; cleared when the
     * ad is dismissed, fails to show or the offer is cancelled, and checkRewardOrEnd offers the
     * dialog only while it is set.
     */
    private RewardedAd 		rewardAd;

    private AdView bannerAdView;
    private FrameLayout			adContainer;
    /**
     * Built near the end of onCreate: a 300 ms delay, then showHint.
     */
    private CountDownTimer	hintTimer;
    /**
     * Answer time limit of totaltime ms with one tick per second; each tick moves the time bar,
     * and each expiry counts as a miss.
     */
    private CountDownTimer	answerTimer;
    /**
     * Rebuilt by makeOkImageTimer on every wrong entry to flash the wrong-answer image for one
     * second.
     */
    private CountDownTimer	okImageTimer;
    /**
     * Rebuilt by makeScoreTimer for each bonus count-up, so each round gets a timer sized to its
     * bonus.
     */
    private CountDownTimer	createScoreTimer;
    /**
     * 500 ms pause before advanceRound; started after the bonus count-up when the worker has
     * stopped, and after a restart from the ranking screen.
     */
    private CountDownTimer	nextRoundTimer;
    /**
     * Counts down before the rewarded ad plays; set to null when either close control cancels it.
     */
    private CountDownTimer	adCountdownTimer;
    private Button				adCancelButton;
    /**
     * Seconds left, rounded up, as shown in the countdown text.
     */
    private long			countdownSeconds;
    /**
     * Countdown length in seconds; startAdCountdown multiplies it by 1000, giving 5000 ms.
     */
    private long			rewardSeconds = 5L;

    private ListView			relayListView;
    private TextView 			remainingCountText;
    /**
     * Letter grid with 8 columns set in onCreate, so its 24 cells form 3 rows.
     */
    private GridView			alphagGrid;
    private LetterGridAdapter	alphaAdapter;
    private WordListAdapter		wordAdapter;
    /**
     * Backing list of wordAdapter; initListView replaces it each round and startNewRound fills it.
     */
    private ArrayList<WordItem>					wordListItems;
    /**
     * One launcher serves both the exit screen and the ranking screen; the callback tells them
     * apart by the code stored with AppSettings.setActivityResult before each launch.
     */
    private ActivityResultLauncher<Intent> 		relayLauncher;
    private LinearLayout 	dicBottomLayout;
    private TextView 			inputText;
    private TextView 			finishTime;
    /**
     * Null after onDestroy or after a back press during word generation; roundHandler and the
     * letter cells do nothing while it is null.
     */
    private PuzzleThread	checkThread;
    SoundPool				soundPool;
    private RelativeLayout	reward_Ad_Layout;
    private ImageButton		hintButton,backButton;
    private ImageButton		enterButton;
    private ImageButton		clearButton;
    private ImageButton		passButton;
    private ImageButton		soundButton;
    private ImageButton		playButton;
    /**
     * Maximum 180, advanced one step per answerTimer tick, so a full bar means the 180-second
     * limit is used up.
     */
    private ProgressBar		limitedTimeBar;
    /**
     * Spinner shown while the first chain is built, during the bonus count-up and while waiting
     * for the worker; advanceRound hides it.
     */
    private ProgressBar		mProgress;
    private RelativeLayout	titleLayout;
    private TextView		bestScoreText;
    private TextView		myScoreText;
    private TextView		hintNumber;
    /**
     * okimg flashes the wrong-answer image; outkeyboard shows the heart image chosen from lifeImg
     * by missCount.
     */
    private ImageView		okimg,outkeyboard;
    /**
     * Animal image picked from gradeImg each round and shaken on each correct answer.
     */
    private ImageView		comimg;
    private ImageView		backg;

    /**
     * Application context from AppContext, used to load animations in playAnimation and in the
     * list rows.
     */
    private Context context;

	/**
	 * Indexed by missCount, so it covers 0 to 3 misses.
	 */
	private int[] lifeImg = new int[] {
		    R.drawable.n_img_common_life_01,
		    R.drawable.n_img_common_life_02,
		    R.drawable.n_img_common_life_03,
		    R.drawable.n_img_common_life_04,
	};

	/**
	 * Eleven images; nextAnimal cycles through the first ten only.
	 */
	private int[] gradeImg = new int[] {
		    R.drawable.grade_image1,
		    R.drawable.grade_image2,
		    R.drawable.grade_image3,
		    R.drawable.grade_image4,
		    R.drawable.grade_image5,
		    R.drawable.grade_image6,
		    R.drawable.grade_image7,
		    R.drawable.grade_image8,
		    R.drawable.grade_image9,
		    R.drawable.grade_image10,
		    R.drawable.grade_image11,
	};

	/**
	 * Maps a dictionary position to a word index; index + 1 is the record number given to
	 * WordDataHelper, and the index also selects a byte of usedWordFlags. initViews fills it with
	 * positions as they are for dictionaries 0 to 2, or a loaded table for dictionary 3.
	 */
	private int[] 	dicIdx = new int[25000];
	/**
	 * Compared with 3/5 of dicSize to decide when half the used flags are cleared.
	 */
	private int[] dicUsedCount = new int[4];  // used word count per dictionary
	/**
	 * Per-dictionary slots, indexed by dicType 0 to 3, holding the title level that
	 * saveLoadProgress stores.
	 */
	private int[] dicLevel = new int[4];
	/**
	 * Per-dictionary saved score.
	 */
	private int[] myScoreRecord = new int[4];
	/**
	 * Per-dictionary saved round within the title level.
	 */
	private int[] nowLevel = new int[4];
	/**
	 * Per-dictionary saved miss count.
	 */
	private int[] dicLife = new int[4];
	/**
	 * Word count per dictionary, replaced in initViews by the dic_size resource array.
	 */
	private int[] dicSize = new int[4];

    /**
     * Round within the current title level; startNewRound increments it first, so it is restored
     * as the saved value minus one.
     */
    private int					subLevel = 0;
    private int					titleLevel = 0;
    /**
     * Set to 1 by endGame; onKeyDown then ignores keys and an answer timeout no longer triggers
     * the reward offer or the end.
     */
    private int 				endFlag = 0;
    private int					level = 0;
    /**
     * Id of the row getView animates; -1 means none.
     */
    private int					nextScrollMode = -1;
    /**
     * Wrong entries plus answer timeouts; a value above 2 triggers checkRewardOrEnd, and the heart
     * image follows values 0 to 3.
     */
    private int 				missCount = 0;
    /**
     * 0 to 2; multiplies the bonus as gameGrade + 1 and switches question rows to initials in
     * getQuestionText. Only updateLevelTitle raises it.
     */
    private int					gameGrade = 0;
    /**
     * 0 until the first entry is checked; the back key then finishes at once, otherwise it opens
     * the exit screen.
     */
    private int					exitFlag = 0;
    /**
     * Row tapped by the player, highlighted by getView; -1 means none.
     */
    private int					current_position = -1;
    /**
     * Bonus count-up duration in ms, capped at 1000.
     */
    private int					CountTotalTime = 0;
    /**
     * Points counted so far in the bonus animation.
     */
    private int					circleScore = 0;
    /**
     * Saved balloon style that selects the row layout in getRowLayoutId.
     */
    private int					balloonType = 0;
    /**
     * Row where showHint starts looking for an unsolved word.
     */
    private int					wordListIdx = 0;
    /**
     * Set while a hint is pending; it blocks another hint and row taps until checkWord clears it.
     */
    private boolean  perClicked = false;
    /**
     * Hints left, stored through RelayPointStore.
     */
    private int					hintNumberValue = 0;
    /**
     * Second copy of the hint count kept through WordDataHelper.accessImageCode, stored with an
     * offset of 10000.
     */
    private int					hintNumberRow = 0;
    private int					startBackgroundIdx = 0;
    private int 				bestscore = 0;
    private int					currentScore = 0;
    private int					bonusScore = 0;
    /**
     * Points added per bonus tick.
     */
    private int					countFlag = 1;
    /**
     * Sum of the lengths of the words added after the first in the current chain.
     */
    private int					chainLetterCount = 0;
	private boolean ttsAvailable = false;
    /**
     * Answer time limit in ms; initGameState sets 180000 before answerTimer is built.
     */
    private int					totaltime = 120000;
    /**
     * Seconds counted on the current answer timer, from 0 up to writeLimit.
     */
    private int					elapsed = 0;
    private int					writeLimit = 0;

	/**
	 * Paired by index with danKr: applyInitialSoundRule replaces a string found in the first 46
	 * entries here with the danKr entry at the same index.
	 */
	private String[] dan = new String[] {"\ub140", "\ub141", "\ub144", "\ub150", "\ub155", "\ub1e8", "\ub274", "\ub77c", "\ub77d",
            "\ub780", "\ub784", "\ub78c", "\ub78d", "\ub791", "\ub798", "\ub7ad", "\ub7b5", "\ub7c9", "\ub824",
            "\ub825", "\ub828", "\ub82c", "\ub834", "\ub835", "\ub839", "\ub840", "\ub85c", "\ub85d", "\ub860",
            "\ub871", "\ub8b0", "\ub8cc", "\ub8e1", "\ub8e8", "\ub958", "\ub959", "\ub95c", "\ub960", "\ub96d",
            "\ub975", "\ub984", "\ub989", "\ub9ac", "\ub9b0", "\ub9bc", "\ub9bd", "L"};

	private String[] danKr = new String[] {"\uc5ec", "\uc5ed", "\uc5f0", "\uc5fc", "\uc601", "\uc694", "\uc720", "\ub098", "\ub099",
            "\ub09c", "\ub0a0", "\ub0a8", "\ub0a9", "\ub0ad", "\ub0b4", "\ub0c9", "\uc57d", "\uc591", "\uc5ec",
            "\uc5ed", "\uc5f0", "\uc5f4", "\uc5fc", "\uc5fd", "\uc601", "\uc608", "\ub178", "\ub179", "\ub17c",
            "\ub18d", "\ub1cc", "\uc694", "\uc6a9", "\ub204", "\uc720", "\uc721", "\uc724", "\uc728", "\uc735",
            "\ub291", "\ub2a0", "\ub2a5", "\uc774", "\uc778", "\uc784", "\uc785", "L"};

	/**
	 * One byte per word index, nonzero meaning used; the whole array is read from and written to
	 * the bookmark file.
	 */
	private byte usedWordFlags[] = new byte[50001]; // used word flags (bookmark file)
	/**
	 * The per-round arrays below hold 10 slots while a round uses at most 3: answers, their
	 * initials form, hint text, meanings, solved flags and the chain indexes.
	 */
	private	String hiddenword[] = new String[10];
	private	String insertword[] = new String[10];
	private	String hintmsg[] = new String[10];
	private	String checkword[] = new String[10];
	private int[]	hintflag = new int[10];
	/**
	 * Chain just built by the worker; randomIdx2 is the copy that the current round uses.
	 */
	private	int[] randomIdx = new int[10];
	private	int[]   randomIdx2 = new int[10];

    private int		solvedCount = 0;
	/**
	 * Number of grid cells in use; initWritten ends with it equal to the grid size.
	 */
	private	int	keyboardExist = 0;
	/**
	 * Letters typed so far; its length indexes contentIdxGrid.
	 */
	private String inputMsg = "";
	private int toggle = 1;
	/**
	 * When true, the next accessBookmarkFile(0) clears this dictionary's flags instead of reading
	 * the file; initViews sets it for a fresh start.
	 */
	public boolean	reloadWords = false;
	private boolean mChecksound = false;
	/**
	 * True while drawingWords runs; a back press then stops the worker.
	 */
	private boolean generatingWords = false;
	/**
	 * Set when the bonus count-up ends; drawingWords posts the next round itself only when this is
	 * set or on the first round.
	 */
	private boolean scoreFinished = false;
	/**
	 * Set once the title level passes 30; it stops the reward offer and repeats of the final-stage
	 * toast.
	 */
	private boolean lastStage = false;
	/**
	 * 0 until the first advanceRound, which lets drawingWords post the first round directly.
	 */
	private int roundCount = 0;
	private int dicType = 0;
	/**
	 * Length of the last chain built, 1 to 3; copyWords turns it into roundWordCount.
	 */
	private int chainCount = 0;
	private int roundWordCount = 0;
	/**
	 * keyboardCharacter holds the filler letters from resources; keyboardIdx holds each cell's
	 * letter after sorting.
	 */
	private	String[] keyboardCharacter = new String[24];
	private	String[] keyboardIdx = new String[24];
	/**
	 * Indexed by input length, from 1, so the n-th typed letter's cell is at position n.
	 */
	private int[] contentIdxGrid = new int[24];   // grid position of each typed letter
	/**
	 * 1 makes a cell visible; initWritten sets every cell to 1.
	 */
	private int[] keyboardFlag = new int[24];
	/**
	 * Background state per cell: 1 unused, 2 already typed; it indexes cellbackg.
	 */
	private int[] keyboardImgIdx = new int[24];
	/**
	 * keyboardImgIdx 1 selects blue, 2 selects white.
	 */
	private int[]	cellbackg = new int[] {
			R.drawable.cell_blue,
			R.drawable.cell_blue,
			R.drawable.cell_white,
			R.drawable.cell_white,
	};
	/**
	 * Index of the current animal image in gradeImg.
	 */
	private int animalIdx = 0;
	/**
	 * contentwordKR is shown as the row sentence once solved; contentword is the answer text
	 * showHint displays.
	 */
	private String[] contentwordKR = new String[3];
	private String[] contentword = new String[3];

	/**
	 * Runs on the main thread; message 0 from drawingWords starts a round, unless the worker has
	 * been released.
	 */
	private Handler roundHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0 && checkThread != null) {
				advanceRound();
			}
		}
	};

	/**
	 * Flips the sound setting and the button image; the change stays in these fields only.
	 */
	View.OnClickListener soundToggle = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int stId;
			if (!mChecksound) {
				mChecksound = true;
				soundOn = 1;
				stId = R.drawable.n_sound_on1;
			} else {
				mChecksound = false;
				soundOn = 0;
				stId = R.drawable.n_sound_off1;
			}
			soundButton.setBackgroundResource(stId);
		}
	};

	/**
	 * Ignored while a hint is pending; otherwise selects the row, speaks it and redraws so getView
	 * highlights and animates it.
	 */
	private AdapterView.OnItemClickListener wordListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> items, View touchview, int position, long id) {
			if (perClicked) return;
			WordItem item = wordListItems.get(position);
			String initials = item.getInitials();
			String question = item.getQuestion();
			current_position = position;
			wordListIdx = position;
			nextScrollMode = position;
			speakWord(initials, question);
			wordAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Every 10th round raises the level title. Example: subLevel 9 becomes 10, resets to 0, and
	 * titleLevel goes up by one.
	 */
	private void startNewRound() {
		// Restarts the answer clock from zero for the new round; it is null only after onDestroy.
		if (answerTimer != null) {
			answerTimer.cancel();
			elapsed = 0;
			answerTimer.start();
		}
		solvedCount = 0;
		if (++subLevel > 9) {
			subLevel = 0;
			updateLevelTitle(++titleLevel);
		}

		if (subLevel > 10) {
			comimg.setBackgroundResource(gradeImg[10]);
		} else {
			// nextAnimal returns 0 to 9, so the last grade image is not used here.
			int subValue = nextAnimal();
			comimg.setBackgroundResource(gradeImg[subValue]);
		}
		remainingCountText.setText(String.valueOf(roundWordCount));

		// v is the 1-based record number. The level chooses which entry fields fill the sentence
		// and meaning: level 0 gives fields 1 and 3, level 1 fields 2 and 3, level 2 fields 3 and
		// 2.
		for (int i = 0; i < roundWordCount; i++) {
			int index = randomIdx2[i];
			int v = index + 1;
			String wordText = WordDataHelper.readRelayWord(v);
			hiddenword[i] = wordText;
			hintflag[i] = 0;
			hintmsg[i] = getHintWord(index);
			contentword[i] = wordText;
			switch (level) {
			case 0:
				contentwordKR[i] = WordDataHelper.readWordEntry(v, 1);
				checkword[i] = WordDataHelper.readWordEntry(v, 3);
				break;
			case 1:
				contentwordKR[i] = WordDataHelper.readWordEntry(v, 2);
				checkword[i] = WordDataHelper.readWordEntry(v, 3);
				break;
			default:
				contentwordKR[i] = WordDataHelper.readWordEntry(v, 3);
				checkword[i] = WordDataHelper.readWordEntry(v, 2);
				break;
			}
		}
		// Must follow the loop above, since the initials and the letter grid are built from
		// hiddenword.
		initWritten();

		// Row type alternates 0, 1, 0 by i % 2, so getView uses alternate halves of the row
		// layout.
		for (int i = 0; i < roundWordCount; i++) {
			String question = getQuestionText(i);
			String meaning = "  " + checkword[i] + "  ";
			wordListItems.add(new WordItem(i % 2,
									i,
									"  " + insertword[i] + "  ",
									" " + question + " ",
									"  " + hiddenword[i] + "  ",
									getLevelImageId(),
									meaning,
									contentwordKR[i]));
		}
		// Adds this round's words to the count that saveWordProgress and findUnusedIndex compare
		// against 3/5 of dicSize.
		dicUsedCount[dicType] += roundWordCount;
		wordAdapter.notifyDataSetChanged();
		LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this,
                R.anim.list_anim_conrol);
		relayListView.setLayoutAnimation(controller);
	}

	/**
	 * Scans rows circularly from wordListIdx for the first unsolved one. Example: 3 words and
	 * wordListIdx 2 check rows 2, 0, 1, and stop with none found when i reaches 5.
	 */
	private void showHint() {
		int i = wordListIdx;
		String gualho;
		boolean hintExist;
		while (true) {
			if (i >= wordListIdx + roundWordCount) {
				hintExist = false;
				gualho = "0";
				break;
			}
			int k = i % roundWordCount;
			if (hintflag[k] == 0) {
				gualho = contentword[k];
				hintExist = true;
				break;
			}
			i++;
		}
		if (hintExist) {
			clearInput(2);
			// Spends one hint and saves both copies right away; the second copy keeps the 10000
			// offset that initGameState removes.
			RelayPointStore.setRelayPoint(--hintNumberValue);
			WordDataHelper.accessImageCode(1, 1, String.valueOf(--hintNumberRow + 10000).trim());
		} else {
			if (answerTimer != null) {
				answerTimer.start();
			}
			// No row is left unsolved, so no hint is spent and the answer clock that the hint
			// button stopped is restarted.
			gualho = "Cannot find word !";
		}
		WordDataHelper.playSound(2, soundOn, 1f);
		// The answer appears only as the input's hint text; the player still has to type it.
		inputText.setHint(gualho);
		playAnimation(3);
		hintNumber.setText(String.valueOf(hintNumberValue));
	}

	/**
	 * Called only from onCreate; once the ad is shown or fails, the reference is dropped and none
	 * is loaded again.
	 */
	private void loadInterstitial() {
      AdRequest adRequest = new AdRequest.Builder().build();
      InterstitialAd.load(
            this,
            getResources().getString(R.string.admob_page_id),
            adRequest,
            new InterstitialAdLoadCallback() {
					@Override
               public void onAdLoaded(InterstitialAd ad) {
						interstitialAd = ad;
                  ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                     @Override
                     public void onAdFailedToShowFullScreenContent(AdError adError) {
                        interstitialAd = null;
                     }

                     @Override
                     public void onAdDismissedFullScreenContent() {
                        interstitialAd = null;
                     }

                     @Override
                     public void onAdShowedFullScreenContent() {}
                  });
					}

					@Override
               public void onAdFailedToLoad(LoadAdError loadAdError) {
						interstitialAd = null;
					}
				});
	}

	/**
	 * The rewarded ad load waits until the SDK finishes initializing.
	 */
	private void initMobileAds() {
		MobileAds.initialize(this, initializationStatus -> loadRewardAd());
	}

	/**
	 * Width in dp for an adaptive banner: container width in pixels divided by density, or the
	 * screen width while the container has not been laid out. Example: 1080 px at density 2.75
	 * gives 392 dp.
	 */
	private AdSize getAdSize() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = outMetrics.density;

		float adWidthPixels = adContainer.getWidth();

      if (adWidthPixels == 0) {
         adWidthPixels = outMetrics.widthPixels;
      }
		int adWidth = (int) (adWidthPixels / density);
      return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	/**
	 * Hint points have a floor of 2. totaltime 180000 ms matches 180 one-second bar steps, and it
	 * must be set before answerTimer is built in onCreate.
	 */
	private void initGameState() {
		if ((hintNumberValue = RelayPointStore.getRelayPoint()) < 2) {
			hintNumberValue = 2;
		}
		// The stored value carries a 10000 offset; parseInt throws NumberFormatException if it is
		// not a number.
		hintNumberRow = Integer.parseInt(WordDataHelper.accessImageCode(0, 1, "")) - 10000;
		hintNumber.setText(String.valueOf(hintNumberValue));
		balloonType = AppSettings.getRelayBalloon();
		gameGrade = AppSettings.getRelayGameLevel();
		// Keeps the word level in 0 to 2 for the field choice in startNewRound.
		level = AppSettings.getWordLevel() % 3;
		// Flags must be loaded before the used count is recomputed from them.
		accessBookmarkFile(0);
		dicUsedCount[dicType] = countUsedFlags();
		// Clears about half the flags if more than 3/5 of the dictionary is already used.
		saveWordProgress();
		limitedTimeBar = findViewById(R.id.g_pb_keyboard_limited_time);
		mProgress = findViewById(R.id.progcircle);
		mProgress.setVisibility(View.VISIBLE);
		totaltime = 180000;
		writeLimit = 180;
		limitedTimeBar.setMax(180);
		updateHeartImage();
	}

	/**
	 * Resolved by name at run time; getIdentifier returns 0 when no drawable has that name.
	 */
	private	int getLevelImageId() {
		// subLevel % 10 keeps a single digit, from 00 to 09.
		String levelImageName = "n_img_relay_level0" + subLevel % 10;
		return  getResources().getIdentifier(levelImageName, "drawable",
    			getApplicationContext().getPackageName());
	}

	/**
	 * balloonType 1 selects type 2, 2 selects type 3, any other value type 1.
	 */
	private	int getRowLayoutId() {
		int layoutId;

		switch (balloonType) {
			case 1:
				layoutId = R.layout.relay_row_type_2;
				break;
			case 2:
				layoutId = R.layout.relay_row_type_3;
				break;
			default:
				layoutId = R.layout.relay_row_type_1;
				break;
		}
		return layoutId;
	}

	/**
	 * Counts the current dictionary's dicSize positions of dicIdx. An exception returns the count
	 * reached so far.
	 */
	private int countUsedFlags() {
		int used = 0;
		try {
			for (int i = 0; i < dicSize[dicType]; i++) {
				if (usedWordFlags[dicIdx[i]] != 0) {
					used++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return used;
	}

	// Picks the next animal image, never the last one
	private int nextAnimal() {
		// Example: with 11 images the modulus is 10, so index 9 wraps to 0.
		animalIdx = (animalIdx + 1) % (gradeImg.length - 1);
		return animalIdx;
	}

	/**
	 * Drops the previous round's list, adapter and items and builds empty ones, so startNewRound
	 * starts from an empty list.
	 */
	private void initListView() {

		if (relayListView != null) {
			relayListView.clearChoices();
			relayListView = null;
		}

		if (wordAdapter != null) {
			wordAdapter.clear();
			wordAdapter = null;
		}

		if (wordListItems != null) {
			wordListItems.clear();
			wordListItems = null;
		}

		nextScrollMode = -1;
		relayListView = findViewById(R.id.g_lv_relay);
		wordListItems = new ArrayList<WordItem>();
		wordAdapter = new WordListAdapter(
											getApplicationContext(),
											getRowLayoutId(),
											wordListItems);
		relayListView.setAdapter(wordAdapter);
		relayListView.setOnItemClickListener(wordListItemClickListener);
	}

	/**
	 * Does nothing while an ad is already held, so at most one rewarded ad is loaded at a time.
	 */
	private void loadRewardAd() {
		if (rewardAd == null) {
         AdRequest adRequest = new AdRequest.Builder().build();
         RewardedAd.load(
               this,
               getResources().getString(R.string.admob_reward_id1),
               adRequest,
               new RewardedAdLoadCallback() {
					@Override
					public void onAdLoaded(RewardedAd ra) {
						rewardAd = ra;
						rewardRequesting = false;
					}

               @Override
               public void onAdFailedToLoad(LoadAdError adError) {
						rewardAd = null;
						rewardRequesting = false;
					}
				});
		}
	}

	// Runs on the puzzle thread: builds the next chain of words
	private void drawingWords() {
		Random random = new Random();
		generatingWords = true;
		chainCount = 0;
		// The random start is wrapped by dicSize before use, so it stays in range for any
		// dictionary size.
		int start = random.nextInt(dicType == 3 ? 300 : 622);
		chainLetterCount = 0;
		int tries = 0;
		// Retries from the next position until a chain of three is built or dicSize attempts are
		// made; each attempt marks its words used, and randomIdx keeps the last one.
		while (chainCount < 3) {
			if (tries >= dicSize[dicType]) {
				break;
			}
			start++;
			start %= dicSize[dicType];
			randomIdx = buildWordChain(start);
			tries++;
		}
		generatingWords = false;
		// Decides who starts the next round: on the first chain, or once the bonus count-up has
		// ended, it posts to roundHandler; otherwise it stops and resets the worker, and the
		// count-up's onFinish starts nextRoundTimer on seeing it no longer running.
		if (!scoreFinished && roundCount != 0) {
			if (checkThread != null) {
				checkThread.stopThread();
				checkThread.resetState();
			}
		} else if (checkThread != null) {
			roundHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Shows the reward offer and starts the countdown that plays the ad; either close control
	 * cancels the countdown, drops the ad and ends the game.
	 */
	private void showRewardAdDialog() {
		ImageView exitButton = findViewById(R.id.ad_exit_btn);
		ImageView heartImage = findViewById(R.id.ad_heart);
		reward_Ad_Layout.setVisibility(View.VISIBLE);
		adCancelButton.setVisibility(View.VISIBLE);
		heartImage.startAnimation(AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.point_ani));
		exitButton.setOnClickListener(v -> {
			if (adCountdownTimer != null) {
				adCountdownTimer.cancel();
				adCountdownTimer = null;
			}
			if (rewardAd != null) {
				rewardAd = null;
			}
			reward_Ad_Layout.setVisibility(View.GONE);
			adCancelButton.setVisibility(View.GONE);
			endGame();
		});
		adCancelButton.setOnClickListener(v -> {
			if (adCountdownTimer != null) {
				adCountdownTimer.cancel();
				adCountdownTimer = null;
			}
			if (rewardAd != null) {
				rewardAd = null;
			}
			reward_Ad_Layout.setVisibility(View.GONE);
			adCancelButton.setVisibility(View.GONE);
			endGame();
		});
		startAdCountdown();
	}

	/**
	 * Called once a second by answerTimer; elapsed stops at writeLimit. At writeLimit - 30, 150 of
	 * 180, the hint button pulses once.
	 */
	void advanceTimeBar() {
		int el = elapsed;
		if (el < writeLimit) {
			el++;
			elapsed = el;
			limitedTimeBar.setProgress(el);
			if (elapsed == writeLimit - 30) {
				playAnimation(0);
			}
		}
	}

	/**
	 * Counts the bonus up in 10 ms ticks, adding countFlag each tick, then adds the whole
	 * bonusScore at the end. Duration is bonusScore * 10 ms, capped at 1000: a bonus of 37 runs
	 * 370 ms, while a bonus of 250 runs 1000 ms, so the shown count can stop short before the
	 * final total replaces it.
	 */
	void makeScoreTimer() {
		circleScore = 0;
		mProgress.setVisibility(View.VISIBLE);
		finishTime.setVisibility(View.VISIBLE);
		CountTotalTime = bonusScore > 100 ? 1000 : bonusScore * 10;
		createScoreTimer = new CountDownTimer(CountTotalTime, 10L) {

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
				finishTime.setVisibility(View.GONE);
				// The total comes from bonusScore, not from the ticks counted, so timer jitter
				// does not change the score.
				currentScore = currentScore + bonusScore;
				myScoreText.setText(String.valueOf(currentScore).trim());
				scoreFinished = true;
				try {
					// While the worker is still building the next chain, the spinner stays and
					// drawingWords posts the round; otherwise the 500 ms pause leads to
					// advanceRound.
					if ("running".equals(checkThread.getStatus())) {
						mProgress.setVisibility(View.VISIBLE);
					} else if (nextRoundTimer != null) {
						nextRoundTimer.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
				circleScore += countFlag;
				finishTime.setText(String.valueOf(circleScore).trim());
				myScoreText.setText(String.valueOf(currentScore + circleScore).trim());
			}
		};
	}

	/**
	 * Ticks at 0 and 500 ms show and animate the image, and the finish at 1000 ms hides it.
	 */
	private void makeOkImageTimer() {
		okImageTimer = new CountDownTimer(1000L, 500L) {
			@Override
			public void onFinish() {
				okimg.setVisibility(View.GONE);
			}

			@Override
			public void onTick(long millisUntilFinished) {
				okimg.setVisibility(View.VISIBLE);
				playAnimation(2);
			}
		};
	}

	/**
	 * Stores result code 2 so that, on OK, the launcher callback saves progress, releases this
	 * round's words and finishes.
	 */
	private void goToExitScreen() {
		try {
			Intent intent = new Intent();
			intent.setClass(AppContext.getContext(), Exit_Activity.class);
			AppSettings.setActivityResult(2);
			relayLauncher.launch(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Earning the reward clears the misses and lets play continue; dismissing without it ends the
	 * game. The ad object is dropped after one use.
	 */
	private void showRewardAd() {
		RewardedAd ad = rewardAd;
		if (ad == null) {
			return;
		}
		ad.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				rewardAd = null;
				loadRewardAd();
			}

			@Override
			public void onAdDismissedFullScreenContent() {
				rewardAd = null;
				if (!rewardGranted) {
					reward_Ad_Layout.setVisibility(View.GONE);
					adCancelButton.setVisibility(View.GONE);
					endGame();
				}
			}

			@Override
			public void onAdShowedFullScreenContent() {}
		});
		rewardAd.show(this, rewardItem -> {
			reward_Ad_Layout.setVisibility(View.GONE);
			adCancelButton.setVisibility(View.GONE);
			WordDataHelper.makeToast(getString(R.string.getheart), Toast.LENGTH_LONG).show();
			// Clearing endFlag and the misses lets timeouts and entries count again.
			missCount = 0;
			updateHeartImage();
			current_position = -1;
			endFlag = 0;
			rewardGranted = true;
		});
	}

	/**
	 * Runs on the main thread from roundHandler or nextRoundTimer. The chain is copied before the
	 * list is rebuilt, then the worker restarts so the following chain is built while this round
	 * is played.
	 */
	void advanceRound() {
		roundCount++;
		scoreFinished = false;
		copyWords();
		initListView();
		startNewRound();
		mProgress.setVisibility(View.INVISIBLE);
		if (checkThread != null) {
			checkThread.stopThread();
			checkThread.resetState();
			checkThread.startThread();
		}
	}

    /**
     * Precomposed Hangul syllables start at U+AC00 and each initial consonant spans 21*28 = 588
     * code points. Example: U+AC00 + 588 gives index 1, 'ㄲ'. c must be a precomposed syllable, or
     * the index falls outside consonants.
     */
    public static char getJamaStr(char c)
    {
           int index = (c - 0xAC00) / (21 * 28);
           return consonants[index];
    }

	/**
	 * Spaces are removed, and input shorter than 2 characters returns without a miss. Each
	 * unsolved row whose answer equals the input is marked solved.
	 */
	private void checkWord(String key) {
		// Clears the hint lock, so a hint can be requested again after any entry.
		perClicked = false;
		nextScrollMode = -1;
		// From the first check on, the back key opens the exit screen instead of finishing at
		// once.
		exitFlag = 1;

		inputText.setHint("");

		key = key.replaceAll(" ", "");

		if (key.length() < 2) {
			return;
		}

		boolean found = false;
		for (int i = 0; i < roundWordCount; i++) {
			if (hintflag[i] == 0 && key.equals(hiddenword[i])) {
				nextScrollMode = i;
				hintflag[i] = 1;
				solvedCount++;
				WordDataHelper.playSound(2, soundOn, 1f);
				remainingCountText.setText(String.valueOf(roundWordCount - solvedCount));
				inputMsg = "";
				inputText.setText("");
				found = true;
			}
		}

		if (found) {
			wordAdapter.notifyDataSetChanged();
			Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_shake);
			comimg.startAnimation(anim);
			// The remaining seconds feed the bonus: solving at 45 seconds passes 180 - 45 = 135.
			if (solvedCount >= roundWordCount) {
				initScoreWrite(180 - elapsed);
			}
		} else {
			// Wrong entry: plays the miss sounds, adds a miss and updates the hearts.
			playSound(1);
			okimg.setBackgroundResource(R.drawable.word_false);
			WordDataHelper.playSound(3, soundOn, 1f);
			missCount++;
			updateHeartImage();
			if (solvedCount < roundWordCount) {
				makeOkImageTimer();
				okImageTimer.start();
			}
		}

		// Checked after both paths, so a third miss leads to the reward offer or the end.
		if (missCount > 2) {
			checkRewardOrEnd();
		}
	}

	// Speaks the tapped item, in English when the question starts with a Latin letter
	private void speakWord(String initials, String question) {
		String text = question.trim();
		boolean english;
		if (text.length() >= 1) {
			char first = text.substring(0, 1).charAt(0);
			// Tests for a Latin letter by character range: 'a' to 'z' lies between '`' and '{',
			// and 'A' to 'Z' between '@' and '['.
			english = (first < '{' && first > '`') || (first > '@' && first < '[');
		} else {
			english = false;
		}
		// Speech happens only when a TTS engine was found in onCreate; Latin text is read at rate
		// 1.0, other text gives the initials at 0.9.
		if (ttsAvailable) {
			if (!english) {
				TtsHelper.speak(initials, 0.9f, 1);
			} else {
				TtsHelper.speak(text, 1.0f, 0);
			}
		}
	}

	// Maps a last syllable to its initial-sound-rule form
	private String applyInitialSoundRule(String str) {
		// Only the first 46 entries are searched, so the last entry of each table never matches; a
		// string not found is returned unchanged.
		for (int i = 0; i < 46; i++) {
			if (str.equals(dan[i]))
				return danKr[i];
		}
		return str;
	}

	void initScoreWrite(int remainPoint) {
		// bonus = (seconds left + letters in the first three answers) * (gameGrade + 1). Example:
		// 135 seconds, answers of 2, 3 and 2 letters, grade 1: (135 + 7) * 2 = 284.
		bonusScore = (remainPoint + (hiddenword[0] + hiddenword[1] + hiddenword[2]).length()) * (gameGrade + 1);
		makeScoreTimer();
		createScoreTimer.start();

		// The bonus is not yet added here, so the pre-bonus score is compared. The label shows the
		// new best, bonus included.
		if (currentScore > bestscore) {
			bestScoreText.setTextColor(Color.YELLOW);
			bestScoreText.setText(String.valueOf(currentScore + bonusScore));
		}
	}

	// Returns the next unused dictionary position from start, or -1
	private int findUnusedIndex(int start) {
		int checked = 0;
		byte flag;
		try {
			// If this lookup throws, the position counts as unused and start is returned.
			flag = usedWordFlags[dicIdx[start]];
		} catch (Exception e) {
			e.printStackTrace();
			flag = 0;
		}
		if (flag != 0 && subLevel > 10) {
			return start;
		}
		// Walks forward with wrap-around; after more than dicSize steps every word is used.
		// Example: dicSize 5 with all flags set ends with checked 6, so -1 is returned.
		while (flag != 0 && checked <= dicSize[dicType]) {
			start++;
			start %= dicSize[dicType];
			flag = usedWordFlags[dicIdx[start]];
			checked++;
		}
		// Past 3/5 used, or when nothing is free, about half the flags are cleared; after a -1 the
		// caller retries and finds a word. Example: dicSize 1000 triggers above 600.
		if (dicUsedCount[dicType] > dicSize[dicType] * 3 / 5 || checked > dicSize[dicType]) {
			accessBookmarkFile(2);
		}
		return checked > dicSize[dicType] ? -1 : start;
	}

	/**
	 * Mode 0 loads the flags, or clears this dictionary's flags when reloadWords is set; mode 1
	 * writes all 50001 bytes back; mode 2 clears every second position from a random offset. The
	 * file is opened read-write, so it is created if missing; any I/O error is printed and
	 * ignored.
	 */
	public void accessBookmarkFile(int rw) {
		String scriptPath = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/wordDir/bookmark.idx";
		try {
			RandomAccessFile rf = new RandomAccessFile(scriptPath, "rw");

			if (rw == 0) {
				if (reloadWords) {
					// Resets the flag of each word reachable through dicIdx; clearing reloadWords
					// makes this happen once.
					for (int index : dicIdx) {
						usedWordFlags[index] = 0;
					}
					reloadWords = false;
				} else {
					rf.seek(0);
					// A shorter file leaves the rest of usedWordFlags as it was.
					rf.read(usedWordFlags, 0, 50001);
				}
			} else if (rw == 1) {
				rf.seek(0);
				rf.write(usedWordFlags);
			} else if (rw == 2) {
				// Example: offset 37 clears positions 37, 39, 41 and so on below dicSize;
				// positions before the offset and odd gaps keep their flags.
				for (int n = new Random().nextInt(200); n < dicSize[dicType]; n += 2) {
					usedWordFlags[dicIdx[n]] = 0;
				}
				// The count starts again from 0 here; initGameState recounts it from the flags on
				// the next start.
				dicUsedCount[dicType] = 0;
			}

			rf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the question text: the initials when the hint equals the answer, the hint with the
	 * answer blanked out when it contains it, else the hint. gameGrade 1 replaces odd rows and
	 * grade 2 every row with the initials.
	 */
	private String getQuestionText(int i) {
		String text = hintmsg[i];
		if (hintmsg[i].equals(hiddenword[i])) {
			return insertword[i];
		}
		if (hintmsg[i].contains(hiddenword[i])) {
			return hintmsg[i].replaceAll(hiddenword[i], "(   )");
		}
		if (hintmsg[i].contains("\uc218\ub3c4\ub294 ") || hintmsg[i].contains("(\uaf43\ub9d0)")
				|| hintmsg[i].contains("(\ud0c4\uc0dd\uc11d)") || i == 0 || i == roundWordCount - 1) {
			text = hintmsg[i];
		}
		if (gameGrade == 1) {
			if (i % 2 == 1) {
				text = insertword[i];
			}
		} else if (gameGrade == 2) {
			text = insertword[i];
		}
		return text;
	}

	/**
	 * Uses entry field 4 as the hint, falling back to field 3 when field 4, trimmed, is shorter
	 * than 2 characters.
	 */
	private String getHintWord(int index) {
		int v = index + 1;
		String hint = WordDataHelper.readWordEntry(v, 4);
		return hint.trim().length() < 2 ? WordDataHelper.readWordEntry(v, 3) : hint;
	}

	// Chains up to three words where each starts with the previous word's last syllable
	private int[] buildWordChain(int start) {
		int[] chain = new int[3];
		int first;
		// Retries from the next position until findUnusedIndex returns an unused word.
		while (true) {
			first = findUnusedIndex(start);
			if (first >= 0) {
				break;
			}
			start++;
		}
		chain[0] = dicIdx[first];
		String firstWord = WordDataHelper.readRelayWord(dicIdx[first] + 1);
		int length = firstWord.trim().length();
		// The chain key is the first word's last character after applyInitialSoundRule.
		String lastChar = applyInitialSoundRule(firstWord.substring(length - 1, length));
		int count = 1;
		boolean stop = false;
		int candidate = -1;
		while (count < 3 && !stop) {
			if (dicSize[dicType] <= 0) {
				break;
			}
			// Scans forward from just after the last candidate, or from 0 after a word is added,
			// taking only unused words.
			int next = (candidate + 1) % dicSize[dicType];
			for (candidate = findUnusedIndex(next); candidate < 0; candidate = findUnusedIndex(next)) {
				next++;
			}
			String nextWord = WordDataHelper.readRelayWord(dicIdx[candidate] + 1);
			int compare = lastChar.compareTo(nextWord.substring(0, 1));
			// The scan ends at the first candidate whose first character sorts after the key, or
			// one sorting before it that is found after a wrap or at the last position; a matching
			// first character continues the chain.
			if (compare < 0 || compare > 0 && (candidate < next || candidate == dicSize[dicType] - 1)) {
				stop = true;
			}
			// A word already in the chain is skipped, and scanning continues past it.
			if (compare == 0) {
				boolean duplicate = false;
				for (int k = 0; k < count; k++) {
					if (chain[k] == dicIdx[candidate]) {
						duplicate = true;
						break;
					}
				}
				if (!duplicate) {
					int nextLength = nextWord.trim().length();
					lastChar = applyInitialSoundRule(nextWord.substring(nextLength - 1, nextLength));
					chain[count] = dicIdx[candidate];
					chainLetterCount += nextLength;
					count++;
					// Resetting candidate makes the search for the new key start again from
					// position 0.
					candidate = -1;
				}
			}
		}
		// Marks the chain's words used and returns only the filled slots, 1 to 3 of them.
		int[] result = new int[count];
		for (int k = 0; k < count; k++) {
			usedWordFlags[chain[k]] = 1;
			chainCount = count;
			result[k] = chain[k];
		}
		return result;
	}

	/**
	 * Mode 1 removes the last typed letter and mode 2 all of them, returning each freed cell to
	 * the unused background. Mode 1 needs at least one letter, which the back button checks.
	 * Example: with 3 letters, mode 1 frees the cell at contentIdxGrid[3] and keeps the first 2.
	 */
	private void clearInput(int mode) {
		int gi = inputMsg.length();
		if (mode == 1) {
			keyboardImgIdx[contentIdxGrid[gi]] = 1;
			contentIdxGrid[gi] = -1;
			inputMsg = inputMsg.substring(0, gi - 1);
			alphaAdapter.notifyDataSetChanged();
		} else if (mode == 2) {
			for (int m = 1; m <= gi; m++) {
				int vm = contentIdxGrid[m];
				if (vm > -1) {
					keyboardImgIdx[vm] = 1;
					contentIdxGrid[m] = -1;
				}
			}
			alphaAdapter.notifyDataSetChanged();
			inputMsg = "";
		}

		inputText.setText(inputMsg);
	}

	/**
	 * Loads the chosen clip again on every call; the load-complete listener set in onCreate plays
	 * it once it is ready. Other selections, including 3, use id 0.
	 */
	void playSound(int nSel) {
		if (soundOn == 0) return;

		int soundId;
		switch (nSel) {
			case 0:
				soundId = soundPool.load(this, R.raw.ding, 1);
				break;
			case 1:
				soundId = soundPool.load(this, R.raw.bomb, 1);
				break;
			case 2:
				soundId = soundPool.load(this, R.raw.click, 1);
				break;
			case 4:
				soundId = soundPool.load(this, R.raw.dingdongdang, 1);
				break;
			default:
				soundId = 0;
				break;
		}

		soundPool.play(soundId, 0.5f, 0.5f, 0, 0, 2f);
	}

	/**
	 * Mode 0 reads the four per-dictionary arrays from settings; mode 1 stores the current level,
	 * score, round and misses and saves all four slots; mode 2 zeroes this dictionary's score,
	 * round and misses, keeps its level, and saves.
	 */
	private void saveLoadProgress(int gameStatus) {
		StringBuilder sb;
		if (gameStatus == 0) {
			dicLevel = WordDataHelper.parseCodesByMode(new StringBuilder(AppSettings.getRelayLastGrade()).toString(), 0);
			myScoreRecord = WordDataHelper.parseCodesByMode(new StringBuilder(AppSettings.getRelayLastJumsu()).toString(), 1);
			nowLevel = WordDataHelper.parseCodesByMode(new StringBuilder(AppSettings.getRelayLastLevel()).toString(), 2);
			dicLife = WordDataHelper.parseCodesByMode(new StringBuilder(AppSettings.getRelayLastLife()).toString(), 3);

		} else if (gameStatus == 1) {

			dicLevel[dicType] = titleLevel;
			myScoreRecord[dicType] = currentScore;
			nowLevel[dicType] = subLevel;
			dicLife[dicType] = missCount;

			sb = new StringBuilder();
			for (int ii = 0; ii < 4; ii++) {
				// Levels are written plus 100 and scores plus 100000, giving 3 and 6 digits: level
				// 3 becomes "103" and score 250 "100250". Rounds and misses are written bare.
				sb.append(String.valueOf(dicLevel[ii] + 100).trim());
			}
			AppSettings.setRelayLastGrade(sb.toString());

			sb = new StringBuilder();
			for (int ii = 0; ii < 4; ii++) {
				sb.append(String.valueOf(myScoreRecord[ii] + 100000).trim());
			}
			AppSettings.setRelayLastJumsu(sb.toString());

			sb = new StringBuilder();
			for (int ii = 0; ii < 4; ii++) {
				sb.append(String.valueOf(nowLevel[ii]).trim());
			}
			AppSettings.setRelayLastLevel(sb.toString());

			sb = new StringBuilder();
			for (int ii = 0; ii < 4; ii++) {
				sb.append(String.valueOf(dicLife[ii]).trim());
			}
			AppSettings.setRelayLastLife(sb.toString());

		} else if (gameStatus == 2) {

			myScoreRecord[dicType] = 0;
			nowLevel[dicType] = 0;
			dicLife[dicType] = 0;

			StringBuilder ms = new StringBuilder();
			for (int ik = 0; ik < 4; ik++) {
				ms.append(String.valueOf(dicLevel[ik] + 100).trim());
			}
			AppSettings.setRelayLastGrade(ms.toString());

			ms = new StringBuilder();
			for (int ik = 0; ik < 4; ik++) {
				ms.append(String.valueOf(myScoreRecord[ik] + 100000).trim());
			}
			AppSettings.setRelayLastJumsu(ms.toString());

			ms = new StringBuilder();
			for (int ik = 0; ik < 4; ik++) {
				ms.append(String.valueOf(nowLevel[ik]).trim());
			}
			AppSettings.setRelayLastLevel(ms.toString());

			ms = new StringBuilder();
			for (int ik = 0; ik < 4; ik++) {
				ms.append(String.valueOf(dicLife[ik]).trim());
			}
			AppSettings.setRelayLastLife(ms.toString());
		}
	}

	/**
	 * Shows the title image for newLevel, two digits for levels under 10 (7 gives img_tt_lv07),
	 * and stores the level for this dictionary. From level 10, gameGrade becomes newLevel / 10
	 * capped at 2, never lowered: 14 gives 1, 25 gives 2. Above 30 the stored level is held at 31,
	 * and the final-stage toast shows only once.
	 */
	private void updateLevelTitle(int newLevel) {
		ImageView l_view = findViewById(R.id.iv_title_level_img);
		String levelString = "img_tt_lv0" + newLevel;
		dicLevel[dicType] = newLevel;

		if (newLevel > 9) {
			levelString = "img_tt_lv" + newLevel;
			int grade = newLevel / 10;
			if (grade > 2)
				grade = 2;

			if (gameGrade < grade) {
				gameGrade = grade;
				AppSettings.setRelayGameLevel(grade);
			}
		}

		if (newLevel > 30) {
			if (!lastStage) {
				WordDataHelper.makeToast(getString(R.string.laststage), Toast.LENGTH_LONG).show();
			}
			dicLevel[dicType] = 31;
			lastStage = true;
			levelString = "img_tt_lv99";
		}

		l_view.setBackgroundResource(getResources().getIdentifier(levelString, "drawable",
				getPackageName()));
	}

	/**
	 * Type 0 pulses the hint button, 1 the heart image, 2 the wrong-answer image, and 3 slides the
	 * input text; other values do nothing.
	 */
	public void playAnimation(int type) {
		Animation anim;

		if (type == 0) {
			anim = AnimationUtils.loadAnimation(context, R.anim.size_ani);
			hintButton.startAnimation(anim);
		} else if (type == 1) {
			anim = AnimationUtils.loadAnimation(context, R.anim.size_large_ani);
			outkeyboard.startAnimation(anim);
		} else if (type == 2) {
			anim = AnimationUtils.loadAnimation(context, R.anim.size_ani);
			okimg.startAnimation(anim);
		} else if (type == 3) {
			anim = AnimationUtils.loadAnimation(context, R.anim.translate_left);
			inputText.startAnimation(anim);
		}
	}

	/**
	 * Copies the worker's chain into randomIdx2 and sets the round size, so the next drawingWords
	 * run can overwrite randomIdx without changing the round in play.
	 */
	private void copyWords() {
		int count = chainCount;
		try {
			if (count >= 0) System.arraycopy(randomIdx, 0, randomIdx2, 0, count);
			roundWordCount = count;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds views, loads settings and fills dicIdx. It either restores saved per-dictionary
	 * progress or zeroes this dictionary's slot and sets reloadWords so initGameState clears its
	 * used flags.
	 */
	private void initViews() {
		reward_Ad_Layout = findViewById(R.id.display_reward_ad);
		adCancelButton = findViewById(R.id.ib_adcancel);

		dicSize = getResources().getIntArray(R.array.dic_size);
		keyboardCharacter = getResources().getStringArray(R.array.keyboard_sokdam);
		alphagGrid = findViewById(R.id.g_gv_puzzle);
		playButton = findViewById(R.id.g_ib_keyboard_key_play);
		finishTime = findViewById(R.id.progcircle_point);
		bestscore = AppSettings.getMyweekbestScore();
		bestScoreText = findViewById(R.id.best_score);
		bestScoreText.setText(String.valueOf(bestscore));
		myScoreText = findViewById(R.id.my_score);
		hintButton = findViewById(R.id.g_ib_keyboard_key_hint);
		enterButton = findViewById(R.id.g_ib_keyboard_key_enter);
		clearButton = findViewById(R.id.g_ib_keyboard_key_clear);
		outkeyboard = findViewById(R.id.g_iv_keyboard_out_count);
		remainingCountText = findViewById(R.id.g_ib_input);
		hintNumber = findViewById(R.id.g_ib_hintnumber);
		hintNumber.setText(String.valueOf(hintNumberValue));
		inputText = findViewById(R.id.g_tv_keyboard_input);
		soundButton = findViewById(R.id.g_dic_sound);
		soundButton.setOnClickListener(soundToggle);

		dicType = AppSettings.getRelayDictionary();

		if (dicType == 3)
			dicIdx = WordDataHelper.loadIndexTable(4);
		else {
			// Position kk maps to word kk; dicIdx has 25000 slots, so dicSize must not exceed
			// that.
			for (int kk = 0; kk < dicSize[dicType]; kk++) {
				dicIdx[kk] = kk;
			}
		}

		int stId;
		if (!(mChecksound = AppSettings.isUseSound())) {
			soundOn = 0;
			stId = R.drawable.n_sound_off1;
		} else {
			soundOn = 1;
			stId = R.drawable.n_sound_on1;
		}
		soundButton.setBackgroundResource(stId);

		backg = findViewById(R.id.back_image);
		comimg = findViewById(R.id.back_animal);
		dicBottomLayout = findViewById(R.id.g_dic_bottom);

		// The modulo keeps a saved background index within the drawable table.
		startBackgroundIdx = AppSettings.getLostBackcolor() % ResourceIds.drawableIds.length;
		backg.setBackgroundResource(ResourceIds.drawableIds[startBackgroundIdx]);
		dicBottomLayout.setBackgroundResource(ResourceIds.colorIds[startBackgroundIdx]);
		// Random start from 0 to 9; nextAnimal advances it before the first round.
		animalIdx = (new Random()).nextInt(gradeImg.length - 1);
		titleLayout = findViewById(R.id.g_rl_title);
		backButton = findViewById(R.id.g_ib_keyboard_key_back);
		passButton = findViewById(R.id.g_ib_keyboard_key_pass);

		if (AppSettings.getRelayStart() == 1) {
			saveLoadProgress(0);
		} else {
			dicUsedCount[dicType] = 0;
			dicLevel[dicType] = 0;
			myScoreRecord[dicType] = 0;
			nowLevel[dicType] = 0;
			dicLife[dicType] = 0;
			reloadWords = true;
		}

		updateLevelTitle(titleLevel = dicLevel[dicType]);
		// One below the saved round, because startNewRound increments first and so replays the
		// saved round.
		subLevel = nowLevel[dicType] - 1;
		currentScore = myScoreRecord[dicType];
		myScoreText = findViewById(R.id.my_score);
		myScoreText.setText(String.valueOf(currentScore));
		missCount = dicLife[dicType];
		updateHeartImage();
		okimg = findViewById(R.id.okimg);
	}

	/**
	 * Stores code 1234 and returns RESULT_OK to the caller.
	 */
	private void finishWithResult() {
		AppSettings.setActivityResult(1234);
		setResult(Activity.RESULT_OK);
		finish();
		overridePendingTransition(R.anim.normal_activity, R.anim.rightout_activity);
	}

	/**
	 * Adds a new AdView to the emptied container; getAdSize falls back to the screen width if the
	 * container has no width yet.
	 */
	private void initBannerAd() {
		adContainer = findViewById(R.id.ad_view_container);
		bannerAdView = new AdView(this);
		bannerAdView.setAdUnitId(getResources().getString(R.string.banner_ad));
       	adContainer.removeAllViews();
		adContainer.addView(bannerAdView);
		AdSize adSize = getAdSize();
		bannerAdView.setAdSize(adSize);
      AdRequest adRequest = new AdRequest.Builder().build();
      bannerAdView.loadAd(adRequest);
	}

	/**
	 * Offers the rewarded ad only before the final stage, before any reward was granted, and while
	 * an ad is loaded; otherwise ends the game at once.
	 */
	private void checkRewardOrEnd() {
		if (!lastStage && !rewardGranted && rewardAd != null) {
			showRewardAdDialog();
		} else {
			endGame();
		}
	}

	/**
	 * When more than 3/5 of the dictionary is used, clears about half its flags and saves the four
	 * used counts, each plus 100000 so it takes 6 digits.
	 */
	private void saveWordProgress() {
		if (dicUsedCount[dicType] > dicSize[dicType] * 3 / 5) {
			accessBookmarkFile(2);
			StringBuilder sb = new StringBuilder();
			for (int kk = 0; kk < 4; kk++) {
				sb.append(dicUsedCount[kk] + 100000);
			}
			AppSettings.setRelayUsedData(sb.toString());
		}
	}

	/**
	 * missCount 0 to 3 picks the image; higher values leave it unchanged.
	 */
	private void updateHeartImage() {
		if (missCount > 3) return;
		outkeyboard.setImageBitmap(null);
		outkeyboard.setImageResource(lifeImg[missCount]);
	}

	/**
	 * Example with 5 seconds: 5000 ms in 50 ms ticks; 4300 ms left shows 4300 / 1000 + 1 = 5 and
	 * 950 ms shows 1. At the finish the rewarded ad plays.
	 */
	private void startAdCountdown() {
		TextView timerText = findViewById(R.id.timer);
		adCountdownTimer = new CountDownTimer(1000L * rewardSeconds, 50L) {
			@Override
			public void onFinish() {
				showRewardAd();
			}

			@Override
			public void onTick(long millisUntilFinished) {
				countdownSeconds = millisUntilFinished / 1000L + 1L;
				timerText.setText(String.format(getString(R.string.video_starting_in_text),
						Long.valueOf(countdownSeconds)));
			}
		}.start();
	}

	/**
	 * Builds the letter grid: each answer character fills a cell from the start, fillers from
	 * keyboardCharacter fill the rest at the same positions, then the cells are sorted so answer
	 * letters mix with fillers. Example: answers of 2, 3 and 2 letters fill 7 cells and take 17
	 * fillers from index 7 on.
	 */
	private void initWritten() {
		int maxix = keyboardCharacter.length;
		inputMsg = "";
		inputText.setText("");

		for (int i = 0; i < maxix; i++) {
			keyboardIdx[i] = keyboardCharacter[i];
			contentIdxGrid[i] = -1;
			keyboardFlag[i] = 0;
			keyboardImgIdx[i] = 1;
		}

		keyboardExist = maxix;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < roundWordCount; i++) {
			insertword[i] = "";
			sb.append(hiddenword[i]);
			for (int k = 0; k < hiddenword[i].length(); k++) {
				// Each answer character is turned into its initial consonant for insertword.
				char initial = getJamaStr(hiddenword[i].substring(k, k + 1).trim().charAt(0));
				insertword[i] = insertword[i] + initial;
			}
		}

		keyboardExist = sb.length();
		String[] keyboardValue = new String[maxix];
		try {
			for (int i = 0; i < keyboardExist; i++) {
				keyboardValue[i] = sb.substring(i, i + 1).trim();
			}

			if (maxix - keyboardExist >= 0) {
				System.arraycopy(keyboardIdx, keyboardExist, keyboardValue, keyboardExist, maxix - keyboardExist);
			}

			Arrays.sort(keyboardValue);

			for (int i = 0; i < maxix; i++) {
				keyboardIdx[i] = keyboardValue[i];
				keyboardFlag[i] = 1;
			}

			// Every cell is shown, since all keyboardFlag entries were set to 1 above.
			keyboardExist = maxix;
		} catch (Exception e) {
			e.printStackTrace();
		}

		LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this,
				R.anim.grid_random_start_fade);
		alphagGrid.setLayoutAnimation(controller);
		alphagGrid.setLayoutAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation _animation) {
			}

			@Override
			public void onAnimationRepeat(Animation _animation) {
			}

			@Override
			public void onAnimationStart(Animation _animation) {
			}
		});

		alphagGrid.setAdapter(alphaAdapter);
	}

	/**
	 * Saves used counts, zeroes this dictionary's score, round and misses while keeping its level,
	 * writes the flags, and opens the ranking screen with code 5. A score above both the best and
	 * 300 becomes the new best and adds 5 hints, saved to both hint copies.
	 */
	private void endGame() {
		StringBuilder gc = new StringBuilder();
		for (int kk = 0; kk < 4; kk++) {
			gc.append(dicUsedCount[kk] + 100000);
		}

		saveLoadProgress(2);
		AppSettings.setRelayUsedData(gc.toString());
		accessBookmarkFile(1);

		boolean newHighScore;
		if (currentScore > bestscore && currentScore > 300) {
			bestscore = currentScore;
			AppSettings.setMyweekbestScore(currentScore);
			hintNumberValue += 5;
			hintNumber.setText(String.valueOf(hintNumberValue));
			RelayPointStore.setRelayPoint(hintNumberValue);
			WordDataHelper.accessImageCode(1, 1, String.valueOf(hintNumberValue + 10000));
			bestScoreText.setText(String.valueOf(bestscore));
			newHighScore = true;
		} else {
			newHighScore = false;
		}

		AppSettings.setNewhighScore(newHighScore);
		AppSettings.setMycurrentPoint(currentScore);
		if (answerTimer != null) {
			answerTimer.cancel();
			elapsed = 0;
		}

		endFlag = 1;
		missCount = 0;
		elapsed = 0;

		AppSettings.setActivityResult(5);
		Intent intent = new Intent(this, Ranking_Activity.class);
		relayLauncher.launch(intent);
	}

	/**
	 * initViews must precede initGameState, which uses its views. alphaAdapter must exist before
	 * the thread starts, because startNewRound sets it on the grid. answerTimer is assigned
	 * later in this method but before the posted message runs, since the handler shares this main
	 * thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_MainA);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relayzigzag_activity);

		// Hides the status bar with WindowInsetsController on API 30 and up, and with the
		// full-screen flag below that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			final WindowInsetsController insetsController = getWindow().getInsetsController();
			if (insetsController != null) {
				insetsController.hide(WindowInsets.Type.statusBars());
			}
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The interstitial always loads; a nonzero ad setting also loads rewarded ads, and any
		// value other than 2 shows the banner.
		int ads = AppSettings.getAdValue();
		loadInterstitial();
		if (ads != 0) initMobileAds();
		context = AppContext.getContext();
		if (TtsHelper.isTtsInstalled()) {
			ttsAvailable = true;
			((ZalrotroApplication) ZalrotroApplication.getInstance()).initTts();
		} else {
			ttsAvailable = false;
		}
		initViews();
		initGameState();
		if (ads != 2) initBannerAd();
		// Up to 5 simultaneous streams on the music stream.
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		alphagGrid.setNumColumns(8);
		alphaAdapter = new LetterGridAdapter(getApplicationContext());
		// Starts building the first chain; since roundCount is 0, drawingWords posts the first
		// round itself.
		checkThread = new PuzzleThread();
		checkThread.resetState();
		checkThread.startThread();

		AnimationUtils.loadAnimation(getApplicationContext(), R.anim.sentence_ani)
				.setAnimationListener(new EmptyAnimationListener());

		// Each timeout adds a miss and restarts the timer. The third one also offers the reward,
		// or ends the game, which cancels the timer.
		answerTimer = new CountDownTimer(totaltime, 1000L) { // answer time limit

			@Override
			public void onFinish() {
				missCount++;
				elapsed = 0;
				updateHeartImage();
				answerTimer.start();
				if (endFlag == 0 && missCount > 2)
					checkRewardOrEnd();
			}

			@Override
			public void onTick(long millisUntilFinished) {
				advanceTimeBar();
			}
		};

		// Plays each clip that playSound loads as soon as loading completes.
		soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> pool.play(sampleId, 100.0F, 100.0F, 1, 0, 1.0F));

		// Submits the first unsolved answer through checkWord, so it takes the same path as a
		// typed answer.
		passButton.setOnClickListener(v -> {
			for (int idx = 0; idx < roundWordCount; idx++) {
				if (hintflag[idx] == 0) {
					checkWord(hiddenword[idx]);
					break;
				}
			}
		});

		// Only toggles the button image between play and stop.
		playButton.setOnClickListener(v -> {
			int stId;
			toggle = (toggle + 1) % 2;
			if (toggle == 1) stId = R.drawable.n_btn_puzzle_play;
			else stId = R.drawable.n_btn_puzzle_stop;
			playButton.setBackgroundResource(stId);
		});

		// Removes the last typed letter; if that throws, a short code is shown in a toast.
		backButton.setOnClickListener(v -> {
			try {
				if (inputMsg.length() > 0)
					clearInput(1);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "-297-", Toast.LENGTH_LONG).show();
			}
			inputText.setText(inputMsg);
		});

		enterButton.setOnClickListener(v -> checkWord(inputMsg));

		clearButton.setOnClickListener(v -> clearInput(2));

		// perClicked blocks a second request until checkWord clears it; with hints left, the
		// answer clock stops and the hint shows after 300 ms.
		hintButton.setOnClickListener(v -> {
			if (perClicked) {
				WordDataHelper.makeToast(getString(R.string.alreadyclick), Toast.LENGTH_SHORT).show();
				return;
			}
			perClicked = true;
			if (hintNumberValue > 0) {
				if (answerTimer != null) {
					answerTimer.cancel();
				}
				hintTimer.start();
			} else {
				WordDataHelper.makeToast(getString(R.string.useupmsg), Toast.LENGTH_SHORT).show();
				perClicked = false;
			}
		});

		// Cycles the background and bottom colour together and saves the choice.
		titleLayout.setOnClickListener(v -> {
			startBackgroundIdx = (startBackgroundIdx + 1) % ResourceIds.drawableIds.length;
			backg.setBackgroundResource(ResourceIds.drawableIds[startBackgroundIdx]);
			dicBottomLayout.setBackgroundResource(ResourceIds.colorIds[startBackgroundIdx]);
			AppSettings.setLostBackcolor(startBackgroundIdx);
		});

		hintTimer = new CountDownTimer(300L, 100L) {
			@Override
			public void onFinish() {
				showHint();
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		};

		nextRoundTimer = new CountDownTimer(500L, 250L) {
			@Override
			public void onFinish() {
				advanceRound();
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		};

		// Reads the code stored before launch. Code 2 with OK saves progress and used counts,
		// unmarks this round's and the next chain's words, writes the flags, shows an interstitial
		// if loaded, and finishes. Code 5 with OK restarts play at the saved level; code 5
		// otherwise shows the interstitial and finishes. Code 2345 reloads the hint count.
		relayLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			int result_Status = AppSettings.getActivityResult();
			if (result.getResultCode() == Activity.RESULT_OK) {
				if (result_Status == 2) {
					StringBuilder gc = new StringBuilder();
					saveLoadProgress(1);
					for (int kk = 0; kk < 4; kk++) {
						gc.append(dicUsedCount[kk] + 100000);
					}
					AppSettings.setRelayUsedData(gc.toString());

					try {
						for (int nchd = 0; nchd < chainCount; nchd++) {
							if (randomIdx[nchd] > 0) {
								usedWordFlags[randomIdx[nchd]] = 0;
							}
							if (randomIdx2[nchd] > 0) {
								usedWordFlags[randomIdx2[nchd]] = 0;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					accessBookmarkFile(1);
					if (interstitialAd != null) {
						interstitialAd.show(this);
					}
				} else if (result_Status == 5) {
					// restart the game after the ranking screen
					wordAdapter.clear();
					if (answerTimer != null) {
						answerTimer.cancel();
					}
					current_position = -1;
					currentScore = 0;
					myScoreText.setText(String.valueOf(0));
					exitFlag = 0;
					endFlag = 0;
					missCount = 0;
					elapsed = 0;
					// -1 so the first startNewRound after the restart gives round 0.
					subLevel = -1;
					titleLevel = dicLevel[dicType];
					comimg.setBackgroundResource(gradeImg[nextAnimal()]);
					updateHeartImage();
					updateLevelTitle(titleLevel);
					limitedTimeBar.setProgress(elapsed);
					// advanceRound then uses the chain the worker has already built.
					if (nextRoundTimer != null) {
						nextRoundTimer.start();
					}
					return;
				} else if (result_Status == 2345) {
					hintNumberValue = RelayPointStore.getRelayPoint();
					hintNumber.setText(String.valueOf(hintNumberValue));
					return;
				} else {
					return;
				}
			} else {
				if (result_Status != 5) {
					return;
				}
				if (interstitialAd != null) {
					interstitialAd.show(this);
				}
			}
			finishWithResult();
		});
	}

	@Override
	protected void onDestroy() {
		// Releases views, sound and the ad, stops the worker and cancels the answer, hint,
		// next-round, score and ad timers so their callbacks do not reach released objects.
		ViewCleaner.clean(getWindow().getDecorView());
		soundPool.release();
		soundPool = null;
		if (checkThread != null) {
			checkThread.stopThread();
			checkThread = null;
		}
		if (bannerAdView != null) bannerAdView.destroy();

		if (relayListView != null) relayListView = null;

		if (wordAdapter != null) {
			wordAdapter.clear();
			wordAdapter = null;
		}

		if (answerTimer != null) {
			answerTimer.cancel();
			answerTimer = null;
		}

		if (hintTimer != null) {
			hintTimer.cancel();
			hintTimer = null;
		}

		if (nextRoundTimer != null) {
			nextRoundTimer.cancel();
			nextRoundTimer = null;
		}

		if (createScoreTimer != null) {
			createScoreTimer.cancel();
			createScoreTimer = null;
		}

		if (adCountdownTimer != null) {
			adCountdownTimer.cancel();
			adCountdownTimer = null;
		}

		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After endGame, keys return false without the back handling below.
		if (endFlag == 1)
			return false;
		// Before the first check, back finishes directly and stops the worker if it is still
		// building words; afterwards it opens the exit screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (exitFlag == 0) {
				if (generatingWords) {
					checkThread.stopThread();
					checkThread = null;
				}
				finishWithResult();
			} else {
				goToExitScreen();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		if (bannerAdView != null) bannerAdView.resume();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Resumes the banner with the activity.
		if (bannerAdView != null) bannerAdView.resume();
		super.onResume();
	}

	/**
	 * A state machine on strings: init, then ready in startThread, running in run, stop in
	 * stopThread; resetState returns to init. startThread acts only from init and stopThread only
	 * while running, so a second start without a reset does nothing. Each start wraps this object
	 * in a new Thread t.
	 */
	class PuzzleThread extends Thread implements Runnable {
		Thread t = null;
		String ss = "init";
		String nameReady = "ready";
		String nameRunning = "running";
		String nameStop = "stop";
		String state = "init";

		String getStatus() {
			return state;
		}

		void resetState() {
			state = ss;
		}

		void startThread() {
			if (!(state.equals(ss))) {
				return;
			}
			state = nameReady;
			t = new Thread(this);
			t.start();
		}

		void stopThread() {
			if (!(state.equals(nameRunning))) {
				return;
			}
			state = nameStop;
			t.interrupt();
			t = null;
		}

		@Override
		public void run() {
			try {
				if (!(state.equals(nameReady))) {
					return;
				}
				state = nameRunning;
				drawingWords();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Renders each WordItem into one half of the row layout, chosen by type. Unsolved rows show
	 * the initials and the question; rows with hintflag 1 show the word, the meaning and the
	 * sentence in a fixed colour.
	 */
	public class WordListAdapter extends ArrayAdapter<WordItem> {

		private int ri;
		private ArrayList<WordItem> items;
		private LayoutInflater vi;

		private WordListAdapter(Context ctx, int rowLayoutResourceId,
                             ArrayList<WordItem> _items) {
			super(ctx, rowLayoutResourceId, _items);
			ri = rowLayoutResourceId;
			items = _items;
			vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getPosition(WordItem item) {
			// Uses lastIndexOf on the shared item list.
			return items.lastIndexOf(item);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public WordItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row view when there is one, inflating the chosen layout only
			// when needed.
			if (convertView == null) {
				convertView = vi.inflate(ri, null);
			}

			WordItem dd = getItem(position);

			if (dd != null) {
				int type = dd.getType();
				if (type == 0) {
					convertView.findViewById(R.id.insertitem1).setVisibility(View.INVISIBLE);
					convertView.findViewById(R.id.sol1).setVisibility(View.INVISIBLE);
					ImageView bb = convertView.findViewById(R.id.comimage);
					bb.setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.sentence1).setVisibility(View.GONE);
					TextView sentence = convertView.findViewById(R.id.sentence0);
					TextView insert = convertView.findViewById(R.id.insertitem0);
					insert.setVisibility(View.VISIBLE);
					TextView ee = convertView.findViewById(R.id.sol0);
					int id = dd.getId();
					if (dd.getSentence().length() > 0 && hintflag[id] == 1) {
						sentence.setVisibility(View.VISIBLE);
						sentence.setTextColor(-16428501);
						sentence.setText(dd.getSentence());
					} else {
						sentence.setVisibility(View.INVISIBLE);
					}

					ee.setVisibility(View.VISIBLE);
					if (current_position == id)
						ee.setSelected(true);
					else
						ee.setSelected(false);
					ee.setText(dd.getQuestion());

					if (current_position == id)
						insert.setText(dd.getWord());

					bb.setImageResource(dd.getImageId());

					if (hintflag[id] != 1) {
						insert.setText(dd.getInitials());
					} else {
						insert.setText(dd.getWord());
						ee.setText(dd.getMeaning());
					}
				} else if (type == 1) {
					convertView.findViewById(R.id.comimage).setVisibility(View.INVISIBLE);
					convertView.findViewById(R.id.insertitem0).setVisibility(View.INVISIBLE);
					convertView.findViewById(R.id.sol0).setVisibility(View.INVISIBLE);
					convertView.findViewById(R.id.sentence0).setVisibility(View.GONE);
					TextView sentence = convertView.findViewById(R.id.sentence1);
					TextView insert = convertView.findViewById(R.id.insertitem1);
					insert.setVisibility(View.VISIBLE);
					int id = dd.getId();
					if (dd.getSentence().length() > 0 && hintflag[id] == 1) {
						sentence.setVisibility(View.VISIBLE);
						sentence.setTextColor(-16428501);
						sentence.setText(dd.getSentence());
					} else {
						sentence.setVisibility(View.INVISIBLE);
					}

					TextView ee = convertView.findViewById(R.id.sol1);
					ee.setVisibility(View.VISIBLE);
					if (current_position == id)
						ee.setSelected(true);
					else
						ee.setSelected(false);
					ee.setText(dd.getQuestion());

					if (hintflag[id] == 1) {
						insert.setText(dd.getWord());
						ee.setText(dd.getMeaning());
					} else {
						insert.setText(dd.getInitials());
					}
				}

				// Animates the row named by nextScrollMode, which is set by a correct answer or a
				// tap.
				if (dd.getId() == nextScrollMode) {
					convertView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.listani));
				}
			}
			return convertView;
		}
	}

	/**
	 * Row data; id indexes the round arrays such as hintflag, and type 0 or 1 selects the layout
	 * half.
	 */
	static class WordItem {
		private int type;
		private int id;
		private String initials;
		private String question;
		private String word;
		private int imageId;
		private String meaning;
		private String sentence;

		WordItem(int _type, int _id, String _initials, String _question, String _word, int _imageId,
				String _meaning, String _sentence) {
			type = _type;
			id = _id;
			initials = _initials;
			question = _question;
			word = _word;
			imageId = _imageId;
			meaning = _meaning;
			sentence = _sentence;
		}

		String getMeaning() {
			return meaning;
		}

		String getInitials() {
			return initials;
		}

		String getQuestion() {
			return question;
		}

		int getImageId() {
			return imageId;
		}

		String getSentence() {
			return sentence;
		}

		int getId() {
			return id;
		}

		String getWord() {
			return word;
		}

		int getType() {
			return type;
		}
	}

	/**
	 * Always 24 cells; each cell's letter, visibility and background come from the keyboard
	 * arrays, so notifyDataSetChanged redraws them after input changes.
	 */
	public class LetterGridAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		LetterGridAdapter(Context c) {
			mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() { return 24; }

		@Override
		public Object getItem(int position) { return 0; }

		@Override
		public long getItemId(int position) { return 0L; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.grid_view, parent, false);
			}

			Button btn = v.findViewById(R.id.charbutton);
			btn.setText(keyboardIdx[position]);
			if (position > keyboardExist) btn.setVisibility(View.INVISIBLE);
			else btn.setText(keyboardIdx[position]);

			int t = keyboardImgIdx[position];
			btn.setBackgroundResource(cellbackg[t]);

			if (keyboardFlag[position] == 0) {
				btn.setVisibility(View.INVISIBLE);
			} else {
				btn.setVisibility(View.VISIBLE);
			}

			// Tapping an unused cell appends its letter, marks it used and records the cell at
			// contentIdxGrid[new length]; a used cell only plays a sound. Input stops at 15
			// characters, and with three misses a tap calls endGame.
			btn.setOnClickListener(view -> {
				if (checkThread == null) return;
				if (inputMsg.length() > 14) return;
				if (keyboardImgIdx[position] == 2) {
					playSound(0);
					return;
				}
				if (missCount > 2) endGame();
				playSound(2);
				keyboardImgIdx[position] = 2;
				inputMsg = inputMsg + keyboardIdx[position];
				int len = inputMsg.length();
				contentIdxGrid[len] = position;
				inputText.setText(inputMsg);
				alphaAdapter.notifyDataSetChanged();
			});
			return v;
		}
	}

	/**
	 * A listener that does nothing for any animation event.
	 */
	public static class EmptyAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
}
