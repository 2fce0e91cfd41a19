/*
 * Turns a plain agreement sentence into clickable spans. setContent finds each phrase in the text,
 * colours it without an underline and routes its taps to EntConfig.navigator.
 */
package component

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.android.sdk.ent.EntConfig

/**
 * The agreement text: the user-agreement and privacy-policy phrases are coloured and open the
 * agreement navigator's pages.
 */
class DiscolorationTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    fun setContent(text: String, userAgreement: String, privacyPolicy: String, color: Int) {
        val spannable = SpannableString(text)
        // When the navigator is null, tapping the phrase does nothing.
        link(spannable, userAgreement, color) { EntConfig.navigator?.onUserAgreementClick() }
        link(spannable, privacyPolicy, color) { EntConfig.navigator?.onPrivacyPolicyClick() }
        setText(spannable)
        // The movement method is what lets a ClickableSpan receive taps. Without it, the phrases
        // would only be coloured.
        movementMethod = LinkMovementMethod.getInstance()
    }

    private fun link(spannable: SpannableString, phrase: String, color: Int, open: () -> Unit) {
        // Only the first occurrence is linked, and a phrase missing from the text stays plain.
        val start = spannable.indexOf(phrase)
        if (start < 0) return
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = open()

            override fun updateDrawState(ds: TextPaint) {
                // The given colour replaces the link colour, and the underline a ClickableSpan
                // draws by default is turned off.
                ds.color = color
                ds.isUnderlineText = false
            }
        }, start, start + phrase.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
