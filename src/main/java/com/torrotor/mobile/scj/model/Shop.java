/*
 * Shop record that stays fixed after construction except for its comment count. writeToParcel
 * flattens it, and CREATOR rebuilds it by feeding the Parcel reads straight into the constructor,
 * so the write order and the constructor's parameter order must agree.
 */
package com.torrotor.mobile.scj.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 门店：列表、详情和订单里的商家信息；Parcelable，以便随Intent传给门店详情页。
 */
public class Shop implements Parcelable {
	private String spId;
	private String spNm;
	private String spAddr;
	private String cover;
	private String phone;
	private String score;
	private int commentCnt;
	private String lng;
	private String lat;
	// 距离（米），"0"表示不显示
	private String dis;
	private String remark;

	public Shop(String spId, String spNm, String spAddr, String cover,
			String phone, String score, int commentCnt, String lng, String lat,
			String dis, String remark) {
		this.spId = spId;
		this.spNm = spNm;
		this.spAddr = spAddr;
		this.cover = cover;
		this.phone = phone;
		this.score = score;
		this.commentCnt = commentCnt;
		this.lng = lng;
		this.lat = lat;
		this.dis = dis;
		this.remark = remark;
	}

	public String getSpId() {
		return spId;
	}

	public String getSpNm() {
		return spNm;
	}

	public String getSpAddr() {
		return spAddr;
	}

	public String getCover() {
		return cover;
	}

	public String getPhone() {
		return phone;
	}

	public String getScore() {
		return score;
	}

	public int getCommentCnt() {
		return commentCnt;
	}

	/**
	 * commentCnt is the only value that can change after construction; every other field is set
	 * once by the constructor.
	 */
	public void setCommentCnt(int commentCnt) {
		this.commentCnt = commentCnt;
	}

	public String getLng() {
		return lng;
	}

	public String getLat() {
		return lat;
	}

	public String getDis() {
		return dis;
	}

	public String getRemark() {
		return remark;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(spId);
		dest.writeString(spNm);
		dest.writeString(spAddr);
		dest.writeString(cover);
		dest.writeString(phone);
		dest.writeString(score);
		dest.writeInt(commentCnt);
		dest.writeString(lng);
		dest.writeString(lat);
		dest.writeString(dis);
		dest.writeString(remark);
	}

	public static final Parcelable.Creator<Shop> CREATOR = new Parcelable.Creator<Shop>() {
		@Override
		public Shop createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads happen in the constructor's
			// parameter order, which matches writeToParcel. The int commentCnt must stay seventh
			// in both places, or the int and string slots are read out of line.
			return new Shop(in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString(),
					in.readInt(), in.readString(), in.readString(),
					in.readString(), in.readString());
		}

		@Override
		public Shop[] newArray(int size) {
			return new Shop[size];
		}
	};
}
