/*
 * Declares an empty public class with no fields or methods.
 */
package com.melnotra.melnotra_zh.bluetooth;

public class BleManager2 {
}
