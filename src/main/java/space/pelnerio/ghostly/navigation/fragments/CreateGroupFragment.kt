/*
 * Builds, entirely in code with Anko, a screen for starting a group chat: a header with a round
 * photo and a name field, a participants label, an invite list of existing dialogs, and a create
 * button pinned to the bottom. One Realm instance is opened when the fragment is constructed. It
 * feeds the invite adapter a query of every Dialog record and is closed in onDestroy. The photo
 * and title fields are lateinit and assigned only while onCreateView runs, so anything that
 * touches them must run after it.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.makeramen.roundedimageview.RoundedImageView
import io.realm.Realm
import io.realm.Sort
import org.jetbrains.anko.UI
import org.jetbrains.anko.below
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.hintResource
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.lines
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.adapters.ChatInviteAdapter
import space.pelnerio.ghostly.model.Dialog
import space.pelnerio.ghostly.navigation.BaseFragment
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.Photos
import space.pelnerio.ghostly.ui.UiComponents

class CreateGroupFragment : BaseFragment() {
    /**
     * Opened at construction and kept open for the fragment's whole life; the adapter's query
     * below reads through it until onDestroy closes it.
     */
    private val db = Realm.getDefaultInstance()
    private lateinit var titleView: EditText
    private lateinit var photoView: ImageView
    /**
     * Dialogs are ordered by the time of their lastMessage, newest first; findAll returns results
     * tied to db, so they are only readable while db stays open.
     */
    val chatInviteAdapter = ChatInviteAdapter(db.where(Dialog::class.java).sort("lastMessage.time", Sort.DESCENDING).findAll())

    override fun isNavigationOverlapping() = true

    override fun onCreateActionBar(context: Context): View {
        return context.UI {
            themedTextView(R.style.HeadTitle) {
                id = View.generateViewId()
                gravity = Gravity.CENTER_VERTICAL
                textResource = R.string.group_chat
            }
        }.view
    }

    override fun onCreateView(context: Context): View {
        return context.UI {
            frameLayout() {
                relativeLayout() {
                    id = View.generateViewId()

                    val informationView = linearLayout() {
                        // This generated id is what the recycler's below(informationView) rule
                        // refers to; without an id the RelativeLayout rule could not place the
                        // list.
                        id = View.generateViewId()
                        orientation = LinearLayout.VERTICAL

                        frameLayout() {
                            id = View.generateViewId()
                            padding = dip(16)
                            // A 60dp square with a 30dp corner radius, half its side, draws as a
                            // circle; center crop fills it without stretching.
                            photoView = ankoView({ RoundedImageView(it) }, 0) {
                                id = View.generateViewId()
                                cornerRadius = dip(30).toFloat()
                                scaleType = ImageView.ScaleType.CENTER_CROP
                                onClick {
                                }
                            }.lparams(dip(60), dip(60))

                            titleView = editText {
                                id = View.generateViewId()
                                hintResource = R.string.chat_name
                                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                // Input longer than 64 characters, including pasted text, is cut
                                // by the filter rather than rejected.
                                filters = arrayOf(InputFilter.LengthFilter(64))
                                UiComponents.processEditTextStyle(this)
                                typeface = UiComponents.mediumTypeface
                            }.lparams(matchParent, wrapContent) {
                                gravity = Gravity.CENTER_VERTICAL
                                // Both children sit in the same padded FrameLayout, so the photo
                                // spans 16 to 76dp and the title starts at 16 + 72 = 88dp, leaving
                                // a 12dp gap instead of overlapping.
                                leftMargin = dip(72)
                            }
                        }.lparams(matchParent, wrapContent)

                        textView {
                            id = View.generateViewId()
                            textResource = R.string.participants
                            typeface = UiComponents.mediumTypeface
                            textSize = 16f
                            textColor = UiComponents.colorBlack
                            setPadding(dip(16), dip(4), dip(16), dip(16))
                        }
                    }.lparams(matchParent, wrapContent)

                    recyclerView() {
                        id = View.generateViewId()
                        // With clipping off and 84dp of bottom padding, the last rows can scroll
                        // up clear of the create button that floats over the list's lower edge.
                        clipToPadding = false
                        bottomPadding = dip(84)
                        layoutManager = LinearLayoutManager(context)
                        adapter = chatInviteAdapter
                    }.lparams(matchParent, matchParent) {
                        below(informationView)
                    }
                }.lparams(matchParent, matchParent)

                // A sibling of the RelativeLayout inside the FrameLayout, so it overlays the list
                // at the bottom with 16dp margins on all sides.
                button() {
                    id = View.generateViewId()
                    textResource = R.string.create_chat
                    verticalPadding = dip(12)
                    lines = 1
                    UiComponents.processButtonStyle(this)
                    onClick {
                        // A name that is empty or only whitespace moves focus to the title field;
                        // execution still continues to the member check below.
                        if (titleView.text.isBlank()) titleView.requestFocus()
                        // True when there are no dialogs to invite from, or when the only selected
                        // member is the signed-in user, for example selectedMembers =
                        // {Auth.login}.
                        if (chatInviteAdapter.itemCount == 0 || (chatInviteAdapter.selectedMembers.size == 1 && chatInviteAdapter.selectedMembers.contains(Auth.login))) {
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

    override fun onViewCreated() {
        super.onViewCreated()

        // Runs after onCreateView has assigned photoView and shows the default group image in it.
        Photos.loader(photoView, "up/group.png")
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the open at construction; after this, the adapter's query results can no
        // longer be read.
        db.close()
    }
}
