/*
 * Runs a Korean word quiz in which the player sees the initial consonants of a hidden word plus a
 * clue sentence, and rebuilds the word by tapping syllable keys. Two panels share the screen: a
 * 500-cell stage grid (frame2) where a stage is picked and a coin is spent, and the quiz panel
 * (frame1) where each stage is five questions. Control flows okButton → checkAnswer →
 * playAnswerAnimation → onQuestionFinished → nextQuestion, with the stage counters, the seed
 * cursor and the key-selection stack shared across these calls. Progress, coins and the highest
 * stage go to AppSettings and RelayPointStore.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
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
import android.widget.GridView;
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
import com.zalrotro.korea.util.ViewCleaner;
import com.zalrotro.korea.util.WordDataHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeps all quiz state in fields, so the handlers wired in onCreate and the private helpers must
 * stay in step on stackTop, seedIndex, questionCount and wrongCount.
 */
public class Choseng_Activity extends Activity {
	
	//진행 막대
	private ProgressBar questionBar;

	//광고 달기
	private InterstitialAd interstitialAd;
	//레이아웃
	private RelativeLayout frame2Layout, frame1Layout, problemKeyboard, explainKeyboard;
	private GridView gridView;
	private GridAdapter gridAdapter;

	private Button levelButton;
	private Button coinButton;
	
	//상수
	private final static int MAX_LEVEL = 500;
	
	//버튼들
	private ImageButton backKey, okButton, hintKey, clearKey;
	private ImageButton soundButton;
	private ImageButton finishButton, restartButton;
	
	//다듬은 정답 문장
	private String answer="", explanationText="";
	private int answerLength = 0;
	//타겟 문장
	private String typedInput="";
	/**
	 * Only indices 0 to 8 are bound in bindViews; nextQuestion caps words at nine syllables, so
	 * only those are used.
	 */
	private final TextView initialCells[] = new TextView[10];
	private TextView inputText, questionNumText;

    // 정답이미지 달기
	private ImageView answerMark, wordImage;
	
