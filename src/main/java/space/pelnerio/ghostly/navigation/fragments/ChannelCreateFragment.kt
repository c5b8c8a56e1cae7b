/*
 * Builds a channel-creation screen with the Anko layout DSL: an action-bar title, a scrolling form
 * with a name field and a link field, and a create button pinned to the bottom. A tap on the
 * button reads both fields, checks the link with Auth.checkLogin and the name for non-blank text,
 * then calls ChannelApi.createChannel with a callback. When creation succeeds, ChannelFragment
 * opens with the link under the "url" key. When it fails, the button is enabled again and a toast
 * is shown.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import org.jetbrains.anko.UI
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.hintResource
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.lines
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.themedEditText
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

import space.pelnerio.api.ChannelApi
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.navigation.BaseFragment
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.ui.UiComponents

class ChannelCreateFragment : BaseFragment() {

    /**
     * These lateinit views are assigned only while onCreateView builds the layout, so the click
     * handlers must not read them before that.
     */
    private lateinit var channelNameView : EditText
    private lateinit var channelLinkView : EditText
    private lateinit var createChannelButton : Button

    override fun isNavigationOverlapping(): Boolean {
        return true
    }

    override fun onCreateActionBar(context: Context): View {
        return context.UI {
            textView(theme = R.style.HeadTitle) {
                id = View.generateViewId()
                textResource = R.string.new_channel
                gravity = Gravity.CENTER_VERTICAL
            }
        }.view
    }

    override fun onCreateView(context: Context): View {
        return context.UI {
            frameLayout {
                scrollView {
                    id = View.generateViewId()
                    linearLayout {
                        id = View.generateViewId()
                        orientation = LinearLayout.VERTICAL

                        padding = dip(16)

                        channelNameView = editText {
                            id = View.generateViewId()

                            hintResource = R.string.channel_name

                            // Plain text with sentence capitalisation. The length filter caps the
                            // name at 32 characters, so longer typed or pasted text is cut off.
                            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                            filters = arrayOf(InputFilter.LengthFilter(32))

                            UiComponents.processEditTextStyle(this)
                            typeface = UiComponents.mediumTypeface
                        }

                        relativeLayout {
                            id = View.generateViewId()

                            val linkLabel = textView {
                                id = View.generateViewId()
                                textResource = R.string.site_url
                                UiComponents.processEditTextStyle(this)

                                // Tapping the label moves focus to the link field. channelLinkView
                                // is assigned further down this block, but the handler can only
                                // run after the whole layout is built, so the field is set by
                                // then.
                                onClick {
                                    channelLinkView.requestFocus()
                                }
                            }

                            channelLinkView = themedEditText(R.style.EditView) {
                                id = View.generateViewId()
                                UiComponents.processEditTextStyle(this)

                            }.lparams(matchParent, wrapContent) {
                                // Placing the field to the right of the label makes the label read
                                // as a prefix in front of the entered link.
                                rightOf(linkLabel)
                            }
                        }.lparams {
                            topMargin = dip(4)
                        }
                    }
                }.lparams(matchParent, matchParent) {
                }

                // The button is a sibling of the scroll view inside the FrameLayout, so with
                // bottom gravity it sits over the lower part of the scrolled content.
                createChannelButton = button {
                    id = View.generateViewId()
                    textResource = R.string.create_channel
                    verticalPadding = dip(12)
                    lines = 1
                    UiComponents.processButtonStyle(this)

                    onClick {
                        val channelUrl = channelLinkView.text.toString()
                        val channelName = channelNameView.text.toString()

                        // The link is checked before the name. The toast depends on the link's
                        // length: "abc" (3 characters) shows link_rule_1, while a rejected "abc
                        // def" (7 characters) shows link_rule_2.
                        if (!Auth.checkLogin(channelUrl)) {
                            parentActivity?.toast(if (channelUrl.length < 5) R.string.link_rule_1 else R.string.link_rule_2)
                            return@onClick
                        }

                        // Trimming makes a name of only spaces count as empty, and focus goes back
                        // to the name field.
                        if (channelName.trim().isEmpty()){
                            channelNameView.requestFocus()
                            parentActivity?.toast(R.string.error)
                            return@onClick
                        }

                        // Clicks are turned off while the request is pending, so repeated taps
                        // cannot send duplicate requests. Only the failure branch turns them back
                        // on.
                        createChannelButton.isClickable = false
                        ChannelApi.createChannel(channelName,channelUrl){ created ->
                            if (created){
                                val args = Bundle()
                                args.putString("url",channelUrl)
                                openFragment(ChannelFragment(args),true)
                            }else{
                                createChannelButton.isClickable = true
                                // Every false result from createChannel is reported as the link
                                // being taken.
                                parentActivity?.toast(R.string.link_taken)
                            }
                        }
                    }

                }.lparams(matchParent, wrapContent) {
                    gravity = Gravity.BOTTOM
                    verticalMargin = dip(16)
                    horizontalMargin = dip(16)
                }
            }

        }.view
    }

}
