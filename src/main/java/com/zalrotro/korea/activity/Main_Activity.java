/*
 * Shows a logo that slides in from above, then prepares the word, Korean-data and sound folders
 * under the app's files directory and opens Start_Activity. When the animation starts, it reads
 * the stored data version and requests a remote version text. When the animation ends, it checks
 * the data folders. New folders, or a device version file that differs from the stored version,
 * trigger a background asset copy that goes straight to the start screen. A matching version
 * instead compares the stored version with the remote one and may show an update box. Separately,
 * onCreate fetches an ad link and, when online, ranking data that can reset the monthly score
 * settings in AppSettings.
 */
package com.zalrotro.korea.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.ZalrotroApplication;
import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.util.AsyncLoader;
import com.zalrotro.korea.util.InstallProgressDialog;
import com.zalrotro.korea.util.JsonApiTask;
import com.zalrotro.korea.util.TextDownloadTask;
import com.zalrotro.korea.util.TtsHelper;
import com.zalrotro.korea.util.WordDataHelper;
import com.zalrotro.korea.phone.zigzagia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 로고 애니메이션 후 데이터를 준비하고 시작 화면으로 넘어가는 화면
public class Main_Activity extends AppCompatActivity {

    /**
     * Stays 0 unless the default locale is Korean (1), Chinese (2) or Japanese (3); the value is
     * stored as the device language on first setup.
     */
    private int language = 0;
    private ImageButton cancelButton;
    private ImageButton okButton;
    private ImageView mainImage;
    private LinearLayout contentLayout;
    private final int[] logoImages = {
            R.drawable.img_zalrotro_logo_spring,
            R.drawable.img_zalrotro_logo_summer,
            R.drawable.img_zalrotro_logo_fall,
            R.drawable.img_zalrotro_logo_summer
    };
    private InstallProgressDialog loadingDialog; // 메인으로 넘어가기 전 로딩 화면
    private boolean ttsInstalled = false;
    /**
     * remoteVersion stays 0 when offline or when the response cannot be parsed, so
     * showUpdateOrProceed then offers no update against a non-negative local version.
     */
    private int remoteVersion = 0;
    private int localVersion = 0;

    /**
     * Takes characters 7 to 9 as the remote version and character 1 as the ad value. Either parse
     * failing, or a response shorter than 10 characters, is caught and resets remoteVersion to 0,
     * even if the version part was already set.
     */
    private final TextDownloadTask.OnTextLoadedListener versionCallback = response -> {
        try {
            if (response != null) {
                // Example: a response "x5xxxxx123" gives remoteVersion 123 and ad value 5.
                remoteVersion = Integer.parseInt(response.substring(7, 10));
                AppSettings.setAdValue(Integer.parseInt(response.substring(1, 2)));
            } else {
                remoteVersion = 0;
            }
        }catch (Exception e){
            e.printStackTrace();
            remoteVersion = 0;
        }
    };

    // TTS 설치 화면을 엽니다
    private void openTtsInstall(){
        Intent intent = new Intent();
        intent.setClass(AppContext.getContext(), TTSInstall_Activity.class);
        startActivity(intent);
    }

