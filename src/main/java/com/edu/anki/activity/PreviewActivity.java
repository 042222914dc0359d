/*
 * Shows an in-app preview of a list of cards, one at a time, in a WebView: the front first, then
 * the back. onCreate reads the template JSON, CSS, field JSON and the list of per-card field
 * strings from the Intent, then calls load. load builds a fresh Card and renders HTML for the
 * requested side. updateCard, fillFlashcard and processCardAction then push that HTML through the
 * card read lock into loadContentIntoCard, which inlines one SVG file and loads the page with the
 * viewer base URL. Three fields hold the navigation state shared by the touch listener, the next
 * button and undo(): isFront, firstPosition (a list index that can wrap) and position (a 1-based
 * counter shown in the title). CardViewerWebClient intercepts the custom URL schemes that cards
 * emit.
 */
package com.edu.anki.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.edu.anki.AnkiActivity;
import com.edu.anki.AnkiDroidApp;
import com.edu.anki.CollectionHelper;
import com.edu.anki.R;
import com.edu.anki.UIUtils;
import com.edu.anki.cardpreview.Card;
import com.edu.anki.cardpreview.CardHtml;
import com.edu.anki.cardpreview.HtmlGenerator;
import com.edu.anki.cardviewer.MissingImageHandler;
import com.edu.anki.cardviewer.Side;
import com.edu.anki.cardviewer.SoundPlayer;
import com.edu.anki.cardviewer.TypeAnswer;
import com.edu.libanki.Sound;
import com.edu.libanki.Utils;
import com.edu.themes.Themes;
import com.edu.utils.AdaptionUtil;
import com.edu.utils.JSONArray;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class PreviewActivity extends AnkiActivity{

    private ImageView closeBtn;
    private RelativeLayout previewDoneLayout;

    private WebView webView;

    /**
     * True while the front of the current card is shown. The first touch sets it to false and
     * shows the back. The next button sets it back to true, and undo() changes it in both
     * directions.
     */
    private boolean isFront=true;
    private boolean isDownload=false;

    private LinearLayout next;

    /**
     * JSON array of templates from the "tmpls" extra. load reads only element 0's "qfmt" and
     * "afmt", so only the first template is previewed.
     */
    private String templs;
    private String css;
    private String flds;
    /**
     * One field string per card, split by Utils.splitFields in load. Its size is the total count
     * shown in the title and the bound for both navigation counters.
     */
    private ArrayList<String>cardone;

    /**
     * Index into cardone of the card now shown. It starts at the "position" extra and can wrap
     * past the end or the start of the list.
     */
    private int firstPosition;
    /**
     * 1-based number of cards stepped through in this session, shown as "position/size". It is
     * kept apart from firstPosition so that a preview starting in the middle of the list still
     * counts 1 to size.
     */
    private int position=1;

    public boolean undoEnabled;

    /**
     * Menu item reused as the undo button. It is assigned in onCreateOptionsMenu, and the touch
     * listener and undo() change its icon alpha: 76 is dimmed and 255 is full.
     */
    public MenuItem undoIcon;

    public final Sound mSoundPlayer=new Sound();

    @DrawableRes
    public int undoIconId;

    public TypeAnswer mTypeAnswer;

    private HtmlGenerator mHtmlGenerator;

    /**
     * Base URL built from the collection's media directory. It is passed to HtmlGenerator and used
     * to build mViewerUrl.
     */
    private String mBaseUrl;

    /**
     * mBaseUrl plus "__viewer__.html". It is the base URL for card pages, and onPageFinished
     * compares against it to decide whether to call the page's JavaScript hook.
     */
    private String mViewerUrl;

    private TextView downloadSet;

    private Card card;

    private SoundPlayer.CardSoundConfig mCardSoundConfig;

    /**
     * Static, so one handler is shared by every instance of this activity.
     */
    private static final MissingImageHandler mMissingImageHandler=new MissingImageHandler();

    private String back;
    private String front;

    /**
     * Latest rendered template HTML. updateCard writes it and fillFlashcard reads it.
     */
    private String mCardContent;


//    前台缓存锁（这里只有读锁才会使用到加锁）
    private final ReadWriteLock mCardLock=new ReentrantReadWriteLock();

    //svg 图片的正则表达式
    private final Pattern svgRegexp=Pattern.compile("(?i)(<svg[^>]* src=([\"'])([^>]+?)(\\2)[^>]*>)");
    /**
     * 找不到媒体文件时提示
     */
    private void displayCouldNotFindMediaSnackbar(String filename) {
        // The Help action opens the missing-media FAQ link from resources.
        View.OnClickListener listener = view -> openUrl(Uri.parse(getString(R.string.link_faq_missing_media)));
        showSnackbar(getString(R.string.card_viewer_could_not_find_image, filename), R.string.help, listener);
    }

    /**
     * 加载卡片的方法
     * @param position
     * @param s
     */
    private void load(int position, Side s){
        //音频播放停止
        mSoundPlayer.stopSounds();

        // A new Card is built on every call, so no field or template state carries over from the
        // previously shown card.
        card=new Card(getCol());

        card.setTempls(JSON.parseArray(templs));

        // The template string is parsed again for each of front and back, and each time only the
        // first template object is used.
        front=((JSONObject)JSON.toJSON( JSON.parseArray(templs).get(0))).getString("qfmt");
        back=((JSONObject)JSON.toJSON( JSON.parseArray(templs).get(0))).getString("afmt");

        card.setBqfmt(front);
        card.setbafmt(back);
        card.setCss(css);
        // Here position is the index parameter, not the field. An index outside cardone throws.
        card.setfield(Utils.splitFields(cardone.get(position)));
        // Fields and templates are parsed again into the app's own JSONArray type, which is the
        // type setModel takes.
        JSONArray fld = new JSONArray(flds);
        JSONArray Templt = new JSONArray(templs);
        card.setModel(fld,Templt);
        // Must be set before updateCard runs, because loadContentIntoCard reads its autoplay flag.
        mCardSoundConfig=SoundPlayer.CardSoundConfig.create(getCol(),card);
        final CardHtml content = mHtmlGenerator.generateHtml(card, false, s);
        // Loads the raw template HTML with no base URL. updateCard right after loads the same HTML
        // again through loadContentIntoCard with mViewerUrl as base, and that second load replaces
        // the first.
        loadData(content.getTemplateHtml());
        updateCard(content);
    }

    /**
     * 将卡片内容加载到webView内
     * @param webView
     * @param content
     */
    private void loadContentIntoCard(WebView webView,String content){
        if(webView!=null){
            // When autoplay is on, media may start without a user gesture.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(!mCardSoundConfig.getAutoplay());
            // Only the first <svg ... src=...> tag in the content is examined and inlined.
            Matcher matcher = svgRegexp.matcher(content);
            //判断是否包含svg格式图片
            if(matcher.find()){
                //获取里面的content内容
                String svg = "";
                // The loop checks groups 0 to 3 and picks the first one that starts with "img" and
                // ends with ".svg". For <svg src="img/a.svg">, groups 0 and 1 start with "<svg"
                // and group 2 is the quote, so group 3, "img/a.svg", is chosen. If no group
                // qualifies, svg stays empty.
                for (int i = 0;i<matcher.groupCount();i++){
                    if (matcher.group(i).startsWith("img") && matcher.group(i).endsWith(".svg")){
                        //svg的完整路径
                        svg = matcher.group(i);
                        break;
                    }

                }
                StringBuilder Svgcontent = new StringBuilder();

                // The name is resolved against the media directory. With an empty name the File is
                // the directory itself.
                File insvg = new File(CollectionHelper.getInstance().getCol(PreviewActivity.this).getMedia().dir(), svg);

                // Only a regular file is inlined. Otherwise the content is loaded unchanged.
                if (insvg.isFile()) {
                    try {
                        FileInputStream inputStream = new FileInputStream(insvg);
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader reader = new BufferedReader(inputStreamReader);
                        String line;

                        // Lines are read with the platform default charset, and a '\n' is added
                        // after each, so the inlined markup ends with a newline.
                        while ((line = reader.readLine()) != null){
                            Svgcontent.append(line).append('\n');
                        }
                        inputStream.close();
                    } catch (FileNotFoundException e) {
                        Log.d("TestFile", "The File doesn't not exist.");
                    } catch (IOException e) {
                        Log.d("TestFile", e.getMessage());
                    }
                    // String.replace swaps every occurrence of the matched tag text for the file
                    // contents, not only the first one.
                    content = content.replace(matcher.group(),Svgcontent.toString());
                }


            }
            // The viewer URL as base lets relative media paths resolve against the media
            // directory, and it makes onPageFinished fire its JavaScript hook.
            webView.loadDataWithBaseURL(mViewerUrl,content,"text/html","utf-8",null);
        }
    }

    /**
     * 加载数据到webView
     * @param content
     */
    private void loadData(String content){
        webView.loadData(content,"text/html; charset=utf-8", "utf-8");
    }
    /**
     * 在读锁下对webView执行函数
     */
    @CheckResult
    private <T> T processCardFunction(Function<WebView,T> func){
        // Every caller here takes only the read lock, so calls never block one another. The value
        // from func is returned after finally releases the lock.
        Lock lock = mCardLock.readLock();
        try {
            lock.lock();
            return func.apply(webView);
        }finally {
            lock.unlock();
        }
    }
    /**
     * Steps back one view. From a back it shows the same card's front. From a front it shows the
     * previous card's back, except on the session's first card.
     */
    private void undo(){
        if (!isFront){
            isFront = true;
            load(firstPosition,Side.FRONT);
            next.setVisibility(View.INVISIBLE);
            // On the session's first card there is nothing further back, so the icon is dimmed to
            // the same alpha set in onCreateOptionsMenu.
            if (position == 1){
                //卡片在第一张时将撤销按钮显示为不可用
                undoIcon.getIcon().mutate().setAlpha(76);

            }
        }else {
            // On the front of the first card, nothing changes.
            if (position != 1){
                isFront = false;
                if (firstPosition!=0){
                    firstPosition--;
                }else {
                    // Wraps from index 0 to the last card. For example, with 4 cards,
                    // firstPosition 0 and position 3, the result is firstPosition 3, position 2
                    // and the title "2/4", with the back shown.
                    firstPosition = cardone.size() - 1;
                }
                position--;
                setTitle(getString(R.string.preview_title)+" "+position+"/"+cardone.size());
                load(firstPosition,Side.BACK);
                next.setVisibility(View.VISIBLE);
            }
        }
    }
    private void updateCard(CardHtml content){
        Timber.d("updateCard()");
        // Clears the sounds recorded for the previous card before the new HTML is shown.
        mSoundPlayer.resetSounds();
        mCardContent  = content.getTemplateHtml();
        fillFlashcard();
    }

    /**
     * 通过mCardContent将卡片内容回写到webview中
     */
    public void fillFlashcard() {
        Timber.d("fillFlashcard()");
        // Copied to a final local so the lambda captures a fixed value.
        final String contentBody = mCardContent;

        if (contentBody == null){
            Timber.w("fillFlashCard() called with no card content");
            return;
        }
        // Runs under the read lock via processCardAction.
        processCardAction(s->{
            loadContentIntoCard(s,contentBody);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        //利用toolbar工具将返回键和刷新键都放过来
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 通过加载时的Intent工具确定first的位置
        firstPosition = getIntent().getIntExtra("position",0);
        //卡片容器
        webView = findViewById(R.id.web_view);

        //WebView的监听时间  点击一次切换至背面显示
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (isFront){
                    isFront = false;
                    load(firstPosition,Side.BACK);
                    next.setVisibility(View.VISIBLE);
                    undoIcon.getIcon().mutate().setAlpha(255);

                }

                // Returning false leaves the event to the WebView, so scrolling, zooming and link
                // clicks still work.
                return false;
            }
        });


        //滚动条样式
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(true);
        // 支持缩放
        webView.getSettings().setSupportZoom(true);
        // 自动缩放以适合屏幕
        webView.getSettings().setLoadWithOverviewMode(true);
        
        // JavaScript is needed for the page's onPageFinished() hook and for card scripts that
        // navigate to signal: or playsound: URLs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new AnkiDroidWebChromeClient());
        // Lets the page load media files through file URLs.
        webView.getSettings().setAllowFileAccess(true);
        webView.setScrollbarFadingEnabled(true);
        Timber.d("Focusable = %s, Focusable in touch mode = %s", webView.isFocusable(), webView.isFocusableInTouchMode());
        //添加客户端支持
        webView.setWebViewClient(new CardViewerWebClient());

        // Alpha 1 of 255 gives a nearly transparent background, so the layout behind the WebView
        // shows through.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));

        //判断卡片来源
        isDownload = getIntent().getBooleanExtra("isdownload",false);
        //如果是从下载界面跳转进来 修改文本展示“去卡组”
        downloadSet = findViewById(R.id.tv_download);
        // When the preview was opened from a download screen, the done label reads "go to deck"
        // instead.
        if (isDownload){
            downloadSet.setText(getString(R.string.go_deck));
        }

        previewDoneLayout = findViewById(R.id.preview_done_layout);
        previewDoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns RESULT_OK with an empty Intent and closes the preview.
                setResult(RESULT_OK,new Intent());
                finish();
            }
        });
        //关闭按钮
        closeBtn = findViewById(R.id.id_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the done overlay without closing the activity.
                previewDoneLayout.setVisibility(View.GONE);
            }
        });
        next = findViewById(R.id.afterrotate);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the last card's back, the done overlay is shown instead of advancing.
                if (position == cardone.size()){
                    next.setVisibility(View.INVISIBLE);
                    previewDoneLayout.setVisibility(View.VISIBLE);
                }else{
                    //判断是否滑到了最后一张
                    if (firstPosition == cardone.size() - 1 && getIntent().getIntExtra("position",0) != 0){
                        firstPosition = 0;
                    }else {
                        firstPosition++;
                    }
                    isFront = true;//每一次跳转完成的时候，都需要刷新出开始的状态
                    position++;
                    //设置卡片顺序
                    setTitle(getString(R.string.preview_title)+" "+position+"/"+cardone.size());
                    load(firstPosition,Side.FRONT);
                    next.setVisibility(View.INVISIBLE);
                }
            }
        });

        //由卡片展示跳转获取得到的参数
        templs = getIntent().getStringExtra("tmpls");
        css = getIntent().getStringExtra("css");
        flds = getIntent().getStringExtra("flds");
        cardone = getIntent().getStringArrayListExtra("sfld");


        // Built before HtmlGenerator, which takes it as a parameter.
        mTypeAnswer = TypeAnswer.createInstance(AnkiDroidApp.getSharedPrefs(getBaseContext()));

        mBaseUrl = Utils.getBaseUrl(getCol().getMedia().dir());
        mViewerUrl = mBaseUrl + "__viewer__.html";
        // mBaseUrl must be set first. load needs this generator.
        mHtmlGenerator = HtmlGenerator.createInstance(this,mTypeAnswer,mBaseUrl);
        //设置初始的导航栏文字(假设展示就在首张卡片展示，之后点击按钮会同时切换卡组和导航栏文字展示)
        setTitle(getString(R.string.preview_title)+" "+1+"/"+cardone.size());
        //优先调用load进行处理卡片展示内容
        load(firstPosition,Side.FRONT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first so the menu items are not added twice when the menu is rebuilt.
        menu.clear();
        getMenuInflater().inflate(R.menu.previewer, menu);

        //加载撤销按钮，获取撤销的资源图片
        undoIconId = Themes.getResFromAttr(this,R.attr.undoDrawable);
        this.undoEnabled = colIsOpen() && getCol().undoAvailable();

        undoIcon = menu.findItem(R.id.action_edit);

        //需要先加载“撤销图案”后 才能够得到它，并对其进行操作。 在第一页的时候设置不可点
        undoIcon.setIcon(this.undoIconId);
        // mutate() gives this item its own drawable state, so the alpha change does not affect
        // other users of the same drawable. 76 of 255 is about 30% opacity.
        undoIcon.getIcon().mutate().setAlpha(76);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action_edit item is used as the undo button. The event still goes to super
        // afterwards.
        if (item.getItemId() == R.id.action_edit) {
            undo();
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
        //音频播放服务停止
        mSoundPlayer.stopSounds();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A weak reference, so the player does not keep the activity in memory.
        mSoundPlayer.setContext(new WeakReference<>(this));
    }
    @SuppressLint("CheckResult")
    public void processCardAction(Consumer<WebView> func) {
        // Wraps the Consumer in a Function that returns TRUE, so it can reuse the read-lock path.
        // The result is discarded, which is why CheckResult is suppressed.
        processCardFunction(d -> {
            func.accept(d);
            return Boolean.TRUE;
        });
    }
    public void showSnackbar(String message, @StringRes int buttonText, View.OnClickListener onClickListener) {
        Snackbar snackbar = UIUtils.getSnackbar(this, message, Snackbar.LENGTH_LONG, buttonText, onClickListener,
                webView, null);
        // preview_buttons_layout is preferred if it exists and is not GONE. Otherwise
        // answer_options_layout is used. If neither is visible, the snackbar keeps its default
        // position.
        View anchorView = findViewById(R.id.answer_options_layout);
        View newAnchorView = findViewById(R.id.preview_buttons_layout);
        if (newAnchorView != null && newAnchorView.getVisibility() != View.GONE) {
            anchorView = newAnchorView;
        }

        if (anchorView != null && anchorView.getVisibility() != View.GONE) {
            View snackbarView = snackbar.getView();
            CoordinatorLayout.LayoutParams snackbarParams = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
            // The snackbar is anchored just above the chosen layout.
            snackbarParams.setAnchorId(anchorView.getId());
            snackbarParams.anchorGravity = Gravity.TOP;
            snackbarParams.gravity = Gravity.TOP;
            snackbarView.setLayoutParams(snackbarParams);
        }

        snackbar.show();
    }
    /**
     * 处理卡片的Web请求
     */
    public class CardViewerWebClient extends WebViewClient {
        /**
         * 控制声音播放
         *
         * @param url
         */
        private void controlSound(String url) {
            // Keeps only the sound path after the "playsound:" prefix.
            String sound = url.replaceFirst("playsound:", "");
            // Tapping the sound already loaded and not yet finished toggles play or pause. Any
            // other sound starts playing from the beginning.
            if (sound.equals(mSoundPlayer.getCurrentAudioUri()) && !mSoundPlayer.isCurrentAudioFinished()) {
                mSoundPlayer.playOrPauseSound();
            } else {
                onCurrentAudioChanged(sound);
            }
        }

        /**
         * 解码URL
         *
         * @param url
         * @return
         */
        private String decodeUrl(String url) {
            // On any decoding failure the method returns an empty string, and callers use it as
            // is. Other failures also show a toast.
            try {
                return URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Timber.e(e, "UTF-8 isn't supported as an encoding?");
            } catch (Exception e) {
                Timber.e(e, "Exception decoding: '%s'", url);
                UIUtils.showThemedToast(PreviewActivity.this, getString(R.string.card_viewer_url_decode_error), true);
            }
            return "";
        }


        /**
         * 过滤一些URL的处理
         * @param url
         * @return
         */
        private boolean filterUrl(String url) {
            // Returning true tells the WebView the URL was handled here, so the WebView does not
            // load it.
            if (url.startsWith("playsound:")){
                //使用播放服务进行声音的播放
                controlSound(url);
                return true;
            }
            //本地文件和data交给WebView处理
            if (url.startsWith("file")||url.startsWith("data:")){
                // Only file and data URLs are left for the WebView to load.
                return false;
            }
            //类型回答
            if(url.startsWith("typeblurtext:")){
                // The typed text is stored, then the method falls through and returns true, so
                // nothing is navigated.
                mTypeAnswer.setInput(decodeUrl(url.replaceFirst("typeblurtext:","")));
            }
            //类型回答
            if(url.startsWith("typeentertext:")){
                mTypeAnswer.setInput(decodeUrl(url.replaceFirst("typeentertext:","")));
            }
            //信号 显示选项菜单
            if (url.startsWith("signal:anki_show_options_menu")){
                // Consumed with no action in this preview.
                return true;
            }
            //信号导航抽屉 提示开启全屏导航抽屉
            if (url.startsWith("signal:anki_show_navigation_drawer")){
                UIUtils.showThemedToast(PreviewActivity.this, getString(R.string.ankidroid_turn_on_fullscreen_nav_drawer), true);
                return true;
            }

            //信号Toast展示
            if (url.startsWith("signal:anki_show_toast:")){
                final String message = decodeUrl(url.replaceFirst("signal:anki_show_toast:", ""));
                UIUtils.showThemedToast(PreviewActivity.this, message, true);
            }
            // Every other URL, including http(s) links, is consumed here and never loaded.
            return true;
        }


        private Sound.OnErrorListener getSoundErrorListener() {
            // Logs the media error codes and returns false to the player.
            return (mp, what, extra, soundPath) -> {
                Timber.w("Media Error: (%d, %d). Calling OnCompletionListener", what, extra);
                try {
                    File soundErrorFile = new File(soundPath);
                    soundErrorFile.exists();
                } catch (Exception e) {
                    Timber.w(e);
                }
                return false;
            };
        }

        private void onCurrentAudioChanged(String uri) {
            // Plays with no completion listener and no extra argument, only the error listener.
            mSoundPlayer.playSound(uri, null, null, getSoundErrorListener());
        }

        public boolean isLoadedFromHttpUrl(String url) {
            return url.trim().toLowerCase().startsWith("http");
        }

        // 协议相对的本地URL：以file://开头但不是file:///
        public boolean isLoadedFromProtocolRelativeUrl(String url) {
                return (url.startsWith("file://") && !url.startsWith("file:///"));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Timber.d("Java onPageFinished triggered: %s", url);
            // Only pages loaded with mViewerUrl as base get the JavaScript hook. The earlier
            // loadData page has a different URL and does not.
            if (url.equals(mViewerUrl)) {
                Timber.d("New URL, triggering JS onPageFinished: %s", url);
                view.loadUrl("javascript:onPageFinished();");
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Passes the failed request to the shared handler, with a callback that shows the
            // missing-media snackbar for a file name.
            mMissingImageHandler.processFailure(request, s -> displayCouldNotFindMediaSnackbar(s));
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            mMissingImageHandler.processFailure(request, s -> displayCouldNotFindMediaSnackbar(s));
        }

        @Override
        @TargetApi(26)
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning false tells the WebView the renderer loss was not handled, so the system
            // ends the app process.
            return false;
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads go through filterUrl. This one also logs the URL.
            String url = request.getUrl().toString();
            Timber.d("Obtained URL from card: '%s'", url);
            return filterUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return filterUrl(url);
        }

        // 没有浏览器时拦截外部http(s)链接
        @TargetApi(24)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Only when no browser app is installed are http and https requests answered with a
            // local message page.
            if (!AdaptionUtil.hasWebBrowser(getBaseContext())) {
                final String scheme = request.getUrl().getScheme().trim();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    String textContent = getResources().getString(R.string.no_outgoing_link_in_cardbrowser);
                    return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(textContent.getBytes()));
                }
            }
            // null lets the WebView load the request normally.
            return null;
        }

        @Override
        @Nullable
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Always null, so requests on this older overload are loaded normally.
            return null;
        }

        public boolean isLoadedFromHttpUrl(Uri url) {
            // Unlike the String overload, this matches only the exact "http" scheme, not "https".
            return url.getScheme().equalsIgnoreCase("http");
        }

    }

    /**
     * Confirms JavaScript alerts at once and only logs them, so no dialog is shown.
     */
    public static final class AnkiDroidWebChromeClient extends WebChromeClient {
        /**
         * Notify the host application that the web page wants to display a JavaScript alert() dialog.
         * @param url 网页的URL
         * @param result 收到用户响应后需要确认的JsResult
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Timber.i("AbstractFlashcardViewer:: onJsAlert: %s", message);
            // Confirming at once unblocks the page script. Returning true tells the WebView the
            // alert was handled.
            result.confirm();
            return true;
        }

    }

}
