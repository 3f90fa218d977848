/*
 * Card transaction record that is filled through setters and sent to the detail screen as a
 * Parcel. The service items are kept as one comma-joined string and are split only when read,
 * through getItems or getItemsText. The Parcel constructor and writeToParcel handle the same
 * thirteen fields in the same order.
 */
package com.torrotor.mobile.scj.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 会员卡的一条流水（消费或充值）；Parcelable，以便随Intent传给流水详情页。
 */
public class CardRecord implements Parcelable {
	/** 流水类型的说明，按 type - 1 取：1 消费，2 充值 */
	public static final String[] TYPE_DESC = { "消费", "充值" };

	private String id;
	private String cardId;
	private String storeId;
	private String storeName;
	private int type;
	private String created;
	// 服务大类名称
	private String categories;
	// 服务项目名称，以逗号分隔
	private String items;
	/**
	 * Stored as an int, unlike Card's float balance, so fractional amounts cannot be held here.
	 */
	private int money;
	// 流水号
	private String serials;
	// 留言
	private String info;
	private String operator;
	/**
	 * Set and parcelled, but no getter in this class reads it back.
	 */
	private long commentId;

	public CardRecord() {
	}

	private CardRecord(Parcel in) {
		id = in.readString();
		cardId = in.readString();
		storeId = in.readString();
		storeName = in.readString();
		type = in.readInt();
		created = in.readString();
		categories = in.readString();
		items = in.readString();
		money = in.readInt();
		serials = in.readString();
		info = in.readString();
		operator = in.readString();
		commentId = in.readLong();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}

	/** 逐个的服务项目，没有项目时为空列表 */
	public ArrayList<String> getItems() {
		// A new list is built on every call, so callers may change it without touching the record.
		ArrayList<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(items)) {
			// Empty pieces in the middle are kept and trailing ones dropped: "wash,,wax" gives
			// three items with an empty second, and "wash," gives one.
			list.addAll(Arrays.asList(items.split(",")));
		}
		return list;
	}

	/** 服务项目，一行一个 */
	public String getItemsText() {
		// For items "wash,wax" this returns wash and wax on two lines; with no items it returns an
		// empty string.
		return TextUtils.join("\n", getItems());
	}

	public void setItems(String items) {
		this.items = items;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public String getSerials() {
		return serials;
	}

	public void setSerials(String serials) {
		this.serials = serials;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public void setCommentId(long commentId) {
		this.commentId = commentId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(cardId);
		dest.writeString(storeId);
		dest.writeString(storeName);
		dest.writeInt(type);
		dest.writeString(created);
		dest.writeString(categories);
		// items is parcelled as the raw comma string, not as the split list.
		dest.writeString(items);
		dest.writeInt(money);
		dest.writeString(serials);
		dest.writeString(info);
		dest.writeString(operator);
		// The long commentId is written last, matching readLong as the final read in
		// CardRecord(Parcel).
		dest.writeLong(commentId);
	}

	/**
	 * The Parcelable machinery finds this field by the name CREATOR when it rebuilds a record from
	 * an Intent.
	 */
	public static final Parcelable.Creator<CardRecord> CREATOR = new Parcelable.Creator<CardRecord>() {
		@Override
		public CardRecord createFromParcel(Parcel in) {
			return new CardRecord(in);
		}

		@Override
		public CardRecord[] newArray(int size) {
			return new CardRecord[size];
		}
	};
}
