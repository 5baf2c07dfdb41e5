package com.bravavan.sweetpraise.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * 扫描条形码（zxing 的扫码页）
 */
public class ScanActivity extends CaptureActivity {
}
