/*
 * Retrofit endpoint definitions: each method is a form-encoded POST to a path relative to
 * RetrofitClient.BASE_URL, sending its parameters as named form fields. Most replies parse into
 * ApiResponse wrappers, which ApiUtils.dispatch routes to an ApiCallback; the premium, coupon,
 * order and phone calls return their own model types instead. Every call except login, sign-up and
 * password reset carries a userId and sessionId pair. Nothing is sent until the returned Call is
 * executed or enqueued.
 */
package com.alvonor.alvonor.images;

import com.alvonor.alvonor.models.api.ApiResponse;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.ArticleCategory;
import com.alvonor.alvonor.models.api.Chapter;
import com.alvonor.alvonor.models.api.CuratedItem;
import com.alvonor.alvonor.models.api.HomeData;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.models.payment.CouponDetails;
import com.alvonor.alvonor.models.payment.OrderModel;
import com.alvonor.alvonor.models.payment.PhoneNumberModel;
import com.alvonor.alvonor.models.payment.PremiumModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Paths have no leading slash, so Retrofit appends them under the base URL's rest/v1/ segment; a
 * leading slash would drop that segment.
 */
public interface ArticleApi {

    /**
     * userId is a long here but a String in other calls; both go out as decimal text in the form
     * body.
     */
    @FormUrlEncoded
    @POST("RestArticle/getArticleCategories")
    Call<ApiResponse<List<ArticleCategory>>> getArticleCategories(
            @Field("userId") long userId,
            @Field("sessionId") String sessionid, @Field("offset") int offset, @Field("limit") int limit);

    /**
     * offset is a long here while getArticleCategories takes an int; categoryId is sent as
     * whatever text the caller gives.
     */
    @FormUrlEncoded
    @POST("RestArticle/getArticles")
    Call<ApiResponse<List<Article>>> getArticles(
            @Field("userId") long userId,
            @Field("sessionId") String sessionid,
            @Field("offset") long offset,
            @Field("limit") int limit,
            @Field("categoryId") String categoryId);

    @FormUrlEncoded
    @POST("RestArticle/home")
    Call<ApiResponse<HomeData>> getHomeData(
            @Field("userId") String userId,
            @Field("sessionId") String sessionid);

    @FormUrlEncoded
    @POST("RestArticle/getAllCuratedList")
    Call<ApiResponse<List<CuratedItem>>> getAllCuratedList(
            @Field("userId") String userId,
            @Field("sessionId") String sessionid,
            @Field("offset") long offset,
            @Field("limit") int limit);

    /**
     * Sends no userId or sessionId; the account is named by email alone, along with device type
     * and name.
     */
    @FormUrlEncoded
    @POST("RestUser/forgetPassword")
    Call<ApiResponse<Object>> forgetPassword(
            @Field("userEmail") String email,
            @Field("userDeviceType") String type,
            @Field("userDeviceName") String deviceName);

    /**
     * isArticleOfTheDay is an int flag, sent as its decimal text rather than as a boolean.
     */
    @FormUrlEncoded
    @POST("RestArticle/getArticleChapters")
    Call<ApiResponse<List<Chapter>>> getArticleChapters(
            @Field("userId") String userId,
            @Field("sessionId") String sessionid,
            @Field("articleId") String articleId,
            @Field("isArticleOfTheDay") int isArticleOfTheDay);

    @FormUrlEncoded
    @POST("RestUser/login")
    Call<ApiResponse<User>> login(
            @Field("userEmail") String email,
            @Field("userPassword") String password,
            @Field("userDeviceToken") String fcmToken,
            @Field("userDeviceType") String type);

    /**
     * Shares its path with subscribeUserWithCoupon; this one sends no coupen_id field at all.
     */
    @FormUrlEncoded
    @POST("RestUser/NewSubscribeUser")
    Call<ApiResponse<User>> subscribeUser(
            @Field("userId") String userId,
            @Field("sessionId") String sessionid,
            @Field("premium_id") String membershipId,
            @Field("receipt") String receipt,
            @Field("transactionMethod") String transactionMethod);

