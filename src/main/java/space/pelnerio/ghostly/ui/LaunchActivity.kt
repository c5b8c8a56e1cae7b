/*
 * Runs the entry screen where a user signs in or registers, switching one view tree between an
 * intro state and a form state. onCreate opens MessengerActivity at once when Auth.isAuthorized()
 * is true; otherwise it builds every view in code. The bottom buttons call hideElements to animate
 * into the form, and a back press calls showElements to return to the intro. These methods share
 * the flags isIntro, isAnimated and isRegisterAction: isAnimated blocks a second transition or
 * back press while one is running, and isRegisterAction decides whether the action button calls
 * sign-up or sign-in. An accelerometer listener shifts the logo only while the intro is showing.
 */
package space.pelnerio.ghostly.ui

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.LayoutTransition
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar

import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onFocusChange

import space.pelnerio.core.Authorization
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.managers.RecoveryManager
import space.pelnerio.ghostly.navigation.activities.MessengerActivity
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.BaseActivity
import space.pelnerio.ghostly.support.UiHandlers

class LaunchActivity : BaseActivity() {

  private lateinit var titleIntro: TextView
  private lateinit var loginButton: Button
  private lateinit var registrationButton: Button
  private lateinit var loginEditText: EditText
  private lateinit var titleAction: TextView
  private lateinit var logo: ImageView
  private lateinit var progressBar: ProgressBar
  private lateinit var circle: CircleBackgroundView
  private lateinit var bottomButtons: LinearLayout
  private lateinit var commonPassword: RelativeLayout
  lateinit var passwordEditText: EditText
  lateinit var passwordIcon: ImageView
  private lateinit var startDescription: LinearLayout
  private lateinit var actionButton: Button
  private lateinit var content: FrameLayout

  /**
   * Length in milliseconds of every view animation, background colour fade and layout transition
   * here, and of the delay before the keyboard opens. Changing it rescales all of them together,
   * and hideElements relies on that delay matching the colour fade.
   */
  internal var standardAnimationDuration = 200L


  /**
   * True while the intro buttons are showing. The sensor listener reads it to decide whether to
   * move the logo, and onBackPressed reads it to choose between leaving the screen and returning
   * to the intro.
   */
  private var isIntro = true
  /**
   * Set during a transition and while a sign-in or sign-up request is running. hideElements,
   * showElements and onBackPressed do nothing while it is true.
   */
  private var isAnimated = false
  /**
   * Written at the end of hideElements' colour fade and read by the action button's click handler
   * to choose Authorization.signUp or Authorization.signIn.
   */
  private var isRegisterAction = false
  /**
   * Stays null when the device has no accelerometer, so onResume and onPause then skip
   * registration.
   */
  private var sensorEventListener: SensorEventListener? = null

  /**
   * Called once at the end of onCreate, after logo has been assigned, because the listener writes
   * to it directly.
   */
  private fun bindAccelerometer() {
    val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    if (accelerometer != null) {
      sensorEventListener = object : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

        }

        override fun onSensorChanged(event: SensorEvent?) {
          // Only three-axis readings are used, and nothing moves once isIntro is false, so the
          // logo stays where hideElements recentred it.
          if (isIntro && event != null && event.values.size == 3) {
            // Each axis value is scaled by 4 into pixels, with X inverted. For example, a reading
            // of 2.5 on X and -1 on Y gives translationX -10 and translationY -4.
            val valueX = event.values[0] * -4
            val valueY = event.values[1] * 4

            logo.translationX = valueX
            logo.translationY = valueY

          }
        }

      }

