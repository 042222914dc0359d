/*
 * Runs a swipe-through flashcard session over the current deck and records each card's outcome in
 * a JSON record kept in its note's data, with one status field per mode. Once the collection is
 * loaded, a worker thread finds card ids for the chosen mode and filter and sorts them by the
 * status stored for that mode. It stamps the queued cards "today" and hands the list to a
 * RecyclerView driven by a swipe callback. Each swipe writes "again" or "pass", moves the counters
 * and progress, and the last swipe opens a finish screen offering another round or a reset. The
 * top card shows its front, its back or both, following a stored setting. Auto-play advances
 * either on a three-second handler timer or, with auto-read on, from the speech engine's
 * completion callback, and image-occlusion cards are rendered as HTML in a WebView whose client
 * handles card links.
 */
package com.edu.anki.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.edu.anim.ActivityTransitionAnimation;
import com.edu.anki.AbstractFlashcardViewer;
import com.edu.anki.AnkiActivity;
import com.edu.anki.AnkiDroidApp;
import com.edu.anki.CollectionHelper;
import com.edu.anki.NoteEditor;
import com.edu.anki.R;
import com.edu.anki.UIUtils;
import com.edu.anki.bean.NoteDataBean;
import com.edu.anki.cardviewer.CardHtml;
import com.edu.anki.cardviewer.HtmlGenerator;
import com.edu.anki.cardviewer.MissingImageHandler;
import com.edu.anki.cardviewer.Side;
import com.edu.anki.cardviewer.SoundPlayer;
import com.edu.anki.cardviewer.TypeAnswer;
import com.edu.anki.servicelayer.NoteService;
import com.edu.anki.view.CardRecyclerView;
import com.edu.anki.view.ShadowDrawable;
import com.edu.async.CollectionTask;
import com.edu.async.TaskManager;
import com.edu.cardswipe.CardItemTouchHelperCallback;
import com.edu.cardswipe.CardLayoutManager;
import com.edu.cardswipe.OnSwipeListener;
import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.libanki.Sound;
import com.edu.libanki.StdModels;
import com.edu.libanki.Utils;
import com.edu.library.util.WMHtml;
import com.edu.library.util.WMImageGetter;
import com.edu.library.util.WMUtil;
import com.edu.themes.StyledProgressDialog;
import com.edu.themes.Themes;
import com.edu.utils.AdaptionUtil;
import com.edu.utils.FormatUtils;
import com.edu.utils.ScreenUtils;
import com.edu.widget.WidgetStatus;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import timber.log.Timber;

/**
 * The activity passes itself to TextToSpeech as the init listener, but its onInit is empty, so
 * speech calls are made without checking that the engine reported a successful start.
 */
public class CardActivity extends AnkiActivity implements TextToSpeech.OnInitListener {

    /**
     * The finish screen. While it is visible, the scroll listener set up in setAdapter ignores
     * drags, releases and taps, because no card is left on top.
     */
    private RelativeLayout finishLayout;
    /**
     * The again and pass labels hold their counts as text. onSwiped and undo parse and rewrite
     * them with Integer.parseInt, so they must only ever contain a plain integer.
     */
    private TextView again;
    private TextView pass;
    private TextView tvCheckNum;
    /**
     * Buttons on the finish screen: nextGroup starts a round made of cards still marked for
     * relearning, and resetGroup re-queues every id found at load.
     */
    private TextView nextGroup;
    private TextView resetGroup;
    /**
     * Shows "done/total" and is rewritten wherever progressBar's progress or max changes, so the
     * two stay in step.
     */
    private TextView tvProgress;
    private CardRecyclerView cardListView;
    private ProgressBar progressBar;
    private ImageView ivBack;
    private ImageView ivEdit;

    private ImageView ivMenu;
    /**
     * Play and pause button for auto-play. Its icon is switched between the theme's play and pause
     * drawables as autoPlay changes, and reset to play when a round ends.
     */
    private ImageView autoplay;
    /**
     * Plays the sounds that image-occlusion cards request through playsound: links in their
     * WebView.
     */
    public final Sound mSoundPlayer = new Sound();
    /**
     * Guesses the language of each text before it is spoken, so the speech engine can switch
     * locale first. It is closed in onDestroy.
     */
    private LanguageIdentifier languageIdentifier;
    private TextToSpeech textToSpeech;
    private ImageView marked;
    private ImageView ivCheck;
    private ImageView undo;
    private LinearLayout bottomLayout;
    /**
     * Cards still to be swiped, with the top card at index 0. The same list object is given to the
     * swipe callback and read by the adapter, so every code path clears and refills it instead of
     * assigning a new list.
     */
    private List<Card> dataList = new ArrayList<>();
    /**
     * Ids found by the search in onCollectionLoaded for this mode and filter. The menu reset, the
     * finish screen's reset and the next-group button all rebuild the queue from it.
     */
    private List<Long> longList = new ArrayList<>();
    private Dialog loadingDialog;
    private Adapter adapter;
    /**
     * Created on the first setAdapter call and null before the first load finishes.
     */
    private CardItemTouchHelperCallback cardCallback;
    // 存放翻过的卡片
    private List<Long> passWord = new ArrayList<>();
    // 存放拖到复习的卡片
    private List<Long> againWord = new ArrayList<>();
    // 存放原始的卡片
    private List<Long> originWord = new ArrayList<>();

    /**
     * Denominator of the progress display. Progress is total minus the cards still queued, so 10
     * ids with 7 queued gives "3/10".
     */
    private int total;

    // 是否显示答案
    private boolean showAns = false;

    // 要显示的内容
    private int frontContent = 0;

    // 学习更多需要的卡
    private int againWords = 0;

    // 自动播放
    private boolean autoPlay = false;
    // 随机顺序
    private boolean randomOrder = false;
    // 阅读背面
    private boolean readBack = false;
    // 自动阅读
    private boolean autoRead = false;

    /**
     * Drives auto-play while auto-read is off. Each empty message either reveals the answer or,
     * once the answer is up, moves the top card on. It then posts the next message three seconds
     * later, so a card shows its front for 3 s and its answer for 3 s. A message that arrives
     * after autoPlay was cleared does nothing.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (autoPlay) {
                // In both-sides mode the answer is already visible, so each tick advances straight
                // to the next card.
                if (showAns || frontContent == 2) {
                    // 阅读完成，下一张卡片
                    readBack = false;
                    if (dataList.size() > 0) {
                        // Uses the same left direction for which onSwiping shows the relearning
                        // badge.
                        cardCallback.autoMove(cardListView, cardListView.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
                        if (!autoRead) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    handler.sendEmptyMessage(0);
                                }
                            }, 3000);
                        }
                    }
                } else {
                    showAns = true;
                    adapter.showAns((Adapter.ViewHolder) cardListView.findViewHolderForAdapterPosition(0));
                    if (!autoRead) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(0);
                            }
                        }, 3000);
                    }
                }
            }
            // Returning false lets the Handler's own handleMessage run afterwards, which for a
            // plain Handler does nothing.
            return false;
        }
    });
    /**
     * Preference keys for the three persisted settings. autoPlay is not stored, so every visit
     * starts with it off.
     */
    static public final String front_content = "FRONT_CONTENT";
    static public final String auto_read = "FLASH_CARD_AUTO_READ";
    static public final String random_order = "FLASH_CARD_RANDOM_ORDER";
    /**
     * Session mode from the "value" extra. Mode 0 uses the record's status field, 2 uses
     * status_learned, and 1 uses status_marked and limits the search to cards tagged marked.
     */
    private int value;