    /**
     * signUp and signUpWithSocialMedia share one path; they differ by the socialMediaID field and
     * by the body type, Object here and User there.
     */
    @FormUrlEncoded
    @POST("RestUser/signUp")
    Call<ApiResponse<Object>> signUp(
            @Field("userName") String name,
            @Field("userEmail") String email,
            @Field("userPassword") String password,
            @Field("userDeviceToken") String fcmToken,
            @Field("userDeviceType") String type,
            @Field("userType") int userType);

    @FormUrlEncoded
    @POST("RestUser/signUp")
    Call<ApiResponse<User>> signUpWithSocialMedia(
            @Field("userName") String name,
            @Field("userEmail") String email,
            @Field("userPassword") String password,
            @Field("userDeviceToken") String fcmToken,
            @Field("userDeviceType") String type,
            @Field("userType") int userType,
            @Field("socialMediaID") String id);

    /**
     * Field names such as coupen_id and premium_id go out exactly as written, so they must keep
     * the server's spelling.
     */
    @FormUrlEncoded
    @POST("RestUser/NewSubscribeUser")
    Call<ApiResponse<User>> subscribeUserWithCoupon(
            @Field("userId") String userId,
            @Field("sessionId") String sessionid,
            @Field("premium_id") String membershipId,
            @Field("coupen_id") String coupenId,
            @Field("receipt") String receipt,
            @Field("transactionMethod") String transactionMethod);

    /**
     * The search text travels in the field named keys; offset and limit work as in getArticles.
     */
    @FormUrlEncoded
    @POST("RestArticle/searchAritcle")
    Call<ApiResponse<List<Article>>> searchArticles(
            @Field("userId") long userId,
            @Field("sessionId") String sessionid,
            @Field("offset") long offset,
            @Field("limit") int limit,
            @Field("keys") String query);

    /**
     * Returns PremiumModel directly instead of an ApiResponse, so ApiUtils.dispatch cannot route
     * this result.
     */
    @FormUrlEncoded
    @POST("RestUser/getPremium")
    Call<PremiumModel> getPremium(
            @Field("userId") String userId,
            @Field("sessionId") String sessionid);


    @FormUrlEncoded
    @POST("RestArticle/getArticleWithID")
    Call<ApiResponse<Article>> getArticleWithId(
            @Field("userId") String userId,
            @Field("sessionId") String sessionid,
            @Field("articleId") String articleId);

    /**
     * Like getPremium, this returns a bare model that dispatch cannot take.
     */
    @FormUrlEncoded
    @POST("RestUser/getCoupenPrice")
    Call<CouponDetails> getCouponPrice(
            @Field("userId") String userId,
            @Field("sessionId") String sessionid,
            @Field("premium_id") String membershipId,
            @Field("coupen") String coupenCode);

    @FormUrlEncoded
    @POST("RestArticle/getArticleOfCuratedList")
    Call<ApiResponse<List<Article>>> getArticlesOfCuratedList(
            @Field("userId") String userId,
            @Field("sessionId") String sessionid,
            @Field("curatedID") String curatedId);

    /**
     * createOrder and createOrderWithoutCoupon share one path; the second leaves out coupen_id,
     * and Retrofit also leaves out a null couponId passed to the first.
     */
    @FormUrlEncoded
    @POST("RestUser/newCreateOrder")
    Call<OrderModel> createOrder(@Field("userId") String user_id,
                                         @Field("sessionId") String sessionId,
                                         @Field("premium_id") String membershipId,
                                         @Field("coupen_id") String couponId);

    @FormUrlEncoded
    @POST("RestUser/newCreateOrder")
    Call<OrderModel> createOrderWithoutCoupon(@Field("userId") String user_id,
                                         @Field("sessionId") String sessionId,
                                         @Field("premium_id") String membershipId);

    /**
     * Returns PhoneNumberModel directly, outside the ApiResponse wrapper.
     */
    @FormUrlEncoded
    @POST("RestUser/userPhone")
    Call<PhoneNumberModel> updateUserPhone(@Field("userId") String user_id,
                                                     @Field("sessionId") String sessionId,
                                                     @Field("phone") String phone);
}
