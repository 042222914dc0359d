/*
 * A two-step study mode picker that saves the chosen mode per deck. The first step sets quick or
 * long learning and reveals the second step, where a familiarity choice of 0, 1 or 2 calls
 * setLearnType. setLearnType maps the pair to a three-character code, saves it in a JSON object in
 * shared preferences keyed by the current deck id, returns it in a "data" bundle with RESULT_OK,
 * and finishes. Back and Up both return RESULT_CANCELED.
 */
package com.edu.anki.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.edu.anki.AnkiActivity;
import com.edu.anki.AnkiDroidApp;
import com.edu.anki.R;

public class LearnTypeActivity extends AnkiActivity implements View.OnClickListener {
    /**
     * Set by the first step; it only matters when the second choice is not 2.
     */
    private boolean isQuickLearn = false;
    private String learnType = "";
    /**
     * Second-step choice: 0 for the total-new row, 1 for familiar, 2 for the handle row.
     */
    private int handleProgress = 0;
    private LinearLayout learnTypeOne;
    private LinearLayout learnTypeTwo;
    private RelativeLayout quickLearn;
    private RelativeLayout longLearn;
    private RelativeLayout totalNew;
    private RelativeLayout familiar;
    private RelativeLayout handle;
    private TextView skip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn_type);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setView();

        setTitle("");

    }

    @Override
    public void onBackPressed() {
        // 关闭activity
        setResult(RESULT_CANCELED, null);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED, null);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Example: long learning with familiar (1) gives "011", quick learning with total-new (0)
     * gives "110", and level 2 gives "001" in either mode.
     */
    private void setLearnType() {
        if (isQuickLearn) {
            if (handleProgress == 2) {
                learnType = "001";
            } else {
                learnType = "110";
            }
        } else {
            if (handleProgress == 2) {
                learnType = "001";
            } else {
                learnType = "011";
            }
        }

        SharedPreferences preferences = AnkiDroidApp.getSharedPrefs(this);
        String flashCard = preferences.getString(QuizletActivity.TYPE_LEARN, "");
        // When the stored value yields no object, a new one is started; otherwise entries already
        // saved for other decks are kept.
        JSONObject jsonObject = JSON.parseObject(flashCard);

        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        // Keyed by the current deck's id as a string, so choosing again for the same deck
        // overwrites its earlier code.
        jsonObject.put(String.valueOf(getCol().getDecks().current().getLong("id")), learnType);
        preferences.edit()
                .putString(QuizletActivity.TYPE_LEARN, jsonObject.toJSONString())
                .apply();

        // The caller reads the code from the "learnType" key inside the bundle stored under the
        // "data" extra.
        Bundle bundle = new Bundle();
        bundle.putString("learnType", learnType);
        Intent intent = new Intent();
        intent.putExtra("data", bundle);
        setResult(RESULT_OK, intent);

        finish();
    }

    private void setView() {
        skip = findViewById(R.id.skip);
        skip.setOnClickListener(this);

        learnTypeOne = findViewById(R.id.learn_type_one);
        learnTypeTwo = findViewById(R.id.learn_type_two);

        quickLearn = findViewById(R.id.rl_quick_learn);
        quickLearn.setOnClickListener(this);
        longLearn = findViewById(R.id.rl_long_learn);
        longLearn.setOnClickListener(this);
        totalNew = findViewById(R.id.rl_total_new);
        totalNew.setOnClickListener(this);
        familiar = findViewById(R.id.rl_familiar);
        familiar.setOnClickListener(this);
        handle = findViewById(R.id.rl_handle);
        handle.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_quick_learn:
                isQuickLearn = true;
                learnTypeOne.setVisibility(View.GONE);
                learnTypeTwo.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_long_learn:
                isQuickLearn = false;
                learnTypeOne.setVisibility(View.GONE);
                learnTypeTwo.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_total_new:
                handleProgress = 0;
                setLearnType();
                break;
            case R.id.rl_familiar:
                handleProgress = 1;
                setLearnType();
                break;
            case R.id.rl_handle:
                handleProgress = 2;
                setLearnType();
                break;
            case R.id.skip:
                // Skip on the first step moves to the second as quick learning; skip on the second
                // saves level 0 and finishes.
                if (learnTypeOne.getVisibility() == View.VISIBLE) {
                    learnTypeOne.setVisibility(View.GONE);
                    learnTypeTwo.setVisibility(View.VISIBLE);
                    isQuickLearn = true;
                } else {
                    handleProgress = 0;
                    setLearnType();
                }
                break;
            default:
                break;
        }
    }
}
