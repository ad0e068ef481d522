/*
 * Shows a five-page help guide with slide transitions, moved by horizontal swipes or by three
 * toggle buttons. onCreate sets the content view, lets setupViews pick the image set from
 * AppSettings.getHelpType() and wire up the views, then loads the four slide animations. Every
 * page change goes through showPage, which animates the old image out on selectImageBack and the
 * new one in on selectImage, updates pageIndex and highlights the toggle for that page. The
 * page-number image changes only when the outgoing animation ends, and it reads the pageIndex that
 * showPage has already updated.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.phone.zigzagia.R;

public class Guide_Activity extends Activity {
    private ImageView selectImage = null;
    private ImageView selectImageBack = null;
    private ImageView helpNumberImage = null;
    /**
     * Current page, from 0 to 4. It indexes pageImages and pageNumberImages and decides which
     * toggle is selected.
     */
    private int pageIndex = 0;

    private android.view.animation.Animation slideInLeftAnim, slideOutLeftAnim;
    private android.view.animation.Animation slideInRightAnim, slideOutRightAnim;

    /**
     * Each help set has five entries, the same length as pageImages, so setupViews can copy a
     * whole set over it.
     */
    private int[] defaultHelpImages = {
        R.drawable.help0, R.drawable.help1, R.drawable.help2, R.drawable.help3,
        R.drawable.help4
        };
    /**
     * Active page images. setupViews overwrites them in place for help types 0, 2 and 3, and any
     * other type keeps these values.
     */
    private int[] pageImages = {
        R.drawable.help10, R.drawable.help11, R.drawable.help12, R.drawable.help13,
        R.drawable.help14
        };
    private int[] settingsHelpImages = {
        R.drawable.help20, R.drawable.help21, R.drawable.help22, R.drawable.help23,
        R.drawable.help24
        };
    private int[] puzzleHelpImages = {
        R.drawable.help30, R.drawable.help31, R.drawable.help32, R.drawable.help33,
        R.drawable.help34
        };
    /**
     * Page-number indicator for each page index; indices 0 and 4 use the same resource.
     */
    private int[] pageNumberImages = {
        R.drawable.img_help_pageb0, R.drawable.img_help_pageb3, R.drawable.img_help_pageb4, R.drawable.img_help_pageb5,
        R.drawable.img_help_pageb0
        };

    /**
     * direction 0 plays the Right animation pair and any other value plays the Left pair; swipes
     * pass 0 to go back a page and 1 to go forward. The old page is copied to selectImageBack so
     * it can animate out while selectImage, already showing the new page, animates in.
     */
    private void showPage(int direction, int pageIndexNew) {
        if(direction == 0) {
            int id = pageImages[pageIndex];
            selectImageBack.setImageResource(id);
            selectImageBack.setVisibility(View.VISIBLE);
            selectImageBack.startAnimation(slideOutRightAnim);
            // pageIndex must change between the two image loads, because the first load reads the
            // outgoing page and the second reads the incoming one.
            pageIndex = pageIndexNew;
            id = pageImages[pageIndex];
            selectImage.setImageResource(id);
            selectImage.startAnimation(slideInRightAnim);
        } else {
            int id = pageImages[pageIndex];
            selectImageBack.setImageResource(id);
            selectImageBack.setVisibility(View.VISIBLE);
            selectImageBack.startAnimation(slideOutLeftAnim);
            pageIndex = pageIndexNew;
            id = pageImages[pageIndex];
            selectImage.setImageResource(id);
            selectImage.startAnimation(slideInLeftAnim);
        }
        // All three toggles are cleared, then only the toggle whose section holds the new page is
        // selected: page 0 is main, pages 1 to 3 are puzzle and page 4 is settings.
        mainToggle.setSelected(false);
        puzzleToggle.setSelected(false);
        settingsToggle.setSelected(false);
        ToggleButton sel;
        switch(pageIndex) {
        case 0:
            sel = mainToggle;
            break;
        case 1: case 2: case 3:
            sel = puzzleToggle;
            break;
        case 4:
            sel = settingsToggle;
            break;
        default:
            return;
        }
        sel.setSelected(true);

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.normal_activity, R.anim.translate_disrightm);
        super.onBackPressed();
    }

    private void setupViews() {
        // The help type decides which five images fill pageImages before any image view is set, so
        // the first page shown already comes from the chosen set.
        switch(AppSettings.getHelpType()) {
        case 0:
            System.arraycopy(defaultHelpImages, 0, pageImages, 0, pageImages.length);
            break;

        case 2:
            System.arraycopy(puzzleHelpImages, 0, pageImages, 0, pageImages.length);
            break;

        case 3:
            System.arraycopy(settingsHelpImages, 0, pageImages, 0, pageImages.length);
            break;

        default:
            break;
        }
        // These lookups need the layout that onCreate sets just before calling this method. Both
        // image views start on pageIndex, which is still 0 here.
        helpNumberImage = findViewById(R.id.g_ib_help_number);
        helpNumberImage.setImageResource(pageNumberImages[pageIndex]);
        selectImage = findViewById(R.id.select_image);
        selectImage.setImageResource(pageImages[pageIndex]);
        selectImageBack = findViewById(R.id.select_image_back);
        selectImageBack.setImageResource(pageImages[pageIndex]);
        ImageButton exitButton = findViewById(R.id.g_ib_title_exit);
        exitButton.setOnClickListener(exitListener);
        mainToggle = findViewById(R.id.tb_guide_main);
        puzzleToggle = findViewById(R.id.tb_guide_puzzle);
        settingsToggle = findViewById(R.id.tb_guide_settings);
        mainToggle.setOnClickListener(toggleListener);
        puzzleToggle.setOnClickListener(toggleListener);
        settingsToggle.setOnClickListener(toggleListener);
        return;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.Theme_MainA);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_activity);
        setupViews();

        //- 슬라이드 애니메이션 리소스 로드 — 좌/우 × (in/out) 총 4개의 Animation 을 XML 에서 가져옴.
        slideInLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_left);
        slideOutLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_disleftm);
        slideInRightAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_right);
        slideOutRightAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_disrightm);
        //- OutLeft 애니메이션 완료 콜백 — 빠져나간 뒤 배경 이미지 숨기고 페이지 번호 업데이트.
        slideOutLeftAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // showPage set pageIndex before the animation started, so this shows the new
                // page's number once the slide finishes.
                selectImageBack.setVisibility(View.INVISIBLE);
                helpNumberImage.setImageResource(pageNumberImages[pageIndex]);
            }
        });
        //- OutRight 애니메이션 완료 콜백 — 동일 처리.
        slideOutRightAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                selectImageBack.setVisibility(View.INVISIBLE);
                helpNumberImage.setImageResource(pageNumberImages[pageIndex]);
            }
        });
    }