    /**
     * Called when a WebView request for a card's media fails. The snackbar names the file, and its
     * help action opens the page given by a string resource.
     */
    private void displayCouldNotFindMediaSnackbar(String filename) {
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openUrl(Uri.parse(getString(R.string.link_faq_missing_media)));
            }
        };
        UIUtils.showSnackbar(this, getString(R.string.card_viewer_could_not_find_image, filename), false, R.string.help, clickListener, null, null);
    }

    /**
     * Orange fill. setCornerRadii takes x,y pairs clockwise from top-left, so only the top-right
     * and bottom-right corners are rounded by 4dp.
     */
    private GradientDrawable getAgainBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getResources().getColor(R.color.color_orange));
        drawable.setCornerRadii(new float[]{0, 0, ScreenUtils.dp2px(4, this), ScreenUtils.dp2px(4, this), ScreenUtils.dp2px(4, this), ScreenUtils.dp2px(4, this),0,0});
        return drawable;
    }

    /**
     * Outline only: a 1dp stroke in the given colour and no fill. The menu uses it to mark which
     * display option is selected.
     */
    private GradientDrawable getMenuBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke(ScreenUtils.dp2px(1,this),color);
        return drawable;
    }

    /**
     * Takes a colour resource id rather than a colour value, and rounds only the two top corners
     * by 8dp. It is used for the badge shown while a card is dragged.
     */
    private GradientDrawable getNormalBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getResources().getColor(color));
        drawable.setCornerRadii(new float[]{ScreenUtils.dp2px(8,this), ScreenUtils.dp2px(8,this), ScreenUtils.dp2px(8,this), ScreenUtils.dp2px(8,this),0,0,0,0});
        return drawable;
    }

    /**
     * Green fill that mirrors the again shape: only the top-left and bottom-left corners are
     * rounded by 4dp.
     */
    private GradientDrawable getPassBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getResources().getColor(R.color.color_green));
        drawable.setCornerRadii(new float[]{ScreenUtils.dp2px(4,this), ScreenUtils.dp2px(4, this),0,0,0,0, ScreenUtils.dp2px(4, this), ScreenUtils.dp2px(4, this)});
        return drawable;
    }

    /**
     * Looks up the screen's views and wires their listeners. onCreate calls it before loading
     * starts, because the load's final UI step writes into these views.
     */
    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivEdit = findViewById(R.id.iv_edit);
        ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing needs a card on top. The static sCardEditCard carries that card to
                // mOnEditCardActivityResult, which saves it and reloads it into the list.
                if(dataList.size()>0){
                    Intent editCard = new Intent(CardActivity.this, NoteEditor.class);
                    editCard.putExtra("CALLER", 13);
                    sCardEditCard = dataList.get(0);
                    launchActivityForResultWithAnimation(editCard, mOnEditCardActivityResult, ActivityTransitionAnimation.Direction.START);
                }

            }
        });

        // The bottom menu is rebuilt on every tap. Each of its switches writes its preference at
        // once, so a setting survives even if the dialog is dismissed.
        ivMenu = findViewById(R.id.iv_setting);
        ivMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Dialog dialog = new Dialog(CardActivity.this, R.style.MainBottomDialog);
                LinearLayout root = (LinearLayout) LayoutInflater.from(CardActivity.this).inflate(
                        R.layout.layout_menu_flashcard, null);
                ImageView random = root.findViewById(R.id.random_order);
                // The icons start from the current state when the dialog opens; the layout's own
                // image stands for the off state.
                if(randomOrder){
                    Glide.with(CardActivity.this).load(R.drawable.ic_baseline_shuffle_blue).into(random);
                }
                random.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The shuffle happens only in onCollectionLoaded, so toggling here changes
                        // the order of the next load, not the cards already queued.
                        randomOrder = !randomOrder;
                        preferences.edit().putBoolean(random_order, randomOrder).apply();
                        if(randomOrder){
                            Glide.with(CardActivity.this).load(R.drawable.ic_baseline_shuffle_blue).into(random);
                        }else{
                            Glide.with(CardActivity.this).load(R.drawable.ic_baseline_shuffle_grey).into(random);
                        }
                    }
                });
                ImageView auto = root.findViewById(R.id.play_audio);
                if (autoRead) {
                    Glide.with(CardActivity.this).load(R.drawable.ic_baseline_volume_up_blue).into(auto);
                }
                auto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        autoRead = !autoRead;
                        if (autoRead) {
                            Glide.with(CardActivity.this).load(R.drawable.ic_baseline_volume_up_blue).into(auto);
                            // Starts reading the top card at once. read also arms readBack when
                            // the back is showing or both sides are shown, so onDone reads the
                            // back afterwards.
                            adapter.read((Adapter.ViewHolder) cardListView.findViewHolderForAdapterPosition(0));
                        } else {
                            Glide.with(CardActivity.this).load(R.drawable.ic_baseline_volume_up_grey).into(auto);
                            textToSpeech.stop();
                        }
                        preferences.edit().putBoolean(auto_read, autoRead).apply();
                    }
                });
                TextView showFront = root.findViewById(R.id.show_front);
                TextView showBack = root.findViewById(R.id.show_back);
                TextView showBoth = root.findViewById(R.id.show_both);
                showFront.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mode 0 shows the question first. Clearing showAns and rebinding every
                        // item hides the back of the visible card again.
                        frontContent = 0;
                        preferences.edit().putInt(front_content, frontContent).apply();
                        showFront.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.color_theme)));
                        showBack.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.material_grey_500)));
                        showBoth.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.material_grey_500)));
                        showAns = false;
                        adapter.notifyDataSetChanged();
                    }
                });
                showBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mode 1 shows the answer as the front and keeps the question as the
                        // hidden back; see onBindViewHolder.
                        frontContent = 1;
                        preferences.edit().putInt(front_content, frontContent).apply();
                        showBack.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.color_theme)));
                        showFront.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.material_grey_500)));
                        showBoth.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.material_grey_500)));
                        showAns = false;
                        adapter.notifyDataSetChanged();
                    }
                });
                showBoth.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mode 2 shows both sides at once, so showAns stays true, and taps, the
                        // timer and the speech chain all treat the answer as already revealed.
                        frontContent = 2;
                        preferences.edit().putInt(front_content, frontContent).apply();
                        showBoth.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.color_theme)));
                        showFront.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.material_grey_500)));
                        showBack.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.material_grey_500)));
                        showAns = true;
                        adapter.notifyDataSetChanged();
                    }
                });
                // Highlights the stored choice when the dialog opens. A stored value outside 0 to
                // 2 leaves all three options with the layout's background.
                if (frontContent == 0) {
                    showFront.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.color_theme)));
                    showBack.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.material_grey_500)));
                    showBoth.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.material_grey_500)));
                } else if (frontContent == 1) {
                    showFront.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.material_grey_500)));
                    showBack.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.color_theme)));
                    showBoth.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.material_grey_500)));
                } else if (frontContent == 2) {
                    showFront.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.material_grey_500)));
                    showBack.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.material_grey_500)));
                    showBoth.setBackgroundDrawable(getMenuBackground(getResources().getColor(R.color.color_theme)));
                }
                // Re-queues every card whose data is not empty and reads as JSON, marking each one
                // "today" in this mode's field. Cards with empty data are left out. The counters
                // and answered lists are reset only when at least one card was re-queued; the
                // loading dialog is dismissed either way.
                root.findViewById(R.id.reset_all).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The queue order is emptied now and refilled on the worker thread with
                        // the re-queued ids, so undo can only step back within the new round.
                        dialog.dismiss();
                        originWord.clear();
                        loadingDialog = StyledProgressDialog.show(CardActivity.this, null,
                                getResources().getString(R.string.loading), false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on a worker thread; the views and the list they show are
                                // touched only inside runOnUiThread.
                                List<Card> cards = new ArrayList<>();
                                // Each card is loaded again from the collection, so the status
                                // written here starts from what is currently stored.
                                for (long id : longList) {
                                    Card card = getCol().getCard(id);
                                    if (!card.note().getData().equals("")) {
                                        NoteDataBean noteDataBean = JSON.toJavaObject(JSON.parseObject(card.note().getData()), NoteDataBean.class);
                                        if (value == 0) {
                                            noteDataBean.setStatus("today");
                                        } else if (value == 2) {
                                            noteDataBean.setStatus_learned("today");
                                        } else if (value == 1) {
                                            noteDataBean.setStatus_marked("today");
                                        }

                                        card.note().setData(JSON.toJSONString(noteDataBean));
                                        card.note().upDate();
                                        cards.add(card);
                                    }
                                }
                                // With 10 ids of which 8 have data, 8 cards are queued. Because
                                // total is set to all 10 ids, progress then reads "2/10".
                                if (cards.size() != 0) {

                                    for (Card card : cards) {
                                        originWord.add(card.getId());
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dataList.clear();
                                            dataList.addAll(cards);
                                            loadingDialog.dismiss();
                                            finishLayout.setVisibility(View.GONE);
                                            bottomLayout.setVisibility(View.VISIBLE);
                                            again.setText("0");
                                            pass.setText("0");
                                            againWords = 0;
                                            adapter.notifyDataSetChanged();
                                            total = longList.size();
                                            progressBar.setMax(total);
                                            // The same formula as at load time: the ids left out
                                            // of the queue count as already done.
                                            progressBar.setProgress(total - dataList.size());
                                            if (dataList.get(0).note().hasTag("marked")) {
                                                Glide.with(CardActivity.this).load(R.drawable.ic_marked).into(marked);
                                            } else {
                                                Glide.with(CardActivity.this).load(R.drawable.ic_mark).into(marked);
                                            }
                                            tvProgress.setText(total - dataList.size() + "/" + total);
                                            againWord.clear();

                                            passWord.clear();
                                        }
                                    });
                                } else {
                                    // When nothing was re-queued the old queue stays on screen and
                                    // only the loading dialog goes away.
                                    runOnUiThread(loadingDialog::dismiss);
                                }
                            }
                        }).start();
                    }
                });
                dialog.setContentView(root);
                Window dialogWindow = dialog.getWindow();
                dialogWindow.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.x = 0;
                lp.y = 0;
                lp.width = getResources().getDisplayMetrics().widthPixels;
                // A measure spec of 0 means unspecified mode with size 0, so root reports its
                // natural wrap-content height. That height becomes the height of the
                // bottom-anchored, full-width window.
                root.measure(0, 0);
                lp.height = root.getMeasuredHeight();

                lp.alpha = 9f;
                dialogWindow.setAttributes(lp);
                dialog.show();
            }
        });
        tvProgress = findViewById(R.id.tv_progress);
        progressBar = findViewById(R.id.toolbar_progress);

        cardListView = findViewById(R.id.cardlists);
        marked = findViewById(R.id.marked);
        marked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is chosen from the state before the toggle, so this check must run
                // before toggleMark. With no card left there is nothing to mark.
                if (dataList.isEmpty()) {
                    return;
                }
                // The note is read afresh: another card of the same note may have changed it.
                if (dataList.get(0).note(true).hasTag("marked")) {
                    Glide.with(CardActivity.this).load(R.drawable.ic_mark).into(marked);
                } else {
                    Glide.with(CardActivity.this).load(R.drawable.ic_marked).into(marked);
                }
                NoteService.toggleMark(dataList.get(0).note());
            }
        });
        autoplay = findViewById(R.id.autoplay);
        autoplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With auto-read on, speech drives auto-play and the current speech is cut off
                // before starting. Stopping only clears the flag, and onDone then stops advancing.
                // On the finish screen no card is left to play.
                if (dataList.isEmpty()) {
                    return;
                }
                if (autoRead) {
                    textToSpeech.stop();
                    if (!autoPlay) {
                        autoPlay = true;
                        if (frontContent == 2) {
                            readBack = true;
                        }
                        Glide.with(CardActivity.this).load(Themes.getResFromAttr(CardActivity.this, R.attr.pauseDrawable)).into(autoplay);
                        // startRead speaks the side currently up. From there each onDone reveals
                        // the answer, reads the back or moves to the next card.
                        startRead();
                    } else {
                        autoPlay = false;
                        Glide.with(CardActivity.this).load(Themes.getResFromAttr(CardActivity.this, R.attr.playDrawable)).into(autoplay);
                    }

                } else {
                    if (!autoPlay) {
                        autoPlay = true;
                        Glide.with(CardActivity.this).load(Themes.getResFromAttr(CardActivity.this, R.attr.pauseDrawable)).into(autoplay);
                        // The first step comes three seconds after play is pressed; after that the
                        // handler reschedules itself.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(0);
                            }
                        }, 3000);
                    } else {
                        autoPlay = false;
                        Glide.with(CardActivity.this).load(Themes.getResFromAttr(CardActivity.this, R.attr.playDrawable)).into(autoplay);
                        // Passing null removes every pending runnable and message of this handler,
                        // so no delayed step survives the pause.
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            }
        });
        ivCheck = findViewById(R.id.iv_check);
        undo = findViewById(R.id.undo);
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo is ignored during auto-play because the timer or the speech listener would
                // move the card again right away, and on the finish screen, where no card is left.
                if (autoPlay || dataList.isEmpty()) {
                    return;
                }
                if (frontContent != 2) {
                    showAns = false;
                }
                // 将当前数据加到下一个,再将当前数据移除
                int index = originWord.indexOf(dataList.get(0).getId());
                if (index > 0) {
                    Card card = getCol().getCard(originWord.get(index - 1));
                    // The restored card's record for this mode goes back to "today", so a later
                    // load would also queue it again.
                    upDataNote(card, "today");
                    dataList.add(0, card);
                    // The restored card was counted either as again or as pass. Its id is removed
                    // from the matching list and that label is lowered by one.
                    if (againWord.contains(card.getId())) {
                        againWord.remove(card.getId());
                        again.setText(Integer.parseInt(again.getText().toString()) - 1 + "");
                    } else {
                        passWord.remove(card.getId());
                        pass.setText(Integer.parseInt(pass.getText().toString()) - 1 + "");
                    }
                    // Progress steps back by one, so "3/10" becomes "2/10".
                    progressBar.setProgress(progressBar.getProgress() - 1);
                    tvProgress.setText(progressBar.getProgress() + "/" + total);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        bottomLayout = findViewById(R.id.bottom);
        again = findViewById(R.id.again);
        again.setBackgroundDrawable(getAgainBackground());
        pass = findViewById(R.id.pass);
        pass.setBackgroundDrawable(getPassBackground());
        tvCheckNum = findViewById(R.id.tv_check_card_num);
        finishLayout = findViewById(R.id.finish_layout);
        nextGroup = findViewById(R.id.next_group);
        nextGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts another round from longList. The labels and the per-round lists are reset
                // on the UI thread before the worker thread builds the new queue.
                finishLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
                dataList.clear();
                originWord.clear();
                againWord.clear();
                passWord.clear();
                again.setText("0");
                pass.setText("0");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<Card> AgainCards = new ArrayList<>();
                        List<Card> newCards = new ArrayList<>();
                        // A record whose field for this mode says "again" is queued. "pass" is
                        // promoted to "mastered" and saved. A card with empty data is queued as
                        // new. Records with no status for this mode, or any other status such as
                        // "today" or "mastered", are left out.
                        for (Long id : longList) {
                            Card card = getCol().getCard(id);
                            if (!card.note().getData().equals("")) {
                                NoteDataBean noteDataBean = JSON.toJavaObject(JSON.parseObject(card.note().getData()), NoteDataBean.class);
                                if (noteDataBean != null) {
                                    if (value == 0 && noteDataBean.getStatus() != null) {
                                        if (noteDataBean.getStatus().equals("again")) {
                                            AgainCards.add(card);
                                        } else if (noteDataBean.getStatus().equals("pass")) {
                                            noteDataBean.setStatus("mastered");
                                            card.note().setData(JSON.toJSONString(noteDataBean));
                                            card.note().upDate();
                                        }
                                    } else if (value == 2 && noteDataBean.getStatus_learned() != null) {
                                        if (noteDataBean.getStatus_learned().equals("again")) {
                                            AgainCards.add(card);
                                        } else if (noteDataBean.getStatus_learned().equals("pass")) {
                                            noteDataBean.setStatus_learned("mastered");
                                            card.note().setData(JSON.toJSONString(noteDataBean));
                                            card.note().upDate();
                                        }
                                    } else if (value == 1 && noteDataBean.getStatus_marked() != null) {
                                        if (noteDataBean.getStatus_marked().equals("again")) {
                                            AgainCards.add(card);
                                        } else if (noteDataBean.getStatus_marked().equals("pass")) {
                                            noteDataBean.setStatus_marked("mastered");
                                            card.note().setData(JSON.toJSONString(noteDataBean));
                                            card.note().upDate();
                                        }
                                    }
                                }

                            } else {
                                newCards.add(card);
                            }
                        }

                        // 第一步将状态是需要重新学习的加入
                        againWords = 0;
                        // Relearn cards go first and new cards follow, in the order of longList.
                        List<Card> cards = new ArrayList<>(AgainCards);
                        // 第二步把新卡片加入
                        cards.addAll(newCards);
                        // Each queued card's record gets this mode's "today" status; the other
                        // status fields stored on the note stay.
                        for (Card card : cards) {
                            upDataNote(card, "today");
                            originWord.add(card.getId());
                        }
                        // With nothing to queue, the activity closes.
                        if (cards.size() == 0) {
                            finish();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dataList.addAll(cards);
                                    // Every load ends with setAdapter, so the adapter already
                                    // exists here and this call only rebinds.
                                    setAdapter();
                                    // total counts only this round's cards, so progress restarts
                                    // at zero. For example, 2 relearn cards and 1 new card give
                                    // "0/3".
                                    total = AgainCards.size() + newCards.size();
                                    progressBar.setMax(total);
                                    progressBar.setProgress(total - dataList.size());
                                    if (dataList.get(0).note().hasTag("marked")) {
                                        Glide.with(CardActivity.this).load(R.drawable.ic_marked).into(marked);
                                    } else {
                                        Glide.with(CardActivity.this).load(R.drawable.ic_mark).into(marked);
                                    }
                                    tvProgress.setText(total - dataList.size() + "/" + total);
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        resetGroup = findViewById(R.id.reset_group);
        resetGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the queue order first keeps undo from stepping into the previous round.
                originWord.clear();
                loadingDialog = StyledProgressDialog.show(CardActivity.this, null,
                        getResources().getString(R.string.loading), false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the menu reset, this re-queues every card. Empty or unreadable
                        // data is replaced by a new record that marks the card "today". The list
                        // the cards show changes only on the UI thread.
                        List<Card> cards = new ArrayList<>();
                        for (long id : longList) {
                            Card card = getCol().getCard(id);
                            if (!card.note().getData().equals("")) {
                                try {
                                    NoteDataBean noteDataBean = JSON.toJavaObject(JSON.parseObject(card.note().getData()), NoteDataBean.class);
                                    if (value == 0) {
                                        noteDataBean.setStatus("today");
                                    } else if (value == 2) {
                                        noteDataBean.setStatus_learned("today");
                                    } else if (value == 1) {
                                        noteDataBean.setStatus_marked("today");
                                    }

                                    card.note().setData(JSON.toJSONString(noteDataBean));
                                    card.note().upDate();
                                    cards.add(card);
                                } catch (Exception e) {
                                    NoteDataBean noteDataBean = new NoteDataBean();
                                    if (value == 0) {
                                        noteDataBean.setStatus("today");
                                    } else if (value == 2) {
                                        noteDataBean.setStatus_learned("today");
                                    } else if (value == 1) {
                                        noteDataBean.setStatus_marked("today");
                                    }

                                    card.note().setData(JSON.toJSONString(noteDataBean));
                                    card.note().upDate();
                                    cards.add(card);
                                }
                            } else {
                                NoteDataBean noteDataBean = new NoteDataBean();
                                if (value == 0) {
                                    noteDataBean.setStatus("today");
                                } else if (value == 2) {
                                    noteDataBean.setStatus_learned("today");
                                } else if (value == 1) {
                                    noteDataBean.setStatus_marked("today");
                                }

                                card.note().setData(JSON.toJSONString(noteDataBean));
                                card.note().upDate();
                                cards.add(card);
                            }
                        }
                        // Every id is re-queued, so the queue is empty only when longList is.
                        if (cards.size() == 0) {
                            runOnUiThread(loadingDialog::dismiss);
                            return;
                        } else {
                            for (Card card : cards) {
                                originWord.add(card.getId());
                            }
                        }
                        // These are cleared on the worker thread before the UI step runs. The
                        // relearn total used by the finish screen starts again from zero.
                        againWords = 0;
                        againWord.clear();
                        passWord.clear();
                        // All ids are re-queued, so progress restarts at "0/total".
                        total = longList.size();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                finishLayout.setVisibility(View.GONE);
                                bottomLayout.setVisibility(View.VISIBLE);
                                again.setText("0");
                                pass.setText("0");
                                dataList.clear();
                                dataList.addAll(cards);
                                setAdapter();
                                progressBar.setMax(total);
                                progressBar.setProgress(total - dataList.size());
                                if (dataList.get(0).note().hasTag("marked")) {
                                    Glide.with(CardActivity.this).load(R.drawable.ic_marked).into(marked);
                                } else {
                                    Glide.with(CardActivity.this).load(R.drawable.ic_mark).into(marked);
                                }
                                tvProgress.setText(total - dataList.size() + "/" + total);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Creates the adapter, the swipe callback, the ItemTouchHelper and the card layout manager
     * once; later calls only rebind. The callback receives dataList itself, so swipes act on the
     * list the adapter shows.
     */
    private void setAdapter() {
        if (adapter == null) {
            adapter = new Adapter();
            cardListView.setAdapter(adapter);
            cardCallback = new CardItemTouchHelperCallback<>(cardListView, adapter, dataList);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(cardCallback);
            CardLayoutManager layoutManager = new CardLayoutManager(cardListView, itemTouchHelper);
            cardListView.setLayoutManager(layoutManager);
            cardListView.setOnScrollListener(new CardRecyclerView.onScrollListener() {
                @Override
                public void scroll(float dx) {
                    // Drags during the finish screen are ignored, since no card is left to move.
                    if (finishLayout.getVisibility() != View.GONE) {
                        return;
                    }
                    // Forwards the finger offset to the callback's drawing code so the top card
                    // follows the drag. A fresh Canvas is passed only because the method needs
                    // one.
                    cardCallback.onChildDraw(new Canvas(), cardListView, cardListView.findViewHolderForAdapterPosition(0), dx, 0, 1, false);
                }

                @Override
                public void scrolled(float dx) {
                    if (finishLayout.getVisibility() != View.GONE) {
                        return;
                    }
                    // A card is thrown only past a third of the list's width. With a width of
                    // 900px the threshold is 300: a dx of -350 sends the card left and a dx of 200
                    // springs it back. The integer division truncates the threshold.
                    int screenWidth = cardListView.getMeasuredWidth();
                    if (dx < screenWidth / 3 && dx > -screenWidth / 3) {
                        cardCallback.returnToNormal(cardListView, cardListView.findViewHolderForAdapterPosition(0), dx);
                    } else {
                        if (dx > 0) {
                            cardCallback.scrollCard(cardListView, cardListView.findViewHolderForAdapterPosition(0), dx, ItemTouchHelper.RIGHT);
                        } else {
                            cardCallback.scrollCard(cardListView, cardListView.findViewHolderForAdapterPosition(0), dx, ItemTouchHelper.LEFT);
                        }
                    }
                }

                @Override
                public void touch(MotionEvent ev) {
                    if (finishLayout.getVisibility() == View.GONE) {
                        // A tap reveals the answer when showAns is false or when the back view is
                        // still hidden. The second test covers a rebind that hid the back while
                        // showAns stayed true.
                        if (!showAns || ((Adapter.ViewHolder) cardListView.findViewHolderForAdapterPosition(0)).cardBack.getVisibility() != View.VISIBLE) {
                            showAns = true;
                            adapter.showAns((Adapter.ViewHolder) cardListView.findViewHolderForAdapterPosition(0));
                        }

                    }
                }
            });
            itemTouchHelper.attachToRecyclerView(cardListView);
            cardCallback.setOnSwipedListener(new OnSwipeListener<Card>() {

                @Override
                public void onSwipedClear() {
                    // Runs when the last card has left. Clearing autoPlay makes any pending timer
                    // message or speech callback stop advancing, and the answer state is reset for
                    // the next round unless both sides are shown.
                    if (frontContent != 2) {
                        showAns = false;
                    }
                    autoPlay = false;
                    tvProgress.setText(progressBar.getProgress() + "/" + total);
                    finishLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.INVISIBLE);
                    // Adds this round's relearn swipes to the relearn count, which decides whether
                    // another round is offered. For example, 2 relearn cards left out at load plus
                    // 1 swiped to relearn gives 3.
                    againWords += againWord.size();
                    if (againWords > 0) {
                        nextGroup.setVisibility(View.VISIBLE);
                        // The message uses this round's pass and again counts, not the running
                        // againWords total.
                        tvCheckNum.setText(String.format(getString(R.string.learn_more_flashcard), passWord.size(), againWord.size()));
                        Glide.with(CardActivity.this).load(R.drawable.ic_flashcard_emoji_laugh).into(ivCheck);
                    } else {
                        nextGroup.setVisibility(View.GONE);
                        tvCheckNum.setText(getString(R.string.known_all_flashcard));
                        Glide.with(CardActivity.this).load(R.drawable.ic_flashcard_emoji_cheer).into(ivCheck);
                    }
                    Glide.with(CardActivity.this).load(Themes.getResFromAttr(CardActivity.this, R.attr.playDrawable)).into(autoplay);
                    textToSpeech.stop();
                }

                @Override
                public void onSwiping(RecyclerView.ViewHolder viewHolder, float dx, int direction) {
                    // Left shows the relearn badge, right shows the known badge. dx is negative
                    // while the card moves left, so it is negated to give a positive alpha.
                    if (direction == ItemTouchHelper.LEFT) {
                        ((Adapter.ViewHolder) viewHolder).swiping.setVisibility(View.VISIBLE);
                        ((Adapter.ViewHolder) viewHolder).swiping.setBackgroundDrawable(getNormalBackground(R.color.color_orange));
                        ((Adapter.ViewHolder) viewHolder).swiping.setText(getString(R.string.relearning));
                        ((Adapter.ViewHolder) viewHolder).swiping.setAlpha(-dx);
                    } else if (direction == ItemTouchHelper.RIGHT) {
                        ((Adapter.ViewHolder) viewHolder).swiping.setVisibility(View.VISIBLE);
                        ((Adapter.ViewHolder) viewHolder).swiping.setBackgroundDrawable(getNormalBackground(R.color.color_green));
                        ((Adapter.ViewHolder) viewHolder).swiping.setText(getString(R.string.know_about));
                        ((Adapter.ViewHolder) viewHolder).swiping.setAlpha(dx);
                    } else {
                        ((Adapter.ViewHolder) viewHolder).swiping.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, Card card, int direction) {
                    if (frontContent != 2) {
                        showAns = false;
                    }
                    // A direction of 1 counts as relearn: the id joins againWord, the record gets
                    // "again" and FormatUtils.setCardStatus is called with false. Any other
                    // direction counts as known and gets "pass" with true.
                    if (direction == 1) {
                        again.setText(Integer.parseInt(again.getText().toString()) + 1 + "");
                        againWord.add(card.getId());
                        //加入到again状态
                        upDataNote(card, "again");
                        // 更新学习数据
                        FormatUtils.setCardStatus(card, false);

                    } else {
                        pass.setText(Integer.parseInt(pass.getText().toString()) + 1 + "");
                        passWord.add(card.getId());
                        // 加入到passed状态
                        upDataNote(card, "pass");
                        // 更新学习数据
                        FormatUtils.setCardStatus(card, true);

                    }

                    // Progress advances by one per swipe. The label is rewritten here only while
                    // cards remain, because onSwipedClear rewrites it after the last one.
                    progressBar.setProgress(progressBar.getProgress() + 1);
                    if (dataList.size() > 0) {
                        tvProgress.setText(progressBar.getProgress() + "/" + total);
                        if (dataList.get(0).note().hasTag("marked")) {
                            Glide.with(CardActivity.this).load(R.drawable.ic_marked).into(marked);
                        } else {
                            Glide.with(CardActivity.this).load(R.drawable.ic_mark).into(marked);
                        }
                    }
                    if (autoRead) {
                        // 自动读下一个，不用等两秒切换
                        if (dataList.size() > 0) {
                            // Reads the new top card at once: the question in modes 0 and 2, the
                            // answer in mode 1. Any options tail and the sound tags are removed
                            // first, and the HTML is reduced to plain text.
                            String content = "";
                            if (frontContent == 0 || frontContent == 2) {
                                content = dataList.get(0).qSimple();
                            } else {
                                content = dataList.get(0).getPureAnswer();
                            }
                            if (content.contains("{{options:")) {
                                content = content.substring(0, content.indexOf("{{options:"));
                            }

                            content = content.replaceAll(Sound.SOUND_PATTERN.pattern(), "");
                            Spanned spanned = WMHtml.fromHtml(content, 1, new WMImageGetter(CardActivity.this, null), null, 0);
                            adapter.text2Speech(spanned.toString());
                        }
                        // In both-sides mode this arms readBack, so onDone reads the answer after
                        // the question.
                        if (frontContent == 2) {
                            readBack = true;
                        }
                    } else {
                        // With auto-read off, anything still speaking for the card that just left
                        // is cut off.
                        textToSpeech.stop();
                    }
                }
            });
        } else {
            // After the first call, only the bound views are refreshed.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 开始阅读
     */

    private void startRead() {
        // Picks the text of the side currently facing the user. Mode 0 reads the answer once it is
        // revealed, mode 1 reads the question once revealed (that is its back), and mode 2 reads
        // the question and leaves the answer to readBack. It needs a non-empty dataList and an
        // adapter.
        String content = "";
        if (frontContent == 0) {
            if (showAns) {
                content = dataList.get(0).getPureAnswer();
            } else {
                content = dataList.get(0).qSimple();
            }
        } else if (frontContent == 1) {
            if (showAns) {
                content = dataList.get(0).qSimple();
            } else {
                content = dataList.get(0).getPureAnswer();
            }
        } else {
            content = dataList.get(0).qSimple();
        }
        // Everything from the first "{{options:" onward is dropped, so "What? {{options:x}}" is
        // spoken as "What? ".
        if (content.contains("{{options:")) {
            content = content.substring(0, content.indexOf("{{options:"));
        }
        // Sound tags are removed so their file references are not read aloud. Converting with
        // fromHtml and then toString leaves plain text without markup.
        content = content.replaceAll(Sound.SOUND_PATTERN.pattern(), "");
        Spanned spanned = WMHtml.fromHtml(content, 1, new WMImageGetter(CardActivity.this, null), null, 0);
        adapter.text2Speech(spanned.toString());
    }

    /**
     * Writes the given status into this mode's field of the note's JSON record and saves the note.
     * An empty record, or one that fails to parse, is replaced by a new record holding only this
     * field. For example, mode 2 with "pass" gives a record whose status_learned is "pass".
     */
    private void upDataNote(Card card, String status) {
        // Read afresh, so saving does not bring back fields or tags that another card of the same
        // note changed since this card was loaded.
        card.note(true);
        if (card.note().getData().equals("")) {
            NoteDataBean noteDataBean = new NoteDataBean();
            if (value == 0) {
                noteDataBean.setStatus(status);
            } else if (value == 2) {
                noteDataBean.setStatus_learned(status);
            } else if (value == 1) {
                noteDataBean.setStatus_marked(status);
            }

            card.note().setData(JSON.toJSONString(noteDataBean));
        } else {
            try {
                NoteDataBean noteDataBean = JSON.toJavaObject(JSON.parseObject(card.note().getData()), NoteDataBean.class);
                if (value == 0) {
                    noteDataBean.setStatus(status);
                } else if (value == 2) {
                    noteDataBean.setStatus_learned(status);
                } else if (value == 1) {
                    noteDataBean.setStatus_marked(status);
                }

                card.note().setData(JSON.toJSONString(noteDataBean));
            } catch (Exception e) {
                NoteDataBean noteDataBean = new NoteDataBean();
                if (value == 0) {
                    noteDataBean.setStatus(status);
                } else if (value == 2) {
                    noteDataBean.setStatus_learned(status);
                } else if (value == 1) {
                    noteDataBean.setStatus_marked(status);
                }

                card.note().setData(JSON.toJSONString(noteDataBean));
            }
        }
        // One save covers all three ways the record was built.
        card.note().upDate();
    }

    @Override
    public void onCollectionLoaded(Collection col) {
        super.onCollectionLoaded(col);
        // Builds the queue on a worker thread while a loading dialog is shown. The runnable posted
        // at the end fills the counters and progress and attaches the adapter.
        loadingDialog = StyledProgressDialog.show(CardActivity.this, null,
                getResources().getString(R.string.loading), false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // In mode 0 the search takes the deck's cards, narrowed to one extra term for
                // filter 1 or 2, or for filter 3 the whole deck minus the ids matched by either
                // term. Mode 1 does the same within cards tagged marked. Any other mode uses only
                // the master term, whatever the filter.
                switch (value) {
                    case 0:
                        if (filter == 1) {
                            longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" (data:card_status:learning)");
                        } else if (filter == 2) {
                            longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" (data:card_status:master)");
                        } else if (filter == 3) {
                            longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" ");
                            List<Long> cards2 = new ArrayList<>();
                            cards2.addAll(getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" (data:card_status:master)"));
                            cards2.addAll(getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" (data:card_status:learning)"));
                            longList.removeAll(cards2);
                        } else {
                            longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" ");
                        }
                        break;
                    case 1:
                        if (filter == 1) {
                            longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" (tag:marked data:card_status:learning)");
                        } else if (filter == 2) {
                            longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" (tag:marked data:card_status:master)");
                        } else if (filter == 3) {
                            longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" (tag:marked)");
                            List<Long> cards2 = new ArrayList<>();
                            cards2.addAll(getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" (tag:marked data:card_status:master)"));
                            cards2.addAll(getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" (tag:marked data:card_status:learning)"));
                            longList.removeAll(cards2);
                        } else {
                            longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" (tag:marked)");
                        }
                        break;
                    default:
                        longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" (data:card_status:master)");
                        break;
                }
                // longList itself is shuffled, so both the queue built here and later resets and
                // rounds that walk longList follow the random order.
                if (randomOrder) {
                    Collections.shuffle(longList);
                }
                List<Card> doneList = new ArrayList<>();
                List<Card> AgainCards = new ArrayList<>();
                List<Card> newCards = new ArrayList<>();
                // Each card is classified by searching its raw data for this mode's key and value.
                // "today" cards are left over from an unfinished earlier round and go first.
                // "again" cards are only counted and wait for another round. "pass" cards raise
                // passCount. Everything else is new. Keys such as status_learned do not contain
                // the text "status" followed by a quote, so the three fields cannot be confused.
                for (long id : longList) {
                    Card card = getCol().getCard(id);
                    String data = card.note().getData();
                    try {
                        if (value == 0) {
                            if (data.contains("\"status\":\"today")) {
                                doneList.add(card);
                            } else if (data.contains("\"status\":\"again")) {
                                AgainCards.add(card);
                            } else if (data.contains("\"status\":\"pass")) {
                                passCount++;
                            } else {
                                newCards.add(card);
                            }
                        } else if (value == 2) {
                            if (data.contains("\"status_learned\":\"today")) {
                                doneList.add(card);
                            } else if (data.contains("\"status_learned\":\"again")) {
                                AgainCards.add(card);
                            } else if (data.contains("\"status_learned\":\"pass")) {
                                passCount++;
                            } else {
                                newCards.add(card);
                            }
                        } else if (value == 1) {
                            if (data.contains("\"status_marked\":\"today")) {
                                doneList.add(card);
                            } else if (data.contains("\"status_marked\":\"again")) {
                                AgainCards.add(card);
                            } else if (data.contains("\"status_marked\":\"pass")) {
                                passCount++;
                            } else {
                                newCards.add(card);
                            }
                        }
                    } catch (Exception e) {
                        // If anything fails while a card's data is examined, the card is treated
                        // as new.
                        newCards.add(card);
                    }
                }
                // 先将原始状态是今天的加入到原始数组起始位置
                dataList.addAll(doneList);
                // A new card with empty data gets a fresh record stamped "today". In modes 0 and
                // 1, a record that lacks "today" in its field is parsed and stamped, or replaced
                // when it cannot be parsed. Every new card is then queued after the "today" cards.
                for (Card card : newCards) {
                    if (card.note().getData().equals("")) {
                        NoteDataBean noteDataBean = new NoteDataBean();
                        if (value == 0) {
                            noteDataBean.setStatus("today");
                        } else if (value == 2) {
                            noteDataBean.setStatus_learned("today");
                        } else if (value == 1) {
                            noteDataBean.setStatus_marked("today");
                        }

                        card.note().setData(JSON.toJSONString(noteDataBean));
                        card.note().upDate();
                    } else {
                        if ((value == 0 && !(card.note().getData().contains("status\":\"today")))
                                || value == 1 && !card.note().getData().contains("status_marked\":\"today")) {
                            try {
                                NoteDataBean noteDataBean = JSON.toJavaObject(JSON.parseObject(card.note().getData()), NoteDataBean.class);
                                if (value == 0) {
                                    noteDataBean.setStatus("today");
                                } else if (value == 2) {
                                    noteDataBean.setStatus_learned("today");
                                } else if (value == 1) {
                                    noteDataBean.setStatus_marked("today");
                                }

                                card.note().setData(JSON.toJSONString(noteDataBean));
                                card.note().upDate();
                            } catch (Exception e) {
                                NoteDataBean noteDataBean = new NoteDataBean();
                                if (value == 0) {
                                    noteDataBean.setStatus("today");
                                } else if (value == 2) {
                                    noteDataBean.setStatus_learned("today");
                                } else if (value == 1) {
                                    noteDataBean.setStatus_marked("today");
                                }

                                card.note().setData(JSON.toJSONString(noteDataBean));
                                card.note().upDate();
                            }
                        }
                    }
                    dataList.add(card);
                }
                // Example: 10 ids with 3 "today", 2 "again", 1 "pass" and 4 new queue 7 cards (3
                // then 4). That gives total 10, progress "3/10", an again label of 2 and a pass
                // label of 1.
                total = longList.size();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        // With an empty queue the finish screen appears at once and summarises
                        // passCount and the relearn cards. The next-group button is hidden only
                        // when there are no relearn cards.
                        if (dataList.size() == 0) {
                            finishLayout.setVisibility(View.VISIBLE);
                            tvProgress.setText("");
                            if (AgainCards.size() > 0) {
                                tvCheckNum.setText(String.format(getString(R.string.learn_more_flashcard), passCount, AgainCards.size()));
                                Glide.with(CardActivity.this).load(R.drawable.ic_flashcard_emoji_laugh).into(ivCheck);
                            } else {
                                nextGroup.setVisibility(View.INVISIBLE);
                                tvCheckNum.setText(getString(R.string.known_all_flashcard));
                                Glide.with(CardActivity.this).load(R.drawable.ic_flashcard_emoji_cheer).into(ivCheck);
                            }
                            bottomLayout.setVisibility(View.INVISIBLE);
                        } else {
                            // againWords starts from the relearn cards waiting outside this round,
                            // and originWord records the queue order that undo walks back through.
                            againWords = AgainCards.size();
                            for (Card card : dataList) {
                                originWord.add(card.getId());
                            }
                        }
                        progressBar.setMax(total);
                        progressBar.setProgress(total - dataList.size());
                        if (dataList.size() > 0 && dataList.get(0).note().hasTag("marked")) {
                            Glide.with(CardActivity.this).load(R.drawable.ic_marked).into(marked);
                        } else {
                            Glide.with(CardActivity.this).load(R.drawable.ic_mark).into(marked);
                        }
                        again.setText(String.valueOf(AgainCards.size()));
                        pass.setText(String.valueOf(passCount));
                        tvProgress.setText(total - dataList.size() + "/" + total);

                        setAdapter();
                        if (autoRead && dataList.size() > 0) {
                            if (frontContent == 2) {
                                readBack = true;
                            }
                            // Reading starts half a second after the adapter is attached, with
                            // readBack already armed in both-sides mode.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    startRead();
                                }
                            }, 500);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        // The mode and filter are read before loading starts, because the search in
        // onCollectionLoaded depends on them.
        value = getIntent().getIntExtra("value", 0);
        filter = getIntent().getIntExtra("filter", 0);
        preferences = AnkiDroidApp.getSharedPrefs(getBaseContext());
        randomOrder = preferences.getBoolean(random_order, false);
        frontContent = preferences.getInt(front_content, 0);
        autoRead = preferences.getBoolean(auto_read, false);
        // In both-sides mode the answer counts as shown from the first card on.
        if (frontContent == 2) {
            showAns = true;
        }
        // 初始化
        textToSpeech = new TextToSpeech(this, this);
        languageIdentifier = LanguageIdentification.getClient();
        // A pitch and speech rate of 0.9 are slightly below the engine's normal 1.0.
        textToSpeech.setPitch(0.9f);
        textToSpeech.setSpeechRate(0.9f);
        // Drives the auto-read chain. onStart and onError are empty, so an utterance that fails
        // does not move auto-play on.
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {

            }

            @Override
            public void onDone(String utteranceId) {
                // 用来实现自动阅读正反面
                if (autoPlay) {
                    // Utterance callbacks are not guaranteed to arrive on the main thread, so the
                    // views are touched only inside runOnUiThread.
                    CardActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // In modes 0 and 1 the steps per card are: front spoken, answer
                            // revealed (showAns speaks it while auto-read is on), then the next
                            // onDone moves the card. In both-sides mode they are: question, back
                            // read through readBack, then move.
                            if (!showAns && frontContent != 2) {
                                showAns = true;
                                adapter.showAns((Adapter.ViewHolder) cardListView.findViewHolderForAdapterPosition(0));
                            } else if (showAns && frontContent == 2 && readBack) {
                                readBack = false;
                                adapter.readBack((Adapter.ViewHolder) cardListView.findViewHolderForAdapterPosition(0));
                            }
                            else {
                                if (dataList.size() > 0) {
                                    cardCallback.autoMove(cardListView, cardListView.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
                                }

                            }
                        }
                    });

                } else if (readBack) {
                    // When auto-play is off, a pending back is still read once after the front
                    // (on the UI thread, like the branch above).
                    readBack = false;
                    runOnUiThread(() -> adapter.readBack((Adapter.ViewHolder) cardListView.findViewHolderForAdapterPosition(0)));
                }

            }

            @Override
            public void onError(String utteranceId) {

            }
        });
        // The views must exist before the collection's load reaches its UI step, so they are set
        // up first.
        initView();
        startLoadingCollection();
        // These are set after loading starts. The load's UI step is posted from a worker thread,
        // so it runs only after onCreate returns. By then the HTML generator and viewer URL needed
        // to bind image-occlusion cards are ready.
        mTypeAnswer = TypeAnswer.createInstance(this.preferences);
        mBaseUrl = Utils.getBaseUrl(getCol().getMedia().dir());
        mViewerUrl = mBaseUrl + "__viewer__.html";
        mHtmlGenerator = HtmlGenerator.createInstance(this, this.mTypeAnswer, mBaseUrl);

    }

    /**
     * Cards whose record says "pass" for this mode. Only the load's worker thread adds to it, and
     * it feeds the pass label and the finish summary.
     */
    private int passCount = 0;

    /**
     * Binds dataList to card views. Image-occlusion notes get a WebView with the generated front
     * HTML; all other notes get a front and a back TextView. It also holds the speech helpers the
     * activity calls.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        private Paint paint = new Paint();
        /**
         * The room for card text: screen width minus 80dp. It limits image width and decides
         * whether text is centred.
         */
        private int width = WMUtil.getScreenWidthAndHeight(CardActivity.this)[0] - ScreenUtils.dp2px(80, CardActivity.this);
        /**
         * Accumulator for counting. It must be reset before each call, as loadContentIntoCard
         * does.
         */
        private int totalocclusion = 0;

        public class ViewHolder extends RecyclerView.ViewHolder {
            private NestedScrollView scrollView;
            private LinearLayout scrollContent;
            private WebView webView;
            private RelativeLayout parentView;
            private TextView cardInfo;
            private TextView cardBack;
            private TextView swiping;
            private View spline;
            private ImageView playAudio;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                scrollView = itemView.findViewById(R.id.scrollView);
                scrollContent = itemView.findViewById(R.id.scrollcontent);
                webView = itemView.findViewById(R.id.web_view);
                parentView = itemView.findViewById(R.id.childview);
                cardInfo = itemView.findViewById(R.id.card_info);
                cardBack = itemView.findViewById(R.id.card_back);
                spline = itemView.findViewById(R.id.spline);
                swiping = itemView.findViewById(R.id.id_swiping);
                playAudio = itemView.findViewById(R.id.play_sound);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(CardActivity.this).inflate(R.layout.item_webview, parent, false);
            return new ViewHolder(item);
        }

        /**
         * Counts non-overlapping occurrences of key by cutting the string just past each match and
         * recursing, adding one to totalocclusion per match. For example, "<rect a/><rect b/>"
         * with "<rect " gives 2. When key is absent from the start it returns 0 and leaves the
         * field untouched.
         */
        private int counting(String str, String key) {
            //判断如果在str中找不到key则返回0
            if (str.indexOf(key) == -1) {
                return 0;
            }
            //否则total自增
            totalocclusion++;
            //将substr截取到key的下一位
            str = str.substring(str.indexOf(key) + key.length());
            counting(str, key);
            return totalocclusion;
        }

        private void loadContentIntoCard(WebView card, String content) {
            // A null WebView is ignored.
            if (card == null) {
                return;
            }
            // only allow media to start without a user gesture when the card's sounds autoplay
            if (mCardSoundConfig.getAutoplay()) {
                card.getSettings().setMediaPlaybackRequiresUserGesture(false);
            } else {
                card.getSettings().setMediaPlaybackRequiresUserGesture(true);
            }

            // inline the first referenced SVG image into the card content
            final Matcher matcher = AbstractFlashcardViewer.svgRegexp.matcher(content);
            String svgFileName = "";
            if (matcher.find()) {
                // The first group that starts with "img" and ends with ".svg" is taken as a file
                // name inside the media folder.
                for (int i = 0; i < matcher.groupCount(); i++) {
                    String group = matcher.group(i);
                    if (group.startsWith("img") && group.endsWith(".svg")) {
                        svgFileName = group;
                        break;
                    }
                }
                StringBuilder svgcode = new StringBuilder();
                File input = new File(CollectionHelper.getInstance().getCol(CardActivity.this).getMedia().dir(), svgFileName);
                totalocclusion = 0;
                if (input.isFile()) {
                    InputStream svg = null;
                    try {
                        svg = new FileInputStream(input);
                        InputStreamReader isr = new InputStreamReader(svg);
                        BufferedReader in = new BufferedReader(isr);
                        String line;
                        while ((line = in.readLine()) != null) {
                            svgcode.append(line);
                        }
                        svg.close();
                    } catch (FileNotFoundException e) {
                        Log.d("TestFile", "The File doesn't not exist.");
                    } catch (IOException e) {
                        Log.d("TestFile", e.getMessage());
                    }
                    // The matched reference is replaced by the file's markup, and the
                    // #totalocclusion placeholder by the number of "<rect " elements. An SVG with
                    // three rects turns the placeholder into "3".
                    content = content.replace(matcher.group(), svgcode.toString()).replace("#totalocclusion", counting(svgcode.toString(), "<rect ") + "");
                }
            }
            if (content.contains("{{options:")) {
                Matcher matcher2 = AbstractFlashcardViewer.optionsRegexp.matcher(content);
                if (matcher2.find()) {
                    // Only the first options block that the pattern matches is removed.
                    content = content.replace(matcher2.group(), "");
                }
            }
            // Using the viewer URL as base lets relative media paths resolve against the media
            // folder, and lets onPageFinished recognise the card page.
            card.loadDataWithBaseURL(mViewerUrl, content, "text/html", "utf-8", null);
        }

        /**
         * Speaks the holder's front text and arms readBack when the back is visible or both sides
         * are shown, so onDone reads the back next. A null holder, such as a card not yet laid
         * out, does nothing.
         */
        private void read(ViewHolder holder) {
            if (holder != null) {
                text2Speech(holder.cardInfo.getText().toString());
                if (frontContent == 2) {
                    readBack = true;
                } else if (holder.cardBack.getVisibility() == View.VISIBLE) {
                    readBack = true;
                }
            }
        }

        /**
         * Identification runs asynchronously; only on success is the locale set and the text
         * spoken. QUEUE_FLUSH drops whatever was still queued or speaking, and every utterance
         * uses the id "0". If identification fails, nothing is spoken.
         */
        private void text2Speech(String text) {
            languageIdentifier.identifyLanguage(text)
                    .addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(@Nullable String languageCode) {
                            textToSpeech.setLanguage(Locale.forLanguageTag(languageCode));
                            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "0");
                        }
                    });
        }

        /**
         * Speaks the back TextView's text. A null holder does nothing.
         */
        public void readBack(ViewHolder holder) {
            if (holder != null) {
                text2Speech(holder.cardBack.getText().toString());
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Card card = dataList.get(position);
            // Holders are reused, so the swipe badge is hidden and the front is shown again;
            // showAns hides the front for image-occlusion cards.
            holder.swiping.setVisibility(View.GONE);
            holder.cardInfo.setVisibility(View.VISIBLE);
            Log.d("csc", "onBindViewHolder: " + card.model().getString("name"));
            // 判断是否是图片挖空卡片

            if (card.model().getString("name").equals(StdModels.IMAGE_OCCLUSION_MODEL.getDefaultName())) {

                // The sound settings are rebuilt for each bind, and loadContentIntoCard reads
                // their autoplay flag.
                mCardSoundConfig = SoundPlayer.CardSoundConfig.create(getCol(), card);

                // Only the front side's HTML is generated for the WebView.
                CardHtml cardHtml = mHtmlGenerator.generateHtml(card, false, Side.FRONT);

                loadContentIntoCard(holder.webView, cardHtml.getTemplateHtml());
                // 设置滚动条水平和垂直是否出现
                holder.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                holder.webView.getSettings().setDisplayZoomControls(false);
                holder.webView.getSettings().setBuiltInZoomControls(true);
                holder.webView.getSettings().setSupportZoom(true);
                holder.webView.getSettings().setLoadWithOverviewMode(true);
                // 启用javascript
                holder.webView.getSettings().setJavaScriptEnabled(true);
                holder.webView.setWebChromeClient(new PreviewActivity.AnkiDroidWebChromeClient());
                // 设置本地文件可访问
                holder.webView.getSettings().setAllowFileAccess(true);
                // 设置滚动条样式
                holder.webView.setScrollbarFadingEnabled(true);
                holder.webView.setWebViewClient(new CardViewerWebClient());
                // Black with alpha 1 of 255 is nearly transparent, so the card's own background
                // shows through the page.
                holder.webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
                holder.webView.setVisibility(View.VISIBLE);
                holder.scrollView.setVisibility(View.GONE);
            } else {
                holder.webView.setVisibility(View.GONE);
                holder.scrollView.setVisibility(View.VISIBLE);
                String info = "";
                String back = "";
                // Mode 1 puts the answer in front and the question behind; modes 0 and 2 do the
                // reverse. In every mode the options tail is cut from the answer text, and the
                // back starts hidden. Mode 2 reveals it at the end of this method.
                if (frontContent == 1) {
                    info = card.getPureAnswer().replaceAll(Sound.SOUND_PATTERN.pattern(), "")
                            .replace("<hr>", "");
                    back = card.qSimple().replaceAll(Sound.SOUND_PATTERN.pattern(), "")
                            .replace("<hr>", "");

                    if (info.contains("{{options:")) {
                        info = info.substring(0, info.indexOf("{{options:"));
                    }
                    holder.spline.setVisibility(View.GONE);
                    holder.cardBack.setVisibility(View.GONE);
                } else if (frontContent == 0) {
                    info = card.qSimple().replaceAll(Sound.SOUND_PATTERN.pattern(), "")
                            .replace("<hr>", "");
                    back = card.getPureAnswer().replaceAll(Sound.SOUND_PATTERN.pattern(), "")
                            .replace("<hr>", "");
                    if (back.contains("{{options:")) {
                        back = back.substring(0, back.indexOf("{{options:"));
                    }
                    holder.spline.setVisibility(View.GONE);
                    holder.cardBack.setVisibility(View.GONE);
                } else {
                    info = card.qSimple().replaceAll(Sound.SOUND_PATTERN.pattern(), "")
                            .replace("<hr>", "");
                    back = card.getPureAnswer().replaceAll(Sound.SOUND_PATTERN.pattern(), "")
                            .replace("<hr>", "");
                    if (back.contains("{{options:")) {
                        back = back.substring(0, back.indexOf("{{options:"));
                    }
                    holder.spline.setVisibility(View.GONE);
                    holder.cardBack.setVisibility(View.GONE);
                }
                // 如果问题中包含提示信息，需要将这部分信息去掉

                // 检索出提示信息
                if (card.qSimple().contains("<br> " + card.getPureAnswer())) {
                    // When the question lists lettered options that include the answer, only the
                    // text before the options is shown on the question side.
                    if (card.qSimple().contains("<br> a.") && card.qSimple().substring(card.qSimple().indexOf("<br> a.")).contains(card.getPureAnswer())) {
                        // For example, the question "Capital?<br> a. Rome<br> Paris" with answer
                        // "Paris" is cut to "Capital?" before FormatUtils.upDateSearchItem formats
                        // it. It is placed on the question side, which is the back in mode 1.
                        String hint = card.qSimple().substring(0, card.qSimple().indexOf("<br> a."));
                        if (frontContent == 1) back = FormatUtils.upDateSearchItem(hint, true); else info = FormatUtils.upDateSearchItem(hint, true);
                    } else if (card.qSimple().contains("<br> A.") && card.qSimple().substring(card.qSimple().indexOf("<br> A.")).contains(card.getPureAnswer())) {
                        String hint = card.qSimple().substring(0, card.qSimple().indexOf("<br> A."));
                        if (frontContent == 1) back = FormatUtils.upDateSearchItem(hint, true); else info = FormatUtils.upDateSearchItem(hint, true);
                    }
                }
                if (info.contains("<script>")) {
                    info = FormatUtils.removeJavaScript(info);
                }
                // One trailing break is removed so that no empty line sits under the text.
                if (info.endsWith("<br>")) {
                    info = info.substring(0, info.lastIndexOf("<br>"));
                }
                if (back.contains("<script>")) {
                    back = FormatUtils.removeJavaScript(back);
                }
                // The text as returned by upDateSearchItem with false is measured with the default
                // Paint and scaled by dp2px. Text narrower than width is centred and wider text
                // starts at the leading edge; with width 1000 and a measurement of 600 it is
                // centred.
                int measureText = ScreenUtils.dp2px(paint.measureText(FormatUtils.upDateSearchItem(info, false)), CardActivity.this);
                int backMeasureText = ScreenUtils.dp2px(paint.measureText(FormatUtils.upDateSearchItem(back, false)), CardActivity.this);
                String alignCenterInfo = width > measureText ? "<span style=\"text-align:center\">" + info + "</span>" : "<span style=\"text-align:start\">" + info + "</span>";
                String alignCenterBack = width > backMeasureText ? "<span style=\"text-align:center\">" + back + "</span>" : "<span style=\"text-align:start\">" + back + "</span>";
                // Each side's images are loaded into its own TextView and limited to the same
                // width as the text.
                WMHtml.ImageGetter infoGetter = new WMImageGetter(CardActivity.this, holder.cardInfo);
                infoGetter.setWidth(width);
                Spanned spanned = WMHtml.fromHtml(alignCenterInfo, 1, infoGetter, null, 0);
                holder.cardInfo.setText(spanned);
                WMHtml.ImageGetter backGetter = new WMImageGetter(CardActivity.this, holder.cardBack);
                backGetter.setWidth(width);
                Spanned spanned1 = WMHtml.fromHtml(alignCenterBack, 1, backGetter, null, 0);
                holder.cardBack.setText(spanned1);
                // Both-sides mode shows the divider and the back right away.
                if (frontContent == 2) {
                    holder.spline.setVisibility(View.VISIBLE);
                    holder.cardBack.setVisibility(View.VISIBLE);
                }
            }
            // The listener is replaced on every bind, so the button always reads the card now
            // bound to this holder.
            holder.playAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    read(holder);

                }
            });
            // Draws the card's shadow behind its parent view on every bind.
            ShadowDrawable.setShadowDrawable(holder.parentView, Themes.getColorFromAttr(CardActivity.this,R.attr.colorPrimary), ScreenUtils.dp2px(8,CardActivity.this), Color.parseColor("#EEB5B5B5"), ScreenUtils.dp2px(8,CardActivity.this), 0, 0);
        }

        /**
         * Reveals the back of the given holder and, for image occlusion, also hides the front. The
         * note type is taken from the top of dataList, so the holder should be the one at position
         * 0. With auto-read on it also speaks the back.
         */
        public void showAns(ViewHolder holder) {
            if (dataList.size() > 0) {
                if (dataList.get(0).note().model().getString("name").equals(StdModels.IMAGE_OCCLUSION_MODEL.getDefaultName())) {
                    holder.cardBack.setVisibility(View.VISIBLE);
                    holder.cardInfo.setVisibility(View.GONE);
                } else {
                    holder.cardBack.setVisibility(View.VISIBLE);
                    holder.spline.setVisibility(View.VISIBLE);
                }

            }
            if (autoRead) {
                text2Speech(holder.cardBack.getText().toString());
            }
        }

        /**
         * The stack shows exactly the cards still queued.
         */
        @Override
        public int getItemCount() {
            return dataList.size();
        }

    }


    /**
     * Empty, so speech calls never wait for the engine's init result.
     */
    @Override
    public void onInit(int status) {

    }

    /**
     * Set on each image-occlusion bind and read by loadContentIntoCard.
     */
    private SoundPlayer.CardSoundConfig mCardSoundConfig;
    private HtmlGenerator mHtmlGenerator;
    /**
     * Receives the text sent by typeblurtext: and typeentertext: links.
     */
    public TypeAnswer mTypeAnswer;

    private String mBaseUrl;
    private String mViewerUrl;
    /**
     * Static, so every instance of the activity shares one handler. Each failing request is passed
     * to it along with a callback that shows the missing-media snackbar.
     */
    private static final MissingImageHandler mMissingImageHandler = new MissingImageHandler();

    /**
     * Routes links from the image-occlusion WebViews. It returns true for every URL except file
     * and data ones, so the WebView itself follows only those.
     */
    public class CardViewerWebClient extends WebViewClient {
        /**
         * Strips the prefix to get the sound path. It starts playback for a new or finished sound
         * and toggles play and pause for the sound already loaded.
         */
        private void controlSound(String click) {
            String soundPath = click.replaceFirst("playsound:", "");
            // restart only for a different or finished sound, otherwise toggle play/pause
            if (!soundPath.equals(mSoundPlayer.getCurrentAudioUri()) || mSoundPlayer.isCurrentAudioFinished()) {
                onCurrentAudioChanged(soundPath);
            } else {
                mSoundPlayer.playOrPauseSound();
            }
        }

        /**
         * Returns an empty string when decoding fails. Failures other than an unsupported encoding
         * also show a toast.
         */
        private String decodeUrl(String url) {
            String result = "";
            try {
                result = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Shouldn't happen - always supports UTF-8 (present way before Android API v1).
                Timber.e(e, "UTF-8 isn't supported as an encoding?");
            } catch (Exception e) {
                Timber.e(e, "Exception decoding: '%s'", url);
                UIUtils.showThemedToast(CardActivity.this,
                        getString(R.string.card_viewer_url_decode_error), true);
            }
            return result;
        }

        /**
         * The toast signal is tested before the generic signal parser. Anything that matches no
         * known prefix is treated as a signal and swallowed.
         */
        private boolean filterUrl(String url) {
            if (url.startsWith("playsound:")) {
                controlSound(url);
                return true;

            } else if (url.startsWith("file") || url.startsWith("data:")) {
                return false;

            } else if (url.startsWith("typeblurtext:")) {
                mTypeAnswer.setInput(decodeUrl(url.replaceFirst("typeblurtext:", "")));
                return true;

            } else if (url.startsWith("typeentertext:")) {
                mTypeAnswer.setInput(decodeUrl(url.replaceFirst("typeentertext:", "")));
                return true;

            } else if (url.startsWith("signal:anki_show_options_menu")) {
                return true;

            } else if (url.startsWith("signal:anki_show_navigation_drawer")) {
                UIUtils.showThemedToast(CardActivity.this,
                        getString(R.string.ankidroid_turn_on_fullscreen_nav_drawer), true);
                return true;

            } else if (url.startsWith("signal:anki_show_toast:")) {
                String toastToShow = decodeUrl(url.replaceFirst("signal:anki_show_toast:", ""));
                UIUtils.showThemedToast(CardActivity.this, toastToShow, true);
                return true;
            } else {
                // Signals 0 to 4 are swallowed silently and other values are logged; the URL is
                // consumed either way.
                int responseType = AbstractFlashcardViewer.WebViewSignalParserUtils.getSignalFromUrl(url);

                // signals 0 to 4 need no handling here
                if (responseType != 0 && responseType != 1 && responseType != 2 && responseType != 3
                        && responseType != 4) {
                    Timber.w("Unhandled signal case: %d", responseType);
                }
                return true;
            }

        }

        private void onCurrentAudioChanged(String soundPath) {
            mSoundPlayer.playSound(soundPath, null, null, getSoundErrorListener());
        }

        /**
         * Logs the media error and returns false.
         */
        private Sound.OnErrorListener getSoundErrorListener() {
            return (mp, what, extra, path) -> {
                Timber.w("Media Error: (%d, %d). Calling OnCompletionListener", what, extra);
                try {
                    new File(path).exists();
                } catch (Exception ex) {
                    Timber.w(ex);
                }
                return false;
            };
        }

        /**
         * @param url The URL to check
         * @return Whether the webView is being loaded from a url (with a protocol)
         */
        public boolean isLoadedFromHttpUrl(String url) {
            // A plain prefix test, so https URLs also count here, unlike in the Uri overload
            // below.
            return url.trim().toLowerCase().startsWith("http");
        }

        /**
         * Compares the scheme exactly, so this is true for http only, not https.
         */
        public boolean isLoadedFromHttpUrl(Uri uri) {
            return uri.getScheme().equalsIgnoreCase("http");
        }

        /**
         * Whether the URL is a protocol-relative file URL (file:// but not file:///)
         */
        public boolean isLoadedFromProtocolRelativeUrl(String url) {
            return url.startsWith("file://") && !url.startsWith("file:///");
        }

        /**
         * Older WebViews call this overload; both overloads go through filterUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return filterUrl(url);
        }

        /**
         * On API 24 and above the request's URL is logged and passed to filterUrl.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Timber.d("Obtained URL from card: '%s'", url);

            return filterUrl(url);
        }

        /**
         * Standard WebViewClient methods
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Timber.d("Java onPageFinished triggered: %s", url);

            // Only the card page itself triggers the page's onPageFinished script; other loads are
            // only logged.
            if (url.equals(mViewerUrl)) {
                Timber.d("New URL, triggering JS onPageFinished: %s", url);
                view.loadUrl("javascript:onPageFinished();");
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Network and HTTP failures both go to the missing-image handler, with the snackbar as
            // its callback.
            mMissingImageHandler.processFailure(request, filename -> displayCouldNotFindMediaSnackbar(filename));
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            mMissingImageHandler.processFailure(request, filename -> displayCouldNotFindMediaSnackbar(filename));
        }

        @TargetApi(24)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // don't allow HTTP(S) access when no web browser is available
            if (!AdaptionUtil.hasWebBrowser(getBaseContext())) {
                String scheme = request.getUrl().getScheme().trim();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    String errorMsg = getResources().getString(R.string.no_outgoing_link_in_cardbrowser);
                    InputStream message = new ByteArrayInputStream(errorMsg.getBytes());
                    return new WebResourceResponse("text/html", "utf-8", message);
                }
            }

            // Returning null lets the WebView load the request normally. The response above
            // instead replaces the page with the error text as HTML.
            return null;
        }

        @TargetApi(26)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            return false;
        }

        /**
         * The older overload never intercepts anything.
         */
        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return null;
        }
    }


    /**
     * Read in onCreate and used for the three display and speech settings.
     */
    private SharedPreferences preferences;
    /**
     * From the "filter" extra. Values 1, 2 and 3 pick narrower searches in onCollectionLoaded, and
     * any other value searches the whole deck, or only its marked cards in mode 1.
     */
    private int filter;

    // 编辑完成后返回显示相对应的内容
    @NonNull
    public ActivityResultLauncher<Intent> mOnEditCardActivityResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Registered in a field initialiser, which meets the rule that result launchers exist
        // before the activity starts. Any result other than cancel saves sCardEditCard through a
        // collection task. When the editor reports a reload or a changed note, the top card is
        // replaced by a fresh copy.
        Timber.d("onEditCardActivityResult: resultCode=%d", result.getResultCode());

        if (result.getResultCode() != RESULT_CANCELED) {
            Timber.i("CardBrowser:: CardBrowser: Saving card...");

            TaskManager.launchCollectionTask(new CollectionTask.UpdateNote(sCardEditCard, false, false), null);
        }

        Intent data = result.getData();
        if (data != null && (data.getBooleanExtra("reloadRequired", false) || data.getBooleanExtra("noteChanged", false))) {
            // Assumes the edited card is still at index 0, as it was when editing began.
            dataList.set(0, getCol().getCard(sCardEditCard.getId()));
            adapter.notifyDataSetChanged();
        }

    });
    /**
     * Static hand-off between the edit button and the result callback.
     */
    public static Card sCardEditCard;


    /**
     * The speech engine and the language identifier are released, and the swipe listener is
     * detached so that late swipes cannot reach this activity. A loading dialog still on screen is
     * dismissed.
     */
    @Override
    public void onDestroy() {
        Timber.d("onDestroy()");
        super.onDestroy();

        // shut down TTS
        textToSpeech.shutdown();
        languageIdentifier.close();

        // cardCallback is still null when no load has finished.
        if (cardCallback != null) {
            cardCallback.setOnSwipedListener(null);
        }
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Speech stops whenever the activity leaves the foreground; autoPlay itself is left as it
        // is.
        if (textToSpeech != null)
            textToSpeech.stop();
    }

    @Override
    public void onStop() {
        Timber.d("onStop()");
        super.onStop();
        if (!isFinishing()) {
            // only update widget if the reviewer is not finishing
            WidgetStatus.update(this);

            // save changes in the background
            UIUtils.saveCollectionInBackground();
        }
    }

}
