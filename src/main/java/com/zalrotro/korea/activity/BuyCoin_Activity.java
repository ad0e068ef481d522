/*
 * Shows a dimmed, title-less popup that lists purchasable items from the R.array.buy_item resource
 * and starts an in-app purchase for the row the user picks. The click listener and the adapter
 * both read purchasedItems and selectedPosition. Each tap updates the selection and redraws the
 * list, which moves the highlight and checkbox. Pressing buy stores the chosen index in
 * AppSettings and starts the billing flow only when BillingManager reports a connection. It then
 * closes with RESULT_OK and activity-result code 2345 whether or not a flow was started.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.zalrotro.korea.billing.BillingManager;
import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.phone.zigzagia.R;
import com.zalrotro.korea.util.WordDataHelper;

import java.util.ArrayList;

public class BuyCoin_Activity extends Activity {
    ArrayList<BuyItem> itemList;
    ItemAdapter adapter;

    ListView itemListView;
    ImageView cancelButton, buyButton;

    int itemCount;
    /**
     * -1 means no row is chosen; the buy handler accepts only 0 to itemCount - 1.
     */
    int selectedPosition = -1;
    /**
     * Set once a billing flow is launched, so further taps on buy return early.
     */
    boolean purchaseInProgress = false;
    private BillingManager billingHelper;
    /**
     * One flag per row, where 1 means already bought; sized for five rows, and both the click
     * listener and getView index it by list position.
     */
    int[] purchasedItems = new int[5];

    /**
     * Takes the first five characters of the string from accessImageCode(0, 0, "") as digit flags,
     * so "01100" gives {0,1,1,0,0}, then passes the same string to accessImageCode(1, 0, ...).
     * Slot 0 is then forced to 0, so the first row stays selectable. A short or non-digit string
     * throws; the flags parsed before that point are kept, and the rest stay 0.
     */
    private void loadPurchaseState() {
        try {
            StringBuilder code = new StringBuilder(WordDataHelper.accessImageCode(0, 0, ""));
            for (int i = 0; i < 5; i++) {
                String bit = code.substring(i, (i + 1));
                purchasedItems[i] = Integer.parseInt(bit);
            }
            WordDataHelper.accessImageCode(1, 0, code.toString());
            purchasedItems[0] = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fillList must run before the adapter is built, because the adapter keeps and draws the
     * itemList it is given.
     */
    private void initViews() {
        itemListView = findViewById(R.id.lv_buy_listview);
        cancelButton = findViewById(R.id.ib_cancel);
        buyButton = findViewById(R.id.ib_buy);

        String[] strings = this.getResources().getStringArray(R.array.buy_item);
        fillList(strings);

        adapter = new ItemAdapter(getApplicationContext(), R.layout.inapp_item, itemList);
        itemListView.setAdapter(adapter);
        itemListView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Makes one unchecked BuyItem per string, carrying its index; itemCount later bounds the
     * indexes the buy button accepts.
     */
    private void fillList(String[] strings) {
        itemCount = strings.length;
        itemList = new ArrayList<BuyItem>();
        for (int index = 0; index < itemCount; index++) {
            BuyItem item = new BuyItem(strings[index], false, index);
            itemList.add(item);
        }
    }

    /**
     * Taps on bought rows are ignored; otherwise the tap becomes the single selection, and the
     * redraw lets getView move the highlight.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (purchasedItems[position] == 1)
                return;
            selectedPosition = position;
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Inner rather than static, because getView reads the activity's selectedPosition and
     * purchasedItems to style each row.
     */
    public class ItemAdapter extends ArrayAdapter<BuyItem> {
        private ArrayList<BuyItem> items;

        private LayoutInflater inflater;
        private int layoutId;

        ItemAdapter(Context context, int textViewResourceId, ArrayList<BuyItem> objects) {
            super(context, textViewResourceId, objects);
            layoutId = textViewResourceId;
            items = objects;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * lastIndexOf compares with BuyItem.equals, which is not overridden, so this matches by
         * identity and returns -1 for an item not in the list.
         */
        @Override
        public int getPosition(BuyItem itemToFind) {
            return items.lastIndexOf(itemToFind);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public BuyItem getItem(int position) {
            return items.get(position);
        }

        /**
         * Reuses convertView when one is passed. Bought rows keep the checkbox state from
         * item.isChecked(). Every other row gets both its text color and check state set: yellow
         * and checked when it is the selection, translucent white and unchecked otherwise. This
         * way a recycled view does not show a stale selection.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(layoutId, null);
            }
            BuyItem item = getItem(position);
            if (item != null) {
                TextView topText = v.findViewById(R.id.bt_name);
                CheckBox checkBox = v.findViewById(R.id.bt_check);
                TextView positionText = v.findViewById(R.id.list_position);
                topText.setText(item.getName());
                positionText.setText(String.valueOf(item.getPosition()));
                checkBox.setChecked(item.isChecked());
                if (purchasedItems[position] != 1) {
                    if (selectedPosition == position) {
                        topText.setTextColor(Color.parseColor("#ffffff00"));
                        checkBox.setChecked(true);
                    } else {
                        topText.setTextColor(Color.parseColor("#ccffffff"));
                        checkBox.setChecked(false);
                    }
                }
            }
            return v;
        }
    }

    /**
     * Row data: the display name, the initial check state and the row index that getView shows in
     * list_position.
     */
    public static class BuyItem {
        private String name;
        private boolean checked;
        private int position;

        BuyItem(String name, boolean checked, int postion) {
            this.name = name;
            this.checked = checked;
            this.position = postion;
        }

        public String getName() {
            return name;
        }

        int getPosition() {
            return position;
        }

        public boolean isChecked() {
            return checked;
        }

    }

    /**
     * The title feature and window attributes are set before super.onCreate and setContentView,
     * because a window feature must be requested before content is added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buycoin_activity);

        // From Android 11 the status bar is hidden through the insets controller; older versions
        // use FLAG_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars());
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        initViews();
        loadPurchaseState();

        billingHelper = new BillingManager(this);

        cancelButton.setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.disappear, R.anim.normal_activity);
        });

        buyButton.setOnClickListener(view -> {
            if (purchaseInProgress) {
                return;
            }

            // This range check also rejects the initial -1, which shows the select-item toast
            // instead.
            if (selectedPosition < itemCount && selectedPosition > -1) {
                AppSettings.setBuyCode(selectedPosition);
                // When billing is not connected, no flow starts, but the lines after this block
                // still store the result and close the popup.
                if (billingHelper.connectionState == BillingManager.ConnectionState.connected) {
                    // productDetails is indexed by the list position, so its order has to match
                    // R.array.buy_item.
                    SkuDetails productDetails = (SkuDetails) billingHelper.productDetails.get(selectedPosition);
                    billingHelper.launchPurchaseFlow(productDetails);
                    purchaseInProgress = true;
                }
                setResult(RESULT_OK);
                // 2345 is the same activity-result value that FreeCoin_Activity's finishWithReward
                // stores.
                AppSettings.setActivityResult(2345);
                finish();
            } else {
                WordDataHelper.makeToast(getString(R.string.selectitem), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Clearing the adapter also empties itemList, since the adapter holds that same list.
     */
    @Override
    protected void onDestroy() {
        adapter.clear();
        if (billingHelper != null) {
            billingHelper = null;
        }
        overridePendingTransition(R.anim.disappear, R.anim.normal_activity);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
