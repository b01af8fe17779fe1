/*
 * Response of creating a play mode; it declares no fields beyond those of HttpModel.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

public class PlayModeCreateModel extends HttpModel {
}
