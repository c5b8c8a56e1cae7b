/*
 * Shows one article as a scrolling list of blocks followed by its comments, with a bottom panel
 * for writing comments and a share button in the action bar. The article is read from the default
 * Realm by its link; its data field holds JSON that is parsed into typed list entries, and a Realm
 * change listener re-renders when the stored object changes. After the entry animation the
 * fragment asks ChannelApi to resolve the article, and the answer arrives in onTargetResolved,
 * which replaces the comment list and then either re-queries Realm or re-renders. Sending,
 * replying to and deleting comments go through ChannelApi callbacks that change the local comments
 * list and then rebuild every entry through updateInformation. The Realm is opened with the
 * fragment and closed in onDestroy, and onTargetResolved checks it before touching data.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.animation.Animator
import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.makeramen.roundedimageview.RoundedImageView
import io.realm.Realm
import io.realm.RealmChangeListener
import org.jetbrains.anko.UI
import org.jetbrains.anko.above
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.centerVertical
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.endOf
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.startOf
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.textChangedListener
import space.pelnerio.api.ChannelApi
import space.pelnerio.api.ResolveCallback
import space.pelnerio.core.Connection
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.items.ArticleCallback
import space.pelnerio.ghostly.items.BaseItem
import space.pelnerio.ghostly.items.BaseItemAdapter
import space.pelnerio.ghostly.items.BaseItemData
import space.pelnerio.ghostly.items.CommentCallback
import space.pelnerio.ghostly.model.Article
import space.pelnerio.ghostly.model.ArticleCommentData
import space.pelnerio.ghostly.model.ArticleCommentUser
import space.pelnerio.ghostly.model.Channel
import space.pelnerio.ghostly.navigation.BaseFragment
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.Photos
import space.pelnerio.ghostly.support.SerializationUtils
import space.pelnerio.ghostly.support.UiHandlers

/**
 * Takes its arguments from the constructor bundle, which must carry a "link" key; that link
 * identifies the article in the Realm query, in every ChannelApi call and in getUniqueId.
 */
