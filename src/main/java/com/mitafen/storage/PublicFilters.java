/*
 * Gathers the string constants that several parts of the app must agree on: filter names under the
 * mitafen.ptt prefix, request and response paths, and two message strings. Nothing is computed
 * here, so a sender and a receiver only match when both use the same constant.
 */
package com.mitafen.storage;

// keep the publicFilters in this class

public class PublicFilters {

	// local filters
	public static final String TOP_LIST_FILTER = "mitafen.ptt.topList";
	/**
	 * Every filter shares the mitafen.ptt prefix and must stay distinct from the others.
	 */
	public static final String ARTICLE_LIST_FILTER = "mitafen.ptt.articleList";
	public static final String ARTICLE_CONTENT_FILTER = "mitafen.ptt.articleContent";
	public static final String FAVORITE_LIST_FILTER = "mitafen.ptt.favoriteList";
	public static final String CLOSE_SPLASH_FILTER = "mitafen.ptt.closeSplash";
	/**
	 * The value ends in refreshPhoneScreen, which does not mirror the constant's name.
	 */
	public static final String REFRESH_PHONE_LIST = "mitafen.ptt.refreshPhoneScreen";

	// Data layer paths
	// For request
	public static final String REQUEST_TOP_LIST_PATH = "/REQUEST_TOP_LIST";
	public static final String REQUEST_ARTICLE_LIST_PATH = "/REQUEST_ARTICLE_LIST";
	public static final String REQUEST_ARTICLE_CONTENT_PATH = "/REQUEST_ARTICLE_CONTENT";
	public static final String REQUEST_FAVOR_LIST_PATH = "/REQUEST_FAVOR_LIST";
	public static final String REQUEST_ADD_FAVOR_BY_HOT_PATH = "/add_favor_by_hot";
	public static final String REQUEST_REFRESH_WATCH_FAVOR_PATH = "/refresh_watch_favor";
	public static final String REQUEST_START_ACTIVITY_PATH = "/start_activity";
	public static final String REQUEST_SAVE_LATER_PATH = "/save_later";
	/**
	 * The value starts with a capital, unlike most paths here, so it has to be copied exactly.
	 */
	public static final String REFRESH_PHONE_FAVOR_BY_WATCH_PATH = "/Refresh_phone_favor";
	public static final String REQUEST_DELETE_FAVOR_FROM_WATCH_PATH = "/request_delete_favor_from_watch";

	// for response
	public static final String RESPONSE_TOP_LIST_PATH = "/response_top_list";
	/**
	 * The article list response uses the short /board path rather than a response_ name.
	 */
	public static final String RESPONSE_ARTICLE_LIST_PATH = "/board";
	public static final String RESPONSE_ARTICLE_CONTENT_PATH = "/article_content";
	public static final String RESPONSE_FAVOR_LIST_PATH = "/favor_list";
	public static final String RESPONSE_FINISHED_INSERT_FAVOR_PATH = "/response_finished_insert_favor";
	public static final String OPEN_ARTICLE_ON_WEAR_PATH = "/open_article_on_wear";

	/**
	 * These two message strings have no leading slash, unlike the path constants above.
	 */
	public static final String RESPONSE_FINISHED_INSERT_FAVOR_MESSAGE = "response_finished_insert_favor_message";
	public static final String REFRESH_WATCH_FAVOR_MESSAGE = "Refresh_Favor";

}
