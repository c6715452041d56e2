// Stand-in for Play Billing's ProxyBillingActivityV2, the activity that shows the external-offer dialog
// and hands the outcome to the billing client's result receiver. It launches nothing and grants nothing.
package com.android.billingclient.api

import android.app.Activity
import android.os.ResultReceiver

class ProxyBillingActivityV2 : Activity() {
    @JvmField
    var resultReceiver: ResultReceiver? = null
}
