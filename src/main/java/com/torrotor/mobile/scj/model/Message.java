/*
 * Message model that can be built empty or from its five core fields, and crosses screens as a
 * Parcel. The image fields are set separately and travel after the core fields.
 */
package com.torrotor.mobile.scj.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一条消息：系统或门店消息，门店消息可带一张图片及其链接；Parcelable，以便随Intent传给消息详情页。
 */
public class Message implements Parcelable {
	private String id;
	// 消息类型，1为系统消息
	private int type;
	private String title;
	private String content;
	private String created;
	// 图片名、图片地址前缀和点开图片后的链接
	private String imageId;
	private String imageUrl;
	private String imageLink;

	/**
	 * Used by code that fills a message through setters.
	 */
	public Message() {
	}

	public Message(String id, int type, String title, String content, String created) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.content = content;
		this.created = created;
	}

	private Message(Parcel in) {
		// Java evaluates constructor arguments left to right, so this reads id, type, title,
		// content and created in the order writeToParcel wrote them. The image fields must be read
		// after them.
		this(in.readString(), in.readInt(), in.readString(), in.readString(), in.readString());
		imageId = in.readString();
		imageUrl = in.readString();
		imageLink = in.readString();
	}

	/**
	 * type has no setter, so it can only be given through the five-argument constructor or a
	 * Parcel.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageLink() {
		return imageLink;
	}

	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(type);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(created);
		// The three image fields are written after the values read by this(...), so their order
		// must match the three reads that follow it in Message(Parcel).
		dest.writeString(imageId);
		dest.writeString(imageUrl);
		dest.writeString(imageLink);
	}

	/**
	 * Android finds this field by the name CREATOR when it rebuilds a Message; newArray serves
	 * typed array reads.
	 */
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
}
