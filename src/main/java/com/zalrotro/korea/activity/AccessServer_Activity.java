/*
 * Popup screen showing three score rankings: the player's own, a network list fetched on open, and
 * last month's list downloaded as text. Each source is a string split on "--"; loadRanking turns
 * it into RankingItem rows after resetViews swaps in a fresh list and adapter, and the buttons
 * pick which string is drawn. The network reply and the downloaded text arrive through callbacks
 * that update rankingData and lastScore, so what the tabs show depends on when they land. The rank
 * stored in each item tells RankingAdapter whether to draw an icon, a number or a last-month
 * field.
 */
package com.zalrotro.korea.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.util.JsonApiTask;
import com.zalrotro.korea.util.TextDownloadTask;
import com.zalrotro.korea.util.WordDataHelper;
import com.zalrotro.korea.phone.zigzagia.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessServer_Activity extends androidx.appcompat.app.AppCompatActivity {
    private Button rankingButton1;
    private Button rankingButton2;
    private Button rankingButton3;
    private AdView adView;
    private FrameLayout adContainer;
    private ListView listView;
    private RankingAdapter adapter;
    private ArrayList<RankingItem> rankingItems;
    /**
     * Read once when the activity is constructed, so later changes in AppSettings are not seen by
     * this screen.
     */
    private final String personalScores = AppSettings.getPersonTotalscore();
    /**
     * Replaced by the downloaded text in fetchRankingFile, emptied if the download cannot start,
     * and set to "0" when a row's count fails to parse.
     */
    private String lastScore = AppSettings.getTotalMonthscore();
    /**
     * Holds the placeholder "null" (4 characters) until the reply in requestRanking arrives;
     * requestRanking and loadRanking mode 1 both treat strings of 10 characters or fewer as no
     * data.
     */
    private String rankingData = "null";
    /**
     * Ten icons for the top positions; ranks 0 to 9 index this array directly in getView.
     */
    private final int [] rankIconIds = new int[] {
            R.drawable.img_popup_rank_icn01, R.drawable.img_popup_rank_icn02, R.drawable.img_popup_rank_icn03,
            R.drawable.img_popup_rank_icn04, R.drawable.img_popup_rank_icn05, R.drawable.img_popup_rank_icn06,
            R.drawable.img_popup_rank_icn07, R.drawable.img_popup_rank_icn08, R.drawable.img_popup_rank_icn09,
            R.drawable.img_popup_rank_icn10};

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.disappear, R.anim.normal_activity);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and attributes are set before setContentView; the 0.5 dim darkens the
        // activity beneath this one.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accessserver_activity);

        // API 30 and up hide the status bar through the insets controller; older versions use the
        // fullscreen flag.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController = getWindow().getInsetsController();
            if(insetsController !=null){
                insetsController.hide(WindowInsets.Type.statusBars());
            }
        } else {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }
        int adValue = AppSettings.getAdValue();
        // An ad value of 2 skips the banner and leaves adView null, which the lifecycle methods
        // check for.
        if (adValue != 2) {
            setupAd();
        }
        rankingButton1 = findViewById(R.id.bt_ranking1);
        // The listener field is assigned when the activity is constructed, so it already exists
        // here even though it is declared below.
        rankingButton1.setOnClickListener(buttonClickListener);
        rankingButton2 = findViewById(R.id.bt_ranking2);
        rankingButton2.setOnClickListener(buttonClickListener);
        rankingButton3 = findViewById(R.id.bt_ranking3);
        rankingButton3.setOnClickListener(buttonClickListener);

        // The network tab starts selected, matching the list the timer draws and the check the
        // reply callback makes.
        rankingButton2.setSelected(true);

        ImageButton okButton = findViewById(R.id.ib_ok);
        // 변수로 된 스코어를 사용하기 위해 이함수 사용
        requestRanking();
        //점수를 담고있는 파일 주소
        fetchRankingFile();
        // The ranking request is asynchronous, so the network list is drawn half a second later.
        // If the reply has not arrived by then, rankingData is still the placeholder and the list
        // stays empty until the reply draws it.
        new CountDownTimer(500, 100) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                // Reads rankingData when the timer finishes, so it draws whatever the reply has
                // stored by then.
                loadRanking(1, rankingData);
            }
        }.start();
        okButton.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.disappear, R.anim.normal_activity);
        });
    }
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onClick(View view) {
            int mode;
            String dataString;
            // All three buttons are cleared first so exactly one stays selected after the switch.
            rankingButton1.setSelected(false);
            rankingButton2.setSelected(false);
            rankingButton3.setSelected(false);
            switch (view.getId()) {
                case R.id.bt_ranking1:
                    //개인 랭킹
                    rankingButton1.setSelected(true);
                    mode = 0;
                    dataString = personalScores;
                    loadRanking(mode, dataString);
                    break;
                case R.id.bt_ranking2:
                    //네트워크 랭킹
                    rankingButton2.setSelected(true);
                    mode = 1;
                    // Uses the current rankingData, so a click before the reply arrives shows the
                    // empty placeholder list.
                    dataString = rankingData;
                    loadRanking(mode, dataString);
                    break;
                case R.id.bt_ranking3:
                    //지난달 랭킹
                    rankingButton3.setSelected(true);
                    mode = 2;
                    dataString = lastScore;
                    loadRanking(mode, dataString);
                    break;
                default:
            }
        }
    };
    //리스트를 만들어 주는 펑션
    private void loadRanking(int mode, String scoreString) {
        // resetViews runs before parsing in every mode, so even input that yields no rows leaves
        // an empty list on screen. Example for mode 0: "ann--120--bo--90" splits into 4 parts,
        // dataSize is 2, and rows (0, ann, 120) and (1, bo, 90) are added; a trailing odd part is
        // ignored by the integer division.
        String[] dataArray;
        dataArray = scoreString.split("--");
        int dataSize;

        resetViews();
        switch (mode) {
            case 0: //디바이스 키 기록
                dataSize = dataArray.length / 2;
                try {
                    for (int i = 0; i < dataSize; i++) {
                        rankingItems.add(new RankingItem(
                                i, dataArray[2 * i], dataArray[2 * i + 1], "")
                        );
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1: //랭킹 데이터 기록
                // The placeholder "null" is only 4 characters, so the length check below returns
                // with the list still empty.
                dataSize = dataArray.length / 2;
                try {
                    //기록이 없다면 기록 안함
                    if (scoreString.length() <= 10) return;
                    for (int i = 0; i < dataSize; i++) {
                        // Only counts above 300 are listed, but each row keeps its original pair
                        // index as rank: with counts 500, 200, 400 the rows get ranks 0 and 2. A
                        // non-numeric count throws, ending the loop before notifyDataSetChanged.
                        int dataPoint = Integer.parseInt(dataArray[2 * i + 1]);
                        if (dataPoint > 300) {
                            rankingItems.add(new RankingItem(
                                    i, dataArray[2 * i], dataArray[2 * i + 1], ""));
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2: //지난달 점수
                // Parts come in triples of first field, name and count, and the last triple is not
                // listed: 9 parts give 9/3 - 1 = 2 rows. Ranks start at 200 so getView shows the
                // first field instead of a position; an empty string gives 1/3 - 1 = -1 and no
                // rows.
                dataSize = dataArray.length / 3 - 1;
                try {
                    for (int i = 0; i < dataSize; i++) {
                        rankingItems.add(new RankingItem(
                                i + 200, dataArray[3 * i + 1], dataArray[3 * i + 2], dataArray[3 * i])
                        );
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
    private void setupAd() {
        adContainer = findViewById(R.id.ad_view_container);
        adView = new AdView(this);
        adView.setAdUnitId(getResources().getString(R.string.banner_ad));
        adContainer.removeAllViews();
        adContainer.addView(adView);
        // buildAdSize reads adContainer, so the container must be looked up before this call.
        AdSize adSize = buildAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    private void requestRanking() {
        String person = AppSettings.getNickName();
        //기록이 있다면 기록 안함
        if (rankingData.length() > 10) return;
        //인터넷 연결 안됨 상태메시지
        if (!WordDataHelper.isNetworkAvailable()) {
            WordDataHelper.makeToast(getResources().getString(R.string.internet_off), Toast.LENGTH_SHORT).show();
            return;
        }
        // The nickname is URL-encoded as n, with g and t fixed; an encoding failure abandons the
        // request.
        String param = "";
        try {
            param = "n=" + URLEncoder.encode(person, "UTF-8") + "&g=" + "2" + "&t=" + "1";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        String url = "https://www.app-server.example/api/v2/q-00r";
        // The callback builds the same "--" format that loadRanking mode 1 reads, stores it in
        // AppSettings and rankingData, and redraws only if the network tab is selected.
        JsonApiTask.JsonCallback requestCallback = strJson -> {
            String strTmpNickname;
            String strTmpAmount;
            String strResult;
            // This clears the list. The parsed data are drawn here if the network tab is still
            // selected, and otherwise when it is loaded.
            resetViews();
            try {
                if (strJson == null) {
                    Toast.makeText(getApplicationContext(), "Network error!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                StringBuilder rankingBuilder = new StringBuilder();
                JSONObject jsonObj = new JSONObject(strJson);
                strResult = jsonObj.getString("result");
                // A result of "ERROR" in any letter case is logged and leaves the cleared list
                // empty.
                if (strResult.compareToIgnoreCase("ERROR") == 0) {
                    System.out.println("[TRACE], JsonApiTask.CallBack.onResponse2(strJson) : " + strJson);
                    return;
                }
                // Otherwise the result string itself holds a JSON array of objects with name and
                // count fields.
                JSONArray resultArray = new JSONArray(strResult);
                int countNum = resultArray.length();
                // The loop stops one short, so the final array element is never read.
                for (int i = 0; i < resultArray.length()-1; i++) {
                    JSONObject jsonObject = resultArray.getJSONObject(i);
                    strTmpNickname = URLDecoder.decode(jsonObject.getString("name"), "UTF-8");
                    // Names longer than 5 characters lose their last 5: an 8-character name keeps
                    // its first 3, and shorter names stay whole.
                    if (strTmpNickname.length() > 5) {
                        strTmpNickname = strTmpNickname.substring(0, strTmpNickname.length() - 5);
                    }
                    strTmpAmount = jsonObject.getString("count");
                    //마지막 항목에는 구분자 붙이지 않음
                    if (i < countNum - 2) {
                        // The last index visited is countNum - 2, so it alone gets no trailing
                        // separator: with 3 elements the output is "a--1--b--2".
                        rankingBuilder.append(strTmpNickname).append("--").append(strTmpAmount).append("--");
                    } else {
                        rankingBuilder.append(strTmpNickname).append("--").append(strTmpAmount);
                    }
                }
                AppSettings.setFirstGrade(rankingBuilder.toString());
                rankingData = rankingBuilder.toString();
                if (rankingButton2.isSelected()) loadRanking(1, rankingData);
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        };
        JsonApiTask requestTask = new JsonApiTask(requestCallback);
        try {
            requestTask.execute(new String[]{url, param});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private AdSize buildAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = adContainer.getWidth();
        // Container width is 0 before layout, so the screen width is used instead; pixels are then
        // converted to dp, e.g. 1080 px at density 3.0 gives 360.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    /**
     * Does nothing offline, leaving lastScore at the stored value; a null download also keeps the
     * old value, while a failure to start the task empties it.
     */
    private void fetchRankingFile() {
        if (!WordDataHelper.isNetworkAvailable()) return;
        TextDownloadTask.OnTextLoadedListener callback = jsonString -> {
            if (jsonString != null) {
                lastScore = jsonString;
                AppSettings.setTotalMonthscore(jsonString);
            }
        };
        try {
            TextDownloadTask requestTask = new TextDownloadTask(callback);
            requestTask.execute(new String[]{"https://www.app-server.example//ScoreData/totalchoshengranking.txt"});
        } catch (Exception e) {
            e.printStackTrace();
            lastScore = "";
        }
    }
    /**
     * Drops the old list, adapter and items and binds a new empty adapter to lv_word; loadRanking
     * and the reply callback add rows only to the items created here.
     */
    private void resetViews() {
        if (listView != null) {
            listView.clearChoices();
            listView = null;
        }
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
        if (rankingItems != null) {
            rankingItems.clear();
            rankingItems = null;
        }
        listView = findViewById(R.id.lv_word);
        rankingItems = new ArrayList<>();
        // The adapter shares this rankingItems list, so adding to it and calling
        // notifyDataSetChanged is how rows appear.
        adapter = new RankingAdapter(getApplicationContext(), R.layout.ranking_list, rankingItems);
        listView.setAdapter(adapter);
    }
    @Override
    protected void onPause() {
        // Banner pause, resume and destroy follow the activity lifecycle; each is guarded because
        // no banner exists when the ad value is 2.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        System.gc();
        super.onDestroy();
    }

    /**
     * One row; a rank below 200 is a position counted from 0, and 200 or more marks a last-month
     * row whose week text is shown instead.
     */
    private static class RankingItem {
        private final int rank;
        private final String name;
        private final String count;
        private final String week;
        private RankingItem(int rank, String name, String count, String week) {
            this.rank = rank;
            this.name = name;
            this.count = count;
            this.week = week;
        }
        private int getRank() {
            return rank;
        }
        private String getName() {
            return name;
        }
        private String getCount() {
            return count;
        }
        private String getWeek() {
            return week;
        }
    }
    private class RankingAdapter extends ArrayAdapter<RankingItem> {
        private final int layoutResId;
        private final ArrayList<RankingItem> items;
        private final LayoutInflater inflater;
        private RankingAdapter(Context context, int textViewResourceId, ArrayList<RankingItem> items) {
            super(context, textViewResourceId, items);
            layoutResId = textViewResourceId;
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getPosition(RankingItem item) {
            // Returns the last matching index; RankingItem does not override equals, so matching
            // is by identity.
            return items.lastIndexOf(item);
        }
        @Override
        public int getCount() {
            return this.items.size();
        }
        @Override
        public RankingItem getItem(int position) {
            return items.get(position);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one, inflating a new one only when convertView is
            // null.
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(layoutResId, null);
            }
            RankingItem item = getItem(position);
            if (item != null) {
                Button extraImage = v.findViewById(R.id.extraimage);
                ImageView comImage = v.findViewById(R.id.comimage);
                TextView weekItem = v.findViewById(R.id.week_item);
                TextView nameItem = v.findViewById(R.id.name_item);
                TextView scoreItem = v.findViewById(R.id.score_item);

                // All three leading views are hidden first because recycled rows keep the
                // visibility set for their previous item.
                extraImage.setVisibility(View.INVISIBLE);
                comImage.setVisibility(View.INVISIBLE);
                weekItem.setVisibility(View.INVISIBLE);
                int rank = item.getRank();
                // 200 미만이면 순위 아이콘이나 번호, 그 이상이면 주 정보를 표시
                if (rank < 200) {
                    // Ranks 0 to 9 take an icon; ranks 10 to 199 show the number.
                    if (rank < rankIconIds.length) {
                        comImage.setVisibility(View.VISIBLE);
                        comImage.setBackgroundResource(rankIconIds[rank]);
                    } else {
                        extraImage.setVisibility(View.VISIBLE);
                        // The position is shown 1-based. For example, rank 10 displays "11".
                        extraImage.setText(String.valueOf(rank + 1));
                    }
                } else {
                    weekItem.setVisibility(View.VISIBLE);
                    weekItem.setText(item.getWeek());
                }
                nameItem.setText(item.getName());
                // Groups thousands, e.g. 12345 shows as "12,345".
                DecimalFormat format = new DecimalFormat("###,###");
                try {
                    // A count that is not an int blanks the score and also resets lastScore and
                    // the stored monthly score to "0".
                    long value = Integer.parseInt(item.getCount());
                    scoreItem.setText(format.format(value));
                } catch (Exception e) {
                    scoreItem.setText("");
                    lastScore = "0";
                    AppSettings.setTotalMonthscore("0");
                    e.printStackTrace();
                }
            }
            return v;
        }
    }
}
