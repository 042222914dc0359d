/*
 * Fetches a store deck's details through Retrofit and shows them in showDeck. The download button
 * then runs an OkHttp download whose body reports progress through ProgressResponseBody. The file
 * is written to the cache and imported on the OkHttp thread, and the result goes to imported on
 * the UI thread. Once imported, mLocalDid holds the new deck, and the same button selects that
 * deck and opens it. Collect and preview work from the details in mDeck, and a preview that
 * returns RESULT_OK starts the same download-or-open path.
 */
package com.edu.anki.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.edu.anki.AnkiActivity;
import com.edu.anki.AnkiDroidApp;
import com.edu.anki.DBManager;
import com.edu.anki.R;
import com.edu.anki.UIUtils;
import com.edu.anki.bean.DeckFileBean;
import com.edu.anki.bean.LocalFileBean;
import com.edu.anki.bean.NetInterface;
import com.edu.libanki.Package;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import retrofit2.Converter;
import retrofit2.Retrofit;
import timber.log.Timber;

/**
 * A store deck's page (extra "deckId"): its details from the store, download with progress and
 * import into the collection (recorded in DBManager as type 0), collect (type 1), preview.
 */
public class DFileInfoActivity extends AnkiActivity {
    /** An image tag; group(groupCount() - 1) is the file name. */
    public static final Pattern fImgRegExpU = Pattern.compile("(?i)(<img[^>]* src=([\"'])([^>]+?)(\\2)[^>]*>)");
    /**
     * Request code for PreviewActivity; an OK result from it runs downloadOrOpen.
     */
    private static final int REQUEST_PREVIEW = 1;
    /**
     * 0 when the extra is missing; it keys the store request, the cache file name and the local
     * records.
     */
    private long mDeckId;
    /**
     * Null until the store replies; collect, preview and download read its fields.
     */
    private DeckFileBean.DataBean mDeck;
    /** The imported deck, -1 until the download is imported. */
    private long mLocalDid = -1;
    private TextView mDownload;
    private ProgressBar mProgress;

    /** The store's address: the "server_url" setting. */
    public static String serverUrl(Context context) {
        // The setting's default is used when no store address has been set.
        return AnkiDroidApp.getSharedPrefs(context).getString("server_url", "http://127.0.0.1:8080/");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfileinfo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDeckId = getIntent().getLongExtra("deckId", 0);
        mDownload = findViewById(R.id.dfile_download);
        mProgress = findViewById(R.id.dfile_progress);
        mDownload.setOnClickListener(v -> downloadOrOpen());
        findViewById(R.id.dfile_collect).setOnClickListener(v -> {
            // Type 1 marks a collected deck, stored with the store details and the current time.
            DBManager.getInstance(this).insert(new LocalFileBean(mDeckId, mDeck.title, mDeck.description, System.currentTimeMillis(), mDeck.filesize, 1));
            UIUtils.showThemedToast(this, getString(R.string.collected), true);
        });
        findViewById(R.id.dfile_preview).setOnClickListener(v -> {
            Intent intent = new Intent(this, PreviewActivity.class);
            intent.putExtra("tmpls", mDeck.tmpls);
            intent.putExtra("css", mDeck.css);
            intent.putExtra("flds", mDeck.flds);
            intent.putStringArrayListExtra("sfld", mDeck.sfld);
            intent.putExtra("position", 0);
            // Tells the preview whether the deck is already imported, which the preview can use to
            // decide what its button offers.
            intent.putExtra("isdownload", mLocalDid != -1);
            startActivityForResult(intent, REQUEST_PREVIEW);
        });
        // The callback executor is the main thread's, so onResponse and onFailure can update views
        // directly.
        new Retrofit.Builder().baseUrl(serverUrl(this))
                .callbackExecutor(ContextCompat.getMainExecutor(this))
                .addConverterFactory(new FastJsonConverterFactory())
                .build().create(NetInterface.class)
                .getDeckFile("deck/file", (int) mDeckId, Locale.getDefault().getLanguage())
                .enqueue(new retrofit2.Callback<DeckFileBean>() {
                    @Override
                    public void onResponse(@NonNull retrofit2.Call<DeckFileBean> call, @NonNull retrofit2.Response<DeckFileBean> response) {
                        // Retrofit leaves the body null on a non-2xx reply, and the store may
                        // reply with no data; both show the no-deck toast.
                        if (response.body() == null || response.body().data == null) {
                            UIUtils.showThemedToast(DFileInfoActivity.this, getString(R.string.store_no_deck), false);
                            return;
                        }
                        showDeck(response.body().data);
                    }

                    @Override
                    public void onFailure(@NonNull retrofit2.Call<DeckFileBean> call, @NonNull Throwable t) {
                        Timber.w(t, "store not reached");
                        UIUtils.showThemedToast(DFileInfoActivity.this, getString(R.string.store_unreachable), false);
                    }
                });
    }

