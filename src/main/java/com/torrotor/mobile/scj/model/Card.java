/*
 * Member card model that is filled through setters and passed between screens as a Parcel.
 * writeToParcel and the private Parcel constructor handle the same thirteen fields in the same
 * order, with booleans sent as ints.
 */
package com.torrotor.mobile.scj.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 会员卡：卡包列表里的一张卡及其门店；Parcelable，以便随Intent传给卡详情页。
 */
public class Card implements Parcelable {
	private String id;
	private String number;
	private String name;
	// 卡类型，2为折扣卡，其余为储值卡
	private int type;
	private String expire;
	private String discount;
	// 主门店Id，门店标记按它记
	private String storeId;
	private String branchId;
	private String contact;
	private String address;
	// 余额
	private float money;
	private boolean hasNewFlow;
	private boolean hasNewMsg;

	/**
	 * Used by code that builds a card through setters; the Parcel constructor is private and
	 * reached only through CREATOR.
	 */
	public Card() {
	}

	private Card(Parcel in) {
		id = in.readString();
		number = in.readString();
		name = in.readString();
		type = in.readInt();
		expire = in.readString();
		discount = in.readString();
		storeId = in.readString();
		branchId = in.readString();
		contact = in.readString();
		address = in.readString();
		money = in.readFloat();
		// Reads back the 1 or 0 written by writeToParcel; any value other than 1 gives false.
		hasNewFlow = in.readInt() == 1;
		hasNewMsg = in.readInt() == 1;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * expire has no getter, but it is still parcelled, so a card rebuilt from a Parcel keeps it.
	 */
	public void setExpire(String expire) {
		this.expire = expire;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getBranchId() {
		return branchId;
	}

	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public float getMoney() {
		return money;
	}

	public void setMoney(float money) {
		this.money = money;
	}

	/**
	 * The getter is named hasNewFlow, while the other flag uses isHasNewMsg.
	 */
	public boolean hasNewFlow() {
		return hasNewFlow;
	}

	public void setHasNewFlow(boolean hasNewFlow) {
		this.hasNewFlow = hasNewFlow;
	}

	public boolean isHasNewMsg() {
		return hasNewMsg;
	}

	public void setHasNewMsg(boolean hasNewMsg) {
		this.hasNewMsg = hasNewMsg;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the read order in Card(Parcel). A new field must go at the same
		// position in both, or every later field is read into the wrong slot.
		dest.writeString(id);
		dest.writeString(number);
		dest.writeString(name);
		dest.writeInt(type);
		dest.writeString(expire);
		dest.writeString(discount);
		dest.writeString(storeId);
		dest.writeString(branchId);
		dest.writeString(contact);
		dest.writeString(address);
		dest.writeFloat(money);
		dest.writeInt(hasNewFlow ? 1 : 0);
		dest.writeInt(hasNewMsg ? 1 : 0);
	}

	/**
	 * Android looks up this field by the exact name CREATOR to rebuild a Card, for example one
	 * taken from an Intent. newArray serves typed array reads.
	 */
	public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
		@Override
		public Card createFromParcel(Parcel in) {
			return new Card(in);
		}

		@Override
		public Card[] newArray(int size) {
			return new Card[size];
		}
	};
}
