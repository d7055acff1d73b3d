/*
 * Shows a plan's title and price from the launching intent, lets the user apply a promo code, and
 * then takes payment through Razorpay Checkout. Tapping the payment button first asks the server
 * for an order and opens Checkout with the currency and amount it returns; the order request uses
 * the accepted coupon's ids if there is one, otherwise the plan id. Razorpay reports back through
 * onPaymentSuccess or onPaymentError. On success the activity stores a new end date and a pending
 * payment record, registers the subscription with the server, and opens MainActivity once that
 * call succeeds. The coupon and planId fields decide which endpoints are used at each step, and
 * progressDialog is shared by every network call.
 */
package com.alvonor.alvonor.activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.crashlytics.android.Crashlytics
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener
import com.alvonor.alvonor.R
import com.alvonor.alvonor.helpers.toReadableString
import com.alvonor.alvonor.models.UserPaymentModel
import com.alvonor.alvonor.models.api.ApiResponse
import com.alvonor.alvonor.models.api.User
import com.alvonor.alvonor.models.payment.Coupen
import com.alvonor.alvonor.models.payment.CouponDetails
import com.alvonor.alvonor.models.payment.OrderModel
import com.alvonor.alvonor.images.RetrofitClient
import com.alvonor.alvonor.payment.PaymentActivity
import com.alvonor.alvonor.utils.AppUtils
import com.alvonor.alvonor.utils.AccountPrefs
import com.alvonor.alvonor.utils.DialogHelper
import com.alvonor.alvonor.utils.PrefsUtils
import kotlinx.android.synthetic.main.fragment_checkout.*
import org.joda.time.DateTime
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import es.dmoral.toasty.Toasty
import timber.log.Timber

class CouponActivity : AppCompatActivity(), PaymentResultListener {

