/*
 * Runs the start screen. It shows a daily word, the point total, a level that looks locked or
 * unlocked, a random grade picture and a background the user can cycle, and it sends taps on to
 * other screens. onCreate loads the unlock flags first. bindViews then reads the stored settings
 * into fields and attaches most buttons to one shared listener, and onCreate attaches the
 * remaining handlers and the result launcher afterwards. Before launching a screen that should
 * refresh this one, the code stores a marker in AppSettings, and the result callback switches on
 * that marker to reload points, level and unlock state. Level, background and sound choices are
 * written back to AppSettings as they change.
 */
package com.zalrotro.korea.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.ResourceIds;
import com.zalrotro.korea.phone.zigzagia.R;
import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.storage.RelayPointStore;
import com.zalrotro.korea.util.BitmapLoadTask;
import com.zalrotro.korea.util.ViewCleaner;
import com.zalrotro.korea.util.WordDataHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class Start_Activity extends AppCompatActivity
{

    /**
     * True when the current level may open the relay game. loadUnlockedFlags and updateLevelColor
     * set it, and the relay button reads it.
     */
    private boolean unlocked;
    private LinearLayout backgroundLayout;
    private RelativeLayout bodyLayout;
    private RelativeLayout titleLayout;
    private Button rankingButton;
    private ImageView selectImage;
    private TextView explainText;
    private TextView pointsText;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private TextView levelText;
    private ImageButton soundButton;
    /**
     * Always wrapped modulo ResourceIds.drawableIds.length, and used to pick both the body
     * drawable and the background color at the same position.
     */
    private int backgroundIndex = 0;
    private String[] levelNames = new String[4];
    /**
     * In mode 1 both arrays are replaced from stored data. In any other mode only the entry at
     * levelIndex is zeroed, so levelIndex must then be below 4.
     */
    private int[] levelFlagsA = new int[4];
    private int[] levelFlagsB = new int[4];
    /**
     * Position in levelNames and unlockedFlags, saved through AppSettings.setRelayDictionary. The
     * left arrow stops at 0 and the right arrow wraps.
     */
    private int levelIndex = 0;
    /**
     * Last total read from RelayPointStore. The point button compares it with 1000.
     */
    private int points = 0;
    private int mode;
    private boolean soundOn = false;
    /**
     * Created in onCreate, replaced by playSound for each sound played, and released in onDestroy.
     */
    private MediaPlayer player;
    private final int[] imageIds =
    {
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
            R.drawable.grade_image11
    };


    /**
     * One flag per level. Entry 0 is forced to 1 and entries 1 to 3 come from stored digits, so
     * entry 4 stays 0 and reads as locked in updateLevelColor.
     */
    private final int[] unlockedFlags = new int[5];

    /**
     * Registered in onCreate. Every launch that needs this screen refreshed afterwards goes
     * through it.
     */
    private ActivityResultLauncher<Intent> resultLauncher;

    /**
     * Shared by the views wired in bindViews. It dispatches on the view id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @SuppressLint("NonConstantResourceId")

        @Override
        public void onClick(View v)
        {
            Class<?> cls;
            Intent intent;
            switch (v.getId())
            {
                case R.id.ib_main_relay:
                    // A locked level plays the ding and shows a toast instead of opening the game.
                    if (unlocked) {
                        // This marker tells the result callback to reload points and level when
                        // the relay screen returns RESULT_OK.
                        AppSettings.setActivityResult(1234);
                        cls = RelayZigzag_Activity.class;
                        intent = new Intent(Start_Activity.this, cls);
                        resultLauncher.launch(intent);
                        overridePendingTransition(R.anim.appear, R.anim.normal_activity);
                    } else {
                        playSound(2);
                        WordDataHelper.makeToast(getString(R.string.unlimited), Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.point_num:
                    // Example: 1001 points shows the toast, while exactly 1000 still opens the
                    // coin screen.
                    if (points > 1000) {
                        WordDataHelper.makeToast(
                                getString(R.string.enoughbuycoin),
                                Toast.LENGTH_SHORT
                        ).show();
                        break;
                    } else {
                        AppSettings.setFreecoinIndex(1);
                        // The 2345 marker routes the result to the branch that also reloads the
                        // unlock flags after a purchase.
                        AppSettings.setActivityResult(2345);
                        cls = BuyCoin_Activity.class;
                        intent = new Intent(Start_Activity.this, cls);
                        resultLauncher.launch(intent);
                        break;
                    }
                case R.id.ib_main_setting:
                    AppSettings.setActivityResult(1234);
                    cls = Settings_Activity.class;
                    intent = new Intent(Start_Activity.this, cls);
                    resultLauncher.launch(intent);
                    overridePendingTransition(R.anim.translate_left, R.anim.normal_activity);
                    break;
                case R.id.tb_settings_freecoin:
                    AppSettings.setActivityResult(2345);
                    cls = FreeCoin_Activity.class;
                    intent = new Intent(Start_Activity.this, cls);
                    resultLauncher.launch(intent);
                    break;
                case R.id.tb_riddle:
                    cls = Riddle_Activity.class;
                    intent = new Intent(Start_Activity.this, cls);
                    startActivity(intent);
                    overridePendingTransition(R.anim.translate_left, R.anim.normal_activity);
                    break;
                case R.id.tb_settings_sokdam:
                    cls = SokdamQuiz_Activity.class;
                    intent = new Intent(Start_Activity.this, cls);
                    startActivity(intent);
                    overridePendingTransition(R.anim.translate_left, R.anim.normal_activity);
                    break;
                case R.id.tb_settings_relay_first:
                    cls = Choseng_Activity.class;
                    intent = new Intent(Start_Activity.this, cls);
                    startActivity(intent);
                    overridePendingTransition(R.anim.translate_left, R.anim.normal_activity);
                    break;
                case R.id.g_dic_sound:
                    // The toggle is saved, so bindViews restores the same state and icon on the
                    // next start.
                    if(!soundOn)
                    {
                        soundOn = true;
                        soundButton.setBackgroundResource(R.drawable.n_sound_on);
                    }
                    else
                    {
                        soundOn = false;
                        soundButton.setBackgroundResource(R.drawable.n_sound_off);
                    }
                    AppSettings.setUseSound(soundOn);
                    break;
                case R.id.select_image:
                {
                    // This is a fresh random draw, so the same picture may come up again.
                    Random random = new Random();
                    int i = random.nextInt(imageIds.length);
                    selectImage.setImageResource(imageIds[i]);
                    Animation animation = AnimationUtils.loadAnimation(
                            getApplicationContext(),
                            R.anim.image_shake
                    );
                    selectImage.startAnimation(animation);
                }
                break;
            }
        }
    };

    BitmapLoadTask.OnBitmapLoadedListener bitmapListener;
    {
        // A downloaded ad bitmap is passed to WordDataHelper.saveAdImage.
        bitmapListener = WordDataHelper::saveAdImage;
    }

    /**
     * 1 is click, 2 is ding and 3 is bomb. Any other value keeps nosound. Nothing plays while
     * sound is off. A request that comes in while a sound is still playing is dropped. The old
     * player is released and replaced with a new one. MediaPlayer.create returns null on failure, and
     * the catch absorbs the exception that follows.
     */
    private void playSound(int soundType)
    {
        int soundIndex = R.raw.nosound;
        if(!soundOn)
            return;
        switch(soundType)
        {
            case 3:
                soundIndex = R.raw.bomb;
                break;
            case 2:
                soundIndex = R.raw.ding;
                break;
            case 1:
                soundIndex = R.raw.click;
                break;
        }
        try
        {
            if(!player.isPlaying())
            {
                player.release();
                player = MediaPlayer.create(Start_Activity.this, soundIndex);
                player.setLooping(false);
                player.start();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the ad image only when the network is up and the stored new link differs from the
     * old one. The new link is saved as the old one before the download starts, so each new link
     * gets exactly one attempt, even if that attempt fails.
     */
    private void loadAd()
    {
        if(!WordDataHelper.isNetworkAvailable())
            return;
        String oldLink, newLink;
        oldLink = AppSettings.getAdOldlinkpage();
        newLink = AppSettings.getAdNewlinkpage();
        if(oldLink.equals(newLink))
            return;
        AppSettings.setAdOldlinkpage(newLink);
        try
        {
            new BitmapLoadTask(bitmapListener).execute("https://www.ad-server.example/adData/ad_image.png");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills unlockedFlags and sets unlocked for the stored level. Position 0 of the code string is
     * ignored, and positions 1 to 3 must be single digits, or substring or parseInt throws.
     * Example: "0101" gives flags 1,1,0,1, so a stored level of 2 leaves unlocked false. The
     * stored level must be below 5.
     */
    private void loadUnlockedFlags() {
        unlockedFlags[0] = 1;
        int flagsValue = AppSettings.getRelayDictionary();
        String codes = WordDataHelper.accessImageCode(0, 0, "");
        for (int i = 1; i < 4; ++i) {
            String code = codes.substring(i, i + 1);
            unlockedFlags[i] = Integer.parseInt(code);
        }
        // Only a flag of exactly 1 counts as unlocked here, while updateLevelColor accepts any
        // nonzero flag.
        unlocked = (unlockedFlags[flagsValue] == 1);
    }


    /**
     * Shows the word for the stored address, then moves that address forward. On a new day it
     * steps once, wrapped below 1000, and then every call steps once more. Example: address 5 on a
     * new day saves 6 and then 7; on the same day it saves 6.
     */
    private void showTodayWord()
    {
        int index = AppSettings.getTodayAddress();
        String today = getDayOfMonth();
        String text = WordDataHelper.readWordEntry(WordDataHelper.readTodayIndex(index) + 1, 3);
        explainText.setText(text);
        // a new day moves on to the next word
        if (!AppSettings.getTodayDate().equals(today))
        {
            index = (index + 1) % 1000;
            AppSettings.setTodayAddress(index);
            AppSettings.setTodayDate(today);
        }
        // This step runs on every call and is not wrapped, so the stored address can reach 1000 or
        // more.
        index = (index + 1);
        AppSettings.setTodayAddress(index);
    }

    /**
     * Returns only the two-digit day of the month, so showTodayWord treats the same day number in
     * different months as the same day.
     */
    @SuppressLint("SimpleDateFormat")
    private String getDayOfMonth()
    {
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        SimpleDateFormat simpleDate = new SimpleDateFormat("dd");
        return simpleDate.format(date);
    }

    /**
     * Shows the stored relay points, then reads a stored value through accessImageCode. If that
     * value is 10000 or less, 10001 is written back. Example: "9500" gives -500, so 10001 is
     * written; "10500" gives 500 and nothing changes. A value that is not a number throws in
     * parseInt, is caught, and stays as it is.
     */
    private void refreshPoints()
    {
        points = RelayPointStore.getRelayPoint();
        pointsText.setText(String.valueOf(points));
        int freecoins = 0;
        try
        {
            String freecoin = WordDataHelper.accessImageCode(0, 1, "1");
            freecoins = Integer.parseInt(freecoin);
            freecoins -= 10000;
            if(freecoins < 1)
            {
                WordDataHelper.accessImageCode(1, 1, "10001");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The order matters. updateBackground needs both layouts, showTodayWord needs
     * explainText, and updateLevelColor needs levelNames, selectImage and the unlock flags loaded
     * earlier in onCreate.
     */
    private void bindViews()
    {
        this.backgroundLayout = findViewById(R.id.tb_settings_start_background);
        this.bodyLayout = findViewById(R.id.start_body);
        this.titleLayout = findViewById(R.id.rl_title);



        this.levelText = findViewById(R.id.ib_main_level);
        this.rankingButton = findViewById(R.id.tb_settings_ranking);

        // Wrapped so that a stored index past the end of the drawable list still picks a valid
        // entry.
        this.backgroundIndex = AppSettings.getStartColor() % ResourceIds.drawableIds.length;
        this.levelIndex = AppSettings.getRelayDictionary();
        mode = AppSettings.getRelayStart();
        if (mode == 1) {
            levelFlagsA = WordDataHelper.parseCodesFixed(AppSettings.getRelayUsedData());
            levelFlagsB = WordDataHelper.parseCodesByMode(AppSettings.getRelayLastGrade(), 0);
        } else
        {
            levelFlagsB[this.levelIndex] = 0;
            this.levelFlagsA[this.levelIndex] = 0;
        }

        soundButton = findViewById(R.id.g_dic_sound);
        selectImage = findViewById(R.id.select_image);

        Random random = new Random();
        int i = random.nextInt(imageIds.length);
        // If setting the random picture fails, the first grade picture is used instead.
        try
        {
            selectImage.setImageResource(imageIds[i]);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            selectImage.setImageResource(imageIds[0]);
        }

        soundOn = AppSettings.isUseSound();
        if(!soundOn)
            soundButton.setBackgroundResource(R.drawable.n_sound_off);
        else
            soundButton.setBackgroundResource(R.drawable.n_sound_on);


        // updateBackground also writes the wrapped index back to AppSettings.
        this.updateBackground();

        this.explainText = findViewById(R.id.ib_word_explain);
        showTodayWord();
        this.leftButton = findViewById(R.id.btn_left);
        this.rightButton = findViewById(R.id.btn_right);
        this.levelNames = getResources().getStringArray(R.array.level_list);
        updateLevelColor();


        pointsText = findViewById(R.id.point_num);
        ImageButton mainSetting = findViewById(R.id.ib_main_setting);
        Button dicButton = findViewById(R.id.ib_main_relay);

        Button settingFreeCoin = findViewById(R.id.tb_settings_freecoin);
        Button riddleButton = findViewById(R.id.tb_riddle);
        Button sokdamButton = findViewById(R.id.tb_settings_sokdam);


        Button chosengButton = findViewById(R.id.tb_settings_relay_first);

        // The title, ranking and arrow handlers are attached in onCreate after this method
        // returns, because this method assigns those fields.
        chosengButton.setOnClickListener(clickListener);
        riddleButton.setOnClickListener(clickListener);
        sokdamButton.setOnClickListener(clickListener);


        pointsText.setOnClickListener(clickListener);
        settingFreeCoin.setOnClickListener(clickListener);
        mainSetting.setOnClickListener(clickListener);
        dicButton.setOnClickListener(clickListener);
        selectImage.setOnClickListener(clickListener);
        soundButton.setOnClickListener(clickListener);
    }

    /**
     * Reloads background, level, mode, points and picture after a purchase and redraws them. It
     * sets the level text but not its color, so the caller follows it with updateLevelColor.
     */
    private void refreshState()
    {
        backgroundIndex = AppSettings.getStartColor() % ResourceIds.drawableIds.length;
        levelIndex = AppSettings.getRelayDictionary();
        Random random = new Random();
        int i = random.nextInt(imageIds.length);
        try
        {
            selectImage.setImageResource(imageIds[i]);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            selectImage.setImageResource(imageIds[0]);
        }
        Animation animation = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.image_shake
        );
        selectImage.startAnimation(animation);

        mode = AppSettings.getRelayStart();

        if (mode == 1){
            levelFlagsA = WordDataHelper.parseCodesFixed(AppSettings.getRelayUsedData());
            levelFlagsB = WordDataHelper.parseCodesByMode(AppSettings.getRelayLastGrade(), 0);
        } else
        {
            levelFlagsB[this.levelIndex] = 0;
            this.levelFlagsA[this.levelIndex] = 0;
        }

        points = RelayPointStore.getRelayPoint();
        pointsText.setText(String.valueOf(points));
        updateBackground();
        levelText.setText(this.levelNames[this.levelIndex]);
    }

    /**
     * Uses the same index in ResourceIds.drawableIds and ResourceIds.colorIds, so colorIds must be
     * at least as long. Two writes to the start color follow, and the second one, backgroundIndex,
     * is what remains. Every caller wraps backgroundIndex first, so both writes store the same
     * value.
     */
    private void updateBackground()
    {
        int backgroundIdx = this.backgroundIndex % ResourceIds.drawableIds.length;
        int drawable = ResourceIds.drawableIds[backgroundIdx];
        int color = ResourceIds.colorIds[backgroundIdx];
        this.backgroundLayout.setBackgroundResource(color);
        AppSettings.setStartColor(backgroundIdx);
        this.bodyLayout.setBackgroundResource(drawable);
        AppSettings.setStartColor(this.backgroundIndex);
    }

    /**
     * Shakes the picture and shows the level name in opaque white, or at 0x88 alpha when that
     * level's flag is 0. levelIndex must be valid for both unlockedFlags and levelNames.
     */
    private void updateLevelColor()
    {
        Animation animation = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.image_shake
        );
        selectImage.startAnimation(animation);
        if(unlockedFlags[levelIndex] == 0)
        {
            this.levelText.setTextColor(0x88ffffff);
            unlocked = false;
        }
        else
        {
            this.levelText.setTextColor(0xffffffff);
            unlocked = true;
        }
        this.levelText.setText(this.levelNames[this.levelIndex]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme and the no-title feature are set before super.onCreate and setContentView,
        // because window features must be requested before content is added.
        setTheme(R.style.Theme_TypeA);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activity);

        // hide the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null)
                insetsController.hide(WindowInsets.Type.statusBars());
        }
        else
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        this.loadAd();

        this.loadUnlockedFlags();
        this.bindViews();

        if(!WordDataHelper.isNetworkAvailable())
        {
            WordDataHelper.makeToast(
                    getString(R.string.adnetwork_off),
                    Toast.LENGTH_LONG
            ).show();
        }
        refreshPoints();
        // The player must exist before any button can reach playSound, which calls isPlaying on
        // it.
        player = new MediaPlayer();
        // Clearing the purchase flag means the 2345 branch reloads unlock state only when a
        // purchase happens after this point.
        AppSettings.setBuyCoin(false);

        // Each tap on the title steps the background, wrapping to 0 after the last entry.
        titleLayout.setOnClickListener(v -> {
            backgroundIndex = (backgroundIndex + 1) % ResourceIds.drawableIds.length;
            updateBackground();
        });

        rankingButton.setOnClickListener(v -> {
            AppSettings.setActivityResult(1234);
            Intent intent = new Intent(Start_Activity.this, AccessServer_Activity.class);
            resultLauncher.launch(intent);
        });

        // There is no wrap to the last level. At 0 the index stays put, a ding plays and nothing
        // is saved.
        leftButton.setOnClickListener(v -> {
            levelIndex = levelIndex - 1;
            if(levelIndex < 0)
            {
                levelIndex = 0;
                playSound(2);
            }
            else
            {
                playSound(1);
                AppSettings.setRelayDictionary(levelIndex);
                updateLevelColor();
            }
        });

        // Example with four level names: index 3 steps to 0.
        rightButton.setOnClickListener(v -> {
            levelIndex = levelIndex + 1;
            levelIndex = levelIndex % levelNames.length;
            playSound(1);
            AppSettings.setRelayDictionary(levelIndex);
            updateLevelColor();
        });

        // Registered during onCreate, before the activity is started, as the activity result API
        // requires. Nothing runs unless the result is RESULT_OK, and the marker read here is the
        // one stored just before the launch.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        switch (AppSettings.getActivityResult()) {
                            case 1234:
                                points = RelayPointStore.getRelayPoint();
                                pointsText.setText(String.valueOf(points));
                                levelIndex = AppSettings.getRelayDictionary();
                                updateLevelColor();
                                break;
                            case 2345:
                                points = RelayPointStore.getRelayPoint();
                                pointsText.setText(String.valueOf(points));
                                if (AppSettings.isBuyCoin()) {
                                    AppSettings.setBuyCoin(false);
                                    loadUnlockedFlags();
                                    refreshState();
                                    updateLevelColor();
                                }
                                break;
                        }

                        // The point animation plays after either branch and for any other marker
                        // value.
                        Animation pointAnimation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.point_ani);
                        pointsText.startAnimation(pointAnimation);
                    }
                }
        );
    }

    @Override
    protected void onResume() { super.onResume(); }

    @Override
    public void onPause() { super.onPause(); }

    @Override
    protected void onDestroy()
    {
        // Views are cleaned before the player is released and the reference dropped.
        ViewCleaner.clean(getWindow().getDecorView());
        if (player != null)
        {
            player.release();
            player = null;
        }

        System.gc();
        super.onDestroy();
    }

}
