/*
 * Runs a proverb quiz screen: each question is read from the word data by index, its punctuation
 * stripped, and shown with every syllable replaced by its initial consonant, while a 24-key grid
 * offers the answer's syllables sorted among filler characters. nextQuestion drives each round
 * through loadQuestion, setupKeyboard and buildQuizText, and key taps fill inputBuffer and
 * keyPositions. checkAnswer then either reveals matching words or costs a life. The arrays words,
 * displayedWords and solvedFlags are indexed by word position and are refilled by loadQuestion
 * before any check. Clearing a round starts a 1.5-second timer that calls nextQuestion again, and
 * the third lost life hands control to an exit screen whose result decides whether play continues.
 */
package com.zalrotro.korea.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.ResourceIds;
import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.storage.RelayPointStore;
import com.zalrotro.korea.phone.zigzagia.R;
import com.zalrotro.korea.util.WordDataHelper;
import com.zalrotro.korea.util.ViewCleaner;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

public class SokdamQuiz_Activity extends AppCompatActivity {
	private GridView puzzleGrid;
	private boolean soundOn;
	/**
	 * Lives lost through wrong submissions or passes; it indexes lifeImages, a value above 2 opens
	 * the exit screen, and only a RESULT_OK from that screen resets it.
	 */
	private int wrongCount = 0;
	/**
	 * Words revealed by the player's own submissions or hints in the current question; unlike
	 * solvedTotal it excludes words loadQuestion reveals up front, and the hint button stops
	 * revealing once it reaches the word count.
	 */
	private int correctCount = 0;
	/**
	 * All revealed words, pre-revealed ones included; reaching displayedWords.length clears the
	 * round.
	 */
	private int solvedTotal = 0;
	/**
	 * Per-word flag set to 1 once the word at that index is revealed; sized for at most ten words
	 * per proverb.
	 */
	private int[] solvedFlags = new int[10];
	/**
	 * Set by onRoundCleared and reset by nextQuestion; while true, submissions, hints and passes
	 * are ignored during the pause before the next question.
	 */
	private boolean roundSolved = false;
	private TextView wordText;
	private ImageButton passButton;
	private ImageButton nextButton;
	private ImageButton enterButton;
	private ImageButton clearButton;
	private ImageButton soundButton;
	private ImageButton hintButton;
	private ImageButton backButton;
	private ImageView answerCheckImage;
	private TextView levelText;
	private TextView pointText;
	private TextView quizText;
	private TextView inputText;
	private ProgressBar progressBar;
	private ImageView lifeImage;
	private Animation slideAnimation;
	/**
	 * The first hint of a question shows the record's text, later hints reveal words; nextQuestion
	 * resets it.
	 */
	private boolean firstHint = true;
	/**
	 * Characters tapped so far; its length is also the keyPositions slot of the key that added the
	 * last character.
	 */
	private String inputBuffer = "";
	private KeyboardAdapter keyboardAdapter;
	private CountDownTimer countDownTimer;
	private InterstitialAd interstitialAd;
	private String answer;
	private FrameLayout adContainer;
	private AdView bannerAd;
	private String[] keyboardChars = new String[24];
	private static final char[] consonants = {
			'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ',
			'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
			'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ',
			'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
	};
	private MediaPlayer mediaPlayer;
	/**
	 * Record index of the question on screen; hints and the round-clear text read field 5 of this
	 * same record.
	 */
	private int wordIndex = 2;
	private int questionCount = 1;
	private int points;
	/**
	 * Position in the question sequence, saved as the resume address; it is -1 before the first
	 * question so the first increment yields 0.
	 */
	private int questionIndex = 0;
	private final int[] indexOrder = new int[901];
	private int roundCount = 0;
	private String[] words = new String[10];
	/**
	 * Holds the same word positions as words, but each entry is either the consonant form or the
	 * revealed word; buildQuizText joins it for display.
	 */
	private String[] displayedWords = new String[10];
	private String originalWord;
	private final String[] charsOfWord = new String[24];
	private final String[] keyLabels = new String[24];
	/**
	 * Maps an input length to the key index that produced that character, -1 meaning empty; taps
	 * write slots 1 upward, never slot 0.
	 */
	private final int[] keyPositions = new int[24];
	private final int[] keyHidden = new int[24];
	/**
	 * 1 marks an available key and 2 one already used in the current input; it indexes
	 * keyBackgrounds, so 1 draws blue and 2 white.
	 */
	private final int[] keyStates = new int[24];
	private final int[] keyBackgrounds = {
			R.drawable.cell_blue,
			R.drawable.cell_blue,
			R.drawable.cell_white,
			R.drawable.cell_white
	};
	/**
	 * Indexed by wrongCount, 0 through 3.
	 */
	private final int[] lifeImages = {
			R.drawable.n_img_common_life_01,
			R.drawable.n_img_common_life_02,
			R.drawable.n_img_common_life_03,
			R.drawable.n_img_common_life_04
	};
	private ActivityResultLauncher<Intent> resultLauncher;
	/**
	 * Set when questionIndex runs past the last record; the following nextQuestion call shows a
	 * toast and restarts from index 0.
	 */
	private boolean wrapped;

