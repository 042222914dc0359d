package com.edu.anki.bean;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Declares Retrofit GET requests that all go to index.php and differ only in their query
 * parameters, with the caller passing the r parameter as route. Each method returns a Call that
 * does nothing until it is executed or enqueued.
 */
public interface NetInterface {
    @GET("index.php")
    Call<CategoryBean> getCategoryList(@Query("r") String route, @Query("hl") String language);
    @GET("index.php")
    Call<DeckListBean> getDeckList(@Query("r") String route, @Query("cid") int category_id, @Query("sid") int store_id, @Query("hl") String language);
    @GET("index.php")
    Call<DeckListBean> getDeckListBean(@Query("r") String route, @Query("hl") String language, @Query("q") String deckName);
    @GET("index.php")
    Call<DeckFileBean> getDeckFile(@Query("r") String route, @Query("deck_id") int deck_id, @Query("hl") String language);
    /**
     * Sent as a GET, and the body comes back unparsed as a ResponseBody.
     */
    @GET("index.php")
    Call<ResponseBody> postIpAddress(@Query("r") String route, @Query("local_id") String ipDeviceId, @Query("local_url") String ipUrl);
}
