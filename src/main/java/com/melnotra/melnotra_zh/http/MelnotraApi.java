/*
 * Declares the app's HTTP calls as a Retrofit service interface. Retrofit builds a proxy from it,
 * and each method issues one request and returns an RxJava 2 Observable, which needs an RxJava 2
 * call adapter registered on the Retrofit builder. Most methods post a form-encoded body, usually
 * led by a token field, to a path resolved against the Retrofit base URL. A few take a full URL
 * through @Url, and the uploads send multipart bodies. Many Java overloads share one endpoint and
 * differ only in which fields they send, because a null boxed or String field is left out of the
 * body while a primitive field is always written.
 */
package com.melnotra.melnotra_zh.http;

import com.melnotra.melnotra_zh.model.BarrageModel;
import com.melnotra.melnotra_zh.model.BlackModel;
import com.melnotra.melnotra_zh.model.BlockModel;
import com.melnotra.melnotra_zh.model.ChatUpModel;
import com.melnotra.melnotra_zh.model.CheckUpdateModel;
import com.melnotra.melnotra_zh.model.ComplaintReasonsModel;
import com.melnotra.melnotra_zh.model.CountryModel;
import com.melnotra.melnotra_zh.model.FansFocusModel;
import com.melnotra.melnotra_zh.model.FirmwareModel;
import com.melnotra.melnotra_zh.model.FollowModel;
import com.melnotra.melnotra_zh.model.InteractiveModel;
import com.melnotra.melnotra_zh.model.LikeUserModel;
import com.melnotra.melnotra_zh.model.LoginModel;
import com.melnotra.melnotra_zh.model.MessageModel;
import com.melnotra.melnotra_zh.model.ModeBlockModel;
import com.melnotra.melnotra_zh.model.MsgSendModel;
import com.melnotra.melnotra_zh.model.PlayLogsListModel;
import com.melnotra.melnotra_zh.model.PlayLogsModel;
import com.melnotra.melnotra_zh.model.PlayModeActionModel;
import com.melnotra.melnotra_zh.model.PlayModeCreateModel;
import com.melnotra.melnotra_zh.model.PlayModeListModel;
import com.melnotra.melnotra_zh.model.ProductModel;
import com.melnotra.melnotra_zh.model.ProductsModel;
import com.melnotra.melnotra_zh.model.ReviewDetailsModel;
import com.melnotra.melnotra_zh.model.ReviewLikeModel;
import com.melnotra.melnotra_zh.model.ReviewSendModel;
import com.melnotra.melnotra_zh.model.TokenModel;
import com.melnotra.melnotra_zh.model.TopicActionModel;
import com.melnotra.melnotra_zh.model.TopicCategoriesModel;
import com.melnotra.melnotra_zh.model.TopicListModel;
import com.melnotra.melnotra_zh.model.TopicModel;
import com.melnotra.melnotra_zh.model.TopicReviewModel;
import com.melnotra.melnotra_zh.model.TopicSendModel;
import com.melnotra.melnotra_zh.model.UploadModel;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.model.UserSearchModel;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Paths here have no leading slash, so they are appended to the base URL's path, and Retrofit
 * rejects a base URL that does not end in a slash. Nothing is sent until an Observable is
 * subscribed, and each new subscription runs the request again.
 */
public interface MelnotraApi {

    /**
     * A null loginType is left out of the body, which makes this request identical to the
     * two-argument overload below.
     */
    @FormUrlEncoded
    @POST("userLogin")
    Observable<LoginModel> login(@Field("userName") String userName,
                                 @Field("userPass") String userPass,
                                 @Field("loginType") String loginType);

    /**
     * This overload posts only userName and userPass to the same userLogin path. The compiler
     * picks between the two overloads by argument count.
     */
    @FormUrlEncoded
    @POST("userLogin")
    Observable<LoginModel> login(@Field("userName") String userName,
                                 @Field("userPass") String userPass);

    /**
     * source and sourceToken are posted as given, with no version field.
     */
    @FormUrlEncoded
    @POST("userOauthLogin")
    Observable<LoginModel> userOauthLogin(@Field("source") String source,
                                          @Field("sourceToken") String sourceToken);