//[SwipeGesture] 스와이프 제스처 감지.
    private float touchDownX = 0.0f;
    private float touchDownY = 0.0f;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x, y;

        // Only ACTION_DOWN and ACTION_UP are handled; the down position is stored so the release
        // point can be compared with it.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
            return false;
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            x = event.getX();
            y = event.getY();
            // A swipe counts only when horizontal travel is greater than vertical travel; a tie or
            // a mostly vertical move changes nothing. Example: down at (300,100) and up at
            // (100,120) gives 200 > 20 with x decreasing, so page 2 advances to 3. Moving right
            // goes back a page, and pages 0 and 4 stop further movement at each end.
            if(Math.abs(touchDownX - x) > Math.abs(touchDownY - y)) {
                if(x > touchDownX) {
                    if(pageIndex > 0) {
                        showPage(0, pageIndex - 1);
                    }
                } else {
                    if(pageIndex < pageImages.length - 1) {
                        showPage(1, pageIndex + 1);
                    }
                }
            }
            // Every branch returns false, whether or not a page changed.
            return false;
        }
        return false;
    }

    //- 닫기 버튼 클릭 리스너 — finish() 로 Activity 종료.
    View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishes without overridePendingTransition, so this exit uses the default transition
            // rather than the one onBackPressed applies.
            finish();
        }
    };

    //- 토글 버튼 클릭 리스너 — 해당 도움말 페이지로 이동.
    View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each toggle jumps to the first page of its section: main goes to 0, puzzle to 1 and
            // settings to 4. The direction depends on the current page: main uses 1 only when
            // already on page 0, and puzzle uses 1 on page 0 or 1. Settings always uses 1, because
            // pageIndex stays below 5.
            switch(v.getId()) {
            case R.id.tb_guide_main:
                if(pageIndex < 1) {
                    showPage(1, 0);
                } else {
                    showPage(0, 0);
                }
                break;
            case R.id.tb_guide_puzzle:
                // showPage then clears all toggles and reselects by page, so the final highlight
                // still comes from showPage.
                puzzleToggle.setSelected(true);
                if(pageIndex < 2) {
                    showPage(1, 1);
                } else {
                    showPage(0, 1);
                }
                break;
            case R.id.tb_guide_settings:
                settingsToggle.setSelected(true);
                if(pageIndex < 5) {
                    showPage(1, 4);
                } else {
                    showPage(0, 4);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * These are assigned only in setupViews, and showPage dereferences all three, so no page
     * change may run before setupViews.
     */
    private ToggleButton mainToggle, puzzleToggle, settingsToggle;
}
