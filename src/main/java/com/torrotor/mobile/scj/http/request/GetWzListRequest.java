/*
 * Builds and sends the signed violation-list query for one car. The constructor puts the common
 * parameters, then the car, time and sort fields, then a sign over them all. sendResquest posts
 * the object through HttpRestClient.
 */
package com.torrotor.mobile.scj.http.request;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 获取车辆违章列表
 */
public class GetWzListRequest extends BaseRequest {

	/**
	 * 接口方法名
	 */
	private String mMethodName = "wz.list.get";
	
	/**
	 * 接口版本号
	 */
	private String mMethodVersion = "1.0";
	
	private GetWzListRequest() {
		
	}
	
	/**
	 * 获取车辆违章列表
	 * @param responseHandler
	 * @param carId 车辆编号
	 * @param carNO 车牌号码
	 * @param wzTime
	 * @param sort 交通违法行为排序
	 */
	public GetWzListRequest(AsyncHttpResponseHandler responseHandler, String carId, String carNO, String wzTime, int sort) {
		this();
		mResponseHandler = responseHandler;
		
		/* 公共参数 */
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		
		/* 业务参数 */
		mParams.put("carId", carId);
		mParams.put("carNO", carNO);
		mParams.put("wzTime", wzTime);
		// The int sort is sent as its decimal string, so 2 becomes "2", like every other value in
		// this map.
		mParams.put("sort", String.valueOf(sort));
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}
	
	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
	
}
