/*
 * Shows three swipeable pages in one screen: favourite boards, top articles grouped under
 * board-name header rows, and a saved "read later" list, each loaded from ProviderUsage queries
 * into an in-memory list that backs its own adapter. onCreate inflates the pages, wires the click
 * handlers and registers a broadcast receiver, and onResume and that receiver reload the lists
 * from the provider. The later page has a multi-select delete mode, driven by the shared mState
 * flag and the options menu, which updateMenu keeps in step with the current page. Removing a
 * favourite also sends a message to every connected Wear node through a background thread.
 */
package com.mitafen.pttvieweronwear

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager

import com.mitafen.pttvieweronwear.storage.LaterItem
import com.mitafen.pttvieweronwear.utils.Log
import com.mitafen.pttvieweronwear.utils.ProviderUsage
import com.mitafen.storage.PttListItem
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Wearable
import com.google.android.material.floatingactionbutton.FloatingActionButton

import org.apache.commons.lang3.StringUtils

/**
 * Implements the GoogleApiClient callbacks only so the client built in mGoogleClient can register
 * this activity; the callbacks themselves do nothing.
 */
class ShowMyFavoriteActivity : AppCompatActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private lateinit var list: ListView
    private lateinit var mNoFavorRelativeLayout: RelativeLayout
    private lateinit var mLaterListView: ListView
    private lateinit var mNoSeeLaterRelativeLayout: RelativeLayout
    private lateinit var mTopListView: ListView
    private lateinit var mNoTopRelativeLayout: RelativeLayout

    /**
     * Board names from the favourite-board query, in cursor order; ShowFavorAdapter reads from it,
     * and the delete dialog uses list positions as indexes into it.
     */
    private val mShowMyFavorTitle: ArrayList<String> by lazy { ArrayList() }
    private val mLaterItems: ArrayList<LaterItem> by lazy { ArrayList() }
    private val mTopListItems: ArrayList<PttListItem> by lazy { ArrayList() }

    private var mMenu: Menu? = null

    private val mShowFavorAdapter: ShowFavorAdapter by lazy { ShowFavorAdapter() }
    private val mLaterAdapter: LaterListAdapter by lazy { LaterListAdapter() }
    private val mTopListAdapter: TopListAdapter by lazy { TopListAdapter() }
    /**
     * Makes the long-press hint toast on the later page appear at most once per onCreate, and only
     * once the later list has at least one item.
     */
    private var mAlreadyDisplay: Boolean = false

    /**
     * Page roots in the order page 0, 1, 2, matching PAGE_MY_FAVORITE, PAGE_TOP and PAGE_LATER, so
     * the constants can index this list directly.
     */
    private val mPageViews: ArrayList<View> by lazy { ArrayList<View>() }
    private val mViewPager by lazy { findViewById<ViewPager>(R.id.v_Pager) }

    private val mPageTitle: ArrayList<String> by lazy { ArrayList<String>().apply { add("我的最愛"); add("熱門文章"); add("稍後觀看") } }

    val mFab: FloatingActionButton by lazy { findViewById<FloatingActionButton>(R.id.fab) }

    /**
     * Built lazily on first use: connect() in onCreate or disconnect() in onDestroy, so both refer
     * to the same client. SendToDataLayerThread blocks on it from its own thread.
     */
    val mGoogleClient: GoogleApiClient by lazy {
        GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()
    }

    private val mMessageReceiver: MessageReceiver by lazy { MessageReceiver() }

    /**
     * Used only in delete mode. Tapping a row flips its checked state both on the row's view and
     * in the ListView, so getView, which reads isItemChecked, redraws it the same way. The counter
     * is only logged.
     */
    private val mDeleteOnItemClickListener = AdapterView.OnItemClickListener { _, view, position, _ ->
        var counter = 0

        for (i in 0 until mLaterAdapter.count) {
            if (mLaterListView.isItemChecked(i)) {
                counter++
            }
        }

        Log.d(TAG, "counter = $counter")

        val checkedTextView: CheckedTextView = view.findViewById(R.id.checkedTextViewLater)
        if (checkedTextView.isChecked) {
            checkedTextView.isChecked = false
            mLaterListView.setItemChecked(position, false)
        } else {
            checkedTextView.isChecked = true
            mLaterListView.setItemChecked(position, true)
        }
    }

    /**
     * Used outside delete mode: opens the saved URL with a VIEW intent. Stored URLs are already
     * absolute, because popOutConfirmAddLaterDialog prefixes DOMAIN.
     */
    private val mNormalOnItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        val intent = Intent()
        intent.action = "android.intent.action.VIEW"
        intent.data = Uri.parse(mLaterItems[position].laterURL)
        startActivity(intent)
    }

    /**
     * Renders mTopListItems. An item with an empty url is a board-name header, and any other item
     * is an article row. A new view is inflated on every call, so convertView is never reused.
     */
    inner class TopListAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return mTopListItems.count()
        }

        override fun getItem(position: Int): Any {
            return mTopListItems[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            Log.d(TAG, "URL = #" + mTopListItems[position].url + "#")
            // Header rows are marked only by an empty url. The click and long-press handlers in
            // onCreate use the same test to ignore them.
            if (mTopListItems[position].url == "") {
                val view = View.inflate(this@ShowMyFavoriteActivity, R.layout.board_name_spliter_layout, null)
                val boardNameSplitterTextView: TextView = view.findViewById(R.id.boardNameSplitterTextView)
                boardNameSplitterTextView.text = mTopListItems[position].boardName
                return view
            } else {
                val view = View.inflate(this@ShowMyFavoriteActivity, R.layout.top_list, null)

                val authorTextView: TextView = view.findViewById(R.id.authorTextView)
                val titleTextView: TextView = view.findViewById(R.id.titleTextView)
                val dateTextView: TextView = view.findViewById(R.id.dateTextView)
                val pushTextView: TextView = view.findViewById(R.id.pushTextView)
                authorTextView.text = mTopListItems[position].author
                titleTextView.text = mTopListItems[position].title
                dateTextView.text = mTopListItems[position].date
                val push = mTopListItems[position].push
                // The push text picks the colour. A numeric value from 10 to 99 is yellow and any
                // other number is green, so "15" is yellow and "5" or "120" is green. The literal
                // marker compared below is red, and text starting with 'X' is gray. Anything else
                // keeps the layout's default colour.
                if (StringUtils.isNumeric(push)) {
                    val pushCnt = Integer.parseInt(push)
                    if(pushCnt in 10..99) {
                        pushTextView.setTextColor(Color.YELLOW)
                    }else {
                        pushTextView.setTextColor(Color.GREEN)
                    }
                } else if ("爆" == push) {
                    pushTextView.setTextColor(Color.RED)
                } else if (push != null && push.length > 0 && push[0] == 'X') {
                    pushTextView.setTextColor(Color.GRAY)
                }
                // Right-aligns the push text in a field three characters wide, so "5" becomes "
                // 5" and "15" becomes " 15", and the column lines up.
                val pushString = String.format("%1$3s", mTopListItems[position].push)
                pushTextView.text = pushString

                return view
            }
        }

    }

    /**
     * Renders the favourite board names one row each, inflating a fresh view per call.
     */
    inner class ShowFavorAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return mShowMyFavorTitle.size
        }

        override fun getItem(position: Int): Any {
            return mShowMyFavorTitle[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = View.inflate(this@ShowMyFavoriteActivity, R.layout.favorite_list, null)
            val textViewFavor: TextView = view.findViewById(R.id.textViewFavor)
            textViewFavor.text = mShowMyFavorTitle[position]
            return view
        }
    }

    /**
     * Serves prebuilt, fixed page views. Nothing is recreated, and state saving and restoring are
     * left empty, so the pages keep whatever their lists hold.
     */
    private inner class MyPagerAdapter(private val mListView: List<View>) : PagerAdapter() {

        override fun getCount(): Int {
            return mListView.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun startUpdate(container: ViewGroup) {}

        /**
         * Adds the same stored view every time the page is needed and returns it as the page key,
         * so isViewFromObject can use plain equality.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(mListView[position], 0)
            return mListView[position]
        }

        /**
         * Removes the view from the container but keeps it in mListView, so instantiateItem can
         * add it back later.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(mListView[position])
        }

        override fun finishUpdate(container: ViewGroup) {}

        override fun getPageTitle(position: Int): CharSequence? {
            return mPageTitle[position]
        }

        override fun restoreState(p0: Parcelable?, p1: ClassLoader?) {}

        override fun saveState(): Parcelable? {
            return null
        }

    }

    /**
     * All later lookups use the page views inflated here. Any code that touches the ListViews or
     * the empty-state layouts must therefore run after onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_my_favorite)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        title = "熱門文章"

        mFab.setOnClickListener {
            val intent = Intent()
            intent.setClass(this, SearchBoardActivity::class.java)
            startActivity(intent)
        }

        mFab.setImageDrawable(ResourcesCompat.getDrawable(this.resources, R.drawable.add_icon, null))
        mFab.setBackgroundColor(this.resources.getColor(R.color.wear_ptt_theme_color))

        this.window.statusBarColor = this.resources.getColor(R.color.wear_ptt_theme_color)

        supportActionBar?.setBackgroundDrawable(ColorDrawable(this.resources.getColor(R.color.wear_ptt_theme_color)))

        mAlreadyDisplay = false

        mPageTitle.add("我的最愛")
        mPageTitle.add("熱門文章")
        mPageTitle.add("稍後觀看")

        // The add order must match the PAGE_* constants, because the views are fetched below by
        // those indexes.
        mPageViews.add(View.inflate(applicationContext, R.layout.my_favorite_page0, null))
        mPageViews.add(View.inflate(applicationContext, R.layout.top_article_page0, null))
        mPageViews.add(View.inflate(applicationContext, R.layout.see_later_page1, null))

        mViewPager.adapter = MyPagerAdapter(mPageViews)

        // Starts on the top-articles page, which has no add button, so the FAB is hidden to match.
        // onPageSelected shows it only on the favourites page.
        mViewPager.currentItem = PAGE_TOP

        mFab.hide()

        val favoritePage: View = mPageViews[PAGE_MY_FAVORITE]
        val laterPage: View = mPageViews[PAGE_LATER]
        val topPage: View = mPageViews[PAGE_TOP]

        // The tab strip is found through the ViewPager, so it has to be a child of v_Pager in the
        // layout.
        val pageTabStrip: PagerTabStrip = mViewPager.findViewById(R.id.pageTabStrip)
        pageTabStrip.setDrawFullUnderline(true)

        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float,
                                        positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            // Runs on every page switch. It brings the page to the front, refreshes which menu
            // items are visible, then sets the title and FAB for that page. updateMenu reads
            // currentItem, so it depends on the pager already holding the new position.
            override fun onPageSelected(pos: Int) {
                mPageViews[pos].bringToFront()

                updateMenu()
                when (pos) {
                    PAGE_MY_FAVORITE -> {
                        this@ShowMyFavoriteActivity.title = "我的最愛"
                        mFab.show()
                    }
                    PAGE_LATER -> {
                        this@ShowMyFavoriteActivity.title = "稍後觀看"
                        // The hint is shown only if there is something to long-press. If the list
                        // is empty, mAlreadyDisplay stays false and the hint can appear on a later
                        // visit.
                        if (!mAlreadyDisplay) {
                            if (mLaterItems.size > 0) {
                                Toast.makeText(this@ShowMyFavoriteActivity, "長按可刪除文章",
                                        Toast.LENGTH_SHORT).show()
                                mAlreadyDisplay = true
                            }
                        }
                        mFab.hide()
                    }
                    PAGE_TOP -> {
                        this@ShowMyFavoriteActivity.title = "熱門文章"
                        mFab.hide()
                    }
                }
            }
        })

        list = favoritePage.findViewById(R.id.showMyFavorListView)
        list.adapter = mShowFavorAdapter
        // Tapping a favourite asks whether to remove it, passing the list position that indexes
        // mShowMyFavorTitle.
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> popOutConfirmDeleteFavorDialog(position) }

        mNoFavorRelativeLayout = favoritePage.findViewById(R.id.showNoFavorLayout)
        mNoFavorRelativeLayout.visibility = RelativeLayout.GONE

        mLaterListView = laterPage.findViewById(R.id.showSeeLaterListView)
        mLaterListView.adapter = mLaterAdapter
        // Starts without selection. The start-delete and confirm or cancel menu actions switch
        // this between CHOICE_MODE_MULTIPLE and CHOICE_MODE_NONE.
        mLaterListView.choiceMode = ListView.CHOICE_MODE_NONE

        // Returning true consumes the long press, so the ordinary click listener does not also
        // open the URL.
        mLaterListView.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, position, _ ->
            popOutConfirmDeleteLaterDialog(position)
            true
        }

        mLaterListView.onItemClickListener = mNormalOnItemClickListener

        mNoSeeLaterRelativeLayout = laterPage.findViewById(R.id.showNoSeeLaterLayout)
        mNoSeeLaterRelativeLayout.visibility = RelativeLayout.GONE

        mTopListView = topPage.findViewById(R.id.showTopListView)
        mTopListView.adapter = mTopListAdapter

        mTopListView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            if (mTopListItems[position].url != "") {
                val intent = Intent()
                intent.action = "android.intent.action.VIEW"
                // Top-list urls are site-relative, so DOMAIN is prefixed before opening them in a
                // browser.
                intent.data = Uri.parse(DOMAIN + mTopListItems[position].url)
                startActivity(intent)
            }
        }

        // Header rows are skipped, but true is still returned, so the long press is consumed
        // either way.
        mTopListView.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, position, _ ->
            if (mTopListItems[position].url != "") {
                popOutConfirmAddLaterDialog(position)
            }

            true
        }

        mNoTopRelativeLayout = topPage.findViewById(R.id.showNoTopLayout)
        mNoTopRelativeLayout.visibility = RelativeLayout.GONE

        // MessageReceiver listens on this action. It is registered here and unregistered in
        // onDestroy, so it stays active while the activity is paused.
        val intentFilter = IntentFilter("mitafen.ptt.refreshPhoneScreen")
        // Not exported: only this app's own broadcasts reach it, where the platform allows that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMessageReceiver, intentFilter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mMessageReceiver, intentFilter)
        }

        // The connection runs asynchronously. SendToDataLayerThread later blocks on
        // getConnectedNodes, so it has to wait until this client is usable.
        mGoogleClient.connect()

        // mState lives in the companion, so it is shared by every instance of this activity. Each
        // onCreate resets it to normal mode.
        mState = NORMAL_STATE
    }

    /**
     * Reloads all three lists each time the activity returns to the foreground, so changes made in
     * other screens, such as boards added by the FAB, show up here.
     */
    override fun onResume() {
        super.onResume()

        // The list is cleared before the reload, so nothing is duplicated when onResume runs
        // again. Column 1 of the projection is board_name.
        mShowMyFavorTitle.clear()
        val cursor = ProviderUsage.queryMyFavoriteBoard(this, arrayOf("id", "board_name"), null, null, null)
        if (cursor.moveToFirst()) {
            do {
                mShowMyFavorTitle.add(cursor.getString(1))
            } while (cursor.moveToNext())
        }
        cursor.close()

        mShowFavorAdapter.notifyDataSetChanged()

        // Only shows the empty layout. It is hidden again in onPause and by the broadcast handler
        // when entries exist.
        if (mShowMyFavorTitle.size <= 0) {
            mNoFavorRelativeLayout.visibility = RelativeLayout.VISIBLE
        }

        refreshLaterItems()

        refreshCheckBox()

        refreshTopList()
    }

    /**
     * Hides the empty-state layouts so that the next onResume or refresh decides their visibility
     * again from fresh data.
     */
    override fun onPause() {
        super.onPause()

        mNoFavorRelativeLayout.visibility = RelativeLayout.GONE

        mNoSeeLaterRelativeLayout.visibility = RelativeLayout.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)

        mMenu = menu
        updateMenu()

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (R.id.action_settings == id) {
            startActivity(Intent(this, PreferenceSettingsActivity::class.java))
        }

        // Enters delete mode. Taps now toggle checks instead of opening links, every item starts
        // unchecked, and the adapter redraws rows with check marks because mState is DELETE_STATE.
        if (R.id.action_start_delete == id) {
            mLaterListView.onItemClickListener = mDeleteOnItemClickListener

            mState = DELETE_STATE
            mLaterListView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
            initCheckBox()
            refreshCheckBox()
            updateMenu()
            return true
        }

        // Deletes the checked items first, while CHOICE_MODE_MULTIPLE still holds their checked
        // state, then clears the checks and goes back to normal mode.
        if (R.id.action_confirm_delete == id) {
            mLaterListView.onItemClickListener = mNormalOnItemClickListener

            mState = NORMAL_STATE

            deleteLater()
            initCheckBox()
            mLaterListView.choiceMode = ListView.CHOICE_MODE_NONE
            refreshCheckBox()
            updateMenu()
            return true
        }

        // Leaves delete mode without deleting: the checks are cleared and the normal click handler
        // comes back.
        if (R.id.action_cancel_delete == id) {
            mLaterListView.onItemClickListener = mNormalOnItemClickListener

            mState = NORMAL_STATE
            initCheckBox()
            mLaterListView.choiceMode = ListView.CHOICE_MODE_NONE
            refreshCheckBox()
            updateMenu()
            return true
        }

        // Works only in delete mode, and then falls through to super.onOptionsItemSelected instead
        // of returning true.
        if (R.id.action_select_all == id) {
            if (mState == DELETE_STATE) {
                selectAllCheckBox()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The adapter reads the checked state and mState in getView, so notifying it is enough to
     * redraw the check marks.
     */
    private fun refreshCheckBox() {
        mLaterAdapter.notifyDataSetChanged()
    }

    /**
     * Clears the check of every position in the adapter, then redraws the rows.
     */
    private fun initCheckBox() {
        for (i in 0 until mLaterListView.adapter.count) {
            mLaterListView.setItemChecked(i, false)
        }

        mLaterAdapter.notifyDataSetChanged()
    }

    /**
     * Checks every position in the adapter, then redraws the rows.
     */
    private fun selectAllCheckBox() {
        for (i in 0 until mLaterListView.adapter.count) {
            mLaterListView.setItemChecked(i, true)
        }

        mLaterAdapter.notifyDataSetChanged()
    }

    /**
     * Walks positions in order and deletes each checked item by its stored id. The first delete
     * that returns -1 shows a toast and returns at once, so refreshLaterItems is skipped.
     */
    private fun deleteLater() {
        for (i in 0 until mLaterAdapter.count) {
            if (mLaterListView.isItemChecked(i)) {
                if (deleteLaterById(mLaterItems[i].id) == -1) {
                    Log.e(TAG, "delete Later Error!")
                    Toast.makeText(this, "刪除失敗！", Toast.LENGTH_SHORT).show()
                    return
                }
            }
        }

        refreshLaterItems()
    }

    /**
     * Deletes the later-see row whose id matches, through a parameterised where clause, and
     * returns ProviderUsage's result.
     */
    private fun deleteLaterById(id: Int): Int {
        val where = "id=?"
        val whereArgs = arrayOf(id.toString())
        return ProviderUsage.deleteLaterSee(this, where, whereArgs)
    }

    /**
     * Rebuilds mLaterItems from the provider. It only switches the empty layout on when the list
     * is empty; refreshLaterList is the counterpart that switches it off when items exist.
     */
    private fun refreshLaterItems() {
        mLaterItems.clear()
        val cursor = ProviderUsage.queryLaterSee(this, arrayOf("id", "article_url", "article_title"), null, null, null)
        if (cursor.moveToFirst()) {
            do {
                // The projection is id, article_url, article_title, so this passes column 0, then
                // column 2 (title), then column 1 (url).
                val laterItem = LaterItem(cursor.getInt(0), cursor.getString(2), cursor.getString(1))
                mLaterItems.add(laterItem)
            } while (cursor.moveToNext())
        }
        cursor.close()

        mLaterAdapter.notifyDataSetChanged()

        if (mLaterItems.size <= 0) {
            updateMenu()
            mNoSeeLaterRelativeLayout.visibility = RelativeLayout.VISIBLE
        }
    }

    /**
     * Renders each later item as a CheckedTextView. Its checked state and check mark are derived
     * from the ListView and mState on every bind, so reused views show the right state.
     */
    inner class LaterListAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return mLaterItems.size
        }

        override fun getItem(position: Int): Any {
            return mLaterItems[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Reuses convertView when one is given, which is why every attribute below is set on each
         * call, including clearing the check mark.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            if (null == v) {
                v = View.inflate(this@ShowMyFavoriteActivity, R.layout.later_list, null)
            }
            val checkedTextView = v!!.findViewById<CheckedTextView>(R.id.checkedTextViewLater)
            checkedTextView.text = mLaterItems[position].laterTitle
            // The ListView's checked-item state is the source of truth, and this copies it onto
            // the row view.
            checkedTextView.isChecked = mLaterListView.isItemChecked(position)

            // The check mark drawable appears only in delete mode, and it is set to null in normal
            // mode to hide it.
            if (mState == DELETE_STATE) {
                checkedTextView.checkMarkDrawable = ResourcesCompat.getDrawable(this@ShowMyFavoriteActivity.resources, R.drawable.check_selector, null)
            } else {
                checkedTextView.checkMarkDrawable = null
            }

            return v
        }

    }

    /**
     * Sets the visibility of the four delete-related menu items from mState and the current page.
     * It returns early until onCreateOptionsMenu has stored mMenu.
     */
    fun updateMenu() {
        if (null == mMenu || null == mViewPager) return

        // In normal mode on the later page, only "start delete" can show, and only when there are
        // items to delete.
        if (mState == NORMAL_STATE && mViewPager.currentItem == PAGE_LATER) {
            mMenu!!.findItem(R.id.action_start_delete).isVisible = mLaterItems.size > 0
            mMenu!!.findItem(R.id.action_confirm_delete).isVisible = false
            mMenu!!.findItem(R.id.action_cancel_delete).isVisible = false
            mMenu!!.findItem(R.id.action_select_all).isVisible = false
        }else if (mState == DELETE_STATE && mViewPager.currentItem == PAGE_LATER) {
            mMenu!!.findItem(R.id.action_start_delete).isVisible = false
            mMenu!!.findItem(R.id.action_confirm_delete).isVisible = true
            mMenu!!.findItem(R.id.action_cancel_delete).isVisible = true
            mMenu!!.findItem(R.id.action_select_all).isVisible = true
        }else {
            mMenu!!.findItem(R.id.action_start_delete).isVisible = false
            mMenu!!.findItem(R.id.action_confirm_delete).isVisible = false
            mMenu!!.findItem(R.id.action_cancel_delete).isVisible = false
            mMenu!!.findItem(R.id.action_select_all).isVisible = false
        }
    }

    /**
     * When confirmed, deletes the board by name in the provider, removes it from the in-memory
     * list so the screen updates without a reload, and tells the watch to refresh its favourites.
     */
    private fun popOutConfirmDeleteFavorDialog(position: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("確認移除")
        builder.setMessage("確定要把這個看板從我的最愛中移除嗎？")
        builder.setPositiveButton("確定") { _, _ ->
            val where = "board_name=?"
            val whereArgs = arrayOf(mShowMyFavorTitle[position])

            ProviderUsage.deleteMyFavoriteBoard(this@ShowMyFavoriteActivity, where, whereArgs)

            // position is read when the dialog is confirmed, not when it is opened, so it indexes
            // the list as it stands at that moment.
            mShowMyFavorTitle.removeAt(position)
            mShowFavorAdapter.notifyDataSetChanged()

            if (mShowMyFavorTitle.size <= 0) {
                mNoFavorRelativeLayout.visibility = RelativeLayout.VISIBLE
            }

            // The send runs on its own thread because it blocks on the Wearable API results. The
            // path is what the receiving side listens for.
            SendToDataLayerThread("/refresh_watch_favor", "fake_refresh_favor").start()
        }

        builder.setNegativeButton("取消", null)

        builder.show()
    }

    /**
     * Deletes one later item by its id, then drops it from the list by position. When the list
     * becomes empty, the empty layout appears and the menu hides "start delete".
     */
    private fun popOutConfirmDeleteLaterDialog(position: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("確認移除")
        builder.setMessage("確定要把這個看板從稍後觀看中移除嗎？")
        builder.setPositiveButton("確定") { _, _ ->
            val where = "id=?"
            val whereArgs = arrayOf(mLaterItems[position].id.toString())

            ProviderUsage.deleteLaterSee(this@ShowMyFavoriteActivity, where, whereArgs)

            mLaterItems.removeAt(position)
            mLaterAdapter.notifyDataSetChanged()

            if (mLaterItems.size <= 0) {
                mNoSeeLaterRelativeLayout.visibility = RelativeLayout.VISIBLE

                updateMenu()
            }
        }

        builder.setNegativeButton("取消", null)

        builder.show()
    }

    /**
     * Reacts only to the "Refresh_screen" message. It then reloads favourites, the later list and
     * the top list, updating each empty-state layout.
     */
    private inner class MessageReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val message = intent.getStringExtra("message")
            Log.v(TAG, "ShowMyFavoriteActivity received message: " + message)

            // Unlike onResume, this branch also hides the favourites empty layout when entries
            // exist, because it may run while the screen is visible.
            if (message == "Refresh_screen") {
                mShowMyFavorTitle.clear()
                val cursor = ProviderUsage.queryMyFavoriteBoard(this@ShowMyFavoriteActivity,
                        arrayOf("id", "board_name"), null, null, null)
                if (cursor.moveToFirst()) {
                    do {
                        mShowMyFavorTitle.add(cursor.getString(1))
                    } while (cursor.moveToNext())
                }
                cursor.close()

                mShowFavorAdapter.notifyDataSetChanged()

                if (mShowMyFavorTitle.size <= 0) {
                    mNoFavorRelativeLayout.visibility = RelativeLayout.VISIBLE
                } else {
                    mNoFavorRelativeLayout.visibility = RelativeLayout.GONE
                }

                refreshLaterList()
                refreshTopList()
            }
        }
    }

    /**
     * Same query and column order as refreshLaterItems, but it hides the empty layout when items
     * exist. That lets a newly added item replace the "nothing here" view.
     */
    fun refreshLaterList() {
        mLaterItems.clear()
        val cursor = ProviderUsage.queryLaterSee(this, arrayOf("id", "article_url", "article_title"), null, null, null)
        if (cursor.moveToFirst()) {
            do {
                val laterItem = LaterItem(cursor.getInt(0), cursor.getString(2), cursor.getString(1))
                mLaterItems.add(laterItem)
            } while (cursor.moveToNext())
        }
        cursor.close()

        mLaterAdapter.notifyDataSetChanged()

        if (mLaterItems.size > 0) {
            updateMenu()
            mNoSeeLaterRelativeLayout.visibility = RelativeLayout.GONE
        }
    }

    /**
     * A one-shot background thread that sends message as UTF-8 bytes on path to every currently
     * connected Wear node.
     */
    inner class SendToDataLayerThread(var path: String, var message: String) : Thread() {

        override fun run() {
            // Retrieve the connected devices (nodes)
            val nodes = Wearable.NodeApi.getConnectedNodes(mGoogleClient).await().nodes

            // Send a message to each connected device (node)
            for (node in nodes) {
                // await() blocks this thread until each send finishes. With no connected nodes the
                // loop body never runs and nothing is logged.
                val result = Wearable.MessageApi.sendMessage(mGoogleClient, node.id, path,
                        message.toByteArray(Charsets.UTF_8)).await()

                if (result.status.isSuccess) {
                    Log.v(TAG, "Message: {$message} sent to: " + node.displayName)
                } else {
                    // Log an error
                    Log.v(TAG, "ERROR: failed to send Message")
                }
            }
        }

    }

    /**
     * Undoes the two registrations made in onCreate: the broadcast receiver and the Google API
     * connection.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(mMessageReceiver)
        mGoogleClient.disconnect()
    }

    override fun onConnected(bundle: Bundle?) {

    }

    override fun onConnectionSuspended(cause: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    /**
     * Loads the top-article rows in provider order. Header rows and article rows arrive mixed, and
     * the adapter tells them apart by the empty url.
     */
    fun refreshTopList() {
        mTopListItems.clear()
        val cursor = ProviderUsage.queryTopArticle(this, null, null, null, null)
        if (cursor.moveToFirst()) {
            do {
                // Columns are looked up by name, because the query passes a null projection and so
                // the column order is not fixed here.
                val articleURL = cursor.getString(cursor.getColumnIndex("article_url"))
                val articleTitle = cursor.getString(cursor.getColumnIndex("article_title"))
                val articleAuthor = cursor.getString(cursor.getColumnIndex("author"))
                val articlePush = cursor.getString(cursor.getColumnIndex("push"))
                val articleDate = cursor.getString(cursor.getColumnIndex("date"))
                val boardName = cursor.getString(cursor.getColumnIndex("board_name"))

                // The board name is set on every row. Header rows display it, and article rows
                // keep it without showing it.
                val pttListItem = PttListItem(articleURL, articleTitle, articleAuthor, articlePush, articleDate)
                pttListItem.boardName = boardName
                mTopListItems.add(pttListItem)
            } while (cursor.moveToNext())
        }
        cursor.close()

        mTopListAdapter.notifyDataSetChanged()

        Log.d(TAG, "QQQQQ mTopListItem.size = " + mTopListItems.size)
        // Unlike the favourites load, this sets visibility both ways, so a list that has become
        // non-empty hides its empty layout.
        if (mTopListItems.size <= 0) {
            mNoTopRelativeLayout.visibility = RelativeLayout.VISIBLE
        } else {
            mNoTopRelativeLayout.visibility = RelativeLayout.GONE
        }
    }

    /**
     * When confirmed, saves the tapped top article as a later item, with a new id and an absolute
     * URL, then reloads the later list.
     */
    private fun popOutConfirmAddLaterDialog(position: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("確認加入")
        builder.setMessage("確定要把這篇文章加入稍後觀看嗎？")
        builder.setPositiveButton("確定") { _, _ ->
            val cursor = ProviderUsage.queryLaterSee(this@ShowMyFavoriteActivity, arrayOf("MAX(id)"),
                    null, null, null)
            // The new id is the current MAX(id) plus one. For example, if MAX(id) is 7 the new id
            // is 8. If no row comes back, laterId stays 0 and the id is 1.
            var laterId = 0

            if (cursor.moveToFirst()) {
                laterId = cursor.getInt(0)
            }

            cursor.close()

            val values = ContentValues()

            values.put("id", laterId + 1)
            // Top-list rows store a site-relative path, so DOMAIN is prepended here; stored
            // later URLs are therefore absolute and mNormalOnItemClickListener parses them as they
            // are.
            values.put("article_url", DOMAIN + mTopListItems[position].url)
            values.put("article_title", mTopListItems[position].title)

            ProviderUsage.insertLaterSee(this@ShowMyFavoriteActivity, values)

            refreshLaterList()
        }

        builder.setNegativeButton("取消", null)

        builder.show()
    }

    /**
     * The page indexes must match the add order of mPageViews in onCreate.
     */
    companion object {
        private const val TAG = "ShowMyFavoriteActivityNew"
        /**
         * Read once when the class loads: the bbs.domain system property if set, otherwise the
         * built-in default.
         */
        val DOMAIN: String = System.getProperty("bbs.domain", "https://www.ptt.cc")

        private const val PAGE_MY_FAVORITE = 0
        private const val PAGE_TOP = 1
        private const val PAGE_LATER = 2

        private const val NORMAL_STATE = 0
        private const val DELETE_STATE = 1

        /**
         * Held in the companion, so it outlives any one activity instance and is shared between
         * them. onCreate resets it to NORMAL_STATE.
         */
        private var mState: Int = NORMAL_STATE
    }

}
