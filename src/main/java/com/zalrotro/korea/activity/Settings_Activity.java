/*
 * Shows and edits game settings kept in AppSettings, and offers invite, help, board and video
 * links. onCreate loads which time options are unlocked, binds the views, fills them from stored
 * values, then attaches click handlers. Each option button moves its index forward with
 * wraparound, updates its label and saves the new index at once. The time label is drawn black for
 * an unlocked option and grey for a locked one. Every exit path calls closeWithResult.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.util.WordDataHelper;
import com.zalrotro.korea.phone.zigzagia.R;

import java.util.Locale;

public class Settings_Activity extends Activity {

	private boolean locked = false;

	private int balloonIndex, languageIndex, modeIndex, timeIndex, wordIndex;

	private String[] modeNames = new String[2], languageNames = new String[3],
			levelNames = new String[3], timeNames = new String[4];

	private final String[] balloonNames = new String[] { "A", "B", "C" };

	// 1 = time option unlocked, 0 = locked
	private int[] timeUnlocked = new int[5];

	private TextView balloonText, languageText, levelText, wordText, timeText;

	private ImageButton languageButton, balloonButton, levelButton, wordButton,
			timeButton, helpButton;

	private EditText nicknameInput;

	private Button inviteButton, boardButton, youtubeButton;

	/**
	 * Rejects any insertion once the field already holds 24 characters by returning an empty
	 * replacement; returning null keeps the input unchanged. Deletions insert nothing, so they
	 * still work at the limit.
	 */
	private final InputFilter nicknameFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			if (dest.length() >= 24)
				return "";
			return null;
		}
	};

	private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// The key action isn't checked, so both the down and up Enter events save the
			// nickname. Returning false lets the default Enter handling still run.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				AppSettings.setNickName(nicknameInput.getText().toString());

				InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE);
				mInputMethodManager.hideSoftInputFromWindow(
						nicknameInput.getWindowToken(), 0);
			}
			return false;
		}
	};

	private final View.OnClickListener nicknameOkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AppSettings.setNickName(nicknameInput.getText().toString());

			InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(
					INPUT_METHOD_SERVICE);
			mInputMethodManager.hideSoftInputFromWindow(
					nicknameInput.getWindowToken(), 0);
		}
	};

	private final View.OnClickListener exitClickListener = view -> closeWithResult();

	/**
	 * Both the exit button and the back key end here, so the caller always gets RESULT_OK. It also
	 * plays a slide-out animation.
	 */
	private void closeWithResult() {
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.normal_activity, R.anim.rightout_activity);
	}

	// =============================================================================
	// 메소드 시작
	// =============================================================================

	private void loadUnlockCodes() {
		// The first time option is always treated as unlocked.
		timeUnlocked[0] = 1;

		// The returned string must have at least four characters with digits at positions 1 to 3.
		// Otherwise substring or parseInt throws.
		String codes = WordDataHelper.accessImageCode(0, 0, "");

		for (int i = 1; i < 4; i++)
			timeUnlocked[i] = Integer.parseInt(codes.substring(i, i + 1));

	}

	private void bindViews() {
		balloonText = findViewById(R.id.main_ballon);
		balloonButton = findViewById(R.id.img_ballon);

		languageButton = findViewById(R.id.img_language);
		languageText = findViewById(R.id.main_language);

		levelText = findViewById(R.id.main_level);
		levelButton = findViewById(R.id.img_level);

		helpButton = findViewById(R.id.img_help);

		wordText = findViewById(R.id.main_word);
		wordButton = findViewById(R.id.img_word);

		timeText = findViewById(R.id.main_time);
		timeButton = findViewById(R.id.img_time);

		nicknameInput = findViewById(R.id.et_settings_input_nickname);
		ImageButton nicknameOkButton = findViewById(R.id.ib_settings_nickname_ok);

		// These arrays must be loaded before the refreshViews call below, which indexes into them.
		modeNames = getResources().getStringArray(R.array.game_mode);
		levelNames = getResources().getStringArray(R.array.game_level);
		languageNames = getResources().getStringArray(R.array.explain_language);
		timeNames = getResources().getStringArray(R.array.level_list);

		youtubeButton = findViewById(R.id.img_help_youtube);

		ImageButton exitButton = findViewById(R.id.g_ib_title_exit);

		nicknameInput.setText(AppSettings.getNickName());
		nicknameInput.setPrivateImeOptions("defaultInputmode=english;");
		nicknameInput.setFilters(new InputFilter[] { nicknameFilter });
		nicknameInput.setOnKeyListener(enterKeyListener);

		nicknameOkButton.setOnClickListener(nicknameOkListener);

		exitButton.setOnClickListener(exitClickListener);

		// refreshViews reads timeUnlocked, so loadUnlockCodes must already have run. onCreate
		// calls it first for this reason.
		refreshViews();

		inviteButton = findViewById(R.id.bt_invite);
		boardButton = findViewById(R.id.bt_board);
	}

	private void refreshViews() {
		nicknameInput.setText(AppSettings.getNickName());
		// Puts the cursor after the last character of the restored nickname.
		nicknameInput.setSelection(nicknameInput.length());

		balloonIndex = AppSettings.getRelayBalloon();
		languageIndex = AppSettings.getWordLevel();
		modeIndex = AppSettings.getRelayStart();
		wordIndex = AppSettings.getRelayGameLevel();
		timeIndex = AppSettings.getRelayDictionary();

		// Only these two indices are wrapped into range. The others are used as stored, so they
		// must already fit their arrays. For example, a stored time index of 5 with four names
		// becomes 1. timeIndex must also stay below 5 for the timeUnlocked lookup.
		wordIndex %= 3;
		timeIndex %= timeNames.length;

		balloonText.setText(balloonNames[balloonIndex]);
		languageText.setText(languageNames[languageIndex]);
		levelText.setText(modeNames[modeIndex]);
		wordText.setText(levelNames[wordIndex]);

		if (timeUnlocked[timeIndex] == 1)
			timeText.setTextColor(0xff000000);
		else
			timeText.setTextColor(0xffcccccc);

		timeText.setText(timeNames[timeIndex].trim());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 2345 reloads the unlock flags. The time label keeps its colour until
		// refreshViews or the next time-button click.
		if (requestCode == 2345)
			loadUnlockCodes();
	}

	// =============================================================================
	// Override Method 시작
	// =============================================================================

	@Override
	public void onBackPressed() {
		// Warns when the time option being left is locked, but still saves and closes.
		if (timeUnlocked[timeIndex] == 0)
			WordDataHelper.makeToast(getString(R.string.unlimited), Toast.LENGTH_LONG).show();

		closeWithResult();
		// closeWithResult has already called finish, so the superclass call only repeats the
		// default back handling.
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme and the no-title feature are set before the content view is attached, because
		// window features can't be requested afterwards.
		setTheme(R.style.Theme_MainA);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Creates the cookie sync singleton that onPause and onResume later fetch with
		// getInstance.
		CookieSyncManager.createInstance(this);
		setContentView(R.layout.settings_activity);

		// API 30 and above hides the status bar through the insets controller. Older versions use
		// the fullscreen window flag.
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

		loadUnlockCodes();
		// All the button fields used by the handlers below are assigned inside bindViews, so this
		// call must come first.
		bindViews();

		balloonButton.setOnClickListener(view -> {
			// Every handler except board and video returns without acting while locked is true.
			if (locked) return;

			// Cycles through 0, 1, 2, 0, and the stored value changes with each tap.
			balloonIndex = (balloonIndex + 1) % 3;
			balloonText.setText(balloonNames[balloonIndex]);

			AppSettings.setRelayBalloon(balloonIndex);
		});

		languageButton.setOnClickListener(view -> {
			if (locked) return;

			languageIndex = (languageIndex + 1) % 3;
			languageText.setText(languageNames[languageIndex]);

			AppSettings.setWordLevel(languageIndex);
		});

		levelButton.setOnClickListener(view -> {
			if (locked) return;

			// The mode toggles between its two entries: 0 becomes 1, and 1 becomes 0.
			modeIndex = (modeIndex + 1) % 2;
			levelText.setText(modeNames[modeIndex]);

			AppSettings.setRelayStart(modeIndex);
		});

		helpButton.setOnClickListener(view -> {
			if (locked) return;

			boolean isConnect = WordDataHelper.isNetworkAvailable();
			String text = getResources().getString(R.string.internet_off);

			if (isConnect) {
				// Opens the page in an outside viewer only when the network is reported as
				// available. Otherwise it shows a short toast.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://board.example/quiz/7")));
			} else
				WordDataHelper.makeToast(text, Toast.LENGTH_SHORT).show();
		});

		wordButton.setOnClickListener(view -> {
			if (locked) return;

			wordIndex = (wordIndex + 1) % 3;
			wordText.setText(levelNames[wordIndex]);

			AppSettings.setRelayGameLevel(wordIndex);
		});

		timeButton.setOnClickListener(view -> {
			if (locked) return;

			// Wraps by the size of the loaded list; with four names, index 3 goes to 0. A locked
			// option can still be selected and saved; it only shows in grey.
			timeIndex = (timeIndex + 1) % timeNames.length;

			if (timeUnlocked[timeIndex] == 1)
				timeText.setTextColor(0xff000000);
			else
				timeText.setTextColor(0xffcccccc);

			timeText.setText(timeNames[timeIndex].trim());

			AppSettings.setRelayDictionary(timeIndex);
		});

		inviteButton.setOnClickListener(view -> {
			if (locked) return;

			boolean isNetwork = WordDataHelper.isNetworkAvailable();

			if (!isNetwork) {
				String text = getResources().getString(R.string.network_off);
				WordDataHelper.makeToast(text, Toast.LENGTH_SHORT).show();
				return;
			}

			// Kakao counts as installed when the package manager returns a launch intent for it.
			boolean isKakaoInstalled = (null != getPackageManager().getLaunchIntentForPackage("com.kakao.talk"));
			boolean isKo = Locale.getDefault().equals(Locale.KOREA);

			try {
				Intent intent;

				// The share goes directly to Kakao only when both the default locale is Korea and
				// the app is present. Any other case uses a general text share. Both paths wrap
				// the intent in a chooser and send the store link for this package.
				if (isKo && isKakaoInstalled) {
					String dialogTitle = getResources().getString(R.string.invite_msg);
					String linkUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();

					intent = new Intent(Intent.ACTION_SEND);
					intent.setPackage("com.kakao.talk");
					intent.putExtra(Intent.EXTRA_SUBJECT, dialogTitle);
					intent.putExtra(Intent.EXTRA_TEXT, linkUrl);
					intent.setType("text/plain");

					intent = Intent.createChooser(intent, "Invite");
				} else {
					String dialogTitle = getResources().getString(R.string.invite_msg);
					String linkUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();

					intent = new Intent(Intent.ACTION_SEND);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Intent.EXTRA_SUBJECT, dialogTitle);
					intent.putExtra(Intent.EXTRA_TEXT, linkUrl);
					intent.setType("text/plain");

					intent = Intent.createChooser(intent, "Invite");
				}

				startActivity(intent);

			} catch (Exception e) {
				String text = getResources().getString(R.string.retry_msg);
				WordDataHelper.makeToast(text, Toast.LENGTH_SHORT).show();
			}
		});

		boardButton.setOnClickListener(view -> {
			// This handler and the video handler below don't check locked, so they always respond.
			boolean isConnect = WordDataHelper.isNetworkAvailable();
			String text = getResources().getString(R.string.internet_off);

			if (isConnect) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://board.example/quiz")));
			} else
				WordDataHelper.makeToast(text, Toast.LENGTH_SHORT).show();
		});

		youtubeButton.setOnClickListener(view -> {
			boolean isNetwork = WordDataHelper.isNetworkAvailable();

			if (isNetwork)
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://video.example/help")));
			else {
				String text = getResources().getString(R.string.network_off);
				WordDataHelper.makeToast(text, Toast.LENGTH_SHORT).show();
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops cookie syncing while the activity is in the background. onResume restarts it.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

}