    // 시작 애니메이션을 실행
    private void startIntroAnimation(){
        // Moves the logo vertically from two of its own heights above its place down to its place,
        // with no horizontal movement; setFillAfter keeps it at the end position.
        TranslateAnimation translateAnimation =
                new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, -2.0f,
                        Animation.RELATIVE_TO_SELF, 0f
                );
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(2333); // 2.333 sec
        // The overshoot interpolator carries the logo past its resting point and back before it
        // settles.
        translateAnimation.setInterpolator(this, android.R.anim.overshoot_interpolator);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Reading the local version and starting the remote request here gives the request
                // the length of the animation to return before initDataDirectories can reach
                // showUpdateOrProceed.
                localVersion = AppSettings.getDataVersion();
                fetchRemoteVersion();
                mainImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // ttsInstalled holds whether TTS is installed (set in bindViews). Without TTS the
                // install screen opens, but data preparation still goes on.
                if (!ttsInstalled) openTtsInstall();
                initDataDirectories();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        mainImage.startAnimation(translateAnimation);
    }

    // 새 버전이 있으면 안내 상자를 보이고, 없으면 시작 화면으로 넘어갑니다
    private void showUpdateOrProceed(){
        // Example: local 105 and remote 107 show the update box; remote 0 (offline) or 105 goes
        // straight to the start screen.
        if(localVersion < remoteVersion) contentLayout.setVisibility(View.VISIBLE);
        else openStartActivity();
    }

    // Assets 파일을 백그라운드에서 장치로 복사한 뒤 시작 화면으로 넘어갑니다
    private void copyAssetsInBackground(){

        // The 0 argument and the null result carry no data. onStart runs before the copy, and
        // onResult opens the start screen only after every copy section has run.
        new AsyncLoader<Integer, Integer>() {

            @Override
            protected Integer computeInBackground(Integer data) {
                copyAssetsToStorage();
                return null;
            }

            @Override
            protected void onStart() {
                loadingDialog.show();
                // Seeds the name password before the copy begins, so a value exists even on a
                // first install.
                initRandomScore();
            }

            @Override
            protected void onResult(Integer result) {
                // loadingDialog can be null here because onDestroy clears it when it was still
                // showing.
                if(loadingDialog != null) loadingDialog.cancel();
                openStartActivity();
            }
        }.execute(0);
    }

    /**
     * Stores the trimmed response as the ad link page.
     */
    TextDownloadTask.OnTextLoadedListener urlCallback = response -> AppSettings.setAdNewlinkpage(response.trim());

    private void loadAdUrl() {
        // Offline, no ad link request is made and the stored link is left unchanged.
        if(!WordDataHelper.isNetworkAvailable()) return;

        try {
            new TextDownloadTask(urlCallback).execute("https://www.wordgame.example/adData/app.url.txt");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchRemoteVersion()
    {
        // Offline, no request is made, so remoteVersion keeps its initial 0.
        if (!WordDataHelper.isNetworkAvailable()) return;

        try {
            new TextDownloadTask(versionCallback).execute("https://www.wordgame.example/appVersion/chosengversion.url.txt");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 데이터 디렉토리 준비 및 데이터 버전 확인
    private void initDataDirectories(){

        // All data lives under the app's internal files directory, in a Zalrotro folder with three
        // subfolders.
        String deviceZalrotroDir = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro";
        String deviceWordDir =  AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/wordDir";
        String deviceKorDataDir = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/korData";
        String deviceSoundDir = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/sound";

        File fileZalrotroDir = new File(deviceZalrotroDir);
        File fileWordDir =  new File(deviceWordDir);
        File fileKorDataDir = new File(deviceKorDataDir);
        File fileSoundDir = new File(deviceSoundDir);

        // zalrotro 없을 시 디렉토리 생성
        if(!fileZalrotroDir.exists()){
            // The flags start true so that a folder which already exists counts as created. Each
            // mkdirs runs only if the previous step succeeded, and mkdirs on wordDir also creates
            // the Zalrotro parent.
            boolean wordDirCreated = true;
            boolean korDataDirCreated = true;
            boolean soundDirCreated = true;

            if(!fileWordDir.exists()) {
                wordDirCreated = fileWordDir.mkdirs();
            }
            if(wordDirCreated){
                if(!fileKorDataDir.exists()) {
                    korDataDirCreated = fileKorDataDir.mkdirs();
                }
            } else korDataDirCreated = false;
            if(korDataDirCreated){
                if(!fileSoundDir.exists()){
                    soundDirCreated = fileSoundDir.mkdirs();
                }
            } else soundDirCreated = false;
            // Assets are copied only when all three folders are in place.
            if(soundDirCreated){
                copyAssetsInBackground();
            }

            //시스템의 표준언어 등을 체크후 적용..
            if(Locale.getDefault().equals(Locale.KOREA)) language = 1;
            if(Locale.getDefault().equals(Locale.CHINA)) language = 2;
            if(Locale.getDefault().equals(Locale.JAPAN)) language = 3;
            // Locale.equals compares language, country and variant, so ko-KR matches KOREA, while
            // a locale such as plain ko leaves language at 0.
            AppSettings.setDeviceLang(language);

            // Sets the use language and word level from the detected locale: 0 gives (1, 0),
            // Korean gives (0, 2), and Chinese or Japanese give (1, 1).
            switch(language)
            {
                case 0:
                    AppSettings.setUseLanguage(1);
                    AppSettings.setWordLevel(0);
                    break;
                case 1:
                    AppSettings.setUseLanguage(0);
                    AppSettings.setWordLevel(2);
                    break;
                default:
                    AppSettings.setUseLanguage(1);
                    AppSettings.setWordLevel(1);
                    break;
            }
        } else {
            // version.dat 존재 여부 확인
            String strDataVersion = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/version.dat";
            // The device file's existence and length decide whether and how much is read, while
            // the bytes come from the bundled asset version.dat. iDataVersion stays 0 if the file
            // is missing or empty, or if the read fails.
            File fileDataVer = new File(strDataVersion);
            int iDataVersion = 0;
            byte[] buffer;

            if(fileDataVer.exists()){
                // version.dat 파일이 존재하면 읽기
                try {
                    InputStream is = AppContext.getContext().getAssets().open("Zalrotro/version.dat");
                    buffer = new byte[(int)fileDataVer.length()];
                    int bytesRead = is.read(buffer);
                    if(bytesRead > 0) {
                        String fileData = new String(buffer);
                        iDataVersion = Integer.parseInt(fileData.trim());
                    }
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A match goes on to the update check. Any difference, such as a stored 0 after
            // cleared settings against a file value of 3, causes a full recopy instead.
            if(iDataVersion == AppSettings.getDataVersion()){
                showUpdateOrProceed();
            } else {
                // 데이터가 없거나 버전이 다를 경우 다시 복사
                String totalscore = AppSettings.getTotalScore();
                // The default score string splits on "--" into 10 parts. A stored value with fewer
                // than 4 parts (an empty string gives 1) is replaced before the copy.
                String scoreParts[] = totalscore.split("--");
                if(scoreParts.length < 4) AppSettings.setTotalScore("ACORN--1500--MARINO--1100--LION--900--TIGER--700--BEAR--500");
                copyAssetsInBackground();
            }
        }
    }

    private void fetchRankingIfOnline()
    {
        // fetchRankingData checks the network again itself.
        if (WordDataHelper.isNetworkAvailable()) fetchRankingData();
    }

    // Assets 데이터를 장치 스토리지에 복사
    private void copyAssetsToStorage() {

        // Runs on the background thread. Each of the four sections has its own try, so a failure
        // in one folder does not stop the later ones, but an exception mid-loop skips the rest of
        // that folder.
        String strWordDir = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/wordDir";
        String strKorDataDir = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/korData";
        String strSoundDir = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/sound";
        // Captured before the version copy below changes the stored data version, so the sound
        // section sees the pre-copy value.
        int storedVersion = AppSettings.getDataVersion();

        try {
            // 파일 복사 trail > copy wordDir
            String strFilelistName[] = AppContext.getContext().getAssets().list("Zalrotro/wordDir");
            for(String fileName : strFilelistName){

                // This runs before version.dat is copied, so it also reads the old version. On a
                // first install (version 0), bookmark.idx and image.dat are copied; after that,
                // the device copies are kept.
                if(AppSettings.getDataVersion() != 0
                        && (fileName.equals("bookmark.idx") || fileName.equals("image.dat"))){
                    continue;
                }

                InputStream is = AppContext.getContext().getAssets().open("Zalrotro/wordDir/" + fileName);
                OutputStream os = new FileOutputStream(strWordDir + "/" + fileName);

                // Streams in 1024-byte chunks until read returns -1.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }

                is.close();
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // version 복사
            InputStream isVersion = AppContext.getContext().getAssets().open("Zalrotro/version.dat");
            OutputStream osVersion = new FileOutputStream(AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/version.dat");

            byte[] buffer = new byte[1024];
            int length;
            while ((length = isVersion.read(buffer)) != -1) {
                osVersion.write(buffer, 0, length);
            }
            // Parses the buffer left by the last read. new String covers all 1024 bytes, and trim
            // strips the trailing zero bytes (code 0 is below space), so a file holding "7" yields
            // 7.
            String fileData = new String(buffer);
            int iDataVersion = Integer.parseInt(fileData.trim());
            // The stored version becomes the value the next launch compares against in
            // initDataDirectories.
            AppSettings.setDataVersion(iDataVersion);
            isVersion.close();
            osVersion.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // trail copy korData
            String strFilelistName[] = AppContext.getContext().getAssets().list("Zalrotro/korData");
            for(String fileName : strFilelistName){

                InputStream is = AppContext.getContext().getAssets().open("Zalrotro/korData/" + fileName);
                OutputStream os = new FileOutputStream(strKorDataDir + "/" + fileName);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                is.close();
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // trail copy sound
            String strFilelistName[] = AppContext.getContext().getAssets().list("Zalrotro/sound");
            for(String fileName : strFilelistName){

                // The version stored before this copy decides, as for wordDir: a first install
                // copies adimage.png, and later copies keep the device's image.
                if(storedVersion != 0
                        && (fileName.equals("adimage.png"))){
                    continue;
                }

                InputStream is = AppContext.getContext().getAssets().open("Zalrotro/sound/" + fileName);
                OutputStream os = new FileOutputStream(strSoundDir + "/" + fileName);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                is.close();
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A "result" of ERROR, in any case, is logged and ignored. Otherwise "result" is parsed as an
     * array of records. The first record's count can reset the monthly settings, and the last
     * record's count becomes the last point.
     */
    private final JsonApiTask.JsonCallback rankingCallback = response -> {
        try {
            if (response != null) {

                String strJson = new JSONObject(response).getString("result");
                if(strJson.compareToIgnoreCase("ERROR") == 0) {
                    System.out.println("[TRACE], JsonApiTask.CallBack.onResponse2(strJson) : " + response);
                    return;
                }

                JSONArray myArray = new JSONArray(strJson);
                for(int i=0; i<myArray.length(); i++) {
                    JSONObject rec = myArray.getJSONObject(i);
                    String count = rec.getString("count");

                    if (i == 0){
                        // The monthly reset applies only when the array has fewer than 5 records
                        // and the first count differs from the stored month value. It resets the
                        // week best to 100, the monthly list to defaults and the best score to 0.
                        if (myArray.length() < 5){
                            int comp = Integer.parseInt(count);
                            if (comp != AppSettings.getMonthChange()){
                                AppSettings.setMyweekbestScore(100);
                                AppSettings.setMonthtotalScore("ACORN--1500--MARINO--1100--LION--900--TIGER--700--BEAR--500");
                                AppSettings.setMonthChange(comp);
                                AppSettings.setUserNamecheck(0);
                                AppSettings.setChangeRecord(false);
                                AppSettings.setTotalMonthscore("0");
                            }
                        }
                    } else if (i == myArray.length()-1) {
                        // Ranking_Activity compares each new score against this last point before
                        // uploading.
                        AppSettings.setLastPoint(Integer.parseInt(count));
                    }
                }
            }
            else {
                Toast.makeText(getApplicationContext(), "Network error!", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    };

    // Ranking data
    private void fetchRankingData(){
        // Offline, no request is sent and the stored ranking settings stay as they are.
        if(!WordDataHelper.isNetworkAvailable()) return;

        String body;
        try {
            // Form-encoded body: the name is URL-encoded as UTF-8, with g=2 and t=9.
            // Ranking_Activity sends the same form with t=1 and the player's own name.
            body = "n=" + java.net.URLEncoder.encode("iloveRelayGame", "UTF-8") + "&g=" + 2 + "&t=" + 9;
        }
        catch (java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        try{
            new JsonApiTask(rankingCallback).execute("https://www.wordgame.example/api/v2/q-00r", body);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void initRandomScore(){
        // A password above 10000 is kept. Otherwise nextInt(89000) + 11000 gives 11000 to 99999,
        // which is always above 10000, so it is set only once.
        if(AppSettings.getNamePassword() > 10000) return;
        AppSettings.setNamePassword(new Random().nextInt(89000) + 11000);
    }

    // UI 초기화
    private void bindViews()
    {
        contentLayout = findViewById(R.id.ll_content);
        cancelButton = findViewById(R.id.ib_cancel);
        TextView tvContent = findViewById(R.id.is_explain);
        okButton = findViewById(R.id.ib_ok);
        // The update text is set now, but its layout only becomes visible through
        // showUpdateOrProceed.
        tvContent.setText(getString(R.string.newversion));

        // Sets up TTS now when it is already installed, and records that in ttsInstalled.
        if(TtsHelper.isTtsInstalled()){
            ttsInstalled = true;
            ((ZalrotroApplication)ZalrotroApplication.getInstance()).initTts();
        } else ttsInstalled = false;

        mainImage = findViewById(R.id.iv_main_zalrotro);
        loadingDialog = new InstallProgressDialog(this, 0);
    }

    /**
     * finish removes this screen from the back stack, so Back from the start screen does not
     * return here.
     */
    private void openStartActivity(){
        startActivity(new Intent(this, Start_Activity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the window is created with it.
        setTheme(R.style.Theme_MainA);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // API 30 and above hide the status bar through the insets controller; older versions use
        // the fullscreen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                // Hide the status bar.
                controller.hide(WindowInsets.Type.statusBars());
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        bindViews();
        loadAdUrl(); //path for app link page.

        // Starts the Mobile Ads SDK with an empty completion callback.
        MobileAds.initialize(Main_Activity.this, initializationStatus -> {});

        mainImage.setBackgroundResource(logoImages[0]);
        fetchRankingIfOnline();	//ranking data list
        startIntroAnimation();

        // Tapping the logo opens the start screen at any time, without waiting for the data check.
        mainImage.setOnClickListener(view -> openStartActivity());

        cancelButton.setOnClickListener(view -> openStartActivity());

        // Opens this package's store page through the market scheme and closes the screen.
        okButton.setOnClickListener(view -> {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id="+getPackageName())
            );
            startActivity(intent); //구글 플레이 스토어로 이동
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing a showing dialog keeps its window from outliving the activity. The null then
        // makes onResult skip its cancel.
        if (loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        finish();
    }
}