	/**
	 * Opens the exit screen after the third lost life; the callback registered at the end of
	 * onCreate handles its result.
	 */
	private void launchExitActivity() {
		Intent exitIntent = new Intent();
		exitIntent.setClass(AppContext.getContext(), Exit_Activity.class);
		AppSettings.setActivityResult(3);
		resultLauncher.launch(exitIntent);
	}

	/**
	 * Flips sound for this screen only; the choice is not written to AppSettings here, so the next
	 * visit starts from the stored setting.
	 */
	View.OnClickListener soundToggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!soundOn) {
				soundOn = true;
				soundButton.setBackgroundResource(R.drawable.n_sound_on1);
			} else {
				soundOn = false;
				soundButton.setBackgroundResource(R.drawable.n_sound_off1);
			}
		}
	};

	/**
	 * Serves the 24 keys from the shared keyLabels and keyStates arrays rather than its own items,
	 * so getItem and getItemId carry no data and every state change needs notifyDataSetChanged to
	 * redraw.
	 */
	public class KeyboardAdapter extends BaseAdapter {

		LayoutInflater inflater;

		KeyboardAdapter(Context ctx) {
			this.inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return 24;
		}

		public Object getItem(int position) {
			return 0;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView,
				ViewGroup parent) {

			View row = convertView;

			if (row == null) {
				// Rows are inflated only when the grid has none to recycle; a recycled row gets
				// its text, background and click listener replaced below.
				row = inflater.inflate(R.layout.grid_view, parent, false);
			}

			Button keyButton = row.findViewById(R.id.charbutton);

			keyButton.setText(keyLabels[position]);

			int keyState = keyStates[position];
			keyButton.setBackgroundResource(keyBackgrounds[keyState]);
			// setupKeyboard resets keyHidden to 0 for every key.
			if (keyHidden[position] == 0) keyButton.setVisibility(View.VISIBLE);

			// The 22-character cap keeps keyPositions in range: with one-character labels a
			// 22-character buffer grows to 23, the last slot of the 24-entry array.
			keyButton.setOnClickListener(v -> {
				if (inputBuffer.length() > 22) return;

				// A key already used only plays the ding; it cannot add its syllable twice.
				if (keyStates[position] == 2) {
					playSound(2);
				} else {
					playSound(1);
					keyStates[position] = 2;
					inputBuffer += keyLabels[position];
					int inputLength = inputBuffer.length();
					// Stored at the new length, so typing three characters fills slots 1 to 3 and
					// editInput can undo them last first.
					keyPositions[inputLength] = position;
					inputText.setText(inputBuffer);
					keyboardAdapter.notifyDataSetChanged();
				}

			});
			return row;
		}
	}

	/**
	 * Keeps answerCheckImage visible only while the appear animation runs and hides it on end;
	 * callers set the true or false image first.
	 */
	private void playAppearAnimation() {
		Animation appearAnimation = AnimationUtils.loadAnimation(
				AppContext.getContext(), R.anim.appear);

		appearAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				answerCheckImage.setVisibility(View.INVISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				try {
					answerCheckImage.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		answerCheckImage.startAnimation(appearAnimation);
	}

	// Each Hangul initial consonant spans 588 syllables (21 vowels x 28 finals)
	private static char getInitialConsonant(char c) {
		// For '나' (U+B098), 0xB098 - 0xAC00 = 1176 and 1176 / 588 = 2, giving 'ㄴ'. A space lies
		// far below 0xAC00, so the quotient is negative and the space comes back unchanged, which
		// keeps word gaps in the blanked text.
		int consonantIndex = (c - 0xAC00) / 588;
		if (consonantIndex > -1 && consonantIndex < 29) {
			return consonants[consonantIndex];
		} else {
			return c;
		}
	}

	/**
	 * Resets the input and all 24 keys, writes the answer's syllables over the first keys and
	 * sorts the whole label set, so answer syllables land among filler characters. Setting the
	 * adapter last makes the grid rebuild with the new labels and play its layout animation.
	 */
	private void setupKeyboard(String word) {
		inputBuffer = "";
		inputText.setText("");
		for (int i = 0; i < 24; i++) {
			keyLabels[i] = keyboardChars[i];
			keyPositions[i] = -1;
			keyHidden[i] = 0;
			keyStates[i] = 1;
		}

		// Spaces are dropped so each key holds one syllable; for '가는 말이' the first four keys
		// become 가, 는, 말, 이 before sorting.
		String letters = word.replace(" ", "").trim();
		int length = letters.length();
		// Past 24 syllables the loop throws; the catch keeps the labels written so far and the
		// sort is skipped.
		try {
			for (int i = 0; i < length; i++) {
				keyLabels[i] = letters.substring(i, i + 1).trim();
			}
			Arrays.sort(keyLabels);
		} catch (Exception e) {
			e.printStackTrace();
		}

		LayoutAnimationController layoutAnimation = AnimationUtils
				.loadLayoutAnimation(this, R.anim.grid_random_start_fade);
		puzzleGrid.setLayoutAnimation(layoutAnimation);
		puzzleGrid.setLayoutAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});

		puzzleGrid.setAdapter(keyboardAdapter);
	}

	/**
	 * Compares the submission, spaces removed, with the whole answer; a full match clears the
	 * round at once. Otherwise every unsolved word equal to the submission is revealed, so a word
	 * appearing twice is revealed at both positions and counted twice. A submission that reveals
	 * nothing costs a life.
	 */
	private void checkAnswer(String submitted) {
		if (roundSolved) return;
		String cleaned = submitted.replace(" ", "").trim();
		if (!answer.replace(" ", "").trim().equals(cleaned.trim())) {
			boolean hasNewWord = false;
			for (int i = 0; i < displayedWords.length; i++) {
				if (solvedFlags[i] == 0 && words[i].equals(cleaned)) {
					displayedWords[i] = words[i];
					solvedFlags[i] = 1;
					hasNewWord = true;
					correctCount++;
					solvedTotal++;
					quizText.setText(buildQuizText());
				}
			}

			// solvedTotal includes pre-revealed words, so a five-word proverb with two shown at
			// the start clears after three correct words.
			if (solvedTotal == displayedWords.length) {
				onRoundCleared();
				countDownTimer.start();
			}

			// editInput(2) also returns the used keys to the available state, which resetting
			// inputBuffer alone would not do.
			if (hasNewWord) {
				editInput(2);
				inputBuffer = "";
				inputText.setText("");
				playSound(2);
			} else {
				wrongCount++;
				updateLifeImage();
				playSound(3);
				answerCheckImage.setImageBitmap(null);
				answerCheckImage.setImageResource(R.drawable.word_false);
				playAppearAnimation();
				// wrongCount has gone 1, 2, 3, so on the third miss the exit screen decides
				// whether play continues.
				if (wrongCount > 2) {
					launchExitActivity();
				}
			}
		} else {
			inputText.setText("");
			playSound(2);
			// Shows the unstripped text, so the proverb's punctuation returns on success.
			quizText.setText(originalWord);
			onRoundCleared();
			countDownTimer.start();
		}
	}

	/**
	 * Resets per-question counters, reads field 6 of the record as the answer, strips question
	 * marks, periods and commas, then builds the keyboard and the consonant-only display;
	 * buildQuizText depends on the displayedWords set here.
	 */
	private void loadQuestion(int index) {
		char[] initials = new char[30];
		for (int i = 0; i < 10; i++) {
			solvedFlags[i] = 0;
		}
		solvedTotal = 0;
		correctCount = 0;

		answer = WordDataHelper.readWordEntry(index, 6);
		originalWord = answer;
		answer = answer.replace("?", "").trim();
		answer = answer.replace(".", "").trim();
		answer = answer.replace(",", "").trim();

		words = answer.split(" ");

		setupKeyboard(answer);

		int wordLength = answer.length();
		for (int i = 0; i < wordLength; i++) {
			charsOfWord[i] = answer.substring(i, i + 1);
		}

		// Replace each syllable with its initial consonant to form the blanked proverb
		String blanked = "";
		for (int i = 0; i < wordLength; i++) {
			String fragment = " ";
			if (charsOfWord[i].length() > 0) {
				initials[i] = getInitialConsonant(charsOfWord[i].charAt(0));
				fragment = String.valueOf(initials[i]);
			}
			blanked += fragment;
		}

		// Both arrays come from the same cleaned answer split on spaces, so index i is the same
		// word in each: '가는 말이' gives words [가는, 말이] and displayedWords [ㄱㄴ, ㅁㅇ].
		displayedWords = blanked.split(" ");

		Random random = new Random();
		int totalWords = displayedWords.length;
		// Phrases of three words or fewer start with nothing revealed. Four words reveal one word,
		// preferring the third if it ends in "다". Five or more reveal the last word plus one
		// random word before it; randomIdx is below totalWords - 1, so it never equals lastIdx.
		if (totalWords <= 3) return;

		if (totalWords <= 4) {
			if ("다".equals(words[2].substring(words[2].length() - 1))) {
				displayedWords[2] = words[2];
				solvedFlags[2] = 1;
			} else {
				int revealIdx = random.nextInt(totalWords);
				displayedWords[revealIdx] = words[revealIdx];
				solvedFlags[revealIdx] = 1;
			}
			solvedTotal = 1;
		} else {
			int randomIdx = random.nextInt(totalWords - 1);
			int lastIdx = totalWords - 1;
			displayedWords[randomIdx] = words[randomIdx];
			displayedWords[lastIdx] = words[lastIdx];
			solvedFlags[randomIdx] = 1;
			solvedFlags[lastIdx] = 1;
			solvedTotal = 2;
		}
	}

	/**
	 * Mode 1 undoes the last character by freeing the key at keyPositions[length] and dropping one
	 * character, so the buffer must not be empty. Mode 2 frees every key recorded in slots 1 to
	 * length and empties the buffer. Any other mode only refreshes the text view.
	 */
	private void editInput(int mode) {
		int inputLength = inputBuffer.length();
		if (mode == 1) {
			keyStates[keyPositions[inputLength]] = 1;
			keyPositions[inputLength] = -1;
			inputBuffer = inputBuffer.substring(0, inputLength - 1);
			keyboardAdapter.notifyDataSetChanged();
		} else if (mode == 2) {
			for (int i = 1; i <= inputLength; i++) {
				if (keyPositions[i] > -1) {
					keyStates[keyPositions[i]] = 1;
					keyPositions[i] = -1;
				}
			}
			keyboardAdapter.notifyDataSetChanged();
			inputBuffer = "";
		}
		inputText.setText(inputBuffer);
	}

	/**
	 * Type 1 clicks, 2 dings and 3 plays the miss sound; any other value selects the silent clip.
	 * A sound requested while the previous one still plays is dropped instead of cutting it off,
	 * and each played sound gets a fresh player replacing the released one.
	 */
	private void playSound(int type) {
		if (!soundOn) return;

		int resId = R.raw.nosound;
		switch (type) {
			case 1:
				resId = R.raw.click;
				break;
			case 2:
				resId = R.raw.ding;
				break;
			case 3:
				resId = R.raw.bomb;
				break;
		}

		try {
			if (!mediaPlayer.isPlaying()) {
				mediaPlayer.release();
				mediaPlayer = MediaPlayer.create(SokdamQuiz_Activity.this, resId);
				mediaPlayer.setLooping(false);
				mediaPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds views, applies the stored color theme, ensures at least one point, loads key filler
	 * labels and sets questionCount and the starting questionIndex; the first nextQuestion relies
	 * on all of these.
	 */
	private void initViews() {
		RelativeLayout bodyLayout = findViewById(R.id.start_body);
		int colorIndex = AppSettings.getStartColor();
		bodyLayout.setBackgroundResource(
				ResourceIds.drawableIds[colorIndex % ResourceIds.drawableIds.length]);
		findViewById(R.id.rl_quiz_bar).setBackgroundResource(
				ResourceIds.colorIds[colorIndex % ResourceIds.drawableIds.length]);
		findViewById(R.id.g_dic_bottom).setBackgroundResource(
				ResourceIds.colorIds[colorIndex % ResourceIds.drawableIds.length]);

		points = RelayPointStore.getRelayPoint();
		// A stored total of 0 or less is raised to 1 and saved, so each visit starts with at least
		// one point.
		if (points < 1) {
			points = 1;
			RelayPointStore.setRelayPoint(points);
		}
		pointText = findViewById(R.id.point_num);
		pointText.setText(String.valueOf(points));

		// 기존 뷰 초기화
		puzzleGrid        = findViewById(R.id.g_gv_puzzle);
		answerCheckImage  = findViewById(R.id.answercheck);
		progressBar       = findViewById(R.id.g_pb_keyboard_limited_time);
		lifeImage         = findViewById(R.id.g_iv_keyboard_out_count);
		levelText         = findViewById(R.id.currentlevel);    // 라운드 표시
		quizText          = findViewById(R.id.text_quiz);
		wordText          = findViewById(R.id.text_word);
		nextButton        = findViewById(R.id.g_ib_next);       // 건너뛰기
		backButton        = findViewById(R.id.g_ib_keyboard_key_back);
		passButton        = findViewById(R.id.g_ib_keyboard_key_pass);  // 정답포기
		nextButton.setVisibility(View.INVISIBLE);
		soundButton       = findViewById(R.id.g_dic_sound);
		soundButton.setOnClickListener(soundToggleListener);
		soundOn = AppSettings.isUseSound();
		if (!soundOn) soundButton.setBackgroundResource(R.drawable.n_sound_off1);
		else          soundButton.setBackgroundResource(R.drawable.n_sound_on1);
		hintButton        = findViewById(R.id.g_ib_keyboard_key_hint);  // 힌트
		enterButton       = findViewById(R.id.g_ib_keyboard_key_enter); // 검증
		clearButton       = findViewById(R.id.g_ib_keyboard_key_clear);

		inputText         = findViewById(R.id.g_tv_keyboard_input);     // 입력 표시

		keyboardChars = getResources().getStringArray(R.array.keyboard_sokdam);

		for (int i = 0; i < indexOrder.length; i++) {
			indexOrder[i] = i;
		}
		// The word file is treated as fixed 150-byte records: 5,400 bytes gives 36 questions.
		questionCount = (int) new File(getFilesDir(), "Zalrotro/wordDir/sokdamword.dat").length() / 150;

		// The saved address is the last index shown; subtracting 1 lets nextQuestion's increment
		// land on it again, while -1 starts at index 0.
		questionIndex = (AppSettings.getRelayStart() == 1)
				? (AppSettings.getSokdamAddress() - 1) : -1;

		updateLifeImage();
		// Three questions per level: indexes 0 to 2 show level 1 and index 3 shows 2; -1 / 3 is 0
		// in integer division, so the start also shows 1.
		levelText.setText(String.valueOf(questionIndex / 3 + 1));
	}

	private void finishWithResult() {
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.normal_activity, R.anim.rightout_activity);
	}

	/**
	 * Replaces any banner already in the container and sizes it with getAdSize before loading; the
	 * lifecycle methods pause, resume and destroy this same banner.
	 */
	private void loadBannerAd() {
		adContainer = findViewById(R.id.ad_view_container);
		bannerAd = new AdView(this);
		bannerAd.setAdUnitId(getResources().getString(R.string.banner_ad));

		adContainer.removeAllViews();
		adContainer.addView(bannerAd);

		AdSize adSize = getAdSize();
		bannerAd.setAdSize(adSize);

		AdRequest adRequest = new AdRequest.Builder().build();
		bannerAd.loadAd(adRequest);
	}

	private void updateLifeImage() {
		// lifeImages has four entries, so counts above 3 keep the last image.
		if (wrongCount > 3) return;
		lifeImage.setImageBitmap(null);
		lifeImage.setImageResource(lifeImages[wrongCount]);
	}

	/**
	 * Spends one point, saves it and animates the count; callers check points >= 1 first, since
	 * the decrement here is unconditional.
	 */
	private void deductPoint() {
		Animation disappearAnimation = AnimationUtils.loadAnimation(AppContext.getContext(),
				R.anim.wordpoint_disappear);
		RelayPointStore.setRelayPoint(--points);
		pointText.setText(String.valueOf(points));
		pointText.startAnimation(disappearAnimation);
		WordDataHelper.makeToast(getString(R.string.useonepoint), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Marks the round solved, counts it toward the interstitial threshold of more than three
	 * rounds, blanks the word arrays and shows field 5 of the current record. Callers start
	 * countDownTimer afterward so nextQuestion follows.
	 */
	private void onRoundCleared() {
		String correctWord = WordDataHelper.readWordEntry(wordIndex, 5);
		answerCheckImage.setImageBitmap(null);
		answerCheckImage.setImageResource(R.drawable.word_true);
		playAppearAnimation();
		roundSolved = true;
		correctCount = 0;
		solvedTotal = 0;

		roundCount++;

		for (int i = 0; i < displayedWords.length; i++) {
			displayedWords[i] = "";
			words[i] = "";
			solvedFlags[i] = 0;
		}

		wordText.setText(correctWord);
	}

	/**
	 * Joins segments with two spaces and trims the trailing pair: [ㄱㄴ, ㅁㅇ] becomes 'ㄱㄴ  ㅁㅇ'.
	 */
	private String buildQuizText() {
		int numSegments = displayedWords.length;
		String result = "";
		for (int i = 0; i < numSegments; i++) {
			result += displayedWords[i] + "  ";
		}
		return result.trim();
	}

	/**
	 * Loads a single interstitial from onCreate; the field is cleared once it is dismissed or
	 * fails to show, and each place that shows it checks for null first.
	 */
	private void loadInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(
				this,
				getResources().getString(R.string.admob_page_id),
				adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						SokdamQuiz_Activity.this.interstitialAd = interstitialAd;
						interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdDismissedFullScreenContent() {
								SokdamQuiz_Activity.this.interstitialAd = null;
							}

							@Override
							public void onAdShowedFullScreenContent() {
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								SokdamQuiz_Activity.this.interstitialAd = null;
							}
						});
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						SokdamQuiz_Activity.this.interstitialAd = null;
					}
				});
	}

	/**
	 * Returns an anchored adaptive banner size for the container width in dp; before layout the
	 * container reports 0, so the screen width is used. A 1080-pixel width at density 3.0 gives
	 * 360.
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
	 * Advances questionIndex, updates level, progress and the saved address, then loads the record
	 * and animates the new quiz text. The address is saved before the range check, so it is the
	 * index just reached.
	 */
	private void nextQuestion() {
		if (wrapped) {
			playSound(2);
			WordDataHelper.makeToast(getString(R.string.study_bookmarks_msg_1), Toast.LENGTH_LONG).show();
			questionIndex = -1;
			wrapped = false;
		}
		roundSolved = false;
		firstHint = true;
		questionIndex++;
		levelText.setText(String.valueOf(questionIndex / 3 + 1));
		// For example, index 18 of 36 shipped proverbs gives 18 * 100 / 36 = 50.
		int progressValue = (questionIndex * 100) / questionCount;
		progressBar.setProgress(progressValue);
		wordText.setText("");
		AppSettings.setSokdamAddress(questionIndex);
		// Past the last record wordIndex is left unchanged and wrapped is set; the next call
		// toasts and restarts at 0.
		if (questionIndex > questionCount - 1) {
			questionIndex = (questionIndex + 1) % indexOrder.length;
			wrapped = true;
		} else {
			// indexOrder holds the identity mapping 0..900, so wordIndex equals questionIndex
			// here. The hint and round-clear reads use wordIndex, the entry shown.
			wordIndex = indexOrder[questionIndex];
		}
		loadQuestion(wordIndex);
		quizText.setText(buildQuizText());
		quizText.startAnimation(slideAnimation);
		inputText.setText("");
	}

	@Override
	public void onBackPressed() {
		// An available interstitial is shown only after more than three cleared rounds, then the
		// screen finishes.
		if (roundCount > 3) {
			if (interstitialAd != null) interstitialAd.show(SokdamQuiz_Activity.this);
		}
		finishWithResult();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and the no-title feature are set before super.onCreate and setContentView,
		// since the window must have them before content exists.
		setTheme(R.style.Theme_TypeA);

		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sokdam_activity);

		// Android 11 and later hide the status bar through WindowInsetsController; older versions
		// use the fullscreen window flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsController controller = getWindow().getInsetsController();
			if (controller != null) {
				controller.hide(WindowInsets.Type.statusBars());
			}
		} else {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
			);
		}

		loadInterstitialAd();
		mediaPlayer = new MediaPlayer();
		slideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_left);
		Animation appearAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.sentence_ani);
		slideAnimation.setAnimationListener(new NoOpAnimationListener());

		// Runs before nextQuestion, which needs the bound views, questionCount and the starting
		// questionIndex.
		initViews();

		if (AppSettings.getAdValue() != 2) {
			loadBannerAd();
		}

		puzzleGrid.setNumColumns(8);
		// Created before nextQuestion, because setupKeyboard attaches this adapter to the grid.
		keyboardAdapter = new KeyboardAdapter(getApplicationContext());

		nextQuestion();
		// Set after nextQuestion, which clears wordText, so the help text stays visible.
		wordText.setText(getResources().getString(R.string.sokdamhelp));
		wordText.startAnimation(appearAnimation);

		// Ticks are ignored; the 1.5-second delay lets the result animation play before the next
		// question.
		countDownTimer = new CountDownTimer(1500, 500) {
			public void onTick(long ms) {}
			public void onFinish() {
				nextQuestion();
			}
		};

		backButton.setOnClickListener(v -> {
			try {
				if (inputBuffer.length() > 0) editInput(1);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "-297-", Toast.LENGTH_LONG).show();
			}
			inputText.setText(inputBuffer);
		});

		enterButton.setOnClickListener(v -> checkAnswer(inputBuffer));

		clearButton.setOnClickListener(v -> editInput(2));

		// With no points only a message appears. The first hint costs a point and shows field 5 of
		// the record; each later one costs a point and reveals the lowest-index unsolved word,
		// which may clear the round.
		hintButton.setOnClickListener(v -> {
			if (roundSolved) return;
			if (points < 1) {
				WordDataHelper.makeToast(getString(R.string.useupmsg), Toast.LENGTH_SHORT).show();
			} else {
				playSound(2);
				int idx = 0;
				if (firstHint) {
					firstHint = false;
					deductPoint();
					String hint = WordDataHelper.readWordEntry(wordIndex, 5);
					wordText.setText(hint);
				} else {
					while (solvedFlags[idx] > 0 && idx < displayedWords.length) {
						idx++;
					}
					if (correctCount < displayedWords.length) {
						deductPoint();
						displayedWords[idx] = words[idx];
						solvedFlags[idx] = 1;
						correctCount++;
						solvedTotal++;
						quizText.setText(buildQuizText());
						if (solvedTotal == displayedWords.length) {
							onRoundCleared();
							countDownTimer.start();
						}
					}
				}
			}
		});

		nextButton.setOnClickListener(v -> {
			nextButton.setVisibility(View.INVISIBLE);
			nextQuestion();
		});

		// Giving up costs a life like a wrong answer but moves to the next question; the third
		// loss opens the exit screen instead.
		passButton.setOnClickListener(v -> {
			if (roundSolved) return;
			wrongCount++;
			updateLifeImage();
			playSound(2);
			if (wrongCount > 2) {
				launchExitActivity();
			} else {
				nextQuestion();
			}
		});

		// Replaces the Enter listener set above, so Enter submits the text shown in inputText,
		// which mirrors inputBuffer.
		enterButton.setOnClickListener(v -> checkAnswer(String.valueOf(inputText.getText())));

		// Registered during onCreate, before the activity starts, as the Activity Result API
		// requires. RESULT_OK restores all lives and, for one point, replays the same question:
		// questionIndex is stepped back so nextQuestion's increment reloads it. Without points, or
		// on any other result, the screen finishes.
		resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == RESULT_OK) {
						wrongCount = 0;
						updateLifeImage();
						if (points >= 1) {
							deductPoint();
							questionIndex--;
							nextQuestion();
						} else {
							if (interstitialAd != null) interstitialAd.show(SokdamQuiz_Activity.this);
							finishWithResult();
						}
					} else {
						if (roundCount > 3) {
							if (interstitialAd != null) interstitialAd.show(SokdamQuiz_Activity.this);
						}
						finishWithResult();
					}
				});
	}

	private static class NoOpAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	}

	/**
	 * Cancels the timer so nextQuestion cannot run after destruction, then releases the media
	 * player and banner.
	 */
	@Override
	protected void onDestroy() {
		ViewCleaner.clean(getWindow().getDecorView());
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (bannerAd != null) {
			bannerAd.destroy();
			bannerAd = null;
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Handles the hardware back key here and consumes it by returning true, with the same
	 * interstitial rule as onBackPressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (roundCount > 3) {
				if (interstitialAd != null) interstitialAd.show(SokdamQuiz_Activity.this);
			}
			finishWithResult();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// The banner exists only when loadBannerAd ran, hence the null check; onResume mirrors it.
		if (bannerAd != null) {
			bannerAd.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (bannerAd != null) {
			bannerAd.resume();
		}
		super.onResume();
	}
}
