/*
 * Declares a response type that adds no members to HttpModel, giving topic sending its own class.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

public class TopicSendModel extends HttpModel {
}
