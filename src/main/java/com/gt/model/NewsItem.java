/*
 * Carries one article's fields between screens: as a Parcelable for a single item and by Java
 * serialization inside a list extra. A topic item is one whose topic is non-empty.
 */
package com.gt.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One article of a list. A topic item leads to a feature list instead of an article.
 */
public class NewsItem implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	private String title;
	private String content;
	private String url;
	private String topic;
	private String disqusID;
	private String thumbnail;

	public NewsItem() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** An item whose feed gives no content has an empty one. */
	public String getContent() {
		// Because Preferences stores this value, a favorite saved without content reads back as ""
		// rather than null.
		return content != null ? content : "";
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getDisqusID() {
		return disqusID;
	}

	public void setDisqusID(String disqusID) {
		this.disqusID = disqusID;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * A null topic and an empty topic both mean a plain article.
	 */
	public boolean isTopic() {
		return topic != null && topic.length() > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order written here must match the order CREATOR reads, so a new field goes in at the
		// same place in both.
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(url);
		dest.writeString(topic);
		dest.writeString(disqusID);
		dest.writeString(thumbnail);
	}

	public static final Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>() {
		// Starts from the no-argument constructor and fills the fields directly.
		public NewsItem createFromParcel(Parcel in) {
			NewsItem item = new NewsItem();
			item.title = in.readString();
			item.content = in.readString();
			item.url = in.readString();
			item.topic = in.readString();
			item.disqusID = in.readString();
			item.thumbnail = in.readString();
			return item;
		}

		public NewsItem[] newArray(int size) {
			return new NewsItem[size];
		}
	};
}
