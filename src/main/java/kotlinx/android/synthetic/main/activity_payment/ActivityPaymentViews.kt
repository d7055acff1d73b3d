// The views of R.layout.activity_payment, as the removed Kotlin Android Extensions plugin gave them.
package kotlinx.android.synthetic.main.activity_payment

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.alvonor.alvonor.R

/**
 * Each property runs findViewById on every read, with no caching. The !! throws
 * NullPointerException when the Activity's current layout has no view with that id, so read these
 * only after setContentView.
 */
val Activity.root: ViewGroup get() = findViewById<ViewGroup>(R.id.root)!!
val Activity.progressBar2: ProgressBar get() = findViewById<ProgressBar>(R.id.progressBar2)!!
/**
 * Typed as a plain View, so only View methods are available without a cast.
 */
val Activity.checkout: View get() = findViewById<View>(R.id.checkout)!!
val Activity.imagelogintoolbar_id: ImageView get() = findViewById<ImageView>(R.id.imagelogintoolbar_id)!!
val Activity.textmonth: TextView get() = findViewById<TextView>(R.id.textmonth)!!
val Activity.textruppe: TextView get() = findViewById<TextView>(R.id.textruppe)!!
val Activity.textruppe2: TextView get() = findViewById<TextView>(R.id.textruppe2)!!
val Activity.total_price: TextView get() = findViewById<TextView>(R.id.total_price)!!
val Activity.textpromo: TextView get() = findViewById<TextView>(R.id.textpromo)!!
val Activity.change_plan: TextView get() = findViewById<TextView>(R.id.change_plan)!!
val Activity.editpromocode: EditText get() = findViewById<EditText>(R.id.editpromocode)!!
val Activity.applybutton: Button get() = findViewById<Button>(R.id.applybutton)!!
/**
 * Properties with the same names exist for fragment_checkout in another package; the import
 * decides which one a call uses.
 */
val Activity.buttonpayment: Button get() = findViewById<Button>(R.id.buttonpayment)!!
