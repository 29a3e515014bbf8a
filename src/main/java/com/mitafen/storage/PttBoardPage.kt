/*
 * Holds a board page's articles and its previous-page URL.
 */
package com.mitafen.storage

data class PttBoardPage(val previousURL: String,
                        val articleList: ArrayList<PttListItem>) {

    private var mPreviousURL: String? = this.previousURL

    /**
     * Returns true when that URL is empty.
     */
    fun isPreviousURLNull(): Boolean {
        return !(mPreviousURL != null && mPreviousURL!!.isNotEmpty())
    }
}
