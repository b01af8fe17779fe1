/*
 * Builds the filter list and settings for an Android Bluetooth LE scan. The filter matches one
 * service UUID exactly, and the settings ask for low latency and aggressive matching, with every
 * advertisement reported. Each builder method rebuilds its fields on every call.
 */
package com.melnotra.melnotra_zh.bluetooth;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

public class BleScanFilter {
  private ScanFilter.Builder scanFilterBuilder;
  private ScanSettings.Builder scanSettingBuilder;
  private List<ScanFilter> scanFilterList;

  private List<ScanFilter> buildScanFilters() {
    // A fresh list on each call keeps repeated calls from piling up duplicate filters.
    scanFilterList = new ArrayList<>();
    scanFilterBuilder = new ScanFilter.Builder();
    // An all-ones mask makes every bit of the UUID count, so only an exact service UUID passes.
    String bandDeviceMask = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
    ParcelUuid serviceUuidMask = ParcelUuid.fromString(bandDeviceMask);
    // Service UUID written in Bluetooth base-UUID form.
    String bandDeviceUuid = "0000ffe5-0000-1000-8000-00805f9b34fb";
    ParcelUuid serviceUuid = ParcelUuid.fromString(bandDeviceUuid);
    scanFilterBuilder.setServiceUuid(serviceUuid, serviceUuidMask);

    //Add Filter:
    scanFilterList.add(scanFilterBuilder.build());
    return scanFilterList;
  }

  private ScanSettings buildScanSettings() {
    scanSettingBuilder = new ScanSettings.Builder();
    scanSettingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
    scanSettingBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
    // Reports every matching advertisement, not only the first sighting or a loss.
    scanSettingBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
    return scanSettingBuilder.build();
  }
}
