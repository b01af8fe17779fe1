/*
 * Declares the client side of a token-based HTTP API as a Retrofit service interface, which
 * Retrofit turns into a proxy at runtime. The API covers accounts, profiles, chat, topics and
 * their reviews, play modes, devices, firmware, file upload and OAuth tokens. Each call returns an
 * RxJava Observable that sends its request when subscribed and emits the response body converted
 * into the named model class. Most calls are GETs that pass the session token and arguments as
 * query parameters. Login, registration, password changes and the OAuth token exchange post form
 * fields, and uploads post multipart parts. Overloads share one endpoint and differ only in which
 * parameters they send.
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
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface MelnotraApi_GET {

    //登陆
    @FormUrlEncoded
    @POST("userLogin")
    Observable<LoginModel> login(@Field("userName") String userName,
                                 @Field("userPass") String userPass);

    //登陆
    @FormUrlEncoded
    @POST("userLogin")
    Observable<LoginModel> login(@Field("userName") String userName,
                                 @Field("userPass") String userPass,
                                 @Field("loginType") String loginType);

    //修改密码
    @FormUrlEncoded
    @POST("changePass")
    Observable<HttpModel> changePass(@Field("token") String token,
                                     @Field("oldPassword") String oldPassword,
                                     @Field("password") String password);

    //忘记密码
    @FormUrlEncoded
    @POST("forgotPass")
    Observable<LoginModel> forgotPass(@Field("phone") String phone,
                                      @Field("password") String password,
                                      @Field("code") Integer code);

    //变更手机
    @GET("changePhone")
    Observable<HttpModel> changePhone(@Query("token") String token,
                                      @Query("phone") String phone,
                                      @Query("code") String code);

    //第三方登陆
    @GET("userOauthLogin")
    Observable<LoginModel> userOauthLogin(@Query("source") String source,
                                          @Query("sourceToken") String sourceToken);

    //第三方登陆
    @GET("userOauthLogin")
    Observable<LoginModel> userOauthLogin(@Query("source") String source,
                                          @Query("sourceToken") String sourceToken,
                                          @Query("version") String version);


    //注册
    @FormUrlEncoded
    @POST("userRegister")
    Observable<LoginModel> register(@Field("phone") String phone,
                                    @Field("password") String password,
                                    @Field("code") Integer code);

    //动作记录
    @GET("playLogs")
    Observable<PlayLogsListModel> playLogs(@Query("token") String token,
                                           @Query("new") int isNew,
                                           @Query("requestId") String requestId);

    //添加黑名单
    @GET("setUserBlackList")
    Observable<BlockModel> setUserBlackList(@Query("token") String token,
                                            @Query("userId") Integer userId);

    //更改黑名单
    @GET("setUserBlackList")
    Observable<BlockModel> setUserBlackList(@Query("token") String token,
                                            @Query("userId") Integer userId,
                                            @Query("remove") int remove);

    //更改黑名单
    @GET("setUserBlackList")
    Observable<BlockModel> removeUserBlackList(@Query("token") String token,
                                               @Query("userId") Integer userId,
                                               @Query("remove") int remove);

    //更改黑名单
    @GET("setUserBlackList")
    Observable<BlockModel> removeUserBlackList(@Query("token") String token,
                                               @Query("userId") String userId,
                                               @Query("remove") int remove);

    //设置隐身
    @GET("setUserInfo")
    Observable<HttpModel> setStealth(@Query("token") String token,
                                     @Query("stealth") Integer stealth);

    //设置搭讪状态
    @GET("setUserInfo")
    Observable<HttpModel> setChatUpState(@Query("token") String token,
                                         @Query("chatUpState") Integer chatUpState);

    //设置动作记录开关
    @GET("setUserInfo")
    Observable<HttpModel> setPlayLogs(@Query("token") String token,
                                      @Query("playLogs") Integer playLogs);

    //提交动作记录
    @GET("setPlayLogs")
    Observable<PlayLogsModel> setPlayLogs(@Query("token") String token,
                                          @Query("productId") String productId,
                                          @Query("gameOver") int gameOver);

    //设置昵称
    @GET("setUserAlias")
    Observable<HttpModel> setUserAlias(@Query("token") String token,
                                       @Query("userId") Integer userId,
                                       @Query("userAlias") String userAlias);

    //设置个人资料
    @GET("setUserInfo")
    Observable<HttpModel> setUserInfo(@Query("token") String token,
                                      @Query("photos") String photos);

    //设置个人资料
    @GET("setUserInfo")
    Observable<HttpModel> setUserInfo(@Query("token") String token,
                                      @Query("name") String name,
                                      @Query("gender") Integer gender,
                                      @Query("birthday") String birthday,
                                      @Query("email") String email,
                                      @Query("headIcon") String headIcon);

    //设置个人资料
    @GET("setUserInfo")
    Observable<HttpModel> setUserInfo(@Query("token") String token,
                                      @Query("name") String name,
                                      @Query("countryId") Integer countryId,
                                      @Query("cityId") Integer cityId,
                                      @Query("birthday") String birthday,
                                      @Query("gender") Integer gender,
                                      @Query("interestedIn") Integer interestedIn,
                                      @Query("email") String email);


    //设置个人资料
    @GET("setUserInfo")
    Observable<HttpModel> setUserInfo(@Query("token") String token,
                                      @Query("name") String name,
                                      @Query("birthday") String birthday,
                                      @Query("gender") Integer gender,
                                      @Query("interestedIn") Integer interestedIn,
                                      @Query("email") String email);

    //设置个人资料
    @GET("setUserInfo")
    Observable<HttpModel> setUserInfo(@Query("token") String token,
                                      @QueryMap Map<String, Object> params);


    //设置BIO
    @GET("setUserInfo")
    Observable<HttpModel> setUserBIO(@Query("token") String token,
                                     @Query("bios") String bios);

    //设置头像
    @GET("setUserInfo")
    Observable<HttpModel> setUserHead(@Query("token") String token,
                                      @Query("headIcon") String headIcon);

    //设置会员的语音
    @GET("setUserInfo")
    Observable<HttpModel> setVoice(@Query("token") String token,
                                   @Query("voice") String voice,
                                   @Query("voiceLength") Integer voiceLength);

    //设置会员提醒
    @GET("setUserInfo")
    Observable<HttpModel> setRemind(@Query("token") String token,
                                    @Query("mutuallyRemind") Integer mutuallyRemind,
                                    @Query("focusRemind") Integer focusRemind,
                                    @Query("messageRemind") Integer messageRemind);

    //设置会员提醒
    @GET("setUserInfo")
    Observable<HttpModel> setRemind(@Query("token") String token,
                                    @Query("mutuallyRemind") Integer mutuallyRemind,
                                    @Query("focusRemind") Integer focusRemind,
                                    @Query("messageRemind") Integer messageRemind,
                                    @Query("productAds") Integer productAds);


    //设置个人资料
    @GET("setUserInfo")
    Observable<HttpModel> setViewSex(@Query("token") String token,
                                     @Query("viewSex") int viewSex);

    //设置用户语言
    @GET("setUserLang")
    Observable<HttpModel> setUserLang(@Query("token") String token,
                                      @Query("userLang") String userLang);

    //选择国家
    @GET("getCountry")
    Observable<CountryModel> getCountry();

    //下载文件
    @GET
    @Streaming
    Observable<ResponseBody> download(@Url String url);

    //获取个人信息
    @GET("getUserInfo")
    Observable<UserModel> getMyInfo(@Query("token") String token,
                                    @Query("androidToken") String androidToken,
                                    @Query("appVersion") String appVersion);

    //获取其他人用户信息
    @GET("getUserInfo")
    Observable<UserModel> getUserInfo(@Query("token") String token,
                                      @Query("userId") Integer userId);

    //应用更新
    @GET("checkUpdate")
    Observable<CheckUpdateModel> checkUpdate(@Query("token") String token,
                                             @Query("allLangs") String allLangs,
                                             @Query("dev") Integer dev);

    //应用更新
    @GET("checkUpdate")
    Observable<CheckUpdateModel> checkUpdate(@Query("token") String token,
                                             @Query("allLangs") String allLangs,
                                             @Query("dev") Integer dev,
                                             @Query("type") String type,
                                             @Query("version") String version);

    //应用更新
    @GET("checkUpdate")
    Observable<CheckUpdateModel> checkUpdate(@Query("token") String token,
                                             @Query("allLangs") String allLangs,
                                             @Query("dev") Integer dev,
                                             @Query("type") String type,
                                             @Query("version") String version,
                                             @Query("ads") String ads);

    //粉丝与关注
    @GET("getFansFocus")
    Observable<FansFocusModel> getFansFocus(@Query("token") String token,
                                            @Query("mode") String mode,
                                            @Query("page") Integer page);


    //关注
    @GET("follow")
    Observable<FollowModel> follow(@Query("token") String token,
                                   @Query("userId") Integer userId,
                                   @Query("follow") Integer follow);

    //互动
    @GET("msgInteractive")
    Observable<InteractiveModel> msgInteractive(@Query("token") String token,
                                                @Query("page") Integer page);

    //最新聊天
    @GET("messageNew")
    Observable<MessageModel> messageNew(@Query("token") String token,
                                        @Query("lastMsgId") Integer lastMsgId);

    //最新聊天 new V1
    @GET("messageNew_v1")
    Observable<MessageModel> messageNew_v1(@Query("token") String token,
                                           @Query("lastMsgId") Integer lastMsgId);

    //聊天
    @GET("msgSend")
    Observable<MsgSendModel> msgSend(@Query("token") String token,
                                     @Query("localId") String localId,
                                     @Query("userId") Integer userId,
                                     @Query("content") String content,
                                     @Query("voiceLength") Integer voiceLength,
                                     @Query("type") String type);

    //聊天
    @GET("msgSend")
    Observable<MsgSendModel> msgSend(@Query("token") String token,
                                     @Query("localId") String localId,
                                     @Query("userId") Integer userId,
                                     @Query("content") String content,
                                     @Query("voiceLength") Integer voiceLength,
                                     @Query("type") String type,
                                     @Query("firstChat") Integer firstChat);

    //黑名单列表
    @GET("getUserBlackList")
    Observable<BlackModel> getUserBlackList(@Query("token") String token,
                                            @Query("page") Integer page);


    //首次聊天
    @GET("msgFirstChat")
    Observable<ChatUpModel> msgFirstChat(@Query("token") String token,
                                         @Query("page") Integer page);

    //消息行为
    @GET("msgAction")
    Observable<HttpModel> msgAction(@Query("token") String token,
                                    @Query("msgId") int msgId,
                                    @Query("action") String action);

    //话题分类
    @GET("topicCategories")
    Observable<TopicCategoriesModel> topicCategories(@Query("token") String token);

    //话题列表
    @GET("topicList")
    Observable<TopicListModel> topicList(@Query("token") String token,
                                         @Query("key") String key,
                                         @Query("new") Integer IsNew,
                                         @Query("requestId") String requestId);

    //话题列表
    @GET("userTopic")
    Observable<TopicListModel> myTopic(@Query("token") String token,
                                       @Query("type") String type,
                                       @Query("page") Integer page);

    //个人话题列表
    @GET("userTopic")
    Observable<TopicListModel> userTopic(@Query("token") String token,
                                         @Query("userId") String userId,
                                         @Query("page") Integer page);


    //投诉原因列表
    @GET("complaintReasons")
    Observable<ComplaintReasonsModel> complaintReasons(@Query("token") String token);


    //投诉
    @GET("complaint")
    Observable<HttpModel> complaint(@Query("token") String token,
                                    @Query("id") Integer id,
                                    @Query("type") String type,
                                    @Query("reason") String reason,
                                    @Query("content") String content);


    //发送话题
    @GET("topicSend")
    Observable<TopicSendModel> topicSend(@Query("token") String token,
                                         @Query("localId") String localId,
                                         @Query("categorieId") String categorieId,
                                         @Query("title") String title,
                                         @Query("content") String content);

    //编辑话题
    @GET("topicSend")
    Observable<TopicSendModel> topicEdit(@Query("token") String token,
                                         @Query("id") Integer id,
                                         @Query("localId") String localId,
                                         @Query("title") String title,
                                         @Query("content") String content);

    //删除话题
    @GET("topicDel")
    Observable<HttpModel> topicDel(@Query("token") String token,
                                   @Query("id") Integer id);


    //话题
    @GET("topicDetails")
    Observable<TopicModel> topicDetails(@Query("token") String token,
                                        @Query("id") Integer id);

    //话题评论列表
    @GET("topicReviews")
    Observable<TopicReviewModel> topicReviews(@Query("token") String token,
                                              @Query("id") Integer id,
                                              @Query("page") Integer page);

    //发送话题评论
    @GET("topicReviewSend")
    Observable<ReviewSendModel> topicReviewSend(@Query("token") String token,
                                                @Query("id") Integer id,
                                                @Query("content") String content);

    //发送回复话题评论
    @GET("topicReviewSend")
    Observable<ReviewSendModel> topicReviewReplySend(@Query("token") String token,
                                                     @Query("id") Integer id,
                                                     @Query("content") String content,
                                                     @Query("replyId") Integer replyId);

    //删除话题评论
    @GET("topicReviewDel")
    Observable<HttpModel> topicReviewDel(@Query("token") String token,
                                         @Query("id") Integer id);

    //话题评论详情
    @GET("topicReviewDetails")
    Observable<ReviewDetailsModel> topicReviewDetails(@Query("token") String token,
                                                      @Query("id") Integer id,
                                                      @Query("page") Integer page);

    //话题评论点赞列表
    @GET("topicReviewLikeUser")
    Observable<LikeUserModel> topicReviewLikeUser(@Query("token") String token,
                                                  @Query("id") Integer id,
                                                  @Query("page") Integer page);

    //话题评论点赞
    @GET("topicReviewLike")
    Observable<ReviewLikeModel> topicReviewLike(@Query("token") String token,
                                                @Query("id") Integer id,
                                                @Query("action") String action);

    //话题行为
    @GET("topicAction")
    Observable<TopicActionModel> topicAction(@Query("token") String token,
                                             @Query("id") Integer id,
                                             @Query("action") String action);

    //用户搜索
    @GET("userSearch")
    Observable<UserSearchModel> userSearch(@Query("token") String token,
                                           @Query("key") String key,
                                           @Query("page") Integer page);

    //删除账号
    @GET("removeAccount")
    Observable<HttpModel> removeAccount(@Query("token") String token,
                                        @Query("code") String code);

    //错误提交
    @GET("submitError")
    Observable<HttpModel> submitError(@Query("token") String token,
                                      @Query("app") String app,
                                      @Query("appVersion") String appVersion,
                                      @Query("message") String message);


    //playModeList
    @GET("playModeList")
    Observable<PlayModeListModel> playModeList(@Query("token") String token,
                                               @Query("type") String type,
                                               @Query("new") int isNew,
                                               @Query("requestId") String requestId,
                                               @Query("sortModeTime") String sortModeTime,
                                               @Query("sortPlayCount") String sortPlayCount,
                                               @Query("filterOnlyThisProduct") int filterOnlyThisProduct,
                                               @Query("filterModeNmae") String filterModeNmae,
                                               @Query("filterModeTime") String filterModeTime,
                                               @Query("filterModeSpeed") int filterModeSpeed,
                                               @Query("filterModePlayCount") String filterModePlayCount,
                                               @Query("filterPublishDate") String filterPublishDate);


    //playModeList
    @GET("playModeList")
    Observable<PlayModeListModel> playModeList(@Query("token") String token,
                                               @Query("type") String type,
                                               @Query("code") String code,
                                               @Query("new") int isNew,
                                               @Query("requestId") String requestId);

    //playModeList
    @GET("playModeList")
    Observable<PlayModeListModel> playModeList(@Query("token") String token,
                                               @Query("type") String type,
                                               @Query("code") String code,
                                               @Query("new") int isNew,
                                               @Query("requestId") String requestId,
                                               @Query("sortModeTime") String sortModeTime,
                                               @Query("sortPlayCount") String sortPlayCount,
                                               @Query("filterOnlyThisProduct") int filterOnlyThisProduct,
                                               @Query("filterModeNmae") String filterModeNmae,
                                               @Query("filterModeTime") String filterModeTime,
                                               @Query("filterModeSpeed") int filterModeSpeed,
                                               @Query("filterModePlayCount") String filterModePlayCount,
                                               @Query("filterPublishDate") String filterPublishDate);

    //playModeList
    @GET("playModeList")
    Observable<PlayModeListModel> playModeList(@Query("token") String token,
                                               @Query("type") String type,
                                               @Query("userId") String userId,
                                               @Query("code") String code,
                                               @Query("new") int isNew,
                                               @Query("requestId") String requestId);

    //playModeBlock
    @GET("playModeBlock")
    Observable<ModeBlockModel> playModeBlock(@Query("token") String token,
                                             @Query("requestId") String requestId);

    //playModeSave
    @GET("playModeSave")
    Observable<PlayModeCreateModel> playModeSave(@Query("token") String token,
                                                 @Query("id") String id,
                                                 @Query("name") String name,
                                                 @Query("code") String code,
                                                 @Query("modeData") String modeData);


    //playModeSave
    @GET("playModeSave")
    Observable<PlayModeCreateModel> playModeSave(@Query("token") String token,
                                                 @Query("id") String id,
                                                 @Query("name") String name,
                                                 @Query("code") String code,
                                                 @Query("setting") String setting,
                                                 @Query("modeData") String modeData);


    //动作组操作
    @GET("playModeAction")
    Observable<PlayModeActionModel> playModeAction(@Query("token") String token,
                                                   @Query("id") int id,
                                                   @Query("action") String action);

    //对动作组进行操作，带名称
    @GET("playModeAction")
    Observable<PlayModeActionModel> playModeAction(@Query("token") String token,
                                                   @Query("id") int id,
                                                   @Query("action") String action,
                                                   @Query("name") String name);


    //获取播放模式的弹幕
    @GET("playModeBarrage?action=get")
    Observable<BarrageModel> getPlayModeBarrage(@Query("token") String token,
                                                @Query("id") int id);


    //设置播放模式的弹幕
    @GET("playModeBarrage?action=set")
    Observable<BarrageModel> setPlayModeBarrage(@Query("token") String token,
                                                @Query("id") int id,
                                                @Query("second") double second,
                                                @Query("color") String color,
                                                @Query("content") String content);


    //扫码登陆
    @GET()
    Observable<HttpModel> qrcodeLogin(@Url String url,
                                      @Query("token") String token);

    //获取会员仓库Device列表
    @GET("getProducts")
    Observable<ProductsModel> getProducts(@Query("token") String token);


    //获取账户用户的固件信息
    @GET("firmwareVersion")
    Observable<FirmwareModel> firmwareVersion(@Query("token") String token,
                                              @Query("action") String action,
                                              @Query("productId") String productId);

    //获取账户绑定的 Device 信息
    @GET("getProduct")
    Observable<ProductModel> getProduct(@Query("token") String token,
                                        @Query("code") String code);


    //请求指定地址
    @GET()
    Observable<ResponseBody> resetServer(@Url String url);

    //获取OAuth令牌
    @FormUrlEncoded
    @POST("oauth2/v4/token")
    Observable<TokenModel> requestToken(@Field("client_id") String clientId,
                                        @Field("client_secret") String clientSecret,
                                        @Field("code") String code,
                                        @Field("redirect_uri") String redirectUri,
                                        @Field("grant_type") String grantType);

    //刷新OAuth令牌
    @FormUrlEncoded
    @POST("oauth2/v4/token")
    Observable<TokenModel> requestTokenRefresh(@Field("refresh_token") String refreshToken,
                                               @Field("client_id") String clientId,
                                               @Field("client_secret") String clientSecret,
                                               @Field("grant_type") String grantType);

    //上传文件
    @Multipart
    @POST("uploadFile")
    Observable<UploadModel> uploadFile(@Query("token") String token,
                                       @Query("action") String action,
                                       @Query("fileType") String fileType,
                                       @Query("requestId") String requestId,
                                       @PartMap Map<String, RequestBody> params);

    //上传文件
    @Multipart
    @POST("uploadFile")
    Observable<UploadModel> uploadFile(@PartMap Map<String, RequestBody> params);
}
