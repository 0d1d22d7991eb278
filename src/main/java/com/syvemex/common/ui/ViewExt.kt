/*
 * Holds extension helpers for visibility, enablement and long toasts. Hidden views use GONE, so
 * they take no layout space, and setEnabledWithAlpha dims disabled views to 30% opacity.
 */
package com.syvemex.common.ui

import android.content.Context
import android.view.View
import android.widget.Toast

fun View.showView() {
    this.visibility = View.VISIBLE
}

fun View.hideView() {
    this.visibility = View.GONE
}

fun Context.showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

fun View.setViewVisible(visible: Boolean) {
    this.visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.setEnabledWithAlpha(enabled: Boolean) {
    this.alpha = if (enabled) 1.0f else 0.3f
    this.isEnabled = enabled
}

fun View.disableView() {
    this.isEnabled = false
}
