/*
 * Mutable store record filled through setters and passed between screens as a Parcel.
 * writeToParcel writes the five strings first and then the three ints. The private Parcel
 * constructor reads them back in that same order, and CREATOR is the entry point Android uses to
 * rebuild the object.
 */
package com.torrotor.mobile.scj.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 门店：搜索、推荐和卡包里的商家；Parcelable，以便随Intent传给领卡页。
 */
public class Store implements Parcelable {
	private String id;
	private String name;
	private String address;
	private String telephone;
	// 联系人
	private String contact;
	// 距离（米）
	private int distance;
	// 好评率（百分数）
	private int rate;
	private int commentCount;

	/**
	 * For building a record field by field: the ints start at zero and the strings at null.
	 */
	public Store() {
	}

	/**
	 * The order must match writeToParcel exactly: five strings, then distance, rate and
	 * commentCount. Any mismatch shifts every later value.
	 */
	private Store(Parcel in) {
		id = in.readString();
		name = in.readString();
		address = in.readString();
		telephone = in.readString();
		contact = in.readString();
		distance = in.readInt();
		rate = in.readInt();
		commentCount = in.readInt();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(telephone);
		dest.writeString(contact);
		dest.writeInt(distance);
		dest.writeInt(rate);
		dest.writeInt(commentCount);
	}

	/**
	 * Android needs this field to be public static and named CREATOR in order to unparcel Store.
	 */
	public static final Parcelable.Creator<Store> CREATOR = new Parcelable.Creator<Store>() {
		@Override
		public Store createFromParcel(Parcel in) {
			return new Store(in);
		}

		@Override
		public Store[] newArray(int size) {
			return new Store[size];
		}
	};
}
