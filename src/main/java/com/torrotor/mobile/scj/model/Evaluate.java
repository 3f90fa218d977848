/*
 * Immutable review entry built by one constructor. score and created stay as text, so callers
 * parse them if they need numbers or dates.
 */
package com.torrotor.mobile.scj.model;

/**
 * 门店的一条用户评价，以及商家的回复。
 */
public class Evaluate {
	/**
	 * comid and uid are stored but have no getters, so nothing outside this class reads them.
	 */
	private String comid;
	private String uid;
	private String nick;
	private String created;
	private String score;
	private String content;
	private String reply;
	// 服务名
	private String reqNm;
	// 车系名
	private String seriesNm;

	public Evaluate(String comid, String uid, String nick, String created,
			String score, String content, String reply, String reqNm,
			String seriesNm) {
		this.comid = comid;
		this.uid = uid;
		this.nick = nick;
		this.created = created;
		this.score = score;
		this.content = content;
		this.reply = reply;
		this.reqNm = reqNm;
		this.seriesNm = seriesNm;
	}

	public String getNick() {
		return nick;
	}

	public String getCreated() {
		return created;
	}

	public String getScore() {
		return score;
	}

	public String getContent() {
		return content;
	}

	public String getReply() {
		return reply;
	}

	public String getReqNm() {
		return reqNm;
	}

	public String getSeriesNm() {
		return seriesNm;
	}
}
