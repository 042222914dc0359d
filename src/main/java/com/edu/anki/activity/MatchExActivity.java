/*
 * Runs a timed matching game over cards of the current deck. When the collection loads, a pool of
 * card ids is chosen from the intent extras, shuffled, and up to five cards are drawn. Their
 * fronts and backs are shuffled separately into a two-column grid. The player taps a front and a
 * back; a correct pair turns the matched color and then disappears, while a wrong pair flashes the
 * mismatch color. A main-looper handler ticks the title timer until afterMatch shows the time,
 * keeps the best time in shared preferences, and refills the same lists from the ids still left in
 * the pool.
 */
package com.edu.anki.activity;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.edu.anki.AnkiActivity;
import com.edu.anki.AnkiDroidApp;
import com.edu.anki.R;
import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.libanki.Sound;
import com.edu.libanki.StdModels;
import com.edu.themes.Themes;
import com.edu.utils.FormatUtils;
import com.edu.utils.ScreenUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MatchExActivity extends AnkiActivity {

    private RecyclerView matchList;
    private MatchAdapter matchAdapter;
    /**
     * Chooses the card pool; see the switch in onCollectionLoaded.
     */
    private int value;
    private TextView aboveTextview;
    private TextView belowTextview;
    private TextView startGame;

    /**
     * Maps each front text to its back text. A repeated front keeps only the last back, so
     * map.size() can be smaller than cardFront.size(), and the completion check then counts
     * distinct fronts.
     */
    private Map<String, String> map = new LinkedHashMap<>();
    private List<String> cardFront = new ArrayList<>();
    private List<String> cardBack = new ArrayList<>();
    /**
     * Adapter positions already matched. Each correct pair adds two positions, so a round is
     * complete once this holds twice map.size() entries.
     */
    private List<Integer> correctInteger = new ArrayList<>();
    private int filter;
    /**
     * Keeps the tick chain alive. afterMatch sets it to false, and the next pending tick then
     * stops posting.
     */
    private boolean countingStart = true;
    /**
     * Elapsed seconds. It grows by 0.1 per tick rather than being read from a clock, so it is only
     * as exact as the 100 ms delays are kept.
     */
    private double time = 0.0;
    /**
     * Shuffled card ids not yet used in a round. Each round removes the ids it drew from the head.
     */
    private List<Long> longList = new ArrayList<>();
    /**
     * Built with the activity on the main thread, so its callback and posted runnables run there
     * and may touch views. Each empty message redraws the title with one decimal, for example 3.4.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            setTitle(String.format("%.1f", time));
            return false;
        }
    });

    @Override
    public void onCollectionLoaded(Collection col) {
        super.onCollectionLoaded(col);
        // value 0 uses the whole current deck, 1 uses only marked cards in it, and any other value
        // uses mastered cards. Within the first two, filter 1 means learning, 2 means mastered, 3
        // means neither, and anything else means no status limit.
        switch (value) {
            case 0:
                switch (filter) {
                    case 1:
                        longList = col.findCards("deck:\"" + col.getDecks().current().get("name") + "\" (data:card_status:learning)");
                        break;
                    case 2:
                        longList = col.findCards("deck:\"" + col.getDecks().current().get("name") + "\" (data:card_status:master)");
                        break;
                    case 3:
                        // cards that are neither learning nor mastered
                        longList = col.findCards("deck:\"" + col.getDecks().current().get("name") + "\" ");
                        List<Long> longList1 = new ArrayList<>();
                        longList1.addAll(col.findCards("deck:\"" + col.getDecks().current().get("name") + "\" (data:card_status:master)"));
                        longList1.addAll(col.findCards("deck:\"" + col.getDecks().current().get("name") + "\" (data:card_status:learning)"));
                        longList.removeAll(longList1);
                        break;
                    default:
                        longList = col.findCards("deck:\"" + col.getDecks().current().get("name") + "\"");
                        break;
                }
                break;
            case 1:
                switch (filter) {
                    case 1:
                        longList = col.findCards("deck:\"" + col.getDecks().current().get("name") + "\" (tag:marked data:card_status:learning)");
                        break;
                    case 2:
                        longList = col.findCards("deck:\"" + col.getDecks().current().get("name") + "\" (tag:marked data:card_status:master)");
                        break;
                    case 3:
                        // Same subtraction as the deck case, but the marked tag is applied to
                        // every query.
                        longList = col.findCards("deck:\"" + col.getDecks().current().get("name") + "\" (tag:marked)");
                        List<Long> longList1 = new ArrayList<>();
                        longList1.addAll(col.findCards("deck:\"" + col.getDecks().current().get("name") + "\" (tag:marked data:card_status:master)"));
                        longList1.addAll(col.findCards("deck:\"" + col.getDecks().current().get("name") + "\" (tag:marked data:card_status:learning)"));
                        longList.removeAll(longList1);
                        break;
                    default:
                        longList = col.findCards("deck:\"" + col.getDecks().current().get("name") + "\" (tag:marked)");
                        break;
                }
                break;
            default:
                longList = col.findCards("deck:\"" + col.getDecks().current().get("name") + "\" (data:card_status:master)");
                break;
        }
        // Shuffled so that each round draws a random set of cards; image occlusion cards leave the
        // pool first, so the ids each round removes are the ones it used.
        longList.removeIf(id -> col.getCard(id).model().getString("name").equals(StdModels.IMAGE_OCCLUSION_MODEL.getDefaultName()));
        Collections.shuffle(longList);
        // At most five cards are taken. The loop breaks once a fifth card is added, because the
        // size then exceeds 4, so a round shows up to ten tiles.
        for (Long aLong : longList) {
            Card card = col.getCard(aLong);
            if(card.model().getString("name").equals(StdModels.IMAGE_OCCLUSION_MODEL.getDefaultName())){
                continue;
            }
            cardFront.add(card.qSimple());
            cardBack.add(card.getPureAnswer());
            map.put(card.qSimple(), card.getPureAnswer());
            if (cardFront.size() > 4) {
                break;
            }
        }
        // Drops the ids just used so that afterMatch draws the next round from what remains. An
        // empty pool skips this step.
        if(cardFront.size() > 0){
            longList.subList(0,cardFront.size()).clear();
        }
        // Fronts and backs are shuffled independently, so a card's two sides usually land in
        // different rows. The pairing is recovered only through map.
        Collections.shuffle(cardFront);
        Collections.shuffle(cardBack);
        matchAdapter = new MatchAdapter();
        matchList.setAdapter(matchAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matchex);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Both extras are read before startLoadingCollection is called, because onCollectionLoaded
        // depends on them. Missing extras default to 0, which selects every card of the current
        // deck.
        value = getIntent().getIntExtra("value", 0);
        filter = getIntent().getIntExtra("filter", 0);
        matchList = findViewById(R.id.matchlist);
        GridLayoutManager manager = new GridLayoutManager(this, 2);
        matchList.setLayoutManager(manager);
        aboveTextview = findViewById(R.id.id_textview_one);
        belowTextview = findViewById(R.id.id_textview_two);
        startGame = findViewById(R.id.id_start_match);
        startGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty map means no cards were available for this round, so the button closes
                // the screen. This is the case after the last round, when afterMatch labels the
                // button continue.
                if (map.size() == 0) {
                    finish();
                    return;
                }
                time = 0.0;
                matchList.setVisibility(View.VISIBLE);
                countingStart = true;
                // The thread only posts the first tick. Every later tick runs on the handler's
                // main looper and reposts itself 100 ms later while countingStart holds.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // tick the timer every 100 ms until the round ends
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (countingStart) {
                                    time += 0.1;
                                    handler.sendEmptyMessage(0);
                                    handler.postDelayed(this, 100);
                                }
                            }
                        }, 100);
                    }
                }).start();
                // Hides the intro or result text and the button, so a round cannot be started
                // twice while it runs.
                aboveTextview.setVisibility(View.GONE);
                belowTextview.setVisibility(View.GONE);
                startGame.setVisibility(View.GONE);
            }
        });
        // Loading starts after the views exist, because onCollectionLoaded sets the adapter on
        // matchList.
        startLoadingCollection();
        setTitle(getString(R.string.match));
    }

    /** A round left in the middle stops its timer with the screen. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Binds the round's tiles and runs the two-tap selection logic. Its state is selected plus the
     * activity's lists, map and correctInteger.
     */
    public class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.ViewHolder> {

        /**
         * Position of the first tile of a pending pair, or -1 when no tile is selected.
         */
        private int selected = -1;

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView option;
            private ImageView optionImg;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                option = itemView.findViewById(R.id.option);
                optionImg = itemView.findViewById(R.id.option_img);
            }
        }

        // even positions show fronts, odd positions show backs
        @Override
        public int getItemCount() {
            // There are two tiles per drawn card, so an empty round binds no tiles.
            return cardFront.size() * 2;
        }

        /**
         * A new rounded background, with a 20 dp corner radius, is built for each call.
         */
        private GradientDrawable getNormalBackground(int color) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(color);
            drawable.setCornerRadius(ScreenUtils.dp2px(20f, MatchExActivity.this));
            return drawable;
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            if (position % 2 != 0) {
                String a = cardBack.get(position / 2);
                // Sound tags are stripped first. Anything from an options marker onward is then
                // cut off before FormatUtils processes the text.
                a = a.replaceAll(Sound.SOUND_PATTERN.pattern(), "");
                if (a.contains("{{options:")) {
                    a = a.substring(0, a.indexOf("{{options:"));
                }
                String noAnserTag = FormatUtils.upDateSearchItem(a, true);
                // text and image file name are separated by the unit separator
                if (noAnserTag.contains("\u001F")) {
                    String[] split = noAnserTag.split("\u001F");
                    noAnserTag = split[0];
                    // Only the part of the second field before its first slash is used as the file
                    // name. The image is loaded from the collection's media folder.
                    String img = split[1].split("/")[0];
                    Glide.with(MatchExActivity.this).load(getCol().getMedia().dir() + "/" + img).into(holder.optionImg);
                    holder.optionImg.setVisibility(View.VISIBLE);
                } else {
                    holder.optionImg.setVisibility(View.GONE);
                }
                // Newlines are removed so the tile text flows as one paragraph.
                holder.option.setText(noAnserTag.replace("\n", ""));
                holder.option.setVisibility(View.VISIBLE);
            } else {
                // Front tiles go through the same cleanup as back tiles, reading cardFront at the
                // same index, position / 2.
                String q = cardFront.get(position / 2);
                q = q.replaceAll(Sound.SOUND_PATTERN.pattern(), "");
                if (q.contains("{{options:")) {
                    q = q.substring(0, q.indexOf("{{options:"));
                }
                String noQuestionTag = FormatUtils.upDateSearchItem(q, true);
                if (noQuestionTag.contains("\u001F")) {
                    String[] split = noQuestionTag.split("\u001F");
                    noQuestionTag = split[0];
                    String img = split[1].split("/")[0];
                    Glide.with(MatchExActivity.this).load(getCol().getMedia().dir() + "/" + img).into(holder.optionImg);
                    holder.optionImg.setVisibility(View.VISIBLE);
                } else {
                    holder.optionImg.setVisibility(View.GONE);
                }
                holder.option.setText(noQuestionTag.replace("\n", ""));
                holder.option.setVisibility(View.VISIBLE);
            }
            // This is posted so that it runs after the TextView has been laid out; before layout,
            // getLineCount() returns 0.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    int line = holder.option.getLineCount();
                    // For example, text that wraps to four lines gets size 12 and an end ellipsis,
                    // while two-line text gets 16.
                    if (line > 3) {
                        holder.option.setTextSize(12);
                        holder.option.setEllipsize(TextUtils.TruncateAt.END);
                    } else {
                        holder.option.setTextSize(16);
                    }
                    // When a tile has both text and an image, the image is faded to 0.2 alpha so
                    // that the text stays readable over it.
                    if (holder.option.length() > 0 && line > 0 && holder.optionImg.getVisibility() == View.VISIBLE) {
                        holder.optionImg.setAlpha(0.2F);
                    }
                }
            });
            // Matched positions are bound hidden. All others get the normal colors, which also
            // clears a selection or mismatch look whenever notifyItemChanged rebinds them.
            if (!correctInteger.contains(position)) {
                holder.itemView.setVisibility(View.VISIBLE);
                holder.itemView.setBackgroundDrawable(getNormalBackground(Themes.getColorFromAttr(MatchExActivity.this, R.attr.colorPrimary)));
                holder.option.setTextColor(Themes.getColorFromAttr(MatchExActivity.this, android.R.attr.textColorPrimary));
            } else {
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.setBackgroundDrawable(getNormalBackground(Color.parseColor("#02B274")));
                holder.option.setTextColor(getResources().getColor(R.color.white));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, not captured at bind time,
                    // because a recycled holder may now show another position.
                    if (correctInteger.contains(holder.getAdapterPosition())) {
                        return;
                    }
                    if (selected == -1) {
                        selected = holder.getAdapterPosition();
                        holder.itemView.setBackgroundDrawable(getNormalBackground(Color.parseColor("#A7AAFA")));
                        holder.option.setTextColor(Color.parseColor("#000000"));
                    } else {
                        // same side tapped: toggle off or move the selection
                        if (selected % 2 == holder.getAdapterPosition() % 2) {
                            // Equal parity means both tiles are fronts or both are backs, since
                            // positions alternate front and back.
                            if (selected == holder.getAdapterPosition()) {
                                selected = -1;
                                holder.itemView.setBackgroundDrawable(getNormalBackground(Themes.getColorFromAttr(MatchExActivity.this, R.attr.colorPrimary)));
                                holder.option.setTextColor(Themes.getColorFromAttr(MatchExActivity.this, android.R.attr.textColorPrimary));
                            } else {
                                // Rebinding the old position restores its normal colors before the
                                // new tile takes the selection.
                                notifyItemChanged(selected);
                                selected = holder.getAdapterPosition();
                                holder.itemView.setBackgroundDrawable(getNormalBackground(Color.parseColor("#A7AAFA")));
                                holder.option.setTextColor(Color.parseColor("#000000"));
                            }
                            return;
                        }
                        String front;
                        String back;
                        // Whichever of the two positions is even is the front. For example,
                        // selected 4 and tapped 7 compare cardFront[2] with cardBack[3].
                        if (selected % 2 == 0) {
                            front = cardFront.get(selected / 2);
                            back = cardBack.get(holder.getAdapterPosition() / 2);
                        } else {
                            front = cardFront.get(holder.getAdapterPosition() / 2);
                            back = cardBack.get(selected / 2);
                        }
                        // The pair counts when the chosen back equals the back stored for the
                        // chosen front. Any back tile with identical text is therefore accepted,
                        // even one from another card.
                        if (map.get(front) != null && map.get(front).equals(back)) {
                            correctInteger.add(selected);
                            correctInteger.add(holder.getAdapterPosition());
                            // The position is copied because selected is reset to -1 before the
                            // delayed runnable runs.
                            final int select = selected;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // After 300 ms, either the round ends, or both tiles are
                                    // rebound and so hidden, because their positions are now in
                                    // correctInteger.
                                    if (correctInteger.size() >= map.size() * 2) {
                                        afterMatch();
                                    } else {
                                        notifyItemChanged(select);
                                        notifyItemChanged(holder.getAdapterPosition());
                                    }
                                }
                            }, 300);
                            holder.itemView.setBackgroundDrawable(getNormalBackground(Color.parseColor("#02B274")));
                            holder.option.setTextColor(getResources().getColor(R.color.white));
                            // The first tile is recolored at once only if it currently has a
                            // holder; otherwise the delayed rebind still hides it.
                            if (matchList.findViewHolderForAdapterPosition(selected) != null) {
                                matchList.findViewHolderForAdapterPosition(selected).itemView.setBackgroundDrawable(getNormalBackground(Color.parseColor("#02B274")));
                                ((ViewHolder) matchList.findViewHolderForAdapterPosition(selected)).option.setTextColor(getResources().getColor(R.color.white));
                            }
                            selected = -1;
                        } else {
                            // Both tiles flash the mismatch color. Neither is recorded, so both
                            // stay playable.
                            holder.itemView.setBackgroundDrawable(getNormalBackground(Color.parseColor("#F15A32")));
                            holder.option.setTextColor(Color.WHITE);
                            // The earlier tile has no view when it is scrolled out of sight.
                            if (matchList.getLayoutManager().findViewByPosition(selected) != null) {
                                matchList.getLayoutManager().findViewByPosition(selected).setBackgroundDrawable(getNormalBackground(Color.parseColor("#F15A32")));
                                ((TextView) matchList.getLayoutManager().findViewByPosition(selected).findViewById(R.id.option)).setTextColor(Color.WHITE);
                            }
                            // For the 300 ms before this runs, selected still holds the first
                            // tile. The rebind then restores both tiles' normal look and clears
                            // the selection.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    notifyItemChanged(selected);
                                    notifyItemChanged(holder.getAdapterPosition());
                                    selected = -1;
                                }
                            }, 300);
                        }
                    }
                }
            });
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(MatchExActivity.this).inflate(R.layout.item_matches, parent, false);
            return new ViewHolder(view);
        }
    }

    /**
     * Ends a round on the main thread, reached from the delayed check once every pair is matched.
     * It shows the time and the record, then loads the next round into the same lists, so the
     * adapter can be refreshed in place.
     */
    private void afterMatch() {
        matchList.setVisibility(View.GONE);
        // Stops the tick chain; the title is then reset to the screen name.
        countingStart = false;
        setTitle(getString(R.string.match));
        aboveTextview.setVisibility(View.VISIBLE);
        belowTextview.setVisibility(View.VISIBLE);
        startGame.setVisibility(View.VISIBLE);
        aboveTextview.setText(getString(R.string.complete_time) + "\n" + String.format("%.1f", time) + " " + getString(R.string.seconds));
        // Best time stored so far, in seconds; 0 means no record has been stored yet.
        float speed = AnkiDroidApp.getSharedPrefs(this).getFloat("FAST_TIME_MATCH", 0);
        // The record is shown rounded half-up to two decimals, so a stored 8.456 is displayed as
        // 8.46.
        String fastTime = String.valueOf(new BigDecimal(speed).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());
        // Only a strictly faster time replaces the record; a tie keeps the old one and shows it.
        if (speed == 0 || time < speed) {
            AnkiDroidApp.getSharedPrefs(this).edit().putFloat("FAST_TIME_MATCH", (float) time).apply();
            belowTextview.setText(getString(R.string.best_record));
        } else {
            belowTextview.setText(String.format(getString(R.string.best_record_second), fastTime));
        }
        // The label is chosen before the refill. Any ids left in the pool mean the next round will
        // have cards.
        if (longList.size() > 0) {
            startGame.setText(getString(R.string.next_round));
        } else {
            startGame.setText(getString(R.string.dialog_continue));
        }
        // Lists and matches are reset together, so positions from the finished round cannot carry
        // over.
        cardFront.clear();
        cardBack.clear();
        correctInteger.clear();
        map.clear();
        // Draws up to five more cards from the remaining pool with the same rules as the first
        // round, applying FormatUtils.updateSearchItemQA to each card before its sides are read.
        for (Long aLong : longList) {
            Card card = getCol().getCard(aLong);
            if(card.model().getString("name").equals(StdModels.IMAGE_OCCLUSION_MODEL.getDefaultName())){
                continue;
            }
            FormatUtils.updateSearchItemQA(card);
            cardFront.add(card.qSimple());
            cardBack.add(card.getPureAnswer());
            map.put(card.qSimple(), card.getPureAnswer());
            if (cardFront.size() > 4) {
                break;
            }
        }
        if(cardFront.size() > 0){
            longList.subList(0,cardFront.size()).clear();
        }
        Collections.shuffle(cardFront);
        Collections.shuffle(cardBack);
        // Rebinding with correctInteger empty shows every new tile normally. The list itself stays
        // hidden until the button is tapped again.
        matchAdapter.notifyDataSetChanged();
    }
}
