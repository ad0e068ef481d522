/*
 * Shows a dimmed, dialog-like list of dictionary levels where the user picks one, and saves that
 * choice through AppSettings.setRelayDictionary. onCreate must call loadUnlockState before
 * loadLevels, which copies the unlock flags into itemTypes. It must also call setupAdapter before
 * populateItems, which adds rows to the list that setupAdapter creates. Clicking a locked level
 * only shows a toast; clicking any other level moves the single selection flag, rebuilds the rows
 * and stores the level, and the OK button closes with RESULT_OK.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.dictionary.DictionaryAdapter;
import com.zalrotro.korea.dictionary.DictionaryItem;
import com.zalrotro.korea.phone.zigzagia.R;
import com.zalrotro.korea.util.WordDataHelper;

import java.util.ArrayList;

public class Select_Dictionary_Activity extends Activity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private ArrayList<DictionaryItem> items = null;
    private DictionaryAdapter adapter = null;
    private String[] levelNames = new String[4];
    /**
     * Only the first four slots of the five-slot arrays below are shown, since every list loop
     * stops at levelCount.
     */
    private int levelCount = 4;
    //- 행 인덱스→레벨 인덱스 매핑 배열.
    private int[] rowToLevel = new int[5];
    private byte[] selectedFlags = new byte[5];
    //- 레벨별 해금 여부(0이면 잠금) — populateItems() 에서 DictionaryItem 의 유형 결정에 사용.
    private int[] itemTypes = new int[5];

    //- 레벨별 해금 상태 배열 — 1이면 해금, 0이면 잠금. loadUnlockState() 에서 로드.
    private int[] unlockedFlags = new int[5];

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView. The new window params dim
        // whatever lies behind this window by half.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;  //- 어두운 화면 색상
        lp.dimAmount = 0.5f;  //- amount는 0.0f ~ 1.0f로서, 화면의 어둡기 정도를 조정하면 된다.
        getWindow().setAttributes(lp);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_diction_activity);
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
        loadUnlockState();
        listView = findViewById(R.id.lv_dicionary);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(this);
        loadLevels();
        setupAdapter();
        populateItems();
        setupOkButton();
        // Rows map one to one onto levels, so the stored level number is also the row to scroll
        // to.
        listView.setSelection(AppSettings.getRelayDictionary());
        findViewById(R.id.ib_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) finish();
        return super.onKeyDown(keyCode, event);
    }

    private void populateItems() {
        int i;
        int k = 0;

        for(i = 0; i < levelCount; i++) {
            int itemType;
            // Locked levels become type 1 rows and unlocked ones type 2; level 0 is always type 2
            // because loadLevels forces its type to 1.
            if(itemTypes[i] == 0) itemType = 1;
            else itemType = 2;
            // k advances together with i, so rowToLevel[row] equals row. A level_list array with
            // fewer than four names would throw on the next line.
            rowToLevel[k++] = i;
            items.add(new DictionaryItem(itemType, 0, levelNames[i], " ", selectedFlags[i] == 1 ? true : false));
        }
    }

    private void loadLevels() {
        int i;

        for(i = 0; i < levelCount; i++) {
            selectedFlags[i] = 0;
        }
        for(i = 0; i < levelCount; i++) {
            if(i > 0) {
                itemTypes[i] = unlockedFlags[i];
            } else {
                itemTypes[i] = 1;
            }
        }
        // The stored level indexes selectedFlags directly, so it must lie between 0 and 4; only 0
        // to 3 appear in the list.
        selectedFlags[AppSettings.getRelayDictionary()] = 1;
        levelNames = getResources().getStringArray(R.array.level_list);
    }

    //- 레벨 잠금 해제 상태 로드 — 받아온 문자열의 1~4번째 자리 숫자를 unlockedFlags[1..4] 에 저장. unlockedFlags[0] 은 항상 1.
    private void loadUnlockState() {
        int i;

        unlockedFlags[0] = 1;
        // Parsing needs at least five characters. A shorter string throws
        // StringIndexOutOfBoundsException, and a non-digit at positions 1 to 4 throws
        // NumberFormatException.
        String unlockLevels = WordDataHelper.accessImageCode(0, 0, "");

        for(i = 1; i < 5; i++) {
            int tmp = i + 1;
            String digit = unlockLevels.substring(i, tmp);
            unlockedFlags[i] = Integer.parseInt(digit);
        }
    }

    private void setupOkButton() {
        findViewById(R.id.ib_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
            }
        });
    }

    private void setupAdapter() {
        items = new ArrayList<DictionaryItem>();
        adapter = new DictionaryAdapter(this, R.layout.word_dicsel_item, items);
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        int newLevel = rowToLevel[position];

        // Level 0 passes this check whatever its flag is. For the other levels, a 0 flag returns
        // before any state or saved setting changes.
        if(newLevel > 0 && unlockedFlags[newLevel] == 0) {
            String str = getString(R.string.unlimited);
            WordDataHelper.makeToast(str, Toast.LENGTH_LONG).show();
            return;
        }
        for(int i = 0; i < levelCount; i++) {
            selectedFlags[i] = 0;
        }
        // Exactly one flag stays set. The rows are then cleared and rebuilt, so every row's check
        // state comes from the new flags.
        selectedFlags[newLevel] = 1;
        listView = null;
        items.clear();
        adapter.notifyDataSetChanged();
        populateItems();
        AppSettings.setRelayDictionary(newLevel);
        // The clicked row's checkbox is also checked directly, before the final refresh.
        CheckBox ck = v.findViewById(R.id.word_check);
        ck.setChecked(true);
        adapter.notifyDataSetChanged();
    }
}