    /**
     * This is the same request as above plus a version field; passing null for version gives the
     * two-field request.
     */
    @FormUrlEncoded
    @POST("userOauthLogin")
    Observable<LoginModel> userOauthLogin(@Field("source") String source,
                                          @Field("sourceToken") String sourceToken,
                                          @Field("version") String version);

    /**
     * code is an Integer, so it goes out as decimal text: a code entered as 0427 and parsed to 427
     * arrives as "427". A null code leaves the field out.
     */
    @FormUrlEncoded
    @POST("userRegister")
    Observable<LoginModel> register(@Field("phone") String phone,
                                    @Field("password") String password,
                                    @Field("code") Integer code);

    /**
     * This uses the same field names and types as register, so the same leading-zero behaviour of
     * the Integer code applies.
     */
    @FormUrlEncoded
    @POST("forgotPass")
    Observable<LoginModel> forgotPass(@Field("phone") String phone,
                                      @Field("password") String password,
                                      @Field("code") Integer code);

    @FormUrlEncoded
    @POST("getProducts")
    Observable<ProductsModel> getProducts(@Field("token") String token);

    /**
     * The imei argument is sent under the field name code; no imei field goes on the wire.
     */
    @FormUrlEncoded
    @POST("getProduct")
    Observable<ProductModel> getProduct(@Field("token") String token,
                                        @Field("code") String imei);

    /**
     * A null userId drops that field, leaving a request that carries only token.
     */
    @FormUrlEncoded
    @POST("getUserInfo")
    Observable<UserModel> getUserInfo(@Field("token") String token,
                                      @Field("userId") Integer userId);

    /**
     * This posts to the same getUserInfo path as getUserInfo, but it sends androidToken and
     * appVersion instead of userId. The registrationId argument goes out as androidToken.
     */
    @FormUrlEncoded
    @POST("getUserInfo")
    Observable<UserModel> getMyInfo(@Field("token") String token,
                                    @Field("androidToken") String registrationId,
                                    @Field("appVersion") String appVersion);

    /**
     * This is one of several setUserInfo overloads that post different subsets of profile fields
     * to one path. Any null argument is left out, so a call with only name non-null sends just
     * token and name.
     */
    @FormUrlEncoded
    @POST("setUserInfo")
    Observable<HttpModel> setUserInfo(@Field("token") String token,
                                      @Field("name") String name,
                                      @Field("gender") Integer gender,
                                      @Field("birthday") String birthday,
                                      @Field("email") String email,
                                      @Field("headIcon") String headIcon);

    @FormUrlEncoded
    @POST("setUserInfo")
    Observable<HttpModel> setUserInfo(@Field("token") String token,
                                      @QueryMap Map<String, Object> map);

    /**
     * langCode is posted under the field name userLang to its own endpoint rather than through
     * setUserInfo.
     */
    @FormUrlEncoded
    @POST("setUserLang")
    Observable<HttpModel> setUserLang(@Field("token") String token,
                                      @Field("userLang") String langCode);

    /**
     * This sends token and headIcon to setUserInfo, the same body as the six-argument overload
     * above called with every other field null.
     */
    @FormUrlEncoded
    @POST("setUserInfo")
    Observable<HttpModel> setUserHead(@Field("token") String token,
                                      @Field("headIcon") String headIcon);

    /**
     * The bios argument goes out under the field name bios.
     */
    @FormUrlEncoded
    @POST("setUserInfo")
    Observable<HttpModel> setUserBIO(@Field("token") String token,
                                     @Field("bios") String bios);

    /**
     * Java chooses this overload over the map variant by the type of the second argument: a String
     * selects this photos request, a Map selects the query-map one.
     */
    @FormUrlEncoded
    @POST("setUserInfo")
    Observable<HttpModel> setUserInfo(@Field("token") String token,
                                      @Field("photos") String photos);

