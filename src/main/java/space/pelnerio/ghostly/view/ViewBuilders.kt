/*
 * Wraps four view constructors in Anko's ankoView, which builds the view from the parent's
 * context, runs the init block on it and adds it to the parent ViewManager. Only roundedImageView
 * also hands the view to init as its argument.
 */
package space.pelnerio.ghostly.view

import android.view.ViewManager

import com.makeramen.roundedimageview.RoundedImageView

import org.jetbrains.anko.custom.ankoView

/**
 * The project's views as layout builders, used beside Anko's own (textView {}, linearLayout {}).
 */
fun ViewManager.roundedImageView(init: RoundedImageView.(RoundedImageView) -> Unit): RoundedImageView =
    ankoView({ RoundedImageView(it) }, theme = 0) { init(this) }

fun ViewManager.circleButtonView(init: CircleButtonView.() -> Unit): CircleButtonView =
    ankoView({ CircleButtonView(it) }, theme = 0) { init() }

fun ViewManager.replyView(init: ReplyView.() -> Unit): ReplyView =
    ankoView({ ReplyView(it) }, theme = 0) { init() }

fun ViewManager.scrollButtonView(init: ScrollButtonView.() -> Unit): ScrollButtonView =
    ankoView({ ScrollButtonView(it) }, theme = 0) { init() }
