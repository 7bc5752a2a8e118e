/*
 * A screen holding nothing but a centered message, built in code without a layout; it offers no
 * button or way forward.
 */
package com.lorvolia.base.ui.activities

import android.os.Bundle
import android.view.Gravity
import com.lorvolia.base.R
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.ui.CustomTextView

/**
 * Shown instead of the app while the service is under maintenance.
 */
class MaintenanceActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(CustomTextView(this).apply {
            gravity = Gravity.CENTER
            // The padding is in pixels, not dp, so it looks smaller on denser screens.
            setPadding(48, 48, 48, 48)
            setText(R.string.lbl_under_maintenance)
        })
    }
}