    /**
     * urls is posted as the voice field and voiceLength as decimal text; a null voiceLength leaves
     * only voice.
     */
    @FormUrlEncoded
    @POST("setUserInfo")
    Observable<HttpModel> setVoice(@Field("token") String token,
                                   @Field("voice") String urls,
                                   @Field("voiceLength") Integer voiceLength);

    /**
     * This shares its name with the three-argument setPlayLogs further down, but it targets
     * setUserInfo with a playLogs field. The compiler picks between them by argument count.
     */
    @FormUrlEncoded
    @POST("setUserInfo")
    Observable<HttpModel> setPlayLogs(@Field("token") String token,
                                      @Field("playLogs") Integer playLogs);

    /**
     * chatUpState is boxed, so null omits the field instead of sending a value.
     */
    @FormUrlEncoded
    @POST("setUserInfo")
    Observable<HttpModel> setChatUpState(@Field("token") String token,
                                         @Field("chatUpState") Integer chatUpState);

    /**
     * viewSex is a primitive int, so the field is always present and this method cannot leave it
     * out, unlike the Integer setters around it.
     */
    @FormUrlEncoded
    @POST("setUserInfo")
    Observable<HttpModel> setViewSex(@Field("token") String token,
                                     @Field("viewSex") int viewSex);

    @FormUrlEncoded
    @POST("setUserInfo")
    Observable<HttpModel> setStealth(@Field("token") String token,
                                     @Field("stealth") Integer stealth);

    /**
     * Each of the three remind flags is boxed, so a null flag is dropped while the others are
     * still sent.
     */
    @FormUrlEncoded
    @POST("setUserInfo")
    Observable<HttpModel> setRemind(@Field("token") String token,
                                    @Field("mutuallyRemind") Integer mutuallyRemind,
                                    @Field("focusRemind") Integer focusRemind,
                                    @Field("messageRemind") Integer messageRemind);

    /**
     * With productAds null, this produces exactly the request of the four-argument setRemind.
     */
    @FormUrlEncoded
    @POST("setUserInfo")
    Observable<HttpModel> setRemind(@Field("token") String token,
                                    @Field("mutuallyRemind") Integer mutuallyRemind,
                                    @Field("focusRemind") Integer focusRemind,
                                    @Field("messageRemind") Integer messageRemind,
                                    @Field("productAds") Integer productAds);

    /**
     * This overload differs from the next one only by countryId and cityId; passing both as null
     * yields that overload's body.
     */
    @FormUrlEncoded
    @POST("setUserInfo")
    Observable<HttpModel> setUserInfo(@Field("token") String token,
                                      @Field("name") String name,
                                      @Field("countryId") Integer countryId,
                                      @Field("cityId") Integer cityId,
                                      @Field("birthday") String birthday,
                                      @Field("gender") Integer gender,
                                      @Field("interestedIn") Integer interestedIn,
                                      @Field("email") String email);

    /**
     * This overload and the first six-argument setUserInfo both start with (String, String) and
     * differ only by the types in positions three to five. A call with untyped null literals in
     * those slots needs a cast to compile.
     */
    @FormUrlEncoded
    @POST("setUserInfo")
    Observable<HttpModel> setUserInfo(@Field("token") String token,
                                      @Field("name") String name,
                                      @Field("birthday") String birthday,
                                      @Field("gender") Integer gender,
                                      @Field("interestedIn") Integer interestedIn,
                                      @Field("email") String email);

    /**
     * As in getProduct, the imei argument is posted under the field name code.
     */
    @FormUrlEncoded
    @POST("removeAccount")
    Observable<HttpModel> removeAccount(@Field("token") String token,
                                        @Field("code") String imei);


    /**
     * mode is posted as given. page is boxed, so a null page sends no paging field.
     */
    @FormUrlEncoded
    @POST("getFansFocus")
    Observable<FansFocusModel> getFansFocus(@Field("token") String token,
                                            @Field("mode") String mode,
                                            @Field("page") Integer page);

    @FormUrlEncoded
    @POST("getUserBlackList")
    Observable<BlackModel> getUserBlackList(@Field("token") String token,
                                            @Field("page") Integer page);

