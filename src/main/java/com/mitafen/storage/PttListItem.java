/*
 * Holds one list row as public mutable fields. Rows are filled through a constructor or field by
 * field, and copy makes a new instance holding the same values.
 */
package com.mitafen.storage;

public class PttListItem {

	public String author;
	public String title;
	public String subtitle;
	public String push;
	public String date;
	public String url;

	public String boardName;

	public PttListItem() {
	}

	/**
	 * Sets only url, title and subtitle, so author, push, date and boardName stay null.
	 */
	public PttListItem(String url, String title, String subtitle) {
		this.title = title;
		this.url = url;
		this.subtitle = subtitle;
	}

	/**
	 * Sets the other fields but not subtitle or boardName, which stay null.
	 */
	public PttListItem(String url, String title, String author, String push,
			String date) {
		this.title = title;
		this.url = url;
		this.author = author;
		this.push = push;
		this.date = date;
	}

	/**
	 * Copies every field, including boardName, which no constructor sets. Reassigning a field on
	 * the copy leaves this item unchanged.
	 */
	public PttListItem copy() {
		PttListItem sameItem = new PttListItem();
		sameItem.url = this.url;
		sameItem.title = this.title;
		sameItem.subtitle = this.subtitle;
		sameItem.push = this.push;
		sameItem.date = this.date;
		sameItem.author = this.author;
		sameItem.boardName = this.boardName;
		return sameItem;
	}

}
