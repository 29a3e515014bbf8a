/*
 * Fills and maintains a local table of popular board articles, and can send that table to a paired
 * watch and post a notification for one of its articles. Scheduled work reaches onStartJob, which
 * connects the Google API client and hands the operation type and board name from the job extras
 * to OperationAsyncTask. On a worker thread, the task fetches board index pages over HTTP, parses
 * them with Jsoup, filters articles by date and push count, and writes them through ProviderUsage.
 * A refresh also sends the table as JSON to connected nodes and may notify about a random article
 * that has not been notified before; that article is then recorded in the already-notified table.
 * The task calls jobFinished in onPostExecute, using the parameters kept in mParams.
 */
package com.mitafen.pttvieweronwear

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.text.TextUtils
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.mitafen.pttvieweronwear.utils.Log
import com.mitafen.pttvieweronwear.utils.ProviderUsage
import com.mitafen.storage.PttBoardPage
import com.mitafen.storage.PttListItem
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Wearable

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.CookieManager
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URI
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

/**
 * The three connection callbacks are empty, so nothing waits for the client to finish connecting.
 * SendToDataLayerThread uses the client later, and its blocking await calls depend on the
 * connection by then.
 */
class UpdateTopService : JobService(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener  {

    /**
     * Built on first access, which is the connect call in onStartJob, so the background task and
     * the sender thread get a client that connection has already been requested for.
     */
    private val mGoogleClient by lazy { GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build() }
    /**
     * Supplies "push_floor", the push threshold with a default of "50", and "notification_on",
     * which defaults to true.
     */
    private val mSPref by lazy { PreferenceManager.getDefaultSharedPreferences(this) }
    /**
     * Stays null until onStartJob stores the parameters; onPostExecute hands this value to
     * jobFinished.
     */
    private var mParams: JobParameters? = null

    /**
     * 當使用者打開了通知功能，會提供一個"推薦熱門文章"的通知在手錶上。
     */

    private val randomTopArticle: PttListItem?
        get() {
            // The selection drops rows whose board_name equals the bound empty string. Board
            // header rows have a board name but an empty article_url, so the URL check below drops
            // them.
            val cursor = ProviderUsage.queryTopArticle(this, null, "board_name!=?", arrayOf(""), null)
            if (cursor.moveToNext()) {
                val tempList = ArrayList<PttListItem>()
                do {
                    val articleURL = cursor.getString(cursor.getColumnIndex("article_url"))
                    val articleTitle = cursor.getString(cursor.getColumnIndex("article_title"))
                    val authorName = cursor.getString(cursor.getColumnIndex("author"))
                    val pushCount = cursor.getString(cursor.getColumnIndex("push"))
                    val articleDate = cursor.getString(cursor.getColumnIndex("date"))
                    val boardName = cursor.getString(cursor.getColumnIndex("board_name"))
                    val tempItem = PttListItem(articleURL, articleTitle, authorName, pushCount, articleDate)
                    tempItem.boardName = boardName
                    if (articleURL != null && articleURL != "")
                        tempList.add(tempItem)
                } while (cursor.moveToNext())

                // Loaded once, so each candidate below is compared against the same snapshot of
                // already-notified URLs.
                val alreadyArticleList = fetchAlreadyArticle()

                run {
                    var i = 0
                    while (i < tempList.size) {
                        val blackListCandidate = tempList[i]
                        if (isAlreadyArticle(blackListCandidate, alreadyArticleList))
                            // i is decremented before the loop's increment, so the item that
                            // shifts into slot i is checked next. Example: for [A, B] with A
                            // already notified, A is removed, i goes to -1 and then to 0, and B is
                            // tested.
                            tempList.removeAt(i--)
                        i++
                    }
                }

                if (tempList.size > 0) {
                    // Each remaining candidate has the same chance of being picked.
                    val idxForNotification = Random().nextInt(tempList.size)
                    // Closed here because the return below skips the close at the end of the
                    // getter.
                    cursor.close()
                    return tempList[idxForNotification].copy()
                }
            }
            cursor.close()
            return null
        }

    /**
     * Reads every row of the already-notified table into items, mapping columns the same way
     * randomTopArticle does. Rows with a null or empty URL are skipped. Returns an empty list when
     * the table is empty.
     */
    private fun fetchAlreadyArticle(): ArrayList<PttListItem> {
        val cursor = ProviderUsage.queryAlreadyNotified(this, null, null, null, null)
        val result = ArrayList<PttListItem>()
        if (cursor.moveToFirst()) {
            do {
                val articleURL = cursor.getString(cursor.getColumnIndex("article_url"))
                val articleTitle = cursor.getString(cursor.getColumnIndex("article_title"))
                val authorName = cursor.getString(cursor.getColumnIndex("author"))
                val pushCount = cursor.getString(cursor.getColumnIndex("push"))
                val articleDate = cursor.getString(cursor.getColumnIndex("date"))
                val boardName = cursor.getString(cursor.getColumnIndex("board_name"))
                val tempItem = PttListItem(articleURL, articleTitle, authorName, pushCount, articleDate)
                tempItem.boardName = boardName
                if (articleURL != null && articleURL != "")
                    result.add(tempItem)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return result
    }

    /**
     * Matches on URL alone and ignores title, push and date. Returns as soon as a match is found,
     * and false for an empty list.
     */
    private fun isAlreadyArticle(inputListItem: PttListItem, allAlreadyList: ArrayList<PttListItem>): Boolean {
        var i = 0
        run {
            val end = allAlreadyList.size - 1
            if (i <= end) {
                do {
                    if (inputListItem.url == allAlreadyList[i++].url) {
                        return true
                    }
                } while (i <= end)
            }
        }
        return false
    }

    /**
     * Gives the new row one more than the largest stored id. If the query returns no row, maxId
     * stays -1 and the new id is 0. The whole item, board name included, is stored so
     * fetchAlreadyArticle can rebuild it.
     */
    private fun insertAlreadyArticle(inputListItem: PttListItem) {
        var maxId = -1
        run {
            val cursor = ProviderUsage.queryAlreadyNotified(this, arrayOf("MAX(id)"), null, null, null)
            if (cursor.moveToFirst()) {
                maxId = cursor.getInt(0)
            }
            cursor.close()
        }
        val value = ContentValues()
        value.put("id", maxId + 1)
        value.put("article_url", inputListItem.url)
        value.put("article_title", inputListItem.title)
        value.put("author", inputListItem.author)
        value.put("push", inputListItem.push)
        value.put("date", inputListItem.date)
        value.put("board_name", inputListItem.boardName)

        ProviderUsage.insertAlreadyNotified(this, value)
    }

    /**
     * Walks backward from a board's newest index page, following each page's previous link. It
     * then keeps articles from the last week whose push count reaches inputPushNumber, with no
     * duplicate URLs and at most MAX_TOP_ARTICLE_NUM_FOR_EACH_BOARD of them. Because each page is
     * reversed and pages go from newer to older, temp is ordered newest first, so the cap keeps
     * the newest qualifying articles.
     */
    private fun getTopArticles(inputBoardName: String, inputPushNumber: String): ArrayList<PttListItem> {
        val result = ArrayList<PttListItem>()

        val temp = ArrayList<PttListItem>()
        // Relative path; getOnePageArticles puts DOMAIN in front of it.
        var tempStringURL: String = "/bbs/${inputBoardName}/index.html"
        // Gossiping gets 20 pages and every other board MAX_PAGE_NUM, which is 10.
        val pageCount: Int = if (inputBoardName == "Gossiping") 20 else MAX_PAGE_NUM

        var eachPage: PttBoardPage

        for (i in 0 until pageCount) {
            // The page is reversed so its newest row comes first, matching the order across pages.
            eachPage = this.reverseList(this.getOnePageArticles(tempStringURL, inputBoardName))

            // This page's previous link becomes the next page to fetch.
            tempStringURL = eachPage.previousURL
            val tempArticles = eachPage.articleList

            // Checked before copying, so an error stops the walk without adding anything; an error
            // page has an empty list in any case.
            if (TextUtils.equals(tempStringURL, ERROR)) {
                Log.d(TAG, "getTopArticles(): tempArticles had ERROR!")
                break
            }

            var j = 0
            run {
                val tempArticleEnd = tempArticles.size - 1
                if (j <= tempArticleEnd) {
                    do {
                        temp.add(tempArticles[j++].copy())
                    } while (j <= tempArticleEnd)
                }
            }

            // An empty previous link means there is no older page. This page's articles have
            // already been copied, so the loop ends after keeping them.
            if (TextUtils.isEmpty(tempStringURL))
                break
        }

        //temp holds the articles of all fetched pages
        var i = 0
        // i is incremented as each item is read, so the continue below moves straight to the next
        // item.
        run {
            val tempEnd = temp.size - 1
            if (i <= tempEnd) {
                do {
                    val tempItem = temp[i++]
                    // An article with an empty date skips the week check and goes on to the push
                    // check.
                    if (!TextUtils.isEmpty(tempItem.date)) {
                        // Skip articles dated more than a week away from today (month/day taken as this year)
                        val dateString = tempItem.date.split("/")
                        val firstInput = Calendar.getInstance()
                        val dateFormat = SimpleDateFormat("yyyy")
                        val year = dateFormat.format(firstInput.time) //This is the current year.
                        Log.d(TAG, "year = " + year)
                        // Dates are "M/DD" and Calendar months are zero-based, so "3/07" becomes 7
                        // March of the current year at midnight. The year comes from today, or is
                        // the year before for a date more than a week ahead, as late December is
                        // in early January. An article dated 20 days ago differs by more than 7
                        // days and is skipped; one dated tomorrow is kept.
                        firstInput.set(dateFormat.format(firstInput.time).toInt(), dateString[0].toInt() - 1, dateString[1].toInt(), 0,0,0)
                        // 3,600 × 24 × 1,000 × 7 = 604,800,000 ms, which still fits in an Int
                        // before it is widened to Long.
                        val aWeekMillis: Long = 3600 * 24 * 1000 * 7
                        if (firstInput.timeInMillis - Calendar.getInstance().timeInMillis > aWeekMillis)
                            firstInput.add(Calendar.YEAR, -1)

                        val timeDiff = Calendar.getInstance().timeInMillis - firstInput.timeInMillis

                        // Absolute value, so articles dated more than a week in the future are
                        // skipped as well.
                        if(Math.abs(timeDiff) > aWeekMillis)
                            continue
                    }
                    // Empty push text never qualifies. "爆" and "XX" always qualify. "X" plus one
                    // digit counts as ten times that digit, so "X3" gives 30: it passes a floor of
                    // "30" but not one of "50". Any other text is read as a whole number, so "62"
                    // passes a floor of "50".
                    if (!TextUtils.isEmpty(tempItem.push)) {
                        if (TextUtils.equals(tempItem.push, "爆")) {
                            if (!isArticleAlreadyExistInTopList(result, tempItem))
                                result.add(tempItem.copy())
                        } else if (tempItem.push[0] == 'X') {
                            if (tempItem.push[1] == 'X') {
                                if (!isArticleAlreadyExistInTopList(result, tempItem))
                                    result.add(tempItem.copy())
                            } else {
                                if (tempItem.push[1].toString().toInt() * 10 >= inputPushNumber.toInt()) {
                                    if (!isArticleAlreadyExistInTopList(result, tempItem))
                                        result.add(tempItem.copy())
                                }
                            }
                        } else {
                            if (tempItem.push.toInt() >= inputPushNumber.toInt()) {
                                if (!isArticleAlreadyExistInTopList(result, tempItem))
                                    result.add(tempItem.copy())
                            }
                        }
                    }

                    // Checked after every item, so the result never holds more than seven entries.
                    if (result.size >= MAX_TOP_ARTICLE_NUM_FOR_EACH_BOARD)
                        break

                } while (i <= tempEnd)
            }
        }

        return result
    }

    /**
     * Downloads one index page and returns its articles in page order, plus the href of the
     * previous page. On any failure it returns a page whose previous link is ERROR and whose list
     * is empty; getTopArticles checks for that value to stop walking.
     */
    private fun getOnePageArticles(inputPreviousURL: String, nowBoardName: String): PttBoardPage {
        val articles = ArrayList<PttListItem>()
        val resultBuilder = StringBuilder()
        var readerPage: InputStreamReader? = null

        val cookieManager = CookieManager()
        // Sets an over18 cookie with value "1" for the site's domain. The store's cookies are
        // joined with ";" into the Cookie request header below.
        val cookie = HttpCookie("over18", ".ptt.cc")
        cookie.maxAge = 100_000_000
        cookie.value = "1"
        cookie.domain = ".ptt.cc"
        cookieManager.cookieStore.add(URI.create(".ptt.cc"), cookie)

        try {
            val tempURL = URL(DOMAIN + inputPreviousURL)

            // The cast holds because DOMAIN is an http or https address.
            val connection = tempURL.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"

            connection.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.cookieStore.cookies))

            readerPage = InputStreamReader(connection.inputStream, "utf8")
            val br = BufferedReader(readerPage)
            // Starting with an empty string makes the first append a no-op. readLine drops line
            // breaks, so the whole body becomes one unbroken string.
            var line: String? = ""
            do {
                resultBuilder.append(line)
                line = br.readLine()
            } while (line != null)
            br.close()
            readerPage.close()

        } catch (e: MalformedURLException) {
            e.printStackTrace()
            Log.d(TAG, "getOnePageArticles(): MalformedURLException!")
            // These Toasts are shown from the AsyncTask's worker thread. doInBackground calls
            // Looper.prepare first so the calls have a Looper.
            Toast.makeText(this, getString(R.string.file_not_found_error_message), Toast.LENGTH_LONG).show()
            return PttBoardPage(ERROR, ArrayList<PttListItem>())
        } catch (e: ProtocolException) {
            e.printStackTrace()
            Log.d(TAG, "getOnePageArticles(): ProtocolException!")
            Toast.makeText(this, getString(R.string.file_not_found_error_message), Toast.LENGTH_LONG).show()
            return PttBoardPage(ERROR, ArrayList<PttListItem>())
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d(TAG, "getOnePageArticles(): IOException!")
            Toast.makeText(this, getString(R.string.file_not_found_error_message), Toast.LENGTH_LONG).show()
            return PttBoardPage(ERROR, ArrayList<PttListItem>())
        } finally {
            // Also closes the page's stream when reading it failed.
            readerPage?.close()
        }

        // The full HTML is written to the log twice per page.
        Log.d(TAG, "WearBoardActivity_result: " + resultBuilder)

        val tempString = resultBuilder.toString()

        Log.d(TAG, "tempString: " + tempString)

        // Keeps this value when the paging div has fewer than two a.wide links, because only the
        // link at index 1 changes it.
        var preURL = "fake"

        val doc = Jsoup.parse(tempString)
        var paragraph1: Element
        try {
            // If there is no paging div, get(0) throws IndexOutOfBoundsException, and the page is
            // reported as ERROR.
            paragraph1 = doc.select("div.btn-group-paging").get(0)
        } catch (exception: NullPointerException) {
            exception.printStackTrace()
            Log.e(TAG, "div.btn-group-paging has some problem!!! (1)")
            return PttBoardPage(ERROR, ArrayList<PttListItem>())
        } catch (exception: IndexOutOfBoundsException) {
            exception.printStackTrace()
            Log.e(TAG, "div.btn-group-paging has some problem!!! (2)")
            return PttBoardPage(ERROR, ArrayList<PttListItem>())
        }

        var paragraph2: Elements

        paragraph2 = paragraph1.select("a.wide")
        var i = 0
        for (e in paragraph2) {
            if (e.attr("href") == "") {
                Log.d(TAG, "====== EMPTY HREF ======")
            } else {
                Log.d(TAG, e.attr("href") + ": " + e.text())
            }

            // Index 1 is the second wide paging button. Its href becomes the previous-page path,
            // and an empty href marks the oldest page with "".
            if (i == 1 && e.attr("href") != "") {
                preURL = e.attr("href")
            } else if (i == 1 && e.attr("href") == "") {
                preURL = ""
            }

            ++i
        }

        try {
            // The class attribute has to equal this whole string exactly. A container whose
            // classes are listed in another order is not found, and the page is reported as ERROR.
            paragraph1 = doc.getElementsByAttributeValue("class", "r-list-container action-bar-margin bbs-screen").get(0)
            paragraph2 = paragraph1.getElementsByAttributeValue("class", "r-ent")
        } catch (e1: IndexOutOfBoundsException) {
            e1.printStackTrace()
            Log.e(TAG, "'class = r-ent' has some problem!!!")
            return PttBoardPage(ERROR, ArrayList<PttListItem>())
        }

        var j = 0
        run {
            val end = paragraph2.size - 1
            if (j <= end) {
                do {
                    val push = paragraph2[j].getElementsByAttributeValue("class", "nrec").text()
                    val title = paragraph2[j].getElementsByAttributeValue("class", "title").text()
                    val url = paragraph2[j].getElementsByAttributeValue("class", "title").select("a").attr("href")
                    // Rows whose title has no link are skipped, so every item has a non-empty URL.
                    if (!TextUtils.isEmpty(url)) {
                        val date = paragraph2[j].getElementsByAttributeValue("class", "date").text()
                        val author = paragraph2[j].getElementsByAttributeValue("class", "author").text()
                        Log.d(TAG, "paragraph2: $push, $title, $url, $date, $author")
                        val tempPttListItem = PttListItem(url, title, author, push, date)
                        tempPttListItem.boardName = nowBoardName

                        // Titles that contain either marker are left out of the list.
                        if (!title.contains("置底") && !title.contains("板規")) {
                            articles.add(tempPttListItem)
                        }
                    }
                } while (++j <= end)
            }
        }
        return PttBoardPage(preURL, articles)
    }

    /**
     * Returns a new page with copies of the articles in reverse order and the same previous link.
     * The input page is not changed.
     */
    private fun reverseList(inputPage: PttBoardPage): PttBoardPage {
        val temp = ArrayList<PttListItem>()
        var i = inputPage.articleList.size - 1
        while (i >= 0) {
            val tempPttListItem = inputPage.articleList[i]
            temp.add(tempPttListItem.copy())
            --i
        }
        return PttBoardPage(inputPage.previousURL, temp)
    }

    /**
     * Compares only URLs. getTopArticles calls this before each add, so no URL appears twice in
     * its result.
     */
    private fun isArticleAlreadyExistInTopList(result: ArrayList<PttListItem>, item: PttListItem): Boolean {
        var i = 0
        run {
            val end = result.size - 1
            if (i <= end) {
                do {
                    if (item.url == result[i++].url) {
                        return true
                    }
                } while (i <= end)
            }
        }
        return false
    }

    /**
     * Returns every board_name in the favorite-board table, in cursor order. The refresh operation
     * builds the new top table from these names.
     */
    private fun getFavorBoardNames(): ArrayList<String> {
        val result = ArrayList<String>()
        val cursor = ProviderUsage.queryMyFavoriteBoard(this, arrayOf("board_name"), null, null, null)
        if (cursor.moveToFirst()) {
            do {
                result.add(cursor.getString(cursor.getColumnIndex("board_name")))
            } while (cursor.moveToNext())
        }
        cursor.close()
        return result
    }

    /**
     * Deletes every already-notified row whose URL is not in recentTopArticles. Insert and delete
     * operations pass an empty list, so after them every already-notified row is removed.
     */
    private fun deleteAlreadyArticleInDBIfNotInRecentTopArticle(recentTopArticles: ArrayList<PttListItem>) {
        val cursor = ProviderUsage.queryAlreadyNotified(this, null, null, null, null)
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getString(cursor.getColumnIndex("id"))
                val articleURL = cursor.getString(cursor.getColumnIndex("article_url"))

                var isModify = false

                run {
                    var i = 0
                    run {
                        val end = recentTopArticles.size - 1
                        if (i <= end) {
                            do {
                                if (recentTopArticles[i++].url == articleURL) {
                                    isModify = true
                                    // Leaves the inner run block as soon as a match is found, so
                                    // the rest of the list is not scanned.
                                    return@run
                                }
                            } while (i <= end)
                        }
                    }
                }

                if (!isModify) {
                    // Deletes by this row's id while the same table is still being walked with the
                    // cursor.
                    ProviderUsage.deleteAlreadyNotified(this, "id=?", arrayOf(id))
                }

            } while (cursor.moveToNext())
        }

        cursor.close()
    }

    /**
     * Reads every top-table row, header rows included, into a JSON array. It sends {error: 0,
     * top_list_array: [...]} to the watch. If any item fails to serialize, error is set to 1 and
     * the array is not sent.
     */
    private fun refreshTopOnWear() {
        val resultJson = JSONObject()
        val resultArray = JSONArray()

        val cursor = ProviderUsage.queryTopArticle(this, null, null, null, null)
        if (cursor.moveToFirst()) {
            do {
                val articleURL = cursor.getString(cursor.getColumnIndex("article_url"))
                val articleTitle = cursor.getString(cursor.getColumnIndex("article_title"))
                val authorName = cursor.getString(cursor.getColumnIndex("author"))
                val pushCount = cursor.getString(cursor.getColumnIndex("push"))
                val articleDate = cursor.getString(cursor.getColumnIndex("date"))
                val boardName = cursor.getString(cursor.getColumnIndex("board_name"))
                val tempJSON = JSONObject()

                try {
                    tempJSON.put("article_url", articleURL)
                    tempJSON.put("article_title", articleTitle)
                    tempJSON.put("author", authorName)
                    tempJSON.put("push", pushCount)
                    tempJSON.put("date", articleDate)
                    tempJSON.put("board_name", boardName)
                    resultArray.put(tempJSON)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    try {
                        resultJson.put(ERROR, 1)
                    } catch (e1: JSONException) {
                        e1.printStackTrace()
                    }

                }

            } while (cursor.moveToNext())
        }
        cursor.close()

        // The array is added only when no item failed.
        if(!resultJson.has(ERROR))
        {
            try {
                resultJson.put(ERROR, 0)
                resultJson.put("top_list_array", resultArray)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // Runs on its own thread, so its blocking await calls do not hold up the AsyncTask.
        SendToDataLayerThread("/response_top_list", resultJson.toString()).start()
    }

    /**
     * Returns true because the work goes on in OperationAsyncTask; the job only ends when
     * onPostExecute calls jobFinished.
     */
    override fun onStartJob(params: JobParameters?): Boolean {

        // With no parameters, the job reports itself finished and does no work.
        if (params == null) {
            jobFinished(params, false)
            return false
        }

        mParams = params

        mGoogleClient.connect()

        // A missing extra becomes an empty string, which matches none of the operation types, so
        // the task does nothing.
        val operationType = params.extras?.getString(KEY_SERVICE_OPERATION_TYPE) ?: ""
        val boardName = params.extras.getString(KEY_BOARD_NAME) ?: ""

        OperationAsyncTask(operationType, boardName).execute()
        return true
    }

    /**
     * Returning false means a stopped job is not rescheduled. The running task is not cancelled
     * here.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }

    override fun onConnected(p0: Bundle?) {

    }

    override fun onConnectionSuspended(p0: Int) {

    }

    override fun onConnectionFailed(p0: ConnectionResult) {

    }

    /**
     * Gets the nodes connected at that moment and sends the message as bytes to each one on mPath,
     * waiting for each send. Kotlin's toByteArray encodes the text as UTF-8. With no nodes
     * connected, nothing is sent.
     */
    inner class SendToDataLayerThread(var mPath: String, var mMessage: String) : Thread() {

        override fun run() {
            val nodes = Wearable.NodeApi.getConnectedNodes(mGoogleClient).await().nodes

            for (node in nodes) {
                val sendMessageResult = Wearable.MessageApi
                        .sendMessage(mGoogleClient, node.id, mPath, mMessage.toByteArray()).await()

                if (sendMessageResult.status.isSuccess) {
                    Log.v(TAG, "Message: {$mMessage} sent to: " + node.displayName)
                } else {
                    Log.v(TAG, "ERROR: failed to send Message")
                }
            }
        }
    }

    /**
     * Performs one operation: IS_INSERT adds one board's top articles, IS_DELETE removes one
     * board's rows, and IS_REFRESH rebuilds the table from the favorite boards. Afterwards it
     * prunes the already-notified table, and after a refresh it may post a notification.
     */
    private inner class OperationAsyncTask(inputOperationType: String, inputBoardName: String) : AsyncTask<Void, Void, Void>() {

        /**
         * The strings are held only through weak references. If either one has been cleared when
         * doInBackground runs, the task returns without doing anything.
         */
        val mOperationTypeRef = WeakReference(inputOperationType)
        val mBoardNameRef = WeakReference(inputBoardName)

        override fun doInBackground(vararg params: Void): Void? {
            val operationType = mOperationTypeRef.get()
            val boardName = mBoardNameRef.get()

            if (operationType == null || boardName == null) {
                return null
            } else if (Looper.myLooper() == null) {
                // Prepares a Looper on the worker thread so the Toast calls in getOnePageArticles
                // can run there.
                Looper.prepare()
            }

            val tempAlreadyArticle = ArrayList<PttListItem>()

            // Only a non-empty board name is inserted. New rows go after the current largest id,
            // so existing rows stay in place.
            if (operationType == IS_INSERT && boardName.isNotEmpty()) {
                Log.d(TAG, "doInBackground(): start operation_insert!")
                val currentTopArticle = getTopArticles(boardName, mSPref.getString("push_floor", "50").toString())

                var idInDatabase: Int
                run {
                    val cursor = ProviderUsage.queryTopArticle(this@UpdateTopService, arrayOf("MAX(id)"), null, null, null)
                    // If the query returns no row, numbering starts from 0.
                    idInDatabase = if (cursor.moveToFirst()) cursor.getInt(0) else 0
                    cursor.close()
                }


                var value: ContentValues
                // A board header row is written only when the board has at least one top article.
                // It has an empty URL and only the board name filled in.
                if (currentTopArticle.size > 0) {

                    value = ContentValues()
                    value.put("id", idInDatabase + 1)
                    value.put("article_url", "")
                    value.put("article_title", "")
                    value.put("author", "")
                    value.put("push", "")
                    value.put("date", "")
                    value.put("board_name", boardName)

                    Log.d(TAG, "kkman insert boardName!!!")
                    ProviderUsage.insertTopArticle(this@UpdateTopService, value)
                    idInDatabase += 1
                }

                for (i in currentTopArticle.indices) {
                    Log.v(TAG, currentTopArticle[i].push + " " + currentTopArticle[i].title + ", url = " + DOMAIN + currentTopArticle[i].url)
                    value = ContentValues()

                    // Ids follow on from the header. Example: if the largest id is 9, the header
                    // gets 10 and the articles get 11, 12, and so on.
                    idInDatabase += 1

                    value.put("id", idInDatabase)
                    value.put("article_url", currentTopArticle[i].url)
                    value.put("article_title", currentTopArticle[i].title)
                    value.put("author", currentTopArticle[i].author)
                    value.put("push", currentTopArticle[i].push)
                    value.put("date", currentTopArticle[i].date)
                    value.put("board_name", currentTopArticle[i].boardName)

                    ProviderUsage.insertTopArticle(this@UpdateTopService, value)
                }
                Log.d(TAG, "doInBackground(): finished operation_insert!")

            } else if (operationType == IS_DELETE) {
                Log.d(TAG, "doInBackground(): start operation_delete!")

                // Header and article rows both carry the board name, so this removes both.
                ProviderUsage.deleteTopArticle(this@UpdateTopService, "board_name=?", arrayOf(boardName))

                Log.d(TAG, "doInBackground(): finished operation_delete!")
            } else if (operationType == IS_REFRESH) {
                Log.d(TAG, "doInBackground(): start operation_refresh!")

                // Ids start again from 0, because the whole table is replaced further down.
                var idInDatabase = 0
                val boardNamesVector = ArrayList<String>()
                var currentTopArticleVector: ArrayList<PttListItem>
                val currentTopArticleForFavorBoardVector = ArrayList<ContentValues>()

                // Boards are processed in the order getFavorBoardNames returns them; each one is
                // fetched over the network in turn.
                boardNamesVector.addAll(getFavorBoardNames())

                var i = 0
                run {
                    val end = boardNamesVector.size - 1
                    if (i <= end) {
                        do {
                            currentTopArticleVector = getTopArticles(boardNamesVector[i], mSPref.getString("push_floor", "50").toString())
                            if (currentTopArticleVector.size > 0) {
                                val value = ContentValues()
                                value.put("id", idInDatabase)
                                value.put("article_url", "")
                                value.put("article_title", "")
                                value.put("author", "")
                                value.put("push", "")
                                value.put("date", "")
                                value.put("board_name", boardNamesVector[i])
                                currentTopArticleForFavorBoardVector.add(value)
                                // Example: if board A has two articles and board B has none, A's
                                // header gets id 0 and its articles get 1 and 2, and B gets no
                                // rows at all.
                                ++idInDatabase
                            }

                            var j = 0
                            run {
                                val end2 = currentTopArticleVector.size - 1
                                if (j <= end2) {
                                    do {
                                        Log.v(TAG, currentTopArticleVector[j].push + " " + currentTopArticleVector[j].title + ", url = " + DOMAIN + currentTopArticleVector[j].url)
                                        val value = ContentValues()

                                        value.put("id", idInDatabase)
                                        value.put("article_url", currentTopArticleVector[j].url)
                                        value.put("article_title", currentTopArticleVector[j].title)
                                        value.put("author", currentTopArticleVector[j].author)
                                        value.put("push", currentTopArticleVector[j].push)
                                        value.put("date", currentTopArticleVector[j].date)
                                        value.put("board_name", currentTopArticleVector[j].boardName)

                                        currentTopArticleForFavorBoardVector.add(value)
                                        ++idInDatabase

                                        // Gathers every current top article so the prune step
                                        // afterwards keeps already-notified rows that are still in
                                        // the top list.
                                        tempAlreadyArticle.add(currentTopArticleVector[j].copy())
                                    } while (++j <= end2)
                                }
                            }
                        } while (++i <= end)
                    }
                }

                // The new rows are built fully in memory before this delete, so the table is empty
                // only from here until the inserts finish.
                ProviderUsage.deleteTopArticle(this@UpdateTopService, null, null)
                run {
                    var j = 0
                    run {
                        val end1 = currentTopArticleForFavorBoardVector.size - 1
                        if (j <= end1) {
                            do {
                                ProviderUsage.insertTopArticle(this@UpdateTopService, currentTopArticleForFavorBoardVector[j])
                            } while (++j <= end1)
                        }
                    }
                }

                // Runs after the inserts, so the watch receives the rebuilt table.
                refreshTopOnWear()

                Log.d(TAG, "doInBackground(): finish operation_refresh!")
            } else {
                return null
            }

            // Every operation that reaches this line runs the prune. Only a refresh fills
            // tempAlreadyArticle.
            deleteAlreadyArticleInDBIfNotInRecentTopArticle(tempAlreadyArticle)

            Log.d(TAG, "doInBackground(): NOTIFICATION_SWITCH_KEY = " + mSPref.getBoolean("notification_on", true))
            Log.d(TAG, "doInBackground(): operationType = " + operationType)

            // For Notification
            if (mSPref.getBoolean("notification_on",true) && operationType == IS_REFRESH) {

                // The getter excludes header rows and articles that have already been notified,
                // and returns null when nothing is left.
                val notificationArticle = randomTopArticle

                if (notificationArticle != null) {
                    val openArticleOnWearService = Intent(this@UpdateTopService, OpenArticleOnWearService::class.java)
                    openArticleOnWearService.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

                    openArticleOnWearService.putExtra("article_url", notificationArticle.url)
                    openArticleOnWearService.putExtra("article_title", notificationArticle.title)
                    openArticleOnWearService.putExtra("author", notificationArticle.author)
                    openArticleOnWearService.putExtra("push", notificationArticle.push)
                    openArticleOnWearService.putExtra("date", notificationArticle.date)
                    openArticleOnWearService.putExtra("board_name", notificationArticle.boardName)


                    // From Android 12 every PendingIntent must declare its mutability, hence
                    // FLAG_MUTABLE on those versions. FLAG_UPDATE_CURRENT creates the PendingIntent,
                    // or gives an existing one this article's extras.
                    val watch_browse = PendingIntent.getService(this@UpdateTopService, 3,
                            openArticleOnWearService,
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE} else PendingIntent.FLAG_UPDATE_CURRENT)



                    val watch_browse_action = NotificationCompat.Action.Builder(R.drawable.open_article_watch, "在手錶上查看", watch_browse).build()

                    // Uses request code 2, different from the watch action's 3, so neither
                    // PendingIntent replaces the other. Tapping the notification opens the
                    // article's full address with ACTION_VIEW.
                    val web_browse = PendingIntent.getActivity(this@UpdateTopService,
                            2, Intent(Intent.ACTION_VIEW, Uri.parse(DOMAIN + notificationArticle.url)), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)


                    //2. Push out a notification to people, regardless they are seeing phone or wear
                    val defaultUri = RingtoneManager.getActualDefaultRingtoneUri(this@UpdateTopService, RingtoneManager.TYPE_NOTIFICATION)
                    Log.d(TAG, "doInBackground(): sNeedPopOutNotification = " + sNeedPopOutNotification)

                    // The flag lives in the companion object and starts false, so the first
                    // qualifying refresh shows no notification and only sets the flag. Either way,
                    // the chosen article is still recorded at the end of this branch.
                    if (sNeedPopOutNotification) {

                        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // Created without a channel id; on Android O and later, the channel is set
                        // below before the notification is built.
                        val builder = NotificationCompat.Builder(this@UpdateTopService)

                        builder.setSmallIcon(R.mipmap.ic_launcher)
                        builder.setContentTitle("推薦熱門文章")
                                .setContentText(notificationArticle.title)
                                .setContentIntent(web_browse)
                                .extend(NotificationCompat.WearableExtender().addAction(watch_browse_action))
                                .setAutoCancel(true)

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val mChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID_DEFAULT,
                                    NOTIFICATION_CHANNEL_NAME,
                                    NotificationManager.IMPORTANCE_DEFAULT)

                            // The channel is deleted and created again with the same id, name and
                            // importance each time a notification is posted.
                            notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID_DEFAULT)
                            notificationManager.createNotificationChannel(mChannel)
                            builder.setChannelId(NOTIFICATION_CHANNEL_ID_DEFAULT)
                        }

                        val notification = builder.build()

                        // Every notification uses the same id, so a new one replaces the one shown
                        // before.
                        notificationManager.notify(NOTIFICATION_NOTIFY_ID, notification)

                    } else {
                        sNeedPopOutNotification = true
                    }

                    // Recording the article keeps randomTopArticle from choosing it again, as long
                    // as the prune step keeps its row.
                    insertAlreadyArticle(notificationArticle)
                }
            }
            return null
        }

        /**
         * Reports the job as finished without asking for a reschedule, which ends the work
         * onStartJob started.
         */
        override fun onPostExecute(result: Void?) {
            jobFinished(mParams, false)
            super.onPostExecute(result)
        }
    }

    companion object {
        private const val TAG = "UpdateTopService"
        /**
         * Read from the bbs.domain system property when it is set, otherwise the default site.
         * Relative article and index paths are appended to this value.
         */
        val DOMAIN: String = System.getProperty("bbs.domain", "https://www.ptt.cc")
        private const val NOTIFICATION_NOTIFY_ID = 29419

        private const val NOTIFICATION_CHANNEL_ID_DEFAULT = "wear_ptt_channel_id_default"
        private const val NOTIFICATION_CHANNEL_NAME = "Wear PTT Sound Channel"


        /**
         * The largest number of articles getTopArticles returns for one board.
         */
        private const val MAX_TOP_ARTICLE_NUM_FOR_EACH_BOARD = 7
        private const val MAX_PAGE_NUM = 10

        /**
         * Used in two ways: as a page's previous link to signal a failed fetch, and as the status
         * key in the JSON sent to the watch.
         */
        private const val ERROR = "error"

        /**
         * Keys for the job extras that onStartJob reads.
         */
        const val KEY_SERVICE_OPERATION_TYPE = "key_service_operation_type"
        var sNeedPopOutNotification = false

        /**
         * The values compared against the operation type in doInBackground; any other value does
         * nothing.
         */
        const val IS_INSERT = "isInsert"
        const val IS_DELETE = "isDelete"
        const val IS_REFRESH = "isRefresh"
        const val UPDATE_TOP_SERVICE_JOB_ID = 29418
        const val KEY_BOARD_NAME = "key_board_name"
    }
}