    /**
     * userAlias is posted as given; a null userAlias drops the field, leaving token and userId.
     */
    @FormUrlEncoded
    @POST("setUserAlias")
    Observable<HttpModel> setUserAlias(@Field("token") String token,
                                       @Field("userId") Integer userId,
                                       @Field("userAlias") String userAlias);

    /**
     * This overload sends no remove field at all, unlike the one below, which always includes it.
     */
    @FormUrlEncoded
    @POST("setUserBlackList")
    Observable<BlockModel> setUserBlackList(@Field("token") String token,
                                            @Field("userId") Integer userId);

    /**
     * remove is a primitive int, so it is always sent as decimal text, for example remove=0 or
     * remove=1.
     */
    @FormUrlEncoded
    @POST("setUserBlackList")
    Observable<BlockModel> setUserBlackList(@Field("token") String token,
                                            @Field("userId") Integer userId,
                                            @Field("remove") int bool);

    /**
     * For the same arguments this builds exactly the request of the three-argument
     * setUserBlackList; only the Java name differs.
     */
    @FormUrlEncoded
    @POST("setUserBlackList")
    Observable<BlockModel> removeUserBlackList(@Field("token") String token,
                                               @Field("userId") Integer userId,
                                               @Field("remove") int bool);

    /**
     * This is the same request with userId typed as String and posted as given. A call with a null
     * literal for userId is ambiguous between this and the Integer overload and needs a cast.
     */
    @FormUrlEncoded
    @POST("setUserBlackList")
    Observable<BlockModel> removeUserBlackList(@Field("token") String token,
                                               @Field("userId") String userId,
                                               @Field("remove") int bool);

    /**
     * follow is boxed, so passing null sends only token and userId.
     */
    @FormUrlEncoded
    @POST("follow")
    Observable<FollowModel> follow(@Field("token") String token,
                                   @Field("userId") Integer userId,
                                   @Field("follow") Integer follow);

    /**
     * This is a parameterless GET, and it carries no token field.
     */
    @GET("getCountry")
    Observable<CountryModel> getCountry();

    /**
     * lastMsgId is posted as decimal text; null omits it.
     */
    @FormUrlEncoded
    @POST("messageNew")
    Observable<MessageModel> messageNew(@Field("token") String token,
                                        @Field("lastMsgId") Integer lastMsgId);

    /**
     * The request shape is identical to messageNew; only the path segment differs.
     */
    @FormUrlEncoded
    @POST("messageNew_v1")
    Observable<MessageModel> messageNew_v1(@Field("token") String token,
                                           @Field("lastMsgId") Integer lastMsgId);

    @FormUrlEncoded
    @POST("msgInteractive")
    Observable<InteractiveModel> msgInteractive(@Field("token") String token,
                                                @Field("page") Integer page);

    /**
     * msgId is a primitive int and is always sent; action is posted as given.
     */
    @FormUrlEncoded
    @POST("msgAction")
    Observable<HttpModel> msgAction(@Field("token") String token,
                                    @Field("msgId") int msgId,
                                    @Field("action") String action);

    @FormUrlEncoded
    @POST("msgFirstChat")
    Observable<ChatUpModel> msgFirstChat(@Field("token") String token,
                                         @Field("page") Integer page);

    /**
     * Each null argument is omitted: for example, a null voiceLength sends the other five fields
     * only.
     */
    @FormUrlEncoded
    @POST("msgSend")
    Observable<MsgSendModel> msgSend(@Field("token") String token,
                                     @Field("localId") String localId,
                                     @Field("userId") Integer userId,
                                     @Field("content") String content,
                                     @Field("voiceLength") Integer voiceLength,
                                     @Field("type") String type);

    /**
     * With firstChat null, this sends the same body as the six-argument msgSend.
     */
    @FormUrlEncoded
    @POST("msgSend")
    Observable<MsgSendModel> msgSend(@Field("token") String token,
                                     @Field("localId") String localId,
                                     @Field("userId") Integer userId,
                                     @Field("content") String content,
                                     @Field("voiceLength") Integer voiceLength,
                                     @Field("type") String type,
                                     @Field("firstChat") Integer firstChat);


