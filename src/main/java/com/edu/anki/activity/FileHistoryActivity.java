/*
 * Shows a two-tab screen of deck file records read from DBManager.selectFile(): one tab for
 * records of type 0 (download history) and one for type 1 (collected). The activity builds a
 * ViewPager holding two NewFragment instances and links it to a TabLayout. Each fragment filters
 * the same record list by its function argument, keeps one record per deck id, drops names listed
 * in ClassifyUtil.disuse, and shows the rest through FileAdapter. Tapping a row opens
 * DeckInfoActivity when the collection has a deck with the same name, otherwise DFileInfoActivity.
 * A long press shows a popup whose delete action removes the record from the database and from the
 * list.
 */
package com.edu.anki.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.edu.anim.ActivityTransitionAnimation;
import com.edu.anki.AnkiActivity;
import com.edu.anki.CollectionHelper;
import com.edu.anki.DBManager;
import com.edu.anki.R;
import com.edu.anki.bean.LocalFileBean;
import com.edu.libanki.Deck;
import com.edu.utils.ClassifyUtil;
import com.edu.utils.VerticalItemDecoration;
import com.google.android.material.tabs.TabLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileHistoryActivity extends AnkiActivity {
    private ViewPager listPageView;
    private TabLayout tabLayout;
    /**
     * Tab titles; the adapter's getCount uses this size and getItem indexes newFragments by the
     * same position, so both lists must keep the same length and order.
     */
    private List<String> tabsList = new ArrayList<>();
    private List<NewFragment> newFragments = new ArrayList<>();

    private void initView() {
        listPageView = findViewById(R.id.list_viewpager);
        // With only two pages, a limit of 2 keeps both fragments' views alive, so switching tabs
        // does not rebuild a list and query the database again.
        listPageView.setOffscreenPageLimit(2);

        tabLayout = findViewById(R.id.tab_layout);
        tabsList.add(getString(R.string.download_history));
        tabsList.add(getString(R.string.collected));

        // The constructor argument selects the filter in NewFragment.initView: 0 keeps type 0
        // records, 1 keeps type 1 records.
        NewFragment downloadFragment = new NewFragment(0);
        NewFragment collectFragment = new NewFragment(1);
        newFragments.add(downloadFragment);
        newFragments.add(collectFragment);

        // FragmentPagerAdapter calls getItem only when the fragment manager has no fragment for
        // that position yet, so after re-creation it reuses restored fragments instead of these
        // instances.
        listPageView.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return tabsList.size();
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                return newFragments.get(position);
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                return tabsList.get(position);
            }

            // Only delegates to the superclass; it adds no behaviour.
            @Override
            public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                super.setPrimaryItem(container, position, object);
            }
        });
        // Passing false for autoRefresh means the tabs are not rebuilt if the adapter later
        // reports a data change; titles come from getPageTitle once.
        tabLayout.setupWithViewPager(listPageView,false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filehistory);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener((view) -> {
            // END is passed as the direction for the closing transition when the toolbar's
            // navigation button is tapped.
            finishWithAnimation(ActivityTransitionAnimation.Direction.END);
        });

        // Must run after setContentView, because initView finds its views in that layout.
        initView();
        // The title is set once to the download tab's name, and no page listener updates it when
        // the user switches tabs.
        setTitle(getString(R.string.download_history));
    }

    //function 0 代表下载页面 1代表收藏页面
    public static class NewFragment extends Fragment {
        private RecyclerView mRecyclerView;
        private FileAdapter adapter;
        private List<String> disuseList = new ArrayList<>();
        private PopupWindow operateWindow;
        /**
         * Row view of the last long press; showPopupWindow reads its position and size, so it must
         * be set before that call.
         */
        private View curItem;
        private int function = 0;

        /**
         * No-argument constructor the framework uses when it re-creates the fragment; function is
         * then read back from the saved arguments.
         */
        public NewFragment() {
        }

        /**
         * Storing function in the arguments Bundle instead of a field lets it survive re-creation
         * through the no-argument constructor.
         */
        public NewFragment(int function) {
            Bundle args = new Bundle();
            args.putInt("function", function);
            setArguments(args);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.today_fragment, container,false);
            // requireArguments throws IllegalStateException if the fragment was created without
            // arguments.
            function = requireArguments().getInt("function");
            // Arrays.asList gives a fixed-size list backed by the array; here it is only read
            // through contains.
            disuseList = Arrays.asList(ClassifyUtil.disuse);
            initView(view);
            return view;
        }

        private void initView(View view) {
            mRecyclerView = view.findViewById(R.id.files);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mRecyclerView.addItemDecoration(new VerticalItemDecoration(12, 0, 12));

            // A null result is treated the same as an empty list, so the tab just shows no rows.
            List<LocalFileBean> files = DBManager.getInstance(getContext()).selectFile();
            if(files == null){
                files = new ArrayList<>();
            }
            List<LocalFileBean> filteredFiles = new ArrayList<>();

            boolean isExist = false;

            // Duplicate checks compare only against records already accepted, so a deck id whose
            // first record fails the type or name filter can still appear through a later record.
            // Example: for records (id 5, type 1) then (id 5, type 0), the download tab skips the
            // first on type and accepts the second.
            if (function == 0) {
                for (LocalFileBean file : files) {
                    isExist = false;
                    for (int i = 0; i < filteredFiles.size(); i++) {
                        if (filteredFiles.get(i).getDeckid() == file.getDeckid()) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist && file.getType() == 0 && !disuseList.contains(file.getDeckname())) {
                        filteredFiles.add(file);
                    }
                }
                adapter = new FileAdapter(getContext(), filteredFiles);
                mRecyclerView.setAdapter(adapter);
            } else {
                for (LocalFileBean file : files) {
                    isExist = false;
                    for (int i = 0; i < filteredFiles.size(); i++) {
                        if (filteredFiles.get(i).getDeckid() == file.getDeckid()) {
                            isExist = true;
                            break;
                        }
                    }

                    // Same rules as the download branch, except it keeps type 1 records.
                    if (!isExist && file.getType() == 1 && !disuseList.contains(file.getDeckname())) {
                        Log.d("csc", "initView: " + file.getDeckname());
                        filteredFiles.add(file);
                    }
                }
                adapter = new FileAdapter(getContext(), filteredFiles);
                mRecyclerView.setAdapter(adapter);
            }
        }

        public class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            private List<LocalFileBean> localFileBeans;
            private Context mcontext;
            /**
             * Reassigned with a new formatter on every getDateToString call.
             */
            private SimpleDateFormat sf=null;

            public FileAdapter(Context context, List<LocalFileBean> localFileBeans) {
                this.mcontext = context;
                this.localFileBeans = localFileBeans;
            }

            @Override
            public int getItemCount() {
                return localFileBeans.size();
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof FileViewHolder) {
                    FileViewHolder sortViewHolder = (FileViewHolder) holder;
                    LocalFileBean file = localFileBeans.get(position);

                    sortViewHolder.deckName.setText(file.getDeckname());
                    sortViewHolder.sort.setText(file.getDescribe());
                    // This click listener has an empty body, so tapping the rank view does nothing
                    // beyond consuming the click.
                    sortViewHolder.rank.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    sortViewHolder.downloadTimes.setText(getDateToString(file.getDownloadtime()));
                    sortViewHolder.size.setText(FormetFileSize(file.getSize()));

                    sortViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Decks are matched by name, not by id. The first deck with an equal
                            // name becomes the selected deck before DeckInfoActivity opens, and
                            // that activity presumably reads the selection.
                            List<Deck> decks = CollectionHelper.getInstance().getCol(getContext()).getDecks().all();
                            boolean isExist = false;
                            for (Deck deck : decks) {
                                if (deck.getString("name").equals(file.getDeckname())) {
                                    isExist = true;
                                    CollectionHelper.getInstance().getCol(getContext()).getDecks().select(deck.getLong("id"));
                                    Intent intent = new Intent(getContext(), DeckInfoActivity.class);
                                    getContext().startActivity(intent);
                                    break;
                                }
                            }
                            // When no deck has that name, the record's deck id is passed in the
                            // intent instead.
                            if (!isExist) {
                                Intent intent = new Intent(getContext(), DFileInfoActivity.class);
                                intent.putExtra("deckId", file.getDeckid());
                                getContext().startActivity(intent);
                            }
                        }
                    });

                    sortViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            curItem = sortViewHolder.itemView;
                            // The adapter position is taken at the time of the long press, and the
                            // popup's delete action uses it later.
                            showPopupWindow(holder.getAdapterPosition());
                            // Returning true consumes the long press, so no click follows on release.
                            return true;
                        }
                    });
                }
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(mcontext).inflate(R.layout.item_download, parent, false);
                return new FileViewHolder(view);
            }

            /**
             * Deletes from the database by deck id before dropping the row; notifyDataSetChanged
             * then rebinds every visible row, so the positions captured by click handlers match
             * the new list.
             */
            public void remove(int position) {
                DBManager.getInstance(getContext()).delete(localFileBeans.get(position).getDeckid());
                localFileBeans.remove(position);
                notifyDataSetChanged();
            }

            /**
             * 字节换算
             */
            private String FormetFileSize(long size) {
                // Locale.US forces a '.' separator so Double.valueOf can parse the text. Parsing
                // also drops trailing zeros: 1536 bytes gives 1.5, formatted "1.50", then printed
                // as "1.5KB". Zero formats as ".00" and prints "0.0B".
                DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
                String fileSizeString = "";
                if (size < 1024) {
                    fileSizeString = Double.valueOf(df.format((double) size)) + "B";
                } else if (size < 1024000) {
                    fileSizeString = Double.valueOf(df.format((double) size / 1024)) + "KB";
                } else if (size < 1048576000) {
                    fileSizeString = Double.valueOf(df.format((double) size / (1024 * 1024))) + "M";
                } else if (size < 1073741824000L) {
                    // 1024*1024*1024 is 1,073,741,824, which still fits in an int. Sizes of
                    // 1,073,741,824,000 or more match no branch and return an empty string.
                    fileSizeString = Double.valueOf(df.format((double) size / (1024 * 1024 * 1024))) + "G";
                }
                return fileSizeString;
            }

            public String getDateToString(long milSecond) {
                Date date = new Date(milSecond);
                // The pattern uses the device's default locale and time zone, so the same
                // timestamp can show different times on different devices.
                sf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
                return sf.format(date);
            }

            public class FileViewHolder extends RecyclerView.ViewHolder {
                private TextView deckName;
                private TextView size;
                private TextView sort;
                private TextView rank;
                private TextView downloadTimes;

                public FileViewHolder(@NonNull View itemView) {
                    super(itemView);
                    deckName = itemView.findViewById(R.id.deck_name);
                    size = itemView.findViewById(R.id.size);
                    sort = itemView.findViewById(R.id.sort);
                    rank = itemView.findViewById(R.id.go_rank);
                    downloadTimes = itemView.findViewById(R.id.download_times);
                }
            }
        }

        private void showPopupWindow(final int position) {

            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.operate_delete, null);

            // The true argument makes the window focusable, so a tap outside it or the back key
            // dismisses it.
            operateWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            // Measuring the content before showing gives measuredHeight, which decides whether the
            // popup opens above or below the row.
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            operateWindow.setTouchable(true);
            operateWindow.setOutsideTouchable(true);

            int[] location = new int[2];
            curItem.getLocationInWindow(location);
            int height = curItem.getHeight();
            int width = curItem.getWidth();

            int measuredHeight = contentView.getMeasuredHeight();
            // showAsDropDown anchors at the row's bottom-left corner. For a row 1100 wide and 220
            // high, xoff = 600 and ydown = -60, so the popup overlaps the bottom of the row. yup =
            // -measuredHeight - 160 lifts the popup by its own height plus 8/11 of the row.
            int xoff = 6 * width / 11;
            int ydown = -height * 3 / 11;
            int yup = -measuredHeight - height + 3 * height / 11;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            // Show above the item when there is not enough room below it
            if ((screenHeight - location[1]) < measuredHeight + height) {
                operateWindow.showAsDropDown(curItem, xoff, yup);
            } else {
                operateWindow.showAsDropDown(curItem, xoff, ydown);
            }


            contentView.findViewById(R.id.tv_delete_chat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row is removed from the database and the adapter, and the popup is
                    // closed.
                    adapter.remove(position);
                    operateWindow.dismiss();
                }
            });
        }
    }
}