class ArticleFragment(bundle: Bundle) :
        BaseFragment(bundle),
        ResolveCallback {

    /**
     * Opened per fragment instance and closed in onDestroy; the Article object and its change
     * listener come from this instance, and onTargetResolved skips its work once it is closed.
     */
    private val db: Realm = Realm.getDefaultInstance()
    /**
     * Value of article.date at the last successful block parse, with -1 meaning never parsed.
     * updateInformation reparses only when the stored date is newer: with 100 stored, a date of
     * 100 reuses articleParts while 120 reparses.
     */
    private var articleTimestamp: Int  = -1

    /**
     * Comments as last delivered by onTargetResolved, plus comments sent and minus comments
     * deleted since then; grouped by ChannelApi.groupComments when rendered.
     */
    private var comments: ArrayList<ArticleCommentData> = arrayListOf()
    private var article: Article? = null

    private var link: String? = null
    /**
     * Parsed article blocks, kept between renders so the JSON is not parsed again until the
     * article's date increases.
     */
    private val articleParts: ArrayList<BaseItemData> = arrayListOf()

    private lateinit var progressBar: ProgressBar
    private lateinit var content: RecyclerView
    private lateinit var messageText: TextView
    /**
     * Id of the comment being replied to, 0 for a top-level comment; set by onCommentReply and
     * passed to sendComment.
     */
    private var commentReply: Int = 0
    /**
     * Login that onCommentReply put into the text; the send handler checks the text still contains
     * it before keeping the reply id.
     */
    private var commentReplyLogin = ""
    private lateinit var buttonSend: ImageView
    private lateinit var accountPhoto: ImageView

    init {
        // Without a link dismissCreate is called and link stays null, so requestUpdate never
        // issues a request.
        if(bundle.containsKey("link")) {
            link = bundle.getString("link")
        } else {
            dismissCreate()
        }
    }

    override fun onViewCreated() {
        super.onViewCreated()
        // Loads the signed-in user's photo into the avatar beside the input; the avatar stays
        // transparent until text is typed.
        Photos.loader(accountPhoto, Auth.photo, true)
        // Local data comes first: the stored article is rendered here, while the network refresh
        // waits for onFragmentAnimationEnd.
        resolveArticle()
    }

    override fun onFragmentAnimationEnd() {
        super.onFragmentAnimationEnd()
        // The network request is made only after the entry animation, so a cached article is
        // already on screen by the time new data arrives.
        requestUpdate()
    }

    override fun isNavigationOverlapping(): Boolean {
        return true
    }

    override fun isRecyclerViewBasedFragment(): Boolean {
        return true
    }

    /**
     * Receives the result of ChannelApi.resolveArticle. Nothing happens when resolution failed or
     * when the Realm is already closed, which is the case if the answer arrives after onDestroy.
     */
    override fun onTargetResolved(resolved: Boolean, data: Any?) {
        if(resolved && !db.isClosed) {
            try {
                // The list is cleared before the type checks, so a result that is not an ArrayList
                // leaves no comments; elements that are not ArticleCommentData are skipped.
                this.comments.clear()
                if(data is ArrayList<*>) {
                    for(o in data)
                        if(o is ArticleCommentData)
                            this.comments.add(o)
                }
            } catch (ignored: Exception) { }
            // If no usable article was found earlier, Realm is queried again and the listener
            // attached there; otherwise the current article is re-rendered with the new comments.
            if(article == null)
                resolveArticle()
            else updateInformation()
        }
    }

    override fun getUniqueId(): String? {
        // Prefixed with the link so each article gets its own id.
        return "ARTICLE_$link"
    }

    override fun onDestroy() {
        super.onDestroy()
        db.close()
    }

    override fun getContentView(): View? {
        return content
    }

    override fun onCreateActionBar(context: Context): View {
        return context.UI {
            frameLayout {
                themedTextView(R.style.HeadTitle) {
                    id = View.generateViewId()
                    setText(R.string.article)
                }.lparams(matchParent, wrapContent) {
                    gravity = Gravity.CENTER_VERTICAL
                }
                imageView {
                    id = View.generateViewId()
                    scaleType = ImageView.ScaleType.FIT_XY
                    setImageResource(R.drawable.ic_baseline_reply_24px)
                    setColorFilter(ContextCompat.getColor(context, R.color.colorBlack80), PorterDuff.Mode.SRC_IN)
                    // Shares a plain-text link made from the article's link; if the article has
                    // not loaded yet the suffix is empty.
                    onClick {
                        ShareCompat.IntentBuilder.from(UiHandlers.getActivity(content)!!)
                                .setType("text/plain")
                                .setChooserTitle(resources.getString(R.string.share))
                                .setText("https://articles.example/" + (article?.link ?: ""))
                                .startChooser()
                    }
                    // The selectable ripple background is applied only above API 21.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        val outValue = TypedValue()
                        context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
                        setBackgroundResource(outValue.resourceId)
                    }
                    // 16dp padding on each side of the 56dp box leaves a 24dp icon.
                    dip(16).let {
                        setPadding(it, it, it, it)
                    }
                }.lparams(width = context.dip(56), height = context.dip(56)) {
                    gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                }
            }
        }.view
    }

    override fun onCreateView(context: Context): View {
        return context.UI {
            relativeLayout {
                // Shown while the article is missing locally or a comment is being sent; hidden
                // again by updateInformation or by the send callback.
                progressBar = progressBar {
                    id = View.generateViewId()
                    visibility = View.GONE
                }.lparams {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
                // Input panel pinned to the parent's bottom; the list below is laid out above it,
                // so the two never overlap.
                val inputPanel = relativeLayout {
                    id = View.generateViewId()
                    minimumHeight = context.dip(56)
                    clipChildren = false
                    clipToPadding = false
                    backgroundColorResource = R.color.colorWhite
                    view {// DELIMITER
                        backgroundColorResource = R.color.colorDelimiter
                    }.lparams(width = matchParent, height = 1) {
                        addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    }
                    // Starts transparent and at zero scale; circleToggle grows it once text
                    // appears. A corner radius of half the 36dp size makes the photo round.
                    accountPhoto = ankoView({ RoundedImageView(it) }, theme = 0) {
                        id = View.generateViewId()
                        alpha = 0F
                        scaleX = 0F
                        scaleY = 0F
                        cornerRadius = context.dip(18).toFloat()
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }.lparams(width = context.dip(36), height = context.dip(36)) {
                        marginStart = context.dip(16)
                        topMargin = context.dip(8)
                        bottomMargin = context.dip(8)
                    }
                    // Starts GONE as well as transparent, so it takes no layout space until the
                    // field has text.
                    buttonSend = imageView {
                        id = View.generateViewId()
                        isClickable = true
                        isFocusable = true
                        setBackgroundResource(R.drawable.circle_send)
                        setImageResource(R.drawable.ic_round_arrow_upward_24px)
                        alpha = 0F
                        scaleX = 0F
                        scaleY = 0F
                        visibility = View.GONE
                        setColorFilter(ContextCompat.getColor(context, android.R.color.white), PorterDuff.Mode.SRC_IN)
                        scaleType = ImageView.ScaleType.FIT_XY
                        // 4dp padding inside the 32dp circle leaves a 24dp arrow.
                        dip(4).let {
                            setPadding(it, it, it, it)
                        }
                        onClick {
                            val link = article?.link
                            // isClickable doubles as an in-flight flag: it is turned off below and
                            // back on in the callback, so a second tap during a send is ignored.
                            // Blank text or a missing article link also blocks sending.
                            if(messageText.text.trim().isNotEmpty() && isClickable
                                    && !link.isNullOrEmpty()
                            ) {
                                // Input and list stay hidden behind the progress bar until the
                                // server answers.
                                messageText.isEnabled = false
                                isClickable = false
                                UiHandlers.hideKeyboard(parentActivity)
                                progressBar.visibility = View.VISIBLE
                                content.visibility = View.GONE
                                // If the user erased the inserted login, the reply id is dropped
                                // and the comment goes out as top-level.
                                if(!messageText.text.contains(commentReplyLogin)) {
                                    commentReply = 0
                                }
                                // The callback gets the new comment's uid on success and null on
                                // failure; in both cases the panel is restored first.
                                ChannelApi.sendComment(link, messageText.text.toString(), commentReply) { uid ->
                                    messageText.isEnabled = true
                                    buttonSend.isClickable = true
                                    progressBar.visibility = View.GONE
                                    content.visibility = View.VISIBLE
                                    // The local copy is built from the text still in the field and
                                    // the current reply id, so both must be read before they are
                                    // reset below; missing Auth values become empty strings.
                                    if(uid != null) {
                                        (content.adapter as? BaseItemAdapter)?.let { adapter ->
                                            val comment = ArticleCommentData(
                                                    uid,
                                                    ArticleCommentUser(Auth.login ?: "", Auth.name ?: "", Auth.photo ?: ""),
                                                    messageText.text.toString().trim(),
                                                    Connection.date(),
                                                    commentReply,
                                                    null, 0, true
                                            )
                                            comments.add(comment)
                                            updateInformation()
                                            // Only top-level comments scroll the list to its last
                                            // entry.
                                            if(commentReply == 0) {
                                                content.smoothScrollToPosition(adapter.itemCount - 1)
                                            }
                                        }
                                        commentReplyLogin = ""
                                        commentReply = 0
                                        messageText.text = ""
                                    } else {
                                        // Failure leaves the text and reply state in place so the
                                        // user can tap send again.
                                        Toast.makeText(context, R.string.error_pick, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                    }.lparams(width = context.dip(32), height = context.dip(32)) {
                        marginStart = context.dip(16)
                        topMargin = context.dip(8)
                        bottomMargin = context.dip(8)
                        marginEnd = context.dip(16)
                        alignParentEnd()
                        centerVertical()
                    }
                    // Allows up to 10 visible lines and 2048 characters, and the keyboard shows no
                    // Enter action.
                    messageText = editText {
                        id = View.generateViewId()
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                                InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                        setBackgroundResource(R.drawable.simple_input)
                        textSize = 16F
                        singleLine = false
                        maxLines = 10
                        imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
                        textColorResource = R.color.colorBlack80
                        setHintTextColor(ContextCompat.getColor(context, R.color.colorBlack50))
                        setHint(R.string.comment_text)
                        filters = arrayOf(InputFilter.LengthFilter(2048))
                        textChangedListener {
                            // Emptying the field hides the avatar in place and removes the send
                            // button from layout. The alpha check starts the show animation only
                            // on the first character, not on every keystroke. Text set in code, as
                            // in onCommentReply, also triggers this.
                            afterTextChanged {_ ->
                                if(messageText.text.isEmpty()) {
                                    circleToggle(accountPhoto, false, false)
                                    circleToggle(buttonSend, false, true)
                                } else if(accountPhoto.alpha < 1F) {
                                    circleToggle(accountPhoto, true, false)
                                    circleToggle(buttonSend, true, true)
                                }
                            }
                        }
                        dip(4).let {
                            setPadding(0, it, 0, dip(4))
                        }
                        // With minHeight 0 the height comes from the text and the 4dp top and
                        // bottom padding.
                        minHeight = 0
                    }.lparams(width = matchParent, height = wrapContent) {
                        endOf(accountPhoto)
                        startOf(buttonSend)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                        marginStart = context.dip(12)
                        marginEnd = context.dip(12)
                    }
                }.lparams(width = matchParent, height = wrapContent) {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                }
                // The 8dp bottom padding with clipToPadding off adds space under the last item
                // without cutting off content while scrolling.
                content = recyclerView {
                    id = View.generateViewId()
                    layoutManager = LinearLayoutManager(context)
                    clipToPadding = false
                    setPadding(0, 0, 0, context.dip(8))
                }.lparams(width = matchParent, height = matchParent) {
                    above(inputPanel)
                }
            }
        }.view
    }

    /**
     * Passes this fragment as the callback, so the result comes back through onTargetResolved.
     */
    private fun requestUpdate() {
        if(link != null)
            ChannelApi.resolveArticle(link!!, this)
    }

    /**
     * Attached by resolveArticle. A change to a still-valid object re-renders; once the object is
     * no longer valid, article is cleared, so updateInformation does nothing until
     * onTargetResolved calls resolveArticle again.
     */
    private val articleChangeListener: RealmChangeListener<Article> = RealmChangeListener { changedArticle ->
        if(changedArticle.isValid) {
            updateInformation(true)
        } else {
            article = null
        }
    }

    private fun resolveArticle() {
        // Takes the first stored article with this link, or null if there is none.
        article = db.where(Article::class.java)
                .equalTo("link", link)
                .findFirst()
        // The article is rendered and listened to only when its data JSON is present; otherwise
        // the spinner shows until onTargetResolved brings data.
        if(article != null && !article!!.data.isNullOrEmpty()) {
            article?.addChangeListener(articleChangeListener)
            updateInformation()
        } else {
            progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * Rebuilds the whole entry list and hands it to the adapter, doing nothing while article is
     * null. Order: channel head if any, parsed blocks, footer holding the article, then grouped
     * comments.
     */
    private fun updateInformation(fromListener: Boolean = false) {
        article?.let { art ->
            if(content.visibility != View.VISIBLE || progressBar.visibility == View.VISIBLE) {
                content.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }

            var channel: Channel? = article?.channel

            val entries = arrayListOf<BaseItemData>()
            if(channel != null) {
                entries.add(BaseItemData(type = BaseItem.ARTICLE_HEAD, data = channel))
            }

            try {
                // The data JSON is an object whose "map" array lists block ids in display order
                // and whose "data" object holds each block by id. Ids absent from data, blocks
                // without a type and unknown types are skipped.
                if(articleTimestamp == -1 || (article?.date ?: -1) > articleTimestamp) {
                    articleParts.clear()

                    val blocks = (Parser().parse(StringBuilder(art.data)) as JsonObject)
                    val map = (blocks["map"] as JsonArray<*>)
                    val blocksMap = (blocks["data"] as JsonObject)

                    for (item in map) {
                        val uid = item as String
                        if(blocksMap.containsKey(uid)) {
                            val blockObject = blocksMap[uid] as JsonObject
                            if(blockObject.containsKey("type")) {
                                // p, h1 and h4 become text parts; img and video become a gallery
                                // when their gallery flag is true, otherwise a single image.
                                when(SerializationUtils.processString((blockObject["type"]))) {
                                    // Text and headings
                                    "p", "h1", "h4" -> {
                                        articleParts.add(BaseItemData(
                                                type = BaseItem.ARTICLE_PART_TEXT,
                                                data = blockObject
                                        ))
                                    }
                                    "img", "video" -> {
                                        if(blockObject.containsKey("gallery") &&
                                                SerializationUtils.processBoolean(blockObject["gallery"], false)) {
                                            articleParts.add(BaseItemData(
                                                    type = BaseItem.ARTICLE_PART_GALLERY,
                                                    data = blockObject
                                            ))
                                        } else {
                                            articleParts.add(BaseItemData(
                                                    type = BaseItem.ARTICLE_PART_IMAGE,
                                                    data = blockObject
                                            ))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                entries.addAll(articleParts)
                // Stored only after parsing succeeds. If parsing throws, the old value remains, so
                // the next render parses again, and this render has no block entries.
                articleTimestamp = article?.date ?: -1
            } catch(e: Exception) {
                Log.d("article", e.toString())
            }
            // Footer and comments are added even when block parsing failed.
            entries.add(BaseItemData(type = BaseItem.ARTICLE_FOOT, data = art))
            for (item in ChannelApi.groupComments(comments)) {
                entries.add(BaseItemData(type = BaseItem.ARTICLE_COMMENT, data = item))
            }
            // The adapter and its callbacks are created once; later renders pass the new list to
            // updateData.
            if(content.adapter == null) {
                content.adapter = BaseItemAdapter(entries, object : ArticleCallback {
                    override fun onChannelClick(id: Int) {
                        val bundle = Bundle()
                        bundle.putInt("id", id)
                        // Opens the channel, passing its numeric id under the "id" key.
                        openFragment(ChannelFragment(bundle))
                    }

                    override fun onArticleFinished() {

                    }

                    override val commentCallback: CommentCallback = object : CommentCallback {
                        override fun onProfileClick(profileLogin: String) {
                            val args = Bundle()
                            // The profile dialog gets the login under the same "id" key.
                            args.putString("id", profileLogin)
                            openFragment(DialogInformationFragment(args))
                        }

                        override fun onCommentDelete(uid: Int) {
                            // The comment is removed locally only after the server confirms; if
                            // several share the uid, the last one found is removed.
                            ChannelApi.deleteComment(uid) { result ->
                                if(result) {
                                    try {
                                        var deleteComment: ArticleCommentData? = null
                                        for (comment in comments) {
                                            if(comment.id == uid) {
                                                deleteComment = comment
                                            }
                                        }
                                        if(deleteComment != null) {
                                            comments.remove(deleteComment)
                                        }
                                        updateInformation()
                                    } catch (e: Exception) {
                                        Log.d("deleteComment", e.toString())
                                    }
                                } else {
                                    parentActivity?.let {
                                        Toast.makeText(it, R.string.error, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }

                        override fun onCommentReply(login: String, uid: Int) {
                            // Appends the login with a single space between, so "thanks" becomes
                            // "thanks user1", while an empty field gets only the login. Focus is
                            // requested only in the second case.
                            if(messageText.text.isEmpty()) {
                                messageText.text = login
                            } else {
                                val currentText = messageText.text.toString()
                                val textWithSpace =
                                    if (currentText.last() != ' ') "$currentText "
                                    else currentText
                                messageText.text = textWithSpace + login
                                messageText.requestFocus()
                            }
                            // Remembered so the send handler can drop the reply id if this login
                            // is later erased from the text.
                            commentReplyLogin = login
                            commentReply = uid
                        }
                    }
                })
            } else {
                (content.adapter as BaseItemAdapter).updateData(entries)
            }
        }
    }

    companion object {
        /**
         * With hide = true the view is made VISIBLE before showing and GONE after the 150 ms hide
         * animation ends, unless a later toggle cancelled it. With hide = false only alpha and
         * scale change, so the view keeps its layout space.
         */
        fun circleToggle(circle: View, visible: Boolean = false, hide: Boolean = false) {
            // The view becomes VISIBLE before growing, so a view that was GONE is seen animating
            // in.
            if(hide && visible) {
                circle.visibility = View.VISIBLE
            }
            // animate() returns the view's own animator, so each call animates from the current
            // alpha and scale; a show started halfway through a hide grows from about 0.5.
            circle.animate()
                .alpha(if(visible) 1F else 0F)
                .scaleY(if(visible) 1F else 0F)
                .scaleX(if(visible) 1F else 0F)
                .setDuration(150)
                .setListener(object : Animator.AnimatorListener {
                    private var cancelled = false

                    override fun onAnimationRepeat(animation: Animator?) {}

                    override fun onAnimationEnd(animation: Animator?) {
                        if(hide && !visible && !cancelled) {
                            circle.visibility = View.GONE
                        }
                    }

                    override fun onAnimationCancel(animation: Animator?) { cancelled = true }

                    override fun onAnimationStart(animation: Animator?) {}
                })
                .start()
        }
    }
}
