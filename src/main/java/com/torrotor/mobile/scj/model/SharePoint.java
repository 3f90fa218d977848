/*
 * Mutable share record that is filled through setters and then flattened into a Parcel so it can
 * travel in an Intent. writeToParcel writes the fields in a fixed order, and the private Parcel
 * constructor reads them back in exactly that order. CREATOR is what Android calls to rebuild the
 * object on the receiving side. Counts and voice length are kept as strings, while coordinates are
 * doubles.
 */
package com.torrotor.mobile.scj.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一条随手拍分享：照片（含尺寸）、语音、位置、昵称、时间、赞数和评论数；Parcelable，以便随Intent传给分享详情页。
 */
public class SharePoint implements Parcelable {
	private String id;
	// 照片的宽高（像素）
	private int width;
	private int height;
	// 照片和语音的地址前缀
	private String url;
	// 照片名
	private String image;
	// 语音名和语音秒数
	private String voice;
	private String voiceLength;
	private double latitude;
	private double longitude;
	private String address;
	private String nickname;
	private String time;
	private String praiseCount;
	private String commentCount;

	/**
	 * Used when building a record field by field: strings start as null and numbers as zero until
	 * the setters run.
	 */
	public SharePoint() {
	}

	/**
	 * Reads must match writeToParcel slot for slot: id, width, height, url, image, voice,
	 * voiceLength, latitude, longitude, address, nickname, time, praiseCount, commentCount. A new
	 * field has to go in at the same position in both methods, or every later value is read from
	 * the wrong slot.
	 */
	private SharePoint(Parcel in) {
		id = in.readString();
		width = in.readInt();
		height = in.readInt();
		url = in.readString();
		image = in.readString();
		voice = in.readString();
		voiceLength = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		address = in.readString();
		nickname = in.readString();
		time = in.readString();
		praiseCount = in.readString();
		commentCount = in.readString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public String getVoiceLength() {
		return voiceLength;
	}

	public void setVoiceLength(String voiceLength) {
		this.voiceLength = voiceLength;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(String praiseCount) {
		this.praiseCount = praiseCount;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special contents flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeString(url);
		dest.writeString(image);
		dest.writeString(voice);
		dest.writeString(voiceLength);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(address);
		dest.writeString(nickname);
		dest.writeString(time);
		dest.writeString(praiseCount);
		dest.writeString(commentCount);
	}

	/**
	 * Android finds this public static field by its exact name when it rebuilds SharePoint objects
	 * and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<SharePoint> CREATOR = new Parcelable.Creator<SharePoint>() {
		@Override
		public SharePoint createFromParcel(Parcel in) {
			return new SharePoint(in);
		}

		@Override
		public SharePoint[] newArray(int size) {
			return new SharePoint[size];
		}
	};
}
