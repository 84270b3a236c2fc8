/*
 * Shows an HTML snippet in a modal dialog: the markup is rendered in a transparent WebView inside
 * a FrameLayout, with the given title and a single dismiss button.
 */
package com.elranix.ssp.ui.lock.ui

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.elranix.ssp.R
import com.elranix.ssp_library.model.ui.UiPopupData

class UiPopup {
    companion object {
        fun show(context: Context, data: UiPopupData) {
            val margin = 50
            val marginBot = 20
            // Margins are raw pixel values, 50 on the top and sides and 20 below, so the content
            // is inset from the dialog edges.
            val params = FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.topMargin = margin
            params.bottomMargin = marginBot
            params.leftMargin = margin
            params.rightMargin = margin

            val webView = WebView(context)
            // With a null base URL, relative links in the markup have no base to resolve against.
            webView.loadDataWithBaseURL(null, data.html, "text/html", "utf-8", null)
            webView.setBackgroundColor(Color.TRANSPARENT)
            webView.layoutParams = params

            val layout = FrameLayout(context)
            layout.addView(webView)

            val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
            builder.setView(layout)
            builder.setTitle(data.title)

            val alert = builder.create()

            // The button is added to the created dialog before show, and its listener only closes
            // the dialog.
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, "dismiss") { dialog, _ ->
                dialog.dismiss()
            }

            alert.show()
        }
    }
}