	//키패드 글자 키
	private final TextView keyViews[] = new TextView[14];
	/**
	 * The order matches keyViews, so a click is mapped back to its key index by comparing the
	 * clicked view's id against this table.
	 */
	private final int keyIds[] = {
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
	private final String keyLetters[] = new String[14];
	/**
	 * Stack of pressed key indices, with stackTop as its top; slot 0 stays 0 as the base, so
	 * pushes fill slots 1 and up.
	 */
	private final int selectedKeyIndex[] = new int[14];
	private final char initialChars[] = new char[10];
	private final String answerLetters[] = new String[10];

	// 한글 초성 19자
	private final static char CHOSEONG_CHARS[] = {
		'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
		'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
	};
	
	//랜덤모드로 소스 파일내의 단어 순서
	private int[] questionSeeds = new int[MAX_LEVEL*10];
	/**
	 * Uses the Unicode Hangul syllable layout, where the initial consonant advances every 21 × 28
	 * = 588 code points from 0xAC00. Example: '나' is 0xB098, offset 1176, 1176 / 588 = 2, so the
	 * result is 'ㄴ'. The input must be a precomposed syllable, or the index falls outside the
	 * table.
	 */
	private static char toChoseong(char ch) {
		//로직 설명.
		//중성 21가지와 종성 28가지를 곱한 588 글자마다 초성이 바뀝니다.
		//초성1개의 기준이 나왔습니다. 그럼 으로 ㄱ,ㄲ  순서대로 작동합니다.
		int syllableOffset = ch - 0xAC00;
		int choseongIndex = syllableOffset / (21 * 28);
		return CHOSEONG_CHARS[choseongIndex];
	}
	
	/**
	 * Indexed by a stage's cellStates value (0 to 3) to pick that grid cell's background.
	 */
	private int[] gridCellBackgrounds = {
			R.drawable.null_target,
			R.drawable.null_1,
			R.drawable.null_key,
			R.drawable.null_click
	};
	
	/**
	 * One entry per stage: 0 is the highest reached stage, 1 solved, 2 not yet reached, 3 an
	 * earlier stage that was picked.
	 */
	private int[] cellStates = new int[MAX_LEVEL]; //스테지 을 담기 위해서.
	
	private int coins = 0, highestStage=0, startStage=0, lastStage, currentStage = 0;
	private int questionCount=0, wrongCount=0;
	
	private boolean inGridMode = false;
	/**
	 * hintLevel counts hint presses for the current question, and soundOn is 1 for sound on and 0
	 * for off.
	 */
	private int  hintLevel = 0, stackTop = 0,soundOn = 0,seedIndex = 0;
	private boolean answerCorrect = false;
	private SoundPool soundPool;
	
	/**
	 * Index 1 is a free key and index 2 is a key already used in the current input.
	 */
	private  int[] keyBackgrounds = {
			R.drawable.null_null,
			R.drawable.n_img_puzzle_cell01,
			R.drawable.n_img_cell_blue01
    };

	/**
	 * Set to 1 on the first syllable tap and never cleared; it gates showing the interstitial when
	 * leaving.
	 */
	private int keyPressed = 0;

	/**
	 * Rebuilds every stage cell from highestStage and scrolls the grid to it. inGridMode is set so
	 * the next okButton press starts a stage rather than checking an answer.
	 */
	private void resetGridStates() {
		inGridMode = true;
		
		for (int i = 0; i < cellStates.length; i++) {
			cellStates[i] = 2; //아직 풀지 않은 스테지
		}
		
		//기본 세팅.
		for (int i = 0; i < highestStage; i++) {
			cellStates[i] = 1; //이미 푼 스테지
		}
		// Only highestStage is marked 0, so the grid starts with the frontier stage as the current
		// one.
		cellStates[highestStage] = 0; // 현재 최고 스테지
		gridView.setAdapter(gridAdapter);
			gridAdapter.notifyDataSetChanged();
			
			gridView.setSelection(highestStage);	
	}
	
	/**
	 * Level 0 shows the full first syllable in place of its initial; level 1 shows every other
	 * syllable. Example: a five-syllable word reveals cells 0, 2 and 4. Each call costs one coin,
	 * which is saved at once.
	 */
	private void revealHint(int level) {
		switch (level) {
		case 0: // 첫번째 글자만 공개
			initialCells[0].setText(answerLetters[0]);
			break;
			
		case 1: // 한 글자 건너 하나씩 공개
			for(int i =0;i<answerLength;i+=2) {
				initialCells[i].setText(answerLetters[i]);
			}
			break;

		}
			// The coin is taken for either level; the hint key checks for at least one coin before
			// calling here.
			coins--;
		  
		RelayPointStore.setRelayPoint(coins);
		coinButton.setText(String.valueOf(coins));
		levelButton.setText(String.valueOf(currentStage));
		coinButton.setText(String.valueOf(coins));
	}
	
	/**
	 * pressed 0 releases the key on top of the selection stack and pops it; any other value
	 * pushes keyIndex and locks that key. Pushes pre-increment, so slot 0 is left as the base of
	 * the stack.
	 */
	private void setKeyPressed(int keyIndex, int pressed) {
		
		// Releasing also makes the top-of-stack key clickable again before that slot is zeroed and
		// popped; the floor at 0 keeps repeated releases from going negative.
		if (pressed==0) {

			keyViews[keyIndex].setBackgroundResource(keyBackgrounds[1]);
			keyViews[selectedKeyIndex[stackTop]].setClickable(true);
			selectedKeyIndex[stackTop] = 0;
			stackTop--;
			if (stackTop<0) {
				stackTop =0;
			}
			
		}else {				
			stackTop++;
			selectedKeyIndex[stackTop] = keyIndex;
			keyViews[keyIndex].setBackgroundResource(keyBackgrounds[2]);
			keyViews[keyIndex].setClickable(false);
		}
	}

	/**
	 * Marks the typed syllables right or wrong and starts the result animation, whose end moves on
	 * to the next question. An input shorter than two characters after trimming is ignored, so
	 * nothing is scored.
	 */
	private void checkAnswer(String input) {
		input = input.trim();
		if (input.length() < 2)
			return;

		// Clears the selection stack for the next word; the keys are reset when nextQuestion
		// repaints the keypad.
		stackTop = 0;
		int answerMarkImage;

		if (input.equals(answer)) {
			answerCorrect = true;
			inputText.setText(explanationText);

			answerMarkImage = R.drawable.word_true;
			int soundID;

			// SoundPool.load is asynchronous, and the load-complete listener set in onCreate also
			// plays each sample once it has loaded.
			if (soundOn == 1) {
				soundID = soundPool.load(this, R.raw.ding, 1);
				int streamID = soundPool.play(soundID, 0.5f, 0.5f, 0, 0, 2.0f);

			}

		} else {

			if (soundOn == 1) {
				int soundID = soundPool.load(this, R.raw.bomb, 1);
				int streamID = soundPool.play(soundID, 0.5f, 0.5f, 0, 0, 2.0f);
			}

			// Any wrong answer in the five questions makes onQuestionFinished send the player to
			// the retry buttons instead of advancing.
			wrongCount++;
			answerCorrect = false;
			answerMarkImage = R.drawable.word_false;

		}
		answerMark.setImageBitmap(null);
		answerMark.setImageResource(answerMarkImage);
		playAnswerAnimation();

	}

	/**
	 * Builds one question: it picks the next word of at most nine syllables from questionSeeds,
	 * masks the word inside its clue, shows its initials, and fills the 14 keys with the answer's
	 * syllables, a decoy word's syllables and shuffled filler.
	 */
	private void nextQuestion() {

		// 키패드를 채울 기본 글자들
		String baseLetters[] = { "규", "눈", "댁", "론", "만", "봉", "십", "온", "준", "청", "토", "패", "협", "군" };
	
		// 문제 번호 갱신
		questionBar.setProgress(++questionCount);
		// questionCount drives both the progress bar (max 5) and the five-question end check.
		questionNumText.setText("(문제 "+questionCount+")"); // 문제 번호.
		
		wordImage.setVisibility(View.INVISIBLE);
		inputText.setVisibility(View.VISIBLE);
				
		// 기본 글자를 섞어서 14개 키에 넣는다.
		final int keySize = 14;		
		// The 14 fixed syllables are shuffled so that keys the answer and decoy do not overwrite
		// still get varied filler.
		final List<String> wordList = new ArrayList<String>(Arrays.asList(baseLetters).subList(0, keySize));
		Collections.shuffle(wordList);
		
		for (int i = 0; i < keySize; i++) {
			keyLetters[i] = wordList.get(i);
			selectedKeyIndex[i] = 0;
		}
		
		// 초성 칸 숨기기
		for(int k=0;k<9;k++) {
			initialCells[k].setVisibility(View.GONE);
		}
		
		// 문제 이용하기 위한 단계
		answerLength = 10;
		String hint = " ";
		// Keeps reading seeds until a word has nine syllables or fewer, which keeps every answer
		// index inside the nine initial cells. Each read advances seedIndex, which wraps to 0 at
		// the table's end.
		while(answerLength > 9) { // 9글자 이하 단어를 고르기 위해서 조건문 실행
			// 이부분은 적어도 문제 하기 위한 단어를 추려내기 위해서에 작동한다.
			int seedid = questionSeeds[seedIndex]+1; //해당 문제 번호.
			answer = WordDataHelper.readRelayWord(seedid);//해당 단어
			explanationText = "  "+WordDataHelper.readWordEntry(seedid, 3)+"  ";		//정답 후 보여줄 글
				hint = WordDataHelper.readWordEntry(seedid, 4); //힌트로 보여줄 글
			answerLength = answer.length(); //목표글자 구하기위해.
			seedIndex++;
			seedIndex=seedIndex%questionSeeds.length;
		}
		// Replaces the answer inside the clue with a blank so the clue does not give the word
		// away.
		if (hint.contains(answer)) { //힌트 글에 정답이 있으면 가린다
			hint = hint.replace(answer, "(   )");
		}
		hint= "  "+hint+"  "
				;
		inputText.setHint(hint); //힌트 표시
		// 입력 초기화
		typedInput="";
		inputText.setText("");

		try { 				
			// 다른 단어의 글자로 키패드 뒤쪽을 채운다.
			int decoySeedIndex = (seedIndex+20)%questionSeeds.length;
			// The decoy word is taken 20 seeds past the cursor, and its syllables are written from
			// key 13 downward.
			String decoyWord = WordDataHelper.readRelayWord(questionSeeds[decoySeedIndex]);
				int l = 0;
				
			for (int s = 0; s < decoyWord.length(); s++) { //마지막 키부터 거꾸로 채운다.
					String newText =  decoyWord.substring(s, (s+1)).trim();
					keyLetters[(keySize-1)-l] = newText;
					l++; 
			}					

			//정답 글자를 앞쪽 키에 넣는다.
			for (int j = 0; j < answerLength; j++) {
				// Answer syllables go into keys 0 upward, overwriting filler or decoy letters
				// there, and are kept in answerLetters for revealHint.
				String newText = answer.substring(j, (j+1)).trim();
					keyLetters[j] = newText;
					answerLetters[j] = newText; //힌트용으로 보관
			}
			// 정답 글자의 초성을 표시한다.
				for (int k=0;k<answerLength;k++) {
					// Initials are taken before the sort below, while
					// keyLetters[0..answerLength-1] still hold the answer in order.
					initialChars[k] = toChoseong(keyLetters[k].charAt(0));
					initialCells[k].setVisibility(TextView.VISIBLE);
					initialCells[k].setText(String.valueOf(initialChars[k]));
				}
				
				// Sorting by String order puts Hangul syllables in 가나다 order, so the answer's
				// position on the keypad reveals nothing.
				Arrays.sort(keyLetters); //가나다 순서로 정렬한다.
				
				//기본 키패드 디폴드 설정.
				for (int i = 0; i < keyLetters.length; i++) {
					keyViews[i].setText(keyLetters[i]);
					keyViews[i].setClickable(true);
					keyViews[i].setBackgroundResource(keyBackgrounds[1]);
				}
             
        } catch (Exception e) {

        	// A failure while building the keypad is printed and a toast is shown; the method
        	// still goes on to set up the keypad animation.
        	e.printStackTrace();
			Toast.makeText(getApplicationContext(), "-411-", Toast.LENGTH_LONG).show();


			}				
		// Assigns the layout animation for the keypad's children; the listener's callbacks are all
		// empty.
		LayoutAnimationController gridAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.grid_random_start_fade);
 		
	   keyboardLayout.setLayoutAnimation(gridAnimation);
	   keyboardLayout.setLayoutAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {

				}
			});	
		
	}

	/**
	 * Called at the end of each result animation. Until five questions are done it just asks the
	 * next one. After five, a clean stage advances, and any miss sends the player to the retry and
	 * finish buttons.
	 */
	private void onQuestionFinished() {
			
		
		if (questionCount>=5) {//문제 5개를 다 풀었으면.
			 Animation stageAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.sentence_ani);
			 
			 
				// Example: wrongCount 0 on stage 7 moves to stage 8; wrongCount 1 keeps stage 7
				// and rewinds seedIndex to 35.
				if (wrongCount==0) { //하나도 안틀렸으면.
					
					// 499 is the last grid index, so a clean run there goes back to the menu
					// instead of advancing.
					if(currentStage >= MAX_LEVEL - 1) {	//500스테지 이상이면.
						Toast toast = WordDataHelper.makeToast(getString(R.string.stage_last), Toast.LENGTH_SHORT);
						toast.show();
						
						showStageMenu();
						return;
					}
					
					// Reaching a new highest stage saves it and returns to the grid, where the
					// next stage costs a coin to enter.
					currentStage++;
					if (currentStage > highestStage) { //최고 스테지를 갱신한다.
						highestStage = currentStage;
						AppSettings.setChosengStage(currentStage);; //기억하기 위해서.
		
						levelButton.setText(String.valueOf(currentStage)); //다음 스테지위치
						Toast toast = WordDataHelper.makeToast(getString(R.string.stage_up), Toast.LENGTH_SHORT);
						toast.show();	
						showStageMenu();
						return;
					}
					// Here an earlier stage was replayed cleanly, so the next stage starts at
					// once, with counters reset, and control falls through to nextQuestion.
					levelButton.setText(String.valueOf(currentStage));
					levelButton.startAnimation(stageAnimation);
					//스테지 재구성
					questionCount=0;
					wrongCount = 0;
					// Each stage owns five consecutive seeds, so stage n starts at seed index n *
					// 5.
					seedIndex = currentStage * 5; //스테지 한번에 5문제씩이기 때문에
				}
				else { //현재 문제 다시 풀기 위해서
				   String str = " "+getString(R.string.stage_retry)+" ";
				   if (currentStage<highestStage) {
					   str =  " "+getString(R.string.oldstage_retry)+" ";
				   }
				   // The rewind makes the retry ask the same five words again.
				   seedIndex = currentStage * 5; //다시 문제 5개 풀기 위해서. 시작 위치로 다시 점프
				   inputText.startAnimation(stageAnimation);
				   levelButton.setText(String.valueOf(currentStage));
				   levelButton.startAnimation(stageAnimation);
				   inputText.setText(str); 
				   okButton.setVisibility(View.GONE); //정답 버튼 가리고
				   miniButtonLayout.setVisibility(View.VISIBLE); // 다시 풀기 버튼 보이기.
			       return;
				}
		}
		
		nextQuestion();
		
	}


	/**
	 * The ad loads once from onCreate. The field is cleared on load failure, after dismissal and
	 * when showing fails, so each loaded ad is shown at most once, and no new ad is requested
	 * afterward.
	 */
	private void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

		InterstitialAd.load(this, getResources().getString(R.string.admob_page_id), adRequest, new InterstitialAdLoadCallback() {

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {

				interstitialAd = null;

			}

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {

				Choseng_Activity.this.interstitialAd = interstitialAd;

				interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdShowedFullScreenContent() {
					}

					@Override
					public void onAdDismissedFullScreenContent() {

						Choseng_Activity.this.interstitialAd = null;

					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {

						Choseng_Activity.this.interstitialAd = null;
					}
				});

			}
		});

	}
	
	/**
	 * Reads stored settings and binds views. It must run before resetGridStates and any handler
	 * setup, since those use the views, highestStage and questionSeeds set here.
	 */
	private void bindViews() {

		soundButton = findViewById(R.id.g_dic_sound);
		if (AppSettings.isUseSound()){
			soundOn = 1;
			soundButton.setBackgroundResource(R.drawable.n_sound_on1);
		} else {
			soundOn = 0;
			soundButton.setBackgroundResource(R.drawable.n_sound_off1);
		}

		frame2Layout = findViewById(R.id.frame2);
		frame1Layout = findViewById(R.id.frame1);
		
		problemKeyboard = findViewById(R.id.problem_keyboard);
		explainKeyboard = findViewById(R.id.explain_keyboard);
		
		gridView = findViewById(R.id.gridview1);
		
		// Replaces the default-sized seed array with the table from WordDataHelper; nextQuestion
		// wraps seedIndex against this table's length.
		questionSeeds = WordDataHelper.loadIndexTable(5);
		
		
		questionNumText = findViewById(R.id.testNum);
		
		highestStage = AppSettings.getChosengStage();

		levelButton = findViewById(R.id.currentlevel);
		levelButton.setText(String.valueOf(highestStage));
		
		coinButton = findViewById(R.id.currentcoin);
		
		coins = RelayPointStore.getRelayPoint();

		// A stored balance below 1 is raised to 1 in memory, so a session always opens with at
		// least one coin.
		if (coins < 1)
			coins = 1;
		
		coinButton.setText(String.valueOf(coins));

		wrongCount = 0;
		
		// All stage cursors start at the saved highest stage, so the first okButton press enters
		// that stage.
		startStage = currentStage = lastStage = highestStage;
		seedIndex = currentStage * 5; //스테지 한번에 5문제씩이기 때문에
		

		backKey = findViewById(R.id.g_ib_keyboard_key_back);
		hintKey = findViewById(R.id.g_ib_keyboard_key_hint);
		clearKey = findViewById(R.id.g_ib_keyboard_key_clear);
		
		final RelativeLayout problemLayout = findViewById(R.id.g_rl_problem);
		final LinearLayout dicBottomLayout = findViewById(R.id.g_dic_bottom);
				
		//설정된 색상 번호로 배경화면을 정의 하는 부분.
	    int colorIndex = AppSettings.getStartColor() % ResourceIds.drawableIds.length;
	    // The stored start colour is reduced modulo ResourceIds.drawableIds.length and picks one
	    // background for both the problem area and the bottom bar.
	    problemLayout.setBackgroundResource(ResourceIds.colorIds[colorIndex]);
	      
	    dicBottomLayout.setBackgroundResource(ResourceIds.colorIds[colorIndex]);
	
		answerMark = findViewById(R.id.answercheck);
		wordImage = findViewById(R.id.g_tv_word_image);


		inputText = findViewById(R.id.g_tv_keyboard_input);
		
		keyViews[0] = findViewById(R.id.g_ib_keyboard_key_0);
		keyViews[1] = findViewById(R.id.g_ib_keyboard_key_1);
		keyViews[2] = findViewById(R.id.g_ib_keyboard_key_2);
		keyViews[3] = findViewById(R.id.g_ib_keyboard_key_3);
		
		keyViews[4] = findViewById(R.id.g_ib_keyboard_key_4);
		keyViews[5] = findViewById(R.id.g_ib_keyboard_key_5);
		keyViews[6] = findViewById(R.id.g_ib_keyboard_key_6);
		keyViews[7] = findViewById(R.id.g_ib_keyboard_key_7);
		
		keyViews[8] = findViewById(R.id.g_ib_keyboard_key_8);
		keyViews[9] = findViewById(R.id.g_ib_keyboard_key_9);
		keyViews[10] = findViewById(R.id.g_ib_keyboard_key_10);
		keyViews[11] = findViewById(R.id.g_ib_keyboard_key_11);
		
		keyViews[12] = findViewById(R.id.g_ib_keyboard_key_12);
		keyViews[13] = findViewById(R.id.g_ib_keyboard_key_13);
		

		initialCells[0] = findViewById(R.id.keyboard0); 
		initialCells[1] = findViewById(R.id.keyboard1); 
		initialCells[2] = findViewById(R.id.keyboard2); 
		initialCells[3] = findViewById(R.id.keyboard3); 
		initialCells[4] = findViewById(R.id.keyboard4);

		initialCells[5] = findViewById(R.id.keyboard5); 
		initialCells[6] = findViewById(R.id.keyboard6); 
		initialCells[7] = findViewById(R.id.keyboard7); 
		initialCells[8] = findViewById(R.id.keyboard8); 


		okButton = findViewById(R.id.g_ib_ok);
		
		miniButtonLayout = findViewById(R.id.mini_button);
		keyboardLayout = findViewById(R.id.g_ib_keyboard);
		
		finishButton = findViewById(R.id.ib_finish);
		restartButton = findViewById(R.id.ib_restart);

		questionBar = findViewById(R.id.g_pb_keyboard_limited_time);
		// The bar's max of 5 matches the five questions per stage counted in questionCount.
		questionBar.setMax(5); // 한 스테지는 5문제이기 때문에
		
	}

	private LinearLayout keyboardLayout, miniButtonLayout;


	/**
	 * Shows the right or wrong mark during the animation and, when it ends, hides it and calls
	 * onQuestionFinished. The answer is scored before the next question is built.
	 */
	private void playAnswerAnimation() {

		Animation animation = AnimationUtils.loadAnimation(
				AppContext.getContext(), R.anim.appear);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				try {
					
					answerMark.setVisibility(View.VISIBLE);

					// On a correct answer the explanation replaces the input text; setSelected
					// lets the TextView scroll it.
					if (answerCorrect)
						{
						inputText.setText(explanationText);
						inputText.setSelected(true);
						}

				} catch (Exception e) {

					e.printStackTrace();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// This callback is the only path from a scored answer to the next question.
				answerMark.setVisibility(View.INVISIBLE);
				inputText.setSelected(false);
				
				onQuestionFinished();
			}

		});

		answerMark.startAnimation(animation);
	}

	/**
	 * Renders the 500 stage cells. Each cell shows its stage number, with a background and text
	 * colour chosen from cellStates. Views are recycled through a ViewHolder kept in the tag.
	 */
	class GridAdapter extends BaseAdapter {
		final int layoutId;
		final LayoutInflater inflater;

		private GridAdapter(Context context, int layoutId) {
			this.layoutId = layoutId;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		private class ViewHolder {
			TextView label;

		}

		@Override
		public int getCount() {

			return MAX_LEVEL;
		}

		@Override
		public Object getItem(int item) {

			return 0;
		}

		@Override
		public long getItemId(int id) {

			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A recycled view already carries its holder, so findViewById runs only when a new
			// cell is inflated.
			View cell = convertView;
			ViewHolder holder;

			if (cell == null) {
				cell = inflater.inflate(layoutId, parent, false);
				holder = new ViewHolder();
				holder.label = cell	.findViewById(R.id.button_item);
				cell.setTag(holder);
			} else {
				holder = (ViewHolder) cell.getTag();
			}

			String display = "" + getItem(position);

			holder.label.setText(display);
			

			if (position>MAX_LEVEL) {
				return cell;
			}
			
			// The solved colour is the default, and only state 2 overrides it, so recycled cells
			// do not keep a stale colour.
			holder.label.setTextColor(getResources().getColor(R.color.solved_color));
						
			
			switch (cellStates[position]) {
			case 0: // 현재위치
				holder.label.setBackgroundResource(gridCellBackgrounds[0]);
				break;

			case 1:// 이미 푼 스테지
				holder.label.setBackgroundResource(gridCellBackgrounds[1]);
				break;


			case 2: // 아직 못 푼 스테지

				holder.label.setBackgroundResource(gridCellBackgrounds[2]);
				holder.label.setTextColor(getResources().getColor(R.color.notsolved_color));

				break;
				
			case 3: // 선택한 이전 스테지
				holder.label.setBackgroundResource(gridCellBackgrounds[3]);
				break;
			}
			
			holder.label.setText(String.valueOf(position)); //스테지 번호 표시

			return cell;
		}
	}
	
	/**
	 * Switches back to the stage grid, restores the OK button in place of the retry buttons, and
	 * resets both stage counters.
	 */
	private void showStageMenu() {
		
	      frame1Layout.setVisibility(View.INVISIBLE); 
		  frame2Layout.setVisibility(View.VISIBLE);
			
		  okButton.setVisibility(View.VISIBLE);
		  miniButtonLayout.setVisibility(View.GONE);
		  
		  explainKeyboard.setVisibility(View.VISIBLE);
		  problemKeyboard.setVisibility(View.INVISIBLE);

		  // This also sets inGridMode, so the next OK press starts a stage again.
		  resetGridStates();
		  // 디폴드 로 설정 스테지 시작.
		  questionCount = 0;
		  wrongCount = 0;
	}

	@Override
	public void onBackPressed() {

		// An interstitial is shown on leaving only if a syllable key was tapped this session and
		// an ad is loaded.
		if (keyPressed >0){
			if(interstitialAd !=null){
				interstitialAd.show(this);
			} }

		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {


        // requestWindowFeature and the window attributes have to be set before setContentView,
        // which is why they come ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.5f;

        getWindow().setAttributes(layoutParams);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.quizchoseng_activity);


        // API 30 and later hide the status bar through the insets controller; older versions use
        // the fullscreen flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars());
            }
        } else {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }

		loadInterstitialAd();


		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);

		// Up to five streams on the music stream. It must exist before bindViews, since answers
		// can play sounds.
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		bindViews();
    	
		// The adapter is built after bindViews because resetGridStates reads highestStage and sets
		// the adapter on gridView.
		gridAdapter = new GridAdapter(getApplicationContext(), R.layout.grid_list);
		gridView = findViewById(R.id.gridview1);
		gridView.setAdapter(gridAdapter);
		
		resetGridStates();
		questionBar.setMax(5);

		
		//소리 로딩이 끝나면 재생한다.
		soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> soundPool.play(sampleId, 100, 100, 1, 0, 1f));

		// Only stages up to highestStage can be picked. The previously picked cell is reset to 1,
		// the new one is marked 3 (or 0 if it is the frontier), and seedIndex jumps to that
		// stage's first seed.
		gridView.setOnItemClickListener((parent, v, position, id) -> {
			
			startStage = position;
			
			if (position <= highestStage) {
				seedIndex = position * 5; //스테지  에 맞게 다시 시작.
				// lastStage may be the frontier stage itself, whose cell then shows as solved
				// until resetGridStates runs again.
				cellStates[lastStage] = 1;

				if (position!=highestStage) {
					cellStates[position] = 3; //선택한 이전 스테지
				}
				else cellStates[position] = 0;
				
				lastStage = position;

				currentStage = position; // 현재 선택된 스테지 .
				gridAdapter.notifyDataSetChanged();
				
			}
			else {
				
				Toast toast =  WordDataHelper.makeToast(getString(R.string.stage_wrong), Toast.LENGTH_SHORT);
			    toast.show();
		 
			}
			});
		
		
		// Backspace pops the last pressed key and drops the last typed syllable. With an empty
		// stack, the typed text is left untouched.
		backKey.setOnClickListener(v -> {

			if (stackTop<1) {
				//첫번째 하나 을 상태를 바꾼다.
				setKeyPressed(selectedKeyIndex[0], 0);
			}
			else{
				setKeyPressed(selectedKeyIndex[stackTop], 0);
				try {
					if (typedInput.length() > 0)
					{
						typedInput =  typedInput.substring(0, typedInput.length() - 1);
					}
				} catch (Exception e) {
					e.printStackTrace();					
				}

				inputText.setText(typedInput);	
			}
		
		}); //삭제 키

		//확인 단계

		okButton.setOnClickListener(v -> {

			// The same button starts a stage while the grid is shown and submits the answer during
			// a quiz.
			if (inGridMode) {

				if (coins < 1) {

					Toast toast = WordDataHelper.makeToast(getString(R.string.useupstartmsg), Toast.LENGTH_LONG);
					toast.show();
				} else {
					// Only entering the frontier stage costs a coin; replaying an earlier stage is
					// free.
					if (currentStage >= highestStage) {
						coins--;
						Toast toast = WordDataHelper.makeToast(getString(R.string.useonecoin), Toast.LENGTH_SHORT);
						toast.show();
						RelayPointStore.setRelayPoint(coins); // 코인 저장
					}

					coinButton.setText(String.valueOf(coins));
					frame1Layout.setVisibility(View.VISIBLE);
					problemKeyboard.setVisibility(View.VISIBLE);
					frame2Layout.setVisibility(View.INVISIBLE);
					explainKeyboard.setVisibility(View.INVISIBLE);
					questionCount = 0;
					wrongCount = 0;

					nextQuestion();

					levelButton.setText(String.valueOf(currentStage));
					inGridMode = false;
				}

			} else {

				// hintLevel is reset after either branch, so each new question or stage starts at
				// hint level 0.
				checkAnswer(typedInput);
			}

			hintLevel = 0; //힌트 단계 초기화
		});

		finishButton.setOnClickListener(v -> {

			// This is the same ad gate as the back key; finish runs whether or not an ad was
			// shown.
			if (keyPressed >0){
				if (interstitialAd !=null){
					interstitialAd.show(Choseng_Activity.this); } }

			finish();
			overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
		});

		// Retries the current stage after a miss. seedIndex was already rewound in
		// onQuestionFinished, so the same five words return. No coin is spent here, but a frontier
		// stage with zero coins sends the player back to the grid.
		restartButton.setOnClickListener(v -> {

			okButton.setVisibility(View.VISIBLE);
			miniButtonLayout.setVisibility(View.GONE);

			questionCount=0;
			wrongCount = 0;
			hintLevel = 0;
			if (coins < 1 && currentStage==highestStage) {

				Toast toast =  WordDataHelper.makeToast(getString(R.string.usepointover), Toast.LENGTH_LONG);
				toast.show();

				showStageMenu();
				return;

			}

			levelButton.setText(String.valueOf(currentStage)); //스테지를 정상 표시하게.	
			coinButton.setText(String.valueOf(coins));

			nextQuestion();


		});

		clearKey.setOnClickListener(v -> clearInput());

		// Each press moves one hint level: level 0 reveals the first syllable, and level 1 reveals
		// every other syllable for words of four or more. Later presses only show a limit message.
		// A coin is charged only when revealHint runs, and the typed input is cleared after every
		// press.
		hintKey.setOnClickListener(v -> {

			if(coins<1){
				Toast toast = WordDataHelper.makeToast(getString(R.string.useupmsg), Toast.LENGTH_SHORT);
				toast.show();
			}
			else {
				Toast toast;

				switch (hintLevel) {
					case 0:
						revealHint(0);
						break;

					case 1:
						if (answerLength >= 4) {
							revealHint(1);
						}else{
							toast=WordDataHelper.makeToast(getString(R.string.cannotviewhint), Toast.LENGTH_SHORT);
							toast.show();
						}
						break;

					default:
						toast=WordDataHelper.makeToast(getString(R.string.maxviewhint), Toast.LENGTH_LONG);
						toast.show();
						break;
				}

                // The level advances even when the level-1 hint is refused for a short word, so a
                // second refusal shows the limit message.
                hintLevel++;

				clearInput();
			}

		});


		soundButton.setOnClickListener(v -> {
			// Toggles between 0 and 1; the choice lasts only for this screen and is not written
			// back to AppSettings.
			soundOn = (soundOn + 1) % 2;
			if (soundOn == 0)
				soundButton.setBackgroundResource(R.drawable.n_sound_off1);
			else
				soundButton.setBackgroundResource(R.drawable.n_sound_on1);
		});

		// 글자 키 입력
		for (int j = 0; j < keyViews.length; j++) {
			// Appends the tapped key's syllable and locks that key. Because pushes pre-increment
			// stackTop, the check below allows at most ten syllables: stackTop goes from 0 to 10
			// before input is refused.
			keyViews[j].setOnClickListener(v -> {
                wordImage.setVisibility(View.INVISIBLE);
				inputText.setVisibility(View.VISIBLE);

				keyPressed = 1;

				if (stackTop > 9)
                    return;

				int pickedKey = 0;

                // The view id is matched against keyIds to find the key index, which also indexes
                // the sorted keyLetters.
                for (int k = 0; k < keyViews.length; k++) {
                    if (v.getId() == keyIds[k]) {
                        setKeyPressed(k, 1); //활성화
                        pickedKey = k;

                    }
                }

                typedInput += keyLetters[pickedKey];
                inputText.setText(typedInput);
            });
		}		
	
			
	}

	@Override
	protected void onDestroy() {
        // The SoundPool is released here, after the window's views are passed to ViewCleaner.
        ViewCleaner.clean(getWindow().getDecorView());
		soundPool.release();

		System.gc();
		super.onDestroy();
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled here and finishes the activity directly, with the same ad gate
		// and slide animation as the finish button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (keyPressed >0) {
				if (interstitialAd !=null){
					interstitialAd.show(this); }}

			finish();
			overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {

		super.onPause();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Frees every key and zeroes the whole selection stack, including the base slot 0.
	 */
	private void resetKeys() {
		for (int i = 0; i < keyViews.length; i++) {
			keyViews[i].setBackgroundResource(keyBackgrounds[1]);
			keyViews[i].setClickable(true);
			selectedKeyIndex[i] = 0;
		}
	}

	/** Releases every key and empties the typed input (the clear key, and after each hint). */
	private void clearInput() {
		resetKeys();
		// stackTop has to return to 0 along with the cleared stack, or the next push would land
		// above stale slots.
		stackTop = 0;
		typedInput = "";
		inputText.setText("");
	}

}
