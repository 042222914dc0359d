/*
 * Screen for editing the current deck's daily new-card and review limits, the new-card order, and
 * the collection-level newSpread setting. The values are loaded from the deck's options once the
 * collection is loaded. They are edited locally through text boxes, +/− buttons and single-choice
 * dialogs, and written back only when save is tapped. newCards, reviewCards, order and mode hold
 * the pending values, and the text watchers keep the counts in step with typed text, capped at 999
 * and 9999. onCreate loads the label arrays before startLoadingCollection because
 * onCollectionLoaded indexes them.
 */
package com.edu.anki.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.edu.anki.AnkiActivity;
import com.edu.anki.R;
import com.edu.libanki.Collection;
import com.edu.libanki.DeckConfig;
import com.edu.utils.JSONObject;

public class SimpleSettingActivity extends AnkiActivity {

    private EditText maxNewCards;
    private ImageView newCardAdd;
    private ImageView newCardDecrease;
    private EditText maxReview;
    private ImageView reviewCardAdd;
    private ImageView reviewCardDecrease;
    private TextView save;
    private TextView restoreDefault;
    private int newCards;
    private int reviewCards;
    private TextView newCardOrder;
    private TextView newCardMode;
    /**
     * Options object of the current deck, fetched in onCollectionLoaded. save changes its new and
     * rev sections in place and then persists it.
     */
    private DeckConfig deckConfig;
    /**
     * order and mode are indexes into newCardOrderStrings and newCardLocation and are stored as
     * they are, so each label array must list its choices in the stored numbering.
     */
    private int order;
    private String[] newCardOrderStrings;
    private String[] newCardLocation;
    private int mode;

    private void initView() {
        maxNewCards = findViewById(R.id.new_cards);
        maxNewCards.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Parse failures, such as an empty box while the user deletes digits, are
                // swallowed, and newCards keeps its last value.
                try {

                    if (Integer.parseInt(s.toString()) <= 999) {
                        newCards = Integer.parseInt(s.toString());
                    } else {
                        // Replacing the text fires this watcher again with "999", which then
                        // stores 999. For example, typing 1500 ends with newCards at 999.
                        maxNewCards.setText("999");
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        newCardAdd = findViewById(R.id.id_add_new);
        newCardAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cap comes from the watcher. From 999, newCards briefly becomes 1000, the
                // text "1000" trips the clamp, and newCards ends at 999 again.
                newCards = newCards + 1;
                maxNewCards.setText(String.valueOf(newCards));
            }
        });
        newCardDecrease = findViewById(R.id.id_decrease_new);
        newCardDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons stop at 1, while the watcher still accepts a typed 0.
                if (newCards > 1) {
                    newCards = newCards - 1;
                    maxNewCards.setText(String.valueOf(newCards));
                }
            }
        });
        maxReview = findViewById(R.id.review_max);
        maxReview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {

                    // Same handling as the new-card box but with a cap of 9999, and parse failures
                    // keep the previous reviewCards.
                    if (Integer.parseInt(s.toString()) <= 9999) {
                        reviewCards = Integer.parseInt(s.toString());
                    } else {
                        maxReview.setText("9999");
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        reviewCardAdd = findViewById(R.id.id_add_review);
        reviewCardAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Going past 9999 makes the watcher clamp both the text and reviewCards back to
                // 9999.
                reviewCards = reviewCards + 1;
                maxReview.setText(String.valueOf(reviewCards));
            }
        });
        reviewCardDecrease = findViewById(R.id.id_decrease_review);
        reviewCardDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reviewCards > 1) {
                    reviewCards = reviewCards - 1;
                    maxReview.setText(String.valueOf(reviewCards));
                }

            }
        });
        save = findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the pending values into the deck options and persists them through the
                // deck manager. It then stores the spread mode in the collection config and marks
                // the collection modified through setMod before closing the screen.
                deckConfig.getJSONObject("new").put("perDay", newCards);
                deckConfig.getJSONObject("new").put("order", order);
                deckConfig.getJSONObject("rev").put("perDay", reviewCards);
                getCol().getDecks().save(deckConfig);
                getCol().set_config("newSpread", mode);
                getCol().setMod();
                SimpleSettingActivity.this.finish();
            }
        });
        restoreDefault = findViewById(R.id.restore_default);
        restoreDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the two limits are reset, to 10 and 200. order and mode keep their choices,
                // and nothing is persisted until save.
                newCards = 10;
                maxNewCards.setText(String.valueOf(newCards));
                reviewCards = 200;
                maxReview.setText(String.valueOf(reviewCards));
            }
        });
        newCardOrder = findViewById(R.id.new_card_order);
        newCardOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current order is pre-checked. Picking an item updates both the pending value
                // and the label and closes the dialog, while dismissing without a pick leaves
                // order unchanged.
                new AlertDialog.Builder(SimpleSettingActivity.this).setTitle(getString(R.string.deck_conf_order)).setSingleChoiceItems(newCardOrderStrings, order, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        order = which;
                        newCardOrder.setText(newCardOrderStrings[order]);
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        newCardMode = findViewById(R.id.new_card_mode);
        newCardMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the order dialog, applied to the spread mode.
                new AlertDialog.Builder(SimpleSettingActivity.this).setTitle(getString(R.string.new_spread)).setSingleChoiceItems(newCardLocation, mode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mode = which;
                        newCardMode.setText(newCardLocation[mode]);
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }


    @Override
    public void onCollectionLoaded(Collection col) {
        super.onCollectionLoaded(col);
        // Reads the options of whichever deck is current, so this screen edits that deck's
        // options.
        final long currentDeckId = col.getDecks().current().getLong("id");
        deckConfig = col.getDecks().confForDid(currentDeckId);
        JSONObject newConf = deckConfig.getJSONObject("new");
        newCards = newConf.getInt("perDay");
        order = newConf.getInt("order");
        newCardOrder.setText(newCardOrderStrings[order]);
        // perDay is read again as a string for the box, and setting the text runs the watcher,
        // which parses it back into newCards and applies the cap.
        maxNewCards.setText(String.valueOf(newConf.getString("perDay")));
        JSONObject revConf = deckConfig.getJSONObject("rev");
        reviewCards = revConf.getInt("perDay");
        maxReview.setText(String.valueOf(revConf.getString("perDay")));
        // newSpread must be a valid index into newCardLocation, or the label lookup on the next
        // line throws.
        mode = col.get_config_int("newSpread");
        newCardMode.setText(newCardLocation[mode]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // initView runs before the label arrays are loaded, which works because the arrays are
        // read only in click handlers and in onCollectionLoaded.
        initView();
        newCardOrderStrings = getResources().getStringArray(R.array.new_order_labels);
        newCardLocation = getResources().getStringArray(R.array.new_spread_labels);
        setTitle(getString(R.string.anki_review_mode));
        startLoadingCollection();
    }
}