    /**
     * code is a String here, so leading zeros survive, unlike the Integer code in register and
     * forgotPass.
     */
    @FormUrlEncoded
    @POST("changePhone")
    Observable<HttpModel> changePhone(@Field("token") String token,
                                      @Field("phone") String phone,
                                      @Field("code") String code);

    @FormUrlEncoded
    @POST("changePass")
    Observable<HttpModel> changePass(@Field("token") String token,
                                     @Field("oldPassword") String oldPassword,
                                     @Field("password") String password);


    /**
     * This posts OAuth 2.0 token-request parameters to oauth2/v4/token. That path resolves against
     * the base URL of the Retrofit instance that created this proxy, so it needs an instance whose
     * base URL hosts that endpoint.
     */
    @POST("oauth2/v4/token")
    @FormUrlEncoded
    Observable<TokenModel> requestToken(@Field("client_id") String client_id,
                                        @Field("client_secret") String client_secret,
                                        @Field("code") String code,
                                        @Field("redirect_uri") String callbackUrl,
                                        @Field("grant_type") String grant_type);

    /**
     * This refresh variant sends refresh_token with the client credentials and grant_type, and no
     * code or redirect_uri.
     */
    @POST("oauth2/v4/token")
    @FormUrlEncoded
    Observable<TokenModel> requestTokenRefresh(@Field("refresh_token") String refresh_token,
                                               @Field("client_id") String client_id,
                                               @Field("client_secret") String client_secret,
                                               @Field("grant_type") String grant_type);


    /**
     * The three checkUpdate overloads post growing field sets. Null arguments drop their fields,
     * so the six-argument form with type, version and ads all null sends exactly what this one
     * sends.
     */
    @FormUrlEncoded
    @POST("checkUpdate")
    Observable<CheckUpdateModel> checkUpdate(@Field("token") String token,
                                             @Field("allLangs") String allLangs,
                                             @Field("dev") Integer dev);

    /**
     * 检测更新
     */
    @FormUrlEncoded
    @POST("checkUpdate")
    Observable<CheckUpdateModel> checkUpdate(@Field("token") String token,
                                             @Field("allLangs") String allLngs,
                                             @Field("dev") Integer dev,
                                             @Field("type") String type,
                                             @Field("version") String version);

    /**
     * 检测更新
     */
    @FormUrlEncoded
    @POST("checkUpdate")
    Observable<CheckUpdateModel> checkUpdate(@Field("token") String token,
                                             @Field("allLangs") String allLngs,
                                             @Field("dev") Integer dev,
                                             @Field("type") String type,
                                             @Field("version") String version,
                                             @Field("ads") String ads);

    /**
     * 开始下载
     *
     * @param url 请求地址
     * @return 结果
     */
    @POST
    @Streaming
    Observable<ResponseBody> download(@Url String url);


    /**
     * All four fields are strings posted as given; a null one is left out of the body.
     */
    @FormUrlEncoded
    @POST("submitError")
    Observable<HttpModel> submitError(@Field("token") String token,
                                      @Field("app") String app,
                                      @Field("appVersion") String appVersion,
                                      @Field("message") String message);

    /**
     * @param url 请求地址
     * @return 结果
     */
    @POST
    Observable<ResponseBody> resetServer(@Url String url);

    /**
     * Each map entry becomes one form-data part named by its key, carrying its RequestBody's own
     * content type. Retrofit throws on a null map, key or value.
     */
    @Multipart
    @POST("uploadFile")
    Observable<UploadModel> uploadFile(@PartMap Map<String, RequestBody> params);

    /**
     * Parts are written in parameter order, so token, action, fileType and requestId come before
     * the map entries. A null one of those four is skipped rather than sent empty.
     */
    @Multipart
    @POST("uploadFile")
    Observable<UploadModel> uploadFile(@Part("token") RequestBody token,
                                       @Part("action") RequestBody action,
                                       @Part("fileType") RequestBody fileType,
                                       @Part("requestId") RequestBody requestId,
                                       @PartMap Map<String, RequestBody> params);

