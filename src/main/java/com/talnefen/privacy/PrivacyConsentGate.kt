/*
 * Gates app startup on recorded consent to a versioned privacy policy. isAccepted compares the
 * version kept in private shared preferences with the current constant. show replaces the
 * activity's content with a scrollable explanation and buttons that open bundled HTML documents in
 * dialogs, save consent, or finish the activity. onAccepted runs only after the version has been
 * written synchronously, so a later isAccepted call returns true.
 */
package com.talnefen.privacy

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object PrivacyConsentGate {
    private const val POLICY_VERSION = "2026-11-12"
    private const val PREFERENCES = "privacy_consent"

    /**
     * Returns false when nothing is stored or when the stored version differs from POLICY_VERSION,
     * so changing that constant asks every user to consent again.
     */
    @JvmStatic
    fun isAccepted(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString("accepted_version", null) == POLICY_VERSION

    /**
     * Builds views and calls setContentView, so it must run on the main thread; whatever the
     * activity showed before is replaced.
     */
    fun show(activity: Activity, onAccepted: () -> Unit) {
        val density = activity.resources.displayMetrics.density
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(density, 24), dp(density, 32), dp(density, 24), dp(density, 32))
            setBackgroundColor(Color.rgb(250, 247, 242))
        }
        root.addView(text(activity, density, "欢迎使用通明堂", 24f))
        root.addView(
            text(
                activity,
                density,
                "请先阅读隐私政策和用户协议。您同意后，我们才会启动应用及相关 SDK。传感器用于横竖屏适配，网络状态和 IP 地址用于连接判断；相关信息的用途、范围及第三方 SDK 详见隐私政策。",
                16f
            )
        )
        root.addView(
            Button(activity).apply {
                text = "查看隐私政策"
                setOnClickListener { showDocument(activity, "隐私政策", "privacy-policy.html") }
            }
        )
        root.addView(
            Button(activity).apply {
                text = "查看用户协议"
                setOnClickListener { showDocument(activity, "用户协议", "user-agreement.html") }
            }
        )
        root.addView(
            Button(activity).apply {
                text = "同意并继续"
                setOnClickListener {
                    // commit writes synchronously and reports success, which lets the callback
                    // wait for a saved result instead of firing before the write lands.
                    if (activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                            .edit()
                            .putString("accepted_version", POLICY_VERSION)
                            .commit()
                    ) {
                        // Disabling the button stops a second tap from invoking onAccepted again.
                        isEnabled = false
                        Log.i("PrivacyGate", "explicit consent saved")
                        onAccepted()
                    } else {
                        AlertDialog.Builder(activity)
                            .setMessage("无法保存您的选择，请重试。")
                            .setPositiveButton("知道了", null)
                            .show()
                    }
                }
            }
        )
        root.addView(
            Button(activity).apply {
                text = "不同意并退出"
                // Declining stores nothing, so isAccepted keeps returning false.
                setOnClickListener { activity.finish() }
            }
        )
        activity.setContentView(ScrollView(activity).apply { addView(root) })
    }

    private fun text(activity: Activity, density: Float, value: String, size: Float) =
        TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(Color.rgb(40, 40, 40))
            setPadding(0, dp(density, 12), 0, dp(density, 12))
        }

    @Suppress("DEPRECATION")
    private fun showDocument(activity: Activity, title: String, asset: String) {
        val html = activity.assets.open(asset).bufferedReader().use { it.readText() }
        // substringAfter falls back to the whole text when there is no opening body tag, and
        // substringBeforeLast returns its input unchanged when the closing tag is absent.
        val body = html.substringAfter("<body>", html).substringBeforeLast("</body>")
        val view = TextView(activity).apply {
            text = Html.fromHtml(body)
            textSize = 16f
            setPadding(32, 24, 32, 24)
            // LinkMovementMethod makes links in the rendered HTML clickable.
            movementMethod = LinkMovementMethod.getInstance()
        }
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(ScrollView(activity).apply { addView(view) })
            .setPositiveButton("返回", null)
            .show()
    }

    /**
     * Converts dp to pixels, truncating toward zero; for example, 24 at density 2.75 gives 66.
     */
    private fun dp(density: Float, value: Int) = (value * density).toInt()
}