    /**
     * Loaded from AccountPrefs in onCreate and read by every request and by the Checkout prefill.
     */
    private lateinit var user: User
    /**
     * Only assigned after the session check passes, so hideProgressDialog tests isInitialized
     * before touching it.
     */
    private lateinit var progressDialog: Dialog
    private var couponDetails: CouponDetails? = null
    /**
     * Stays null until the server accepts a code; once set, the payment button and
     * onPaymentSuccess switch to the coupon endpoints.
     */
    private var coupon: Coupen? = null
    private var price: Int = 0
    private var title = ""
    /**
     * -1 is the default when the launching intent has no ID extra.
     */
    private var planId = -1
    /**
     * Sent to Checkout as the prefilled contact.
     */
    private var phoneNumber: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_checkout)

        user = AccountPrefs.getUser(this)

        // With no session the activity hands off to AppUtils.finishWithUnauthorized and returns
        // before any views or the dialog are set up.
        if (user.sessionId == null) {
            if (!isFinishing) {
                AppUtils.finishWithUnauthorized(this)
            }
            return
        }
        progressDialog = DialogHelper.createDialog(this)
        // Missing string extras become empty strings, and a missing Price becomes 0.
        phoneNumber = intent.getStringExtra("PhoneNumber") ?: ""
        title = intent.getStringExtra("Title") ?: ""

        price = intent.getIntExtra("Price", 0)
        planId = intent.getIntExtra("ID", -1)

        if (planId == -1) {
            Toasty.normal(this, "Something went wrong! please try again").show()
            finish()
        }

        textmonth.text = title
        // Both labels start at the full price; showCouponDetails overwrites them when a coupon is
        // accepted.
        textruppe.text = price.formatPrice()
        total_price.text = price.formatPrice()

        val editText: EditText = editpromocode
        val cancelDrawable = ContextCompat.getDrawable(this, R.drawable.ic_cancel_black_24dp)
        // setCompoundDrawables draws a drawable using its existing bounds, so without this call
        // the icon would have zero size.
        cancelDrawable?.setBounds(0, 0, cancelDrawable.intrinsicWidth, cancelDrawable.intrinsicHeight)
        editText.setCompoundDrawables(null, null, cancelDrawable, null)
        // Reads back the drawable in the end (right) slot, index 2 of the left, top, right, bottom
        // array.
        val clearDrawable = editText.compoundDrawables[endDrawableIndex]
        if (clearDrawable != null) {
            // The clear icon is shown only while the field has text
            val updateClearIcon: () -> Unit = {
                editText.setCompoundDrawables(null, null, if (editText.text.isNotEmpty()) clearDrawable else null, null)
            }
            // Runs once at start so an empty field begins without the icon.
            updateClearIcon.invoke()
            val onTextChanged: (String) -> Unit = {
                updateClearIcon.invoke()
            }
            editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    onTextChanged(s.toString())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            // The lambda ignores its argument and always acts on the captured editText.
            val clearText: (EditText) -> Unit = {
                editText.text.clear()
                editText.setCompoundDrawables(null, null, null, null)
                editText.requestFocus()
            }
            // A tap on the end drawable clears the field
            editText.setOnTouchListener { view, event ->
                if (view is EditText && event.x >= view.width - view.totalPaddingRight) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        clearText(editText)
                    }
                    true
                } else {
                    false
                }
            }
        }

        imagelogintoolbar_id.setOnClickListener {
            onBackPressed()
        }


        applybutton.setOnClickListener {
            // The trimmed text is used, so a code of only spaces counts as empty.
            val coupon = editpromocode.text?.toString()?.trim() ?: ""
            if (coupon.isEmpty()) {
                Toasty.normal(this, "Please insert correct coupon").show()
                return@setOnClickListener
            }
            coupon.applyCoupon(this)
        }
        // Lets Razorpay load its checkout ahead of time, before the user taps pay.
        Checkout.preload(applicationContext)

        buttonpayment.setOnClickListener {
            // An accepted coupon sends its own ids to the order endpoint; otherwise the plan id
            // from the intent is used.
            if (coupon != null) {
                createCouponOrder(user, coupon!!.coupon_id, coupon!!.coupon_premium_id)
            } else {
                createOrder(user, planId.toString())
            }
        }

        // Clears PaymentActivity's static selectedData and calls its resetProcessing each time
        // this screen is created.
        PaymentActivity.selectedData = null
        PaymentActivity.resetProcessing()

    }

    /**
     * The receiver string is the promo code sent to getCouponPrice together with the user, session
     * and plan. Only a body whose coupen_vaild equals "valid" is accepted. A successful response
     * with any other value, or with no body, shows "Coupon is not valid" inline. A non-2xx
     * response or a network failure shows a toast, and without connectivity no request is made.
     */
    private fun String.applyCoupon(context: CouponActivity) {
        if (AppUtils.isNetworkAvailable(context)) {
            progressDialog.show()
            RetrofitClient.getInstance()
                    .api
                    .getCouponPrice(user.id.toString(), user.sessionId, planId.toString(), this)
                    .enqueue(object : Callback<CouponDetails> {
                        override fun onFailure(call: Call<CouponDetails>, t: Throwable) {
                            hideProgressDialog()
                            Crashlytics.logException(t)
                            Toasty.normal(context, "Something went wrong").show()
                        }

                        override fun onResponse(call: Call<CouponDetails>, response: Response<CouponDetails>) {
                            hideProgressDialog()
                            if (response.isSuccessful) {
                                val body = response.body()
                                if (body != null && body.data.coupen_vaild == "valid") {
                                    couponDetails = body
                                    // Only the first entry of the coupen list is kept and used
                                    // later.
                                    coupon = body.data.coupen[0]
                                    showCouponDetails(body)
                                } else {
                                    textpromo.visibility = View.VISIBLE
                                    textpromo.text = "Coupon is not valid"
                                }
                            } else {
                                Toasty.normal(context, "Something went wrong").show()
                            }
                        }
                    })
        } else {
            Toasty.normal(context, "Internet is not available").show()
        }
    }

    /**
     * For example, premium_price 999, finnal_price 799 and coupen_price 200 show ₹999.00 as the
     * plan price, ₹799.00 as the total and -₹200.00 as the discount line.
     */
    private fun showCouponDetails(details: CouponDetails) {
        textruppe2.visibility = View.VISIBLE
        textpromo.visibility = View.VISIBLE

        val data = details.data
        textpromo.text = "Promo code applied - ${data.coupen[0].coupon_code}"
        textruppe.text = data.premium_price.formatPrice()
        total_price.text = data.finnal_price.formatPrice()
        textruppe2.text = "-₹${data.coupen_price}.00"
    }

    /**
     * Razorpay calls this after a completed payment, and the local state is updated before the
     * server is told.
     */
    override fun onPaymentSuccess(razorpayPaymentId: String?) {

        PrefsUtils.setPaymentEndDialog(this, false)
        PrefsUtils.setPaymentEndBeforeDialog(this, false)
        // Plan 1 adds one month, plan 2 one year and plan 3 six months from now; any other id
        // stores the current time.
        user.subscribeEndDate = (
                when (planId) {
                    1 -> DateTime.now().plusMonths(1)
                    2 -> DateTime.now().plusYears(1)
                    3 -> DateTime.now().plusMonths(6)
                    else -> DateTime.now()
                }
        ).toReadableString()
        AccountPrefs.saveUser(this, user)

        // An empty string is stored when there is no coupon or no payment id.
        val paymentModel = UserPaymentModel(
                user.id.toString(),
                user.sessionId,
                planId.toString(),
                coupon?.coupon_id?.toString() ?: "",
                razorpayPaymentId ?: "",
                "Razorpay"
        )
        PrefsUtils.savePaymentModel(this, paymentModel)
        // The saved-payment flag stays true until a server call below succeeds, and it also stays
        // true when the network is unavailable.
        PrefsUtils.setPaymentSave(this, true)

        val paymentId = razorpayPaymentId ?: ""
        // Without connectivity the subscription is stored only in preferences.
        if (AppUtils.isNetworkAvailable(applicationContext)) {
            if (coupon != null) {
                RetrofitClient.getInstance()
                        .api
                        .subscribeUserWithCoupon(
                                user.id.toString(), user.sessionId, planId.toString(), coupon!!.coupon_id.toString(),
                                paymentId, "Razorpay"
                        )
                        .enqueue(object : Callback<ApiResponse<User>> {
                            override fun onResponse(call: Call<ApiResponse<User>>, response: Response<ApiResponse<User>>) {
                                if (response.isSuccessful && response.body() != null) {
                                    val data = response.body()!!.data
                                    PrefsUtils.setPaymentSave(this@CouponActivity, false)
                                    AccountPrefs.saveUser(this@CouponActivity, data!!)
                                    // The coupon path starts MainActivity with NO_HISTORY and then
                                    // finishAffinity closes every activity in this task below it,
                                    // while the plain path only finishes this one.
                                    val intent = Intent(this@CouponActivity, MainActivity::class.java).apply {
                                        addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                        putExtra("Payment", true)
                                    }
                                    startActivity(intent)
                                    Checkout.clearUserData(this@CouponActivity)
                                    finishAffinity()
                                }
                            }

                            // Nothing happens on failure, so the payment record and its flag
                            // remain saved.
                            override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
                            }

                        })
            } else {
                RetrofitClient.getInstance()
                        .api
                        .subscribeUser(user.id.toString(), user.sessionId, planId.toString(), paymentId, "Razorpay")
                        .enqueue(object : Callback<ApiResponse<User>> {
                            override fun onResponse(call: Call<ApiResponse<User>>, response: Response<ApiResponse<User>>) {
                                if (response.isSuccessful && response.body() != null) {
                                    val data = response.body()!!.data
                                    PrefsUtils.setPaymentSave(this@CouponActivity, false)
                                    AccountPrefs.saveUser(this@CouponActivity, data!!)
                                    val intent = Intent(this@CouponActivity, MainActivity::class.java).apply {
                                        putExtra("Payment", true)
                                    }
                                    startActivity(intent)
                                    Checkout.clearUserData(this@CouponActivity)
                                    finish()
                                }
                            }

                            override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
                            }
                        })
            }
        }

        // The success toast appears at once and does not wait for either server call to finish.
        hideProgressDialog()
        Toasty.success(this, "Subscribed Successfully.").show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears Razorpay's stored user data whenever the activity is destroyed.
        Checkout.clearUserData(this)
    }

    override fun onPaymentError(errorCode: Int, description: String?) {
        hideProgressDialog()
        // The description may be null; the toast then shows a generic message, while
        // Crashlytics.log receives the raw value.
        description.run {
            Toasty.error(this@CouponActivity, this ?: "Something went wrong").show()
            Crashlytics.log(this)
        }
    }

    /**
     * Builds the Checkout options from the user's name and email, the plan title and the phone
     * number from the intent. The currency and amount are passed through exactly as the order
     * endpoint returned them. Any exception from building the JSON or opening Checkout is shown in
     * a toast and logged.
     */
    private fun openCheckout(
            context: Activity,
            currency: String, amount: Int) {
        val checkout = Checkout()
        checkout.setImage(R.mipmap.ic_ye_launcher)
        try {
            val options = JSONObject().apply {
                put("name", user.userName)
                put("description", title)
                put("currency", currency)
                put("amount", amount)
            }

            val prefill = JSONObject().apply {
                put("email", user.email)
                put("contact", phoneNumber)
            }
            options.put("prefill", prefill)
            checkout.open(context, options)
        } catch (ex: Exception) {
            Toasty.error(context, "Error in payment: ${ex.message}").show()
            Crashlytics.logException(ex)
        }
    }

    /**
     * couponPremiumId is sent in the plan position of createOrder along with couponId. A
     * non-success response or an empty body only hides the dialog, and Checkout does not open.
     */
    fun createCouponOrder(user: User, couponId: Int, couponPremiumId: Int) {
        if (AppUtils.isNetworkAvailable(this)) {
            progressDialog.show()
            RetrofitClient.getInstance()
                    .api
                    .createOrder(
                            user.id.toString(),
                            user.sessionId,
                            couponPremiumId.toString(),
                            couponId.toString()
                    )
                    .enqueue(object : Callback<OrderModel> {
                        override fun onFailure(call: Call<OrderModel>, t: Throwable) {
                            hideProgressDialog()
                            Crashlytics.logException(t)
                            Toasty.normal(this@CouponActivity, "Something went wrong").show()
                        }

                        override fun onResponse(
                                call: Call<OrderModel>, response: Response<OrderModel>
                        ) {
                            hideProgressDialog()
                            if (response.isSuccessful) {
                                response.body()?.let {
                                    val currency = it.currency
                                    val amount = it.amount
                                    openCheckout(this@CouponActivity, currency, amount)
                                }
                            }
                        }

                    })
        } else {
            // The message shown when there is no connectivity is the same generic text used for
            // request failures.
            Toasty.normal(this, "Something went wrong").show()
        }
    }

    /**
     * The planId parameter is the string form of the field and shadows it inside this method.
     */
    private fun createOrder(user: User, planId: String) {
        if (AppUtils.isNetworkAvailable(this)) {
            progressDialog.show()
            RetrofitClient.getInstance()
                    .api
                    .createOrderWithoutCoupon(
                            user.id.toString(),
                            user.sessionId,
                            planId
                    )
                    .enqueue(object : Callback<OrderModel> {
                        override fun onFailure(call: Call<OrderModel>, t: Throwable) {
                            hideProgressDialog()
                            Crashlytics.logException(t)
                            Timber.e(t)
                            Toasty.normal(this@CouponActivity, "Something went wrong").show()
                        }

                        override fun onResponse(
                                call: Call<OrderModel>, response: Response<OrderModel>
                        ) {
                            hideProgressDialog()
                            if (response.isSuccessful) {
                                response.body()?.let {
                                    val currency = it.currency
                                    val amount = it.amount
                                    openCheckout(this@CouponActivity, currency, amount)
                                }
                            } else {
                                // Only failed responses are logged here; the user sees no message
                                // in this case.
                                Timber.e(response.message())
                            }
                        }

                    })
        } else {
            Toasty.normal(this, "Internet is not avaiable").show()
        }
    }

    /**
     * isDestroyed is only available from API 17, so older devices check isFinishing instead.
     * Dismissing a dialog whose activity window is gone can throw, and callbacks can arrive after
     * the activity closes.
     */
    private fun hideProgressDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!isDestroyed && ::progressDialog.isInitialized) {
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
            }
        } else {
            if (!isFinishing && ::progressDialog.isInitialized) {
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
            }
        }
    }

    /**
     * Prefixes the rupee sign and appends .00, so 499 becomes ₹499.00.
     */
    private fun Int.formatPrice() = "\u20b9${this}.00"

    /**
     * Property initializers run when the object is constructed, so this is already 2 when onCreate
     * reads it.
     */
    private val endDrawableIndex = 2

}
