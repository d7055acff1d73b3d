/*
 * Joda-Time date helpers and small view helpers. describeDaysLeft counts whole calendar days from
 * today. toDateTime and toReadableString share one pattern, so a string in that pattern goes
 * through both and comes back the same. makeClearableEditText shows the field's right drawable
 * only while there is text, and a tap on it empties the field.
 */
package com.alvonor.alvonor.helpers

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import org.joda.time.DateTime

private const val RIGHT_DRAWABLE_INDEX = 2 // Compound drawable index for right side

fun describeDaysLeft(date: String): String {
    val formatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd")
    // parseDateTime throws if the string does not match yyyy-MM-dd.
    val dateTime = formatter.parseDateTime(date)
    val today = org.joda.time.DateTime.now().withTime(0, 0, 0, 0)
    // Both ends are set to midnight, so the current hour does not change the count.
    val target = dateTime.withTime(0, 0, 0, 0)

    // A target one day after today gives 1, so "1 day left"; a target of today or earlier gives 0
    // or less, so "Expired".
    val days: Int = org.joda.time.Days.daysBetween(today, target).days

    return if (days > 0) {
        "$days day${if (days == 1) "" else "s"} left"
    } else {
        "Expired"
    }
}

fun String.toDateTime(): DateTime {
    val pattern = "yyyy-MM-dd HH:mm:ss"
    val formatter = org.joda.time.format.DateTimeFormat.forPattern(pattern)
    return formatter.parseDateTime(this)
}

fun DateTime.toReadableString(): String {
    val pattern = "yyyy-MM-dd HH:mm:ss"
    val formatter = org.joda.time.format.DateTimeFormat.forPattern(pattern)
    return formatter.print(this)
}

fun View.makeGone() {
    this.visibility = View.GONE
}

fun View.makeVisible() {
    this.visibility = View.VISIBLE
}

// Extension function to make an EditText clearable with a cross icon
fun EditText.makeClearableEditText() {
    // Compound drawables: 0 = left, 1 = top, 2 = right, 3 = bottom
    val drawableRight = compoundDrawables[RIGHT_DRAWABLE_INDEX] ?: return

    // The lambda keeps the captured drawable, so the icon can return after a clear. Each call sets
    // the left, top and bottom drawables to null.
    val updateClearIcon = {
        setCompoundDrawables(
            null,
            null,
            if (text.isNotEmpty()) drawableRight else null,
            null
        )
    }

    // Show/hide the cross icon dynamically based on text
    updateClearIcon()
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            updateClearIcon()
        }
    })

    // Handle click on the clear icon
    setOnTouchListener { view, event ->
        if (view is EditText && event.x >= view.width - view.totalPaddingRight) {
            // Any touch inside the right padding, which includes the icon, is consumed for every
            // action. Only ACTION_UP clears the text.
            if (event.action == MotionEvent.ACTION_UP) {
                // Clearing also fires afterTextChanged, which hides the icon.
                text.clear()
                setCompoundDrawables(null, null, null, null)
                requestFocus()
            }
            true
        } else {
            // Touches elsewhere go on to the normal EditText handling.
            false
        }
    }
}