    /**
     * 获取固件版本
     */
    @FormUrlEncoded
    @POST("firmwareVersion")
    Observable<FirmwareModel> firmwareVersion(@Field("token") String token,
                                              @Field("action") String action,
                                              @Field("productId") String productId);


    @FormUrlEncoded
    @POST("topicCategories")
    Observable<TopicCategoriesModel> topicCategories(@Field("token") String token);

    /**
     * Passing null for categorieId gives the same body as the next overload, which has no
     * categorieId parameter.
     */
    @FormUrlEncoded
    @POST("topicList")
    Observable<TopicListModel> topicList(@Field("token") String token,
                                         @Field("key") String key,
                                         @Field("categorieId") String categorieId,
                                         @Field("new") Integer isNew,
                                         @Field("requestId") String requestId);

    @FormUrlEncoded
    @POST("topicList")
    Observable<TopicListModel> topicList(@Field("token") String token,
                                         @Field("key") String key,
                                         @Field("new") Integer isNew,
                                         @Field("requestId") String requestId);

    /**
     * This uses the same userTopic path as myTopic. This overload posts userId while myTopic posts
     * type, so the two requests differ only by which field is present.
     */
    @FormUrlEncoded
    @POST("userTopic")
    Observable<TopicListModel> userTopic(@Field("token") String token,
                                         @Field("userId") String userId,
                                         @Field("page") Integer page);

    @FormUrlEncoded
    @POST("userTopic")
    Observable<TopicListModel> myTopic(@Field("token") String token,
                                       @Field("type") String type,
                                       @Field("page") Integer page);

    @FormUrlEncoded
    @POST("topicDel")
    Observable<HttpModel> topicDel(@Field("token") String token,
                                   @Field("id") Integer id);

    @FormUrlEncoded
    @POST("topicDetails")
    Observable<TopicModel> topicDetails(@Field("token") String token,
                                        @Field("id") Integer id);

    /**
     * action is a free string posted as given; this interface does not limit its values.
     */
    @FormUrlEncoded
    @POST("topicAction")
    Observable<TopicActionModel> topicAction(@Field("token") String token,
                                             @Field("id") Integer id,
                                             @Field("action") String action);

    @FormUrlEncoded
    @POST("topicReviews")
    Observable<TopicReviewModel> topicReviews(@Field("token") String token,
                                              @Field("id") Integer id,
                                              @Field("page") Integer page);

    @FormUrlEncoded
    @POST("topicReviewDetails")
    Observable<ReviewDetailsModel> topicReviewDetails(@Field("token") String token,
                                                      @Field("id") Integer id,
                                                      @Field("page") Integer page);

    @FormUrlEncoded
    @POST("topicReviewDel")
    Observable<HttpModel> topicReviewDel(@Field("token") String token,
                                         @Field("id") Integer id);

    /**
     * This sends a top-level review; topicReviewReplySend below adds replyId to the same
     * topicReviewSend body.
     */
    @FormUrlEncoded
    @POST("topicReviewSend")
    Observable<ReviewSendModel> topicReviewSend(@Field("token") String token,
                                                @Field("id") Integer id,
                                                @Field("content") String content);

    /**
     * With replyId null, this sends the same body as topicReviewSend.
     */
    @FormUrlEncoded
    @POST("topicReviewSend")
    Observable<ReviewSendModel> topicReviewReplySend(@Field("token") String token,
                                                     @Field("id") Integer id,
                                                     @Field("content") String content,
                                                     @Field("replyId") Integer replyId);

    /**
     * The tag argument is posted under the field name categorieId, and this overload sends no tag
     * field.
     */
    @FormUrlEncoded
    @POST("topicSend")
    Observable<TopicSendModel> topicSend(@Field("token") String token,
                                         @Field("localId") String localId,
                                         @Field("categorieId") String tag,
                                         @Field("title") String title,
                                         @Field("content") String content);

