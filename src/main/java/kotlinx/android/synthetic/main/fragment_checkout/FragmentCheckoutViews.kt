// The views of R.layout.fragment_checkout, as the removed Kotlin Android Extensions plugin gave them.
package kotlinx.android.synthetic.main.fragment_checkout

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.alvonor.alvonor.R

/**
 * Looked up on each read through the Activity's findViewById, so these views must be in the
 * Activity's hierarchy. The !! throws NullPointerException if they are not.
 */
val Activity.imagelogintoolbar_id: ImageView get() = findViewById<ImageView>(R.id.imagelogintoolbar_id)!!
val Activity.textmonth: TextView get() = findViewById<TextView>(R.id.textmonth)!!
val Activity.textruppe: TextView get() = findViewById<TextView>(R.id.textruppe)!!
val Activity.textruppe2: TextView get() = findViewById<TextView>(R.id.textruppe2)!!
val Activity.total_price: TextView get() = findViewById<TextView>(R.id.total_price)!!
val Activity.textpromo: TextView get() = findViewById<TextView>(R.id.textpromo)!!
/**
 * These share names with the activity_payment properties; which version a call reaches depends on
 * the import.
 */
val Activity.editpromocode: EditText get() = findViewById<EditText>(R.id.editpromocode)!!
val Activity.applybutton: Button get() = findViewById<Button>(R.id.applybutton)!!
val Activity.buttonpayment: Button get() = findViewById<Button>(R.id.buttonpayment)!!
