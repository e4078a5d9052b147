// Stand-in for OtpView's completion callback (com.mukesh.OnOtpCompletionListener): called with the code once
// every box of the OtpView is filled.
package com.mukesh

fun interface OnOtpCompletionListener {
    fun onOtpCompleted(otp: String)
}