    private void showDeck(DeckFileBean.DataBean deck) {
        mDeck = deck;
        setTitle(deck.title);
        ((TextView) findViewById(R.id.dfile_title)).setText(deck.title);
        ((TextView) findViewById(R.id.dfile_description)).setText(deck.description);
        ((TextView) findViewById(R.id.dfile_size)).setText(Formatter.formatFileSize(this, deck.filesize));
        // The buttons stay hidden until the details arrive, so they are only shown once mDeck is
        // set.
        findViewById(R.id.dfile_buttons).setVisibility(View.VISIBLE);
        // Preview is enabled only when the deck has sample fields to show.
        findViewById(R.id.dfile_preview).setEnabled(deck.sfld != null && !deck.sfld.isEmpty());
    }

    private void downloadOrOpen() {
        // After an import the button selects the imported deck, opens its info screen and closes
        // this page instead of downloading again.
        if (mLocalDid != -1) {
            getCol().getDecks().select(mLocalDid);
            startActivity(new Intent(this, DeckInfoActivity.class));
            finish();
            return;
        }
        // The button is disabled while a download runs, so a second tap cannot start another;
        // imported enables it again.
        mDownload.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
        // e.g. deck 42 downloads to the cache folder as store/42.apkg, so a later download of the
        // same deck overwrites that file.
        File file = new File(getCacheDir(), "store/" + mDeckId + ".apkg");
        ProgressResponseBody.ProgressListener listener = (bytesRead, total, done) -> {
            // An unknown length arrives as -1, which leaves the bar as it is; e.g. 512000 of
            // 1024000 bytes sets 50.
            if (total > 0) {
                mProgress.setProgress((int) (bytesRead * 100 / total));
            }
        };
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(chain -> {
                    Response response = chain.proceed(chain.request());
                    return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
                })
                .build();
        // osspath is resolved against the store address, so a relative path joins that address
        // while a full URL replaces it.
        client.newCall(new Request.Builder().url(HttpUrl.get(serverUrl(this)).resolve(mDeck.osspath)).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Timber.w(e, "download failed");
                // OkHttp callbacks run off the main thread, so the result goes through
                // runOnUiThread; null reports a failure.
                runOnUiThread(() -> imported(null));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                List<Long> dids = null;
                // A non-success status skips both the write and the import, leaving dids null.
                if (response.isSuccessful()) {
                    writeFile(file, response);
                    try {
                        // The import runs here on OkHttp's thread, so a large deck does not block
                        // the screen.
                        dids = Package.importDecks(getCol(), file);
                    } catch (RuntimeException e) {
                        Timber.w(e, "import failed");
                    }
                }
                // The lambda needs an effectively final value, and dids is assigned more than
                // once.
                List<Long> result = dids;
                runOnUiThread(() -> imported(result));
            }
        });
    }

    private void imported(@Nullable List<Long> dids) {
        mProgress.setVisibility(View.GONE);
        mDownload.setEnabled(true);
        // On failure mLocalDid stays -1, so the next tap tries the download again.
        if (dids == null || dids.isEmpty()) {
            UIUtils.showThemedToast(this, getString(R.string.store_download_failed), false);
            return;
        }
        // The first imported deck is the one opened later and named in the local record.
        mLocalDid = dids.get(0);
        // Type 0 marks an imported deck; its record takes the deck's name as it is in the
        // collection.
        DBManager.getInstance(this).insert(new LocalFileBean(mDeckId, getCol().getDecks().name(mLocalDid), mDeck.description,
                System.currentTimeMillis(), mDeck.filesize, 0));
        mDownload.setText(R.string.go_deck);
        UIUtils.showThemedToast(this, getString(R.string.import_success), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_OK) {
            downloadOrOpen();
        }
    }

    /** Writes the response's body to the file (its folder is made if missing). */
    public static void writeFile(File file, Response response) {
        // mkdirs creates the store folder on the first download.
        file.getParentFile().mkdirs();
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Timber.e(e, "could not write %s", file);
        }
    }

    /** A response body that tells its listener how much of it has been read. */
    public static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody mBody;
        private final ProgressListener mListener;
        private BufferedSource mSource;

        public interface ProgressListener {
            void update(long bytesRead, long total, boolean done);
        }

        public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
            mBody = body;
            mListener = listener;
        }

        @Override
        public MediaType contentType() {
            return mBody.contentType();
        }

        @Override
        public long contentLength() {
            return mBody.contentLength();
        }

        @NonNull
        @Override
        public BufferedSource source() {
            // The source is built once and reused, so every read goes through the same counter and
            // bytesRead keeps growing.
            if (mSource == null) {
                mSource = Okio.buffer(new ForwardingSource(mBody.source()) {
                    private long mRead;

                    @Override
                    public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                        long n = super.read(sink, byteCount);
                        // At the end read returns -1, which adds nothing to the total but sets
                        // done to true.
                        mRead += n == -1 ? 0 : n;
                        // contentLength is -1 when the server sends no length, which is why the
                        // download listener checks total > 0.
                        mListener.update(mRead, mBody.contentLength(), n == -1);
                        return n;
                    }
                });
            }
            return mSource;
        }
    }

    /** Reads the store's JSON replies with fastjson. */
    private static class FastJsonConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(@NonNull Type type, @NonNull Annotation[] annotations, @NonNull Retrofit retrofit) {
            // The whole body is read as one string and parsed into the type the interface method
            // declares, e.g. DeckFileBean.
            return body -> JSON.parseObject(body.string(), type);
        }
    }
}