    /**
     * This overload sends categorieId and tag as separate fields. Java tells it apart from the one
     * above by count: six String parameters against five.
     */
    @FormUrlEncoded
    @POST("topicSend")
    Observable<TopicSendModel> topicSend(@Field("token") String token,
                                         @Field("localId") String localId,
                                         @Field("categorieId") String categorieId,
                                         @Field("tag") String tag,
                                         @Field("title") String title,
                                         @Field("content") String content);

    /**
     * Editing reuses the topicSend path with an id field and no categorieId or tag. id is boxed,
     * so null drops it.
     */
    @FormUrlEncoded
    @POST("topicSend")
    Observable<TopicSendModel> topicEdit(@Field("token") String token,
                                         @Field("id") Integer id,
                                         @Field("localId") String localId,
                                         @Field("title") String title,
                                         @Field("content") String content);

    /**
     * new is a primitive int and is always sent; requestId is dropped when null.
     */
    @FormUrlEncoded
    @POST("playLogs")
    Observable<PlayLogsListModel> playLogs(@Field("token") String token,
                                           @Field("new") int bool,
                                           @Field("requestId") String requestId);

    /**
     * Unlike the setPlayLogs backed by setUserInfo, this one posts to the setPlayLogs path with
     * productId and a gameOver int that is always present.
     */
    @FormUrlEncoded
    @POST("setPlayLogs")
    Observable<PlayLogsModel> setPlayLogs(@Field("token") String token,
                                          @Field("productId") String productId,
                                          @Field("gameOver") int bool);

    /**
     * The int parameters new, filterOnlyThisProduct and filterModeSpeed are always sent, so
     * filterModeSpeed=0 appears even when that filter is not wanted. Each null String filter is
     * left out. Field names, including filterModeNmae, are sent exactly as written.
     */
    @FormUrlEncoded
    @POST("playModeList")
    Observable<PlayModeListModel> playModeList(@Field("token") String token,
                                               @Field("type") String type,
                                               @Field("new") int bool,
                                               @Field("requestId") String requestId,
                                               @Field("sortModeTime") String sortModeTime,
                                               @Field("sortPlayCount") String sortPlayCount,
                                               @Field("filterOnlyThisProduct") int filterOnlyThisProduct,
                                               @Field("filterModeNmae") String filterModeNmae,
                                               @Field("filterModeTime") String filterModeTime,
                                               @Field("filterModeSpeed") int filterModeSpeed,
                                               @Field("filterModePlayCount") String filterModePlayCount,
                                               @Field("filterPublishDate") String filterPublishDate);

    /**
     * userId and code are Strings, so either one may be null to leave it out.
     */
    @FormUrlEncoded
    @POST("playModeList")
    Observable<PlayModeListModel> playModeList(@Field("token") String token,
                                               @Field("type") String type,
                                               @Field("userId") String userId,
                                               @Field("code") String code,
                                               @Field("new") int bool,
                                               @Field("requestId") String requestId);

    /**
     * This is the previous request without userId; Java tells the two apart by parameter count.
     */
    @FormUrlEncoded
    @POST("playModeList")
    Observable<PlayModeListModel> playModeList(@Field("token") String token,
                                               @Field("type") String type,
                                               @Field("code") String code,
                                               @Field("new") int bool,
                                               @Field("requestId") String requestId);
    /**
     * This adds code to the filtered listing above. Several adjacent parameters share a type, so
     * swapping two of them still compiles and silently sends values under the wrong field names.
     */
    @FormUrlEncoded
    @POST("playModeList")
    Observable<PlayModeListModel> playModeList(@Field("token") String token,
                                               @Field("type") String type,
                                               @Field("code") String code,
                                               @Field("new") int bool,
                                               @Field("requestId") String requestId,
                                               @Field("sortModeTime") String sortModeTime,
                                               @Field("sortPlayCount") String sortPlayCount,
                                               @Field("filterOnlyThisProduct") int filterOnlyThisProduct,
                                               @Field("filterModeNmae") String filterModeNmae,
                                               @Field("filterModeTime") String filterModeTime,
                                               @Field("filterModeSpeed") int filterModeSpeed,
                                               @Field("filterModePlayCount") String filterModePlayCount,
                                               @Field("filterPublishDate") String filterPublishDate);

