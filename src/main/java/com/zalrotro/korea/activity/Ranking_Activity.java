/*
 * Shows the latest game score in a dimmed pop-up. It merges the score into the personal top-five
 * list, which it saves and displays, and into the monthly top-five list, which it saves only when
 * AppSettings reports a new high score. If the nickname is not the default one and the score beats
 * the stored last point, it may raise the stored best and week-best scores. A raised best score
 * also creates an ApiRequester and sends a ranking request, whose response stores the top name and
 * the last point. Restart returns RESULT_OK; the finish button and Back both return
 * RESULT_CANCELED.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.util.ApiRequester;
import com.zalrotro.korea.util.JsonApiTask;
import com.zalrotro.korea.util.WordDataHelper;
import com.zalrotro.korea.phone.zigzagia.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 게임 결과와 순위를 보여 주고 기록을 갱신하는 화면
public class Ranking_Activity extends Activity {

    /**
     * The store rating button, made visible on a new record only while the rate check is 0.
     */
    private Button meritButton;
    /**
     * Returns true and asks for a new nickname when the nickname, lowercased, equals "marino";
     * onCreate then skips all score uploads.
     */
    private boolean checkNicknameChange(){
        boolean result = false;
        if(AppSettings.getNickName().toLowerCase().equals("marino")) {
            WordDataHelper.makeToast(getString(R.string.changenickname), Toast.LENGTH_LONG).show();
            result = true;
        }
        return result;
    }

    /**
     * Stores the score in the UserNamecheck setting only when it is strictly greater. For example,
     * with 800 stored, 900 is saved and returns true, while 800 returns false. Main_Activity
     * resets this setting to 0 on a month change.
     */
    private boolean updateBestScore(int iScore){
        boolean result = false;
        if(iScore > AppSettings.getUserNamecheck()){
            AppSettings.setUserNamecheck(iScore);
            result = true;
        }
        return result;
    }

    /**
     * The name sent is the trimmed nickname followed by the name password digits, and the reply is
     * handled by rankingCallback below.
     */
    private void uploadRecord(){
        if(!WordDataHelper.isNetworkAvailable()) return;

        String username = AppSettings.getNickName().trim() + String.valueOf(AppSettings.getNamePassword()).trim();
        String body;
        try {
            body = "n=" + java.net.URLEncoder.encode(username, "UTF-8") + "&g=" + 2 + "&t=" + 1;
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

    /**
     * Builds an ApiRequester from the nickname plus the password digits and the score, then shows
     * the join-record toast; offline it does neither.
     */
    private void saveRecordEntry(String mscore){
        if(WordDataHelper.isNetworkAvailable()) {
            String username = AppSettings.getNickName() + String.valueOf(AppSettings.getNamePassword()).trim();
            ApiRequester apiRequester = new ApiRequester(username, "1",mscore, 1);
            WordDataHelper.makeToast(getString(R.string.joinrecord), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the same RESULT_CANCELED result as the finish button, with relay_finish set
        // to 0.
        Intent data = new Intent();
        int curGameLevel = 0;
        data.putExtra("relay_finish", curGameLevel);
        setResult(RESULT_CANCELED, data);
        finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
    }

    /**
     * Decodes each name and drops its last 5 characters, which removes the five-digit password
     * appended to uploaded names (for example, "kim12345" becomes "kim"). The first record is
     * saved as "name--count". An empty array saves an empty first grade and leaves the last point
     * unchanged.
     */
    private JsonApiTask.JsonCallback rankingCallback = response -> {
        try {
            if (response != null) {

                String loaded = "";

                String strJson = new JSONObject(response).getString("result");
                if(strJson.compareToIgnoreCase("ERROR") == 0) {
                    System.out.println("[TRACE], JsonApiTask.CallBack.onResponse2(strJson) : " + response);
                    return;
                }

                JSONArray myArray = new JSONArray(strJson);
                for(int i=0; i<myArray.length(); i++) {
                    JSONObject rec = myArray.getJSONObject(i);
                    String name = URLDecoder.decode(rec.getString("name"), "UTF-8").trim();
                    if (name.length() > 5) name = name.substring(0, name.length() - 5);
                    String count = rec.getString("count");

                    if (i == 0) loaded = name + "--" + count;
                    if (i == myArray.length()-1) {
                        AppSettings.setLastPoint(Integer.parseInt(count));
                    }
                }

                AppSettings.setFirstGrade(loaded);
            } else {
                Toast.makeText(getApplicationContext(), "Network error!", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView. The window attributes dim
        // whatever lies behind the pop-up to half.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ranking_activity);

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

        // Applies the slide animation when the screen opens, the same one used when it closes.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
        ImageView result = findViewById(R.id.iv_game_result);
        TextView tvGameScore = findViewById(R.id.tv_game_score);
        meritButton = findViewById(R.id.merit);
        ImageButton ibtnFinish = findViewById(R.id.ib_finish);
        ImageButton ibtnRestart = findViewById(R.id.ib_restart);

        meritButton.setOnClickListener(v -> {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id="+getPackageName())
            );
            startActivity(intent); //구글 플레이 스토어로 이동
            meritButton.setVisibility(View.INVISIBLE);
            AppSettings.setCheckRate(1);
        });

        result.setBackgroundResource(R.drawable.img_popup_ranking_title_ranking);

        int iScore = AppSettings.getMycurrentPoint();
        tvGameScore.setText(String.valueOf(iScore));

        RelativeLayout[] rl_ranking = new RelativeLayout[5];
        TextView[] tv_rank_name = new TextView[5];
        TextView[] tv_rank_score = new TextView[5];

        StringBuilder rankList = new StringBuilder();
        String record;
        String username = AppSettings.getNickName();
        // insertRankEntry returns at least five name and score pairs, and rows 0 to 4 are read
        // here.
        String personalRanks[][] = WordDataHelper.insertRankEntry(AppSettings.getPersonTotalscore(), username, iScore);

        // The first four pairs end with "--" and the fifth does not, giving "name--score" repeated
        // five times with no trailing separator.
        for(int i=0; i<4; i++){
            rankList.append(personalRanks[i][0]);
            rankList.append("--");
            rankList.append(personalRanks[i][1]);
            rankList.append("--");
        }
        rankList.append(personalRanks[4][0]);
        rankList.append("--");
        rankList.append(personalRanks[4][1]);
        record = rankList.toString();
        AppSettings.setPersonTotalscore(record);

        for (int j = 0; j < 5; j++) {
            // Row views are found by name, rl_ranking_0 to rl_ranking_4, through getIdentifier.
            String namerankgrade = "rl_ranking_" + j;
            String namerankname = "tv_ranking_name_" + j;
            String namerankscore = "tv_ranking_score_" + j;

            int resid1 = this.getResources().getIdentifier(namerankgrade,"id",getPackageName());
            int resid2 = this.getResources().getIdentifier(namerankname,"id",getPackageName());
            int resid3 = this.getResources().getIdentifier(namerankscore,"id",getPackageName());

            rl_ranking[j] = findViewById(resid1);
            rl_ranking[j].setVisibility(View.VISIBLE);
            tv_rank_name[j] = findViewById(resid2);
            tv_rank_score[j] = findViewById(resid3);
            tv_rank_name[j].setText(personalRanks[j][0]);
            tv_rank_score[j].setText(personalRanks[j][1]);
        }

        boolean isNewRecord = AppSettings.isNewhighScore();
        boolean changeName = checkNicknameChange();

        // 기록 업데이트
        rankList = new StringBuilder();
        // The monthly list is always rebuilt, but it replaces the stored one only when isNewRecord
        // is true.
        String monthRanks[][] = WordDataHelper.insertRankEntry(AppSettings.getMonthtotalScore(), username, iScore);	//month
        for(int i=0; i<5; i++){
            if(i < 4) {
                rankList.append(monthRanks[i][0]).append("--").append(monthRanks[i][1]).append("--");
            }
            else {
                rankList.append(monthRanks[i][0]).append("--").append(monthRanks[i][1]);
            }
        }
        if(isNewRecord) { record = rankList.toString(); AppSettings.setMonthtotalScore(record); if(AppSettings.getCheckRate()==0) meritButton.setVisibility(View.VISIBLE); }

        if(!changeName){
            // Uploads need a score above the last point from the ranking data, and then one above
            // the stored best score.
            if(iScore > AppSettings.getLastPoint()) {
                boolean isBestScore = updateBestScore(iScore);
                if(isBestScore) {
                    saveRecordEntry(String.valueOf(iScore).trim());
                    uploadRecord();
                }
                // The week best rises with any score above the last point, even when the best
                // score was not beaten.
                if(iScore > AppSettings.getMyweekbestScore()) {
                    AppSettings.setMyweekbestScore(iScore);
                }
            }
        }

        // On a new record this shows a toast; the rating button was already shown by the check
        // above.
        if(isNewRecord) {
            WordDataHelper.makeToast(getString(R.string.newrecord), Toast.LENGTH_LONG).show();
            if(AppSettings.getCheckRate()==0) meritButton.setVisibility(View.VISIBLE);
        }

        ibtnFinish.setOnClickListener(v -> {
            Intent data = new Intent();
            int curGameLevel = 0;

            data.putExtra("relay_finish", curGameLevel);
            setResult(RESULT_CANCELED, data);

            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
        });

        // Restart returns RESULT_OK, while finish and Back return RESULT_CANCELED, so the caller
        // can tell them apart.
        ibtnRestart.setOnClickListener(v -> {
            Intent data = new Intent();

            setResult(RESULT_OK, data);

            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
        });
    }
}
