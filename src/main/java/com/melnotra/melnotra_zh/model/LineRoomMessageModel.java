package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.model.socket.PlayLineSocketModel;

/**
 * 语音 socket（AudioSocketManager）的房间消息，与 SocketManager 的 PlayLineSocketModel 相同
 */
public class LineRoomMessageModel extends PlayLineSocketModel {
}