    @FormUrlEncoded
    @POST("playModeBlock")
    Observable<ModeBlockModel> playModeBlock(@Field("token") String token,
                                             @Field("requestId") String requestId);

    /**
     * id is a primitive int and is always sent; action is posted as given.
     */
    @FormUrlEncoded
    @POST("playModeAction")
    Observable<PlayModeActionModel> playModeAction(@Field("token") String token,
                                                   @Field("id") int id,
                                                   @Field("action") String action);

    /**
     * Passing null for name reproduces the three-argument request.
     */
    @FormUrlEncoded
    @POST("playModeAction")
    Observable<PlayModeActionModel> playModeAction(@Field("token") String token,
                                                   @Field("id") int id,
                                                   @Field("action") String action,
                                                   @Field("name") String name);

    /**
     * id is a String here, unlike the int id of playModeAction, so a null id omits the field.
     */
    @FormUrlEncoded
    @POST("playModeSave")
    Observable<PlayModeCreateModel> playModeSave(@Field("token") String token,
                                                 @Field("id") String id,
                                                 @Field("name") String name,
                                                 @Field("code") String code,
                                                 @Field("modeData") String modeData);

    /**
     * This adds setting between code and modeData. All five trailing parameters are Strings, so
     * argument order alone decides which value goes under setting and which under modeData.
     */
    @FormUrlEncoded
    @POST("playModeSave")
    Observable<PlayModeCreateModel> playModeSave(@Field("token") String token,
                                                 @Field("id") String id,
                                                 @Field("name") String name,
                                                 @Field("code") String code,
                                                 @Field("setting") String setting,
                                                 @Field("modeData") String modeData);


    /**
     * The action=set query sits in the path string, so it travels in the URL while id, second,
     * color and content go in the body. second is a double written via its string form, so 12.5
     * goes out as "12.5" and 3 as "3.0".
     */
    @FormUrlEncoded
    @POST("playModeBarrage?action=set")
    Observable<BarrageModel> setPlayModeBarrage(@Field("token") String token,
                                                @Field("id") int id,
                                                @Field("second") double second,
                                                @Field("color") String color,
                                                @Field("content") String content);

    /**
     * This uses the same path with action=get in the query; only token and id are posted.
     */
    @FormUrlEncoded
    @POST("playModeBarrage?action=get")
    Observable<BarrageModel> getPlayModeBarrage(@Field("token") String token,
                                                @Field("id") int id);

    /**
     * 投诉原因
     */
    @FormUrlEncoded
    @POST("complaintReasons")
    Observable<ComplaintReasonsModel> complaintReasons(@Field("token") String token);

    /**
     * 举报
     */
    @FormUrlEncoded
    @POST("complaint")
    Observable<HttpModel> complaint(@Field("token") String token,
                                    @Field("id") Integer id,
                                    @Field("type") String type,
                                    @Field("reason") String reason,
                                    @Field("content") String content);

    /**
     * 扫码登录
     */
    @FormUrlEncoded
    @POST
    Observable<HttpModel> qrcodeLogin(@Url String url,
                                      @Field("token") String token);


    /**
     * This uses the same id and action field pair as topicAction, against the review-like
     * endpoint; id is boxed and drops out when null.
     */
    @FormUrlEncoded
    @POST("topicReviewLike")
    Observable<ReviewLikeModel> topicReviewLike(@Field("token") String token,
                                                @Field("id") Integer id,
                                                @Field("action") String action);

    @FormUrlEncoded
    @POST("topicReviewLikeUser")
    Observable<LikeUserModel> topicReviewLikeUser(@Field("token") String token,
                                                  @Field("id") Integer id,
                                                  @Field("page") Integer page);


    /**
     * key is posted as given. page is boxed, so a null page sends only token and key.
     */
    @FormUrlEncoded
    @POST("userSearch")
    Observable<UserSearchModel> userSearch(@Field("token") String token,
                                           @Field("key") String key,
                                           @Field("page") Integer page);

}
