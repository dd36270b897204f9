package com.solletra.arabico;

import android.app.Activity;

/**
 * The purchase screen. There is no billing here: it grants nothing.
 */
public class PaymentPurchaseActivity extends Activity {
}