      // FASTEST delivers readings as often as the sensor allows, so the logo follows tilting
      // without visible steps.
      sensorManager.registerListener(sensorEventListener, accelerometer,
          SensorManager.SENSOR_DELAY_FASTEST)
    }
  }

  override fun onResume() {
    super.onResume()
    // The listener set up by bindAccelerometer is registered again after each pause; on the first
    // resume it is already registered, and registering it twice has no effect.
    val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
    sensorEventListener?.let { sensorManager.registerListener(it,
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST) }
  }

  override fun onPause() {
    super.onPause()
    // Unregistering here stops sensor callbacks while the screen is not in the foreground;
    // onResume adds the listener back.
    sensorEventListener?.let { (getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(it) }
  }

  /**
   * From the form, back returns to the intro. On the intro it leaves the screen. While isAnimated
   * is set, the press is ignored entirely.
   */
  override fun onBackPressed() {
    if (!isIntro && !isAnimated) {
      showElements()
      return
    }
    if (!isAnimated) super.onBackPressed()
  }

  internal fun hideElements(isRegistration: Boolean = false) {
    // A tap that arrives during a running transition or request is dropped rather than queued.
    if (isAnimated) return

    isAnimated = true
    // Cleared before any animation starts so the sensor listener stops moving the logo, which the
    // next call then brings back to its centre.
    isIntro = false

    logo.animate()
        .translationX(0f)
        .translationY(0f)
        .setDuration(standardAnimationDuration)
        .start()

    // The intro title and both buttons rise 16dp while fading out over the same duration as the
    // background fade.
    titleIntro.animate()
        .translationY(dip(-16).toFloat())
        .alpha(0f)
        .setDuration(standardAnimationDuration)
        .start()
    loginButton.animate()
        .translationY(dip(-16).toFloat())
        .alpha(0f)
        .setDuration(standardAnimationDuration)
        .start()
    registrationButton.animate()
        .translationY(dip(-16).toFloat())
        .alpha(0f)
        .setDuration(standardAnimationDuration)
        .start()

    // Fades the root frame from white to #333333. Its end listener, not the view animators, drives
    // the rest of the switch to the form.
    val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(),
        Color.parseColor("#ffffff"),
        Color.parseColor("#333333"))
    colorAnimation.duration = standardAnimationDuration
    colorAnimation.addUpdateListener { _ ->
      content.backgroundColor = colorAnimation.animatedValue as Int
    }
    colorAnimation.addListener(object: Animator.AnimatorListener {
      override fun onAnimationRepeat(animation: Animator?) {

      }

      // Runs one duration after the start. It removes the intro views, sets up the form and starts
      // the form's entry animations.
      override fun onAnimationEnd(animation: Animator?) {
        titleIntro.alpha = 0f
        loginButton.alpha = 0f
        registrationButton.alpha = 0f
        titleIntro.visibility = View.GONE
        bottomButtons.visibility = View.GONE

        // Moves the description block from the centre to the top of the relative layout with 16dp
        // vertical margins. The change is animated by the block's LayoutTransition.
        val lp = RelativeLayout.LayoutParams(matchParent, wrapContent)
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        lp.verticalMargin = dip(16)
        startDescription.layoutParams = lp

        // The same form serves both flows; only the title, the button text and isRegisterAction
        // differ.
        if (isRegistration) {
          isRegisterAction = true
          titleAction.textResource = R.string.registration
          actionButton.textResource = R.string.sign_up
        } else {
          isRegisterAction = false
          titleAction.textResource = R.string.auth
          actionButton.textResource = R.string.sign_in
        }

        titleAction.visibility = View.VISIBLE
        loginEditText.visibility = View.VISIBLE
        commonPassword.visibility = View.VISIBLE
        actionButton.visibility = View.VISIBLE

        // Form views start either 16dp above (as first built) or 16dp below (as left by
        // showElements), and slide to their resting place as they fade in.
        titleAction.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(standardAnimationDuration)
            .start()

        loginEditText.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(standardAnimationDuration)
            .start()

        commonPassword.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(standardAnimationDuration)
            .start()

        actionButton.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(standardAnimationDuration)
            .start()

        // Waits one more duration so the entry fades finish before isAnimated is cleared and the
        // login field takes focus with the keyboard open. The whole switch takes about two
        // durations.
        Handler().postDelayed({
          isAnimated = false
          loginEditText.requestFocus()
          val inputMethodManager: InputMethodManager
                = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
          inputMethodManager.showSoftInput(loginEditText, 0)
        }, standardAnimationDuration)
      }

      override fun onAnimationCancel(animation: Animator?) {

      }

      override fun onAnimationStart(animation: Animator?) {

      }

    })
    colorAnimation.start()


  }

  private fun hideKeyboard() {
    UiHandlers.hideKeyboard(this)
  }

  /**
   * Reverses the loading look set up by the action button: the spinner fades out, then the logo
   * returns at full size and zero rotation.
   */
  private fun hideProgressBar() {
    progressBar.animate()
        .alpha(0f)
        .setDuration(standardAnimationDuration)
        .setListener(object: Animator.AnimatorListener {
          override fun onAnimationRepeat(animation: Animator?) {

          }

          // The spinner is set to GONE only after its fade ends, so it does not vanish abruptly.
          override fun onAnimationEnd(animation: Animator?) {
            progressBar.visibility = View.GONE
            logo.animate()
                .setDuration(standardAnimationDuration)
                .alpha(1f)
                .rotation(0f)
                .scaleX(1f)
                .scaleY(1f)
                .start()
          }

          override fun onAnimationCancel(animation: Animator?) {

          }

          override fun onAnimationStart(animation: Animator?) {

          }

        })
        .start()
  }

  /**
   * Mirror of hideElements. Form views sink 16dp and fade out while the background returns from
   * #333333 to white, then the intro views fade back in.
   */
  private fun showElements() {
    if (isAnimated) return

    isAnimated = true

    titleAction.animate()
        .translationY(dip(16).toFloat())
        .alpha(0f)
        .setDuration(standardAnimationDuration)
        .start()

    loginEditText.animate()
        .translationY(dip(16).toFloat())
        .alpha(0f)
        .setDuration(standardAnimationDuration)
        .start()

    commonPassword.animate()
        .translationY(dip(16).toFloat())
        .alpha(0f)
        .setDuration(standardAnimationDuration)
        .start()

    actionButton.animate()
        .translationY(dip(16).toFloat())
        .alpha(0f)
        .setDuration(standardAnimationDuration)
        .start()

    val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(),
        Color.parseColor("#333333"),
        Color.parseColor("#ffffff"))
    colorAnimation.duration = standardAnimationDuration
    colorAnimation.addUpdateListener { _ ->
      content.backgroundColor = colorAnimation.animatedValue as Int
    }
    colorAnimation.addListener(object: Animator.AnimatorListener {
      override fun onAnimationRepeat(animation: Animator?) {

      }

      override fun onAnimationEnd(animation: Animator?) {
        // The form views become GONE only after the fade, so their exit stays visible. Intro views
        // are made VISIBLE in the same step so the swap happens in one layout pass.
        titleAction.visibility = View.GONE
        loginEditText.visibility = View.GONE
        commonPassword.visibility = View.GONE
        actionButton.visibility = View.GONE

        val lp = RelativeLayout.LayoutParams(matchParent, wrapContent)
        // Returns the description block to the centre of the screen, undoing the top placement
        // from hideElements.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT)
        startDescription.layoutParams = lp

        // Both fields are cleared so a later visit to the form starts empty, whichever flow is
        // chosen.
        loginEditText.setText("")
        passwordEditText.setText("")

        bottomButtons.visibility = View.VISIBLE
        titleIntro.visibility = View.VISIBLE
        loginButton.visibility = View.VISIBLE
        registrationButton.visibility = View.VISIBLE

        titleIntro.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(standardAnimationDuration)
            .start()
        loginButton.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(standardAnimationDuration)
            .start()
        registrationButton.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(standardAnimationDuration)
            .start()

        // The flags are reset here, one duration after the start, while the intro fade-ins are
        // still running. A new tap can therefore begin hideElements before those fades finish.
        isAnimated = false
        isIntro = true

        hideKeyboard()
      }

      override fun onAnimationCancel(animation: Animator?) {

      }

      override fun onAnimationStart(animation: Animator?) {

      }

    })
    colorAnimation.start()

  }

  /**
   * When Auth.isAuthorized() is true, the activity opens MessengerActivity and finishes before any
   * view is built or any sensor is bound.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    if (Auth.isAuthorized()) {
      startActivity<MessengerActivity>()
      finish()
      return
    }

    // Two sans-serif faces: the regular one for the password field and the medium one for titles
    // and buttons.
    val regularFont = Typeface.create("sans-serif", Typeface.NORMAL)
    val boldFont = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    // Root frame, assigned to content at the end. It holds a scroll view filling the viewport,
    // containing a relative layout with the description block in the centre and the intro buttons
    // at the bottom.
    frameLayout {

      id = View.generateViewId()

      backgroundColor = Color.WHITE
      fitsSystemWindows = true

      scrollView {
        id = View.generateViewId()

        isFillViewport = true

        relativeLayout {

          id = View.generateViewId()

          clipChildren = false
          clipToPadding = false

          // Vertical column holding the logo box, the form title, both fields, the action button
          // and the intro title. Its LayoutTransition animates the children becoming visible and
          // the block's own repositioning.
          startDescription = linearLayout {

            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL

            clipChildren = false
            clipToPadding = false

            val transition = LayoutTransition()
            transition.setDuration(standardAnimationDuration)
            // Children set to GONE vanish at once, while appearing and layout changes still
            // animate over standardAnimationDuration.
            transition.disableTransitionType(LayoutTransition.DISAPPEARING)
            layoutTransition = transition

            relativeLayout {

              id = View.generateViewId()

              // Fills the 112dp box behind the logo and the progress bar.
              circle = ankoView({ CircleBackgroundView(it) }, theme = 0) {
                id = View.generateViewId()

              }.lparams(matchParent, matchParent)

              // 64dp white-tinted logo, centred in the 112dp box. It is the view moved by the
              // accelerometer and spun away by the action button.
              logo = imageView {

                imageResource = R.drawable.ic_ghost
                scaleType = ImageView.ScaleType.FIT_XY
                setColorFilter(ContextCompat.getColor(context, android.R.color.white), PorterDuff.Mode.SRC_IN)
                bringToFront()

              }.lparams(dip(64), dip(64)) { centerInParent() }

              // Hidden and fully transparent until a sign-in or sign-up request starts. It sits
              // centred over the logo's position.
              progressBar = progressBar() {

                id = View.generateViewId()

                alpha = 0f
                visibility = View.GONE
                bringToFront()

              }.lparams(wrapContent, wrapContent) { centerInParent() }

            }.lparams(dip(112), dip(112)) {
              gravity = Gravity.CENTER_HORIZONTAL
            }

            // Form views start GONE, transparent and 16dp above their place, which is the starting
            // state hideElements animates them from.
            titleAction = textView {

              id = View.generateViewId()

              visibility = View.GONE
              alpha = 0f
              translationY = dip(-16).toFloat()
              textAlignment = View.TEXT_ALIGNMENT_CENTER
              textSize = 20f
              typeface = boldFont
              textColor = Color.WHITE

              maxLines = 1

            }.lparams(matchParent, wrapContent)

            loginEditText = editText {

              id = View.generateViewId()

              visibility = View.GONE
              alpha = 0f
              translationY = dip(-16).toFloat()
              textColor = Color.WHITE
              textSize = 16f
              verticalPadding = dip(12)
              horizontalPadding = dip(22)
              backgroundResource = R.drawable.input_0_dark_gray
              hintResource = R.string.login
              hintTextColor = Color.parseColor("#A7A7A7")
              // NO_SUGGESTIONS keeps the keyboard from offering words for the login.
              inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

              maxLines = 1

              // Limits the login to 32 characters as it is typed.
              val filterArray = arrayOfNulls<InputFilter>(1)
              filterArray[0] = InputFilter.LengthFilter(32)

              filters = filterArray

            }.lparams(matchParent, wrapContent) {

              topMargin = dip(36)
              horizontalMargin = dip(35)
              gravity = Gravity.CENTER_HORIZONTAL

            }

            commonPassword = relativeLayout {

              id = View.generateViewId()

              visibility = View.GONE
              alpha = 0f
              translationY = dip(-16).toFloat()

              // Password field, capped at 64 characters, starting in the hidden-password
              // variation.
              passwordEditText = editText {

                id = View.generateViewId()

                textColor = Color.WHITE
                textSize = 16f
                verticalPadding = dip(12)
                horizontalPadding = dip(22)
                // Extra right padding keeps text from running under the 24dp visibility icon. The
                // icon overlaps the field's right edge, 22dp in, which matches the horizontal
                // padding.
                rightPadding = paddingRight + dip(24)
                backgroundResource = R.drawable.input_0_dark_gray
                hintResource = R.string.password
                hintTextColor = Color.parseColor("#A7A7A7")
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

                val passwordFilterArray = arrayOfNulls<InputFilter>(1)
                passwordFilterArray[0] = InputFilter.LengthFilter(64)

                filters = passwordFilterArray

                typeface = regularFont
                setTextIsSelectable(false)

                // The visibility icon is usable only while the field has focus. Losing focus
                // always puts the field back into hidden-password mode.
                onFocusChange { _, hasFocus ->
                  if (hasFocus) {
                    passwordIcon.imageResource = R.drawable.ic_visibility_black_24dp
                    passwordIcon.isEnabled = true
                    passwordIcon.animate()
                        .alpha(1f)
                        .setDuration(standardAnimationDuration)
                        .start()
                  } else {
                    passwordIcon.isEnabled = false
                    // Setting a password input type can change the typeface, so regularFont is
                    // applied again after each switch.
                    passwordEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    typeface = regularFont
                    passwordIcon.animate()
                        .alpha(0f)
                        .setDuration(standardAnimationDuration)
                        .start()
                  }
                }
              }.lparams(matchParent, wrapContent) {

              }

              // Starts transparent and disabled, so it cannot be tapped until the password field
              // gains focus.
              passwordIcon = imageView {

                imageResource = R.drawable.ic_visibility_black_24dp
                scaleType = ImageView.ScaleType.FIT_XY
                alpha = 0f
                isEnabled = false
                setColorFilter(Color.parseColor("#E5E5E5"), PorterDuff.Mode.SRC_IN)
                bringToFront()

                onClick {
                  // Kotlin's infix or binds tighter than ==, so this compares inputType with the
                  // combined hidden-password flags. Any other value, such as the visible variation
                  // set below, counts as shown.
                  if (passwordEditText.inputType == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                    passwordIcon.imageResource = R.drawable.ic_visibility_off_black_24dp
                    passwordEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_NORMAL or
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                  } else {
                    passwordIcon.imageResource = R.drawable.ic_visibility_black_24dp
                    passwordEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    passwordEditText.typeface = regularFont
                  }
                }

              }.lparams(dip(24), dip(24)) {

                rightMargin = dip(22)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.CENTER_VERTICAL)

              }

            }.lparams(matchParent, wrapContent) {

              topMargin = dip(8)
              bottomMargin = dip(12)
              horizontalMargin = dip(35)
              gravity = Gravity.CENTER_HORIZONTAL

            }

            // Form button, labelled sign-in or sign-up by hideElements. It validates the input and
            // then runs the chosen request.
            actionButton = button {

              id = View.generateViewId()

              visibility = View.GONE
              alpha = 0f
              translationY = dip(-16).toFloat()
              textAlignment = View.TEXT_ALIGNMENT_CENTER
              textColor = Color.BLACK
              verticalPadding = dip(12)
              horizontalPadding = dip(22)
              minHeight = 0
              minWidth = 0
              isAllCaps = false
              typeface = boldFont
              textSize = 16f

              // The check is strictly greater than LOLLIPOP, so on API 21 buttons keep the default
              // press elevation animation.
              if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                stateListAnimator = null
              }

              backgroundResource = R.drawable.button_0_white


              // Checks are made in order, each with its own snackbar: the raw login length must be
              // at least 5, then Auth.checkLogin must accept the trimmed lower-case login, then
              // the password must be at least 8 characters. For example, "Ghost" with a
              // 7-character password fails only the last check.
              setOnClickListener { view ->
                // LOGIN OR REGISTRATION
                when {
                  loginEditText.text.length >= 5 -> {
                    if (Auth.checkLogin(loginEditText.text.toString().trim().toLowerCase())) {
                      if (passwordEditText.text.length < 8) {
                        Snackbar.make(content, R.string.password_rule_1, Snackbar.LENGTH_SHORT).show()
                      } else {
                        // Disabling and dimming the button, together with setting isAnimated,
                        // stops repeat submits and back presses until the callback runs.
                        actionButton.isEnabled = false
                        actionButton.animate().alpha(0.8f).start()
                        isAnimated = true

                        // START ANIMATION
                        logo.animate()
                            .setDuration(standardAnimationDuration)
                            .alpha(0f)
                            .rotation(360f)
                            .scaleX(0f)
                            .scaleY(0f)
                            .start()

                        progressBar.visibility = View.VISIBLE
                        // A ViewPropertyAnimator keeps its listener between animations. Clearing
                        // it here stops hideProgressBar's earlier end listener from hiding the
                        // spinner again as soon as this fade-in ends.
                        progressBar.animate()
                            .alpha(1f)
                            .setDuration(standardAnimationDuration)
                            .setListener(null)
                            .start()

                        // Login is sent trimmed and lower-cased in both flows; the password is
                        // sent exactly as typed.
                        if (isRegisterAction) {
                          // REGISTRATION
                          Authorization.signUp(loginEditText.text.toString().toLowerCase().trim(),
                              passwordEditText.text.toString()) { success, error ->
                            hideProgressBar()
                            actionButton.isEnabled = true
                            isAnimated = false
                            // A success value of true opens the messenger. A null success shows
                            // error_pick. login_taken appears only when success is false and error
                            // is exactly false.
                            if (success != null && (success || error != false)) {
                              if (success == true) {
                                startActivity<MessengerActivity>()
                                finish()
                              }
                            } else if (success == null) {
                              Snackbar.make(content, R.string.error_pick, Snackbar.LENGTH_SHORT).show()
                            } else {
                              Snackbar.make(content, R.string.login_taken, Snackbar.LENGTH_SHORT).show()
                            }

                          }
                        } else {
                          // AUTHORIZATION
                          Authorization.signIn(loginEditText.text.toString().toLowerCase().trim(),
                              passwordEditText.text.toString()) { signedIn ->
                            if (signedIn == null || !signedIn) {
                              // On a null or false result the loading state is undone: null shows
                              // error_pick and false shows auth_error.
                              hideProgressBar()
                              actionButton.isEnabled = true
                              isAnimated = false
                              if (signedIn == null) {
                                Snackbar.make(content, R.string.error_pick, Snackbar.LENGTH_SHORT).show()
                              } else {
                                Snackbar.make(content, R.string.auth_error, Snackbar.LENGTH_SHORT).show()
                              }
                            } else {
                              // IMPORT CHECK

                              var copyExists = false

                              // After a successful sign-in the spinner stays and isAnimated stays
                              // set while RecoveryManager checks for an importable copy. A null
                              // answer counts as false, and the result is passed to
                              // MessengerActivity as the copyExists extra.
                              RecoveryManager(view.context).checkImport { hasCopy ->
                                if (hasCopy != null && hasCopy) copyExists = true

                                startActivity<MessengerActivity>("copyExists" to copyExists)
                                finish()

                              }
                            }

                          }
                        }
                      }
                    } else {
                      Snackbar.make(content, R.string.login_rule_2, Snackbar.LENGTH_SHORT).show()
                    }

                  }
                  else -> {
                    Snackbar.make(content, R.string.login_rule_1, Snackbar.LENGTH_SHORT).show()
                  }
                }
              }

            }.lparams(matchParent, wrapContent) {
              horizontalMargin = dip(35)
              gravity = Gravity.CENTER_HORIZONTAL
            }

            // Intro headline, last in the column. It starts visible with no offset, which is the
            // state showElements restores.
            titleIntro = textView {
              id = View.generateViewId()
              textSize = 24f
              typeface = boldFont
              textResource = R.string.launch_title
              horizontalPadding = dip(35)
              textColor = Color.parseColor("#000000")
              textAlignment = View.TEXT_ALIGNMENT_CENTER
            }.lparams(matchParent, wrapContent) {

              topMargin = dip(20)
              bottomMargin = dip(10)

            }

          }.lparams(matchParent, wrapContent) {

            // Centred at first; hideElements and showElements replace these params to move the
            // block between the top and the centre.
            addRule(RelativeLayout.CENTER_IN_PARENT)

          }


          // Intro action buttons pinned to the bottom of the relative layout. hideElements hides
          // the whole group and showElements restores it.
          bottomButtons = linearLayout {

            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL

            clipChildren = false
            clipToPadding = false

            registrationButton = button {

              id = View.generateViewId()

              backgroundResource = R.drawable.button_gray
              textResource = R.string.sign_up
              textColor = Color.WHITE
              textSize = 16f
              typeface = boldFont
              verticalPadding = dip(13)
              horizontalPadding = dip(36)
              minHeight = 0
              minWidth = 0
              isAllCaps = false

              if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                stateListAnimator = null
              }

              // Enters the form in registration mode.
              onClick {
                hideElements(true)
              }

            }.lparams(wrapContent, wrapContent) {
              gravity = Gravity.CENTER_HORIZONTAL
            }

            loginButton = button {

              id = View.generateViewId()

              backgroundResource = R.drawable.button_0_transparent
              textResource = R.string.sign_in
              textColor = Color.parseColor("#333333")
              textSize = 16f
              typeface = boldFont
              verticalPadding = dip(13)
              horizontalPadding = dip(36)
              minHeight = 0
              minWidth = 0
              isAllCaps = false

              if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                stateListAnimator = null
              }

              // Enters the form in sign-in mode, since isRegistration defaults to false.
              onClick {
                hideElements()
              }


            }.lparams(wrapContent, wrapContent) {

              gravity = Gravity.CENTER_HORIZONTAL
              topMargin = dip(4)
              bottomMargin = dip(16)

            }

          }.lparams(matchParent, wrapContent) {

            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

          }

        }
      }.lparams(matchParent, matchParent)

      // Inside the builder lambda, this is the root frame, so the background colour fades and the
      // snackbars use the outermost view.
      content = this
    }

    // The window behind the root frame uses the same dark grey as the form background.
    window.decorView.backgroundColor = Color.parseColor("#333333")

    // Done last, since the listener reads logo and isIntro, which must both be ready.
    bindAccelerometer()

  }
}
