package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

/**
 * requestToken / requestTokenRefresh 接口返回，现有代码只用到 success/errors
 */
public class TokenModel extends HttpModel {
}
