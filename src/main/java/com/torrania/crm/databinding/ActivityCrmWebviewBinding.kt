package com.torrania.crm.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.LinearLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.torrania.crm.R

/** View binding for layout/activity_crm_webview (written by hand: no Gradle here). */
class ActivityCrmWebviewBinding private constructor(
    val root: LinearLayout,
    val toolbar: MaterialToolbar,
    val progress: LinearProgressIndicator,
    val webView: WebView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityCrmWebviewBinding {
            val root = inflater.inflate(R.layout.activity_crm_webview, null, false) as LinearLayout
            return ActivityCrmWebviewBinding(
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.progress),
                root.findViewById(R.id.webView)
            )
        }
    }
}
