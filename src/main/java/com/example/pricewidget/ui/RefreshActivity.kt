package com.example.pricewidget.ui

import android.app.Activity
import android.os.Bundle
import com.example.pricewidget.update.WidgetUpdateCoordinator

/** Started by the widget's refresh button: asks for a fetch at once and shows no screen. */
class RefreshActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WidgetUpdateCoordinator.requestImmediatePriceRefresh(this)
        finish()
    }
}
